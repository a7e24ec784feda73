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

@Embedded
public class Sfm2String extends SfmString implements OperatingEnvironment
{
    
    private static final String LOG_ID = "Sfm2String"; 
    
    public Sfm2String()
    {
        super();
    }
    
    public Sfm2String(DataInput in) throws IOException
    {
        super(in);
    }
    
    public Sfm2String(int lines, String s)
    {
        super(lines, s);
    }
    
    public Sfm2String(Sfm2String ss)
    {
        super(ss);
    }
    
    @Override
    public void write(DataOutput out) throws IOException
    {
        out.writeByte(7);
        out.writeByte(lineCount);
        out.writeUTF(text);
    }
    
    /**
     * Get the line effects that are applied to this sequence. This method parses
     * the text of the sequence and determines what effects are applied to each
     * line.
     */
    @Override
    public LineEffects getLineEffects()
    {
        boolean flash[] = new boolean[lineCount];
        int graphics[] = new int[lineCount];
        String lines[] = splitIntoLines(text);
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            flash[i] = line.indexOf(12) != -1;
            int pos = line.indexOf(11);
            if (pos == -1)
                graphics[i] = -1;
            else {
                try {
                    // Note that we only allow a graphic with a two digit ID.
                    graphics[i] = Integer.parseInt(line.substring(pos + 1, pos + 3));
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                    graphics[i] = -1;
                }
            }
        }
        
        return new LineEffects(flash, graphics);
    }
    
    /**
     * Interpolate the given LineEffects with the given text to produce an
     * Sfm2String.
     * 
     * @param text The text.
     * @param le The line effects.
     * @return An Sfm2String.
     */
    public static Sfm2String interpolate(String text, LineEffects le)
    {
        text = text.replaceAll("", "");
        text = text.replaceAll("", "");
        String[] lines = splitIntoLines(text);
        int line_count = 0;
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            try {
                int gid = le.graphics[i];
                t.append(lines[i]);
                // The graphic ID is always written with two digits.
                if (gid != -1) {
                    t.append('\u000b' + (gid > 9 ? Integer
                            .toString(gid) : "0" + Integer.toString(gid)));
                }
                if (le.flashing[i]) {
                    t.append(FLASH_STRING);
                }
                t.append("\n");
                line_count++;
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                if (t.length() > 0) {
                    int j = t.charAt(t.length() - 1);
                    if (j != '\n') {
                        t.append('\n');
                    }
                }
            }
        }
        return new Sfm2String(line_count, t.toString());
    }
    
    /**
     * Strip out the effects characters and return the resulting text. This is
     * useful when you want the plain text of a sequence.
     * 
     * @param text The text.
     * @return The stripped out text.
     */
    public static String stripOutFormattingCharacters(String text)
    {
        String newText = text;
        
        // First, just replace all the new line character with a space so
        // sub-string extracting just works.
        newText = newText.replaceAll("\n", " ");
        
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        int pos = newText.indexOf(8);
        if (pos != -1) {
            try {
                int len = Integer.parseInt(newText.substring(pos + 1, pos + 3));
                newText = newText.substring(0, pos) + newText.substring(pos + 3 + len);
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
        newText = newText.replaceAll("", "");
        newText = newText.replaceAll("", "");
        
        return newText;
    }
    
    /**
     * Returns null as there are no rendering problems for this message type.
     */
    @Override
    public String renderingProblem()
    {
        return null;
    }
    
    /**
     * The frame iterator provides frames for displaying this sequence.
     */
    @Transient
    FrameIterator frameIterator = null;
    
    @Override
    public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer,
            DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
    {
        if (frameIterator == null)
            frameIterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
        else
            frameIterator.reset();
        return frameIterator;
    }
    
    /**
     * A single line of the sequence together with its line effects.
     */
    private static final class Line
    {
        // Line effects
        boolean flashing;
        int on;
        int off;
        int graphicID;
        boolean animated;
        int cycleTime;
        
        int drawDelay;
        
        // A line object knows its own vertical position and height to allow
        // it to draw its own graphics and know when to update.
        int y;
        int height;
        
        Rectangle[][] characterCells;
        
        public Line(String line, int drawDelay, Rectangle[][] cells)
        {
            this.drawDelay = drawDelay;
            this.characterCells = cells;
            cycleTime = 0;
            
            int pos;
            if ((pos = line.indexOf(12)) != -1) {
                try {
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
            
            if ((pos = line.indexOf(11)) != -1) {
                try {
                    graphicID = Integer.parseInt(line.substring(pos + 1, pos + 3));
                    
                    switch (graphicID) {
                        case 0:
                        case 1:
                            animated = false;
                            break;
                        case 2:
                        case 3:
                            animated = true;
                            cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            break;
                        case 4:
                        case 5:
                            animated = true;
                            cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            break;
                        default:
                            animated = false;
                            break;
                    }
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                }
            } else {
                graphicID = -1;
                animated = false;
            }
            
        }
        
        /**
         * Calculate the time until this line needs to be re-drawn. Note that,
         * while an animated line can change every frame, we do not actually
         * want to re-draw every single frame as this would bloat up memory
         * unnecessarily. So, instead, animated lines return their animation
         * interval (the amount of time between frames of animation).
         * 
         * @param boardWidth The width of the board. Some animations may depend
         *                   on this information.
         * @param time       The time to calculate the next frame at.
         * @return The time, in milliseconds, until the next redraw.
         */
        public int getTimeUntilNextFrame(int boardWidth, int time)
        {
            int next = 0;
            if (flashing) {
                int period = on + off;
                int t = time % period;
                if (t < off)
                    next = off - t;
                else
                    next = period - t;
            }
            
            if (animated) {
                int n;
                int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                int t = time % period;
                
                if (t < ANIMATION_MOVING_DURATION) {
                    if (graphicID == 4 || graphicID == 5) {
                        // For animations 4 and 5, the next frame is when the
                        // next chevron is displayed.
                        int max_chevron_count = boardWidth / ((height >> 1) + (height >> 1));
                        int per_frame_time = ANIMATION_MOVING_DURATION / max_chevron_count;
                        n = per_frame_time - (t % per_frame_time);
                    }
                    else {
                        // For animations 2 and 3, the next frame is when the
                        // arrow is drawn with the next interpolation.
                        int per_frame_time = drawDelay;
                        n = per_frame_time - (t % per_frame_time);
                    }
                }
                else {
                    // Wait the rest of the last frame time so we can move on to
                    // the next play cycle.
                    n = period - t;
                }
                
                if (next > 0)
                    next = Math.min(next, n);
                else
                    next = n;
            }
            
            return next;
        }
        
        public void clear(PictureElement[][] buffer)
        {
            int y_stop = y + height;
            for (int i = y; i < y_stop; i++) {
                PictureElement[] row = buffer[i];
                for (int j = 0; j < row.length; j++)
                    row[j] = GrayscalePictureElement.BLACK;
            }
        }
        
        public void draw(PictureElement[][] buffer, int time)
        {
            try {
                int buffer_width = buffer[0].length;
                
                boolean draw = true;
                
                if (flashing) {
                    int period = on + off;
                    int t = time % period;
                    if (t < off)
                        draw = false;
                }
                
                if (draw) {
                    if (animated) {
                        
                        clear(buffer);
                        
                        switch (graphicID) {
                        
                            case 2:
                            case 3: {
                                int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                                int t = time % period;
                                if (t < ANIMATION_MOVING_DURATION) {
                                    int count = ANIMATION_MOVING_DURATION / drawDelay;
                                    int frame = t / drawDelay;
                                    drawArrow(buffer, graphicID == 3, y, 0, (frame * buffer_width) / count, height, characterCells);
                                }
                                else {
                                    drawArrow(buffer, graphicID == 3, y, 0, buffer_width, height, characterCells);
                                }
                                break;
                            }
                            
                            case 4:
                            case 5: {
                                int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                                int t = time % period;
                                int max_chevron_count = buffer_width / ((height >> 1) + (height >> 1));
                                if (t < ANIMATION_MOVING_DURATION) {
                                    drawChevrons(buffer, graphicID == 5, y, 0, height, ((max_chevron_count * t) / ANIMATION_MOVING_DURATION), height >> 1, characterCells);
                                }
                                else {
                                    drawChevrons(buffer, graphicID == 5, y, 0, height, max_chevron_count, height >> 1, characterCells);
                                }
                                break;
                            }
                        }
                        
                    }
                }
                else {
                    int y_stop = y + height;
                    for (int i = y; i < y_stop; i++) {
                        PictureElement[] row = buffer[i];
                        for (int j = 0; j < row.length; j++)
                            row[j] = GrayscalePictureElement.BLACK;
                    }
                }
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }
    }
    
    /**
     * This method does the work of drawing chevrons for animation 4 and 5.
     * 
     * @param buffer  The buffer.
     * @param right   If we draw to the right or not.
     * @param y       The top of the line.
     * @param x_offset The x offset to start from.
     * @param height  The height of the line to draw in.
     * @param count   The number of chevrons to draw.
     * @param thickness The horizontal thickness of each chevron. This does not
     *                include the padding between them.
     * @param characterCells The optional list of character cells.
     */
    private static void drawChevrons(PictureElement[][] buffer, boolean right, int y, int x_offset,
            int height, int count, int thickness, Rectangle[][] characterCells)
    {
        int board_width = buffer[0].length;
        if (right) {
            for (int i = 0; i < count; i++)
                drawChevron(buffer, right, y, x_offset + i * 2 * thickness, height, thickness, characterCells);
        }
        else {
            for (int i = 0; i < count; i++)
                drawChevron(buffer, right, y, board_width - (x_offset + i * 2 * thickness) - thickness - (height >> 1), height, thickness, characterCells);
        }
    }
    
    /**
     * This method draws a single chevron, pointing either left or right.
     * 
     * @param buffer     The PictureElement buffer.
     * @param right      Whether we draw to the right or not.
     * @param y          The top of the line to draw in.
     * @param x_offset   The x offset to begin drawing at.
     * @param height     The height of the line to draw in.
     * @param thickness  The horizontal thickness of the chevron.
     * @param cells      The optional list of character cells.
     */
    private static void drawChevron(PictureElement[][] buffer, boolean right, int y, int x_offset,
            int height, int thickness, Rectangle[][] cells)
    {
        final boolean cc = cells != null && cells.length > 0 && cells[0].length > 0;
        if (cc)
            thickness = Math.min(thickness, 2);
        
        // An even height is reduced by one so that the chevron's height is
        // always odd.
        int draw_height = (height & 1) == 1 ? height : height - 1;
        
        int half_height = draw_height >> 1;
        
        for (int i = 0; i < draw_height; i++) {
            PictureElement[] line = buffer[y + (height - draw_height) + i];
            
            int x_start;
            int x_stop;
            
            if (right) {
                x_start = x_offset + (i < half_height ? i : draw_height - i - 1);
                if (cc)
                    ++x_start;
                
                x_stop = x_start + thickness;
            }
            else {
                // Left pointing chevron requires an offset based on half the draw height.
                x_start = x_offset + Math.abs(i - half_height);
                if (cc)
                    ++x_start;
                
                x_stop = x_start + thickness;
            }
            
            // We don't want to extend further than the board width. This
            // shouldn't happen for right chevrons, but it could for left chevrons
            // when the board isn't exactly right.
            x_stop = Math.min(x_stop, buffer[0].length);
            
            for (int j = x_start; j < x_stop; j++)
                line[j] = GrayscalePictureElement.WHITE;
        }
    }
    
    /**
     * Draws an arrow pointing left or right.
     * 
     * @param buffer  The PictureElement buffer.
     * @param right   Whether this arrow faces right or not.
     * @param y       The top of the line to draw the arrow in.
     * @param x_offset The x offset to begin drawing at.
     * @param boardWidth The width of the board to draw the arrow to. Note that
     *                that the x_offset gets subtracted from this value.
     * @param arrowHeadHeight The height of the arrow head. An even value is
     *                reduced by one.
     * @param cells   The optional list of character cells.
     */
    private static void drawArrow(PictureElement[][] buffer, boolean right, int y,
            int x_offset, int boardWidth, int arrowHeadHeight, Rectangle[][] cells)
    {
        if ((arrowHeadHeight & 1) == 0)
            arrowHeadHeight = Math.max(1, arrowHeadHeight - 1);
        
        final boolean cc = cells != null && cells.length > 0 && cells[0].length > 0;
        
        final int buffer_width = buffer[0].length;
        final int half_height = arrowHeadHeight >> 1;
        final int head_width = cc ? cells[0][0].width : Math.min(arrowHeadHeight, buffer_width/3);
        
        // Body height is one third the head height rounded up and subtracting
        // one if an even number.
        int body_height = (arrowHeadHeight + 2) / 3;
        if ((body_height & 1) == 0)
            body_height = Math.max(1, body_height - 1);
        final int body_offset = (arrowHeadHeight - body_height) >> 1;
        
        final int x_start = right ? x_offset : Math.min(buffer_width, buffer_width - x_offset - boardWidth + head_width);
        int x_stop = right ? Math.max(0, x_offset + boardWidth - head_width) : buffer_width - x_offset;
        
        // On character cell boards, end the body just before the next cell.
        if (cc && right) {
            for (Rectangle r : cells[0]) {
                if (r.x - 1 >= x_stop) {
                    x_stop = r.x - 1;
                    break;
                }
            }
        }
        
        // draw the arrow body.
        final int body_stop = y + body_offset + body_height;
        for (int i = y + body_offset; i < body_stop; i++) {
            PictureElement[] row = buffer[i];
            for (int j = x_start; j < x_stop; j++) {
                row[j] = GrayscalePictureElement.WHITE;
            }
        }
        
        if (right) {
            int head_start_y = y;
            int head_start_x = x_stop;
            
            if (cc) {
                for (Rectangle r : cells[0]) {
                    if (r.x >= head_start_x) {
                        head_start_x = r.x;
                        break;
                    }
                }
            }
            
            for (int i = 0; i < arrowHeadHeight; i++) {
                PictureElement[] row = buffer[head_start_y + i];
                int head_stop_x = head_start_x + head_width - ((head_width - 1) * Math.abs(i - half_height)) / half_height;
                for (int j = head_start_x; j < head_stop_x; j++) {
                    row[j] = GrayscalePictureElement.WHITE;
                }
            }
        }
        else {
            int head_start_y = y;
            int head_stop_x = x_start;
            
            if (cc) {
                for (Rectangle r : cells[0]) {
                    if ((r.x + r.width) >= head_stop_x) {
                        head_stop_x = r.x + r.width;
                        break;
                    }
                }
            }
            
            // The head_x_offset represents where the head starts on the completed
            // line. It is the (0, y) of the arrow head.
            int head_x_offset = Math.max(0, x_offset + head_stop_x - head_width);
            for (int i = 0; i < arrowHeadHeight; i++) {
                PictureElement[] row = buffer[head_start_y + i];
                int head_start_x = head_x_offset + ((head_width - 1) * Math.abs(i - half_height)) / half_height;
                for (int j = head_start_x; j < head_stop_x; j++) {
                    row[j] = GrayscalePictureElement.WHITE;
                }
            }
        }
    }
    
    @Override
    public void dispose()
    {
        frameIterator = null;
    }
    
    @Override
    public void invalidateDisplayCaches()
    {
        frameIterator = null;
    }
    
    /**
     * The frame iterator for an SfmSequence. It is a bit more involved than most
     * frame iterators because it provides a separate frame for changing line
     * effects.
     */
    @NotSaved
    private final class FrameIterator implements Iterator<DisplayFrame>
    {
        
        int frameIndex = 0;
        
        // This is the final array of frames that we return.
        DisplayFrame frames[];
        
        // The rendered lines of the sequence. This storage is required because
        // we are going to re-draw lines whose time has come up. This can be the
        // result of a simple flashing animation, or something more complicated,
        // like the animated arrows.
        Line lines[];
        
        // This is the original, non-blended, unscrolled rendering.
        DisplayFrame baseFrame;
        
        // The following static arrays are to keep track of the positions of
        // various properties of the lines of the sequence.
        int linePositions[];     // The line positions.
        int lineHeights[];       // The line heights.
        int width;               // The board width.
        int height;              // The board height.
        
        // Reference to the static graphics of the image. This is only used
        // when re-drawing lines.
        PictureElement[][] staticPixels;
        
        // The generated frames use the following arrays for time.
        int frameTimes[];
        int frameDurations[];
        
        // The optional cell positions for character cell based boards.
        Rectangle[][] characterCells;
        
        FrameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer,
                DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
        {
            this.width = width;
            this.height = height;
            
            // Used to count the lines.
            String[] line_texts = splitIntoLines(text);
            final int line_count = line_texts.length;
            
            characterCells = env.getCharacterCells();
            
            lines = new Line[line_count];
            for (int i = 0; i < line_count; i++)
                lines[i] = new Line(line_texts[i], drawDelay, characterCells);
            
            displayBuffer.clearBuffer();
            DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(text);
            DisplayFontCharacter[][] chars = new DisplayFontCharacter[line_count][];
            
    		boolean success;
    		if (characterCells != null && characterCells.length != 0 && characterCells[0].length != 0) {
    			success = displayBuffer.drawFormattedText(lineCount, text, characterCells, chars, li);
    		}
    		else {
    			success = displayBuffer.drawFormattedText(lineCount, text, chars, li);
    		}
    		
    		if (success) {
    			
                lineHeights = li.lineHeights;
                
        		linePositions = new int[line_count];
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
                
                // Draw the unchanging arrows into the base render.
                for (int i = 0; i < line_count; i++) {
                    Line line = lines[i];
                    
                    if (line.graphicID == 0) {
                        line.clear(buffer);
                        drawArrow(buffer, false, linePositions[i], 0, width, lineHeights[i], characterCells);
                    }
                    
                    if (line.graphicID == 1) {
                        line.clear(buffer);
                        drawArrow(buffer, true, linePositions[i], 0, width, lineHeights[i], characterCells);
                    }
                    
                }
                
                // The total number of frames is calculated (not the most efficient thing,
                // but does it matter?).
                int total_cycle_time = lines[0].cycleTime;
                for (int i = 1; i < line_count; i++) {
                    int ct = lines[i].cycleTime;
                    if (ct != 0) {
                        if (total_cycle_time == 0)
                            total_cycle_time = ct;
                        else
                            total_cycle_time = Utilities.lcm(total_cycle_time, lines[i].cycleTime);
                    }
                }
                
                int time = 0;
                int frame_count = 1;
                int[] nexts = new int[line_count];
                while (time < total_cycle_time) {
                    
                    for (int i = 0; i < line_count; i++)
                        nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
                    
                    int min = Integer.MAX_VALUE;
                    for (int n : nexts)
                        min = n > 0 ? Math.min(min, n) : min;
                    
                    time += min;
                    
                    // The end of the cycle is not a frame of its own; the
                    // first frame is already counted.
                    if (time < total_cycle_time)
                        frame_count++;
                }
                
                // frame_count already includes the first (zero time) frame.
                frames = new DisplayFrame[frame_count];
                frameTimes = new int[frame_count];
                frameDurations = new int[frame_count];
                
                // Now actually fill in the displayTime and frame time records.
                time = 0;
                int frame_index = 0;
                while (time < total_cycle_time) {
                    for (int i = 0; i < line_count; i++)
                        nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
                    
                    int min = Integer.MAX_VALUE;
                    for (int n : nexts)
                        min = n > 0 ? Math.min(min, n) : min;
                    
                    frameTimes[frame_index] = time; 
                    frameDurations[frame_index] = min;
                    
                    time += min;
                    frame_index++;
                }
                
                if (total_cycle_time == 0) {
                    frameDurations[0] = displayTime;
                }
                
                baseFrame = new DisplayFrame(buffer, true);
                staticPixels = baseFrame.getPixels();
            }
            else {
                frames = new DisplayFrame[1];
                frameTimes = new int[]{ displayTime };
                frameDurations = new int[]{ displayTime };
                
                // Draw the image
                displayBuffer.clearBuffer();
                baseFrame = new DisplayFrame(displayBuffer.getBuffer(), true);
                staticPixels = baseFrame.getPixels();
            }
        }
        
        public void reset()
        {
            frameIndex = 0;
        }
        
        @Override
        public boolean hasNext()
        {
            return frameIndex < frames.length;
        }
        
        @Override
        public DisplayFrame next()
        {
            // If the frame hasn't been generated yet, generate it.
            if (frames[frameIndex] == null) {
                
                final int line_count = lines.length;
                
                PictureElement buf[][] = new PictureElement[height][width];
                
                // Copy the static elements in to the new frame.
                for (int i = 0; i < height; i++) {
                    PictureElement[] src = staticPixels[i];
                    PictureElement[] dst = buf[i];
                    for (int j = 0; j < width; j++)
                        dst[j] = src[j];
                }
                
                // Draw all animated lines into the frame.
                for (int i = 0; i < line_count; i++) {
                    Line line = lines[i];
                    line.draw(buf, frameTimes[frameIndex]);
                }
                
                frames[frameIndex] = new DisplayFrame(buf, false);
                
                // Only the first and last frames stay cached; the others are
                // disposed after caching and re-generated when needed.
                if (frameIndex != 0 && frameIndex != frames.length - 1)
                    frames[frameIndex].disposeAfterCache = true;
            }
            
            frames[frameIndex].setDisplayTime(frameDurations[frameIndex]);
            
            return frames[frameIndex++];
        }
        
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Sfm2String))
            return false;
        Sfm2String s = (Sfm2String) o;
        return lineCount == s.lineCount && text.equals(s.text);
    }
    
    @Override
    public int hashCode()
    {
        return lineCount ^ text.hashCode();
    }
    
    public static void main(String[] args)
    {
        InformationDaemon.readConfigurationVariablesForTesting();
        Sfm2String st = new Sfm2String(1, "");
        Message m = new Message(st);
        LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
        JFrame f = new JFrame("Test");
        BufferJPanel p = new BufferJPanel(48, 27);
        f.getContentPane().add(p);
        SequenceRenderer r = new SequenceRenderer(p, fm, 20, st, new SpecialEffects(), false);
        f.pack();
        f.setVisible(true);
        r.setSequence(m);
        r.start();
        r.setRender(true);
    }
    
    @Override
    public String getRemoteHostName()
    {
        return "localhost";
    }
    
    @Override
    public DirectConnectionManager getConnectionManager()
    {
        return null;
    }
    
    @Override
    public boolean useLocalServer()
    {
        return true;
    }
    
    @Override
    public LocalSourceProvider getLocalSourceProvider()
    {
        return null;
    }
    
    @Override
    public boolean useSharedConnection()
    {
        return false;
    }
    
    @Override
    public void addListener(EventsPacketHandler h)
    {
    }
    
    @Override
    public void removeListener(EventsPacketHandler h)
    {
    }
    
    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument)
    {
    }
    
    @Override
    public void unsubscribeToDataSource(String sourceID, String argument)
    {
    }
    
    @Override
    public String getConfiguration(String id)
    {
        return InformationDaemon.getConfiguration(id);
    }
    
    @Override
    public boolean canDoLineEffects()
    {
        return true;
    }

    @Override
    public LibrarianProtocol getLibrarian()
    {
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}
    
    @Override
       public void doneWithLibrarian(LibrarianProtocol lp)
       {
           if(lp instanceof LocalLibrarianProtocol) {
           	DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
           }
           else {
           	Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
           }
       }
    
    @Override
    public String getMessageBoardType()
    {
        return "fullmatrix";
    }
    
    private static final int ANIMATION_MOVING_DURATION = 1300;
    private static final int ANIMATION_LAST_FRAME_DURATION = 800;
    
    private static final String FLASH_STRING = "\f32";
    
    @Override
    public Rectangle[][] getCharacterCells()
    {
        return (Rectangle[][]) null;
    }
}
