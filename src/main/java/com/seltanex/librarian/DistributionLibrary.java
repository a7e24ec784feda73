/*
 * Serves a fixed, read-only set of entries from a pair of files under basePath. The constructor
 * reads every record of the index file into the inherited entries map, keyed by title and skipping
 * deleted records. It then opens the data file and keeps it open. A lookup goes through the map to
 * an IndexRecord, seeks to its offset in the data file, and decodes one entry chosen by a leading
 * type byte. Every mutator returns false, no fonts or auxiliary libraries are reported, and the
 * library always claims to be read-only with special effects on.
 */
package com.seltanex.librarian;

import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DistributionLibrary extends Library {
    /**
     * Opened at the end of the constructor and kept open. getEntry seeks it and then reads from
     * the new pointer, so each decode depends on the seek made just before it.
     */
    RandomAccessFile dataFile;

    /**
	 * @throws IOException
	 */
	public DistributionLibrary(String basePath, String name) throws IOException {
	    libraryName = name;
	    // The index file is named dist-<name>.index. For example, name "demo" under "/lib" opens
	    // /lib/dist-demo.index.
	    RandomAccessFile index = new RandomAccessFile(basePath + "/dist-" + name + ".index", "r");
	    
	    long len=index.length();
	    long position = 0;
	    // Six bytes is the smallest record: a four-byte offset plus the two-byte UTF length. So
	    // the loop keeps reading while more than six bytes remain past position.
	    while (position + 6 < len) {
	        try{
	            IndexRecord r = new IndexRecord(index, index.getFilePointer());
	            // An offset of -1 marks a deleted record. If two records share a title, the later
	            // one replaces the earlier one in the map.
	            if(r.offset != -1)
	                entries.put(r.title, r);
	        } catch(EOFException e){
	            // A record that runs past the end of the file is reported and skipped rather than
	            // aborting the whole load.
	            System.out.println("An entry in " + libraryName + ", at " + position + " is corrupt.");
	            e.printStackTrace();
	        }
	        // Position is taken from the file pointer after each attempt, so it moves past
	        // whatever bytes the record consumed, including on a failed read.
	        position = index.getFilePointer();
	    }
	    // The index is only needed to fill the map, so it is closed before the data file is
	    // opened.
	    index.close();
	    dataFile = new RandomAccessFile(basePath + "/dist-" + name + ".data", "r");
	}

	/* (non-Javadoc)
	 * @see com.seltanex.librarian.Library#getEntry(java.lang.String)
	 */
	@Override
	public Sequence getEntry(String name) throws IOException
	{
		// A title missing from the index gives null without touching the data file.
		if(!entries.containsKey(name))
        {
            return null;
        }
        return getEntry(entries.get(name));
	}
	
	/**
	 * Decodes the entry at entry.offset. Type byte 0 yields a Message and 1 a NestedSequence, each
	 * reading on from the data file's current pointer; any other byte yields an EmptySequence with
	 * an empty title. An IOException is printed and turned into null, so callers see the same null
	 * for a failed read as for an unknown title.
	 */
	public final Sequence getEntry(IndexRecord entry) throws IOException
    {
        try{
            dataFile.seek(entry.offset);
            int dataType = dataFile.readUnsignedByte();
            switch(dataType){
                case 0:
                    return new Message(dataFile);
                case 1:
                    return new NestedSequence(dataFile);
            }
            return new EmptySequence("");
        } catch(IOException e){
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * A zero-length array handed to toArray, which then allocates one of the right size. Being
	 * empty, it can be shared.
	 */
	private final static IndexRecord[] NULL_INDEX_RECORD_ARRAY = new IndexRecord[0];

	/* (non-Javadoc)
	 * @see com.seltanex.librarian.Library#getEntryList()
	 */
	@Override
	public String[] getEntryList() throws IOException {
		// Titles come out in the map's iteration order, which a HashMap does not tie to insertion
		// order or title order.
		IndexRecord[] records=entries.values().toArray(NULL_INDEX_RECORD_ARRAY);
		String[] ret=new String[records.length];
		for(int i=0;i<records.length;++i)
		{
			ret[i]=records[i].title;
		}
		return ret;
	}

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#getAllowedFonts()
     */
    @Override
    public String[] getAllowedFonts() throws IOException {
        return new String[0];
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#getLibraryName()
     */
    @Override
    public String getLibraryName() throws IOException {
        return libraryName;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#getAuxiliaryLibraries()
     */
    @Override
    public String[] getAuxiliaryLibraries() throws IOException {
        return new String[0];
    }



    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#isLibraryReadOnly()
     */
    @Override
    public boolean isLibraryReadOnly() throws IOException {
        // Always true, matching the mutators below, which all refuse and return false.
        return true;
    }



    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#insertEntry(com.seltanex.formats.Sequence)
     */
    @Override
    public boolean insertEntry(Sequence sequence) throws IOException
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#deleteEntry(java.lang.String)
     */
    @Override
    public boolean deleteEntry(String sequenceName) throws IOException
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#allowFont(java.lang.String)
     */
    @Override
    public boolean allowFont(String fontName) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#disallowFont(java.lang.String)
     */
    @Override
    public boolean disallowFont(String fontName) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#setAllowedFonts(java.lang.String[])
     */
    @Override
    public boolean setAllowedFonts(String[] fonts) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#renameLibrary(java.lang.String)
     */
    @Override
    public boolean renameLibrary(String newName) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#setLibraryReadOnly(boolean)
     */
    @Override
    public boolean setLibraryReadOnly(boolean readOnly) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#enableSpecialEffects(boolean)
     */
    @Override
    public boolean enableSpecialEffects(boolean enabled) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#areSpecialEffectsEnabled()
     */
    @Override
    public boolean areSpecialEffectsEnabled() throws IOException {
        // Reports effects as enabled, while enableSpecialEffects changes nothing.
        return true;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#attachAuxiliaryLibrary(java.lang.String)
     */
    @Override
    public boolean attachAuxiliaryLibrary(String libraryName) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#detachAuxiliaryLibrary(java.lang.String)
     */
    @Override
    public boolean detachAuxiliaryLibrary(String libraryName) throws IOException {
        return false;
    }

    /* (non-Javadoc)
     * @see com.seltanex.librarian.Library#setAuxiliaryLibraries(java.lang.String[])
     */
    @Override
    public boolean setAuxiliaryLibraries(String[] libraryNames) throws IOException {
        return false;
    }

}
