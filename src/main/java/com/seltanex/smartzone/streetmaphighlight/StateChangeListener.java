package com.seltanex.smartzone.streetmaphighlight;

/**
 * Told by the colour map editors (HighlightColorComponent) about their changes; the speed
 * highlight management panel implements it to keep its maps, names and save button in step.
 */
public interface StateChangeListener {

	/** Something about the source (e.g. its name or colours) changed. */
	public void stateChange(Object source);

	/** Whether no other colour map uses the name yet. */
	public boolean isNameChangeValid(String newName);

	/** The item asks to be deleted. */
	public void remove(Object item);

	/** Recomputes whether there are unsaved changes. */
	public void handleUnsavedChangeStatus();
}
