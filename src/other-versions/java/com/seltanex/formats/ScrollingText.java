package com.seltanex.formats;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class ScrollingText extends MessageData implements OperatingEnvironment
{
	public String topText;

	public String dynamicText;

	public String bottomText;

	public int pixelsPerSecond;  // <- this is the speed of the scroll expressed as a percent of the display width of text shown per second

	public boolean blank;

	private StaticString blankMessage;

	
	/**
	 * We use this tag to determine whether we should display the text as page or scrolling text.
	 */
	public static final String SCROLLING_ENABLED_TAG = "Scrolling Enabled";
	
	
	
	public ScrollingText()
	{}


	public ScrollingText(String top, String dynamic, String bottom, int speed)
	{
		if(top == null) top = "";
		this.topText = top;

		if(dynamic == null) dynamic = "";
		this.dynamicText = dynamic;
		
		if(bottom == null) bottom = "";
		this.bottomText = bottom;
		
		this.pixelsPerSecond = speed;
		
		// The message is blank when all of its text fields are empty.
		this.blank = "".equals(topText) && "".equals(dynamicText) && "".equals(bottomText);
		if(blank)
		{
			blankMessage = new StaticString("");
		}
	}

	public ScrollingText(ScrollingText st)
	{
		this.topText = st.topText;
		this.dynamicText = st.dynamicText;
		this.bottomText = st.bottomText;
		this.pixelsPerSecond = st.pixelsPerSecond;
		this.blank = st.blank;
		if(blank)
		{
			blankMessage = new StaticString("");
		}
	}

	public ScrollingText(DataInput in)
		throws IOException
	{
		this.topText = in.readUTF();
		this.dynamicText = in.readUTF();
		this.bottomText = in.readUTF();
		// Read as unsigned, so the speed is always 0 to 255 after deserialization.
		this.pixelsPerSecond = in.readUnsignedByte();
		
		// The message is blank when all of its text fields are empty.
		this.blank = "".equals(topText) && "".equals(dynamicText) && "".equals(bottomText);
		if(blank)
		{
			blankMessage = new StaticString("");
		}
	}


	public void write(DataOutput out)
		throws IOException
	{
		// The leading byte 6 is written here but not read by the DataInput constructor, so the
		// caller reading the stream must consume it before constructing.
		out.writeByte(6);
		out.writeUTF(this.topText);
		out.writeUTF(this.dynamicText);
		out.writeUTF(this.bottomText);
		// writeByte keeps only the low 8 bits, and the reader uses readUnsignedByte, so speeds
		// outside 0 to 255 do not survive a round trip.
		out.writeByte(this.pixelsPerSecond);
	}

	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
	    if(this.blank)
	    {
	        return blankMessage.frameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
	    }
	    else
	    {
			// The cached iterator is reused only when the scrolling setting still matches the one
			// it was built with; otherwise its frames belong to the other mode and it is rebuilt.
			// Width, height and fonts are not compared.
			if(frameIterator != null && "true".equals(env.getConfiguration(SCROLLING_ENABLED_TAG)) == frameIterator.useScrolling)
			{
				frameIterator.reset();
			}
			else
			{
				frameIterator = new FrameIterator(width, height, buffer, fontManager, env);
			}
			return frameIterator;
	    }
	}

	// Cached frames, reused as long as the scrolling setting stays the same.
	@Transient
	FrameIterator frameIterator = null;

	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		final int width;
		final int height;
		final DisplayBuffer buffer;
		final DisplayFontManager fontManager;
		
		final DisplayFont staticFont;
		final DisplayFont dynamicFont;
		final OperatingEnvironment environment;

		final boolean useScrolling;  // Use scrolling text or use page alternating text?
		

		DisplayFrame[] frames;
		int frameIndex = 0;
		
		PictureElement[][] dynamicPixels;
		PictureElement[][] staticPixels;

		int dynamicPixelsWidth;
		int dynamicPixelsHeight;
		int pixelsPerFrame;
		int frameCount;

		String dynamicRenderText;

		DisplayBuffer dynamicBuffer;

		String [] pages;
		
		int top_line_y = 0;
		int top_line_x = 0;
		int dynamic_line_y = 0;
		int bottom_line_y = 0;
		int bottom_line_x = 0;
		
		
		int framesPerSecond = 20;
		int effectivePixelsPerSecond;
		
		
		public FrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment en)
		{
			this.width = width;
			this.height = height;
			this.buffer = buffer;
			this.fontManager = fontManager;
			this.environment = en;
			this.useScrolling = "true".equals(environment.getConfiguration(SCROLLING_ENABLED_TAG));
			
			// Converts the percent-of-width speed to pixels per second, rounded to nearest: 20
			// percent of a 60 pixel display gives (1200+50)/100 = 12. At least 1 is kept so the
			// frame count below never divides by zero.
			effectivePixelsPerSecond = Math.max(1, (pixelsPerSecond*width+50)/100);
			
			// A trailing space is ensured so the wrapped-around scroll leaves a gap between the
			// end of the text and its start.
			if(ScrollingText.this.dynamicText.endsWith(" "))
			{
				this.dynamicRenderText = ScrollingText.this.dynamicText;
			}
			else
			{
				this.dynamicRenderText = ScrollingText.this.dynamicText + ' ';
			}
			
			// First, get the font sizes. In order to center the text vertically in the sign
			// we need to know how much vertical space the dynamic text uses.
			
			boolean have_top_text = !"".equals(ScrollingText.this.topText);
			boolean have_bottom_text = !"".equals(ScrollingText.this.bottomText);
			int static_line_count = (have_top_text?1:0) + (have_bottom_text?1:0);
			int line_count = static_line_count + ("".equals(ScrollingText.this.dynamicText)?0:1);
			// Each line gets six sevenths of its equal share of the height, leaving room for
			// spacing. line_count is 0 when every field is empty, but blank messages never build a
			// FrameIterator.
			int max_height = 6 * (height / line_count) / 7;
			// NOTE: getFonts() is sorted by DisplayFont.compareTo, from largest to smallest.
			DisplayFont[] fonts = fontManager.getFonts();
			DisplayFont font = fonts[0];
			// Takes the first, largest font that fits, else falls through to the last, smallest
			// font. This relies on the fonts being ordered largest to smallest.
			for(DisplayFont f : fonts)
			{
				font = f;
				if(f.height <= max_height && f.stringWidth("substantial",-1) <= width)
				{
					break;
				}
			}
			dynamicFont = font;

			int static_font_height = 0;
			if(static_line_count > 0)
			{
				// Now we have our dynamic font. Calculate how much vertical space we
				// have left for our static fonts.
				int used_height = dynamicFont.spacing_top + dynamicFont.height + dynamicFont.spacing_bottom;
				// The remaining height is split evenly among the top and bottom lines; the static
				// font is then chosen against both texts' widths.
				int ideal_static_height = (height-used_height) / static_line_count;

				font = fonts[0];
				for(DisplayFont f : fonts)
				{
					font = f;
					if(f.height <= ideal_static_height && f.stringWidth(ScrollingText.this.topText,-1) <= width && f.stringWidth(ScrollingText.this.bottomText,-1) <= width)
					{
						break;
					}
				}
				staticFont = font;
				static_font_height = staticFont.height;
			}
			else
			{
				staticFont = null;
			}

			// Center whatever drawing area is left in the gap between the top and bottom
			int y = 0;
			if(have_top_text)
			{
				top_line_y = y;
				top_line_x = (width-staticFont.stringWidth(ScrollingText.this.topText,-1))/2;
				y += static_font_height;
			}
			// The dynamic line is centered in the height left between the static lines.
			dynamic_line_y = y + (height - static_line_count * static_font_height - dynamicFont.height)/2;
			if(have_bottom_text)
			{
				bottom_line_y = height-static_font_height;
				bottom_line_x = (width-staticFont.stringWidth(ScrollingText.this.bottomText,-1))/2;
			}

			
			if(useScrolling)
			{
				int dynamic_text_width = dynamicFont.stringWidth(this.dynamicRenderText,-1);
				// Integer division; 12 pixels per second at 20 frames per second gives 0. The
				// offset in next() is derived from frameCount instead, so the scroll still
				// advances.
				pixelsPerFrame = effectivePixelsPerSecond / framesPerSecond;
				
				// Ceiling of text width over speed, scaled to frames: width 40 at 12 pixels per
				// second gives 20*(40+11)/12 = 85 frames. At least one frame is kept even for
				// empty text.
				frameCount = Math.max(1, framesPerSecond*(dynamic_text_width + effectivePixelsPerSecond-1)/effectivePixelsPerSecond);
				
				System.out.println("frameCount = "+framesPerSecond+"*("+dynamic_text_width+" + "+effectivePixelsPerSecond+"-1)/"+effectivePixelsPerSecond+" == "+(framesPerSecond*(dynamic_text_width + effectivePixelsPerSecond-1)/effectivePixelsPerSecond));
				
				frames = new DisplayFrame[frameCount];
	
				dynamicBuffer = new DisplayBuffer(new NullDisplayPanel(dynamic_text_width, dynamicFont.height,10), fontManager);
				dynamicBuffer.drawTextLine(0, this.dynamicRenderText, dynamicFont);
				dynamicPixels = dynamicBuffer.getBuffer();
				dynamicPixelsWidth = dynamic_text_width;
				dynamicPixelsHeight = dynamicFont.height;
			}
			else // if alternate text mode
			{
				// Partition the text into pages here by greedy first-fit approach.
				// TODO This has the potentially "unpleasant" effect of sometimes leaving
				// a page with a single word at the end.

				StringBuilder page = new StringBuilder();
				int count = 0;
				int scroll_text_length = ScrollingText.this.dynamicText.length();
				// Each page holds at least one word of one or more characters plus a separator, so
				// half the length plus one is an upper bound on the page count.
				String[] texts = new String[scroll_text_length/2 + 1];
				int space_width = dynamicFont.stringWidth(" ",-1);
				int average_spacing = dynamicFont.calculateAverageSpacing();
				int text_index = 0;
				int pos = 0;
				int line_length = 0;
				do
				{
					// Get from start of word to end of word.
					int nextPos = ScrollingText.this.dynamicText.indexOf(' ', pos);
					if(nextPos == -1) nextPos = scroll_text_length;
					String s = ScrollingText.this.dynamicText.substring(pos, nextPos);
					int word_width = dynamicFont.stringWidth(s, -1);
					
					// A word starts a new page only when the current page is non-empty, so a
					// single word wider than the display still gets its own page.
					if(line_length > 0 && line_length + average_spacing + space_width + average_spacing + word_width > width)
					{
						texts[text_index] = page.toString();
						page.delete(0,page.length());
						line_length = 0;
						text_index++;
					}
					if(page.length() > 0)
					{
						page.append(' ');
						line_length += average_spacing + space_width + average_spacing;
					}
					page.append(s);
					line_length += word_width;
					
					// Skip any multiple spaces
					while(nextPos+1 < scroll_text_length && ScrollingText.this.dynamicText.charAt(nextPos+1) == ' ')
						nextPos++;
					pos = (nextPos+1);
				}
				while(pos < scroll_text_length);
				
				// Add final line
				if(line_length > 0)
				{
					texts[text_index++] = page.toString();
				}
				
				// Resize the list of pages
				frameCount = Math.max(1, text_index);
				pages = new String[frameCount];
				for(int i=0;i<text_index;++i)
				{
					pages[i] = texts[i];
				}

				// Prepare to generate frames.
				
				frames = new DisplayFrame[frameCount];
	
				dynamicBuffer = new DisplayBuffer(new NullDisplayPanel(width, dynamicFont.height,10), fontManager);
				dynamicPixels = dynamicBuffer.getBuffer();
				dynamicPixelsWidth = width;
				dynamicPixelsHeight = dynamicFont.height;
			}
			
			// Push the static line text into the buffer first.
			buffer.clearBuffer();
			if(have_top_text)
				buffer.drawTextLine(top_line_y, ScrollingText.this.topText, staticFont);
			if(have_bottom_text)
				buffer.drawTextLine(bottom_line_y, ScrollingText.this.bottomText, staticFont);
			
			
			// Grab the buffer as a PictureElement[][] so each frame can copy the
			// static text from it directly.
			staticPixels = buffer.getBuffer();
		}
		



		public boolean hasNext()
		{
			return frameIndex < frameCount;
		}


		public DisplayFrame next()
		{
			if(frames[frameIndex] == null)
			{
				// Create a new PictureElements array, copying in the static text and the dynamic
				// text.
				
				PictureElement[][] buf = new PictureElement[height][width];
				for(int i=0;i<height;++i)
				{
					PictureElement[] src = staticPixels[i];
					PictureElement[] dst = buf[i];
					for(int j=0;j<width;++j)
					{
						dst[j] = src[j];
					}
				}
				
				if(useScrolling)
				{
					// The offset sweeps the rendered text width once over frameCount frames,
					// independent of pixelsPerFrame.
					int offset = frameIndex*dynamicPixelsWidth/frameCount;
					int midpoint = Math.min(offset+width, dynamicPixelsWidth);
					// When the window runs past the end of the text, the rest is filled from the
					// text's start, giving a seamless loop.
					int stop = Math.min(dynamicPixelsWidth, Math.max(0, offset+width-dynamicPixelsWidth));
					int y_offset = dynamic_line_y;
					for(int i=0;i<dynamicPixelsHeight;++i)
					{
						PictureElement[] src = dynamicPixels[i];
						// Assumes dynamic_line_y plus the font height fits within the display
						// height.
						PictureElement[] dst = buf[y_offset+i];
						int di = 0;
						for(int j=offset;j<midpoint;++j)
						{
							dst[di++] = src[j];
						}
						for(int j=0;j<stop;++j)
						{
							dst[di++] = src[j];
						}
					}

					DisplayFrame f = frames[frameIndex] = new DisplayFrame(buf, false);
					f.setDisplayTime(1000/framesPerSecond);
				}
				else // if alternate text mode
				{
					// We have to regenerate the dynamic portion of the frame because it's a different
					// page each time.
					dynamicBuffer.clearBuffer();
					// dynamicPixels was taken from dynamicBuffer once; this relies on the buffer
					// redrawing in place so that array shows the new page.
					dynamicBuffer.drawTextLine(0, pages[frameIndex], dynamicFont);
					
					int y_offset = dynamic_line_y;
					for(int i=0;i<dynamicPixelsHeight;++i)
					{
						PictureElement[] src = dynamicPixels[i];
						PictureElement[] dst = buf[y_offset+i];
						for(int j=0;j<width;++j)
						{
							dst[j] = src[j];
						}
					}

					DisplayFrame f = frames[frameIndex] = new DisplayFrame(buf, false);
					f.setDisplayTime(1400);
				}
					
				// Only the first and last frames stay cached; middle frames are marked to be freed
				// after caching and are rebuilt when reached again.
				if(frameIndex != 0 && frameIndex != frames.length-1)
					frames[frameIndex].disposeAfterCache = true;
			}
			// Throws ArrayIndexOutOfBoundsException, not NoSuchElementException, when called past
			// the end.
			return frames[frameIndex++];
		}


		/**
		 * Rewinds only; frames already built are kept and reused.
		 */
		public void reset()
		{
			frameIndex = 0;
		}


		public void remove()
		{
			throw new UnsupportedOperationException("Remove is not supported in a FrameIterator.");
		}

	} // ScrollingText.FrameIterator


	public void dispose()
	{}


	public void invalidateDisplayCaches()
	{}


	// Falls back from the top text to the bottom text to the dynamic text.
	public String getTitle()
	{
		if(!"".equals(topText)) return topText;
		if(!"".equals(bottomText)) return bottomText;
		return dynamicText;
	}

	public String renderingProblem()
	{
		return "";
	}


	public static void main(String[] args)
	{

        InformationDaemon.readConfigurationVariablesForTesting();
        InformationDaemon.setConfigurationForTesting(ScrollingText.SCROLLING_ENABLED_TAG, "true");

		ScrollingText st = new ScrollingText("", "TEST", "", 20);

		Message m = new Message(st);


		LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
		JFrame f = new JFrame("Test");
		BufferJPanel p = new BufferJPanel(60, 32);
		f.getContentPane().add(p);

		SequenceRenderer r = new SequenceRenderer(p, fm, 50, st, new SpecialEffects(), false);
		f.pack();
		f.setVisible(true);
		r.setSequence(m);
		r.start();
		r.setRender(true);
	}


	// Functions required for interface OperatingEnvironment

	public String getRemoteHostName()
	{
		return "localhost";
	}

	public DirectConnectionManager getConnectionManager()
	{
		return null;
	}

	public boolean useLocalServer()
	{
		return true;
	}
	
	public LocalSourceProvider getLocalSourceProvider()
	{
		return null;
	}

	public boolean useSharedConnection()
	{
		return false;
	}

	public void addListener(EventsPacketHandler h)
	{}

	public void removeListener(EventsPacketHandler h)
	{}


	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{}


	public void unsubscribeToDataSource(String sourceID, String argument)
	{}


	public String getConfiguration(String id)
	{
		return InformationDaemon.getConfiguration(id);
	}


	public boolean canDoLineEffects()
	{
		return true;
	}


	public String getMessageBoardType()
	{
		return "fullmatrix";
	}

	public Rectangle[][] getCharacterCells()
	{
		return (Rectangle[][])null;
	}


	public LibrarianProtocol getLibrarian()
	{
		// Every librarian handed out is registered with the server and must be returned through
		// doneWithLibrarian to be removed.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}


	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		if(lp instanceof LocalLibrarianProtocol)
		{
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		}
		else
		{
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
		}
	}
	
	@Override
	public String toString()
	{
		return topText+" "+dynamicText+" "+bottomText;
	}

	
	public String getPrettyText()
	{
		return topText+" / "+dynamicText+" / "+bottomText;
	}


	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
	{ // TODO: This should probably be implemented someday...
		return null;
	}
	
	/**
	 * Compares the texts directly, so it throws on an instance made with the no-argument
	 * constructor whose fields are still null; hashCode has the same requirement.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ScrollingText)
		{
			ScrollingText o = (ScrollingText)obj;
			return topText.equals(o.topText)
				&& dynamicText.equals(o.dynamicText)
				&& bottomText.equals(o.bottomText)
				&& pixelsPerSecond == o.pixelsPerSecond;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals, keeping equal objects' hashes equal.
		return topText.hashCode() ^ dynamicText.hashCode() ^ bottomText.hashCode() ^ pixelsPerSecond;
	}
	
}
