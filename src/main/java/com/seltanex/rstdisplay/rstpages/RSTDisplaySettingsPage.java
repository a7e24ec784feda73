/*
 * Builds a display-settings menu for editing refresh and flash periods and choosing how speeds
 * above the maximum are shown. The constructor opens a local connection and librarian client,
 * builds two half-lit frames, then adds the menu items. action() routes each selected item to a
 * setter that updates the RST handler's mode or rate and sends a named sequence built from the
 * current fields. edit() steps those fields with wraparound, so a value has to be edited before
 * the matching action reads it. A nested packet handler stores incoming sequences with the four
 * RST titles in volatile fields, and dispose() removes it from the librarian.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.io.IOException;

/**
 * Display settings page. Each choice is written as a named sequence ("RST_normal", "RST_flashing",
 * "RST_alternating") through a local librarian client.
 */
public class RSTDisplaySettingsPage extends CharCellPage {

	/**
	 * Editable items whose data mirrors the refreshRate and flashRate fields; action() and edit()
	 * match the chosen item against these references by identity.
	 */
	DisplayItem refreshRateItem;
	DisplayItem flashRateItem;

	DisplayItem blankDisplayItem;
	DisplayItem alternateFlashItem;
	DisplayItem flashAllPanelItem;

	/**
	 * Both periods are whole numbers from 1 to 60 and start at 60; each sender multiplies them by
	 * 1000 for stage durations, so 60 gives 60000.
	 */
	int refreshRate = 60;
	int maxRefreshRate = 60;
	int minRefreshRate = 1;
	int flashRate = 60;
	int maxFlashRate = 60;
	int minFlashRate = 1;

	/**
	 * Client that every sequence is sent through; the packet handler's setProtocolHandler callback
	 * can replace it.
	 */
	private			LibrarianProtocol			librarian = null;
	public final 	MyLibrarianPacketHandler	librarianPacketHandler = new MyLibrarianPacketHandler();
	private volatile boolean fetchingSettings = true;
	
	/**
	 * Sequences stored by the packet handler by title; volatile, so a write on one thread is
	 * visible to reads on another.
	 */
	private volatile Sequence		normalSequence = null;			
	private volatile Sequence		flashingSequence = null;			
	private volatile Sequence		maxFlashingSequence = null;			
	private volatile Sequence		alternatingSequence = null;			
	

	private static final String LOG_ID = "RST Display Settings";
	
	/**
	 * Frame of height rows by width columns, filled by initAlternatingRectangles; panel2 holds the
	 * inverse of panel1.
	 */
	PictureElement[][] panel1;
	
	PictureElement[][] panel2;

	public static DirectConnectionManager connectionManager;

	public static byte[] networkSecret = null;
	
	public RSTDisplaySettingsPage()
	{


		// Assigns the static connection fields, so every new instance replaces the shared manager
		// and secret.
		networkSecret = DisplayController.dc.networkSecret;

		try {
			
			// Connects to the local host with port 0 and the shared network secret; any failure
			// here or in the next steps is printed and construction goes on.
			connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);

			connectionManager.connect(null);

			librarian = new LocalLibrarianProtocol(null, true);

			// The cast holds because librarian was created as a LocalLibrarianProtocol on the line
			// above.
			DisplayController.dc.librarianServer.addLocalClient((LocalLibrarianProtocol)librarian);
			

		} catch (Error|Exception e) {

			System.out.println("ERROR CONSTRUCTING RST DISPLAY CONNECTIONS");
			
			e.printStackTrace();
		}

		// The split frames must be built before any alternate-flash request, because they use the
		// board size.
		initAlternatingRectangles(RSTSLTInterface.boardWidth,RSTSLTInterface.boardHeight);

		addOption("DISPLAY SETTINGS",1,true);

		addOption("DISPLAY SPEED REFRESH RATE",2,false);
		refreshRateItem = addOption("SECONDS",3,false).setEditable(true).setData(refreshRate);	

		addOption("OVER SPEED LIMIT FLASH RATE",2,false);
		flashRateItem = addOption("SECONDS",3,false).setEditable(true).setData(flashRate);	

		addOption("ABOVE MAXIMUM DISPLAY SPEED",2,false);
		blankDisplayItem = addOption("BLANK DISPLAY",2,false).addAction();
		alternateFlashItem = addOption("ALTERNATING FLASH",2,false).addAction();
		flashAllPanelItem = addOption("FLASH ALL PANELS",2,false).addAction();
	}

	public int action(DisplayItem action) {

		if (action == refreshRateItem) {
			// This passes the item's data, but the methods read the refreshRate and flashRate
			// fields, which edit() keeps in step.
			setRefreshRate(action.getIntData());
		}

		if (action == flashRateItem) {
			setFlashRate(action.getIntData());
		}

		if (action == blankDisplayItem) {
			setBlankDisplay();
		}

	
		if (action == alternateFlashItem) {
			setAlternateFlash();
		}

		if (action == flashAllPanelItem) {
			setFlashAllPanels();
		}


		return id;
	}

	public int edit(DisplayItem edit,int direction) 
	{
		// Direction 0 steps up and 1 steps down, wrapping inside the min and max: 60 stepped up
		// gives 1, and 1 stepped down gives 60. Any other direction leaves the value as it is but
		// still rewrites the item data.
		if (edit == refreshRateItem) {

			if(direction == 0){
				refreshRate++;
				if(refreshRate > maxRefreshRate){
					refreshRate = minRefreshRate;
				}
			}
			if(direction == 1){
				refreshRate--;
				if(refreshRate < minRefreshRate){
					refreshRate = maxRefreshRate;
				}
			}
			refreshRateItem.setData(refreshRate);
		}

		// Same wrap rule as the refresh rate, applied to flashRate within 1 to 60.
		if (edit == flashRateItem) {

			if(direction == 0){
				flashRate++;
				if(flashRate > maxFlashRate){
					flashRate = minFlashRate;
				}
			}
			if(direction == 1){
				flashRate--;
				if(flashRate < minFlashRate){
					flashRate = maxFlashRate;
				}
			}
			flashRateItem.setData(flashRate);
		}

		
		// Returns the item's edit index for every item, including ones this page does not change.
		return(edit.getEditIndex());
	}

	public void dispose(int start,int index,int line) {
		
		// Removes the packet handler, then stores the page position values passed in.
		librarian.removeListener(librarianPacketHandler);
		
		pageStart = start;
		pageIndex = index;
		pageLine = line;
	}


	public boolean setFlashRate(int flash){

		// The handler gets the rate before the sequence is sent; a failed send is only printed,
		// and the method still returns true.
		rstHandler().setFlashRate(flashRate);
		System.out.println("SET FLASH RATE CALLED< RST_FLASHING SETTING NOW");
		SequenceBuffer buf = new SequenceBuffer("RST_flashing");

		// Two stages of the same length, speed then blank, make one flash cycle: a rate of 2 gives
		// 2000 for each stage.
		buf.addStage(new Message(new DynamicString("<Radar>"),"", flashRate*1000), flashRate*1000,0);
		buf.addStage(new Message(new StaticString(""),"", flashRate*1000), flashRate*1000,0);

		try {

			System.out.println("Sending flash rate");

			librarian.sendItem(buf);

		} catch (IOException ex) {
			

			System.out.println("RSTSLTDisplaySettingsPage Error setting flash rate RST_FLASHING");

			ex.printStackTrace();
		}

		return true;
	}

	/*
	 * Sends the normal sequence with the current refresh rate
	 */
	public boolean setRefreshRate(int refresh){
		
		rstHandler().setRefreshRate(refreshRate);
		System.out.println("SET REFRESH RATE CALLED< RST_NORMAL SETTING NOW");

		SequenceBuffer buf = new SequenceBuffer("RST_normal");
		
		// One stage that shows the radar speed for refreshRate*1000, so a rate of 5 gives 5000.
		buf.addStage(new Message(new DynamicString("<Radar>"),"", refreshRate*1000), refreshRate*1000,0);
		
		try {
			
			librarian.sendItem(buf);
			
		} catch (IOException ex) {
			
			
			Log.error(LOG_ID, "Error setting refresh rate", ex);
		}
		return true;
	}

	public boolean setBlankDisplay(){

		rstHandler().setMode(RSTHandler.BLANK_MODE);

		// Unlike the other mode setters, this one sends no sequence and returns the result of
		// SpeedSettingsPage.apply.
		return SpeedSettingsPage.apply(rstHandler());
	}

	public boolean setAlternateFlash(){

		rstHandler().setMode(RSTHandler.ALTERNATE_FLASH_MODE);
		// The result of apply is ignored here; the method returns true either way.
		SpeedSettingsPage.apply(rstHandler());

		System.out.println("SETTING ALTERNATE FLASH HERE!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		SequenceBuffer buf = new SequenceBuffer("RST_alternating");

		//alternate between the two half-lit frames, each followed by a blank stage
		buf.addStage(new Message(new Image(panel1, 1, 1, TextAreaBlock.NULL_ARRAY),"" ,flashRate*1000), flashRate*1000,0);
		// The blank gap between frames is fixed at 100, whatever the flash rate.
		buf.addStage(new Message(new StaticString(""),"", 100), 100,0);

		// With flashRate 3 the full cycle is 3000 + 100 + 3000 + 100 = 6200.
		buf.addStage(new Message(new Image(panel2, 1, 1, TextAreaBlock.NULL_ARRAY),"" ,flashRate*1000), flashRate*1000,0);
		buf.addStage(new Message(new StaticString(""),"", 100), 100,0);

		try {

			librarian.sendItem(buf);

		} catch (IOException ex) {
			
			
			System.out.println("Error setting alternate flash");
			
			ex.printStackTrace();
		}

		return true;
	}

	public boolean setFlashAllPanels(){

		rstHandler().setMode(RSTHandler.FLASH_MAX_MODE);
		SpeedSettingsPage.apply(rstHandler());
		// Uses the same title and two-stage layout as setFlashRate, but does not pass the rate to
		// the handler.
		SequenceBuffer buf = new SequenceBuffer("RST_flashing");

		//stage 1: show the speed
		buf.addStage(new Message(new DynamicString("<Radar>"),"", flashRate*1000), flashRate*1000,0);
		//stage 2: blank
		buf.addStage(new Message(new StaticString(""),"",flashRate*1000), flashRate*1000,0);

		try {
			librarian.sendItem(buf);
		} catch (IOException ex) {
			Log.error(LOG_ID, "Failed to flash all panels", ex);
		}

		return true;
	}

	private void initAlternatingRectangles(int width, int height)
	{
		// With an odd width the extra middle column falls in the second half. Width 5 gives 2
		// columns on the left and 3 on the right.
		int breakIndex = width/2;

		//first frame: left half lit
		panel1 = new PictureElement[height][width];

		// Each row splits at the same column, so the lit halves of panel1 and panel2 never overlap
		// and together cover the whole board.
		for(int i = 0; i < height; i++){
			for(int j = 0; j < breakIndex; j++){
				panel1[i][j] = GrayscalePictureElement.WHITE;
			}
			for(int j = breakIndex; j < width; j++){
				panel1[i][j] = GrayscalePictureElement.BLACK;
			}
		}

		//inverse pattern second frame
		panel2 = new PictureElement[height][width];


		for(int i = 0; i < height; i++){
			for(int j = 0; j < breakIndex; j++){
				panel2[i][j] = GrayscalePictureElement.BLACK;
			}
			for(int j = breakIndex; j < width; j++){
				panel2[i][j] = GrayscalePictureElement.WHITE;
			}
		}


	}

//######################################################################################################
//												Librarian Packet Handler
//######################################################################################################

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			// The protocol can swap in a new librarian instance through this callback.
			librarian = p;
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			// Only the four RST titles are captured. Any other title is ignored.
			if (fetchingSettings) 
			{
				boolean good = false;
				
				// Titles are compared exactly and case-sensitively, with the literal first, so a
				// null title matches nothing.
				Sequence s = p.getItem();
				
				String title = s.getTitle();
				
				if ("RST_normal".equals(title)) {
					good = true;
					normalSequence = s;
					
				}else if ("RST_flashing".equals(title)) {
	
					good = true;
					flashingSequence = s;
						
				}else if ("RST_max_flashing".equals(title)) {
					
					maxFlashingSequence = s;
					good = true;
					
				}else if ("RST_alternating".equals(title)) {
					alternatingSequence = s;
					good = true;
				}
				
			}
		}
		
	}

}
