package com.seltanex.render;

import com.seltanex.util.IntegerCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces character pairs with their ligatures and Arabic letters with their
 * solitary, initial, middle or final forms.
 */
public class TextFilter
{

	// [ SOURCE] [SOURCE] [DEST]
	static private final int[] ligatures = {
			96,65,192,      96,97,224,		/*   `   */
			180,65,193,     180,97,225,		/*   ´   */
			94,65,194,      94,97,226,		/*   ˆ   */
			126,65,195,     126,97,227,		/*   ˜   */
			180,69,201,     180,101,233,	/*   ´   */
			94,69,202,      94,101,234,		/*   ˆ   */
			180,73,205,     180,105,237,	/*   ´   */
			180,79,211,     180,111,243,	/*   ´   */
			94,79,212,      94,111,244,		/*   ˆ   */
			126,79,213,     126,111,245,	/*   ˜   */
			180,85,218,     180,117,250,	/*   ´   */
			168,85,220,     168,117,252,	/*   ¨   */
			94,73,206,      94,105,238,		/*   ˆ   */
			94,85,219,      94,117,251,		/*   ˆ   */
			126,78,209,     126,110,241,	/*   ˜   */
			1604,0x0622,65269,	/* LAM with ALEF WITH MADDA */
			1604,0x0623,65271,	/* LAM with ALEF WITH HEMZE ABOVE */
	        1604,0x0625,65273,	/* LAM with ALEF WITH HEMZE BELOW */
	        1604,0x0627,65275,	/* LAM with ALEF */
            0,0,0,	/* This should remain after all the other ones */
	};

	/**
	 * Rows of five: the code point, then its solitary, initial, middle and final forms. A zero
	 * means that form does not exist, and that letter gets no entry in the matching map. The
	 * trailing all-zero row is skipped for that reason.
	 */
	static private final int[] mappings = {
		/* char,    solitary,   initial,	middle,     final */
		1570,    65153,   0,         0,          65154,	/* ALEF WITH MADDA */
		1571,    65155,   0,         0,          65156,	/* ALEF WITH HEMZE ABOVE */
		1572,    65157,   0,         0,          65158,	/* WAW WITH HEMZE */
		1573,    65159,   0,         0,          65160,	/* ALEF WITH HEMZE BELOW */
		1574,    65161,   65163,     65164,      65162,	/* HEMZE YE */
		1575,    65165,   0,         0,          65166,	/* ALEF */
		1576,    65167,   65169,     65170,      65168,	/* BE */
		1577,    65171,   0,         0,          65172,	/* TE MARBUTA */
		1578,    65173,   65175,     65176,      65174,	/* TE */
		1579,    65177,   65179,     65180,      65178,	/* TH */
		1580,    65181,   65183,     65184,      65182,	/* JIM */
		1581,    65185,   65187,     65188,      65186,	/* HAH */
		1582,    65189,   65191,     65192,      65190,	/* KHAH */
		1583,    65193,   0,         0,          65194,	/* DAL */
		1584,    65195,   0,         0,          65196,	/* THAL */
		1585,    65197,   0,         0,          65198,	/* RE */
		1586,    65199,   0,         0,          65200,	/* ZE */
		1587,    65201,   65203,     65204,      65202,	/* SIN */
		1588,    65205,   65207,     65208,      65206,	/* SHIN */
		1589,    65209,   65211,     65212,      65210,	/* SAD */
		1590,    65213,   65215,     65216,      65214,	/* DHAD */
		1591,    65217,   65219,     65220,      65218,	/* TAH */
		1592,    65221,   65223,     65224,      65222,	/* DAH */
		1593,    65225,   65227,     65228,      65226,	/* AYN */
		1594,    65229,   65231,     65232,      65230,	/* GAIN */
		1601,    65233,   65235,     65236,      65234,	/* FE */
		1602,    65237,   65239,     65240,      65238,	/* QAF */
		1603,    65241,   65243,     65244,      65242,	/* KAF */
		1604,    65245,   65247,     65248,      65246,	/* LAM */
		1605,    65249,   65251,     65252,      65250,	/* MIM */
		1606,    65253,   65255,     65256,      65254,	/* NOON */
		1607,    65257,   65259,     65260,      65258,	/* HEH */
		1608,    65261,   0,         0,          65262,	/* WAW */
		1609,    65263,   0,         0,          65264,	/* ALEF MAKSURA */
		1610,    65265,   65267,     65268,      65266,	/* YE */
		65269,    0,       0,         0,          65270, /* LAM-ALEF WITH MADDA */
		65271,    0,       0,         0,          65272, /* LAM-ALEF WITH HEMZE ABOVE */
		65273,    0,       0,         0,          65274, /* LAM-ALEF WITH HEMZE BELOW */
		65275,    0,       0,         0,          65276, /* LAM-ALEF */
		1600,     1600,    0,         1600,       0, /* TATWEEL */
		0,0,0,0,0,
	};  // Last row of zeros

	/**
	 * Maps a first code to a map from second code to ligature. A first code with several partners,
	 * such as 1604, shares one inner map.
	 */
	static private final Map<Integer, Map<Integer, Integer>> ligatureMap = new HashMap<Integer, Map<Integer, Integer>> (ligatures.length / 3);
	static private final Map<Integer, Integer> solitaryMap = new HashMap<Integer, Integer> (mappings.length / 5);
	static private final Map<Integer, Integer> initialMap = new HashMap<Integer, Integer> (mappings.length / 5);
	static private final Map<Integer, Integer> middleMap = new HashMap<Integer, Integer> (mappings.length / 5);
	static private final Map<Integer, Integer> finalMap = new HashMap<Integer, Integer> (mappings.length / 5);
	
	/**
	 * Fills the lookup maps once, when the class loads. The ligatures terminator row does get
	 * stored, as 0 followed by 0 giving 0.
	 */
	static
	{
		for (int i=0; i<ligatures.length; i += 3)
		{
			Integer code = IntegerCache.get(ligatures[i]);
			Integer secondCode = IntegerCache.get(ligatures[i+1]);
			Integer ligature = IntegerCache.get(ligatures[i+2]);
			Map<Integer, Integer> map;
			if (ligatureMap.containsKey(code))
			{
				map = ligatureMap.get(code);
			}
			else
			{
				map = new HashMap<Integer, Integer>();
				ligatureMap.put(code, map);
			}
			map.put(secondCode, ligature);
		}
		
		// Only positive entries are stored, so containsKey on a form map also tells whether the
		// letter has that form.
		for (int i=0; i<mappings.length; i+= 5)
		{
			Integer code = IntegerCache.get(mappings[i]);
			if (mappings[i+1] > 0)
				solitaryMap.put(code, IntegerCache.get(mappings[i+1]));
			if (mappings[i+2] > 0)
				initialMap.put(code, IntegerCache.get(mappings[i+2]));
			if (mappings[i+3] > 0)
				middleMap.put(code, IntegerCache.get(mappings[i+3]));
			if (mappings[i+4] > 0)
				finalMap.put(code, IntegerCache.get(mappings[i+4]));
		}
	}

	// Constants
	final static Integer ZERO = IntegerCache.get(0);
	final static Integer WHITESPACE = IntegerCache.get(32);

	// Static array to work in, to avoid constantly creating and destroying arrays
	static Integer[] inputCodes = new Integer [64];
	
	/**
	* Input:   an int array, usually the output of a call to getCodes()
	* Output:  modified int[] of equal length, containing ligatures where needed, and
	*			Arabic solitary, initial, middle and final character versions where needed
	*/
	static public void filter (int[] input)
	{
		filter (input, null);
	}

	/**
	 * Works in place. The output has the same length as the input, and a ligature leaves ZERO
	 * padding at the end. layoutInfo.indices must have at least input.length entries. It receives,
	 * for each source index, the position its glyph ends up at, and both halves of a ligature get
	 * the same position.
	 */
	static public void filter (int[] input, DisplayBuffer.LayoutInformation layoutInfo)
	{
		Integer code;
		Integer ligature;

		// Arrays shorter than two are returned untouched, so no ligature or Arabic shaping is
		// applied to them.
		if (input.length < 2)
			return;

		// Expand our static array if needed; this shouldn't normally happen
		// unless the user sends a huge message with more than 64 characters
		if (inputCodes.length < input.length)
		{
			inputCodes = new Integer[input.length];
		}

		// The buffer is shared static state, so calls must not overlap. Stale values from an
		// earlier, longer call are cleared here.
		Arrays.fill(inputCodes, null);

		Integer nextCode;
		int src = 0;
		int dest = 0;
		// nextCode always holds the code that follows src. This lets a merged pair skip ahead
		// without reading past the array.
		nextCode = IntegerCache.get(input[0]);

		// First we look for ligatures and assign their codepoints in our array.
		// Normal characters are just converted into their Integer objects.

		while (src < input.length - 1)
		{
			code = nextCode;
			nextCode = IntegerCache.get(input[src+1]);
			Map<Integer, Integer> map = ligatureMap.get(code);
			if (map != null)
			{
				ligature = map.get(nextCode);
				if (ligature != null)
				{
					inputCodes[dest] = ligature;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;
					src++;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;
					// When a pair has used up the last input, ZERO stands in as the next code.
					// Otherwise the code after the pair is read ahead.
					if (src >= input.length-1)
						nextCode = ZERO;
					else
						nextCode = IntegerCache.get(input[src+1]);
				}
				else
				{
					inputCodes[dest] = code;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;
				}
			}
			else
			{
				inputCodes[dest] = code;
				if (layoutInfo != null)
					layoutInfo.indices[src] = dest;
			}
			src++;
			dest++;
		}

		// Assign the last character to the array only if we have not used it
		// up in a pair generating a ligature above.

		if (src == input.length-1)
		{
			inputCodes[dest++] = nextCode;
		}

		// Fill up empty spaces with zeroes
		for (int i=dest; i<input.length; i++)
			inputCodes[i] = ZERO;

		// True while the previous character joins onto the current one, which means the current
		// character takes its middle or final form.
		boolean arabicFound = false;

		for (int i=0; i<input.length; i++)
		{
			code = inputCodes[i];
			Integer next;
			if (i+1 != input.length)
				next = inputCodes[i+1];
			else
				next = WHITESPACE;

			// Spaces, 0 and null all end a word. Padding zeros therefore never join onto the
			// letters before them.
			if (isWhitespace(code))
				arabicFound = false;
			else
			{
				boolean nextIsSpace = isWhitespace(next);
				if (arabicFound)
				{
					if (nextIsSpace)
					{
						if (finalMap.containsKey(code))
							inputCodes[i] = finalMap.get(code);
					}
					else
					{
						if (middleMap.containsKey(code))
							inputCodes[i] = middleMap.get(code);
						else if (finalMap.containsKey(code))
						{
							arabicFound = false;
							inputCodes[i] = finalMap.get(code);
						}
					}
				}
				else
				{
					/* either we found no nontrivial character yet, or we are
					* in between Arabic words
					*/
					arabicFound = true; /* assume we have initial, no pb if not */
					if (nextIsSpace)
					{
						if (solitaryMap.containsKey(code))
							inputCodes[i] = solitaryMap.get(code);
					}
					else
					{
						if (initialMap.containsKey(code))
							inputCodes[i] = initialMap.get(code);
						else if (solitaryMap.containsKey(code))
						{
							arabicFound = false;
							inputCodes[i] = solitaryMap.get(code);
						}
					}
				}
				// Letters without initial or middle forms, such as ALEF or DAL, never connect
				// forward. The next letter then starts afresh with its solitary or initial form.
				if (!initialMap.containsKey(code) && !middleMap.containsKey(code))
				{
					/* A letter that does not join to the next one ends the word */
					arabicFound = false;
				}
			} /* end else (not first char or separator) */
		}
		for (int i=0; i<input.length; i++)
		{
			input[i] = inputCodes[i];
		}
	}

	/**
	 * 32 and 0 both count as word breaks.
	 */
	private static final boolean isWhitespace (int code)
	{
		if (code==32 || code==0)
			return true;
		return false;
	}
	
	private static final boolean isWhitespace (Integer code)
	{
		if (code == null)
			return true;
	
		int c = code;
		if (c==32 || c==0)
			return true;
		return false;
	}

}
