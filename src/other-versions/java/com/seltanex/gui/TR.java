/*
 * Translates user-interface strings through per-language tables. loadTranslations must run first:
 * it builds one TR per supported language, each reading its table from a classpath resource or,
 * failing that, a system file, and records the sorted language names. setLanguage then picks the
 * active table, and get returns the translation, or the original English text when no language or
 * no entry applies. get(File) extends this to whole files by preferring a sibling file whose name
 * ends in the language name.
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

public class TR
{
	/**
	 * Null means English, in which case get returns its input unchanged.
	 */
	private static TR currentLanguage = null;
	private static String currentLanguageName = null;
	
	private static HashMap<String, TR> languages;
	private static String[] availableLanguages;
	
	public static void setLanguage(String language)
	{
		// Null and "english" both select untranslated output; any other name must be a key loaded
		// by loadTranslations, or an IllegalArgumentException is thrown.
		if(language == null || "english".equals(language))
		{
			currentLanguage = null;
			currentLanguageName = "english";
		}
		else
		{
			Object l = languages.get(language);
			
			if(l == null)
			{
				throw new IllegalArgumentException("Unsupported language \""+language+"\"");
			}
			else
			{
				currentLanguage = (TR)l;
				currentLanguageName = language;
			}
		}
	}
	
	public static String get(String text)
	{
		if(currentLanguage == null)
			return text;
		else
			return currentLanguage.translate(text);
	}
	
	/**
	 * Unlike setLanguage, an unknown language here does not throw; the input text comes back as
	 * is.
	 */
	public static String get(String text,String language)
	{		
		if(languages.containsKey(language))
		{
			TR tr = (TR)languages.get(language);
			return tr.translate(text);
		}
		else
			return text;
	}
	
	public static String get(File file) throws IOException
	{
		File f = file;
		
		if(currentLanguage != null)
		{
			// See if a translation file exists, if not default to the original
			f = new File(f.getPath()+"."+currentLanguageName);
			
			if(!f.canRead())
				f = file;			
		}
		
        char[] buf = new char[4096];
		
		// The file's byte length only sizes the buffer; the content is decoded as UTF-8.
		StringBuffer sb = new StringBuffer((int)f.length());
        
        FileInputStream in = new FileInputStream(f);
        try
        {
            Reader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            
            int n;
        
            while((n=r.read(buf)) > 0)
            {
                sb.append(buf,0,n);
            }
            
            r.close();
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }
		
		return sb.toString();
	}
	
	public static void loadTranslations()
	{
		languages = new HashMap<String, TR>();
			
		try
		{
			languages.put("spanish", new TR("spanish"));
			languages.put("french", new TR("french"));
			languages.put("portuguese", new TR("portuguese"));
			languages.put("german", new TR("german"));
			languages.put("italian", new TR("italian"));
			languages.put("dutch", new TR("dutch"));
		
			// Sorted alphabetically for callers that list the choices.
			availableLanguages = (String[])languages.keySet().toArray(new String[0]);
			
			Arrays.sort(availableLanguages);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static String[] getAvailableLanguages()
	{
		return availableLanguages;
	}
	
	public static String getCurrentLanguage()
	{
		return currentLanguageName;
	}
	
	/**
	 * Maps English text to its translation; keys not present fall through to the English text in
	 * translate.
	 */
	HashMap<String, String> translationMap = new HashMap<String, String>(650);
	
	public TR(String languageName) throws IOException
	{
		InputStream in;
		InputStream clin = null;
		Class<? extends TR> c = getClass();
		
		if(c != null)
		{		
    		ClassLoader cl = c.getClassLoader();
    				
    		if(cl != null)
    		{
    			// The classpath resource takes precedence; the filesystem path is opened only when
    			// the resource is missing.
    			clin = cl.getResourceAsStream("translations/"+languageName);
    		}
		}
		
		if(clin != null)
			in = clin;
		else
			in = new FileInputStream("/usr/share/translations/"+languageName);
		
		
		BufferedInputStream bf = new BufferedInputStream(in,16384);
		DataInputStream din = new DataInputStream(bf);
		
		String eng, tr;
		
		try
		{
			// Pairs of English text and its translation until the end of the stream
			while(true)
			{
				eng = din.readUTF();
				tr  = din.readUTF();
	
				translationMap.put(eng, tr);
			}
		}
		catch(EOFException e)
		{
		    
		}
	}
	
	public String translate(String s)
	{
		Object tr = translationMap.get(s);
		
		if(tr != null)
			return (String)tr;
		return s;
	}
}
