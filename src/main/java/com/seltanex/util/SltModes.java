/*
 * String constants for a mode setting: the key that names the mode, four mode values, and keys for
 * the flash and speed settings of each mode.
 */
package com.seltanex.util;

public class SltModes {

	public static final String MODE_KEY = "SLT Mode";
	public static final String BLANK = "blank";
	public static final String NORMAL = "normal";
	public static final String INACTIVE_WORKZONE = "workzone";
	public static final String ACTIVE_WORKZONE = "active";	

	/**
	 * Flash keys pair with the mode values blank, normal, inactive workzone and active workzone.
	 */
	public static final String FLASH_KEY_BLANK = "SLT Flash Blank";
	public static final String FLASH_KEY_NORMAL = "SLT Flash Normal";
	public static final String FLASH_KEY_WORKZONE = "SLT Flash Inactive";
	public static final String FLASH_KEY_ACTIVE = "SLT Flash Active";

	/**
	 * Speed keys exist for three of the modes; blank has none.
	 */
	public static final String SPEED_KEY_NORMAL = "SLT Normal Speed";
	public static final String SPEED_KEY_WORKZONE = "SLT Workzone Speed";
	public static final String SPEED_KEY_ACTIVE = "SLT Active Workzone Speed";
}
