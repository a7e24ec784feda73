/*
 * Supplies display fonts fetched from a remote sign over a message board connection instead of
 * from local files. An inner listener receives font-description packets. For each description it
 * records the entry and opens a wait lock for that font, and it asks for the font itself when
 * auto-requesting is on. When a font arrives it is filled in from its description, stored, and its
 * lock is released. Public lookups first make sure descriptions exist, then wait on the matching
 * font locks with timeouts before reading the shared maps. A communicator must be set, through the
 * constructor or setCommunicator, before any lookup, and dispose detaches the listener and wakes
 * waiting threads.
 */
package com.seltanex.commandcenter;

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
import java.util.Iterator;
import java.util.stream.Collectors;

public final class RemoteFontManager extends DisplayFontManager
{

    private static final String LOG_ID                     = "RemoteFontManager";
    /**
     * The descriptions lock is finished only after this many description packets. With 2, waiters
     * keep blocking after the first packet and wake when the second one arrives.
     */
    private static final int    FONT_DESCRIPTION_THRESHOLD = 2;

    Manager                           manager;
    @SuppressWarnings("unused")
    HashMap<String, FontDescriptionBlock> descriptionsByName = new HashMap<>();
    HashMap<String, DisplayFont>      fontsByName            = new HashMap<>();

    /**
     * Starts at construction time, so packets that arrive within 20 seconds of construction never
     * clear the maps.
     */
    private volatile long             lastFontsDescriptionPacketTime  = System.nanoTime();
    private          int              receivedDescriptionCount        = 0;
    WaitLock                          descriptionsLock            = new WaitLock();
    
    /**
     * Holds one lock per font that has been described but not yet received. font() finishes and
     * removes the entry, so the keys left are the fonts still pending.
     */
    final HashMap<String, WaitLock>   fontLocks      = new HashMap<>();
    public boolean                    debug                       = false;
    private volatile boolean                    requestedDescription        = false;
    /**
     * When true, each described font is requested as soon as its description arrives.
     * waitForDescription sets it from its argument, and the fetch methods set it back to true.
     */
    private volatile boolean				autoRequestFonts	    = true;
    
    
    public RemoteFontManager(MessageBoardCommunicator comm)
    {
        manager = new Manager(comm);
        comm.addListener(manager);
    }

    public RemoteFontManager()
    {
    }
    
    /**
     * Removes the old Manager from its communicator before attaching a new one, so packets from
     * the previous connection stop updating this instance's maps.
     */
    public void setCommunicator(MessageBoardCommunicator comm)
    {
        if (manager != null)
        {
            manager.communicator.removeListener(manager);
        }
        
        manager = new Manager(comm);
        comm.addListener(manager);
    }
    
    /**
     * Blocks only while no descriptions are held. In that case it requests them if connected and
     * waits up to 20 seconds on the descriptions lock. Exceptions are only logged, so callers
     * carry on with whatever the maps contain.
     */
    @SuppressWarnings("unused")
    private void requestDescriptions()
    {
        boolean empty;
        synchronized (descriptionsByName)
        {
            empty = this.descriptionsByName.isEmpty();
        }
        if (empty)
        {
            try
            {
                if (this.debug)
                {
                    Log.info(LOG_ID, "%s: requesting fonts description.", this.manager.communicator.loggingTag);
                }
                if (this.manager.communicator.isConnected())
                {
                    this.manager.communicator.requestFontsDescription();
                    this.requestedDescription = true;
                }
                if (this.debug)
                {
                    Log.info(LOG_ID, "%s: waiting for it to finish.", this.manager.communicator.loggingTag);
                }
                // Runs even when nothing was requested because the communicator is disconnected. A
                // caller can then stall up to 20 seconds unless packets or dispose finish the
                // lock.
                this.descriptionsLock.waitUntilFinished(20_000);
                if (this.debug)
                {
                    Log.info(LOG_ID, "%s: finished getting fonts description.", this.manager.communicator.loggingTag);
                }
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }

    // Will fetch the font package, but not wait for the fonts to come down
    public void prefetchFonts()
    {
		autoRequestFonts = true;
		try
		{
			this.manager.communicator.requestFontsDescription();
			this.requestedDescription = true;
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
    }
    
    /**
     * Ready means at least one description is known and every described name already has a
     * received font.
     */
    public boolean isReady()
    {
    	synchronized (descriptionsByName)
    	{
    		if (this.descriptionsByName.isEmpty()) return false;
    	}
    	
    	boolean ready = true;
    	
    	for (String f : descriptionsByName.keySet())
    	{
    		synchronized (fontsByName)
    		{
	    		if (fontsByName.get(f) == null)
	    			ready = false;
    		}
    	}
    	return ready;
    }
    
    /**
     * Requests descriptions at most once per instance, because requestedDescription is never
     * reset. It then returns the descriptions lock's success result with a 60 second limit. After
     * dispose finishes that lock with false, the result is unsuccessful.
     */
    public boolean waitForDescription(boolean descriptionsOnly)
    {
    	this.autoRequestFonts  = descriptionsOnly;
    	if(!this.requestedDescription)
    	{
    		try
			{
				this.manager.communicator.requestFontsDescription();
				this.requestedDescription = true;
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
    	}
    	return this.descriptionsLock.successful(60_000);
    }
    
    /**
     * Listener attached to the communicator. Its callbacks may run on a different thread from the
     * lookups, so each shared map is touched only under its own monitor.
     */
    private final class Manager extends MessageBoardManager
    {

        public Manager(MessageBoardCommunicator comm)
        {
            super(comm, false);
        }

        @Override
        public void fontList(String[] list)
        {
            // TODO Publish a notice on the fonts being available?
        }

        @Override
        public void fontsDigest(byte[] digest)
        {
        }

        @Override
        public void fontsDescription(InfoFontsDescriptionPacket desc)
        {
            // 20_000_000_000 ns is 20 seconds. A packet 25 s after the previous one starts a fresh
            // round: both maps and the packet count are cleared. A packet 3 s later adds to the
            // current round.
            if (System.nanoTime() - lastFontsDescriptionPacketTime >= 20_000_000_000L)
            {
                synchronized (descriptionsByName)
                {
                    descriptionsByName.clear();
                } 
                synchronized (fontsByName)
                {
                	fontsByName.clear();
                }
                receivedDescriptionCount = 0;
            }
        	if (debug) Log.info(LOG_ID, "%s:     fonts description:\n%s.", manager.communicator.loggingTag, desc);
            FontDescriptionBlock[] descriptions = desc.getDescriptions();
            for (FontDescriptionBlock d : descriptions)
            {
                try
                {
                    synchronized (descriptionsByName)
                    {
                        descriptionsByName.put(d.fontName, d);
                    }
                    synchronized (fontLocks)
                    {
                        // A lock that is still open is kept, so threads already waiting on it are
                        // released when the font arrives. A finished lock is replaced, so later
                        // callers wait for the new request.
                        WaitLock cur = fontLocks.get(d.fontName);
                        if (cur == null || cur.isFinished())
                        {
                        	fontLocks.put(d.fontName, new WaitLock());
                        }
                        
                    }
                    if ( autoRequestFonts)
                    {
                    	if (debug) Log.info(LOG_ID, "%s:     requesting %s (NTCIP %d).", manager.communicator.loggingTag, d.fontName, d.ntcipNumber);
                    	communicator.requestFont(d);
                    }
                }
                catch (Exception | Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
            }
            // Counts packets, not fonts. A description spread over several packets wakes waiters
            // only once the threshold number of packets has arrived.
            receivedDescriptionCount++;
            if (receivedDescriptionCount >= FONT_DESCRIPTION_THRESHOLD)
            {
                descriptionsLock.finish(true);
            }
            lastFontsDescriptionPacketTime = System.nanoTime();
        }

        @Override
        public void font(DisplayFont font)
        {
        	if (debug) Log.info(LOG_ID, "font(%s)", font);
        	synchronized (descriptionsByName)
        	{
        		// Copies the NTCIP number, the layout flag and the font-set flag from the matching
        		// description. A font with no recorded description keeps its own values and may
        		// then be left out by getFonts' current-set filter.
        		FontDescriptionBlock block = descriptionsByName.get(font.name);
        		if (block != null)
        		{
        			font.ntcipNumericID = block.ntcipNumber;
        			font.useForDynamicLayout = block.dynamicLayout;
        			font.inCurrentFontSet = block.currentFontSet;
        		}
        	}
        	synchronized (fontsByName)
        	{
        		fontsByName.put(font.name, font);
        	}
        	try
        	{
	        	synchronized (fontLocks)
	        	{
	        		WaitLock l = fontLocks.get(font.name);
	        		if (l != null)
	        		{
		        		l.finish(true);
		        		// Removing the finished lock keeps fontLocks limited to pending fonts.
		        		// waitForFonts and its debug log depend on that.
		        		fontLocks.remove(font.name);
	        		}
	        	}
        	}
        	catch (Exception | Error ex)
        	{
        		Log.error(LOG_ID, (font.name + ": "), ex);
        	}
        }

        @Override
        public void fontSetId(int id)
        {
        }
    }

    @Override
    public DisplayFont[] getFonts()
    {
        if (debug) Log.info(LOG_ID, "getFonts()");
    	this.autoRequestFonts = true;
    	requestDescriptions();
    	waitForFonts();
    	if (debug) Log.info(LOG_ID, "    done waiting for the fonts to come in.");
        // Keeps only fonts flagged as in the current font set, then sorts them by DisplayFont's
        // natural ordering.
        DisplayFont[] result = fontsByName.values().stream().filter(f -> f.inCurrentFontSet).collect(Collectors.toList()).toArray(DisplayFont.NULL_ARRAY);
        Arrays.sort(result);
        return result;
    }
    
    /**
     * Copies the locks under the monitor and waits outside it, so font() can still take fontLocks
     * to finish them. Each lock gets up to 10 seconds, so three stalled fonts can delay the caller
     * by about 30 seconds.
     */
    private void waitForFonts()
    {
    	ArrayList<WaitLock> locks;
    	synchronized (fontLocks)
		{
    		locks = new ArrayList<>(fontLocks.values());
		}
    	for (WaitLock lock : locks)
    	{
			lock.waitUntilFinished(10_000);
    	}
    	if (debug)
    	Log.info(LOG_ID, " there are still %s", fontLocks.keySet());
    }
    
    @Override
    public DisplayFont[] getNtcipFonts()
    {
        throw new UnsupportedOperationException("NTCIP only fonts are not supported in Command Center");
    }

    @Override
    public DisplayFont getFont(FontDescriptionBlock desc)
    {
        return getFont(desc.fontName);
    }
    
    /**
     * Returns null if the font was never received or its 10 second wait ran out. When no lock is
     * pending, it returns the stored font without waiting.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public DisplayFont getFont(String name)
    {
    	this.autoRequestFonts = true;
    	requestDescriptions();
    	WaitLock lock;
		synchronized (fontLocks)
		{
			lock = fontLocks.get(name);
		}
		if (lock != null)
		{
			if (debug) Log.info(LOG_ID, "Waiting to receive font %s", name);
			lock.waitUntilFinished(10_000);
		if (debug)
        Log.info(LOG_ID, lock.wasSuccessful()?"    got font " + name : "    gave up on font " + name);
		}
		synchronized (fontsByName)
		{
			return fontsByName.get(name);
		}
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public DisplayFont get(String key)
    {
    	return this.getFont(key);
    }

    /**
     * Searches the descriptions one by one for a matching NTCIP number, then looks the font up by
     * name. Returns null when no description carries that number.
     */
    @Override
    public DisplayFont getFont(int font)
    {
    	if (debug) Log.info(LOG_ID, "%s getFont(%d)", manager.communicator.loggingTag, font);
        requestDescriptions();
        for (FontDescriptionBlock d : descriptionsByName.values())
        {
            if (d.ntcipNumber == font)
            {
                return getFont(d.fontName);
            }
        }
        return null;
    }

    @Override
    public boolean inCurrentFontSet(String fontName)
    {
        requestDescriptions();
        FontDescriptionBlock d = descriptionsByName.get(fontName);
        if (d == null)
        {
            return false;
        }
        return d.currentFontSet;
    }

    /**
     * Checks font names in a fixed order and the first match wins. For example, a set holding both
     * 11pxRoadSafety and 7pxRoadSafety-bold gives "english" whatever else it contains. Each check
     * may call requestDescriptions.
     */
    @Override
    public String getCurrentFontsetID()
    {
        // TODO Lots of these names... Don't know how correct they are
        if (inCurrentFontSet("11pxRoadSafety") && inCurrentFontSet("7pxRoadSafety-bold"))
        {
            return "english";
        }
        if (inCurrentFontSet("11pxRoadSafety_Power_Miser") && !inCurrentFontSet("7pxRoadSafety-bold"))
        {
            return "us_road_safety_power_miser";
        }
        if (inCurrentFontSet("7pxRoadSafety-normal"))
        {
            return "threeline";
        }
        if (inCurrentFontSet("8pxCanadian_French-condensed"))
        {
            return "canadian";
        }
        if (inCurrentFontSet("Canadian_French_MTO"))
        {
            return "frenchcanadian";
        }
        if (inCurrentFontSet("7x5-Quebec-Road-Safety-condensed"))
        {
            return "quebec";
        }
        if (inCurrentFontSet("7x5-Quebec-Road-Safety"))
        {
            return "mtq";
        }
        if (inCurrentFontSet("13pxInternational"))
        {
            return "international";
        }
        return "[unknown]";
    }

	/**
	 * Detaches the listener and finishes an open descriptions lock as unsuccessful. Threads
	 * blocked in requestDescriptions or waitForDescription then wake instead of running to their
	 * timeouts. Font locks are left untouched.
	 */
	public void dispose()
	{
		try
		{
			if (this.manager != null && this.manager.communicator != null)
				this.manager.communicator.removeListener(this.manager);
			if (!this.descriptionsLock.isFinished())
				this.descriptionsLock.finish(false);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
}
