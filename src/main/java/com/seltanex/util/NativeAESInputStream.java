package com.seltanex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a stream with AES in CFB8 mode (the mode SecureProtocol's client uses), byte for byte,
 * so no more is read from the stream underneath than the caller asks for.
 * The JDK cipher does the work.
 */
public class NativeAESInputStream extends FilterInputStream
{
	private final Cipher cipher;

	public NativeAESInputStream(byte[] key, byte[] iv, InputStream in) throws IOException
	{
		super(in);
		try
		{
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		catch(GeneralSecurityException ex)
		{
			throw new IOException("Unable to set up AES decryption: " + ex, ex);
		}
	}

	@Override
	public int read() throws IOException
	{
		int b = in.read();
		if(b == -1) return -1;
		byte[] plain = cipher.update(new byte[] {(byte) b});
		return plain[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if(n <= 0) return n;
		try
		{
			cipher.update(b, off, n, b, off);
		}
		catch(GeneralSecurityException ex)
		{
			throw new IOException(ex);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Skipped bytes must still pass through the cipher to keep it in step.
		long skipped = 0;
		while(skipped < n && read() != -1) skipped++;
		return skipped;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}
}
