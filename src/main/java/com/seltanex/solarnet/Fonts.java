/*
 * Keeps a fixed catalogue of sign font family names and per-font MD5 digests, and answers lookups
 * against it. Family lookups scan FONT_FAMILIES by name and use the position found to pick the
 * matching entry in the FONT_MD5s array. Per-font lookups go to a private map filled once in the
 * static initializer. All state is static and set at class load, so nothing needs to be called
 * first.
 */
package com.seltanex.solarnet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

/**
 * This class contains all the info about fonts required by the this version of SolarNet.
 */
public class Fonts
{
	public final static String FONT_FAMILY_US_DOT = "US DOT";
	public final static String FONT_FAMILY_US_DOT_POWER_MISER = "US DOT Power Miser";
	public final static String FONT_FAMILY_US_DOT_3_LINE = "Standard US DOT 3-Line";
	public final static String FONT_FAMILY_INTERNATIONAL = "International";
	public final static String FONT_FAMILY_FRENCH_CANADIAN = "French Canadian";
	public final static String FONT_FAMILY_FRENCH_CANADIAN_MTO = "French Canadian MTO";
	public final static String FONT_FAMILY_MTQ = "";
	public final static String FONT_FAMILY_QUEBEC = "Quebec Road Safety";

	/**
	 * Order matters: getFontFamilyMD5s uses a family's position here as the index into FONT_MD5s,
	 * so reordering or inserting names changes which hash list each family gets.
	 */
	public final static String[] FONT_FAMILIES = { FONT_FAMILY_US_DOT, FONT_FAMILY_US_DOT_POWER_MISER, FONT_FAMILY_US_DOT_3_LINE, FONT_FAMILY_INTERNATIONAL, FONT_FAMILY_FRENCH_CANADIAN, FONT_FAMILY_FRENCH_CANADIAN_MTO, FONT_FAMILY_MTQ, FONT_FAMILY_QUEBEC};
	
	
	// This array contains all of the currently available MD5s for font families, indexed like FONT_FAMILIES.
	private final static byte[][][] FONT_MD5s = {
	};

    // This hashmap contains the names and MD5s of all fonts.
	private final static HashMap<String, byte[]> fontNamesAndMd5s = new HashMap<>();
	/**
	 * Runs once when the class is initialized, before any static method can read the map. The map
	 * is private and is written only in this block, so later calls only read it.
	 */
	static
	{
   	// Keys are matched exactly and case-sensitively by HashMap.get, so getMd5("36pxNimble") finds
   	// this entry while getMd5("36pxnimble") returns null.
   	fontNamesAndMd5s.put( "36pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "35pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "34pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "33pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "32pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "31pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "30pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "29pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "28pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "27pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "26pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "25pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "24pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "23pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "22pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "21pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "20pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "19pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "18pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "17pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "16pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "15pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "14pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "13pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "12pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "11pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "10pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "9pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "8pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "6pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "5pxNimble", new byte[] { } );
   	fontNamesAndMd5s.put( "20pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "11pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxRoadSafety-bold", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxRoadSafety-normal", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxRoadSafety-narrow", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxRoadSafety-condensed", new byte[] { } );
   	fontNamesAndMd5s.put( "7pxRoadSafety-compact", new byte[] { } );
   	fontNamesAndMd5s.put( "5pxRoadSafety", new byte[] { } );

   	fontNamesAndMd5s.put( "13pxArabicBold", new byte[] { } );
   	fontNamesAndMd5s.put( "13pxArabic", new byte[] { } );
   	fontNamesAndMd5s.put( "9pxArabic", new byte[] { } );

   	fontNamesAndMd5s.put( "Canadian_French_MTO", new byte[] { } );
   	fontNamesAndMd5s.put( "8pxCanadian_French-condensed", new byte[] { } );

   	fontNamesAndMd5s.put( "95pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "71pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "60pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "52pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "47pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "39pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "33pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "26pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "12pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "9pxRoadSafety", new byte[] { } );
   	fontNamesAndMd5s.put( "8pxRoadSafety", new byte[] { } );

   	fontNamesAndMd5s.put( "23pxInternational", new byte[] { } );
   	fontNamesAndMd5s.put( "13pxInternationalBold", new byte[] { } );
   	fontNamesAndMd5s.put( "13pxInternational", new byte[] { } );
   	fontNamesAndMd5s.put( "9pxInternational", new byte[] { } );
   	fontNamesAndMd5s.put( "6pxInternational", new byte[] { } );
   	fontNamesAndMd5s.put( "7x5-Quebec-Road-Safety", new byte[] { } );
   	fontNamesAndMd5s.put( "7x5-Quebec-Road-Safety", new byte[] { } );
   	fontNamesAndMd5s.put( "7x5-Quebec-Road-Safety-condensed", new byte[] { } );

   	// Power miser mode fonts.
   	fontNamesAndMd5s.put( "20pxRoadSafety_Power_Miser", new byte[] { } );
   	fontNamesAndMd5s.put( "11pxRoadSafety_Power_Miser", new byte[] { } );
	}

	/** Gets an array of MD5 hashes for each of the fonts for a family (empty when none are listed). */
	public static byte[][] getFontFamilyMD5s(String fontFamily) {
		// Linear scan in array order. With the eight names listed, a lookup makes at most eight
		// string comparisons.
		for (int i = 0; i < FONT_FAMILIES.length; i++) {
			// The constant is the receiver of equals, so a null fontFamily never matches and never
			// throws; it falls through to return null. The first matching position wins.
			if (FONT_FAMILIES[i].equals( fontFamily)) {
				// FONT_MD5s may list fewer families than FONT_FAMILIES (it is empty here); such a
				// family has no known font MD5s.
				return i < FONT_MD5s.length ? FONT_MD5s[ i] : new byte[0][];
			}
		}

		// A null result means the name is not a known family. A known family with no digests
		// yields an empty array instead, so callers can tell the two cases apart.
		return null;
	}

	/** Gets the MD5 for a font. */
	public static byte[] getMd5(String font) {
		// Returns null for any name not put in the static block, including null, since no null key
		// is ever stored.
		return fontNamesAndMd5s.get(font);
	}

	/** Lists the font list files in the fonts directory. */
	public static void main(String[] args) {
		// The path is relative to the process working directory. File.list returns null when that
		// path does not exist or is not a directory.
		new File( "fonts/").list( new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Only the suffix is tested, and case-sensitively: "usfontList.txt" and
				// "fontList.txt" pass, while "FontList.txt" and "fontList.txt.bak" do not.
				return filename.endsWith( "fontList.txt");
			}
		});
	}
}
