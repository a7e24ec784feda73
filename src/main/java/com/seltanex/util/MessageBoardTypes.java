/*
 * Converts board type names to single-byte codes and back, for example "charcell" to 3 and 3 to
 * "charcell". Unknown names encode as 0 and unknown codes decode as "fullmatrix", so neither
 * method fails on unlisted input.
 */
package com.seltanex.util;

public class MessageBoardTypes {

	public static final String MB_TYPE_NONE = "none";
	public static final String MB_TYPE_AB = "arrowboard";
	public static final String MB_TYPE_RADAR_SPEED_TRAILER = "radartrailer";
	public static final String MB_TYPE_SPEED_LIMIT_TRAILER = "speedtrailer";
	public static final String MB_TYPE_CHARACTER_CELL = "charcell";
	public static final String MB_TYPE_LINE_MATRIX = "linematrix";
	public static final String MB_TYPE_FULL_MATRIX = "fullmatrix";

	/**
	 * A null type throws NullPointerException, as any switch on a null String does.
	 */
	public static byte encodeType(String type) {
		switch (type) {
			
			case MB_TYPE_NONE:
				return 15;
			
			case MB_TYPE_AB:
				return 5;
				
			case MB_TYPE_LINE_MATRIX:
				return 4;
				
			case MB_TYPE_CHARACTER_CELL:
				return 3;
				
			case MB_TYPE_SPEED_LIMIT_TRAILER:
				return 2;
				
			case MB_TYPE_RADAR_SPEED_TRAILER:
				return 1;
				
			case MB_TYPE_FULL_MATRIX:
			default:
				return 0;
		}
	}
	
	/**
	 * These codes must match encodeType case for case for a round trip to return the same name.
	 */
	public static String decodeType(byte b) {
		switch (b) {
			
			case 15:
				return MB_TYPE_NONE;
				
			case 5:
				return MB_TYPE_AB;
				
			case 4:
				return MB_TYPE_LINE_MATRIX;

			case 3:
				return MB_TYPE_CHARACTER_CELL;

			case 2:
				return MB_TYPE_SPEED_LIMIT_TRAILER;

			case 1:
				return MB_TYPE_RADAR_SPEED_TRAILER;
				
			case 0:
			default:
				return MB_TYPE_FULL_MATRIX;
		}
	}
	
}
