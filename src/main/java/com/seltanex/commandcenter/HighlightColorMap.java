package com.seltanex.commandcenter;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A speed highlight colour map: from each threshold (percent of the reference speed) upwards its
 * colour applies, up to the next threshold. A null colour means no highlight. The thresholds are
 * kept in ascending order, which the users of {@link #getColorMap()} rely on.
 */
public class HighlightColorMap
{
	private final SortedMap<Integer, Color> colorMap;

	public HighlightColorMap(Map<Integer, Color> colors)
	{
		colorMap = Collections.unmodifiableSortedMap(new TreeMap<>(colors));
	}

	/** Threshold to colour, in ascending order of the thresholds. */
	public SortedMap<Integer, Color> getColorMap()
	{
		return colorMap;
	}

	/** The colour for a value in percent of the reference speed, or null. */
	public Color getColor(double percent)
	{
		Color result = null;
		for (Map.Entry<Integer, Color> e : colorMap.entrySet()) {
			if (e.getKey() <= percent)
				result = e.getValue();
			else
				break;
		}
		return result;
	}
}
