package com.seltanex.util;

/**
 * Reuses three fixed arrays, so a returned array is overwritten by the next format call on the
 * same instance and is not safe to share across threads.
 */
public class TemperatureCharArray {

	private int[] one = new int[1];
	private int[] two = new int[2];
	private int[] three = new int[3];
	
	public TemperatureCharArray() {		
	}
	


	/**
	 * For now we'll specify that temperatures below -999 should be returned to
	 * the user like this, "***".
	 * 
	 * @param temp
	 */
	public int[] format(double temp) {
		//This returns error if we are below -999.
		if (temp <= -999.8) {

			three[0] = '*';
			three[1] = '*';
			three[2] = '*';
			return three;
		}
		//This returns negative temperatures of -10 or less.
		else if (temp < -9) {
			three[0] = '-';
			three[1] = '0' + (int)(-temp / 10 % 10);
			three[2] = '0' + (int)(-temp % 10);
			return three;
		}
		//This returns negative temperatures greater than -10.
		else if (temp < 0) {
			two[0] = '-';
			two[1] = '0' + (int)(-temp % 10);
			return two;
		}
		// This is a one digit number.
		else if (temp < 10) {
			one[0] = '0' + (int)(temp % 10);
			return one;
		}
		// This is a two digit number up to 99.
		else if (temp < 100) {
			two[0] = '0' + (int)(temp / 10 % 10);
			two[1] = '0' + (int)(temp % 10);
			return two;
		}
		// This is a three digit number up to 999
		else {
			three[0] = '0' + (int)(temp / 100 % 10);
			three[1] = '0' + (int)(temp / 10 % 10);
			three[2] = '0' + (int)(temp % 10);
			return three;
		}
	}
}
