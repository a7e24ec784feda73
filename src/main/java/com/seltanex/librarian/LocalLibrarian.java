/*
 * Keeps a set of named sequence libraries on disk under one base directory and sends every lookup,
 * insert, delete and settings call to the right one. A master file holds a header with the
 * active-library index stored three times, followed by one 3-byte record per library slot. Each
 * slot record says which of two description files, and which of two data/index file pairs, is
 * current for that slot. The constructor reads the master file, loads the active library and its
 * auxiliaries, converts the older naming scheme, and registers distribution libraries found by
 * file name. Later calls resolve names through loadLibrary, which caches Library objects in the
 * libraries map.
 */
package com.seltanex.librarian;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

public final class LocalLibrarian implements Librarian
{
	// Master information file format:
	//
	// Header (12 bytes):
	// index to active library (4 bytes), stored three times.
	//
	// Next record (3 bytes):
	//
	// isValid (1 byte)			Is this record Valid? (was this library created in the  past and not deleted?).
	// which description file (1 byte)
	// which data file (1 byte)
	//
	// Repeat as necessary.


	// Library description file format:
	//
	// library name (UTF)
	// readonly (1 byte)			Set to one if the library may not be written to.
	// special effects enabled (1 byte)
	// allowed font count (4 bytes)
	// auxiliary library count (4 bytes)
	// allowed font names (UTF each), followed by auxiliary library names (UTF each)


	private RandomAccessFile masterInformationFile;

	private RandomAccessFile sequenceDataFile;
	private RandomAccessFile messageDataFile;

	private RandomAccessFile sequenceInfoFile;
	private RandomAccessFile messageInfoFile;

	private RandomAccessFile whichSequenceFile;
	private RandomAccessFile whichMessageFile;

	/**
	 * One entry per slot in master-file order, invalid (deleted) slots included, so a record's
	 * position in the vector equals its index and its byte offset 12 + 3 * index.
	 */
	private Vector<MasterInformationRecord> masterInformationRecords;
	/**
	 * Holds only valid slots, keyed by library name; deleteLibrary removes the key and
	 * renameLibrary moves the record to the new key.
	 */
	private Map<String, MasterInformationRecord> masterInformationRecordMap;

	// distribution libraries found in the base directory
	private ArrayList<String> distributionLibraries;

	private byte whichSequence;
	private byte whichMessage;

	private SortedMap<?,?> sequenceInfo;
	private SortedMap<?,?> messageInfo;

	private int activeLibraryIndex;
	private Library activeLibrary;
	/**
	 * Caches every loaded Library, local and distribution alike, by name; loadLibrary answers from
	 * here before consulting the master records.
	 */
	private Map<String, Library> libraries;
	private final String baseDir;

	/**
	 * Zero-length arrays passed to toArray only to fix the element type of the array it returns.
	 */
	private static final SequenceInfo[] NULL_SEQUENCE_INFO_ARRAY = new SequenceInfo[0];
	private static final MessageInfo[] NULL_MESSAGE_INFO_ARRAY = new MessageInfo[0];
	private static final String[] NULL_STRING_ARRAY = new String[0];
	private static final IndexRecord[] NULL_INDEX_RECORD_ARRAY = new IndexRecord [0];

	public LocalLibrarian (String baseDir) throws IOException
	{
		this.baseDir = baseDir;
		libraries = new HashMap<>();

		// If the base directory does not exist, make it exist.
		File base = new File(baseDir);
		try
		{
			// Creates any missing parent directories too, so the master file and library files can
			// be opened inside it.
			if (!base.exists()) base.mkdirs();
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
		}

		// Read the master information file.
		try
		{
			int r1, r2, r3;

			// Mode "rws" makes every write to the master file reach the storage device, content
			// and metadata, before the call returns.
			masterInformationFile = new RandomAccessFile(baseDir + "/" + "master.inf", "rws");

			long fileLength = masterInformationFile.length();
			// Only a file holding the full 12-byte header is parsed; anything shorter is treated
			// as a fresh installation and rewritten from offset 0.
			if (fileLength > 11)
			{
				r1 = masterInformationFile.readInt();
				r2 = masterInformationFile.readInt();
				r3 = masterInformationFile.readInt();
				// Majority vote over the three stored copies of the active index, repairing the
				// copy that disagrees.
				if (r1 == r2)
				{
					activeLibraryIndex = r1;
					// Writing the third copy at 8 leaves the file pointer at 12, where the slot
					// records begin.
					if (r2 != r3) {masterInformationFile.seek(8); masterInformationFile.writeInt(r1);}
				}
				else if (r2 == r3)
				{
					activeLibraryIndex = r2;
					// Rewriting the first copy leaves the pointer at 4, so it is moved back to 12
					// before the records are read.
					if (r1 != r2) {masterInformationFile.seek(0); masterInformationFile.writeInt(r2); masterInformationFile.seek(12);}
				}
				else
				{
					// No two copies agree, so the first copy wins; writing two ints from offset 4
					// again leaves the pointer at 12.
					activeLibraryIndex = r1;
					masterInformationFile.seek(4);
					masterInformationFile.writeInt(r1);
					masterInformationFile.writeInt(r1);
				}
				// Each slot takes 3 bytes after the header; a 21-byte file gives (21 - 12) / 3 = 3
				// records, and a trailing partial record is dropped by the integer division.
				int recordCount = (int)((fileLength - 12) / 3);
				masterInformationRecords = new Vector<>(recordCount, 4);
				masterInformationRecordMap = new HashMap<>(recordCount, 0.6f);

				for (int i = 0; i < recordCount; i++)
				{
					// Each record reads the next 3 bytes from the current pointer, so the records
					// must be read in slot order.
					MasterInformationRecord mir = new MasterInformationRecord(this, masterInformationFile, i);
					masterInformationRecords.add(mir);

					// Names come from each valid slot's current description file, or from the
					// fallback names in readLocalLibraryName if that file cannot be read.
					if (mir.valid)
						masterInformationRecordMap.put(readLocalLibraryName(baseDir, mir) ,mir);
				}
				// The stored active index selects a vector position directly, so it must be below
				// recordCount.
				activeLibrary = new LocalLibrary(baseDir, masterInformationRecords.get(activeLibraryIndex));
				libraries.put(activeLibrary.getLibraryName(), activeLibrary);

				// Auxiliary libraries are loaded eagerly; any name without a record, or that fails
				// to load, is removed from the active library's list, which rewrites its
				// description file.
				String[] auxLibs = activeLibrary.getAuxiliaryLibraries();
				for (int i = 0; i < auxLibs.length; i++)
				{
					try
					{
						MasterInformationRecord mir = masterInformationRecordMap.get(auxLibs[i]);
						if (mir != null)
							libraries.put(auxLibs[i], new LocalLibrary(baseDir, mir));
						else
						{
							System.out.println("LocalLibrarian: detaching non-existant auxiliary library \"" + auxLibs[i] + "\"");
							activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
						}

					}
					catch (Exception ex)
					{
						System.out.println("LocalLibrarian: Unable to load library " + auxLibs[i]);
						System.out.println("LocalLibrarian: detaching corrupt auxiliary library \"" + auxLibs[i] + "\"");
						activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
						ex.printStackTrace();
					}
				}

				// Older installs named the libraries "Sequences" and "Sequences-reference"; these
				// are renamed to "Working" and "Reference" (Reference is created if it is absent),
				// and the auxiliary list of the renamed library is updated to match.
				if (!masterInformationRecordMap.containsKey("Working")
					&& masterInformationRecordMap.containsKey("Sequences"))
				{
					Library l = loadLibrary("Sequences");
					if (l instanceof LocalLibrary)
					{
						System.out.println("LocalLibrarian: Old library naming scheme detecting. Converting...");
						LocalLibrary sequences = (LocalLibrary)l;
						renameLibrary("Sequences", "Working");
						Library sequences_reference = masterInformationRecordMap.containsKey("Sequences-reference")
							? loadLibrary("Sequences-reference") : null;
						if (null == sequences_reference)
							createLibrary("Reference");
						else renameLibrary("Sequences-reference", "Reference");
						sequences.renameAuxiliaryLibrary("Sequences-reference", "Reference");
						System.out.println("LocalLibrarian: Conversion complete.");
					}
					else
					{
						// Falls back to creating fresh Working and Reference libraries, with
						// Working given Reference and QuickPicks as auxiliaries.
						System.out.println("LocalLibrarian: Sequences is not a local library! (" + l.getClass() + ") Just creating Working for the future.");
						createLibrary("Working");
						createLibrary("Reference");
						setAuxiliaryLibraryList(new String[] {"Reference", "QuickPicks"}, "Working");
					}
				}
			}
			else
			{
				// Fresh install: the header is zeroed, and because the record list is empty,
				// createLibrary fills slots 0, 1 and 2 in order, so Working lands in slot 0 to
				// match activeLibraryIndex 0.
				activeLibraryIndex = 0;
				masterInformationRecords = new Vector<>();
				masterInformationRecordMap = new HashMap<>();
				masterInformationFile.writeInt(0);
				masterInformationFile.writeInt(0);
				masterInformationFile.writeInt(0);

				createLibrary("Working");
				createLibrary("Reference");
				createLibrary("QuickPicks");
				setAuxiliaryLibraryList(new String[] {"Reference", "QuickPicks"}, "Working");
				activeLibrary = loadLibrary("Working");
			}
		}
		catch (FileNotFoundException f)
		{
			// Only the index and the record vector are reset on this path.
			activeLibraryIndex = 0;
			masterInformationRecords = new Vector<>();
		}
		catch (IOException i)
		{
			i.printStackTrace();
			activeLibraryIndex = 0;
			// Keeps whatever records and names were read before the failure.
			if (masterInformationRecords == null) masterInformationRecords = new Vector<>();
			if (masterInformationRecordMap == null) masterInformationRecordMap = new HashMap<>();
		}



		// Now find the distribution libraries.
		distributionLibraries = new ArrayList();

		// the index files of distribution libraries are named "dist-<name>.index"
		String[] files = base.list();
		for (String file: files)
		{
			if (file.startsWith("dist-") && file.endsWith(".index"))
			{
				try
				{
					// "dist-" plus ".index" is 11 characters, so a longer name leaves a non-empty
					// library name; for example "dist-Songs.index" yields "Songs".
					if (file.length() > 11)
					{
						String name = file.substring(
								5,
								file.length() - 6);

						Library l = new DistributionLibrary(baseDir, name);
						// Distribution libraries go only into libraries and the distribution list,
						// not into the master record map, so loadLibrary finds them through its
						// cache check alone.
						libraries.put(name, l);
						distributionLibraries.add(name);
					}
					else
					{
						System.out.println("LocalLibrarian: can't figure out library file: " + file);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the cached library, or builds a LocalLibrary from the named slot record and caches
	 * it; an unknown name throws IOException.
	 */
	private Library loadLibrary(String libraryName) throws IOException
	{
		if (libraries.containsKey(libraryName))
			return libraries.get(libraryName);

		MasterInformationRecord rec = masterInformationRecordMap.get(libraryName);

		if (rec == null)
			throw new IOException("No Such Library as \"" + libraryName + "\"");

		try
		{
			LocalLibrary lib = new LocalLibrary(baseDir, rec);
			libraries.put(libraryName, lib);
			return lib;
		}
		catch (IOException ex)
		{
			System.out.println("LocalLibrarian.loadLibrary: error while loading \"" + libraryName + "\"");
			throw ex;
		}
	}

	//##################### LIBRARY INFORMATION FUNCTIONS #######################

	public synchronized String[] getLibraryList() throws IOException
	{
		// Local names come first in the map's iteration order, then distribution names in the
		// order the directory listing gave them.
		String[] libs = masterInformationRecordMap.keySet().toArray(NULL_STRING_ARRAY);
		String[] result = new String[libs.length + distributionLibraries.size()];
		for (int i = 0; i < libs.length; i++)
		{
			result[i] = libs[i];
		}

		int pos = libs.length;
		for (String l: distributionLibraries)
		{
			result[pos++] = l;
		}

		return result;
	}

	public synchronized boolean insertItem(Sequence item) throws IOException
	{
		// A "_blank" title is never stored; the call reports success without writing.
		if ("_blank".equals(item.getTitle()))
			return true;

		return activeLibrary.insertEntry(item);
	}

	public synchronized boolean insertItem(Sequence item, String libraryName) throws IOException
	{

		if ("_blank".equals(item.getTitle()))
			return true;

		Library lib = loadLibrary(libraryName);
		return lib.insertEntry(item);
	}

	public synchronized Sequence getItem(String itemTitle) throws IOException
	{
		if (itemTitle.equals("_blank"))
				return new BlankSequence();

		// Lookup order is the active library first, then each auxiliary in list order; the first
		// hit wins.
		Sequence item = activeLibrary.getEntry(itemTitle);
		if (item == null)
		{
			String[] libs = activeLibrary.getAuxiliaryLibraries();
			for (int i = 0; i < libs.length; i++)
			{
				Library l = loadLibrary(libs[i]);
				item = l.getEntry(itemTitle);
				if (item != null)
					return item;
			}
		}

		// Null when neither the active library nor any of its auxiliaries holds the title.
		return item;
	}

	public synchronized Sequence getItem(String itemTitle, String libraryName) throws IOException
	{
		if (itemTitle.equals("_blank"))
				return new BlankSequence();

		// Same search as getItem(String), but it uses the named library's own auxiliary list, not
		// the active library's.
		Library lib = loadLibrary(libraryName);
		Sequence item = lib.getEntry(itemTitle);
		if (item == null)
		{
			String[] libs = lib.getAuxiliaryLibraries();
			for (int i = 0; i < libs.length; i++)
			{
				Library l = loadLibrary(libs[i]);
				item = l.getEntry(itemTitle);
				if (item != null)
					return item;
			}
			return item;
		}
		else
		{
			return item;
		}
	}

	public synchronized String[] getItemList() throws IOException
	{
		return activeLibrary.getEntryList();
	}

	public synchronized String[] getItemList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getEntryList();
	}

	/**
	 * This function deletes an item from the currently active library.
	 */
	public synchronized boolean deleteItem(String itemTitle) throws IOException
	{
		return activeLibrary.deleteEntry(itemTitle);
	}

	public synchronized boolean deleteItem(String itemTitle, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.deleteEntry(itemTitle);
	}

	public synchronized String getActiveLibraryName() throws IOException
	{
		return activeLibrary.getLibraryName();
	}

	/**
	 * Only the in-memory active library changes; this method does not write the master file
	 * header.
	 */
	public synchronized boolean setActiveLibrary(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		if (lib != null)
		{
			activeLibrary = lib;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true without change when the name already has a slot.
	 */
	public synchronized boolean createLibrary(String libraryName) throws IOException
	{
		// Is the name or the library already taken?
		if (masterInformationRecordMap.containsKey(libraryName)) return true;

		// Find an available Master Information Record and create it.
		int index = 0;
		while (index < masterInformationRecords.size() && masterInformationRecords.get(index).valid) index += 1;

		// Reuses the first invalid slot, or appends one: with slots valid, invalid, valid it picks
		// index 1; with three valid slots it picks 3, and the constructor writes bytes 21 to 23.
		MasterInformationRecord record = new MasterInformationRecord(this, index);
		LocalLibrary library = new LocalLibrary(baseDir, record);
		// With whichDescriptionFile at 0 the description goes to file 1 and the record flips to 1,
		// which also writes the slot's valid byte.
		library.renameLibrary(libraryName); // this causes the library to be written
		record.setValid(true);

		// Keeps the vector position equal to the slot index whether the slot is new or reused.
		if (masterInformationRecords.size() == index) masterInformationRecords.add(record);
		else masterInformationRecords.set(index, record);
		masterInformationRecordMap.put(libraryName, record);

		libraries.put(libraryName, library);
		return true;
	}

	public synchronized boolean deleteLibrary(String libraryName) throws IOException
	{
		MasterInformationRecord mir = masterInformationRecordMap.get(libraryName);
		if (mir != null && mir.valid)
		{
			// The active library cannot be deleted.
			if (activeLibrary != null && libraryName.equals(activeLibrary.getLibraryName()))
				throw new IOException("You may not delete the active library.");

			LocalLibrary lib = (LocalLibrary)loadLibrary(libraryName);
			if (lib == null)
				throw new IOException("Unable to find the library to delete.");

			// First, mark the library as deleted in the master information file.
			mir.setValid(false);

			// Now do any necessary disk I/O.
			String indexName = lib.indexName;
			// Both copies of the description, index and data files are removed, whichever pair is
			// current, so a reused slot starts with no leftover files.
			File f = new File(baseDir + "/" + indexName + ".0.dsc");
			if (f.exists()) f.delete();
			f = new File(baseDir + "/" + indexName + ".1.dsc");
			if (f.exists()) f.delete();
			f = new File(baseDir + "/" + indexName + ".0.index");
			if (f.exists()) f.delete();
			f = new File(baseDir + "/" + indexName + ".1.index");
			if (f.exists()) f.delete();
			f = new File(baseDir + "/" + indexName + ".0.data");
			if (f.exists()) f.delete();
			f = new File(baseDir + "/" + indexName + ".1.data");
			if (f.exists()) f.delete();
			// The record stays in masterInformationRecords as an invalid slot that createLibrary
			// can reuse.
			libraries.remove(libraryName);
			masterInformationRecordMap.remove(libraryName);
			return true;
		}
		else
		{
			throw new IOException("The library \"" + libraryName + "\"" + "doesn't exist.");
		}
	}

	public synchronized String[] getFontRestrictionList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getAllowedFonts();
	}

	public synchronized boolean setFontRestrictionList(String[] fonts, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setAllowedFonts(fonts);
	}

	public synchronized boolean addToFontRestrictionList(String font, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.allowFont(font);
	}

	public synchronized boolean deleteFromFontRestrictionList(String font, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.disallowFont(font);
	}

	public synchronized boolean renameLibrary(String libraryName, String newName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		// The description file is rewritten first; the name maps change only if that rename
		// reports success.
		if (lib.renameLibrary(newName))
		{
			libraries.remove(libraryName);
			libraries.put(newName, lib);
			masterInformationRecordMap.put(newName, masterInformationRecordMap.get(libraryName));
			masterInformationRecordMap.remove(libraryName);
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized boolean isLibraryReadOnly(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.isLibraryReadOnly();
	}

	public synchronized boolean setLibraryReadOnly(boolean readOnly, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setLibraryReadOnly(readOnly);
	}

	public synchronized boolean areSpecialEffectsEnabledForLibrary(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.areSpecialEffectsEnabled();
	}

	public synchronized boolean setLibrarySpecialEffectsEnabled
	(boolean enabled, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.enableSpecialEffects(enabled);
	}

	public synchronized boolean attachAuxiliaryLibrary
	(String libraryToAttach, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.attachAuxiliaryLibrary(libraryToAttach);
	}

	public boolean detachAuxiliaryLibrary(String libraryToDetach, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.detachAuxiliaryLibrary(libraryToDetach);
	}

	public String[] getAuxiliaryLibraryList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getAuxiliaryLibraries();
	}

	public boolean setAuxiliaryLibraryList(String[] list, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setAuxiliaryLibraries(list);
	}

	/**
	 * Mirrors one 3-byte slot of the master file; the setters and swap methods write their change
	 * straight back to that slot.
	 */
	final public class MasterInformationRecord
	{
		public boolean valid;
		public int index;
		public byte whichDescriptionFile;
		public byte whichDataFile;

		private LocalLibrarian librarian;

		public MasterInformationRecord(LocalLibrarian librarian, DataInput in, int index) throws IOException
		{
			this.librarian = librarian;
			// Any nonzero first byte counts as valid.
			valid = in.readUnsignedByte() > 0;
			this.index = index;
			this.whichDescriptionFile = (byte) in.readUnsignedByte();
			this.whichDataFile = (byte) in.readUnsignedByte();
		}

		public MasterInformationRecord(LocalLibrarian librarian, int index) throws IOException
		{
			valid = false;
			this.index = index;
			this.librarian = librarian;

			whichDescriptionFile = 0;
			whichDataFile = 0;

			// Writes a zeroed record at 12 + 3 * index, extending the file when index equals the
			// record count; for index 4 that is bytes 24 to 26.
			LocalLibrarian.this.masterInformationFile.seek(12 + (3 * index));
			LocalLibrarian.this.masterInformationFile.writeByte(0); // Set not yet valid
			LocalLibrarian.this.masterInformationFile.writeByte(0); // Set to write to description file 0.
			LocalLibrarian.this.masterInformationFile.writeByte(0); // Set to write to data file 0.
			valid = true;
		}

		public final void swapDescriptionFiles() throws IOException
		{
			// (x + 1) % 2 toggles the selector between 0 and 1.
			whichDescriptionFile = (byte) ((whichDescriptionFile + 1) % 2);
			// The description selector is the slot's second byte; the valid byte is set to 1 only
			// after the selector is written.
			masterInformationFile.seek(12 + (3 * index) + 1);
			masterInformationFile.writeByte(whichDescriptionFile);
			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(1); // mark this record as good
		}

		public final void setValid (boolean valid) throws IOException
		{
			this.valid = valid;
			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(valid ? 1 : 0);
		}

		public final void swapDataFiles() throws IOException
		{
			// The data selector is the slot's third byte; compact calls this only after the new
			// pair is synced.
			whichDataFile = (byte) ((whichDataFile + 1) % 2);
			masterInformationFile.seek(12 + (3 * index) + 2);
			masterInformationFile.writeByte(whichDataFile);
			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(1); // mark this record as good
		}

		public String toString()
		{
			String ret = valid ? "valid: " : "invalid: ";

			ret += whichDescriptionFile;
			ret += " ";
			ret += whichDataFile;

			return ret;
		}
	}

	/**
	 * Stores one library as files named by its slot: indexName.N.dsc, .index and .data, where N is
	 * 0 or 1 as chosen by the slot record.
	 */
	private final class LocalLibrary extends Library
	{
		private String indexName;

		private MasterInformationRecord masterInformationRecord;

		private RandomAccessFile indexFile;
		private RandomAccessFile dataFile;

		/**
		 * Titles mapped to Sequence objects already read or inserted; it is consulted only after
		 * entries confirms the title.
		 */
		private HashMap<String,Sequence> cache = new HashMap<>();

		// description fields are located in Library class

		private volatile int uncompactedWriteCount = 0;
		private final String baseDir;

		public LocalLibrary(String baseDir, MasterInformationRecord rec) throws IOException, FileNotFoundException
		{
			if (baseDir == null)
				throw new IllegalArgumentException("The base directory cannot be null");

			if (rec == null)
				throw new IllegalArgumentException("The Master Information Record cannot be null.");

			this.baseDir = baseDir;
			this.masterInformationRecord = rec;

			// Formats the slot index the same way readLocalLibraryName does, so both build the
			// same file names: at least ten digits, zero-padded, plus any grouping separators of
			// the default locale.
			NumberFormat form = NumberFormat.getInstance();
			form.setMinimumIntegerDigits(10);
			indexName = form.format(masterInformationRecord.index);

			// Read the local library description files.
			RandomAccessFile descFile = new RandomAccessFile
				(baseDir + "/" + indexName + "." + rec.whichDescriptionFile + ".dsc", "rw");

			// Opening with "rw" creates a missing file, and readUTF then fails at once on the
			// empty file.
			try
			{
				libraryName = descFile.readUTF();
				readOnly = descFile.readUnsignedByte() > 0;
				specialEffectsEnabled = descFile.readUnsignedByte() > 0;
				int allowedFontsCount = descFile.readInt();
				int auxLibrariesCount = descFile.readInt();

				for (int i = 0; i < allowedFontsCount; i++)
				{
					allowedFonts.add(descFile.readUTF());
				}

				for (int i = 0; i < auxLibrariesCount; i++)
				{
					auxiliaryLibraries.add(descFile.readUTF());
				}
			}
			catch (Exception ex)
			{
				// A null name means nothing was read, which is a new slot; otherwise the name was
				// read but a later field failed, and the name is replaced by the slot-index
				// fallback used in readLocalLibraryName.
				if (libraryName == null)
				{
					// this appears to be a new file.
				}

				else
				{
					// this is a normal library, but seems to be corrupt, let's fix it

					if (masterInformationRecord.index == 0) libraryName = "Sequences";
					else if (masterInformationRecord.index == 1) libraryName = "Sequences-reference";
					else if (masterInformationRecord.index == 2) libraryName = "QuickPicks";
					else
					{
						// Just name them unknown.
						libraryName = "Unknown-" + masterInformationRecord.index;
					}
				}

				// The flags are reset on any read failure, while fonts and auxiliary names read
				// before the failure are kept.
				readOnly = false;
				specialEffectsEnabled = false;
			}

			descFile.close();

			indexFile = new RandomAccessFile(baseDir + "/" + indexName + "." + masterInformationRecord.whichDataFile + ".index", "rw");
			long indexLength = indexFile.length();
			// insertEntry writes a 4-byte offset and then a writeUTF title with a 2-byte length,
			// so fewer than 6 bytes cannot hold a whole record.
			if (indexLength > 0 && indexLength < 6)
			{
				System.out.println("LocalLibrarian: the index for " + libraryName + " appears to be corrupt. Truncating the file.");
				indexFile.setLength(0);
			}

			long position = 0;

			// Records are read back to back from the file pointer; entries whose offset reads back
			// as -1 are deletions and are left out of entries.
			while (position + 6 < indexLength)
			{
				try
				{
					IndexRecord r = new IndexRecord(indexFile, indexFile.getFilePointer());
					if (r.offset != -1) entries.put(r.title, r);
					position = indexFile.getFilePointer();
				}
				catch (EOFException ex)
				{
					// The file is cut back to the end of the last complete record; setLength also
					// moves the pointer there, so position equals indexLength and the loop ends.
					System.out.println("An entry in " + libraryName + ", at " + position + " is corrupt. Truncating to the end of the last good entry.");
					ex.printStackTrace();

					if (position > 0)
					{
						indexLength = position;
						indexFile.setLength(indexLength);
						position = indexFile.getFilePointer();
					}
					else
					{
						indexLength = 0;
						indexFile.setLength(indexLength);
					}
				}
			}

			dataFile = new RandomAccessFile(baseDir + "/" + indexName + "." + masterInformationRecord.whichDataFile + ".data", "rw");
			// Every write ends with a 2-byte count of writes since the last compaction, so the
			// file's last two bytes hold the current count; after 7 such writes they read 7.
			long len = dataFile.length();

			// the data file ends with the count of uncompacted writes
			if (len > 2)
			{
				dataFile.seek(len - 2);
				uncompactedWriteCount = dataFile.readUnsignedShort();
				// Counts above the compaction threshold are taken as zero.
				if (uncompactedWriteCount > 1000) uncompactedWriteCount = 0; // treat implausible counts as zero
				dataFile.seek(0);
			}
			else
			{
				uncompactedWriteCount = 0;
			}
		}

		public final void setIndex (int newIndex)
		{
			System.out.println("LocalLibrarian.setIndex: THIS FUNCTION IS NOT IMPLEMENTED");
			Thread.dumpStack();
		}

		/**
		 * Appends until 1000 writes have built up since the last compaction; the next write then
		 * compacts, which resets the count to 0.
		 */
		public final boolean writeEntry(Sequence item, boolean insert) throws IOException
		{
			if (uncompactedWriteCount < 1000)
			{
				return insertEntry(item, insert);
			}
			else
			{
				return compact(item, insert);
			}
		}

		private final boolean insertEntry(Sequence item, boolean insert) throws IOException
		{
			String title = item.getTitle();
			boolean recordIsNew = false;
			// Appending at the current length places the item just after the previous trailing
			// count, which stays in the file as unused bytes between records.
			long position = dataFile.length();

			IndexRecord rec;

			dataFile.seek(position);

			rec = entries.get(title);

			if (rec == null)
			{
				recordIsNew = true;

				// A new title gets its index record at the current end of the index file.
				rec = new IndexRecord(position, title, indexFile.length());
				entries.put(title, rec);
			}

			if (insert)
			{
				item.write(dataFile, -1);
				rec.offset = position;
			}
			else

			{
				// A delete stores offset -1 and drops the title from entries; the index record is
				// rewritten with -1 so a later load skips it, and a title not yet indexed gets a
				// new record holding -1.
				rec.offset = -1L;
				entries.remove(title);
			}

			// The count is written after every write, so the trailing two bytes always hold the
			// latest count.
			uncompactedWriteCount += 1;
			dataFile.writeShort(uncompactedWriteCount);

			// The data is synced before the index is touched, so an offset stored in the index
			// points at bytes already on disk.
			dataFile.getFD().sync();

			indexFile.seek(rec.position);
			// Only the low 32 bits are stored; -1 is written as 0xFFFFFFFF.
			indexFile.writeInt((int)(rec.offset & 0xffffffffL));

			// -- if the entry is new, add it to the end of the index.  Otherwise, no one cares.
			if (recordIsNew)
			{
				// Only a new record gets its title; an existing record has just its 4-byte offset
				// rewritten in place.
				indexFile.writeUTF(title);
			}

			indexFile.getFD().sync();

			return true;
		}

		private final boolean compact(Sequence item, boolean insert) throws IOException
		{
			System.out.println("LocalLibrarian.compact(" + item + ", " + insert + ")");

			// Writes into the pair not currently in use: whichDataFile 0 gives 1, and 1 gives 0.
			int crIndex = ((masterInformationRecord.whichDataFile + 1) % 2);
			Map<String, IndexRecord> newEntries = new HashMap<>(entries.size() + 1, 0.6f);

			String dataFileName = baseDir + "/" + indexName + "." + crIndex + ".data";
			// Append mode false truncates any leftover file of that name.
			FileOutputStream dataFileStream = new FileOutputStream(dataFileName, false);
			DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(dataFileStream, 16384));

			String indexFileName = baseDir + "/" + indexName + "." + crIndex + ".index";
			FileOutputStream indexFileStream = new FileOutputStream(indexFileName, false);
			DataOutputStream indexStream = new DataOutputStream(new BufferedOutputStream(indexFileStream, 1024));

			// write all of our data from one file to the other.
			try
			{
				// Works on a snapshot of the current records, read from the still-open current
				// data file.
				IndexRecord[] records = entries.values().toArray(NULL_INDEX_RECORD_ARRAY);

				String replaceTitle = item.getTitle();

				for (int i = 0; i < records.length; i++)
				{
					// Reads straight from disk through getEntry(IndexRecord), bypassing the cache.
					Sequence tmp = getEntry(records[i]);

					// The item's own title is skipped: on insert the new version is added after
					// the loop, and on delete, where the item is an EmptySequence with that title,
					// it is simply dropped.
					if (tmp.getTitle().equals(replaceTitle))
					{
						// do nothing, we are replacing the item.
					}
					else
					{
						// New offsets come from DataOutputStream.size(), the byte count written so
						// far to each stream.
						IndexRecord newRec = new IndexRecord(dataStream.size(), tmp.getTitle(), indexStream.size());
						newEntries.put(newRec.title, newRec);

						tmp.write(dataStream, -1);

						newRec.write(indexStream);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			// Returning false before this point leaves the slot record pointing at the old pair.
			if (insert)
			{
				IndexRecord newRec = new IndexRecord(dataStream.size(), item.getTitle(), indexStream.size());
				newEntries.put(newRec.title, newRec);
				item.write(dataStream, -1);
				newRec.write(indexStream);
			}

			uncompactedWriteCount = 0;
			// A trailing count of 0 matches what the constructor reads from the last two bytes.
			dataStream.writeShort(uncompactedWriteCount);

			// Each buffered stream is flushed and its file descriptor synced before the record is
			// flipped, so the new pair is complete on disk first.
			indexStream.flush();
			indexFileStream.getFD().sync();
			indexStream.close();
			dataStream.flush();
			dataFileStream.getFD().sync();
			dataStream.close();

			// Only now does the slot switch to the new pair; a failure before this line leaves the
			// old pair current.
			masterInformationRecord.swapDataFiles();
			dataFile.close();
			dataFile = new RandomAccessFile(dataFileName, "rw");
			indexFile.close();
			// The files are reopened at position 0; insertEntry seeks to the end before each
			// append, and the cache is kept because entries change only by position.
			indexFile = new RandomAccessFile(indexFileName, "rw");

			// Throw away all of our old entries and put in the new ones.
			entries = newEntries;

			return true;
		}

		private final boolean writeDescription() throws IOException
		{

			// Write it to the older description file
			int crIndex = ((masterInformationRecord.whichDescriptionFile + 1) % 2);
			// Writes to the description file the slot does not currently name, so the current one
			// stays intact until the new one is written and closed.
			RandomAccessFile dF = new RandomAccessFile(baseDir + "/" + indexName + "." + crIndex + ".dsc", "rw");

			// Zero the size so we don't add space each time
			dF.setLength(0);

			// write the description
			dF.writeUTF(libraryName);

			// The fields are written in the order the constructor reads them.
			if (readOnly) dF.writeByte(1);
			else dF.writeByte(0);

			if (specialEffectsEnabled) dF.writeByte(1);
			else dF.writeByte(0);

			dF.writeInt(allowedFonts.size());
			dF.writeInt(auxiliaryLibraries.size());

			// Next to write out each  allowed fonts
			Iterator<String> fontIt = allowedFonts.iterator();
			while (fontIt.hasNext())
			{
				dF.writeUTF(fontIt.next());
			}

			Iterator<String> auxIt = auxiliaryLibraries.iterator();
			while (auxIt.hasNext())
			{
				dF.writeUTF(auxIt.next());
			}

			dF.close();

			// The flip happens after close, so the slot only ever names a finished file.
			masterInformationRecord.swapDescriptionFiles();
			return true;
		}

		/**
		 * Skips all disk writes, and adds nothing to the compaction count, when an equal item is
		 * already stored under the title.
		 */
		public final boolean insertEntry(Sequence item) throws IOException
		{
			String title = item.getTitle();
			Sequence inLib = getEntry(title);

			// We do no write to the library if the item exists already in the library.
			if (inLib != null && inLib.equals(item)) return true;

			// The cache is updated before the disk write.
			cache.put(title, item);

			return writeEntry(item, true);
		}

		public final Sequence getEntry(String title) throws IOException
		{
			// Checking entries first means a deleted title returns null even if the cache still
			// held it.
			if (!entries.containsKey(title))
				return null;

			if (cache.containsKey(title))
				return cache.get(title);

			IndexRecord entry = entries.get(title);
			Sequence seq = getEntry(entry);

			if (seq != null)
				cache.put(title, seq);

			return seq;
		}

		public final Sequence getEntry(IndexRecord entry) throws IOException
		{
			try
			{
				dataFile.seek(entry.offset);

				// The first byte of a stored item selects its type: 0 is Message, 1 is
				// NestedSequence, anything else gives an empty sequence.
				int type = dataFile.readUnsignedByte();

				switch(type)
				{
					case 0:
						return new Message(dataFile);

					case 1:
						return new NestedSequence(dataFile);

					default:
						return new EmptySequence("");
				}
			}
			catch (IOException e)
			{
				// On a read error it returns null, and getEntry(String) then caches nothing.
				e.printStackTrace();
				return null;
			}
		}

		public final String[] getEntryList() throws IOException
		{
			// Titles come out in the hash order of entries.
			IndexRecord[] records = entries.values().toArray(NULL_INDEX_RECORD_ARRAY);
			String[] titles = new String[records.length];
			for (int i = 0; i < records.length; i++)
			{
				titles[i] = records[i].title;
			}
			return titles;
		}

		/**
		 * A deletion goes through writeEntry as well, so it counts toward compaction.
		 */
		public final boolean deleteEntry(String title) throws IOException
		{
			// Delete our cache
			cache.remove(title);

			// Write the EmptySequence to disk.
			return writeEntry(new EmptySequence(title), false);
		}

		public final boolean allowFont(String title) throws IOException
		{
			if (!allowedFonts.contains(title))
			{
				allowedFonts.add(title);
			}

			// The description is rewritten even when the font was already allowed.
			return writeDescription();
		}
		public final boolean disallowFont(String title) throws IOException
		{
			if (allowedFonts.remove(title)) return writeDescription();
			return true;
		}
		public final boolean setAllowedFonts(String[] titles) throws IOException
		{

			// Copies the caller's array into a new list, so later changes to the array do not
			// reach the library.
			List<String> l = new Vector(titles.length,4);
			for(int i = 0; i < titles.length; i++)
			{
				l.add(titles[i]);
			}
			allowedFonts = l;

			return writeDescription();
		}
		public final String[] getAllowedFonts() throws IOException
		{
			return allowedFonts.toArray(NULL_STRING_ARRAY);
		}

		public final String getLibraryName() throws IOException
		{
			return libraryName;
		}

		/**
		 * Rejects null and ""; only the description changes, since the file names depend on the
		 * slot index, not the library name.
		 */
		public final boolean renameLibrary(String newName) throws IOException
		{
			if (newName == null)
			{
				throw new IllegalArgumentException("renameLibrary must be called with a non-null value");
			}
			else if ("".equals(newName))
			{
				throw new IllegalArgumentException("Libraries may not have a blank name. (\"\" is not a valid library name.)");
			}

			libraryName = newName;
			return writeDescription();
		}

		public final boolean setLibraryReadOnly(boolean unwriteable) throws IOException
		{
			// The description is rewritten only when the flag actually changes.
			if (readOnly != unwriteable)
			{
				readOnly = unwriteable;
				return writeDescription();
			}
			return true;
		}

		public final boolean isLibraryReadOnly() throws IOException
		{
			return readOnly;
		}

		public final boolean enableSpecialEffects(boolean enabled) throws IOException
		{
			if (specialEffectsEnabled != enabled)
			{
				specialEffectsEnabled = enabled;
				return writeDescription();
			}
			return true;
		}

		public final boolean areSpecialEffectsEnabled() throws IOException
		{
			return specialEffectsEnabled;
		}

		public final boolean attachAuxiliaryLibrary(String name) throws IOException
		{
			if (!auxiliaryLibraries.contains(name))
			{
				auxiliaryLibraries.add(name);
				return writeDescription();
			}
			else
			{
				return true;
			}
		}

		public final boolean detachAuxiliaryLibrary(String name) throws IOException
		{
			if (auxiliaryLibraries.remove(name)) return writeDescription();
			return true;
		}

		public final boolean renameAuxiliaryLibrary(String oldName, String newName) throws IOException
		{
			// Nothing is written unless the old name was present; the new name goes to the end of
			// the list.
			if (auxiliaryLibraries.remove(oldName))
			{
				if (auxiliaryLibraries.add(newName))
				{
					return writeDescription();
				}
			}

			return true;
		}

		public final boolean setAuxiliaryLibraries(String[] names) throws IOException
		{
			// Copies the names into a new list, as setAllowedFonts does, before rewriting the
			// description.
			List<String> l = new Vector(names.length,4);
			for(int i = 0; i < names.length; i++)
			{
				l.add(names[i]);
			}
			auxiliaryLibraries = l;

			return writeDescription();
		}

		public final String[] getAuxiliaryLibraries() throws IOException
		{
			return auxiliaryLibraries.toArray(NULL_STRING_ARRAY);
		}
	}

	/**
	 * Reads only the leading name from the slot's current description file, using the same file
	 * naming as LocalLibrary.
	 */
	public static final String readLocalLibraryName(String baseDir, MasterInformationRecord mir) throws IOException
	{
		try
		{
			NumberFormat form = NumberFormat.getInstance();
			form.setMinimumIntegerDigits(10);

			FileInputStream dF = new FileInputStream(baseDir + "/" + form.format(mir.index) + "." + mir.whichDescriptionFile + ".dsc");
			DataInputStream dI = new DataInputStream(dF);

			String name = dI.readUTF();
			dF.close();
			return name;

		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			// On any read failure, slots 0, 1 and 2 get the old-scheme names and other slots get
			// "Unknown-" plus the index, e.g. "Unknown-5".
			if (mir.index == 0) return "Sequences";
			if (mir.index == 1) return "Sequences-reference";
			if (mir.index == 2) return "QuickPicks";
			return "Unknown-" + mir.index;
		}
	}
}
