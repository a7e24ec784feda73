/*
 * Holds one Image and previews it by drawing the first frame the image produces for the board's
 * size and this item's display time. The same preview is rebuilt when the edit callback delivers a
 * new image from mediaFetcher.getImage. toSequenceComponent wraps the current image in a Message
 * titled "Image" with the item's display time.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.MediaFetcher;

import java.util.Iterator;

import javax.swing.JComponent;

public class SequenceItemImage extends SequenceItem
{
    public SequenceItemImage(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations,
                             BoardDisplayPanel panel, DisplayFontManager font_manager, Image image)
    {
        super(mediaFetcher, displayTime, transition, annotations, panel, font_manager);
        this.image = image;
        // Only the first frame of this iterator is used, so the preview is a still of the image's
        // opening frame; null and 20 are passed through unchanged.
        Iterator i = image.frameIterator(panel.boardWidth(), panel.boardHeight(), displayTime,
                                         new DisplayBuffer(panel, font_manager), font_manager, null, 20);
        // The raw Iterator requires this cast; 255 is passed to draw as given.
        panel.draw((DisplayFrame)i.next(), 255);
    }

    /**
     * Nothing to do on selection, because the preview was already drawn when the item was built or
     * edited.
     */
    public void selectItem()
    {
    }
    
    /**
     * Image items take no typed text, so any text is accepted and ignored.
     */
    public boolean handleText(String text)
    {
        return true;
    }
    
    public boolean edit(JComponent component)
    {
        // Passes the current image so the fetcher can start from it; the result arrives later in
        // handleImage.
        mediaFetcher.getImage("", new EditHandler(component), image);
        return true;
    }
    
    class EditHandler implements ImageRequester
    {
        JComponent component;
        
        public EditHandler(JComponent component)
        {
            this.component = component;
        }

        public void handleImage(Image image)
        {
            // A null image means no choice was made, so the current image and its preview stay as
            // they are.
            if (image != null) {
                SequenceItemImage.this.image = image;
                SequenceItemImage.this.image = image;
                // Repeats the constructor's preview steps using the fontManager field, then
                // repaints the component so the new frame appears.
                Iterator i = image.frameIterator(panel.boardWidth(), panel.boardHeight(), displayTime, 
                        new DisplayBuffer(panel, fontManager), fontManager, null, 20);
                panel.draw((DisplayFrame)i.next(), 255);
                component.repaint();
            }
        }
    }
    
    public Sequence toSequenceComponent()
    {
        return new Message(image, "Image", displayTime);
    }
    
    /**
     * Set by the constructor and replaced only by a non-null image from the edit callback.
     */
    private Image image;
}
