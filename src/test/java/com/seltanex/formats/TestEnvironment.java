package com.seltanex.formats;

import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A full-matrix sign with the MULTI defaults of a fresh sign configuration, no event sources and
 * no librarian, and the font set shipped in the main resources.
 */
class TestEnvironment implements OperatingEnvironment
{
	final Map<String, String> config = new HashMap<String, String>();
	static final LocalDisplayFontManager FONTS = new LocalDisplayFontManager();

	TestEnvironment()
	{
		config.put("MULTI Page On Time", "30");
		config.put("MULTI Page Off Time", "0");
		config.put("MULTI Font", "1");
		config.put("MULTI Justification Line", "3");
		config.put("MULTI Justification Page", "3");
		config.put("MULTI Flash On", "5");
		config.put("MULTI Flash Off", "5");
		config.put("NTCIP Me More Gently", "true");
		config.put(ScrollingText.SCROLLING_ENABLED_TAG, "true");
	}

	/** Renders up to max frames of a sequence on a width x height board. */
	List<DisplayFrame> render(Sequence s, int width, int height, int max)
	{
		DisplayBuffer buffer = new DisplayBuffer(new NullDisplayPanel(width, height), FONTS);
		Iterator<DisplayFrame> it = s.frameIterator(width, height, buffer, FONTS, this, 50);
		List<DisplayFrame> frames = new ArrayList<DisplayFrame>();
		while (it.hasNext() && frames.size() < max)
			frames.add(it.next());
		return frames;
	}

	/** A frame as text, one line per pixel row, '#' for lit and '.' for dark pixels. */
	static String art(DisplayFrame f)
	{
		StringBuilder b = new StringBuilder();
		for (int[] row : f.toIntensityArray())
		{
			for (int p : row)
				b.append(p > 127 ? '#' : '.');
			b.append('\n');
		}
		return b.toString();
	}

	public LocalSourceProvider getLocalSourceProvider() { return null; }
	public boolean useLocalServer() { return true; }
	public String getRemoteHostName() { return "127.0.0.1"; }
	public DirectConnectionManager getConnectionManager() { return null; }
	public boolean useSharedConnection() { return false; }
	public void addListener(EventsPacketHandler h) { }
	public void removeListener(EventsPacketHandler h) { }
	public void subscribeToDataSource(String[] sourceID, String[] argument) { }
	public void unsubscribeToDataSource(String sourceID, String argument) { }
	public String getConfiguration(String id) { return config.get(id); }
	public boolean canDoLineEffects() { return true; }
	public String getMessageBoardType() { return "fullmatrix"; }
	public Rectangle[][] getCharacterCells() { return null; }
	public LibrarianProtocol getLibrarian() { return null; }
	public void doneWithLibrarian(LibrarianProtocol lp) { }
}
