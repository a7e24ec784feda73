package com.seltanex.monitor;

/**************************************************************************************************************************
 * Holds an occurrence count and whether the occurrences were continuous.
 * 
 *
 **************************************************************************************************************************/
public class SmartzoneMonitorOccurence
{
	/**
	 * Both fields start at zero and false; callers update them directly.
	 */
	public int count;
	public boolean continuous;
	
	public SmartzoneMonitorOccurence()
	{
		this.count = 0;
		this.continuous = false;
	}
}
