/*
 * Helpers for durable file writes, whole-file reads, length-prefixed stream encoding, checksums
 * and half-precision floats. Every write and append writes the data, flushes, syncs the file
 * descriptor, then calls fsyncDirectory, which reaches the native directory sync only while the
 * static flag is on. Stream encoders write big-endian length prefixes (four bytes for arrays and
 * long strings, two for short strings), and each has a reader that rebuilds the value. getCRC32,
 * getMD5 and calculateMD5 share lazily created digest objects and one 16 KiB buffer, each guarded
 * by synchronized blocks. main checks the half-precision decoder and encoder against a fixed
 * table.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.CRC32;

public final class FileUtils
{
	
	/**
	 * Gates fsyncDirectory for every writer in the class. While false, writes sync only the file
	 * descriptor. volatile makes a change through setFsyncDirectory visible to other threads.
	 */
	@SuppressWarnings("unused")
	private static volatile boolean fsyncDirectoryAfterFileFsync = false;
	
	
	
	/**
	 * Affects all later writes, appends and copies in the process, since each one ends by calling
	 * fsyncDirectory.
	 */
	public static void setFsyncDirectory(boolean fsync)
	{
		fsyncDirectoryAfterFileFsync = fsync;
	}
	
	
	
	/**
	 * The string is encoded with the platform default charset, and any existing file is truncated.
	 */
	public static void writeFile(String filename, String data)
		throws FileNotFoundException, IOException
	{
		try(FileOutputStream s = new FileOutputStream(filename))
		{
			s.write(data.getBytes());
			s.flush();
			// Forces the file contents onto the device before returning. Flush comes first so
			// buffered bytes are included.
			s.getFD().sync();

			// Runs while the stream is still open, after the data sync, so the directory entry is
			// made durable only once the contents are.
			fsyncDirectory(new File(filename));
		}
	}
	
	
	
	/** Writes an entire file at once. */
	public static void writeFile(File file, String data)
		throws FileNotFoundException, IOException
	{
		try(FileOutputStream s = new FileOutputStream(file))
		{
			s.write(data.getBytes());
			s.flush();
			s.getFD().sync();

			fsyncDirectory(file);
		}
	}
	
	
	
	public static void writeFile(File file, byte[] data)
		throws FileNotFoundException, IOException
	{
		try(FileOutputStream s = new FileOutputStream(file))
		{
			s.write(data);
			s.flush();
			s.getFD().sync();

			fsyncDirectory(file);
		}
	}

	
	
	public static void writeFile(String filename, byte[] data)
		throws FileNotFoundException, IOException
	{
		try(FileOutputStream s = new FileOutputStream(filename))
		{
			s.write(data);
			s.flush();
			s.getFD().sync();

			fsyncDirectory(new File(filename));
		}
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1. The source stream is not closed here;
	 * the caller owns it.
	 */
	public static void writeFile(String filename, InputStream source)
		throws IOException
	{
		byte[] buffer = new byte[4096];
		int    len    = 0;
		try(FileOutputStream out = new FileOutputStream(filename))
		{
			while ((len = source.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
			out.flush();
			out.getFD().sync();

			fsyncDirectory(new File(filename));
		}
	}
	
	
	
	/**
	 * Opens the source, delegates to writeFile(String, InputStream), and closes the source through
	 * try-with-resources. The destination is truncated.
	 */
	public static void writeFile(File dest, File source)
		throws IOException
	{
		try(InputStream in = new FileInputStream(source))
		{
			FileUtils.writeFile(dest.getPath(), in);
		}
	}
	
	
	
	/** Appends data to a file. */
	public static void appendToFile(String filename, InputStream source)
		throws IOException
	{
		byte[]         buffer = new byte[4096];
		int            len    = 0;
		// The true flag opens in append mode, so existing bytes are kept and the new data follows
		// them.
		try(FileOutputStream out = new FileOutputStream(filename, true))
		{
			while ((len = source.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
			out.flush();
			out.getFD().sync();

			fsyncDirectory(new File(filename));
		}
	}
	


	/** Appends data to a file. This writes ALL the data in the file. It'll
	  automatically append to existing data in the destination file. */
	public static void appendToFile(File dest, File source)
		throws IOException
	{
		try(InputStream in = new FileInputStream(source))
		{
			FileUtils.appendToFile(dest.getPath(), in);
		}
	}
	
	
	
	/**
	 * Encodes explicitly as UTF-8, unlike the String writers above, which use the platform default
	 * charset.
	 */
	public static void appendToFile(File dest, String text)
		throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(text.getBytes("UTF-8"));
			out.flush();
			out.getFD().sync();

			fsyncDirectory(dest);
		}
	}
	

	
	public static void appendToFile(File dest, byte[] data)
		throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(data);
			out.flush();
			out.getFD().sync();

			fsyncDirectory(dest);
		}
	}
	
	
	
	/**
	 * Appends only data[offset] through data[offset + length - 1].
	 */
	public static void appendToFile(File dest, byte[] data, int offset, int length)
		throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(data, offset, length);
			out.flush();
			out.getFD().sync();

			fsyncDirectory(dest);
		}
	}
	
	
	
	/**
	 * Native implementation of fsync.
	 *
	 * @param directoryPath
	 *            The directory to fsync
	 */
	private static native void nativeFsyncDirectory(String directoryPath);
	
	
	
	/** Calls fsync() on the parent directory of 'path', or on 'path' itself
	  if it is a directory. */
	public static void fsyncDirectory(File path)
	{
		// With the flag off, the native method is never invoked.
		if (!fsyncDirectoryAfterFileFsync)
			return;
		
		try
		{
			// The absolute form gives a relative name such as "data.txt" a non-null parent for
			// getParentFile.
			File f = path.getAbsoluteFile();
			
			// A path that is not a directory, including one that does not exist, causes its parent
			// to be synced.
			if (f.isDirectory())
				nativeFsyncDirectory(f.getAbsolutePath());
			else
				nativeFsyncDirectory(f.getParentFile().getAbsolutePath());
		}
		catch (Exception | Error ex)
		{
			Log.error("FILE_UTILS", ex);
		}
	}
	
	

	/**
	 * Copies source.length() bytes, as measured before reading starts. dest is neither flushed nor
	 * closed; the caller owns it.
	 */
	public static void copyFile(File source, OutputStream dest)
		throws IOException
	{
		byte[]      buffer = new byte[4096];
		int         len    = 0;
		long        total  = source.length();
		long        count  = 0;
		InputStream in     = new FileInputStream(source);
		try
		{
			// The loop is driven by the byte count taken at the start, not by end-of-stream.
			while (count < total)
			{
				len        = in.read(buffer);
				count     += len;
				dest.write(buffer, 0, len);
			}
		}
		finally
		{
			in.close();
		}
	}
	
	
	
	/** Do a complete copy of the file. Destination will be overwritten if it
	 * already exists. */
	public static void copyFile(File source, File dest)
		throws IOException
	{
		// Any existing destination is removed first, then recreated by the stream below.
		if (dest.exists())
			dest.delete();
		
		try(FileOutputStream out = new FileOutputStream(dest))
		{
			copyFile(source, out);
			out.flush();
			out.getFD().sync();
		}
		
		// Runs after try-with-resources has closed the output stream.
		fsyncDirectory(dest);
	}
	
	
	
	public static String slurp(String filename)
		throws FileNotFoundException, IOException
	{
		return slurp(new File(filename));
	}
	
	
	
	/**
	 * Uses a buffer sized from f.length() at call time and a single read call, and decodes with
	 * the platform default charset.
	 */
	public static String slurp(File f)
		throws FileNotFoundException, IOException
	{
		try(FileInputStream s = new FileInputStream(f))
		{
			byte[] bytes = new byte[(int) f.length()];
			s.read(bytes);

			return new String(bytes);
		}
	}
	
	
	
	/**
	 * BufferedReader.readLine splits on \n, \r or \r\n and strips the terminators. An empty file
	 * yields an empty array. FileReader decodes with the default charset.
	 */
	public static String[] slurpAsLines(File f)
		throws FileNotFoundException, IOException
	{
		ArrayList<String> lines = new ArrayList<>();
		
		try(BufferedReader in = new BufferedReader(new FileReader(f)))
		{
			String line;
			while ((line=in.readLine()) != null)
				lines.add(line);
		}
		
		return lines.toArray(new String[lines.size()]);
	}
	
	
	
	/**
	 * Reads until read returns 0 or -1 instead of trusting File.length(), so it also works for
	 * files whose reported length differs from their content.
	 */
	public static String slurpProcFile(String filename)
		throws FileNotFoundException, IOException
	{
		StringBuffer bf =new StringBuffer();
		byte[] buf=new byte[1024];
		try
		{
			try(FileInputStream is = new FileInputStream(filename))
			{
				int count = 0;
				
				while ((count = is.read(buf)) > 0)
				{
					bf.append(new String(buf, 0, count));
				}
				
				return bf.toString();
			}
		}
		catch (IOException ex)
		{
			throw ex;
		}
	}
	
	
	
	public static String slurpAnyway(String file)
	{
		return slurpAnyway(new File(file));
	}
	
	
	
	/**
	 * Never throws. It returns "" when the file cannot be read or when any exception occurs.
	 */
	public static String slurpAnyway(File f)
	{
		// canRead is also false for a missing file, which therefore returns "" without opening
		// anything.
		if (!f.canRead())
			return "";
		
		
		FileInputStream s = null;
		try
		{
			s = new FileInputStream(f);
			byte[] bytes = new byte[(int) f.length()];
			s.read(bytes);
			String string = new String(bytes);
			s.close();
			return string;
		}
		catch (Exception ex)
		{
			return "";
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (IOException ex)
				{
					Log.error("FILE_UTILS", ex);
				}
			}
		}
	}
	
	
	
	/**
	 * Unlike slurp(File), keeps reading until the array sized from f.length() is full or read
	 * returns -1.
	 */
	public static byte[] slurpData(File f)
		throws FileNotFoundException, IOException
	{
		try(FileInputStream s = new FileInputStream(f))
		{
			int   len   = (int) f.length();
			byte[] bytes = new byte[len];
			int    ret   = 0;
			int    count = 0;
			
			while (ret != -1 && count < len)
			{
				ret = s.read(bytes, count, len - count);
				count += ret;
			}

			return bytes;
		}
	}
	
	
	
	/**
	 * Returns "" for a missing or empty file or on an I/O error. Otherwise it returns the first
	 * line without its terminator.
	 */
	public static String slurpFirstLine(File f)
	{
		if (!f.exists() || f.length()<1)
			return "";
		
		try
		{
			try(BufferedReader r = new BufferedReader(new FileReader(f)))
			{
				String l = r.readLine();
				r.close();
				return l;
			}
		}
		catch (IOException ex)
		{
			return "";
		}
	}
	
	
	
	/**
	 * lineToRead is zero-based. The loop reads lineToRead + 1 lines and keeps the last one, so
	 * lineToRead 2 returns the third line. When the file has fewer lines, readLine yields null and
	 * that null is returned.
	 */
	public static String slurpNthLine(File f, int lineToRead)
	{
		if (!f.exists() || f.length()<1)
			return "";
		
		BufferedReader r = null;
		try
		{
			r = new BufferedReader(new FileReader(f));
			
			String content = "";
			
			for (int line = 0; line <= lineToRead; line++)
				content = r.readLine();

			r.close();
			return content;
		}
		catch (IOException ex)
		{
			return "";
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				}
				catch (IOException ex)
				{
					Log.error("FILE_UTILS", ex);
				}
			}
		}
	}
	
	
	
	/** Same as slurpData, but will NOT throw an exception, and will return
	    as much data as it can read from the file. */
	public static byte[] slurpDataAnyway(File f)
	{
		// A missing file returns the shared empty NOTHING array.
		if (!f.exists())
			return NOTHING;
		
		int           len;
		byte[]        bytes = null;
		int           ret;
		int           count = 0;
		FileInputStream   s = null;
		try
		{
			len = (int) f.length();
			bytes = new byte[len];
			ret = 0;
			
			s = new FileInputStream(f);
			
			while (ret != -1 && count < len)
			{
				ret = s.read(bytes, count, len - count);
				count += ret;
			}

			return bytes;
		}
		catch (Exception ex)
		{
			// On failure, returns whatever prefix was read. For example, an exception after 300 of
			// 1000 bytes returns a 300-byte copy. NOTHING is returned if allocation failed or no
			// bytes arrived.
			if (bytes == null || count == 0)
				return NOTHING;
			else
			{
				byte[] partial = new byte[count];
				System.arraycopy(bytes, 0, partial, 0, count);
				return partial;
			}
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (Exception ex)
				{
					Log.error("FILE_UTILS", ex);
				}
			}
		}
	}
	
	
	
	/** Slurps all the data available on a stream. Proper use of this method
	  depends completely on the stream theoretically returning -1 or throwing
	  an exception (particularly EOFException when the stream is something
	  like a socket).
	  If the stream never ends, the program will probably freeze.
	  */
	public static String slurp(InputStream in)
	{
		// A null stream is treated as empty.
		if (in == null)
			return "";
		
		byte[] buffer = new byte[4096];
		byte[] data   = new byte[0];
		int    len    = 0;
		int    count  = 0;
		
		try
		{
			// Each chunk triggers a new array of exactly count + len bytes plus copies of the old
			// data and the chunk, so data always holds exactly count bytes. Example: chunks of
			// 4096 then 100 give arrays of 4096 then 4196.
			while ((len = in.read(buffer)) > 0)
			{
				byte[] newData = new byte[count + len];
				System.arraycopy(data, 0, newData, 0, count);
				System.arraycopy(buffer, 0, newData, count, len);
				data   = newData;
				count += len;
			}
		}
		catch (java.io.EOFException e)
		{
			// -- This is OK. This means we're done reading.
		}
		catch (Exception ex)
		{
			Log.error("FILE_UTILS", ex);
		}
		
		// Decoded with the platform default charset.
		if (count > 0)
			return new String(data);
		else
			return "";
	}
	
	
	
	/** Same as slurpFirstLine and will return a default value if the file
	  is unreadable. */
	public static int slurpInt(String filename, int defaultValue)
	{
		// Parses the trimmed first line. A missing or empty file gives "", which makes parseInt
		// throw, so defaultValue is returned. For example, a file containing "42\n" gives 42.
		try
		{
			return Integer.parseInt(slurpFirstLine(new File(filename)).trim());
		}
		catch (Exception | Error ex)
		{
			return defaultValue;
		}
	}
	
	
	
	/**
	 * Zero length, so sharing one instance among callers exposes no contents.
	 */
	public static final byte[] NOTHING = new byte[0];
	
	
	
	/**
	 * Created on first use by getCRC32, then reused and reset for each file.
	 */
	private static CRC32 crc32 = null;
	/**
	 * Shared by getMD5 and calculateMD5, and locked by both while in use.
	 */
	private static MessageDigest md5 = null;
	/**
	 * Scratch buffer used by both file checksum methods. Each holds synchronized(readData) while
	 * filling it.
	 */
	private static final byte[] readData = new byte[16384];
	
	
	
	// IMPORTANT NOTE: getCRC32() and getMD5() are not thread safe.
	
	public static long getCRC32(File f)
		throws FileNotFoundException, IOException
	{
		if (crc32 == null)
			crc32 = new CRC32();
		
		// Holding this lock keeps reset, update and getValue from being interleaved with another
		// call that uses the same CRC32.
		synchronized(crc32)
		{
			crc32.reset();
			
			try(FileInputStream in = new FileInputStream(f))
			{
				long count = 0;
				long len   = f.length();
				int  ret   = 0;

				synchronized(readData)
				{
					// Bounded by the length measured before reading. A -1 from read ends the loop
					// by setting count to len.
					while (count < len)
					{
						ret = in.read(readData, 0, readData.length);

						if (ret == -1)
							count = len;
						else
						{
							count += ret;
							crc32.update(readData, 0, ret);
						}
					}
				}

				// The unsigned 32-bit CRC occupies the low bits of the returned long.
				return crc32.getValue();
			}
		}
	}
	
	
	
	/**
	 * Returns the 16-byte MD5 digest, or null if the MD5 algorithm is unavailable.
	 */
	public static byte[] getMD5(File f)
		throws FileNotFoundException, IOException
	{
		if (md5 == null)
		{
			try
			{
				md5 = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException ex)
			{
				Log.error("FILE_UTILS", ex);
				return null;
			}
		}
		
		synchronized(md5)
		{
			md5.reset();
			
			try(FileInputStream s = new FileInputStream(f))
			{
				long count = 0;
				long len   = f.length();
				int  ret   = 0;

				synchronized(readData)
				{
					while (count < len)
					{
						ret = s.read(readData, 0, readData.length);

						if (ret == -1)
							count = len;
						else
						{
							count += ret;
							md5.update(readData, 0, ret);
						}
					}
				}

				// digest() also resets the shared instance for the next caller.
				return md5.digest();
			}
		}
	}



	/**
	 * Returns the digest as 32 lowercase hex characters. A null string hashes empty input; null is
	 * returned only when MD5 is unavailable.
	 */
	public static String calculateMD5(String string)
	{
		if (md5 == null)
		{
			try
			{
				md5 = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException ex)
			{
				Log.error("FILE_UTILS", ex);
				return null;
			}
		}

		synchronized(md5)
		{
			md5.reset();
			
			if (string != null)
				md5.update(string.getBytes(StandardCharsets.UTF_8));
			
			byte[] d = md5.digest();
			StringBuffer buf = new StringBuffer();
			
			for (int i=0; i<d.length; i++)
			{
				// Masking gives 0..255. For example, byte -1 becomes 255, which prints "ff".
				int val = d[i] & 0xff;
				// Pads single-digit values, so 10 prints "0a" rather than "a" and every byte takes
				// two characters.
				if (val < 0x10)
					buf.append("0");
				
				buf.append(Integer.toHexString(val));
			}
			
			return buf.toString();
		}
	}
	
	
	
	/** Reads a line from a stream into an array of bytes. Given array is
	  initialized first so it's safe to reuse frequently.*/
	public static int readLine(InputStream in, byte[] array)
		throws IOException
	{
		// Clearing the whole array means no bytes from a longer previous line remain after the
		// returned length.
		for (int i=0; i<array.length; i++)
			array[i] = 0;
		
		int i=0;
		while (i<array.length)
		{
			int b = in.read();

			// At end of stream, '\n' is stored just past the line bytes. The return value is the
			// number of line bytes read, which is always less than array.length here.
			if (b == -1)
			{
				array[i] = '\n';
				return i;
			}
			else if (b == '\r' || b == '\n')
			{
				if (b == '\n')
					return i;
			}
			else
				array[i++] = (byte) b;
		}
		// A line that fills the array returns array.length. The rest of that line stays in the
		// stream for the next call.
		return array.length;
	}
	
	
	
	/** Writes a 4 byte length followed by the array to the stream. Use
	  readArray() to read it back. A null or empty array is written as a
	  zero length.*/
	public static void writeArray(OutputStream out, byte[] bytes)
		throws IOException
	{
		if (bytes != null && bytes.length > 0)
		{
			int len = bytes.length;

			// Length is written big-endian, high byte first. For example, 300 is written as bytes
			// 0, 0, 1, 44.
			out.write((len >> 24) & 0xFF);
			out.write((len >> 16) & 0xFF);
			out.write((len >>  8) & 0xFF);
			out.write( len        & 0xFF);

			out.write(bytes);
		}
		else
		{
			// A null or empty array is written as length zero, and readArray returns the empty
			// NULL_BYTE_ARRAY for it.
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		}
	}
	
	
	
	/** Reads an array from the stream. See writeArray for details. */
	public static byte[] readArray(InputStream in)
		throws IOException
	{
		int len = 0;
		
		// Each read yields 0..255, so shifting and OR-ing rebuild the big-endian length. A leading
		// byte of 128 or more makes len negative, which is handled like zero.
		for (int i=0; i<4; i++)
		{
			int r = in.read();
			if (r == -1)
				throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}
		
		if (len > 0)
		{
			return readBytes(in, len);
		}
		else
			return NULL_BYTE_ARRAY;
	}
	
	
	
	public static final byte[] NULL_BYTE_ARRAY = new byte[0];
	
	
	
	/** Reads exactly len bytes from the stream, growing the result as data
	  arrives instead of allocating the whole announced length up front. */
	private static byte[] readBytes(InputStream in, int len)
		throws IOException
	{
		// Capacity starts at no more than 4096 and grows only as bytes arrive. A length of
		// 1,000,000 on a short stream ends in EOFException without reserving a megabyte first.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[4096];
		int count = 0;
		
		while (count < len)
		{
			// Never asks for more than the remaining count, so bytes belonging to the next field
			// stay in the stream.
			int ret = in.read(chunk, 0, Math.min(chunk.length, len - count));
			if (ret == -1)
				throw new EOFException("FileUtils.readFully: End of file reached! (read returned -1)");
			
			out.write(chunk, 0, ret);
			count += ret;
		}
		
		return out.toByteArray();
	}
	
	
	
	private static final String LOG_ID = "FILE_UTILS";
	
	
	
	/**
	 * The length is the UTF-8 byte count, not the char count: "é" is written as length 2. null is
	 * written as length zero and reads back as "".
	 */
	public static void writeLongUTF(OutputStream out, String text)
		throws IOException
	{
		if (text != null)
		{
			byte[] bytes = text.getBytes("UTF-8");
			int len = bytes.length;

			out.write((len >> 24) & 0xFF);
			out.write((len >> 16) & 0xFF);
			out.write((len >>  8) & 0xFF);
			out.write( len        & 0xFF);

			out.write(bytes);
		}
		else
		{
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		}
	}
	
	
	
	/** Reads a 4 byte length plus string data from the stream. See
	  writeLongUTF for details. */
	public static String readLongUTF(InputStream in)
		throws IOException
	{
		int len = 0;
		
		for (int i=0; i<4; i++)
		{
			int r = in.read();
			if (r == -1)
				throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}
		
		if (len > 0)
		{
			byte[] buf = readBytes(in, len);
			return new String(buf, "UTF-8");
		}
		else
			return "";
	}
	
	
	
	/** Reads a UTF-8 string from the stream with an up to maxBytes byte
	  limit. If the string is larger than maxBytes, it will read and discard 
	  the rest (without pre-allocating a big buffer). This is to prevent 
	  malicious clients from intentionally causing memory allocation problems.
	  */
	public static String readLongUTF(InputStream in, int maxBytes)
		throws IOException
	{
		int len = 0;
		
		for (int i=0; i<4; i++)
		{
			int r = in.read();
			if (r == -1)
				throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}
		
		if (len > 0)
		{
			// Keeps at most maxBytes. For example, with len 10000 and maxBytes 1024, 1024 bytes go
			// into buf and 8976 are skipped in chunks of up to 4096, leaving the stream just past
			// the field.
			int bytes_to_read = Math.min(maxBytes, len); 
			byte[] buf = new byte[bytes_to_read];
			readFully(in, buf);
			
			if (len > maxBytes)
			{
				byte[] discard = new byte[4096];
				int ret = 0;
				int count = bytes_to_read;
				
				while (count < len)
				{
					ret = in.read(discard, 0, Math.min(discard.length, len - count));
					// If the stream ends during skipping, reading stops and the truncated text is
					// still returned.
					if (ret == -1)
						break;
					
					count += ret;
				}
			}
			
			// Truncation can split a multi-byte character. The decoder replaces that partial
			// sequence with the replacement character.
			return new String(buf, "UTF-8");
		}
		else
			return "";
	}
	
	
	
	/** Writes a two byte length plus a UTF-8 string to the stream. The
	length is the length of the encoded string, not the number of characters. */
	public static void writeUTF(OutputStream out, String text)
		throws IOException
	{
		if (text != null)
		{
			byte[] bytes = text.getBytes("UTF-8");
			int len = bytes.length;

			// Only the low 16 bits of the length are written, so readUTF recovers text only up to
			// 65535 encoded bytes.
			out.write((len >> 8) & 0xFF);
			out.write( len       & 0xFF);

			out.write(bytes);
		}
		else
		{
			out.write(0);
			out.write(0);
		}
	}
	
	
	
	/** Reads a 2 byte length plus string data from the stream. See writeUTF 
	for details. */
	public static String readUTF(InputStream in)
		throws IOException
	{
		int r = in.read();
		if (r == -1)
			throw new EOFException("FileUtils.readUTF: end of File reached! (read returned -1)");
		// The high byte comes first. Together the two reads give a length from 0 to 65535, and the
		// buffer below is allocated at that size directly.
		int len = (r << 8);
		
		r = in.read();
		if (r == -1)
			throw new EOFException("FileUtils.readUTF: end of File reached! (read returned -1)");
		len |= r;
		
		if (len > 0)
		{
			byte[] buf = new byte[len];
			readFully(in, buf);
			return new String(buf, "UTF-8");
		}
		else
			return "";
	}
	
	
	
	
	/**
	 * Reads exactly 8 bytes, throwing EOFException from readFully if the stream ends early. Pairs
	 * with writeLong, which uses the same Utilities flag.
	 */
	public static long readLong(InputStream in)
		throws IOException
	{
		byte[] t = new byte[8];
		readFully(in, t);
		return Utilities.parseLong(t, 0, true);
	}
	
	
	
	public static void writeLong(OutputStream out, long value)
		throws IOException
	{
		byte[] t = new byte[8];
		Utilities.storeLong(t, 0, true, value);
		out.write(t);
	}
	
	
	
	public static int readInt(InputStream in)
		throws IOException
	{
		byte[] t = new byte[4];
		readFully(in, t);
		return Utilities.parseInt(t, 0, true);
	}
	
	
	
	public static void writeInt(OutputStream out, int value)
		throws IOException
	{
		byte[] t = new byte[4];
		Utilities.storeInt(t, 0, true, value);
		out.write(t);
	}
	
	
	
	/**
	 * Stores the raw IEEE 754 bits through writeLong. doubleToLongBits turns every NaN into the
	 * canonical NaN, so NaN payloads do not round-trip.
	 */
	public static void writeDouble(OutputStream out, double value)
		throws IOException
	{
		writeLong(out, Double.doubleToLongBits(value));
	}
	
	
	
	public static double readDouble(InputStream in)
		throws IOException
	{
		return Double.longBitsToDouble(readLong(in));
	}
	
	
	
	/** Read enough data to fill the buffer. */
	public static void readFully(InputStream in, byte[] buffer)
		throws IOException
	{
		int ret   = 0;
		int len   = buffer.length;
		int count = 0;
			
		// Repeats reads because a single read may return fewer bytes than requested.
		while (ret != -1 && count < len)
		{
			ret = in.read(buffer, count, len - count);
			count += ret;
		}
		
		// The loop exits with -1 only when the stream ended before the buffer was full.
		if (ret == -1) // -- We only get -1 when the stream has ended.
			throw new EOFException("FileUtils.readFully: End of file reached! (read returned -1)");
	}
	
	
	
	public static void writeShort(OutputStream out, int value)
		throws IOException
	{
		byte[] t = new byte[2];
		Utilities.storeShort(t, 0, true, value);
		out.write(t);
	}
	
	
	
	/**
	 * Unlike slurpFirstLine, exceptions propagate, and an empty file returns null from readLine.
	 */
	public static String readFirstLine(String filename)
		throws IOException
	{
		try(BufferedReader r = new BufferedReader(new FileReader(filename)))
		{
			return r.readLine();
		}
	}
	
	
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. listFiles returns
	 * null for a plain file, so a file passed in is deleted directly.
	 */
	public static void deleteDirectory(File directory)
		throws IOException
	{
		Log.info("FILE_UTILS", "deleting directory "+directory);
		
		File[] files = directory.listFiles();
		
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
		
		directory.delete();
	}
	
	
	
	/**
	 * Buffers the whole response in memory and decodes it with the platform default charset. A
	 * malformed URL throws MalformedURLException, which is an IOException.
	 */
	public static String slurpURL(String url)
		throws IOException
	{
		URL u = new URL(url);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		
		byte buf[]=new byte[4096];
		int count;
		
		try(InputStream in = u.openStream())
		{
			while ( (count = in.read(buf)) != -1)
				out.write(buf, 0, count);
		}
		
		return new String(out.toByteArray());
	}
	
	
	
	/** Decodes a big-endian IEEE 754 half-precision float at the given
	* offset. Subnormal values are decoded as zero. */
	public static double readHalfPrecisionFloat(byte[] buffer, int offset)
	{
		// Builds the 16-bit value high byte first. Masking each byte stops sign extension.
		int val = ((((int) buffer[offset])&0xff) << 8) | (((int) buffer[offset+1])&0xff);
		
		// Restores the implicit leading 1 as bit 10, giving an 11-bit significand from 1024 to
		// 2047.
		double result = (val & 0x3FF) | 0x400;
		
		// Removes the exponent bias of 15, so the field range 0..31 becomes -15..16.
		int exponent = ((val >> 10) & 0x1F) - 15;
		
		// An exponent field of zero also returns positive 0 for negative zero.
		if (exponent == -15)
		{
			return 0;
		}
		else if (exponent == 16)
		{
			// -- All exponent bits set: infinity or NaN
			if ((val & 0x3FF) == 0)
			{
				if ((val & 0x8000) == 0x8000)
					return Double.NEGATIVE_INFINITY;
				else
					return Double.POSITIVE_INFINITY;
			}
			else
				return Double.NaN;
		}
		else
		{
			// Value equals significand times 2^(exponent - 10). For example, fraction 512 with
			// exponent 1 gives 1536 × 2^-9 = 3.
			result = result * Math.pow(2, exponent - 10);

			if ((val & 0x8000) == 0x8000) // -- Sign
				return -result;
			else
				return result;
		}
	}
	
	
	
	/**
	 * Writes two big-endian bytes at offset. Infinity gets an all-ones exponent with zero
	 * fraction, and NaN gets an all-ones exponent with a nonzero fraction.
	 */
	public static void storeHalfPrecisionFloat(double value, byte[] buffer, int offset)
	{
		if (Double.isInfinite(value))
		{
			if (value > 0)
				buffer[offset] = 0x7C;
			else
				buffer[offset] = (byte) 0xFC;
			
			buffer[offset+1] = 0;
			
			return;
		}
		else if(Double.isNaN(value))
		{
			buffer[offset] = 0x7C;
			buffer[offset+1] = 0x01;
			
			return;
		}
		
		// Clamps to the largest finite half value, so large inputs never encode as infinity.
		if (value > 65_504)
			value = 65_504;
		
		if (value < -65_504)
			value = -65_504;
		
		int exp;
		// The floor of log2 is taken exactly from the double's own exponent bits, so values just
		// below a power of two stay below it. Example 0.333 gives -2, and 0.25 gives -2 as well.
		exp = Math.getExponent(Math.abs(value));
		
		// Exponents below -14 map to field 0, which readHalfPrecisionFloat decodes as 0. A value
		// of 0 has exponent -1023 and therefore lands here, giving mantissa 0.
		if (exp < -14)
			exp = -15;
		
		// Scales so the leading 1 lands on bit 10, truncating toward zero. For example, 3 has
		// exponent 1, 3 × 2^9 = 1536, and masking leaves fraction 512.
		int mantissa = (int) (Math.abs(value) * Math.pow(2, 10 - exp));
		
		// -0.0 compares as >= 0, so it gets no sign bit and encodes as positive zero.
		int hpf = (value >= 0) ? 0 : 0x8000;
		
		// The 0x3FF mask drops the implicit leading bit, and exp + 15 restores the bias.
		hpf = hpf | ((exp + 15) << 10) | (mantissa & 0x3FF);
		
		buffer[offset]   = (byte) (hpf >> 8);
		buffer[offset+1] = (byte) hpf;
	}
	
	
	
	/**
	 * For each live thread, writes its name, a formatted trace and blank lines, using the default
	 * charset. Thread order follows the map's key set, which is unspecified.
	 */
	public static void writeAllStackTraces(OutputStream out)
		throws IOException
	{
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		
		for (Thread t : stacks.keySet())
		{
			out.write((t.getName()+":\n").getBytes());
			StackTraceElement[] s = stacks.get(t);
			out.write(Utilities.formatStackTrace(s).getBytes());
			out.write("\n\n\n\n".getBytes());
		}
	}
	
	
	
	/**
	 * Decodes each byte pair and compares it with the expected double, then encodes each expected
	 * double and compares the bytes. Mismatches are printed, and each success line appears only
	 * when all its cases pass.
	 */
	public static void main(String[] argv)
	{
		// Entries match results by index. The (byte) casts are required for values above 0x7F.
		byte[][] source =
		{
			{ 0x3C, 0x00 },
			{ 0x3C, 0x01 },
			{ (byte) 0xC0, 0x00 },
			{ (byte) 0x7B, (byte) 0xFF },
			{ 0, 0 },
			{ 0x35, 0x55 },
			{ (byte) 0xB5, 0x55 },
			{ (byte) 0x1A, 0x24 }
		};
		
		double[] results =
		{
			1,
			1.0009765625,
			-2,
			65504,
			0.0,
			0.333251953125,
			-0.333251953125,
			0.00299835205078125
		};
		
		boolean success = true;
		
		for (int i=0; i<source.length; i++)
		{
			double r = FileUtils.readHalfPrecisionFloat(source[i], 0);
			
			if (r != results[i])
			{
				System.out.println(i+": "+FileUtils.readHalfPrecisionFloat(source[i], 0)+" instead of "+results[i]);
				success = false;
			}
		}
		
		if (success)
			System.out.println("All floating point half-precision decodes passed.");
		
		
		success = true;
		
		byte[] buf = new byte[2];
		for (int i=0; i<results.length; i++)
		{
			FileUtils.storeHalfPrecisionFloat(results[i], buf, 0);
			
			if (buf[0] != source[i][0] || buf[1] != source[i][1])
			{
				System.out.println(i+": "+Utilities.arrayToString(buf)+" instead of "+Utilities.arrayToString(source[i])+" ("+FileUtils.readHalfPrecisionFloat(buf, 0)+" instead of "+results[i]+")");
				success = false;
			}
		}
		
		if (success)
			System.out.println("All floating point half-precision encodes passed.");
	}
}
