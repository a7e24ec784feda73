package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class PowerUnitPage<T extends PowerUnit> extends JPanel implements UnitManager, ControlCenterTab
{
	private static final long serialVersionUID = 1L;

	final private static String LOG_ID = "PowerUnitPage";
	
	

	// The set of all units for this tab.
	ArrayList<T> entries = new ArrayList<>(512);

	// A subset of the units which will be visible to the user, based on filtering.
	ArrayList<T> visibleEntries = new ArrayList<>(64);

	protected AbstractButton clearSearchButton;
	protected AbstractButton compactViewButton;
	protected AbstractButton normalViewButton;
	protected AbstractButton detailViewButton;
	protected JTextField searchField;

	public CommandCenter controlCenter;

	protected boolean viewActiveUnits = true;
	protected boolean viewInactiveUnits = false;
	protected boolean viewDeletedUnits = false;
	
		
	protected JButton clearOverrideButton;
	protected final String filterInstructions = TR.get("Search Units...");
	

	protected JToggleButton messageViewButton;
	protected JButton selectAllButton;
	protected JButton deselectAllButton;
	
	protected TopBar topBar;
	protected JComponent sideBar;
	protected JComponent mainComponent;

	protected final LibrarianProtocol organizationLibrarian;


	private final boolean pageSupportsMessageView;

	/**
	 * Calls createMainComponent and createSideBar from this constructor, before any subclass field
	 * initializers have run, so those overrides must not rely on subclass fields. The main
	 * component must exist before the TopBar is built, because the TopBar is handed it.
	 */
	public PowerUnitPage(CommandCenter cs, boolean messageView, LibrarianProtocol organizationlibrarian)
	{
		this.controlCenter = cs;
		this.organizationLibrarian = organizationlibrarian;
		this.pageSupportsMessageView = messageView;
		
		createMainComponent();
		createSideBar();
		
		topBar = new TopBar(this, mainComponent);
		
		setLayout(new BorderLayout());

		add(topBar, BorderLayout.PAGE_START);
		add(sideBar, BorderLayout.LINE_END);
		add(mainComponent, BorderLayout.CENTER);
	}
	
	abstract protected void createSideBar();
	abstract protected void createMainComponent();

	@Override
	abstract public void debugUnit();

	@Override
	abstract public void manageUnit();

	@Override
	abstract public void editUnit();

	@Override
	abstract public void createUnit();
	
	
	
	/**
	 * Moves units to a new organization.
	 */
	@Override
	public void bulkMoveToNewOrg()
	{
		// The local "entries" here is the selection and hides the field of the same name.
		String organizationName = "";
		ArrayList<String> errors = new ArrayList<>();
		PowerUnit[] entries = getSelectedUnits();
		System.out.println("There are " + entries.length + " selected units.");
		String targetOrgId = null;
		try
		{
			// The dialog is modal, so this constructor blocks until Save or Cancel disposes it. If
			// no organizations are listed, or the window is closed some other way,
			// getNewOrganization returns null and nothing is moved.
			MoveUnitsToNewOrgDialog d = new MoveUnitsToNewOrgDialog();
			targetOrgId = d.getNewOrganization();
			System.out.println("targetOrgId is " + targetOrgId);
			if(targetOrgId != null)
			{
				organizationName = d.getOrganizationName();
				for(PowerUnit entry : entries)
				{
					// Unlike the other update methods, this writes the organization into the
					// unit's own UnitData object before sending it. A unit with null unitData is
					// skipped, but it is still removed from the visible list.
					UnitData ud = entry.unitData;
					try
					{
						if(ud != null)
						{
							ud.solarnetOrganization = targetOrgId;

							controlCenter.updateUnit(ud);
						}
					}
					catch(Exception e)
					{
						// A failed unit is recorded and the loop goes on, so one failure does not
						// stop the rest of the batch.
						errors.add(entry.unitData.id + "(" + e.getMessage()  + ")");
					}

					visibleEntries.remove(entry);
				}
				setVisibleUnits();
			}
		}
		catch(Exception | Error e)
		{
			errors.add("Error moving units to new organization: " + e.getMessage());
		}
		finally
		{
			// Shows at most one message. Any error gives an alert listing the failed ids. With no
			// errors, success is reported only if a target was chosen, so Cancel shows nothing.
			if(!errors.isEmpty())
			{
				alert("Couldn't move " + errors.size() + " units: " + errors.toString());
			}
			else if(targetOrgId != null)
			{
				info("Success.", "Moved " + entries.length + " units to " + organizationName);
			}
		}
	}
	
	
	public abstract void adaptToAccount(MsgUserAccount account);
	
	
	public class MoveUnitsToNewOrgDialog implements ActionListener, ItemListener
	{
		private JComboBox<MsgOrganizationList.Organization> orgInput;
		JDialog dialog;
		JFrame parent = CommandCenter.frame;
		JButton saveButton;
		JButton cancelButton;
		String organizationID;
		String organizationName;

		public MoveUnitsToNewOrgDialog()
		{
			super();

			// In which org we live right now.
			String currentOrganization = CommandCenter.currentSolarNetOrganizationID;

			dialog = new JDialog(parent, TR.get("Add a New Unit"), true);
			Container c = dialog.getContentPane();
			c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
			JPanel p = new JPanel(new SpringLayout());

			// Get the list of organizations on the system.
			MsgOrganizationList.Organization[] organizations = (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null ? controlCenter.organizationsPage.getOrganizationList() : null);

			if(organizations != null && organizations.length > 0)
			{
				System.out.println(organizations.length + " " + "organizations");

				JLabel l = new JLabel(TR.get("In which organization should these units be placed? "), SwingConstants.TRAILING);

				// Only enabled organizations are offered, sorted by name, which is case-sensitive.
				List<MsgOrganizationList.Organization> activeOrganizations = Arrays.asList(organizations).stream()
															.filter(org -> org.enabled)
															.sorted((org1, org2) -> org1.name.compareTo(org2.name))
															.collect(Collectors.toList());
				orgInput = new JComboBox<>(activeOrganizations.toArray(new MsgOrganizationList.Organization[activeOrganizations.size()]));
				// Preselects the organization whose id or name equals the current one. If none
				// matches, the combo keeps its default, the first entry.
				MsgOrganizationList.Organization cso = activeOrganizations.stream().filter(org -> currentOrganization.equals(org.id) || currentOrganization.equals(org.name)).findFirst().orElse(null);
				
				if (cso != null) {
					orgInput.setSelectedItem(cso);
				} else {
					Log.info(LOG_ID, "Unable to set current organization because it is not known");
				}
				
				orgInput.addActionListener(this);
				l.setLabelFor(orgInput);
				p.add(l);
				p.add(orgInput);

				SpringUtilities.makeCompactGrid(p, 1, 2, 6, 6, 6, 6);
				c.add(p);
				p = new JPanel();
				p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
				c.add(p);
				p.add(Box.createHorizontalGlue());

				JButton b;

				b = cancelButton = new JButton(TR.get("Cancel"));
				b.addActionListener(this);
				p.add(b);

				p.add(Box.createHorizontalStrut(10));

				b = saveButton = new JButton(TR.get("Move Units"));
				b.addActionListener(this);
				p.add(b);

				dialog.pack();
				dialog.setLocationRelativeTo(parent);
				System.out.println("packed the dialog");
				dialog.setVisible(true);
			}
			else
			{
				alert("Couldn't find any organizations.");
			}

		}

		@Override
		public void itemStateChanged(ItemEvent ev)
		{
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			Object source = ev.getSource();
			if(source == saveButton)
			{
				if(orgInput != null)
				{
					System.out.println("save in");
					// Both the id and the name come from the item selected at the moment Save is
					// pressed.
					organizationID = ((MsgOrganizationList.Organization) orgInput.getSelectedItem()).id;
					organizationName = ((MsgOrganizationList.Organization) orgInput.getSelectedItem()).name;
					dialog.dispose();
				}
			}
			else if(source == cancelButton)
			{
				organizationID = null;
				dialog.dispose();
			}
		}

		public String getNewOrganization()
		{
			return organizationID;
		}
		
		public String getOrganizationName()
		{
			return organizationName;
		}
	} // End of class MoveUnitsToNewOrgDialog


	/**
	 * Rebuilds the visibleEntries list from the entries which match the current view and the filter.
	 */
	protected void filterUnits(String filter)
	{
		// While a batch of units is being set, filtering is skipped. settingUnitsCompleted then
		// runs it once with an empty filter.
		if(settingUnitsInProgress) // Don't do this while the units are being set.
		{
			return;
		}

		boolean case_sensitive = !(filter.equals(filter.toLowerCase()));
		ArrayList<T> new_visible_entries = new ArrayList<>();
		// Update the list of entries which match the filter.
		if(!"".equals(filter))
		{
			// Matching is by plain substring through indexOf, so it is case-sensitive. A filter of
			// "ab" does not match "AB12".
			for(T entry : getViewFilteredEntries())
			{
				if(case_sensitive)
				{
					if(unitMatchesFilter(entry, filter))
					{
						new_visible_entries.add(entry);
					}
				}
				else
				{
					if(unitMatchesFilter(entry, filter))
					{
						new_visible_entries.add(entry);
					}
				}
			}
		}
		else // no filter, just add them all.
		{
			new_visible_entries.addAll(getViewFilteredEntries());
		}

		visibleEntries.clear();
		visibleEntries.addAll(new_visible_entries);

		setVisibleUnits();

		// Select all the units matching the filter.
		if(CommandCenter.requireSelectionToAct)
		{
			if("".equals(filter))
			{
				deselectAllUnits();
			}
			else if(new_visible_entries.size() > 0)
			{
				deselectAllUnits();
				selectAllUnits();
			}
		}
		
	}

	/** Return a list of entries which match the current view's units filter. */
	private ArrayList<T> getViewFilteredEntries()
	{
		ArrayList<T> list = new ArrayList<>();
		// Deleted units appear only when viewDeletedUnits is set. With only that flag set, deleted
		// units show whether they are active or not, and non-deleted units never show.
		for(T entry : entries)
		{
			if(viewActiveUnits && entry.isActive() && (viewDeletedUnits || !entry.isDeleted()))
			{
				list.add(entry);
			}
			else if(viewInactiveUnits && !entry.isActive() && (viewDeletedUnits || !entry.isDeleted()))
			{
				list.add(entry);
			}
			else if(viewDeletedUnits && entry.isDeleted())
			{
				list.add(entry);
			}
		}
		return list;
	}


	private boolean unitMatchesFilter(PowerUnit entry, String filter)
	{
		UnitData d = entry.unitData;
		// The id is not null-checked; every other field may be null and is then skipped.
		if(d.id.indexOf(filter) != -1 || (d.description != null && d.description.indexOf(filter) != -1) || (d.solarcommID != null && d.solarcommID.indexOf(filter) != -1) || (d.factorySerialNumber != null && d.factorySerialNumber.indexOf(filter) != -1) || (d.meid != null && d.meid.indexOf(filter) != -1))
		{
			return true;
		}
		return false;
	}
	
	
	abstract protected void setInterfaceForUnitView(boolean active);

	abstract public PowerUnit[] getSelectedUnits();
	
	abstract protected void setVisibleUnits();
	

	/**
	 * The placeholder text set here fires the document listener. getFilterText maps the
	 * placeholder to "", so that pass also runs with an empty filter.
	 */
	protected void clearFilter()
	{
		SwingUtilities.invokeLater(() -> {
			searchField.setText(filterInstructions);
			searchField.setForeground(Color.gray);
			filterUnits("");
			setVisibleUnits();
		});
	}

	public void unitDataChanged()
	{
		this.repaint();
	}

	/**
	 * The placeholder counts as no filter. A search typed to equal it exactly is therefore treated
	 * as empty.
	 */
	protected String getFilterText()
	{
		String text = searchField.getText();
		if(filterInstructions.equals(text))
		{
			return "";
		}
		return text;
	}
	
	
	public void deactivateUnit(PowerUnit entry)
	{
		// Only the active flag is changed. Unlike the bulk methods, this leaves the organization,
		// connection and password as they were.
		UnitData d = new UnitData(entry.unitData);
		d.active = false;
		controlCenter.updateUnit(d);
	}

	@Override
	public void activateUnit()
	{
		for(PowerUnit u : getSelectedUnits())
		{
			// Each of the bulk state changes builds a new UnitData from the unit's data. It also
			// clears the organization, connection address and type, and password before sending
			// the update.
			UnitData ud = new UnitData(u.unitData);
			ud.active = true;
			ud.deleted = false;

			ud.solarnetOrganization = null;
			ud.connectionAddress = null;
			ud.connectionType = null;
			ud.password = null;

			controlCenter.updateUnit(ud);
		}
	}

	@Override
	public void deactivateUnit()
	{
		for(PowerUnit u : getSelectedUnits())
		{
			UnitData ud = new UnitData(u.unitData);
			ud.active = false;
			ud.deleted = false;

			ud.solarnetOrganization = null;
			ud.connectionAddress = null;
			ud.connectionType = null;
			ud.password = null;

			controlCenter.updateUnit(ud);
		}
	}

	/**
	 * Deactivates a unit and marks it as deleted.
	 */
	@Override
	public void deleteUnit()
	{
		for(PowerUnit u : getSelectedUnits())
		{
			Log.info(LOG_ID, "Deactivating (Deleting) unit %s", u);
			UnitData ud = new UnitData(u.unitData);
			ud.active = false;
			ud.deleted = true;

			ud.solarnetOrganization = null;
			ud.connectionAddress = null;
			ud.connectionType = null;
			// Deleting is the only state change that also turns off the connectionless protocol.
			ud.useConnectionlessProtocol = false;
			ud.password = null;

			controlCenter.updateUnit(ud);
		}
	}

	/**
	 * Puts units that were previously deleted back into active status.
	 */
	@Override
	public void undeleteUnit()
	{
		for(PowerUnit u : getSelectedUnits())
		{
			UnitData ud = new UnitData(u.unitData);
			ud.active = true;
			ud.deleted = false;

			ud.solarnetOrganization = null;
			ud.connectionAddress = null;
			ud.connectionType = null;
			ud.password = null;

			controlCenter.updateUnit(ud);
		}
	}

	abstract public void switchToCompactView();

	abstract public void switchToMessageView();

	abstract public void switchToNormalView();


	/**
	 * A component containing the buttons above the list.
	 */
	protected class TopBar extends JComponent implements ActionListener
	{
		private static final long serialVersionUID = 1L;

		JButton unitFunctionsButton;
		private final UnitFunctionsDialog unitFunctionsDialog;
		JComboBox<String> viewDropdown;
		JLabel viewLabel;

		public TopBar(UnitManager manager, JComponent scrollPane)
		{
			unitFunctionsDialog = new UnitFunctionsDialog(manager, scrollPane);
			createGui();
		}

		private void createGui()
		{
			Rectangle r = CommandCenter.getMaximumWindowBounds();
			int spacer_width = 192;
			// The 1400 threshold is on the maximum window width: a 1366-wide screen gets 36-pixel
			// spacers, and a 1920-wide one gets 192.
			if(r.width <= 1400)
			{
				spacer_width = 36; // Create a smaller spacer when the resolution is lower.
			}

			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));


			AbstractButton button;

			//
			// Create a "Manage Unit(s)" button which brings up a dialog with all the available unit management functions such as "Edit", "Delete", etc.
			//
			button = unitFunctionsButton = new JButton(TR.get("Manage Unit(s)"));
			add(button);
			button.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ev)
				{
					showUnitFunctionsDialog();
				}
			});

			//
			// Create the dropdown with the possible options, active, deleted, inactive, all units
			//
			add(Box.createHorizontalStrut(spacer_width));
			add(viewLabel = new JLabel(TR.get("Display:") + " "));
			// The order of these entries is the index order read in the listener below (0 active,
			// 1 in storage, 2 deactivated, 3 all). Reordering them changes what each entry shows.
			viewDropdown = new JComboBox<>(new String[] {TR.get("Active Units"), TR.get("In-Storage Units"), TR.get("Deactivated Units"), TR.get("All Units")});
			add(viewDropdown);
			viewDropdown.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ev)
				{
					int state = viewDropdown.getSelectedIndex();

					//Only show active units
					if(state == 0)
					{
						viewActiveUnits = true;
						viewInactiveUnits = false;
						viewDeletedUnits = false;
						filterUnits(getFilterText());
					}
					//Only show In Storage units
					else if(state == 1)
					{
						viewActiveUnits = false;
						viewInactiveUnits = true;
						viewDeletedUnits = false;
						filterUnits(getFilterText());
					}
					//Only show Deactivated Units
					else if(state == 2)
					{
						viewActiveUnits = false;
						viewInactiveUnits = false;
						viewDeletedUnits = true;
						filterUnits(getFilterText());
					}
					//Show all units
					else
					{
						viewActiveUnits = true;
						viewInactiveUnits = true;
						viewDeletedUnits = true;
						filterUnits(getFilterText());
					}
				}
			});

			//
			// Create the buttons to switch between the compact and normal views.
			//
			add(Box.createHorizontalStrut(spacer_width));
			ButtonGroup bg = new ButtonGroup();
			add(new JLabel("View:"));
			// Collapsed/Compact view button
			button = compactViewButton = new JToggleButton("Compact");
			button.setToolTipText(TR.get("Switch to a view with only the most important information for each unit."));
			add(button);
			button.addActionListener(this);
			bg.add(button);
			// setSelected marks the button but fires no action event, so switchToCompactView is
			// not called from here.
			button.setSelected(true);
			// Normal view button
			button = normalViewButton = new JToggleButton("Expanded");
			button.setToolTipText(TR.get("Switch to a view with more information for each unit."));
			add(button);
			button.addActionListener(this);
			bg.add(button);

			// Create a message view button.
			if(pageSupportsMessageView)
			{
				button = messageViewButton = new JToggleButton("Message");
				button.setToolTipText(TR.get("Switch to a view which shows all of the messages on the units."));
				add(button);
				button.addActionListener(this);
				bg.add(button);
			}

			add(Box.createHorizontalStrut(spacer_width));
			add(Box.createHorizontalGlue());
			// Select All button
			button = selectAllButton = new JButton("Select All");
			button.setToolTipText(TR.get("Select All units visible under the current filter"));
			add(button);
			button.addActionListener(this);

			// Deselect all
			button = deselectAllButton = new JButton("Deselect All");
			button.setToolTipText(TR.get("De-Select All units visible under the current filter"));
			add(button);
			button.addActionListener(this);

			// Create a text field which is used to enter a filter for the units shown in the list.
			searchField = new JTextField(42);
			searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));


			// Instruction Text "Search Units..."
			searchField.setText(filterInstructions);
			add(searchField);
			searchField.addActionListener(this);

			// Clear the instruction text when the field gains focus, and put it
			// back in gray when the field loses focus while empty.
			searchField.setForeground(Color.gray);
			searchField.addFocusListener(new FocusListener()
			{
				public void focusLost(FocusEvent e)
				{	
					if("".equals(searchField.getText()))
					{
						searchField.setText(filterInstructions);
						searchField.setForeground(Color.gray);
					}
				}
				public void focusGained(FocusEvent e)
				{
					if(filterInstructions.equals(searchField.getText()))
					{
						searchField.setText("");
					}
					searchField.setForeground(Color.black);
				}

			});

			// Filters on every edit, so typing one character refilters the whole list. Pressing
			// Enter runs the same filter again through actionPerformed.
			searchField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void removeUpdate(DocumentEvent e)
				{
					filterUnits(getFilterText());
				}

				@Override
				public void insertUpdate(DocumentEvent e)
				{
					filterUnits(getFilterText());
				}

				@Override
				public void changedUpdate(DocumentEvent e)
				{
					filterUnits(getFilterText());
				}
			});

			// Clear the search field and remove the filter.
			button = clearSearchButton = new JButton("Clr");
			button.setToolTipText(TR.get("Clear the current filter"));
			add(button);
			button.addActionListener(this);

		}



		// Brings up a popup dialog containg a list of the unit functions.
		protected void showUnitFunctionsDialog()
		{
			// The create action is offered whatever is selected.
			if(unitFunctionsDialog.createButton != null)
			{
				unitFunctionsDialog.createButton.setEnabled(true);
			}

			PowerUnit[] units = getSelectedUnits();
			boolean s = units.length > 0;

			boolean active = false;
			boolean inactive = false;
			boolean deleted = false;
			boolean undeleted = false;
			
			boolean canSetToSmartZoneSensor = false;
			boolean canDeactivateToSmartZoneSensor = false;
			
			
			// Loop through all of the units to enforce some rules ahead of time...
			for(PowerUnit unit : units)
			{
				// Are any of the units active or inactive?
				if(unit.isActive())
				{
					active = true; 
				}
				else
				{
					inactive = true;
				}

				// Can any of the units be undeleted?
				if(unit.isDeleted())
				{
					deleted = true;
				}
				else
				{
					undeleted = true;
				}
				
				// Can a selection of message boards be set to become a SmartZone Trailer Sensor?
				if(unit instanceof PowerUnitMessageBoard || unit instanceof PowerUnitRadarSpeedTrailer)
				{
					if(unit instanceof PowerUnitMessageBoard)
					{
						if(!((PowerUnitMessageBoard)unit).isSmartZoneSensor && !canSetToSmartZoneSensor)
						{
							canSetToSmartZoneSensor = true;
						}
						
						if(((PowerUnitMessageBoard)unit).isSmartZoneSensor && !canDeactivateToSmartZoneSensor)
						{
							canDeactivateToSmartZoneSensor = true;
						}
						
					}
					else if(unit instanceof PowerUnitRadarSpeedTrailer)
					{
						if(!((PowerUnitRadarSpeedTrailer)unit).isSmartZoneSensor && !canSetToSmartZoneSensor)
						{
							canSetToSmartZoneSensor = true;
						}
						
						if(((PowerUnitRadarSpeedTrailer)unit).isSmartZoneSensor && !canDeactivateToSmartZoneSensor)
						{
							canDeactivateToSmartZoneSensor = true;
						}
					}
				}
			}

			if(unitFunctionsDialog.editButton != null) unitFunctionsDialog.editButton.setEnabled(s);							// Enable only if there is at least one unit selected.
			if(unitFunctionsDialog.manageButton != null) unitFunctionsDialog.manageButton.setEnabled(active);				// Only enable if there is at least one active unit selected.
			if(unitFunctionsDialog.activateButton != null) unitFunctionsDialog.activateButton.setEnabled(inactive && undeleted);	// Only enable if there is at least one inactive and one undeleted unit selected.
			if(unitFunctionsDialog.deactivateButton != null) unitFunctionsDialog.deactivateButton.setEnabled(active);		// Only enable if there is at least one active unit selected.
			if(unitFunctionsDialog.deleteButton != null) unitFunctionsDialog.deleteButton.setEnabled(undeleted);			// Only enable if there is at least one undeleted unit selected.
			if(unitFunctionsDialog.undeleteButton != null) unitFunctionsDialog.undeleteButton.setEnabled(deleted);			// Only enable if there is at least one deleted unit selected.
			if(unitFunctionsDialog.setSmartZoneSensorButton != null) unitFunctionsDialog.setSmartZoneSensorButton.setEnabled(canSetToSmartZoneSensor && units.length > 0); // Only enable if there is at least one trailer not set as a SmartZone SensorTrailer yet.
			if(unitFunctionsDialog.resetSmartZoneSensorButton != null) unitFunctionsDialog.resetSmartZoneSensorButton.setEnabled(canDeactivateToSmartZoneSensor && units.length > 0); // Only enable if there is at least 1 trailer set as a SensorSmartZone Trailer.
			// These two buttons are not null-checked, so the dialog must always create them.
			unitFunctionsDialog.debugButton.setEnabled(active && undeleted);
			unitFunctionsDialog.bulkMoveOrgButton.setEnabled(s);

			unitFunctionsDialog.setVisible(true);
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			Object source = ev.getSource();

			// Switch to the compact view.
			if(source == compactViewButton)
			{
				switchToCompactView();
				return;
			}

			// Switch to the normal view.
			else if(source == normalViewButton)
			{
				switchToNormalView();
				return;
			}
			
			// Switch to the message view.
			else if(source == messageViewButton)
			{
				switchToMessageView();
				return;
			}

			// Filter the list by whatever is in the Search text field.
			else if(source == searchField)
			{
				String search = getFilterText();
				filterUnits(search);
				return;
			}

			// Clear the list's filter.
			else if(source == clearSearchButton)
			{
				clearFilter();
				return;
			}
			else if(source == selectAllButton) 
			{
				selectAllUnits();
				return;
			}

			else if(source == deselectAllButton)
			{
				deselectAllUnits();
				return;
			}
		}
	}

	@Override
	public void activeTab() {}

	@Override
	public void inactiveTab() {}
	
	
	protected abstract void selectAllUnits();
	protected abstract void deselectAllUnits();
	
	protected abstract void clearLastSelectedEntry();

	@Override public void goConnectionless() {}
	@Override public void goNotConnectionless() {}

	@Override
	public void upgradeToInhouseRelease() {}

	@Override
	public void applyUpgrade() {}
	
	
	
	/**
	 * Volatile, so a change made on one thread is seen when filterUnits runs on another.
	 */
	private volatile boolean settingUnitsInProgress = false;
	
	protected void settingUnits()
	{
		settingUnitsInProgress = true;
	}
	
	protected void settingUnitsCompleted()
	{
		settingUnitsInProgress = false;
		filterUnits("");
	}

	public void alert(String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	public void info(String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get(title), JOptionPane.INFORMATION_MESSAGE);
	}

	
	@Override
	public boolean hasUncommittedChanges()
	{
		// This page never holds uncommitted changes; every edit is sent through updateUnit
		// straight away.
		return false;
	}
	
	
	
	
	
}
