package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Static reader for sign-control switch closures and board jumpers. On Nios2 hardware it reads a
 * PIO device; on boards with an /etc/gpios map it reads a local socket for closures and sysfs
 * GPIOs for jumpers.
 */
public class DigitalInputPins {

  private static final String LOG_ID = "DIGITAL_IN";
  
  private static final File MAP_FILE = new File("/etc/gpios");
  private static final String GPIO_ETHERNET = "ethernet_vs_serial";
  private static final String GPIO_SECOND_SIGN_PANEL = "second_sign_panel";
  private static final String GPIO_UNASSIGNED_JUMPER = "unassigned_jumper";
  
  private static boolean haveNios2Device =  false;
  private static boolean haveTrafix3Devices;
  private static byte[] nios2Buffer;
  private static ByteBuffer nios2ByteBuffer;
  private static FileInputStream pio_device;
  private static FileChannel pio_channel;
  
  private static HashMap<String, Integer> gpioMap;
  
  private static Socket switchClosureSocket;
  private static InputStream switchClosureInput;
  
  static {
    // Nios2 is checked first. When the device opens, readSignControlSwitchClosures uses it and
    // never uses the socket.
    if (new File("/dev/avalon_pio0").exists()) {
      // We have the Nios2 soft core on this hardware with avalon pio devices.
      try {
        nios2Buffer = new byte[1];
        nios2ByteBuffer = ByteBuffer.wrap(nios2Buffer, 0, 1);
        pio_device = new FileInputStream("/dev/avalon_pio0");
        pio_channel = pio_device.getChannel();
        haveNios2Device = true;
      }
      catch(Exception |Error ex) {
        Log.error(LOG_ID, ex);
      }
    }
    
    if (MAP_FILE.exists())
    {
      try (BufferedReader in = new BufferedReader(new FileReader(MAP_FILE))) {
        gpioMap = new HashMap<>();
        String line;
        while((line = in.readLine()) != null) {
          line = line.trim();
          // Map lines look like "name : number", for example "second_sign_panel : 42". Lines with
          // fewer than two parts are skipped. A non-numeric number throws and ends parsing, so
          // haveTrafix3Devices stays false even though gpioMap may already be partly filled.
          String[] parts = line.split("\\s*:\\s*");
          if (parts.length >= 2) {
            gpioMap.put(parts[0], Integer.parseInt(parts[1]));
          }
        }
        haveTrafix3Devices = true;
      }
      catch(Exception ex) {
        Log.error(LOG_ID, ex);
      }
      
      try {
        // A connect failure here is only logged. The read loop retries the connection later.
        switchClosureSocket = new Socket("127.0.0.1", 3139);
        switchClosureInput = switchClosureSocket.getInputStream();
      }
      catch(Exception | Error ex) {
        Log.error(LOG_ID, ex);
      }
    }
  }
  
 
  
  /**
   * 
   * @return An unsigned 8 bit byte
   */
  public static int readSignControlSwitchClosures() throws IOException {
    if (haveNios2Device) {
      nios2ByteBuffer.position(0);
      pio_channel.read(nios2ByteBuffer);
      return nios2Buffer[0] & 0xff;
    }
    else {
      int ret;
      // This blocks until one byte arrives. A missing or closed socket, a read error, or end of
      // stream makes it reconnect, and a failed connect waits 5 seconds before trying again, so a
      // dead service blocks the caller indefinitely.
      while(switchClosureSocket == null || switchClosureSocket.isClosed() || (ret = readSwitchClosureByte()) == -1) {
        try {
          if (switchClosureSocket != null) {
            // Close the already open socket in case this in an extra reconnect due to an error.
            try {
              switchClosureSocket.close();
            }
            catch(Exception | Error ex) {
              Log.error(LOG_ID, ex);
            }
          }
          switchClosureSocket = new Socket("127.0.0.1", 3139);
          switchClosureInput = switchClosureSocket.getInputStream();
        }
        catch(Exception ex){
          Log.error(LOG_ID, ex);
          Utilities.sleep(5000);
        }
      }
      return ret & 0xff; // Cast the signed int into an unsigned one.
    }
    
  }
  
  private static int readSwitchClosureByte() {
    try {
      return switchClosureInput.read();
    }
    catch(IOException ex) {
      Log.error(LOG_ID, ex);
      return -1;
    }
  }
  
  private static boolean readGPIOState(String key) throws IOException {
    if (gpioMap == null) {
      throw new IllegalStateException("GPIO map must not be null!");
    }
    // A key missing from the map gives null, which formats as "gpionull" and so fails when the
    // file is read.
    String filename = String.format("/sys/class/gpio/gpio%d/value", gpioMap.get(key));
    Log.info(LOG_ID, "Setting GPIO %s by writing to %s", key, filename );
    String value = FileUtils.slurpProcFile(filename);
    // The sysfs value counts as high when it starts with "1".
    return value.startsWith("1");
  }
  
  public static boolean canHaveSecondSignPanel() throws IOException {
    if (haveTrafix3Devices) {
      return !readGPIOState(GPIO_SECOND_SIGN_PANEL); // Inverted logic! If this is HIGH we can't have a second sign.
    }
    // Without the GPIO map, the defaults are that a second panel is allowed and serial is used for
    // the sign panel.
    return true;
  }
  
  public static boolean useEthernetToTalkToSignPanel() throws IOException
  {
    if (haveTrafix3Devices)
    {
      // This is active-low: a HIGH pin means serial.
      return !readGPIOState(GPIO_ETHERNET);
    }
    return false;
  }
  
  public static boolean readUnassignedJumper() throws IOException  {
    if (haveTrafix3Devices) {
      // This should only be used for the TrafixDM3s
      return readGPIOState(GPIO_UNASSIGNED_JUMPER);
    } 
    return false;
  }
  
  public static boolean haveSignControlSwitchClosures() {
    // gpioMap can be non-null even when parsing failed partway.
    return haveNios2Device || gpioMap != null;
  }
}
