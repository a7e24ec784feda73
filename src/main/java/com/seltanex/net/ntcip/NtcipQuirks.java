package com.seltanex.net.ntcip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * What NtcipCommunicator must know about a sign that does not behave like the NTCIP 1203 standard
 * describes: objects it does not support or whose values are fixed, fonts, characters and
 * message slots to leave alone, limits on requests, and so on. This base class describes a sign
 * that follows the standard; the subclasses stand for the makes and models the communicator
 * recognises by the sign's module make, model and version (getQuirks).
 */
public class NtcipQuirks
{
	/** The module make, model and version the quirks were chosen for (empty when unknown). */
	public final String manufacturer;
	public final String model;
	public final String version;

	public NtcipQuirks()
	{
		this("", "", "");
	}

	public NtcipQuirks(String manufacturer, String model, String version)
	{
		this.manufacturer = manufacturer;
		this.model = model;
		this.version = version;
	}

	/** OIDs the sign does not support; requests leave them out. */
	public ArrayList<String> getUnsupportedOids()
	{
		return new ArrayList<String>();
	}

	/** Values given for OIDs without asking the sign, by OID. */
	public HashMap<String, Object> getHardCodedOidValues()
	{
		return new HashMap<String, Object>();
	}

	/** Whether the transport may be reopened after the sign closed it. */
	public boolean mayWeReconnect()
	{
		return true;
	}

	/** Whether a request must not mix rows of different tables (each OID then goes alone). */
	public boolean noMultiTableReqs()
	{
		return false;
	}

	/** A local cap on the number of changeable messages shown; no cap for a standard sign. */
	public int getMaxChangeMsgLimit()
	{
		return Integer.MAX_VALUE;
	}

	/** The NTCIP sign type to use instead of reading it from the sign; 0 reads it. */
	public int getSignType()
	{
		return 0;
	}

	/** The uncertainty (metres) of a GPS position the sign reports; 0 when the sign gives none. */
	public double getUncertainty()
	{
		return 0;
	}

	/** Changeable message slots never offered to the user. */
	public ArrayList<Integer> getBlacklistedChangeableMsgs()
	{
		return new ArrayList<Integer>();
	}

	/** The changeable message slot used for messages set without a slot of their own. */
	public int getDefaultChangeableSlot()
	{
		return 1;
	}

	/** Whether the sign accepts a new global time. */
	public boolean isTimeSettable()
	{
		return true;
	}

	/** Font numbers whose status is not to be trusted. */
	public ArrayList<Integer> getBlacklistedFonts()
	{
		return new ArrayList<Integer>();
	}

	/** Font numbers known to be valid, so the font table need not be searched; empty when unknown. */
	public ArrayList<Integer> getKnownValidFontNums()
	{
		return new ArrayList<Integer>();
	}

	/** Number of characters (from code 32 up) a font may hold: the 8-bit codes 32 to 255. */
	public int charCount(int fontNum)
	{
		return 224;
	}

	/** Character codes of a font that are not to be requested. */
	public ArrayList<Integer> badChars(int fontNum)
	{
		return new ArrayList<Integer>();
	}

	/** How often a message state change is retried after the first attempt. */
	public int getMessageStateRetries()
	{
		return 0;
	}

	/** Whether the message table entry must be read before the message can be modified. */
	public boolean isMsgStateMachineNeedy()
	{
		return false;
	}

	/** Whether the climate-control test can be started. */
	public boolean getIsClimateControlTestAvailable()
	{
		return true;
	}

	/** How many SNMP requests may be outstanding at once. */
	public int getMaxPdusInFlightLimit()
	{
		return 1;
	}

	/**
	 * Quirks equal other quirks of the same class for the same sign, and an Object array holding
	 * the same make, model and version (as the sign reports them).
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Object[])
		{
			Object[] mmv = (Object[]) o;
			return mmv.length == 3 && manufacturer.equals(String.valueOf(mmv[0]))
					&& model.equals(String.valueOf(mmv[1])) && version.equals(String.valueOf(mmv[2]));
		}
		if(o == null || o.getClass() != getClass()) return false;
		NtcipQuirks q = (NtcipQuirks) o;
		return manufacturer.equals(q.manufacturer) && model.equals(q.model) && version.equals(q.version);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {getClass(), manufacturer, model, version});
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + manufacturer + ", " + model + ", " + version + "]";
	}
}
