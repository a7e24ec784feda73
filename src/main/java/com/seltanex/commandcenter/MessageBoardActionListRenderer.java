/*
 * Paints each MessageBoardAction in a JList as a black cell holding the action's text and a
 * progress bar. While units are pending it animates cycling blue stripes, and once every unit has
 * succeeded it fades the cell out. The JList calls getListCellRendererComponent to load one
 * action, then sizes and paints this single shared component, so the fields always hold the last
 * cell passed in. The action's guiProgressColorIndex carries the animation state between paints:
 * it counts 0 to 18 while work is pending, then runs from -1 downward in steps of 3 after success,
 * until the cell removes itself from the DefaultListModel.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MessageBoardActionListRenderer extends JComponent implements ListCellRenderer<MessageBoardAction>
{
    private static final long serialVersionUID = 1L;

    /**
     * Arguments of the latest getListCellRendererComponent call; index is also the model position
     * that is removed when the fade ends.
     */
    MessageBoardAction action;
    JList<? extends MessageBoardAction> list;
    int index;
    boolean isSelected;
    boolean cellHasFocus;
    
    public Component getListCellRendererComponent(JList<? extends MessageBoardAction> list, MessageBoardAction value, int index, boolean isSelected, boolean cellHasFocus)
    {
        this.list = list;
        this.action = value;
        this.index = index;
        this.isSelected = isSelected;
        this.cellHasFocus = cellHasFocus;
        
        // Rebuilt on every call so the gray ramp rises then falls and cycles smoothly: with 19
        // colors halfway is 9, entries 0 to 8 get 0 to 80, and the second loop overwrites entry 9
        // with 80 and ends with 8 at entry 18.
        unfinishedColors = new Color[colors.length];
        int halfway = unfinishedColors.length/2;
        
        for (int i = 0; i <= halfway; i++)
        {
            unfinishedColors[i] = new Color(i * 10, i * 10, i * 10);
        }
        for (int i = halfway ; i < unfinishedColors.length; i++)
        {
            unfinishedColors[i] = new Color((unfinishedColors.length - i) * 8, (unfinishedColors.length - i) * 8, (unfinishedColors.length - i) * 8);
        }
        
        return this;
    }
    
    public Dimension getPreferredSize()
    {
        // Normal height is 36 pixels; once the fade passes -220 the cell shrinks one pixel per
        // step, e.g. index -250 gives 36 - 30 = 6 and -256 gives 0, so the row collapses before it
        // is removed.
        if(action.guiProgressColorIndex > -220)
            return new Dimension(50, 4 + 2 + 16 + 9 + 2 + 3);
        else
            return new Dimension(50, 4 + 2 + 16 + 9 + 2 + 3 + (action.guiProgressColorIndex + 220));
    }
    
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        FontMetrics fm = g2.getFontMetrics();
        
        int width = getWidth();
        int height = getHeight();

        // Gather info about what state this message is in
        boolean success = action.success();

        if (success)
        {
        	// A non-negative index means the pending animation was still running, so success
        	// starts the fade at -1 instead of decrementing a stripe offset.
        	if (action.guiProgressColorIndex >= 0)
        	{
        		action.guiProgressColorIndex = -1;
        	}
        	else
        	{
            	action.guiProgressColorIndex -= 3;
        	}
        	
        	// Clamping keeps the alpha 256 + index at 0 rather than negative, which the Color
        	// constructor would reject, before the cell removes its own entry from the model.
        	if (action.guiProgressColorIndex < -256)
        	{
        	    action.guiProgressColorIndex = -256;
	            ((DefaultListModel)list.getModel()).remove(index);
	        }
        }

        Color white = success ? new Color(208, 208, 208, 256 + action.guiProgressColorIndex ) : Color.WHITE;
        
        // draw a black background
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, width, height);
        
        g2.setColor(Color.GRAY);
        if (index == 0)
        	g2.drawLine(0, 0, width, 0);
        g2.drawLine(0, height - 1, width, height - 1);
        
        // draw the message text
        String text = action.toString();
        int y = 4 + fm.getAscent();

        g2.setColor(white);
        g2.drawString(text, 2, y);
        y += fm.getDescent() + 2;


        
        // draw the progress bar
        g2.setColor(white);
        g2.drawRect(2, y, width - 4, 10);
    	y++;
        
        if(action.processingIsDone()){
            int succeeded = action.succeeded.size();
            int failed = action.failed.size();
            int total = succeeded + failed;

            if (failed == 0)
            {
                // the fade (negative index) starts only once success was seen above; a unit that
                // finished since then still counts its progress steps (0 and up) in the index
                g2.setColor(new Color(0, 255, 0, success ? 256 + action.guiProgressColorIndex : 255));
                g2.fillRect(3, y, width - 6, 9);
            }
            else
            {
                // Splits the inner width by success ratio: 3 succeeded and 1 failed in a 106-pixel
                // cell gives sw = 3 * 100 / 4 = 75 pixels of green, then red from x = 78.
                int sw = ((succeeded) * (width-6))/total;
       			g2.setColor(Color.GREEN);
                g2.fillRect(3, y, sw, 9);
                
                g2.setColor(Color.RED);
                g2.fillRect(3+sw, y, (width-sw)-5, 9);
            }
            
        }else{
            // fill in a range of colored squares across the progress bar to indicate waiting/animate when in progress
            
            // finished
            int done = action.succeeded.size() + action.failed.size();
            int total = done + action.units.size() + action.processing.size();

            // At least 3 pixels of the done colors show even when nothing has finished; total is
            // above zero here because units or processing is non-empty.
            int cw = Math.max(3, (done * (width-6)) / total);

            int colorIndex = action.guiProgressColorIndex;

            // Each of the 9 rows offsets the palette by its row number plus the stored index,
            // giving diagonal stripes that shift one color per paint.
            for (int i = 0; i < 9; i++)
            {
                g.setColor(colors[(i + colorIndex) % colors.length]);
                g.fillRect(3, y + i, cw, 1);

                g.setColor(unfinishedColors[(i + colorIndex) % colors.length]);
                g.fillRect(cw, y + i, width-6, 1);
            }

            // Advancing modulo the palette length keeps the index within 0 to 18 while work is
            // pending, so it stays out of the negative fade range.
            action.guiProgressColorIndex = (colorIndex + 1) % colors.length;
            
        }
    }
    
    // variables used to draw the "working" animation
    Color[] colors = 
        {
            new Color(0, 0, 96),  
            new Color(0, 0, 112),
            new Color(0, 0, 128),
            new Color(0, 0, 144),  
            new Color(0, 0, 160),
            new Color(0, 0, 176),
            new Color(0, 0, 192),
            new Color(0, 0, 208),
            new Color(0, 0, 224),
            new Color(0, 0, 240),
            new Color(0, 0, 224),
            new Color(0, 0, 208),
            new Color(0, 0, 192),
            new Color(0, 0, 176),
            new Color(0, 0, 160),
            new Color(0, 0, 144),
            new Color(0, 0, 128),
            new Color(0, 0, 112),
            new Color(0, 0, 96),
        };
    /**
     * Gray counterpart of colors for the unfinished part of the bar; it has the same length so
     * both share one index, and it is null until the first getListCellRendererComponent call.
     */
    Color[] unfinishedColors;
}
