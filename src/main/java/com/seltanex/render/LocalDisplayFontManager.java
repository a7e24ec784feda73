/*
 * Loads display fonts from .cfi files named in list files, keeps them in a name-keyed map that the
 * class also exposes through the Map interface, and keeps a 256-slot table that assigns NTCIP font
 * numbers. loadFonts rebuilds all of this state: it reads the dynamic-layout list, then the font
 * list, then the user font list, then the NTCIP number lists, and stores each font's MD5 digest in
 * its md5 field as the font is read. addUserFont and addNtcipRecord extend the loaded set at run
 * time and write the change to files under /usr/share/fonts, and removeNtcipRecord undoes a number
 * assignment. Name lookups try the map first and then the NTCIP table, which can hold fonts that
 * are not in the map.
 */
package com.seltanex.render;

import com.seltanex.info.Log;
import com.seltanex.util.DataInputStreamDigestWrapper;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Notifiable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LocalDisplayFontManager extends DisplayFontManager implements java.util.Map<String, DisplayFont>
{
  /**
   * Counts successful loads, so it can exceed the map size: when two files carry the same font
   * name, put replaces the first but the count still rises.
   */
  public int fontCount = 0;
  public String readError;
  Map<String, DisplayFont> fonts;
  /**
   * Sorted cache built by getFonts; setting it to null forces a rebuild.
   */
  DisplayFont[] fontArray = null;
  /**
   * Names of fonts from the user list or from addUserFont; addUserFont checks it so that each name
   * is written to the user font list only once.
   */
  ArrayList<String> userFonts = new ArrayList<String>();
  /**
   * Indexed directly by NTCIP number; the 0x100 slots cover 0 to 255, though getFont(int) only
   * serves 1 to 255.
   */
  DisplayFont[] fontsByNtcipId = new DisplayFont[0x100];
  final String baseDir;
  String[] fontNames;
  String[] fontIds;
  private static final String USER_NTCIP_NUMBER_FILE = "/usr/share/fonts/user_ntcip_fonts.txt";
  private static final String LOG_ID = "FONTMGR";

  String fontList;
  MessageDigest messageDigest;

  /**
   * Set by any load failure; loadFonts never clears it, so once set it stays true across reloads.
   */
  public boolean errorOccurredWhileLoading = false;

  /**
   * With no base directory, every file is looked up as a classpath resource; each constructor
   * loads the fonts at once.
   */
  public LocalDisplayFontManager()
  {
    baseDir = null;
    fontList = "fontList.txt";
    loadFonts(null);
  }

  public LocalDisplayFontManager(String baseDir)
  {
    this.baseDir = baseDir;
    fontList = "fontList.txt";
    loadFonts(null);
  }

  public LocalDisplayFontManager(String baseDir, String fontList)
  {
    this.baseDir = baseDir;
    this.fontList = fontList;
    loadFonts(null);
  }

  public LocalDisplayFontManager(String fontList, MessageDigest md5)
  {
    baseDir = null;
    this.fontList = fontList;
    this.messageDigest = md5;
    loadFonts(null);
  }

  /**
   * Feeds each font's stored digest into one MD5, so the result depends on the HashMap iteration
   * order as well as on the digests.
   */
  public byte[] getMD5Hash()
  {
    messageDigest.reset();
    for (DisplayFont f : fonts.values())
      messageDigest.update(f.md5);
    return messageDigest.digest();
  }

  public int getFontCount()
  {
    return fontCount;
  }

  /**
   * Without baseDir it tries four classpath prefixes in a fixed order and returns the first hit;
   * with baseDir it reads from the file system; it returns null when nothing is found.
   */
  private InputStream getInputStream(String fileName) throws IOException
  {
    if (baseDir == null)
    {
      InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
      if (in != null)
      {
        return in;
      }
      in = getClass().getClassLoader().getResourceAsStream("fonts/" + fileName);
      if (in != null)
      {
        return in;
      }
      in = getClass().getClassLoader().getResourceAsStream("/usr/share/fonts/" + fileName);
      if (in != null)
      {
        return in;
      }
      in = getClass().getClassLoader().getResourceAsStream("./fonts/" + fileName);
      if (in != null)
      {
        return in;
      }
    }
    else
    {
      // An absolute path is used as given if it exists; otherwise the name is resolved under
      // baseDir.
      if (fileName.startsWith("/") && new File(fileName).exists())
        return new FileInputStream(fileName);
      else if (new File(baseDir + File.separator + fileName).exists())
        return new FileInputStream(baseDir + File.separator + fileName);
    }
    return null;
  }

  /**
   * Progress goes to notifyee after each font from the main list, and notifyFinished follows the
   * NTCIP step; fonts from the user list send no progress.
   */
  public void loadFonts(Notifiable notifyee)
  {
    fontCount = 0;
    fonts = new HashMap<String, DisplayFont>();
    fontArray = null;
    HashSet<String> dynamicFonts = new HashSet<String>();

    // Cleared so that numbers assigned before a reload do not survive it.
    Arrays.fill(fontsByNtcipId, null);

    try
    {
      // A fresh MD5 instance replaces any earlier digest; the same instance backs the wrapper, so
      // fonts are read one at a time through it.
      messageDigest = MessageDigest.getInstance("MD5");
      MessageDigest md = messageDigest;
      DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(md);

      // When the file is absent, the null stream makes the reader throw, the catch swallows it,
      // and no font starts out marked dynamic.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream("dynamic_layout_fonts.txt"))))
      {
        // Read dynamic Font list
        String line;
        while ((line = in.readLine()) != null)
        {
          dynamicFonts.add(line.trim());
        }
      } catch (Exception e) { }

      // collect the font file names listed in the font list, together with
      // their optional dynamic / nodynamic flag
      ArrayList<String> fontNames = new ArrayList<String>();
      // A missing font list gives a null stream, and the NullPointerException in the catch leaves
      // fontNames empty.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(fontList))))
      {
        String line;
        while ((line = in.readLine()) != null)
        {
          line = line.trim();
          if (!"".equals(line))
          {
            // A tab-separated flag overrides the dynamic list; for example "Arial\tnodynamic"
            // loads Arial but removes it from the dynamic set.
            if (line.indexOf('\t') != -1)
            {
              String[] parts = line.split("\t");
              if (parts.length > 0)
                fontNames.add(parts[0]);

              if (parts.length > 1)
              {
                if ("dynamic".equals(parts[1]))
                {
                  dynamicFonts.add(parts[0]);
                }
                else if ("nodynamic".equals(parts[1]))
                {
                  dynamicFonts.remove(parts[0]);
                }
              }
            }
            else
              fontNames.add(line);
          }
        }
      }
      catch (IOException | NullPointerException ioe)
      {
      }

      for (String filename : fontNames)
      {
        // "Arial" becomes "Arial.cfi"; a name with ".cfi" anywhere in it is left as it is.
        if (!filename.contains(".cfi"))
          filename = filename + ".cfi";

        try (InputStream is = getInputStream(filename))
        {
          if (is != null)
          {
            BufferedInputStream bis = new BufferedInputStream(is, 8192);
            DataInputStream s = new DataInputStream(bis);
            w.setDataInputStream(s);
            DisplayFont dfont = new DisplayFont(w, filename);
            dfont.inCurrentFontSet = true;
            dfont.useForDynamicLayout = dynamicFonts.contains(dfont.name);
            try
            {
              // Writes the 16-byte digest built up while the font was read into dfont.md5; digest
              // also resets md for the next font.
              md.digest(dfont.md5, 0, 16);
            }
            catch (DigestException ex)
            {
              Log.error("FONTMGR", ex);
            }
            // A later file with the same font name replaces the earlier one in the map.
            fonts.put(dfont.name, dfont);

            fontCount++;

            if (notifyee != null)
              notifyee.notify(fontCount);
          }
          else
          {
            Log.info("FONTMGR", "Could not create an input stream for " + filename);
          }
        }
        catch (Exception ex)
        {
          Log.error("FONTMGR", "Error loading font: " + filename);
          Log.error("FONTMGR", ex);
          errorOccurredWhileLoading = true;
        }
      }
      // The list is reused for the user fonts; those names are opened exactly as written, with no
      // ".cfi" added.
      fontNames.clear();
      try
      {
        String fn = "user_fontList.txt";
        InputStream is = getInputStream(fn);
        if (is != null)
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(is));
          String line;
          while ((line = in.readLine()) != null)
          {
            fontNames.add(line);
          }
          in.close();
        }
      }
      catch (IOException ioe)
      {
      }

      for (String filename : fontNames)
      {

        try
        {
          BufferedInputStream bis = new BufferedInputStream(getInputStream(filename), 8192);
          DataInputStream s = new DataInputStream(bis);
          w.setDataInputStream(s);
          DisplayFont dfont = new DisplayFont(w, filename);
          dfont.inCurrentFontSet = true;
          dfont.useForDynamicLayout = dynamicFonts.contains(dfont.name);
          try
          {
            md.digest(dfont.md5, 0, 16);
          } catch (DigestException e)
          {
            e.printStackTrace();
          }
          fonts.put(dfont.name, dfont);
          userFonts.add(dfont.name);

          fontCount++;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          errorOccurredWhileLoading = true;
        }
      }
      try
      {
        ArrayList<String> lines = new ArrayList<String>();

        // Base numbers are read first and user numbers after them, so a user line for the same
        // number overwrites the slot.
        InputStream rin = getInputStream("ntcip_fonts.txt");
        if (rin != null)
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(rin));
          String line;
          while ((line = in.readLine()) != null)
            lines.add(line);
          in.close();
        }

        try
        {
          rin = getInputStream("user_ntcip_fonts.txt");
          if (rin != null)
          {
            BufferedReader in = new BufferedReader(new InputStreamReader(rin));
            String line;
            while ((line = in.readLine()) != null)
              lines.add(line);
            in.close();
          }
        }
        catch (IOException e)
        {
        }

        for (String numberLine : lines)
        {
          // Lines have the form number, name, file separated by tabs; "12\tArial\tarial.cfi" puts
          // the loaded Arial font in slot 12.
          String[] columns = numberLine.split("\t");
          try
          {
            int number = Integer.parseInt(columns[0].trim());
            String fontName = columns[1].trim();
            DisplayFont dfont = fonts.get(fontName);
            // Only with a base directory is a font that is not in the map loaded from the third
            // column; it goes into the NTCIP table but not into the map.
            if (baseDir != null && dfont == null)
            {
              String filename = columns[2].trim();
              InputStream is = getInputStream(filename);
              BufferedInputStream bis = new BufferedInputStream(is, 4096);
              DataInputStream s = new DataInputStream(bis);
              w.setDataInputStream(s);
              dfont = new DisplayFont(w, filename);
              try
              {
                md.digest(dfont.md5, 0, 16);
              } catch (DigestException e)
              {
                e.printStackTrace();
              }
            }
            if (dfont != null)
            {
              dfont.setNTCIPNumber(number);
              // A number outside 0 to 255 throws here; the catch logs the line and goes on to the
              // next one.
              fontsByNtcipId[number] = dfont;
            }

          }
          catch (Exception ex)
          {
            Log.error("FONTMGR", "error while processing line " + numberLine + ": ", ex);
          }
        }
      }
      catch (IOException ex)
      {
        Log.error("FONTMGR", ex);
        errorOccurredWhileLoading = true;
      }

      if (notifyee != null)
        notifyee.notifyFinished();

    }
    catch (NoSuchAlgorithmException e1)
    {
      e1.printStackTrace();
      errorOccurredWhileLoading = true;
    }

  }

  /**
   * Same as loadFonts, but without progress notification.
   */
  public void reload()
  {
    loadFonts(null);
  }

  public void markFontsForDynamicLayout()
  {
    for (DisplayFont f : fonts.values())
      f.useForDynamicLayout = true;
  }

  /**
   * Parses the file into a font, adds it to the map, and appends its path to the user font list
   * the first time its name is seen, so that later loads pick it up.
   */
  public void addUserFont(File fontFile) throws IOException
  {
    messageDigest.reset();
    DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(messageDigest);
    DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fontFile), 4096));
    w.setDataInputStream(dis);
    DisplayFont df = new DisplayFont(w,fontFile.getName());
    try
    {
      messageDigest.digest(df.md5, 0, 16);
    } catch (DigestException e)
    {
      e.printStackTrace();
    }
    fonts.put(df.name, df);
    // Cleared because the map changed and getFonts must rebuild its sorted array.
    fontArray = null;
    fontCount++;

    if (userFonts.contains(df.name) == false)
    {
      userFonts.add(df.name);
      
      PrintWriter fw = new PrintWriter(new FileWriter("/usr/share/fonts/user_fontList.txt", true));
      fw.println(fontFile);
      fw.close();
    }
  }

  /**
   * Takes a tab-separated line of number, name and file, writes it to the user NTCIP file, then
   * assigns the font to that number in memory; it returns false on a bad number, a failed rename
   * or a font file that cannot be found.
   */
  public boolean addNtcipRecord(String line, DataInputStreamDigestWrapper w) throws IOException
  {
    MessageDigest md = messageDigest;
    md.reset();
    if (w == null)
      w = new DataInputStreamDigestWrapper(md);
    int number;
    String fontName;
    String fileName;
    String numberText;
    try
    {
      String[] columns = line.split("\t");
      numberText = columns[0].trim();
      number = Integer.parseInt(numberText);
      if (number < 0 || number >= fontsByNtcipId.length)
        return false;
      fontName = columns[1].trim();
      fileName = columns[2].trim();
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
      return false;
    }

    String conf;

    if (new File(USER_NTCIP_NUMBER_FILE).exists())
      conf = FileUtils.slurp(USER_NTCIP_NUMBER_FILE);
    else
      conf = "";

    // Appends when no line starts with this number; otherwise that line is replaced. With the file
    // "3\tA\ta.cfi\n12\tB\tb.cfi\n", number 12 matches "\n12\t" and its line is rewritten.
    if (conf.startsWith(numberText + "\t") == false
        && conf.indexOf("\n" + numberText + "\t") == -1)
    {
      PrintWriter p = new PrintWriter(new FileWriter(USER_NTCIP_NUMBER_FILE, true));
      p.println(line);
      p.close();
    }
    else
    {
      String newText;
      if (conf.startsWith(numberText + "\t"))
      {
        // Without MULTILINE, "^" anchors only the start of the whole text, and ".*" stops at the
        // first newline, so only the first line is replaced.
        newText = conf.replaceFirst("^" + numberText + ".*\n", line + "\n");
      }
      else
      {
        newText = conf.replaceFirst("\n" + numberText + "\t.*\n", "\n" + line + "\n");
      }
      // The new text goes to a ".new" file that is renamed over the old one, so the whole file is
      // replaced in one step.
      FileWriter fw = new FileWriter(USER_NTCIP_NUMBER_FILE + ".new", false);
      fw.write(newText);
      fw.close();
      File f = new File(USER_NTCIP_NUMBER_FILE + ".new");
      if (f.renameTo(new File(USER_NTCIP_NUMBER_FILE)) == false)
        return false;

      FileUtils.fsyncDirectory(f);
    }

    // A font not in the map is loaded from the named file into the NTCIP table only.
    DisplayFont dfont = fonts.get(fontName);
    if (dfont == null)
    {
      InputStream is = getInputStream(fileName);
      if (is == null)
        return false;
      BufferedInputStream bis = new BufferedInputStream(is, 4096);
      DataInputStream s = new DataInputStream(bis);
      w.setDataInputStream(s);
      dfont = new DisplayFont(w, fileName);
      try
      {
        md.digest(dfont.md5, 0, 16);
      } catch (DigestException e)
      {
        e.printStackTrace();
      }
    }

    if (dfont != null)
    {
      dfont.setNTCIPNumber(number);
      fontsByNtcipId[number] = dfont;
      return true;
    }
    else
      return false;
  }

  /**
   * Clears the number's line from the user NTCIP file, if there is one, and empties its slot;
   * numberText must be the number as it is written in that file.
   */
  public boolean removeNtcipRecord(int number, String numberText) throws IOException
  {
    // Nothing is assigned to this number, so there is nothing to undo.
    if (fontsByNtcipId[number] == null)
      return true;

    DisplayFont dfont = fontsByNtcipId[number];
    String fontName = dfont.name;
    String fileName = dfont.filename;

    String conf;

    if (new File(USER_NTCIP_NUMBER_FILE).exists())
      conf = FileUtils.slurp(USER_NTCIP_NUMBER_FILE);
    else
      conf = "";

    if (conf.startsWith(numberText + "\t")
        || conf.indexOf("\n" + numberText + "\t") != -1)
    {
      String newText;
      if (conf.startsWith(numberText + "\t"))
      {
        newText = conf.replaceFirst("^" + numberText + ".*\n", "");
      }
      else
      {
        newText = conf.replaceFirst("\n" + numberText + "\t.*\n", "\n");
      }
      FileWriter fw = new FileWriter(USER_NTCIP_NUMBER_FILE + ".new", false);
      fw.write(newText);
      fw.flush();
      fw.close();
      File f = new File(USER_NTCIP_NUMBER_FILE + ".new");
      if (f.renameTo(new File(USER_NTCIP_NUMBER_FILE)) == false)
        return false;

      FileUtils.fsyncDirectory(f);
    }

    // A number of 0 marks the font as having no NTCIP assignment.
    dfont.setNTCIPNumber(0);
    fontsByNtcipId[number] = null;
    return true;
  }

  /**
   * Slot 0 and numbers above 255 give null.
   */
  public DisplayFont getFont(int ntcipID)
  {
    if (ntcipID >= 1 && ntcipID <= 255)
      return fontsByNtcipId[ntcipID];
    else
      return null;
  }


  /**
   * Returns the live table, indexed by NTCIP number, with null for unassigned slots.
   */
  public DisplayFont[] getNtcipFonts()
  {
    return fontsByNtcipId;
  }

  /**
   * The table fallback finds fonts loaded only for an NTCIP number, which are not in the map.
   */
  public DisplayFont getFont(String name)
  {
    DisplayFont f = fonts.get(name);
    if (f != null)
      return f;
    for (int i = 0; i < 256; i++)
    {
      if (fontsByNtcipId[i] != null && fontsByNtcipId[i].name.equals(name))
        return fontsByNtcipId[i];
    }
    return null;
  }

  /**
   * Accepts a font only when both the name and the 16-byte digest match, so a font with the same
   * name but different contents gives null.
   */
  public DisplayFont getFont(FontDescriptionBlock desc)
  {
    DisplayFont f = fonts.get(desc.fontName);

    if (f != null && Arrays.equals(f.md5, desc.md5))
      return f;

    for (int i = 0; i < 256; i++)
    {
      if (fontsByNtcipId[i] != null && fontsByNtcipId[i].name.equals(desc.fontName)
          && Arrays.equals(fontsByNtcipId[i].md5, desc.md5))
        return fontsByNtcipId[i];
    }
    return null;
  }

  public DisplayFont[] getFonts()
  {
    // The cached sorted array is rebuilt when the count changes or it was cleared, as loadFonts
    // and addUserFont do; a replacement through put keeps the old array.
    if (fontArray == null || fontArray.length != fonts.size())
    {
      fontArray = fonts.values().toArray(DisplayFont.NULL_ARRAY);
      Arrays.sort(fontArray);
    }
    return fontArray;
  }

  /**
   * Slashes and backslashes become "_or_" and tabs become spaces, then ".cfi" is added: "A/B"
   * gives "A_or_B.cfi".
   */
  public static String translateFontNameToFilename(String filename)
  {
    try
    {
      filename = filename.replaceAll("/", "_or_");
      filename = filename.replaceAll("\t", " ");
      filename = filename.replaceAll("\\\\", "_or_");
      filename += ".cfi";
    }
    catch (Exception ex)
    {
      Log.error("FONTMGR", ex);
      filename = filename + ".cfi";
    }

    return filename;
  }

  /**
   * Counts every line of fontList.txt, blank ones included, whereas loadFonts skips blank lines;
   * it returns 0 when the file in baseDir cannot be opened.
   */
  @Deprecated
public int readAvailableCount(){
  BufferedReader in=null;
  if(baseDir==null){
  ClassLoader loader = getClass().getClassLoader();
  in = new BufferedReader(new InputStreamReader(loader.getResourceAsStream("fontList.txt")));
  } else {
  try{
  in = new BufferedReader(new FileReader(baseDir+"/fontList.txt"));
  } catch (IOException e) {
      return 0;
  }
  }
  int count=0;
  try{
  while(in.readLine()!=null){

  count++;
  }
  } catch (IOException e) {
    // don't care about this exception
  } finally 
      {
      try{
      in.close();
      } catch (IOException e) {
          // don't care about this exception
      }
  }
  return count;
}

/**
 * Only the map is emptied; the NTCIP table, fontCount and fontArray keep their values.
 */
@Override
public void clear() {
  fonts.clear();
}

@Override
public boolean containsKey(Object key) {
  return fonts.containsKey(key);
}

@Override
public boolean containsValue(Object value) {
  return fonts.containsValue(value);
}

@Override
public Set<java.util.Map.Entry<String, DisplayFont>> entrySet() {
  return fonts.entrySet();
}

/**
 * Compares the map contents with o, following the usual Map equality.
 */
@Override
public boolean equals(Object o) {
  return fonts.equals(o);
}

@Override
public DisplayFont get(String key) {
  return fonts.get(key);
}

@Override
public int hashCode() {
  return fonts.hashCode();
}

@Override
public boolean isEmpty() {
  return fonts.isEmpty();
}

@Override
public Set<String> keySet() {
  return fonts.keySet();
}

@Override
public DisplayFont put(String key, DisplayFont value) {
  return fonts.put(key, value);
}

@Override
public void putAll(Map<? extends String, ? extends DisplayFont> t) {
  fonts.putAll(t);
}

@Override
public DisplayFont remove(Object key) {
  return fonts.remove(key);
}

@Override
public int size() {
  return fonts.size();
}

@Override
public Collection<DisplayFont> values() {
  return fonts.values();
}

/**
 * The key is converted with toString, so any object whose text matches a font name finds that
 * font.
 */
@Override
public DisplayFont get(Object arg0) {
  return fonts.get(arg0.toString());
}

@Override
public boolean inCurrentFontSet(String fontName) {
  // Checks the loaded fonts, which loadFonts marks as in the current font set.
  if(super.inCurrentFontSet(fontName))
    return true;
  else
      return false;
}


}
