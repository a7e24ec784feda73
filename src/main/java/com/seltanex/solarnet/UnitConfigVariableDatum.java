/*
 * Wraps one configuration key and value as a unit datum that is flagged as a high-priority config
 * variable, has a sending window of zero and is never replaceable, so replacing does nothing. The
 * key and value are returned as the configuration ID and value, and toString renders them as {key:
 * value}.
 */
package com.seltanex.solarnet;

import com.seltanex.info.UnitDatum;

public class UnitConfigVariableDatum extends UnitDatum
{

	String key;
	String value;
	
	
	public UnitConfigVariableDatum(String k, String v)
	{
		key = k;
		value = v;
	} 
	
	

	@Override
	public long getSendingWindow()
	{
		return 0l;
	}
	
	

	@Override
	public String getConfigurationID()
	{
		return key;
	}

	@Override
	public String getConfigurationValue()
	{
		return value;
	}

	
	@Override
	public void replacing(UnitDatum d)
	{
	}

	@Override
	public boolean isReplaceable(UnitDatum replacement)
	{
		return false;
	}

	
	@Override
	public boolean isConfigVariable()
	{
		return true;
	}

	
	@Override
	public boolean isHighPriority()
	{
		return true;
	}

	
	@Override
	public String toString()
    {
		StringBuilder b = new StringBuilder();
		
		b.append("{");
		b.append(key);
		b.append(": ");
		b.append(value);
		b.append("}");
		
		return b.toString();
    }
	
}
