/*
 * A sequence item for text typed on a board panel, which must be a BoardEditJPanel for
 * changedFont, getHumanReadableText and toSequenceComponent to work. handleText draws candidate
 * text into a DisplayBuffer and keeps it only if it fits. changedFont keeps the per-line flashing
 * and graphics settings sized to the panel's line count. Export reads the panel's text again and,
 * in this order, chooses a DynamicString for tags or underscore placeholders, a StaticString when
 * there is no display font, or a line-based string with or without line effects.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

public class SequenceItemText extends SequenceItem
{
	public String text;
	private final DisplayBuffer buffer;
	private final OperatingEnvironment env;

	public SequenceItemText(MediaFetcher fetcher, OperatingEnvironment env, int displayTime, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager, String text) 
	{
		super(fetcher, displayTime, transition, annotations, panel, fontManager);
		this.text = text;
		this.env = env;
		buffer = new DisplayBuffer(panel, fontManager);
	}

	public void changedFont()
	{
		BoardEditJPanel p = (BoardEditJPanel)panel;
		if (p.getDisplayFont() == null) {
			lineEffects = LineEffects.NO_LINE_EFFECTS;
		} else {
			int new_line_count = p.getLineCount();
			if (new_line_count != lineEffects.lineCount) {
				// Only lines present in both the old and new counts are copied. Taking the max
				// with zero keeps the count from going negative.
				int stop_count = Math.max(0, Math.min(new_line_count, lineEffects.lineCount));
				boolean[] flashing = new boolean[new_line_count];
				int[] graphics = new int[new_line_count];

				for (int i = 0; i < stop_count; i++) {
					flashing[i] = lineEffects.flashing[i];
					graphics[i] = lineEffects.graphics[i];
				}

				for (int i = stop_count; i < new_line_count; i++) {
					flashing[i] = false;
					graphics[i] = -1;
				}

				lineEffects = new LineEffects(flashing, graphics);
			}
		}
	}

	public void selectItem()
	{
		panel.selectPanel(true);
	}

	public boolean handleText(String text)
	{
		if (text != null) {
			// The text is stored only when drawAutomaticText reports success. A null or rejected
			// text returns false and keeps the old text.
			if (buffer.drawAutomaticText(text, env.getCharacterCells())) {
				this.text = text;
				return true;
			}
		}
		return false;
	}

	public String getHumanReadableText() {
		return ((BoardEditJPanel)panel).getHumanReadableText();
	}

	public Sequence toSequenceComponent()
	{
		BoardEditJPanel p = (BoardEditJPanel) panel;
		// The text field is replaced with the panel's current contents, so whatever handleText
		// stored is overwritten here.
		text = p.getText();
		if (DynamicString.TAG_PATTERN.matcher(text).find()) {
			return new Message(new DynamicString(text), "", displayTime);
		} else {
			int i;
			// The triple underscore is tested first. Otherwise "a___b" would match "__" at index 1
			// and become "a<Radar>_b". Only the first occurrence is replaced, so "Temp___now"
			// becomes "Temp<Radar>now".
			if ((i = text.indexOf("___")) >= 0) {
				// Seven extra characters is the length of "<Radar>".
				StringBuffer b = new StringBuffer(text.length() + 7);
				b.append(text.substring(0, i));
				b.append("<");
				b.append("Radar");
				b.append(">");
				b.append(text.substring(i + 3));
				return new Message(new DynamicString(b.toString()), "", displayTime);
			} else if ((i = text.indexOf("__")) >= 0) {
				StringBuffer b = new StringBuffer(text.length() + 7);
				b.append(text.substring(0, i));
				b.append("<");
				b.append("Radar");
				b.append(">");
				b.append(text.substring(i + 2));
				return new Message(new DynamicString(b.toString()), "", displayTime);
			} else {
				if (p.getDisplayFont() == null) {
					return new Message(new StaticString(text), "", displayTime);
				} else {
					// Sfm2String is used only when the effects are not the shared NO_LINE_EFFECTS
					// instance and usesEffects() is true. Otherwise plain line-count formatting is
					// used.
					if (lineEffects != LineEffects.NO_LINE_EFFECTS && lineEffects.usesEffects()) {
						return new Message(Sfm2String.interpolate(text, lineEffects), "", displayTime);
					} else {
						return new Message(new SfmString(p.getLineCount(), text), "", displayTime);
					}
				}
			}
		}
	}
}
