/*
 * Keeps named libraries of Sequence items on disk under one base directory, and records which
 * library is active and which auxiliary libraries it falls back to. A master file starts with
 * three copies of the active slot index, followed by one 3-byte record per library slot: a valid
 * flag, the live description copy and the live data copy. Each local library keeps two copies each
 * of its description, index and data files. A change is written to the copy that is not live, then
 * the master byte is flipped to make it live. Item writes are appended until 1000 have built up,
 * and then the library is compacted into the other copy. A persisted revision counter goes up on
 * each stored change, and libraries found as dist-*.index files are loaded as read sources.
 */
package com.seltanex.librarian;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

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

// Checkstyle: EQUALS_HASHCODE_FALSE_TRUE OFF ILLEGAL_CATCH EXCEPTION_SUPPRESSION
public final class Librarian{	

	/**
	 * Opened in "rws" mode; the 12-byte header and the 3-byte slot records are rewritten in place
	 * through this handle.
	 */
	private RandomAccessFile masterInformationFile;

	private RandomAccessFile sequenceDataFile;
	private RandomAccessFile messageDataFile;

	private RandomAccessFile sequenceInfoFile;
	private RandomAccessFile messageInfoFile;

	private RandomAccessFile whichSequenceFile;
	private RandomAccessFile whichMessageFile;

	/**
	 * Holds one record per slot, indexed by slot number, and keeps invalid slots too so that
	 * createLibrary can reuse them.
	 */
	private Vector<MasterInformationRecord> masterInformationRecords;
	/**
	 * Maps names to records for valid slots only; its keys are the local library names that
	 * getLibraryList reports.
	 */
	private Map<String, MasterInformationRecord> masterInformationRecordMap;
	/**
	 * Holds distribution library names taken from dist-*.index file names in the base directory.
	 */
	private final ArrayList<String> distributionLibraries;

	private byte whichSequence;
	private byte whichMessage;

	private SortedMap<?,?> sequenceInfo;
	private SortedMap<?,?> messageInfo;

	/**
	 * Comes from the majority vote over the three header copies; only the constructor uses it, to
	 * pick the first active library.
	 */
	private int activeLibraryIndex;
	private Library activeLibrary;

	/**
	 * Caches loaded libraries by name, both local and distribution; loadLibrary fills it lazily.
	 */
	private final Map<String,Library> libraries;

	private final String baseDir;
	
	/** For convenience. */
	private final File baseDirectory;
	
	/**
	 * These empty arrays only fix the element type passed to toArray calls.
	 */
	private static final SequenceInfo[] NULL_SEQUENCE_INFO_ARRAY = new SequenceInfo[0];
	private static final MessageInfo[]  NULL_MESSAGE_INFO_ARRAY  = new MessageInfo[0];
	private static final String[]       NULL_STRING_ARRAY        = new String[0];
	private static final IndexRecord[]  NULL_INDEX_RECORD_ARRAY  = new IndexRecord[0];
	
	public static final String LOG_ID = "LIBRARIAN";

	/**
	 * Shared by every LocalLibrary; description rewrites and successful item writes and deletes
	 * each increment it.
	 */
	private final RevisionNumberMaintainer revision;
	
	public Librarian(String baseDir) throws IOException{
		this.baseDir = baseDir;
		baseDirectory = new File(baseDir);
		libraries = new HashMap<String, Library>();

		File base = new File(baseDir);
		try{
			if(!base.exists())
				base.mkdirs();
		}catch(SecurityException ex){
			ex.printStackTrace();
		}
		
		// Create the revision number object
		revision = new RevisionNumberMaintainer();

	// The revision object must exist before this point, because createLibrary and renameLibrary
	// rewrite descriptions, and each description write increments the revision.
	try{
	
		// In "rws" mode every write reaches storage before it returns, so the header and slot
		// bytes are durable as soon as they are set.
		masterInformationFile = new RandomAccessFile(baseDir+"/master.inf", "rws");

		long fileLength = masterInformationFile.length();
		// A length above 11 means the full 12-byte header of three ints is present; a shorter file
		// is treated as new and rebuilt in the else branch.
		if(fileLength > 11){
			int indexCopy1 = masterInformationFile.readInt();
			int indexCopy2 = masterInformationFile.readInt();
			int indexCopy3 = masterInformationFile.readInt();

			// This is a majority vote with repair. Copies 5,5,7 give 5 and rewrite the third copy.
			// Copies 5,7,7 give 7 and rewrite the first. Copies 5,6,7 give 5, and copies two and
			// three are overwritten with it.
			if(indexCopy1 == indexCopy2){
				activeLibraryIndex = indexCopy1;
				if(indexCopy2 != indexCopy3){
					masterInformationFile.seek(8);
					masterInformationFile.writeInt(indexCopy1);
				}
			}else if(indexCopy2 == indexCopy3){
				activeLibraryIndex = indexCopy2;
				masterInformationFile.seek(0);
				masterInformationFile.writeInt(indexCopy2);
				// This returns the file pointer to byte 12. Every branch leaves the pointer there,
				// because the slot records below are read one after another from the current
				// position.
				masterInformationFile.seek(12);
			}else{
				activeLibraryIndex = indexCopy1;
				masterInformationFile.seek(4);
				masterInformationFile.writeInt(indexCopy1);
				masterInformationFile.writeInt(indexCopy1);
			}

			// Each slot record is 3 bytes after the 12-byte header, so a 21-byte file holds 3
			// slots; a trailing partial record is dropped by integer division.
			int recordCount = (int) ((fileLength - 12) / 3);
			
			masterInformationRecords = new Vector<MasterInformationRecord>(recordCount, 4);
			masterInformationRecordMap = new HashMap<String, MasterInformationRecord>(recordCount, 0.6f);

			for(int i=0; i<recordCount; i++){
				// Reads three bytes at the current pointer, so the slots must be read in order
				// starting at byte 12.
				MasterInformationRecord mir = new MasterInformationRecord(this, masterInformationFile, i);
				masterInformationRecords.add(mir);
				
				// Invalid slots stay in the vector so that list positions still match slot
				// numbers, but they get no name entry.
				if(mir.valid) {
					masterInformationRecordMap.put( readLocalLibraryName(baseDir, mir), mir);
				}
			}

			activeLibrary = new LocalLibrary(baseDir, masterInformationRecords.get(activeLibraryIndex));

			libraries.put( activeLibrary.getLibraryName(), activeLibrary );


			// Loading auxiliary libraries.

			String[] auxLibs = activeLibrary.getAuxiliaryLibraries();

			// An auxiliary name with no valid slot, or one whose files fail to load, is removed
			// from the active library's description, so later lookups do not hit it again.
			for ( int i = 0; i < auxLibs.length; i++ ){
				try{
					MasterInformationRecord mir;
					
					if( (mir = masterInformationRecordMap.get(auxLibs[i])) != null ){
						Library l = new LocalLibrary(baseDir, mir);

						libraries.put(auxLibs[i], l);
					}else{
						Log.info(LOG_ID, "Librarian: detaching non-existant auxiliary library \""+auxLibs[i]+"\"");
						activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
					}
				}catch( Exception ex ){
					Log.info(LOG_ID, "Librarian: Unable to load library "+auxLibs[i]);
					Log.info(LOG_ID, "Librarian: detaching corrupt auxiliary library \""+auxLibs[i]+"\"");
					activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
					ex.printStackTrace();
				}
			}

			// Migration runs only when a library named Sequences exists and no library named
			// Working exists yet, so after a conversion it does not run again.
			if( !masterInformationRecordMap.containsKey("Working") && masterInformationRecordMap.containsKey("Sequences")){
				Library sequencesLibrary = loadLibrary("Sequences");

				// Converts the old "Sequences"/"Sequences-reference" naming scheme to "Working"/"Reference".
				if ( sequencesLibrary instanceof LocalLibrary ) {
					System.out.println("Librarian: Old library naming scheme detecting. Converting...");
					LocalLibrary sequences = (LocalLibrary)sequencesLibrary;

					// renameLibrary rewrites the description and moves the map keys, so
					// loadLibrary("Working") then returns this same object.
					renameLibrary("Sequences", "Working");

					Library sequences_reference = masterInformationRecordMap.containsKey("Sequences-reference")
							? loadLibrary("Sequences-reference") : null;

					if ( sequences_reference == null ) {
						createLibrary("Reference");
					}
					else {
						renameLibrary("Sequences-reference", "Reference");
					}

					// Updates the renamed library's own auxiliary list so it points to the new
					// Reference name.
					sequences.renameAuxiliaryLibrary("Sequences-reference", "Reference");
					
					Log.info(LOG_ID, "Librarian: Conversion complete.");
				}
				else {
					Log.info(LOG_ID, "Librarian: Sequences is not a local library! (" + sequencesLibrary.getClass() + ") Just creating Working for the future.");
					createLibrary("Working");
					createLibrary("Reference");
					setAuxiliaryLibraryList(new String[] { "Reference", "QuickPicks"}, "Working");
				}
			}
		}
		else{
			// The master file is new or too short. After the zeroed header, the first
			// createLibrary call finds no slots and uses slot 0 for Working, which matches the
			// stored active index 0. Reference and QuickPicks take slots 1 and 2.
			activeLibraryIndex = 0;
			masterInformationRecords = new Vector<MasterInformationRecord>();
			masterInformationRecordMap = new HashMap<String, MasterInformationRecord>();


			// Three redundant copies of the active library index.
			masterInformationFile.writeInt(0);
			masterInformationFile.writeInt(0);
			masterInformationFile.writeInt(0);

			createLibrary("Working");
			createLibrary("Reference");
			createLibrary("QuickPicks");

			setAuxiliaryLibraryList(new String[] {"Reference", "QuickPicks"}, "Working");

			activeLibrary = loadLibrary("Working");
		}


	}catch(FileNotFoundException e){
		activeLibraryIndex = 0;
		masterInformationRecords = new Vector<MasterInformationRecord>();
	}catch(IOException e){
		// Other I/O failures keep whatever was already loaded and replace only the collections
		// that are still null with empty ones.
		e.printStackTrace();
		activeLibraryIndex = 0;
		if(masterInformationRecords == null) masterInformationRecords = new Vector<MasterInformationRecord>();
		if(masterInformationRecordMap == null) masterInformationRecordMap = new HashMap<String, MasterInformationRecord>();
	}
	
	
	// NTCIP messages do not belong in the Working library; remove any that ended up there.
	
	Library working = loadLibrary("Working");
	// This scans Working on every start-up. loadLibrary throws if no Working library exists, and
	// that exception leaves the constructor.
	for (String fileName : working.getEntryList())
		if (fileName.startsWith("NTCIP-")) {
			Log.info(LOG_ID, "Deleting NTCIP message %s in Working library.", fileName);
			DiskLog.log("Librarian: deleting NTCIP message %s in Working library.", fileName);
			working.deleteEntry(fileName);
		}
	
		distributionLibraries = new ArrayList<String>();

		String[] files = base.list();

		// base.list() returns bare file names; only names that start with dist- and end with
		// .index are treated as distribution libraries.
		for(String file : files){
			if(file.startsWith("dist-") && file.endsWith(".index")){
				try{
					// The prefix and suffix together take 11 characters, so the name must be
					// non-empty: dist-Foo.index (14 characters) gives substring(5, 8), which is
					// "Foo".
					if (file.length() > 11) {
						String name = file.substring(5, file.length()-6);

						Library l = new DistributionLibrary(baseDir, name);
						libraries.put(name, l);
						
						distributionLibraries.add(name);
					}
					else {
						System.out.println("Librarian: can't figure out library file: " + file);
					}
				}catch(Exception ex){
					// A distribution library that fails to load is skipped, and the other files
					// are still scanned.
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the cached instance when there is one; otherwise it builds a LocalLibrary from the
	 * valid slot record. Distribution libraries are reachable only through the cache. An unknown
	 * name throws rather than returning null.
	 */
	private Library loadLibrary( String libraryName ) throws IOException{
		if( libraries.containsKey(libraryName) )
			return libraries.get(libraryName);
		else{
			MasterInformationRecord rec = masterInformationRecordMap.get(libraryName);
			if(rec != null){
				try{

					LocalLibrary lib = new LocalLibrary(baseDir, rec);

					libraries.put( libraryName, lib );

					return lib;
				}catch(IOException ex){
					System.out.println("Librarian.loadLibrary: error while loading \""+libraryName+"\"");

					throw ex;
				}
			}else
				throw new IOException("No Such Library as \""+libraryName+"\"");
		}
	}

	public synchronized String[] getLibraryList() throws IOException{
		// Lists local names first, in hash-map order, then distribution names in the order they
		// were discovered.
		String[] libs = masterInformationRecordMap.keySet().toArray(NULL_STRING_ARRAY);

		String[] result = new String[libs.length + distributionLibraries.size() ];

		for( int i=0; i<libs.length; i++ )
			result[i] = libs[i];

		int pos = libs.length;

		for( String l : distributionLibraries )
			result[pos++] = l;

		return result;
	}
	
	public int getCurrentRevision() {
		return revision.getCurrentRevision();
	}
	
	/**
	 * The title _blank is reported as stored without writing anything. NTCIP- titles go only to
	 * the NTCIP Messages library when it is loaded, and are refused otherwise.
	 */
	public synchronized boolean insertItem(Sequence item) throws IOException{
		if("_blank".equals(item.getTitle()))
			return true;

		// make sure returning true in this case won't do something bad 
		// or encourage something else that could.
		if(item.getTitle().startsWith("NTCIP-") && libraries.containsKey("NTCIP Messages"))
			return insertItem(item, "NTCIP Messages");
		else if(item.getTitle().startsWith("NTCIP-")) {
			Log.info(LOG_ID, "Rejecting NTCIP message %s from active library", item.getTitle());
			return false;
		} else
			return activeLibrary.insertEntry(item);
	}

	public synchronized boolean insertItem(Sequence item, String libraryName) throws IOException{
		if("_blank".equals(item.getTitle()))
			return true;
		else if(item.getTitle().startsWith("NTCIP-") && !"NTCIP Messages".equals(libraryName) && !"NTCIP Graphics".equals(libraryName)) {
			Log.info(LOG_ID, "Rejecting NTCIP message %s from library %s", item.getTitle(), libraryName);
			return false;
		} else {
		Library lib = loadLibrary(libraryName);
		return lib.insertEntry(item);
		}
	}

	/**
	 * Searches the active library first, then its auxiliary libraries in list order, and stops at
	 * the first hit. It returns null when no library holds the title. An auxiliary name that
	 * cannot be loaded throws IOException.
	 */
	public synchronized Sequence getItem(String itemTitle) throws IOException{
		if(itemTitle.equals("_blank"))
			return new BlankSequence();
		else{
			Sequence item = activeLibrary.getEntry(itemTitle);

			if(item == null){

				String[] libs = activeLibrary.getAuxiliaryLibraries();

				for( int i=0; i<libs.length; i++ ){
					Library lib = loadLibrary(libs[i]);
					item = lib.getEntry(itemTitle);

					if( item != null )
						break;
				}
				
				return item;
			}else
				return item;
		}
	}

	/**
	 * Uses the same lookup order as getItem(String), but starts from the named library and uses
	 * that library's own auxiliary list.
	 */
	public synchronized Sequence getItem(String itemTitle, String libraryName) throws IOException{
		if(itemTitle.equals("_blank"))
			return new BlankSequence();
		else{
			Library lib = loadLibrary(libraryName);
			Sequence item = lib.getEntry(itemTitle);

			if(item == null){

				String[] libs = lib.getAuxiliaryLibraries();

				for( int i=0; i<libs.length; i++ ){
					Library l = loadLibrary(libs[i]);
					item = l.getEntry(itemTitle);

					if( item != null )
						break;
				}

				return item;
			}else
				return item;
		}
	}

	public synchronized String[] getItemList() throws IOException{
		return activeLibrary.getEntryList();
	}

	public synchronized String[] getItemList(String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.getEntryList();
	}

	public synchronized boolean deleteItem(String itemTitle) throws IOException{
		return activeLibrary.deleteEntry(itemTitle);
	}

	public synchronized boolean deleteItem(String itemTitle, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.deleteEntry(itemTitle);
	}

	public synchronized String getActiveLibraryName() throws IOException{
		return activeLibrary.getLibraryName();
	}

	public synchronized boolean setActiveLibrary(String libraryName) throws IOException{
		// loadLibrary throws on an unknown name, so a failed lookup reaches the caller as an
		// IOException.
		Library lib = loadLibrary(libraryName);
		if(lib != null){
			activeLibrary = lib;
			return true;
		}else
			return false;
	}

	public synchronized boolean createLibrary(String libraryName) throws IOException {

		// Calling this with a name that already exists does nothing and returns true.
		if (masterInformationRecordMap.containsKey(libraryName)) {
			return true;
		} else {
			// Find if there is an existing library record that is not valid
			int index = 0;

			// Stops at the first invalid slot. If every slot is valid, index equals size(), and a
			// new slot is appended.
			while (index < masterInformationRecords.size()
					&& masterInformationRecords.get(index).valid) {
				index++;
			}

			// if there isn't, index will be one off the end of the array
			// which is what we want
			// 		(the first invalid library will end up at the size of the array
			//			which results in us creating a new library record
			//			and adding it to the end of the array
			//		if however, we find an invalid record, index will be pointing at it.
			//			so in that case this will simply re-specify the valid bit high

			MasterInformationRecord record = new MasterInformationRecord(this, index);

			// For a reused or fresh slot the description file is missing or empty, so the
			// constructor falls back to a placeholder name until the rename below.
			LocalLibrary library = new LocalLibrary(baseDir, record);

			// This writes the first real description and flips the description byte, which also
			// writes a valid byte of 1 into the slot on disk.
			library.renameLibrary(libraryName);

			record.setValid(true);

			if (masterInformationRecords.size() == index) {
				masterInformationRecords.add(record);
			} else {
				masterInformationRecords.set(index, record);
			}

			masterInformationRecordMap.put(libraryName, record);

			libraries.put(libraryName, library);

			return true;
		}
	}

	/**
	 * Only a valid, non-active library can be deleted. The master slot is
	 * marked invalid first, so an interrupted delete leaves a reusable slot rather than a
	 * half-removed live library.
	 */
	public synchronized boolean deleteLibrary(String libraryName) throws IOException{
		MasterInformationRecord mir = masterInformationRecordMap.get(libraryName);

		if (mir != null && mir.valid) {
			// This name check runs before any file is touched.
			if(activeLibrary.getLibraryName().equals(libraryName))
				throw new IOException("You may not delete the active library.");
			else{
				LocalLibrary lib = (LocalLibrary)loadLibrary(libraryName);
				if (lib == null)
					throw new IOException("Unable to find the library to delete.");

				mir.setValid(false);

				String indexName = lib.indexName;

				// The six files are the two copies each of the description, index and data files,
				// named by the slot's ten-digit index, so both the live and the stale copies are
				// removed.
				File f = new File(baseDir+"/"+indexName+".0.dsc");
				if (f.exists())
					f.delete();

				f = new File(baseDir+"/"+indexName+".1.dsc");
				if (f.exists())
					f.delete();

				f = new File(baseDir+"/"+indexName+".0.index");
				if (f.exists())
					f.delete();

				f = new File(baseDir+"/"+indexName+".1.index");
				if (f.exists())
					f.delete();

				f = new File(baseDir+"/"+indexName+".0.data");
				if (f.exists())
					f.delete();

				f = new File(baseDir+"/"+indexName+".1.data");
				if (f.exists())
					f.delete();
				
				// Flush the directory cache.
				FileUtils.fsyncDirectory(baseDirectory);

				// The slot record stays in masterInformationRecords, marked invalid, so
				// createLibrary can reuse it.
				libraries.remove(libraryName);
				masterInformationRecordMap.remove(libraryName);

				return true;
			}
		}else
			throw new IOException("The library \""+libraryName+"\"doesn't exist.");
	}

	/**
	 * This method and the font, read-only and effects methods below only resolve the name through
	 * loadLibrary and delegate. Unknown names throw IOException.
	 */
	public synchronized String[] getFontRestrictionList(String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.getAllowedFonts();
	}

	public synchronized boolean setFontRestrictionList(String[] fonts, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.setAllowedFonts(fonts);
	}

	public synchronized boolean addToFontRestrictionList(String font, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.allowFont(font);
	}

	public synchronized boolean deleteFromFontRestrictionList(String font, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.disallowFont(font);
	}

	public synchronized boolean renameLibrary(String libraryName, String newName) throws IOException{
		Library lib = loadLibrary(libraryName);

		// Both maps are updated only when the library reports that its description was rewritten,
		// so a failed rename leaves them unchanged.
		if(lib.renameLibrary(newName)){
			libraries.remove(libraryName);
			libraries.put(newName, lib);
			masterInformationRecordMap.put(newName, masterInformationRecordMap.get(libraryName));
			masterInformationRecordMap.remove(libraryName);
			return true;
		}else
			return false;
	}

	public synchronized boolean isLibraryReadOnly(String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.isLibraryReadOnly();
	}

	public synchronized boolean setLibraryReadOnly(boolean readOnly, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.setLibraryReadOnly(readOnly);
	}

	public synchronized boolean areSpecialEffectsEnabledForLibrary(String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.areSpecialEffectsEnabled();
	}

	public synchronized boolean setLibrarySpecialEffectsEnabled(boolean enabled, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.enableSpecialEffects(enabled);
	}

	public synchronized boolean attachAuxiliaryLibrary(String libraryToAttach, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.attachAuxiliaryLibrary(libraryToAttach);
	}
	/**
	 * Unlike the methods above, this method and the next two are not synchronized.
	 */
	public boolean detachAuxiliaryLibrary(String libraryToDetach, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.detachAuxiliaryLibrary(libraryToDetach);
	}

	public String[] getAuxiliaryLibraryList(String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.getAuxiliaryLibraries();
	}

	public boolean setAuxiliaryLibraryList(String[] list, String libraryName) throws IOException{
		Library lib = loadLibrary(libraryName);
		return lib.setAuxiliaryLibraries(list);
	}

	/**
	 * This is one 3-byte slot in the master file at offset 12 + 3*index: byte 0 is the valid flag,
	 * byte 1 the live description copy (0 or 1), and byte 2 the live data copy.
	 */
	public final class MasterInformationRecord{
		public boolean valid;
		public int index;
		public byte whichDescriptionFile;
		public byte whichDataFile;
		private final Librarian librarian;

		/**
		 * Reads the three bytes at the stream's current position, so the caller must position the
		 * stream; a valid flag above 0 counts as valid.
		 */
		public MasterInformationRecord(Librarian librarian, DataInput in, int index) throws IOException{
			this.librarian = librarian;
			this.valid = in.readUnsignedByte() > 0;
			this.index = index;
			this.whichDescriptionFile = (byte)in.readUnsignedByte();
			this.whichDataFile = (byte)in.readUnsignedByte();
		}

		/**
		 * Zeroes the slot on disk at 12 + 3*index. The in-memory flag ends up true while the disk
		 * byte stays 0 until setValid(true) or a swap writes 1. Slot 2, for example, is written at
		 * bytes 18 to 20.
		 */
		public MasterInformationRecord(Librarian librarian, int index) throws IOException{
			valid = false;
			this.index = index;
			this.librarian = librarian;

			whichDescriptionFile = 0;
			whichDataFile = 0;

			masterInformationFile.seek(12 + (3*index));
			masterInformationFile.writeByte(0);
			masterInformationFile.writeByte(0);
			masterInformationFile.writeByte(0);
			valid = true;
		}

		/**
		 * The copy number toggles between 0 and 1 and is written first. The valid byte is written
		 * second, so a swap also marks the slot valid.
		 */
		public final void swapDescriptionFiles() throws IOException{
			whichDescriptionFile = (byte)((whichDescriptionFile+1)%2);
			masterInformationFile.seek(12 + (3*index)+1);
			masterInformationFile.writeByte(whichDescriptionFile);

			masterInformationFile.seek(12 + (3*index));
			masterInformationFile.writeByte(1);
		}

		public final void setValid(boolean valid) throws IOException{
			this.valid = valid;
			masterInformationFile.seek(12 + (3*index));
			masterInformationFile.writeByte( valid ? 1 : 0 );
		}

		/**
		 * Works like swapDescriptionFiles, but for the data and index pair at byte offset +2.
		 * compact calls it only after the new files are synced.
		 */
		public final void swapDataFiles() throws IOException{
			whichDataFile = (byte)((whichDataFile+1)%2);

			masterInformationFile.seek(12 + (3*index)+2);
			masterInformationFile.writeByte(whichDataFile);

			masterInformationFile.seek(12 + (3*index));
			masterInformationFile.writeByte(1);
		}

		public String toString(){
			String ret = valid ? "valid: " : "invalid: ";
			ret += whichDescriptionFile + " " + whichDataFile;
			return ret;
		}
	}

	/**
	 * Reads only the leading UTF string of the live description file. If that fails, it returns
	 * the placeholder name that LocalLibrary uses for the same slot, so the name map and the
	 * loaded library agree.
	 */
	public static final String readLocalLibraryName( String baseDir, MasterInformationRecord mir ) throws IOException{

		try{
			NumberFormat form = NumberFormat.getInstance();
			// The default NumberFormat also groups digits by locale, so index 3 becomes
			// 0,000,000,003 where the comma is the separator. The same formatting is used wherever
			// the file names are built.
			form.setMinimumIntegerDigits(10);

			FileInputStream dF = new FileInputStream(baseDir+"/"+form.format(mir.index)+"."+mir.whichDescriptionFile+".dsc");
			DataInputStream dI = new DataInputStream( dF );

			String name = dI.readUTF();

			dF.close();

			return name;
		}catch( IOException ex ){
			ex.printStackTrace();

			if( mir.index == 0 )
				return "Sequences";
			else if( mir.index == 1 )
				return "Sequences-reference";
			else if( mir.index == 2 )
				return "QuickPicks";
			else
				return "Unknown-"+mir.index;
		}

	}

	/**
	 * A library stored in this process's own files. The title-to-IndexRecord map, entries, is what
	 * decides whether a title exists, and cache only saves rereads of Sequence objects already
	 * decoded.
	 */
	private final class LocalLibrary extends Library{

		private final String indexName;

		private final MasterInformationRecord masterInformationRecord;

		private RandomAccessFile indexFile;

		private RandomAccessFile dataFile;

		private final HashMap<String, Sequence> cache = new HashMap<String, Sequence>();

		/**
		 * Counts appends since the last compaction. It is persisted as the last two bytes of the
		 * data file.
		 */
		private volatile int uncompactedWriteCount = 0;

		private final String baseDir;

		public LocalLibrary(String baseDir, MasterInformationRecord rec) throws IOException, FileNotFoundException{
			super();
			if(baseDir == null)
				throw new IllegalArgumentException("The base directory cannot be null");

			if(rec == null)
				throw new IllegalArgumentException("The Master Information Record cannot be null.");

			this.baseDir = baseDir;

			masterInformationRecord = rec;

			NumberFormat form = NumberFormat.getInstance();
			form.setMinimumIntegerDigits(10);

			indexName = form.format(masterInformationRecord.index);

			// The description layout is a UTF name, a read-only byte, an effects byte, a font
			// count, an auxiliary count, then the font strings and the auxiliary strings;
			// writeDescription writes the same layout.
			RandomAccessFile descFile = new RandomAccessFile(baseDir+"/"+indexName+"."+rec.whichDescriptionFile+".dsc", "rw");

			try{
			// Reading description file data.
				libraryName = descFile.readUTF();
				readOnly = descFile.readUnsignedByte() > 0;
				specialEffectsEnabled = descFile.readUnsignedByte() > 0;

				int allowedFontsCount = descFile.readInt();
				int auxLibrariesCount = descFile.readInt();

				for( int i= 0; i<allowedFontsCount; i++ )
					allowedFonts.add(descFile.readUTF());

				for( int i= 0; i<auxLibrariesCount; i++ )
					auxiliaryLibraries.add(descFile.readUTF());
			}catch( Exception ex ){
				// If we're here, we have a corrupt description file.
				if( libraryName == null ){
					if( masterInformationRecord.index == 0 )
						libraryName = "Sequences";
					else if( masterInformationRecord.index == 1 )
						libraryName = "Sequences-reference";
					else if( masterInformationRecord.index == 2 )
						libraryName = "QuickPicks";
					else
						libraryName = "Unknown-"+masterInformationRecord.index;
				}

				readOnly = false;
				specialEffectsEnabled = false;
			}

			descFile.close();

			// The index file uses the data copy number, so the index and data files always switch
			// together.
			indexFile = new RandomAccessFile(baseDir+"/"+indexName+"."+masterInformationRecord.whichDataFile+".index", "rw");

			long indexLength = indexFile.length();
			// Each record is written as a 4-byte offset followed by a UTF title with a 2-byte
			// length, which is at least 6 bytes, so a shorter file cannot hold a record.
			if(indexLength > 0 && indexLength < 6){
				System.out.println("Librarian: the index for "+libraryName+" appears to be corrupt. Truncating the file.");
				indexFile.setLength(0);
			}

			// Each pass starts at the file pointer left by the previous record, so records are
			// parsed back to back.
			for(long position = 0; position+6 < indexLength; position = indexFile.getFilePointer()){ // For every record...

				try{
					IndexRecord r = new IndexRecord(indexFile, indexFile.getFilePointer());   // create a new index record.

					// if the entry is valid...
					if(r.offset != -1)
						entries.put(r.title, r);           // add it to the index of entries.
				}catch(EOFException ex){
					// if we reach here, the entry at position is corrupt.
					System.out.println("An entry in "+libraryName+", at "+position+" is corrupt. Truncating to the end of the last good entry.");
					ex.printStackTrace();

					// set the length of the index to the last known position we were able to write.
					if( position > 0 ){
						// Truncates at the start of the failing record, keeping everything
						// that parsed before it.
						indexLength = position;
						indexFile.setLength(indexLength);
					}else{
						indexLength = 0;
						indexFile.setLength(0);
					}
				}

			}

			dataFile = new RandomAccessFile(baseDir+"/"+indexName+"."+masterInformationRecord.whichDataFile+".data", "rw");

			long len = dataFile.length();
			// The trailing unsigned short is the write count from the last append. A value above
			// 1000 cannot come from normal counting and is reset to 0; a file of 2 bytes or less
			// starts at 0.
			if(len > 2){
				dataFile.seek(len-2);
				uncompactedWriteCount = dataFile.readUnsignedShort();
				if(uncompactedWriteCount > 1000)
					uncompactedWriteCount = 0;
				dataFile.seek(0);
			}else
				uncompactedWriteCount = 0;
		}

		/**
		 * If the uncompacted write count (which is maintained and written to the library files)
		 * is below 1000, then we simply append the item to the data file and write a change to the index file.
		 * Otherwise, we compact the library with the current item as a change (insert/replace/delete).
		 */
		public final boolean writeEntry(Sequence item, boolean insert) throws IOException{
			if(uncompactedWriteCount < 1000){
				return insertEntry(item, insert);
			}else
				return compact(item, insert);
		}

		/**
		 * Performs the actual operation of appending the item to the data file and writing the change to the index file.
		 * This is only called by writeEntry if the uncompacted write count is below 1000.
		 */
		private final boolean insertEntry(Sequence item, boolean insert) throws IOException{
			// Appends go at the current end of the file, after the previous trailing count short,
			// so the stored offsets skip over those shorts.
			String title = item.getTitle();
			boolean recordIsNew = false;

			long position = dataFile.length();

			dataFile.seek(position);

			IndexRecord rec = entries.get( title );

			// A title not yet indexed gets a record at the current end of the index file. A known
			// title reuses its record position, so only its offset is rewritten.
			if( rec == null ){
				recordIsNew = true;
				rec = new IndexRecord(position, title, indexFile.length());
				entries.put( title, rec );
			}

			if( insert ){
				item.write( dataFile, -1 );

				rec.offset = position;
			}else{
				rec.offset = -1;
				entries.remove(title);
			}

			uncompactedWriteCount ++;
			dataFile.writeShort(uncompactedWriteCount);

			// Data is synced before the index so that an index offset never points at bytes that
			// have not reached storage.
			dataFile.getFD().sync();   // flush the data to disk for safety.

			indexFile.seek(rec.position);   // write the index record...
			// Only the low 32 bits are stored: -1 masks to 0xFFFFFFFF and casts back to -1, the
			// deleted marker.
			indexFile.writeInt((int) (rec.offset & 0xFFFFFFFFL));

			if(recordIsNew)
				indexFile.writeUTF(title);

			indexFile.getFD().sync();   // flush to disk.

			return true;
		}

		private final boolean compact( Sequence item, boolean insert ) throws IOException{
			System.out.println("Librarian.compact("+item+", "+insert+")");

			// Builds into the copy that is not live: with whichDataFile 0 the new files are
			// *.1.data and *.1.index.
			int crIndex = (masterInformationRecord.whichDataFile+1)%2;

			Map<String, IndexRecord> newEntries = new HashMap<String, IndexRecord>( entries.size() + 1, 0.6f );

			String dataFileName = baseDir+"/"+indexName+"."+crIndex+".data";

			FileOutputStream dataFileStream = new FileOutputStream(dataFileName, false);
			DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(dataFileStream, 16384));

			String indexFileName = baseDir+"/"+indexName+"."+crIndex+".index";

			FileOutputStream indexFileStream = new FileOutputStream(indexFileName, false);
			DataOutputStream indexStream = new DataOutputStream( new BufferedOutputStream(indexFileStream, 1024));

			try{
				// Copies every live entry except the title being written. With insert false that
				// title is simply left out, which completes a delete.
				IndexRecord[] records = entries.values().toArray(NULL_INDEX_RECORD_ARRAY);

				String replaceTitle = item.getTitle();

				for(int i=0; i<records.length; i++){
					Sequence entry = getEntry(records[i]);

					if(!entry.getTitle().equals(replaceTitle)){ // if it's NOT the one we are trying to write.
						IndexRecord newRec = new IndexRecord( dataStream.size(), entry.getTitle(), indexStream.size() );
						newEntries.put(newRec.title, newRec);

						entry.write( dataStream, -1 );
						newRec.write( indexStream );
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}

			if(insert){
				IndexRecord newRec = new IndexRecord(dataStream.size(), item.getTitle(), indexStream.size());

				newEntries.put( newRec.title, newRec );

				item.write(dataStream, -1);
				newRec.write(indexStream);
			}

			uncompactedWriteCount = 0;

			// The new data file ends with a count of 0, matching the reset counter.
			dataStream.writeShort(0);

			indexStream.flush();
			indexFileStream.getFD().sync();
			indexStream.close();

			dataStream.flush();
			dataFileStream.getFD().sync();
			dataStream.close();

			// The master byte is flipped only after both new files have been flushed and synced,
			// so a crash before this line leaves the old pair live.
			masterInformationRecord.swapDataFiles();

			dataFile.close();
			dataFile = new RandomAccessFile( dataFileName, "rw" );

			indexFile.close();
			indexFile = new RandomAccessFile( indexFileName, "rw" );

			entries = newEntries;

			return true;
		}

		private final boolean writeDescription() throws IOException{
			
			// Increment the revision number.
			revision.increment();
			
			// Writes the description copy that is not live, truncates it first so no stale bytes
			// remain, and then flips the master byte.
			int crIndex = (masterInformationRecord.whichDescriptionFile+1)%2;

			RandomAccessFile dF = new RandomAccessFile(baseDir+"/"+indexName+"."+crIndex+".dsc", "rw");

			dF.setLength(0);

			dF.writeUTF(libraryName);

			if(readOnly)
				dF.writeByte(1);
			else
				dF.writeByte(0);

			if(specialEffectsEnabled)
				dF.writeByte(1);
			else
				dF.writeByte(0);

			dF.writeInt(allowedFonts.size());
			dF.writeInt(auxiliaryLibraries.size());

			Iterator<String> fontIterator = allowedFonts.iterator();
			while(fontIterator.hasNext())
				dF.writeUTF(fontIterator.next());

			Iterator<String> auxIterator = auxiliaryLibraries.iterator();
			while(auxIterator.hasNext())
				dF.writeUTF(auxIterator.next());

			dF.close();

			masterInformationRecord.swapDescriptionFiles();

			return true;
		}

		/**
		 *  Calls writeEntry to write the item.
		 */
		public final boolean insertEntry(Sequence item) throws IOException{
			String title = item.getTitle();
			
			// Check to make sure that the sequence is new.
			Sequence inLib = getEntry(title);
			
			// An equal item already stored is treated as success, with no write and no revision
			// change.
			if ((inLib != null) && (inLib.equals(item))) {
				return true;
			}

			// The cache is updated before the write, whether or not the write succeeds.
			cache.put(title, item);

			boolean ret = writeEntry(item, true);

			// Maintain the revision number.
			if(ret) {
				revision.increment();
			}

			return ret;
		}

		public final Sequence getEntry(String title) throws IOException{
			// The index decides existence, so a cached object for a deleted title is never
			// returned.
			if( !entries.containsKey(title) )
				return null;

			if(cache.containsKey(title))
				return cache.get(title);
			else{
				IndexRecord entry = entries.get(title);
				Sequence seq = getEntry(entry);
				if(seq != null)
					cache.put(title, seq);
				return seq;
			}
		}

		public final Sequence getEntry(IndexRecord entry) throws IOException{
			try{

				// Reads share the file pointer with appends; the append path seeks to the end
				// before writing, so this seek does not affect it.
				dataFile.seek(entry.offset); // Seek to the start of the item record.

				// The leading type byte selects the decoder: 0 for Message, 1 for NestedSequence;
				// any other value gives an EmptySequence with an empty title.
				int type = dataFile.readUnsignedByte();  // Read the item type.

				switch(type){
				case 0:
					return new Message(dataFile);

				case 1:
					return new NestedSequence(dataFile);

				default:
					return new EmptySequence("");

				}

			}catch(IOException e){
				e.printStackTrace();

				return null;
			}
		}

		public final String[] getEntryList() throws IOException{
			// This might need to be a vector?
			IndexRecord[] records = entries.values().toArray(NULL_INDEX_RECORD_ARRAY);

			String[] titles = new String[records.length];

			for( int i=0; i<records.length; i++ )
				titles[i] = records[i].title;

			return titles;
		}

		public final boolean deleteEntry(String title) throws IOException{
			cache.remove(title);

			// A delete goes through the same write path as an insert, so it counts toward
			// compaction. It always increments the revision on success, even for a title that is
			// not indexed.
			boolean ret = writeEntry(new EmptySequence(title), false);

			if(ret) {
				revision.increment();
			}

			return ret;
		}

		/**
		 * The description is rewritten even when the font is already allowed; disallowFont
		 * rewrites only when something was removed.
		 */
		public final boolean allowFont(String title) throws IOException{
			if(!allowedFonts.contains(title))
				allowedFonts.add(title);

			return writeDescription();
		}

		public final boolean disallowFont(String title) throws IOException{
			if(allowedFonts.remove(title))
				return writeDescription();
			else
				return true;
		}

		/**
		 * Replaces the list with a new Vector filled from the array, then persists it.
		 */
		public final boolean setAllowedFonts(String[] titles) throws IOException{
			List<String> l = new Vector<String>(titles.length, 4);

			for( int i=0; i<titles.length; i++ )
				l.add(titles[i]);

			allowedFonts = l;

			return writeDescription();
		}

		public final String[] getAllowedFonts() throws IOException{
			return allowedFonts.toArray(NULL_STRING_ARRAY);
		}

		public final String getLibraryName() throws IOException{
			return libraryName;
		}

		public final boolean renameLibrary(String newName) throws IOException{
			// Null and empty names are rejected before anything is written.
			if (newName == null)
				throw new IllegalArgumentException(
						"renameLibrary must be called with a non-null value");
			else if ("".equals(newName))
				throw new IllegalArgumentException(
						"Libraries may not have a blank name. (\"\" is not a valid library name.)");

			libraryName = newName;

			return writeDescription();
		}

		/**
		 * This method and enableSpecialEffects rewrite the description only when the value
		 * actually changes.
		 */
		public final boolean setLibraryReadOnly(boolean unwriteable) throws IOException{
			if(readOnly != unwriteable){
				readOnly = unwriteable;
				return writeDescription();
			}else
				return true;
		}

		public final boolean isLibraryReadOnly() throws IOException{
			return readOnly;
		}

		public final boolean enableSpecialEffects(boolean enabled) throws IOException{
			if(specialEffectsEnabled != enabled){
				specialEffectsEnabled = enabled;
				return writeDescription();
			}else
				return true;
		}

		public final boolean areSpecialEffectsEnabled() throws IOException{
			return specialEffectsEnabled;
		}

		public final boolean attachAuxiliaryLibrary(String name) throws IOException{
			if(!auxiliaryLibraries.contains(name)){
				auxiliaryLibraries.add(name);

				return writeDescription();
			}else
				return true;
		}

		public final boolean detachAuxiliaryLibrary(String name) throws IOException{
			if(auxiliaryLibraries.remove(name))
				return writeDescription();
			else
				return true;
		}

		/**
		 * Oh man, don't use this unless you know what you're doing.
		 * This method is only public so the Librarian can rename the Sequences library.
		 */
		public final boolean renameAuxiliaryLibrary(String oldName, String newName) throws IOException{
			// The description is rewritten only when the old name was present and the list
			// accepted the new one.
			if(auxiliaryLibraries.remove(oldName)){
				if(auxiliaryLibraries.add(newName)){
					return writeDescription();
				}else
					return true;
			}else
				return true;
		}

		/**
		 * Replaces the list with a copy of the array, in the same order, and persists it.
		 */
		public final boolean setAuxiliaryLibraries(String[] names) throws IOException{
			List<String> l = new Vector<String>(names.length, 4);

			for( int i=0; i<names.length; i++ )
				l.add(names[i]);

			auxiliaryLibraries = l;

			return writeDescription();
		}

		public final String[] getAuxiliaryLibraries() throws IOException{
			return auxiliaryLibraries.toArray(NULL_STRING_ARRAY);
		}
	}


	/**
	 * Keeps a single int, the revision, as the first four bytes of revision_number.dat in the base
	 * directory.
	 */
	private class RevisionNumberMaintainer {
		int revisionNumber;
		RandomAccessFile saveFile;

		public RevisionNumberMaintainer() {
			File save = new File(baseDir + File.separator + "revision_number.dat");

			// First try to read in the information from the file
			if(save.exists() && save.length() >= 4) {

				try (DataInputStream in = new DataInputStream(new FileInputStream(save))) {
					revisionNumber = in.readInt();
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
			} else {
				// This is a new revision file set the current revision to zero

				revisionNumber = 0;
			}

			try {
				// "rws" makes each increment durable once writeInt returns. An error here is
				// logged, and the count is then kept in memory only.
				saveFile = new RandomAccessFile(save, "rws");
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}

		}

		/**
		 * The in-memory count is raised before the write, and write errors are logged rather than
		 * thrown, so the new count is returned either way.
		 */
		public synchronized int increment() {
			revisionNumber++;
			try {
				saveFile.seek(0);
				saveFile.writeInt(revisionNumber);
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}

			return revisionNumber;
		}

		public synchronized int getCurrentRevision() {
			return revisionNumber;
		}
	}
}
