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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * This class contains general purpose utility methods for doing useful things.
 */

final public class FileUtils
{

	private static volatile boolean fsyncDirectoryAfterFileFsync = false;
	public static void setFsyncDirectory(boolean fsync) {
		fsyncDirectoryAfterFileFsync = fsync;
	}

	/*
		Some overloads for common operations to put a file's contents at a filename/file location.
	 */

	public static void writeFile(String filename, String data) throws FileNotFoundException, IOException
	{
		try (FileOutputStream s = new FileOutputStream(filename))
		{
			s.write(data.getBytes());
			s.flush();
			// The data is flushed and fsynced to disk before the directory is synced.
			s.getFD().sync();
			fsyncDirectory(new File(filename));
		}
	}

	public static void writeFile(File file, String data) throws FileNotFoundException, IOException
	{
		try (FileOutputStream s = new FileOutputStream(file))
		{
			s.write(data.getBytes());
			s.flush();
			s.getFD().sync();
			fsyncDirectory(file);
		}
	}

	public static void writeFile(File file, byte[] data) throws FileNotFoundException, IOException
	{
		try (FileOutputStream s = new FileOutputStream(file))
		{
			s.write(data);
			s.flush();
			s.getFD().sync();
			fsyncDirectory(file);
		}
	}
	
	public static void writeFile(String filename, byte[] data) throws FileNotFoundException, IOException
	{
		try (FileOutputStream s = new FileOutputStream(filename))
		{
			s.write(data);
			s.flush();
			s.getFD().sync();
			fsyncDirectory(new File(filename));
		}
	}

	public static void writeFile(String filename, InputStream source) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(filename))
		{
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = source.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.getFD().sync();
			fsyncDirectory(new File(filename));
		}
	}

	public static void writeFile(File dest, File source) throws IOException
	{
		try (InputStream in = new FileInputStream(source))
		{
			writeFile(dest.getPath(), in);
		}
	}

	public static void appendToFile(String filename, InputStream source) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(filename, true))
		{
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = source.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.getFD().sync();
			fsyncDirectory(new File(filename));
		}
	}

	public static void appendToFile(File dest, File source) throws IOException
	{
		try (InputStream in = new FileInputStream(source))
		{
			appendToFile(dest.getPath(), in);
		}
	}

	public static void appendToFile(File dest, String text) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(text.getBytes("UTF-8"));
			out.flush();
			out.getFD().sync();
			fsyncDirectory(dest);
		}
	}

	public static void appendToFile(File dest, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(data);
			out.flush();
			out.getFD().sync();
			fsyncDirectory(dest);
		}
	}

	public static void appendToFile(File dest, byte[] data, int offset, int length) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(dest, true))
		{
			out.write(data, offset, length);
			out.flush();
			out.getFD().sync();
			fsyncDirectory(dest);
		}
	}

	public static void fsyncDirectory(File path) {
		// Directory syncing is off until setFsyncDirectory(true) is called. When it is on, a new
		// file's directory entry is synced along with the file's data.
		if ( !fsyncDirectoryAfterFileFsync ) return;
		try{
			// getAbsoluteFile is needed when the path given has no parent directories in it, e.g. relative paths like "test.txt"
			// We still want to sync the current directory in that case.
			File f = path.getAbsoluteFile();
			if ( f.isDirectory() ) {
				nativeFsyncDirectory(f.getAbsolutePath());
			} else {
				// For a file, the directory holding it is synced.
				nativeFsyncDirectory(f.getParentFile().getAbsolutePath());
			}
		}catch(Exception | Error ex){
			Log.error("FILE_UTILS", ex);
		}
	}

	private static native void nativeFsyncDirectory(String path);

	public static void copyFile(File source, OutputStream dest) throws IOException
	{
		byte[] buffer = new byte[4096];
		long total = source.length();
		long count = 0;
		InputStream in = new FileInputStream(source);
		try{
			// The loop is bounded by the length at call time, and every read must return data. If
			// the file shrinks, read returns -1 and the write call is given a negative length.
			while(count < total)
			{
				int len = in.read(buffer);
				dest.write(buffer, 0, len);
				count += len;
			}
		}finally{
			in.close();
		}
	}

	public static void copyFile(File source, File dest) throws IOException
	{
		// The old file is deleted first, so the copy starts as a new file rather than being
		// truncated in place.
		if(dest.exists())
			dest.delete();
		FileOutputStream out = new FileOutputStream(dest);
		try (out) {
			copyFile(source, out);
			out.flush();
			out.getFD().sync();
		}
		// This runs after try-with-resources has closed the stream.
		fsyncDirectory(dest);
	}

	/*
		Some overloads for common operations to get file contents as a string.
	 */

	public static String slurp(String filename) throws FileNotFoundException, IOException
	{
		return slurp(new File(filename));
	}

	public static String slurp(File f) throws FileNotFoundException, IOException
	{
		try (FileInputStream s = new FileInputStream(f))
		{
			// One read of f.length() bytes is used, without looping. Files over 2 GB overflow the
			// int cast.
			byte[] bytes = new byte[(int)f.length()];
			s.read(bytes);
			return new String(bytes);
		}
	}

	public static String[] slurpAsLines(File f) throws FileNotFoundException, IOException {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	// Proc files don't know how large they are, so we have to read them piecemeal
	public static String slurpProcFile(String filename) throws FileNotFoundException, IOException
	{
		StringBuffer bf = new StringBuffer();
		byte[] buf = new byte[1024];
		try{
			try(FileInputStream is = new FileInputStream(filename))
			{
				int count = 0;
				// A read of 0 or -1 ends the loop; the length reported by such files is not used.
				while ((count = is.read(buf)) > 0) {
					bf.append(new String(buf, 0, count));
				}
				return bf.toString();
			}
		}catch(IOException ex){
			throw ex;
		}
	}

	/**
		Reads in a string, but won't throw an exception.  If this is guaranteed
		to be used in a read only filesystem, this is useful.
	 */
	public static String slurpAnyway(String file)
	{
		return slurpAnyway(new File(file));
	}

	public static String slurpAnyway(File f)
	{
		FileInputStream s = null;
		// An unreadable file or any exception gives "" rather than an error.
		if (!f.canRead())
			return "";
		try{
			s = new FileInputStream(f);
			byte[] bytes = new byte[(int)f.length()];
			s.read(bytes);
			String string = new String(bytes);
			s.close();
			return string;
		}catch(Exception ex){
			return "";
		} finally{
			if ( s != null ) {
				try {
					s.close();
				} catch (IOException e) {
					Log.error("FILE_UTILS", e);
				}
			}
		}
	}

	public static byte[] slurpData(File f) throws FileNotFoundException, IOException
	{
		try{
			try (FileInputStream s = new FileInputStream(f))
			{
				int len = (int)f.length();
				byte[] bytes = new byte[len];
				int ret = 0, count = 0;
				// Keep reading until the whole file is in, since a single read may return fewer bytes.
				while(ret != -1 && count < len)
				{
					ret = s.read(bytes, count, len - count);
					count += ret;
				}

				return bytes;
			}
		}catch(IOException ex){
			throw ex;
		}
	}

	/**
		Gets the first line from a file and closes it.  Returns an empty string on an error, or if the file is empty.
	 */
	public static String slurpFirstLine(File f)
	{
		// A missing or zero-length file returns "", but a file with data and an I/O error also
		// returns "". readLine can still give null.
		if ((!f.exists())||(f.length() < 1)) {
			return "";
		}
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String l = r.readLine();

			r.close();
			return l;
		} catch (IOException ex) {
			return "";
		}
	}

	/**
		Gets the line with the given zero-based index from a file and closes it.  Returns an empty string on an error,
		or if the file is empty or does not exist.  If the file has fewer lines, it will return null.
	 */

	public static String slurpNthLine(File f, int lineToRead)
	{
		if ((!f.exists())||(f.length() < 1)) {
			return "";
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(f));
			String content = "";

			// Reads lineToRead + 1 lines; past the end of the file readLine gives null, and null
			// is returned.
			for (int line = 0; line <= lineToRead; line++)
			{
				content = r.readLine();
			}

			r.close();
			return content;
		} catch (IOException ex) {
			return "";
		} finally {
			if ( r != null ) {
				try {
					r.close();
				} catch (IOException e) {
					Log.error("FILE_UTILS", e);
				}
			}
		}
	}

	/**
		Reads in a byte[], but won't throw an exception.  If this is
		guaranteed to be used in a read only filesystem, this is useful.
	 */
	public static byte[] slurpDataAnyway(File f)
	{
		FileInputStream s = null;
		if (!f.exists()){
			return NOTHING;
		}
		int count = 0;
		byte[] bytes = null;
		try{
			int len = (int)f.length();
			bytes = new byte[len];
			int ret = 0;
			// Keep reading until the whole file is in; on an error, whatever was read so far is returned.
			s = new FileInputStream(f);
			while(ret != -1 && count < len)
			{
				ret = s.read(bytes, count, len - count);
				count += ret;
			}
			return bytes;
		}catch(Exception ex){
			// After an exception, the bytes read so far are returned as a shorter array; nothing
			// read gives NOTHING.
			if (bytes != null && count != 0)
			{
				byte[] partial = new byte[count];
				System.arraycopy(bytes, 0, partial, 0, count);
				return partial;
			}
			return NOTHING;
		} finally{
			if ( s != null ) {
				try {
					s.close();
				} catch (Exception e) {
					Log.error("FILE_UTILS", e);
				}
			}
		}
	}

	public static String slurp(InputStream in)
	{
		if ( in == null ) {
			return "";
		}

		byte[] buffer = new byte[4096];
		byte[] data = new byte[0];
		int count = 0;
		int len = 0;
		try{
			// Each chunk copies the whole buffer again, so the cost grows with the square of the
			// input size. Read errors are logged and the partial data is returned.
			while((len = in.read(buffer)) > 0)
			{
				byte[] newData = new byte[count + len];
				System.arraycopy(data, 0, newData, 0, count);
				System.arraycopy(buffer, 0, newData, count, len);
				data = newData;
				count += len;
			}
		}catch(Exception ex){
			Log.error("FILE_UTILS", ex);
		}
		if ( count > 0 ) {
			return new String(data);
		}
		return "";
	}

	public static int slurpInt(String filename, int defaultValue) {
		int value = defaultValue;

		try {
			String s = slurpFirstLine(new File(filename));
			// Trims the text; a missing file gives "", and a parse failure of any kind returns
			// defaultValue.
			value = Integer.parseInt(s.trim());
		}
		catch ( Exception | Error ex ) { }

		return value;
	}

	public static final byte[] NOTHING = new byte[0];

	private static CRC32 crc32 = null;
	private static MessageDigest md5 = null;
	private static final byte[] readData = new byte[16384];

	public static long getCRC32(File f) throws FileNotFoundException, IOException
	{
		if (crc32 == null)
			crc32 = new CRC32();

		// The lazily created CRC32 object and the shared readData buffer are the locks. Every
		// getCRC32 and getMD5 call uses the same 16 KB buffer.
		synchronized (crc32)
		{
			crc32.reset();
			try (FileInputStream in = new FileInputStream(f))
			{
				long count = 0;
				long len = f.length();

				synchronized (readData)
				{
					// Reads until f.length() bytes have been seen; a -1 ends the loop early, so a
					// file that shrinks gives the CRC of what was read.
					while (count < len)
					{
						int ret = in.read(readData, 0, readData.length);
						if (ret != -1) {
							count += ret;
							crc32.update(readData, 0, ret);
						} else
							count = len;
					}
				}

				return crc32.getValue();
			}
		}
	}


	public static byte[] getMD5(File f) throws FileNotFoundException, IOException
	{
		try
		{
			if (md5 == null)
				md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.error("FILE_UTILS", ex);
			return null;
		}

		// The MD5 instance is shared with calculateMD5; reset and digest must run inside this lock
		// so calls do not mix their data.
		synchronized (md5)
		{
			md5.reset();
			try (FileInputStream s = new FileInputStream(f))
			{
				long count = 0;
				long len = f.length();

				synchronized (readData)
				{
					while (count < len)
					{
						int ret = s.read(readData, 0, readData.length);
						if (ret != -1) {
							count += ret;
							md5.update(readData, 0, ret);
						} else
							count = len;
					}
				}

				return md5.digest();
			}
		}
	}


	public static String calculateMD5(String string)
	{
		try
		{
			if (md5 == null)
				md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.error("FILE_UTILS", ex);
			return null;
		}

		synchronized (md5)
		{
			md5.reset();
			// A null string hashes as empty input.
			if (string != null)
				md5.update(string.getBytes());

			byte[] d = md5.digest();
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<d.length; i++)
			{
				// Bytes are formatted as two lowercase hex digits each, zero-padded, so 0x0A gives
				// "0a" and the result is always 32 characters.
				int val = d[i]&0xFF;
				if (val < 0x10)
					buf.append("0");

				buf.append(Integer.toHexString(val));
			}

			return buf.toString();
		}
	}


	/**
		This method reads a line from an InputStream.  The line ends at '\n'; '\r' characters are skipped.
		To know if an empty line, or just a \n was encountered, it must be determined if the return value was greater than 0 or equal
		to 0.
		@throws IOException
	 */
	public static int readLine(InputStream in, byte[] array) throws IOException
	{
		// clear buffer.

		for (int i=0; i<array.length; i++)
			array[i] = 0;

		int b;
		int i = 0;
		// A line that fills the array is cut short; the rest stays in the stream and is returned
		// by the next call.
		while (i < array.length)
		{
			b = in.read();
			// At end of stream a '\n' is placed after the data and the byte count is returned. The
			// caller cannot tell end of stream apart from a line end.
			if ((b == -1))
			{
				array[i] = '\n';
				return i;
			}

			// ignore carriage returns.

			if ((b != '\r') && (b != '\n'))
				array[i++] = (byte) b;

			if (b == '\n')
				return i;
		}

		// we are past array's length, return length of array.

		return array.length;
	}

	/**
	 * Writes a 4-byte big-endian length followed by the bytes. Null and empty both write length 0,
	 * so readArray cannot tell them apart.
	 */
	public static void writeArray(OutputStream out, byte[] bytes) throws IOException {
		if ((bytes == null) || (bytes.length <= 0)) {
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		} else {
			int len = bytes.length;
			out.write((len >> 24) & 0xff);
			out.write((len >> 16) & 0xff);
			out.write((len >> 8) & 0xff);
			out.write(len & 0xff);
			out.write(bytes);
		}
	}

	/**
	 * Rebuilds the big-endian length one byte at a time; {0,0,1,0} gives 256. A top byte of 0x80
	 * or more makes len negative, which is treated the same as 0.
	 */
	public static byte[] readArray(InputStream in) throws IOException {
		int len = 0;
		for(int i=0;i<4;i++) {
			int r = in.read();
			if ( r == -1 ) throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}

		if ( len > 0 ) {
			return readBytes(in, len);
		} else {
			// Every empty result shares this one array, so callers must not write into it.
			return NULL_BYTE_ARRAY;
		}
	}
	public static final byte[] NULL_BYTE_ARRAY = new byte[0];

	private static byte[] readBytes(InputStream in, int len) throws IOException {
		// The initial size is capped at 4096, so a huge length read from the stream does not
		// allocate its full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[4096];
		int count = 0;
		while ( count < len ) {
			int ret = in.read(chunk, 0, Math.min(chunk.length, len - count));
			if ( ret == -1 ) throw new EOFException("FileUtils.readFully: End of file reached! (read returned -1)");
			out.write(chunk, 0, ret);
			count += ret;
		}
		return out.toByteArray();
	}

	private static final String LOG_ID="FILE_UTILS";

	public static void writeLongUTF(OutputStream out, String text) throws IOException {
		if ((text == null)) {
			out.write(0);
			out.write(0);
			out.write(0);
			out.write(0);
		} else {
			byte[] bytes = text.getBytes("UTF-8");
			int len = bytes.length;
			out.write((len >> 24) & 0xff);
			out.write((len >> 16) & 0xff);
			out.write((len >> 8) & 0xff);
			out.write(len & 0xff);
			out.write(bytes);
		}
	}

	public static String readLongUTF(InputStream in) throws IOException {
		int len = 0;
		for(int i=0;i<4;i++) {
			int r = in.read();
			if ( r == -1 ) throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}

		if ( len > 0 ) {
			byte[] buf = readBytes(in, len);
			return new String(buf, "UTF-8");
		} else {
			return "";
		}
	}

	public static String readLongUTF(InputStream in, int maxBytes) throws IOException {
		int len = 0;
		for(int i=0;i<4;i++) {
			int r = in.read();
			if ( r == -1 ) throw new EOFException("FileUtils.readLongUTF: End of File reached! (read returned -1)");
			len = (len << 8) | r;
		}

		if ( len > 0 ) {
			// Returns at most maxBytes bytes but still consumes the rest of the record so the
			// stream stays aligned on the next field. A cut can fall inside a multi-byte UTF-8
			// character.
			int bytes_to_read = Math.min(maxBytes,len);
			byte[] buf = new byte[bytes_to_read];
			readFully(in,buf);
			if ( len > maxBytes ) {
				byte[] discard = new byte[4096];
				int ret = 0, count = bytes_to_read;
				while ( count < len ) {
					ret = in.read(discard,0,Math.min(4096,len-count));
					// At end of stream the skip simply stops; only the first maxBytes must be
					// present.
					if ( ret == -1 ) break;
					count += ret;
				}
			}
			return new String(buf, "UTF-8");
		} else {
			return "";
		}
	}

	/**
	 * The 2-byte length holds only the low 16 bits of the byte count. A string longer than 65535
	 * UTF-8 bytes writes a wrong length, so readUTF would go out of step.
	 */
	public static void writeUTF(OutputStream out, String text) throws IOException {
		if (text == null) {
			out.write(0);
			out.write(0);
		} else {
			byte[] bytes = text.getBytes("UTF-8");
			int len = bytes.length;
			out.write((len >> 8) & 0xff);
			out.write(len & 0xff);
			out.write(bytes);
		}
	}

	public static String readUTF(InputStream in) throws IOException {

		int r;

		r = in.read();
		if (r == -1) {
			throw new EOFException("FileUtils.readUTF: end of File reached! (read returned -1)");
		}
		int len = r << 8;

		r = in.read();
		if (r == -1) {
			throw new EOFException("FileUtils.readUTF: end of File reached! (read returned -1)");
		}
		len = len | r;

		if ( len > 0 ) {
			byte[] buf = new byte[len];
			readFully(in,buf);
			return new String(buf, "UTF-8");
		} else {
			return "";
		}
	}

	public static long readLong(InputStream in) throws IOException {

		byte[] t = new byte[8];
		readFully(in,t);

		return Utilities.parseLong(t,0,true);
	}

	public static void writeLong(OutputStream out, long value) throws IOException {
		byte[] t = new byte[8];
		Utilities.storeLong(t,0,true,value);
		out.write(t);
	}

	public static int readInt(InputStream in) throws IOException {

		byte[] t = new byte[4];
		readFully(in,t);

		return Utilities.parseInt(t,0,true);
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		byte[] t = new byte[4];
		Utilities.storeInt(t,0,true,value);
		out.write(t);
	}

	public static void writeDouble(OutputStream out, double value) throws IOException {
		writeLong(out, Double.doubleToLongBits(value));
	}

	public static double readDouble(InputStream in) throws IOException {
		return Double.longBitsToDouble(readLong(in));
	}

	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		int ret = 0;
		int count = 0;
		int len = buffer.length;

		// read returns -1 at end of stream. The -1 is added to count, but the loop ends on ret
		// first.
		while(ret != -1 && count < len)
		{
			ret = in.read(buffer, count, len - count);
			count += ret;
		}

		// A short stream ends in EOFException rather than returning a partly filled buffer.
		if ( ret == -1 ) throw new EOFException("FileUtils.readFully: End of file reached! (read returned -1)");
	}


	public static void writeShort(OutputStream out, int value) throws IOException {
		byte[] t = new byte[2];

		Utilities.storeShort(t,0,true,value);

		out.write(t);
	}

	/**
	 * Read the first line of a file, and return it.
	 */
	public static String readFirstLine(String filename) throws IOException
	{
		try (BufferedReader r = new BufferedReader(new FileReader(filename)))
		{
			String s = r.readLine();
			return s;
		}
	}

	/**
	 * Recursively deletes all files in a directory, then deletes
	 * the directory itself.
	 * @param directory
	 * @throws IOException
	 */
	public static void deleteDirectory(File directory) throws IOException
	{
		Log.info("FILE_UTILS","deleting directory "+directory);
		// listFiles returns null when the path is not a directory or cannot be listed; the final
		// delete still runs. Failed deletes are ignored.
		File[] files = directory.listFiles();
		if ( files != null ) {
			for(File f : files) {
				if ( f.isDirectory() ) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		directory.delete();
	}


	/*
		Fetches the contents of a URL and returns it as a string.
	 */
	public static String slurpURL(String url) throws IOException
	{
		URL u = new URL(url);
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		byte[] buf = new byte[4096];
		try(InputStream in = u.openStream())
		{
			int count;
			// read returns -1 at the end of the stream.
			while((count = in.read(buf)) != -1)
			{
				out.write(buf,0,count);
			}
		}
		return new String(out.toByteArray());
	}

	/**
	 * This function will read a half-precision floating point value from a byte buffer
	 * and convert it to a double.
	 */
	public static double readHalfPrecisionFloat(byte[] buffer, int offset)
	{
		// Big-endian 16-bit value: sign in bit 15, five exponent bits, ten fraction bits. The
		// fraction gets an implicit leading 1, so {0x3C,0x00} decodes to 1024 * 2^(15-15-10) =
		// 1.0.
		int val = ((buffer[offset]&0xff) << 8) | (buffer[offset + 1]&0xff);
		double result;
		int exponent;

		// Parts: 1 sign bit, 5 exponent bits, 10 integer bits
		// the integer bits need to get a 1 in front of them to make them eleven bits
		result = (val & 0x3ff) | 0b10000000000;

		// Take the exponent part, subtract 15. A value of zero means
		// it's a zero
		exponent = ( (val>>10) & 0x1f ) - 15;
		// A stored exponent of 0 returns 0 here, so subnormal inputs also decode as zero; a stored
		// exponent of 31 lands in the branch below.
		if ( exponent == -15 ) {
			return 0;
		}

		// A value of 16 means infinite
		if ( exponent == 16 ) {
			// plus or minus, use the sign bit
			if ( (val & 0x3ff) == 0 ) {
				if ( (val & 0b1000000000000000) == 0b1000000000000000) {
					return Double.NEGATIVE_INFINITY;
				} else {
					return Double.POSITIVE_INFINITY;
				}
			} else { // Not a number, since the input fields are all 1
				return Double.NaN;
			}
		}

		// Multiply by two to the exponent power; use ten as the exponent because
		// we want to shift over ten bits
		result *= Math.pow(2,exponent-10);

		// Check and see if we should multiple by -1
		if ( (val & 0b1000000000000000) == 0b1000000000000000) {
			return -result;
		} else {
			return result;
		}
	}

	public static void storeHalfPrecisionFloat(double value, byte[] buffer, int offset) {
		if ( Double.isInfinite(value) ) {
			if ( value > 0 ) {
				// Both infinities use stored exponent 31 with a zero fraction; only the sign bit
				// differs.
				buffer[offset] = 0b01111100;
			} else {
				buffer[offset] = (byte)0b11111100;
			}
			buffer[offset + 1] = 0;
			return;
		} else if ( Double.isNaN(value) ) {
			// NaN is stored exponent 31 with a nonzero fraction, so readHalfPrecisionFloat returns
			// NaN for it.
			buffer[offset] = 0b01111100;
			buffer[offset + 1] = 0b00000001;
			return;
		}

		// Cap value at its max maginitude
		if ( value > 65504 ) {
			value = 65504;
		}
		if ( value < -65504 ) {
			value = -65504;
		}

		// Take the log base two to determine which
		// power of two the number will be located at
		double exponent = Math.log(Math.abs(value))/Math.log(2);

		int exp;

		/*
            For negative exponents, subtract .99999 so that the cast rounds down
            instead of toward zero, which would give the next higher power of two.
        */

		if ( exponent >= 0 ) {
			exp = (int) exponent;
		} else {
			// Example: 0.3333 has log2 of about -1.58, which truncates to -1 but needs -2;
			// subtracting 0.99999 gives -2.58, which casts to -2. An exact power such as 0.5
			// (-1.0) still lands on -1.
			exp = (int)(exponent - 0.99999);
		}

		// Anything below 2^-14 is forced to stored exponent 0, which the reader decodes as zero.
		if ( exp < -14 ) {
			exp = -15;
		}

		// The fraction is scaled so its leading 1 sits at bit 10, and that bit is dropped by the
		// 10-bit mask. Example: 1.0009765625 has exp 0, giving 1025, which stores fraction 1.
		int mantissa = (int) (Math.abs(value) * Math.pow( 2, 10 - exp ));

		// The stored exponent is exp + 15, so exp must stay between -15 and 15 to fit the five
		// bits and avoid 31. Value 0 gives a log of -infinity, which clamps to -15 and encodes as
		// all zeros.
		int hpf = (( value >= 0 ) ? 0b0000000000000000 : 0b1000000000000000) | ( (exp + 15)<<10 ) | (mantissa &0b1111111111);

		buffer[offset] = (byte) (hpf >> 8);
		buffer[offset + 1] = (byte) hpf;
	}

	public static void writeAllStackTraces(OutputStream out) throws IOException {
		Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
		for(Thread t : stacks.keySet())
		{
			out.write((t.getName()+":\n").getBytes());
			StackTraceElement[] s = stacks.get(t);
			out.write(Utilities.formatStackTrace(s).getBytes());
			out.write("\n\n\n\n".getBytes());
		}
	}


	/*
		***********************************************************************
		                              Main
			       Code For Testing This Class Below This Point
		***********************************************************************

	 */


	public static void main(String[] argv)
	{
		byte[][] source =  {	{ 0b00111100,0 },
								{ 0b00111100,1 },
								{ (byte)0b11000000,0 },
								{ 0b01111011,(byte)0b11111111 },
								{ 0,0 },
								{ 0b00110101, 0b01010101 },
								{ (byte)0b10110101, 0b01010101 },
								{ 0b00011010, 0b00100100 }
		};
		double[] results = { 1.0,
								1.0009765625,
								-2,
								65504,
								0,
								0.333251953125,
							   -0.333251953125,
								0.00299835205078125 };
		boolean passed = true;

		for(int i=0;i<source.length;i++) {
			if ( readHalfPrecisionFloat(source[i],0) != results[i] ) {
				System.out.println(i+": "+readHalfPrecisionFloat(source[i],0)+" instead of "+results[i]);
				passed = false;
			}
		}
		if ( passed ) {
			System.out.println("All floating point half-precision decodes passed.");
		}

		passed = true;
		byte[] buf = { 0, 0 };

		for(int i=0;i<results.length;i++) {
			storeHalfPrecisionFloat(results[i],buf,0);
			// Every value round-trips exactly, so each encode must reproduce the source bytes it
			// decoded from.
			if ( buf[0] != source[i][0] || buf[1] != source[i][1] ) {
				System.out.println(i+": "+Utilities.arrayToString(buf)+" instead of "+Utilities.arrayToString(source[i])+" ("+readHalfPrecisionFloat(buf,0)+" instead of "+results[i]+")");
				passed = false;
			}
		}
		if ( passed) {
			System.out.println("All floating point half-precision encodes passed.");
		}
	}
}
