/*
 * Pairs a long date with an integer millivolt reading. The stream constructor reads the long and
 * then the int, and NULL_ARRAY is one shared empty array.
 */
package com.seltanex.util;

import java.io.DataInput;
import java.io.IOException;

public class AverageDailyVoltageRecord
{
	public static final AverageDailyVoltageRecord[] NULL_ARRAY = new AverageDailyVoltageRecord[0];
	public long date;
	public int millivolts;
	
	public AverageDailyVoltageRecord(){ }
	public AverageDailyVoltageRecord(long t, int v){ date = t; millivolts = v; }
	public AverageDailyVoltageRecord(DataInput in) throws IOException
	{
		date = in.readLong();
		millivolts = in.readInt();
	}
	
	@Override
	public String toString(){ return "{" + date + ": " + millivolts + "mv}"; }
}
