/*
 * Copies between fixed-size arrays and ArrayLists for four element types, with one method per
 * direction in each nested class. Every method allocates a new container of the source's size and
 * copies elements in index order, so order is kept and an empty source gives an empty result. The
 * elements themselves are shared, not cloned.
 */
package com.seltanex.solarnet;

import com.seltanex.net.OidObject;

import java.util.ArrayList;

public class ListConverter {
	public static class ConvertObject {		
		/**
		 * A null array throws NullPointerException when its length is read, while null elements
		 * are copied as null.
		 */
		public static ArrayList<Object> fixedToList(Object[] objs) {
			ArrayList<Object> o = new ArrayList<Object>();
			for (int i = 0; i < objs.length; i++) {
				o.add(objs[i]);
			}
		
			return o;
		}
		public static Object[] listToFixed(ArrayList<Object> objs) {		
			Object[] o = new Object[objs.size()];
			for(int i = 0; i < objs.size(); i++) {
				o[i] = objs.get(i);
			}
			return o;
		}		
	}
	
	public static class ConvertOidObject {		
		public static ArrayList<OidObject> fixedToList(OidObject[] objs) {
			ArrayList<OidObject> o = new ArrayList<OidObject>();
			for (int i = 0; i < objs.length; i++) {
				o.add(objs[i]);
			}
		
			return o;
		}
		public static OidObject[] listToFixed(ArrayList<OidObject> objs) {		
			OidObject[] o = new OidObject[objs.size()];
			for(int i = 0; i < objs.size(); i++) {
				o[i] = objs.get(i);
			}
			return o;
		}		
	}
	
	public static class ConvertInteger {		
		public static ArrayList<Integer> fixedToList(int[] ints) {
			ArrayList<Integer> l = new ArrayList<Integer>();
			for(int i = 0; i < ints.length; i++) {
				l.add(ints[i]);
			}
			return l;
		}
		public static int[] listToFixed(ArrayList<Integer> ints) {
			int[] l = new int[ints.size()];
			for (int i = 0; i < l.length; i++) {
				// Each Integer is unboxed when it is assigned, so a null element in the list
				// throws NullPointerException.
				l[i] = ints.get(i);
			}
			return l;
		}		
	}

	public static class ConvertString {		
		public static ArrayList<String> fixedToList(String[] strings) {
			ArrayList<String> l = new ArrayList<String>();
			for(int i = 0; i < strings.length; i++) {
				l.add(strings[i]);
			}
			return l;
		}
		public static String[] listToFixed(ArrayList<String> strings) {
			String[] l = new String[strings.size()];
			for (int i = 0; i < l.length; i++) {
				l[i] = strings.get(i);
			}
			return l;
		}		
	}
}
