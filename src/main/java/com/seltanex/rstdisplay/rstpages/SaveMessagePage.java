/*
 * Lets the user build a message name of up to ten characters, either by stepping each position
 * through a fixed character set or by typing. The message is then saved under that name or sent as
 * an instant message. Two parallel arrays hold the name: titleText holds the shown characters and
 * titleTextIndex holds each one's position in charSet. Every edit path updates both arrays and
 * pushes the padded name to the handler as the current message title.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.Arrays;

public class SaveMessagePage extends CharCellPage {
	private DisplayItem titleItem;
	private String title = "";
	
    private static char[] blankTitleText = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * arrayToTitle returns this buffer whole, so names are always padded with spaces to ten
     * characters.
     */
    private char[] titleText = Arrays.copyOf(blankTitleText, 10);
    private int[] titleTextIndex = new int[10];

    /**
     * Has 37 entries: a space at index 0, then 26 capital letters and 10 digits. Lowercase letters
     * and punctuation are not in it.
     */
    private String charSet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    
    private DisplayItem save;
    private DisplayItem instant;

    public SaveMessagePage(RSTSLTInterface ui) {
    	skipSuccessPage = true;

        this.ui = ui;

        addOption("SAVE TO LIBRARY", 1, true);

        titleItem = addOption("NAME", 2, false).setData("").setEditableMultiStage(true, 10).setConfirmEdit(false).allowEarlyFinish(true);
        
        save = addOption("SAVE", 2, false).addAction();
        instant = addOption("INSTANT MESSAGE", 2, false).addAction();

        reset();
    }

    public int action(DisplayItem action) {
    	skipSuccessPage = true;
        if(action == save)
            {
        	skipSuccessPage = false;
            // trim strips the padding, so a name made only of spaces counts as empty and is
            // refused.
            String saveToTitle = arrayToTitle().trim();
    
            if (saveToTitle.isEmpty()) {
                setActionResponseForReal("NAME REQUIRED");
            	return -1;
            }

            setActionResponseForReal("SAVED");
            ui.finishMessage(saveToTitle);
            
            // Only a save clears the arrays; an instant message leaves the entered name in place.
            clearTitles();
            
        	return 68;
            }
        if(action == instant)
            {
        	skipSuccessPage = false;
            ui.finishMessage("Instant Message");
        	return 68;
            }
        return id;
    }


    public int edit(DisplayItem edit, int direction) {
    	int titleIndex = edit.getMultiEditIndex();
        if(direction == 0) {
        	// Direction 0 steps forward and wraps from 36 back to 0, a space. Direction 1 steps
        	// back and wraps from 0 to 36, the digit '0'.
        	titleTextIndex[titleIndex]++;
        	if(titleTextIndex[titleIndex] > charSet.length()-1)
        		titleTextIndex[titleIndex] = 0;
        	titleText[titleIndex] = charSet.charAt(titleTextIndex[titleIndex]);
        }
        
        if(direction == 1) {
        	titleTextIndex[titleIndex]--;
        	if(titleTextIndex[titleIndex] < 0)
        		titleTextIndex[titleIndex] = charSet.length()-1;
        	titleText[titleIndex] = charSet.charAt(titleTextIndex[titleIndex]);
        }
        
        String updatedTitle = arrayToTitle();
        titleItem.setData(updatedTitle);
        ui.getRSTHandler().setCurrentMessageTitle(updatedTitle);
        
        return getCurrentEditIndex(edit);
    }
    
    public int getCurrentEditIndex(DisplayItem editItem) {
    	return editItem.getEditIndex()+editItem.getMultiEditIndex();
    }
    
    public int keyboardChar(DisplayItem edit, char c) {
    	if(edit == titleItem)
    		{
    		// A character outside charSet gives -1 and leaves the buffer unchanged, but the name
    		// is still republished below.
    		int charIndex = findCharIndex(c);

    		if(charIndex >= 0)
    			{
    	    	int titleIndex = edit.getMultiEditIndex();
    	    	titleText[titleIndex] = charSet.charAt(charIndex);
    	    	titleTextIndex[titleIndex] = charIndex;
    	    	String updatedTitle = arrayToTitle();
    	        edit.setData(updatedTitle);
    	        // Moves the cursor on after a typed character. If that finishes the edit, the
    	        // cursor steps back so it stays on the last position.
    	        titleIndex++;
    			edit.setMultiEditIndex(titleIndex);
    			if(edit.isEditDone())
    				{
    				titleIndex--;
        			edit.setMultiEditIndex(titleIndex);
    	        	return getCurrentEditIndex(edit);
    				}
    			}
	        String updatedTitle = arrayToTitle();
	        edit.setData(updatedTitle);
	        ui.getRSTHandler().setCurrentMessageTitle(updatedTitle);
    	}
    	return getCurrentEditIndex(edit);
    }

    public int keyboardBackspace(DisplayItem edit) {
    	if(edit == titleItem)
    		{
	    	int titleIndex = edit.getMultiEditIndex();
	    	titleText[titleIndex] = ' ';
	    	titleTextIndex[titleIndex] = 0;
	    	String updatedTitle = arrayToTitle();
	    	edit.setData(updatedTitle);
	    	titleIndex--;
	    	ui.getRSTHandler().setCurrentMessageTitle(updatedTitle);
	    	edit.setMultiEditIndex(titleIndex);
	    	return getCurrentEditIndex(edit);
    		}
		return getCurrentEditIndex(edit);
    }

    public String arrayToTitle() {
    	return new String(titleText);
    }
    
    private void titleToArray() {
    	titleText = Arrays.copyOf(blankTitleText, 10);
    	for(int i=0; i<titleTextIndex.length; i++)
    		titleTextIndex[i] = 0;
    	
    	// Copies at most ten characters, and any character not in charSet becomes a space. For
    	// example, "AB-1" loads as "AB 1" followed by six spaces.
    	for(int i=0; i<title.length() && i<10; i++) {
    		int charIndex = findCharIndex(title.charAt(i));
    		if(charIndex < 0)
    			charIndex = 0;
    		titleTextIndex[i] = charIndex;
    		titleText[i] = charSet.charAt(charIndex);
    	}
    }
    
    private int findCharIndex(char ch) {
		int index = -1;
		for(int i=0; i<charSet.length(); i++)
			if(charSet.charAt(i) == ch)
				{
				index = i;
				break;
				}
		return index;
    }

    public void reset() {
    	skipSuccessPage = true;
        title = ui.getRSTHandler().getCurrentMessageTitle();
        // A null title becomes empty, and any other title is uppercased because charSet holds only
        // capitals.
        if(title == null)
        	title = "";
        else
        	title = title.toUpperCase();
        
    	titleToArray();
    	// Replaces title with the padded buffer, so the handler and the row show the same ten
    	// characters.
    	title = arrayToTitle();
    	
    	ui.getRSTHandler().setCurrentMessageTitle(title);
    	
        titleItem.setData(title);
        titleItem.setMultiEditIndex(0);
    }
    
    private void clearTitles() {
    	titleItem.setMultiEditIndex(0);
    	titleItem.setData("");  
    	for(int i=0; i<10; i++)
    	{
    		titleText[i] = ' ';
    		titleTextIndex[i] = 0;
    	}
    	
    }
}
