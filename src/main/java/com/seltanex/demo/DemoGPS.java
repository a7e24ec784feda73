/*
 * Reads NMEA sentences from a stream on a background thread and publishes a moving average of
 * recent GPS fixes. Only $GPGGA sentences with a matching checksum are parsed; each one is
 * appended to recentPositions, the oldest entries are trimmed to the window size, and the volatile
 * officialPosition is replaced with the new average. Other threads read it through
 * getCurrentPosition, which returns null until the first valid fix, while recentPositions is
 * touched only by the reader thread.
 */
package com.seltanex.demo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

final public class DemoGPS implements Runnable {
	private final BufferedReader in;
	private final int averageWindowSize;
	private final ArrayList<Position> recentPositions = new ArrayList<Position>();
	private volatile Position officialPosition;
	boolean started = false;
	public DemoGPS(InputStream input, int windowSize) {
		in = new BufferedReader(new InputStreamReader(input));
		averageWindowSize = windowSize;
	}

	/**
	 * The started flag means a repeated call does not start a second reader thread on the same
	 * stream.
	 */
	public void start() {
		if (!started) {
			new Thread(this).start();
		}
		started = true;
	}

	@Override
	public void run() {
	    while (true) {
		try {
		    String line = in.readLine();
		    if (line == null) {
			System.err.println("Impossible Condition: GPS Input closed.");
			return;
		    }
		    if (line.startsWith("$GPGGA") && verifyChecksum(line)) {
			Position p = new Position(line);
			recentPositions.add(p);
			// Removing from the front keeps the newest fixes; with a window size of 0 the list
			// ends up empty and the average divides 0 by 0, giving NaN coordinates.
			while (recentPositions.size() > averageWindowSize) {
			    recentPositions.remove(0);
			}
			officialPosition = calculateAveragePosition(recentPositions);
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}

	public Position getCurrentPosition() {
	    return officialPosition;
	}

	/**
	 * Plain arithmetic mean of each coordinate; for example longitudes 10.0 and 12.0 average to
	 * 11.0.
	 */
	private Position calculateAveragePosition(ArrayList<Position> positions) {
		int count = positions.size();
		double latitude = 0;
		double longitude = 0;
		for (Position pos : positions) {
			latitude += pos.lat;
			longitude += pos.lon;
		}

		return new Position(latitude / count, longitude / count);
	}

	/**
	 * Checksum is a simple XOR of all characters in the sentence between $ and
	 * *.
	 */
	private boolean verifyChecksum(String line) {
		// Exactly one '*' is required, the loop starts at index 1 to skip the '$', and only the
		// low 8 bits are compared; for example "$A*41" passes because 'A' is 0x41, and a non-hex
		// suffix throws NumberFormatException, which run catches.
		String[] parts = line.split("\\*");
		if (parts.length != 2)
			return false;
		String sentence = parts[0];
		int len = sentence.length();
		int xor = 0;
		for (int i = 1; i < len; i++)
			xor ^= sentence.charAt(i);
		int checksum = Integer.parseInt(parts[1], 16);

		if ((xor & 0xFF) == (checksum & 0xFF))
			return true;

		return false;
	}

	public static class Position {
		public double lat;
		public double lon;

		public Position(double latitude, double longitude) {
			this.lat = latitude;
			this.lon = longitude;
		}

		/**
		 * GGA fields 2 to 5 hold latitude as ddmm.mmmm, N or S, longitude as dddmm.mmmm, and E or
		 * W; for example "4807.038" gives 48 + 7.038/60 ≈ 48.1173, and S or W makes the value
		 * negative.
		 */
		public Position(String line) {
			String parts[] = line.split("\\*")[0].split(",");
			String lat_string = parts[2];

				lat = Integer.parseInt(lat_string.substring(0, 2))
						+ Double.parseDouble(lat_string.substring(2)) / 60.0;
				if ("S".equals(parts[3])) {
					lat = -lat;
				}
				String lon_string = parts[4];
				lon = Integer.parseInt(lon_string.substring(0, 3))
						+ Double.parseDouble(lon_string.substring(3)) / 60.0;
				if ("W".equals(parts[5])) {
					lon = -lon;
				}
		}
	}
}
