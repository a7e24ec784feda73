/*
 * String constants that each join a maker name and a model name with a double colon, used as
 * sensor type identifiers; the class has no state or methods.
 */
package com.seltanex.util;

public class SolarCommSensorTypes
{	public static final String DR500 = "Houston Radar::DR-500";
	public static final String DR600 = "Houston Radar::DR-600";
	public static final String SI3   = "Decatur Electronics::SI-3";
	public static final String SS_HD = "Wavetronix::SmartSensor HD";
	public static final String SS_V  = "Wavetronix::SmartSensor V";
	public static final String SL_PRO= "Houston Radar::SpeedLanePro";
	public static final String SX300 = "Image Sensing::RTMS Sx-300";
    public static final String G4    = "Image Sensing::Autoscope G4";
}
