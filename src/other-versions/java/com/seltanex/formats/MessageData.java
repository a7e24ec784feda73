package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;

/**
 * The Sequence keeps information about pages and logistics and such. The
 * parsable data of the Message is kept inside of MessageData, which produces
 * the display frames on demand.
**/
@Embedded
public abstract class MessageData
{
	public abstract void write(DataOutput out) throws IOException;
	public abstract void dispose();
	
	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);
	public abstract String getTitle();
	public abstract void invalidateDisplayCaches();
	public abstract String renderingProblem();
	/**
	 * Get a text version of the message that is suitable for use in a message
	 * preview.
	 */
	public abstract String getPrettyText();
	public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;
	
	/**
	 * Get the closest ntcip font to be used for text messages, the goal
	 * is to get a font as close to the font in the solartech font manager
	 * without being bigger.
	 * @param mbDisplayInfo the display whose fonts are compared
	 * @param fontName the name of the font to match
	 * @param text the text that has to be rendered
	 * @return the ntcip id of the best match, or of the last available font if none matched
	 */
	public int getClosestFontMatch(MessageBoardDisplayInfo mbDisplayInfo, String fontName, String text)
	{
		// Glyphs are looked up by upper-case character codes, so lower-case input is compared by
		// its capitals.
		text = text.toUpperCase();
		DisplayFont targetSolartechFont = mbDisplayInfo.getSolartechFont(fontName);
		DisplayFont[] availableNtcipFonts = mbDisplayInfo.getUnitDisplayFontManager().getFonts();
		Arrays.sort(availableNtcipFonts);
		ArrayList<DisplayFont> potentialMatches = new ArrayList<>();
		
		int[] chars = new int[text.length()];
		for(int i = 0;i< text.length();i++)
			chars[i] = text.charAt(i);
		//first find fonts that are the same size or smaller
		for (int i = 0; i < availableNtcipFonts.length; i++)
		{

			// A candidate may be no taller than the target and have no more bottom spacing. Line
			// feeds (10) are skipped in every glyph check.
			if(availableNtcipFonts[i].height <= targetSolartechFont.height && availableNtcipFonts[i].spacing_bottom <= targetSolartechFont.spacing_bottom)
			{
				// A glyph missing from the candidate rejects it outright. If the text is empty or
				// holds only line feeds, no font qualifies and the fallback below is used, so
				// chars[0] is never read for empty text.
				boolean containsAllChars = false;
				for(int j=0;j<chars.length;j++)
				{
					if(chars[j] != 10)
					{
						if(availableNtcipFonts[i].characters.get(chars[j]) == null)
						{
							containsAllChars = false;
							break;
						}
						else if(availableNtcipFonts[i].characters.get(chars[j]).width <= targetSolartechFont.characters.get(chars[j]).width
								&& availableNtcipFonts[i].characters.get(chars[j]).spacing_left <= targetSolartechFont.characters.get(chars[j]).spacing_left)
						{
							containsAllChars = true;
						}
						else
						{
							containsAllChars = false;
							break;
						}
					}
				}
				if(containsAllChars)
					potentialMatches.add(availableNtcipFonts[i]);
			}
		}
		// Each font earns one point for equal bottom spacing and one for equal left spacing of the
		// first character. It then earns one point each for equal width and equal height per
		// character. For "AB" with both spacings, both widths and one height equal, the score is
		// 5.
		HashMap<DisplayFont, Integer> fontsAndMatchCount = new HashMap<>();
		for(int i =0;i< potentialMatches.size();i++)
		{
			int matchCount = 0;
			if(potentialMatches.get(i).spacing_bottom == targetSolartechFont.spacing_bottom)
				matchCount++;
			if(chars[0] != 10 && potentialMatches.get(i).characters.get(chars[0]).spacing_left == targetSolartechFont.characters.get(chars[0]).spacing_left)
				matchCount++;
			
			for(int j=0;j<chars.length;j++)
			{
				if(chars[j] != 10)
				{
					DisplayFontCharacter solartechChar = targetSolartechFont.characters.get(chars[j]);
					DisplayFontCharacter ntcipChar = potentialMatches.get(i).characters.get(chars[j]);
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
		for(DisplayFont f: potentialMatches)
		{
			Integer count = fontsAndMatchCount.get(f);
			// The test is strictly greater, so on a tie the earliest font in sorted order wins.
			if(count > max_count)
			{
				max_count = count;
				max = f; 
			}
		}
		if(max != null)
			return max.ntcipNumericID;
		else
			return availableNtcipFonts[availableNtcipFonts.length - 1].ntcipNumericID;	// last font should be the largest
	}
}
