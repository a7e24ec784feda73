package com.seltanex.info;

import com.seltanex.util.FileUtils;
import com.seltanex.util.RemoteLogTransport;
import com.seltanex.util.Saveable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
	A static interface for general-use logging.
*/
public final class Log
{
	/** Filter value that matches every level. */
	public static int LEVEL_ANY = -1;

	/* The level of all brief information. */
	public static int LEVEL_INFO = 0;

	/** The level of unexpected, but handled situations. */
	public static int LEVEL_WARN = 1;

	/**
		The level of exceptional circumstances that require some action to be
		taken.
	*/
	public static int LEVEL_ERROR = 2;

	/** The names of each of the levels. */
	private static final String[] LEVEL_NAMES = { "INFO   ", "WARNING", "ERROR!!" };

	/** How many log entries to keep in the buffer for each level. */
	private static final int LOG_SIZE = 1024;
	/**
	 * Must equal LOG_SIZE - 1; index & LOG_MASK wraps, so index 1023 plus one gives (1024 & 1023)
	 * = 0.
	 */
	private static final int LOG_MASK = 1023;

	/** The object to synchronize on when changing the buffer indices. */
	private static final Object logLock = new Object();

	/** The index for each log, automatically rolled over at LOG_SIZE. */
	private static int[] indices = new int[LEVEL_ERROR+1];

	/** The timestamps for each log. */
	private static long[][] times = new long[LEVEL_ERROR+1][LOG_SIZE];

	/** The remote log transport to which we should send assembled log entries. */
	private static RemoteLogTransport remoteLogTransport = null;
	
	/** The contents of each log. */
	private static String[][] entries = new String[LEVEL_ERROR+1][LOG_SIZE];

	/** The tags of each log. */
	private static String[][] tags = new String[LEVEL_ERROR+1][LOG_SIZE];

	/** The exceptions of each log. */
	private static Object[][] throwers = new Object[LEVEL_ERROR+1][LOG_SIZE];

	/** The file in which the logs are saved. */
	private static final File SAVED_DATA = new File("/var/log/system_log.data");

	/** Create a new standard error logger. */
	private static final StandardError standardError = new StandardError();

	/** One of the standard error streams, the real one. */
	private static PrintStream realStandardError;
	
	/**
		Initialize the logs so they are ready for use.
	*/
	public static void init()
	{
		// The real stream is captured before System.err is replaced so that failures inside the
		// logger can still be printed there.
		realStandardError = System.err;
		
		if (realStandardError == null)
			System.out.println("!!!!! Real standard Error does not exist!!!");
		
		// From here on, anything written to System.err is turned into ERROR entries tagged SYS.
		System.setErr(standardError);

		if (SAVED_DATA.canRead())
		{
			// Reading must follow exactly the field order written by Saver.saveData: index count,
			// ring size, indices, times, tags, entries.
			try (InputStream in = new BufferedInputStream(new FileInputStream(SAVED_DATA), 65536))
			{
				int index_count = FileUtils.readInt(in);
				// A file written with a different number of levels or ring size is rejected before
				// any slot is filled.
				if (indices.length != index_count)
					throw new IOException("Saved index count is wrong! ("+index_count+")");

				int log_size = FileUtils.readInt(in);
				if (log_size != LOG_SIZE)
					throw new IOException("Saved log size is wrong! ("+log_size+")");

				for (int i=0; i<indices.length; ++i)
					indices[i] = FileUtils.readInt(in);

				for (long[] la : times)
					for (int i=0; i<la.length; ++i)
						la[i] = FileUtils.readLong(in);

				for (String[] sa : tags)
					for (int i=0; i<sa.length; ++i)
					{
						String s = FileUtils.readUTF(in);
						// An empty saved string leaves the slot null, so empty text and a missing
						// value read back the same way.
						if (s.length() > 0)
							sa[i] = s;
					}

				for (String[] sa : entries)
					for (int i=0; i<sa.length; ++i)
					{
						try {
							String s = FileUtils.readUTF(in);
							if (s.length() > 0)
								sa[i] = s;
						}
						catch (Exception ex)
						{
							System.out.println("exception on i == "+i);
							throw ex;
						}
					}
			}
			catch (Exception | Error ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
		Generate an object that can be used to save the log data.
		@return an object that can be used to save the log data.
	*/
	public static Saveable getSaveable()
	{
		return new Saver();
	}

	/**
		This class saves the log data whenever {@link Saveable#saveData} is
		called.
	*/
	private static final class Saver implements Saveable
	{
		/**
			Save the log data.
		*/
		public void saveData()
		{
			OutputStream out = null;
			FileOutputStream fout = null;

			try
			{
				// Opening the file truncates it, so a failure part way through leaves an
				// incomplete file that init will reject or read only partly.
				fout = new FileOutputStream(SAVED_DATA);
				out = new BufferedOutputStream(fout, 65536);


				FileUtils.writeInt(out, indices.length);
				FileUtils.writeInt(out, LOG_SIZE);

				for (int i : indices)
					FileUtils.writeInt(out, i);

				for (long[] la : times)
					for (long l : la)
						FileUtils.writeLong(out, l);

				for (String[] sa : tags)
					for (String s : sa)
						FileUtils.writeUTF(out, s);

				for (String[] sa : entries)
					for (String s : sa)
						FileUtils.writeUTF(out, s);
			}
			catch (Exception ex) { ex.printStackTrace(); }
			finally
			{
				// Flushing, syncing the descriptor and then the directory is meant to get the data
				// and the file entry to disk before returning.
				if (fout != null)
				{
					try {
						out.flush();
						fout.getFD().sync();
						out.close();
						FileUtils.fsyncDirectory(SAVED_DATA);
					}
					catch (Exception ex) { ex.printStackTrace(); }
				}
			}
		}
	}

	/** A print stream that captures standard error output into the log. */
	private static final class StandardError extends PrintStream
	{
		public StandardError()
		{
			// The underlying stream is never meant to be written to; any write is reported.
			super(new OutputStream()
			{
				public void close() { }
				public void flush() { }
				public void write(byte[] b) 
				{
					try {
					error("LOG", "standard error capture stream written to.");
					try {
						throw new Exception();
					}
					catch (Exception ex) {
						error("LOG", ex);
						ex.printStackTrace(realStandardError);
					}
					} catch(Exception e) {}
				}

				public void write(byte[] b, int offset, int len) 
				{
					try {
					error("LOG", "standard error capture stream written to.");
					try {
						throw new Exception();
					}
					catch (Exception ex) {
						error("LOG", ex);
						ex.printStackTrace(realStandardError);
					}
					} catch(Exception e) {}
				}

				public void write(int b) 
				{
					try {
					error("LOG", "standard error capture stream written to.");
					try {
						throw new Exception();
					}
					catch (Exception ex) {
						error("LOG", ex);
						ex.printStackTrace(realStandardError);
					}
					}catch(Exception e) {}
				}
			});
		}

		/**
		 * Holds the current partial line; text is logged only when a newline or flush completes
		 * it.
		 */
		StringBuilder line = new StringBuilder(120);

		public synchronized void flush()
		{
			int len = line.length();
			if (len > 0)
			{
				error("SYS", "%s", line.toString());
				line.delete(0, len);
			}
		}

		public synchronized PrintStream append(char c)
		{
			if (c == '\n')
				flush();
			else
				line.append(c);
			return this;
		}

		public PrintStream append(CharSequence seq)
		{
			append(seq, 0, seq.length());
			return this;
		}

		public synchronized PrintStream append(CharSequence seq, int start, int end)
		{
			for (int i=start; i<end; ++i)
			{
				char c = seq.charAt(i);
				if (c == '\n')
					flush();
				else
					line.append(c);
			}
			return this;
		}

		public boolean checkError()
		{
			// Never reports an error; checking simply pushes out any pending partial line.
			flush();
			return false;
		}

		public void close()
		{
			throw new UnsupportedOperationException();
		}

		public synchronized java.io.PrintStream format(Locale l, String format, Object... args)
		{
			String s = String.format(l, format, args);
			// Only a trailing newline ends the line; a newline earlier in the same string stays
			// inside the buffered text.
			if (s.endsWith("\n"))
			{
				line.append(s.substring(0, s.length() - 1));
				flush();
			}
			else
				line.append(s);

			return this;
		}

		public synchronized java.io.PrintStream format(String format, Object... args)
		{
			String s = String.format(format, args);
			if (s.endsWith("\n"))
			{
				line.append(s.substring(0, s.length() - 1));
				flush();
			}
			else
				line.append(s);

			return this;
		}

		public synchronized void print(boolean b)
		{
			line.append(b);
		}

		public synchronized void print(char c)
		{
			if (c == '\n')
				flush();
			else
				line.append(c);
		}

		public synchronized void print(char[] ca)
		{
			System.out.println("Log.StandardError.print(char[] s)");
			for (char c : ca)
			{
				if (c == '\n')
					flush();
				else
					line.append(c);
			}
		}

		public synchronized void print(double d)
		{
			line.append(d);
		}

		public synchronized void print(float f)
		{
			line.append(f);
		}

		public synchronized void print(int i)
		{
			line.append(i);
		}

		public synchronized void print(long l)
		{
			line.append(l);
		}

		public synchronized void print(String s)
		{
			if (s.endsWith("\n"))
			{
				line.append(s.substring(0, s.length() - 1));
				flush();
			}
			else
				line.append(s);
		}

		public synchronized PrintStream printf(Locale l, String format, Object... args)
		{
			String s = String.format(l, format, args);
			if (s.endsWith("\n"))
			{
				line.append(s.substring(0, s.length() - 1));
				flush();
			}
			else
				line.append(s);
			return this;
		}

		public synchronized PrintStream printf(String format, Object... args)
		{
			String s = String.format(format, args);
			if (s.endsWith("\n"))
			{
				line.append(s.substring(0, s.length() - 1));
				flush();
			}
			else
				line.append(s);
			return this;
		}

		public synchronized void println()
		{
			flush();
		}

		public synchronized void println(boolean b)
		{
			line.append(b);
			flush();
		}

		public synchronized void println(char c)
		{
			line.append(c);
			flush();
		}

		public synchronized void println(double d)
		{
			line.append(d);
			flush();
		}

		public synchronized void println(float f)
		{
			line.append(f);
			flush();
		}

		public synchronized void println(int i)
		{
			line.append(i);
			flush();
		}

		public synchronized void println(long l)
		{
			line.append(l);
			flush();
		}
		
		public synchronized void println(Object o)
		{
			line.append(o);
			flush();
		}
		
		public synchronized void println(String s)
		{
			line.append(s);
			flush();
		}

		/**
		 * Overridden empty so this stream never records an error state.
		 */
		protected void setError() { }

		public synchronized void write(byte[] buffer)
		{
			try {
				String s = new String(buffer);
				if (s.endsWith("\n"))
				{
					line.append(s.substring(0, s.length() - 1));
					flush();
				}
				else
					line.append(s);
			}
			catch (Exception ex)
			{
				error("LOG", ex);
			}
		}

		public synchronized void write(byte[] buffer, int offset, int length)
		{
			try {
				String s = new String(buffer, offset, length);
				if (s.endsWith("\n"))
				{
					line.append(s.substring(0, s.length() - 1));
					flush();
				}
				else
					line.append(s);
			}
			catch (Exception ex)
			{
				error("LOG", ex);
			}
		}

		public synchronized void write(int b)
		{
			if (b == '\n')
				flush();
			else
				line.append((char)b);
		}
	}

	/**
		Add an administrative entry to the log.
		@param tag the module that sent the message.
		@param message an information message.
	*/
	public static void info(String tag, String message, Object... args)
	{
		try {
			log(LEVEL_INFO, tag, String.format(message, args), null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Add a warning entry to the log.
		@param tag the module that sent the message.
		@param message a warning message.
	*/
	public static void warn(String tag, String message, Object... args)
	{
		try {
			log(LEVEL_WARN, tag, String.format(message, args), null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Add a warning entry to the log.
		@param tag the module that sent the message.
		@param prefix a prefix to the message.
		@param exception a throwable to log.
	*/
	public static void warn(String tag, String prefix, Throwable exception)
	{
		try {
			log(LEVEL_WARN, tag, prefix+formatException(exception), null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Add a warning entry to the log.
		@param tag the module that sent the message.
		@param exception a throwable to log.
	*/
	public static void warn(String tag, Throwable exception)
	{
		try {
			log(LEVEL_WARN, tag, formatException(exception), null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Add an error entry to the log.
		@param tag the module that sent the message.
		@param exception a throwable to log.
	*/
	public static void error(String tag, Throwable exception)
	{
		// error can run before init, and its own failures are printed to this stream, so it falls
		// back to standard output.
		if (realStandardError == null)
			realStandardError = System.out;
		
		if (exception == null)
			log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception.");

		else
		{
			try {
				log(LEVEL_ERROR, tag, formatException(exception), null);
			}
			catch (Exception | Error ex) { ex.printStackTrace(realStandardError); }
		}
	}

	/**
		Add an error entry to the log.
		@param tag the module that sent the message.
		@param prefix a string to prepend to the thrown exception's
			information.
		@param exception a throwable to log.
	*/
	public static void error(String tag, String prefix, Throwable exception)
	{
		if (realStandardError == null)
			realStandardError = System.out;
		
		if (exception == null)
			log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception.");

		else
		{
			try {
				log(LEVEL_ERROR, tag, prefix+formatException(exception), null);
			}
			catch (Exception | Error ex) { ex.printStackTrace(realStandardError); }
		}
	}

	/**
		Convert the given exception to a string.
	*/
	private static final String formatException(Throwable exception)
	{
		StringBuilder s = new StringBuilder();
		s.append(exception.getClass().getName());
		s.append(": ");
		// The message part may be null, in which case "null" is appended.
		s.append(exception.getLocalizedMessage());
		s.append('\n');

		for (StackTraceElement e : exception.getStackTrace())
		{
			s.append("\t");
			s.append(e.getFileName());
			s.append(':');
			s.append(e.getLineNumber());
			s.append(" (");
			s.append(e.getMethodName());
			s.append(")");
			s.append('\n');
		}

		return s.toString();
	}

	/**
		Convert the given stack trace to a string.
	*/
	public static final String formatStackTrace(StackTraceElement[] trace)
	{
		StringBuilder s = new StringBuilder();

		for (StackTraceElement e : trace)
		{
			s.append("\t");
			s.append(e.getFileName());
			s.append(':');
			s.append(e.getLineNumber());
			s.append('\n');
		}

		s.append("(");
		s.append(trace.length);
		s.append(" elements)");

		return s.toString();
	}

	/**
		Add an error entry to the log.
		@param tag the module that sent the message.
		@param message an error message.
	*/
	public static void error(String tag, String message, Object... args)
	{
		try {
			log(LEVEL_ERROR, tag, String.format(message, args), null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Put a message into the logs.
		@param level the importance of the message.
		@param tag the module that sent the message.
		@param message the message to log.
	*/
	public static void log(int level, String tag, String message)
	{
		try {
			log(level, tag, message, null);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/**
		Put a message into the logs.
		@param level the importance of the message.
		@param tag the module that sent the message.
		@param message the message to log.
		@param thrower an object associated with the message.
	*/
	public static void log(int level, String tag, String message, Object thrower)
	{
		try
		{
			synchronized (logLock)
			{
				times[level][indices[level]] = System.currentTimeMillis();
				tags[level][indices[level]] = tag;
				throwers[level][indices[level]] = thrower;
				entries[level][indices[level]] = message;

				// The write slot advances after storing, so indices[level] always names the oldest
				// slot, which is the next to be overwritten once the ring is full.
				indices[level] = (indices[level] + 1) & LOG_MASK;
			}

			// One calendar is shared by every thread and is used outside the lock, so concurrent
			// calls can mix fields from different times in this console line.
			Calendar cal = logCalendar;
			StringBuilder b = new StringBuilder();

			// Reads the clock again, so the printed time can differ slightly from the stored
			// timestamp.
			cal.setTimeInMillis(System.currentTimeMillis());

			b.append(cal.get(Calendar.YEAR));
			b.append("-");
			int val = cal.get(Calendar.MONTH)+1;
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append("-");
			val = cal.get(Calendar.DAY_OF_MONTH);
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append(" ");
			val = cal.get(Calendar.HOUR_OF_DAY);
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append(":");
			val = cal.get(Calendar.MINUTE);
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append(":");
			val = cal.get(Calendar.SECOND);
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append(".");
			// Milliseconds are cut to hundredths, so 987 ms prints as ".98".
			val = cal.get(Calendar.MILLISECOND) / 10;
			if (val > 9)
				b.append(val);
			else
				b.append("0").append(val);
			b.append(" [");
			// The console line shows the numeric level; only getLogs uses the level names.
			b.append(level);
			b.append("] <");
			b.append(tag);
			b.append("> ");
			b.append(message);

			String bs = b.toString();
			synchronized (System.out)
			{
				System.out.println(bs);
			}

			if (remoteLogTransport != null)
				sendRemoteLog(bs);
		}
		catch (Exception | Error ex) { ex.printStackTrace(); }
	}

	/** Calendar used for formatting log entries. */
	private static Calendar logCalendar = Calendar.getInstance();
	
	/**
		Build up a compressed byte array of all log entries from the requested
		time period that meet additional filter requirements.
		@param startDate the time in milliseconds since 1 January 1970 at which
			logs should start.
		@param filterTags a set of tags that are included in the result, or
			null if all logs of the requested level should be included.
		@param filterLevel the lowest level that should be included, or
			{@link #LEVEL_ANY} if all levels should be included.
		@return the compressed log data.
	*/
	public static byte[] getLogs(long startDate, HashSet<String> filterTags, int filterLevel)
	{
		// Iterate across all of the logs to find the offsets within the buffer
		// to start from.

		long start_time = System.currentTimeMillis();
		
		// Levels below start_level keep -1 in start_indices and stop_indices, and every later loop
		// starts from start_level, so those levels are never read.
		final int start_level = filterLevel == LEVEL_ANY ? LEVEL_INFO : filterLevel;
		final int[] start_indices = { -1, -1, -1 };
		final int[] stop_indices = { -1, -1, -1 };

		for (int level = start_level; level <= LEVEL_ERROR; ++level)
		{
			final int stop_index = indices[level] & LOG_MASK;
			final long[] t = times[level];

			stop_indices[level] = indices[level];

			// The scan starts one past the write slot and stops at it, so the newest entry (at
			// write slot - 1) and the slot at the write index are never considered as a start.
			for (int index = (indices[level] + 1) & LOG_MASK;
				index != stop_index;
				index = (index + 1) & LOG_MASK)
			{
				if (t[index] >= startDate)
				{
					start_indices[level] = index;
					break;
				}
			}
		}

		long level_time = System.currentTimeMillis();
		long assembly_time = 0, printing_time = 0;
		
		try
		{
			Calendar cal = Calendar.getInstance();
			int count = 0;
			for (int l = start_level; l <= LEVEL_ERROR; ++l)
				count += (stop_indices[l] - start_indices[l] + LOG_SIZE) & LOG_MASK;

			// The count is only a capacity guess of about 20 bytes per entry plus a small header;
			// the stream grows if entries are longer.
			ByteArrayOutputStream array_out = new ByteArrayOutputStream(32 + count * 20);
			DeflaterOutputStream compress_out = new DeflaterOutputStream(array_out);
			BufferedOutputStream buffer_out = new BufferedOutputStream(compress_out, 65536);
			PrintStream out = new PrintStream(buffer_out, false, "UTF-8");
			int[] idx = new int[3];

			for (int i = start_level; i <= LEVEL_ERROR; ++i)
				idx[i] = start_indices[i];

			StringBuilder sb = new StringBuilder(1024);

			NumberFormat two_digits = NumberFormat.getInstance();
			two_digits.setMinimumIntegerDigits(2);
			two_digits.setMinimumFractionDigits(0);
			two_digits.setMaximumFractionDigits(2);

			for (;;)
			{
				sb.delete(0, sb.length());

				// Find the log with the oldest timestamp and use that one first.

				int lvl = -1;

				long string_start_time = System.currentTimeMillis();

				findOldest: do
				{
					// The merge ends once every level that had a matching start has reached its
					// stop slot; levels with no match never hold it open.
					boolean finished = true;
					for (int i = start_level; i <= LEVEL_ERROR; ++i)
						if (start_indices[i] != -1 && idx[i] != stop_indices[i])
							finished = false;

					if (finished)
					{
						long assembled_time = System.currentTimeMillis();
						
						// The print stream must be flushed and the deflater finished before the
						// bytes are taken; otherwise the compressed data would be cut short.
						out.flush();
						compress_out.finish();
						long compressed_time = System.currentTimeMillis();

						byte[] results = array_out.toByteArray();
						long array_time = System.currentTimeMillis();

						System.out.printf("Log.getLogs: level loop took %dms, assembly took %dms, compression took %dms, array time took %dms. assembly time: %dms print time: %dms\n",
							level_time - start_time,
							assembled_time - level_time,
							compressed_time - assembled_time,
							array_time - compressed_time,
							assembly_time, printing_time);
						
						return results;
					}

					long t = -1;
					int lti = -1;

					for (int i = start_level; i <= LEVEL_ERROR; ++i)
					{
						if (start_indices[i] != -1)
						{
							if (idx[i] != stop_indices[i])
							{
								// Picks the smallest timestamp among the current heads, so lines
								// from different levels come out in time order; on ties the lower
								// level wins because the comparison is strict.
								if (t == -1 || times[i][idx[i]] < t)
								{
									t = times[i][idx[i]];
									lti = i;
								}
							}
						}
					}

					// An entry whose tag is not in the filter is skipped by advancing only that
					// level's head, and the search for the oldest head repeats.
					if (filterTags == null
						|| filterTags.contains(tags[lti][idx[lti]]))
					{
						lvl = lti;
						break findOldest;
					}

					if (idx[lti] != stop_indices[lti])
						idx[lti] = (idx[lti] + 1) & LOG_MASK;
				}
				while (true);

				// Assemble the string and put it into the buffer.

				try {
					final int index = idx[lvl];

					cal.setTimeInMillis(times[lvl][index]);

					sb.append(cal.get(Calendar.YEAR));
					sb.append("-");
					int val = cal.get(Calendar.MONTH)+1;
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);
					sb.append("-");
					val = cal.get(Calendar.DAY_OF_MONTH);
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);
					sb.append(" ");
					val = cal.get(Calendar.HOUR_OF_DAY);
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);
					sb.append(":");
					val = cal.get(Calendar.MINUTE);
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);
					sb.append(":");
					val = cal.get(Calendar.SECOND);
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);
					sb.append(".");
					val = cal.get(Calendar.MILLISECOND) / 10;
					if (val > 9)
						sb.append(val);
					else
						sb.append("0").append(val);

					sb.append(" [");
					sb.append(LEVEL_NAMES[lvl]);
					sb.append("]");

					if (tags[lvl][index] != null)
					{
						sb.append(" <");
						sb.append(tags[lvl][index]);
						sb.append(">");
					}

					if (throwers[lvl][index] != null)
					{
						sb.append(" {");
						sb.append(throwers[lvl][index]);
						sb.append("}");
					}

					sb.append("  ");

					String entry = entries[lvl][index];

					if (entry != null)
						sb.append(entry.indexOf('\n') == -1 ? entry : entry.replaceAll("\n", "\n                "));

					sb.append("\n");

					final String main_string = sb.toString();

					final long print_start_time = System.currentTimeMillis();
					assembly_time += print_start_time - string_start_time;

					out.print(main_string);
					printing_time += System.currentTimeMillis() - print_start_time;
				}
				catch (Exception ex) { ex.printStackTrace(System.out); }

				// Advances past the entry just printed, including when formatting it threw, so one
				// bad entry cannot stall the merge.
				idx[lvl] = (idx[lvl] + 1) & LOG_MASK;
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }

		// Reached only when assembly throws; callers then get null rather than compressed data.
		return null;
	}

//------------------------------------------------------------------------------
//	Test
//------------------------------------------------------------------------------

	public static void main(String[] args)
	{
		try
		{
			info("TEST", "message 1");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 2");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 3");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 4");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST2", "message 5");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 6");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST2", "message 7");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 8");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 9");
			try { Thread.sleep(10); } catch (Exception e) { }
			warn("TEST2", "message 10");
			try { Thread.sleep(10); } catch (Exception e) { }
			warn("TEST", "message 11");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST2", "message 12");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST", "message 13");
			try { Thread.sleep(10); } catch (Exception e) { }
			info("TEST2", "message 14");
			try { Thread.sleep(10); } catch (Exception e) { }

			// The start date of 1 matches every entry stored with a real clock time.
			byte[] compressed = getLogs(1, null, LEVEL_ANY);
			System.out.println("Got "+compressed.length+" bytes of compressed data, which, uncompressed, are:");

			Inflater inflater = new Inflater();
			inflater.setInput(compressed);

			if (inflater.needsDictionary())
				throw new DataFormatException("The zipped data required a dictionary; pre-defined "
					+"dictionaries are not supported in the log packet.");

			byte[] buffer = new byte[65536];

			// Inflates until the input is used up; each pass writes at most 64 KiB.
			while (!inflater.needsInput())
			{
				int count = inflater.inflate(buffer);
				if (count > 0)
					System.out.write(buffer, 0, count);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public static void setRemoteLog(RemoteLogTransport transport)
	{
		// A null transport is rejected, so once set, remote sending cannot be switched off through
		// this method.
		if (transport == null)
			throw new IllegalArgumentException("The carrier control protocol may not be null.");
		
		remoteLogTransport = transport;
		
		// Send the logs collected so far.
		
		try {
			// Sends the entries already stored in one block, then later entries go out one at a
			// time from log.
			byte[] data = getLogs(1, null, LEVEL_ANY);
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			byte[] buffer = new byte[65536];

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			while (!inflater.needsInput())
			{
				int count = inflater.inflate(buffer);
				if (count > 0)
					out.write(buffer, 0, count);
			}
			
			sendRemoteLog(new String(out.toByteArray(), "UTF-8"));
		}
		catch (Exception ex) { 
			ex.printStackTrace(realStandardError); 
		}
	}

	private static void sendRemoteLog(String string)
	{
		if (remoteLogTransport == null) return;
		
		// Locking on the transport keeps the backlog sent here and individual entries from
		// interleaving.
		synchronized(remoteLogTransport)
		{
			try{
				remoteLogTransport.sendRemoteLog(string);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(realStandardError);
			}
		}
	}

	public static void clearLogs()
	{
		synchronized (logLock)
		{
			// New arrays are built under the lock, so log never writes into a half-cleared set.
			indices = new int[LEVEL_ERROR+1];
			times = new long[LEVEL_ERROR+1][LOG_SIZE];
			entries = new String[LEVEL_ERROR+1][LOG_SIZE];
			tags = new String[LEVEL_ERROR+1][LOG_SIZE];
			throwers = new Object[LEVEL_ERROR+1][LOG_SIZE];
		}
		
		info("LOG", "Cleared logs");
	}
}
