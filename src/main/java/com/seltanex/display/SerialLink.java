/*
 * Wraps a native serial connection to one of two sign ports, together with static power and reset
 * control for both signs. The constructor opens the port through initLink and keeps the returned
 * descriptor for the send, receive and close calls. Speed goes to a sysfs file when the custom
 * kernel device exists and otherwise through a native call. Bytes can be sent at once or queued
 * with transmitByte and sent together by drain. Static methods record the requested power per sign
 * in signPower and act through DigitalOutputPins when useDOP is set, otherwise through native
 * calls. A voltage emergency forces both signs off until it is cleared, and clearing it reapplies
 * the recorded states.
 */
package com.seltanex.display;

import com.seltanex.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialLink {
  /**
   * fd is the descriptor from initLink (-1 in the protected constructor), and port both indexes
   * CUSTOM_KERNEL_DEVICE and selects the sign to reset.
   */
  private final int port, fd;

  private final int txCount = 0;
  private static volatile boolean voltageEmergency = false;
  /**
   * Read once when the class initializes, which also runs DigitalOutputPins' static setup; later
   * changes to DigitalOutputPins.useDOP are not seen here.
   */
  private static boolean useDOP = DigitalOutputPins.useDOP;
  private static final File CUSTOM_KERNEL_DEVICE[] = {
    new File("/sys/class/sign_comm/sign_uart0/speed"),
    new File("/sys/class/sign_comm/sign_uart1/speed")
  };
  
  private final boolean useCustomKernelDevice;
  
  public SerialLink(int port) {
    this.port = port;
    fd = initLink(port);
    // Only uart0's file is checked, yet setSpeed writes the file indexed by port, so port must be
    // 0 or 1 when this is true.
    useCustomKernelDevice = CUSTOM_KERNEL_DEVICE[0].exists();
  }

  protected SerialLink() {
    this.port = -1;
    this.fd = -1;
    useCustomKernelDevice = CUSTOM_KERNEL_DEVICE[0].exists();
  }
  
  public void close() {
    closeLink(fd);
  }
  
  native int initLink(int port);

  public void setSpeed(int speed) throws IOException {
    if (useCustomKernelDevice) {
      try(FileOutputStream out = new FileOutputStream(CUSTOM_KERNEL_DEVICE[port])){
        String s = Integer.toString(speed);
        // The speed is written as ASCII decimal text, e.g. 9600 becomes the bytes "9600".
        out.write(s.getBytes("US-ASCII"));
        out.flush();
      }
    }
    else {
      // The native call reports success as 1; any other value becomes an IOException.
      if (setSpeed(port, fd ,speed) != 1) {
        throw new IOException("Unknown Error setting speed");
      }
    }
  }
  
  private native int setSpeed(int port, int fd, int speed);
  
  public boolean transmitData( byte[] data ) {
    int count = transmitData( fd, data );
    // A count of zero or less is reported as false.
    return(count > 0);
  }
  
  private native int transmitData( int fd, byte[] data );
  
  /** Bytes queued by transmitByte() until the next drain(). */
  private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream(4096);

  /** Set when this link's sign is reset, so that its driver can start over. */
  private volatile boolean resetOccurred = false;

  /**
   * Queues one byte for transmission; drain() sends everything queued.
   */
  public void transmitByte(byte b) {
    // The lock keeps transmitByte and drain, which may run on different threads, from losing or
    // splitting bytes.
    synchronized (pending) {
      pending.write(b);
    }
  }

  /**
   * Sends every byte queued by transmitByte() and returns once they have been handed to the link.
   */
  public void drain() {
    byte[] data;
    synchronized (pending) {
      if (pending.size() == 0) return;
      // The queue is copied and emptied under the lock, then sent outside it, so queuing is not
      // blocked during the native write.
      data = pending.toByteArray();
      pending.reset();
    }
    transmitData(fd, data);
  }

  /**
   * @return true if the sign on this link was reset since the last call.
   */
  public boolean getAndClearResetOccurred() {
    // Clearing on read means each reset is reported to exactly one caller.
    boolean r = resetOccurred;
    resetOccurred = false;
    return r;
  }

  public int receiveData(byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis){
    int count;
    count = receiveData(fd, buffer, offset,timeoutSeconds, timeoutMillis);
    return count;
  }
  
  public int receiveAll(byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis) 
  {
    // The timeout becomes one millisecond budget, e.g. 2 s and 500 ms give 2500.
    int time_remaining = timeoutSeconds * 1000 + timeoutMillis;
    long receive_start_time = System.currentTimeMillis();
    long start_time = receive_start_time;
    // Reads always fill up to the end of the buffer, not a length counted from offset.
    int stop = buffer.length;
    int pos = offset;
    
    while (pos != stop && time_remaining > 0) 
    {
      // The remaining budget is split again for the native call, e.g. 2500 becomes 2 seconds and
      // 500 milliseconds.
      int c = receiveData(fd, buffer, pos, time_remaining / 1000, time_remaining % 1000);
      pos += c;
      long now = System.currentTimeMillis();
      // Time spent on each read is taken from the budget, so the loop ends when the buffer is full
      // or the time is used up; the byte count received is returned.
      time_remaining -= (now - start_time);
      start_time = now;
    }
    return pos - offset;
  }

  private native int receiveData(int fd, byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis);
  
  public void setReceiveDebug(boolean on) {
    setReceiveDebug(on?1:0);
  }

  private native int setReceiveDebug(int on);
    
  private native void closeLink(int fd);

  
  // Toggle the status of a sign to restart it.
  public void resetSign() {
    // The flag is set before toggling so the driver sees the reset through
    // getAndClearResetOccurred.
    resetOccurred = true;
    if (useDOP) {
      DigitalOutputPins.resetSign(port);
    }
    else {
      // Any port other than 0 resets sign 1.
      if (port == 0) {
        resetSign(true, false);
      }
      else {
        resetSign(false, true);
      }
    }
  }
  
  
  public static void resetSign(int which) {

    if (which >= 0 && which <= 1) {
    
      if (useDOP) {
        DigitalOutputPins.resetSign(which);
      }
      else{
        
        if (which == 0) {
          resetSign(true, false);
        } 
        else {
          resetSign(false, true);
        }
      }
    }
    else {
      throw new IllegalArgumentException("Only two signs are currently supported.");
    }
  }
  
  



  /**
   * Power requested for each sign, both on by default; it keeps being updated during a voltage
   * emergency so it can be restored afterwards.
   */
  static boolean signPower[] = {true, true};

  public void setSignPower(boolean on) {
    setSignPower(port, on);
  }  
  
  public static synchronized void setSignPower(int which, boolean on) {

    if (which >= 0 && which <= 1) {
      signPower[which] = on;
    
      if (voltageEmergency) return;  // keep the signs off during a voltage emergency;
                                     // the requested state is applied once it ends.
      
      if (useDOP) {
        // The DOP path holds the sign in reset for one second while power changes, then releases
        // it.
        DigitalOutputPins.assertReset(which, true);
        DigitalOutputPins.setSignPower(which, on);
        Utilities.sleep(1000);
        DigitalOutputPins.assertReset(which, false);
      }
      else{
        // The native call sets both signs at once, so both recorded states are passed, not only
        // the one that changed.
        setSignPower(signPower[0], signPower[1]);
      }
    }
    else {
      throw new IllegalArgumentException("Only two signs are currently supported.");
    }
  }
  
  
  
  public void setSignPowerWithoutReset(boolean on) {
    setSignPowerWithoutReset(port, on);
  }

  /**
   * Like setSignPower, but the sign's reset line is left alone, so modules that are already
   * running keep their state.
   */
  public static synchronized void setSignPowerWithoutReset(int which, boolean on) {
    if (which >= 0 && which <= 1) {
      signPower[which] = on;

      if (voltageEmergency) return;

      if (useDOP) {
        DigitalOutputPins.setSignPower(which, on);
      }
      else {
        setSignPower(signPower[0], signPower[1]);
      }
    }
    else {
      throw new IllegalArgumentException("Only two signs are currently supported.");
    }
  }

  //
  // Voltage emergency handling
  //

  
  public static synchronized void setVoltageEmergency(boolean bad) {
    // While the flag is set, the setSignPower methods only record requests; clearing it reapplies
    // signPower, and on the DOP path this does not pulse reset.
    voltageEmergency = bad;

    if (bad) {
      if (useDOP) {
        DigitalOutputPins.setSignPower(0, false);
        DigitalOutputPins.setSignPower(1, false);
      }
      else{
        setSignPower(false, false);
      }
    }
    else {
      if (useDOP) {
        DigitalOutputPins.setSignPower(0, signPower[0]);
        DigitalOutputPins.setSignPower(1, signPower[1]);
      }
      else {
        setSignPower(signPower[0], signPower[1]);
      }
    }
  }
  
  
  
  public static boolean getVoltageEmergency()
  {
    return voltageEmergency;
  }
  
  
  private static native void resetSign(boolean sign0, boolean sign1);

  private static native void setSignPower(boolean sign0, boolean sign1);
  
}
