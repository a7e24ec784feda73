/*
 * Static helpers with no shared mutable state: growing arrays, sleeping, hex dumps of byte arrays
 * and parsing them back, reporting code locations and benchmark steps from stack traces, ordering
 * version strings, packing numbers into byte arrays by endianness, joining values, hand-rolled
 * number parsing, simple statistics over arrays, a rectangle text format, hex-pair decoding, and
 * deflate compression. The only static fields are two compiled regex patterns and a bit-count
 * table, and none of them is written after class initialisation. Several methods are meant to be
 * used in pairs: arrayToString with stringToArray, the storeX methods with parseX,
 * formatRectangles with parseRectangles, and compress with decompress. testMethods, which main
 * runs, checks some of these pairs and the version ordering.
 */
package com.seltanex.util;

import com.seltanex.render.DisplayFontCharacter;

import java.awt.Rectangle;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** Random static utility methods. */

public final class Utilities {
	/** Ensure that the array you have will hold at least size ints. Make a new one if not, and return that, otherwise return the array back. */
	public static final int[] ensureSize(int[] array, int size) {
		// A negative size is rejected before the length check, because any array length is at
		// least a negative number.
		if (size < 0) {
			throw new IllegalArgumentException("size must be >=0 (size == " + size + ")");
		}
		// The input array itself is returned when it is already long enough, so callers must
		// always use the returned reference. Example: with length 4 and size 3 the same array
		// comes back; with size 6 a new array comes back with the four old values and two zeros.
		if (array.length >= size) {
			return array;
		}
		int[] n = new int[size];
		for (int i = 0, len = array.length; i < len; i++) {
			n[i] = array[i];
		}
		return n;
	}

	/**
	 * Uses the same growth rule for boolean arrays, and new slots start as false. A negative size
	 * returns the input unchanged, because any length is at least that value.
	 */
	public static final boolean[] ensureSize(boolean[] array, int size) {
		if (array.length >= size) {
			return array;
		}
		boolean[] n = new boolean[size];
		for (int i = 0, len = array.length; i < len; i++) {
			n[i] = array[i];
		}
		return n;
	}

	/**
	 * Grows an Object array while keeping its runtime component type, so a String[] input gives a
	 * String[] result.
	 */
	public static final Object[] ensureSize(Object[] array, int size) {
		if (array.length >= size) {
			return array;
		}
		// Array.newInstance is used instead of new Object[size] so the result can be cast back to
		// the caller's own array type.
		Object n = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
		for (int i = 0, len = array.length; i < len; i++) {
			java.lang.reflect.Array.set(n, i, array[i]);
		}
		return (Object[])n;
	}

	/** Sleeps until the given absolute time in milliseconds is reached. */

	public static final void sleepUntil(long sleepUntil) {
		long currentTime = System.currentTimeMillis();
		// A target time that is now or already past gives sleepTime <= 0, and the method returns
		// without sleeping.
		long sleepTime = sleepUntil - currentTime;
		// Thread.sleep can wake early, so the remaining time is worked out again after each wake,
		// and the loop runs until the target time is reached.
		while (sleepTime > 0) {
			long sleepStart = System.currentTimeMillis();
			try {
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException ex) {
				// After an interrupt, the remaining time is recalculated below like any other
				// wake, so the loop keeps waiting until the target time.
				sleepTime = 0;
			}
			currentTime = System.currentTimeMillis();
			// If the clock now reads earlier than when this sleep began, the wall clock has moved
			// backwards, and the loop stops instead of waiting for a recalculated time.
			if (currentTime >= sleepStart) {
				sleepTime = sleepUntil - currentTime;
			} else {
				sleepTime = 0;
			}
		}
	}

	/**
	 * Any exception or error from Thread.sleep is printed and discarded, including an interrupt or
	 * the IllegalArgumentException for a negative delay. Callers never see an exception; the long
	 * overload behaves the same way.
	 */
	public static final void sleep(int delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception | Error ex) {
			ex.printStackTrace();
		}
	}

	public static final void sleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception | Error ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints bytes as two-digit lowercase hex, separated by spaces and wrapped in brackets, with
	 * no newline. Example: {1, -1} prints "[01 ff]". Masking with 0xff turns a negative byte into
	 * 0..255, so -1 prints as ff.
	 */
	public static void printArray(byte a[]) {
		System.out.print("[");
		for(int i=0; i<a.length; i++) {
			// Integer.toHexString writes no leading zero, so values below 0x10 get one here; 0x0a
			// prints as "0a".
			if ((a[i] & 0xff) < 0x10) { System.out.print("0"); }
			System.out.print(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { System.out.print(" "); }
		}
		System.out.print("]");
	}
	
	/**
	 * The loop stops at the end of the array even when offset+length goes past it.
	 */
	public static void printArray(byte a[], int offset, int length) {
		System.out.print("[");
		for(int i=offset; i<Math.min(offset+length,a.length); i++) {
			if ((a[i] & 0xff) < 0x10) { System.out.print("0"); }
			System.out.print(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { System.out.print(" "); }
		}
		System.out.print("]");
	}

	/**
	 * Returns the same bracketed hex text as printArray, or "null" for a null array. This is the
	 * format that stringToArray reads back.
	 */
	public static String arrayToString(byte a[]) {
		if(a == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder();
		b.append("[");
		for(int i=0; i<a.length; i++) {
			if ((a[i] & 0xff) < 0x10) { b.append("0"); }
			b.append(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { b.append(" "); }
		}
		b.append("]");
		return b.toString();
	}
	
	/**
	 * The range is cut off at the end of the array, as in the printing version.
	 */
	public static String arrayToString(byte a[], int offset, int length) {
		if(a == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder();
		b.append("[");
		for(int i=offset; i<Math.min(offset+length,a.length); i++) {
			if ((a[i] & 0xff) < 0x10) { b.append("0"); }
			b.append(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { b.append(" "); }
		}
		b.append("]");
		return b.toString();
	}

	/**
	 * Parses the arrayToString format. Each byte takes two hex digits plus one separator, so n
	 * bytes with brackets take 3n+1 characters, which gives byte_count = (len-4)/3+1. Example:
	 * "[01 ff]" has length 7, so (7-4)/3+1 = 2, and the bytes are read at positions 1 and 4. A
	 * string of length 2 or less, such as "[]", gives an empty array. A string of length 4 holds
	 * exactly one byte.
	 */
	public static byte[] stringToArray(String s){
		int string_len=s.length();
		if(string_len<=2){ return new byte[0]; }
		if(string_len==4){ return new byte[]{ (byte)Integer.parseInt(s.substring(1,3), 16) }; }
		int byte_count=(string_len-4)/3+1;
		byte[] array=new byte[byte_count];
		int pos=s.startsWith("[")?1:0;
		for(int i=0; i<byte_count; i++){
			// Parsing in radix 16 and then casting to byte makes "ff" (255) wrap to -1, which
			// matches the masking done when the text was written.
			array[i]=(byte)Integer.parseInt(s.substring(pos, pos+2),16);
			pos+=3;
		}
		return array;
	}

	/**
	 * Opens fname in append mode and creates it if it is missing. Each call adds one bracketed hex
	 * line for the range, ended by a newline.
	 */
	public static void storeArray(String fname, byte a[], int offset, int length) throws IOException {
		FileWriter file = new FileWriter(fname,true);
		file.write("[");
		for(int i=offset; i<Math.min(offset+length,a.length); i++) {
			if ((a[i] & 0xff) < 0x10) { file.write("0"); }
			file.write(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { file.write(" "); }
		}
		file.write("]\n");
		file.flush();
		file.close();
	}

	/**
	 * Only the low byte of each int is printed in hex; 0x1234 prints as "34". printIntArray prints
	 * full decimal values instead.
	 */
	public static void printArray(int a[]) {
		System.out.print("[");
		for(int i=0; i<a.length; i++) {
			if ((a[i] & 0xff) < 0x10) { System.out.print("0"); }
			System.out.print(Integer.toHexString(a[i] & 0xff));
			if (i < (a.length-1)) { System.out.print(" "); }
		}
		System.out.print("]");
	}

	public static void printIntArray(int a[]) {
		System.out.print("[");
		for(int i=0; i<a.length; i++) {
			System.out.print(Integer.toString(a[i]));
			if (i < (a.length-1)) { System.out.print(" "); }
		}
		System.out.print("]");
	}
	
	/**
	 * The differences are divided by 1000 and labelled μs, so the timestamps are expected in
	 * nanoseconds. Each line is the gap between neighbouring entries, and the total is last minus
	 * first. Example: {0, 2000000, 5000000} gives [1]: 2,000μs, [2]: 3,000μs, total 5,000μs. An
	 * empty array throws when times[-1] is read.
	 */
	public static String formatBenchmarkTimings(long[] times) {
		StringBuilder sb = new StringBuilder();
		// getCallerCodeLocation skips its own frame and this one, so the text names the method
		// that called formatBenchmarkTimings.
		sb.append(getCallerCodeLocation()).append(" benchmark timings:\n");
		for(int i = 1; i < times.length; ++i) {
			sb.append(String.format("      [%d]: %,dμs\n", i, (times[i] - times[i - 1]) / 1000));
		}
		sb.append(String.format("    total: %,dμs\n", (times[times.length - 1] - times[0]) / 1000));
		return sb.toString();
	}

	public static void printBenchmarkTimings(long[] times) {
		// Prints the caller of printBenchmarkTimings on a line of its own, before the timings.
		printCallerCodeLocation("");
		System.out.println("benchmark timings:");
		for(int i = 1; i < times.length; ++i) {
			System.out.printf("      [%d]: %,dμs\n", i, (times[i] - times[i - 1]) / 1000);
		}
		System.out.printf("    total: %,dμs\n", (times[times.length - 1] - times[0]) / 1000);
	}

	
	/**
	 * trace[0] is this method, so trace[1] is the code that called it. The message follows " => "
	 * unless it is empty. The length check covers virtual machines that leave out stack frames.
	 */
	public static void printCodeLocation(String msg){
		Exception ex=new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace=ex.getStackTrace();
		if(trace.length>1){
			System.out.println(trace[1].getClassName()+"."+trace[1].getMethodName()+
								" at "+trace[1].getFileName()+":"+trace[1].getLineNumber()+
								("".equals(msg)?"":" => ")+msg);
		} else {
			System.out.println("Weird, the stack trace only has "+trace.length+" elements.");
		}
	}

	
	/**
	 * Goes one frame further than printCodeLocation: trace[2] is the method that called the method
	 * calling this one.
	 */
	public static void printCallerCodeLocation(){
		Exception ex=new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace=ex.getStackTrace();
		if(trace.length>2){
			System.out.println(trace[2].getClassName()+"."+trace[2].getMethodName()+
								" at "+trace[2].getFileName()+":"+trace[2].getLineNumber());
		} else {
			System.out.println("Weird, the stack trace only has "+trace.length+" elements.");
		}
	}

	/**
	 * Picks the same frame as printCallerCodeLocation but returns the text instead of printing it,
	 * for use inside other formatters.
	 */
	public static String getCallerCodeLocation() {
		Exception ex=new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace=ex.getStackTrace();
		if(trace.length>2){
			return trace[2].getClassName()+"."+trace[2].getMethodName()+
								" at "+trace[2].getFileName()+":"+trace[2].getLineNumber();
		} else {
			return "Weird, the stack trace only has "+trace.length+" elements.";
		}
	}

	public static void printCallerCodeLocation(String prefix){
		Exception ex=new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace=ex.getStackTrace();
		if(trace.length>2){
			System.out.println(prefix+trace[2].getClassName()+"."+trace[2].getMethodName()+
								" at "+trace[2].getFileName()+":"+trace[2].getLineNumber());
		} else {
			System.out.println("Weird, the stack trace only has "+trace.length+" elements.");
		}
	}
	
	/**
	 * Writes each entry as "key:value", joined by ", ", in the HashMap's iteration order, which is
	 * not specified. An empty map gives "". Each value is fetched again with get(key).
	 */
	public static String stringifyHashMap(HashMap<?, ?> h) {
		StringBuffer b = new StringBuffer();
		Iterator<?> i = h.keySet().iterator();
		Object key;
		while(i.hasNext()) {
			key = i.next();
			b.append(key);
			b.append(":");
			b.append(h.get(key));
			if(i.hasNext()) b.append(", ");
		}
		return b.toString();
	}
	
	/**
	 * Prints gaps between neighbouring timestamps, numbered from 0 and labelled ms, with no unit
	 * conversion. The line is prefixed by trace[1], the method that called printBenchmarkData.
	 */
	public static void printBenchmarkData(long[] data) {
		StringBuffer bf = new StringBuffer();
		for (int i=1; i<data.length; i++) {
			bf.append(i-1); bf.append(": "); bf.append(data[i]-data[i-1]); bf.append("ms ");
		}
		Exception ex=new Exception("printLocation()");
		ex.fillInStackTrace();
		StackTraceElement[] trace=ex.getStackTrace();
		if(trace.length>1){
			System.out.println(trace[1].getClassName()+"."+trace[1].getMethodName()+": "+bf);
		} else {
			System.out.println("benchmarks: "+bf);
		}
	}

	/** Parse a version String into a set of int[]. The format for the String is [package-][version-][-suffix]
	 *  where package is a name for the product part, usually alphabetic, version a numeric part seperated by a '.', 
	 *  and suffix -inhouse# or -c# or other non numeric values. The version parts are output as numeric elements of the int[]. 
 	 */
	
	public static int[] parseVersion(String version) throws NumberFormatException {
		// The rewrites run in order. A leading non-numeric product prefix and its dash are
		// removed. "-inhouse" and "-c" become a -1 element, and this must happen before the
		// general "-\D+" rule, or they would become a plain separator. Any remaining letters and
		// dashes after digits become dots. Example: "app-3.0.5-inhouse3" becomes "3.0.5.-1.3",
		// which gives [3,0,5,-1,3], and "app-3.0.4-dev-1992-1484" becomes [3,0,4,1992,1484].
		String processed = version.replaceFirst("^\\D+-","").replaceAll("-inhouse",".-1.").replaceAll("-c",".-1.").replaceAll("-\\D+",".").replaceAll("[a-zA-Z]+",".").replaceAll("(?<=\\d)-",".");
		String[] v = processed.split("\\.");
		int[] ret = new int[v.length];
		for(int i=0; i<v.length; i++) {
			// Empty parts, such as those between two dots, count as 0. Any other part that is not
			// numeric throws NumberFormatException.
			if(v[i].length() > 0) {
				ret[i] = Integer.parseInt(v[i]);
			} else {
				ret[i] = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Returns true when a is the same version as b or newer. Example: "3.0.5" against
	 * "3.0.5-inhouse3" is true, because b's extra -1 element marks a build that comes before the
	 * release.
	 */
	public static boolean compareVersions(String a, String b) {
		return compareVersions(parseVersion(a), parseVersion(b));
	}
	
	/**
	 * Elements are compared left to right, and the first difference decides. After that, a
	 * positive extra element in the longer array makes it newer, a negative one (the -1 marker)
	 * makes it older, and zeros are skipped.
	 */
	public static boolean compareVersions(int[] a, int[] b) {
		int count = Math.min(a.length, b.length);
		
		for(int i=0; i<count; i++) {
			if(a[i] > b[i]) return true;
			if(a[i] < b[i]) return false;
		}
		
		if(a.length > b.length) {
			for(int i=b.length; i<a.length; i++) {
				if(a[i] > 0) return true;
				if(a[i] < 0) return false;
			}
		}
		if(b.length > a.length) {
			for(int i=a.length; i<b.length; i++) {
				if(b[i] > 0) return false;
				if(b[i] < 0) return true;
			}
		}
		// This is reached only when every compared and extra element matched or was zero. Example:
		// [0,44] against [0,44,0] returns true.
		if(a.length >= b.length
				|| (a.length + 1 == b.length && b[a.length] == 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both patterns are anchored with $, so the suffix must end the string with digits, as in
	 * "-inhouse3" or "-c2".
	 */
	private static final java.util.regex.Pattern inhouseSuffix =
			java.util.regex.Pattern.compile("-inhouse\\d+$");
	private static final java.util.regex.Pattern prereleaseSuffix =
			java.util.regex.Pattern.compile("-c\\d+$");

	/**
	 * A version counts as production when neither suffix ends it. "1.2.3" qualifies; "1.2.3-c2"
	 * does not.
	 */
	public static boolean isProductionVersion(String version) {
		return !inhouseSuffix.matcher(version).find()
			&& !prereleaseSuffix.matcher(version).find();

	}

	/**
	 * Each char is compared numerically with a signed byte, so a match needs character codes 0 to
	 * 127. The length check comes first, so exactly len bytes are read from offset.
	 */
	public static boolean isStringEqual(String a, byte[] b, int offset, int len) {
		if(a.length() != len) return false;
		for(int i=0; i<len; i++) {
			if(a.charAt(i) != b[offset+i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Big-endian reads offset..offset+7 with the most significant byte first. Little-endian walks
	 * the same eight bytes from the top down, so offset+7 becomes the most significant. Masking
	 * with 0xff stops sign extension from overwriting the bits already collected.
	 */
	public static final long parseLong(byte[] buffer, int offset, boolean bigEndian) {
		long result = 0;
		if(bigEndian) {
			int stop = offset + 8;
			for(int i=offset; i<stop; i++) {
				result = (result << 8) | (buffer[i] & 0xff);
			}
		} else {
			for(int i=offset+7; i>=offset; i--) {
				result = (result << 8) | (buffer[i] & 0xff);
			}
		}
		return result;
	}

	
	/**
	 * Writes the reverse of parseLong. For big-endian, the low byte goes to offset+7 and the loop
	 * walks backwards. Each cast keeps only the low 8 bits, so an arithmetic shift is fine.
	 */
	public static final void storeLong(byte[] buffer, int offset, boolean bigEndian, long value) {
		if(bigEndian) {
			for(int i=offset+7; i>=offset; i--) {
				buffer[i] = (byte)value;
				value = value >> 8;
			}
		} else {
			int stop = offset + 8;
			for(int i=offset; i<stop; i++) {
				buffer[i] = (byte)value;
				value = value >> 8;
			}
		}
	}
	
	/**
	 * Uses the same scheme as parseLong with four bytes: offset..offset+3.
	 */
	public static final int parseInt(byte[] buffer, int offset, boolean bigEndian) {
		int result = 0;
		if(bigEndian) {
			int stop = offset + 4;
			for(int i=offset; i<stop; i++) {
				result = (result << 8) | (buffer[i] & 0xff);
			}
		} else {
			for(int i=offset+3; i>=offset; i--) {
				result = (result << 8) | (buffer[i] & 0xff);
			}
		}
		return result;
	}

	
	/**
	 * Reverses parseInt with the same byte order.
	 */
	public static final void storeInt(byte[] buffer, int offset, boolean bigEndian, int value) {
		if(bigEndian) {
			for(int i=offset+3; i>=offset; i--) {
				buffer[i] = (byte)value;
				value = value >> 8;
			}
		} else {
			int stop = offset + 4;
			for(int i=offset; i<stop; i++) {
				buffer[i] = (byte)value;
				value = value >> 8;
			}
		}
	}
	
	/**
	 * Only the low 16 bits of value are stored. Example: 0x1234 is written as 12 34 for big-endian
	 * and 34 12 for little-endian.
	 */
	public static final void storeShort(byte[] buffer, int offset, boolean bigEndian, int value) {
		if(bigEndian) {
			buffer[offset] = (byte)(value >> 8);
			buffer[offset+1] = (byte)value;
		} else {
			buffer[offset] = (byte)value;
			buffer[offset+1] = (byte)(value >> 8);
		}
	}

	/**
	 * The cast to short makes bytes ff ff read as -1.
	 */
	public static final short parseShort(byte[] buffer, int offset, boolean bigEndian) {
		if(bigEndian) {
			return (short)((((int)buffer[offset] & 0xff) << 8) | ((int)buffer[offset+1] & 0xff));
		} else {
			return (short)(((buffer[offset+1] & 0xff) << 8) | (buffer[offset] & 0xff));
		}
	}
	
	/**
	 * Reads an unsigned two-byte big-endian length (0..65535), then decodes that many following
	 * bytes as UTF-8.
	 */
	public static final String parseUTF(byte[] buffer, int offset) {
		int len = ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
		return new String(buffer, offset + 2, len, StandardCharsets.UTF_8);
	}
	
	/**
	 * Writes one tab-indented "Class.method (File:line)" line per frame, each ending in a newline.
	 */
	public static final String formatStackTrace(StackTraceElement[] trace) {
		StringBuilder builder = new StringBuilder();
		for(StackTraceElement el : trace) {
			builder.append("\t");
			builder.append(el.getClassName());
			builder.append(".");
			builder.append(el.getMethodName());
			builder.append(" (");
			builder.append(el.getFileName());
			builder.append(":");
			builder.append(el.getLineNumber());
			builder.append(")");
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Writes no delimiter before the first member or after the last. StringBuilder appends a null
	 * member as "null". An empty array gives "".
	 */
	public static final String join(String delim, String[] members) {
		if(members.length == 0) return "";
		StringBuilder s = new StringBuilder();
		s.append(members[0]);
		for(int i=1; i<members.length; i++) {
			s.append(delim);
			s.append(members[i]);
		}
		return s.toString();
	}

	/** Join a set of strings like String.join in java 8 */
	public static final String join(String delim, Object ... members) {
		if(members.length == 0) return "";
		StringBuilder s = new StringBuilder();
		s.append(members[0]);
		for(int i=1; i<members.length; i++) {
			s.append(delim);
			s.append(members[i]);
		}
		return s.toString();
	}

	/** Join a list of strings like String.join in java 8 */
	public static final String join(String delim, List<String> list) {
		// Unlike the array overloads, a null list is treated as empty.
		if((list == null) || list.isEmpty()) return "";
		StringBuilder s = new StringBuilder();
		s.append(list.get(0));
		for(int i=1, size=list.size(); i<size; i++) {
			s.append(delim);
			s.append(list.get(i));
		}
		return s.toString();
	}

	public static final String join(String delim, int[] members) {
		if(members.length == 0) return "";
		StringBuilder s = new StringBuilder();
		s.append(members[0]);
		for(int i=1; i<members.length; i++) {
			s.append(delim);
			s.append(members[i]);
		}
		return s.toString();
	}

	public static final String join(String delim, boolean[] members) {
		if(members.length == 0) return "";
		StringBuilder s = new StringBuilder();
		s.append(members[0]);
		for(int i=1; i<members.length; i++) {
			s.append(delim);
			s.append(members[i]);
		}
		return s.toString();
	}

	/**
	 * Each value is appended with StringBuilder's double formatting, so 1 appears as "1.0".
	 */
	public static final String join(String delim, double[] members) {
		if(members.length == 0) return "";
		StringBuilder s = new StringBuilder();
		s.append(members[0]);
		for(int i=1; i<members.length; i++) {
			s.append(delim);
			s.append(members[i]);
		}
		return s.toString();
	}

	/**
	 * Uses Euclid's method: (a,b) becomes (b, a mod b) until b is 0. Example: gcd(12,18) goes
	 * (12,18)→(18,12)→(12,6)→(6,0), giving 6. Java's % keeps the sign of the dividend, so negative
	 * inputs can give a negative result, and gcd(0,0) is 0.
	 */
	public final static int gcd(int a, int b) {
		int gcd = 0;
		int r;
		while(true) {
			if(b == 0) {
				gcd = a;
				break;
			}
			r = a % b;
			a = b;
			b = r;
		}
		return gcd;
	}

	/**
	 * Dividing before multiplying keeps the intermediate value smaller: lcm(4,6) = 4*(6/2) = 12.
	 * The early returns skip gcd for zero, one, and equal inputs.
	 */
	public final static int lcm(int a, int b) {
		if(a == 0 || b == 0) return 0;
		if(a == 1) return b;
		if(b == 1) return a;
		if(a == b) return a;
		return a * (b / gcd(a, b));
	}
	


	/** Take a standard URL and extract the filename from that URL */

	public final static String extractFilenameFromURL(String path){
		// Returns the text after the last '/'. With no slash the whole string comes back, and a
		// trailing slash gives "". Example: "a/b/c.txt" gives "c.txt". Query or fragment parts are
		// kept.
		int pos = path.lastIndexOf('/');
		if(pos==-1){ return path; }
		if(pos==path.length()-1){ return ""; }
		return path.substring(pos+1);
	}


	/**
	 * Calculate the MD5 hash of a string
	 *
	 * @param source the string to be hashed
	 * @return the MD5 hash in hexadecimal encoding
	 * @throws NoSuchAlgorithmException         if MD5 hashing is not available
	 * @throws UnsupportedEncodingException     if UTF-8 encoding is not supported
	 **/
	public static final String getMD5(String source) 
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Each digest byte becomes two lowercase hex digits, zero-padded as in arrayToString,
		// which gives 32 characters.
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(source.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			if ((b & 0xff) < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toString(b & 0xff, 16));
		}
		return sb.toString();
	}

	/** Traditional selection sort is a slow way to sort values.
	 *  TODO: replace this code with something nicer
	 */
	public final static void selectionSort(int[] data) {
		// Sorts ascending in place in O(n²) time. The strict < picks the first of several equal
		// minimums, and a swap happens only when a smaller element was found later in the array.
		for(int i=0, stop=data.length; i<stop; i++) {
			int index_of_min = i;
			int min = data[i];
			for(int j=i+1; j<stop; j++) {
				if(data[j] < min) {
					index_of_min = j;
					min = data[j];
				}
			}
			if(index_of_min != i) {
				int tmp = data[i];
				data[i] = data[index_of_min];
				data[index_of_min] = tmp;
			}
		}
	}

	/** Traditional selection sort is a slow way to sort values.
	 *  TODO: replace this code with something nicer
	 */
	public final static void selSort(int[] data) {
		// Uses the same selection sort but tracks only the index of the minimum.
		for(int i=0; i<data.length; i++) {
			int m=i;
			for(int j=i+1; j<data.length; j++) 	if(data[j]<data[m]) m=j;
			if (m!=i) { int tmp=data[i]; data[i]=data[m]; data[m]=tmp; }
		}
	}

	/**
	 * Throws a RuntimeException at the first check that fails. The round-trip cases are an empty
	 * array, a single byte, a zero-filled array, and bytes cycling through 0..255.
	 */
	public static final void testMethods() {
		byte[] t = new byte[0];
		if(!Arrays.equals(t, stringToArray(arrayToString(t)))) throw new RuntimeException("string <-> array conversion failed on an empty array");
		t = new byte[1];
		if(!Arrays.equals(t, stringToArray(arrayToString(t)))) throw new RuntimeException("string <-> array conversion failed on an single entry array");
		t = new byte[256];
		if(!Arrays.equals(t, stringToArray(arrayToString(t)))) throw new RuntimeException("string <-> array conversion failed on a zeroed array");
		for(int i=0; i<t.length; i++) 
			t[i]=(byte)i;
		if(!Arrays.equals(t, stringToArray(arrayToString(t)))) throw new RuntimeException("string <-> array conversion failed on an 0-255 array");
		t = new byte[1024];
		for(int i=0; i<t.length; i++) 
			t[i]=(byte)i;
		if(!Arrays.equals(t, stringToArray(arrayToString(t)))) throw new RuntimeException("string <-> array conversion failed on a repeated 0-255 array");
		
		
		// These cases fix the ordering rules: a trailing zero does not change the order, and an
		// in-house build is older than the plain release.
		if(!compareVersions("0.44.0", "0.44.0")) throw new RuntimeException("Version comparison failed for 0.44.0 and 0.44.0");
		if(!compareVersions("0.44", "0.44.0")) throw new RuntimeException("Version comparison failed for 0.44 and 0.44.0");
		if(!compareVersions("0.44.0", "0.44")) throw new RuntimeException("Version comparison failed for 0.44 and 0.44.0");
		if(!compareVersions("0.44.0", "0.43.0")) throw new RuntimeException("Version comparison failed for 0.44.0 and 0.43.0");
		if(compareVersions("0.43.0", "0.44.0")) throw new RuntimeException("Version comparison failed for 0.43.0 and 0.44.0");
		if(compareVersions("0.45.0", "0.46.0")) throw new RuntimeException("Version comparison failed for 0.45.0 and 0.46.0");

		if(!compareVersions("TRAFIX-3.0.5", "TRAFIX-3.0.5-inhouse3")) throw new RuntimeException("Version comparison failed for TRAFIX-3.0.5 TRAFIX-3.0.5-inhouse3");
		if(compareVersions("TRAFIX-3.0.5-inhouse3", "TRAFIX-3.0.5")) throw new RuntimeException("Version comparison failed for TRAFIX-3.0.5-inhouse3 and TRAFIX-3.0.5");
		if(!compareVersions("TRAFIX-3.0.5-inhouse3", "TRAFIX-3.0.4-dev-1992-1484")) throw new RuntimeException("Version comparison failed for TRAFIX-3.0.5-inhouse3 and TRAFIX-3.0.4-dev-1992-1484");
		if(!compareVersions("TRAFIX-3.0.5", "TRAFIX-3.0.5-inhouse-dev-0112-1646")) throw new RuntimeException("Version comparison failed for TRAFIX-3.0.5 and TRAFIX-3.0.5-inhouse-dev-0112-1646");

		// Checks getMD5 against a known digest and wraps its checked exceptions so testMethods
		// throws only unchecked ones.
		try {
			String md5 = getMD5("foo");
			if (!"acbd18db4cc2f85cedef654fccc4a4d8".equals(md5)) {
				throw new RuntimeException("MD5 for \"foo\" was " + md5
					+ ", not acbd18db4cc2f85cedef654fccc4a4d8");
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}

		// The hand-written parsers are compared with exact == against literals or the library
		// parsers, so any change to the digit arithmetic must keep these results identical.
		if(parseDouble("40", 0, 2) != 40.0) throw new RuntimeException("Failed to parse 40 as a double (" + parseDouble("40", 0, 2) + ")");
		if(parseDouble("40.0", 0, 2) != 40.0) throw new RuntimeException("Failed to parse 40.0 as a double");
		if(parseDouble("40.03", 0, 5) != Double.parseDouble("40.03")) throw new RuntimeException("Failed to parse 40.03 as a double (" + parseDouble("40.03", 0, 5) + ")");
		if(parseDouble("-40.037", 0, 7) != Double.parseDouble("-40.037")) throw new RuntimeException("Failed to parse 40.03 as a double (" + parseDouble("-40.037", 0, 5) + ")");
		if(parseInt("1437", 0, 4) != Integer.parseInt("1437")) throw new RuntimeException("Unable to parse integer from string");
		if(parseInt("-14370", 0, 6) != -14370) throw new RuntimeException("Unable to parse negative integer from string");
	}




	/** Manually parse a double from a string */
	public static double parseDouble(String str, int start, int len) {
		// Before the '.', each digit adds as value = 10*value + digit. After it, each digit adds
		// digit*place, with place going 0.1, 0.01 and so on. Example: "40.03" gives 4, 40, then
		// +0*0.1, then +3*0.01 = 40.03. Characters that are not digits, '.' or a leading '-' are
		// ignored, and exponents are not read.
		double value = 0.0;
		double decimal_place = 0.1;
		boolean leftOfDecimalPoint=true;
		boolean positive=true;
		for(int i=start, stop=start+len; i<stop; i++) {
			char chr = str.charAt(i);
			// A '-' flips the sign only while no nonzero digit has been added yet.
			if((chr == '-') && (value == 0.0)) {
				positive = false;
			}
			if(chr == '.') {
				leftOfDecimalPoint = false;
			} else if(('0' <= chr) && (chr <= '9')) {
				if(leftOfDecimalPoint) {
					value = 10.0*value + (chr-'0');	
				} else {
					value += (chr-'0')*decimal_place;
					decimal_place *= 0.1;
				}
			}
		}
		return positive ? value : -value;
	}

	/** Manually parse an integer from a string */
	public static int parseInt(String str, int start, int len) {
		// Accumulates digits like parseDouble and ignores other characters. Example: "-14370"
		// gives 14370, which is then negated. Values beyond the int range wrap, as int arithmetic
		// does.
		int value = 0;
		boolean positive=true;
		for(int i=start, stop=start+len; i<stop; i++) {
			char chr = str.charAt(i);

			// Handle the negativeness
			if((chr == '-') && (value == 0)) {
				positive = false;
			}

			// Handle the numbers
			if(('0' <= chr) && (chr <= '9')) {
				value = 10*value + (chr-'0');
			}
		}
		return positive ? value : -value;
	}

	/** Builds a 16-byte identifier from a fixed tag, the version, the manufacturer, the sign type and up to six characters of the font name. */
	public static byte[] calculateMd5(int versionId, String fontName, String manufacturer, int signType) {
		byte[] b = new byte[16];
		// Five fixed tag bytes fill positions 0..4.
		b[0] = (byte)'N';
		b[1] = (byte)'T';
		b[2] = (byte)'C';
		b[3] = (byte)'I';
		b[4] = (byte)'P';
		// versionId is stored little-endian in two bytes, keeping only its low 16 bits.
		b[5] = (byte)(versionId & 0xFF);
		b[6] = (byte)(versionId >> 8);
		// manufacturer needs at least two characters, or charAt throws; each char is cut to its
		// low 8 bits.
		b[7] = (byte)manufacturer.charAt(0);
		b[8] = (byte)manufacturer.charAt(1);
		b[9] = (byte)signType;

		// Up to six characters of fontName go into positions 10..15. A shorter name leaves the
		// remaining bytes zero.
		for (int i = 0; i < Math.min(fontName.length(), 6); ++i) b[10+i] = (byte)fontName.charAt(i);
		return b;
	}

	public static int[] convertArrayListIntegerToPrimArray(List<Integer> integers) {
		int[] ret = new int[integers.size()];
		// Each Integer is unboxed, so a null element throws NullPointerException.
		for (int i=0; i < ret.length; i++) { ret[i] = integers.get(i); }
		return ret;
	}

	public static DisplayFontCharacter[] convertArrayListDisplayFontCharacterToPrimArray(List<DisplayFontCharacter> characters) {
		DisplayFontCharacter[] ret = new DisplayFontCharacter[characters.size()];
		// Copies the list's references in list order into an array of the exact type.
		for (int i=0; i < ret.length; i++) { ret[i] = characters.get(i); }
		return ret;
	}

	public static <T> void reverse(T[] o) {
		// Arrays.asList is a view backed by the array, so reversing the list reverses o in place.
		Collections.reverse(Arrays.asList(o));
	}

	public static void main(String[] args) {
		try {
			// A failed check prints the stack trace instead of the success line, and main still
			// returns normally.
			Utilities.testMethods();
			System.out.println("All methods passed.");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/// Position of the occurrence of c that follows n earlier occurrences, or -1 if there is none
	public static int nthOccurrence(String s, char c, int n) {
		int pos;
		// The search starts at the first occurrence and steps to the next one n times, stopping
		// early if none is left. Example: for "a,b,c" with ',' and n=1, the first position is 1,
		// then indexOf from 2 gives 3. n=0 returns the first occurrence.
		for (pos = s.indexOf(c, 0); (n-- > 0) && (pos != -1); pos = s.indexOf(c, pos + 1));
		return pos;
	}
	
	/// Number of bits set in an 8-bit value
	private static final int[] BIT_COUNTS = {
		0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4,
		1,2,2,3,2,3,3,4,2,3,3,4,3,4,4,5,
		1,2,2,3,2,3,3,4,2,3,3,4,3,4,4,5,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		1,2,2,3,2,3,3,4,2,3,3,4,3,4,4,5,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		3,4,4,5,4,5,5,6,4,5,5,6,5,6,6,7,
		1,2,2,3,2,3,3,4,2,3,3,4,3,4,4,5,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		3,4,4,5,4,5,5,6,4,5,5,6,5,6,6,7,
		2,3,3,4,3,4,4,5,3,4,4,5,4,5,5,6,
		3,4,4,5,4,5,5,6,4,5,5,6,5,6,6,7,
		3,4,4,5,4,5,5,6,4,5,5,6,5,6,6,7,
		4,5,5,6,5,6,6,7,5,6,6,7,6,7,7,8
	};

	/// Count the number of set bits in a range of bytes.
	public static int countSetBits(byte[] data, int offset, int count) {
		// Masking with 0xFF maps negative bytes to table indexes 128..255. Example: 0x0f adds 4
		// and -1 adds 8.
		int ret = 0;
		int stop = offset + count;
		for(int i=offset; i<stop; i++) {
			ret += BIT_COUNTS[data[i] & 0xFF];
		}
		return ret;
	}

	/// Count the number of unset bits in a range of bytes.
	public static int countUnsetBits(byte[] data, int offset, int count) {
		// Counts 8 minus the set bits per byte. Example: the two bytes 0x00 and 0xff give 8 + 0 =
		// 8.
		int ret = 0;
		int stop = offset + count;
		for(int i=offset; i<stop; i++) {
			// The 8 in the next line is because the count array returns the
			// number of *set* bits.
			ret += 8 - BIT_COUNTS[data[i] & 0xFF];
		}
		return ret;
	}

	/**
	 * Counts only values strictly greater than threshold. Example: {1,5,9} with threshold 5 gives
	 * 1/3. An empty array gives 0.0.
	 */
	public static double calculateFractionAboveThreshold(int[] data, int threshold) {
		if(data.length == 0) return 0.0;
		int above = 0;
		for(int value : data) {
			if(value > threshold) {
				++above;
			}
		}
		return (double)above / data.length;
	}

	public static double calculateFractionAboveThreshold(double[] data, double threshold) {
		if(data.length == 0) return 0.0;
		int above = 0;
		for(double value : data) {
			if(value > threshold) {
				++above;
			}
		}
		return (double)above / data.length;
	}


	/**
	 * Values at or below invalidCutoff are left out of both counts. Example: {-1,2,8} with cutoff
	 * 0 and threshold 5 gives 1/2. A non-empty array with no valid values divides 0 by 0 and gives
	 * NaN.
	 */
	public static double calculateFractionAboveThreshold(double[] data, double threshold, double invalidCutoff) {
		if(data.length == 0) return 0.0;
		int above = 0;
		int valid = 0;
		for(double value : data) {
			if(value > invalidCutoff) {
				++valid;
				if(value > threshold) {
					++above;
				}
			}
		}
		return (double)above / valid;
	}

	/**
	 * Both bounds are inclusive, so values equal to min or max count as in range.
	 */
	public static double calculateFractionInRange(double[] data, double min, double max) {
		if(data.length == 0) return 0.0;
		int in_range = 0;
		for(double value : data) {
			if((min <= value) && (value <= max)) {
				++in_range;
			}
		}
		return (double)in_range / data.length;
	}

	/**
	 * An empty array gives 0.
	 */
	public static int findMinimumElement(int[] array) {
		if(array.length == 0) return 0;
		int min = array[0];
		int el;
		for(int i=1; i<array.length; i++) {
			el = array[i];
			if(el < min) {
				min = el;
			}
		}
		return min;
	}

	/** Smallest element that is at least threshold, or threshold-1 if there is none. */
	public static int findMinimumElementGreaterThanOrEqualTo(int[] array, int threshold) {
		if(array.length == 0) return threshold-1;
		// threshold-1 means that nothing has been accepted yet, because every accepted value is at
		// least threshold. Example: {3,7,5} with threshold 4 takes 7 and then 5.
		int min = threshold-1;
		int el;
		for(int i=0; i<array.length; i++) {
			el = array[i];
			if((el >= threshold) && ((min < threshold) || (el < min))) {
				min = el;
			}
		}
		return min;
	}


	/**
	 * The first element is compared with itself, which is harmless. An empty array gives 0.
	 */
	public static int findMaximumValue(int[] array) {
		if(array.length == 0) return 0;
		int max = array[0];
		for(int value : array) {
			max = Math.max(max, value);
		}
		return max;
	}

	public static int findMinimumValue(int[] array) {
		if(array.length == 0) return 0;
		int min = array[0];
		for(int value : array) {
			min = Math.min(min, value);
		}
		return min;
	}

	public static double findMinimumValue(double[] array) {
		if(array.length == 0) return 0.0;
		double min = array[0];
		for(double value : array) {
			min = Math.min(min, value);
		}
		return min;
	}

	/**
	 * Returns the smallest value strictly above threshold, or threshold itself when there is none.
	 * While min still equals threshold, the first qualifying value is taken directly. Example:
	 * {1,6,4} with threshold 3 takes 6 and then 4.
	 */
	public static double findMinimumValue(double[] array, double threshold) {
		if(array.length == 0) return threshold;
		double min = threshold;
		for(double value : array) {
			if(value > threshold) {
				if(min > threshold) {
					min = Math.min(min, value);
				} else {
					min = value;
				}
			}
		}
		return min;
	}

	/**
	 * The sum wraps on int overflow, like any int addition.
	 */
	public static int sumArray(int[] array) {
		int sum = 0;
		for(int value : array) {
			sum += value;
		}
		return sum;
	}
	
	/**
	 * Both ends are exclusive, so between(5,5,10) is false.
	 */
	public static boolean between(int a, int min, int max) {
		if(min < a && a < max) return true; else return false;
	}

	public static boolean between(long a, long min, long max) {
		if(min < a && a < max) return true; else return false;
	}
	
	/** Linear test to see if there is any overlap in points on two different number lines, ie an event at 10-30 and an event at 20-30 */
	public static boolean overlaps(int a1, int a2, int b1, int b2) {
		// Intervals overlap when they share a start or an end, or when an endpoint lies strictly
		// inside the other interval. Example: 10-20 and 20-30 only touch at 20 and give false.
		if((a1 == b1) || (a2 == b2)) return true;
		
		if((a1 > b1) && (a1 < b2)) return true;
		if((a2 > b1) && (a2 < b2)) return true;
		if((b1 > a1) && (b1 < a2)) return true;
		if((b2 > a1) && (b2 < a2)) return true;
		return false;
	}
	
	/**
	 * Tests to see if an array is equal within another array, at the given offset and length.
	 */
	public static boolean equals(byte[] a, int a_offset, byte[] b, int b_offset, int len){
		int a_pos=a_offset;
		int b_pos=b_offset;
		// Compares exactly len bytes from each offset; len 0 gives true. The caller must keep both
		// ranges inside their arrays.
		for(int i=0; i<len; i++){
			if(a[a_pos]!=b[b_pos]) return false;
			a_pos++;
			b_pos++;
		}
		return true;
	}
	/** Assuming a set of potentially variable length arrays as input, locate the smallest length of all the non-null arrays
	 *  and return that, or 0 if there are none
	 */
	public static int findSmallestArrayLength(double[][] arrays) {
		// Integer.MAX_VALUE means that no non-null array has been seen yet. Null entries are
		// skipped, and an outer array with no non-null entries gives 0.
		int smallest = Integer.MAX_VALUE; 
		for(int i=0; i<arrays.length; i++) {
			if(arrays[i] != null && arrays[i].length < smallest) {
				smallest = arrays[i].length;
			}
		}
		return (smallest < Integer.MAX_VALUE) ? smallest : 0;
	}

	public static String formatElapsedTime(long duration) {
		// duration is in nanoseconds, and the seconds field is duration mod one minute, with its
		// fraction kept. Example: 90 s gives seconds = 90 and shows "1:30.00s". String.format uses
		// the default locale for the decimal separator.
		if(duration < 60_000_000_000L/* <60s */) {
			return String.format("%.2fs", duration / 1_000_000_000.0);
		} else if(duration < 3600_000_000_000L/* <1hr */) {
			long seconds = duration/1_000_000_000;
			return String.format("%d:%.2fs", (seconds / 60), (double)(duration % 60_000_000_000L) / 1_000_000_000.0);
		} else if(duration < 86400_000_000_000L/* <24hr */) {
			long seconds = duration/1_000_000_000;
			return String.format("%d:%02d:%.2fs", (seconds / 3600), (seconds % 3600) / 60, (double)(duration % 60_000_000_000L) / 1_000_000_000.0);
		} else {
			long seconds = duration/1_000_000_000;
			return String.format("%d days %d:%02d:%.2fs", (seconds / 86400), (seconds % 86400) / 3600, (seconds % 3600) / 60, (double)(duration % 60_000_000_000L) / 1_000_000_000.0);
		}
	}
	
	public static int readInt(String text) {
		try {
			// Text that does not parse, including null, prints a stack trace and gives 0.
			return Integer.parseInt(text);
		} catch (Exception | Error ex ) {
			ex.printStackTrace();
		}
		return 0;
	}

	public static boolean safeEquals(Object o, Object o1) {
		// Two nulls count as equal, and one null against a non-null object is unequal. Otherwise
		// the first argument's equals decides.
		if(o == null && o1 == null)
			return true;
		else if(o == null || o1 == null)
			return false;
		else
			return o.equals(o1);
	}
	
	/**
	 * Parses a list of rectangle rows into a list of lists/array of rectangles
	 * each row is delimited by a newline \n and the tab \t separates the rectangles
	 * each rectangle is specified by x,y wxh
	 * a field that is not a valid rectangle spec, such as an empty one between two tabs, creates a null rectangle
	 * @param string A string containing rectangle values
	 * @return A rectangle array array
	 */
	public static Rectangle[][] parseRectangles(String string) {
		// Only a field that matches the whole pattern becomes a Rectangle; "10,20 30x40" gives
		// Rectangle(10,20,30,40). Negative numbers, extra spaces or empty fields leave that slot
		// null. The pattern is compiled on each call.
		String[] lines = string.trim().split("\n");
		Rectangle[][] ret = new Rectangle[lines.length][];
		java.util.regex.Pattern p = java.util.regex.Pattern.compile("(\\d+),(\\d+) (\\d+)x(\\d+)");
		for(int i=0; i<lines.length; i++) {
			// Each line is trimmed before splitting on tabs, so leading and trailing tabs make no
			// empty fields.
			String[] rects = lines[i].trim().split("\t");
			Rectangle[] r = ret[i] = new Rectangle[rects.length];
			for(int j=0;j<rects.length;j++)
			{
				java.util.regex.Matcher m = p.matcher(rects[j]);
				if(m.matches())
				{
					r[j] = new Rectangle(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
				}
			}
		}

		return ret;
	}
	
	/**
	 * Each non-null rectangle is written as "x,y wxh" followed by a tab, with one row per line.
	 * Null slots are skipped, so after parsing the output again a row's later rectangles move
	 * left.
	 */
	public static String formatRectangles(Rectangle[][] rects) {
		StringBuilder sb = new StringBuilder();
		for(Rectangle[] line : rects) {
			for(Rectangle r : line) {
				if(r != null) {
					sb.append((int)r.getX());
					sb.append(",");
					sb.append((int)r.getY());
					sb.append(" ");
					sb.append((int)r.getWidth());
					sb.append("x");
					sb.append((int)r.getHeight());
					sb.append("\t");
				}
			}
			sb.append('\n');
		}

		return sb.toString();
	}


	/*
	 * Takes a string produced by Java's "Double.toString()" or a latitude or longitude and converts it to a format
	 * that Google Maps will understand.
	 */

	public static String formatGpsReadingForGoogle(String r,boolean lat){
		// The sign is removed and a hemisphere letter is added: s or n for latitude, w or e for
		// longitude, with an unsigned value counted as n or e. r must not be empty.
		String first=r.substring(0,1);
		if(lat){
			if(first.equals("-")){ r=r.substring(1)+"s"; }else
			if(first.equals("+")){ r=r.substring(1)+"n"; }else{
				r=r+"n";
			}
		}else{
			if(first.equals("-")){ r=r.substring(1)+"w"; }else
			if(first.equals("+")){ r=r.substring(1)+"e"; }else{
				r=r+"e";
			}
		}
		// The '.' goes seven characters from the end, which leaves six digits before the letter.
		// Example: "-123456789" for longitude becomes "123456789w" and then "123.456789w".
		int dp=r.length()-7;
		return r.substring(0,dp)+"."+r.substring(dp);
	}
	
	public static int parseHex(String s, int pos) {
		// Returns the value of one hex digit at pos. A position past the end, or a character that
		// is not hex, gives 0 instead of throwing.
		if (pos >= s.length()) return 0;

		char c = s.charAt(pos);
		if ('A' <= c && c <= 'F') return 10 + c - 'A';
		if ('a' <= c && c <= 'f') return 10 + c - 'a';
		if ('0' <= c && c <= '9') return c - '0';
		return 0;
	}

	/**
	 Convert a string of hex pairs (e.g. "6409b510ffff" =
	 [
		0x64,
		0x09,
		0xb5,
		0x10,
		0xff,
		0xff,
	 ]
	) into a byte array of those values. */
	public static byte[] hexPairsToBinary(String s) {
		// Spaces are removed first, so "64 09" and "6409" both give 0x64, 0x09. With an odd number
		// of digits the last one is dropped by s.length()/2. Invalid digits read as 0.
		if (s.length() == 0) return new byte[0];
		if (s.indexOf(' ') != -1) {
			s = s.replaceAll(" ", "");
		}
		byte[] ret = new byte[s.length()/2];
		for(int i=0; i<ret.length; i++) {
			// The first character of each pair is the high nibble, shifted left by 4 and ORed with
			// the second.
			ret[i] = (byte)(parseHex(s, 2*i)<<4 | parseHex(s, 2*i + 1));
		}
		return ret;
	}
	/**
	 * Deflates data with java.util.zip; decompress reverses it.
	 */
	public static byte[] compress(byte[] data) {
		// finish() is called before the loop so deflate flushes all input. The output is collected
		// in 8192-byte chunks until finished() is true, and end() in finally frees the native
		// resources even if an exception is thrown. The initial capacity is only a size hint.
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		try {
			deflater.setInput(data);
			deflater.finish();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(64, data.length / 2));
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Inflates data made by compress. Data that is not valid deflate output gives an
	 * IllegalArgumentException.
	 */
	public static byte[] decompress(byte[] data) {
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		try {
			inflater.setInput(data);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(64, data.length * 2));
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// A zero-byte read while input or a preset dictionary is still needed means the
				// stream cannot be completed from data. Without this check the loop would never
				// end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IllegalArgumentException("Truncated compressed data");
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (java.util.zip.DataFormatException ex) {
			// A malformed stream's DataFormatException is wrapped so callers only see the
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException(ex);
		} finally {
			inflater.end();
		}
	}
}
