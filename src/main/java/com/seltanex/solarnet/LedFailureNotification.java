package com.seltanex.solarnet;

import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;

import org.mongodb.morphia.annotations.Entity;

/**
 * Shares the "notifications" collection with other condition types.
 */
@Entity("notifications")
public class LedFailureNotification extends NotificationCondition
{
   /**
    * How long we give as a margin of error for multiple bad pixel reports to come in.
    */
   private static final long WINDOW = 60*60*1000; //milliseconds

   /**
    * When the pixel failure report was first noticed, or -1 if it has not been.
    */
   public long noticedBadPixelsTime = -1;
   
   public LedFailureNotification()
   {
      notificationTypeID = "LED Failure";
   }
   
   /**
    * Assets other than message boards are ignored, and so is a missing report. The failure notice
    * is sent only after failed pixels have been reported for longer than WINDOW since first
    * noticed.
    */
   @Override
   void evaluate(Asset a, boolean fetchDataIfNecessary)
   {
      if(!(a instanceof MessageBoard)) return;
      MessageBoard m = (MessageBoard) a;
      long now = System.currentTimeMillis();
      PixelFailureReportPacket report = m.getPixelFailureReport(fetchDataIfNecessary);
      if(report == null)
      {
         return;
      }
      if(report.reports.length > 0)
      {
         // The first sighting only starts the clock. Later evaluations past WINDOW notify each
         // time they run.
         if(noticedBadPixelsTime == -1)
         {
            // If we don't have a record of this sign reporting failed pixels, then record this time.
            noticedBadPixelsTime = now;
         }
         else if( (now - noticedBadPixelsTime) > WINDOW )
         {
            // If we are outside the margin of error for reports...
            notify(a, "Pixel(s) on the sign panel have failed",0);
         }
      }
      else
      {
         // If no pixels have failed, clear the time.
         noticedBadPixelsTime = -1;
         // Sent on every evaluation that finds no failures, not only on recovery.
         notify(a, "All pixels on the sign panel are operating correctly", 0);
      }
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof LedFailureNotification && super.equals(o);
   }
}
