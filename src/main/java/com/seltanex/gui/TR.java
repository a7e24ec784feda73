/*
 * Translates UI strings through per-language tables held in a static registry. loadTranslations
 * builds one TR per supported language, each reading pairs of strings (an English key, then its
 * translation) from a classpath resource or a fallback file until the end of the stream.
 * setLanguage selects a table, and get(String) maps text through it, returning the input when no
 * language or no entry applies. The registry must be loaded before setLanguage or get(text,
 * language) is called with a non-English name, because both read the map directly. get(File) reads
 * a file as UTF-8, preferring a copy suffixed with the current language name.
 */
package com.seltanex.gui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public class TR {
    
    /**
     * null stands for English, in which case get returns its input unchanged.
     */
    private static TR currentLanguage = null;
    private static String currentLanguageName = null;
    private static HashMap<String, TR> languages;
    private static String[] availableLanguages;
    HashMap<String, String> translationMap = new HashMap<String, String>(650);
    
    public static void setLanguage(String language) {
    	// Handled before the map lookup, so English works even when translations were never
    	// loaded.
    	if (language == null || "english".equals(language)) {
    		currentLanguage = null;
    		currentLanguageName = "english";
    		return;
    	}
    	
        Object l = languages.get(language);
        if (l == null) {
            throw new IllegalArgumentException("Unsupported language \"" + language + "\"");
        } else {
            currentLanguage = (TR) l;
        }
        
        // Reached only after a successful lookup; an unknown name throws and leaves the previous
        // language in place.
        currentLanguageName = language;
    }
    
    public static String get(String text) {
        if (currentLanguage == null)
            return text;
        else
            return currentLanguage.translate(text);
    }

    /**
     * Looks up the named language without touching the current one; names not in the map, English
     * included, return the text as is.
     */
    public static String get(String text, String language) {
        if (languages.containsKey(language)) {
            TR tr = languages.get(language);
            return tr.translate(text);
        }

        return text;
    }
    
    
    /**
     * This function looks for a text file with an appendix that matches the name of
     * the current translation, and returns it if there is one.  Otherwise, it will
     * return the originally specified text file.
     */
    public static String get(File file) throws IOException {
    	
    	File f = file;

    	// If we have a current language, then...
	    if (currentLanguage != null) {

	    	// Look for a translated version of the specified file.
	    	f = new File(f.getPath() + "." + currentLanguageName);
	        // Example: help.txt with German selected tries help.txt.german, and falls back to
	        // help.txt if that copy can't be read.
	        if (!f.canRead()) {
	        	// If we didn't find it, use the untranslated one.
		    	f = file;
	        }
    	}

    	// Read the file into a string (regardless of which file we decided to use).
        char[] buf = new char[4096];
        // The byte length only sizes the initial buffer; the decoded character count can differ.
        StringBuffer sb = new StringBuffer((int)f.length());
        FileInputStream in = new FileInputStream(f);
        try {
            Reader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            r.close();
    	} catch (UnsupportedEncodingException ex) {
     		ex.printStackTrace();
        }
        return sb.toString();
    }
    
    /**
     * A constructor that throws skips the remaining languages and the sorting step, leaving
     * availableLanguages as it was; the map keeps the languages already added.
     */
    public static void loadTranslations() {
        languages = new HashMap<String, TR>();
        try {
            languages.put("spanish",    new TR("spanish"));
            languages.put("french",     new TR("french"));
            languages.put("portuguese", new TR("portuguese"));
            languages.put("german",     new TR("german"));
            languages.put("italian",    new TR("italian"));
            languages.put("dutch",      new TR("dutch"));
            
            // Sorted alphabetically; getAvailableLanguages returns this same array.
            availableLanguages = languages.keySet().toArray(new String[0]);
            Arrays.sort(availableLanguages);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static String[] getAvailableLanguages() {
        return availableLanguages;
    }
    
    public static String getCurrentLanguage() {
    	return currentLanguageName;
    }
    
    public TR(String languageName) throws IOException {
        DataInputStream in;
        BufferedInputStream bf;
        InputStream clin = null;
        
        Class<? extends TR> c = getClass();
        if(c != null) {
            ClassLoader cl = c.getClassLoader();
            if(cl != null) {
                // The classpath resource is tried first; the absolute file path is used when the
                // class loader is absent or finds nothing.
                clin = cl.getResourceAsStream("translations/"+languageName);
            }
        }
        if(clin == null) {
            clin = new FileInputStream("/usr/share/translations/"+languageName);
        }
        
        bf = new BufferedInputStream(clin, 16*1024);
        in = new DataInputStream(bf);

        try {
            String eng;
            String tr;
            // The EOFException thrown once the stream is used up ends the loop; a key left without
            // its translation at the end is dropped.
            for(;;) {
                // readUTF reads a two-byte length followed by modified UTF-8 bytes; a later
                // duplicate key replaces the earlier translation.
                eng = in.readUTF();
                tr = in.readUTF();
                translationMap.put(eng, tr);
            }
        } catch (EOFException e) {
            // This will happen after the last translation pair has been read.
        }
    }

    /**
     * Keys missing from the map return the input unchanged.
     */
    public String translate(String text) {
        Object tr = translationMap.get(text);
        if (tr != null)
            return (String) tr;
        return text;
    }

}
