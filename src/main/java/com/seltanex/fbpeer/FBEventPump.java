/*
 * Reads three-byte packets from the Linux mouse device on a background thread, keeps a pointer
 * position clamped to the root window, and turns left-button changes into AWT mouse events. The
 * constructor opens the device and starts the thread, whose loop calls handleEvent for each
 * packet. handleEvent finds the deepest child window under the pointer and posts events only if
 * that window was added through registerWindow. Mouse_buttons carries the previous button state
 * between packets, so press and release are found by comparing it with the new state.
 */
package com.seltanex.fbpeer;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class FBEventPump
    implements Runnable
{
    private HashMap windows = new HashMap();
    private int drag = -1;
    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    private int mouse_x;
    private int mouse_y;
    private int mouse_buttons;
    private long mouse_press_time;

    private FileChannel mouse_channel;
    private ByteBuffer byteBuffer;
    private byte[] buf;

    static ActionListener screensaverListener = null;
    
    FBEventPump() {
	try {
	    // Starting pointer position; it is clamped to the root bounds once the first packet
	    // arrives.
	    mouse_x = 320;
	    mouse_y = 240;
	    mouse_buttons = 0;
	    buf = new byte[3];
	    // Wrapping buf lets channel reads land directly in the array that handleEvent indexes.
	    byteBuffer = ByteBuffer.wrap(buf, 0, 3);
	    mouse_file = new FileInputStream("/dev/mice");
	    mouse_channel = mouse_file.getChannel();
	}
	catch ( Exception e ) {
	    throw new RuntimeException("Couldn't open /dev/mice.");
	}

	Thread t = new Thread(this);
	t.start();
    }

    @Override
    public void run() {
	while ( true )
	    try {
		handleEvent();
	    }
	    catch ( ThreadDeath x ) {
		return;
	    }
	    catch ( Throwable x ) {
		System.err.println("Exception during event dispatch:");
		x.printStackTrace(System.err);
	    }
    }
    
    void registerWindow(FBWindow xWindow, Window awtWindow) {
	windows.put(xWindow, awtWindow);
    }

    void unregisterWindow(FBWindow xWindow) {
	windows.remove(xWindow);
    }
    
    public static void setScreensaverListener(ActionListener l) {
	screensaverListener = l;
    }
    

    private FileInputStream mouse_file;
    
    private void handleEvent() throws Exception {
	
    	// Rewinding lets each read refill bytes 0 to 2: button bits, then signed x and y deltas. Y
    	// is subtracted, so buf[2] of 5 moves mouse_y from 240 to 235.
    	byteBuffer.position(0);
    	mouse_channel.read(byteBuffer);
	FBWindow root = FBWindow.getRootWindow();
	mouse_x = Math.max(0, Math.min(root.w - 1, mouse_x + buf[1]));
	mouse_y = Math.max(0, Math.min(root.h - 1, mouse_y - buf[2]));
	int buttons = buf[0]&0x7;

	// Descend to the deepest child window under the pointer.
	int x = mouse_x;
	int y = mouse_y;
	FBWindow win = FBWindow.getRootWindow();
	boolean found = true;
	// The first child in list order containing the point wins, and x and y become relative to it;
	// descent stops when no child of the current window contains the point.
	while ( found ) {
	    found = false;
	    for ( int i=0; i<win.children.size(); i++ ) {
		FBWindow child = (FBWindow)win.children.get(i);
		if ( x >= child.x &&
		     x <  child.x + child.w &&
		     y >= child.y &&
		     y <  child.y + child.h ) {
		    x -= child.x;
		    y -= child.y;
		    win = child;
		    found = true;
		    break;
		}
	    }
	}	

	java.awt.Window awtWindow = 
	    (java.awt.Window)windows.get(win);
	// The button state is still recorded so a press over an unregistered window is not reported
	// later as a new press.
	if ( awtWindow == null )
	{
	    mouse_buttons = buttons;
	    return;
	}
	long ev_time = System.currentTimeMillis();

	boolean pressed_1 = (buttons&1) == 1;
	boolean was_pressed_1 = (mouse_buttons&1) == 1;
	
	if ( pressed_1 && !was_pressed_1 )
	{
	    MouseEvent me =
		new MouseEvent(awtWindow, MouseEvent.MOUSE_PRESSED, ev_time,
			       MouseEvent.BUTTON1_MASK | MouseEvent.BUTTON1_DOWN_MASK,
			       x, y, 1, false, MouseEvent.BUTTON1);
	    toolkit.getSystemEventQueue().postEvent(me);
	    // Zero lets the first drag after a press post at once.
	    nextDragTime = 0;
	    mouse_press_time = ev_time;
	}
	if ( !pressed_1 && was_pressed_1 )
	{
	    MouseEvent me =
		new MouseEvent(awtWindow, MouseEvent.MOUSE_RELEASED, ev_time,
			       MouseEvent.BUTTON1_MASK,
			       x, y, 1, false, MouseEvent.BUTTON1);
	    toolkit.getSystemEventQueue().postEvent(me);

	    // A click follows the release only when the button was held under 1000 ms.
	    if ( ev_time - mouse_press_time < 1000 )
	    {
		me = new MouseEvent(awtWindow, MouseEvent.MOUSE_CLICKED, ev_time,
				    MouseEvent.BUTTON1_MASK,
				    x, y, 1, false, MouseEvent.BUTTON1);
	    
		toolkit.getSystemEventQueue().postEvent(me);
	    }
	}

	// Drags are throttled to one per 200 ms.
	if ( pressed_1 && was_pressed_1 && nextDragTime < System.currentTimeMillis() ) {
	    MouseEvent me =
		new MouseEvent(awtWindow, MouseEvent.MOUSE_DRAGGED, ev_time,
			       MouseEvent.BUTTON1_MASK | MouseEvent.BUTTON1_DOWN_MASK,
			       x, y, 1, false, MouseEvent.BUTTON1);
	    toolkit.getSystemEventQueue().postEvent(me);
	    nextDragTime = System.currentTimeMillis() + 200;
	}

	if ( screensaverListener != null ) screensaverListener.actionPerformed(null);
	
	mouse_buttons = buttons;
    } // handleEvent()

    long nextDragTime = 0;
}
