package com.seltanex.render;

import com.seltanex.util.IntegerCache;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

public class DisplayBuffer {
	private static final String LOG_ID = "DisplayBuffer";
	
	public int fontcount;
	public String readerror;
	public String lastname;

	PictureElement[][] buffer; // y, x
	public int boardWidth; // X
	public int boardHeight; // Y
	int[] rgb = new int[3];

	public final BoardDisplayPanel panel; // for drawing
	
	public DisplayFontManager fontManager;
	
	private static final Integer NEWLINE = IntegerCache.get('\n');
	
	public DisplayBuffer(BoardDisplayPanel p, DisplayFontManager fm) {
		panel = p;
		fontManager = fm;
		resize();
	}
	
	public void setFontManager(DisplayFontManager manager) {
		fontManager = manager;
	}

	/**
	 * Resizes buffer to match panel dimensions.
	 */
	public void resize() {
		boardWidth = panel.boardWidth();
		boardHeight = panel.boardHeight();
		
		final PictureElement black = GrayscalePictureElement.BLACK;

		buffer = new PictureElement[boardHeight][boardWidth];
		for(int i = 0; i < boardHeight; ++i) {
			PictureElement[] b = buffer[i];
			for(int j = 0; j < boardWidth; ++j) {
				b[j] = black;
			}
		}
	}

	/**
	 * Sets all pixels to black.
	 */
	public void clearBuffer() {
		PictureElement.clear(buffer, boardWidth, boardHeight);
	}

	/**
	 * Sets rgb values.
	 */
	public void setPixelColor(int red, int green, int blue) {
		rgb[0] = red;
		rgb[1] = green;
		rgb[2] = blue;
	}

	/**
	 * Hands buffer off to panel for drawing.
	 */
	public void drawBuffer() {
		panel.draw(new DisplayFrame(buffer, false), 255);
	}

	/**
	 * Returns a 2D array representing the image data on the board.
	 * @return The array is indexed [y][x].
	 */
	public PictureElement[][] getBuffer() {
		return buffer;
	}
	
	/**
	 * Draws a line of text in the specified font.
	 * 
	 * @param y_pos
	 * @param text
	 * @param fontName
	 * @return true if text was drawn; false otherwise.
	 */
	public boolean drawTextLine(final int y_pos, final String text, final String fontName) {
		
		// Compares by reference, so only the interned "" literal returns early; an empty string
		// built at run time falls through to the font lookup.
		if ((text == null) || (text == "")) {
			return true;
		}
		
		final DisplayFont font = fontManager.get(fontName);
		if(font == null) {
			return false;
		}
		
		return drawTextLine(y_pos, text, font);
	}

	/**
	 * Draws a line of text in the specified font.
	 * 
	 * @param y_pos
	 * @param text
	 * @param font
	 * @return true if text was drawn; false otherwise.
	 */
	public synchronized boolean drawTextLine(final int y_pos, final String text, final DisplayFont font) {
		// Reference comparison: only the interned "" literal returns true here; an empty string
		// built at run time yields an empty chars array, whose length is 0, and that is then drawn
		// as nothing.
		if ((text == null) || (text == "")) {
			return true;
		}
		
		final int[] codes = new int[text.length()];
		for(int i = 0; i < text.length(); ++i) {
			codes[i] = text.charAt(i);
		}
		
		final DisplayFontCharacter[] chars = new DisplayFontCharacter[codes.length];
		
		for(int i = 0; i < codes.length; ++i) {
			final DisplayFontCharacter c;
			// Any code the font lacks makes the whole line fail, so a text is drawn completely or
			// not at all.
			if((c = font.characters.get(IntegerCache.get(codes[i]))) == null) {
				return false;
			}
			chars[i] = c;
		}
		
		final int len = calculateStringLength(chars);
		if(len > boardWidth) {
			return false;
		}
		
		if(y_pos + font.height > boardHeight) {
			return false;
		}
		
		// Centres the line, e.g. a 40 px line on a 96 px board starts at x = 28; integer division
		// puts an odd leftover pixel on the right.
		final int x = (boardWidth - len) / 2;
		final int y = y_pos;
		
		return drawChars(x, y, chars, chars.length);
	}
	
	/**
	 * Finds the length of a series of characters.
	 * 
	 * @param chars - the series of characters.
	 * @return the length of the string in pixels.
	 */
	public static int calculateStringLength(final DisplayFontCharacter[] chars) {
		return calculateStringLength(chars, 0, chars.length);
	}
	
	/**
	 * Finds the length of a series of characters.
	 * 
	 * @param chars - the series of characters.
	 * @param start - the index at which to start.
	 * @param count - the number of characters to include.
	 * @return the length of the string in pixels.
	 */
	public static int calculateStringLength(final DisplayFontCharacter[] chars, final int start, final int count) {
		if((chars == null) || (chars.length == 0)) {
			return 0;
		}
		
		// Assumes start < chars.length; only a null or empty array is guarded, so count 0 with a
		// valid start still returns the first character's width.
		int len = chars[start].width;
		final int end = start + count;
		for(int i = start + 1; i < end; ++i) {
			// Pair spacing is added before each character after the first, so n characters give n
			// widths plus n - 1 gaps.
			len += chars[i - 1].spacing(chars[i]);
			len += chars[i].width;
		}
		
		return len;
	}
	
	/**
	 * Shared scratch space, indexed by direction value 0 to 4; a direction outside that range
	 * throws ArrayIndexOutOfBoundsException, which drawChars turns into false.
	 */
	int[] directionScratchPad = new int[5];
	
	/**
	 * Analyzes a run of chars and returns the direction that wins a pairwise
	 * comparison of the direction counts (0 is neutral, 1 left-to-right,
	 * 2 right-to-left, 3 and 4 the remaining kinds). Ties favour the lower
	 * direction. A single char yields its own direction; an empty array
	 * yields neutral.
	 * 
	 * @param chars	a run of chars.
	 * @param count	the number of valid chars in the run.
	 */
	private final int calculateDirection(final DisplayFontCharacter[] chars, final int count) {
		// Returns neutral only for a null or empty array; count 0 with a non-empty array still
		// counts nothing and falls through to the comparisons, which yield 1.
		if((chars == null) || (chars.length == 0)) {
			return 0;
		}
		
		if(count == 1) {
			return chars[0].direction;
		}
		
		// The scratch pad is an instance field, so counting is guarded by this instance's
		// monitor, which drawChars already holds.
		synchronized(this) {
			directionScratchPad[0] = 
					directionScratchPad[1] =
					directionScratchPad[2] =
					directionScratchPad[3] =
					directionScratchPad[4] = 0;

			for(int i = 0; i < count; ++i) {
				++directionScratchPad[chars[i].direction];
			}

			// diff1 compares directions 1 and 2, diff2 compares 3 and 4; the winners of those two
			// pairs are then compared by diff3 to diff6, and ">=" gives ties to the lower
			// direction.
			final int diff1 = directionScratchPad[1]
							- directionScratchPad[2];
			final int diff2 = directionScratchPad[3]
							- directionScratchPad[4];
			final int diff3 = directionScratchPad[1]
					- directionScratchPad[3];
			final int diff4 = directionScratchPad[1]
					- directionScratchPad[4];
			final int diff5 = directionScratchPad[2]
					- directionScratchPad[3];
			final int diff6 = directionScratchPad[2]
					- directionScratchPad[4];
			
			int direction;
			if(diff1 >= 0) {
				if(diff2 >= 0) {
					if(diff3 >= 0) {
						direction = 1;
					} else {
						direction = 3;
					}
				} else {
					if(diff4 >= 0) {
						direction = 1;
					} else {
						direction = 4;
					}
				}
			} else {
				if(diff2 >= 0) {
					if(diff5 >= 0) {
						direction = 2;
					} else {
						direction = 3;
					}
				} else {
					if(diff6 >= 0) {
						direction = 2;
					} else {
						direction = 4;
					}
				}
			}
			
			return direction;
		}
	}
	
	private final DirectionalRun directionalRun = new DirectionalRun();
	
	private final DirectionalRun getDirectionalRun(final DisplayFontCharacter[] chars, final int offset, final int len) {
		/*
		 * The direction of the run is that of the first non-neutral character.
		 * The run extends over neutral characters and characters of that
		 * direction.
		 */
		int dir = 0;
		// Neutral characters never set dir; a run made only of neutrals keeps direction 0 and is
		// drawn left to right.
		for(int i = offset; (dir == 0) && (i < len); ++i) {
			if(chars[i].direction != 0) {
				dir = chars[i].direction;
			}
		}
		
		int i = offset;
		// The scan stops at the first character of a different non-neutral direction, so i - 1 is
		// the last character of the run.
		while((i < len) && ((chars[i].direction == 0) || (chars[i].direction == dir))) {
			++i;
		}
		
		directionalRun.chars = chars;
		directionalRun.first = offset;
		directionalRun.last = i - 1;
		directionalRun.length = directionalRun.last - directionalRun.first + 1;
		directionalRun.direction = dir;
		
		return directionalRun;
	}
	
	private final DirectionalRun getDirectionalRun(final int offset, final int len, DisplayFontCharacter[] chars) {
		// Same as above, except reverse
		int dir = 0;
		// Indexes from the end: offset counts characters already consumed from the right, so start
		// is the rightmost unconsumed character.
		final int start = len - 1 - offset;
		for(int i = start; (dir == 0) && (i >= 0); --i) {
			if(chars[i].direction != 0) {
				dir = chars[i].direction;
			}
		}
		
		int i = start;
		while((i >= 0) && ((chars[i].direction == 0) || (chars[i].direction == dir))) {
			--i;
		}
		
		directionalRun.chars = chars;
		// Here too last is inclusive and first is the first character kept.
		directionalRun.first = i + 1;
		directionalRun.last = start;
		directionalRun.length = directionalRun.last - directionalRun.first + 1;
		directionalRun.direction = dir;
		
		return directionalRun;
	}

	/**
	 * Every non-whitespace character adds 200 ms, with 1200 ms as the floor; e.g. 10 visible
	 * characters give 2000 ms, 4 give 1200 ms.
	 */
	public int calculatePageTime(final DisplayFontCharacter[][] characterLines) {
		int millis = 0;
		
		for(int i = 0; i < characterLines.length; ++i) {
			if(characterLines[i] != null) {
				for(int j = 0; j < characterLines[i].length; ++j) {
					if(!isWhiteSpace(characterLines[i][j])) {
						millis += 200;
					}
				}
			}
		}
		return max(1200, millis);
	}
	
//==================================================================================================
//	multiline text
//==================================================================================================
	
	public boolean drawLines(DisplayFontCharacter[][] characterLines) {
		return drawLines(characterLines, null);
	}
	
	public synchronized boolean drawLines(DisplayFontCharacter[][] characterLines, LayoutInformation layoutInfo) {
		// Clear, draw and hand off happen under the same monitor, so the panel never receives a
		// half-drawn buffer from this path.
		clearBuffer();
		final boolean r = drawChars(characterLines, layoutInfo);
		drawBuffer();

		return r;
	}
	
	
//==================================================================================================
//	chars
//==================================================================================================
	
	private final boolean drawChars(final DisplayFontCharacter[][] chars) {
		return drawChars(chars, null);
	}
	
	private final synchronized boolean drawChars(final DisplayFontCharacter[][] chars, final LayoutInformation layoutInfo) {
		// Counts non-null lines, but the layout loop below indexes chars[0..lineCount-1], so null
		// lines are expected to be at the end.
		int lineCount = 0;
		for(int i = 0; i < chars.length; ++i) {
			if(chars[i] != null) {
				++lineCount;
			}
		}
		
		if(layoutInfo != null) {
			layoutInfo.lineCount = lineCount;
		}
		
		int totalLineHeight = 0;
		int unallocatedVerticalSpace;
		final int[] lineHeights = new int[lineCount];
		final int[] lineWidths = new int[lineCount];
		// Has lineCount + 1 slots: index 0 is the top margin, 1..lineCount-1 the gaps, and
		// lineCount the bottom margin.
		final int[] lineSpacings = new int[lineCount + 1];
		final int[] topSpacings = new int[lineCount];
		final int[] bottomSpacings = new int[lineCount];
		
		for(int i = 0; i < lineCount; ++i) {
			int lineWidth = 0;
			int lineHeight = 0;
			int topSpacing = 0;
			int bottomSpacing = 0;
			
			for(int j = 0; j < chars[i].length; ++j) {
				lineHeight = max(lineHeight, chars[i][j].height);
				topSpacing = max(topSpacing, chars[i][j].font.spacing_top);
				bottomSpacing = max(bottomSpacing, chars[i][j].font.spacing_bottom);
				
				lineWidth += chars[i][j].width;
				if(j < chars[i].length - 1) {
					lineWidth += chars[i][j].spacing(chars[i][j + 1]);
				}
			}
			
			lineHeights[i] = lineHeight;
			lineWidths[i] = lineWidth;
			topSpacings[i] = topSpacing;
			bottomSpacings[i] = bottomSpacing;
			
			totalLineHeight += lineHeight;
		}
		
		unallocatedVerticalSpace = boardHeight - totalLineHeight;
		
		/*
		 * Compute space between lines.
		 */
		for(int i = 1; i < lineCount; ++i) {
			// The gap between two lines is the smaller of the upper line's bottom spacing and the
			// lower line's top spacing.
			final int space = min(bottomSpacings[i - 1], topSpacings[i]);
			lineSpacings[i] = space;
			unallocatedVerticalSpace -= space;
		}
		
		/*
		 * If unallocatedVerticalSpace is at least as large as the number of line
		 * gaps, then try to make the spaces bigger and spread the extra space
		 * as evenly as possible.
		 * 
		 * First calculate how much space we can add per gap in order for the
		 * spacing to remain roughly even.
		 */
		if((lineCount > 1) && (unallocatedVerticalSpace >= (lineCount - 1))) {
			// Even share per gap, e.g. 10 spare rows over 3 gaps gives 3 rows each, capped below
			// at half the smaller neighbouring line height.
			final int available = max(0, unallocatedVerticalSpace / (lineCount - 1));
			
			/*
			 * Allocate any remaining vertical space. This space is divided so
			 * that it is placed between lines as evenly as possible. However,
			 * it is not allowed to be more than half of the smallest adjoining
			 * line height.
			 */
			for(int i = 1; i < lineCount; ++i) {
				final int space = min(available, min(lineHeights[i - 1], lineHeights[i]) / 2);
				lineSpacings[i] += space;
				unallocatedVerticalSpace -= space;
			}
		}
		
		/*
		 * Allocate remaining vertical space: half of it goes to the top margin,
		 * the rest to the bottom margin.
		 */
		if(unallocatedVerticalSpace > 0) {
			// Top margin takes the floor of half, the bottom margin the rest; e.g. 5 spare rows
			// give 2 above and 3 below.
			lineSpacings[0] = max(0, unallocatedVerticalSpace / 2);
			unallocatedVerticalSpace -= lineSpacings[0];
			lineSpacings[lineCount] = max(0, unallocatedVerticalSpace);
			if(layoutInfo != null) {
				layoutInfo.verticalPadding = lineSpacings[0];
			}
		} else if(layoutInfo != null) {
			layoutInfo.verticalPadding = 0;
		}
		
		int y = 0;
		
		for(int i = 0; i < lineCount; ++i) {
			// Lines wider than the board are pinned to x = 0 instead of starting at a negative x.
			final int x = max((boardWidth - lineWidths[i]) / 2, 0);
			y += lineSpacings[i];
			drawChars(x, y, chars[i], chars[i].length, layoutInfo);
			y += lineHeights[i];
		}
		
		return true;
	}
	
	public final boolean drawChars(final int x, final int y, final DisplayFontCharacter[] chars, final int charCount) {
		return drawChars(x, y, chars, charCount, null);
	}
	
	/**
	 * Draws a run of characters into the buffer, honouring their direction.
	 * 
	 * @param x
	 * @param y
	 * @param chars
	 * @param charCount
	 * @param layoutInfo
	 * @return false if the overall direction is not drawable or drawing went
	 * out of bounds; true otherwise.
	 */
	public final synchronized boolean drawChars(final int x, final int y, final DisplayFontCharacter[] chars, final int charCount, final LayoutInformation layoutInfo) {
		// A null or empty run counts as drawn successfully.
		if((chars == null) || (charCount == 0)) {
			return true;
		}
		
		final int direction = calculateDirection(chars, charCount);
		
		// Characters drawn off the buffer throw inside draw or the layout arrays; the catch
		// reports that as false, and pixels already written stay in the buffer.
		try {
			switch(direction) {
			case 1:
			case 0:
				int left = x;
				for(int n = 0; n < charCount;) {
					final DirectionalRun run = getDirectionalRun(chars, n, charCount);
					n += run.length;
					switch(run.direction) {
					case 1:
					case 0:
						left = drawCharsLeftToRight(left, y, run, layoutInfo);
						break;
					case 2:
						left = drawCharsRightToLeft(left, y, run, layoutInfo);
						break;
					}
				}
				break;

			case 2:
				left = x;
				for(int n = 0; n < charCount;) {
					// Right-to-left lines consume runs from the end of the array, but each run is
					// still drawn starting at the current left edge, moving rightward.
					final DirectionalRun run = getDirectionalRun(n, charCount, chars);
					n += run.length;
					switch(run.direction) {
					case 1:
					case 0:
						left = drawCharsLeftToRight(left, y, run, layoutInfo);
						break;
					case 2:
						left = drawCharsRightToLeft(left, y, run, layoutInfo);
						break;
					}
				}
				break;

			// Directions 3 and 4 are not drawable here and make the whole call fail.
			default:
				return false;
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @param x - the x coordinate of the left edge of the run of characters.
	 * @param y - the y coordinate of the top edge of the run of characters.
	 * @param run - a run of characters.
	 * @param li - layout information to record character positions in, or null.
	 * @return the right edge of the run of characters.
	 */
	private final int drawCharsLeftToRight(final int x, final int y, final DirectionalRun run, final LayoutInformation li) {
		final DisplayFontCharacter[] chars = run.chars;
		int left = x;
		// Draws the first character without a leading gap; run.last is inclusive.
		DisplayFontCharacter c = chars[run.first];

		c.draw(buffer, left, y);
		if(li != null) {
			li.x[li.pos] = left;
			li.y[li.pos] = y;
			++li.pos;
		}
		left += c.width;
		for(int n = run.first + 1; n <= run.last; ++n) {
			c = chars[n];
			// The gap depends on the pair (left neighbour, current character), in text order.
			left += chars[n - 1].spacing(c);
			c.draw(buffer, left, y);
			if(li != null) {
				li.x[li.pos] = left;
				li.y[li.pos] = y;
				++li.pos;
			}
			left += c.width;
		}
		
		return left;
	}
	
	private final int drawCharsRightToLeft(final int x, final int y, final DirectionalRun run, final LayoutInformation li) {
		int left = x;
		final int i = run.last;
		final DisplayFontCharacter[] chars = run.chars;
		// Starts at the last index, so the run appears mirrored: the final character is drawn
		// leftmost.
		DisplayFontCharacter c = chars[i];

		c.draw(buffer, left, y);
		if(li != null) {
			li.x[li.pos] = left;
			li.y[li.pos] = y;
			++li.pos;
		}
		left += c.width;
		for(int n = i - 1; n >= run.first; --n) {
			c = chars[n];
			// The pair is taken as (current, following), keeping each kerning pair in text order
			// though drawing goes in reverse.
			left += c.spacing(chars[n + 1]);
			c.draw(buffer, left, y);			
			if(li != null) {
				li.x[li.pos] = left;
				li.y[li.pos] = y;
				++li.pos;
			}
			left += c.width;
		}
		
		return left;
	}
	
	private final static void copyRectangle(final int[][] source, final int[][] dest, final int w, final int h, final int x, final int y) {
		if((source == null) || (dest == null) || (source.length == 0) || (dest.length == 0) || (w == 0) || (h == 0)) {
			return;
		}
		
		// Clipping bounds: source rows and columns that would land above or left of the
		// destination are skipped, and so are those past its bottom or right edge; dest[0].length
		// is taken as the width of every row.
		final int iMin = max(0, 0 - y);
		final int jMin = max(0, 0 - x);
		final int iMax = min(h, dest.length - y);
		final int jMax = min(w, dest[0].length - x);
		for(int i = iMin; i < iMax; ++i) {
			final int[] s = source[i], d = dest[i + y];
			for(int j = jMin; j < jMax; ++j) {
				d[j + x] = s[j];
			}
		}
	}
	
	private final void addRectangle(final int[][] source, final int[][] dest, final int w, final int h, final int x, final int y) {
		if((source == null) || (dest == null) || (source.length == 0) || (dest.length == 0) || (w == 0) || (h == 0)) {
			return;
		}
		
		final int iMin = max(0, 0 - y);
		final int jMin = max(0, 0 - x);
		final int iMax = min(h, dest.length - y);
		final int jMax = min(w, dest[0].length - x);
		for(int i = iMin; i < iMax; ++i) {
			for(int j = jMin; j < jMax; ++j) {
				dest[i + y][j + x] += source[i][j];
			}
		}
	}
	
//==================================================================================================
//	text
//==================================================================================================
	
	Integer spaceCode = IntegerCache.get(' ');
	/**
	 * Per-line pixel widths from the last dynamic layout; this is an instance field, but it is
	 * filled under the static drawLock.
	 */
	ArrayList<Integer> widths = new ArrayList<Integer>();
	
	/**
	 * Attempts to draw the specified text.
	 * 
	 * @param text - the text to draw.
	 * @param cells - an array of Rectangles indexed by {row,col} that stores the left-top corner and cell dimensions
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawAutomaticText(final String text, final Rectangle[][] cells) {
		return drawAutomaticText(text, cells, null);
	}

	/**
	 * Attempts to draw the specified text on a full-matrix board (no character cells).
	 */
	public boolean drawAutomaticText(final String text) {
		return drawAutomaticText(text, null, null);
	}

	
	/**
	 * Attempts to draw the specified text, in the given cells if there are any.
	 * 
	 * @param text - the text to draw.
	 * @param cells - an array of Rectangles indexed by {row, col} that stores 
	 * the left, top corner and cell dimensions
	 * @param layoutInfo - information about the layout, or null.
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawAutomaticText(final String text, final Rectangle[][] cells, final LayoutInformation layoutInfo) {
		
		// Empty text still clears the panel and counts as success.
		if((text == null) || (text.equals(""))) {
			clearBuffer();
			drawBuffer();
			return true;
		}

		final int[] a = new int[text.length()];
		for(int i = 0; i < text.length(); ++i) {
			a[i] = text.charAt(i);
		}
		
		if ((cells == null) || (cells.length ==0)) {
			return drawAutomaticText2(a, layoutInfo);
		}

		return drawAutomaticText2(a, layoutInfo, cells);
	}
	
	/**
	 * Draws the specified text, in the given cells if there are any.
	 * 
	 * @param codes - the text to draw, represented by an int array.
	 * @param cells - the cells to draw into, or null.
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawAutomaticText2(final int[] codes, final Rectangle[][] cells) {
		if ((cells == null) || (cells.length ==0)) {
			return drawAutomaticText2(codes, (LayoutInformation)null);
		}

		return drawAutomaticText2(codes, null, cells);
	}
	
	/**
	 * One static lock guards the static line buffers below across all instances, since they are
	 * shared.
	 */
	static Object drawLock = new Object();
	static ArrayList<DisplayFontCharacter> word = new ArrayList<DisplayFontCharacter>();
	static final int MAX_LINES = 3 * 16;
	static final int MAX_CHARS_PER_LINE = 256;
	/**
	 * Fixed capacity of 48 lines of 256 characters; the dynamic layout clips a line's copy at 256
	 * characters.
	 */
	static DisplayFontCharacter[][] lines = new DisplayFontCharacter[MAX_LINES][MAX_CHARS_PER_LINE];
	static int[] lineLengths = new int[MAX_LINES];

	float[] dummyArray2;
	double[] dummyArray;

	/**
	 * Draws the specified text into the given character cells, using the
	 * first font whose character size matches the cells.
	 * 
	 * @param codes - the text to draw, represented by an int array.
	 * @param layoutInfo - information about the layout of the {@link DisplayFontCharacter}s
	 * @param cells - an array of Rectangles indexed by {row, col}.
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawAutomaticText2(final int[] codes,  final LayoutInformation layoutInfo, final Rectangle[][] cells) {
		
		if((codes == null) || (codes.length == 0)) {
			clearBuffer();
			drawBuffer();
			return true;
		}
		
		final DisplayFont[] drawFonts = fontManager.getFonts();
		
		if(layoutInfo != null) {
			layoutInfo.codes = codes;
		}
		
		// The codes are filtered in place before layout; layoutInfo.codes refers to the same
		// array, so it sees the filtered codes.
		TextFilter.filter(codes, layoutInfo);
		
		synchronized(drawLock) {
			DisplayFont drawFont = null;

			// Every cell is assumed to have the size of the top-left cell; cells must not be
			// empty.
			final int cell_height = cells[0][0].height;
			final int cell_width = cells[0][0].width;
			int lineCount = cells.length;
			// Each slot holds an index into codes, or -1 for an empty cell; one row per cell row,
			// as wide as the first row.
			int[][] laid_out_chars = new int[lineCount][cells[0].length];

			for (int[] row : laid_out_chars) {
				Arrays.fill(row, -1);
			}

			
			// search the fonts for one whose character size matches the cells
			int char_count = 0;
			fontSearch:
			for(int fontIndex = 0; (drawFont == null) && (fontIndex < drawFonts.length); ++fontIndex) {
				DisplayFont font = drawFonts[fontIndex];
				final Integer capitalA = Integer.valueOf('A');
				
				// A font is used only if its height and maximum width equal the cell size, and its
				// 'A', if present, fills the cell width.
				if (font.isRepresentable(codes) && (font.height == cell_height) && (font.calculateMaxWidth() == cell_width) && (!font.characters.containsKey(capitalA) || (font.characters.get(capitalA).width == cell_width))) {

					int tmp_pos = 0;
					int line_pos = 0;					
					int line = 0;
					int line_length = cells[line].length;					

					// lay out the codes word by word into the lines of cells.
					boolean in_word = false;
					int word_start = 0;
					int line_start = 0;
					for (;(tmp_pos < codes.length) && (line < lineCount); tmp_pos++) {

						// have we tested too many characters for a line?
						// if so go to next line.
						if ((tmp_pos - line_start >= line_length) && (tmp_pos < codes.length)) {
							// if we're in a word we need to finish out that word
							if (in_word) {
								// if the word ends here, it still fits on this line
								if ((tmp_pos >= codes.length) || (codes[tmp_pos] == ' ') || (codes[tmp_pos] == '\n')) {
									int i = 0;
									if (line_pos == 0) {
										i = word_start;
									} else {
										// A word after the first on a line takes its preceding
										// space along, so it occupies one more cell.
										i = word_start - 1;
									}
									for (; i < tmp_pos; i++) {
										laid_out_chars[line][line_pos] = i;
										line_pos++;
										char_count++;
									}
									tmp_pos++;
								} else {
									// reset tmp_pos back to word start for next line.
									tmp_pos = word_start;
								}
								in_word = false;
							}
							line++;
							// if we're already past the last line, the text does not fit
							if (line >= lineCount) {
								// The text overflows the cells; this leaves the whole font search,
								// so no smaller font is tried.
								break fontSearch;
							}
							line_length = cells[line].length;
							line_pos = 0;
							line_start = tmp_pos;
						}

						if((tmp_pos < codes.length) && (codes[tmp_pos] != ' ') && (codes[tmp_pos] != '\n')) {
							if (!in_word) {
								in_word = true;
								word_start = tmp_pos;
							}
						} else if (in_word) {
							in_word = false;
							// save the offsets of the finished word in the current line,
							// including the space before it unless it starts the line
							int i = 0;
							if (line_pos == 0) {
								i = word_start;
							} else {
								i = word_start - 1;
							}
							for (; i < tmp_pos; i++) {
								laid_out_chars[line][line_pos] = i;
								line_pos++;
								char_count++;
							}
						}

						// A newline starts a new cell row at once; text left after a newline on
						// the last cell row does not fit.
						if ((tmp_pos < codes.length) && (codes[tmp_pos] == '\n')) {
							line++;
							if ((line >= lineCount) && (tmp_pos + 1 < codes.length)) {
								break fontSearch;
							}
							line_pos = 0;
							line_start = tmp_pos + 1;
						}

					}
					// output the last word in the last line.
					if (in_word) {
						int i = 0;
						if (line_pos == 0) {
							i  = word_start;	
						} else {
							i  = word_start - 1;	
						}
						for (; i < tmp_pos; i++) {
							laid_out_chars[line][line_pos] = i;
							line_pos++;
							char_count++;
						}
					}					
					drawFont = font;
				} 
			}

			if(drawFont == null) {
				return false;
			}
		
			if(layoutInfo != null) {
				layoutInfo.font = drawFont;
				layoutInfo.chars = new DisplayFontCharacter[char_count];
				layoutInfo.pos = 0;
				layoutInfo.x = new int[char_count];
				layoutInfo.y = new int[char_count];
				int k = 0;
				for(int i = 0; i < lineCount; ++i) {
					int charCount = laid_out_chars[i].length;
					for(int j = 0; j < charCount; ++j) {
						if (laid_out_chars[i][j] != -1) {
							// Cells are listed row by row, in the same order as the drawing loop
							// below, so chars[k] pairs with x[k] and y[k].
							layoutInfo.chars[k++] = drawFont.get(codes[laid_out_chars[i][j]]);
						}
					}
				}
			}
			
			clearBuffer();
			for(int i = 0; i < lineCount; ++i) {
				Rectangle[] line_cells = cells[i];
				int charCount = laid_out_chars[i].length;
				for(int j = 0; j < charCount; ++j) {
					if (laid_out_chars[i][j] != -1) {
						DisplayFontCharacter c = drawFont.get(codes[laid_out_chars[i][j]]);
						Rectangle cell = line_cells[j];
						int cw = c.width;
						// Narrow glyphs are indented: within 1 px of the cell width they go at the
						// cell edge, within 3 px 1 px in, otherwise 2 px in.
						if (cw >= cell.width - 1) {
							c.draw(buffer, cell.x, cell.y);
						} else if (cw >= cell.width - 3) {
							c.draw(buffer, cell.x + 1, cell.y);
						} else {
							c.draw(buffer, cell.x + 2, cell.y);
						}
						
						if(layoutInfo != null) {
							layoutInfo.x[layoutInfo.pos] = cell.x;
							layoutInfo.y[layoutInfo.pos] = cell.y;
							++layoutInfo.pos;
						}
					}
				}
			}
			drawBuffer();
		}
		
		return true;
	}


	/**
	 * Draws the specified text centered on the board, using the first
	 * dynamic-layout font the text fits in.
	 * 
	 * @param codes - the text to draw, represented by an int array.
	 * @param layoutInfo - information about the layout of the {@link DisplayFontCharacter}s
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawAutomaticText2(final int[] codes, final LayoutInformation layoutInfo) {
		
		if((codes == null) || (codes.length == 0)) {
			clearBuffer();
			drawBuffer();
			return true;
		}
		
		final DisplayFont[] drawFonts = fontManager.getFonts();
		
		if(layoutInfo != null) {
			layoutInfo.codes = codes;
		}
		
		TextFilter.filter(codes, layoutInfo);
		
		synchronized(drawLock) {
			DisplayFont curFont;
			
			int pos, length = 0;
			int fontNum = -1, tmpPos,  curLine = 0, linePosition = 0;
			int wordLength, wordWidth;
			int hspacing;

			/*
			 * The following lines set up variables to keep track of the position
			 * in the codes array of most words, on a line by line basis.
			 */
			int[] indices = null, tmpIndices;
			
			/**
			 * Iterate down through the fonts to find the first one the text
			 * fits in.
			 */
			for(int i = 0; i < drawFonts.length; ++i) {
				curFont = drawFonts[i];
				
				/*
				 * If we cannot draw the text at the chosen font size, then
				 * it is immediately disregarded.
				 */
				if(!curFont.isRepresentable(codes) || !curFont.useForDynamicLayout) {
					continue;
				}

				if (layoutInfo != null) {
					// Each font attempt starts from a fresh copy of the index map, so skipped
					// leading spaces from a failed font are not counted twice.
					tmpIndices = new int[layoutInfo.indices.length];
					for (int j = 0; j <  tmpIndices.length; j++) {
						tmpIndices[j] = layoutInfo.indices[j];
					}
					indices = tmpIndices;
				}
				
				pos = 0; // the beginning of the text to draw
				widths.clear(); // stores the width of each line
				
				// initialize loop variables
				curLine = -1;
				
				/*
				 * Calculate the maximum number of lines based on the height
				 * of the DisplayFont.
				 */
				final int maxLineCount;
				if(boardHeight < curFont.height) {
					maxLineCount = 0;
				} else {
					// Lines that fit: one font height plus whole (height + top spacing) steps;
					// e.g. board 32, font 7, spacing 1 gives 1 + 25/8 = 4 lines.
					maxLineCount = 1 +	(boardHeight - curFont.height)
										/
										(curFont.height + curFont.spacing_top);
				}
				
				for(int j = 0; j < maxLineCount; ++j) {
					length = 0;
					++curLine;
					linePosition = 0;
					
					// The line is closed by setting length to boardWidth + 1 once a word does not
					// fit.
					while((length <= boardWidth) && (pos < codes.length)) {
						word.clear();
						wordLength = 0; // number of characters to add to the line
						wordWidth = 0; // width of characters to add to the line

						tmpPos = pos; // beginning of candidate words

						/*
						 * Find the next word, where a "word" is a set of
						 * one or more characters delimited by spaces.
						 */
						if(codes[pos] != ' ') {
							while((tmpPos < codes.length) && (codes[tmpPos] != ' ')) {
								// gets the horizontal spacing around the chars first.
								hspacing = 0;
								if(tmpPos > 0) {
									// No gap before the first character of a line; the gap is the
									// smaller of the right spacing of the left character and the
									// left spacing of the right one.
									if(length + wordWidth > 0) {
										hspacing = min(	curFont.characters.get(
                                                                   IntegerCache.get(codes[tmpPos]))
                                                                       .spacing_left,
														curFont.characters.get(
                                                                    IntegerCache.get(codes[tmpPos - 1]))
                                                                       .spacing_right);
									}
								}

								wordWidth += hspacing;
								wordWidth += curFont.characters.get(IntegerCache.get(codes[tmpPos])).width;
								word.add(curFont.characters.get(IntegerCache.get(codes[tmpPos])));
								++wordLength;
								++tmpPos;
							}
						} 
						else if(linePosition > 0 || pos == codes.length - 1) {
							// a space within a line, or at the end of the text, is kept
							hspacing = 0;
							
							if (pos > 0) {							
									if(length > 0) {
										hspacing = min(	curFont.characters.get(spaceCode).spacing_left,
														curFont.characters.get(IntegerCache.get(codes[pos - 1])).spacing_right);
									}
							}
							
							word.add(curFont.characters.get(spaceCode));
							wordLength = 1;
							wordWidth = hspacing + curFont.characters.get(spaceCode).width;
						}
						/*
						 * a space at the start of a line is skipped, so the
						 * indices of the following characters shift down by one
						 */
						else {
							wordLength = 1;
							if (layoutInfo != null) {
								for (tmpPos = pos + 1; tmpPos < codes.length; tmpPos++) {
									// Shifts the map from code positions to drawn positions, since
									// the dropped space produces no character.
									indices[tmpPos] -= 1;
								}
							}
						}

						/*
						 * Did we find the whole word on this line? If so, append the
						 * word to a queue for drawing.
						 */
						if((length + wordWidth) <= boardWidth) {
							// copy characters into the line
							final int stop = Math.min(linePosition + word.size(), lines[curLine].length);
							for(int k = linePosition, l = 0; k < stop; ++k, ++l) {
								lines[curLine][k] = word.get(l);
							}
							
							lineLengths[curLine] = stop;
							linePosition = stop;
							length += wordWidth;
							pos += wordLength;

							/*
							 * If this word is at the end of the text to draw, add this word
							 * and finish drawing.
							 */
							if(pos == codes.length) {
								widths.add(IntegerCache.get(length));
								fontNum = i;
								// Setting j and i past their limits ends both loops, so the first
								// font that fits all the text wins.
								j = boardHeight / curFont.height;
								i = drawFonts.length;

								if(layoutInfo != null) {
									layoutInfo.indices = indices;
								}
								
							}
						} 
						/*
						 * This word does not fit on this line; save the width
						 * of the line, then go to the next line.
						 */
						else {

							// remove a trailing space from the line width.
							if(pos > 0) {
								if(codes[pos - 1] == ' ') {
									// Removes the trailing space's gap and width from the line
									// width, so centring ignores it.
									length -= min(	curFont.characters.get(spaceCode).spacing_left,
																curFont.characters.get(IntegerCache.get(codes[pos - 1])).spacing_right)
														+ curFont.characters.get(spaceCode).width;
								}
							}
							widths.add(IntegerCache.get(length));

							// Forces the while loop to end; pos is not advanced, so the word is
							// retried on the next line.
							length = boardWidth + 1;
						}
					}
				}
			}

			if(fontNum == -1) {
				return false;
			}
			
			curFont = drawFonts[fontNum];
			
			final int lineCount = curLine + 1;
		
			/*
			 * Prepopulates the layout information in case it is needed by the drawing
			 * call.
			 */
			if(layoutInfo != null) {
				layoutInfo.font = curFont;
				final int count;
				{
					int n = 0;
					for(int i = 0; i < lineCount; ++i) {
						n += lineLengths[i];
					}
					count = n;
				}
				layoutInfo.chars = new DisplayFontCharacter[count];
				layoutInfo.pos = 0;
				layoutInfo.x = new int[count];
				layoutInfo.y = new int[count];
				int k = 0;
				for(int i = 0; i < lineCount; ++i) {
					final int charCount = lineLengths[i];
					for(int j = 0; j < charCount; ++j) {
						layoutInfo.chars[k++] = lines[i][j];
					}
				}
			}
			
			// spread the free height between the lines, at most three
			// quarters of the font height per gap
			int vspacing = 0;
			if(lineCount > 1) {
				// Gap per line: the free height shared between the gaps, at most three quarters of
				// the font height; e.g. font 7 caps it at 5.
				vspacing = min(	(boardHeight - (lineCount * curFont.height)) / (lineCount - 1),
						(3*curFont.height)>>2);
			}
 
			// calculate the top starting point that will
			// center the text vertically
			int totalHeight = (lineCount * curFont.height) + ((lineCount - 1) * vspacing);
			// Centres the block vertically; a block taller than the board gets a negative y.
			int y = (boardHeight - totalHeight) / 2;
			
			if(layoutInfo != null) {
				layoutInfo.lineCount = lineCount;
				layoutInfo.verticalPadding = y;
			}

			clearBuffer();
			for(int i = 0; i < lineCount; ++i) {
				// center each line horizontally
				int x = (boardWidth - widths.get(i).intValue()) / 2;
				if(lines[i] != null) {
					drawChars(x, y, lines[i], lineLengths[i], layoutInfo);
					y += vspacing + curFont.height;
				}
			}
			drawBuffer();
		}
		
		return true;
	}
	
	public boolean drawFormattedText(final int lineCount, final String text) {
		return drawFormattedText(lineCount, text, null, null);
	}
	
	public boolean drawFormattedText(final int lineCount, final String text, final Rectangle[][] cells) {
		return drawFormattedText(lineCount, text, cells, null, null);
	}
	
	/**
	 * Lays out formatted text into the given character cells. Font selection
	 * codes are ignored in this version.
	 * 
	 * The cells are indexed with the row first, then the column. E.g.,
	 * to get the top-left cell, use cells[0][0].
	 * 
	 * @param lineCount
	 * @param text
	 * @param cells
	 * @param lines
	 * @param layoutInfo
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public boolean drawFormattedText(	final int lineCount, final String text,
										final Rectangle[][] cells,
										DisplayFontCharacter[][] lines,
										final LayoutInformation layoutInfo) {
		if((text == null) || "".equals(text) || lineCount < 1) {
			clearBuffer();
			drawBuffer();
			return true;
		}
		
		// first, find the length of the string and allocate the code array with that length
		final int[] codes = new int[text.length()];
		for(int i = 0; i < text.length(); ++i) {
			codes[i] = (int)text.charAt(i);
		}
		
		if(layoutInfo != null) {
			layoutInfo.codes = codes;
		}

		TextFilter.filter(codes, layoutInfo);

		// allocate the lines array and lineHeights array
		if(lines == null) {
			lines = new DisplayFontCharacter[lineCount][];
		}
		final int[] lineHeights = new int[lineCount];
		final int[] lineSpacings = new int[lineCount - 1];
		int maxHeight = 0, totalHeight = 0;
		
		// parse the codes into the lines array, one line per newline
		boolean readingLine = true;
		int pos = 0, startPos = 0;
		int charCount;
		// Every line is read in this one font; selector codes are skipped without switching.
		DisplayFont currentFont = fontManager.get("7pxRoadSafety-normal");
		for(int i = 0; i < lineCount; ++i) {
			/*
			 * The first pass counts the characters of the line. The second
			 * pass fills in the characters and the line height.
			 */
			for(int pass = 0; pass < 2; ++pass) {
				charCount = 0;
				readingLine = true;
				pos = startPos;
				while(readingLine) {
					if((pass == 1) && (i > 0)) {
						lineSpacings[i - 1] = Math.max(lineSpacings[i - 1], currentFont.spacing_top);
					}
					
					// The end of the text closes the line like a newline, with a newline glyph
					// appended, so every line ends with one.
					if(pos == codes.length) {
						// Pass 0 counts one slot for the closing newline and allocates the line;
						// pass 1 fills exactly that many slots.
						if(pass == 0) {
							++charCount;
							lines[i] = new DisplayFontCharacter[charCount];
						} else {
							lines[i][charCount] = currentFont.characters.get(NEWLINE);
							lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
							maxHeight = Math.max(maxHeight, lineHeights[i]);
							totalHeight += lineHeights[i] + ((i > 0) ? lineSpacings[i - 1] : 0);
						}
						readingLine = false;
						continue;
					}
					
					final int code = codes[pos++];
					switch(code) {
					case 0: /* zero padding */
					case 1: /* font selectors are ignored here */
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						break;
					
					case 8: /* set font: the two length digits and the name are skipped */
						pos += 2 + (charToInt(codes[pos]) * 10) + charToInt(codes[pos + 1]);
						break;
					
					case 10: /* newline */
						if(pass == 0) {
							++charCount;
							lines[i] = new DisplayFontCharacter[charCount];
						} else {
							lines[i][charCount] = currentFont.characters.get(NEWLINE);
							lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
							maxHeight = Math.max(maxHeight, lineHeights[i]);
							totalHeight += lineHeights[i] + ((i > 0) ? lineSpacings[i - 1] : 0);
						}
						readingLine = false;
						break;
					
					case 11: /* two parameter digits, skipped */
						pos += 2;
						break;
					
					case 12: /* two parameter digits, skipped */
						pos += 2;
						break;
					
					default: /* normal text (first pass just counts characters) */
						if(pass == 1) {
							lines[i][charCount] = currentFont.characters.get(IntegerCache.get(code));
							if(lines[i][charCount] == null) {
								return false;
							}
						}
						++charCount;
					}
					
					if(currentFont == null) { 
						return false;
					}
					
					if(pass == 1) {
						lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
						maxHeight = Math.max(maxHeight, lineHeights[i]);
						if(i > 0) {
							lineSpacings[i - 1] = Math.max(lineSpacings[i - 1], currentFont.spacing_top);
						}
					}
				}
			}
			// The next line starts where this one's newline or the end of the text was reached.
			startPos = pos;
		}
	
		/*
		 * Prepopulates the layout information in case it is needed by the drawing
		 * call.
		 */
		if(layoutInfo != null) {
			layoutInfo.font = null; // not all characters have the same font
			layoutInfo.lineHeights = lineHeights;
			layoutInfo.lineSpacings = lineSpacings;
			final int count;
			{
				int n = 0;
				for(int i = 0; i < lineCount; ++i) {
					n += lines[i].length;
				}
				count = n;
			}
			layoutInfo.chars = new DisplayFontCharacter[count];
			layoutInfo.pos = 0;
			layoutInfo.x = new int[count];
			layoutInfo.y = new int[count];
			int k = 0;
			for(int i = 0; i < lineCount; ++i) {
				final int n = lines[i].length;
				for(int j = 0; j < n; ++j) {
					layoutInfo.chars[k++] = lines[i][j];
				}
			}
		}
			
		clearBuffer();
	
	
		int cw;

		boolean ret = true;
		for(int i = 0; i < lineCount; ++i) {
			Rectangle[] line_cells = cells[i];
			// The closing newline needs no cell, so a line fits when its visible characters do not
			// outnumber the cells.
			if ((lines[i].length - 1) > line_cells.length) {
				// too big to fit in cells
				ret = false;
				break;
			} 
			for(int j = 0; j < lines[i].length; ++j) {
				if (((lines[i][j].code == 10) || (lines[i][j].code == 13))) {
					// line breaks are not drawn, only their position is recorded
					if (layoutInfo != null) {
						Rectangle cell; 
						if (j < line_cells.length) {
							cell = line_cells[j];
							layoutInfo.x[layoutInfo.pos] = cell.x;
						} else {
							// A newline past the last cell is placed at the right edge of the last
							// cell.
							cell = line_cells[line_cells.length- 1];
							layoutInfo.x[layoutInfo.pos] = cell.x + cell.width;
						}
						layoutInfo.y[layoutInfo.pos] = cell.y;
						++layoutInfo.pos;
					}
				} else {
					Rectangle cell = line_cells[j];
					DisplayFontCharacter c = lines[i][j];
					cw = c.width;
					if(cw >= cell.width-1) {
						c.draw(buffer, cell.x, cell.y);
					} else 	if (cw >= cell.width-3) {
						c.draw(buffer, cell.x+1, cell.y);
					} else {
						c.draw(buffer, cell.x+2, cell.y);
					}
					if(layoutInfo != null) {
						layoutInfo.x[layoutInfo.pos] = cell.x;
						layoutInfo.y[layoutInfo.pos] = cell.y;
						++layoutInfo.pos;
					}
				}
			}
		}
		if (layoutInfo != null) {
			layoutInfo.verticalPadding = cells[0][0].y;
			for(int i = 0; i < layoutInfo.x.length; ++i) {
				// Any visible character recorded at or past the board width fails the whole
				// layout, without drawing.
				if((layoutInfo.chars[i].code != '\n') && (layoutInfo.x[i] >= boardWidth)) {
					ret = false;
					break;
				}
			}
		}
		if (!ret) {
			return false;
		}
		drawBuffer();
	
	return true;
	}

	
	/**
	 * Draws the specified text centered on the board.
	 * This version uses control codes to change font and font style on the fly.
	 * 
	 * @param lineCount - the number of lines in the text.
	 * @param text - the text to draw.
	 * @param lines - the array to lay the lines out in, or null.
	 * @param layoutInfo - information about the layout, or null.
	 * 
	 * @return true if the text was laid out and drawn; otherwise returns false.
	 */
	public synchronized boolean drawFormattedText(final int lineCount, final String text, DisplayFontCharacter[][] lines, final LayoutInformation layoutInfo) {
		if((text == null) || "".equals(text) || lineCount < 1) {
			clearBuffer();
			drawBuffer();
			return true;
		}
		
		// first, find the length of the string and allocate the code array with that length
		final int[] codes = new int[text.length()];
		for(int i = 0; i < text.length(); ++i) {
			codes[i] = (int)text.charAt(i);
		}
		
		if(layoutInfo != null) {
			layoutInfo.codes = codes;
		}

		TextFilter.filter(codes, layoutInfo);

		// allocate the lines array and lineHeights array
		if(lines == null) {
			lines = new DisplayFontCharacter[lineCount][];
		}
		final int[] lineHeights = new int[lineCount];
		final int[] lineSpacings = new int[lineCount - 1];
		int maxHeight = 0, totalHeight = 0;
		
		// parse the codes into the lines array, one line per newline
		boolean readingLine = true;
		int pos = 0, startPos = 0;
		int charCount;
		DisplayFont currentFont = fontManager.get("7pxRoadSafety-normal");
		for(int i = 0; i < lineCount; ++i) {
			/*
			 * The first pass counts the characters of the line. The second
			 * pass fills in the characters, fonts and the line height.
			 */
			for(int pass = 0; pass < 2; ++pass) {
				charCount = 0;
				readingLine = true;
				pos = startPos;
				while(readingLine) {
					if((pass == 1) && (i > 0)) {
						lineSpacings[i - 1] = Math.max(lineSpacings[i - 1], currentFont.spacing_top);
					}
					
					// The end of the text closes the line like a newline, with a newline glyph
					// appended, so every line ends with one.
					if(pos == codes.length) {
						if(pass == 0) {
							++charCount;
							lines[i] = new DisplayFontCharacter[charCount];
						} else {
							lines[i][charCount] = currentFont.characters.get(NEWLINE);
							lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
							maxHeight = Math.max(maxHeight, lineHeights[i]);
							totalHeight += lineHeights[i] + ((i > 0) ? lineSpacings[i - 1] : 0);
						}
						readingLine = false;
						continue;
					}
					
					final int code = codes[pos++];
					switch(code) {
					case 0: /* zero padding */
						break;
					
					case 1: /* large font selector */
						// Fonts change only in pass 1; pass 0 only counts, so both passes see the
						// same character sequence.
						if(pass == 1) { currentFont = fontManager.get("20pxRoadSafety"); }
						break;
					
					case 2: /* medium font selector */
						if(pass == 1) { currentFont = fontManager.get("11pxRoadSafety"); }
						break;
					
					case 3: /* small font selector */
						if(pass == 1) { currentFont = fontManager.get("7pxRoadSafety-normal"); }
						break;
					
					case 4: /* bold font selector */
						if(pass == 1) { currentFont = fontManager.get("7pxRoadSafety-bold"); }
						break;
					
					case 5: /* narrow font selector */
						if(pass == 1) { currentFont = fontManager.get("7pxRoadSafety-narrow"); }
						break;
					
					case 6: /* condensed font selector */
						if(pass == 1) { currentFont = fontManager.get("7pxRoadSafety-condensed"); }
						break;
					
					case 7: /* tiny font selector */
						if(pass == 1) { currentFont = fontManager.get("5pxRoadSafety"); }
						break;
					
					case 8: /* set font (2 parameter digit, 1-99 chars) */
						// Two decimal digits give the name length; a non-digit counts as 0, so
						// e.g. "1x" gives 10.
						final int len = (charToInt(codes[pos]) * 10) + charToInt(codes[pos + 1]);
						pos += 2;
						final StringBuffer buf = new StringBuffer(len);
						for(int k = 0; k < len; ++k) {
							buf.append((char)codes[pos++]);
						}
						currentFont = fontManager.get(buf.toString());
						if(currentFont == null) {
							return false;
						}
						break;
					
					case 10: /* newline */
						if(pass == 0) {
							++charCount;
							lines[i] = new DisplayFontCharacter[charCount];
						} else {
							lines[i][charCount] = currentFont.characters.get(NEWLINE);
							lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
							maxHeight = Math.max(maxHeight, lineHeights[i]);
							totalHeight += lineHeights[i] + ((i > 0) ? lineSpacings[i - 1] : 0);
						}
						readingLine = false;
						break;
					
					case 11: /* two parameter digits, skipped */
						pos += 2;
						break;
					
					case 12: /* two parameter digits, skipped */
						pos += 2;
						break;
					
					default: /* normal text (first pass just counts characters) */
						if(pass == 1) {
							lines[i][charCount] = currentFont.characters.get(IntegerCache.get(code));
							if(lines[i][charCount] == null) {
								return false;
							}
						}
						++charCount;
					}
					
					if(currentFont == null) { 
						return false;
					}
					
					if(pass == 1) {
						lineHeights[i] = Math.max(lineHeights[i], currentFont.height);
						maxHeight = Math.max(maxHeight, lineHeights[i]);
						if(i > 0) {
							lineSpacings[i - 1] = Math.max(lineSpacings[i - 1], currentFont.spacing_top);
						}
					}
				}
			}
			startPos = pos;
		}
	
		/*
		 * Prepopulates the layout information in case it is needed by the drawing
		 * call.
		 */
		if(layoutInfo != null) {
			layoutInfo.font = null; // not all characters have the same font
			layoutInfo.lineHeights = lineHeights;
			layoutInfo.lineSpacings = lineSpacings;
			final int count;
			{
				int n = 0;
				for(int i = 0; i < lineCount; ++i) {
					n += lines[i].length;
				}
				count = n;
			}
			layoutInfo.chars = new DisplayFontCharacter[count];
			layoutInfo.pos = 0;
			layoutInfo.x = new int[count];
			layoutInfo.y = new int[count];
			int k = 0;
			for(int i = 0; i < lineCount; ++i) {
				final int n = lines[i].length;
				for(int j = 0; j < n; ++j) {
					layoutInfo.chars[k++] = lines[i][j];
				}
			}
		}
	
		/*
		 * Compute the vertical spacing between lines.
		 */
		int extraSpaceBetweenLines = 0;
		if(lineCount > 1) {
			// Spare height per gap, at most the tallest line height; negative if the lines
			// overflow the board.
			extraSpaceBetweenLines = Math.min(maxHeight, (boardHeight - totalHeight) / (lineCount - 1));
		}
		
		// calculate the top starting point that will
		// center the text vertically
		int y = Math.max((boardHeight - totalHeight - ((lineCount-1) * extraSpaceBetweenLines)) / 2, 0);
		

		if(layoutInfo != null) {
			layoutInfo.lineCount = lineCount;
			layoutInfo.verticalPadding = y;
		}
		
		for(int i = 0; i < (lineCount - 1); ++i) {
			lineSpacings[i] += extraSpaceBetweenLines;
		}
		

		clearBuffer();

		boolean ret = true;
		for(int i = 0; i < lineCount; ++i) {
			int width = 0;
			for(int j = 0; j < lines[i].length; j++ ) {
				width += lines[i][j].width;
				if(j > 0) {
					width += lines[i][j - 1].spacing(lines[i][j]);
				}
			}
			//try to center the word
			final int x = Math.max((boardWidth - width) / 2, 0);
			if(!drawChars(x, y, lines[i], lines[i].length, layoutInfo)) {
				ret = false;
			}
			// Advances by the line height plus the gap below, which already includes the extra
			// space.
			y += lineHeights[i] + ((i < lineCount - 1) ? lineSpacings[i] : 0);
		}

		if(layoutInfo != null) {
			for(int i = 0; i < layoutInfo.x.length; ++i) {
				if((layoutInfo.chars[i].code != '\n') && (layoutInfo.x[i] >= boardWidth)) {
					ret = false;
					break;
				}
			}
		}
		
		if (!ret) {
			return false;
		}
		
		drawBuffer();
		return true;
	}
	
	
	/**
	 * Maps '0'..'9' to 0..9; every other code gives 0.
	 */
	int charToInt(int c) {
		if((c >= '0') && (c <= '9')) {
			return c - '0';
		} else {
			return 0;
		}
	}

	public DisplayFontCharacter[][][] calculatePages(final String text, final int boardWidth, final int boardHeight) {
		return calculatePages(text, calculateDisplayFont(text, boardWidth, boardHeight));
	}
	
	public DisplayFontCharacter[][][] calculatePages(final String text, final DisplayFont font) {
		return calculatePages(text, font, null);
	}

	/**
	 * Calculates text pages.
	 * 
	 * @todo Support multiline text properly. At the moment it treats
	 * whitespace the same so the number of lines may shift if there are
	 * multiple empty lines, etc. Can be partially accounted for by including
	 * the number of consecutive lines in the definition of whitespace.
	 */
	public synchronized DisplayFontCharacter[][][] calculatePages(final String text, final DisplayFont font, final LayoutInformation layoutInfo) {
		if(!font.isRepresentable(text)) {
			// Unrepresentable text gives one page holding a single space instead of failing.
			return new DisplayFontCharacter[][][] { { { font.get(' ') } } };
		}
		
		// Three ints per character: page, line, index in line; whitespace keeps -1.
		final int[] positions = new int[3 * text.length()]; // arranged as: page, line, col
		int pos = 0;
		Arrays.fill(positions, -1);
		
		final DisplayFontCharacter[] chars = font.getChars(text, layoutInfo);
		final DisplayFontCharacter space = font.get(' ');
		final int spaceWidth = space.width;
		
		int maxRows = 0;
		final int spacing = min(font.spacing_top, font.spacing_bottom);
		// Finds the row count: the first count whose rows plus gaps exceed the board height, e.g.
		// height 7, spacing 1, board 16 gives 2.
		for(; (maxRows * spacing) + ((1 + maxRows) * font.height) <= boardHeight; ++maxRows) { }

		final WordParser parser = new WordParser(chars);
		int page = 0, line = 0, index = 0, column = 0;
		int len, i;
		while(parser.nextWord()) {
			len = parser.wordLength();
			
			if(column > 0) {
				column += space.spacing(chars[parser.start]);
			}
			
			// A word that would reach the board edge wraps, unless it is the first on its line.
			if((column > 0) && ((column + len) >= boardWidth)) {
				column = index = 0;
				++line;
			}
			
			if((1 + line) > maxRows) {
				line = 0;
				++page;
			}
			
			pos = 3 * parser.start;
			for(i = parser.start; i <= parser.end; ++i) {
				positions[pos++] = page;
				positions[pos++] = line;
				positions[pos++] = index++;
			}
			
			column += len;
			
			column += chars[parser.end].spacing(space) + spaceWidth;
			
			++index;

			if(column >= boardWidth) {
				column = index = 0;
				++line;
			}
			
			if((1 + line) > maxRows) {
				line = 0;
				++page;
			}

			if((column > 0) && parser.whitespaceTerminatesLine()) {
				column = index = 0;
				// Uses ">" while the other checks use "(1 + line) >", so this allows one more line
				// before a page break.
				if(++line > maxRows) {
					line = 0;
					++page;
				}
			}
			
			if(((column > 0) || (line > 0)) && parser.whitespaceTerminatesPage()) {
				index = column = line = 0;
				++page;
			}
		}
		
		// The last positioned character decides the page count.
		for(int n = 3 * (chars.length - 1); n >= 0; n -= 3) {
			if(positions[n] != -1) {
				page = positions[n];
				break;
			}
		}
		final DisplayFontCharacter[][][] pages = new DisplayFontCharacter[page + 1][][];
		for(i = 0; i < pages.length; ++i) {
			pages[i] = new DisplayFontCharacter[maxRows][];
		}
		
		page = line = column = index = 0;
		boolean inWord = false;
		for(i = 0; i < chars.length; ++i) {
			if((positions[3 * i] != -1) && (page != positions[3 * i])) {
				column = 0;
				page = positions[3 * i];
			}
			
			if((positions[(3 * i) + 1] != -1) && (line != positions[(3 * i) + 1])) {
				column = 0;
				line = positions[(3 * i) + 1];
			}
			
			// The line array is sized by the largest index recorded on this page and line;
			// whitespace entries (-1) are included in the scan.
			if(pages[page][line] == null) {
				int count = 0;
				for(int j = i; (j < chars.length) && ((positions[3 * j] == page) || (positions[3 * j] == -1)) && ((positions[(3 * j) + 1] == line) || (positions[(3 * j) + 1] == -1)); ++j) {
					count = Math.max(count, positions[(3 * j) + 2] + 1);
				}
				
				pages[page][line] = new DisplayFontCharacter[count];
			}
			
			if(inWord) {
				if(isWhiteSpace(chars[i].code)) {
					inWord = false;
				} else {
					pages[page][line][column++] = chars[i];
				}
			} else {
				if(!isWhiteSpace(chars[i].code)) {
					inWord = true;
					if(column > 0) {
						// Between words, the whitespace run is replaced by a single space.
						pages[page][line][column++] = space;
					}
					pages[page][line][column++] = chars[i];
				}
			}
		}
		
		for(i = 0; i < pages.length; ++i) {
			if(pages[i] != null) {
				for(int j = 0; j < pages[i].length; ++j) {
					if(pages[i][j] == null) {
						pages[i][j] = new DisplayFontCharacter[0];
					}
				}
			} else {
				pages[i] = new DisplayFontCharacter[0][];
			}
		}
		
		return pages;
	}
	
	private static class WordParser {
		private DisplayFontCharacter[] source;
		public int start, end;
		
		public WordParser(final DisplayFontCharacter[] source) {
			this.source = source;
			start = -1;
			end = -1;
		}
		
		public void reset(final DisplayFontCharacter[] source) {
			this.source = source;
			
			start = -1;
			end = -1;
		}
		
		public boolean whitespaceTerminatesPage() {
			// end is the last character of the current word

			int retCount = 0;
			
			// Checks for a form-feed indicating a new page, breaks out and returns an early true
			for(int i = end + 1; i < source.length && DisplayBuffer.isWhiteSpace(source[i].code); ++i) {
				// A form feed anywhere in the whitespace after a word starts a new page.
				if(source[i].code == '\f') {
					return true;
				}
			}

			// Counts the newlines in the whitespace run, indicates new page if there are two or more
			for(int i = end + 1; i < source.length && DisplayBuffer.isWhiteSpace(source[i].code); ++i) {
				if(source[i].code == '\n') {
					++retCount;
				}
			}

			// Two or more newlines, i.e. a blank line, also start a new page.
			if(retCount > 1) return true;
			
			return false;
		}
		
		public boolean whitespaceTerminatesLine() {
			// true if the whitespace after the current word contains a newline
			for(int i = end + 1; i < source.length && DisplayBuffer.isWhiteSpace(source[i].code); ++i) {
				if(source[i].code == '\n') {
					return true;
				}
			}
			return false;
		}
		
		public boolean nextWord() {
			// Resumes after the last word; start and end are inclusive bounds of the word.
			start = end + 1;
			while((start < source.length) && DisplayBuffer.isWhiteSpace(source[start].code)) {
				++start;
			}
			if(start >= source.length) {
				return false;
			}

			end = start;
			while(((end + 1) < source.length) && !DisplayBuffer.isWhiteSpace(source[end + 1].code)) {
				++end;
			}
			return true;
		}
		
		public int wordLength() {
			return DisplayBuffer.calculateStringLength(source, start, end - start + 1);
		}
	}
	
	public DisplayFont calculateDisplayFont(final String text, final int boardWidth, final int boardHeight) {
		final DisplayFont[] fonts = fontManager.getFonts();
		
		// fonts is taken to run largest first; this picks the first font no taller than the board,
		// else fonts[0].
		DisplayFont biggest = fonts[0];
		for(int i = 0; i < fonts.length; ++i) {
			if(fonts[i].height <= boardHeight) {
				biggest = fonts[i];
				break;
			}
		}
		
		final DisplayFont smallest = fonts[fonts.length - 1];
		
		System.out.println("Biggest font: " + biggest);
		System.out.println("Smallest font: " + smallest);
		
		// Text-length cap from the smallest font's 'n' width, e.g. board 96x32, 'n' 4 wide, height
		// 7: 4 * 24 * 4 = 384.
		final int lenCap = 4 * (boardWidth / smallest.get('n').width) * (boardHeight / smallest.height);
		final double size = min(text.length(), lenCap);
		final double ratio = size / lenCap;
		// Target height moves from the biggest font toward the smallest as ratio goes from 0 to 1,
		// weighted by squares.
		final double targetHeight = sqr(1 - ratio) * biggest.height + sqr(ratio) * smallest.height;
		final double targetWidth = (4 * Math.sqrt(1 - ratio)) + Math.sqrt(ratio);
		
		System.out.println("lenCap == " + lenCap + ", size = " + size +
				", ratio = " + ratio + ", targetHeight = " + targetHeight);
		
		/*
		 * Iterate down through the fonts to find the best fit of height and
		 * width.
		 */
		DisplayFont drawFont = null;
		double hDiff;
		double currentHDiff = -1, currentWDiff = -1;
		for(DisplayFont f : fonts) {
			if(!f.useForDynamicLayout) {
				continue;
			}

			hDiff = Math.abs(targetHeight - f.height);
			
			if((drawFont == null) || (currentHDiff == -1) || (hDiff < currentHDiff)) {
				drawFont = f;
				currentHDiff = hDiff;
				currentWDiff = Math.abs(targetWidth - f.font_width);
			} else if(Math.abs(currentHDiff - hDiff) < 0.01) {
				final double wDiff = Math.abs(targetWidth - f.font_width);
				if((wDiff < currentWDiff)) {
					currentWDiff = wDiff;
					drawFont = f;
				}
			}
		}
		
		return drawFont;
	}
	
	public int getWordCount(String s) {
		int count = 0;
		final int len = s.length();
		boolean inWord = false;
		for(int i = 0; i < len; ++i) {
			if(inWord) {
				if(isWhiteSpace(s.charAt(i))) {
					inWord = false;
				}
			} else {
				if(!isWhiteSpace(s.charAt(i))) {
					inWord = true;
					++count;
				}
			}
		}
		return count;
	}
	
	public static final boolean isWhiteSpace(final int c) {
		return (c == ' ') || (c == '\n') || (c == '\t') || (c == '\r') || (c == '\f');
	}
	
	public static final boolean isWhiteSpace(final DisplayFontCharacter c) {
		return isWhiteSpace(c.code);
	}
	
	public int[] ensureSize(int[] array, final int size) {
		// Returns a new, zero-filled array only when the given one is larger than size; contents
		// are not copied.
		if(array.length > size) {
			array = new int[size];
		}
		return array;
	}
	
	public static final class LayoutInformation {
		public String text;
		public DisplayFont font;
		public int[] codes;
		public int[] indices;
		public DisplayFontCharacter[] chars;
		public int pos;
		public int[] x;
		public int[] y;
		public int lineCount;
		public int[] lineHeights;
		public int[] lineSpacings;
		public int verticalPadding;
		public DisplayFontCharacter[][] lines;
		
		public LayoutInformation(final String text) {
			this.text = text;
			final int len = text.length();
			// indices maps each position in the text to its drawn position; it starts as the
			// identity and shifts when spaces are dropped.
			indices = new int[len];
			for(int i = 0; i < len; ++i) {
				indices[i] = i;
			}
		}
		
		public int codeToCharPosition(final int code) {
			for(int i = 0; i < indices.length; ++i) {
				if(indices[i] == code) {
					return i;
				}
			}
			// Falls back to the last code position when no index matches.
			return codes.length - 1;
		}
		
		@Override
		public String toString() {
			return String.format("{[%s] => }", Arrays.toString(codes));
		}
	}
	
	private static final int min(int a, int b) {
		return (a < b) ? a : b;
	}
	
	private static final int max(int a, int b) {
		return (a > b) ? a : b;
	}
	
	private static final double sqr(double a) {
		return a * a;
	}
	
	private class DirectionalRun {
		public int first, last, length;
		public int direction;
		public DisplayFontCharacter[] chars;
	}
}
