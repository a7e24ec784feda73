/*
 * Loads display fonts listed in text files, from a base directory or from class path resources. It
 * keeps them in a name-keyed map, which the class also exposes through the Map interface, and in a
 * second table indexed by NTCIP font number. loadFonts does all loading, in order: shipped fonts,
 * then user fonts, then NTCIP number records, then dynamic-layout flags, and every constructor
 * calls it. Each font's MD5 comes from the bytes its parser reads through a digesting wrapper.
 * addNtcipRecord and removeNtcipRecord edit the user NTCIP file on disk as well as the in-memory
 * table, and addUserFont appends to a user font list.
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
import java.io.Reader;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class LocalDisplayFontManager extends DisplayFontManager implements Map<String,DisplayFont>{
    private static final String USER_NTCIP_NUMBER_FILE = "/usr/share/fonts/user_ntcip_fonts.txt";

    private static final String LOG_ID = "FONTMGR";

    /**
     * Counts successful parses, including ones that replace an earlier font of the same name in
     * the map, so it can exceed the map size.
     */
    public int fontCount = 0;

    /**
     * Resets the shared digest and feeds it every loaded font's MD5 in map iteration order, giving
     * one hash over the whole set; HashMap iteration order is not specified, so the result depends
     * on it. Uses messageDigest, which loadFonts assigns.
     */
    public byte[] getMD5Hash() {
        messageDigest.reset();
        for(DisplayFont f: fonts.values()){
            messageDigest.update(f.md5);
        }
        return messageDigest.digest();
    }
    
    public int getFontCount(){
        return fontCount;
    }
    
    public String readError;
    Map<String,DisplayFont> fonts;
    DisplayFont[] fontArray=null;
    ArrayList<String> userFonts = new ArrayList<String>();
    /**
     * Indexed directly by NTCIP font number; getFont(int) reads only slots 1 to 255.
     */
    DisplayFont[] fontsByNtcipId = new DisplayFont[256];
    final String baseDir;
    String[] fontNames;
    String[] fontIds;
    String fontList;
    MessageDigest messageDigest;
    public boolean errorOccurredWhileLoading = false;
    
    public LocalDisplayFontManager(){
        this.baseDir=null;
        this.fontList = "fontList.txt";
        loadFonts(null);
    }

    public LocalDisplayFontManager(String baseDir){
        this.baseDir=baseDir;
        this.fontList = "fontList.txt";
        loadFonts(null);
    }

    public LocalDisplayFontManager(String baseDir, String fontList){
        this.baseDir=baseDir;
        this.fontList = fontList;
        loadFonts(null);
    }

    /**
     * Loads the fonts from class path resources, e.g. when the font list is packaged in a JAR.
     * 
     * No baseDir is used.
     */
    public LocalDisplayFontManager(String fontList, MessageDigest md5){
        this.baseDir=null;
        this.fontList = fontList;
        // loadFonts assigns a fresh MD5 instance to messageDigest, so the digest passed here is
        // replaced before any font is read.
        this.messageDigest=md5;
        loadFonts(null);
    }

    /**
     * With no baseDir, the class path is tried with the bare name, then under fonts/,
     * /usr/share/fonts/ and ./fonts/, and the last lookup may return null. With a baseDir, an
     * absolute path that exists is opened as is; otherwise the name is resolved under baseDir, and
     * null means it was not found there.
     */
    private InputStream getInputStream(String fileName) throws IOException {
        if(baseDir==null){
            InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
            if (in!=null) return in;
            
            in = getClass().getClassLoader().getResourceAsStream("fonts/"+fileName);
            if (in!=null) return in;
            
            in = getClass().getClassLoader().getResourceAsStream("/usr/share/fonts/"+fileName);
            if (in!=null) return in;
            
            return getClass().getClassLoader().getResourceAsStream("./fonts/"+fileName);            
        } else {
            if (fileName.startsWith("/") && new File(fileName).exists()){
                return new FileInputStream(fileName);
            } else if (new File(baseDir+File.separator+fileName).exists()) 
                return new FileInputStream(baseDir+File.separator+fileName);
            else 
                return null;
        }
    }

    /**
     * Rebuilds all state and can be called again to reload. A missing list file adds no names, and
     * a shipped font that fails to parse sets errorOccurredWhileLoading and is skipped. A given
     * notifyee receives the running count after each shipped font and notifyFinished at the end.
     */
    public void loadFonts(Notifiable notifyee){
        fontCount = 0;
        fonts = new HashMap<String,DisplayFont>();
        fontArray=null;


        Arrays.fill(fontsByNtcipId, null);

        try{
            messageDigest = MessageDigest.getInstance("MD5");
            MessageDigest md = messageDigest;
            // The wrapper feeds every byte the DisplayFont parser reads into md. Digesting right
            // after each parse therefore yields the MD5 of that font file alone and resets md for
            // the next one.
            DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(md);
            ArrayList<String> fontNames = new ArrayList<String>();
            try{
                // Read the font list for all of the fonts that ship with the player.
                InputStream listIn = getInputStream(fontList);
                if(listIn != null)
                try(  BufferedReader in = new BufferedReader(
                        new InputStreamReader(listIn))) { 
                    String line;
                    while ((line=in.readLine())!=null){
                      fontNames.add(line); 
                      
                    }        
                }
            } catch(IOException e){}            
            //Load all the fonts, pretend all of them are in the current set of fonts at the moment.
            for(String filename:fontNames){
                // Entries without .cfi get it appended, so the list line Arial opens Arial.cfi;
                // contains matches .cfi anywhere in the name.
                if (!filename.contains(".cfi")){
                    filename += ".cfi";
                }
                
                try{
                    InputStream is = getInputStream(filename);
                    if(is != null){
                        BufferedInputStream bis = new BufferedInputStream(is, 8192);
                        DataInputStream s = new DataInputStream(bis);
                        w.setDataInputStream(s);
                        DisplayFont dfont = new DisplayFont(w, filename);
                        dfont.inCurrentFontSet = true;
                        try{
                            md.digest(dfont.md5, 0, 16);
                        }catch(DigestException e){
                            e.printStackTrace();
                        }
                        fonts.put(dfont.name,dfont);
                        fontCount++;
                        if(notifyee!=null) notifyee.notify(fontCount);
                        
                    } else {
                        Log.info(LOG_ID, "Could not create an input stream for " + filename);
                    }
                }catch(Exception e){
                    System.out.println("Error loading font: "+filename);
                    e.printStackTrace();
                    errorOccurredWhileLoading = true;
                }
            }
            fontNames.clear();
            try{
            	String fn =  "user_fontList.txt";
                InputStream is = getInputStream(fn);
                
                if( is != null )
                {
                	BufferedReader in = new BufferedReader(new InputStreamReader(is));
                	String line;
                	while((line = in.readLine())!=null ){
                		fontNames.add(line);
                	}
                	in.close();
                }
            } catch( IOException e) {}

            // and now for the user fonts
            for(String filename:fontNames){
                try{
                    // User font list entries are opened exactly as written, without adding .cfi,
                    // and are also recorded in userFonts; only IOException is caught for each font
                    // here.
                    BufferedInputStream bis = new BufferedInputStream(getInputStream(filename), 8192);
                    DataInputStream s = new DataInputStream(bis);
                    w.setDataInputStream(s);
                    DisplayFont dfont = new DisplayFont(w, filename);
                    dfont.inCurrentFontSet = true;
                    try{
                        md.digest(dfont.md5, 0, 16);
                    }catch(DigestException e){
                        e.printStackTrace();
                    }
                    fonts.put(dfont.name, dfont);
                    userFonts.add(dfont.name);
                    fontCount++;
                }catch(IOException e){
                    e.printStackTrace();
                    errorOccurredWhileLoading=true;
                }
            }

            // Load the NTCIP font record.
            try{
                // Shipped records are read first and user records after, so a user line with the
                // same number overwrites the shipped slot. Each line is tab-separated: number,
                // font name, font file name.
                ArrayList<String> lines = new ArrayList<String>();
                InputStream rin = getInputStream("ntcip_fonts.txt");
                if(rin != null)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(rin));
                    String line;
                    while ( (line=in.readLine())!=null ){
                        lines.add(line);
                    }
                    in.close();
                } 
                try
                {
                    rin = getInputStream("user_ntcip_fonts.txt");
                    if(rin != null)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(rin));
                        String line;
                        while ( (line=in.readLine())!=null ){
                            lines.add(line);
                        }
                        in.close();
                    } 
                }catch( IOException e) { }

                for(String numberLine:lines){
                    String[] columns = numberLine.split("\t");
                    try{
                        // A bad line, such as a non-numeric first column, a missing name column or
                        // a number outside 0 to 255, throws inside this try and is only logged, so
                        // the remaining lines still load.
                        int number = Integer.parseInt(columns[0].trim());
                        String fontName = columns[1].trim();
                        DisplayFont dfont = fonts.get(fontName);
                        
                        // Fonts named only by an NTCIP record are loaded from the third column
                        // when a baseDir is set; they go into the NTCIP table but not into the
                        // name map.
                        if(baseDir!=null && dfont==null){
                            String filename = columns[2].trim();
                            
                            InputStream is = getInputStream(filename);
                            BufferedInputStream bis = new BufferedInputStream(is,4096);
                            DataInputStream s = new DataInputStream(bis);
                            w.setDataInputStream(s);
                            dfont = new DisplayFont(w,filename);
                            try{
                                md.digest(dfont.md5,0,16);
                            }catch(DigestException e){
                                e.printStackTrace();
                            }
                        }
                        if(dfont != null){
                            dfont.setNTCIPNumber(number);
                            fontsByNtcipId[number] = dfont;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        System.out.println("Error occurred while processing line: "+numberLine);
                    }
                }
            } catch(IOException e) {
                e.printStackTrace();
                errorOccurredWhileLoading=true;
            }

            //Load the list of fonts which should be used for dynamic layout.

            try{
                // Every failure here, including a missing file, is swallowed and leaves
                // useForDynamicLayout unset; names that match no loaded font are ignored.
                Reader r = new InputStreamReader(getInputStream("dynamic_layout_fonts.txt"));
                BufferedReader in = new BufferedReader(r);
                String line;
                while((line=in.readLine())!=null){
                    DisplayFont f = fonts.get(line.trim());
                    if(f!=null) f.useForDynamicLayout=true;
                }
                in.close();
            }catch(Exception e){
            }

            // Reached only when MD5 is available; otherwise the catch below sets the error flag
            // and notifyFinished is not called.
            if(notifyee!=null) notifyee.notifyFinished();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorOccurredWhileLoading = true;
        }
    }
    
    public void reload(){
        loadFonts(null);
    }

    public void markFontsForDynamicLayout(){
        for(DisplayFont f: fonts.values()){
            f.useForDynamicLayout=true;
        }
    }

    
    /**
     * Parses the font file, adds it to the map and clears the cached array so that getFonts
     * rebuilds it. If the name is not yet in userFonts, the file's path is appended to
     * /usr/share/fonts/user_fontList.txt, a fixed location that does not depend on baseDir.
     */
    public void addUserFont(File fontFile)throws IOException{
        messageDigest.reset();

        DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(messageDigest);
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fontFile),4096));
        w.setDataInputStream(dis);

        DisplayFont df = new DisplayFont(w, fontFile.getName());

        try{
            messageDigest.digest(df.md5, 0, 16);
        }catch(DigestException e){
            e.printStackTrace();
        }
        
        fonts.put(df.name,df);
        fontArray=null;
        fontCount++;

        if(!userFonts.contains(df.name)){
            userFonts.add(df.name);
            PrintWriter fw = new PrintWriter(new FileWriter("/usr/share/fonts/user_fontList.txt",true));
            fw.println(fontFile);
            fw.close();
        }
    }
    
    /**
     * Parses a tab-separated number, font name and file name, stores the line in the user NTCIP
     * file, then binds the font to that number in memory. Returns false for a non-numeric number,
     * a failed rename or a font file that cannot be found; in the last case the line is already on
     * disk. Fewer than three columns throw ArrayIndexOutOfBoundsException to the caller. w may be
     * null, and then a new wrapper over messageDigest is made.
     */
    public boolean addNtcipRecord(String line, DataInputStreamDigestWrapper w) throws IOException{
        MessageDigest md = messageDigest;
        md.reset();
        if(w==null){
            w = new DataInputStreamDigestWrapper(md);
        }

        final int number;
        final String numberText;
        final String fontName;
        final String fileName;
        
        try{
            String[] columns = line.split("\t");
            numberText = columns[0].trim();
            number = Integer.parseInt(numberText);
            fontName = columns[1].trim();
            fileName = columns[2].trim();
        }catch(NumberFormatException e){
            e.printStackTrace();
            return false;
        }


        String conf;
        if(new File(USER_NTCIP_NUMBER_FILE).exists()){
            conf = FileUtils.slurp(USER_NTCIP_NUMBER_FILE);
        } else {
            conf = "";
        }

       
        // A record for this number exists when the file starts with the number and a tab, or a
        // later line does. For number 3 and a file beginning "3\tA\ta.cfi\n5\t...", the first line
        // is replaced.
        if(conf.startsWith(numberText+"\t") || conf.indexOf("\n"+numberText+"\t")!=-1){
            String newText;
            if(conf.startsWith(numberText+"\t")){
                newText = conf.replaceFirst("^"+numberText+".*\n",line+"\n");
            }else{
                newText = conf.replaceFirst("\n"+numberText+"\t.*\n","\n"+line+"\n");
            }

            // The new text goes to a .new file, which is renamed over the original before the
            // directory is synced, so the file is replaced whole rather than rewritten in place.
            FileWriter fw = new FileWriter(USER_NTCIP_NUMBER_FILE+".new",false);
            fw.write(newText);
            fw.close();

            File f = new File(USER_NTCIP_NUMBER_FILE+".new");
            if(!f.renameTo(new File(USER_NTCIP_NUMBER_FILE))) return false;
            FileUtils.fsyncDirectory(f);
        } else {
            // With no existing record, the line is appended, and the file is created if absent.
            PrintWriter p = new PrintWriter(new FileWriter(USER_NTCIP_NUMBER_FILE,true));
            p.println(line);
            p.close();
        }

        // A font not already in the name map is loaded from the given file name and, as in
        // loadFonts, kept only in the NTCIP table.
        DisplayFont dfont = fonts.get(fontName);
        if(dfont==null){
            InputStream is = getInputStream(fileName);
            if(is==null) return false;
            
            BufferedInputStream bis = new BufferedInputStream(is,4096);
            DataInputStream s = new DataInputStream(bis);
            w.setDataInputStream(s);
            dfont = new DisplayFont(w,fileName);
            try{
                md.digest(dfont.md5,0,16);
            }catch(DigestException e){
                e.printStackTrace();
            }
        }
        if(dfont != null){
            dfont.setNTCIPNumber(number);
            fontsByNtcipId[number] = dfont;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbinds an NTCIP number. numberText must be the same number as text, because that is what
     * the file is searched for. An empty slot returns true without touching the file, and a number
     * outside 0 to 255 throws ArrayIndexOutOfBoundsException. A record found only in the shipped
     * ntcip_fonts.txt has no line in the user file, so only the in-memory binding is cleared and
     * the next loadFonts restores it. Returns false only if the rename fails.
     */
    public boolean removeNtcipRecord(int number, String numberText)throws IOException{

        if(fontsByNtcipId[number]==null){
            return true;
        }

        DisplayFont dfont = fontsByNtcipId[number];
        String fontName = dfont.name;
        String fileName = dfont.filename;

        String conf;
        if(new File(USER_NTCIP_NUMBER_FILE).exists()){
            conf = FileUtils.slurp(USER_NTCIP_NUMBER_FILE);
        } else {
            conf = "";
        }
        
        if(conf.startsWith(numberText+"\t") || conf.indexOf("\n"+numberText+"\t")!=-1){
            String newText;
            if(conf.startsWith(numberText+"\t")){
                newText = conf.replaceFirst("^"+numberText+".*\n","");
            }else{
                newText = conf.replaceFirst("\n"+numberText+"\t.*\n","\n");
            }
            
            FileWriter fw = new FileWriter(USER_NTCIP_NUMBER_FILE+".new",false);
            fw.write(newText);
            fw.flush();
            fw.close();
            
            File f = new File(USER_NTCIP_NUMBER_FILE+".new");
            if(!f.renameTo(new File(USER_NTCIP_NUMBER_FILE))) return false;
            FileUtils.fsyncDirectory(f);
        }


        // The font keeps its place in the name map; only its number and its table slot are
        // cleared.
        dfont.setNTCIPNumber(0);
        fontsByNtcipId[number] = null;
        return true;
    }
    
    @Override
    public DisplayFont getFont(int ntcipID){
        if(ntcipID<1 || ntcipID>255) return null;
        return fontsByNtcipId[ntcipID];
    }

    @Override
    public DisplayFont[] getNtcipFonts(){
        // Returns the live 256-slot table, not a copy, so callers see the manager's own bindings
        // and can change them.
        return fontsByNtcipId;
    }
    
    /**
     * Falls back to the NTCIP table because fonts loaded only through NTCIP records are not in the
     * name map.
     */
    @Override
    public DisplayFont getFont(String name){
        DisplayFont f = fonts.get(name);
        if(f!=null) return f;
        
        for(int i=0; i<256; i++){
            if(fontsByNtcipId[i]!=null && fontsByNtcipId[i].name.equals(name)){
                return fontsByNtcipId[i];
            }
        }
        return null;
    }

    /**
     * A font matches only when both its name and its MD5 equal the block's, so a font with the
     * same name and different contents is not returned.
     */
    @Override
    public DisplayFont getFont(FontDescriptionBlock desc){
        DisplayFont f = fonts.get(desc.fontName);
        if( f!= null
            && Arrays.equals(f.md5,desc.md5)
        ) return f;
        
        for(int i=0; i<256; i++){
            if(fontsByNtcipId[i]!=null
               && fontsByNtcipId[i].name.equals(desc.fontName)
               && Arrays.equals(fontsByNtcipId[i].md5,desc.md5))
            {
                return fontsByNtcipId[i];
            }
        }
        return null;
    }

    @Override
    public DisplayFont[] getFonts(){
        // The cache is rebuilt when the map size changes or it was cleared, as loadFonts and
        // addUserFont do. A replacement through put keeps returning the stale array.
        if(fontArray==null || fontArray.length!=fonts.size()){
            fontArray = fonts.values().toArray(DisplayFont.NULL_ARRAY);
            Arrays.sort(fontArray);
        }
        return fontArray;
    }
    
    /**
     * Slashes and backslashes become _or_ and tabs become spaces, then .cfi is appended: "A/B\tC"
     * gives "A_or_B C.cfi".
     */
    public static String translateFontNameToFilename( String filename )
    {
        try 
        { 
            filename = 
                filename.replaceAll( "/", "_or_"  ).replaceAll( "\t"  , " " ).replaceAll( "\\\\", "_or_" ) + ".cfi";
        }
        catch( Exception ex )
        {
            Log.error( LOG_ID, ex );
            filename = filename + ".cfi";
        }

        return filename;
    }
    
    
    /**
     * Counts the lines of fontList.txt, always under that fixed name rather than the configured
     * list. With a baseDir a missing file returns 0; with no baseDir a missing resource makes the
     * reader constructor throw NullPointerException.
     */
    @Deprecated
    public int readAvailableCount(){
        int count = 0;
        BufferedReader in;
        if (baseDir==null){
            ClassLoader loader = getClass().getClassLoader();
            in = new BufferedReader(new InputStreamReader(loader.getResourceAsStream("fontList.txt")));
        } else{
            try{
                in = new BufferedReader(new FileReader(baseDir+"/fontList.txt"));
            }catch(IOException e){
                return 0;
            }
        }
        try{
            while (in.readLine()!=null){
                count++;
            }
        }catch(IOException e){
            return count;
        }finally{
            try{
                in.close();
            }catch(IOException e){}
        }
        return count;
    }

    /**
     * The Map methods below act on the same map that loadFonts fills; put, remove and clear leave
     * fontCount unchanged and do not clear fontArray.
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
    public Set<Entry<String, DisplayFont>> entrySet() {
        return fonts.entrySet();
    }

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
	 * Any key is converted with toString before lookup, so a null key throws NullPointerException.
	 */
	@Override
	public DisplayFont get(Object key) {
		return fonts.get( key.toString() );
	}

	@Override
	public boolean inCurrentFontSet(String fontName) {
		// Checks the loaded fonts, which loadFonts marks as in the current font set.
		return super.inCurrentFontSet( fontName );
	}
}
