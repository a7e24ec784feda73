/*
 * Writes a per-connection text log and records the raw bytes that pass through a connection's
 * streams. The caller wraps its streams with getInputStream and getOutputStream. After each
 * message it calls readPacket or wrotePacket to print what the wrapper captured since the last
 * call and then reset it, so the matching wrapper must exist first. Every entry is stamped with
 * the time and the calling class and method. Writes to the shared PrintWriter are serialized by
 * locking on it.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.mongodb.morphia.annotations.NotSaved;

public final class ConnectionLog
{
	private static final String LOG_DIR = "/var/log/solarnet/connections";

	static {
		File d = new File(LOG_DIR);

		if (!d.exists())
		{
			d.mkdirs();
		}
	}

	private static final String LOG_ID = "CONN_LOG";

	private final PrintWriter out;
	private RecordingInputStream input;
	private RecordingOutputStream output;
	private String logFilename;

	/**
	 * If alternateName is given, a symbolic link with that name is created to the log file.
	 * @param logName
	 * @param alternateName
	 * @throws java.io.IOException
	 */
	public ConnectionLog(String logName, String alternateName) throws IOException
	{
		logName = sanitizeLogfileName(logName);
		logFilename = LOG_DIR + "/" + logName + ".txt";
		// The file opens in append mode, so reopening a log with the same name adds a new section
		// after a separator line instead of truncating it.
		out = new PrintWriter(new FileOutputStream(logFilename, true));
		out.println("================================\nnew log");
		out.flush();
		if (alternateName != null && !"".equals(alternateName))
		{
			alternateName = sanitizeLogfileName(alternateName);
			File symlink_file = new File(LOG_DIR + "/" + alternateName);
			// Any existing file or link at that name is deleted first, including a dangling link
			// that exists() reports as absent, so createSymbolicLink does not fail on it.
			if (symlink_file.exists() || Files.isSymbolicLink(symlink_file.toPath()))
			{
				Log.info(LOG_ID, "%s It already exists, deleting!", symlink_file.toString());
				symlink_file.delete();
			}
			Files.createSymbolicLink(symlink_file.toPath(), (new File(logFilename)).toPath());
		}
	}

	private String sanitizeLogfileName(String logName) {
		// Slashes and hash signs are replaced so the name stays a single file inside LOG_DIR; for
		// example, "A/B #3 " becomes "A or B No.3".
		return logName.replaceAll("/", " or ").replaceAll("#", "No.").trim();
	}

	public String getLogName()
	{
		return logFilename;
	}

	public void renameLog(String logName, String alternateName) throws IOException
	{
		String old_log_name = this.logFilename;
		logName = sanitizeLogfileName(logName);
		this.logFilename = LOG_DIR + "/" + logName + ".txt";
		new File(old_log_name).renameTo(new File(this.logFilename));
		if (alternateName != null && !"".equals(alternateName))
		{
			alternateName = sanitizeLogfileName(alternateName);
			File symlink_file = new File(LOG_DIR + "/" + alternateName);
			// Only an existing symbolic link is removed here; a regular file at that name makes
			// createSymbolicLink throw.
			if (Files.isSymbolicLink(symlink_file.toPath()))
			{
				Log.info(LOG_ID, "%s It already exists, deleting!", symlink_file.toString());
				symlink_file.delete();
			}
			Files.createSymbolicLink(symlink_file.toPath(), (new File(this.logFilename)).toPath());
		}
	}

	public void close()
	{
		out.close();
	}

	public PrintWriter getPrintWriter()
	{
		return out;
	}

	public void log(String format, Object... args)
	{
		try {
		long now = System.currentTimeMillis();
		synchronized(out)
		{
			// The prefix is year-month-day, the time of day, milliseconds taken from now % 1000,
			// and the caller found by getCaller.
			out.format("%tY-%tm-%td %tT.%03d %s: ", now, now, now, now, now % 1000, getCaller());
			out.format(format, args);
			out.println("");
			out.flush();
		}
		} catch(Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	@NotSaved
	private class RecordingOutputStream extends OutputStream
	{
		OutputStream out;
		/**
		 * Holds the first bytes written since the last clear. index counts the bytes stored, while
		 * count counts every byte written, even after the buffer is full.
		 */
		byte[] buf = new byte[8192];
		int index = 0;
		int count = 0;

		private void put(int b)
		{
			count++;
			if (index < buf.length) buf[index++] = (byte)b;
		}

		private void put(byte[] b, int offset, int len)
		{
			// Copies only what fits and leaves the last buffer slot unused. For example, with
			// index 8000 and len 500, 191 bytes are kept while count grows by 500.
			int limit = Math.min((buf.length-1) - index, len);
			if (limit > 0) System.arraycopy(b, offset, buf, index, limit);
			index += limit;
			count += len;
		}

		public void clear()
		{
			count = 0;
			index = 0;
		}

		public RecordingOutputStream(OutputStream original)
		{
			out = original;
		}

		public void write(int b) throws IOException
		{
			put(b);
			out.write(b);
		}

		public void write(byte[] b) throws IOException
		{
			put(b, 0, b.length);
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			put(b, off, len);
			out.write(b, off, len);
		}

		public void flush() throws IOException
		{
			out.flush();
		}

		public void close() throws IOException
		{
			out.close();
		}
	}

	public OutputStream getOutputStream(OutputStream original)
	{
		return output = new RecordingOutputStream(original);
	}

	public void wrotePacket(String desc)
	{
		long now = System.currentTimeMillis();
		synchronized(out)
		{
			out.format("%tY-%tm-%td %tT.%03d %s: ", now, now, now, now, now % 1000, getCaller());
			out.println(desc);
			// Prints count, the full number of bytes written, followed by only the first index
			// bytes of the buffer.
			out.format("                        <%d> >>>> ", output.count);
			out.println(Utilities.arrayToString(output.buf, 0, output.index));
			out.flush();
		}
		// Clearing after printing makes the next packet's bytes start at the beginning of the
		// buffer.
		output.clear();
	}

	@NotSaved
	private class RecordingInputStream extends InputStream
	{
		InputStream in;
		int count = 0;
		int index = 0;
		byte[] buf = new byte[8192];

		private void put(int b)
		{
			count++;
			if (index < buf.length) buf[index++] = (byte)b;
		}

		private void put(byte[] b, int offset, int len)
		{
			int limit = Math.min((buf.length-1) - index, len);
			if (limit > 0) System.arraycopy(b, offset, buf, index, limit);
			index += limit;
			count += len;
		}

		public void clear()
		{
			count = 0;
			index = 0;
		}

		public RecordingInputStream(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			int ret = in.read();
			// End of stream (-1) is not recorded.
			if (ret >= 0) put((byte)ret);
			return ret;
		}

		public int read(byte[] b) throws IOException
		{
			int ret = super.read(b); // delegates to read(b, off, len), which records the bytes
			return ret;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			int ret = in.read(b, off, len);
			if (ret > 0) put(b, off, ret);
			return ret;
		}

		public long skip(long n) throws IOException
		{
			// Skipped bytes pass by without being recorded.
			return in.skip(n);
		}

		public int available() throws IOException
		{
			return in.available();
		}

		public void close() throws IOException
		{
			in.close();
		}

		public synchronized void mark(int readlimit)
		{
			in.mark(readlimit);
		}

		public synchronized void reset() throws IOException
		{
			in.reset();
		}

		public boolean markSupported()
		{
			return in.markSupported();
		}
	}

	public InputStream getInputStream(InputStream original)
	{
		return input = new RecordingInputStream(original);
	}

	public void readPacket(String desc)
	{
		long now = System.currentTimeMillis();
		synchronized(out)
		{
			out.format("%tY-%tm-%td %tT.%03d %s: ", now, now, now, now, now % 1000, getCaller());
			out.println(desc);
			out.format("                        <%d> <<<< ", input.count);
			out.println(Utilities.arrayToString(input.buf, 0, input.index));
			out.flush();
		}
		input.clear();
	}

	private String getCaller()
	{
		// Frame 0 is getCaller and frame 1 is the logging method. Frame 3 is therefore the method
		// that called the logging method's caller, and the package part of its class name is
		// stripped.
		Exception ex = new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace = ex.getStackTrace();
		if (trace.length > 3)
		{
			String classname = trace[3].getClassName();
			classname = classname.substring(classname.lastIndexOf('.')+1);
			return classname + "." + trace[3].getMethodName();
		} else
		{
			return "[unknown]";
		}
	}
}
