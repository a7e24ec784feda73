/*
 * Serves display fonts fetched on demand from a remote unit over a MessageBoardCommunicator. The
 * first lookup asks for the fonts description and blocks on descriptionsLock. The inner Manager,
 * registered as the communicator's listener, records each description, creates a WaitLock for that
 * font and requests it, then releases descriptionsLock. As each font arrives, Manager stores it
 * and finishes its lock, which unblocks getFont and getFonts. The maps are shared between the
 * calling code and the listener callbacks.
 */
package com.seltanex.controlcenter;

import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.WaitLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class RemoteFontManager extends DisplayFontManager {

    private static final String LOG_ID = "RemoteFontManager";
    
    /**
     * Receives the description and font packets; replaced as a whole by setCommunicator.
     */
    Manager manager;
    /**
     * Descriptions keyed by font name, filled by fontsDescription; while empty, lookups treat the
     * description as not yet received.
     */
    HashMap<String, FontDescriptionBlock> descriptionsByName = new HashMap<String, FontDescriptionBlock>();
    HashMap<String, DisplayFont> fontsByName = new HashMap<String, DisplayFont>();

    /**
     * Finished by fontsDescription once every described font has been requested, so
     * requestDescriptions can stop waiting.
     */
    WaitLock descriptionsLock = new WaitLock();
    /**
     * One lock per described font that has not yet arrived; font() removes each entry, so the map
     * holds only outstanding fonts.
     */
    final HashMap<String, WaitLock> fontLocks = new HashMap<String, WaitLock>();

    public boolean debug = false;
    
    public RemoteFontManager(MessageBoardCommunicator comm) {
	manager = new Manager(comm);
	comm.addListener(manager);
    }
    
    /**
     * Leaves manager null; setCommunicator supplies the communicator before fonts can be fetched.
     */
    public RemoteFontManager() {};
    
    public void setCommunicator(MessageBoardCommunicator comm) {
        // Detaches the previous Manager so the old communicator no longer feeds this manager.
        if(manager != null) {
            manager.communicator.removeListener(manager);
        }
        manager = new Manager(comm);
        comm.addListener(manager);
    }

    /**
     * Acts only while no description is stored. It sends a request when connected, then waits on
     * descriptionsLock with a 20000 limit; the wait happens even when no request went out.
     * Failures are logged, not thrown.
     */
    private void requestDescriptions() {
	boolean empty;

	synchronized(descriptionsByName) {
	    empty = descriptionsByName.isEmpty();
	}
	
	if(empty)
	    try {
		if(debug) Log.info(LOG_ID, "%s: requesting fonts description.", manager.communicator.loggingTag);
		if(manager.communicator.isConnected()) manager.communicator.requestFontsDescription(false);
		if(debug) Log.info(LOG_ID, "%s: waiting for it to finish.", manager.communicator.loggingTag);
		descriptionsLock.waitUntilFinished(20000);
		if(debug) Log.info(LOG_ID, "%s: finished getting fonts description.", manager.communicator.loggingTag);
	    }
	    catch(Exception | Error ex) {
		Log.error(LOG_ID, ex);
	    }
    }

    /**
     * Sends a description request without waiting; the reply triggers the font requests, so later
     * lookups may find fonts already present.
     */
    public void prefetchFonts() {
        try {
            manager.communicator.requestFontsDescription(false);
        }
	catch(Exception | Error ex) {
	    Log.error(LOG_ID, ex);
	}
    }

    /**
     * Returns true if the descriptions have been transferred and all the
     * described fonts have arrived. False otherwise.
     */
    public boolean isReady() {
	synchronized(descriptionsByName) {
	    // No description yet means the font set is unknown, so it cannot be ready.
	    if(descriptionsByName.isEmpty())
		return false;
	}

	boolean ready = true;

	// Ready only when every described name has a received font; for example, three descriptions
	// and two fonts give false.
	for(String f : descriptionsByName.keySet()) {
	    synchronized(fontsByName) {
		if(fontsByName.get(f) == null)
		    ready = false;
	    }
	}

	return ready;
    }

    /**
     * Handles only description and font packets; the digest, list and set-id callbacks do nothing.
     */
    private final class Manager extends MessageBoardManager {
	public Manager(MessageBoardCommunicator comm) { super(comm, false); };

	@Override
	public void fontsDescription(InfoFontsDescriptionPacket desc) {
	    if(debug) Log.info(LOG_ID, "%s:     fonts description:\n%s.", manager.communicator.loggingTag, desc);

	    for(FontDescriptionBlock d : desc.getDescriptions()) {
		try {
		    synchronized(descriptionsByName) {
			descriptionsByName.put(d.fontName, d);
		    }

		    synchronized(fontLocks) {
			// The lock is registered before requestFont so the font reply always finds a lock to
			// finish and remove.
			fontLocks.put(d.fontName, new WaitLock());
		    }

		    if(debug) Log.info(LOG_ID, "%s:     requesting %s (NTCIP %d).", manager.communicator.loggingTag, d.fontName, d.ntcipNumber);
		    communicator.requestFont(d);
		}
		catch(Exception | Error ex) {
		    Log.error(LOG_ID, ex);
		}
	    }

	    // Finished with true even if some font requests failed, so waiting callers resume either
	    // way.
	    descriptionsLock.finish(true);
	}

	@Override public void fontsDigest(byte[] digest) {}
	@Override public void fontList(String[] list) {}

	@Override
	public void font(DisplayFont font) {
	    if(debug) Log.info(LOG_ID, "font(%s)", font);

	    if ("12pxRoadSafety".equals(font.name) || "7pxRoadSafety-compact".equals(font.name))
            {
            	// These fonts are not used for dynamic layout.
            }
            else
            {
	        font.useForDynamicLayout = true;
            }
	    
	    synchronized(fontsByName) {
		fontsByName.put(font.name, font);

	    }

            try
            {
	        synchronized(fontLocks) {
		    WaitLock l = fontLocks.get(font.name);
		    // Finishing wakes threads waiting in getFont or waitForFonts; removing the entry stops
		    // later callers from waiting on a font that is already stored.
		    if(l != null) { l.finish(true); fontLocks.remove(font.name); }
	        }
            }
	    catch(Exception | Error ex) {
		Log.error(LOG_ID, font.name + ": ", ex);
	    }
	}

	@Override
	public void fontSetId(int id) {
	}
    }

    @Override
    public DisplayFont[] getFonts() {
	if(debug) Log.info(LOG_ID, "getFonts()");
	// Makes sure the description was fetched, then waits for the outstanding fonts before copying
	// whatever has arrived.
	requestDescriptions();
	waitForFonts();
	if(debug) Log.info(LOG_ID, "    done waiting for the fonts to come in.");

	DisplayFont[] result = new DisplayFont[fontsByName.size()];
	int i = 0;

	for(DisplayFont f : fontsByName.values()) {
	    result[i++] = f;
	}

	// Arrays.sort relies on DisplayFont being Comparable and returns the fonts in that natural
	// order.
	Arrays.sort(result);
	
	return result;
    }

    private void waitForFonts() {
        ArrayList<WaitLock> locks;
        synchronized( fontLocks )
        {
            // Copies the locks so fontLocks is not held during the waits; font() needs that
            // monitor to finish and remove locks.
            locks = new ArrayList<WaitLock>( fontLocks.values() );
	}
	
	for ( WaitLock lock : locks)
	{
	    // Each lock gets its own 10000 limit, so the total wait grows with the number of
	    // outstanding fonts.
	    lock.waitUntilFinished(10000L);
	}

	if(debug) Log.info(LOG_ID, " there are still %s", fontLocks.keySet());
    }
    
    @Override
    public DisplayFont[] getNtcipFonts() {
	throw new UnsupportedOperationException("NTCIP only fonts are not supported in Command Center");
    }

    @Override
    public DisplayFont getFont(FontDescriptionBlock desc) {
	return getFont(desc.fontName);
    }

    @Override
    public DisplayFont getFont(String name) {
	// With no lock for the name, the font has either arrived already or was never described, and
	// the lookup below may return null.
	requestDescriptions();
	
	WaitLock lock;

	synchronized(fontLocks) {
	    lock = fontLocks.get(name);
	}

	if(lock != null) {
	    if(debug) Log.info(LOG_ID, "Waiting to receive font %s", name);
	    lock.waitUntilFinished(10000);
	    if(debug) Log.info(LOG_ID, (lock.wasSuccessful()) ? "    got font " + name : "    gave up on font " + name);
	}
	
	DisplayFont font;
	synchronized(fontsByName) {
	    font = fontsByName.get(name);
	}	return font;
    }

    @Override
    public DisplayFont get(String key) {
	return getFont(key);
    }

    @Override
    public DisplayFont getFont(int font) {
	if(debug) Log.info(LOG_ID, "%s getFont(%d)", manager.communicator.loggingTag, font);
	requestDescriptions();

	// Linear scan returning the first description with a matching NTCIP number; null when none
	// matches.
	for(FontDescriptionBlock d : descriptionsByName.values()) {
	    if(d.ntcipNumber == font)
		return getFont(d.fontName);
	}
	return null;
    }

    @Override
    public boolean inCurrentFontSet(String fontName) {
	// Does not request descriptions, so it answers false until they arrive or when the name is
	// unknown.
	FontDescriptionBlock d = descriptionsByName.get(fontName);
	if(d == null)
	    return false;
	else
	    return d.currentFontSet;
    }
}
