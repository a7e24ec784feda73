/*
 * A sequence item that embeds an existing Sequence and previews it through a renderer checked out
 * of SequenceRendererThreadPool. Editing opens the sequence editor through the MediaFetcher only
 * when useTooltips() is true, and otherwise shows a notice. An accepted edit replaces the sequence
 * and restarts the renderer on it. toSequenceComponent returns the renderer to the pool and yields
 * the current sequence.
 */
package com.seltanex.cc3000;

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
	private Sequence sequence;
	private SequenceRenderer renderer;

	public SequenceItemSequence(MediaFetcher fetcher, BoardDisplayPanel panel, DisplayFontManager fontManager, Sequence sequence, int displayTime, ComboBoxDataString transition, Annotation[] annotations, OperatingEnvironment env)
	{
		super(fetcher, displayTime, transition, annotations, panel, fontManager);

		this.sequence = sequence;
		// May return null, and the renderer is then skipped everywhere.
		renderer = SequenceRendererThreadPool.checkOutThread(this);

		if (renderer != null) {
			renderer.setParameters(panel, fontManager, 10, 0, env, new SpecialEffects());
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

	public boolean edit(JComponent footprint)
	{
		// Both branches return true, so callers treat the edit as handled even when only the
		// notice was shown.
		if (mediaFetcher.useTooltips()) {
			mediaFetcher.getSequence(sequence.getTitle(), new EditHandler(), sequence);
		} else {
			mediaFetcher.showText(TR.get("Editing Library sequences while creating a new sequence in not supported in Control Console. Please edit it directly or use ControlCenter instead."));
		}
		return true;
	}

	class EditHandler implements SequenceRequester {
		public EditHandler()
		{
		}

		/**
		 * A null result keeps the old sequence. True is returned in every case.
		 */
		public boolean handleRequestedSequence(Sequence s) {
			if (s != null) {
				sequence = s;

				if (renderer != null) renderer.setSequence(sequence);
			}

			return true;
		}
	}

	public Sequence toSequenceComponent()
	{
		// The pooled renderer is released before the sequence is handed back.
		SequenceRendererThreadPool.returnThread(this);
		return sequence;
	}
}
