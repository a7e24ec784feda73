/*
 * Lets the user view, set or clear a 16-cell modem ID kept in files under /st/config/modems. The
 * ID is read from disk into a char array, one cell per character. Cells are edited one at a time
 * with arrow steps, digit keys or backspace, and each change is copied into the setID row's text.
 * Choosing the ID row writes the trimmed ID and marks the modem active; choosing DISABLE blanks
 * the ID, which deletes the active marker instead.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;

public class DigiModemPage extends CharCellPage {
    private static final String LOG_ID = "DigiModemPagePage";
    
    private static final File DIGI_MODEM_ACTIVE_FILE = new File("/st/config/modems/active");
    private static final File CONFIG_MODEMS_MY_DIGI_MODEM = new File("/st/config/modems/my_digi_modem");
    
    DisplayItem setID;
    DisplayItem clearID;
    private String myModemId;
    /**
     * One cell per ID character; its length also sets the width of the multi-stage edit.
     */
    private char[] myModemIdArray = new char[16];
    private boolean myModemEnabled;
    
    /**
     * Cycle order for arrow edits; index 0, a space, is the blank cell.
     */
    private static final String ID_CHARS = " 0123456789ABCDEF";

    public DigiModemPage(){
        // read config from files
        readConfiguration();
        idToArray(myModemId);
        addOption("DIGI RADIO MODEM", 0, true);
        setID = addOption("", 1, false).setData(myModemId).setEditableMultiStage(true, myModemIdArray.length);
        clearID = addOption("DISABLE", 1, false).addAction();
    }

    @Override
    public int action(DisplayItem action) {
        boolean success = false;
        try {
            if(action == setID)
            {
                // The row text includes blank padding cells, which writeConfiguration trims off
                // before saving.
                myModemId = action.getStringData();
                success = writeConfiguration();
                Log.info(LOG_ID, "User set ID: "+myModemId);
                if (success) {
                    setActionResponse("SET:"+myModemId);
                }
                else {
                    setActionResponse("FAILED TO SET ID");
                }
            }
            else if(action == clearID) 
            {
                myModemId = "";
                success = writeConfiguration();
                Log.info(LOG_ID, "User cleared ID");
                if (success) {
                    setActionResponse("CLEARED ID");
                }
                else {
                    setActionResponse("FAILED TO SET ID");
                }
            }
        }
        catch (Error | Exception e) {
            Log.error(LOG_ID, "Error with digi modem page action exectution", e);
            // Any throwable during the action makes it return -1 instead of the page id.
            return -1;
        }
        return id;
    }
    
    @Override
    public int edit(DisplayItem edit, int direction) 
    {
	// Direction 1 steps back through ID_CHARS and wraps from the blank to F; a character not in
	// ID_CHARS counts as index 0, so it also becomes F. E.g. '0' (index 1) becomes the blank.
	if(direction == 1) {
        int index = edit.getMultiEditIndex();
		char charval = myModemIdArray[index];
		int lookupIndex = ID_CHARS.indexOf(charval);
		if (lookupIndex < 0) {
            lookupIndex = 0;
        }
		if (lookupIndex > 0) {
            lookupIndex--;
        }
		else {
            lookupIndex = ID_CHARS.length()-1;
        }
		myModemIdArray[index] = ID_CHARS.charAt(lookupIndex);
	}
	// Direction 0 steps forward and wraps from F back to the blank; a character not in ID_CHARS
	// becomes '0'.
	if(direction == 0){
        int index = edit.getMultiEditIndex();
		char charval = myModemIdArray[index];
		int lookupIndex = ID_CHARS.indexOf(charval);
		
		if (lookupIndex < 0) {
            lookupIndex = 0;
        }
		if(lookupIndex < ID_CHARS.length()-1){
            lookupIndex++;
        }
		else {
            lookupIndex = 0;
        }
		myModemIdArray[index] = ID_CHARS.charAt(lookupIndex);
	}
	String updated = arrayToId();
	setID.setData(updated);
	return getCurrentEditIndex(edit);
    }

    public String arrayToId() {
	StringBuffer id = new StringBuffer();
	for (int i = 0; i < myModemIdArray.length; i++){
	    id.append(myModemIdArray[i]);
	}
	return id.toString();
    }

    private void idToArray(String id) {
	for (int i = 0; i < myModemIdArray.length; i++){
	    // Every cell starts blank, then the ID's characters fill from cell 0, so "12" gives '1',
	    // '2' and 14 blanks; the ID has to fit in the 16 cells.
	    myModemIdArray[i] = ID_CHARS.charAt(0);
	}
	int i = 0;
	for (int j = 0; j < id.length(); j++){
	    myModemIdArray[i++] = id.charAt(j);
	}
    }

    @Override
    public int getCurrentEditIndex(DisplayItem editItem) {
	// Absolute cursor position: the item's edit start plus the current cell offset.
	return editItem.getEditIndex()+editItem.getMultiEditIndex();
    }

    @Override
    public int keyboardChar(DisplayItem edit, char c) {
	if(edit == setID){
	    // Only digits are typed in; A to F come only from arrow edits, and other keys leave the
	    // cell and cursor unchanged.
	    if(Character.isDigit(c))
	    {
            int index = edit.getMultiEditIndex();
            myModemIdArray[index] = c;
            String updated = arrayToId();
            edit.setData(updated);
            index++;
            edit.setMultiEditIndex(index);
            // After typing into the last cell the cursor steps back so it stays on that cell.
            if(edit.isEditDone()) {
                index--;
                edit.setMultiEditIndex(index);	
                return getCurrentEditIndex(edit);
		    }
	    }
	    return getCurrentEditIndex(edit);	    
	}
	return getCurrentEditIndex(edit);
    }

    @Override
    public int keyboardBackspace(DisplayItem edit) {
	if(edit == setID) {
        int index = edit.getMultiEditIndex();
        // Backspace writes a blank rather than removing the cell, so later cells keep their
        // positions.
        myModemIdArray[index] = ID_CHARS.charAt(0);
        String updated = arrayToId();
        edit.setData(updated);
        // The cursor moves left after blanking the cell; at cell 0 it stays on cell 0.
        if (index > 0) {
            index--;
        }
        edit.setMultiEditIndex(index);
        return getCurrentEditIndex(edit);
	}
	
	return getCurrentEditIndex(edit);
    }
    public void reset() {
        // The cursor returns to the first cell and the cells are reloaded from disk, discarding
        // unsaved edits.
        setID.setMultiEditIndex(0);
        readConfiguration();
        idToArray(myModemId);
        setID.setData(myModemId);
    }

    private void readConfiguration() {
        try {
            // The active file's existence is the enabled flag; the ID file is read only when
            // enabled, otherwise the ID is empty. On an exception the previous ID is kept.
            myModemEnabled = DIGI_MODEM_ACTIVE_FILE.exists();

            if (myModemEnabled && CONFIG_MODEMS_MY_DIGI_MODEM.canRead()) {
                myModemId = FileUtils.slurp(CONFIG_MODEMS_MY_DIGI_MODEM);
            }
            else {
                myModemId = "";
            }
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, "error reading my digi modem config", ex);
        }
    }

    private boolean writeConfiguration() {
        // An all-blank ID disables the modem: the active file is deleted and the ID file stays in
        // place.
        myModemEnabled = !myModemId.trim().isEmpty();

        try {
            if (myModemEnabled) {
                new File("/st/config/modems").mkdirs();
                FileUtils.writeFile(CONFIG_MODEMS_MY_DIGI_MODEM, myModemId.trim());
                FileUtils.writeFile(DIGI_MODEM_ACTIVE_FILE, "true");
            }
            else {
                if (DIGI_MODEM_ACTIVE_FILE.exists()) {
                    DIGI_MODEM_ACTIVE_FILE.delete();
                }
            }

            // True unless a write throws.
            return true;
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
            return false;
        }
    }
}
