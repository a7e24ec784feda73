package com.seltanex.net;

/**
 * What a user chose for how a communicator presents a unit.
 */
public interface CommunicatorPreferences
{
	/**
	 * The changeable message slots the user wants to see, or null for all of them.
	 */
	public int[] getMessageSlotPreferences();
}
