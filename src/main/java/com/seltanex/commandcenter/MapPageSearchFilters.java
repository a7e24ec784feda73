package com.seltanex.commandcenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The unit types the map page's search field can filter by. A search token such as
 * ":MessageBoard" (compared in lower case, the ':' included) is turned into a type name by
 * {@link #typeConverter}, and {@link #searchFilters} tells for that name whether a unit is of the
 * type.
 */
public class MapPageSearchFilters
{
	public static final String MESSAGE_BOARD = "MessageBoard";
	public static final String RADAR_SPEED_TRAILER = "RadarSpeedTrailer";
	public static final String SPEED_LIMIT_TRAILER = "SpeedLimitTrailer";
	public static final String ARROW_BOARD = "ArrowBoard";
	public static final String CAMERA = "Camera";

	private static final String FILTER_TYPE_KEY = ":";

	private static MapPageSearchFilters instance;

	/** Lower-case search token (with its ':') to type name. */
	public final Map<String, String> typeConverter;

	/** Type name to the test whether a unit is of that type. */
	public final Map<String, Function<PowerUnit, Boolean>> searchFilters;

	private MapPageSearchFilters()
	{
		Map<String, Function<PowerUnit, Boolean>> filters = new HashMap<>();
		filters.put(MESSAGE_BOARD, unit -> unit instanceof PowerUnitMessageBoard);
		filters.put(RADAR_SPEED_TRAILER, unit -> unit instanceof PowerUnitRadarSpeedTrailer);
		filters.put(SPEED_LIMIT_TRAILER, unit -> unit instanceof PowerUnitSpeedLimitTrailer);
		filters.put(ARROW_BOARD, unit -> unit instanceof PowerUnitArrowBoard);
		filters.put(CAMERA, unit -> unit instanceof PowerUnitCamera);
		searchFilters = Collections.unmodifiableMap(filters);

		Map<String, String> converter = new HashMap<>();
		for (String type : filters.keySet())
			converter.put((FILTER_TYPE_KEY + type).toLowerCase(), type);
		typeConverter = Collections.unmodifiableMap(converter);
	}

	public static synchronized MapPageSearchFilters getPageSearchFiltersInstance()
	{
		if (instance == null)
			instance = new MapPageSearchFilters();
		return instance;
	}
}
