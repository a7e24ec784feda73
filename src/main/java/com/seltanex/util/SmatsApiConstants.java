/*
 * Holds one fixed dashboard map URL as a shared constant.
 */
package com.seltanex.util;

public class SmatsApiConstants {
	public static final String INODE_URL = "http://inode-demo.example/dashboard/main/map";
}
