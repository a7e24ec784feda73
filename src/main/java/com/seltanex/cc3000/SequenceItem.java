package com.seltanex.cc3000;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

import javax.swing.JComponent;

/**
 * One entry in a sequence being built; subclasses render a preview into the shared panel and
 * convert themselves to a Sequence.
 */
public abstract class SequenceItem
{
	public String font;
	public String fontName;
	public ComboBoxDataString transition;
	public int displayTime;
	public BoardDisplayPanel panel;
	protected DisplayFontManager fontManager;
	protected MediaFetcher mediaFetcher;
	public Annotation[] annotations = Annotation.NULL_ARRAY;
	public LineEffects lineEffects = LineEffects.NO_LINE_EFFECTS;


	public SequenceItem(MediaFetcher fetcher, BoardDisplayPanel panel, DisplayFontManager fontManager) {
		transition = new ComboBoxDataString(TR.get("No Transition"), 0);
		// Default display time of 2000, in the same units as the time passed to the other
		// constructor.
		displayTime = 2000;
		this.mediaFetcher = fetcher;
		this.panel = panel;
		this.fontManager = fontManager;
	}

	/**
	 * Unlike the first constructor, lineEffects keeps its default and annotations may be set to
	 * null by the caller.
	 */
	public SequenceItem(MediaFetcher fetcher, int time, ComboBoxDataString transition, Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager fontManager) {
		mediaFetcher = fetcher;
		displayTime = time;
		this.transition = transition;
		this.panel = panel;
		this.annotations = annotations;
		this.fontManager = fontManager;
	}

	// Starts editing this item. Returns false if the item cannot be edited this way.
	public boolean edit(JComponent footprint)
	{
		return false;
	}
	/**
	 * Default accepts any text; subclasses that validate return false to reject it.
	 */
	public boolean handleText(String newText) {return true;};

	// Tells the component to update itself for display when selected.
	public abstract void selectItem();

	// Returns the completed Sequence component for this SequenceItem.
	public abstract Sequence toSequenceComponent();


	public void changedFont()
	{
		// By default, do nothing.
	}


	/**
	 * Default contributes no extra time.
	 */
	public int getTimeIncrement()
	{
		return 0;
	}
}
