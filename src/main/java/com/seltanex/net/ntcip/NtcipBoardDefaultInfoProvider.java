package com.seltanex.net.ntcip;

import com.seltanex.solarnet.NtcipBoardDefaultInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps the default information (fonts, graphics, limits...) read from NTCIP signs, by unit
 * identifier ("make::::model::::version[::::n]"), so a communicator need not read it again.
 */
public interface NtcipBoardDefaultInfoProvider
{
	/** The stored entries whose identifier matches the pattern. */
	public List<NtcipBoardDefaultInfo> getDefaultInfo(Pattern unitId);

	/** The stored entry with this identifier, or null. */
	public NtcipBoardDefaultInfo getDefaultInfo(String unitId);

	public void saveInfo(NtcipBoardDefaultInfo boardDefaultInfo);
}
