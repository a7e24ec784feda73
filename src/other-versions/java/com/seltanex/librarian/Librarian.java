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

/** This class provides storage and retrieval services for <code>Sequence</code>s.
 *	<code>Sequence</code>s may be retrieved using keys which are associated with
 *	them when they are inserted into the <code>Librarian</code>.
 *
 * @see		Sequence
 */

public final class Librarian
{
	/** The <code>RandomAccessFile</code> for the master information record of the LiBrarian. */
	private RandomAccessFile masterInformationFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to hold Sequence data information. */
	private RandomAccessFile sequenceDataFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to hold Message data information. */
	private RandomAccessFile messageDataFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to hold Sequence index information. */
	private RandomAccessFile sequenceInfoFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to hold Message name information. */
	private RandomAccessFile messageInfoFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to keep track of which Sequence information file is active. */
	private RandomAccessFile whichSequenceFile;
	/** The <code>RandomAccessFile</code> used by the Librarian to keep track of which message information file is active. */
	private RandomAccessFile whichMessageFile;
	/** The list of all of the information the master information file holds about libraries. */
	private Vector<MasterInformationRecord> masterInformationRecords;
	/** A map for finding the <code>MasterInformationRecord</code>s of libraries by their
	 *	name without iterating through the <code>MasterInformationRecord</code>s.
	 */
	private Map<String,MasterInformationRecord> masterInformationRecordMap;
	/** The complete list of distribution libraries. */
	private final ArrayList<String> distributionLibraries;
	/** A value representing which sequence data file is the primary file. */
	private byte whichSequence;
	/** A value representing which message data file is the primary file.   */
	private byte whichMessage;
	/** Information on the sequences in the library. */
	private SortedMap<?,?> sequenceInfo;
	/** Information on the messages in the library. */
	private SortedMap<?,?> messageInfo;
	/** The index of the active library. */
	private int activeLibraryIndex;
	/** The active <code>Library</code>. */
	private Library activeLibrary;
	/** A map of all the libraries currently loaded. */
	private final Map<String,Library> libraries;
	/** The base directory of the Librarian. */
	private final String baseDir;
	/** The directory of the Librarian. */
	private final File baseDirectory;
	//--------------------------------------------------------------------

	/** A null <code>SequenceInfo</code> array used to get a <code>SequenceInfo[]</code>
	 *	using a collection's <code>toArray</code> method.
	 *
	 * @see		#NULL_MESSAGE_INFO_ARRAY
	 *
	 * @see		#NULL_STRING_ARRAY
	 *
	 * @see		#NULL_INDEX_RECORD_ARRAY
	 */
	private static final SequenceInfo[] NULL_SEQUENCE_INFO_ARRAY = new SequenceInfo[0];

	/** A null <code>MessageInfo</code> array used to get a <code>MessageInfo[]</code>
	 *	using a collection's <code>toArray</code> method.
	 *
	 * @see		#NULL_SEQUENCE_INFO_ARRAY
	 *
	 * @see		#NULL_STRING_ARRAY
	 *
	 * @see		#NULL_INDEX_RECORD_ARRAY
	 */
	private static final MessageInfo[] NULL_MESSAGE_INFO_ARRAY = new MessageInfo[0];

	/** A null <code>String</code> array used to get a <code>String[]</code>
	 *	using a collection's <code>toArray</code> method.
	 * @see		#getLibraryList()
	 * @see		#getAuxiliaryLibraryList(String)
	 *
	 * @see		#NULL_SEQUENCE_INFO_ARRAY
	 *
	 * @see		#NULL_MESSAGE_INFO_ARRAY
	 *
	 * @see		#NULL_INDEX_RECORD_ARRAY
	 */
	private static final String[] NULL_STRING_ARRAY = new String[0];

	/** A null <code>IndexRecord</code> array used to get a <code>IndexRecord[]</code>
	 *	using a collection's <code>toArray</code> method.
	 *
	 * @see		#NULL_SEQUENCE_INFO_ARRAY
	 *
	 * @see		#NULL_MESSAGE_INFO_ARRAY
	 *
	 * @see		#NULL_STRING_ARRAY
	 */
	private static final IndexRecord[] NULL_INDEX_RECORD_ARRAY = new IndexRecord[0];

	public static final String LOG_ID = "LIBRARIAN";
    /** The revision number is updated whenever any library write operation is completed.
     *  External agents can poll this to keep an eye on modification to libraries.
    */
    private final RevisionNumberMaintainer revision;

	/** Creates a new <code>Librarian</code>, opening (or creating) the libraries in the base directory. */
	public Librarian(String baseDir) throws IOException
	{
		// The path is kept both as a string, for building the library file names, and as a File,
		// for the directory fsync done after a library is deleted.
		this.baseDir = baseDir;
		baseDirectory = new File( baseDir );
		libraries = new HashMap<String,Library>();
		File base = new File(baseDir);
		// The directory must exist before master.inf and revision_number.dat are opened inside it;
		// a refused mkdirs is only printed, and the file opens that follow then report the
		// failure.
		try {
			if(!base.exists())
			{
				base.mkdirs();
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
		
        // This is created before any library is created or renamed, because every description
        // write calls revision.increment().
        revision = new RevisionNumberMaintainer();

		try
		{
			// Layout of master.inf: a 12-byte header holding the active library index three times
			// as ints, then 3 bytes per library record (valid flag, which description file, which
			// data file). Record n starts at 12 + 3n, so record 5 starts at byte 27. Mode "rws"
			// makes each write reach the disk before the call returns.
			masterInformationFile = new RandomAccessFile(baseDir + "/master.inf","rws");
            long fileLength = masterInformationFile.length();
			// At least 12 bytes are needed to hold the three header copies; anything shorter is
			// treated as a fresh store and rebuilt.
			if(fileLength > 11)
			{
				/* check the three copies of the active library and
				   fix the file if any one of them is corrupt. */
 				int firstCopy = masterInformationFile.readInt();
 				int secondCopy = masterInformationFile.readInt();
 				int thirdCopy = masterInformationFile.readInt();

 				// Majority vote over the three copies: any two that agree win, and the odd one out
 				// is rewritten. Every branch leaves the file pointer at byte 12, where the record
 				// loop starts reading.
 				if(firstCopy == secondCopy) // then the first two must be good
 				{
 					activeLibraryIndex = firstCopy;
					
 					if(secondCopy != thirdCopy) // then the third must be corrupted
 					{
 						// fix it
 						masterInformationFile.seek(8);
 						masterInformationFile.writeInt(firstCopy);
 					}
 				}

 				else if(secondCopy == thirdCopy) // then the last two must be good
 				{
 					activeLibraryIndex = secondCopy;
					
 					masterInformationFile.seek(0);
 					masterInformationFile.writeInt(secondCopy);

					// The writeInt at 0 left the pointer at 4, so this moves it back to the first
					// record before the sequential reads below.
					masterInformationFile.seek(12); // seek to here in the hopes of allowing some data recovery.
 				}
 				else // the first and last must be OK (or both corrupted)
 				{
 					// With no two copies agreeing, the first copy is used and the other two are
 					// overwritten with it. The two writes starting at byte 4 end at byte 12.
 					activeLibraryIndex = firstCopy;

 					masterInformationFile.seek(4);
 					masterInformationFile.writeInt(firstCopy);
 					masterInformationFile.writeInt(firstCopy);
 				}

				// Each record is 3 bytes, so a 30-byte file holds (30 - 12) / 3 = 6 records. A
				// trailing partial record is dropped by the integer division.
				int recordCount = (int)((fileLength - 12)/3);
				masterInformationRecords = new Vector<MasterInformationRecord>(recordCount,4);
				masterInformationRecordMap = new HashMap<String,MasterInformationRecord>(recordCount,0.6f);

				for(int i = 0; i < recordCount; ++i)
				{
					// Records are read one after another from the current file pointer; slot i
					// stays at list position i so it matches the record's on-disk offset.
					MasterInformationRecord mir = new MasterInformationRecord(this,masterInformationFile,i);
					masterInformationRecords.add(mir);

					// Invalid slots are kept in the list so their positions can be reused by
					// createLibrary, but they are left out of the name map.
					if(mir.valid)
					{
						masterInformationRecordMap.put(readLocalLibraryName(baseDir, mir), mir);
					}
				}

				// The active library is picked by slot index, not by name.
				activeLibrary = new LocalLibrary(baseDir, (MasterInformationRecord)masterInformationRecords.get(activeLibraryIndex));
				libraries.put(activeLibrary.getLibraryName(), activeLibrary);
				String[] auxLibs = activeLibrary.getAuxiliaryLibraries();
				
				for(int i = 0; i < auxLibs.length; ++i)
				{
					try
					{
						// An auxiliary name with no valid master record is removed from the active
						// library's description, so the next start does not look for it again.
						final MasterInformationRecord mir = masterInformationRecordMap.get(auxLibs[i]);
						if( mir != null ) {
							libraries.put(auxLibs[i], new LocalLibrary(baseDir, mir));
						} else {
							Log.info(LOG_ID, "Librarian: detaching non-existant auxiliary library \"" + auxLibs[i] + "\"" );
							activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
						}
					}
					catch(Exception ex)
					{
						Log.info(LOG_ID, "Librarian: Unable to load library " + auxLibs[i]);
						Log.info(LOG_ID, "Librarian: detaching corrupt auxiliary library \"" + auxLibs[i] + "\"");
						activeLibrary.detachAuxiliaryLibrary(auxLibs[i]);
						ex.printStackTrace();
					}
				}
                
                // Convert the old library naming scheme (Sequences, Sequences-reference) to the new one (Working, Reference).
                if( !masterInformationRecordMap.containsKey("Working") && masterInformationRecordMap.containsKey("Sequences") ) {
                    // The conversion runs only once: after "Sequences" is renamed to "Working",
                    // the containsKey("Working") test fails on later starts.
                    Library sequencesLibrary = loadLibrary("Sequences");
                    
                    
                    if( sequencesLibrary instanceof LocalLibrary ) {  System.out.println( "Librarian: Old library naming scheme detecting. Converting..." );
                        LocalLibrary sequences = (LocalLibrary) sequencesLibrary;
                        renameLibrary( "Sequences", "Working" );
                        Library sequences_reference = masterInformationRecordMap.containsKey("Sequences-reference") ? loadLibrary("Sequences-reference") : null;
                        if( sequences_reference == null ) {
                            createLibrary( "Reference" );
                        }
                        else {
                            renameLibrary("Sequences-reference", "Reference");
                        }
                        // The active library's auxiliary list still holds the old reference name,
                        // so it is renamed in place to follow the renamed library.
                        sequences.renameAuxiliaryLibrary("Sequences-reference","Reference");
                        Log.info(LOG_ID, "Librarian: Conversion complete.");
                    }
                    else {
                        Log.info(LOG_ID, "Librarian: Sequences is not a local library! (" + sequencesLibrary.getClass() + ") Just creating Working for the future.");
                        createLibrary("Working");
                        createLibrary("Reference");
                        setAuxiliaryLibraryList(new String[]{"Reference","QuickPicks"},"Working");
                    }
                }
                // end conversion code.
			}
			else // The master information file is empty or too short to hold the header.
			{
				activeLibraryIndex = 0;
				masterInformationRecords = new Vector<MasterInformationRecord>();
				masterInformationRecordMap = new HashMap<String,MasterInformationRecord>();
				masterInformationFile.writeInt(0);
				masterInformationFile.writeInt(0);
				masterInformationFile.writeInt(0);
                // Creation order sets the slots: Working is 0, Reference is 1, QuickPicks is 2.
                // This matches the fallback names used when a description cannot be read.
                createLibrary("Working");
                createLibrary("Reference");
                createLibrary("QuickPicks");
				setAuxiliaryLibraryList(new String[]{"Reference","QuickPicks"},"Working");
                activeLibrary = loadLibrary("Working");
			}
		}
		catch(FileNotFoundException e)
		{
			activeLibraryIndex = 0;
			masterInformationRecords = new Vector<MasterInformationRecord>();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			activeLibraryIndex = 0;
			if(masterInformationRecords == null) masterInformationRecords = new Vector<MasterInformationRecord>();
			if(masterInformationRecordMap == null) masterInformationRecordMap = new HashMap<String,MasterInformationRecord>();
		}
		
		// Messages titled "NTCIP-" are not allowed in Working (insertItem rejects them too), so
		// any left over from earlier are removed at every start.
		final Library working = loadLibrary("Working");
		for( String item : working.getEntryList() ) {
			if( item.startsWith("NTCIP-") ) {
				Log.info( LOG_ID, "Deleting NTCIP message %s in Working library.", item );
				DiskLog.log( "Librarian: deleting NTCIP message %s in Working library.", item );
				working.deleteEntry(item);
			}
		}

		// Now open the distribution libraries
		distributionLibraries = new ArrayList<String>();
		String[] files = base.list();
		for(String file : files){
			// Distribution libraries are found by file name "dist-<name>.index". The prefix and
			// suffix take 5 + 6 = 11 characters, so the length must be above 11 for the name to be
			// non-empty: "dist-A.index" gives "A".
			if(file.startsWith("dist-") && file.endsWith(".index")){
				try{
					if(file.length() > 11){
						String name = file.substring(5,file.length() - 6);
						Library l = new DistributionLibrary(baseDir, name);
						libraries.put(name, l);
						distributionLibraries.add(name);
					}else{
						System.out.println("Librarian: can't figure out library file: "+file);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/** Reads the library named <code>libraryName</code> and returns an instance of it.
	 * @param  libraryName
	 *              The name of the library. (of course.)
	 * @return      The loaded library.
	 */
	private Library loadLibrary(String libraryName) throws IOException
	{
		if(libraries.containsKey(libraryName))
		{
			return libraries.get(libraryName);
		}
		else
		{
			Library lib;
			MasterInformationRecord rec = masterInformationRecordMap.get(libraryName);
			if(rec == null)
			{
				throw new java.io.IOException("No Such Library as \"" + libraryName + "\"");
			}
			else
			{
				try
				{
					lib = new LocalLibrary(baseDir, rec);
					libraries.put(libraryName,lib);
				}
				catch(java.io.IOException ex)
				{
						System.out.println("Librarian.loadLibrary: error while loading \"" + libraryName + "\"");
						throw ex;
				}
			}
			return lib;
		}
	}

	/** Returns a list of names of all available libraries and distribution libraries.
	 * @return      The list of available libraries.
	 */
	public synchronized String[] getLibraryList() throws IOException{
		String[] libs = masterInformationRecordMap.keySet().toArray(NULL_STRING_ARRAY);
		String[] result = new String[libs.length + distributionLibraries.size()];
		for(int i = 0; i < libs.length; i++){
			result[i] = libs[i];
		}
		int pos = libs.length;
		for(String l: distributionLibraries){
			result[pos++] = l;
		}
		return result;
	}

    public int getCurrentRevision() {
        return revision.getCurrentRevision();
    }

	/** Inserts the specified <code>Sequence</code> into the current active library.
	 * @param  item The item to add.
	 * @return      true if successful, false otherwise.
	 */
	public synchronized boolean insertItem(Sequence item) throws IOException
	{
		if("_blank".equals(item.getTitle())){
			// ignore '_blank' sequences
			return true;
		}
		
		if( item.getTitle().startsWith("NTCIP-") && libraries.containsKey("NTCIP Messages") ) {
			return insertItem(item, "NTCIP Messages"); // switch to the right library.
		}
		else if( item.getTitle().startsWith("NTCIP-") ) {
			Log.info(LOG_ID,"Rejecting NTCIP message %s from active library",item.getTitle());
			return false;
		}
		
		return activeLibrary.insertEntry(item);
	}


	/** Inserts an item with a specified name into a specified library.
	 * @param  item The item to insert into the library.
	 * @param  libraryName      Specifies the library to insert the item into.
	 * @return      true if successful.
	 */
	public synchronized boolean insertItem(Sequence item, String libraryName) throws IOException
	{
		if("_blank".equals(item.getTitle())){
			// ignore '_blank' sequences
			return true;
		}
		
		if( item.getTitle().startsWith("NTCIP-") && !"NTCIP Messages".equals(libraryName) && !"NTCIP Graphics".equals(libraryName) ) {
			Log.info(LOG_ID,"Rejecting NTCIP message %s from library %s",item.getTitle(),libraryName);
			return false;
		}
		
		Library lib = loadLibrary(libraryName);
		return lib.insertEntry(item);
	}


	/** Returns the entry with the specified title from the active library
	 * 	or from any of it's auxiliary libraries.
	 * @param  itemTitle    The title of the item to retrieve.
	 * @return  The retrieved Sequence.
	 */
	public synchronized Sequence getItem(String itemTitle) throws IOException
	{
		// "_blank" is never stored, so a new BlankSequence is built on every request.
		if(itemTitle.equals("_blank")) return new BlankSequence();

		Sequence item = activeLibrary.getEntry(itemTitle);
		if(item == null)
		{
			String[] libs = activeLibrary.getAuxiliaryLibraries();
			for(int i = 0; i < libs.length; ++i)
			{
				Library lib = loadLibrary(libs[i]);
				item = lib.getEntry(itemTitle);
				if(item != null)
				{
					return item;
				}
			}
			return item; // null
		}

		return item;
	}

	/** Returns the entry with the specified title from the specified library
	 *	or from any of the <code>Libraries</code>'s auxiliary libraries.
	 * @param  itemTitle    The title of the item to retrieve.
	 * @return  The retrieved Sequence.
	 */
	public synchronized Sequence getItem(String itemTitle, String libraryName) throws IOException
	{
		if(itemTitle.equals("_blank")) return new BlankSequence();

		Library lib = loadLibrary(libraryName);
		Sequence item = lib.getEntry(itemTitle);
		if(item == null)
		{
			String[] libs = lib.getAuxiliaryLibraries();
			for(int i = 0; i < libs.length; ++i)
			{
				Library l = loadLibrary(libs[i]);
				item = l.getEntry(itemTitle);
				if(item != null)
				{
					return item;
				}
			}
			return item; // null
		}

		return item;
	}

	/** Returns a list of all the entries in the active library.
	 * @return  The entries in the active library.
	 */
	public synchronized String[] getItemList() throws IOException
	{
		return activeLibrary.getEntryList();
	}

	/** Returns a list of all the entries in the specified library.
	 * @return  The entries in the specified library.
	 */
	public synchronized String[] getItemList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getEntryList();
	}

	/** Deletes the item with the specified title from the current active library.
	 * @param  itemTitle    The title of the item to delete.
	 * @return  true if successful.
	 */
	public synchronized boolean deleteItem(String itemTitle) throws IOException
	{
		return activeLibrary.deleteEntry(itemTitle);
	}

	/** Deletes the item with the specified title from the specified library.
	 * @param  itemTitle    The title of the item to delete.
	 * @return  true if successful.
	 */
	public synchronized boolean deleteItem(String itemTitle, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.deleteEntry(itemTitle);
	}

	/** Gets the name of the active library.
	 * @return  The name of the active library.
	 */
	public synchronized String getActiveLibraryName() throws IOException
	{
		return activeLibrary.getLibraryName();
	}

	/** Sets the specified library as the active library.
	 * @return  true if successful.
	 */
	public synchronized boolean setActiveLibrary(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		if(lib != null)
		{
			activeLibrary = lib;
			return true;
		}
		return false;
	}

	/** Creates a library with the specified name.
	 * @return			true if successful.
	 */
	public synchronized boolean createLibrary(String libraryName) throws IOException
	{
		// Creating an existing name is a no-op that still reports success.
		if(masterInformationRecordMap.containsKey(libraryName))
		{
			// Library already exists.
			return true;
		}
		else
		{
			int index;
			// Finds the first invalid slot so deleted slots are reused; with no invalid slot,
			// index ends at size() and a new slot is appended.
			for( index = 0 ;
				 index < masterInformationRecords.size() && ((MasterInformationRecord)masterInformationRecords.get(index)).valid;
				 ++index) ;

			// This constructor zeroes the slot on disk. The rename then writes the first
			// description and marks the slot valid through swapDescriptionFiles, before
			// setValid(true) is called explicitly.
			MasterInformationRecord record = new MasterInformationRecord(this,index);
			LocalLibrary library = new LocalLibrary(baseDir,record);
			library.renameLibrary(libraryName);
			record.setValid(true);
			if(masterInformationRecords.size() == index)
			{
				masterInformationRecords.add(record);
			}
			else
			{
				masterInformationRecords.set(index,record);
			}

			masterInformationRecordMap.put(libraryName,record);
			libraries.put(libraryName,library);
			return true;
		}
	}

	/** Deletes the specified library.
	 * @return			true if successful.
	 */
	public synchronized boolean deleteLibrary(String libraryName) throws IOException
	{
		MasterInformationRecord mir = masterInformationRecordMap.get(libraryName);
		if(mir != null && mir.valid)
		{
			// The active library may not be deleted.
			if(libraryName.equals(activeLibrary.getLibraryName()))
			{
				/* Don't delete if it's the active library */
				throw new java.io.IOException("You may not delete the active library.");
			}
			else
			{
				// Only libraries already loaded into the map can be deleted, because the index
				// file name comes from the loaded instance.
				LocalLibrary lib = (LocalLibrary)libraries.get(libraryName);
				if(lib == null)
				{
				throw new java.io.IOException("Unable to find the library to delete.");
				}
				// The slot is marked invalid on disk before any files are removed. A crash partway
				// through then leaves a reusable slot, not a valid record pointing at missing
				// files.
				mir.setValid(false);
				String indexName = lib.indexName;
				File f;
				f = new File(baseDir + "/" + indexName + ".0.dsc");
				if(f.exists()) f.delete();
				f = new File(baseDir + "/" + indexName + ".1.dsc");
				if(f.exists()) f.delete();
				f = new File(baseDir + "/" + indexName + ".0.index");
				if(f.exists()) f.delete();
				f = new File(baseDir + "/" + indexName + ".1.index");
				if(f.exists()) f.delete();
				f = new File(baseDir + "/" + indexName + ".0.data");
				if(f.exists()) f.delete();
				f = new File(baseDir + "/" + indexName + ".1.data");
				if(f.exists()) f.delete();
				
				// Syncs the directory so the unlinks themselves reach the disk.
				FileUtils.fsyncDirectory( baseDirectory );
				
				libraries.remove(libraryName);
				// The record stays in masterInformationRecords as an invalid slot for
				// createLibrary to reuse.
				masterInformationRecordMap.remove(libraryName);
				return true;
			}
		}
		else
		{
			throw new java.io.IOException("The library \"" + libraryName + "\"doesn't exist.");
		}
	}

	/** Gets the names of the allowed font files for the specified library.
	 * @return			The file names of the allowed font files.
	 */
	public synchronized String[] getFontRestrictionList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getAllowedFonts();
	}

	/** Sets the specified library's allowed fonts.
	 * @return			true if successful.
	 */
	public synchronized boolean setFontRestrictionList(String[] fonts, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setAllowedFonts(fonts);
	}

	/** Adds the specified font to the allow list of the specified <code>Library</code>.
	 * @return			true if successful.
	 */
	public synchronized boolean addToFontRestrictionList(String font, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.allowFont(font);
	}

	/** Removes the specified font from the allow list of the specified <code>Library</code>.
	 * @return			true if successful.
	 */
	public synchronized boolean deleteFromFontRestrictionList(String font, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.disallowFont(font);
	}

	/** Renames the specified <code>Library</code>.
	 * @return			true if successful.
	 */
	public synchronized boolean renameLibrary(String libraryName,String newName) throws IOException
	{
		// The in-memory maps are re-keyed only after the new name has been written to the
		// description file.
		Library lib = loadLibrary(libraryName);
		if(lib.renameLibrary(newName))
		{
			libraries.remove(libraryName);
			libraries.put(newName,lib);
			// The record must be read under the old key before that key is removed.
			masterInformationRecordMap.put(newName,masterInformationRecordMap.get(libraryName));
			masterInformationRecordMap.remove(libraryName);
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Tests whether the specified <code>Library</code> is marked as readonly.
	 * @return			true if the <code>Library</code> is readonly, false otherwise.
	 */
	public synchronized boolean isLibraryReadOnly(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.isLibraryReadOnly();
	}

	/** Sets the readonly state of a <code>Library</code>.
	 * @return			true if succssful.
	 * @see			#isLibraryReadOnly(String)
	 */
	public synchronized boolean setLibraryReadOnly(boolean readOnly, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setLibraryReadOnly(readOnly);
	}

	/** Returns whether the <code>Library</code>'s special effects flag is set.
	 * @return			true if special effects are enabled for the library.
	 */
	public synchronized boolean areSpecialEffectsEnabledForLibrary(String libraryName) throws java.io.IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.areSpecialEffectsEnabled();
	}

	/** Enables or disables special effects for sequences in the specified libary.
	 * @return			true if successful.
	 */
	public synchronized boolean setLibrarySpecialEffectsEnabled(boolean enabled, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.enableSpecialEffects(enabled);
	}

	/** Attaches an auxiliary library to the specified library.
	 * @return				true if successful.
	 */
	public synchronized boolean attachAuxiliaryLibrary(String libraryToAttach, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.attachAuxiliaryLibrary(libraryToAttach);
	}

	/** Detaches an auxiliary library from the specified library.
	 * @return				true if successful.
	 */
	public boolean detachAuxiliaryLibrary(String libraryToDetach, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.detachAuxiliaryLibrary(libraryToDetach);
	}

	/** Returns the list of auxiliary libraries for the specified library.
	 * @return				The list of auxiliary libraries.
	 */
	public String[] getAuxiliaryLibraryList(String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.getAuxiliaryLibraries();
	}

	/** Sets the list of auxiliary libraries for the specified library.
	 * @see		#getAuxiliaryLibraryList(String)
	 * @return				true if successful.
	 */
	public boolean setAuxiliaryLibraryList(String[] list, String libraryName) throws IOException
	{
		Library lib = loadLibrary(libraryName);
		return lib.setAuxiliaryLibraries(list);
	}

	//--------------------------------------------------------------------


	/** A <code>MasterInformationRecord</code> stores information about a single
	 *	library in the Librarian.
	 */
	public final class MasterInformationRecord
	{
		/** Whether this record is valid. */
		public boolean valid;
		/** The index of this record. */
		public int index;

		/** Which description file is currently used by the Library. */
		public byte whichDescriptionFile;

		/** Which data file is this library currently using. */
		public byte whichDataFile;

		private final Librarian librarian;

		public MasterInformationRecord(Librarian librarian, DataInput in, int index) throws IOException
		{
			this.librarian = librarian;
			valid = in.readUnsignedByte() > 0;
			this.index = index;

			whichDescriptionFile = (byte)in.readUnsignedByte();
			whichDataFile = (byte)in.readUnsignedByte();
		}

		/**
		 * Zeroes the slot on disk and sets valid in memory only. The on-disk flag becomes 1 the
		 * first time a description or data file is swapped.
		 */
		public MasterInformationRecord(Librarian librarian, int index) throws IOException
		{
			valid = false;
			this.index = index;
			this.librarian = librarian;

			whichDescriptionFile = 0;
			whichDataFile = 0;

			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(0); // It's not valid, since it's not initialized
			masterInformationFile.writeByte(0);
			masterInformationFile.writeByte(0);

			valid = true;
		}

		/**
		 * The new file-selector byte is written before the valid byte, so the slot is never marked
		 * valid with a stale selector.
		 */
		public final void swapDescriptionFiles() throws IOException
		{
			// increments as follows: (0 -> 1) -> (1 -> 0)
			whichDescriptionFile = (byte)((whichDescriptionFile + 1) % 2);

			masterInformationFile.seek(12 + (3 * index) + 1);
			masterInformationFile.writeByte(whichDescriptionFile);
			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(1); // valid
		}

		public final void setValid(boolean valid) throws IOException
		{
			this.valid = valid;

			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(valid ? 1 : 0);
		}

		public final void swapDataFiles() throws IOException
		{
			// Toggles between 0 and 1, so the pair .0/.1 alternates on every compaction.
			whichDataFile = (byte)((whichDataFile + 1) % 2);

			masterInformationFile.seek(12 + (3 * index) + 2);
			masterInformationFile.writeByte(whichDataFile);
			masterInformationFile.seek(12 + (3 * index));
			masterInformationFile.writeByte(1); // valid
		}

		public String toString()
		{
			String ret = (valid) ? "valid: " : "invalid: ";

			ret += whichDescriptionFile + " " +
				whichDataFile;

			return ret;
		}
	}

	/**
	 * The name is the first UTF string in the record's current description file. If that file
	 * cannot be read, the name falls back to one based on the slot: 0, 1 and 2 map to the original
	 * default names, and any other slot n becomes "Unknown-n".
	 */
	public static final String readLocalLibraryName(String baseDir, MasterInformationRecord mir) throws IOException {
		try {
			NumberFormat form = NumberFormat.getInstance();
			form.setMinimumIntegerDigits(10);

			FileInputStream descStream = new FileInputStream(baseDir + "/" + form.format(mir.index) + "." + mir.whichDescriptionFile + ".dsc");
			DataInputStream descIn = new DataInputStream(descStream);

			String name = descIn.readUTF();

			descStream.close();

			return name;

		} catch (IOException ex) {
			ex.printStackTrace();
			if(mir.index == 0) {
				return "Sequences";
			} else if (mir.index == 1) {
				return "Sequences-reference";
			} else if (mir.index == 2) {
				return "QuickPicks";
			} else {
				return "Unknown-" + mir.index;
			}
		}
	}
	/**********************************************************************/

	/** Each <code>LocalLibrary</code> maps Sequence <tt>String</tt> titles to
	 * Sequences. <tt>LocalLibrary</tt>s keep all of the current IndexRecords
	 * in memory, in the HashMap entries. As such, the memory taken up by a
	 * LocalLibrary object is proportional to the number of items in the local
	 * library. The Sequences are NOT loaded all at once, but are read from the
	 * library data file (and cached) when an entry is requested.
	 *
	 * LocalLibraries should be constructed from an instance of a
	 * MasterInformationRecord which contains the information needed to open
	 * and use the library.
	 *
	 * Library descriptions contain the name of the library, whether it is
	 * readonly, whether special effects are enabled, which fonts are allowed
	 * to be used by the sequences in the library, and the auxiliary libraries.
	 */
	private final class LocalLibrary extends Library
	{
		/** The name of the index file. */
		private final String indexName;
		/** The <code>MasterInformationRecord</code> for this <code>Library</code>. */
		private final MasterInformationRecord masterInformationRecord;
		/** The <code>RandomAccessFile</code> representation of the <code>Library</code>'s index file. */
		private RandomAccessFile indexFile;
		/** The <code>RandomAccessFile</code> representation of the <code>Library</code>'s data file. */
		private RandomAccessFile dataFile;
		/** The cache is a map of Sequence titles to their currently available representations in memory. */
		private final HashMap<String,Sequence> cache;
		/** The number of writes to the data file that have occurred since the
		 *  last compaction. */
		private volatile int uncompactedWriteCount;
		/** The base directory of the Library. */
		private final String baseDir;

		/** Loads the library described by the specified record from the specified directory.
		 *
		 * @param		baseDir The base directory holding the library.
		 * @param		rec The master information record of the library.
		 */
		public LocalLibrary(String baseDir, MasterInformationRecord rec) throws IOException, FileNotFoundException
		{

			if(baseDir == null)
			{
				throw new IllegalArgumentException("The base directory cannot be null");
			}

			if(rec == null)
			{
				throw new IllegalArgumentException("The Master Information Record cannot be null.");
			}

			cache = new HashMap<String,Sequence>();

			uncompactedWriteCount = 0;

			this.baseDir = baseDir;
			masterInformationRecord = rec;

			// Zero-pad the index name so the names are sorted correctly
			// in a directory listing.
			NumberFormat form = NumberFormat.getInstance();
			form.setMinimumIntegerDigits(10);
			indexName = form.format(masterInformationRecord.index);

			// A description of a new library does not exist yet, so opening with "rw" creates it
			// empty; the read below then fails and the default values are used.
			RandomAccessFile descFile =
				new RandomAccessFile(baseDir + "/" + indexName + "." + rec.whichDescriptionFile + ".dsc","rw");

			try
			{
				// Description layout: UTF name, a read-only byte, a special-effects byte, a font
				// count int, an auxiliary count int, then the font UTFs followed by the auxiliary
				// UTFs. It must stay in step with writeDescription.
				libraryName = descFile.readUTF();
				readOnly = descFile.readUnsignedByte() > 0;
				specialEffectsEnabled = descFile.readUnsignedByte() > 0;

				int allowedFontsCount = descFile.readInt();
				int auxLibrariesCount = descFile.readInt();

				for(int i = 0; i < allowedFontsCount; ++i)
				{
					allowedFonts.add(descFile.readUTF());
				}

				for(int i = 0; i < auxLibrariesCount; ++i)
				{
					auxiliaryLibraries.add(descFile.readUTF());
				}
			}
			catch(Exception ex)
			{
				// The description could not be read completely; fall back to the
				// default name for the record index.
				if(libraryName == null)
				{
					if(masterInformationRecord.index == 0)
					{
						libraryName = "Sequences";
					}
					else if(masterInformationRecord.index == 1)
					{
						libraryName = "Sequences-reference";
					}
					else if(masterInformationRecord.index == 2)
					{
						libraryName = "QuickPicks";
					}
					else
					{
						libraryName = "Unknown-" + masterInformationRecord.index;
					}
				}
				readOnly = false;
				specialEffectsEnabled = false;
			}

			descFile.close();

			indexFile = new RandomAccessFile(baseDir + "/" + indexName + "." + masterInformationRecord.whichDataFile + ".index","rw");

			IndexRecord r;

			long indexLength; // the location at the end of this file.
			long position = 0; // the starting position of the last complete index record to be read.

			// Read each record into memory. A record cut short (e.g. by a power loss
			// during a write) is discarded by truncating the index file.
			indexLength = indexFile.length();
			// An index entry is a 4-byte offset int followed by a UTF title with a 2-byte length
			// prefix, so it takes at least 6 bytes. A shorter non-empty file cannot hold any
			// entry.
			if(indexLength > 0 && indexLength < 6)
			{
				System.out.println("Librarian: the index for " + libraryName + " appears to be corrupt. Truncating the file.");
				indexFile.setLength(0);
			}
			while(position + 6 < indexLength)
			{
				try
				{
					r = new IndexRecord(indexFile,indexFile.getFilePointer());
					// An offset of -1 marks a deleted title and is not loaded. When a title
					// appears in several entries, the later entry replaces the earlier one in the
					// map.
					if(r.offset != -1)
					{
						entries.put(r.title,r);
					}
				}
				catch(EOFException ex)
				{
					System.out.println("An entry in " + libraryName + ", at " + position + " is corrupt. Truncating to the end of the last good entry." );
					ex.printStackTrace();
					if(position > 6)
					{
						indexFile.setLength(indexLength = position);
					}
					else
					{
						indexFile.setLength(indexLength = 0);
					}
				}
				position = indexFile.getFilePointer();
			}
			dataFile = new RandomAccessFile(baseDir + "/" + indexName + "." + masterInformationRecord.whichDataFile + ".data","rw");

			long len = dataFile.length();
			// The last two bytes of the data file hold the number of writes since the last
			// compaction. Values above 1000 are treated as 0.
			if(len > 2)
			{
				dataFile.seek(len - 2); // read the last two bytes
				uncompactedWriteCount = dataFile.readUnsignedShort();
				if(uncompactedWriteCount > 1000)
				{
					uncompactedWriteCount = 0;
				}
				// Moves the pointer back to the start so later reads are not left at the trailer.
				dataFile.seek(0);
			}
			else
			{
				uncompactedWriteCount = 0;
			}
		}

		/**	<tt>writeEntry</tt> is used to write an entry into the data file. If fewer than 1000
		 *	writes have happened since the last compaction, it calls <tt>insertEntry</tt>,
		 *	otherwise it calls <tt>compact</tt>.
		 */
		public final boolean writeEntry(Sequence item, boolean insert) throws IOException
		{
			if(uncompactedWriteCount < 1000)
			{
				return insertEntry(item,insert);
			}
			else
			{
				return compact(item,insert);
			}
		}

		/**	<tt>insertEntry</tt> appends the item to the data file (when inserting)
		 *	and updates the index information, syncing both files.
		 *
		 *	@param	 item the sequence to be inserted.
		 *	@param	 insert true if insert, false if delete. If it doesn't contain an
		 *			  item, it makes no difference to the index file.
		 *	@return result of the operation.
		 */
		private final boolean insertEntry(Sequence item,boolean insert) throws IOException
		{

			String title = item.getTitle();

			IndexRecord rec;
			boolean recordIsNew = false;
			// Writes always append. Old copies of an entry stay in the file until the next
			// compaction.
			long position = dataFile.length();

			dataFile.seek(position);

			rec = entries.get(title);

			if(rec == null)
			{
				// create a new IndexRecord
				recordIsNew = true;
				// A new title gets an index entry at the end of the index file. An existing title
				// keeps its entry, and only that entry's offset is overwritten in place.
				rec = new IndexRecord(position,title,indexFile.length());
				entries.put(title,rec);
			}

			if(insert)
			{
				// Each append is followed by a 2-byte write count, so the file always ends with
				// the trailer the constructor reads. The next append starts right after that
				// trailer.
				item.write(dataFile,-1);
				rec.offset = position;
			}
			else
			{
				rec.offset = -1; // delete it
				entries.remove(title);
			}

			// Update the uncompacted write count and flush the file...
			uncompactedWriteCount++;
			dataFile.writeShort(uncompactedWriteCount);
			// The data is synced before the index points to it, so a crash never leaves an index
			// offset pointing at bytes that were never written.
			dataFile.getFD().sync();

			// write the index record back out to the disk...
			indexFile.seek(rec.position);
			// Only the offset is rewritten for an existing title; the title bytes written the
			// first time stay where they are.
			indexFile.writeInt((int)(rec.offset & 0xFFFFFFFF));
			// if it's a new record, then write the title, too...
			if(recordIsNew)
			{
				indexFile.writeUTF(title);
			}
			indexFile.getFD().sync();

			return true;
		}

		/**	<tt>compact</tt> takes an insert/delete operation and applies
		 *	it in a compacting manner. In other words, it writes fresh data and index
		 *	files (the currently unused pair), copying every Sequence except the one
		 *	being replaced, then adds the new item when inserting. Only after both
		 *	files are synced to disk is the active data file swapped in the master
		 *	information file.
		 *
		 *	@param	 item the sequence to be inserted.
		 *	@param	 insert true if insert, false if delete. If it doesn't contain
		 *			  an item, it makes no difference to the index file.
		 * @see		#insertEntry(Sequence,boolean)
		 * @see		#writeEntry(Sequence,boolean)
		 * @return	the result of the compaction procedure.
		 */
		private final boolean compact(Sequence item,boolean insert) throws IOException {
			System.out.println( "Librarian.compact(" + item + ", " + insert + ")" );
			// Compaction writes to the inactive slot (0 becomes 1, 1 becomes 0). Until
			// swapDataFiles runs, the current files stay untouched and remain the ones in use
			// after a crash.
			int crIndex = (masterInformationRecord.whichDataFile + 1) % 2; // the one to be used for writing.
			// The map is sized for every current entry plus the one being inserted.
			Map<String,IndexRecord> newEntries = new HashMap<String,IndexRecord>(entries.size()+1,0.6f);

			String dataFileName = baseDir + "/" + indexName + "." + crIndex + ".data";
			FileOutputStream dataFileStream = new FileOutputStream(dataFileName,false);
			DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(dataFileStream,16384));

			String indexFileName = baseDir + "/" + indexName + "." + crIndex + ".index";
			FileOutputStream indexFileStream = new FileOutputStream(indexFileName,false);
			DataOutputStream indexStream = new DataOutputStream(new BufferedOutputStream(indexFileStream,1024));

			try {
				IndexRecord[] records = (IndexRecord[])entries.values().toArray(NULL_INDEX_RECORD_ARRAY);
				String replaceTitle = item.getTitle();
				for(int i = 0; i < records.length; ++i) {
					// The data is read through the current data file. The replaced or deleted
					// title is skipped, and the item is appended afterwards only when inserting.
					Sequence tmp = getEntry(records[i]);
					if(!tmp.getTitle().equals(replaceTitle)) {
						// Offsets come from the running size of each stream, so every new entry
						// points at the exact byte where its data starts.
						IndexRecord newRec = new IndexRecord(dataStream.size(), tmp.getTitle(), indexStream.size());
						newEntries.put(newRec.title,newRec);
						tmp.write(dataStream, -1);
						newRec.write(indexStream);
					}
				}
			} catch (Exception e) {
				// A failure here returns false before the swap, so the current files stay in use;
				// the partly written inactive pair is overwritten in full on the next compaction.
				e.printStackTrace(); //catch everything!
				return false;
			}

			if(insert) {
				IndexRecord newRec = new IndexRecord(dataStream.size(), item.getTitle(), indexStream.size());
				newEntries.put(newRec.title,newRec); // add in the record
				item.write(dataStream, -1); // add in the new data
				newRec.write(indexStream);
			}


			// The order of these operations matters; don't change it
			// unless you're really sure.
			uncompactedWriteCount = 0;
			// The compacted file ends with a zero write count, matching the in-memory reset.
			dataStream.writeShort(0);

			indexStream.flush();
			indexFileStream.getFD().sync();
			indexStream.close();

			dataStream.flush();
			dataFileStream.getFD().sync(); // make sure the data are really written out to disk
			dataStream.close();

			// Both new files are on disk before the master record switches to them; this swap is
			// the commit point of the compaction.
			masterInformationRecord.swapDataFiles();

			dataFile.close();
			dataFile = new RandomAccessFile(dataFileName,"rw");

			indexFile.close();
			indexFile = new RandomAccessFile(indexFileName,"rw");

			entries = newEntries;

			return true;
		}

		/**	<tt>writeDescription</tt> dumps a library description into the secondary
		 *	description file, and then swaps the whichDescriptionFile index in the
		 *	master information file.
		 *
		 *	@return	   true if file is written, false otherwise.
		 */
		private final boolean writeDescription() throws IOException {
			// Flip to the correct bucket

            revision.increment();

			// The description goes into the inactive slot and only becomes current when
			// swapDescriptionFiles flips the master byte, so an interrupted write leaves the
			// previous description in use.
			int crIndex = (masterInformationRecord.whichDescriptionFile + 1) % 2;

			RandomAccessFile descOut =
				new RandomAccessFile(baseDir + "/" + indexName + "." + crIndex + ".dsc","rw");
			// Truncation clears any longer old content from this slot.
			descOut.setLength(0);

			descOut.writeUTF(libraryName);
			if(readOnly)
			{
				descOut.writeByte(1);
			}
			else
			{
				descOut.writeByte(0);
			}
			if(specialEffectsEnabled)
			{
				descOut.writeByte(1);
			}
			else
			{
				descOut.writeByte(0);
			}
			descOut.writeInt(allowedFonts.size());
			descOut.writeInt(auxiliaryLibraries.size());

			Iterator<String> fontIterator = allowedFonts.iterator();
			while(fontIterator.hasNext())
			{
				descOut.writeUTF(fontIterator.next());
			}

			Iterator<String> auxIterator = auxiliaryLibraries.iterator();
			while(auxIterator.hasNext())
			{
				descOut.writeUTF(auxIterator.next());
			}

			descOut.close();

			masterInformationRecord.swapDescriptionFiles();

			return true;

		}

		/** Inserts into the library the given <code>Sequence</code>
		 * @param  item     The <code>Sequence</code> to insert. The name or title of the <code>Sequence</code>
		 *					is returned by <code>item.getTitle()</code>. If an sequence already exists with
		 *					the title, it is overwritten.
		 *
		 * @return			true if the operation was successful
		 * @see			#getEntry(String)
		 * @see			#deleteEntry(String)
		 */
		public final boolean insertEntry(Sequence item) throws IOException
		{
			String title = item.getTitle();

			Sequence inLib = getEntry(title);

			// Writing an identical sequence is skipped entirely: nothing is appended and the
			// revision does not change.
			if(inLib != null && inLib.equals(item))
			{
				return true;
			}

			// The cache is updated before the write, so it holds the new item even when the write
			// reports failure.
			cache.put(title,item);

			boolean ret = writeEntry(item,true);
			
			if(ret) {
                revision.increment();
			}
			
			return ret;
		}

		/** Returns the <code>Sequence</code> with the matching name from the library.
		 * @param  title The name of the <code>Sequence</code> to be returned.
		 * @return  The returned <code>Sequence</code>
		 * @see		#insertEntry(Sequence)
		 */
		public final Sequence getEntry(String title) throws IOException
		{
			// This function either returns a valid sequence or null.
			if(!entries.containsKey(title))
			{
				return null;
			}

			if(cache.containsKey(title))
			{
				return (Sequence)cache.get(title);
			}

			IndexRecord entry = entries.get(title);
			Sequence seq = getEntry(entry);
			if(seq != null)
				cache.put(title, seq);

			return seq;
		}

		/** Reads a sequence, given a specific index record, from the file
		 *  itself.
		 * @return      The sequence from the file, or null if it could not be read.
		 */
		public final Sequence getEntry(IndexRecord entry) throws IOException{
			try{
				dataFile.seek(entry.offset);
				int type = dataFile.readUnsignedByte();

				switch (type) {
					case 0:
						return new Message(dataFile);
					case 1:
						return new NestedSequence(dataFile);
					default:
						return new EmptySequence("");
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			return null;
		}

		/** Returns a list of the titles of all <code>Sequence</code>s in the library.
		 * @see		#insertEntry(Sequence)
		 * @see		#deleteEntry(String)
		 * @see		#getEntry(String)
		 * @return  The list of titles.
		 */
		public final String[] getEntryList() throws IOException
		{
			IndexRecord[] records = (IndexRecord[])entries.values().toArray(NULL_INDEX_RECORD_ARRAY);
			String[] titles = new String[records.length];
			for(int i = 0; i < records.length; ++i)
			{
				titles[i] = records[i].title;
			}
			return titles;
		}

		/** Deletes the specified <code>Sequence</code> from the library.
		 * @param  title    The name of the <code>Sequence</code> to be deleted.
		 * @return  true if the operation was successful
		 */
		public final boolean deleteEntry(String title) throws IOException
		{
			cache.remove(title);
			// Deletion goes through the same write path with insert false: nothing is appended
			// except the count trailer, and the index offset becomes -1.
			boolean ret = writeEntry(new EmptySequence(title), false); // a blank sequence with the same title marks the deletion

			if(ret) {
                revision.increment();
			}
			
			return ret;
		}

		/** Adds the described font to the allowed fonts list of the library.
		 * @param  title    The filename of the newly allowed font.
		 * @return		true if the library could be written correctly, false otherwise.
		 */
		public final boolean allowFont(String title) throws IOException
		{
			if(!allowedFonts.contains(title)) {
				allowedFonts.add(title);
			}
			return writeDescription();
		}

		/** Removes (or disallows) the described font from the allowed fonts list of the library.
		 * @param  title    The filename of the font to be newly disallowed.
		 * @return		true if the library could be written correctly, false otherwise.
		 */
		public final boolean disallowFont(String title) throws IOException
		{
			// Rewrites the description only when the font was actually present in the list.
			return (allowedFonts.remove(title)) ? writeDescription() : true;
		}

		/** Sets the allowed fonts for the library. Sequences in this library
		 *  will be mandated, when uploaded to the sign, to
		 *  contain only the fonts listed in this list or internal fonts.
		 * @return		True if the library's allowed fonts are set correctly.
		 * @see		#getAllowedFonts()
		 */
		public final boolean setAllowedFonts(String[] titles) throws IOException
		{
			List<String>  l = new Vector<String>(titles.length,4);
			for(int i = 0; i < titles.length; ++i)
			{
				l.add(titles[i]);
			}
			allowedFonts = l;
			return writeDescription();
		}

		/** Gets the list of allowed fonts as a String array.
		 * @return		The array of allowed font strings.
		 * @see		#setAllowedFonts(String[])
		 */
		public final String[] getAllowedFonts() throws IOException
		{
			return (String[])allowedFonts.toArray(NULL_STRING_ARRAY);
		}

		/** Gets the name of the library.
		 * @return		The name of the library.
		 */
		public final String getLibraryName() throws IOException
		{
			return libraryName;
		}

		/** Sets a new name for the library.
		 * @param  newName        The new name of the library.
		 * @return      true if the name was changed.
		 */
		public final boolean renameLibrary(String newName) throws IOException
		{
			if(newName == null)
			{
				throw new IllegalArgumentException("renameLibrary must be called with a non-null value");
			}
			else if("".equals(newName))
			{
				throw new IllegalArgumentException("Libraries may not have a blank name. (\"\" is not a valid library name.)");
			}

			this.libraryName = newName;
			return writeDescription();
		}

		/** Sets a library's read-only status.
		 * @param  unwriteable   true if no more writing should be allowed, false otherwise.
		 * @return				true if the library was sucessfully marked with the
		 *						readonly state.
		 */
		public final boolean setLibraryReadOnly(boolean unwriteable) throws IOException
		{
			if(readOnly == unwriteable)
			{
				return true;
			}
			else
			{
				readOnly = unwriteable;
				return writeDescription();
			}
		}

		/** Tests whether the library is read-only.
		 *
		 * @return		true if only reading is allowed from this library.
		 */
		public final boolean isLibraryReadOnly() throws IOException
		{
			return readOnly;
		}

		/** Sets whether the library supports special effects.
		 * @return			true if set correctly, false otherwise.
		 * @see			#areSpecialEffectsEnabled
		 */
		public final boolean enableSpecialEffects(boolean b) throws IOException
		{
			if(specialEffectsEnabled != b)
			{
				specialEffectsEnabled = b;
				return writeDescription();
			}
			else
			{
				return true;
			}
		}

		/** Tests whether special effects are enabled for a library.
		 * @return		true if special effects are enabled, false otherwise.
		 * @see		#enableSpecialEffects(boolean)
		 */
		public final boolean areSpecialEffectsEnabled() throws IOException
		{
			return specialEffectsEnabled;
		}

		/** Attaches a library as an auxiliary library.
		 * @param  name    The name of the library to be attached.
		 * @return      true if the library could be attached.
		 */
		public final boolean attachAuxiliaryLibrary(String name) throws IOException
		{
			if(!auxiliaryLibraries.contains(name))
			{
				auxiliaryLibraries.add(name);
				return writeDescription();
			}
			else
			{
				return true;
			}
		}

		/** Removes a library from the auxiliary libraries.
		 * @param  name    The name of the library to be detached.
		 * @return      true if the library could be detached.
		 */
		public final boolean detachAuxiliaryLibrary(String name) throws IOException
		{
			// Rewrites the description only when the name was actually in the list.
			return auxiliaryLibraries.remove(name) ? writeDescription() : true ;
		}

		public final boolean renameAuxiliaryLibrary(String oldName, String newName) throws IOException {
			// The description is rewritten only when the old name was present. The new name goes
			// to the end of the list.
			return auxiliaryLibraries.remove(oldName) && auxiliaryLibraries.add(newName) ? writeDescription() : true ;
		}

		/** Replaces the current list of auxiliary libraries with the specified
		 *	String array of library names.
		 * @return      True if successful.
		 * @see     #getAuxiliaryLibraries()
		 */
		public final boolean setAuxiliaryLibraries(String[] names) throws IOException
		{
			List<String> l = new Vector<String>(names.length,4);
			for(int i = 0; i < names.length; ++i)
			{
				l.add(names[i]);
			}
			auxiliaryLibraries = l;
			return writeDescription();
		}

		/** Gets the list of auxiliary (or attached) libraries. Sequences not
		 *  in this library are referenced from these auxiliary libraries.
		 * @return		The array of auxiliary library name strings.
		 * @see		#setAuxiliaryLibraries(String[])
		 */
		public final String[] getAuxiliaryLibraries() throws IOException
		{
			return (String[])auxiliaryLibraries.toArray(NULL_STRING_ARRAY);
		}
	}

	/**
	 * The revision counter persists as one 4-byte int in revision_number.dat, opened with "rws" so
	 * each increment reaches the disk.
	 */
	private class RevisionNumberMaintainer {
        int revisionNumber;
        RandomAccessFile saveFile;

        public RevisionNumberMaintainer() {
            File save = new File(baseDir + File.separator + "revision_number.dat");
            // A file shorter than 4 bytes cannot hold the int, so counting starts at 0.
            if(save.exists() && save.length() >= 4L){
                try(
                        DataInputStream in = new DataInputStream(new FileInputStream(save));
                ){
                    revisionNumber = in.readInt();
                }catch(Exception | Error ex){
                    Log.error(LOG_ID, ex);
                }
            }else{
                revisionNumber = 0;
            }
            try{
                saveFile = new RandomAccessFile(save, "rws");
            }catch(Exception | Error ex){
                Log.error(LOG_ID, ex);
            }
        }

        /**
         * Errors while writing are only logged; the in-memory count still advances, so readers
         * always see a new value after a change.
         */
        public int increment() {
            synchronized(this){
                revisionNumber++;
                try{
                    saveFile.seek(0L);
                    saveFile.writeInt(revisionNumber);
                }catch(Exception | Error ex){
                    Log.error(LOG_ID, ex);
                }
                return revisionNumber;
            }
        }

        public int getCurrentRevision(){
            synchronized(this){
                return revisionNumber;
            }
        }
    }
}
