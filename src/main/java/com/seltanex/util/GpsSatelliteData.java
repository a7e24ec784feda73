package com.seltanex.util;

/**
 * The satellites a GPS receiver can see, as reported by NMEA GSV lines: for each satellite
 * its PRN number, elevation, azimuth and signal-to-noise ratio.
 */
public class GpsSatelliteData
{
	private final int[] prn;
	private final int[] elevation;
	private final int[] azimuth;
	private final int[] snr;
	private int count = 0;
	private int expectedCount = 0;

	/** @param maxSatellites how many satellites are kept */
	public GpsSatelliteData(int maxSatellites)
	{
		prn = new int[maxSatellites];
		elevation = new int[maxSatellites];
		azimuth = new int[maxSatellites];
		snr = new int[maxSatellites];
	}

	/**
	 * Takes one $xxGSV line: total messages, message number, satellites in view, then up to four
	 * groups of PRN, elevation, azimuth and SNR.  The first message of a set starts a new list.
	 */
	public synchronized void updateFromNmeaLine(String line)
	{
		int star = line.indexOf('*');
		String[] f = (star >= 0 ? line.substring(0, star) : line).split(",", -1);
		if (f.length < 4)
			throw new IllegalArgumentException("short GSV line: " + line);
		int messageNumber = Integer.parseInt(f[2].trim());
		if (messageNumber == 1)
			count = 0;
		expectedCount = f[3].isEmpty() ? 0 : Integer.parseInt(f[3].trim());
		for (int i = 4; i + 3 < f.length + 1 && i < f.length; i += 4)
		{
			if (count >= prn.length || f[i].isEmpty())
				continue;
			prn[count] = parse(f[i]);
			elevation[count] = i + 1 < f.length ? parse(f[i + 1]) : -1;
			azimuth[count] = i + 2 < f.length ? parse(f[i + 2]) : -1;
			snr[count] = i + 3 < f.length ? parse(f[i + 3]) : -1;
			count++;
		}
	}

	private static int parse(String s)
	{
		s = s.trim();
		return s.isEmpty() ? -1 : Integer.parseInt(s);
	}

	/** One line per satellite: "PRN elevation azimuth SNR" (-1 where not reported). */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Satellites in view: ").append(expectedCount).append('\n');
		for (int i = 0; i < count; i++)
		{
			sb.append("PRN ").append(prn[i])
			  .append(" elev ").append(elevation[i])
			  .append(" azim ").append(azimuth[i])
			  .append(" SNR ").append(snr[i]).append('\n');
		}
		return sb.toString();
	}
}
