/*
 * Supplies no stored board defaults: lookups by pattern return a new empty list, lookups by unit
 * id return null, and saved info is discarded.
 */
package com.seltanex.net;

import com.seltanex.net.ntcip.NtcipBoardDefaultInfoProvider;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NtcipEmptyBoardDefaultInfoProvider implements NtcipBoardDefaultInfoProvider
{
	
	@Override
	public List<NtcipBoardDefaultInfo> getDefaultInfo(Pattern unitId) {
		return new ArrayList<NtcipBoardDefaultInfo>();
	}

	@Override
	public void saveInfo(NtcipBoardDefaultInfo boardDefaultInfo) {
	}

	@Override
	public NtcipBoardDefaultInfo getDefaultInfo(String unitId) {
		// Callers receive null, not an empty info object, for every unit id.
		return null;
	}
	
}
