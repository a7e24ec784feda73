/*
 * Builds and carries message 17, which sets notification conditions on units. Callers fill each
 * NotificationGroup with add, remove and addUnit and pass the groups through addNotifications.
 * They then call finalize on the message once, which finalizes every group and turns the working
 * lists into public arrays. After finalize the lists are null, so no add, merge or
 * addNotifications call can follow it. invoke passes the message to handler.setNotifications.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.Arrays;

public class MsgSetNotifications extends SolarNetControlMessage {
    public static final int ID = 17;

    public static class NotificationGroup {
        public String[] unitIDs;
        public Notification[] addNotifications;
        public Notification[] removeNotifications;

        public void add(Notification n) {
            notificationsToAdd.add(n);
        }

        public void remove(Notification n) {
            notificationsToRemove.add(n);
        }

        public void addUnit(String unitID) {
            unitsToSet.add(unitID);
        }

        ArrayList<String> unitsToSet = new ArrayList<String>();
        ArrayList<Notification> notificationsToAdd = new ArrayList<Notification>();
        ArrayList<Notification> notificationsToRemove = new ArrayList<Notification>();

        /**
         * Copies the working lists into unitIDs, addNotifications and removeNotifications, then
         * drops the lists; it must run once, after all adds.
         */
        public void finalize() {
            unitIDs = unitsToSet.toArray(new String[unitsToSet.size()]);
            addNotifications = notificationsToAdd.toArray(new Notification[notificationsToAdd.size()]);
            removeNotifications = notificationsToRemove.toArray(new Notification[notificationsToRemove.size()]);

            unitsToSet = null;
            notificationsToAdd = null;
            notificationsToRemove = null;
        }

        /**
         * Absorbs n's units when both groups hold equal add and remove lists, in the same order,
         * by Notification.equals. For example, two groups adding the same condition for u1 and for
         * u2 become one group for u1 and u2.
         */
        public boolean merge(NotificationGroup n) {
            if (notificationsToAdd.equals(n.notificationsToAdd) && notificationsToRemove.equals(n.notificationsToRemove)) {
                unitsToSet.addAll(n.unitsToSet);
                return true;
            }
            return false;
        }

        public static class Notification {
            public String condition;
            public int[] intParameters;
            public double[] doubleParameters;
            public String[] stringParameters;

            /**
             * Returns the first entry whose condition equals the given one, or null if none does;
             * condition must be non-null.
             */
            public static Notification findNotification(Notification[] list, String condition) {
                for (Notification n : list) {
                    if (condition.equals(n.condition)) {
                        return n;
                    }
                }
                return null;
            }

            public Notification() {}

            public Notification(String condition, int[] intParams, double[] doubleParams, String[] stringParams) {
                this.condition = condition;
                this.intParameters = intParams;
                this.doubleParameters = doubleParams;
                this.stringParameters = stringParams;
            }

	    @Override
	    public boolean equals(Object other) {
		if (!(other instanceof Notification))
		    return false;

		Notification n = (Notification) other;
		// Parameter arrays are compared by content, and condition on this notification must be
		// non-null.
		return condition.equals(n.condition)
		    && (intParameters == n.intParameters || Arrays.equals(intParameters, n.intParameters))
		    && (doubleParameters == n.doubleParameters || Arrays.equals(doubleParameters, n.doubleParameters))
		    && (stringParameters == n.stringParameters || Arrays.equals(stringParameters, n.stringParameters));
	    }

	    @Override
	    public String toString() {
	        return condition;
	    }
        }
    }

    public NotificationGroup[] notifications;

    /**
     * Merges n into the first existing group with identical notification lists, or appends it when
     * none matches. The final array therefore holds one group per distinct notification set.
     */
    public void addNotifications(NotificationGroup n) {
        for (NotificationGroup g : groupsToAdd) {
            if (g.merge(n)) return;
        }
        groupsToAdd.add(n);
    }

    ArrayList<NotificationGroup> groupsToAdd = new ArrayList<NotificationGroup>();

    public void finalize() {
        for (NotificationGroup g : groupsToAdd) {
            g.finalize();
        }
        notifications = groupsToAdd.toArray(new NotificationGroup[groupsToAdd.size()]);
        groupsToAdd = null;
    }

    public void invoke(SolarNetControlPacketHandler handler) {
        handler.setNotifications(this);
    }
}
