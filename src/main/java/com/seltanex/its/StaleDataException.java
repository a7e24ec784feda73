/*
 * A checked exception that adds no fields or constructors beyond Exception.
 */
package com.seltanex.its;

public class StaleDataException extends Exception {
	private static final long serialVersionUID = 1;
}
