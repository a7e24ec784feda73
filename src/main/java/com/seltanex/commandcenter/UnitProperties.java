/*
 * Keeps string key/value settings in one binary file: the constructor loads the whole file into a
 * map, and each put rewrites the entire file at once. Typed getters read the stored strings and
 * return the caller's default when the key is missing or the value is unusable. A missing file
 * simply yields an empty map.
 */
package com.seltanex.commandcenter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class UnitProperties {
	final File storeFile;
	
	final HashMap<String, String> map;
	
	public UnitProperties(File store) throws IOException {
		this.storeFile = store;
		HashMap<String, String> m = null;
		try {
			// File layout is an int count followed by that many pairs of modified-UTF strings,
			// matching what store writes; a missing file is tolerated, but other read errors
			// propagate as IOException.
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(storeFile), 4096));
			int count = in.readInt();
			m = new HashMap<String, String>(count);
			for(int i = 0; i < count; i ++) {
				String key = in.readUTF();
				String value = in.readUTF();
				m.put(key, value);
			}
			in.close();
		} catch (FileNotFoundException e) {
			/* no file - no data */
		} finally {
			if(m == null)
				map = new HashMap<String, String>();
			else
				map = m;
		}
	}
	
	public void store() throws IOException {
		File parent = storeFile.getParentFile();
		// Creates the missing parent directory before the output file is opened.
		if(!parent.exists())
			parent.mkdir();
		
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(storeFile), 4096));
		try {
			Set<String> keys = map.keySet();
			out.writeInt(keys.size());
			for(String key : keys) {
				out.writeUTF(key);
				out.writeUTF(map.get(key));
			}
		}
		finally {
			out.close();
		}
	}

	public boolean get(String key, boolean def) {
		if(map.containsKey(key)) {
			// Only the exact string "true" reads as true; any other stored value, such as "TRUE"
			// or "1", reads as false.
			return "true".equals(map.get(key));
		}
		else {
			return def;
		}
	}

	public int get(String key, int def) {
		try {
			if(map.containsKey(key)) {
				// A stored value that is not a decimal integer returns the default rather than
				// throwing.
				return Integer.parseInt(map.get(key));
			}
			else {
				return def;
			}
		}
		catch(NumberFormatException ex) {
			return def;
		}
	}

	public String get(String key, String def) {
		if(map.containsKey(key)) {
			return map.get(key);
		}
		else {
			return def;
		}
	}

	public int increment(String key) throws IOException {
		// A missing or unparsable value counts as 0, so the first call stores and returns 1.
		int value = get(key, 0) + 1;
		put(key, value);
		return value;
	}

	public void put(String key, int value) throws IOException {
		map.put(key, Integer.toString(value));
		store();
	}
	
	public void put(String key, boolean value) throws IOException {
		map.put(key, value ? "true" : "false");
		store();
	}
	
	public void put(String key, String value) throws IOException {
		map.put(key, value);
		store();
	}
	
	/**
	 * Replaces both slash kinds with '_' and splits ".." into ". ."; "a/../b" becomes "a_. ._b".
	 */
	public static String translateNameToPath(String unitID) throws IOException {
		return unitID
			.replace('/', '_')
			.replace('\\', '_')
			.replaceAll("\\.\\.", ". .");
	}
}
