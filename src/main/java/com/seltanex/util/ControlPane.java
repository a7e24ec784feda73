package com.seltanex.util;

import javax.swing.JComponent;

/**
 * A switchable panel in the UI, shown and hidden as the user navigates.
 */
public interface ControlPane
{
	/*
		Indicates this control pane is the one currently being displayed. If requested is true then
		this can be just a request, but if it is false this has to take place now.
	*/
	public void showPane(boolean requested);


	public void hidePane();
	

	public JComponent getJComponent();


	/**
	 * Reapplies text in the current language; the meaning of the boolean result is defined by
	 * implementers.
	 */
	public boolean switchTextLanguage();

	/**
		Allows the ControlPane to deallocate resources.
	*/	
	public void dispose();
}
