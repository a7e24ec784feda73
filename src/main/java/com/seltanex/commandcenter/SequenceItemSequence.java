/*
 * Wraps an existing Sequence as one item, previewing it through a SequenceRenderer checked out
 * from a shared pool under this item. Editing opens the sequence through mediaFetcher.getSequence
 * only when mediaFetcher.useTooltips() is true; otherwise it shows a notice. An accepted edit
 * swaps both the stored sequence and the preview. toSequenceComponent returns the renderer to the
 * pool and yields the current sequence.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;

import javax.swing.JComponent;

public class SequenceItemSequence extends SequenceItem
{
    public SequenceItemSequence(MediaFetcher mediaFetcher, BoardDisplayPanel panel, DisplayFontManager font_manager,
            Sequence sequence, int displayTime, ComboBoxDataString transition, Annotation[] annotations, OperatingEnvironment environment)
    {
        super(mediaFetcher, displayTime, transition, annotations, panel, font_manager);
        this.sequence = sequence;

        // May be null when the pool has no renderer free; the sequence is still stored, only the
        // preview is skipped.
        renderer = SequenceRendererThreadPool.checkOutThread(this);
        if (renderer != null)
        {
            // TODO: Sort out frame rates and need for "miniscule buffers"
            renderer.setParameters(panel, font_manager, 10, 0, environment, new SpecialEffects());
            renderer.setSequence(sequence);
        }
    }
    
    public void selectItem()
    {
    }
    
    public boolean handleText(String text)
    {
        return true;
    }
    
    public boolean edit(JComponent component)
    {
        // useTooltips decides whether editing is offered at all; both paths return true.
        if (mediaFetcher.useTooltips()) {
            // The sequence's own title is passed as the first argument, with the sequence itself
            // as the starting value.
            mediaFetcher.getSequence(sequence.getTitle(), new EditHandler(), sequence);
        } else {
            mediaFetcher.showText(TR.get("Editing Library sequences while creating a new sequence in not supported in Control Console. Please edit it directly or use ControlCenter instead."));
        }
        return true;
    }
    
    class EditHandler implements SequenceRequester
    {
        public boolean handleRequestedSequence(Sequence s)
        {
            // Null means the edit was cancelled; the method returns true in every case.
            if (s == null) {
                return true;
            }
            sequence = s;
            if (renderer != null) {
                renderer.setSequence(s);
            }
            return true;
        }
    }
    
    public Sequence toSequenceComponent()
    {
        // Releases this item's renderer back to the pool before handing over the sequence.
        SequenceRendererThreadPool.returnThread(this);
        return sequence;
    }

    private Sequence sequence;
    private final SequenceRenderer renderer;
}
