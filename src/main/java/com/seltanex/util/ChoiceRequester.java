package com.seltanex.util;

/**
 * Callback that receives the answer to a two-way choice (OK or Cancel).
 */
public interface ChoiceRequester {

	public void chosenOK();

	public void chosenCancel();

}
