/*
 * Persists single values as text files, one file per caller class and key, all inside one
 * directory. Each store converts the value with its wrapper type's toString and writes it. Each
 * retrieve reads the file back and parses it with the matching parse method, returning the
 * caller's default when the file is absent or when reading or parsing fails. Failures are logged
 * rather than thrown, so callers never get an exception from store or retrieve.
 */
package com.seltanex.server;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.LongTermStorage;

import java.io.File;

public class FilesystemBackedLongTermStorage extends LongTermStorage {

	final String directory;
    private static final String LOG_ID = "FilesystemLTS";

	public FilesystemBackedLongTermStorage( String dir ) {
		// Appending the separator lets file names be concatenated directly, so "/data/lts" becomes
		// "/data/lts/".
		this.directory = dir + File.separator;
	}

	@Override
	public boolean retrieve( Class<?> callerClass, String key, boolean defaultValue ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		if ( f.exists() ) {
			try {
				// Boolean.parseBoolean never throws, so any text other than "true" in any letter
				// case, such as "yes", yields false rather than defaultValue.
				return Boolean.parseBoolean( FileUtils.slurp(f) );
			} catch ( Exception | Error ex ) {
                Log.error( LOG_ID, ex );
				return defaultValue;
			}
		}
		return defaultValue;
	}

	@Override
	public int retrieve( Class<?> callerClass, String key, int defaultValue ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		if ( f.exists() ) {
			try {
				// Text that is not a valid int, such as "4.5" or a number beyond the int range,
				// throws and so returns defaultValue.
				return Integer.parseInt( FileUtils.slurp(f) );
			} catch ( Exception | Error ex ) {
                Log.error( LOG_ID, ex );
				return defaultValue;
			}
		}
		return defaultValue;
	}

	@Override
	public long retrieve( Class<?> callerClass, String key, long defaultValue ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		if ( f.exists() ) {
			try {
				return Long.parseLong( FileUtils.slurp(f) );
			} catch ( Exception | Error ex ) {
                Log.error( LOG_ID, ex );
				return defaultValue;
			}
		}
		return defaultValue;
	}

	@Override
	public double retrieve( Class<?> callerClass, String key, double defaultValue ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		if ( f.exists() ) {
			try {
				return Double.parseDouble( FileUtils.slurp(f) );
			} catch ( Exception | Error ex ) {
                Log.error( LOG_ID, ex );
				return defaultValue;
			}
		}
		return defaultValue;
	}

	@Override
	public String retrieve( Class<?> callerClass, String key, String defaultValue ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		if ( f.exists() ) {
			try {
				return FileUtils.slurp(f);
			} catch ( Exception | Error ex ) {
                Log.error( LOG_ID, ex );
				return defaultValue;
			}
		}
		return defaultValue;
	}


	@Override
	public void store( Class<?> callerClass, String key, boolean data ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		try {
			// Replaces any earlier value for this key; a failed write is only logged, and the
			// caller is not told.
			FileUtils.writeFile( f, Boolean.toString(data) );
		} catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
		}
	}

	@Override
	public void store( Class<?> callerClass, String key, int data ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		try {
			FileUtils.writeFile( f, Integer.toString(data) );
		} catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
		}
	}

	@Override
	public void store( Class<?> callerClass, String key, long data ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		try {
			FileUtils.writeFile( f, Long.toString(data) );
		} catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
		}
	}

	@Override
	public void store( Class<?> callerClass, String key, double data ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		try {
			FileUtils.writeFile( f, Double.toString(data) );
		} catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
		}
	}

	@Override
	public void store( Class<?> callerClass, String key, String data ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		try {
			FileUtils.writeFile( f, data );
		} catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
		}
	}

	@Override
	public void clear( Class<?> callerClass, String key ) {
		File f = new File( directory + calculateId( callerClass, key ) );
		// Clearing a key that was never stored does nothing.
		if ( f.exists() ) {
			f.delete();
		}
	}

	private String calculateId( Class<?> callerClass, String key ) {
		// For class com.example.Foo and key "mode", the file name is "com.example.Foo::::mode".
		// getCanonicalName returns null for local and anonymous classes, which gives
		// "null::::mode", a name shared by all such classes.
		return callerClass.getCanonicalName() + "::::" + key;
	}
}
