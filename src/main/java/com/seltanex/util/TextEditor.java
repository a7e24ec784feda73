package com.seltanex.util;

/**
 * Some objects provide access to content displayed in the display canvas. Those objects
 * implement this interface to allow the controlling of that displayed content.
 */
public interface TextEditor {

	/**
	 * Returns the current text displayed on the screen.
	 */
	public String getText();

	/**
	 * Sets the current text displayed on the screen.
	 */
	public boolean setText(String text);

	/**
	 * Returns the maximum number of characters that can be displayed on the screen.
	 * This can be used when creating an editor that needs to scroll text when there
	 * is too much to fit on the screen.
	 */
	public int getMaxSize();

	/**
	 * Returns the current position of the caret in the text.
	 */
	public int getCaretPosition();

	/**
	 * Sets the position of the caret in the text. The next insert/delete will
	 * happen at this location.
	 * 
	 * @return true if the position is allowed.
	 */
	public boolean setCaretPosition(int index);

	/**
	 * This moves the caret one line up. Like on a multiline text display. If the text
	 * doesn't have multiple lines, this puts the caret at the end of the text.
	 */
	public void moveCaretUp();

	/**
	 * This moves the caret one line down. Like on a multiline text display. If the text
	 * doesn't have multiple lines, this puts the caret at the end of the text.
	 */
	public void moveCaretDown();

	/**
	 * Inserts a character at the current caret position.
	 * 
	 * @return true if the insertion succeeds.
	 */
	public boolean insertChar(char character);

	/**
	 * Inserts a character at the given caret position. If the index doesn't make
	 * sense (such as negative values or it's too large compared to the length of the
	 * text) or the state of the destination device doesn't allow for the character
	 * to be inserted, this method will return without inserting the character.
	 * 
	 * @return true if the insertion succeeds.
	 */
	public boolean insertChar(char character, int index);

	/**
	 * Removes a single character behind the caret position.
	 */
	public void deleteChar();

	/**
	 * Removes multiple characters behind the caret position.
	 */
	public boolean deleteChar(int length);

}
