/*
 * Edits a text string and shows it as a simulated LED board: each buffer cell whose value is above
 * 126 is drawn as a lit square in the foreground colour. The panel runs in one of two modes. In
 * adaptive mode the whole text goes to DisplayBuffer.drawAutomaticText along with the composer's
 * character cells. In fixed-font mode the text holds one newline-separated line per board line and
 * is drawn with a font designator prefix through drawFormattedText. Every edit changes the shared
 * text buffer, redraws it and keeps the resulting LayoutInformation, whose x, y, chars and indices
 * arrays drive caret painting, arrow-key moves and mouse hit-testing. Adaptive-mode edits read the
 * message composer's operating environment, so a composer must be set before them.
 */
package com.seltanex.gui;

import com.seltanex.formats.SfmString;
import com.seltanex.info.Log;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.util.DrawListener;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.TextEditor;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BoardEditJPanel
	extends BufferJPanel
	implements BoardDisplayPanel,Icon,KeyListener,MouseListener,TextEditor {
	
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "GUI";

	protected int			lineCount;			// Number of text lines we can draw with the current font.
	protected int			lineSpacing;		// Amount of spacing room between the lines.
	protected int			currentLine;		// The line number we're on.
	protected int			caretPosition;		// Position of the cursor in the text.
	
	private final StringBuffer	text;				// The text object this component is editing.

	/**
	 * Prefix built from the current font. It is prepended to the text for fixed-font drawing and
	 * by getText.
	 */
	private String			fontDesignator;
	private DisplayFont		font;
	/**
	 * Selects the mode: true means automatic layout with font left null, false means fixed lines
	 * drawn in font.
	 */
	private boolean			adaptiveFont;
	private final DisplayBuffer	displayBuffer;		// The object used to draw text into the buffer.
	/**
	 * Cleared by selectPanel(false) when the mouse leaves. While false, the caret is not painted
	 * and keyPressed and keyTyped ignore input.
	 */
	private boolean			focusDrawCaret = true;	// Whether or not to draw the cursor only when we have focus.
	/**
	 * Set back to true by every edit and caret move; the caret is painted only when this and
	 * focusDrawCaret are both true.
	 */
	private boolean			drawCaret = true;
	/**
	 * Layout from the last edit, setText or font change. While it is null, arrow-key moves and
	 * mouse clicks leave the caret alone.
	 */
	private DisplayBuffer.LayoutInformation layoutInfo = null;
	private JComponent nest;
	
	/**
	 * Supplies the operating environment whose character cells and board type feed every draw
	 * call.
	 */
	private MessageCompositionPane messageComposer;

	public MessageCompositionPane getMessageComposer() {
		return messageComposer;
	}

	public void setMessageComposer(MessageCompositionPane messageComposer) {
		this.messageComposer = messageComposer;
	}
	/**
	 * This is just for testing purposes.
	 */
	public static void main(String[] argv)
		{
		JFrame f = new JFrame("Just for testing.");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Uses the adaptive constructor, so no font is set: a 144 by 36 board with 2-pixel cells.
		final BoardEditJPanel p = new BoardEditJPanel(144, 36, new LocalDisplayFontManager("."));
		f.getContentPane().add(p);
		f.pack();
		f.setVisible(true);
		// Queued on the event thread so focus is requested after the frame has been packed and
		// shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
				{
				p.selectPanel(true);
				}
			});
		}
	
	/**
	 * Creates a new text editing pane for an adaptive font board.
	 */
	
	public BoardEditJPanel(int w, int h, DisplayFontManager fontManager) {
		// Default cell geometry: 2 screen pixels per board pixel and 1 pixel of padding on each
		// side.
		this(w, h, 2, 1, 1, fontManager);
	}

	public BoardEditJPanel(int w, int h, int pixelSize, int leftPixelPadding, int rightPixelPadding, DisplayFontManager fontManager) {
		super(w, h, pixelSize, leftPixelPadding, rightPixelPadding);
		// Set before resizeBoard, so its fixed-font early return and line bookkeeping are skipped.
		adaptiveFont = true;
		displayBuffer = new DisplayBuffer(this, fontManager);
		text = new StringBuffer();
		resizeBoard(w, h);
		initBoard();
	}
	
	public BoardEditJPanel(int w, int h, DisplayFontManager fontManager, DisplayFont font) {
		super(w, h);
		this.font = font;
		fontDesignator = SfmString.calculateFontDesignator(font);
		adaptiveFont = false;
		displayBuffer = new DisplayBuffer(this, fontManager);
		text = new StringBuffer();
		// resizeBoard runs while lineCount is still 0, so it appends newlines and draws once; the
		// lines below then rebuild the text from scratch.
		resizeBoard(w, h);
		initBoard();
			// Initialize the text block to the correct number of lines.
		caretPosition = 0;	// Cursor is at the beginning of the first line.
		currentLine = 0;
		lineCount = calculateLineCount(font);
		// Leftover height shared per line. Example: boardHeight 36, font height 7, spacing 1 gives
		// lineCount (36+1)/(7+1) = 4 and lineSpacing (36-28)/4 = 2.
		lineSpacing = (boardHeight - lineCount * font.height) / lineCount;
		text.setLength(0);
		// Appends lineCount-1 newlines, so the text holds lineCount empty lines.
		for(int i = 1; i < lineCount; i++) {
			text.append('\n');
		}
	}

	// The enclosing UI component tells us that it is our master so we can force
	// it to repaint when we change it.
	public void setNest(JComponent n) {
		nest = n;
	}

	/**
	 * One extra spacing is added to the height because the last line needs no gap below it.
	 * Example: board 36, height 7, spacing 2 gives 38/9 = 4 lines. A font taller than the board
	 * gives 0; otherwise the result is at least 1.
	 */
	private final int calculateLineCount(DisplayFont f) {
		int spacing = max(f.spacing_top,f.spacing_bottom);
		if (f.height <= boardHeight)
			return max(1,(boardHeight+spacing)/(f.height+spacing));
		else
			return 0;
	}
	
	public void resizeBoard(int width, int height) {
		// A fixed-font panel with no font cannot lay out lines, so nothing changes.
		if(!adaptiveFont)
			if(font == null)
				return;

		// Dropping the buffer makes paintIcon fill black until the next frame arrives through
		// draw.
		buffer = null;
			// Set our new dimensions.
		boardWidth = width;
		boardHeight = height;
		// Each board pixel takes pixelOffset screen pixels, plus one pixel for the closing edge.
		screenWidth = width*pixelOffset+1;
		screenHeight = height*pixelOffset+1;

		// Equal preferred, minimum and maximum sizes keep layout managers from stretching the
		// board.
		setPreferredSize(new Dimension(screenWidth,screenHeight));
		setMinimumSize(new Dimension(screenWidth,screenHeight));
		setMaximumSize(new Dimension(screenWidth,screenHeight));
		
		if(displayBuffer != null)
			displayBuffer.resize();
		invalidate();

		if(!adaptiveFont) {
			// Calculate the number of lines in the text field.
			int newLineHeight = font.height;
			int newLineSpacing = Math.max(font.spacing_top, font.spacing_bottom);
			// Same formula as calculateLineCount, but without its height check or minimum of one.
			int newLineCount = (height+newLineSpacing) / (newLineHeight+newLineSpacing);
			if (newLineCount > lineCount) {
				for(int i = 0; i < newLineCount-lineCount; i++) {
					text.append('\n');
				}
			} else if (newLineCount < lineCount) {
				// Delete text after the earlier lines.
				int pos = 0;
				int count = 0;
				// pos ends just past the newLineCount-th newline, where the cut begins.
				while(count < newLineCount) {
					if(text.charAt(pos++) == '\n') {
						count++;
					}
				}
				text.delete(pos,text.length()-1);
			}
			
			// Replace old values with new.
			lineCount = newLineCount;
			lineSpacing = newLineSpacing;
			// Redrawn without a layout object, so layoutInfo keeps its earlier value.
			drawFormattedText(lineCount, fontDesignator + text, null);
		}
	}
	
	public void initBoard() {
		setBackground(Color.black);
		// Default foreground is RGB 255,204,0 on a black background.
		rgb[0] = 255;
		rgb[1] = 204;
		rgb[2] = 0;
		foreground = new Color(rgb[0],rgb[1],rgb[2]);
		displayBuffer.clearBuffer();
		displayBuffer.drawBuffer();
		// The panel handles its own keyboard and mouse input.
		addKeyListener(this);
		addMouseListener(this);
	}

	public int getDrawTime() {
		// Board area divided by 1024. Example: 144 x 36 = 5184 gives 5.
		return ( boardWidth * boardHeight ) >> 10;
	}


	
	public void setDrawCaret(boolean draw) {
		drawCaret = draw;
	}
	
	/**
	 * Handles three cases: the same font (no change), null (switch to adaptive) and a new font
	 * (switch to or stay in fixed lines). Every case turns the caret back on.
	 */
	public void setDisplayFont(DisplayFont f) {
		drawCaret = true;
		if(f == font) {	// No change.
			return;
		} else if(f == null) {	// Change from a set font to automatic text.
			if (adaptiveFont == false) {
				// Newlines are turned into spaces, except one in the final position, which is
				// dropped. Example: "AB\nCD\n" becomes "AB CD".
				int lastNewLine = text.length() - 1;
				int pos;
				while((pos = text.toString().indexOf('\n')) != -1) {
					if(pos != lastNewLine) {
						text.setCharAt(pos,' ');
					} else {
						text.delete(pos,pos+1);
					}
				}
				caretPosition = text.length();
				String t = text.toString();
				// Change to the new font size, and then try to reformat the plain text.
				displayBuffer.drawAutomaticText(t,
					messageComposer.getOperatingEnvironment().getCharacterCells(),
					layoutInfo= new DisplayBuffer.LayoutInformation(t));
			}
			adaptiveFont = true;
			font = f;
		}
		else	
		{
			int newLineCount = calculateLineCount(f);
			int newLineSpacing = Math.max(f.spacing_top, f.spacing_bottom);
			String fd = SfmString.calculateFontDesignator(f);
			String t = text.toString();
			if(adaptiveFont == false)	
			{
				for(int i = Math.min(caretPosition,text.length()-1); i >= 0; i--)
					text.charAt(i);
				// Pads or cuts the text to the new line count, the same way resizeBoard does.
				if(newLineCount > lineCount) {
					for(int i = 0; i < newLineCount-lineCount; i++) {
						text.append('\n');
					}
				} else if (newLineCount < lineCount) {
					// Delete text after the earlier lines.
					int pos = 0;
					int count = 0;
					while(count < newLineCount) {
						if(text.charAt(pos++) == '\n') {
							count++;
						}
					}
					text.delete(pos,text.length());
				}
				// A trial draw in the new font, used only to find glyphs that land past the right
				// edge.
				DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(fd+text);
				drawFormattedText(newLineCount, fd+text, li);
				// Each non-newline character whose glyph extends past boardWidth is marked with
				// '\0', and the markers are removed below.
				if(li.chars != null) {
					for(int i = 0; i < li.chars.length; i++) {
						if(li.x[i] + li.chars[i].width > boardWidth) {
							if(text.charAt(li.indices[i]) != '\n')
								text.setCharAt(li.indices[i],'\0');
						}
							
					}
				}
				int index;
				while((index=text.indexOf("\0")) != -1) {
					text.delete(index,index+1);
				}
				for(int i = 0; i < text.length(); i++) {
				}
			} else {	// Automatic to formatted.  Try to fill each line with as much text as will fit.
				// Rebuilds the text row by row from the first page that calculatePages produces.
				if(t.length() > 0) {
					DisplayFontCharacter[][] page = displayBuffer.calculatePages(t,f,null)[0];	// Format as much as we can.
					text.delete(0,text.length());
					for(int i = 0; i < page.length; i++) {
						int len = 0;
						for(int j = 0; j < page[i].length; j++) {
							// The running width includes the kerning between neighbours. Example:
							// widths 5,5,5 with spacing 1 on boardWidth 12 give 5, 11, 17, so the
							// third character is dropped. Since len only grows, every later
							// character on that row is dropped too.
							len += page[i][j].width;
							if(j > 0) {
								len += page[i][j-1].spacing(page[i][j]);
							}
							if(len <= boardWidth) {
								text.append((char)page[i][j].code);
							}
						}
						// Every row ends with a newline, keeping one line per board line.
						text.append('\n');
					}
				} else {	// Empty text.
					// Empty text becomes one empty line per board line.
					lineCount = calculateLineCount(f);
					lineSpacing = max(f.spacing_top, f.spacing_bottom);
					for(int i = 0; i < lineCount; i++) {
						text.append('\n');
					}
				}
				// Keeps the caret before the final newline.
				if(caretPosition > text.length()-1) {
					caretPosition = text.length()-1;
				}
			}
			// The new geometry is committed only after the text has been reshaped for it.
			lineCount = newLineCount;
			lineSpacing = newLineSpacing;
			adaptiveFont = false;
			font = f;
			fontDesignator = fd;
			// The layout is recomputed from the final text so the caret and hit-testing match what
			// is drawn.
			layoutInfo= new DisplayBuffer.LayoutInformation(fontDesignator+text);
			drawFormattedText(lineCount,fontDesignator+text, layoutInfo);
		}
		repaint();
		if(nest != null) {
			nest.repaint();
		}
	}
	
	public DisplayFont getDisplayFont() {
		return font;
	}
	
	public int getLineCount() {
		return lineCount;
	}
	
	public String getText() {
		// A null font means adaptive mode. In fixed mode the designator is prefixed so the string
		// carries its font.
		if(font == null) {
			return text.toString();
		} else {
			return fontDesignator+text;
		}
	}
	/**
	 * Returns the text with no font designator prepended.
	 */
	public String getHumanReadableText()
		{
		return text.toString();
		}
	
	public boolean setText(String newText) {
		drawCaret = true;
		text.delete(0,text.length());
		text.append(newText);
		// The caret starts at the end of the new text; fixed mode resets it to 0 below.
		caretPosition = newText.length();
		if (adaptiveFont) {
			displayBuffer.drawAutomaticText(newText,
				messageComposer.getOperatingEnvironment().getCharacterCells(),
				layoutInfo= new DisplayBuffer.LayoutInformation(newText));
		} else {
                    // If the text is empty, we treat this as a special case.  It means we should reset to an
                    // empty line.

                    if(newText.length() <= 0)
                    {
                            if(text.length() > 0)
                            {
                                text.delete(0,text.length());
                            }
                            for(int i = 0; i < lineCount; i++)
                            {
                                text.append('\n');
                            }
                    }
                    else
                    {
                        if(text.length() > 0)
                        {
                            text.delete(0,text.length());
                        }
                        text.append(newText);
                    }
                    layoutInfo= new DisplayBuffer.LayoutInformation(fontDesignator+text);
                // Drawing errors are logged, not passed on, so setText still returns true.
                try
                {
			drawFormattedText(lineCount,fontDesignator+text, layoutInfo);
                }
                catch(Exception ex)
                {
                    Log.error(LOG_ID, ex);
                }
			setCaretPosition(0);
		}
		repaint();
		Container parent = nest;
		if(parent != null)
			parent.repaint();
		return true;
	}
	
		public int getMaxSize()
		{
		return 0;
		}
		
		public boolean insertChar(char c) {
		return insertChar(c, caretPosition);
	}
		
		/**
		 * Inserts at pos and keeps the character only if the redraw reports success; otherwise the
		 * text and drawing are reverted.
		 */
		public boolean insertChar(char c, int pos) {
		pos = max(0,pos);
		// Insertion at the very end, just after a newline, is moved before that newline. Example:
		// "AB\n" at 3 becomes pos 2, giving "ABX\n".
		if(pos == text.length() && pos > 0 && text.charAt(pos-1) == '\n') {
			pos--;
		}
		drawCaret = true;
		text.insert(pos,c);
		boolean success;
		String t = text.toString();
		DisplayBuffer.LayoutInformation li;
		if(adaptiveFont) {
			success = displayBuffer.drawAutomaticText(t,
				messageComposer.getOperatingEnvironment().getCharacterCells(),
				li = new DisplayBuffer.LayoutInformation(t));
		} else {
			// The layout is kept in li and adopted only on success, so a rejected character cannot
			// leave a stale layout.
			success = drawFormattedText(lineCount,fontDesignator+t, li = new DisplayBuffer.LayoutInformation(fontDesignator+t));
		}
		if(success) {
			caretPosition = pos+1;
			layoutInfo = li;
			repaint();
			if(nest != null)
				nest.repaint();
		} else {
			// Reverts the tentative insert and redraws with the previous layout.
			text.delete(pos,pos+1);
			if(adaptiveFont) {
				success = displayBuffer.drawAutomaticText(text.toString(),
					messageComposer.getOperatingEnvironment().getCharacterCells(),
					layoutInfo);
			} else {
				success = drawFormattedText(lineCount,fontDesignator+text, layoutInfo);
			}
		}
		return success;
	}
	
	/**
	 * For a "charcell" board type the composer's character cells are passed on; otherwise, or with
	 * no composer, the overload without them is used. li is forwarded to be filled in either case.
	 */
	private boolean drawFormattedText(int drawLineCount, String t, DisplayBuffer.LayoutInformation li) {
		if (messageComposer != null && "charcell".equals(messageComposer.getOperatingEnvironment().getMessageBoardType())) {
			return displayBuffer.drawFormattedText(drawLineCount, t, messageComposer.getOperatingEnvironment().getCharacterCells(), null, li);
		} else {
			return displayBuffer.drawFormattedText(drawLineCount, t, null, li);
		}
	}
	
	public void deleteChar() {
		// Backspace behaviour: removes the character before the caret.
		deleteChar(caretPosition - 1);
	}
	
	public boolean deleteChar(int pos) {
			// Sanity check.
		if(pos < 0 || pos > text.length()) {
			return true;
		}

		boolean success = true;
		drawCaret = true;
		if(adaptiveFont) {
			text.delete(pos,pos+1);
			String t = text.toString();
			displayBuffer.drawAutomaticText(t,
				messageComposer.getOperatingEnvironment().getCharacterCells(),
				layoutInfo = new DisplayBuffer.LayoutInformation(t));
		} else {
			// In fixed mode newlines cannot be deleted, which keeps the line count constant; the
			// call returns false.
			if(text.charAt(pos) != '\n') {
				text.delete(pos,pos+1);
				String t = text.toString();
				drawFormattedText(lineCount,fontDesignator+t, layoutInfo = new DisplayBuffer.LayoutInformation(fontDesignator+t));
			} else {
				success = false;
			}
		}
		if(success) {
			// Move the caret to the appropriate position.
			if(caretPosition > pos) {
				caretPosition--;
			}
			// In fixed mode, a caret left just after a newline steps back to the end of the
			// previous line. Example: "AB\nC\n" with the caret at 4 deletes 'C', giving "AB\n\n"
			// with the caret at 3, which then moves to 2.
			if(!adaptiveFont && text.length() > lineCount) {
				if(caretPosition > 0 && text.charAt(caretPosition-1) == '\n')
					caretPosition--;
			}
		}
		repaint();
		if(nest != null)
			nest.repaint();
		return success;
	}
	
	public final int getCaretPosition() {
		return caretPosition;
	}
		
	public boolean setCaretPosition(int pos) {
		int len = text.length();
		drawCaret = true;
		// Clamps into 0..length; this never fails.
		caretPosition = min(max(pos,0),len);
		if(nest != null)
			nest.repaint();
		return true;
	}

	public void moveCaretUp() {
		if(layoutInfo != null)
		{
			// The caret is used as an index into the layout arrays, capped at the last entry.
			int cp = Math.min(layoutInfo.x.length-1, caretPosition);
			int x = layoutInfo.x[cp];
			int y = layoutInfo.y[cp];
			int p;
			// First walks back to a glyph on a higher row, then on to the first glyph at or left
			// of the caret's x. It stops at 0 at the latest.
			for(p = caretPosition-1; p > 0; p--)
			{
				if(p < layoutInfo.y.length && layoutInfo.y[p] < y)
					break;
			}
			for(; p > 0; p--)
			{
				if(layoutInfo.x[p] <= x)
					break;
			}
			caretPosition = p;
			drawCaret = true;
			if(nest != null)
				nest.repaint();
		}
	}

	public void moveCaretDown() {
		// Moves only when the caret has its own layout entry.
		if(layoutInfo != null && caretPosition < layoutInfo.x.length && caretPosition < layoutInfo.y.length)
		{
			int x = layoutInfo.x[caretPosition];
			int y = layoutInfo.y[caretPosition];
			int p;
			// Finds the first glyph on a lower row. If there is none, p runs to the end and the
			// caret lands there.
			for(p = caretPosition+1; p < text.length(); p++)
			{
				if(p >= layoutInfo.y.length || layoutInfo.y[p] > y)
					break;
			}
			if(p < layoutInfo.y.length)
				y = layoutInfo.y[p];
			// Moves right along that row until reaching the caret's x. It stops at the row's last
			// glyph, so the caret lands at the end of a shorter line.
			for(; p < layoutInfo.x.length; p++)
			{
				if(layoutInfo.x[p] >= x)
					break;
				else
				{
					if(p+1 >= layoutInfo.y.length || layoutInfo.y[p+1] != y)
						break;
				}
			}
			caretPosition = p;
			drawCaret = true;
			if(nest != null)
				nest.repaint();
		}
	}
	
		public boolean isOpaque() {
		return true;
	}
	
		public int getIconWidth() {
		return screenWidth;
	}
	
		public int getIconHeight() {
		return screenHeight;
	}
	
		public int boardWidth() {
		return boardWidth;
	}
	
		public int boardHeight() {
		return boardHeight;
	}
	
		public void setLedColor(int red, int green, int blue) {
		rgb[0] = red;
		rgb[1] = green;
		rgb[2] = blue;
		foreground = new Color(rgb[0],rgb[1],rgb[2]);
	}
	
		public int[][] getBuffer() {
		return buffer;
	}
	
		/**
		 * The repaint is queued on the event dispatch thread. Listeners are called while holding
		 * this object's lock, the same lock addListener and removeListener use, and all of them
		 * share one DisplayFrame per call.
		 */
		public void draw(int[][] buf, int intensity) {
		buffer = buf;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				repaint();
				Container parent = nest;
				if(parent != null)
					parent.repaint();
			}
		});
		synchronized(this) {
			if(listeners != null) {
				DisplayFrame f = new DisplayFrame(buf);
				for (DrawListener l : listeners) {
					l.draw(f);
				}
			}
		}
	}
	public void draw(DisplayFrame frame, int intensity) {
		draw(frame.toIntensityArray(),intensity);
	}
	
	public boolean isFocusable() {
		return true;
	}
	
		/**
		 * Paints the board at x,y, then overlays the caret as a one-pixel-wide vertical bar.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// To ensure that we don't accidentally use XOR mode, reset to Paint mode every time we paint.
		g.setPaintMode();

		// With no frame yet, only a black rectangle is drawn.
		if(buffer == null) {
			g.setColor(Color.BLACK);
			g.fillRect(x,y,screenWidth,screenHeight);
			return;
		}

		if(!(g instanceof LowLevelGraphics)) {
			g.setColor(Color.BLACK);
			g.fillRect(x,y,screenWidth,screenHeight);
			g.setColor(foreground);
			for(int i = 0; i < boardHeight; i++) {
				int[] b = buffer[i];
				for(int j = 0; j < boardWidth; j++) {
					// Cells above 126 are lit. Each is a pixelSize square placed every pixelOffset
					// pixels after the padding.
					if(b[j] > 126) {
						g.fillRect(x + pixelOffset * j + pixelPadding,
								y + pixelOffset * i + pixelPadding,
								pixelSize,
								pixelSize);
					}
				}
			}
		} else {
			// LowLevelGraphics draws the whole buffer in one call using the same geometry.
			g.setColor(foreground);
			((LowLevelGraphics)g).drawMonochromePixelImage(x,y,buffer,boardWidth,boardHeight,pixelSize,pixelOffset,pixelPadding);
		}
		
			// Draw the cursor.
		if(drawCaret && focusDrawCaret) {
			int cx,cy,ch;
			boolean after = false;
			int offset = 0;
			// In fixed mode the layout indices count the designator characters, so caret positions
			// are shifted by its length.
			if(adaptiveFont == false) {
				offset = fontDesignator.length();
			}
			if(layoutInfo != null && layoutInfo.chars != null && layoutInfo.chars.length > 0) {
				// A caret past the last indexed position is drawn just after the last glyph.
				if(caretPosition >= layoutInfo.indices.length) {
					Utilities.printCodeLocation("");
					int i = layoutInfo.chars.length-1;
					cx = layoutInfo.x[i] + layoutInfo.chars[i].width;
					cy = layoutInfo.y[i];
					if(layoutInfo.font != null) {
						ch = layoutInfo.font.height;
					} else {
						ch = layoutInfo.lineHeights[0];
					}
					} // Too far right to be part of the list..
				else {
					int ci = 0;
					if(layoutInfo.indices.length > 0)
						ci = max(0,layoutInfo.indices[min(caretPosition+offset,layoutInfo.indices.length-1)]-offset);
					if(ci > layoutInfo.chars.length-1) {
						after = true;
						ci = layoutInfo.chars.length-1;
					}
					// At position 0 the caret uses the line height (font height, or first line
					// height in adaptive mode) instead of a glyph's height.
					if(caretPosition > 0) {
						DisplayFontCharacter chr = layoutInfo.chars[ci];
						cx = layoutInfo.x[ci];
						if(after) {
							cx += layoutInfo.chars[ci].width;
						}
						cy = layoutInfo.y[ci];
						ch = chr.height;
					} else {
						cx = layoutInfo.x[ci];
						cy = layoutInfo.y[ci];
						if(layoutInfo.font != null) {
							ch = layoutInfo.font.height;
						} else {
							ch = layoutInfo.lineHeights[0];
						}
					}
					}
				} else {
					// With no glyphs, the caret is centred horizontally. Example: in adaptive mode
					// with boardHeight 36 it is 28 tall starting at row 3; in fixed mode it is one
					// font height tall from the top.
					if(adaptiveFont) {
						ch = 4*boardHeight/5;
						cx = boardWidth/2;
						cy = (boardHeight)/10;
					} else {
						ch = font.height;
						cx = boardWidth/2;
						cy = 0;
					}
				}
				// The x position is clamped near the right screen edge, and the bar starts one
				// pixel above the line.
				g.fillRect(min(x + pixelOffset*cx,screenWidth*pixelOffset+pixelPadding-2),max(0,y + pixelOffset*cy-1),1,y+pixelOffset*ch+1);
			}
		}
	
		public void paintComponent(Graphics g) {
		paintIcon(null,g,0,0);
	}

		public void keyPressed(KeyEvent ev) {
		// Only keys with no character are handled here: backspace and the arrows. Printable keys
		// go to keyTyped.
		if(!focusDrawCaret)
			return;
		if(ev.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
			int code = ev.getKeyCode();
			switch(code) {
				case KeyEvent.VK_BACK_SPACE:
					deleteChar();
					break;
				case KeyEvent.VK_RIGHT:
					setCaretPosition(caretPosition+1);
					break;
				case KeyEvent.VK_LEFT:
					setCaretPosition(caretPosition-1);
					break;
				case KeyEvent.VK_UP:
					// Up is ignored at position 0.
					if(caretPosition == 0)
						break;
					moveCaretUp();
					break;
				case KeyEvent.VK_DOWN:
					moveCaretDown();
					break;
				default:
			}
		}
	}
		public void keyReleased(KeyEvent ev) {
	}
		public void keyTyped(KeyEvent ev) {
		if(!focusDrawCaret)
			return;
		char c = ev.getKeyChar();
		if(c != KeyEvent.CHAR_UNDEFINED) {
			switch(c) {
				case '\n':
					// Plain Enter inserts a newline in adaptive mode. In fixed mode, where
					// newlines are fixed, it moves to the start of the next line; with no later
					// newline indexOf gives -1 and the caret goes to 0. Ctrl+Enter asks the
					// composer for a new text page.
					if((ev.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
						if(adaptiveFont) {
							insertChar(c);
						} else {
							int nlpos = text.indexOf("\n",caretPosition);
							setCaretPosition(nlpos+1);
						}
						break;
					}
					
					System.out.println("ping!!!");
					if(messageComposer != null)
					{
						messageComposer.insertTextPageAtCurrentLocation();
					}
					break;
				case '\b':
					deleteChar();
					break;
				default:
					insertChar(c);
			}
		}
		if(nest != null)
			{
			nest.repaint();
			}
	}
		public void mousePressed(MouseEvent ev) {
		// Click listeners are told first, even when there is no layout to place the caret in.
		notifyClickListeners(ev);
		if(layoutInfo == null || layoutInfo.chars == null)
			return;
		requestFocusInWindow();
		// Converts screen coordinates to board pixels, clamped to the board size.
		int x = min(ev.getX()/pixelOffset,boardWidth);
		int y = min(ev.getY()/pixelOffset,boardHeight);
		int textLength = text.length();
		int lineNumber = 0;
		
		int lineY = layoutInfo.verticalPadding;
		int lineY2 = 0;
		if(layoutInfo.lineHeights != null)
		{
			// Adds up the line heights and spacings from the top padding. lineY2 ends as the top
			// and lineY as the bottom of the clicked line's band.
			for(int i = 0; i < layoutInfo.lineHeights.length; i++)
			{
				lineY2 = lineY;
				lineY +=
					layoutInfo.lineHeights[i] +
					(i < layoutInfo.lineSpacings.length ?
					 layoutInfo.lineSpacings[i] : 0);
				if(y > lineY)
					lineNumber++;
				else
					break;
			}
			if(lineY2 == layoutInfo.verticalPadding)
				lineY2 = 0;
			
				// Handle a click below the last line of text.
			lineNumber = Math.min(layoutInfo.lineCount - 1, lineNumber);
		}
		
		int charIndex = 0;
		int sourceIndex = 0;
		// Counts the glyphs before the click. The scan stops at a glyph below the click, at a
		// glyph in the click's row whose right edge lies past x, or at the last glyph of that row.
		for(int i = 0; i < layoutInfo.chars.length; i++) {
			DisplayFontCharacter c = layoutInfo.chars[i];
			if(y < layoutInfo.y[i]) {
				break;
			} else if(layoutInfo.y[i] <= y && y <= layoutInfo.y[i]+c.height) {
				if(i == 0) {	// first character -- special case.
					if(x < layoutInfo.x[0])
						break;
				} else {
					if(layoutInfo.y[i-1] < layoutInfo.y[i] && x < layoutInfo.x[i])
						break;
					if(x < layoutInfo.x[i]+c.width)
						break;
				}
					// Check to see if the next character is on a lower line.
				if(1 <= layoutInfo.y.length-(i+1)) {
					if(layoutInfo.y[i] < layoutInfo.y[i+1])
						break;
				}
			}
			charIndex++;
		}
		if(charIndex == layoutInfo.chars.length)
			charIndex--;
		
		// If the chosen glyph is not inside the clicked line's band, the first glyph of that band
		// is used instead.
		if(layoutInfo.lineHeights != null &&
			(layoutInfo.y[charIndex] < lineY2 ||
			 layoutInfo.y[charIndex] > lineY))
		{
			int index = 0;
			for(int i = 0; i < layoutInfo.chars.length; i++)
			{
				if(layoutInfo.y[i] >= lineY2 && layoutInfo.y[i] < lineY)
					break;
				index++;
			}
			charIndex = index;
		}
		
		// Lookup the index in the source string (which may include double characters).
		sourceIndex = max(textLength-1,0);
		// Maps the glyph back to a text index by searching indices from the end, so the last
		// source character for that glyph wins. In fixed mode the designator length is removed.
		if(adaptiveFont == true) {
			for(int i = layoutInfo.indices.length-1; i >= 0; i--) {
				if(layoutInfo.indices[i] == charIndex) {	// Work backwards to ensure that we get the last character before the right edge of a text image.
					sourceIndex = i;
					break;
				}
			}
		} else {
			int fdlen = fontDesignator.length();
			for(int i = layoutInfo.indices.length-1; i >= 0; i--) {
				if(layoutInfo.indices[i] == charIndex+fdlen) {
					sourceIndex = i - fdlen;
					break;
				}
			}
		}
		if(charIndex < layoutInfo.x.length && charIndex < layoutInfo.chars.length) {
				// If the cursor is closer to the center of the character
				// than it is to the beginning of the character, count the
				// character.
			if(layoutInfo.chars[charIndex].width > 0 && x-layoutInfo.x[charIndex] > layoutInfo.chars[charIndex].width>>1) {
				caretPosition = sourceIndex+1;
			} else {
				caretPosition = sourceIndex;
			}
			caretPosition = min(max(caretPosition,0),textLength);
		} else if(charIndex == layoutInfo.x.length || charIndex == layoutInfo.chars.length) {
			caretPosition = textLength;
		} else {
			caretPosition = 0;
		}
		
		// Fixed-mode text always ends in a newline, so the caret is kept before it.
		if(!adaptiveFont) {
			if(caretPosition >= textLength) {
				caretPosition = textLength-1;
			}
		}
		
		repaint();
		if(nest != null)
			nest.repaint();
	}
		public void mouseEntered(MouseEvent ev) {
		selectPanel(true);
	}
		public void mouseExited(MouseEvent ev) {
		selectPanel(false);
	}
		public void mouseClicked(MouseEvent ev) {
	}
		public void mouseReleased(MouseEvent ev) {
	}
	
	/**
	 * Selecting requests focus and turns on caret drawing and key handling; deselecting turns both
	 * off. Either way the nest is repainted.
	 */
	public void selectPanel(boolean select) {
		if(select) {
			requestFocus();
			focusDrawCaret = true;
			if(nest != null) {
				nest.repaint();
			}
		} else {
			focusDrawCaret = false;
			if(nest != null) {
				nest.repaint();
			}
		}
	}
	
	/**
	 * The list is created on first use; it shares its lock with draw's iteration.
	 */
	public synchronized void addListener(DrawListener l) {
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		listeners.add(l);
	}

	public synchronized void removeListener(DrawListener l) {
		if (listeners != null)
			listeners.remove(l);
	}
	
	public synchronized void addClickListener(ObjectNotifiable n) {
		if (clickListeners == null) {
			clickListeners = new ArrayList<>();
		}
		clickListeners.add(n);
	}

	public synchronized void removeClickListener(ObjectNotifiable n) {
		if (clickListeners != null)
			clickListeners.remove(n);
	}
	
	protected void notifyClickListeners(MouseEvent ev) {
		if (clickListeners == null) {
			return;
		}
		for (ObjectNotifiable n : clickListeners) {
			n.notify(ev);
		}
	}
	
	/**
	 * True when x lies between a and b inclusive, in either order.
	 */
	private final boolean in(int x, int a, int b) {
		if((a <= x && x <= b) || (b <= x && x <= a))
			return true;
		else
			return false;
	}
	
	private static final int min(int a, int b) {
		return a < b ? a : b;
	}
	
	private static final int max(int a, int b) {
		return a > b ? a : b;
	}
}
