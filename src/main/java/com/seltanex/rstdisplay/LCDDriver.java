/*
 * Drives a character LCD through seven sysfs GPIO lines by writing ASCII '1' or '0' to each pin's
 * value file: GPIO70 is RS, GPIO71 RW, GPIO72 Enable, and GPIO73 to GPIO76 are data lines DB4 to
 * DB7, so a full byte goes out as two four-bit halves, high half first. The constructor first
 * exports the pins and makes them outputs in configureIO, then init opens one long-lived stream
 * per pin and sends the start-up commands. writeCommand sends bytes with RS cleared, printString
 * and printChar send characters with RS set, and goTo turns a row and column into a position
 * command. The backlight is driven through a separate timer run file rather than a GPIO value
 * file.
 */
package com.seltanex.rstdisplay;

import com.seltanex.info.Log;

import java.io.FileOutputStream;

public class LCDDriver {
    
    private static final String LOG_ID = "LCDDriver";

    /**
     * Directory the GPIO and backlight paths below are taken relative to: empty on the unit (the
     * real /sys), or a stand-in's directory given with -Dseltanex.lcd.root=DIR (see stubs/).
     */
    private static final String GPIO_ROOT = System.getProperty("seltanex.lcd.root", "");
    /**
     * Value file per pin; each single byte written to it sets that line's level. A pin's role
     * comes only from which set/clear method writes to its stream.
     */
    private final String GPIO_70 = GPIO_ROOT + "/sys/class/gpio/gpio70/value";
    private final String GPIO_71 = GPIO_ROOT + "/sys/class/gpio/gpio71/value";
    private final String GPIO_72 = GPIO_ROOT + "/sys/class/gpio/gpio72/value";
    private final String GPIO_73 = GPIO_ROOT + "/sys/class/gpio/gpio73/value";
    private final String GPIO_74 = GPIO_ROOT + "/sys/class/gpio/gpio74/value";
    private final String GPIO_75 = GPIO_ROOT + "/sys/class/gpio/gpio75/value";
    private final String GPIO_76 = GPIO_ROOT + "/sys/class/gpio/gpio76/value";
    
    /**
     * Only configureIO uses these direction files, writing "out" to each once at start-up.
     */
    private final String GPIO_70_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio70/direction";
    private final String GPIO_71_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio71/direction";
    private final String GPIO_72_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio72/direction";
    private final String GPIO_73_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio73/direction";
    private final String GPIO_74_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio74/direction";
    private final String GPIO_75_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio75/direction";
    private final String GPIO_76_DIRECTION = GPIO_ROOT + "/sys/class/gpio/gpio76/direction";
    
    /**
     * Written with the same '1'/'0' bytes as the GPIO lines; turnOnBackLight writes through a
     * stream kept open from init, while turnOffBackLight opens this path anew on each call.
     */
    private final String GPIO_BACKLIGHT = GPIO_ROOT + "/sys/devices/ocp.3/48046000.timer/run";

    /**
     * Opened once in init and kept open for the life of the driver. If opening one of them fails,
     * that stream and every stream opened after it in init stay null. Writes through a null stream
     * then throw NullPointerException, which the set/clear helpers catch and log.
     */
    private FileOutputStream gpio70Out;
    private FileOutputStream gpio71Out;
    private FileOutputStream gpio72Out;
    private FileOutputStream gpio73Out;
    private FileOutputStream gpio74Out;
    private FileOutputStream gpio75Out;
    private FileOutputStream gpio76Out;
    private FileOutputStream gpioBacklight;
    
    /**
     * These are ASCII characters, not the numbers 1 and 0, because the sysfs value files take
     * text.
     */
    private static final byte VALUE_ON = '1';
    private static final byte VALUE_OFF = '0';
    
    /**
     * configureIO must run before init, because init opens the value files and sysfs creates them
     * only once a pin has been exported.
     */
    public LCDDriver() {
        Log.info(LOG_ID, "Initiating LCD Driver for RST/SLT Character Cell LCD Screen");
        this.configureIO();
        this.init();
    }
    
    /**
     * Opens the pin streams and then sends the start-up command sequence, waiting 5 ms after each
     * command.
     */
    public void init() {
        try {
            this.gpio70Out = new FileOutputStream(GPIO_70);
            this.gpio71Out = new FileOutputStream(GPIO_71);
            this.gpio72Out = new FileOutputStream(GPIO_72);
            this.gpio73Out = new FileOutputStream(GPIO_73);
            this.gpio74Out = new FileOutputStream(GPIO_74);
            this.gpio75Out = new FileOutputStream(GPIO_75);
            this.gpio76Out = new FileOutputStream(GPIO_76);
            this.gpioBacklight = new FileOutputStream(GPIO_BACKLIGHT);
        } catch (Error | Exception e) {
            Log.error(LOG_ID, "Error instantiating FileOutputStreams for GPIO writes ", e);
        }

        // Reset the controller and switch to the 4-bit interface
		this.writeCommand(0x03);
		sleeep(5);
		this.writeCommand(0x03);
		sleeep(5);
		this.writeCommand(0x03);
		sleeep(5);
		this.writeCommand(0x02);
		sleeep(5);
		
		// From here each command is a full byte sent in two halves. 0x01 is the same command that
		// printString and printChar send when clear is true.
		this.writeCommand(0x28);
		sleeep(5);
		this.writeCommand(0x0E);
		sleeep(5);
		this.writeCommand(0x01);
		sleeep(5);
		this.writeCommand(0x06);
		sleeep(5);
    }
    
    /**
     * Clears RS and RW so the byte is taken as a command, sets DB7..DB4 from the command bits, and
     * pulses Enable low and back high after each half with 1 ms pauses. Enable is left set at the
     * end, and the next write's clearEnable relies on that to act as its strobe.
     */
    public void writeCommand(int command) {
        this.clearRS();
        this.clearRW();
        // Only these two values are sent as a single half. For example, 0x03 sets DB5 and DB4 and
        // clears DB7 and DB6, while 0x02 sets only DB5.
        if (command == 0x03 || command == 0x02) {
            this.setEnable();
            if ((command & 0x08) == 0x08) {
                this.setDB7();
            } else {
                this.clearDB7();
            }
            if ((command & 0x04) == 0x04) {
                this.setDB6();
            } else {
                this.clearDB6();
            }
            if ((command & 0x02) == 0x02) {
                this.setDB5();
            } else {
                this.clearDB5();
            }
            if ((command & 0x01) == 0x01) {
                this.setDB4();
            } else {
                this.clearDB4();
            }
            // Lowering Enable after the four data lines are placed is the strobe; raising it again
            // readies the next half.
            sleeep(1);
            this.clearEnable();
            sleeep(1);
            this.setEnable();
        } else {
            // Two halves, with bits 7..4 sent first. For example, 0x28 sends 0010 (DB5 only) and
            // then 1000 (DB7 only). Any bits above 0xFF are never tested, so they do not reach the
            // pins.
            if ((command & 0x80) == 0x80) {
                this.setDB7();
            } else {
                this.clearDB7();
            }
            if ((command & 0x40) == 0x40) {
                this.setDB6();
            } else {
                this.clearDB6();
            }
            if ((command & 0x20) == 0x20) {
                this.setDB5();
            } else {
                this.clearDB5();
            }
            if ((command & 0x10) == 0x10) {
                this.setDB4();
            } else {
                this.clearDB4();
            }
            sleeep(1);
            this.clearEnable();
            sleeep(1);
            this.setEnable();
            if ((command & 0x08) == 0x08) {
                this.setDB7();
            } else {
                this.clearDB7();
            }
            if ((command & 0x04) == 0x04) {
                this.setDB6();
            } else {
                this.clearDB6();
            }
            if ((command & 0x02) == 0x02) {
                this.setDB5();
            } else {
                this.clearDB5();
            }
            if ((command & 0x01) == 0x01) {
                this.setDB4();
            } else {
                this.clearDB4();
            }
            sleeep(1);
            this.clearEnable();
            sleeep(1);
            this.setEnable();
        }
    }
    
    /**
     * Writes text starting at row x, column y, optionally after clearing the screen. Unlike
     * writeCommand, it pulses Enable between halves and characters with no pauses.
     */
    public void printString(int x, int y, String display, boolean clear) {
        long startTimer = System.currentTimeMillis();
        try {
            // Keeps the text within a 20-column line. For example, with y = 15 and "HELLO WORLD"
            // (11 chars), 15 + 11 = 26 exceeds 20, so only the first 20 - 15 = 5 chars, "HELLO",
            // are kept.
            if (y + display.length() > 20) {
                display = display.substring(0, 20 - y);
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }

        try {
            this.clearRW();
           	if (clear) {
                // The same clear command that init sends; the 1 ms pause follows it before
                // positioning.
                this.writeCommand(0x01);
                this.sleeep(1);
            }
            this.goTo(x, y);
            this.sleeep(1);
            // RS stays set for the whole loop so every byte is taken as character data; the next
            // writeCommand clears it again.
            this.setRS();
            int length = display.length();
            for (int i = 0; i < length; i++) {
                this.setEnable();
                // The char becomes its code point, and only its low eight bits are tested. For
                // example, 'A' = 0x41 sends 0100 (DB6 only) and then 0001 (DB4 only).
                int data = display.charAt(i);

                if ((data & 0x80) == 0x80) {
                    this.setDB7();
                } else {
                    this.clearDB7();
                }

                if ((data & 0x40) == 0x40) {
                    this.setDB6();
                } else {
                    this.clearDB6();
                }

                if ((data & 0x20) == 0x20) {
                    this.setDB5();
                } else {
                    this.clearDB5();
                }

                if ((data & 0x10) == 0x10) {
                    this.setDB4();
                } else {
                    this.clearDB4();
                }

                // This strobe latches the high half; the one after the low-half bits latches the
                // low half.
                this.clearEnable();
                this.setEnable();

                if ((data & 0x08) == 0x08) {
                    this.setDB7();
                } else {
                    this.clearDB7();
                }

                if ((data & 0x04) == 0x04) {
                    this.setDB6();
                } else {
                    this.clearDB6();
                }

                if ((data & 0x02) == 0x02) {
                    this.setDB5();
                } else {
                    this.clearDB5();
                }

                if ((data & 0x01) == 0x01) {
                    this.setDB4();
                } else {
                    this.clearDB4();
                }

                this.clearEnable();
                this.setEnable();
            }
            long endTimer = System.currentTimeMillis();
            startTimer = System.currentTimeMillis();
            // Row -1 matches no offset, so the offset stays 0, and 0x80 | -1 is -1. All its low
            // eight bits are one, so writeCommand sets all four data lines for both halves.
            this.goTo(-1, -1);
            endTimer = System.currentTimeMillis();
        } catch (Error | Exception e) {
            Log.error(LOG_ID, "LCDDriver error writing string to screen: ", e);
        }
    }
    
    /**
     * Writes one character code at row x, column y, with no length or range check and no pauses.
     * When clear is true, the clear command is sent with no wait before positioning.
     */
    public void printChar(int x, int y, int data, boolean clear) {
        this.clearRW();
        if (clear) {
            this.writeCommand(0x01);
        }
        // goTo's writeCommand also ends with Enable set, so the first clearEnable below is the
        // strobe for the high half.
        this.setEnable();
        this.goTo(x, y);
        // RS is set after goTo because writeCommand clears it; this marks the following byte as
        // character data.
        this.setRS();

        if ((data & 0x80) == 0x80) {
            this.setDB7();
        } else {
            this.clearDB7();
        }

        if ((data & 0x40) == 0x40) {
            this.setDB6();
        } else {
            this.clearDB6();
        }

        if ((data & 0x20) == 0x20) {
            this.setDB5();
        } else {
            this.clearDB5();
        }

        if ((data & 0x10) == 0x10) {
            this.setDB4();
        } else {
            this.clearDB4();
        }

        this.clearEnable();
        this.setEnable();

        if ((data & 0x08) == 0x08) {
            this.setDB7();
        } else {
            this.clearDB7();
        }

        if ((data & 0x04) == 0x04) {
            this.setDB6();
        } else {
            this.clearDB6();
        }

        if ((data & 0x02) == 0x02) {
            this.setDB5();
        } else {
            this.clearDB5();
        }

        if ((data & 0x01) == 0x01) {
            this.setDB4();
        } else {
            this.clearDB4();
        }

        this.clearEnable();
        this.setEnable();

        // Sends the same -1 position command as printString once the character is written.
        this.goTo(-1, -1);
        
    }
    
    /**
     * Maps row to a base offset and ORs it, plus col, into a 0x80 command. For example, row 1, col
     * 5 gives 0x40 + 5 = 0x45, and 0x80 | 0x45 = 0xC5. A row outside 0..3 keeps offset 0, so it
     * uses row 0's base.
     */
    public void goTo(int row, int col) {
        int rowOffset = 0;
        if (row == 0) {
            rowOffset = 0x00;
        } else if (row == 1) {
            rowOffset = 0x40;
        } else if (row == 2) {
            rowOffset = 0x14;
        } else if (row == 3) {
            rowOffset = 0x54;
        }

        this.writeCommand(0x80 | (rowOffset + col));
    }
    
    /**
     * Each pin helper writes one byte to the open stream. Failures are logged and not thrown, so a
     * sequence that hits a broken pin carries on with that line unchanged.
     */
    public void setEnable() {
        try {
            this.gpio72Out.write(this.VALUE_ON);
            this.gpio72Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set Enable (GPIO72) ", e);
        }
    }
    
    public void clearEnable() {
        try {
            this.gpio72Out.write(this.VALUE_OFF);
            this.gpio72Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear Enable (GPIO72) ", e);
        }
    }
    
    /**
     * setRW is the only method here that raises RW; every write path in this class calls clearRW
     * or writeCommand, which clears it.
     */
    public void setRW() {
        try {
            this.gpio71Out.write(this.VALUE_ON);
            this.gpio71Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set RW (GPIO71) ", e);
        }
    }
    
    public void clearRW() {
        try {
            this.gpio71Out.write(this.VALUE_OFF);
            this.gpio71Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear RW (GPIO71) ", e);
        }
    }
    
    public void setRS() {
        try {
            this.gpio70Out.write(this.VALUE_ON);
            this.gpio70Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set RS (GPIO70) ", e);
        }
    }
    
    public void clearRS() {
        try {
            this.gpio70Out.write(this.VALUE_OFF);
            this.gpio70Out.flush();
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear RS (GPIO70) ", e);
        }
    }
    
    /**
     * The data-line helpers return true after the write and false after logging a failure.
     * writeCommand, printString and printChar ignore the result.
     */
    public boolean setDB4() {
        try {
            this.gpio73Out.write(this.VALUE_ON);
            this.gpio73Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set DB4 (GPIO73) ", e);
            return false;
        }
    }
    
    public boolean clearDB4() {
        try {
            this.gpio73Out.write(this.VALUE_OFF);
            this.gpio73Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear DB4 (GPIO73) ", e);
            return false;
        }
    }
    
    public boolean setDB5() {
        try {
            this.gpio74Out.write(this.VALUE_ON);
            this.gpio74Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set DB5 (GPIO74) ", e);
            return false;
        }
    }
    
    public boolean clearDB5() {
        try {
            this.gpio74Out.write(this.VALUE_OFF);
            this.gpio74Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear DB5 (GPIO74) ", e);
            return false;
        }
    }
    
    public boolean setDB6() {
        try {
            this.gpio75Out.write(this.VALUE_ON);
            this.gpio75Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set DB6 (GPIO75) ", e);
            return false;
        }
    }
    
    public boolean clearDB6() {
        try {
            this.gpio75Out.write(this.VALUE_OFF);
            this.gpio75Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear DB6 (GPIO75) ", e);
            return false;
        }
    }
    
    public boolean setDB7() {
        try {
            this.gpio76Out.write(this.VALUE_ON);
            this.gpio76Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to set DB7 (GPIO76) ", e);
            return false;
        }
    }
    
    public boolean clearDB7() {
        try {
            this.gpio76Out.write(this.VALUE_OFF);
            this.gpio76Out.flush();
            return true;
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Failed to clear DB7 (GPIO76) ", e);
            return false;
        }
    }
    
    /**
     * Uses the backlight stream opened in init. If that open failed, the stream is null, and the
     * resulting exception is logged with false returned.
     */
    public boolean turnOnBackLight() {
        try {
            this.gpioBacklight.write(this.VALUE_ON);
            this.gpioBacklight.flush();
            return true;
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to turn on backlight ", e);
            return false;
        }
    }
    
    /**
     * Opens and closes its own stream, so it works even when init did not open the shared
     * backlight stream.
     */
    public boolean turnOffBackLight() {
        try (FileOutputStream backlight = new FileOutputStream(GPIO_BACKLIGHT)) {
            backlight.write(this.VALUE_OFF);
            backlight.flush();
            return true;
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to turn off backlight ", e);
            return false;
        }
    }
    
    /**
     * Exports each of pins 70 to 76 by writing its number to the export file, then writes "out" to
     * its direction file, with 1 ms pauses in between. Each step has its own try, so one failure
     * is logged and the remaining pins are still configured.
     */
    public void configureIO() {
        Log.info(LOG_ID, "LCDDriver configureIO()");
        sleeep(1);

        // Export the GPIO70
        try (FileOutputStream export70 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export70.write("70".getBytes());
            export70.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 70 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 70 (RS)
        try (FileOutputStream direction70 = new FileOutputStream(this.GPIO_70_DIRECTION)) {
            direction70.write("out".getBytes());
            direction70.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 70 direction as out ", e);
        }
        sleeep(1);

        // Export the GPIO71
        try (FileOutputStream export71 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export71.write("71".getBytes());
            export71.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 71 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 71 (RW)
        try (FileOutputStream direction71 = new FileOutputStream(this.GPIO_71_DIRECTION)) {
            direction71.write("out".getBytes());
            direction71.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 71 direction as out ", e);
        }
        sleeep(1);

        // Export the GPIO72
        try (FileOutputStream export72 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export72.write("72".getBytes());
            export72.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 72 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 72 (Enable)
        try (FileOutputStream direction72 = new FileOutputStream(this.GPIO_72_DIRECTION)) {
            direction72.write("out".getBytes());
            direction72.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 72 direction as out ", e);
        }

        // Export the GPIO73
        try (FileOutputStream export73 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export73.write("73".getBytes());
            export73.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 73 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 73 (DB4)
        try (FileOutputStream direction73 = new FileOutputStream(this.GPIO_73_DIRECTION)) {
            direction73.write("out".getBytes());
            direction73.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 73 direction as out ", e);
        }
        sleeep(1);

        // Export the GPIO74
        sleeep(1);
        try (FileOutputStream export74 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export74.write("74".getBytes());
            export74.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 74 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 74 (DB5)
        try (FileOutputStream direction74 = new FileOutputStream(this.GPIO_74_DIRECTION)) {
            direction74.write("out".getBytes());
            direction74.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 74 direction as out ", e);
        }
        sleeep(1);

        // Export the GPIO75
        try (FileOutputStream export75 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export75.write("75".getBytes());
            export75.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 75 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 75 (DB6)
        try (FileOutputStream direction75 = new FileOutputStream(this.GPIO_75_DIRECTION)) {
            direction75.write("out".getBytes());
            direction75.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 75 direction as out ", e);
        }
        sleeep(1);

        // Export the GPIO76
        try (FileOutputStream export76 = new FileOutputStream(GPIO_ROOT + "/sys/class/gpio/export")) {
            export76.write("76".getBytes());
            export76.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed export GPIO 76 (Or it has been exported) ");
        }
        sleeep(1);
        
        // Set the direction for GPIO 76 (DB7)
        try (FileOutputStream direction76 = new FileOutputStream(this.GPIO_76_DIRECTION)) {
            direction76.write("out".getBytes());
            direction76.flush();
        } catch (Exception | Error e) {
            Log.warn(LOG_ID, "Failed to set GPIO 76 direction as out ", e);
        }

    }

    /**
     * Pauses for the given milliseconds. If interrupted, it logs the interrupt, the pause ends
     * early, and the caller continues as if it had completed.
     */
    private static void sleeep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Log.error(LOG_ID, "Thread.sleep has thrown an interrupt exception in LCD Driver:", ex);
        }
    }
}
