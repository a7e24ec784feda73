package com.seltanex.info;

public class UnitSignBitrateDatum extends UnitDatum
{
	public int stringNumber;
	public int bitrate;
	
	public UnitSignBitrateDatum(int stringNumber, int bitrate)
	{
		this.stringNumber = stringNumber;
		this.bitrate = bitrate;
	}
	
	/**
	 * Set to send five minutes after creation.
	 * This will be sent with aggregated data.
	 */
	@Override
	public long getSendingWindow()
	{
		return 1000000000L * 60 * 5; // 5 minutes
	}
	
	@Override
	public String getConfigurationID()
	{
		return "Sign String " + stringNumber + " Bitrate";
	}
	
	@Override
	public String getConfigurationValue()
	{
		return Integer.toString(bitrate);
	}
	
	/**
	 * When this datum replaces an older one, it keeps its own string number
	 * and its own, current bitrate.
	 */
	public void replacing(UnitDatum d)
	{
	}
	
	/**
	 * Any other bitrate datum for the same string can replace this one.
	 */
	@Override
	public boolean isReplaceable(UnitDatum replacement)
	{
		if(replacement instanceof UnitSignBitrateDatum)
		{
			return ((UnitSignBitrateDatum)replacement).stringNumber == stringNumber;
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return "{bitrate[" + stringNumber + "]: " + bitrate + "}";
	}
}
