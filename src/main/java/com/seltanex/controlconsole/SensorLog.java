/*
 * Keeps a ring of 4096 sensor samples in memory. The constructor restores the ring from whichever
 * of two alternating files carries the higher revision. When run as a thread, it takes one sample
 * each quarter hour from the display controller's battery monitor, photocells, temperature source
 * and display drivers. Each sample overwrites the oldest slot, and the whole ring is then written
 * to the file picked by revision parity, so the other file keeps the previous complete copy.
 * getDataPoints reads the same array to return samples from a given time onward, sorted by date.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.events.BatterySource;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

//
///  This is a fixed size log of sensor values. It holds exactly four thousand & ninety-six samples
///  which with the recording interval of 4 times an hour means that the log holds about six weeks
///  of sensor data.
//
public final class SensorLog extends Thread
{
 private static final String LOG_ID = "SENSOR_LOG";

 private static final String DATA_FILENAME = "/var/log/sensors.log";

 private static final File DATA_FILE0 = new File(DATA_FILENAME + ".0");
 private static final File DATA_FILE1 = new File(DATA_FILENAME + ".1");

 /**
  * Indexed by revision & 1: even revisions are saved to the .0 file and odd ones to the .1 file.
  */
 private static final File DATA_FILES[] = { DATA_FILE0, DATA_FILE1 };

 /**
  * Ring of samples; after the constructor no slot is null, and unused slots hold a point with date
  * 0.
  */
 private final SensorLogDataPoint data[] = new SensorLogDataPoint[4096];

 /**
  * Next slot to overwrite, kept in 0..4095; since it follows the newest sample it also marks the
  * oldest one.
  */
 private int index = 0;

 /**
  * Revision the next save stamps: one more than the newest found on disk, or 0 when neither file
  * gave one.
  */
 private long revision = 0;

 public volatile boolean debug = (new File("/etc/solartech/debug_sensor_log")).exists();

 public SensorLog()
 {
  //// First, deserialize
  {
   InputStream in0 = null;
   InputStream in1 = null;

   try
   {
    //// Read in the revision numbers
    {
     int rev0 = -1;
     int rev1 = -1;

     // A file must hold more than its 4-byte header before its revision is read; otherwise that
     // revision stays -1.
     if( DATA_FILE0.exists() && DATA_FILE0.length() > 4 )
     {
      in0 = new FileInputStream(DATA_FILE0);
      rev0 = FileUtils.readInt(in0);
     }

     if( DATA_FILE1.exists() && DATA_FILE1.length() > 4 )
     {
      in1 = new FileInputStream(DATA_FILE1);
      rev1 = FileUtils.readInt(in1);
     }

     InputStream in;

     // Ties, including both at -1, choose in1, which is null when file .1 was not opened, so
     // nothing is loaded.
     if( rev0 > rev1 )
     {
      in = in0;

      // Example: rev0 = 8 and rev1 = 7 loads file .0 and sets revision 9, so the next save
      // replaces the older .1 file.
      this.revision = rev0 + 1;
     }
     else
     {
      in = in1;

      this.revision = rev1 + 1;
     }

     if( in != null )
     {
      DataInput d = new DataInputStream(in);

      this.index = d.readUnsignedShort() & 0xFFF;

      for( int i = 0; i < this.data.length; ++i )
      {
       this.data[i] = new SensorLogDataPoint(d);
      }
     }
    }
   }
   catch( Exception | Error ex )
   {
    Log.warn(SensorLog.LOG_ID, ex);
   }
   finally
   {
    // Runs after a failed or partial read too, so every slot not loaded becomes an empty date-0
    // point.
    for( int i = 0; i < this.data.length; ++i )
    {
     if( this.data[i] == null )
     {
      this.data[i] = new SensorLogDataPoint(0);
     }
    }

    try
    {
     if( in0 != null )
     {
      in0.close();
     }

     if( in1 != null )
     {
      in1.close();
     }
    }
    catch( Exception | Error ex )
    {
     Log.warn(SensorLog.LOG_ID, ex);
    }
   }
  }
 }

 @Override
 public void run()
 {
  //// Wait for the first minute to elapse
  {
   Calendar cal = Calendar.getInstance();

   Utilities.sleep(60_000);

   while( true )
   {
    try
    {
     while( true )
     {
      //// Sleep until the next quarter hour
      {
       cal.setTimeInMillis(System.currentTimeMillis());

       final int min = cal.get(Calendar.MINUTE);

       if( min % 15 != 0 )
       {
        // Seconds to the next quarter hour: at 10:07:20, 60 * (14 - 7) + 60 - 20 = 460, waking at
        // 10:15:00.
        final int sleep_seconds = 60 * (14 - (min % 15)) + 60 - cal.get(Calendar.SECOND);

        Utilities.sleep(sleep_seconds * 1000);
       }
      }

      //// Create the data point
      SensorLogDataPoint d = new SensorLogDataPoint();

      BatterySource.AveragedEmsData ems = DisplayController.dc.batteryMonitor.getAverageReadings();

      // Zero or negative readings become 0 because the serialized form holds these fields
      // unsigned.
      d.batteryMilliVolts = (ems.batteryVolts > 0) ? (int)(ems.batteryVolts * 1000) : 0;
      d.batteryMilliAmps  = (ems.batteryAmps  > 0) ? (int)(ems.batteryAmps * 1000) : 0;

      d.solarMilliVolts = (ems.solarVolts > 0) ? (int)(ems.solarVolts * 1000) : 0;
      d.solarMilliAmps  = (ems.solarAmps  > 0) ? (int)(ems.solarAmps * 1000) : 0;

      // A negative discrepancy is stored as 0, as the serialized form holds it unsigned.
      d.batteryDiscrepancyMilliVolts = (ems.discrepency > 0) ? (int)(ems.discrepency * 1000) : 0;

      d.photocell = DisplayController.dc.photoCells.getAverageLightLevel();

      d.temperature = (int)DisplayController.dc.tempSource.getAverageTemperature();

      // Only 0..15 survives serialization, as on and failsafe are packed into four bits each.
      d.sign0On = (int)(DisplayController.dc.displayDrivers[0].getSignOnTime() / 60000);
      d.sign0Failsafe = (int)DisplayController.dc.displayDrivers[0].getFailsafeTime() / 60000;

      DisplayController.dc.displayDrivers[0].resetSignOnOffTimes();

      {
       int h[] = DisplayController.dc.displayDrivers[0].getBitrateTimes();

       if( h != null )
       {
        d.sign0MinBitrate = h[0] / 60000;
        d.sign0MaxBitrate = h[2] / 60000;
       }
      }

      d.sign0FailedPixelCount = DisplayController.dc.displayDrivers[0].getFailedPixelCount();
      d.sign0FailedModuleCount = DisplayController.dc.displayDrivers[0].getFailedModuleCount();

      if( DisplayController.dc.displayDrivers.length > 1 )
      {
       d.sign1On = (int)(DisplayController.dc.displayDrivers[1].getSignOnTime() / 60000);
       d.sign1Failsafe = (int)DisplayController.dc.displayDrivers[1].getFailsafeTime() / 60000;

       DisplayController.dc.displayDrivers[1].resetSignOnOffTimes();

       {
        int h[] = DisplayController.dc.displayDrivers[1].getBitrateTimes();

        if( h != null )
        {
         d.sign1MinBitrate = h[0] / 60000;
         d.sign1MaxBitrate = h[2] / 60000;
        }
       }

       d.sign1FailedPixelCount = DisplayController.dc.displayDrivers[1].getFailedPixelCount();
       d.sign1FailedModuleCount = DisplayController.dc.displayDrivers[1].getFailedModuleCount();
      }

      // The new sample replaces the oldest slot; the index then wraps from 4095 to 0.
      this.data[this.index] = d;

      final int stored_index = this.index;

      this.index = (this.index + 1) & 0xFFF;

      //// Save to file
      {
       try( RandomAccessFile file_out = new RandomAccessFile(DATA_FILES[(int)this.revision & 1], "rw") )
       {
        file_out.setLength(0);

        // Until the body is synced the header reads 0, so after an interrupted write the
        // constructor picks the other file whenever it has a higher revision.
        file_out.writeInt(0);

        // 2 bytes of index plus 4096 points of 23 bytes: 2 + 94208 = 94210.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(94210);
        DataOutputStream out = new DataOutputStream(buffer);

        out.writeShort(this.index);

        for( SensorLogDataPoint dp : this.data )
        {
         dp.write(out);
        }

        file_out.write(buffer.toByteArray());
        file_out.getFD().sync();

        file_out.seek(0);
        file_out.writeInt((int)this.revision);
        file_out.getFD().sync();
       }

       FileUtils.fsyncDirectory(DATA_FILE0);

       Log.info(SensorLog.LOG_ID, "Successfully saved the sensor log data.");
      }

      if( this.debug )
      {
       Log.info(SensorLog.LOG_ID, "Wrote [%d]: %s", stored_index, d);
      }

      // Advanced only after a successful save; if saving throws, the revision stays and the retry
      // rewrites the same file.
      this.revision += 1;

      // Sleeping past the current minute stops the quarter-hour check from sampling that minute
      // twice.
      Utilities.sleep(61_000);
     }
    }
    catch( Exception | Error ex )
    {
     // Any exception or error is logged, and sampling resumes after a pause with a fresh
     // quarter-hour wait.
     Log.warn(SensorLog.LOG_ID, ex);

     Utilities.sleep(61_000);
    }
   }
  }
 }

 public SensorLogDataPoint[] getDataPoints(long start_date)
 {
  ArrayList<SensorLogDataPoint> l = new ArrayList<SensorLogDataPoint>();

  for( SensorLogDataPoint d : this.data )
  {
   // Date 0 marks an empty slot, so such slots are skipped for any start_date.
   if( d.date > 0 && start_date <= d.date )
   {
    l.add(d);
   }
  }

  final int count = l.size();

  if( this.debug )
  {
   Log.info(SensorLog.LOG_ID, "    getDataPoints(%d): found %d data points", start_date, count);

   for( SensorLogDataPoint d : l )
   {
    if( d.batteryMilliVolts <= 0 )
    {
     Log.info(SensorLog.LOG_ID, "        odd: %s", d);
    }
   }
  }

  SensorLogDataPoint ret[] = l.toArray(new SensorLogDataPoint[count]);

  if( ret.length > 0 )
  {
   // compareTo orders by date only, so the result runs oldest first.
   Arrays.sort(ret);
  }

  return ret;
 }
}
