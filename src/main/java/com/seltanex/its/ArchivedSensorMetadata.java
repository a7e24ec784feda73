/*
 * Plain holder for one archived sensor record: its time span, stored file ID and URL, compressed
 * size, and a one-line summary.
 */
package com.seltanex.its;

public class ArchivedSensorMetadata {

	public long startDate;
	public long endDate;
	public String b2FileId;
	public String b2URL;
	public String sensorID;
	public int compressedSize;
	public String sensorName;

	@Override
	public String toString() {
		return String.format("{%s: %s, %d-%d, [%d], %s}", sensorID, sensorName, startDate, endDate,
				compressedSize, b2URL);
	}
	
}
