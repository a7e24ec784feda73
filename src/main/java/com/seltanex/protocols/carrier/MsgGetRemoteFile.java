package com.seltanex.protocols.carrier;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Asks the server to fetch a file by URL for the client (used for upgrades over the carrier link).
 * The answer carries the file as the binary blob with its CRC32, or the error that stopped the
 * fetch.
 */
public class MsgGetRemoteFile extends CarrierControlPacket {
	public static final int ID = 201;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.getRemoteFile(this); }

	private boolean isRequest = false;
	private String url;
	private long checksum;
	private String exception;

	// Blob
	private transient byte[] data;

	/**
	 * Makes this a request for url.
	 */
	public void requestURL(URL url) {
		setURL(url);
		isRequest = true;
	}

	public void setURL(URL url) {
		this.url = url == null ? null : url.toExternalForm();
	}

	/**
	 * Null when no URL is set or it cannot be parsed.
	 */
	public URL getURL() {
		if (url == null)
			return null;
		try {
			return new URL(url);
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 * The last path segment of the URL, or "" without one; answers are matched to requests by it.
	 */
	public String getFileName() {
		if (url == null)
			return "";
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0)
			path = path.substring(0, q);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isRequest() {
		return isRequest;
	}

	public boolean isResponse() {
		return !isRequest;
	}

	/**
	 * Stores the file and its CRC32, and makes this an answer.
	 */
	public void setData(byte[] data) {
		this.data = data;
		CRC32 crc = new CRC32();
		if (data != null)
			crc.update(data, 0, data.length);
		checksum = crc.getValue();
		isRequest = false;
	}

	public byte[] getData() {
		return data;
	}

	public boolean hasData() {
		return data != null && data.length > 0;
	}

	/**
	 * The CRC32 of the data as the sender computed it.
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * Keeps the error's text, which is what travels; makes this an answer.
	 */
	public void setException(Exception ex) {
		exception = ex == null ? null : ex.toString();
		isRequest = false;
	}

	public boolean hasException() {
		return exception != null;
	}

	/**
	 * The sender's error as an IOException with its text, or null.
	 */
	public Exception getException() {
		return exception == null ? null : new IOException(exception);
	}

	@Override public boolean needBinaryBlob() { return true; }

	@Override public void readBinaryBlob(byte[] blob) {
		data = (blob == null || blob.length == 0) ? null : blob;
	}

	@Override public byte[] getBinaryBlob() {
		return data == null ? new byte[0] : data;
	}

	@Override public String toString() {
		return "{" + (isRequest ? "request " : "response ") + url + (data != null ? " [" + data.length + " bytes]" : "") + (exception != null ? " " + exception : "") + "}";
	}
}
