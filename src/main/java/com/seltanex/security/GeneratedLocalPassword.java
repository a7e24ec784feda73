/*
 * Produces a fresh 16-byte local communication password, stores it in static fields and writes it
 * to a file. updatePassword feeds MD5, in order, with up to 32 bytes of the previous password
 * file, 16 random bytes and 15 bytes of clock and sensor readings. It keeps the digest and its hex
 * form, then writes the hex through a .new file renamed onto the live name; any failure is logged
 * and yields null.
 */
package com.seltanex.security;

import com.seltanex.display.DisplayController;
import com.seltanex.events.BatterySource;
import com.seltanex.info.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class GeneratedLocalPassword {

	/**
	 * Refers to the same array that updatePassword returns, so changes made to the returned bytes
	 * also appear here.
	 */
	public static byte[] localPassword;
	public static String localPasswordAsString;
    private static final String LOG_ID = "GeneratedLocalPassword";

	public static byte[] updatePassword() {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] data = new byte[16];

			File f = new File("/etc/solartech/local_comm_password.old");
			if ( f.exists() ) {
				try (FileInputStream fis = new FileInputStream(f)) {
					int read = 1;
					int total = 0;
					// Stops once 32 bytes have been hashed or when read returns 0 or -1 at end of
					// file; only bytes actually read reach the digest.
					while ( read > 0 && total < 32 ) {
						read = fis.read(data, 0, 16);
						total += read;
						if ( read > 0 ) {
							md.update(data, 0, read);
						}
					}

				} catch ( IOException ex ) {
					ex.printStackTrace();
				}
			}

			long t = System.currentTimeMillis();
			// The low 48 bits of the clock go into bytes 0 to 5, least significant first.
			data[0] = (byte) (t & 0xff);
			data[1] = (byte) (t >> 8 & 0xff);
			data[2] = (byte) (t >> 16 & 0xff);
			data[3] = (byte) (t >> 24 & 0xff);
			data[4] = (byte) (t >> 32 & 0xff);
			data[5] = (byte) (t >> 40 & 0xff);
            
            // add battery info
            int bv = (int)(BatterySource.rawVoltage * 1000);
			// Scaled by 1000, a raw reading of 12.6 becomes 12600 (0x3138) and is stored as 0x38,
			// 0x31, 0x00.
			data[6] = (byte) ( bv & 0xff);
			data[7] = (byte) ( bv >> 8 & 0xff);
			data[8] = (byte) ( bv >> 16 & 0xff);
            
            // add photocell info
            int pc = DisplayController.dc.photoCells.lastRawReading;
			data[9] = (byte) ( pc & 0xff);
			data[10] = (byte) ( pc >> 8 & 0xff);
			data[11] = (byte) ( pc >> 16 & 0xff);
            
            // add temperature info
            int tm = DisplayController.dc.tempSource.rawData;
			data[12] = (byte) ( tm & 0xff);
			data[13] = (byte) ( tm >> 8 & 0xff);
			data[14] = (byte) ( tm >> 16 & 0xff);

			// mix in unpredictable bytes so the password can't be derived from the inputs above
			byte[] randomBytes = new byte[16];
			new SecureRandom().nextBytes(randomBytes);
			md.update(randomBytes);

			md.update(data, 0, 15);
			// Writes the 16-byte digest over data, replacing the clock and sensor bytes.
			md.digest(data, 0, 16);
			localPassword = data;

			StringBuffer bf = new StringBuffer();
			for ( int i = 0; i < 16; i++ ) {
				// Masking with 0xf drops sign extension, so byte 0xA3 gives "a3"; the string is
				// always 32 lowercase hex characters.
				bf.append(Integer.toHexString(data[i] >> 4 & 0xf));
				bf.append(Integer.toHexString(data[i] & 0xf));
			}
			localPasswordAsString = bf.toString();

			try {
				File nf = new File("/etc/solartech/local_comm_password.new");

				if ( nf.exists() ) {
					nf.delete();
				}

				PrintStream ps = new PrintStream(new FileOutputStream(nf));
				ps.print(localPasswordAsString);
				ps.flush();
				ps.close();

				nf.renameTo(new File("/etc/solartech/local_comm_password"));
			} catch ( IOException ex ) {
				Log.error( LOG_ID, "Error writing the new comm password: ", ex);
				// Both static fields already hold the new password here, although the caller
				// receives null.
				return null;
			}

			return data;

		} catch ( NoSuchAlgorithmException ex ) {
			Log.error( LOG_ID, ex );
			return null;
		} catch ( DigestException ex ) {
			Log.error( LOG_ID, ex );
			return null;
		} catch ( Error | Exception ex ) {
			Log.error( LOG_ID, ex );
			return null;
		}
	}
}
