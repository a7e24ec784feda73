package com.seltanex.util;

/**
 * Names of the arrow board patterns, indexed by the pattern number sent to the board (one byte,
 * 0..15). The numbers are the ones the pattern selector sends.
 */
public class ArrowBoardPatterns
{
	public static final String[] PATTERN_NAMES = {
		"No Pattern",                 // 0
		"Flashing Right Arrow",       // 1
		"Sequential Right Arrow",     // 2
		"Sequential Right Chevron",   // 3
		"Flashing Double Arrow",      // 4
		"Four Corner Caution",        // 5
		"Alternating Diamonds",       // 6
		"Bar",                        // 7
		"Sequential Double Arrow",    // 8
		"Sequential Left Chevron",    // 9
		"Sequential Left Arrow",      // 10
		"Flashing Left Arrow",        // 11
		"Off",                        // 12
		"Pattern 13",                 // 13
		"Pattern 14",                 // 14
		"Pattern 15",                 // 15
	};
}
