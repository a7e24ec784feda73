/*
 * Raises lost- and regained-communication notices for an asset. notificationTime is -1 until the
 * asset is first seen disconnected, and then holds a deadline ten minutes (600,000 ms) later.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity("notifications")
public class LostCommunicationCondition extends NotificationCondition
{
   private static final long GRACE_PERIOD = 10*60*1000;
   long notificationTime = -1;

   public LostCommunicationCondition()
   {
      notificationTypeID = "Lost Communication with Unit";
   }

   /**
    * A true mobile flag selects the "M "-prefixed type ID; otherwise the ID is the same as the
    * no-argument constructor's.
    */
   public LostCommunicationCondition(boolean mobile)
   {
      if (mobile)
      {
         notificationTypeID = "M Lost Communication with Unit";
      }
      else
      {
         notificationTypeID = "Lost Communication with Unit";
      }
   }
   private final String lostNotice = "Lost communication with unit.";
   private final String regainNotice = "Regained communication with unit.";

   @Override
   void evaluate(Asset a, boolean fetchDataIfNecessary)
   {
      if(a.isConnected())
      {
         // A regain notice follows any recorded disconnect, even one that ended before its
         // deadline.
         if(notificationTime != -1)
         {
            notificationTime = -1;
            notify(a, regainNotice, 1);
         }
      }
      else
      {
         long now = System.currentTimeMillis();
         if(notificationTime != -1)
         {
            // While the asset stays disconnected past the deadline, every evaluation calls notify
            // again.
            if(notificationTime < now)
            {
               notify(a, lostNotice, 1);
            }
         }
         else
         {
            notificationTime = now+GRACE_PERIOD;
         }
      }
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof LostCommunicationCondition && super.equals(o);
   }
}
