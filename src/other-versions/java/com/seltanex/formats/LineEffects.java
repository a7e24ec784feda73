package com.seltanex.formats;

import com.seltanex.util.Utilities;

public class LineEffects
{
	public int lineCount;
	public boolean flashing[]; // true for flashing line, false for steady.  The length of the array will indicate the number of lines in the sign for which the message is being constructed.
	public int graphics[]; // Which graphics icon to display on the line.  If -1, just the string for that line will be displayed.
	
	public LineEffects( boolean flash[], int graph[])
	{
		// lineCount is -1 when flash is null, and toString then skips joining the arrays.
		this.lineCount = (flash != null ? flash.length : -1);
		this.flashing = flash;
		this.graphics = graph;
	}
	
	/**
	 * True if any line flashes or any graphics entry is not -1. A null array counts as no effects.
	 */
	public boolean usesEffects()
	{
		if ( this.flashing != null) {
			for ( boolean f: this.flashing) {
				if ( f) return true;
			}
		}
		if ( this.graphics != null) {
			for ( int i: this.graphics) {
				if ( i != -1) return true;
			}
		}
		return false;
	}

	public String toString()
	{
		if ( this == NO_LINE_EFFECTS) {
			return "NO_LINE_EFFECTS";
		} else if ( lineCount >= 0) {
			return "{" + lineCount + " [" + Utilities.join( ",", flashing) + "] [" + Utilities.join( ", ", graphics) + "]}";
		} else {
			return "{" + lineCount + " [] []}";			
		}
	}
	
	/**
	 * Shared sentinel that toString recognises by identity. Both arrays are null and lineCount is
	 * -1.
	 */
	public static LineEffects NO_LINE_EFFECTS = new LineEffects( null, null);
}
