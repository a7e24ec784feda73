/*
 * Reads fixed-size event records from a keyboard device file in run and turns key presses into
 * calls on either the MessageManager or the main interface. Each record's top byte marks a key as
 * pending, and a later record whose top byte is 1 fires the matching handler. Input goes to the
 * MessageManager while it reports itself active, otherwise to the interface. A read failure ends
 * the loop and clears connected; attemptConnection only reopens the stream and sets the flag, it
 * does not restart the loop.
 */
package com.seltanex.rstdisplay;

import com.seltanex.info.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads entries from the USB keyboard and passes the input to MessageManager
 * or the RSTSLTInterface.
 *
 */
public class KeyboardReader implements Runnable
{

    /**
     * Written by run and attemptConnection; the read loop in run continues only while this is
     * true.
     */
    private boolean connected = false;
    private static final String LOG_ID = "KeyboardReader";
    /** The keyboard's input device; a stand-in's device with -Dseltanex.keyboard.device=FILE (see stubs/). */
    private static final String DEVICE = System.getProperty("seltanex.keyboard.device", "/dev/input/event0");
    private volatile String currentMessage = "";
    private RSTSLTInterface ui;
    private MessageManager messageManager;
    private DataInputStream in;

    public KeyboardReader(RSTSLTInterface mainUI)
    {
	this.ui = mainUI;
	// The interface must already have a MessageManager, since the constructor uses it right away.
	messageManager = mainUI.getMessageManager();
	messageManager.setLocation(1, 6);
    }

    public String getMessage()
    {
	return currentMessage;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    public boolean attemptConnection() {
        try {
            // Opens the device only when not connected; when already connected it returns true
            // without reopening, and any Error or Exception while opening gives false.
            if(!connected){
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(DEVICE)));
                connected = true;
                return connected;
            }
        } catch (Error | Exception ex) {
            connected = false;
            return connected;
        }
        return connected;
    }

    @Override
    public void run()
    {
        try
        {
            // These pending flags persist across loop iterations until an all-zero record clears
            // them or the interface is sleeping.
            boolean characterKey = false;
            boolean spaceKey = false;
            boolean backspaceKey = false;
            boolean shiftKey = false;
            boolean ctrlKey = false;
            boolean escapeKey = false;
            boolean capsLock = false;
            boolean enterKey = false;
            boolean arrowKey = false;
            int lastKey = 0;
            // If opening fails, connected stays false, the while loop is skipped and run returns
            // after the log line.
            try{
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(DEVICE)));
                connected = true;
            } catch (Error | Exception e) {
                Log.info(LOG_ID, "Keyboard not connected");
                connected = false;
            }
            /*
            Character tables indexed by USB HID usage ID.
             */
            String shiftMap = "    ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()     _+       <>?                            /*-+ 1234567890.                                                                                                                                                                                            ";
            // Both tables are indexed by lastKey; shiftMap is chosen when shift or caps lock is
            // set, charMap otherwise.
            String charMap = "    ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890     -=       ,./                            /*-+ 1234567890.                                                                                                                                                                                            ";

            /* the main loop:  check the keyboard for input and process them
             */
            byte[] timeval = new byte[8];
            int i = 0;
            while (connected)
            {
                // Each record is 16 bytes read in order: 8 bytes into timeval, which is not used
                // further, then a short type, a short code and an int value, all big-endian as
                // DataInputStream reads them.
                in.readFully(timeval);
                short type = in.readShort();
                short code = in.readShort();
                int value = in.readInt();
                // The unsigned shift keeps only the top byte of value; for example value
                // 0x28000000 gives mapKey 0x28, which sets enterKey below.
                int mapKey = (value >>> 24);
                
                // Codes in these ranges mark a character key and store it in lastKey for the press
                // record that follows.
                if (mapKey >= 0x04 && mapKey <= 0x27 || mapKey >= 0x2D && mapKey <= 0x2E || 
                		mapKey >= 0x36 && mapKey <= 0x38 || mapKey >= 0x54 && mapKey <= 0x57) {
                	characterKey = true;
                	lastKey = mapKey;
                }

                if (mapKey == 0x2C) {
                	spaceKey = true;
                }
                if (mapKey == 0x2A) {
                	backspaceKey = true;
                }
                if (mapKey == 0x29) {
                	escapeKey = true;
                }
                if (mapKey == 0x28) {
                	enterKey = true;
                }
                if (mapKey >= 0x04 && mapKey <= 0x1D) {
                	characterKey = true;
                	lastKey = mapKey;
                }
                if (mapKey <= 0x52 && mapKey >= 0x4F) {
                	arrowKey = true;
                	lastKey = mapKey;
                }
                // While the interface sleeps, pending flags are cleared and the record dropped, so
                // a key seen during sleep is never delivered after waking; shift, ctrl and caps
                // lock are left as they are.
                if (ui.isSleeping()) {
                	characterKey = false;
                	lastKey = 0;
                	backspaceKey = false;
                	spaceKey = false;
                	arrowKey = false;
                	enterKey = false;
                	escapeKey = false;
                	continue;
                }

                /*
                A mapKey of 1 is a key press; the key itself was recorded
                in lastKey from the preceding event.
                 */
		if (mapKey == 1 && (characterKey)) {
		    // Shift or caps lock selects shiftMap; with ctrl held, only a key that maps to 'S'
		    // does anything, calling handleCtrlS when the MessageManager is active, and every
		    // other ctrl key is ignored.
		    if (shiftKey || capsLock) {
			char c = shiftMap.charAt(lastKey);
			// Routing is checked on each press, so input switches to the interface as soon as the
			// MessageManager stops being active.
			if (messageManager.isActive()) {
			    messageManager.handleChar(c);
			} else {
			    ui.handleChar(c);
			}
		    } else if(ctrlKey) {
		        char c = charMap.charAt(lastKey);
		        if (c == 'S'){
		          if (messageManager.isActive()) {
		            messageManager.handleCtrlS();
		          }
		        }
	            }
		    else {
			char c = charMap.charAt(lastKey);
			if (messageManager.isActive()) {
			    messageManager.handleChar(c);
			} else {
			    ui.handleChar(c);
			}
		    }
		}
		if (mapKey == 1 && (arrowKey)) {
            if (messageManager.isActive()) {
                // The raw code from lastKey, between 0x4F and 0x52, is passed unchanged, so arrow
                // handlers must interpret these values themselves.
                messageManager.handleArrow(lastKey);
            } else {
                ui.handleArrow(lastKey);
            }
		}
		if (mapKey == 1 && (enterKey)) {
            if (messageManager.isActive()) {
                messageManager.handleEnter();
            } else {
                ui.handleEnter();
            }
		}
		if (mapKey == 1 && (spaceKey)) {
            if (messageManager.isActive()) {
                messageManager.handleSpace();
            } else {
                ui.handleSpace();
            }
		}
		if (mapKey == 1 && (escapeKey)) {
            if (messageManager.isActive()) {
                messageManager.handleEscape();
            } else {
                ui.handleEscape();
            }
		}
		if (mapKey == 1 && (backspaceKey)) {
		    if (messageManager.isActive()) {
		        messageManager.handleBackspace();
		    } else {
		        ui.handleBackspace();
		    }
		}
		// A top byte of 0xE1 sets shift and 0xE0 sets ctrl; each stays set until a record with the
		// matching code and a value of exactly zero arrives.
		if (mapKey == 0xe1) {
                    if (!shiftKey) {
                        shiftKey = true;
                    }
                }
                if (mapKey == 0xe0) {
                    if (!ctrlKey) {
                        ctrlKey = true;
                    }
                }
		// Unlike the press tests, which look at the top byte of value, clearing a modifier
		// compares the code field and needs the whole value to be zero.
		if (shiftKey && code == 0x2A00 && value == 0) {
                    shiftKey = !shiftKey;
                }
		if (ctrlKey && code == 0x1D00 && value == 0) {
                    ctrlKey = !ctrlKey;
                }
                if (capsLock && code == 0x3A00 && value == 0) {
                    capsLock = !capsLock;
                }

		// An all-zero record clears lastKey and every pending key flag, so a later press record
		// does not repeat the previous key; shift, ctrl and caps lock are untouched.
		if(type == 0 && code == 0 && value == 0) {
			characterKey = false;
			lastKey = 0;
			backspaceKey = false;
			spaceKey = false;
			arrowKey = false;
			enterKey = false;
			escapeKey = false;
		}

		charMap.charAt(mapKey);
            }// end while
        }// end try
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Keyboard read exception, assuming disconnect", e);
            connected = false;
        }
    }
}
