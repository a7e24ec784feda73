package com.seltanex.info;

import com.seltanex.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.zip.DeflaterOutputStream;

/** Disk-based logging scheme.  Each entry is synced to a numbered log file in /var/log;
 * files are rotated after a fixed number of lines and the oldest are deleted once the
 * directory grows too large.
 */
public final class DiskLog {

	private static String LOG_ID="DISK_LOG";

	static final File LOG_DIR= new File("/var/log");
	static volatile int linesLogged=0;
	static int logFileIndex=0;
	static FileOutputStream output =null;
	
	static final Object logLock=new Object();
	
	static final Calendar calendar=Calendar.getInstance();
	
	private static final File LOG_DIRECTORY=new File("/var/log");

	/** Maximum non-compressed size of the entire log directory. */
	private static final int MAX_SIZE=10*1024*1024;
	private static final int MAX_LINES_PER_LOG_FILE=20000;
	
	private static final Comparator<File> LOG_COMPARATOR=new Comparator<File>() {
		// Ordering is by the numeric index parsed from the name, so system_log.10.log sorts after
		// system_log.9.log; plain name order would put 10 before 9.
		public int compare(File file1,File file2) {
			int index1=getIndex(file1.getName());
			int index2=getIndex(file2.getName());
			return index1-index2;
		}		
	};

	private static final FileFilter LOG_FILTER=new FileFilter() {
		public boolean accept(File file) {
			return file.getName().contains("system_log.");
		}
	};

	
	static {
		File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
		Arrays.sort(files, LOG_COMPARATOR);

		if(files.length>0) {		
			// Resumes after the highest existing index, e.g. files 3..7 present means the new file
			// is system_log.8.log, so no existing log is overwritten.
			logFileIndex =getIndex(files[files.length-1].getName())+1;
		} else {			
			logFileIndex=0;
		}

		// Runs before the new file is opened, so the fresh empty log never counts toward the size
		// limit and is never deleted here.
		cullLogFiles(files);
		
		try {
			File lf = new File("/var/log/system_log." + logFileIndex + ".log");
			output = new FileOutputStream(lf);
			FileUtils.fsyncDirectory(lf);
		} catch (Exception ex) { Log.error(LOG_ID, ex); }
	}

	/** Extracts the log index from a log file name. */
	private static final int getIndex(String filename)
	{
		// The search starts after the prefix, so the dot inside "system_log." is skipped and only
		// the dot before the extension ends the number.
		int stop = filename.indexOf('.', "system_log.".length());
		if (stop>0) {
			try {
				return Integer.parseInt(filename.substring("system_log.".length(), stop));
			} catch (Exception ex) { Log.error(LOG_ID, ex); }
		}
		// Names without a parsable number get index 0 and sort with the oldest files, so they are
		// culled first.
		return 0;
	}

	/** Deletes excess log files.
	 * @param files An ordered array of log files. */
	private static void cullLogFiles(File[] files)
	{
		int sizes[]=new int[files.length];

		int total_size=0;
		for (int i=0; i<files.length; i++) {
			int size=(int)files[i].length();
			sizes[i]=size;
			total_size+=size;
		}

		// Files must be ordered oldest first, so deletion removes the oldest logs until the total
		// is at or below MAX_SIZE.
		int delete_index=0;
		while (total_size>MAX_SIZE) {
			total_size-=sizes[delete_index];
			files[delete_index].delete();
			delete_index++;
		}
	}

	/** Saves the current log and creates a new one. */
	private static void rotateLogs()
	{
		Log.info(LOG_ID, "rotateLogs()");
		synchronized (logLock)
		{
			try {
				output.close();

				File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
				Arrays.sort(files, LOG_COMPARATOR);
				cullLogFiles(files);

				// The line count resets only after the new file index is chosen; a failure before
				// this leaves the closed stream in place.
				linesLogged = 0;
				logFileIndex++;
				File lf = new File("/var/log/system_log." + logFileIndex + ".log");
				
				output = new FileOutputStream(lf);
				FileUtils.fsyncDirectory(LOG_DIR);
			} catch (Exception ex) { Log.error(LOG_ID, ex); }
		}
	}
	
	/** Logs a message. */
	public static void log(String format, Object... args)
	{
		long call_time=System.currentTimeMillis();
		try {
			// Index 1 of this stack trace is the method that called log, which becomes the logged
			// caller name.
			Exception exception = new Exception("DiskLog");
			exception.fillInStackTrace();
			StackTraceElement callerElement = exception.getStackTrace()[1];
			String message=String.format(format, args);
			writeLog(call_time, callerElement, message);
		} catch (Exception ex) { Log.error(LOG_ID, ex); }
	}

	/** Logs an exception's stack trace. */
	public static void log(Exception exception)
	{
		long call_time=System.currentTimeMillis();
		try {
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1];
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace()) {
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				
				// Add the filename and line
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			
			writeLog(call_time, caller, sb.toString());
		} catch (Exception ex) { Log.error(LOG_ID, ex); }
	}

	/** Logs an exception's stack trace with an additional message. */
	public static void log(Exception exception, String format, Object... args)
	{
		long call_time=System.currentTimeMillis();
		try {
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1];
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(format, args));
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace()) {
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				
				// Add the filename and line
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			
			writeLog(call_time, caller, sb.toString());
		} catch (Exception ex) { Log.error(LOG_ID, ex); }
	}
	
	/** Does the actual work of writing a log message. */
	private static void writeLog(long callTime,StackTraceElement caller,String message)
	{
		try {
			// The check runs outside logLock, so two threads crossing the limit together can each
			// rotate; the second rotation just starts another file.
			if (linesLogged>MAX_LINES_PER_LOG_FILE) rotateLogs();

			// The shared Calendar is set and read without logLock, so concurrent callers can read
			// each other's time fields.
			Calendar c=calendar;
			c.setTimeInMillis(callTime);
			StringBuilder sb=new StringBuilder();
			sb.append(c.get(Calendar.YEAR));
			sb.append("-");
			sb.append(c.get(Calendar.MONTH)+1);
			sb.append("-");
			sb.append(c.get(Calendar.DAY_OF_MONTH));
			sb.append(" ");
			sb.append(c.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(c.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(c.get(Calendar.SECOND));
			sb.append(".");
			// Milliseconds are not zero padded, so 5 ms prints as ".5" rather than ".005"; the
			// other fields are unpadded as well.
			sb.append(callTime%1000);
			sb.append(" ");
			sb.append(caller.getClassName());
			sb.append(".");
			sb.append(caller.getMethodName());
			sb.append(": ");
			sb.append(message);
			sb.append("\n");
			String log_message = sb.toString();

			synchronized (logLock)
			{
				output.write(log_message.getBytes("UTF-8"));
				// Each message is synced to disk before returning, so a logged line survives a
				// power loss at the cost of one fsync per call.
				output.flush();	/* Flush any buffered log data. */
				output.getFD().sync(); /* Use fsync to block until the log data has been flushed to disk. */
				linesLogged++;
			}
		}
		catch(Exception ex) { Log.error(LOG_ID, ex); }
	}
	
	/** Returns the most recent log files (all of them if limit is not positive), deflate-compressed. */
	public static byte[] getLogs(int limit)
	{
		try {
			File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
			Arrays.sort(files, LOG_COMPARATOR);
			
			ByteArrayOutputStream array_out=new ByteArrayOutputStream(files.length*256); // just an estimate
			DeflaterOutputStream compress_out=new DeflaterOutputStream(array_out);
			BufferedOutputStream out=new BufferedOutputStream(compress_out,64*1024);
			
			int log_file_count = files.length;
			if(limit > 0) {
				// Takes only the newest limit files, e.g. 10 files with limit 3 copies indices 7,
				// 8 and 9; a limit larger than the count copies all.
				for(int i = Math.max(0,log_file_count-limit); i<log_file_count; i++)
				{
					FileUtils.copyFile(files[i],out);
				}
			} else {
				for (File f : files)
				{
					FileUtils.copyFile(f,out);
				}
			}
			out.flush();
			// finish writes the deflate trailer; without it the returned bytes are a truncated
			// stream that cannot be fully inflated.
			compress_out.finish();
			
			return array_out.toByteArray();
		}
		catch (Exception ex) { Log.error(LOG_ID, ex); }
		// Null is returned on any failure, including an unreadable log directory.
		return null;
	}
}
