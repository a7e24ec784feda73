package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.solarnet.TransientDopplerRadarReading;
import com.seltanex.solarnet.TransientSidefireRadarReading;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * The sensor archiver. Once a day it packs the previous day's radar readings of every SmartZone
 * sensor into a gzip-compressed CSV file in the archive directory and records the file in a
 * DBArchivedSensorMetadata document; clients list the metadata and fetch the files through
 * MsgSensorArchive. The archive directory is read from sensor_archive_directory.txt (default
 * "sensor_archives").
 */
public class ItsSensorArchives extends Thread
{
	private static final String LOG_ID = "SENSOR_ARCHIVES";

	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private final File archiveDirectory;

	public ItsSensorArchives()
	{
		super("ItsSensorArchives");
		setDaemon(true);
		String dir = "sensor_archives";
		try
		{
			File f = new File("sensor_archive_directory.txt");
			if(f.exists())
				dir = FileUtils.slurp(f.getPath()).trim();
		}
		catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
		archiveDirectory = new File(dir);
	}

	/** The archives of one sensor. */
	public List<ArchivedSensorMetadata> getSensorMetadata(String sensorID)
	{
		return DBArchivedSensorMetadata.getArchiveMetadata(sensorID);
	}

	/** The archives of all sensors of an organization. */
	public List<ArchivedSensorMetadata> getOrgSensorsMetadata(String orgID)
	{
		return DBArchivedSensorMetadata.getOrgArchiveMetadata(orgID);
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				long end = (System.currentTimeMillis() / ONE_DAY) * ONE_DAY; // midnight UTC
				archiveDay(end - ONE_DAY, end);
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			// Wait until shortly after the next midnight (UTC).
			long now = System.currentTimeMillis();
			Utilities.sleep(((now / ONE_DAY) + 1) * ONE_DAY - now + 60000);
		}
	}

	/** Archives the readings between start (inclusive) and end (exclusive) of every sensor once. */
	void archiveDay(long start, long end)
	{
		for(String orgID : new ArrayList<>(SolarNetServer.organizations.keySet()))
		{
			for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(orgID))
			{
				try
				{
					archiveSensor(orgID, sensor, start, end);
				}
				catch(Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	private void archiveSensor(String orgID, SmartzoneSensor sensor, long start, long end) throws Exception
	{
		for(ArchivedSensorMetadata md : DBArchivedSensorMetadata.getArchiveMetadata(sensor.id))
		{
			if(md.startDate == start)
				return; // already archived
		}

		TimeZone utc = TimeZone.getTimeZone("UTC");
		ArrayList<String> lines = TransientDopplerRadarReading.getCSVData(sensor.id, start, end - 1, utc);
		if(lines.size() <= 1)
			lines = TransientSidefireRadarReading.getCSVData(sensor.id, start, end - 1, utc);
		if(lines.size() <= 1)
			return; // header only: nothing to archive

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(GZIPOutputStream gz = new GZIPOutputStream(bytes))
		{
			for(String line : lines)
			{
				gz.write(line.getBytes(StandardCharsets.UTF_8));
				gz.write('\n');
			}
		}
		byte[] data = bytes.toByteArray();

		File dir = new File(archiveDirectory, orgID);
		dir.mkdirs();
		File file = new File(dir, sensor.id + "-" + start + ".csv.gz");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}

		ArchivedSensorMetadata md = new ArchivedSensorMetadata();
		md.sensorID = sensor.id;
		md.sensorName = sensor.getName();
		md.startDate = start;
		md.endDate = end;
		md.compressedSize = data.length;
		md.b2FileId = file.getName();
		md.b2URL = file.getAbsoluteFile().toURI().toString();

		DBArchivedSensorMetadata db = new DBArchivedSensorMetadata(md);
		db.orgID = orgID;
		db.save();
		Log.info(LOG_ID, "Archived %d readings of %s to %s", lines.size() - 1, sensor.id, file);
	}
}
