package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public abstract class MessageData
{
	public abstract void write(DataOutput os) throws IOException;
	public abstract String getTitle();
	public abstract String renderingProblem();
	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, int duration, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);
	public abstract void dispose();
	public abstract void invalidateDisplayCaches();
    public abstract String getPrettyText();
    public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;

    public int getClosestFontMatch( MessageBoardDisplayInfo mbDisplayInfo, String fontName, String text )
    {
    	// The imported Solartech font is the target font
	    text = text.toUpperCase();
	    DisplayFont targetSolartechFont = mbDisplayInfo.getSolartechFont( fontName ); //font to pick appropriate NTCIP font
	    DisplayFont[] availableNtcipFonts = mbDisplayInfo.getUnitDisplayFontManager().getFonts();
	    Arrays.sort(availableNtcipFonts);

	    ArrayList<DisplayFont> potentialMatches = new ArrayList<DisplayFont>();
    	int[] codes = new int[text.length()];
    	for(int i = 0; i < text.length(); i++) {
    		codes[i] = text.charAt(i);
    	}
    	
    	//quick pass to get rid of taller, wider, etc. fonts 
        for(int i = 0; i < availableNtcipFonts.length; i++) {
        	//We don't need these to match EXACTLY, but these need to be less than the target or we're taking the wrong path
        	if((availableNtcipFonts[i].height <= targetSolartechFont.height) 
        		&& (availableNtcipFonts[i].spacing_bottom <= targetSolartechFont.spacing_bottom))
        	{
        		boolean containsAllChars = false;
        		//Check to see if this font contains all chars required for localMessage
        		for (int j = 0; j < codes.length; j++) {
        			if(codes[j] == 10)
        				continue;
        			
        			if(availableNtcipFonts[i].characters.get(codes[j]) == null) { //This candidate font does not contain a character the text needs
        				containsAllChars = false;
        				break;
        			} else { // Every character must fit within the Solartech font's bounds for this NTCIP font to be a candidate
        				if((availableNtcipFonts[i].characters.get(codes[j]).width <= targetSolartechFont.characters.get(codes[j]).width)
	        				&& (availableNtcipFonts[i].characters.get(codes[j]).spacing_left <= targetSolartechFont.characters.get(codes[j]).spacing_left))
        					containsAllChars = true;
        				else {
        					containsAllChars = false;
        					break;
        				}
        			}
        		}
        		if(containsAllChars)
            		potentialMatches.add(availableNtcipFonts[i]);
        	}
        }
        
        //Find best match (number of matches)
        HashMap<DisplayFont, Integer> fontsAndMatchCount = new HashMap<DisplayFont, Integer>();
    	for(int i = 0; i < potentialMatches.size(); i++) {
    		int matchCount = 0;
    		if(potentialMatches.get(i).spacing_bottom == targetSolartechFont.spacing_bottom)
    			matchCount++;
    		if(codes[0] != 10 && potentialMatches.get(i).characters.get(codes[0]).spacing_left == targetSolartechFont.characters.get(codes[0]).spacing_left)
    			matchCount++;
    		for(int j = 0; j < codes.length; j++) {
    			if(codes[j] != 10) {
        			DisplayFontCharacter solartechChar = targetSolartechFont.characters.get(codes[j]);
        			DisplayFontCharacter ntcipChar = potentialMatches.get(i).characters.get(codes[j]);

        			if(solartechChar.width == ntcipChar.width)
        				matchCount++;
        			
        			if(solartechChar.height == ntcipChar.height)
        				matchCount++;
    			}
    		}
    		
    		fontsAndMatchCount.put(potentialMatches.get(i), matchCount);
    	}
    	
    	DisplayFont max = null;
    	int max_count = -1;
    	
    	for (DisplayFont f: potentialMatches) {
    		Integer count = fontsAndMatchCount.get(f);
    		if(count > max_count) {
        		max_count = count;
        		max = f;
        	}
    	}
    	
    	if (max != null)
    		return max.ntcipNumericID;
    	else
    		return availableNtcipFonts[availableNtcipFonts.length-1].ntcipNumericID; //Fall back to the last font in sorted order if there is no match at all
    }

}
