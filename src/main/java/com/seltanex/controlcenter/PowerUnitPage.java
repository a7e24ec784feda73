package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * PowerUnitPage is a interface towards display a set of PowerUnit objects. It
 * has multiple types of views: a compact view, an expanded view and, if the
 * page supports it, a message view.
 * <p>
 * This page is meant to be thin in a MVC sense, it should provide view
 * functionality and show data. The actual data should be gathered and
 * controlled by corresponding implementations of the UnitManager interface.
 * 
 */
public abstract class PowerUnitPage<T extends PowerUnit> extends JPanel implements UnitManager, ControlCenterTab {
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "PowerUnitPage";

	/** All of the entries for this panel, whether or not they are represented in the current view */
	ArrayList<T> entries = new ArrayList<T>(512);
	/** Subset of the entries that satisfy the current search filter */
	ArrayList<T> visibleEntries = new ArrayList<T>(64);

	protected AbstractButton clearSearchButton;
	protected AbstractButton compactViewButton;
	protected AbstractButton normalViewButton;
	protected AbstractButton detailViewButton;
	protected JTextField searchField;
	
	public ControlCenter controlCenter;
	
	//Is this view showing active units?
	protected boolean viewActiveUnits = true;
	//Is this view showing inactive units?
	protected boolean viewInactiveUnits = false;
	//Is this view showing deleted units?
	protected boolean viewDeletedUnits = false;
	
	protected JButton clearOverrideButton;

	protected final String filterInstructions = TR.get("Search Units...");

    
	/** Show message view page */
    protected JToggleButton messageViewButton;
	protected JButton selectAllButton;
	protected JButton deselectAllButton;

	protected PowerUnitPage<T>.TopBar topBar;

	protected JComponent sideBar;

	protected JComponent mainComponent;

	protected final LibrarianProtocol organizationLibrarian;

	private final boolean pageSupportsMessageView;

    
    /** Construct page and add all the needed components. */
    public PowerUnitPage (ControlCenter cs, boolean messageView, LibrarianProtocol organizationlibrarian) {
        controlCenter = cs;
        organizationLibrarian = organizationlibrarian;
        pageSupportsMessageView = messageView;

        createMainComponent();
        createSideBar();
	
	topBar = new TopBar(this, mainComponent);
        
	setLayout(new BorderLayout());
	add(topBar, BorderLayout.PAGE_START);
	add(sideBar, BorderLayout.LINE_END);
	add(mainComponent, BorderLayout.CENTER);
    }

    
	/**
	 * Make the column for the side bar
	 */
	protected abstract void createSideBar();
	
	/**
	 * Make the main element that will contain the data for this page
	 */
	protected abstract void createMainComponent();


	/**
	 * Allows the user to debug the selected units
	 */
	@Override
	public abstract void debugUnit();
	/**
	 * Allows the user to manage the selected units
	 */
	@Override
	public abstract void manageUnit();
	/**
	 * Allows the user to edit the selected units
	 */
	@Override
	public abstract void editUnit();
	/**
	 * Allows the user to create a new unit
	 */
	@Override
	public abstract void createUnit();

    /**
     * Adapt this page to the given account. This may involve changing the ui. 
     */
    public abstract void adaptToAccount(MsgUserAccount account);

    
	/**
	 * Filters the entries of the current view by the given text and updates the visible units.
	 */
	protected void filterUnits(String filter) {
		
		// centralize case sensitivity at top of method
		boolean case_sensitive = !filter.equals(filter.toLowerCase());

		//Units that match the filter.
		ArrayList<T> new_visible_entries = new ArrayList<T>();
		
		//The filter is empty, show all units.
		if("".equals(filter)) {
			//Add all of the view filtered entries to the visible units.
			new_visible_entries.addAll(getViewFilteredEntries());
		} else {
			// The filter is matched as plain substrings, so an all-lowercase filter still only
			// matches lowercase text; both branches below call the same test, so case_sensitive
			// does not change the result.
			for(T entry : getViewFilteredEntries()) {
				if(case_sensitive) {
					if(unitMatchesFilter(entry, filter)) new_visible_entries.add(entry);
		    	} else {
		    		if(unitMatchesFilter(entry, filter)) new_visible_entries.add(entry);
		    	}
			}
		}
		
		//Update the internal list of visible units
		visibleEntries.clear();
		visibleEntries.addAll(new_visible_entries);
		
		//Refresh the filter of units shown.
		setVisibleUnits();


		// Runs after setVisibleUnits so selectAllUnits acts on the freshly filtered set. A filter
		// with no matches leaves the previous selection untouched.
		if(ControlCenter.requireSelectionToAct) {
			if("".equals(filter)) {
				//The filter was reset, remove all user's selections.
				deselectAllUnits();
				
			} else if(new_visible_entries.size() > 0) {
				//Units match the filter: select exactly the matching units.
				
				//Clear all selections.
				deselectAllUnits();
				
				//Reselect all the units that appear.
				selectAllUnits();
			}
		}
	}
	
        
	private ArrayList<T> getViewFilteredEntries() {
		ArrayList<T> list = new ArrayList<T>();
		
		for(T entry : entries) {
			// A unit joins the list if it passes any one of the three view flags. Active and
			// inactive units are hidden when deleted unless deleted units are also being viewed,
			// so the "Deleted Units" choice shows only deleted ones and "All Units" shows
			// everything.
			if(viewActiveUnits && entry.isActive() && (viewDeletedUnits || !entry.isDeleted())) {
				list.add(entry);
			} else if(viewInactiveUnits && !entry.isActive() && (viewDeletedUnits || !entry.isDeleted())) {
				list.add(entry);
			} else if(viewDeletedUnits && entry.isDeleted()) {
				list.add(entry);
			}
		}
		
		return list;
	}

	private boolean unitMatchesFilter(PowerUnit entry, String filter) {
		UnitData d = entry.unitData;
		
		// id is read without a null check, so every unit is expected to carry a non-null id; the
		// other fields may be null and are then skipped.
		return d.id.indexOf(filter)!=-1 ||
				(d.description!=null && d.description.indexOf(filter)!=-1) ||
				(d.solarcommID!=null && d.solarcommID.indexOf(filter)!=-1) ||
				(d.factorySerialNumber!=null && d.factorySerialNumber.indexOf(filter)!=-1);
	}
	
	/**
	 * Notifies the currently active view that it is in focus.
	 */
	@Override
	public void activeTab() {
	}

	/**
	 * Notifies the currently active view that it is no longer in focus.
	 * 
	 * This method is mirrored with activeTab.
	 */
	@Override
	public void inactiveTab() {
	}

	/**
	 * Adds or removes the view components as necessary. 
	 */
	protected abstract void setInterfaceForUnitView(boolean clearVisibleUnits);

	/**
	 * @return An array of the currently selected units for this page. 
	 */
	public abstract PowerUnit[] getSelectedUnits();

	/**
	 * Adds the visible units to the main component for display.
	 */
	protected abstract void setVisibleUnits();
	
	/**
	 * Selects all visible units
	 */
	protected abstract void selectAllUnits();

	/**
	 * Removes the selection on all visible units
	 */
	protected abstract void deselectAllUnits();

	/**
	 * Clears any selections associated with the last entry, for shift-click selections
	 */
	protected abstract void clearLastSelectedEntry();
		
	/**
	 * Clears the filter to show all unit entries.
	 */
	protected void clearFilter() {
		// Restores the gray placeholder text; getFilterText treats that exact text as an empty
		// filter, so the units are not filtered by the placeholder itself.
		searchField.setText(filterInstructions);
		searchField.setForeground(Color.gray);
		filterUnits("");
		// filterUnits already calls setVisibleUnits, so the view is refreshed twice here.
		setVisibleUnits();			
	}

	public void unitDataChanged() {
		repaint();
	}

	protected String getFilterText() {
		String text = searchField.getText();
		// The placeholder shares the field with user input, so typing exactly the placeholder text
		// is read as no filter at all.
		if (filterInstructions.equals(text)) {
			return "";
		}
		return text;
	}

    /**
     * This method creates a new request to change the unit's status to inactive.
     * @param entry the unit to deactivate.
     */
    public void deactivateUnit (PowerUnit entry) {
	// Works on a copy so the shown unit keeps its current state until the control center applies
	// the update.
	UnitData d = new UnitData(entry.unitData);
	d.active = false;
	controlCenter.updateUnit(d);
    }

    /**
     * This method activates all the selected units
     */
    @Override
    public void activateUnit () {
        for (PowerUnit u : getSelectedUnits()) {
		// The copy has its organization, connection and password fields nulled before sending, so
		// the update carries only the status change and none of those values. The same pattern is
		// used by deactivate, delete and undelete below.
		UnitData ud = new UnitData(u.unitData);
		ud.active=true;
		ud.deleted=false;
		ud.solarnetOrganization=null;
		ud.connectionAddress=null;
		ud.connectionType=null;
		ud.password=null;
                controlCenter.updateUnit(ud);
        }
    }

    /**
     * This method deactivates all the selected units
     */
    @Override
    public void deactivateUnit () {
        for (PowerUnit u : getSelectedUnits()) {
		UnitData ud = new UnitData(u.unitData);
		ud.active=false;
		ud.deleted=false;
		ud.solarnetOrganization=null;
		ud.connectionAddress=null;
		ud.connectionType=null;
		ud.password=null;
                controlCenter.updateUnit(ud);
        }
    }

    /**
     * This method sends a request to delete all the selected units
     */
    @Override
    public void deleteUnit () {
        for (PowerUnit u : getSelectedUnits()) {
            Log.info(LOG_ID,"Deleting unit %s",u);
		UnitData ud = new UnitData(u.unitData);
		// Deleting also marks the unit inactive, so a deleted unit never counts as active in the
		// view filters or the dialog checks.
		ud.active=false;
		ud.deleted=true;
		ud.solarnetOrganization=null;
		ud.connectionAddress=null;
		ud.connectionType=null;
		ud.password=null;
                controlCenter.updateUnit(ud);
        }
    }

    /**
     * This method sends a request to undelete all of the selected units.
     */
    @Override
    public void undeleteUnit () {
        for (PowerUnit u : getSelectedUnits()) {
		UnitData ud = new UnitData(u.unitData);
		// Undeleting also reactivates the unit, the same as activateUnit does.
		ud.active=true;
		ud.deleted=false;
		ud.solarnetOrganization=null;
		ud.connectionAddress=null;
		ud.connectionType=null;
		ud.password=null;
                controlCenter.updateUnit(ud);
        }
    }

	/**
	 * Switches to the view for a compact set of controls for a unit. Usually
	 * this is a short, non-editable view
	 */
	public abstract void switchToCompactView();


	/**
	 * Switches to a view for the messages of a unit.
	 */
	public abstract void switchToMessageView();

	/**
	 * Switches to the view for a normal set of controls for a unit. Usually
	 * this is a longer view with editable and visible contents.
	 * */
	public abstract void switchToNormalView();

    
    /**
     * This class contains all of the buttons and components for the top bar.
     */
    protected class TopBar extends JComponent implements ActionListener {
	private static final long serialVersionUID = 1L;

	JButton unitFunctionsButton;
		private final UnitFunctionsDialog unitFunctionsDialog;
	JComboBox<String> viewDropdown;

	public TopBar (UnitManager manager, JComponent scrollPane) {
		// The dialog is built once here and reused; showUnitFunctionsDialog only updates which
		// buttons are enabled before showing it.
		unitFunctionsDialog = new UnitFunctionsDialog(manager, scrollPane);
	    createGui();
	}

	private void createGui() {
		int spacer_width;
		Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Wider screens get a 192-pixel gap between toolbar groups (12*16), others 36 pixels
		// (12*3).
		if (r.width > 1400) {
			spacer_width = 12*16;
		} else {
			spacer_width = 12*3;
		}

		/* Toolbar layout is BoxLayout on the X axis. */
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));


		// Create first elements in the toolbar.
		AbstractButton button;
		
		// Create "Manage Unit(s)" button
		unitFunctionsButton = new JButton(TR.get("Manage Unit(s)"));
		add(unitFunctionsButton);
		unitFunctionsButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				showUnitFunctionsDialog();
			}} );
		
		// Display selector
		add(Box.createHorizontalStrut(spacer_width));
		
		add(new JLabel(TR.get("Display:")+" "));
			// The order of these entries sets the indexes 0 to 3 tested in the listener below;
			// reordering them changes which view each choice selects.
			viewDropdown = new JComboBox<String>(new String[] {TR.get("Active Units"), TR.get("Deactivated Units"), TR.get("Deleted Units"), TR.get("All Units")});
		add(viewDropdown);
		
			viewDropdown.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						//Change the view depending on what option is selected.
						int state = viewDropdown.getSelectedIndex();
													
						if(state == 0) {
							//Standard view, active units.
						    viewActiveUnits = true;
						    viewInactiveUnits = false;
						    viewDeletedUnits = false;
						    
							// Each choice reruns the current text filter so the visible list
							// matches the new view flags at once.
							filterUnits(getFilterText());
						} else if(state == 1) {
							//Inactive units
						    viewActiveUnits = false;
						    viewInactiveUnits = true;
						    viewDeletedUnits = false;
						    
							filterUnits(getFilterText());
						} else if(state == 2) {
							//Deleted units
						    viewActiveUnits = false;
						    viewInactiveUnits = false;
						    viewDeletedUnits = true;
						    
							filterUnits(getFilterText());
						} else {
							//All units.
						    viewActiveUnits = true;
						    viewInactiveUnits = true;
						    viewDeletedUnits = true;
						    
							filterUnits(getFilterText());
						}
					}
				});

		
		add(Box.createHorizontalStrut(spacer_width));

		//
		// Create view buttons
		//
		ButtonGroup bg = new ButtonGroup();

		add(new JLabel("View:"));
			button = compactViewButton = new JToggleButton("Compact");
		button.setToolTipText(TR.get("Switch to a view with only the most important information for each unit."));
		add(button);
		button.addActionListener(this);
		bg.add(button);
		// Compact is preselected as the initial view. The switch method is not called here, so the
		// subclass must start in that view itself.
		button.setSelected(true);

			button = normalViewButton = new JToggleButton("Expanded");
		button.setToolTipText(TR.get("Switch to a view with more information for each unit."));
		add(button);
		button.addActionListener(this);
		bg.add(button);

		// The message button exists only when the page supports it. Otherwise messageViewButton
		// stays null, and actionPerformed compares the source against null without harm.
		if(pageSupportsMessageView) {
			button = messageViewButton = new JToggleButton("Message");
			button.setToolTipText(TR.get("Switch to a view which shows all of the messages on the units."));
			add(button);
			button.addActionListener(this);
			bg.add(button);
		}

		add(Box.createHorizontalStrut(spacer_width));
		add(Box.createHorizontalGlue());
		
			//Add a select All and Deselect All unit button
			button = selectAllButton = new JButton("Select All");
			button.setToolTipText(TR.get("Select All units visible under the current filter"));
			add(button);
			button.addActionListener(this);

			button = deselectAllButton = new JButton("Deselect All");
			button.setToolTipText(TR.get("De-Select All units visible under the current filter"));
			add(button);
			button.addActionListener(this);
		
		//
		// Create view filtering controls
		//
		//Add a filter field with a clear button.
		searchField = new JTextField(42);
		searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));
		// The field starts with the placeholder. Setting it before the document listener is added
		// avoids a filter run during construction.
		searchField.setText(filterInstructions);
		
		add(searchField);

		searchField.addActionListener(this);
		searchField.setForeground(Color.gray);
		searchField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// An empty field is refilled with the gray placeholder when focus leaves, so the
				// instructions show again.
				if("".equals(searchField.getText())) {
					searchField.setText(filterInstructions);
				    searchField.setForeground(Color.gray);
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// The placeholder is cleared on focus so typing starts in an empty field. The text
				// turns black even when the user's own text was kept.
				if(filterInstructions.equals(searchField.getText())) {
					searchField.setText("");
				}
				
			    searchField.setForeground(Color.black);
			}
		});
		// Filtering runs on every edit, and clearFilter's setText also fires it. The Enter key in
		// the field triggers filtering again through actionPerformed.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				filterUnits(getFilterText());
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
			    	filterUnits(getFilterText());
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
			    	filterUnits(getFilterText());
			}
		});

		button = clearSearchButton = new JButton("Clr");
		button.setToolTipText(TR.get("Clear the current filter"));
		add(button);
		button.addActionListener(this);
	}

		protected void showUnitFunctionsDialog() {
			// Create is always allowed, whatever is selected.
			unitFunctionsDialog.createButton.setEnabled(true);
			PowerUnit[] units = getSelectedUnits();
			// The flags below describe the whole selection. A mixed selection can set both active
			// and inactive, so several buttons may be enabled at once, and each action then
			// applies to every selected unit.
			boolean s = units.length > 0;
			boolean active = false;
			boolean inactive = false;
			boolean deleted = false;
			boolean undeleted = false;
			for(PowerUnit unit:units) {
				if(unit.isActive())
					active=true;
				else
					inactive=true;
				if(unit.isDeleted())
					deleted=true;
				else
					undeleted=true;
			}
			
			//This can be done for inactive or active units.
			unitFunctionsDialog.editButton.setEnabled(s);
			
			//This can only be done for active units.
			unitFunctionsDialog.manageButton.setEnabled(active);
			
			//Status changes depend on the active/deleted state of the selection.
			unitFunctionsDialog.activateButton.setEnabled(inactive && undeleted);
			unitFunctionsDialog.deactivateButton.setEnabled(active);
			unitFunctionsDialog.deleteButton.setEnabled(undeleted);
			unitFunctionsDialog.undeleteButton.setEnabled(deleted);
			
			//This can only be done for active/undeleted units.
			unitFunctionsDialog.debugButton.setEnabled(active && undeleted);
			
			unitFunctionsDialog.setVisible(true);
		}

	@Override
	public void actionPerformed (ActionEvent ev) {
	    Object source = ev.getSource();

	    if (source == compactViewButton) {
		switchToCompactView();
		return;
	    }

	    if (source == normalViewButton) {
		switchToNormalView();
		return;
	    }

	    if(source == messageViewButton) {
	    	switchToMessageView();
	    	return;
	    }

	    // Enter in the search field reruns the filter, which already runs on every keystroke
	    // through the document listener.
	    if (source == searchField) {
		String search = getFilterText();
		filterUnits(search);
		return;
	    }

	    if (source == clearSearchButton) {
		clearFilter();
		return;
	    }
	    
	    if (source == selectAllButton) {
		selectAllUnits();
		return;
	    }
	    
	    if (source == deselectAllButton) {
		deselectAllUnits();
		return;
	    }

	}
    }
}
