/*
 * Drives the display backlight and adjusts the battery reading for the light's voltage drop. When
 * /dev/backlight_control opens, each change is written to it as one byte. Otherwise the native
 * setLevel is used. A level is taken from setBacklightLevel(int) only while useBacklightLevels is
 * true. on(false) forces the level to 0 through the override, and on(true) clears it again.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.info.InformationDaemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Backlight
{
  
  /**
   * -1 means no override, so backlightLevel is used; on(false) sets 0 and on(true) restores -1.
   */
  private static volatile int backlightOverride = -1;
  private static volatile int backlightLevel    = 10;
  public static boolean       useBacklightLevels = false;
  
  private static FileOutputStream backlightOut     = null;
  private static FileChannel      backlightChannel = null;
  private static ByteBuffer       backlightBuffer  = null;
  private static byte[]           backlightData    = null;
  
  static {
    
    // Opens the device once when the class loads; if opening fails, all four fields stay null and
    // setBacklightLevel() falls back to the native setLevel.
    File f = new File("/dev/backlight_control");
    if ( f.exists() ) {
      
      try {
        
        backlightOut     = new FileOutputStream(f);
        backlightChannel = backlightOut.getChannel();
        backlightData    = new byte[1];
        backlightBuffer  = ByteBuffer.wrap(backlightData, 0, 1);
      } catch ( IOException ex ) {
        ex.printStackTrace();
        backlightOut     = null;
        backlightChannel = null;
        backlightData    = null;
        backlightBuffer  = null;
      }
    }
  }
  
  public static void setBacklightLevel(int level) {
    if( useBacklightLevels ) {
			backlightLevel=level;
			setBacklightLevel();
		}
  }
  
  public static void setBacklightLevel() {
    
    if ( backlightBuffer != null ) {
      
      byte val;
      
      // The level is ORed into the low bits, e.g. level 10 gives 0xc0 | 0x0a = 0xca, and the
      // override 0 gives 0xc0.
      if ( backlightOverride == -1 ) val = (byte) (0xc0 | backlightLevel);
      else                           val = (byte) (0xc0 | backlightOverride);
      
      // Writes only when the byte changes; backlightData starts at 0 and val always has the 0xc0
      // bits set, so the first call always writes.
      if ( backlightData[0] != val ) {
        
        backlightData[0] = val;
        backlightBuffer.position(0);
        try {
          backlightChannel.write(backlightBuffer);
        }
        catch ( IOException ex ) { ex.printStackTrace(); }
        
      }
      
      // Compensate the battery reading for the backlight's voltage drop
      
      String lvd = InformationDaemon.getConfiguration("LED Backlight Voltage Drop");
      
      if ( "high".equals(lvd) ) {
        
        // Uses the low four bits halved: for 0xca, 0x0a >> 1 = 5, so the offset is 0.5 (high) or
        // 0.25 (low); any other setting leaves backlightOffset unchanged.
        BatterySource.backlightOffset = 0.1d * ((0x0f & val) >> 1);
      }
      else if ( "low".equals(lvd) ) {
        
        BatterySource.backlightOffset = 0.05d * ((0x0f & val) >> 1);
      }
    }
    else setLevel(backlightLevel);
  }
  
  private native static void setLevel(int val);
  private native static void setOn(boolean val);
  
  public static void on(boolean flag) {
    
    setOn(flag);
    if ( flag ) {
      
      try { Thread.sleep(10l); }
      catch ( Exception ex ) {}
      
      backlightOverride = -1;
      setBacklightLevel();
    }
    else {
      
      backlightOverride = 0;
      setBacklightLevel();
    }
  }
}
