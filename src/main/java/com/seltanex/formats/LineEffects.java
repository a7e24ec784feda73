/*
 * Holds per-line flashing flags and graphic numbers, reports whether any flag is set or any
 * graphic differs from -1, and formats both for debugging.
 */
package com.seltanex.formats;

import com.seltanex.util.Utilities;

public class LineEffects {

	public int lineCount;
	public boolean[] flashing;
	public int[] graphics;
	
	public LineEffects(boolean[] flash, int[] graph)
	{
		// The line count comes only from the flash array; a null array gives -1, which toString
		// prints as two empty lists.
		lineCount=(flash!=null)?flash.length:-1;
		flashing=flash;
		graphics=graph;
	}
	
	public boolean usesEffects()
	{
		if (flashing!=null)
			for (boolean f: flashing)
				if (f)
					return true;
			
		if (graphics!=null)
			for (int i: graphics)
				if (i!=-1)
					return true;
		
		return false;
	}
	
	public String toString()
	{
		if(this == NO_LINE_EFFECTS)
			return "NO_LINE_EFFECTS";
		if (lineCount>=0)
			return "{"+lineCount+" ["+Utilities.join(",", flashing)+"] "+"["+Utilities.join(", ", graphics)+"]}";
		else
			return "{"+lineCount+" [] []}";
	}
	
	public static LineEffects NO_LINE_EFFECTS=new LineEffects(null, null);
}
