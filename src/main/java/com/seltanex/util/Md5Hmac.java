package com.seltanex.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5 (RFC 2104) with a fixed key; the connectionless protocol signs its datagrams with it.
 * One instance is not thread safe: callers synchronize on it.
 */
public class Md5Hmac
{
	private final Mac mac;

	public Md5Hmac(byte[] key) throws NoSuchAlgorithmException, InvalidKeyException
	{
		mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
	}

	/**
	 * The 16-byte HMAC of the whole array.
	 */
	public byte[] get(byte[] data)
	{
		return get(data, 0, data.length);
	}

	/**
	 * The 16-byte HMAC of length bytes of data, starting at offset. Synchronized: one Mac serves
	 * every thread that sends on a connectionless link (acks and payload packets at once).
	 */
	public synchronized byte[] get(byte[] data, int offset, int length)
	{
		mac.reset();
		mac.update(data, offset, length);
		return mac.doFinal();
	}
}
