package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every character LCD page. A page is a list of DisplayItems; option 0 is normally the
 * title. RSTSLTInterface draws four options at a time, moves the cursor, and on select asks the
 * page what to do through select(), which follows the item's link or runs the page's action().
 * A page answers with a page id to open, ERROR (-1), DO_NOTHING or CONFIRM_ACTION.
 */
public abstract class CharCellPage {

	/** Page id, set by RSTSLTInterface when it creates the page. */
	public int id;

	/** The page's lines, in drawing order. */
	public List<DisplayItem> options = new ArrayList<DisplayItem>();

	/** Saved scroll start, cursor index and cursor line, restored when the page is returned to. */
	public int pageStart = 0;
	public int pageIndex = 1;
	public int pageLine = 1;

	/** The page stays on screen (no success page) after a successful action. */
	public boolean keepState = false;

	/** A successful action goes straight to the page it returns instead of the success page. */
	public boolean skipSuccessPage = false;

	/** Leaving the page (back or home) asks first, with getExitWarn() as the question. */
	public boolean warnOnExit = false;
	private String exitWarn = "";

	public boolean scrollable = true;

	/** Text the success or error page shows after this page's last action. */
	private String actionResponse = null;

	protected RSTHandler handler;
	protected RSTSLTInterface ui;

	/** The sign's RST/SLT handler, for pages that are created without one. */
	protected static RSTHandler rstHandler() {
		return RSTSLTInterface.getInstance(RSTSLTInterface.boardWidth, RSTSLTInterface.boardHeight).getRSTHandler();
	}

	/** Runs the page's own work for a selected item with an action; returns the page id to open. */
	public abstract int action(DisplayItem action);

	/**
	 * Decides what selecting an item does: a confirm action that has not been confirmed asks
	 * for confirmation, an action runs action(), a link returns its page id.
	 */
	public int select(DisplayItem item) {
		if (item == null)
			return RSTSLTInterface.DO_NOTHING;
		if (item.hasConfirmAction()) {
			if (!item.takeConfirmation())
				return RSTSLTInterface.CONFIRM_ACTION;
			return runAction(item);
		}
		if (item.hasAction())
			return runAction(item);
		if (item.hasLink())
			return item.getLink();
		return RSTSLTInterface.DO_NOTHING;
	}

	/** Runs the action with no result text left from an earlier one. */
	private int runAction(DisplayItem item) {
		actionResponse = null;
		return action(item);
	}

	/**
	 * Changes the value of an item being edited; direction is RSTSLTInterface.UP or DOWN.
	 * Returns the LCD column for the edit cursor.
	 */
	public int edit(DisplayItem edit, int direction) {
		return getCurrentEditIndex(edit);
	}

	/** A key typed on the USB keyboard while an item is edited; returns the cursor column. */
	public int keyboardChar(DisplayItem edit, char c) {
		return getCurrentEditIndex(edit);
	}

	/** Backspace on the USB keyboard while an item is edited; returns the cursor column. */
	public int keyboardBackspace(DisplayItem edit) {
		return getCurrentEditIndex(edit);
	}

	/** LCD column of the edit cursor for the item's current stage. */
	public int getCurrentEditIndex(DisplayItem editItem) {
		if (editItem.isMultiStageEditable())
			return editItem.getEditIndex() + editItem.getMultiEditIndex();
		return editItem.getEditIndex();
	}

	/** Refreshes the page from the sign each time it is opened. */
	public void reset() {
	}

	/** Called when the page is left; keeps the cursor location. */
	public void dispose(int start, int index, int line) {
		saveLocation(start, index, line);
	}

	public void saveLocation(int start, int index, int line) {
		pageStart = start;
		pageIndex = index;
		pageLine = line;
	}

	/** Tells the page which page led to it. */
	public void priorPage(int which) {
	}

	public DisplayItem getOption(int index) {
		synchronized (options) {
			if (index < 0 || index >= options.size())
				return null;
			return options.get(index);
		}
	}

	public DisplayItem addOption(String text, int depth, boolean readOnly) {
		DisplayItem item = new DisplayItem(text, depth, readOnly);
		synchronized (options) {
			options.add(item);
		}
		return item;
	}

	/** Adds an item just before another one, or at the end if that one is not on the page. */
	public DisplayItem addOption(String text, int depth, boolean readOnly, DisplayItem before) {
		DisplayItem item = new DisplayItem(text, depth, readOnly);
		synchronized (options) {
			int at = before == null ? -1 : options.indexOf(before);
			if (at < 0)
				options.add(item);
			else
				options.add(at, item);
		}
		return item;
	}

	/** Removes an item; null or an item not on the page is ignored. */
	public void removeOption(DisplayItem item) {
		if (item == null)
			return;
		synchronized (options) {
			options.remove(item);
		}
	}

	public void setWarnOnExit(String warning) {
		warnOnExit = true;
		exitWarn = warning;
	}

	public String getExitWarn() {
		return exitWarn;
	}

	/** Sets the result text, unless this page skips the success page. */
	public void setActionResponse(String response) {
		if (!skipSuccessPage)
			actionResponse = response;
	}

	/** Sets the result text even when the success page is skipped (for error pages). */
	public void setActionResponseForReal(String response) {
		actionResponse = response;
	}

	public String getActionResponse() {
		return actionResponse;
	}
}
