/*
 * Turns a compass reading string into an octant label via PositionalDataGatherer, giving
 * translated N/A for null, non-numeric or unmappable readings.
 */
package com.seltanex.util;

import com.seltanex.gui.TR;
import com.seltanex.info.PositionalDataGatherer;

@SuppressWarnings("javadoc")
public class Compass {



	public static String readingToOctant(String reading) {
		if (reading == null) return TR.get("N/A");
		if ("Calibration Required".equals(reading)) return TR.get(reading);

		try {
			int bearing = Integer.parseInt(reading);
			String octant = PositionalDataGatherer.bearingToOctant(bearing);
			// An "Error" result from the gatherer is shown as N/A, like a parse failure.
			if ("Error".equals(octant)) { 
				return TR.get("N/A");						
			}
			return octant;
		} catch(NumberFormatException ex) {
			return TR.get("N/A");
		}	
	}

}
