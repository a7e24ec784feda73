/*
 * Abstract base for one editable entry of the Sequence Editor, holding the display time,
 * transition, annotations, line effects and the panel, font manager and media fetcher that every
 * subclass uses. Subclasses must supply selectItem and toSequenceComponent; edit, handleText,
 * getTimeIncrement and changedFont are defaults that a subclass may override.
 */
package com.seltanex.commandcenter;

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
 * Represents one item in a sequence. Fully capable of editing one item of the Sequence Editor.
 */
public abstract class SequenceItem
{
    /**
     * Leaves displayTime at 2000 and annotations at Annotation.NULL_ARRAY, and sets the transition
     * to a "No Transition" entry whose data is 0.
     */
    public SequenceItem(MediaFetcher mediaFetcher, BoardDisplayPanel panel, DisplayFontManager font_manager)
    {
        this.mediaFetcher = mediaFetcher;
        this.panel = panel;
        this.fontManager = font_manager;
        this.transition = new ComboBoxDataString(TR.get("No Transition"), 0);
    }

    /**
     * The given annotations array replaces NULL_ARRAY as passed, so a null argument leaves the
     * field null.
     */
    public SequenceItem(MediaFetcher mediaFetcher, int time, ComboBoxDataString transition,
                        Annotation[] annotations, BoardDisplayPanel panel, DisplayFontManager font_manager)
    {
        this.mediaFetcher = mediaFetcher;
        this.displayTime = time;
        this.transition = transition;
        this.panel = panel;
        this.fontManager = font_manager;
        this.annotations = annotations;
    }

    abstract public void selectItem();

    /**
     * Default for items with no editor: returns false and changes nothing.
     */
    public boolean edit(JComponent component)
    {
        return false;
    }

    /**
     * Default accepts any text by returning true without storing it.
     */
    public boolean handleText(String text)
    {
        return true;
    }

    /** Converts this item to a single Sequence component, can also be a compound sequence component. */
    abstract public Sequence toSequenceComponent();

    public String fontName;

    public String font;

    public ComboBoxDataString transition;

    /** The default display length for this item. */
    public int displayTime = 2000;

    public int getTimeIncrement()
    {
        return 0;
    }

    public Annotation[] annotations = Annotation.NULL_ARRAY;
    /**
     * SequenceItemText compares lineEffects by identity with NO_LINE_EFFECTS, so this sentinel
     * instance means "no per-line effects set".
     */
    public LineEffects lineEffects = LineEffects.NO_LINE_EFFECTS;
    public BoardDisplayPanel panel;
    protected DisplayFontManager fontManager;
    protected MediaFetcher mediaFetcher;

    /**
     * No-op hook; SequenceItemText overrides it to resize its per-line effects to the panel's line
     * count.
     */
    public void changedFont()
    {
    }
}
