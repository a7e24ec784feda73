/*
 * Defines the stored form of a user's notification rule in the notifications collection and the
 * shared path for sending its notices. Subclasses implement evaluate and report through notify,
 * while clear forgets a notice so it can go out again. notify skips a repeat of the last notice,
 * sends the message to a mobile client or a user account depending on the type id, and saves the
 * record. getCondition turns a condition name and parameters into the matching subclass, copy
 * rebuilds a rule through it, and equals and hashCode identify a rule by type, account, global
 * flag and mobile client.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.util.NotificationConditions;

import java.util.Date;
import java.util.Objects;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity("notifications")
public abstract class NotificationCondition
{
	private final static String LOG_ID = "NotificationCondition"; 
	
	public String notificationTypeID;
	
	public @Id ObjectId mongoID;
	
	public long lastTriggered;
	public String lastSentNotice;
	
	public @Indexed ObjectId userAccountId;
	public boolean global = false;
	public @Indexed String assetID;
	public String clientMobileId = "";

	abstract void evaluate(Asset unit, boolean fetchDataIfNecessary);

	protected void notify(Asset unit, String error, int severity)
	{
		// Don't notify if we've already notified the user of this error.
		if(lastSentNotice != null && (lastSentNotice == error || lastSentNotice.equals(error))) {
			return;
		}
		
		Log.info(LOG_ID, "Notification generated for %s on %s (%s)", userAccountId, unit.getName(), unit.getMongoID());
		// For a unit named A and the error " now showing B", the text is "A:  now showing B ("
		// followed by the current date and ")".
		sendMessage(unit.getName() + ": " + error + " (" + new Date() + ")", severity);
		
		lastSentNotice = error;
		lastTriggered = System.currentTimeMillis();
		// Saving here keeps lastSentNotice in the stored record, so the repeat check holds across
		// reloads.
		save();
	}
	
	protected void clear(String error)
	{
		// Forget the last notice if it matches, so the same notice can be sent again later.
		if((lastSentNotice != null) && lastSentNotice.equals(error)) {
			lastSentNotice = null;
		}
		// The record is saved even when nothing changed.
		save();
	}
	
	private void sendMessage(String message, int severity)
	{
		
		// Type ids in MOBILE_NOTIFICATION_IDS go to the mobile client id; every other type goes to
		// the owner's account along with its severity.
		if(NotificationConditions.MOBILE_NOTIFICATION_IDS.contains(notificationTypeID))
		{
			SolarNetMobileNotifier.notify(notificationTypeID, clientMobileId, message);
		}
		else
			SolarNetNotifier.notify(SolarNetServer.findUserAccount(userAccountId), message, severity);
	}
	
	protected void save() { SolarNetServer.getMorphiaDS().save(this); }
	
	public static NotificationCondition getCondition(UserAccount account, String condition, int[] intParameters, double[] doubleParameters, String[] stringParameters, boolean global, String clientMobileID)
	{
		NotificationCondition c = null;
		
		// Each test repeats c == null, so the first matching name wins. An unknown name returns
		// null, and only the Unit Moves names pass a parameter array on.
		if (c == null && "Display Error".equals(condition))
			c = new DisplayErrorNotification();
		if (c == null && "LED Failure".equals(condition))
			c = new LedFailureNotification();
		if (c == null && "Failed Photocell".equals(condition))
			c = new BadPhotocellCondition();
		if (c == null && "Low Battery Voltage".equals(condition))
			c = new LowBatteryCondition();
		if (c == null && "Short Projected Runtime".equals(condition))
			c = new ShortProjectedRuntimeCondition();
		if (c == null && "Message Changes".equals(condition))
			c = new MessageChangedCondition();
		if (c == null && "Unit Moves".equals(condition))
			c = new GpsCondition(doubleParameters);
		if (c == null && "Lost Communication with Unit".equals(condition))
			c = new LostCommunicationCondition();
		if (c == null && "NTCIP Status Changes".equals(condition))
			c = new NtcipCondition();
		if (c == null && "M Display Error".equals(condition))
			c = new DisplayErrorNotification(true);
		if (c == null && "M Failed Photocell".equals(condition))
			c = new BadPhotocellCondition(true);
		if (c == null && "M Low Battery Voltage".equals(condition))
			c = new LowBatteryCondition(true);
		if (c == null && "M Short Projected Runtime".equals(condition))
			c = new ShortProjectedRuntimeCondition(true);
		if (c == null && "M Message Changes".equals(condition))
			c = new MessageChangedCondition(true);
		if (c == null && "M Unit Moves".equals(condition))
			c = new GpsCondition(doubleParameters, true);
		if (c == null && "M Lost Communication with Unit".equals(condition))
			c = new LostCommunicationCondition(true);
		if (c == null && "M Regained Communication with Unit".equals(condition))
			c = new RegainedCommunicationCondition(true);
		if (c == null && "M Power Interrupted".equals(condition))
			c = new PowerInterruptedCondition(true);

		
		if (c != null)
		{
			// account must be non-null whenever a name matched, since its id is read here.
			c.userAccountId = account.id;
			c.global = global;
			c.clientMobileId = clientMobileID;
		}
		
		return c;
	}
	
	public static NotificationCondition copy(NotificationCondition c)
	{
		// Only the type, account, global flag, mobile id and parameter getters are passed on, so
		// mongoID, assetID, lastSentNotice and lastTriggered are not carried to the copy.
		return getCondition(SolarNetServer.findUserAccount(c.userAccountId), c.notificationTypeID, c.getIntegerParameters(), c.getDoubleParameters(), c.getStringParameters(), c.global, c.clientMobileId);
	}

	public int[] getIntegerParameters()
	{ return null; }

	public double[] getDoubleParameters()
	{ return null; }
	
	public String[] getStringParameters()
	{ return null; }
	
	@Override
	public String toString()
	{ return notificationTypeID; }
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NotificationCondition condition = (NotificationCondition) o;
		// A rule with no account id equals only itself, since both ids must be non-null here; ids
		// are compared by their hex text.
		return global == condition.global &&
		 		Objects.equals(notificationTypeID, condition.notificationTypeID) &&
		 		userAccountId != null &&
		 		condition.userAccountId != null &&
		 		userAccountId.toHexString().equals(condition.userAccountId.toHexString()) &&
		 		Objects.equals(clientMobileId, condition.clientMobileId);
	}
	
	@Override
	public int hashCode()
	{
		// A missing account id hashes as the empty string, so hashing never fails on null.
		return Objects.hash(notificationTypeID, userAccountId != null ? userAccountId.toHexString() : "", global, clientMobileId);
	}

	public MsgSetNotifications.NotificationGroup.Notification getNotification()
	{
		MsgSetNotifications.NotificationGroup.Notification n = new MsgSetNotifications.NotificationGroup.Notification();
		n.condition = this.notificationTypeID;
		n.intParameters = this.getIntegerParameters();
		n.doubleParameters = this.getDoubleParameters();
		n.stringParameters = this.getStringParameters();
		return n;
	}
}
