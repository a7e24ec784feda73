/*
 * Base type for a named collection of entries plus its settings. These are a title-to-record map,
 * a read-only flag, a special-effects flag, an allowed-font list and a list of auxiliary library
 * names. The constructor gives subclasses empty containers to fill, and each subclass supplies the
 * abstract operations for listing, fetching and changing entries and settings.
 */
package com.seltanex.librarian;

import com.seltanex.formats.Sequence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class Library
{
    /**
     * Only the reference is volatile; reads and writes of the map's contents get no extra
     * visibility from it.
     */
    protected volatile Map<String, IndexRecord> entries;
    protected String libraryName = null;
    /**
     * A new library starts writable, with special effects on.
     */
    protected boolean readOnly = false;
    protected boolean specialEffectsEnabled = true;
    protected boolean fontsRestricted; // unused
    protected List<String> allowedFonts;
    protected List<String> auxiliaryLibraries;
    
    public Library() {
        // Runs before any subclass constructor body, so a subclass can put into entries straight
        // away, as DistributionLibrary does while reading its index.
        entries = new HashMap<String, IndexRecord>();
        allowedFonts = new Vector<String>();
        auxiliaryLibraries = new Vector<String>();
    }
    
    public abstract boolean insertEntry(Sequence sequence) throws IOException;
    
    public abstract Sequence getEntry(String sequ) throws IOException;
    
    public abstract String[] getEntryList() throws IOException;

    public abstract boolean deleteEntry(String sequenceName) throws IOException;
    
    public abstract boolean allowFont(String fontName) throws IOException;
    
    public abstract boolean disallowFont(String fontName) throws IOException;
    
    public abstract boolean setAllowedFonts(String[] fonts) throws IOException;
    
    public abstract String[] getAllowedFonts() throws IOException;
    
    public abstract String getLibraryName() throws IOException;
    
    public abstract boolean renameLibrary(String newName) throws IOException;
    
    public abstract boolean setLibraryReadOnly(boolean readOnly) throws IOException;
    
    public abstract boolean isLibraryReadOnly() throws IOException;
    
    public abstract boolean enableSpecialEffects(boolean enabled) throws IOException;
    
    public abstract boolean areSpecialEffectsEnabled() throws IOException;

    public abstract boolean attachAuxiliaryLibrary(String libraryName) throws IOException;
    
    public abstract boolean detachAuxiliaryLibrary(String libraryName) throws IOException;
    
    public abstract boolean setAuxiliaryLibraries(String[] libraryNames) throws IOException;
    
    public abstract String[] getAuxiliaryLibraries() throws IOException;
}
