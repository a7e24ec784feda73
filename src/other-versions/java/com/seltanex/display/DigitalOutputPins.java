/*
 * Drives sign power, sign reset, snow dumper and flashing beacon outputs through one of two
 * backends chosen when the class loads. If /etc/gpios exists, its "name : number" lines fill
 * gpioMap, and each output is set by writing '1' or '0' to that GPIO's sysfs value file. Otherwise
 * /dev/digital_output0 is opened and all outputs are packed as bits into one byte that activate
 * rewrites in full. useDOP records whether either backend came up and is read by SerialLink.
 */
package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class DigitalOutputPins {
  
  public static boolean useDOP;
  private static final String GPIO_SIGN_POWER0 = "sign_power0";
  private static final String GPIO_SIGN_POWER1 = "sign_power1";
  private static final String GPIO_SIGN_RESET0 = "sign_reset0";
  private static final String GPIO_SIGN_RESET1 = "sign_reset1";
  private static final String GPIO_SNOW_DUMPER = "snow_dumper";
  private static final String GPIO_FLASHING_BEACONS = "flashing_beacons";
  
  
  private static final File MAP_FILE = new File("/etc/gpios");
  
  private static final byte VALUE_ON = (byte)'1';
  private static final byte VALUE_OFF = (byte)'0';

  private static final String LOG_ID = "DIGITAL_OUTPUT";
  
  /**
   * Each value is kept already shifted into its bit so activate only ORs them: reset in bits 0 and
   * 1, power in 4 and 5, beacons in 6, snow dumper in 7.
   */
  private static int 
    signPower[] = { 0, 0 }, 
    signReset[] = { 0, 0 }, 
    snowDumper = 0,
    flashingBeacons = 0;
  private static FileOutputStream out;
  private static byte buffer[];
  private static Object writeLock;
  private static HashMap<String, Integer> gpioMap = null;

  
  static{
    try {
      if (MAP_FILE.exists()) {
        try (BufferedReader in = new BufferedReader(new FileReader(MAP_FILE))) {
          gpioMap = new HashMap<>();
          String line;
          while((line = in.readLine()) != null) {
            line = line.trim();
            // For example "sign_power0 : 42" maps sign_power0 to 42; lines with fewer than two
            // parts are skipped, and a non-numeric number stops the read but keeps the entries
            // read so far.
            String[] parts = line.split("\\s*:\\s*");
            if (parts.length >= 2) {
              gpioMap.put(parts[0], Integer.parseInt(parts[1]));
            }
          }
        }
        catch(Exception ex) {
          Log.error(LOG_ID, ex);
        }
        // useDOP is set even if reading the map failed part way.
        useDOP = true;
        
      }
      else {
        out = new FileOutputStream("/dev/digital_output0");
        buffer = new byte[1];
        writeLock = new Object();
        useDOP = true;
      }
      
    }
    catch(IOException ignorable){
      // No digital output device could be opened.
      useDOP = false;
    }
  }
  
  private static void setGPIOState(String key, boolean on) {
    if (gpioMap == null) {
      throw new IllegalStateException("GPIO map must not be null!");
    }
    String filename = String.format("/sys/class/gpio/gpio%d/value", gpioMap.get(key));
    try (FileOutputStream out = new FileOutputStream(filename)) {
      if (on) {
        out.write(VALUE_ON);
      }
      else{
        out.write(VALUE_OFF);
      }
      out.flush();
    }
    catch(Exception | Error ex) {
      // Write failures are only logged; callers are not told.
      Log.error(LOG_ID, ex);
    }
  }
  
  public static void setSignPower(int which, boolean on) {
    if (gpioMap != null) {
      // The GPIO value is inverted, so powering on writes '0'.
      setGPIOState(which == 0 ? GPIO_SIGN_POWER0 : GPIO_SIGN_POWER1, !on);
    }
    else {
      // The shift is by 4 + which, and a set bit means power off: which 1 with on false gives 1 <<
      // 5 = 32, while on gives 0.
      signPower[which] = (on ? 0 : 1) << 4 + which;
      activate();
    }
  }
  
  public static void assertReset(int which, boolean on) {
    if (gpioMap != null) {
      String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
      setGPIOState(key, on);
    }
    else{
      // For example which 1 with on true gives 1 << 1 = 2.
      signReset[which] = (on ? 1 : 0) << which;
      activate();
    }
  }
  
  public static void resetSign(int which) {
    if (gpioMap != null) {
      String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
      setGPIOState(key, true);
      Utilities.sleep(1000);
      setGPIOState(key, false);
    }
    else {
      // Reset is held for one second, then released.
      signReset[which] = 1 << which;
      activate();
      Utilities.sleep(1000);
      signReset[which] = 0;
      activate();
    }
  }
  
  public static void setSnowDumper(int orientation) {
    if (gpioMap != null) {
      setGPIOState(GPIO_SNOW_DUMPER, orientation == 1);
    }
    else{
      // Only the low bit of orientation survives the byte cast in activate: 1 gives 128, and 2
      // gives 256, which becomes 0; the GPIO path is on only for exactly 1.
      snowDumper =      orientation << 7;
      activate();
    }
  }
  
  public static void setFlashingBeacons(boolean on) {
    // Set the value even if using gpios.
    flashingBeacons = on ? 1 << 6 : 0;
    if (gpioMap != null) {
      setGPIOState(GPIO_FLASHING_BEACONS, on);
    }
    else{
      activate();
    }
  }
  
  /**
   * Reads the cached value, which setFlashingBeacons updates on both backends, rather than reading
   * the hardware.
   */
  public static boolean getFlashingBeacons() {
    return flashingBeacons != 0;
  }
  
  private static void activate() {
    if (out == null) {
      // On the GPIO backend out is never opened, so this path only prints.
      System.out.println("DigitalOutputPins.activate: file not open.");
    }
    else {
      synchronized(writeLock) {
        // Every write restates all six values, so one output's bit cannot be changed without
        // resending the others.
        buffer[0] = (byte)( 
           signPower[0] | signReset[0] |
           signPower[1] | signReset[1] |
           flashingBeacons | snowDumper
        );
        try {
          out.write(buffer);
        }
        catch(Exception e){
          System.out.println("DigitalOutputPins.activate: error writing to driver: " + e);
        }
      }
    }
  }

}
