package com.seltanex.render;

/**
 * Source of the fonts a message is drawn with, by name, by NTCIP number or by description.
 * LocalDisplayFontManager reads them from font files, RemoteFontManager fetches them from a sign.
 */
public abstract class DisplayFontManager
{
  /** The fonts of the current font set. */
  public abstract DisplayFont[] getFonts();

  /** Fonts indexed by NTCIP font number. */
  public abstract DisplayFont[] getNtcipFonts();

  /** The font with the given NTCIP number, or null. */
  public abstract DisplayFont getFont(int ntcipID);

  /** The font with the given name, or null. */
  public abstract DisplayFont getFont(String name);

  /** The font matching a description, or null. */
  public abstract DisplayFont getFont(FontDescriptionBlock desc);

  /** Same as getFont(String). */
  public abstract DisplayFont get(String name);

  /** True when the named font belongs to the font set the sign uses now (by the font's own flag). */
  public boolean inCurrentFontSet(String fontName)
  {
    DisplayFont f = getFont(fontName);
    return f != null && f.inCurrentFontSet;
  }

  /**
   * Names the current font set from the fonts it holds, with the ids the font set choosers use.
   */
  public String getCurrentFontsetID()
  {
    if (inCurrentFontSet("11pxRoadSafety") && inCurrentFontSet("7pxRoadSafety-bold"))
      return "english";
    if (inCurrentFontSet("11pxRoadSafety_Power_Miser") && !inCurrentFontSet("7pxRoadSafety-bold"))
      return "us_road_safety_power_miser";
    if (inCurrentFontSet("7pxRoadSafety-normal"))
      return "threeline";
    if (inCurrentFontSet("8pxCanadian_French-condensed"))
      return "canadian";
    if (inCurrentFontSet("Canadian_French_MTO"))
      return "frenchcanadian";
    if (inCurrentFontSet("7x5-Quebec-Road-Safety-condensed"))
      return "quebec";
    if (inCurrentFontSet("7x5-Quebec-Road-Safety"))
      return "mtq";
    if (inCurrentFontSet("13pxInternational"))
      return "international";
    return "[unknown]";
  }

  /**
   * The name shown to users for a font set id (the ids getCurrentFontsetID and the font set
   * choosers use); an unknown id is returned as it is.
   */
  public static String getFontsetName(String fontsetID)
  {
    if (fontsetID == null)
      return "[unknown]";
    switch (fontsetID)
    {
      case "english": return "US DOT";
      case "us_road_safety_power_miser": return "US DOT Power Miser";
      case "threeline": return "STD US DOT 3-Line";
      case "international": return "International";
      case "canadian": return "French Canadian";
      case "frenchcanadian": return "French Canadian MTO";
      case "quebec": return "Quebec";
      case "mtq": return "MTQ";
      case "agile": return "Agile Displays";
      default: return fontsetID;
    }
  }
}
