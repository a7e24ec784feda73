package com.seltanex.util;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;

import java.util.Set;

/**
 * Describes certain display related properties of our supported message
 * boards.
 * 
 */
public interface MessageBoardDisplayInfo {
	/**
	 * Font names returned here are what getFont expects as its argument.
	 */
	public String[] getFontList();
	public DisplayFont getFont(String fontname);
	public DisplayFont getSolartechFont(String size);
	public DisplayFontManager getUnitDisplayFontManager();
	/**
	 * The id selects which panel description is returned.
	 */
	public SignPanelDescription getSignPanelDescription(int id);
	/**
	 * The MULTI tags, without brackets, that the board can show.
	 */
	public Set<String> getSupportedMultiTags();
}
