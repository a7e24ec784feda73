/*
 * Serves a read-only library from two files under baseDir. The constructor reads the ".index" file
 * once into the title-keyed entries map. The ".data" file stays open so getEntry can seek to a
 * record's offset and decode it. The first byte at that offset picks the decoder. Every mutating
 * method returns false, so neither file is ever written.
 */
package com.seltanex.librarian;

import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DistributionLibrary extends Library
{
    /**
     * Kept open for the object's lifetime; every getEntry call moves this one shared file pointer,
     * so each read depends on the seek made just before it.
     */
    RandomAccessFile dataFile;

    public DistributionLibrary(String baseDir, String library) throws IOException
    {
	libraryName = library;

	RandomAccessFile indexFile = new RandomAccessFile(baseDir + "/dist-" + library + ".index", "r");

	long indexLength = indexFile.length();

	// Continues only while at least seven bytes remain past position; for example, with a 20-byte
	// index, position 14 gives 20 < 20, so the last six bytes are ignored. Each pass takes its
	// next position from wherever the record read left the pointer.
	for (long position = 0; position+6 < indexLength; position = indexFile.getFilePointer())
	{
	    try
	    {
		IndexRecord entry = new IndexRecord(indexFile,  indexFile.getFilePointer());
		// A record with offset -1 is skipped, but its bytes have still been consumed. With
		// duplicate titles, put keeps the later record.
		if (entry.offset != -1) // Don't add the entry if this is an "empty" record
		{
		    entries.put(entry.title, entry);
		}
	    }
	    catch ( java.io.EOFException ex )
	    {
		// A record that runs past the end is reported and skipped, and the loop resumes from the
		// current file pointer.
		System.out.println("An entry in " + libraryName + ", at " + position + " is corrupt.");
		ex.printStackTrace();
	    }
	}

	indexFile.close();

	// Opened only after the index has been fully read and closed; if opening the index throws,
	// this file is never opened.
	dataFile = new RandomAccessFile(baseDir + "/dist-" + library + ".data", "r");
    }

    @Override
    public Sequence getEntry( String title ) throws IOException
    {
	// Unknown titles return null without touching dataFile.
	if ( entries.containsKey(title) == false )
	{
	    return null;
	}

	return getEntry(entries.get(title));
    }
    
    /**
     * Reads one type byte at the entry's offset, then hands the file, positioned just after that
     * byte, to the chosen decoder. An IOException is printed and yields null, so null can mean
     * either an unknown title or a failed read.
     */
    public final Sequence getEntry(IndexRecord entry) throws IOException
    {
	try
	{
	    dataFile.seek(entry.offset);

	    switch (dataFile.readUnsignedByte())
	    {
		case 0:
		    return new Message(dataFile);
		case 1:
		    return new NestedSequence(dataFile);
		default:
		    // Any type byte other than 0 or 1 yields an EmptySequence rather than null.
		    return new EmptySequence("");
	    }
	}
	catch ( IOException e )
	{
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * A zero-length array only tells toArray the element type, so toArray allocates a correctly
     * sized array; no one writes to this shared instance.
     */
    private final static IndexRecord[] NULL_INDEX_RECORD_ARRAY = new IndexRecord[0];

    @Override
    public String[] getEntryList() throws IOException
    {
	// Titles come out in whatever order the entries map iterates; they are not sorted.
	IndexRecord[] records = entries.values().toArray(NULL_INDEX_RECORD_ARRAY);

	String titles[] = new String[records.length];

	for (int i=0; i<records.length; ++i)
	{
	    titles[i] = records[i].title;
	}

	return titles;
    }

    @Override
    public String[] getAllowedFonts() throws IOException
    {
	return new String[0];
    }

    @Override
    public String getLibraryName() throws IOException
    {
	return this.libraryName;
    }


    @Override
    public String[] getAuxiliaryLibraries() throws IOException
    {
	return new String[0];
    }

    @Override
    public boolean isLibraryReadOnly() throws IOException
    {
	return true;
    }

    @Override
    public boolean insertEntry(Sequence sequence) throws IOException
    {
	return false;
    }
    
    @Override
    public boolean deleteEntry( String title ) throws IOException { return false; }
    
    @Override
    public boolean allowFont( String font ) throws IOException { return false; }
    
    @Override
    public boolean disallowFont( String font ) throws IOException { return false; }
    
    @Override
    public boolean setAllowedFonts( String [] fonts ) throws IOException { return false; }
    
    @Override
    public boolean renameLibrary( String newName ) throws IOException { return false; }
    
    @Override
    public boolean setLibraryReadOnly( boolean readOnly ) throws IOException { return false; }
    
    @Override
    public boolean enableSpecialEffects( boolean enable ) throws IOException { return false; }
    
    /**
     * Reports effects as enabled even though enableSpecialEffects refuses every change.
     */
    @Override
    public boolean areSpecialEffectsEnabled() throws IOException { return true; }
    
    
    @Override
    public boolean attachAuxiliaryLibrary( String name ) throws IOException { return false; }
    
    @Override
    public boolean detachAuxiliaryLibrary( String name ) throws IOException { return false; }
    
    @Override
    public boolean setAuxiliaryLibraries( String[] names ) throws IOException { return false; }
    
}
