/*
 * Edits the RST handler's speed thresholds, refresh and flash timing, and extreme-speed mode on a
 * character-cell menu page. The constructor loads values through getRSTData and getRSTMode, which
 * read via rstHandler, and then builds option lines whose data mirrors the working fields. edit
 * steps one field at a time with wrap-around, and action records mode choices. Only the confirm
 * item pushes every working value to the handler and then calls implementFieldValues. reset
 * reloads from the handler only after confirm or dispose has cleared keepState.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class RSTConfigPageNew extends CharCellPage
{
	private static final String LOG_ID = "RSTConfigPage";
	
	//following values are read from the RST handler
	private int normalSpeedMinValue;
	private int normalSpeedMaxValue;
	/**
	 * Holds the value as loaded; edit and confirm use refreshIndex instead, so this field is not
	 * changed by editing.
	 */
	private float normalRefreshRateValue;
	private int excessiveSpeedMaxValue;
	private float excessiveSpeedFlashRateValue;
	/**
	 * Extreme-speed mode code sent to the handler on confirm; the page itself only sets 1, 2 or 3.
	 */
	private int speedMode;
	
	/**
	 * Fallbacks that getRSTData uses whenever the handler reports zero; for example, a zero
	 * minimum speed becomes 35.
	 */
	private final int normalSpeedMinValueDefault = 35;
	private final int normalSpeedMaxValueDefault = 45;
	private final int excessiveSpeedMaxValueDefault = 55;
	private final float normalRefreshRateValueDefault = 2.0f;
	private final float excessiveSpeedFlashRateValueDefault = 0.1f;
	private final int speedModeDefault = 3;
	
	/**
	 * Refresh choices in 0.1 s steps from 0.5 to 5.0, 46 entries in all; index 15 is 2.0, matching
	 * the refresh default.
	 */
	private float[] refreshRates = {.5f,.6f,.7f,.8f,.9f,1.0f,1.1f,1.2f,1.3f,1.4f,1.5f,1.6f,1.7f,1.8f,1.9f,2.0f,
			2.1f,2.2f,2.3f,2.4f,2.5f,2.6f,2.7f,2.8f,2.9f,3.0f,3.1f,3.2f,3.3f,3.4f,3.5f,3.6f,3.7f,3.8f,3.9f,
			4.0f,4.1f,4.2f,4.3f,4.4f,4.5f,4.6f,4.7f,4.8f,4.9f,5.0f};
	/**
	 * Flash choices from 0.1 to 1.0; index 0 is 0.1, matching the flash default.
	 */
	private float[] flashRates = {0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f,0.8f,0.9f,1.0f};
	/**
	 * These positions, not the float fields, decide what is shown and what is saved.
	 */
	private int refreshIndex = 15;
	private int flashIndex = 0;
	
	DisplayItem normalSpeedMin;
	DisplayItem normalSpeedMax;
	DisplayItem normalRefreshRate;
	
	DisplayItem excessiveSpeedMax;
	DisplayItem excessiveSpeedFlashRate;

	/**
	 * Stays as it was when the handler reports a mode other than 1, 2 or 3.
	 */
	String extremeSpeedModeValue = "";
	DisplayItem extremeSpeedMode;
	DisplayItem extremeSpeedBlank;
	DisplayItem extremeSpeedFlashMax;
	DisplayItem extremeFlashAlternate;

	DisplayItem confirm;

	RSTHandler rstHandler;

	public RSTConfigPageNew(RSTHandler handler)
	{
		super();
		
		// keepState stays true while edits are pending, so reset() keeps the unsaved values.
		// Saving or dispose clears it, and the next reset reloads from the handler and sets it again.
		keepState = true;
		
		setWarnOnExit("EXIT WITHOUT SAVING?");
		
		// Must be assigned before getRSTData and getRSTMode, which both read through it.
		rstHandler = handler;

		getRSTData();
		getRSTMode();

		addOption("RST CONFIG", 1, true);
	
		confirm = addOption("APPLY CHANGES", 2,false).addConfirmAction();

		addOption("OVER SPEED(NORMAL)",2,false);

		// The items start from the loaded values; each step goes through edit into the matching
		// field, and nothing reaches the handler until the confirm item is chosen.
		normalSpeedMin = addOption("MIN",3,false).setEditable(true).setData(normalSpeedMinValue).setConfirmEdit(false);
		normalSpeedMax = addOption("MAX",3,false).setEditable(true).setData(normalSpeedMaxValue).setConfirmEdit(false);

		
		addOption("REFRESH RATE",2,false);
		normalRefreshRate = addOption("SECONDS",3,false).setEditable(true).setData(refreshRates[refreshIndex]).setConfirmEdit(false);

		
		addOption("EXCESSIVE SPEED",2,false);
		// The excessive band's title starts one above the normal maximum, so a maximum of 45 gives
		// "46 TO"; edit and reset rebuild it whenever the maximum can change.
		String excessTitle = Integer.toString(normalSpeedMaxValue+1) + " TO";
		excessiveSpeedMax = addOption(excessTitle,3,false).setEditable(true).setData(excessiveSpeedMaxValue).setConfirmEdit(false);

		addOption("FLASH RATE",2,false);
		excessiveSpeedFlashRate = addOption("SECONDS",3,false).setData(flashRates[flashIndex]).setEditable(true).setConfirmEdit(false);
				
		addOption("EXTREME SPEED MODE",2,false);
		// Displays the mode label only; the three action items below change it.
		extremeSpeedMode  = addOption("MODE",2,false).setData(extremeSpeedModeValue);
		extremeSpeedBlank = addOption("BLANK PANELS",3,false).addAction();
		extremeSpeedFlashMax = addOption("FLASH MAX SPEED",3,false).addAction();
		extremeFlashAlternate = addOption("ALTERNATE FLASH",3,false).addAction();
		
	}
	
	/**
	 * Matches the chosen item by identity. Edited fields only get a prompt, since edit has already
	 * changed their values. Mode items set speedMode (3 blank, 2 flash max, 1 alternate) and the
	 * label. Returns id, or -1 if applying to the handler threw.
	 */
	public int action(DisplayItem action)
	{
		

		if(action == normalSpeedMin)
		{
			setActionResponse("SPEED SET. CONTINUE AND CONFIRM");
		}
		if(action == normalSpeedMax)
		{
			setActionResponse("SPEED SET. CONTINUE AND CONFIRM");
		}
		if(action == normalRefreshRate)
		{
			setActionResponse("REFRESH SET PLEASE CONTINUE AND CONFIRM");
		}
		if(action == excessiveSpeedMax)
		{
			setActionResponse("SPEED SET PLEASE CONTINUE AND CONFIRM");
		}
		if(action == excessiveSpeedFlashRate)
		{
			setActionResponse("FLASH RATE SET PLEASE CONTINUE AND CONFIRM");
		}
		
		if(action == extremeSpeedBlank)
		{
			setActionResponse("BLANK MODE SELECTED PLEASE CONFIRM");
			speedMode = 3;
			extremeSpeedModeValue = "BLANK";
			extremeSpeedMode.setData(extremeSpeedModeValue);
		}
		if(action == extremeSpeedFlashMax)
		{
			setActionResponse("MAX FLASH MODE SELECTED PLEASE CONFIRM");
			speedMode = 2;
			extremeSpeedModeValue = "FLASH MAX SPEED";
			extremeSpeedMode.setData(extremeSpeedModeValue);
		}
		if(action == extremeFlashAlternate)
		{
			setActionResponse("ALT FLASH MODE SELECTED PLEASE CONFIRM");
			speedMode = 1;
			extremeSpeedModeValue = "ALTERNATE FLASH";
			extremeSpeedMode.setData(extremeSpeedModeValue);
		}

		if(action == confirm)
		{
			try {

				RSTSLTInterface.inProgress("SAVING...");
	
				setActionResponse("RST UPDATED");
	
				// Cleared before the handler calls, so the next reset reloads from the handler
				// even if a later call throws.
				keepState = false;
	
				//apply settings through the RST handler
				rstHandler.setNormalSpeeds(	normalSpeedMinValue,normalSpeedMaxValue);
				rstHandler.setRefreshRate(refreshRates[refreshIndex]);
	
				rstHandler.setMode(speedMode);
	
				rstHandler.setFlashRate(flashRates[flashIndex]);	
				rstHandler.setExcessiveSpeed(excessiveSpeedMaxValue);
	
				// Runs last, after every setter has received its value.
				rstHandler.implementFieldValues();
				
			} catch (Error|Exception e) {
				
				e.printStackTrace();
				
				System.out.println("RSTConfigPageNew Error implementing RST values");
				
				return -1;
			}
		}

		return id;
	}
	
	/**
	 * Direction 1 steps a value down and 0 steps it up; any other direction leaves it unchanged.
	 * Each branch writes the new value to its item and returns that item's edit index.
	 */
	public int edit(DisplayItem edit, int direction)
	{
		
		if(edit == normalSpeedMin)
		{

			// With defaults 5 and 45: stepping down from 5 gives 4, which wraps to 45; stepping up
			// from 44 reaches 45, which wraps to 5.
			if(direction == 1){
				normalSpeedMinValue--;
			if(normalSpeedMinValue < 5)
			normalSpeedMinValue = normalSpeedMaxValue;
			edit.setData(normalSpeedMinValue);
			} else if (direction == 0) {
			normalSpeedMinValue++;
			if(normalSpeedMinValue >= normalSpeedMaxValue)
			normalSpeedMinValue = 5;
			edit.setData(normalSpeedMinValue);
			}
	
			return(edit.getEditIndex());
		}
		
		if(edit == normalSpeedMax)
		{
			// The maximum runs from min to 150: stepping below min wraps to 150, and stepping
			// above 150 wraps to min.
			if(direction == 1){
				normalSpeedMaxValue--;
			if(normalSpeedMaxValue < normalSpeedMinValue)
			normalSpeedMaxValue = 150;
			edit.setData(normalSpeedMaxValue);
			
			// The excessive title follows the new maximum at once, so the range label stays in
			// step while editing.
			String excessTitle = Integer.toString(normalSpeedMaxValue+1) + " TO";
			excessiveSpeedMax.setText(excessTitle);
			} else if (direction == 0) {
			normalSpeedMaxValue++;
			if(normalSpeedMaxValue > 150)
			normalSpeedMaxValue = normalSpeedMinValue;
			edit.setData(normalSpeedMaxValue);
			
			String excessTitle = Integer.toString(normalSpeedMaxValue+1) + " TO";
			excessiveSpeedMax.setText(excessTitle);
			}
			return(edit.getEditIndex());
		}
		
		if(edit == normalRefreshRate)
		{
			if(direction == 1){
				
				// The index wraps both ways, so stepping down from 0.5 s gives 5.0 s and stepping
				// up from 5.0 s gives 0.5 s.
				refreshIndex--;
				if(refreshIndex < 0){
					refreshIndex = refreshRates.length -1;
				}
				edit.setData(refreshRates[refreshIndex]);	
			} else if (direction == 0) {
	
				refreshIndex++;
				if(refreshIndex >= refreshRates.length){
					refreshIndex = 0;
				}
				edit.setData(refreshRates[refreshIndex]);	
			}
			return(edit.getEditIndex());
		}
		
		if(edit == excessiveSpeedMax)
		{

			// Stepping down below the normal maximum wraps to 150. Stepping up to 150 wraps back
			// to the normal maximum, so 149 up gives 45 with the default maximum.
			if(direction == 1){
				excessiveSpeedMaxValue--;
			if(excessiveSpeedMaxValue < normalSpeedMaxValue)
			excessiveSpeedMaxValue = 150;
			edit.setData(excessiveSpeedMaxValue);
			} else if (direction == 0) {
			excessiveSpeedMaxValue++;
			if(excessiveSpeedMaxValue >= 150)
			excessiveSpeedMaxValue = normalSpeedMaxValue;
			edit.setData(excessiveSpeedMaxValue);
			}
			return(edit.getEditIndex());
		}
		
		if(edit == excessiveSpeedFlashRate)
		{
			if(direction == 1){
				
				// Wraps like the refresh rate: stepping down from 0.1 gives 1.0, and stepping up
				// from 1.0 gives 0.1.
				flashIndex--;
				if(flashIndex < 0){
					flashIndex = flashRates.length -1;
				}
	
				edit.setData(flashRates[flashIndex]);
				
			} else if (direction == 0) {
	
				flashIndex++;
				if(flashIndex >= flashRates.length){
					flashIndex = 0;
				}
	
				edit.setData(flashRates[flashIndex]);
				
			}
			return(edit.getEditIndex());
		}
		
		return edit.getEditIndex();
	}
	
	/**
	 * On reload, every value and the excessive title are written back onto their items, and
	 * keepState is set so later resets skip the reload.
	 */
	public void reset() {
		
		if(!keepState)
		{
		
		getRSTData();
		getRSTMode();

		normalSpeedMin.setData(normalSpeedMinValue);
		normalSpeedMax.setData(normalSpeedMaxValue);
		normalRefreshRate.setData(refreshRates[refreshIndex]);

		String excessTitle = Integer.toString(normalSpeedMaxValue+1) + " TO";

		excessiveSpeedMax.setData(excessiveSpeedMaxValue);
		excessiveSpeedMax.setText(excessTitle);

		excessiveSpeedFlashRate.setData(flashRates[flashIndex]);
		extremeSpeedMode.setData(extremeSpeedModeValue);
		keepState = true;
		}
	}

	/**
	 * Clears keepState so the next reset reloads, and stores the given start, index and line in
	 * the inherited page-position fields.
	 */
	public void dispose(int start,int index,int line) {
		keepState = false;
		pageStart = start;
		pageIndex = index;
		pageLine = line;
	}	

	//#############################  RST SETTINGS LOADING ###################################//

	public void getRSTData()
	{		
		// Each zero reading is replaced with its default. The rates are then matched to table
		// entries within 0.01, because a float read back may not equal the table entry exactly. An
		// unmatched refresh rate falls back to index 15 (2.0 s), and an unmatched flash rate falls
		// back to index 0 (0.1 s).
		System.out.println("RSTConfigPageNew getRSTData()");
		normalSpeedMinValue = rstHandler.getNormalSpeedMinimum();

		if(normalSpeedMinValue == 0){
			normalSpeedMinValue = normalSpeedMinValueDefault;
		}
		
		normalSpeedMaxValue = rstHandler.getNormalSpeedMaximum();
		if(normalSpeedMaxValue == 0){
			normalSpeedMaxValue = normalSpeedMaxValueDefault;
		}
		
		normalRefreshRateValue = rstHandler.getRefreshRate();
		if(normalRefreshRateValue == 0){
			normalRefreshRateValue = normalRefreshRateValueDefault;
		}

		excessiveSpeedMaxValue = rstHandler.getExcessiveSpeed();
		if(excessiveSpeedMaxValue == 0){
			excessiveSpeedMaxValue = excessiveSpeedMaxValueDefault;	
		}
		
		excessiveSpeedFlashRateValue = rstHandler.getFlashRate();
		if(excessiveSpeedFlashRateValue == 0){
			excessiveSpeedFlashRateValue = excessiveSpeedFlashRateValueDefault;
		}

		boolean foundRefresh = false;
		boolean foundFlashrate = false;
		
		for(int i = 0; i < refreshRates.length; i++){
			if(((refreshRates[i] - normalRefreshRateValue) < 0.01f) && ((refreshRates[i] - normalRefreshRateValue) > -0.01f)){
				refreshIndex = i;
				foundRefresh = true;
				break;
			}
		}

		for(int i = 0; i < flashRates.length; i++){
			if(Math.abs(flashRates[i] - excessiveSpeedFlashRateValue) < 0.01f){
				flashIndex = i;
				foundFlashrate = true;
				break;
			}
		}

		if(!foundFlashrate){
			flashIndex = 0;
		}
		if(!foundRefresh){
			refreshIndex = 15;
		}
	}

	public void getRSTMode()
	{
		// Maps the handler's mode code to its label: 1 is alternate flash, 2 is flash max speed
		// and 3 is blank panels. Any other code is kept in speedMode as read.
		System.out.println("RSTConfigPageNew getRSTMode()");
		speedMode = rstHandler.getMode();
		
		if(speedMode == 1){
			extremeSpeedModeValue = "ALTERNATE FLASH";
		} else if(speedMode == 2){
			extremeSpeedModeValue = "FLASH MAX SPEED";
		} else if(speedMode == 3){
			extremeSpeedModeValue = "BLANK PANELS";
		}
	}
}
