package com.seltanex.render;

import com.seltanex.net.FontInfoPackage;
import com.seltanex.util.Utilities;

import java.util.Arrays;

public class FontDescriptionBlock {
	public static final FontDescriptionBlock[] NULL_ARRAY = new FontDescriptionBlock[0];
	public String fontName;
	public int pixelHt;
	public int characterSpacing, topLineSpacing, bottomLineSpacing;
	public int ntcipNumber;
	public byte[] md5;
	public boolean dynamicLayout = false;
	public boolean currentFontSet = false;

	
	/**
	 * Creates an empty FontDescriptionBlock whose fields are filled in afterwards.
	 */
	public FontDescriptionBlock() {
	}

	/**
	 * Initializes attributes based on existing font.
	 */
	public FontDescriptionBlock(DisplayFont f) {
		// Copies the font's attributes; md5 is the same array reference, not a copy.
		fontName = f.name;
		pixelHt = f.height;
		characterSpacing = f.calculateAverageSpacing();
		topLineSpacing = f.spacing_top;
		bottomLineSpacing = f.spacing_bottom;
		ntcipNumber = f.ntcipNumericID;
		md5 = f.md5;
		dynamicLayout = f.useForDynamicLayout;
		currentFontSet = f.inCurrentFontSet;
	}
	
	/**
	 * Create custom FontDescriptionBlock dynamically at runtime.
	 */
	public FontDescriptionBlock(FontInfoPackage f, byte[] md5) {
		// replaceAll takes a regex; a single space is literal here. A null name throws.
		fontName = f.name.replaceAll(" ", "");	// spaces are stripped from the font name
		pixelHt = f.height;
		characterSpacing = f.charSpacing;
		topLineSpacing = f.lineSpacing;
		// FontInfoPackage carries one line spacing, used for both top and bottom.
		bottomLineSpacing = topLineSpacing;
		ntcipNumber = f.num;
		this.md5 = md5;
		dynamicLayout = true;
		currentFontSet = true;
	}
	
	/**
	 * @param fontName
	 * @param pixelHt
	 * @param characterSpacing
	 * @param lineSpacing      Used for both the top and the bottom line spacing
	 * @param ntcipNumber
	 * @param md5VersionID
	 */
	public FontDescriptionBlock(String fontName, int pixelHt, int characterSpacing, int lineSpacing, int ntcipNumber, byte[] md5VersionID) {
		this.fontName          = fontName;
		this.pixelHt           = pixelHt;
		this.characterSpacing  = characterSpacing;
		this.topLineSpacing    = lineSpacing;
		this.bottomLineSpacing = lineSpacing;
		this.ntcipNumber       = ntcipNumber;
		this.md5               = md5VersionID;
		this.dynamicLayout     = true;
		this.currentFontSet    = true;
	}
	@Override
	public String toString() {
		return fontName;
	}

	/**
	 * Returns a String representing this FontDescriptionBlock with some font attributes included.  If specified, otherwise passes through to {@link #toString()}.
	 * @param showAdditionalAttributes   Whether to include additional attributes in the returned String.
	 */
	public String toString(boolean showAdditionalAttributes) {
		return showAdditionalAttributes ? String.format("%s(%dh, NTCIP#%d)", fontName, pixelHt, ntcipNumber) : toString();
	}

	
	/**
	 * dynamicLayout and currentFontSet are not compared, so blocks differing only in those flags
	 * are equal. No hashCode override is shown, so equal blocks may hash apart.
	 */
	public boolean equals(Object o) {
		if(o!=null && o instanceof FontDescriptionBlock) {
			FontDescriptionBlock fdb = (FontDescriptionBlock) o;

			return Utilities.safeEquals(this.fontName, fdb.fontName) &&
					this.pixelHt == fdb.pixelHt &&
					this.characterSpacing == fdb.characterSpacing &&
					this.topLineSpacing == fdb.topLineSpacing &&
					this.bottomLineSpacing == fdb.bottomLineSpacing &&
					this.ntcipNumber == fdb.ntcipNumber &&
					Arrays.equals(this.md5, fdb.md5) ;
		} else {
			return false;
		}
	}

}
