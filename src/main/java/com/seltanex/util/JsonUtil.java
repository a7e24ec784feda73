package com.seltanex.util;

import java.util.List;
import java.util.Map;

/**
 * Helpers for JSON parsed into maps and lists (e.g. by Gson into Object).
 */
public class JsonUtil
{
	/**
	 * Follows a dotted path through maps (by key) and lists (by numeric index), e.g.
	 * "routes.0.summary". Returns null when a step is missing.
	 */
	public static Object delveForPath(Object root, String path)
	{
		Object current = root;
		for(String step : path.split("\\."))
		{
			if(current instanceof Map)
			{
				current = ((Map<?, ?>) current).get(step);
			}
			else if(current instanceof List)
			{
				List<?> list = (List<?>) current;
				int index;
				try
				{
					index = Integer.parseInt(step);
				}
				catch(NumberFormatException ex)
				{
					return null;
				}
				current = index >= 0 && index < list.size() ? list.get(index) : null;
			}
			else
			{
				return null;
			}
			if(current == null)
				return null;
		}
		return current;
	}
}
