/*
 * Keeps an append-only on-disk log of what the displays show, together with beacon state, GPS
 * position, compass heading and panel fold angle, and serves slices of it back as one compressed
 * blob. Callers signal changes through dataChanged(); the thread launched by start() wakes, takes
 * a snapshot through createEntry(), and appends it only if changed() reports a difference from the
 * last written snapshot. Each record goes to a numbered data file, and a fixed 16-byte timestamp
 * and offset pair goes to the index file with the same number. getLogs() walks the index files in
 * numeric order and seeks straight to the records in a time range.
 */
package com.seltanex.info;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.Deflater;

public final class DisplayLog implements Runnable
{
	private static final String LOG_ID = "DISPLAY_LOG";

	/**
	 * The writer and the readers both use this directory; files are named display_log_data.N.dat
	 * and display_log_index.N.dat, where the two files of a pair share the same N.
	 */
	private static final File LOG_DIR = new File("/var/log/display_logs2");

	// Poor man's synchronization... we just keep track of the last written object and if it
	// matches, we don't write it.  This object is accessed only by the displaylog thread, so
	// there's no need for additional locking.
	private static volatile RecordEntry lastWrittenEntry = null;

	/**
	 * Monitor shared by dataChanged() and the logging thread; pendingChange remembers a change
	 * made while a record is being written, so it still triggers its own wake-up.
	 */
	private static final Object lock = new Object();

	/**
	 * Guarded by lock; set by dataChanged() and cleared by the logging thread before it takes a
	 * snapshot.
	 */
	private static boolean pendingChange = false;

	/**
	 * Callable from any thread; several calls made before the logger wakes collapse into a single
	 * snapshot, because only a flag is set.
	 */
	public static void dataChanged()
	{
		// The displayLog thread is waiting on this object and will poll the display
		// scheduler for a new message, and log the current message.
		synchronized(lock)
		{
			pendingChange = true;
			lock.notify();
		}
	}

	/**
	 * Each call starts another logging thread, and every such thread shares lock and
	 * lastWrittenEntry.
	 */
	public static void start()
	{
		new Thread(new DisplayLog(), "DisplayLog").start();
	}

	@Override public void run()
	{
		while(true)
		{
			try
			{
				synchronized(lock)
				{
					// The loop absorbs spurious wake-ups; clearing the flag before leaving the
					// lock means a dataChanged() during the write below sets it again and causes
					// one more pass.
					while(!pendingChange)
						lock.wait();
					pendingChange = false;
				}

				RecordEntry entry = createEntry();

				// The first snapshot after startup is always passed to recordLogEntry(); later
				// ones are passed only when changed() finds a difference beyond its tolerances.
				if(lastWrittenEntry == null || lastWrittenEntry.changed(entry))
				{
					// Set before writing, so a snapshot whose write fails still counts as written
					// and is not retried unless the state changes again.
					lastWrittenEntry = entry;
					recordLogEntry(entry);
				}
			}
			catch(Exception | Error ex)
			{
				// Catching Error as well keeps the loop, and with it the logging thread, running
				// after any failure.
				Log.error(LOG_ID, "Error recording log entry", ex);
			}
		}
	}


	/**
	 * Reads the live state of every display driver and of the positional data; a null from a
	 * driver's scheduler stays as a null slot, which write() records as an absent message.
	 */
	public static RecordEntry createEntry()
	{
		long now = System.currentTimeMillis();

		GpsPosition position = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
		if (position == null)
		{
			// Placeholder position when no fix is available; the lat/lon are written as floats, so
			// they survive the round trip unchanged.
			position = new GpsPosition(-1000,-1000,0);
		}

		Sequence[] messages = new Sequence[DisplayController.dc.displayDrivers.length];
		for (int i = 0; i < messages.length; ++i)
			messages[i] = DisplayController.dc.displayDrivers[i].getScheduler().getCurrentInfrequentMessage();

		// Beacons count as flashing only when the configuration value is exactly "on"; a missing
		// value gives false.
		boolean beaconsFlashing = "on".equals(InformationDaemon.getConfiguration("Flashing Beacons"));

		int compassHeading = DisplayController.dc.positionalDataGatherer.getCompassData();
		int signPanelFold = DisplayController.dc.positionalDataGatherer.getCompassFoldAngle();

		RecordEntry entry = new RecordEntry(now, messages, beaconsFlashing, position, compassHeading, signPanelFold);

		return entry;
	}

	private static void recordLogEntry(RecordEntry entry)
	{
		Log.info(LOG_ID, "Recording log entry");

		try
		{
			if(!LOG_DIR.exists())
				LOG_DIR.mkdirs();

			// The number is computed afresh on every write, so rollover to a new file pair needs
			// no stored state.
			int fileno = calculateFileNumber();
			File dataFile = new File(LOG_DIR + "/display_log_data." + fileno + ".dat");
			File indexFile = new File(LOG_DIR + "/display_log_index." + fileno + ".dat");
			// The data file's length before appending is the byte offset where this record will
			// start.
			long offset = dataFile.length();

			try(DataOutputStream out = new DataOutputStream(new FileOutputStream(dataFile, true)))
			{
				entry.write(out);
			}

			// The index is appended only after the data write has finished, so an index entry
			// points at a record that has already been written.
			try(DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile, true)))
			{
				new IndexEntry(offset, entry.timestamp).write(out);
			}

			FileUtils.fsyncDirectory(LOG_DIR);
		}
		catch(Exception | Error ex)
		{
			Log.error("Error recording log entry", ex);
		}
	}

	/**
	 * Picks the highest N among the display_log_data.N.dat files, or 0 if there are none, and
	 * moves to N+1 once that file reaches 16016 bytes. For example, 16015 / 16 = 1000 keeps N,
	 * while 16016 / 16 = 1001 rolls over.
	 */
	private static int calculateFileNumber()
	{
		int fileno = 0;

		for(File f : LOG_DIR.listFiles())
		{
			if(!f.getName().startsWith("display_log_data"))
				continue;

			String[] parts = f.getName().split("\\.");
			// Only names with exactly three dot-separated parts, such as display_log_data.3.dat,
			// are considered.
			if(parts.length != 3)
				continue;

			try
			{
				int no = Integer.parseInt(parts[1]);

				if(no > fileno)
					fileno = no;
			}
			catch(NumberFormatException ex)
			{
				// Ignore misnamed files.
			}
		}

		// Check the size of the file to see if we should move on to the next one.
		if(new File(LOG_DIR + "/display_log_data." + fileno + ".dat").length() / 16L > 1000) {
			fileno++;
		}

		return fileno;
	}

	/**
	 * A fixed 16-byte index record: the timestamp and then the data-file offset, both as
	 * big-endian longs, in the same order on write and on read.
	 */
	static class IndexEntry
	{
		long offset;
		long timestamp;

		public IndexEntry(long offset, long timestamp)
		{
			this.offset = offset;
			this.timestamp = timestamp;
		}

		public IndexEntry(DataInput in) throws IOException
		{
			timestamp = in.readLong();
			offset = in.readLong();
		}

		void write(DataOutput out) throws IOException
		{
			out.writeLong(timestamp);
			out.writeLong(offset);
		}
	}

	public static class RecordEntry {
		public long timestamp;
		public Sequence[] messages;
		public boolean beaconsFlashing;
		public GpsPosition position;
		public int compassHeading;
		public int signPanelFold;

		public RecordEntry(long timestamp, Sequence[] messages, boolean beaconsFlashing, GpsPosition position, int compassHeading, int signPanelFold) {
			this.timestamp = timestamp;
			this.messages = messages;
			this.beaconsFlashing = beaconsFlashing;
			this.position = position;
			this.compassHeading = compassHeading;
			this.signPanelFold = signPanelFold;
		}

		/**
		 * Reads back the layout that write() produces: timestamp, a one-byte message count, a
		 * presence flag for each message, the beacon flag, three floats, a short heading and a
		 * one-byte fold.
		 */
		public RecordEntry(DataInput in) throws IOException {
			timestamp = in.readLong();

			// readByte is signed, so the count reads back correctly only for 0 to 127 messages.
			int numMessages = in.readByte();

			messages = new Sequence[numMessages];

			for(int i = 0; i < numMessages; ++i)
			{
				boolean present = in.readBoolean();

				if(present) {
					// The reader expects each present message to begin with a type byte, 0 for
					// Message and 1 for NestedSequence; any other value aborts the record with an
					// IOException.
					int block_type = in.readByte();
					if(block_type == 0) {
						messages[i] = new Message(in);
					}
					else if(block_type==1) {
						messages[i] = new NestedSequence(in);
					}
					else {
						throw new IOException("Unknown message block type " + block_type);
					}
				}
			}

			beaconsFlashing = in.readBoolean();
			position = new GpsPosition(in.readFloat(), in.readFloat(), in.readFloat());
			compassHeading = in.readShort();
			// Fold is stored in one signed byte, so it reads back within -128 to 127; heading is
			// stored as a signed short.
			signPanelFold = in.readByte();
		}

		void write(DataOutput out) throws IOException
		{
			out.writeLong(timestamp);
			out.writeByte(messages.length);

			for(Sequence message : messages)
			{
				if(message == null)
					out.writeBoolean(false);
				else
				{
					out.writeBoolean(true);
					message.write(out,1);
				}
			}

			out.writeBoolean(beaconsFlashing);

			// Coordinates are narrowed to float, so a position that is read back can differ
			// slightly from the one that was logged.
			out.writeFloat((float)position.lat);
			out.writeFloat((float)position.lon);
			out.writeFloat((float)position.uncertainty);
			out.writeShort(compassHeading);
			out.writeByte(signPanelFold);
		}

		/**
		 * Returns true at the first difference found; heading, fold and position use tolerances,
		 * while the beacon flag and the messages must match exactly.
		 */
		public boolean changed(RecordEntry o)
		{
			if(beaconsFlashing != o.beaconsFlashing)
				return true;

			// A heading change of more than 8 degrees counts as a change.
			if(Math.abs(compassHeading - o.compassHeading) > 8)
				return true;

			// A fold change of more than 10 degrees counts as a change.
			if(Math.abs(signPanelFold - o.signPanelFold) > 10)
				return true;

			// Crossing the 10-degree fold boundary counts as a change even for a small move: going
			// from 8 to 12 differs by only 4 but flips this test.
			if((signPanelFold > 10 && o.signPanelFold <= 10) || (signPanelFold <= 10 && o.signPanelFold > 10))
				return true;

			// A move of more than 10 meters counts as a change.
			if(position != o.position && (position == null || position.distance(o.position) > 10))
				return true;

			// A different driver count, or any slot that Utilities.safeEquals finds unequal,
			// counts as a change.
			if(messages.length != o.messages.length)
				return true;

			for(int i = 0; i < messages.length; ++i) {
				if(!Utilities.safeEquals(messages[i], o.messages[i]))
					return true;
			}

			return false;
		}
	}

	/**
	 * Returns the N from display_log_index.N.dat, or -1 for any other file, which keeps data files
	 * out of getLogFilesInOrder().
	 */
	private static int parseFileNumber(File f)
	{
		if(!f.getName().startsWith("display_log_index"))
			return -1;

		String[] parts = f.getName().split("\\.");
		if(parts.length != 3)
			return -1;

		try
		{
			return Integer.parseInt(parts[1]);
		}
		catch(NumberFormatException x)
		{
			return -1;
		}
	}

	private static File[] getLogFilesInOrder()
	{
		var logFilter = new FileFilter() {
			@Override public boolean accept(File f)
			{
				return parseFileNumber(f) >= 0;
			}
		};

		File[] files = LOG_DIR.listFiles(logFilter);
		// Sorts by number, so display_log_index.10.dat comes after display_log_index.9.dat, which
		// a sort by name would not do.
		Arrays.sort(files, new Comparator<>() {
			@Override public int compare(File f1, File f2)
			{
				return Integer.compare(parseFileNumber(f1), parseFileNumber(f2));
			}
		});

		return files;
	}

	/**
	 * Depends on the data file sharing the index file's directory and number.
	 */
	private static File dataFileFromIndexFile(File indexFile)
	{
		return new File(indexFile.getParent(),
			indexFile.getName().replace("display_log_index", "display_log_data"));
	}

	/**
	 * Returns a Deflate-compressed sequence of RecordEntry encodings whose timestamps lie from
	 * startDate to stopDate inclusive, or null if a failure escapes the per-file handling.
	 */
	public static byte[] getLogs(long startDate, long stopDate)
	{
		try {
			ByteArrayOutputStream ba_out = new ByteArrayOutputStream(65535);
			DataOutputStream out = new DataOutputStream(ba_out);

			File[] files = getLogFilesInOrder();

			int startIndex = 0;
			// Reads only the first index entry of each file, scanning from newest to oldest;
			// startIndex ends at the lowest-numbered file whose first entry is at or before
			// startDate, or at 0 when there is none.
			for(int i = files.length - 1; i >= 0; --i)
			{
				try(DataInputStream in = new DataInputStream(new FileInputStream(files[i])))
				{
					IndexEntry entry = new IndexEntry(in);
					if(entry.timestamp <= startDate)
						startIndex = i;
				}
				catch(IOException x)
				{
					// ignore -- keep scanning
				}
			}

			files:
			for(int i = startIndex; i < files.length; ++i)
			{
				try(DataInputStream indexIn = new DataInputStream(new FileInputStream(files[i])))
				{
					try(RandomAccessFile dataIn = new RandomAccessFile(dataFileFromIndexFile(files[i]), "r"))
					{
						// Records are decoded and re-encoded through RecordEntry rather than
						// copied byte for byte, so the output follows write()'s layout.
						while(indexIn.available() > 0)
						{
							IndexEntry indexEntry = new IndexEntry(indexIn);
							if(indexEntry.timestamp < startDate)
								continue;

							// Past the requested range: no later file can hold wanted entries.
							if(indexEntry.timestamp > stopDate)
								break files;

							dataIn.seek(indexEntry.offset);
							RecordEntry recordEntry = new RecordEntry(dataIn);

							recordEntry.write(out);
						}
					}
				}
				catch(EOFException x)
				{
					// move on to the next file
				}
				catch(IOException x)
				{
					// Log and move to the next file.
					Log.error(LOG_ID, "Error reading display log file: ", x);
				}
			}

			// Pushes any buffered bytes into ba_out before its contents are taken.
			out.flush();

			return compress(ba_out.toByteArray());
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, "Error getting logs", ex);
		}

		return null;
	}

	/**
	 * Compresses at the highest Deflate level; the Deflater(int) constructor produces a
	 * zlib-wrapped stream.
	 */
	private static byte[] compress(byte[] in)
	{
		Deflater deflater;

		deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(in);
		deflater.finish();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(in.length);
		byte[] buffer = new byte[4096];

		while(!deflater.finished())
		{
			// After finish(), deflate() is drained until finished(); end() then releases the
			// compressor's native memory.
			int len = deflater.deflate(buffer);

			byteArrayOutputStream.write(buffer, 0, len);
		}

		deflater.end();

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Command-line dump: each argument is an index file path, and its data file is found by name;
	 * an IOException abandons the rest of that pair and moves on to the next argument.
	 */
	public static void main(String[] args)
	{
		for(var arg : args)
		{
			var indexFile = new File(arg);
			var dataFile = dataFileFromIndexFile(indexFile);

			try {
				try (DataInputStream indexIn = new DataInputStream(new FileInputStream(indexFile))) {
					try (RandomAccessFile dataIn = new RandomAccessFile(dataFile, "r")) {
						System.out.println("Processing " + indexFile + " and " + dataFile);
						while (indexIn.available() > 0) {
							IndexEntry indexEntry = new IndexEntry(indexIn);
							dataIn.seek(indexEntry.offset);
							RecordEntry recordEntry = new RecordEntry(dataIn);

							System.out.println("Timestamp: " + recordEntry.timestamp
								+ ", Beacons Flashing: " + recordEntry.beaconsFlashing
								+ ", Position: " + recordEntry.position
								+ ", Compass Heading: " + recordEntry.compassHeading
								+ ", Sign Panel Fold: " + recordEntry.signPanelFold
								+ ", Messages: " + java.util.Arrays.toString(recordEntry.messages));
						}
					}
				}
			} catch(IOException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}
	}
}
