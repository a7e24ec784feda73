/*
 * Holds one sensor sample and converts it to and from a fixed 23-byte record, the unit the
 * ring-file format repeats 4096 times after its header. The fields are plain ints that write
 * squeezes into unsigned shorts, bytes and nibbles with offsets and scale factors, and the
 * DataInput constructor reverses them. Values outside each encoded range or below its resolution
 * come back changed. compareTo sorts by date. main dumps a saved log file as text or CSV, or
 * round-trips one point.
 */
package com.seltanex.controlconsole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//
///  A log data pont. It records the status of the signs, the battery, the solar panel, the
///  environment and the photocell. It takes up 23 bytes when serialized.
//
public final class SensorLogDataPoint implements Comparable<SensorLogDataPoint>
{
 /**
  * Date 0 marks an empty slot; serialization keeps whole seconds only.
  */
 public long date; //// Milliseconds since the epoch

 public int batteryMilliVolts;           //// Battery Volts
 public int batteryMilliAmps;            //// Battery Amperes

 public int solarMilliVolts;             //// Solar Panel Volts
 public int solarMilliAmps;              //// Solar Panel Amperes

 public int photocell;                   //// Photocell Current

 public int temperature;                 //// Degrees Fahrenheit

 public int batteryDiscrepancyMilliVolts;    //// In case we have battery monitors

 public int sign0On, sign0Failsafe;      //// Monitoring of sign on activity
 public int sign1On, sign1Failsafe;

 public int sign0FailedPixelCount;       //// Number of continuously failed pixels the display reported
 public int sign0FailedModuleCount;

 public int sign0MinBitrate;             //// Bitrate times
 public int sign0MaxBitrate;

 public int sign1MinBitrate;
 public int sign1MaxBitrate;

 public int sign1FailedPixelCount;
 public int sign1FailedModuleCount;

 public SensorLogDataPoint()
 {
  this.date = System.currentTimeMillis();
 }

 public SensorLogDataPoint(final long date)
 {
  this.date = date;
 }

 /**
  * Reads the 23 bytes in exactly the order write produces them.
  */
 public SensorLogDataPoint(DataInput in) throws IOException
 {
  //// Seconds past 1,400,000,000 to ms since 01-01-1970
  this.date = ((in.readInt() & 0xFFFFFFFFL) + 1400000000L) * 1000;

  // A stored 0 decodes to 1,400,000,000,000 ms and is mapped back to 0, the empty marker.
  if( this.date == 1400000000000L ) //// Correct for records that were zero
  {
   this.date = 0;
  }

  // Also maps to 0 the word that (int)(0 / 1000 - 1400000000) yields, -1,400,000,000 or unsigned
  // 2,894,967,296, which decodes to (2,894,967,296 + 1,400,000,000) * 1000.
  if( this.date == 4294967296000L ) //// Mark empty entries
  {
   this.date = 0;
  }

  //// Battery and Solar
  {
   // Unsigned 16-bit reads, so 0..65535 round-trips, e.g. up to 65.535 V.
   this.batteryMilliVolts = in.readUnsignedShort();
   this.batteryMilliAmps = in.readUnsignedShort();
   this.solarMilliVolts = in.readUnsignedShort();
   this.solarMilliAmps = in.readUnsignedShort();
   // One byte in steps of 50 mV, covering 0..12750.
   this.batteryDiscrepancyMilliVolts = in.readUnsignedByte() * 50;
  }

  //// Environment
  {
   // Stored at 16-unit resolution, covering 0..4080.
   this.photocell = in.readUnsignedByte() << 4;
   // Stored with an offset of 45, covering -45..210.
   this.temperature = in.readUnsignedByte() - 45;
  }

  //// Sign 0
  {
   int tmp;

   tmp = in.readUnsignedByte();

   // Low nibble holds on, high nibble failsafe; each spans 0..15.
   this.sign0On = tmp & 0xF;
   this.sign0Failsafe = tmp >> 4;

   tmp = in.readUnsignedByte();

   this.sign0MinBitrate = tmp & 0xF;
   this.sign0MaxBitrate = tmp >> 4;

   this.sign0FailedModuleCount = in.readUnsignedByte();
   this.sign0FailedPixelCount = in.readUnsignedByte();
  }

  //// Sign 1
  {
   int tmp;

   tmp = in.readUnsignedByte();

   this.sign1On = tmp & 0xF;
   this.sign1Failsafe = tmp >> 4;

   tmp = in.readUnsignedByte();

   this.sign1MinBitrate = tmp & 0xF;
   this.sign1MaxBitrate = tmp >> 4;

   this.sign1FailedModuleCount = in.readUnsignedByte();
   this.sign1FailedPixelCount = in.readUnsignedByte();
  }
 }

 public void write(DataOutput out) throws IOException
 {
  if( this.date == 0 )
  {
   out.writeInt(0);
  }
  else
  {
   // Example: 1,500,000,000,123 ms becomes 1,500,000,000 s and is stored as 100,000,000; the 123
   // ms is lost.
   out.writeInt((int)(this.date / 1000 - 1400000000L));
  }

  out.writeShort(this.batteryMilliVolts);
  out.writeShort(this.batteryMilliAmps);

  out.writeShort(this.solarMilliVolts);
  out.writeShort(this.solarMilliAmps);

  // Integer division rounds down: 1234 mV is stored as 24 and reads back as 1200.
  out.writeByte(this.batteryDiscrepancyMilliVolts / 50);

  // 100 is stored as 6 and reads back as 96.
  out.writeByte(this.photocell >> 4);
  // Temperatures below -45 are clamped and stored as 0.
  out.writeByte(Math.max(-45, this.temperature) + 45);

  out.writeByte((this.sign0On & 0xF) | ((this.sign0Failsafe & 0xF) << 4));
  // writeByte keeps the low 8 bits, so only the max's low nibble survives, like the masked fields.
  out.writeByte((this.sign0MinBitrate & 0xF) | (this.sign0MaxBitrate << 4));

  // The module count keeps only its low 8 bits, while pixel counts are clamped to 255.
  out.writeByte(this.sign0FailedModuleCount);
  out.writeByte(Math.min(this.sign0FailedPixelCount, 255));

  out.writeByte((this.sign1On & 0xF) | ((this.sign1Failsafe & 0xF) << 4));
  out.writeByte((this.sign1MinBitrate & 0xF) | (this.sign1MaxBitrate << 4));

  out.writeByte(this.sign1FailedModuleCount);
  out.writeByte(Math.min(this.sign1FailedPixelCount, 255));
 }

 /**
  * Orders by date alone; points with equal dates compare as 0 even when other fields differ.
  */
 @Override
 public int compareTo(SensorLogDataPoint o)
 {
  if( o.date == this.date )
  {
   return 0;
  }

  return (this.date < o.date) ? -1 : 1;
 }

 @Override
 public boolean equals(Object o)
 {
  if( !(o instanceof SensorLogDataPoint) )
  {
   return false;
  }

  SensorLogDataPoint d = (SensorLogDataPoint)o;

  return this.date == d.date &&
         this.batteryDiscrepancyMilliVolts == d.batteryDiscrepancyMilliVolts &&
         this.batteryMilliAmps == d.batteryMilliAmps &&
         this.batteryMilliVolts == d.batteryMilliVolts &&
         this.photocell == d.photocell &&
         this.sign0FailedModuleCount == d.sign0FailedModuleCount &&
         this.sign0FailedPixelCount == d.sign0FailedPixelCount &&
         this.sign0Failsafe == d.sign0Failsafe &&
         this.sign0MaxBitrate == d.sign0MaxBitrate &&
         this.sign0MinBitrate == d.sign0MinBitrate &&
         this.sign0On == d.sign0On &&
         this.sign1FailedModuleCount == d.sign1FailedModuleCount &&
         this.sign1FailedPixelCount == d.sign1FailedPixelCount &&
         this.sign1Failsafe == d.sign1Failsafe &&
         this.sign1MaxBitrate == d.sign1MaxBitrate &&
         this.sign1MinBitrate == d.sign1MinBitrate &&
         this.sign1On == d.sign1On &&
         this.solarMilliAmps == d.solarMilliAmps &&
         this.solarMilliVolts == d.solarMilliVolts &&
         this.temperature == d.temperature;
 }

 @Override
 public String toString()
 {
  return "{" + String.format("%tc", this.date) +
         ", bv:" + this.batteryMilliVolts +
         ", ba:" + this.batteryMilliAmps +
         ", sv:" + this.solarMilliVolts +
         ", sa:" + this.solarMilliAmps +
         ", p:" + this.photocell +
         ", t:" + this.temperature +
         ", d:" + this.batteryDiscrepancyMilliVolts +
         ", 0on:" + this.sign0On +
         ", 0fsf:" + this.sign0Failsafe +
         ", 1on:" + this.sign1On +
         ", 1fsf:" + this.sign1Failsafe +
         ", 0pfd:" + this.sign0FailedPixelCount +
         ", 0fmc:" + this.sign0FailedModuleCount +
         ", 0minbr:" + this.sign0MinBitrate +
         ", 0maxbr:" + this.sign0MaxBitrate +
         ", " + this.sign1MinBitrate +
         ", " + this.sign1MaxBitrate +
         ", " + this.sign1FailedPixelCount +
         ", " + this.sign1FailedModuleCount +
         "}";
 }

 /**
  * Milli-units become units with two decimals; %tc renders the date in the default locale and time
  * zone.
  */
 public String formatCsv()
 {
  return String.format("%tc,%.2f,%.2f,%.2f,%.2f,%d,%d", this.date,
                                                         this.batteryMilliVolts / 1_000.0, this.batteryMilliAmps / 1_000.0,
                                                         this.solarMilliVolts / 1_000.0, this.solarMilliAmps / 1_000.0,
                                                         this.photocell, this.temperature);
 }

 /**
  * With "--csv" and an existing file it prints CSV in ring order; with one existing file it dumps
  * the header and each slot; with neither it round-trips a sample point. A two-argument call whose
  * first argument is not "--csv" prints an empty line.
  */
 public static void main(String args[])
 {
  if( args.length == 2 && (new File(args[1])).exists() )
  {
   if( "--csv".equals(args[0]) )
   {
    System.out.println("Date,Battery Volts,Battery Amperes,Solar Volts,Solar Amperes,Photocell,Temperature(F)");

    try( DataInputStream in = new DataInputStream(new FileInputStream(args[1])) )
    {
     in.readInt(); //// Skip the revision
     final int index = in.readUnsignedShort();

     SensorLogDataPoint points[] = new SensorLogDataPoint[4096];

     for( int i = 0; i < 4096; ++i )
     {
      points[i] = new SensorLogDataPoint(in);
     }

     // Starts at the oldest slot and goes a full lap, ending with the newest.
     for( int n = 0; n < 4096; ++n )
     {
      // The index is the oldest slot, so index 4000 prints slots 4000..4095 and then 0..3999.
      System.out.printf("%s\n", points[(index + n) % 4096].formatCsv());
     }
    }
    catch( IOException ex )
    {
     ex.printStackTrace();
    }
   }
   else
   {
    System.out.println("");
   }

   return;
  }
  else if( args.length == 1 && (new File(args[0])).exists() )
  {
   try( DataInputStream in = new DataInputStream(new FileInputStream(args[0])) )
   {
    // Revision printed in hex, then the index and every slot with its position.
    System.out.printf("Revision %x\n", in.readInt());
    System.out.printf("Index: %d\n", in.readUnsignedShort());

    for( int i =0; i < 4096; ++i )
    {
     System.out.printf("[%d]: %s\n", i, new SensorLogDataPoint(in));
    }
   }
   catch( IOException ex )
   {
    ex.printStackTrace();
   }

   return;
  }

  // Builds a point with distinct values so a field lost in the round trip shows up.
  SensorLogDataPoint d = new SensorLogDataPoint();
  {
   d = new SensorLogDataPoint();

   d.batteryMilliVolts = 1;
   d.batteryMilliAmps = 2;

   d.solarMilliVolts = 3;
   d.solarMilliAmps = 4;

   d.batteryDiscrepancyMilliVolts = 5;

   d.photocell = 6;

   d.temperature = 7;

   d.sign0On = 8;
   d.sign0Failsafe = 9;
   d.sign0MinBitrate = 10;
   d.sign0MaxBitrate = 11;

   d.sign0FailedPixelCount = 12;
   d.sign0FailedModuleCount = 13;

   d.sign1On = 14;
   d.sign1Failsafe = 15;
   d.sign1MinBitrate = 16;
   d.sign1MaxBitrate = 17;

   d.sign1FailedPixelCount = 18;
   d.sign1FailedModuleCount = 19;
  }

  SensorLogDataPoint d1 = null;

  {
   ByteArrayOutputStream baos = new ByteArrayOutputStream(94210);
   DataOutput out = new DataOutputStream(baos);

   try
   {
    d.write(out);
   }
   catch( IOException e )
   {
    e.printStackTrace();
   }

   ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

   DataInput in = new DataInputStream(bais);

   try
   {
    d1 = new SensorLogDataPoint(in);
   }
   catch( IOException e )
   {
    e.printStackTrace();
   }
  }

  // The encoding drops sub-second milliseconds, rounds discrepancy and photocell down and keeps
  // four bits per nibble field, so discrepancy 5 returns as 0 and sign1MinBitrate 16 as 0; when
  // any field differs both points are printed.
  if( d.equals(d1) )
  {
   System.out.println("The objects are equal.");
  }
  else
  {
   System.out.println(d);
   System.out.println(d1);
  }
 }
}
