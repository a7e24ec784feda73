package com.seltanex.util;

/**
 * Texts shared by the code that saves a radar unit's statistics files: the first line of the
 * saved CSV files, for speeds in MPH (index 0) and KPH (index 1). The unit's rows start with
 * the date (year, month, day) and then hold its counts as it recorded them.
 */
public final class RadarConstants
{
	private RadarConstants()
	{
	}

	/** Header of the vehicle speed histogram files (histogram_*.csv). */
	public static final String[] HISTOGRAM_HEADER_STRING = {
		"Year,Month,Day,Vehicle counts by speed (MPH)\n",
		"Year,Month,Day,Vehicle counts by speed (KPH)\n",
	};

	/** Header of the HR analyzer files (hr_analyzer_*.csv). */
	public static final String[] HR_ANALYZER_HEADER_STRING = {
		"Year,Month,Day,HR analyzer data (MPH)\n",
		"Year,Month,Day,HR analyzer data (KPH)\n",
	};
}
