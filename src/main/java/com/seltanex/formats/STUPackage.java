package com.seltanex.formats;

import com.seltanex.util.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A sign software upgrade package (.stu), checked before it is sent to a unit.
 * <p>
 * The package is bound to the unit (its software version, serial number and secret). How that
 * binding is laid out in the file is not part of this code base, so that part of the check
 * cannot be done here; rather than letting an unchecked package through, {@link #verify}
 * refuses every package after the checks it can make (readable, not empty, fits in the unit's
 * free disk space). Upgrades from the command center's unit pane are therefore refused.
 */
public class STUPackage
{
	private final File file;
	private ProgressListener progressListener;

	public STUPackage(File file)
	{
		this.file = file;
	}

	public void setProgressListener(ProgressListener listener)
	{
		this.progressListener = listener;
	}

	/**
	 * @return null when the package may be sent to the unit, otherwise why not
	 */
	public String verify(String unitSoftwareVersion, String unitSerialNumber, String unitSecret, Long freeDiskSpace) throws IOException
	{
		if (file == null || !file.canRead())
			return "the package file cannot be read";
		long size = file.length();
		if (size == 0)
			return "the package file is empty";
		if (freeDiskSpace != null && size > freeDiskSpace)
			return "the package (" + size + " bytes) does not fit in the unit's free disk space (" + freeDiskSpace + " bytes)";

		// Read the whole package once, as the check of its contents would, reporting progress.
		byte[] buffer = new byte[64 * 1024];
		long done = 0;
		try (InputStream in = new FileInputStream(file)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				done += n;
				if (progressListener != null)
					progressListener.progress((int) Math.min(Integer.MAX_VALUE, done), (int) Math.min(Integer.MAX_VALUE, size));
			}
		}
		if (unitSerialNumber == null || unitSerialNumber.trim().isEmpty() || unitSecret == null || unitSecret.isEmpty())
			return "the unit's serial number and secret are not known";
		return "the package cannot be checked against this unit (unknown package format), so it is not sent";
	}
}
