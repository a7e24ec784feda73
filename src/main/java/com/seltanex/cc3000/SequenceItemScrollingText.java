/*
 * A sequence item for a top line, scrolling text, a bottom line and a speed, animated by a
 * renderer checked out of SequenceRendererThreadPool. The constructor builds a ScrollingText
 * message when scroll text exists and hands it to the renderer. An edit replaces the message and
 * the four fields together. toSequenceComponent returns the renderer to the pool and yields the
 * message.
 */
package com.seltanex.cc3000;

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
	/**
	 * Null when the pool had no renderer. Every use is guarded, so the item then simply shows no
	 * animation.
	 */
	private SequenceRenderer renderer;
	/**
	 * Stays null until scroll text is non-null. If that never happens, toSequenceComponent returns
	 * null.
	 */
	Message message;
	public String top;
	public String scroll;
	public String bottom;
	public int pps;

	public SequenceItemScrollingText(MediaFetcher fetcher, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, OperatingEnvironment env, String top, String scroll, String bottom, int pps) 
	{
		super(fetcher, displayTime, transition, annotations, panel, fontManager);
		this.top = top;
		this.scroll = scroll;
		this.bottom = bottom;
		this.pps = pps;
		// A renderer may not be available; the item then shows no animation.
		renderer = SequenceRendererThreadPool.checkOutThread(this);
		if (scroll != null) {
			message = new Message(new ScrollingText(top, scroll, bottom, pps), "", 1);
		}

		if (renderer != null) {
			renderer.setParameters(panel, fontManager, 10, 0, env, new SpecialEffects());

			if (scroll != null) {
				renderer.setSequence(message);
			}
		}
	}

	public boolean edit(JComponent footprint)
	{
		// The current four values seed the editor. The result arrives later through EditHandler.
		mediaFetcher.getScrollingText(new EditHandler(footprint), top, scroll, bottom, pps);
		return true;
	}

	private final class EditHandler implements ScrollingTextRequester {
		JComponent container;

		public EditHandler(JComponent container)
		{
			this.container = container;
		}

		public void handleScrollingText(String top, String scroll, String bottom, int pps) {
			// A null scroll, which is what ScrollingTextDialog's Cancel sends, leaves the message,
			// the renderer and all four fields unchanged.
			if (scroll != null) {
				// The message is rebuilt and sent to the renderer before the fields are updated,
				// so the preview always matches the stored values.
				message = new Message(new ScrollingText(top, scroll, bottom, pps));
				if (renderer != null) {
					renderer.setSequence(message);
				}
				container.repaint();
				SequenceItemScrollingText.this.top = top;
				SequenceItemScrollingText.this.scroll = scroll;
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
		// The renderer checked out under this item is given back to the pool before the message is
		// returned.
		SequenceRendererThreadPool.returnThread(this);
		return message;
	}

	public int getTimeIncrement()
	{
		return 0;
	}

}
