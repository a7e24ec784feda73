/*
 * Holds a sign-format message whose per-line effects (flashing and graphics) are written into each
 * line as a control character followed by two digits, and turns it into a timed sequence of
 * display frames. write serializes it, getLineEffects and interpolate convert between the text and
 * a LineEffects object, and stripOutFormattingCharacters reduces it to one plain line.
 * frameIterator caches one FrameIterator per instance: its constructor lays out the text, draws
 * static arrows and computes every frame's start time and duration, while next renders each frame
 * on first use by overlaying each Line's effect on the static pixels. dispose and
 * invalidateDisplayCaches drop that cache. The class also serves as its own OperatingEnvironment
 * with local defaults, which the main test harness uses.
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
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.Utilities;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.NotSaved;
import org.mongodb.morphia.annotations.Transient;

/**
 * SFM 2.0 Sign Format Message String.
 * 
 * SFM 2.0 strings are mostly just like SFM 1.0 strings, but array
 * indices shifted to out of the text because SFM 2.0 is for signs
 * supporting Line Effects. The array indices contained here are
 * encoded into the text as offsets from the control character
 * 0x0B(VT). If the array index is not associated with a line, it
 * will be -1.
 */
@Embedded
public class Sfm2String extends SfmString implements OperatingEnvironment {
	
	private static final String LOG_ID = "Sfm2String";
	/**
	 * Length of the moving phase of an animated graphic; together with
	 * ANIMATION_LAST_FRAME_DURATION it forms the 2100-unit period every animated line repeats, in
	 * the same units as frame times and drawDelay.
	 */
	private static final int ANIMATION_MOVING_DURATION = 1300;
	private static final int ANIMATION_LAST_FRAME_DURATION = 800;

    public Sfm2String() {
    }
        
    public Sfm2String(DataInput in) throws IOException {
    	    super(in);
    }
    
    public Sfm2String(int lineCount, String s) {
    		super(lineCount, s);
    }
    
    public Sfm2String(Sfm2String ss) {
    		super(ss);
    }

	/**
     * Sign string format.
     * 
     * byte Version (7)
     * byte Line count
     * String Contents in Sign Format
     */
    @Override
    public void write(DataOutput out) throws IOException {
    		// The layout is a type byte, a line-count byte and the text as modified UTF-8;
    		// writeByte keeps only the low 8 bits of lineCount.
    		out.writeByte(Message.TYPE_SFM2_STRING);
        out.writeByte(lineCount);
        out.writeUTF(text);
    }
    
	@Override
	public LineEffects getLineEffects() {
		// Both arrays have one entry per declared line, and a graphic entry of -1 means that line
		// has no graphic.
		boolean[] flash = new boolean[lineCount];
		int[] graphics = new int[lineCount];
		
		String[] lines = SfmString.splitIntoLines(text);
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i];
			// Only the presence of the flash control is recorded here; its on/off digits are read
			// by Line.
			flash[i] = l.indexOf(DisplayString.CONTROL_LINE_EFFECT_FLASH) != -1;
			int pos = l.indexOf(DisplayString.CONTROL_LINE_EFFECT_GRAPHIC);
			if (pos == -1)
				graphics[i] = -1;
			else {
				try {
					// The two characters after the graphic control are the ID, so control+"03"
					// gives 3; a short or non-numeric suffix is logged and treated as no graphic.
					graphics[i] = Integer.parseInt(l.substring(pos + 1, pos + 3));
				} catch (Exception ex) {
					Log.warn(LOG_ID, ex);
					graphics[i] = -1;
				}
			}
		}
		
		return new LineEffects(flash, graphics);
	}
	
	public static Sfm2String interpolate(String textToParse, LineEffects le) {
		String[] lines = SfmString.splitIntoLines(textToParse.replaceAll(String.valueOf(DisplayString.ONE_HALF), "").replaceAll(String.valueOf(DisplayString.ONE_FOURTH), ""));
		int line_count = 0;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			// If le has fewer graphics entries than there are lines, the read throws before
			// anything of this line is appended, so the line is logged and left out, and
			// line_count counts only the lines written.
			try {
				int gid;
				gid = le.graphics[i];
				text.append(lines[i]);
				// IDs below 10 are zero-padded, so 7 becomes "07", matching the fixed two-digit
				// read in getLineEffects and Line.
				if (gid != -1)
					text.append(DisplayString.CONTROL_LINE_EFFECT_GRAPHIC + (gid > 9 ? Integer.toString(gid) : "0" + Integer.toString(gid)));
				// FLASH_STRING carries the digits 3 and 2, which Line turns into 400 on and 300
				// off.
				if (le.flashing[i])
					text.append(FLASH_STRING);
				text.append("\n");
				line_count++;
			} catch (Exception ex) {
				// This is also reached after the line text was appended, when le.flashing is the
				// shorter array; the newline keeps the next line separate, but that line is still
				// not counted in line_count.
				Log.error(LOG_ID, ex);
				if (text.charAt(text.length() - 1) != '\n')
					text.append('\n');
			}
		}
		return new Sfm2String(line_count, text.toString());
	}
	
	/** Convert the text into a one-line string by stripping out all formatting. */
	public static String stripOutFormattingCharacters(String text) {
		// No line breaks.
		String newText = text;
		// Line breaks become spaces so that words from adjacent lines stay apart.
		newText = newText.replaceAll("\n", " ");

		newText = newText.replaceAll(String.valueOf(DisplayString.CHANGE_FONT), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.FORCE_FONT1), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.FORCE_FONT2), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.FORCE_FONT3), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.FORCE_FONT4), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.ONE_HALF), "");
		newText = newText.replaceAll(String.valueOf(DisplayString.ONE_FOURTH), "");
		
		// No PCI codes.
		int pos = newText.indexOf(DisplayString.CONTROL_PEOPLE_COUNT);
		// A people-count block is the control character, a two-digit length and that many
		// characters, so control+"05abcde" is removed whole. Only the first block is removed, and
		// on a parse failure the text is kept as is.
		if (pos != -1) {
			try {
				int len = Integer.parseInt(newText.substring(pos+1, pos+3));
				newText = newText.substring(0, pos) + newText.substring(pos+3+len);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
		
		// No line effects.
		newText = newText.replaceAll(String.valueOf(DisplayString.CONTROL_LINE_EFFECT_FLASH), "");
		// Only the control characters are removed here; the two digits that follow each one stay
		// in the text.
		newText = newText.replaceAll(String.valueOf(DisplayString.CONTROL_LINE_EFFECT_GRAPHIC), "");
		
		return newText;
	}

	@Override
	public String renderingProblem() {
		return null; // XXX We should have a way of finding out if this sign contains the glyphs we need.
	}
	
	/**
	 * Walks one full effect cycle of the message. The constructor fixes the frame schedule, next
	 * renders each frame the first time it is reached and stores it in frames, and reset rewinds
	 * so the cached frames are returned again.
	 */
	@NotSaved
	private final class FrameIterator implements Iterator<DisplayFrame> {
		
		/**
		 * Index of the frame that next returns.
		 */
		int frameIndex = 0;
		/**
		 * Frames render lazily; an entry stays null until next reaches it.
		 */
		DisplayFrame[] frames;
		
		Line[] lines;
		DisplayFrame baseFrame;
		int[] linePositions, lineHeights;
		int width, height;
		/**
		 * Pixels of the base frame, which holds the laid-out text and any static arrows; every
		 * frame starts as a copy of them.
		 */
		PictureElement[][] staticPixels;
		/**
		 * frameTimes holds the cycle time at which each frame's effects are drawn, and
		 * frameDurations how long the frame is shown.
		 */
		int[] frameTimes, frameDurations;
		Rectangle[][] characterCells;

		FrameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			String[] line_texts = SfmString.splitIntoLines(text);
			int line_count = line_texts.length;
			// Null or empty cells select the drawFormattedText overload without cells, and they
			// also change the arrow and chevron geometry.
			Rectangle[][] cc = characterCells = env.getCharacterCells();
			lines = new Line[line_count];
			for ( int i = 0; i < line_count; i++)
				lines[i] = new Line(line_texts[i], drawDelay, cc);
			// The buffer is cleared first so that only this message's pixels end up in the base
			// frame.
			displayBuffer.clearBuffer();
			DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(text);
			DisplayFontCharacter[][] chars = new DisplayFontCharacter[line_count][]; 
			boolean success;
			if (cc == null || cc.length == 0 || cc[0].length == 0)
				success = displayBuffer.drawFormattedText(lineCount, text, chars, li);
			else
				success = displayBuffer.drawFormattedText(lineCount, text, cc, chars, li);
			if (success) {
				lineHeights = li.lineHeights;
				linePositions = new int[line_count];
				// Each line's top is the previous top plus its height and spacing, so padding 1,
				// heights 7 and 7 and spacing 2 give tops 1 and 10. lineSpacings can be shorter
				// than the line count, hence the bounds check.
				int pos = li.verticalPadding;
				for (int i = 0; i < line_count; i++) {
					linePositions[i] = pos;
					pos += li.lineHeights[i];
					if (i < li.lineSpacings.length)
						pos += li.lineSpacings[i];
				}
				for (int i = 0; i < line_count; i++) {
					lines[i].y = linePositions[i];
					lines[i].height = lineHeights[i];
				}
				PictureElement[][] buffer = displayBuffer.getBuffer();
				for (int i = 0; i < line_count; i++) { // For graphics that don't animate, draw them in the static frame.
					Line line = lines[i];
					// Graphic 0 is a left arrow and 1 a right arrow; the line's band is blacked
					// first, so the arrow replaces any text drawn there and spans the full width.
					if (line.graphicID == 0) {
						line.clear(buffer);
						drawArrow(buffer, false, linePositions[i], 0, width, lineHeights[i], cc);
					}
					if (line.graphicID == 1) {
						line.clear(buffer);
						drawArrow(buffer, true, linePositions[i], 0, width, lineHeights[i], cc);
					}
				}
				// The cycle is the LCM of all non-zero line cycles, so every effect repeats in
				// step: flashes of 700 and 500 give 3500, and a 700 flash with a 2100 animation
				// gives 2100.
				int total_cycle_time = lines[0].cycleTime;
				for (int i = 1; i < line_count; i++) {
					int ct = lines[i].cycleTime;
					if (ct != 0)
						if (total_cycle_time == 0)
							total_cycle_time = ct;
						else
							total_cycle_time = Utilities.lcm(total_cycle_time, lines[i].cycleTime);
				}
				
				int time = 0;
				
				// Determine the number of frames needed.
				int frame_count = 1;
				int[] nexts = new int[line_count];
				// The first pass only counts frames. Each step jumps to the earliest change of any
				// line, and lines returning 0 have no effect and are ignored. For one line
				// flashing 400 on and 300 off, the steps go 0 to 300 to 700, which gives 2 frames.
				while (time < total_cycle_time) {
					for (int i = 0; i < line_count; i++) {
						nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
					}
					int min = Integer.MAX_VALUE;
					for (int n : nexts)
						min = n > 0 ? Math.min(min, n) : min;
					time += min;
					if (time < total_cycle_time)
						frame_count++;
				}
				frames = new DisplayFrame[frame_count];
				frameTimes = new int[frame_count];
				frameDurations = new int[frame_count];
				
				// Compute the start time and duration of each frame.
				time = 0;
				// The second pass repeats exactly the same stepping, so it fills precisely
				// frame_count entries.
				int frame_index = 0;
				while (time < total_cycle_time) {
					for (int i = 0; i < line_count; i++) {
						nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
					}
					int min = Integer.MAX_VALUE;
					for (int n : nexts)
						min = n > 0 ? Math.min(min, n) : min;
					frameTimes[frame_index] = time;
					frameDurations[frame_index] = min;
					time += min;
					frame_index++;
				}
				// With no effects the loops never run, leaving a single frame at time 0 that is
				// shown for displayTime.
				if (total_cycle_time == 0)
					frameDurations[0] = displayTime;
				
				baseFrame = new DisplayFrame(buffer, true);
				staticPixels = baseFrame.getPixels();
			} else {
				// When drawing fails, the cycle is a single blank frame lasting displayTime.
				frames = new DisplayFrame[1];
				frameTimes = new int[] {displayTime};
				frameDurations = new int[] {displayTime};
				displayBuffer.clearBuffer();
				baseFrame = new DisplayFrame(displayBuffer.getBuffer(), true);
				staticPixels = baseFrame.getPixels();
			}
		}
		
		/**
		 * Only the position is rewound; frames already rendered are kept and returned again.
		 */
		public void reset() {
			frameIndex = 0;
		}

		@Override
		public boolean hasNext() {
			if (frameIndex < frames.length)
				return true;
			else
				return false;
		}

		@Override
		public DisplayFrame next() {
			// On first visit the static pixels are copied row by row into a new buffer, and then
			// each line draws its effect for this frame's start time over its own band.
			if (frames[frameIndex] == null) {
				int line_count = lines.length;
				PictureElement[][] buf = new PictureElement[height][width];
				for (int i = 0; i < height; i++) {
					PictureElement[] src = staticPixels[i], dst = buf[i];
					for (int j = 0; j < width; j++)
						dst[j] = src[j];
				}
				for (int i = 0; i < line_count; i++)
					lines[i].draw(buf, frameTimes[frameIndex]);
				frames[frameIndex] = new DisplayFrame(buf, false);
				// Frames in the middle are marked disposeAfterCache, while the first and last
				// frames are not.
				if (frameIndex != 0 && frameIndex != frames.length - 1)
					frames[frameIndex].disposeAfterCache = true;
			}
			// The duration is set on every return, including when the frame comes from the cache.
			frames[frameIndex].setDisplayTime(frameDurations[frameIndex]);
			return frames[frameIndex++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	private static final String FLASH_STRING = String.valueOf(DisplayString.CONTROL_LINE_EFFECT_FLASH) + "32";

	/**
	 * Effect state of one line, parsed from its control codes. y and height stay 0 until
	 * FrameIterator assigns them after layout.
	 */
	private static final class Line {
		boolean animated, flashing;
		int on, off, graphicID, cycleTime;
		int drawDelay, y, height;
		Rectangle[][] characterCells;
		
		public Line(String line, int drawDelay, Rectangle[][] cells) {
			this.drawDelay = drawDelay;
			this.characterCells = cells;
			cycleTime = 0;
			int pos;
			if ((pos = line.indexOf(DisplayString.CONTROL_LINE_EFFECT_FLASH)) != -1) {
				try {
					// Each digit d gives (d+1)*100, so "32" gives on 400, off 300 and a cycleTime
					// of 700; digits 0 to 9 cover 100 to 1000.
					on = (Integer.parseInt(line.substring(pos + 1, pos + 2)) + 1) * 100;
					off = (Integer.parseInt(line.substring(pos + 2, pos + 3)) + 1) * 100;
					flashing = true;
					cycleTime = on + off;
				} catch (Exception ex) {
					Log.warn(LOG_ID, ex);
				}
			} else {
				flashing = false;
			}
			// An animated graphic (IDs 2 to 5) replaces any flash cycleTime set above with the
			// 2100 animation period. IDs 0 and 1 are static arrows drawn into the base frame, and
			// other IDs draw nothing.
			if ((pos = line.indexOf(DisplayString.CONTROL_LINE_EFFECT_GRAPHIC)) != -1) {
				try {
					graphicID = Integer.parseInt(line.substring(pos + 1, pos + 3));
					switch (graphicID) {
					case 0:
						animated = false;
						break;
					case 1:
						animated = false;
						break;
					case 2:
						animated = true;
						cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						break;
					case 3:
						animated = true;
						cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						break;
					case 4:
						animated = true;
						cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						break;
					case 5:
						animated = true;
						cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						break;
					default:
						animated = false;
					}
				} catch (Exception ex) {
					Log.warn(LOG_ID, ex);
				}
			} else {
				// -1 marks a line without a graphic.
				graphicID = -1;
				animated = false;
			}
		}

		/**
		 * Returns the time from time until this line's look changes, or 0 if it has no effect.
		 * Each flash period is off first and then on. An animation steps during its moving phase
		 * and then holds until the period ends. When both apply, the nearer change wins.
		 */
		public int getTimeUntilNextFrame(int boardWidth, int time) {
			int next = 0;
			if (flashing) {
				int period = on + off;
				int t = time % period;
				if (t < off) { // Display is off. Return the remaining time in off.
					next = off - t;
				} else { // Display is on. Return the remaining time in on.
					next = period - t;
				}
			}
			if (animated) {
				int period = (ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION);
				int t = time % period;
				int n;
				if (t < ANIMATION_MOVING_DURATION) { // Animation is still going on. Return the remaining time in the current animation frame.
					if (graphicID == 4 || graphicID == 5) {
						// A chevron step is the moving duration split over the chevrons that fit:
						// width 48 and height 7 give 48/6 = 8 chevrons and steps of 162.
						int max_chevron_count = boardWidth / ((height >> 1) + (height >> 1));
						int per_frame_time = ANIMATION_MOVING_DURATION / max_chevron_count;
						n = per_frame_time - (t % per_frame_time);
					} else {
						// An arrow grows every drawDelay, so with drawDelay 100 and t = 250 the
						// next step is 50 away.
						int per_frame_time = drawDelay;
						n = per_frame_time - (t % per_frame_time);
					}
				} else { // Animation is holding. Return the remaining time in the whole duration.
					n = period - t;
				}
				if (next > 0)
					next = Math.min(next, n);
				else
					next = n;
			}
			return next;
		}

		/**
		 * Blacks this line's band, rows y to y+height, across the full buffer width.
		 */
		public void clear(PictureElement[][] buffer) {
			int y_stop = y + height;
			for (int i = y; i < y_stop; i++) {
				PictureElement[] row = buffer[i];
				for (int j = 0; j < row.length; j++)
					row[j] = GrayscalePictureElement.BLACK;
			}
		}

		public void draw(PictureElement[][] buffer, int time) {
			try { // FIXME Remove the try-catch or move it elsewhere---we want an error to stop everything, not just the drawing of this line!
				int buffer_width = buffer[0].length;
				boolean draw = true;
				// During the off phase the band is blacked, which also hides the static text drawn
				// there.
				if (flashing) {
					int period = on + off;
					int t = time % period;
					if (t < off)
						draw = false;
				}
				if (!draw) { // Display is currently off. Blank this line's area.
					int y_stop = y + height;
					for (int i = y; i < y_stop; i++) {
						PictureElement[] row = buffer[i];
						for (int j = 0; j < row.length; j++)
							row[j] = GrayscalePictureElement.BLACK;
					}
					return;
				}
				if (animated) {
					clear(buffer);
					switch (graphicID) {
					case 2:
					case 3: {
						int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						int t = time % period;
						if (t < ANIMATION_MOVING_DURATION) {
							// The arrow grows in 1300/drawDelay steps: with drawDelay 100 that is
							// 13 steps, and at t = 650 it is frame 6, 6*48/13 = 22 columns wide on
							// a 48-wide board; while holding it is full width. ID 3 points right.
							int count = ANIMATION_MOVING_DURATION / drawDelay;
							int frame = t / drawDelay;
							drawArrow(buffer, graphicID == 3, y, 0, frame * buffer_width / count, height, characterCells);
						} else
							drawArrow(buffer, graphicID == 3, y, 0, buffer_width, height, characterCells);
						break;
					}
					case 4:
					case 5: {
						int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
						int t = time % period;
						// The chevron count grows linearly, so with 8 fitting, t = 650 shows 4. ID
						// 5 points right.
						int max_chevron_count = buffer_width / ((height >> 1) + (height >> 1));
						if (t < ANIMATION_MOVING_DURATION)
							drawChevrons(buffer, graphicID == 5, y, 0, height, max_chevron_count * t / ANIMATION_MOVING_DURATION, height >> 1, characterCells);
						else
							drawChevrons(buffer, graphicID == 5, y, 0, height, max_chevron_count, height >> 1, characterCells);
						break;
					}
					}
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	/**
	 * Right chevrons are placed from the left edge, 2*thickness apart. Left ones are mirrored from
	 * the right edge and shifted by thickness plus half the height so the first fits: width 48,
	 * thickness 3 and height 7 put it at 42.
	 */
	private static void drawChevrons(PictureElement[][] buffer, boolean right, int y, int x_offset, int height, int count, int thickness, Rectangle[][] characterCells) {
		int board_width = buffer[0].length;
		if (right)
			for (int i = 0; i < count; i++)
				drawChevron(buffer, right, y, x_offset + i * 2 * thickness, height, thickness, characterCells);
		else
			for (int i = 0; i < count; i++)
				drawChevron(buffer, right, y, board_width - (x_offset + i * 2 * thickness) - thickness - (height >> 1), height, thickness, characterCells);
	}
	
	private static void drawChevron(PictureElement[][] buffer, boolean right, int y, int x_offset, int height, int thickness, Rectangle[][] cells) {
		// With character cells, the stroke is capped at 2 columns and every row shifts one column
		// right.
		boolean cc = cells != null && cells.length > 0 && cells[0].length > 0;
		if (cc)
			thickness = Math.min(thickness, 2); // FIXME This makes the chevrons too dim, but it looks kinda nice anyway.
		// An odd draw height gives one apex row; an even height drops its top row, so height 8
		// draws 7 rows starting at y+1.
		int draw_height = (height & 1) == 1 ? height : (height - 1);
		int half_height = draw_height >> 1;
		for (int i = 0; i < draw_height; i++) {
			PictureElement[] line = buffer[y + (height - draw_height) + i];
			int x_start, x_stop;
			if (right) {
				// Offsets rise to the middle and fall back, 0,1,2,3,2,1,0 for 7 rows, which forms
				// a right-pointing shape.
				x_start = x_offset + (i < half_height ? i : draw_height - i - 1);
				if (cc)
					x_start++;
				x_stop = x_start + thickness;
			} else {
				// The offset is |i-half|, 3,2,1,0,1,2,3, which forms a left-pointing shape.
				x_start = x_offset + Math.abs(i - half_height);
				if (cc)
					x_start++;
				x_stop = x_start + thickness;
			}
			// Only the right edge is clipped.
			x_stop = Math.min(x_stop, buffer[0].length);
			for (int j = x_start; j < x_stop; j++)
				line[j] = GrayscalePictureElement.WHITE;
		}
	}
	
	
	/**
	 * Draws an arrow boardWidth wide: a horizontal body bar plus a triangular head at the pointed
	 * end. A right arrow is measured from x_offset, and a left one is mirrored from the right
	 * edge.
	 */
	private static void drawArrow(PictureElement[][] buffer, boolean right, int y, int x_offset, int boardWidth, int arrowHeadHeight, Rectangle[][] cells) {
		// An odd head height gives a single apex row, so 8 becomes 7.
		if ((arrowHeadHeight & 1) == 0)
            arrowHeadHeight = Math.max(1, arrowHeadHeight - 1);
		boolean cc = cells != null && cells.length > 0 && cells[0].length > 0;
		int buffer_width = buffer[0].length;
		int half_height = arrowHeadHeight >> 1;
		// Without cells the head width is the head height capped at a third of the buffer: height
		// 7 and width 48 give 7.
		int head_width = cc ? cells[0][0].width : Math.min(arrowHeadHeight, buffer_width / 3);
		// The body is about a third of the head height, rounded up and forced odd, so 7 gives 3.
		// The offset parses as (7-3)>>1 = 2, which centres it.
		int body_height = (arrowHeadHeight + 2) / 3; // FIXME The vertical height in a font isn't necessarily the same as the horizontal width.
		if ((body_height & 1) == 0)
            body_height = Math.max(1, body_height - 1);
		int body_offset = arrowHeadHeight - body_height >> 1;
        // For a full 48-wide board with a 7-wide head, a right body covers 0 to 41 with the head
        // at 41 to 48, and a left body covers 7 to 48 with the head at 0 to 7.
        int x_start = right ? x_offset : Math.min(buffer_width, buffer_width - x_offset - boardWidth + head_width);                                                                 
        int x_stop = right ? Math.max(0, x_offset + boardWidth - head_width) : (buffer_width - x_offset);
        if (cc && right)
        		for (Rectangle r : cells[0])
        			if (r.x - 1 >= x_stop) { // Stop the body one column before the next cell boundary.
        				x_stop = r.x - 1;
        				break;
        			}
        int body_stop = y + body_offset + body_height;
        for (int i = y + body_offset; i < body_stop; i++) {
        		PictureElement[] row = buffer[i];
        		for (int j = x_start; j < x_stop; j++)
        			row[j] = GrayscalePictureElement.WHITE;
        }
        if (right) {
        	int head_start_x = x_stop; // The head starts where the body stops, or at the next cell boundary.
        	if (cc)
        		for (Rectangle r : cells[0])
        			if (r.x >= head_start_x) {
        				head_start_x = r.x;
        				break;
        			}
	        for (int i = 0; i < arrowHeadHeight; i++) {
	                PictureElement[] row = buffer[y + i];
	                // Each head row narrows from head_width at the middle row to 1 at the top and
	                // bottom: with head 7 and half 3, row 0 is 7-6 = 1 wide and row 3 is 7 wide.
	                int head_stop_x = head_start_x + head_width - ((head_width - 1) * Math.abs(i - half_height) / (half_height));
	        		for (int j = head_start_x; j < head_stop_x; j++)
	        			row[j] = GrayscalePictureElement.WHITE;
	        }
        } else {
        	int head_stop_x = x_start; // The head ends where the body starts, or at the next cell boundary.
        	if (cc)
        		for (Rectangle r : cells[0])
        			if (r.x + r.width >= head_stop_x) {
        				head_stop_x = r.x + r.width;
        				break;
        			}
	        // The head begins head_width left of its stop column, and rows further from the apex
	        // start further right.
	        int head_x_offset = Math.max(0, x_offset + head_stop_x - head_width);
	        for (int i = 0; i < arrowHeadHeight; i++) {
	                PictureElement[] row = buffer[y + i];
	                int head_start_x = head_x_offset + ((head_width - 1) * Math.abs(i - half_height) / (half_height));
	        		for (int j = head_start_x; j < head_stop_x; j++)
	        			row[j] = GrayscalePictureElement.WHITE;
	        }
        }
	}

	@Override
	public void dispose() {
		// Dropping the cached iterator makes the next frameIterator call rebuild the frames.
		frameIterator = null;
	}

	@Override
	public void invalidateDisplayCaches() {
		frameIterator = null;
	}
	
	/**
	 * Transient keeps Morphia from persisting the cache.
	 */
	@Transient
	FrameIterator frameIterator = null;
	@Override
	public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// A cached iterator is reused with its original width, height, buffer and environment, so
		// new values take effect only after invalidateDisplayCaches or dispose.
		if (frameIterator == null)
			frameIterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
		else
			frameIterator.reset();
		return frameIterator;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Sfm2String))
			return false;
		Sfm2String s = (Sfm2String)o;
		// Equality uses only lineCount and text, and hashCode combines the same two fields.
		if (lineCount != s.lineCount)
			return false;
		if (text.equals(s.text))
			return true;
		else
			return false;
	}
	@Override
	public int hashCode() {
		return lineCount ^ text.hashCode();
	}
	
	/**
	 * Manual test that opens a 48x27 panel window and hands an empty one-line string, wrapped in a
	 * Message, to a SequenceRenderer.
	 */
	public static void main(String[] args) {
		InformationDaemon.readConfigurationVariablesForTesting();
		Sfm2String st = new Sfm2String(1, "");
		Message m = new Message(st);
		LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
		JFrame f = new JFrame("Test");
		BufferJPanel p = new BufferJPanel(48, 27);
		f.getContentPane().add(p);
		SequenceRenderer r = new SequenceRenderer("Sfm2StringTestRenderer", p, fm, 20, st, new SpecialEffects(), false);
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
		return InformationDaemon.getConfiguration(id);
	}

	@Override
	public boolean canDoLineEffects() {
		return true;
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		// Each call registers a new local client with the controller's librarian server; passing
		// it to doneWithLibrarian removes it again.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
		// Only local librarians can be unregistered; any other kind is just logged.
		if (lp instanceof LocalLibrarianProtocol)
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		else
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
	}

	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		// Null cells make FrameIterator use the drawFormattedText overload without cells and the
		// cell-free arrow and chevron geometry.
		return null;
	}
}
