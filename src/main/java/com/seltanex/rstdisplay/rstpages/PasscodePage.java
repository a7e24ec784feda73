/*
 * Lets the user dial in a four-digit PIN one digit at a time and checks it with
 * AuthCredential.authenticate. The digits live in pinArray: edit steps the digit under the
 * multi-stage edit cursor and copies the whole array into the PIN item's text. action
 * authenticates whatever the array holds when the PIN item is confirmed. reset zeroes both the
 * array and the shown text, so each visit starts from 0000.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.security.AuthCredential;

/* ------------------------------------\
 |   Allows user to enter a pin to log in.
 |     
 ------------------------------------ */
public class PasscodePage extends CharCellPage {

	private static final String LOG_ID = "RST PasscodePage";
	DisplayItem passcode;

	/**
	 * One digit per PIN position, each kept in 0..9; index 0 becomes the leftmost character of the
	 * PIN string.
	 */
	int[] pinArray = new int[4];
	String userPin = "0000";

	public PasscodePage(){
		super();

		addOption("ENTER PIN", 1, true);
		passcode = addOption("PIN", 2, false).setData(userPin).setEditableMultiStage(true, 4).setConfirmEdit(false);
	}

	@Override
	public int action(DisplayItem action) {

		try{
			if(action == passcode){
				// Moving the cursor back to the first digit before authenticating means the next
				// entry starts at the left whether or not the PIN is accepted.
				action.setMultiEditIndex(0);
				AuthCredential cred = AuthCredential.authenticate(arrayToPin(pinArray));
				if(cred == null) {
					setActionResponse("INVALID PIN");
					return -1;
				}
				setActionResponse("SUCCESS");
				return 1;
			}
		} catch(Exception|Error e){
			Log.error(LOG_ID, "Error setting and saving auth cred for RST ", e);
			return -1;
		}
		return id;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {

		try{
			// Direction 1 steps the digit under the cursor down and wraps 0 to 9; direction 0
			// steps it up and wraps 9 to 0.
			if(direction == 1){
				int pinIndex = edit.getMultiEditIndex();

				if(pinArray[pinIndex] > 0){
					pinArray[pinIndex]--;
				} else {
					pinArray[pinIndex] = 9;
				}
			}

			if(direction == 0){
				int pinIndex = edit.getMultiEditIndex();

				if(pinArray[pinIndex] < 9){
					pinArray[pinIndex]++;
				} else {
					pinArray[pinIndex] = 0;
				}
			}
			String updatedPin = arrayToPin(pinArray);
			passcode.setData(updatedPin);
		}catch(Exception|Error e){
			Log.error(LOG_ID, "Error editing passcode array: ", e);
			passcode.setMultiEditIndex(0);
			return 0;
		}

		return getCurrentEditIndex(edit);
	}

	public String arrayToPin(int [] array){
		String pinString = "";
		for(int i=0; i<4; i++){
			pinString += Integer.toString(pinArray[i]);
		}
		return pinString;
	}

	@Override
	public void reset() {
		pinArray[0] = 0;
		pinArray[1] = 0;
		pinArray[2] = 0;
		pinArray[3] = 0;
		passcode.setData("0000");
		passcode.setMultiEditIndex(0);	
	}

	@Override
	public int getCurrentEditIndex(DisplayItem editItem){
		// The cursor position on screen is the item's own edit index plus the digit being edited,
		// so it moves right as the digits are stepped through.
		return editItem.getEditIndex() + editItem.getMultiEditIndex();
	}
}
