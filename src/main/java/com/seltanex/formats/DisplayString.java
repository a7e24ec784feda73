package com.seltanex.formats;

/**
 * Control characters of the sign (SFM) text format, as DisplayBuffer.drawFormattedText reads it.
 *
 * Codes 1 to 7 select one of the built-in fonts, code 8 is followed by a two-digit length and a
 * name (a named font, or a people count field), and codes 11 and 12 are line effects followed by
 * two digits: 11 a line graphic (its two-digit id), 12 flashing (on and off time digits, each in
 * tenths of a second minus one). ONE_HALF and ONE_FOURTH are the font selectors of the smaller
 * built-in fonts.
 */
public final class DisplayString
{
	private DisplayString() {
	}

	public static final char FORCE_FONT1 = '\u0001';
	public static final char FORCE_FONT2 = '\u0002';
	public static final char FORCE_FONT3 = '\u0003';
	public static final char FORCE_FONT4 = '\u0004';
	public static final char CHANGE_FONT = '\u0005';
	public static final char ONE_HALF = '\u0006';
	public static final char ONE_FOURTH = '\u0007';
	public static final char CONTROL_PEOPLE_COUNT = '\b';
	public static final char CONTROL_LINE_EFFECT_GRAPHIC = '\u000b';
	public static final char CONTROL_LINE_EFFECT_FLASH = '\f';
}
