/*
 * A checked exception that carries an integer position, set when it is constructed and kept in a
 * public field.
 */
package com.seltanex.render;

public class TextDoesntFitException extends Exception {

	private static final long serialVersionUID = 1L;

	public int position;

	public TextDoesntFitException(int pos) {
		position = pos;
	}
}
