/*
 * Describes a three-line message, with optional fixed top and bottom lines around a middle line
 * that either scrolls sideways or is split into pages, and turns it into display frames. Each
 * frameIterator call resets the cached FrameIterator or builds a new one. Its constructor picks
 * fonts, lays out the lines, draws the fixed text once into the shared buffer and prepares the
 * middle line's pixels. next then builds and caches each frame on demand. The class also answers
 * as a minimal OperatingEnvironment with local defaults, which main uses to preview a message in a
 * window.
 */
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
import com.seltanex.util.MessageBoardDisplayInfo;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public class ScrollingText extends MessageData implements OperatingEnvironment {
	/**
	 * The three text fields are never null when built by the argument or stream constructors,
	 * which turn null into an empty string; the no-arg constructor leaves them unset.
	 */
	public String topText;
	public String dynamicText;
	public String bottomText;
	
	/// Scroll speed in 100ths of a display width per second.
	public int pixelsPerSecond;
	
	/**
	 * Derived from the texts, true only when all three are empty; then frames come from
	 * blankMessage instead of a FrameIterator.
	 */
	public boolean blank;
	private StaticString blankMessage;
	
	public ScrollingText() {
	}
	
	public ScrollingText(String top, String dynamic, String bottom, int speed) {
		if(top == null)
			topText = "";
		else
			topText = top;
		if(dynamic == null)
			dynamicText = "";
		else
			dynamicText = dynamic;
		if(bottom == null)
			bottomText = "";
		else
			bottomText = bottom;
		pixelsPerSecond = speed;
		
		// Checked after null has been replaced, so a null argument counts the same as an empty
		// string.
		blank = "".equals(topText) && "".equals(dynamicText) && "".equals(bottomText);
		if(blank) {
			blankMessage = new StaticString("");
		}
	}
	
	/**
	 * Copies the text, speed and blank flag but not the cached iterator, so the copy builds its
	 * own frames on first use.
	 */
	public ScrollingText(ScrollingText st) {
	    topText = st.topText;
	    dynamicText = st.dynamicText;
	    bottomText = st.bottomText;
	    pixelsPerSecond = st.pixelsPerSecond;
	    blank = st.blank;
	    if(blank) {
	    	blankMessage = new StaticString("");
	    }
	}

	public ScrollingText(DataInput in) throws IOException {
		topText = in.readUTF();
		dynamicText = in.readUTF();
		bottomText = in.readUTF();
		// The speed is stored as one unsigned byte, so only values 0 to 255 survive a write and
		// read.
		pixelsPerSecond = in.readUnsignedByte();
		
		blank = "".equals(topText) && "".equals(dynamicText) && "".equals(bottomText);
		if(blank) {
			blankMessage = new StaticString("");
		}
	}

	/**
	 * Writes a type tag and then the fields in the order the DataInput constructor reads them; the
	 * tag is not read by that constructor, so a caller must consume it first.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(Message.TYPE_SCROLL_STRING);
		out.writeUTF(topText);
		out.writeUTF(dynamicText);
		out.writeUTF(bottomText);
		out.writeByte(pixelsPerSecond);
	}
	
	/**
	 * Holds the layout for one display size and environment and hands out frames in order; frames
	 * are built lazily and kept in frames so a reset replays them without redrawing.
	 */
	private final class FrameIterator implements Iterator<DisplayFrame> {
		final int width, height;
		final DisplayBuffer buffer;
		final DisplayFontManager fontManager;
		final DisplayFont staticFont;
		final DisplayFont dynamicFont;
		final OperatingEnvironment environment;
		
		/**
		 * Taken from configuration once; frameIterator compares it with the current setting to
		 * decide whether this iterator can be reused.
		 */
		final boolean useScrolling;

		/**
		 * Null slots are frames not yet built; next fills each slot the first time its index is
		 * reached.
		 */
		DisplayFrame frames[];
		int frameIndex = 0;
		
		PictureElement dynamicPixels[][];
		PictureElement staticPixels[][];
				
		int dynamicPixelsWidth;
		int dynamicPixelsHeight;
		int pixelsPerFrame;
		int frameCount;
		String dynamicRenderText;
		DisplayBuffer dynamicBuffer;

		String[] pages;
		
		int top_line_y = 0;
		int top_line_x = 0;
		int dynamic_line_y = 0;
		int bottom_line_y = 0;
		int bottom_line_x = 0;
		
		int framesPerSecond = 20;
				
		/// Number of pixels to scroll per second (i.e. the speed)
		int effectivePixelsPerSecond;
		
		public FrameIterator(int w, int h, DisplayBuffer buf, DisplayFontManager fm, OperatingEnvironment en) {
			width = w;
			height = h;
            buffer = buf;
            fontManager = fm;
            environment = en;
            
            useScrolling = "true".equals(environment.getConfiguration(SCROLLING_ENABLED_TAG));

            // Speed is in hundredths of the display width, rounded to the nearest pixel. For
            // example, speed 20 on a 60-pixel display gives (1200+50)/100 = 12 pixels per second.
            // A result of 0 is raised to 1, since it later becomes a divisor when scrolling.
            effectivePixelsPerSecond = Math.max(1, (pixelsPerSecond * width + 50) / 100); // Calculate pixels per second based on width of display.
            
            // Guarantees a trailing gap, so when the scrolling strip wraps around the end of the
            // text is not glued to its start.
            if(dynamicText.endsWith(" "))
                dynamicRenderText = dynamicText;
            else
                dynamicRenderText = dynamicText + " ";
			
			boolean have_top_text = !"".equals(topText);
			boolean have_bottom_text = !"".equals(bottomText);
			int static_line_count = 0;
			if(have_top_text) {
				static_line_count++;
			}
			if(have_bottom_text) {
				static_line_count++;
			}
			int line_count = static_line_count;
			
			if(!"".equals(dynamicText))
				line_count++;
			
			// Each line gets an equal share of the height, and the dynamic font may use six
			// sevenths of it; for a 32-pixel display with three lines, 32/3 = 10 and 60/7 = 8.
			int max_height = (6 * (height/line_count)) / 7;
			
			DisplayFont fonts[] = fontManager.getFonts();
			DisplayFont font = fonts[0];
			// Determine font used for dynamic line of text.
			for(DisplayFont f: fonts) {
				font = f;
				if(f.height <= max_height && f.stringWidth("substantial",-1) <= width) {
					break;
				}
			}
			
			dynamicFont = font;
			int static_font_height = 0;
			
			// Determine font used for static text.
			if(static_line_count > 0) {
				// The static lines share what height the dynamic font, with its top and bottom
				// spacing, leaves free.
				int used_height = (dynamicFont.spacing_top + dynamicFont.height + dynamicFont.spacing_bottom);
				int ideal_static_height = (height - used_height)/static_line_count;
				font = fonts[0];
				for(DisplayFont f: fonts) {
					font = f;
					// A static font must also fit both the top and bottom text across the width,
					// with the same fallback to the last font.
					if(f.height <= ideal_static_height && f.stringWidth(topText,-1) <= width && f.stringWidth(bottomText,-1) <= width) {
						break;
					}
				}
	
				staticFont = font;
				static_font_height = font.height;
			} else 
				staticFont = null;
			
			// Position vertical position of static top text, dynamic text, and static bottom text.
			int y = 0;
			
			if(have_top_text) {
				top_line_y = y;
				// Centres the text; the result is negative if the text is wider than the display.
				top_line_x = (width - staticFont.stringWidth(topText,-1))/2;
				y += static_font_height;
			}
			
			// Centres the dynamic line in the room left between the static lines; with the top
			// text present, static height 8, dynamic height 10 and display height 32, this gives 8
			// + (32 - 8 - 10)/2 = 15.
			dynamic_line_y = y + (height - (static_line_count*static_font_height) - dynamicFont.height)/2;
					
			if(have_bottom_text) {
				bottom_line_y = height - static_font_height;
				bottom_line_x = (width - staticFont.stringWidth(bottomText,-1))/2;
			}
			
			// Paging mode wraps the words of the dynamic text into display-wide pages, one page
			// per frame.
			if(!useScrolling) {
				StringBuilder page = new StringBuilder();
				int count = 0;
				int scroll_text_length = dynamicText.length();
				// One slot per word at most.
				String[] texts = new String[scroll_text_length/2 + 1];
				int space_width = dynamicFont.stringWidth(" ", -1);
				int average_spacing = dynamicFont.calculateAverageSpacing();
				
				int text_index = 0;
				int pos = 0;
				int line_length = 0;
				do {
					int nextPos = dynamicText.indexOf(' ', pos);
					if(nextPos == -1) {nextPos = scroll_text_length;} 
					String s = dynamicText.substring(pos, nextPos);
					int word_width = dynamicFont.stringWidth(s,-1);
					
					// Starts a new page before a word when the line already has text and the word,
					// plus a space padded by the average spacing on both sides, would overflow; a
					// single word wider than the display still gets a page of its own.
					if(line_length > 0 && line_length + average_spacing + space_width + average_spacing + word_width > width) {
						texts[text_index] = page.toString();
						page.delete(0, page.length());
						line_length = 0;
						text_index++;
					}
					
					if(page.length() > 0) {
						page.append(' ');
						line_length += average_spacing + space_width + average_spacing;
					}
					
					page.append(s);
					line_length += word_width;
					// Skips a run of spaces, so consecutive spaces do not yield empty words.
					while(nextPos+1 < scroll_text_length && dynamicText.charAt(nextPos+1) == ' ') {
						nextPos++;
					}
					pos = nextPos+1;
				} while(pos < scroll_text_length);

				if(line_length > 0) {
					texts[text_index++] = page.toString();
				}
				
				// At least one frame is produced, even when no page text was collected.
				frameCount = Math.max(1, text_index);

				pages = new String[frameCount];
				for(int i=0;i < text_index; i++) {
					pages[i] = texts[i];
				}
				
				frames = new DisplayFrame[frameCount];
				
				// A one-line buffer as wide as the display, cleared and redrawn with the current
				// page in next.
				dynamicBuffer = new DisplayBuffer(new NullDisplayPanel(width, dynamicFont.height, 10), fontManager);
				dynamicPixels = dynamicBuffer.getBuffer();
				dynamicPixelsWidth = width;
				dynamicPixelsHeight = dynamicFont.height;

				
			}
			else {
				int dynamic_text_width = dynamicFont.stringWidth(dynamicRenderText, -1);
	
				pixelsPerFrame = effectivePixelsPerSecond / framesPerSecond;
				// One full pass of the text at the given speed, in frames; for a 48-pixel text at
				// 12 pixels per second, 20*(48+11)/12 = 1180/12 = 98 frames.
				frameCount = Math.max(1, framesPerSecond * (dynamic_text_width + effectivePixelsPerSecond - 1)/effectivePixelsPerSecond);
				System.out.println("frameCount = "+framesPerSecond+"*("+dynamic_text_width+" + "+effectivePixelsPerSecond+"-1)/"+effectivePixelsPerSecond+" == " +(framesPerSecond * (dynamic_text_width + effectivePixelsPerSecond - 1)/effectivePixelsPerSecond));
				frames = new DisplayFrame[frameCount];
				
				// Scrolling mode draws the whole text once into a strip as wide as the text, and
				// each frame copies a window of it.
				dynamicBuffer = new DisplayBuffer(new NullDisplayPanel(dynamic_text_width, dynamicFont.height, 10), fontManager);
				dynamicBuffer.drawTextLine(0, dynamicRenderText, dynamicFont);
				dynamicPixels = dynamicBuffer.getBuffer();
				
				dynamicPixelsWidth = dynamic_text_width;
				dynamicPixelsHeight = dynamicFont.height;
			}
			
			// The fixed lines are drawn once; every frame starts from this snapshot.
			buffer.clearBuffer();
			if(have_top_text)
				buffer.drawTextLine(top_line_y, topText, staticFont);
			if(have_bottom_text)
				buffer.drawTextLine(bottom_line_y, bottomText, staticFont);
			staticPixels = buffer.getBuffer();
		}
		
		@Override
		public boolean hasNext() {
			if(frameIndex < frameCount) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public DisplayFrame next() {
			if(frames[frameIndex] == null) {
				// Copies the element references of the static background into a new grid, so
				// frames do not share row arrays.
				PictureElement buf[][] = new PictureElement[height][width];
				for(int i=0;i<height;i++) {
					PictureElement src[]= staticPixels[i];
					PictureElement dst[]= buf[i];
					for(int j=0;j<width;j++) {
						dst[j] = src[j];
					}
				}
				if(useScrolling) {
					// The window start moves evenly across the strip and wraps to its beginning;
					// with a strip width of 100, width 60 and offset 70, columns 70 to 99 are
					// copied and then columns 0 to 29.
					int offset = frameIndex * dynamicPixelsWidth/frameCount;
					int midpoint = Math.min(offset + width, dynamicPixelsWidth);
					int stop = Math.min(dynamicPixelsWidth, Math.max(0, offset + width - dynamicPixelsWidth));
					int y_offset = dynamic_line_y;
					for(int i=0;i<dynamicPixelsHeight;i++) {
						PictureElement src[]= dynamicPixels[i];
						PictureElement dst[]= buf[y_offset+i];
						
						int di = 0;
						for(int j=offset;j<midpoint;j++) {
							dst[di++] = src[j];
						}
						for(int j=0;j<stop;j++) {
							dst[di++] = src[j];
						}
					}
					DisplayFrame f = frames[frameIndex] = new DisplayFrame(buf, false);
					// At 20 frames per second each scrolling frame shows for 1000/20 = 50 ms.
					f.setDisplayTime(1000 / framesPerSecond);
				} else {
					dynamicBuffer.clearBuffer();
					dynamicBuffer.drawTextLine(0, pages[frameIndex], dynamicFont);
					int y_offset = dynamic_line_y;
					for(int i=0;i<dynamicPixelsHeight;i++) {
						PictureElement src[]= dynamicPixels[i];
						PictureElement dst[]= buf[y_offset+i];
						
						for(int j=0;j<width;j++) {
							dst[j] = src[j];
						}
					}
					
					DisplayFrame f = frames[frameIndex] = new DisplayFrame(buf, false);
					// Each page is held for 1400 ms.
					f.setDisplayTime(1400);
				}
				// Only the first and last frames stay cached; the middle ones are marked to be
				// disposed after caching.
				if(frameIndex != 0 && frameIndex != frames.length-1) {
					frames[frameIndex].disposeAfterCache = true;
				}
			}
			
			// Advances past the returned frame; callers must check hasNext first, as going past
			// frameCount indexes outside frames.
			return frames[frameIndex++];
		}
		
		/**
		 * Replays from the first frame, reusing any cached frames instead of rebuilding the
		 * layout.
		 */
		public void reset() {
			frameIndex = 0;
		}



		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported in a FrameIterator.");
		}
	}
	
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height,
			int displayTime, DisplayBuffer buffer,
			DisplayFontManager fontManager, OperatingEnvironment env,
			int drawDelay) {
		// A blank message shows the frames of an empty StaticString.
		if(blank) return blankMessage.frameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
		
		// Reuse depends only on the scrolling setting matching the cached iterator; otherwise a
		// new layout is built from the given size, fonts and environment.
		if(frameIterator != null && ("true".equals(env.getConfiguration(SCROLLING_ENABLED_TAG)) == frameIterator.useScrolling)) {
			frameIterator.reset();
		} else {
			frameIterator = new FrameIterator(width, height, buffer, fontManager, env);
		}
		return frameIterator;
	}
	
	/**
	 * Marked transient so Morphia does not store the cached iterator.
	 */
	@Transient
	FrameIterator frameIterator = null;


	@Override
	public void dispose() {
	}

	@Override
	public void invalidateDisplayCaches() {
	}

	/**
	 * Returns the first non-empty of top and bottom text, and otherwise the dynamic text.
	 */
	@Override
	public String getTitle() {
		if(!"".equals(topText)) return topText;
		if(!"".equals(bottomText)) return bottomText;
		return dynamicText;
	}

	@Override
	public String renderingProblem() {
		return "";
	}
	

	/// This tag determines whether you see scrolling or paginating text.
	public static final String SCROLLING_ENABLED_TAG = "Scrolling Enabled";
	
	/**
	 * Previews the message "TEST" scrolling on a 60 by 32 panel, with this object also serving as
	 * the renderer's environment.
	 */
	public static void main(String[] args) {
		InformationDaemon.readConfigurationVariablesForTesting();
		InformationDaemon.setConfigurationForTesting(SCROLLING_ENABLED_TAG, "true");
		
		ScrollingText st = new ScrollingText("", "TEST", "", 20);
		
		Message m = new Message(st);
		
		LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
		JFrame f = new JFrame("Test");
		BufferJPanel p = new BufferJPanel(60, 32);
		f.getContentPane().add(p);
		SequenceRenderer r = new SequenceRenderer("ScrollingTextTestRenderer", p, fm, 50, st, new SpecialEffects(), false);
		f.pack();
		f.setVisible(true);
		r.setSequence(m);
		r.start();
		r.setRender(true);
	}

	@Override
	public String getRemoteHostName() {
		return "localhost";
	}

	@Override
	public DirectConnectionManager getConnectionManager() {
		return null;
	}

	@Override
	public boolean useLocalServer() {
		return true;
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}

	@Override
	public boolean useSharedConnection() {
		return false;
	}

	@Override
	public void addListener(EventsPacketHandler h) {
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
	}

	@Override
	public String getConfiguration(String id) {
		// Configuration lookups go to InformationDaemon, which is where the scrolling flag is read
		// from.
		return InformationDaemon.getConfiguration(id);
	}

	@Override
	public boolean canDoLineEffects() {
		return true;
	}

    /**
     * Retrieve the message board type.
     * @return always "fullmatrix" here.
     */
    @Override
    public String getMessageBoardType() {
        return "fullmatrix";
    }

    /**
     * Character cell layout of the message board. Not used here, so this returns null.
     */
    @Override
    public Rectangle[][] getCharacterCells() {
        return null;
    }

    @Override
    public LibrarianProtocol getLibrarian() {
        // Each call registers a new local client with the librarian server; callers should hand it
        // back through doneWithLibrarian to unregister it.
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        
        return llp;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
        if(lp instanceof LocalLibrarianProtocol) {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
        } else {
            // Any other librarian is only logged and nothing is unregistered.
            Log.error("CREATE_SEQUENCE","doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }        
    }
    
    public String toString() {
        return topText + " " + dynamicText + " " + bottomText;
    }

	public String getPrettyText() {
		return topText+" / "+dynamicText+" / "+bottomText;
	}

	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
		return null;
	}

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ScrollingText) {
            ScrollingText o = (ScrollingText)obj;
            if(topText.equals(o.topText) 
                    && dynamicText.equals(o.dynamicText)
                    && bottomText.equals(o.bottomText)                    
                    && pixelsPerSecond == o.pixelsPerSecond )
            {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects hash alike.
        return topText.hashCode() ^ dynamicText.hashCode() ^ bottomText.hashCode() ^ pixelsPerSecond;
    }
}
