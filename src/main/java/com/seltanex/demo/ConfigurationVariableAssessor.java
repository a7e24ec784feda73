/*
 * Runs an external text-search tool for setConfiguration calls and prints each call's quoted
 * variable name together with the text of its next argument, sorted by name. getPairs reads the
 * tool's output line by line, and main only sorts and prints what it returns.
 * assessConfigurationVariables instead searches once per name in NAMES_BY_ID, turns the reported
 * file paths into class names, loads them by reflection and hands each class to
 * findConfigVariableType.
 */
package com.seltanex.demo;

import com.seltanex.protocols.info.InfoCompactConfigurationPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ConfigurationVariableAssessor {
	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	private static class Comp implements Comparator<Pair>{
		@Override
		public int compare(Pair p1, Pair p2) {
			return p1.name.compareTo(p2.name);
		}
	}
	static String[] var_names = InfoCompactConfigurationPacket.NAMES_BY_ID;
	
	public static void main(String[] args){
		ArrayList<Pair> pairs = getPairs();
		Collections.sort(pairs, new Comp());
		for(Pair p : pairs){
			System.out.println(p);
		}
	}
	
	private static class Pair{
		String name;
		String value;
		Pair(String n, String v){
			name = n;
			value = v;
		}
		
		@Override
		public String toString(){
			// Drops the last two characters of value; for example a value of " 5);" prints as "
			// 5", and a value shorter than two characters throws StringIndexOutOfBoundsException.
			return "Variable: "+name+", Value: "+value.substring(0, value.length()-2);
		}
	}
	
	public static ArrayList<Pair> getPairs(){
		System.out.println("Start configuration variable assessment.");
		
		ArrayList<Pair> pairs = new ArrayList<Pair>();
		
		String command = "/home/builder/bin/findtext";
		ProcessBuilder pb = new ProcessBuilder(command, "setConfiguration");
		try {
			// Only standard output is read; the process's error stream is never consumed.
			Process p = pb.start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null){						
				if(line.contains("setConfiguration")){
					// The offset is 22 from the start of "setConfiguration", six characters past
					// its end, so only lines that have a quote exactly there are kept.
					String sub = line.substring(line.indexOf("setConfiguration") + 22);
					if(sub.startsWith("\"")){
						// The value is the text up to the next comma, so an argument that contains
						// a comma is cut short, and a line with no comma after the name throws at
						// parts[1].
						String[] parts = sub.split(",");
						String name = parts[0].substring(parts[0].indexOf("\"")+1, parts[0].lastIndexOf("\""));
						pairs.add(new Pair(name, parts[1]));
					}
				}
			}
			input.close();
			return pairs;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException, whatever pairs were read before the failure are still returned.
		return pairs;
	}
	
	private void assessConfigurationVariables(){
		System.out.println("Start configuration variable assessment.");
		
		ArrayList<String> class_occurrences = new ArrayList<String>();
		ArrayList<String> all_class_occurrences = new ArrayList<String>();
		for(String s : var_names){
			//search the source for setConfiguration calls with this variable name and collect the containing classes
			System.out.println("CHECKING: " + s);
			class_occurrences = findContainingClasses(s);

			// findContainingClasses returns one entry per matching file line, duplicates included;
			// the set makes each class load only once for each variable.
			HashSet<String> set = new HashSet<String>(class_occurrences);
			System.out.println("FOUND IN: " + set);
			for(String class_name : set){
				//get class from class name
				try {
					// class_name starts with the path after the package root, for example
					// "/demo/Tester", which becomes "com.seltanex.demo.Tester".
					Class<?> cls = Class.forName("com.seltanex" + class_name.replaceAll("/", "."));
					findConfigVariableType(cls,s);
					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			System.out.println();
			System.out.println();
		}
	}
	/**
	 * Field.get ignores its argument for static fields, so only static fields yield a value;
	 * instance fields throw IllegalArgumentException and null static values throw
	 * NullPointerException, both swallowed, and the result is the last field that succeeded, or ""
	 * if none did.
	 */
	private static String findConfigVariableType(Class<?> class_name, String var_name) {
		String type = "";
		Field[] fields = class_name.getDeclaredFields();
	    for (Field f : fields) {
	    	f.setAccessible(true);
	    	try{
	    		type = f.get(var_name).toString();
	    	}catch(IllegalArgumentException | IllegalAccessException | NullPointerException iae){
	    		
	    	}
	    }
	    
	    System.out.println("-------------------------------------------------");
		return type;
	}
	/**
	 * Adds a class path for every output line that names a file under the package root, and echoes
	 * the matching call lines for the log.
	 */
	private static ArrayList<String> findContainingClasses(String s) {
		ArrayList<String> list = new ArrayList<String>();
		String command = "/home/builder/bin/findtext";

		ProcessBuilder pb = new ProcessBuilder(command, "setConfiguration", s);
		try {
			Process p = pb.start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null){						
				//file name lines: take the class path between the package root and ".java"
				if(line.contains("/src/com/seltanex/")){
					// 24 is the length of "/src/com/seltanex", so the substring keeps the
					// leading slash and stops before ".java".
					String class_name = line.substring(line.indexOf("/src/com/seltanex") + 24, line.indexOf(".java"));
					list.add(class_name);
				}
				if(line.contains("setConfiguration")){
					System.out.println(line);
				}
			}
			input.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
}
