package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.DataInputStreamDigestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Font transfer. A request (request set) names the font by md5; the answer has request cleared and
 * the font itself, which travels as the binary blob in the font file format rather than in the
 * JSON body.
 */
public class MsgFont extends SolarNetControlMessage {

	public final static int ID = 25;
	private static final String LOG_ID = "MsgFont";

	public boolean request;
	public byte[] md5;

	// Blob
	public transient DisplayFont font;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.font(this);
	}

	/**
	 * An empty blob means no font. On a read error font stays null and the error is logged.
	 */
	@Override
	public void binaryBlob(byte[] blob) {
		super.binaryBlob(blob);
		if (blob == null || blob.length == 0) {
			font = null;
			return;
		}
		try {
			DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(MessageDigest.getInstance("MD5"));
			w.setDataInputStream(new DataInputStream(new ByteArrayInputStream(blob)));
			font = new DisplayFont(w, "");
			// The font is named by the md5 it was requested with.
			if (md5 != null)
				font.md5 = md5;
		} catch (IOException | NoSuchAlgorithmException ex) {
			Log.warn(LOG_ID, ex);
			font = null;
		}
	}

	/**
	 * The font in its file format, or an empty array when there is no font or writing fails.
	 */
	@Override
	public byte[] getBinaryBlob() {
		if (font == null)
			return new byte[0];
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			font.write(out);
			return out.toByteArray();
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
			return new byte[0];
		}
	}
}
