package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.its.ArchivedSensorMetadata;
import java.util.List;

/**
 * Sensor archives. queryMetadata asks for the archive metadata of a unit (unitID) or of an
 * organization (orgID, "[current]" for the current one); fetchArchives asks for the compressed
 * archives listed in metadata. The reply is the same message with the flags cleared.
 */
public class MsgSensorArchive extends SolarNetControlMessage {

	public final static int ID = 46;

	public boolean queryMetadata;
	public boolean fetchArchives;
	public String unitID;
	public String orgID;
	public List<ArchivedSensorMetadata> metadata;
	public boolean metadataPresent;
	public boolean archivesPresent;
	public byte[][] compressedArchives;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.sensorArchive(this);
	}
}
