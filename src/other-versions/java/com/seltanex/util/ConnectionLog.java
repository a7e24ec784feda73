/*
 * Keeps a per-connection text log appended under a fixed directory, with an optional symbolic link
 * under a second name that points at it. Timestamped lines go through log. getInputStream and
 * getOutputStream wrap a connection's streams in recorders that copy the bytes passing through
 * into an 8192-byte buffer and keep a running count. readPacket and wrotePacket print and reset
 * those captures, so each must follow its matching get...Stream call. log, readPacket and
 * wrotePacket share one PrintWriter and lock it.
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

public final class ConnectionLog {

	private final static String LOG_DIR = "/var/log/solarnet/connections";
	
	private final static String LOG_ID = "CONN_LOG";
	
	static {
		// ensure the path for the log exists.
		File d = new File(LOG_DIR);
		// Runs once at class load so constructors can open files in LOG_DIR; mkdirs also builds
		// missing parent directories.
		if( !d.exists() ) {
			d.mkdirs();
		}
	}
	
	private final PrintWriter out;
	
	private RecordingInputStream input;
	private RecordingOutputStream output;
	
	private String logFilename;
	
	public ConnectionLog(String logName, String alternateName) throws IOException {
		// '/' is the delimiter when converting strings to files, and '#' is used just before site ids, so
		// to give this name to the local filesystem, we have to handle these characters.
		logName = sanitizeLogfileName(logName);
		
		logFilename = LOG_DIR + "/" + logName + ".txt";
		// Opens in append mode, so reopening the same name adds a new section after the separator
		// line instead of truncating earlier logs.
		out = new PrintWriter(new FileOutputStream(logFilename,true));
		out.println("================================\nnew log");
		out.flush();
		
		// If we are also provided with an alternate name, attempt to create it as a symbolic link
		if( alternateName != null && !"".equals(alternateName) ) {
			alternateName = sanitizeLogfileName(alternateName);
			File symlink_file = new File(LOG_DIR + "/" + alternateName);
			// isSymbolicLink is checked too because exists follows links and returns false for a
			// link whose target is gone, leaving the name taken.
			if( symlink_file.exists() || Files.isSymbolicLink(symlink_file.toPath()) ) {
				Log.info(LOG_ID, "%s It already exists, deleting!", symlink_file.toString());
				symlink_file.delete();
			}
			Files.createSymbolicLink(symlink_file.toPath(), new File(logFilename).toPath());
		}
	}
	
	private String sanitizeLogfileName(String logName) {
		// For example "A/B #7" becomes "A or B No.7"; both patterns are single literal characters.
		return logName.replaceAll("/", " or ").replaceAll("#", "No.").trim();
	}
	
	/**
	 * 
	 * @return the name of the log file; only use this for debugging purposes.
	 */
	public String getLogName() {
		return logFilename;
	}
	
	/**
	 * This function renames the logfile of an already open logfile to the specified name, and
	 * optionally creates a symbolic link to it under the alternate name.
	 * 
	 * @param logName
	 * @param alternateName
	 * @throws IOException
	 */
	public void renameLog(String logName, String alternateName) throws IOException {
		String old_log_name = this.logFilename;
		
		logName = sanitizeLogfileName(logName);
		this.logFilename = LOG_DIR + "/" + logName + ".txt";
		
		new File(old_log_name).renameTo(new File(logFilename));
		
		// If we are also provided with an alternate name, attempt to create it as a symbolic link
		if( alternateName != null && !"".equals(alternateName) ) {
			alternateName = sanitizeLogfileName(alternateName);
			File symlink_file = new File(LOG_DIR + "/" + alternateName);
			// Unlike the constructor, only an existing symbolic link is removed here; if a regular
			// file has that name, createSymbolicLink throws FileAlreadyExistsException.
			if( Files.isSymbolicLink(symlink_file.toPath()) ) {
				Log.info(LOG_ID, "%s It already exists, deleting!", symlink_file.toString());
				symlink_file.delete();
			}
			Files.createSymbolicLink(symlink_file.toPath(), new File(logFilename).toPath());
		}
	}
	
	public void close() {
		out.close();
	}
	
	/**
	 * Returns a PrintWriter for this ConnectionLog which can be passed into other classes that rely
	 * on PrintWriters.
	 * 
	 * @return the PrintWriter this log writes to
	 */
	public PrintWriter getPrintWriter() {
		return this.out;
	}
	
	public void log(String format, Object... args) {
		try {
			long now = System.currentTimeMillis();
			// Locking the writer keeps another thread's output from landing between the prefix,
			// the message and the newline; readPacket and wrotePacket lock the same object.
			synchronized(out) {
				// The prefix is year-month-day and hour:minute:second, then now%1000 as
				// three-digit milliseconds, then the caller found by getCaller.
				out.format("%tY-%tm-%td %tT.%03d %s: ",now, now, now, now, now%1000, getCaller());
				out.format(format, args);
				out.println("");
				out.flush();
			}
		} catch(Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	public InputStream getInputStream(InputStream original) {
		input = new RecordingInputStream(original);
		return input;
	}
	
	/**
	 * Needs getInputStream to have been called first. It prints the total byte count, which can
	 * exceed what the 8192-byte buffer kept, then clears so the next dump covers only later reads.
	 */
	public void readPacket(String desc) {
		long now = System.currentTimeMillis();
		synchronized(out) {
			out.format("%tY-%tm-%td %tT.%03d %s: ",now, now, now, now, now%1000, getCaller());
			out.println(desc);
			out.format("                        <%d> <<<< ",input.count);
			out.println(Utilities.arrayToString(input.buf,0,input.index));
			out.flush();
		}
		input.clear();
	}
	
	public OutputStream getOutputStream(OutputStream original) {
		output = new RecordingOutputStream(original);
		return output;
	}
	
	/**
	 * Mirrors readPacket for the stream returned by getOutputStream, marking the dump with >>>>
	 * instead of <<<<.
	 */
	public void wrotePacket(String desc) {
		long now = System.currentTimeMillis();
		synchronized(out) {
			out.format("%tY-%tm-%td %tT.%03d %s: ",now, now, now, now, now%1000, getCaller());
			out.println(desc);
			out.format("                        <%d> >>>> ",output.count);
			out.println(Utilities.arrayToString(output.buf,0,output.index));
			out.flush();
		}
		output.clear();
	}
	
	private String getCaller() {
		// Frame 0 is getCaller, frame 1 is log, readPacket or wrotePacket, and frame 2 is their
		// caller, so frame 3 names the method one level further out, shown as simple class name
		// plus method.
		Exception ex = new Exception("printLocation()");
		ex.fillInStackTrace();
		
		StackTraceElement[] trace = ex.getStackTrace();
		if( trace.length > 3) {
			String classname = trace[3].getClassName();
			classname = classname.substring(classname.lastIndexOf('.')+1);
			return classname + "." + trace[3].getMethodName();
		} else {
			return "[unknown]";
		}
	}
	
	@NotSaved
	private class RecordingOutputStream extends OutputStream {
		OutputStream out;
		
		byte[] buf = new byte[8192];
		int index = 0;
		
		int count = 0;
		
		private void put(int b) {
			count++;
			
			if( index < buf.length ) {
				buf[index++] = (byte)b;
			}
		}
		
		private void put(byte[] b, int offset, int len) {
			// Bulk copies stop one slot short of the buffer's end while count still grows by the
			// full len; writing 10000 bytes into an empty recorder keeps 8191 and counts 10000.
			int limit = Math.min(buf.length-1-index, len);
			if(limit > 0 ) {
				System.arraycopy(b, offset, buf, index, limit);
			}
			index += limit;
			count += len;
		}
		
		public void clear() {
			count = 0;
			index = 0;
		}
		
		public RecordingOutputStream(OutputStream original) {
			out = original;
		}

		@Override
		public void write(int b) throws IOException {
			put(b);
			out.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			put(b, 0, b.length);
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			put(b, off, len);
			out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}
	
	@NotSaved
	private class RecordingInputStream extends InputStream {
		InputStream in;
		int count = 0;
		int index = 0;
		byte[] buf = new byte[8192];
		
		private void put(int b) {
			count++;
			
			if( index < buf.length ) {
				buf[index++] = (byte)b;
			}
		}
		
		private void put(byte[] b, int offset, int len) {
			int limit = Math.min(buf.length-1-index, len);
			if(limit > 0 ) {
				System.arraycopy(b, offset, buf, index, limit);
			}
			index += limit;
			count += len;
		}
		
		public void clear() {
			count = 0;
			index = 0;
		}
		
		public RecordingInputStream(InputStream in) {
			this.in = in;
		}
		
		@Override
		public int read() throws IOException {
			int ret = in.read();
			if( ret >= 0 ) {
				// The -1 end-of-stream result is not recorded; only data bytes are.
				put((byte)ret);
			}
			return ret;
		}

		@Override
		public int read(byte[] b) throws IOException {
			int ret = in.read(b);
			if( ret > 0 ) {
				put(b,0,ret);
			}
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int ret = in.read(b,  off,  len);
			if( ret > 0 ) {
				put(b, off, ret);
			}
			return ret;
		}

		@Override
		public long skip(long n) throws IOException {
			return in.skip(n);
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public void close() throws IOException {
			in.close();
		}

		@Override
		public synchronized void mark(int readlimit) {
			in.mark(readlimit);
		}

		@Override
		public synchronized void reset() throws IOException {
			// After a reset, bytes read again pass through put a second time and are recorded
			// twice.
			in.reset();
		}

		@Override
		public boolean markSupported() {
			return in.markSupported();
		}
	}
}
