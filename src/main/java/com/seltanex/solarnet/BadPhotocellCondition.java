/*
 * A "Failed Photocell" notification condition stored in the notifications collection. The
 * constructor with a flag picks the mobile variant "M Failed Photocell". evaluate does nothing
 * here, and equals requires this class plus the superclass's equality.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity(value = "notifications")
public class BadPhotocellCondition extends NotificationCondition {

    public BadPhotocellCondition() {
        super();
        notificationTypeID = "Failed Photocell";
    }


    public BadPhotocellCondition(boolean mobile) {
        super();
        if(mobile)
            notificationTypeID = "M Failed Photocell";
        else
            notificationTypeID = "Failed Photocell";
    }


    @Override
    void evaluate(Asset a, boolean fetchDataIfNecessary) {
    }


    @Override
    public boolean equals(Object o) {
        return ((o instanceof BadPhotocellCondition) && super.equals(o));
    }
}
