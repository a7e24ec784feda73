/*
 * Strips bracketed tags from a sample string and prints it before and after.
 */
package com.seltanex.demo;

public class Tester {
	public static void main(String[] args){
		new Tester();
	}
	public Tester(){
		thingToTest();
	}
	private void thingToTest(){
		String s5 = "[fo6]Example.";
		removeTags(s5);
		
	}
	private String removeTags(String s){
		System.out.println("Original string: " + s);
		String regex = "\\[.*?\\]"; //bracketed tags such as [fo6]
		// The reluctant .*? ends each match at the first ']', so "[a]x[b]" becomes "x" rather than
		// an empty string.
		String removed = s.replaceAll(regex, "");
		System.out.println("After tags removed: " + removed);
		return removed;
	}
}
