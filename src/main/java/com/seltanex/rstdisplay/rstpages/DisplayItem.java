package com.seltanex.rstdisplay.rstpages;

/**
 * One line of a character LCD page: a label at a depth (indent), optional data drawn after
 * "label: ", and what selecting it does (a link to a page id, an action on the page, or an edit
 * of the data, in one or several stages). Setters return the item so pages can chain them.
 */
public class DisplayItem {

	private String text;
	private int depth;
	private boolean readOnly;
	private String data = null;
	private String userTextData = null;

	private int link = -1;
	private boolean action = false;
	private boolean confirmAction = false;
	private boolean confirmed = false;
	private String confirmText = null;

	private boolean editable = false;
	private boolean confirmEdit = true;
	private boolean multiStage = false;
	private int multiEditLength = 0;
	private int multiEditIndex = 0;
	private boolean earlyFinish = false;

	private boolean start = false;

	/** True when the item takes two display rows; RSTSLTInterface steps over it by two. */
	public boolean overflow = false;

	public DisplayItem(String text, int depth, boolean readOnly) {
		this.text = text == null ? "" : text;
		this.depth = depth;
		this.readOnly = readOnly;
	}

	public String getText() {
		return text;
	}

	public DisplayItem setText(String text) {
		this.text = text == null ? "" : text;
		return this;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	// ---------------------------------------------------------------- data

	public boolean hasData() {
		return data != null;
	}

	public String getData() {
		return data;
	}

	public String getStringData() {
		return data;
	}

	/** The data as a whole number; data that is not one throws NumberFormatException. */
	public int getIntData() {
		return Integer.parseInt(data.trim());
	}

	public DisplayItem setData(String data) {
		this.data = data;
		return this;
	}

	public DisplayItem setData(int data) {
		this.data = Integer.toString(data);
		return this;
	}

	public DisplayItem setData(float data) {
		this.data = Float.toString(data);
		return this;
	}

	public DisplayItem setData(double data) {
		this.data = Double.toString(data);
		return this;
	}

	public String getUserTextData() {
		return userTextData;
	}

	public DisplayItem setUserTextData(String userTextData) {
		this.userTextData = userTextData;
		return this;
	}

	// ---------------------------------------------------------------- links and actions

	public DisplayItem setLink(int link) {
		this.link = link;
		return this;
	}

	public int getLink() {
		return link;
	}

	public boolean hasLink() {
		return link >= 0;
	}

	/** Selecting the item runs the page's action() (and then shows its result). */
	public DisplayItem addAction() {
		action = true;
		confirmAction = false;
		confirmed = false;
		return this;
	}

	/**
	 * Selecting the item asks for confirmation first (RSTSLTInterface opens the confirm page);
	 * once confirmed, the page's action() runs. Such an item has no plain action.
	 */
	public DisplayItem addConfirmAction() {
		action = false;
		confirmAction = true;
		confirmed = false;
		return this;
	}

	/** As addConfirmAction(), with the question the confirmation page asks. */
	public DisplayItem addConfirmAction(String question) {
		confirmText = question;
		return addConfirmAction();
	}

	/** A plain action: after it runs, the success or error page shows the result. */
	public boolean hasAction() {
		return action;
	}

	public boolean hasConfirmAction() {
		return confirmAction;
	}

	/** The question asked before the action runs, or null for the default one. */
	public String getConfirmText() {
		return confirmText;
	}

	/** Marks the pending confirmation as answered yes, so the next select runs the action. */
	public void actionConfirmed() {
		confirmed = true;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	/** Consumes a confirmation: the action may run once, then asks again. */
	boolean takeConfirmation() {
		boolean c = confirmed;
		confirmed = false;
		return c;
	}

	// ---------------------------------------------------------------- editing

	public DisplayItem setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	/** Edited in length stages (one per character or digit), stage index from 0. */
	public DisplayItem setEditableMultiStage(boolean editable, int length) {
		this.editable = editable;
		this.multiStage = editable;
		this.multiEditLength = length;
		this.multiEditIndex = 0;
		return this;
	}

	public boolean isMultiStageEditable() {
		return multiStage;
	}

	public int getMultiEditIndex() {
		return multiEditIndex;
	}

	public void setMultiEditIndex(int index) {
		multiEditIndex = index;
	}

	public int getMultiEditLength() {
		return multiEditLength;
	}

	public boolean isEditDone() {
		return multiEditIndex >= multiEditLength;
	}

	/** Lets a multi-stage edit be finished before its last stage. */
	public DisplayItem allowEarlyFinish(boolean allow) {
		earlyFinish = allow;
		return this;
	}

	public boolean isEarlyFinishAllowed() {
		return earlyFinish;
	}

	/** Whether a finished edit is confirmed before the page's action runs. */
	public DisplayItem setConfirmEdit(boolean confirm) {
		confirmEdit = confirm;
		return this;
	}

	public boolean getConfirmEdit() {
		return confirmEdit;
	}

	/**
	 * LCD column of the first data character: the label starts at the depth column and is
	 * followed by ": ".
	 */
	public int getEditIndex() {
		return depth + text.length() + 2;
	}

	// ---------------------------------------------------------------- cursor

	/** Marks the item the cursor starts on when the page opens. */
	public DisplayItem setStart() {
		start = true;
		return this;
	}

	public boolean isStart() {
		return start;
	}

	@Override
	public String toString() {
		return hasData() ? text + ": " + data : text;
	}
}
