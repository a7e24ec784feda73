/*
 * Reads the newest records from the cache file at construction and appends new samples both to the
 * file and to the in-memory list. It also reports how many 15 minute intervals have passed since
 * the last record. Each record is a timestamp plus battery and solar voltage and wattage, written
 * at a fixed size so the record count follows from the file length. The file only grows; the 28
 * day limit applies only to what is read back into memory.
 */
package com.seltanex.cc3000;

import com.seltanex.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Caches historical EMS data in a file, keeping up to 28 days of 15 minute
 * records, so that only records newer than the cache need to be requested.
 *
 */
public class HistoricalEmsDataCache
  {
  File cacheFile;
  ArrayList<Record> cache = new ArrayList<Record>();
  
  
  
  public HistoricalEmsDataCache( File cacheFile )
    {
    this.cacheFile = cacheFile;
    
    if (cacheFile.canRead())
      {
      InputStream in = null;
      
      try
        {
        in = new BufferedInputStream( new FileInputStream( cacheFile ), 64*1024 ); 
        // Integer division drops a trailing partial record. Only the last 28*24*4 = 2688 records
        // are loaded; a file of 3000 records skips the first 312 records, which is 12480 bytes.
        int count = (int)(cacheFile.length()/Record.SIZE);
        
        int offset = Math.max( 0, count - 28*24*4 );

        if ( offset > 0 ) in.skip(offset*Record.SIZE );
        
        for ( int i = offset; i < count; i++ )
          {
          // A read failure stops loading and keeps the records read so far.
          cache.add( new Record( in ) );
          }
        }
      catch (IOException ex)
        {
        ex.printStackTrace();
        }
      finally
        {
        if ( in != null ) try { in.close(); } catch ( Exception ex ) { ex.printStackTrace(); }
        }
      }
    }

  /**
   * Stores one record per element of bv, oldest first, with the last one in the current 15 minute
   * slot; bw, sv and sw must be at least as long as bv.
   */
  public void addData( double [] bv, double[] bw, double[] sv, double [] sw ) throws IOException
    {
    Calendar c = Calendar.getInstance();
    
    // round to the previous 15 minute interval
    c.set(Calendar.MINUTE, 15*(c.get( Calendar.MINUTE)/15));
    
    // Steps back so the last value lands in the current slot: at minute 37 with three values the
    // minute becomes 30 and then 0, giving records at minutes 0, 15 and 30.
    if ( bv.length > 1 ) c.add( Calendar.MINUTE, -15*(bv.length-1) );
    ArrayList<Record> recs = new ArrayList<>(bv.length);
    
    for ( int i = 0; i < bv.length; i++ )
      {
      recs.add( new Record( c.getTimeInMillis(), bv[i], bw[i], sv[i], sw[i] ) );
      c.add( Calendar.MINUTE, 15 );
      }
    
    OutputStream out = null;
    FileOutputStream fout = null;

    try
     {
     // Opened in append mode, so earlier records stay in place.
     fout = new FileOutputStream( cacheFile, true );
     out = new BufferedOutputStream( fout, bv.length*Record.SIZE );

     for ( Record r : recs )
       {
       r.write( out );
       }
     }
   finally
     {
     // Syncs the file descriptor before closing so the appended records reach the disk.
     if ( out != null ) try { out.flush(); fout.getFD().sync(); out.close(); } catch ( Exception ex ) { ex.printStackTrace(); }
     }
   // The in-memory list grows only after the write; if writing throws, the exception propagates
   // and the list stays unchanged.
   cache.addAll( recs );
    }
  
  
  public int getOutOfDateCount()
    {
    long now = System.currentTimeMillis();
    if (cache.isEmpty())
      {
      // With no records, a full 28 days of intervals (28*24*4 = 2688) counts as missing.
      return 2688;
      }
    else
      {
      Record r = cache.get(cache.size() -1 );
      // Counts whole 15 minute intervals since the newest record, less a 5 second margin; 31 min 2
      // s later gives (1862000-5000)/900000 = 2.
      return (int)((now - r.date - 5*1000)/(15*60*1000));
      }
    }
  
  /**
   * Populate the dialog with the cached data.
   * 
   * @param cms not used.
   * @param dialog the Dialog to populate.
   * 
   */
  public void setData( CmsUnitManagementPane cms, HistoricalPowerGraphDialog dialog )
    {
    if ( cache.isEmpty() ) return;

    int count = cache.size();
    // Passes at most 16*7*24 = 2688 of the newest records, the same count the constructor loads.
    int size = Math.min( count, 16*7*24 );
    int offset = count - size;
    
    double [] bv = new double[size];
    double [] bw = new double[size];
    double [] sv = new double[size];
    double [] sw = new double[size];
    int j = 0;
    for ( int i = offset; i < count; i++ )
      {
      Record r = cache.get(i);
      bv[j] = r.batteryVoltage;
      bw[j] = r.batteryWatts;
      sv[j] = r.solarVoltage;
      sw[j] = r.solarWatts;
      j++;
      }
    dialog.setBatteryVolts( bv );
    dialog.setBatteryWatts( bw );
    dialog.setSolarVolts( sv );
    dialog.setSolarWatts( sw );
    double[] nw = new double[bw.length];
    for ( int i = 0; i < bw.length; i++ )
      {
      // Net power is solar watts minus battery watts.
      nw[i] = sw[i] - bw[i];
      }
    dialog.setNetWatts( nw );
    }
  
  /**
   * Index 0 is the newest record, and higher indexes go back in time.
   */
  public double getBatteryVoltage( int index )
    {
    return cache.get( cache.size()-1-index ).batteryVoltage;
    }

  public double getBatteryWatts( int index )
    {
    return cache.get( cache.size()-1-index ).batteryWatts;
    }

  public double getSolarVoltage( int index )
    {
    return cache.get( cache.size()-1-index ).solarVoltage;
    }
  public double getSolarWatts( int index )
    {
    return cache.get( cache.size()-1-index ).solarWatts;
    }
  
  private static class Record
    {
    public final static int SIZE = 40;
    public long date;
    public double batteryVoltage;
    public double batteryWatts;
    public double solarVoltage;
    public double solarWatts;
    
    public Record( InputStream in ) throws IOException
      {
      date = FileUtils.readLong( in );
      batteryVoltage = FileUtils.readDouble( in );
      batteryWatts = FileUtils.readDouble( in );
      solarVoltage = FileUtils.readDouble( in );
      solarWatts = FileUtils.readDouble( in );
      }
    
    public Record( long d, double bv, double bw, double sv, double sw )
      {
      this.date = d;
      this.batteryVoltage = bv;
      this.batteryWatts = bw;
      this.solarVoltage = sv;
      solarWatts = sw;
      }
    
    public void write( OutputStream out ) throws IOException
      {
      FileUtils.writeLong( out, date );
      FileUtils.writeDouble( out, batteryVoltage );
      FileUtils.writeDouble( out, batteryWatts );
      FileUtils.writeDouble( out, solarVoltage );
      FileUtils.writeDouble( out, solarWatts );
      }
    
    }
  
 
  }
