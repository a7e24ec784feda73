/*
 * A sequence item for text that may contain tags. The raw text is kept for export, and a preview
 * copy with tag contents removed is drawn into a DisplayBuffer. The constructor and EditHandler
 * both rebuild that copy with transmogrify and redraw it, and selectItem redraws it again. Editing
 * asks the MediaFetcher for a new string, which arrives later through EditHandler. Export makes a
 * DynamicString message when TAG_PATTERN matches the raw text, and a StaticString message
 * otherwise.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import javax.swing.JComponent;

public class SequenceItemDynamicText extends SequenceItem
{
	public String text;
	/**
	 * Preview form of text, with every tag reduced to "<>". It is drawn instead of the raw text.
	 */
	private String displayText;
	private final DisplayBuffer buffer;
	private DataSourcesListModel dataSourcesListModel;
	private final OperatingEnvironment env;

	public SequenceItemDynamicText(MediaFetcher fetcher, OperatingEnvironment env, int time, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, String text) 
	{
		super(fetcher, time, transition, annotations, panel, fontManager);
		this.text = text;
		this.env = env;
		displayText = transmogrify(text);
		buffer = new DisplayBuffer(panel, fontManager);
		buffer.drawAutomaticText(displayText, env.getCharacterCells());
	}

	public void selectItem()
	{
		// Redraw the display text.
		buffer.drawAutomaticText(displayText, env.getCharacterCells());
	}

	public boolean handleText(String text)
	{
		return true;
	}

	public boolean edit(JComponent footprint)
	{
		// The current text is passed as the starting value. The new value is applied only when the
		// fetcher calls the handler, and true is returned right away.
		mediaFetcher.getDynamicString("", new EditHandler(footprint), text);
		return true;
	}

	class EditHandler implements TextRequester {
		JComponent container;

		public EditHandler(JComponent container)
		{
			this.container = container;
		}

		public void handleText(String text) {
			// A null result leaves the text, the preview and the buffer unchanged.
			if (text != null) {
				// Qualified with the outer instance because the parameter named text shadows the
				// field.
				SequenceItemDynamicText.this.text = text;
				displayText = transmogrify(text);
				buffer.drawAutomaticText(displayText, env.getCharacterCells());
				container.repaint();
			}
		}
	}

	public Sequence toSequenceComponent()
	{
		// The test runs on the raw text, not on displayText, whose tags are already emptied.
		if (DynamicString.TAG_PATTERN.matcher(text).find()) {
			return new Message(new DynamicString(text), "", displayTime);
		} else {
			return new Message(new StaticString(text), "", displayTime);
		}
	}

	// Strips the contents of each <tag>, leaving only the empty brackets.
	private String transmogrify(String original)
	{
		// Worked example: "a<b>c" gives "a<>c", and "a<b<c>d" gives "a<>d". An unclosed "a<b" is
		// copied unchanged.
		if (original == null) return null;

		StringBuffer b = new StringBuffer();
		int here = 0;
		int there = 0;
		int stop = original.length();

		while (here < stop) {
			there = original.indexOf('<', here);
			if (there != -1) {
				b.append(original.substring(here, there + 1));
				here = there + 1;
				there = original.indexOf('>', here);
				if (there != -1) {
					// here stops on the '>' so the next pass copies it along with the text that
					// follows.
					here = there; // Skip the tag contents, keeping the ">".
				} else {
					b.append(original.substring(here));
					here = stop;
				}
			} else {
				b.append(original.substring(here));
				here = stop;
			}
		}
		return b.toString();
	}
}
