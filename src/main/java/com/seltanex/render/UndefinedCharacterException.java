package com.seltanex.render;

/**
 * Thrown when text holds a character the font has no glyph for. The message starts with the
 * position of that character in the text.
 */
public class UndefinedCharacterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UndefinedCharacterException(String message) {
		super(message);
	}
}
