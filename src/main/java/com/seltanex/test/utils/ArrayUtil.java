/*
 * Returns a new array holding the given array's elements followed by the extra elements, for int
 * and String arrays; the caller's array is not modified.
 */
package com.seltanex.test.utils;

import java.util.Arrays;

public final class ArrayUtil {

  private ArrayUtil() { }

  public static int[] append(int[] arr, int... elements) {
    int length = arr.length;
    int newLength = length + elements.length;
    // Arrays.copyOf pads the tail with 0 or null, which the loop then overwrites; for example, {1,
    // 2} plus 3 gives {1, 2, 3}.
    arr = Arrays.copyOf(arr, newLength);

    int e = 0;
    for (int i = length; i < newLength; i++) {
      arr[i] = elements[e++];
    }

    return arr;
  }
  
  public static String[] append(String[] arr, String... elements) {
    // A null arr still throws NullPointerException at arr.length.
    if (elements == null) {
      throw new IllegalArgumentException("elements must not be null");
    }
    int length = arr.length;
    int newLength = length + elements.length;
    arr = Arrays.copyOf(arr, newLength);

    int e = 0;
    for (int i = length; i < newLength; i++) {
      arr[i] = elements[e++];
    }

    return arr;
  }
}
