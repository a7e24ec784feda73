/*
 * Writes a persistent system log as numbered files named system_log.<n>.log, each line stamped
 * with the call time and the calling class and method. Class loading finds the highest existing
 * number, deletes the oldest files while the set exceeds 10 MiB, and opens the next number for
 * writing. Each log call formats its message and passes it to writeLog, which syncs every line to
 * disk under logLock. Once more than MAX_LINES_PER_LOG_FILE lines have gone into the current file,
 * writeLog rotates to a new file after another cull. getLogs returns the newest files concatenated
 * and deflate-compressed.
 */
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

public final class DiskLog
{
	private static String LOG_ID = "DISK_LOG";
	
	static final File LOG_DIR = new File("/var/log");
	
	/**
	 * Counts entries written to the current file; each call counts once even when its message
	 * spans several lines, such as a stack trace.
	 */
	static volatile int linesLogged = 0;
	
	static int logFileIndex = 0;
	
	/**
	 * rotateLogs replaces this stream, so the swap and every write happen under logLock.
	 */
	static FileOutputStream output;
	
	final static Object logLock = new Object();
	
	/**
	 * Shared by all writers to split the call time into date and time fields.
	 */
	final static Calendar calendar = Calendar.getInstance();
	
	private final static int MAX_SIZE		   = 10*1024*1024;
	private final static int MAX_LINES_PER_LOG_FILE = 20000;
	
	private final static File LOG_DIRECTORY = new File("/var/log");
	/**
	 * Orders by the parsed serial number rather than by name text, so "system_log.10.log" follows
	 * "system_log.9.log".
	 */
	private final static Comparator<File> LOG_COMPARATOR = new Comparator<File>()
	{
		@Override
		public int compare(File first, File second)
		{
			int n0 = getIndex(first.getName());
			int n1 = getIndex(second.getName());
			return n0 - n1;
		}
	};
	private final static FileFilter LOG_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(File file)
		{
			return file.getName().contains("system_log.");
		}
	};
	
	static
	{
		File[] files = LOG_DIR.listFiles(LOG_FILTER);
		Arrays.sort(files,LOG_COMPARATOR);
		if(files.length > 0)
		{
			// Numbering continues after the newest file: files 3, 4 and 7 make the new file 8.
			logFileIndex = getIndex(files[files.length - 1].getName()) + 1;
		}
		else
		{
			logFileIndex = 0;
		}
		
		// The file about to be opened is not yet in this list, so only earlier logs count toward
		// the size limit.
		cullLogFiles(files);
		
		try
		{
			File lf = new File("/var/log/system_log." + logFileIndex + ".log");
			output = new FileOutputStream(lf);
			
			FileUtils.fsyncDirectory(lf);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	// Parses the serial number out of "system_log.<n>.log".
	private final static int getIndex(String filename)
	{
		// Index 11 is just past "system_log.", so the number runs to the next dot:
		// "system_log.42.log" gives 42. Names without that dot, or whose number fails to parse,
		// count as 0.
		int stop = filename.indexOf('.', 11);
		if (stop > 0)
		{
			try
			{
				return Integer.parseInt(filename.substring(11, stop));
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}
	
	private static void cullLogFiles(File[] files)
	{
		int[] sizes = new int[files.length];
		int total_size = 0;
		
		for (int i = 0; i < files.length; i++)
		{
			int size = (int) files[i].length();
			sizes[i] = size;
			total_size += size;
		}
		
		// Files arrive sorted oldest first, so deletion starts at the lowest number and stops once
		// the total fits: sizes of 6, 3 and 4 MiB (13 in total) lose only the first file, leaving
		// 7.
		int delete_index = 0;
		while (total_size > MAX_SIZE)
		{
			total_size -= sizes[delete_index];
			files[delete_index].delete();
			delete_index++;
		}
	}
	
	private static void rotateLogs()
	{
		Log.info(LOG_ID,"rotateLogs()");
		synchronized (logLock)
		{
			try
			{
				// The current file is closed before listing so that its final size counts in the
				// cull.
				output.close();
				
				File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
				
				// Sort by filename, thereby by serial number, thereby by log time.
				Arrays.sort(files, LOG_COMPARATOR);
				
				cullLogFiles(files);
				
				// Reset before the next file opens so that writeLog's threshold starts afresh.
				linesLogged = 0;
				logFileIndex++;
				File lf = new File("/var/log/system_log." + logFileIndex + ".log");
				output = new FileOutputStream(lf);
				
				FileUtils.fsyncDirectory(LOG_DIR);
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	public static void log(String format, Object... args)
	{
		// Time is taken on entry, so the stamp reflects the call rather than the moment the write
		// gets the lock.
		long call_time = System.currentTimeMillis();
		try
		{
			Exception exception = new Exception("DiskLog");
			exception.fillInStackTrace();
			StackTraceElement caller = exception.getStackTrace()[1]; // Stack top is this method.
			String message = String.format(format, args);
			writeLog(call_time, caller, message);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public static void log(Exception exception)
	{
		long call_time = System.currentTimeMillis();
		try
		{
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1]; // Stack top is this method.
			StringBuilder sb = new StringBuilder();
			// The message starts on a fresh line after the caller prefix, followed by the
			// exception type, its message and one "at" line per stack frame.
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace())
			{
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			writeLog(call_time, caller, sb.toString());
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public static void log(Exception exception, String format, Object... args)
	{
		long call_time = System.currentTimeMillis();
		try
		{
			Exception examine_caller_exception = new Exception("DiskLog");
			examine_caller_exception.fillInStackTrace();
			StackTraceElement caller = examine_caller_exception.getStackTrace()[1]; // Stack top is this method.
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(format, args));
			sb.append("\n");
			sb.append(exception.getClass().getSimpleName());
			sb.append(": ");
			sb.append(exception.getMessage());
			sb.append("\n");
			for (StackTraceElement s : exception.getStackTrace())
			{
				sb.append("at ");
				sb.append(s.getClassName());
				sb.append(".");
				sb.append(s.getMethodName());
				sb.append(" (");
				sb.append(s.getFileName());
				sb.append(":");
				sb.append(s.getLineNumber());
				sb.append(")\n");
			}
			writeLog(call_time, caller, sb.toString());
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	private static void writeLog(long callTime, StackTraceElement caller, String message)
	{
		try
		{
			// The check runs before writing, so with a limit of 20000 a file receives 20001
			// entries before the switch.
			if (linesLogged > MAX_LINES_PER_LOG_FILE) rotateLogs();
			
			Calendar c = calendar;
			c.setTimeInMillis(callTime);
			
			StringBuilder sb = new StringBuilder();
			sb.append(c.get(Calendar.YEAR));
			sb.append("-");
			sb.append(1 + c.get(Calendar.MONTH));
			sb.append("-");
			sb.append(c.get(Calendar.DAY_OF_MONTH));
			sb.append(" ");
			sb.append(c.get(Calendar.HOUR_OF_DAY));
			sb.append(":");
			sb.append(c.get(Calendar.MINUTE));
			sb.append(":");
			sb.append(c.get(Calendar.SECOND));
			sb.append(".");
			// Fields are not zero-padded, so 9:05:03.007 is written as 9:5:3.7.
			sb.append(callTime % 1000);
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
				// The flush plus the descriptor sync makes each line durable before log returns,
				// at the cost of one disk sync per line.
				output.write(log_message.getBytes("UTF-8"));
				output.flush();
				output.getFD().sync();
				linesLogged++;
			}
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public static byte[] getLogs(int limit)
	{
		try
		{
			// Collect the log files.
			File[] files = LOG_DIRECTORY.listFiles(LOG_FILTER);
			
			// Sort by filename, thereby by serial number, thereby by log time.
			Arrays.sort(files, LOG_COMPARATOR);
			
			ByteArrayOutputStream array_out = new ByteArrayOutputStream(files.length * 256);
			DeflaterOutputStream compress_out = new DeflaterOutputStream(array_out);
			BufferedOutputStream out = new BufferedOutputStream(compress_out, 64 * 1024);
			
			int log_file_count = files.length;
			
			if (limit > 0)
			{
				// With a positive limit only the newest limit files are sent: five files and a
				// limit of 2 give the last two, and a limit above the count sends all of them.
				for (int i = Math.max(0, log_file_count - limit); i < log_file_count; i++)
				{
					File f = files[i];
					FileUtils.copyFile(f, out);
				}
			}
			else
			{
				for (File f : files)
				{
					FileUtils.copyFile(f, out);
				}
			}
			
			// The buffer must be flushed into the deflater before finish writes the compressed
			// trailer; reading array_out before finish would yield an incomplete stream.
			out.flush();
			compress_out.finish();
			
			byte[] results = array_out.toByteArray();
			
			return results;
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
		// Any failure is logged and reported to the caller as null.
		return null;
	}
}
