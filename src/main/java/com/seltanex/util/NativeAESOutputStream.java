package com.seltanex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a stream with AES in CFB8 mode (the mode SecureProtocol's client uses). Every byte is
 * passed on as soon as it is written, so flush needs no padding. The JDK cipher does the work.
 */
public class NativeAESOutputStream extends FilterOutputStream
{
	private final Cipher cipher;

	public NativeAESOutputStream(byte[] key, byte[] iv, OutputStream out) throws IOException
	{
		super(out);
		try
		{
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		catch(GeneralSecurityException ex)
		{
			throw new IOException("Unable to set up AES encryption: " + ex, ex);
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(cipher.update(new byte[] {(byte) b}));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if(len == 0) return;
		out.write(cipher.update(b, off, len));
	}
}
