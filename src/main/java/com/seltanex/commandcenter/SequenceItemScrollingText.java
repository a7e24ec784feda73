/*
 * Holds three lines of text, with the middle one scrolling, plus a pps value, and keeps a
 * ScrollingText Message built from them. The constructor checks out a SequenceRenderer from a
 * shared pool, keyed by this item, configures it for the panel and gives it the message to
 * preview. The edit callback rebuilds the message, updates the preview and stores the new values.
 * toSequenceComponent returns the renderer slot to the pool before handing back the message, so
 * the pool's per-item state depends on that call.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.ScrollingText;
import com.seltanex.formats.Sequence;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRendererThreadPool;

import javax.swing.JComponent;

public class SequenceItemScrollingText extends SequenceItem
{
    public SequenceItemScrollingText(MediaFetcher mediaFetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations,
                                     BoardDisplayPanel panel, DisplayFontManager font_manager,
                                     OperatingEnvironment environment, String top, String center, String bottom, int pps)
    {
        super(mediaFetcher, displayTime, transition, annotations, panel, font_manager);
        this.top = top;
        this.scroll = center;
        this.bottom = bottom;
        this.pps = pps;

        // The renderer can be null when the pool cannot supply one. Then no preview runs, but the
        // message is still built here.
        renderer = SequenceRendererThreadPool.checkOutThread(this);
        if (renderer != null)
        {
            // TODO: Sort out frame rates and need for "miniscule buffers"
            renderer.setParameters(panel, font_manager, 10, 0, environment, new SpecialEffects());
            // With no center text no Message is built, so message stays null and
            // toSequenceComponent returns null.
            if (this.scroll != null) {
                // The message gets 1 as its third argument, not displayTime.
                renderer.setSequence(message = new Message(new ScrollingText(top, center, bottom, pps), "", 1));
            }
        }
        else if (this.scroll != null)
        {
            message = new Message(new ScrollingText(top, center, bottom, pps), "", 1);
        }
    }

    public boolean edit(JComponent component)
    {
        // Current values are passed so the editor opens pre-filled; the result arrives later in
        // handleScrollingText.
        mediaFetcher.getScrollingText(new EditHandler(component), top, scroll, bottom, pps);
        return true;
    }

    private final class EditHandler implements ScrollingTextRequester
    {
        JComponent component;

        public EditHandler(JComponent component)
        {
            this.component = component;
        }

        public void handleScrollingText(String top, String center, String bottom, int pps)
        {
            // A null center line counts as cancel; top and bottom may still be null when center is
            // set.
            if (center != null) {
                // Built with the two-argument Message constructor, not the three-argument form
                // used when the item is built.
                message = new Message(new ScrollingText(top, center, bottom, pps));
                if (renderer != null) {
                    renderer.setSequence(message);
                }
                component.repaint();
                // The fields are stored so that the next edit opens with these values.
                SequenceItemScrollingText.this.top = top;
                scroll = center;
                SequenceItemScrollingText.this.bottom = bottom;
                SequenceItemScrollingText.this.pps = pps;
            }
        }
    }

    public boolean handleText(String text)
    {
        return true;
    }

    public void selectItem()
    {
    }

    public Sequence toSequenceComponent()
    {
        // Gives the renderer checked out under this item back to the pool before returning the
        // message.
        SequenceRendererThreadPool.returnThread(this);
        return this.message;
    }

    public int getTimeIncrement()
    {
        return 0;
    }

    /**
     * Null when the pool had no renderer; in that case no preview is drawn and only message is
     * kept up to date.
     */
    private final SequenceRenderer renderer;
    Message message;
    public String top;
    public String scroll;
    public String bottom;
    public int pps;
}
