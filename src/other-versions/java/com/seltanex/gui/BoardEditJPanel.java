/*
 * Shows a message on a simulated LED pixel board and lets the user edit it with a caret, using the
 * keyboard and the mouse. The message is kept as plain text. Every edit redraws it through
 * DisplayBuffer in one of two modes. In adaptive mode the layout is automatic and uses the message
 * composer's character cells. In fixed-font mode the text is drawn with the font designator in
 * front and a fixed count of newline-separated lines. Each redraw fills a LayoutInformation with
 * glyph positions and source indices, which caret movement, mouse hit-testing and caret painting
 * all read. DisplayBuffer returns pixels through draw, which stores them, schedules a repaint and
 * forwards frames to draw listeners.
 */
package com.seltanex.gui;

import com.seltanex.formats.SfmString;
import com.seltanex.info.Log;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayBuffer.LayoutInformation;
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

/**
 * This is a message board simulator that can be used to move around in and edit
 * a message displayed on a virtual message board.
 */
public class BoardEditJPanel extends BufferJPanel
implements BoardDisplayPanel, Icon, KeyListener, MouseListener, TextEditor
{
    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "GUI";

    /**
     * Number of text lines the fixed font fits on the board; fixed-mode text is padded or trimmed
     * with newlines to follow it.
     */
    protected int lineCount;
    protected int lineSpacing;
    protected int currentLine;
    /**
     * Index into text, which has no font designator; setCaretPosition keeps it between 0 and
     * text.length().
     */
    protected int caretPosition;
    /**
     * Message without the font designator; getText adds the designator when a font is set.
     */
    private final StringBuffer text;
    /**
     * Prefix computed from the font by SfmString; it is put before text for every fixed-mode draw
     * and in getText.
     */
    private String fontDesignator;
    private DisplayFont font;
    /**
     * True means the board picks the layout through drawAutomaticText; false means the font in the
     * font field is fixed and lines are explicit newlines.
     */
    private boolean adaptiveFont;
    private final DisplayBuffer displayBuffer;
    /**
     * Set by selectPanel; caret painting and all key handling are skipped while it is false.
     */
    private boolean focusDrawCaret;
    private boolean drawCaret;
    /**
     * Layout of the last drawn text, or null before the first edit; moveCaretUp and moveCaretDown
     * do nothing while it is null.
     */
    private LayoutInformation layoutInfo;
    /**
     * Outer component that is repainted after each edit and caret move, together with this panel.
     */
    private JComponent nest;
    private MessageCompositionPane messageComposer;
    
	public MessageCompositionPane getMessageComposer() {
		return messageComposer;
	}

	public void setMessageComposer(MessageCompositionPane messageComposer) {
		this.messageComposer = messageComposer;
	}

	/**
	 * Test harness: a 144 x 36 board with fonts loaded from the working directory, focused later
	 * on the event thread.
	 */
	public static void main(String [] argv){
		JFrame f = new JFrame("Just for testing.");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final BoardEditJPanel p = new BoardEditJPanel(144, 36, new LocalDisplayFontManager("."));
		f.getContentPane().add(p);
		f.pack();
		f.setVisible(true);
		
		SwingUtilities.invokeLater(new Runnable() { public void run() { p.selectPanel(true); } });
	}

    /**
     * @param w
     *            - width of board
     * @param h
     *            - height of board
     */
    public BoardEditJPanel(int w, int h, final DisplayFontManager jff)
    {
        // Adaptive-mode board with pixel size 2 and 1 for both s and pp.
        this(w, h, 2, 1, 1, jff);
    }

    /**
     * @param w
     *            - width of board
     * @param h
     *            - height of board
     * @param p
     *            - pixel size
     */
    public BoardEditJPanel(int w, int h, int p, int s, int pp, final DisplayFontManager jff)
    {
        // Adaptive mode starts with no font, so lineCount stays 0 and resizeBoard skips the
        // fixed-font line handling.
        super(w, h, p, s, pp);
        focusDrawCaret = true;
        drawCaret = true;
        adaptiveFont = true;
        layoutInfo = null;
        
        // displayBuffer must exist before resizeBoard, which resizes it, and before initBoard,
        // which clears and draws it.
        displayBuffer = new DisplayBuffer(this, jff);
        text = new StringBuffer();
        resizeBoard(w, h);
        initBoard();
    }

    public BoardEditJPanel(int w, int h, final DisplayFontManager jff, DisplayFont initialDisplayFont)
    {
        super(w, h);
        focusDrawCaret = true;
        drawCaret = true;
        adaptiveFont = false;
        layoutInfo = null;
        // The font must be set before resizeBoard, which returns at once in fixed mode when font
        // is null.
        font = initialDisplayFont;
        fontDesignator = SfmString.calculateFontDesignator(font);
        displayBuffer = new DisplayBuffer(this, jff);
        text = new StringBuffer();
        resizeBoard(w, h);
        initBoard();
        caretPosition = 0;
        currentLine = 0;
        // Example: board height 36, font height 7 and largest spacing 1 give (36 + 1) / (7 + 1) =
        // 4 lines.
        lineCount = calculateLineCount(font);
        // Height left after the glyph rows, shared out per line: (36 - 4 * 7) / 4 = 2 pixels.
        lineSpacing = (boardHeight - lineCount * font.height) / lineCount;
        // Replaces the padding resizeBoard appended with lineCount - 1 newlines, which separate
        // lineCount empty lines.
        text.setLength(0);
        for(int i = 1; i < lineCount; i++) { text.append('\n'); }
    }
    
    public void setNest(JComponent n) { nest = n; }
    
    private final int calculateLineCount(DisplayFont f)
    {
        // One spacing is added to the board height because the last line needs none below it. The
        // result is at least 1 when the font fits and 0 when it is taller than the board.
        int spacing = max(f.spacing_top, f.spacing_bottom);
        if (f.height <= boardHeight) return max(1, (boardHeight + spacing) / (f.height + spacing));
        return 0;
    }

    /**
     * Resizes the board to width x height pixels, recomputing the on-screen size
     * and, for a fixed font, the number of text lines.
     */
    public void resizeBoard(int width, int height)
    {
            if((!adaptiveFont) && (font == null)) return;

            // Dropping the pixel grid makes paintIcon paint plain black until DisplayBuffer calls
            // draw again.
            buffer = null;
            boardWidth = width;
            boardHeight = height;
            // Each board pixel takes pixelOffset screen pixels plus one closing border pixel. For
            // example, width 144 with pixelOffset 3 gives 433.
            screenWidth = width * pixelOffset + 1;
            screenHeight = height * pixelOffset + 1;
            setPreferredSize(new Dimension(screenWidth,screenHeight));
            setMinimumSize(new Dimension(screenWidth,screenHeight));
            setMaximumSize(new Dimension(screenWidth,screenHeight));
            
            if(displayBuffer != null) displayBuffer.resize();
            
            invalidate();
            
            // The fixed font keeps one line per newline. Unlike calculateLineCount, no minimum of
            // 1 applies here.
            if(!adaptiveFont){
                int newLineHeight  = font.height;
                int newLineSpacing = Math.max(font.spacing_top,font.spacing_bottom);
                int newLineCount = (height + newLineSpacing) / (newLineHeight + newLineSpacing);
                if(newLineCount > lineCount){
                    for (int i = 0; i < (newLineCount - lineCount); i++)
                        text.append('\n');
                }
                else if(newLineCount < lineCount) {
                    // Walks to just past the newLineCount-th newline; everything after that point
                    // is cut away.
                    int pos = 0, count = 0;
                    while(count < newLineCount) if(text.charAt(pos++) == '\n') count++;
                    text.delete(pos, text.length()-1);
                }
                lineCount = newLineCount;
                lineSpacing = newLineSpacing;
                // The constructor sets fontDesignator together with the initial font, so the
                // designator is in place before the first draw.
                drawFormattedText(lineCount, fontDesignator + text, null);
            }            
    }

    public void initBoard()
    {
        // Amber LEDs (255, 204, 0) on a black background, then an empty board is drawn.
        setBackground(Color.black);
        rgb[0] = 255;
        rgb[1] = 204;
        rgb[2] = 0;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
        displayBuffer.clearBuffer();
        displayBuffer.drawBuffer();
        // The panel is its own key and mouse listener, so each call adds these registrations
        // again.
        addKeyListener(this);
        addMouseListener(this);
    }
    
    public int getDrawTime()
    {
        // Rough cost of one full draw, proportional to the pixel count: 144 * 36 = 5184, shifted
        // right by 10, gives 5.
        return (boardWidth * boardHeight) >> 10;
    }

    public void setDrawCaret(boolean draw)
    {
        drawCaret = draw;
    }
    
    public void setDisplayFont(DisplayFont f)
    {
        // The caret is shown again even when the font does not change.
        drawCaret = true;
        if(f == font) return;
        if(f == null){
            if(!adaptiveFont){
                // Turns fixed lines into one flowing string. Each newline becomes a space, except
                // one in the final position, which is removed. For example, "AB\nCD\n" becomes "AB
                // CD".
                int lastNewLine = text.length()-1,pos;
                while((pos = text.toString().indexOf('\n')) != -1){
                    if(pos != lastNewLine){
                        text.setCharAt(pos, ' ');
                    } else {
                        text.delete(pos, pos+1);
                    }
                }
                caretPosition = text.length();
                String t = text.toString();
                // Needs messageComposer to be set, because the character cells come from its
                // operating environment.
                displayBuffer.drawAutomaticText(t, messageComposer.getOperatingEnvironment().getCharacterCells(), layoutInfo = new LayoutInformation(t));
            }   
            adaptiveFont = true;
            font = f;
        } else {
            int newLineCount = calculateLineCount(f);
            int newLineSpacing = Math.max(f.spacing_top, f.spacing_bottom);
            String fd = SfmString.calculateFontDesignator(f);
            String t = text.toString();
            // From adaptive to fixed: lays the text out in the new font and keeps only the first
            // page. Each laid-out line is rebuilt with the characters whose running width,
            // including the spacing between neighbouring glyphs, stays within boardWidth, and a
            // newline closes each line.
            if(adaptiveFont){
                if(t.length() > 0){
                    DisplayFontCharacter [][] page = displayBuffer.calculatePages(t, f, null)[0];
                    text.delete(0, text.length());
                    for(int i=0;i<page.length;i++){
                        int len = 0;
                        for(int j=0;j<page[i].length;j++){
                            len += page[i][j].width;
                            if(j > 0) len += page[i][j-1].spacing(page[i][j]);
                            if(len <= boardWidth) text.append((char)page[i][j].code);
                        }
                        text.append('\n');
                    }
                } else {
                    lineCount = calculateLineCount(f);
                    lineSpacing = max(f.spacing_top, f.spacing_bottom);
                    for(int i=0;i<lineCount;i++) text.append('\n');
                }
                // The caret is clamped to the last index, which keeps it before the final newline.
                if(caretPosition > text.length()-1) caretPosition = text.length()-1;
            } else {
                for(int i=Math.min(caretPosition,text.length()-1);i>=0;i--){
                    if(text.charAt(i) == '\n'){
                        
                    }
                }
                // From fixed to fixed: the newline count is adjusted to the new font in the same
                // way resizeBoard does.
                if(newLineCount > lineCount){
                    for (int i = 0; i < (newLineCount - lineCount); i++)
                        text.append('\n');
                }
                else if(newLineCount < lineCount) {
                    int pos = 0, count = 0;
                    while(count < newLineCount) if(text.charAt(pos++) == '\n') count++;
                    text.delete(pos, text.length());
                }
                // Trial layout in the new font, used to find the glyphs that extend past the right
                // edge of the board.
                LayoutInformation li = new LayoutInformation(fd + text);
                drawFormattedText(newLineCount, fd + text, li);
                // mark characters that no longer fit on the board, then drop them
                if(li.chars != null) for(int i=0;i<li.chars.length;i++){
                    // The designator draws no glyph, so glyph i stands for text position
                    // li.indices[i]; no designator length is to be taken off.
                    if((li.x[i] + li.chars[i].width) > boardWidth)
                        if(text.charAt(li.indices[i]) != '\n'){
                            text.setCharAt(li.indices[i], '\0');
                        }
                }
                // Marked characters are removed only after the scan, so the positions in li stay
                // valid while it runs.
                int index;
                while((index = text.indexOf("\0")) != -1)
                    text.delete(index, index+1);
                for(int i=0;i<text.length();i++){
                }
            }
            // State is committed only after the text is adjusted, then the text is drawn again to
            // refresh layoutInfo.
            lineCount = newLineCount;
            lineSpacing = newLineSpacing;
            adaptiveFont = false;
            font = f;
            fontDesignator = fd;
            layoutInfo = new LayoutInformation(fontDesignator + text);
            drawFormattedText(lineCount, fontDesignator + text, layoutInfo);
        }
        repaint();
        if(nest != null) nest.repaint();
    }

    public DisplayFont getDisplayFont()
    {
        return font;
    }
    
    public int getLineCount(){return lineCount;}
    
    public String getText()
    {
        // With no font, which covers adaptive mode after setDisplayFont(null), the plain text is
        // returned; otherwise the designator prefix carries the font with the text.
        if(font == null)  return text.toString();
        return  fontDesignator + text;
    }
    
    public String getHumanReadableText()
    {
        return text.toString();
    }

    /**
     * Replaces the whole message. In adaptive mode the caret ends after the text. In fixed mode
     * the caret returns to 0, and empty input becomes lineCount newlines. Drawing errors in fixed
     * mode are logged, not thrown, and the result is always true.
     */
    public boolean setText(String newText)
    {
        drawCaret = true;
        text.delete(0,text.length());
        text.append(newText);
        caretPosition = newText.length();
        if(adaptiveFont){
            // Needs messageComposer; the draw result is not used, so a layout that fails still
            // keeps the new text.
            if(displayBuffer.drawAutomaticText(newText, messageComposer.getOperatingEnvironment().getCharacterCells(), layoutInfo = new LayoutInformation(newText))){
            }
        } else {
            if (newText.length() > 0){
            	if (text.length()>0)text.delete(0, text.length());
                text.append( newText );
            }
            else{
            	if (text.length()>0)text.delete(0, text.length());
                for (int i = 0; i < lineCount; i++)
                    text.append('\n');
            }
            layoutInfo = new LayoutInformation(fontDesignator + text);
            try{drawFormattedText(lineCount, fontDesignator + text, layoutInfo);}
            catch (Exception ex){
            	Log.error(LOG_ID,ex);
            }
            setCaretPosition(0);
        }
        repaint();
        Container parent = nest;
        if(parent != null) parent.repaint();
        return true;
    }

    public int getMaxSize()
    {
        return 0;
    }

    public boolean insertChar(char c){
        return insertChar(c, caretPosition);
    }

    public boolean insertChar(char c, int pos)
    {
        // A negative position becomes 0. At the end of text that ends in a newline, the character
        // goes before that newline so the final line terminator stays last.
        pos = max(0,pos);
        if(pos == text.length() && pos > 0 && text.charAt(pos-1) == '\n') pos--;
        drawCaret = true;
        boolean success;
        text.insert(pos, c);
        String t = text.toString();
        LayoutInformation li;
        if(adaptiveFont){
            success = displayBuffer.drawAutomaticText(t, messageComposer.getOperatingEnvironment().getCharacterCells(), li = new LayoutInformation(t));
        } else {
            success = drawFormattedText(lineCount,fontDesignator + t,li = new LayoutInformation(fontDesignator+t));
        }
        // A draw reports false when the text no longer fits. Only a draw that succeeds moves the
        // caret after the new character and replaces layoutInfo.
        if(success){
            caretPosition = pos+1;
            layoutInfo = li;
            repaint();
            if(nest != null) nest.repaint();
        } else {
            // the character did not fit: undo the insertion and redraw the previous text
            text.delete(pos,pos+1);
            if(adaptiveFont){
                // The undo redraw reuses the old layoutInfo, because the failed layout li was
                // never kept.
                success = displayBuffer.drawAutomaticText(text.toString(), messageComposer.getOperatingEnvironment().getCharacterCells(), layoutInfo);
            } else {
                success = drawFormattedText(lineCount,fontDesignator + text,layoutInfo);
                }
        }
        return success;
    }
    
    private boolean drawFormattedText(int drawLineCount, String t, LayoutInformation li)
    {
    	// A board type of "charcell" selects the character-cell drawing overload; any other type,
    	// or no composer, uses the general one.
    	if (messageComposer != null && "charcell".equals(messageComposer.getOperatingEnvironment().getMessageBoardType())) {
    		return displayBuffer.drawFormattedText(drawLineCount, t,messageComposer.getOperatingEnvironment().getCharacterCells(), (DisplayFontCharacter[][])null, li);
    	} else {
    		return displayBuffer.drawFormattedText(drawLineCount, t,(DisplayFontCharacter[][])null, li);
    	}
    }

    public void deleteChar()
    {
        // Deletes the character before the caret; at caret 0 this is position -1, which
        // deleteChar(int) ignores.
        deleteChar(caretPosition -1);
    }

    public boolean deleteChar(int pos)
    {
        boolean success = true;
        // Positions outside the text change nothing and still report success.
        if(pos < 0 || pos > text.length()){
            return true;
        }
        drawCaret = true;
        if(adaptiveFont) {
            text.delete(pos,pos+1);
            String t = text.toString();
            displayBuffer.drawAutomaticText(t, messageComposer.getOperatingEnvironment().getCharacterCells(), layoutInfo = new LayoutInformation(t));
        } else {
            // Fixed mode refuses to delete a newline, so the line count stays intact; it reports
            // false and nothing is redrawn.
            if(text.charAt(pos) !='\n'){
                text.delete(pos,pos+1);
                String t = text.toString();
                drawFormattedText(lineCount,fontDesignator + t,layoutInfo = new LayoutInformation(fontDesignator+t));
            } else success = false;
        }
        if(success){
            // The caret moves back only when the removed character was before it.
            if(caretPosition > pos) caretPosition--;
            // In fixed-font mode, if the caret would end up right after a newline while the text is
            // longer than the line count, it steps back onto the end of the previous line.
            if(!adaptiveFont && text.length() > lineCount && text.charAt(max(0,caretPosition-1)) == '\n') caretPosition--;
        }
        repaint();
        if(nest != null) nest.repaint();
        return success;
    }

    public final int getCaretPosition()
    {
        return caretPosition;
    }

    public boolean setCaretPosition(final int pos)
    {
        int len = text.length();
        drawCaret = true;
        // Clamps to the range 0 to length. For example, with length 5, a request for 7 gives 5 and
        // a request for -1 gives 0.
        caretPosition = ((pos > len)?len:((pos >= 0)?pos:0));
        if(nest != null) nest.repaint();
        return true;
    }

    @Override
    public void moveCaretUp()
    {                
        if(layoutInfo == null) return;
        int x, y, p;
        // Reads the layout arrays by caret index, clamped to the last glyph, to get the caret's
        // column x and row y.
        int cp = Math.min(layoutInfo.x.length-1, caretPosition);
        x = layoutInfo.x[cp];
        y = layoutInfo.y[cp];
        // Steps back to the nearest glyph on a higher row, which is the end of the previous line,
        // then back further while that glyph lies right of the caret column.
        for(p = caretPosition - 1;
                (p > 0) && (p >= layoutInfo.y.length ||
                        (layoutInfo.y[p] >= y)); p--);
        while(p > 0 && layoutInfo.x[p] > x){
            p--;
        }
        caretPosition = p;
        drawCaret = true;
        if(nest != null) nest.repaint();
    }

    @Override
    public void moveCaretDown()
    {
        if(layoutInfo == null) return;
        // A caret past the last laid-out glyph, such as at the end of text, cannot move down.
        if(caretPosition >= layoutInfo.x.length) return;
        int x = layoutInfo.x[caretPosition];
        int y = layoutInfo.y[caretPosition];
        int p;
        // Skips the glyphs on the caret's row. y then takes the next row's value, and the caret
        // moves right along that row while the glyphs are still left of the original column.
        for(p = caretPosition+1;
                p < text.length() && p < layoutInfo.y.length &&
                (layoutInfo.y[p] <= y); p++){
            
        };
        if(p < layoutInfo.y.length) y = layoutInfo.y[p];
        while(p < layoutInfo.x.length){
            if(layoutInfo.x[p] < x){
                if(p + 1 < layoutInfo.y.length && layoutInfo.y[p+1] == y)
                    p++;
                else break;
            }
            else break;
        }
        caretPosition = p;
        drawCaret = true;
        if(nest != null) nest.repaint();
    }

    public boolean isOpaque()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth()
    {
        return screenWidth;
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight()
    {
        return screenHeight;
    }

    public int boardWidth()
    {
        return boardWidth;
    }
    
    public int boardHeight()
    {
        return boardHeight;
    }

    public void setLedColor(int red, int green, int blue)
    {
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;
        foreground = new Color(rgb[0],rgb[1],rgb[2]);
    }

    public int[][] getBuffer()
    {
        return buffer;
    }

    public void draw(int[][] buf, int intensity)
    {
        // The intensity argument is not used here. The grid becomes the image that paintIcon
        // reads.
        buffer = buf;
        // The repaint is scheduled with invokeLater so it runs on the Swing event thread whichever
        // thread calls draw.
        SwingUtilities.invokeLater( 
                new Runnable()
                {
                    public void run()
                    {
                        repaint();
                        Container parent = nest;
                        if(parent != null) parent.repaint();
                    }
                } 
        );
        // Synchronized on the panel like addListener and removeListener, so the list does not
        // change while frames go out.
        synchronized(this)
        {
            if(listeners != null)
            {
                DisplayFrame f = new DisplayFrame(buf);
                for(DrawListener l: listeners)
                    l.draw(f);
            }
        }
    }
    
    public void draw(DisplayFrame frame, int intensity)
    {
        draw(frame.toIntensityArray(), intensity);
    }

    public boolean isFocusable()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setPaintMode();

        // Before any pixels arrive, or after a resize cleared them, only a black rectangle is
        // painted.
        if( buffer == null )
        {
            g.setColor(Color.BLACK);
            g.fillRect( x, y, screenWidth, screenHeight );
            return;
        }

        if (g instanceof LowLevelGraphics)
        {
            g.setColor(foreground);
            ((LowLevelGraphics)g).drawMonochromePixelImage( x, y, buffer, boardWidth, boardHeight, pixelSize, pixelOffset, pixelPadding);
        }
        else
        {
            g.setColor( Color.BLACK );
            g.fillRect( x, y, screenWidth, screenHeight );
            g.setColor( foreground );
            for (int i = 0; i < boardHeight; i++)
            {
                int[] b = buffer[i];

                for (int j = 0; j < boardWidth; j++)
                {
                    // Only LEDs with a value above 126 are lit; everything else stays black from
                    // the fill above.
                    if ( b[j] > 126 )
                        g.fillRect(x + pixelOffset * j+pixelPadding, y + pixelOffset * i+pixelPadding, pixelSize, pixelSize);
                }
            }            
        }
        if(drawCaret && focusDrawCaret){
            boolean after=false;
            int cx,cy,ci;
            int ch;
            int offset = 0;
            // In fixed mode the layout indexes the string with the designator in front, so caret
            // indices are shifted by its length.
            if(!adaptiveFont) offset = fontDesignator.length();
            if(layoutInfo != null && layoutInfo.chars != null && layoutInfo.chars.length > 0){
                // A caret past the mapped range is drawn just right of the last glyph, at line or
                // font height.
                if(caretPosition >= layoutInfo.indices.length){
                    Utilities.printCodeLocation("");
                    int i = layoutInfo.chars.length - 1;
                    cx = layoutInfo.x[i] + layoutInfo.chars[i].width;
                    cy = layoutInfo.y[i];
                    if(layoutInfo.font != null){
                        ch = layoutInfo.font.height;
                    } else {
                        ch = layoutInfo.lineHeights[0];
                    }
                } else {
                    // Maps the caret through the layout's source indices to a glyph index. If that
                    // index points past the last glyph, the caret is drawn after the last glyph.
                    ci = max(0,layoutInfo.indices[min(caretPosition+offset,layoutInfo.indices.length-1)]-offset);
                    if(ci > layoutInfo.chars.length-1){
                        after = true;
                        ci = layoutInfo.chars.length-1;
                    }
                    if(caretPosition > 0){
                        DisplayFontCharacter chr = layoutInfo.chars[ci];
                        cx = layoutInfo.x[ci];
                        if(after) cx += layoutInfo.chars[ci].width;
                        cy = layoutInfo.y[ci];
                        ch = chr.height;
                    } else {
                        cx = layoutInfo.x[ci];
                        cy = layoutInfo.y[ci];
                        if(layoutInfo.font != null){
                            ch = layoutInfo.font.height;
                        } else {
                            ch = layoutInfo.lineHeights[0];
                        }
                    }
                }
            } else if(adaptiveFont){
                ch = boardHeight * 4/5;
                cx = boardWidth / 2;
                cy = boardHeight/10;
            } else {
                ch = font.height;
                cx = boardWidth / 2;
                cy = 0;
            }
            // One screen pixel wide; x is clamped so the caret stays near the right edge of the
            // board.
            g.fillRect(Math.min(x + pixelOffset * cx,screenWidth * pixelOffset+pixelPadding-2),Math.max(0,y + pixelOffset * cy -1),1,y + pixelOffset * ch +1);
        }
    }
    
    public void paintComponent(Graphics g)
    {
        paintIcon(null,g,0,0);
    }

    public void keyPressed(KeyEvent ev)
    {
        if(!focusDrawCaret) return;
        char c = ev.getKeyChar();
        // Only keys without a character are handled here; typed characters arrive in keyTyped.
        if(c == KeyEvent.CHAR_UNDEFINED){
            switch(ev.getKeyCode()){                
                case(KeyEvent.VK_LEFT):
                {
                    setCaretPosition(caretPosition-1);
                    break;
                }
                case(KeyEvent.VK_RIGHT):
                {
                    setCaretPosition(caretPosition+1);
                    break;
                }
                case(KeyEvent.VK_UP):
                {
                    // Up at caret 0 is ignored.
                    if(caretPosition == 0) break;
                    moveCaretUp();
                    break;
                }
                case(KeyEvent.VK_DOWN):
                {
                    moveCaretDown();
                    break;
                }
                case(KeyEvent.VK_BACK_SPACE):
                {
                    deleteChar();
                    break;
                }
            }
        }
    }

    public void keyReleased(KeyEvent ev){}

    public void keyTyped(KeyEvent ev)
    {     
        if(!focusDrawCaret) return;
        char c = ev.getKeyChar();
        if(c != KeyEvent.CHAR_UNDEFINED){
            switch(c){
                // Character 8 is backspace and deletes the character before the caret.
                case(8):
                    deleteChar();
                    break;
                case('\n'):{
                	// Ctrl+Enter asks the composer to insert a new text page at the current
                	// location.
                	if(( ev.getModifiers() & KeyEvent.CTRL_MASK ) != 0){
                        
                    	System.out.println("ping!!!");

                        if(messageComposer != null){
                            messageComposer.insertTextPageAtCurrentLocation();
                        }
                        
                    } else if(adaptiveFont) {
                        insertChar(c);
                    } else {                 
                        // Fixed-mode Enter adds no line; it moves the caret to the start of the
                        // next line. If no newline follows, indexOf gives -1 and the caret goes to
                        // 0.
                        int nlpos = text.indexOf("\n", caretPosition);                  
                        setCaretPosition(nlpos+1);
                    }
                    break;
                }
                default:{
                    insertChar(c);
                }
            }
        }
        if(nest != null) nest.repaint();
    }
    
    public void mousePressed(MouseEvent ev)
    {
        // Click listeners are told about the press even when there is no layout to place the caret
        // in.
        notifyClickListeners(ev);
        if( layoutInfo != null && layoutInfo.chars != null )
        {
            requestFocusInWindow();
            // Screen coordinates become board pixel coordinates and are clamped to the board size.
            int x = min(ev.getX()/pixelOffset,boardWidth),
                    y = min(ev.getY()/pixelOffset,boardHeight);
            int textLength = text.length();
            int lineNumber = 0;
            int lineY = layoutInfo.verticalPadding;
            int lineY2 = 0;
            if(layoutInfo.lineHeights != null)
            {
                // Adds line heights and spacings from the vertical padding until the bottom of a
                // line passes y. lineY2 keeps that line's top and lineY its bottom.
                for(int i=0;i<layoutInfo.lineHeights.length;i++){
                    lineY2 = lineY;
                    lineY += layoutInfo.lineHeights[i] + (i < layoutInfo.lineSpacings.length ? layoutInfo.lineSpacings[i] : 0);
                    if(y <= lineY) break;
                    lineNumber ++;
                }
                if(lineY2 == layoutInfo.verticalPadding) lineY2 = 0;
                lineNumber = Math.min(layoutInfo.lineCount-1,lineNumber);
            }
            int charIndex = 0,sourceIndex = 0;
            DisplayFontCharacter c;
            // Walks the glyphs in order until it reaches the one under the click. The walk stops
            // early at a glyph right of x, at the last glyph of a row, or at a glyph whose row
            // lies below the click.
            for(int i=0;i<layoutInfo.chars.length;i++){
                c = layoutInfo.chars[i];
                if(y >= layoutInfo.y[i]){
                    if(y <= (layoutInfo.y[i] + c.height)){
                        if(i == 0){
                            if(x < layoutInfo.x[0]){
                                break;
                            }
                        } else {
                            if((layoutInfo.y[i-1] < layoutInfo.y[i] && x < layoutInfo.x[i]) || x < layoutInfo.x[i] + c.width){
                                break;
                            }
                        }
                        if((layoutInfo.y.length > i+1) &&
                                (layoutInfo.y[i] < layoutInfo.y[i+1])){
                            break;
                        }
                    }
                }
                else {
                    break;
                }
                charIndex++;
            }
            if(charIndex == layoutInfo.chars.length){
                charIndex--;
            }
            if(layoutInfo.lineHeights != null){
                // If the chosen glyph is not on the clicked line, the first glyph inside that
                // line's band is used.
                if((layoutInfo.y[charIndex] < lineY2) ||
                        (layoutInfo.y[charIndex] > lineY)){
                    int index = 0;
                    for(int i=0;i<layoutInfo.chars.length;i++){
                        if(!((layoutInfo.y[i] < lineY2) ||
                                (layoutInfo.y[i] >= lineY))){
                            break;
                        }
                        index++;
                    }
                    charIndex = index;
                }
            }
            // By default the caret goes to the last character. The index search runs from the end,
            // so the highest source index that maps to the glyph wins, minus the designator in
            // fixed mode.
            sourceIndex = max(textLength-1,0);
            if(adaptiveFont){
                for(int i=layoutInfo.indices.length-1;i>=0;i--){
                    if(layoutInfo.indices[i] == charIndex){
                        sourceIndex = i;
                        break;
                    }
                }
            } else {
                int fdlen = fontDesignator.length();
                for(int i=layoutInfo.indices.length-1;i>=0;i--){
                    if(layoutInfo.indices[i] == charIndex + fdlen){
                        sourceIndex = i - fdlen;
                        break;
                    }
                }
            }
            if(charIndex < layoutInfo.x.length &&
                    charIndex < layoutInfo.chars.length){
                // A click on the right half of a glyph puts the caret after it. For example, with
                // a glyph at x 10 and width 5, a click at 13 is 3 past its start, more than 2, so
                // the caret goes after it.
                if(layoutInfo.chars[charIndex].width > 0 &&
                        (x - layoutInfo.x[charIndex]) > (layoutInfo.chars[charIndex].width >> 1) ){
                    caretPosition = sourceIndex + 1;
                } else {
                    caretPosition = sourceIndex;
                }
                caretPosition = min(max(caretPosition, 0), textLength);
            } else if(charIndex == layoutInfo.x.length || charIndex == layoutInfo.chars.length){
                caretPosition = textLength;
            }  else {
                caretPosition = 0;
            }
            // In fixed mode the caret is kept before the final character, so it never lands after
            // the last line terminator.
            if (!adaptiveFont && caretPosition >= textLength) caretPosition = textLength - 1;
            repaint();
            if(nest != null) nest.repaint();
        }
    }
    
    public void mouseEntered(MouseEvent ev)
    {
        // Pointer enter and exit toggle focus and the caret, so keys take effect only while the
        // mouse is over the panel.
        selectPanel(true);
    }

    public void mouseExited(MouseEvent ev)
    {
        selectPanel(false);
    }

    public void mouseClicked(MouseEvent ev){}

    public void mouseReleased(MouseEvent ev){}

    public void selectPanel(boolean select)
    {
        if(select){
            requestFocus();
            focusDrawCaret = true;
            if(nest != null) nest.repaint();
        }
        else {
            focusDrawCaret = false;
            if(nest != null) nest.repaint();
        }
    }
    
    public synchronized void addListener(DrawListener l)
    {
        // Created on first use; add and remove share the panel monitor with draw.
        if(listeners == null){
            listeners = new ArrayList<DrawListener>();
        }
        listeners.add(l);
    }

    public synchronized void removeListener(DrawListener l)
    {
        if(listeners != null){
            listeners.remove(l);
        }
    }
    
    public synchronized void addClickListener(ObjectNotifiable n)
    {
        if(clickListeners == null){
            clickListeners = new ArrayList<ObjectNotifiable>();
        }
        clickListeners.add(n);
    }
    public synchronized void removeClickListener(ObjectNotifiable n)
    {
        if(clickListeners != null){
            clickListeners.remove(n);
        }
    }
    
    protected void notifyClickListeners(MouseEvent ev)
    {
        // Listeners are called in the order they were added, on the thread that delivered the
        // mouse event.
        if(clickListeners == null) return;
        for(ObjectNotifiable n: clickListeners){
            n.notify(ev);
        }
    }
    
    private final boolean in(int x, int a, int b)
    {
        return ((a <= x) && (x <= b)) || ((b <= x) && (x <= a));
    }
    
    private final static int min(int a, int b)
    {
        return a<b?a:b;
    }
    private final static int max(int a, int b)
    {
        return a>b?a:b;
    }
}
