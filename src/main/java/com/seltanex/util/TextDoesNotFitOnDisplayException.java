package com.seltanex.util;

/**
 * This exception means that there isn't room on a display for the text we want to
 * put on that display.
 */
public class TextDoesNotFitOnDisplayException extends Exception {
	private static final long	serialVersionUID	= 1L;

	public TextDoesNotFitOnDisplayException() {
	}

	public TextDoesNotFitOnDisplayException(String message) {
		super(message);
	}

}
