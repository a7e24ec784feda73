/*
 * Names of supported sensor models, each written as "vendor::model". The names are grouped into
 * three sets by sensor kind, so code can test a sensor name with contains().
 */
package com.seltanex.util;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This is the list of names of all radars and bluetooth sensors supported by the SolarComm software.
 */
public class SolarCommSensorTypes {

	public static final String DR500 = "HoustonRadar::DR-500";
	public static final String DR600 = "HoustonRadar::DR-600";
	public static final String PD300 = "HoustonRadar::PD-300";
	public static final String SL_PRO = "HoustonRadar::SpeedLanePro";
	public static final String SL_PRO_ETHERNET = "HoustonRadar::SpeedLanePro-ethernet";
	public static final String SI3 = "DecaturElectronics::SI-3";
	public static final String SS_HD = "Wavetronix::SmartSensor_HD";
	public static final String SS_V = "Wavetronix::SmartSensor_V";
	public static final String SX300 = "ImageSensing::RTMS_Sx-300";
	public static final String G4 = "ImageSensing::Autoscope_G4";
	public static final String BLUETOAD = "TrafficCast::BlueToad";
	
	/**
	 * PD300 is defined but belongs to none of the three sets, so contains() is false for it in
	 * every set.
	 */
	public static final HashSet<String> DOPPLER_RADARS = new HashSet<String>(Arrays.asList(DR500, DR600, SI3));
	public static final HashSet<String> SIDEFIRE_RADARS = new HashSet<String>(Arrays.asList(SL_PRO, SL_PRO_ETHERNET, SS_HD, SS_V, SX300, G4));
	public static final HashSet<String> BLUETOOTH_SNIFFERS = new HashSet<String>(Arrays.asList(BLUETOAD));
	
}
