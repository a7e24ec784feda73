package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.net.ntcip.NtcipBoardDefaultInfoProvider;

import java.util.List;
import java.util.regex.Pattern;

import org.mongodb.morphia.query.Query;

/**
 * The server's store of NTCIP board defaults: NtcipBoardDefaultInfo documents in the main
 * database, keyed by the unit identifier ("make::::model::::version[::::n]").
 */
public class NtcipServerDefaultInfoProvider implements NtcipBoardDefaultInfoProvider
{
	@Override
	public List<NtcipBoardDefaultInfo> getDefaultInfo(Pattern unitId)
	{
		Query<NtcipBoardDefaultInfo> q = SolarNetServer.getMorphiaDS().createQuery(NtcipBoardDefaultInfo.class);
		q.useReadPreference(ReadPreference.nearest());
		q.filter("_id", unitId);
		return q.asList();
	}

	@Override
	public NtcipBoardDefaultInfo getDefaultInfo(String unitId)
	{
		return SolarNetServer.getMorphiaDS().get(NtcipBoardDefaultInfo.class, unitId);
	}

	@Override
	public void saveInfo(NtcipBoardDefaultInfo boardDefaultInfo)
	{
		boardDefaultInfo.save();
	}
}
