/*
 * Shows an editable table of organizations, with toolbar actions to create, save, cancel, filter
 * and switch organizations. The inner table model keeps the full list, an enabled-only list and
 * two filtered copies of them, and shows one filtered copy based on the All/Enabled toggle. Server
 * replies arrive through organizationsList, which reloads the model and refreshes the count label
 * and the master-organization combo box on the Swing thread. Each edited or created row is put in
 * a changed set; saveChanges sends that set through CommandCenter and empties it, while cancel
 * empties it and requests the list again.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList.Organization;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class OrganizationManagementPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;
	
	CommandCenter controlCenter;
	private JTable table;
	
	/**
	 * Table model that reads from whichever filtered list the viewDisabledUnits flag selects and
	 * writes edits straight into the shared Organization objects.
	 */
	private class OrganizationModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		private final ArrayList<String> labels = new ArrayList<String>();
		
		/**
		 * The four lists hold the same Organization objects, so an edit made through one list is
		 * seen in all of them. visibleOrgData and visibleEnabledOrgData are rebuilt from orgData
		 * on every filter pass.
		 */
		ArrayList<Organization> orgData = new ArrayList<Organization>();
		ArrayList<Organization> visibleOrgData = new ArrayList<Organization>();
		ArrayList<Organization> enabledOrgData = new ArrayList<Organization>();
		ArrayList<Organization> visibleEnabledOrgData = new ArrayList<Organization>();
		
		/**
		 * Rows created or edited since the last save or cancel; saveChanges sends exactly this
		 * set.
		 */
		HashSet<Organization> changed = new HashSet<Organization>();
		
		/**
		 * Column positions are assigned in the constructor; serverIndex stays -1 when that column
		 * is not added, so comparisons against it never match a real column.
		 */
		int orgIndex = -1;
		int commentIndex = -1;
		int enabledIndex = -1;
		int unitCountIndex = -1;
		int serverIndex = -1;
		int ntcipIndex = -1;
		int smartzoneIndex = -1;
		int masterIndex = -1;
		int planIndex = -1;

		public OrganizationModel()
		{
			// Each index takes the next free position in the order labels are added. Without
			// App.hasThePower there are eight columns numbered 0 to 7; with it, Server becomes
			// column 8.
			int label_index = 0;
			labels.add(TR.get("Organization"));
			orgIndex = label_index++;
			labels.add(TR.get("Enabled"));
			enabledIndex = label_index++;
			labels.add("NTCIP");
			ntcipIndex = label_index++;
			labels.add(TR.get("SmartZone"));
			smartzoneIndex = label_index++;
			labels.add(TR.get("Master Org"));
			masterIndex = label_index++;
			labels.add(TR.get("SmartZone Plan"));
			planIndex = label_index++;
			labels.add(TR.get("Comment"));
			commentIndex = label_index++;
			labels.add(TR.get("Unit Count C/A/T"));
			unitCountIndex = label_index++;
			if(App.hasThePower)
			{
				labels.add(TR.get("Server"));
				serverIndex = label_index++;
			}
		}
		
		/**
		 * A new organization is inserted at row 0 of all four lists so it shows under either
		 * toggle and any filter until the next filter pass. It is marked changed, but the save and
		 * cancel buttons are enabled only when a cell edit changes a value.
		 */
		public void createNewOrganization() {
			Organization org = new Organization();
			org.enabled = true;
			org.enterprise = true;
			org.smartzone = false;
			org.masterOrgId = null;
			org.smartzonePlan = null;
			changed.add(org);
			orgData.add(0, org);
			enabledOrgData.add(0, org);
			visibleOrgData.add(0, org);
			visibleEnabledOrgData.add(0, org);
			fireTableRowsInserted(0, 0);
		}

		public int getColumnCount()
		{
			return labels.size() ;
		}
		
		public String getColumnName(int col)
		{
			return labels.get(col);
		}
		
		public int getRowCount()
		{
			// viewDisabledUnits true means the All toggle is selected and every filtered row is
			// shown; false shows only enabled rows.
			if( viewDisabledUnits )
				return visibleOrgData != null ? visibleOrgData.size() : 0;
			else
				return visibleEnabledOrgData != null ? visibleEnabledOrgData.size() : 0;
		}
		
		public Class<?> getColumnClass(int col)
		{
			if( col == enabledIndex || col == ntcipIndex || col == smartzoneIndex )
				return Boolean.class;
			else if( col == unitCountIndex ) {
				return String.class;
			}
			else if(col == masterIndex) {
				return SolartechOrganization.class;
			}
			else if(col == planIndex) {
				return SmartzonePlan.class;
			}
			else 
				return String.class;
		}
		
		public boolean isCellEditable( int row, int col )
		{
			// The unit counts and the server name are read-only; when the Server column is absent,
			// serverIndex is -1 and never equals a column number.
			if( col == unitCountIndex || col == serverIndex )
				return false;
			else
				return true;
		}
		
		public Organization getRow( int row )
		{
			// Row numbers refer to the list currently shown, so the same row number can map to
			// different organizations after the toggle or filter changes.
			return viewDisabledUnits ? visibleOrgData.get(row) : visibleEnabledOrgData.get(row);
		}
		
		public Object getValueAt(int row, int col)
		{
			Organization org = getRow(row);
			if( col == orgIndex )
				return org.name;
			else if( col == enabledIndex )
				return org.enabled;
			else if( col == commentIndex )
				return org.comment;
			else if( col == unitCountIndex ) {
				// For example, connected 3, active 5 and undeleted 7 show as "3 / 5 / 7".
				return String.format("%d / %d / %d", org.connectedUnitCount, org.activeUnitCount, org.undeletedUnitCount);
			}
			else if( col == serverIndex )
				return org.masterServer;
			else if( col == ntcipIndex )
				return org.ntcip;
			else if( col == smartzoneIndex )
				return org.smartzone;
			else if( col == masterIndex ) {
				// The master organization's name comes from idToOrg, which organizationsList fills
				// from the latest server list.
				if(org.masterOrgId != null) {
					System.out.println("!!!!!! org.masterOrgId == " + org.masterOrgId);
					return new SolartechOrganization(idToOrg.get(org.masterOrgId));
				}
				else {
					return new SolartechOrganization();
				}
			}
			else if( col == planIndex ) {
				// A plan code is wrapped so the combo box editor shows its readable name; a null
				// plan gets an empty entry.
				if(org.smartzonePlan != null) {
					return new SmartzonePlan(org.smartzonePlan);
				}
				else {
					return new SmartzonePlan();
				}
			}
			else
				return null;
		}
		
		public void setValueAt(Object value, int row, int col)
		{
			Organization org = getRow(row);
			boolean value_changed = false;
			
			// Each branch compares the new value with the current field and sets value_changed
			// only on a real difference, so reselecting the same value does not mark the row as
			// changed.
			if( col == orgIndex && ! value.toString().equals(org.name)  )
			{
				org.name = value.toString();
				// Renaming re-sorts and re-filters, so the edited row may move to another position
				// or leave the view.
				sortOrganizations();
				value_changed = true;
			}
			if( col == enabledIndex )
			{
				boolean new_val = (Boolean) value;
				if( org.enabled !=  new_val)
				{
					value_changed = true;
				}
				org.enabled = new_val;
			}
			if( col == commentIndex && ! value.toString().equals(org.comment)  )
			{
				value_changed = true;
				org.comment = value.toString();
			}
			if( col == ntcipIndex )
			{
				boolean new_val = (Boolean) value;
				if( org.ntcip !=  new_val)
				{
					value_changed = true;
				}
				org.ntcip = new_val;
			}
			if( col == smartzoneIndex )
			{
				boolean new_val = (Boolean) value;
				if( org.smartzone !=  new_val)
				{
					value_changed = true;
				}
				org.smartzone = new_val;
				// Turning SmartZone on always sets the plan to BASIC-E, replacing any plan chosen
				// before; turning it off leaves the plan as it was.
				if(org.smartzone) {
					org.smartzonePlan = "BASIC-E";
				}
			}
			if( col == masterIndex ) {
				SolartechOrganization new_val = (SolartechOrganization)value;
				// The first test is a reference check and the second an equality check. Old "a"
				// and new null count as a change; old and new both null do not.
				if( new_val.id != org.masterOrgId && (new_val.id == null || !new_val.id.equals(org.masterOrgId))) {
					value_changed = true;
				}
				org.masterOrgId = new_val.id;
			}
			if( col == planIndex ) {
				SmartzonePlan new_val = (SmartzonePlan)value;
				if( !new_val.id.equals(org.smartzonePlan)) {
					value_changed = true;
				}
				org.smartzonePlan = new_val.id;
				if(new_val.id.equals("NONE") || new_val.id == null) {
					org.smartzone = false;
				}
			}
			
			// Any real change records the row and enables both save and cancel;
			// hasUncommittedChanges reads the save button's state.
			if( value_changed )
			{
				changed.add(org);
				saveChangesButton.setEnabled(true);
				cancelChangesButton.setEnabled(true);
			}
		}
		
		private void sortOrganizations()
		{
			// Sorts by name; null organizations and null names sort ahead of all others, and two
			// nulls compare equal.
			Comparator<Organization> comparator = new Comparator<Organization>()
			{
				public int compare( Organization t1, Organization t2 )
				{
					if( t1 == null || t2 == null )
						if( t1 == t2 )
							return 0;
						else if( t1 == null )
							return -1;
						else
							return 1;
					else if( t1.name == null || t2.name == null )
						return t1.name == t2.name ? 0 : (t1.name == null ? -1 : 1);
					else
						return t1.name.compareTo(t2.name);
				}
				
			};
			// Only the two source lists are sorted; the visible lists pick up the new order
			// because filterOrganizations rebuilds them from orgData.
			Collections.sort(orgData, comparator);
			Collections.sort(enabledOrgData, comparator);
			
			filterOrganizations(getFilterText());
			fireTableDataChanged();
		}

		/**
		 * Replaces the whole data set, dropping rows that were created or edited but not saved;
		 * the enabled list is taken from each organization's enabled flag at load time.
		 */
		public void setOrganizations( Organization[] data )
		{
			orgData.clear();
			enabledOrgData.clear();
			
			for( Organization org : data )
			{
				orgData.add(org);
				if( org.enabled )
					enabledOrgData.add(org);
			}
			
			sortOrganizations();
		}
		
		public void filterOrganizations( String filter )
		{
			// Matching is a case-insensitive substring search in the name or the comment. For
			// example, "ops" matches a name "Field OPS" and also any comment that contains "ops".
			final String filter_text = filter.toLowerCase();
			
			visibleOrgData.clear();
			visibleEnabledOrgData.clear();
			for( final Organization o : orgData )
			{
				if( filter == null || "".equals(filter) || 
					( o.name != null && o.name.toLowerCase().indexOf(filter_text) != -1 ) ||
					( o.comment != null && o.comment.toLowerCase().indexOf(filter_text) != -1) )
				{
					// Each matching organization goes into the full visible list, and enabled ones
					// also go into the enabled visible list.
					if( o.enabled )
						visibleEnabledOrgData.add(o);
					visibleOrgData.add(o);
				}
			}
			
			fireTableDataChanged();
		}
	}
	
	private JButton saveChangesButton;
	private JButton cancelChangesButton;
	
	private boolean viewDisabledUnits = false;

	private JLabel unitCountLabel;
	private JTextField searchField;
	/**
	 * Gray placeholder text kept in the search field while it is empty; getFilterText turns it
	 * into an empty filter.
	 */
	protected final String filterInstructions = TR.get("Search Organizations..."); 

	public OrganizationManagementPage(CommandCenter cs)
	{
		controlCenter = cs;
		
		createGUI();
		// Builds the widgets first, because the reply to this request is handled by
		// organizationsList, which uses the model and the label.
		controlCenter.requestSolarnetOrganizations();
	}
	
	private OrganizationModel model;
	
	protected final HashMap<String, Organization > idToOrg = new HashMap<String,Organization>();
	
	private void createGUI()
	{
		final JPanel panel = this;
		panel.setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		
		final JPanel toolbar = new JPanel();
		{
			toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
			panel.add(toolbar);
			
			AbstractButton button = new JButton(TR.get("Create New"));
			button.addActionListener(ev -> {
				model.createNewOrganization();
			});
			toolbar.add(button);
			
			// Save sends the changed set and turns both buttons off again.
			button = saveChangesButton = new JButton(TR.get("Save Changes"));
			button.addActionListener(ev -> {
					saveChanges();
					saveChangesButton.setEnabled(false);
					cancelChangesButton.setEnabled(false);
			});
			toolbar.add(button);
			saveChangesButton.setEnabled(false);

			button = cancelChangesButton = new JButton(TR.get("Cancel Changes"));
			button.addActionListener(ev -> {
				// Cancel discards local edits by emptying the changed set and asking the server for
				// the list again. The table is rebuilt when organizationsList receives the reply.
				model.changed.clear();
				controlCenter.requestSolarnetOrganizations();
				saveChangesButton.setEnabled(false);
				cancelChangesButton.setEnabled(false);
			});
			toolbar.add(button);
			cancelChangesButton.setEnabled(false);

			toolbar.add(Box.createHorizontalStrut(32));

			button = new JButton(TR.get("Switch To"));
			button.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// The selection index is passed straight to model.getRow, so it refers to the
					// list currently shown.
					final ListSelectionModel sel = table.getSelectionModel();
					if( sel.isSelectionEmpty() ) {
						CommandCenter.alert("You must select an organization to switch to.");
					}
					else
					{
						final Organization org = model.getRow(sel.getMinSelectionIndex());
						// Unsaved rows are refused here because they exist only locally until
						// saveChanges sends them.
						if( model.changed.contains(org) ) {
							CommandCenter.alert("You may not switch to an unsaved organization.");
						}
						else
						{
							// The switch runs on a new thread so the call into CommandCenter does
							// not block the Swing event thread.
							new Thread(() -> controlCenter.switchOrganization(org.id, org.name)).start();
						}
					}
				}
			});
			toolbar.add(button);
			
			toolbar.add(Box.createHorizontalGlue());
			toolbar.add(Box.createHorizontalStrut(256));
			
			unitCountLabel = new JLabel();
			toolbar.add(unitCountLabel);
			
			toolbar.add(Box.createHorizontalStrut(128));
			
			toolbar.add(Box.createHorizontalGlue());
			
			final ButtonGroup view = new ButtonGroup();
			
			button = new JToggleButton(TR.get("All"));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					viewDisabledUnits = true;
					model.fireTableDataChanged();
				}
			});
			toolbar.add(button);
			view.add(button);

			button = new JToggleButton(TR.get("Enabled"));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					viewDisabledUnits = false;
					model.fireTableDataChanged();
				}
			});
			// Enabled is selected at start, matching the initial viewDisabledUnits value of false.
			button.setSelected(true);
			toolbar.add(button);
			view.add(button);
			
			searchField = new JTextField(42);
			searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));
			searchField.setText(filterInstructions);
			toolbar.add(searchField);
			// Pressing Enter filters, and if exactly one organization matches under the All view,
			// switches to it and then selects the second main tab on the Swing thread.
			searchField.addActionListener( e -> {
				filterOrganizations(getFilterText());

				if( model.visibleOrgData.size() == 1 ) {
					SwingUtilities.invokeLater(()-> {
						final Organization org = model.visibleOrgData.get(0);
						new Thread(() -> {
							controlCenter.switchOrganization(org.id, org.name);
							SwingUtilities.invokeLater(() -> controlCenter.mainTabs.setSelectedIndex(1));
						}).start();
					});
				}
			});
			searchField.setForeground(Color.gray);
			// Clears the placeholder when the field gains focus and puts it back when focus leaves
			// an empty field.
			searchField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent event)
				{
					if( "".equals(searchField.getText()) )
					{
						searchField.setText(filterInstructions);
						searchField.setForeground(Color.gray);
					}
				}

				@Override
				public void focusGained(FocusEvent event)
				{
					if( filterInstructions.equals(searchField.getText()) )
						searchField.setText("");
					searchField.setForeground( Color.black );
				}
			});
			// Refilters on every edit, including the placeholder text set by focus handling, which
			// getFilterText maps to an empty filter.
			searchField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent event)
				{
					filterOrganizations(getFilterText());
				}

				@Override
				public void insertUpdate(DocumentEvent event)
				{
					filterOrganizations(getFilterText());
				}

				@Override
				public void changedUpdate(DocumentEvent event)
				{
					filterOrganizations(getFilterText());
				}
			});
			button = new JButton("Clr");
			button.setToolTipText(TR.get("Clear the current filter"));
			toolbar.add(button);
			button.addActionListener(e -> clearFilter());
		}

		model = new OrganizationModel(); 
		table = new JTable(model);
		// The master organization column edits through a combo box whose model organizationsList
		// refills with every organization; SolartechOrganization.equals matches entries by id.
		masterOrganizationCellEditor = new JComboBox<SolartechOrganization>(masterOrgcomboboxModel);
		table.getColumnModel().getColumn(model.masterIndex).setCellEditor(new DefaultCellEditor(masterOrganizationCellEditor));
		// The plan list is fixed, so it is filled once before the editor is created.
		fillOutPlanComboBoxModel(smartzonePlanComboboxModel);
		smartzonePlanCellEditor = new JComboBox<SmartzonePlan>(smartzonePlanComboboxModel);
		table.getColumnModel().getColumn(model.planIndex).setCellEditor(new DefaultCellEditor(smartzonePlanCellEditor));
		// Column 0 is the organization name, because orgIndex is assigned first.
		table.getColumnModel().getColumn(0).setPreferredWidth(384);
		table.getColumnModel().getColumn(model.enabledIndex).setPreferredWidth(64);
        table.getColumnModel().getColumn(model.ntcipIndex).setPreferredWidth(48);
        table.getColumnModel().getColumn(model.smartzoneIndex).setPreferredWidth(96);
        table.getColumnModel().getColumn(model.masterIndex).setPreferredWidth(196);
        table.getColumnModel().getColumn(model.planIndex).setPreferredWidth(196);
		table.getColumnModel().getColumn(model.commentIndex).setPreferredWidth(768);
		table.getColumnModel().getColumn(model.unitCountIndex).setPreferredWidth(128);
		final JScrollPane sp = new JScrollPane(table);
		panel.add( sp );
		sp.setPreferredSize(new Dimension(8000, 8000));
	}
	
	private void filterOrganizations( String filter )
	{
		model.filterOrganizations(filter);
	}


	protected void clearFilter()
	{
		searchField.setText(filterInstructions);
		searchField.setForeground(Color.gray);
		filterOrganizations("");
		// setText has already caused a refilter through the document listener; this clears the
		// filter and redraws again explicitly.
		setVisibleOrgs();
	}

	private void setVisibleOrgs()
	{
		model.fireTableDataChanged();
	}

	protected String getFilterText()
	{
		final String text = searchField.getText();
		// The placeholder counts as no filter, so every organization is shown while it is
		// displayed.
		if( filterInstructions.equals(text) )
			return "";
		else
			return text;
	}

	protected void saveChanges()
	{
		// A changed row with a null or empty name stops the whole save with an alert, leaving the
		// set and the rows as they are; the caller still turns both buttons off.
		for( Organization o : model.changed )
		{
			if (o.name == null || "".equals(o.name)) {
				CommandCenter.alert(TR.get("Invalid username"));
				return;
			}
		}
		controlCenter.updateOrganizations(model.changed);
		model.changed.clear();
	}
	
	public void organizationsList( MsgOrganizationList msg )
	{
		// The model is changed on the Swing thread, while the counts and idToOrg below are
		// computed on the calling thread.
		SwingUtilities.invokeLater(() -> model.setOrganizations(msg.organizations));
		// Update the count label.
		int org_count = 0;
		int active_count = 0;
		int undeleted_count = 0;
		for( Organization org : msg.organizations )
		{
			// Entries are keyed by id, so a repeated id replaces the older entry.
			idToOrg.put(org.id, org);
			// Only enabled organizations are counted. For example, two enabled orgs with active 3
			// and 4 and undeleted 5 and 6 give "7 Active out of 11 Units in 2 Organizations".
			if( org.enabled )
			{
				++org_count;
				active_count += org.activeUnitCount;
				undeleted_count += org.undeletedUnitCount;
			}
		}
		
		// Update the Organization combo box model.
		final String label_text = String.format("%,d Active out of %,d Units in %,d Organizations", active_count, undeleted_count, org_count);
		SwingUtilities.invokeLater(() -> {
			unitCountLabel.setText(label_text);
			masterOrgcomboboxModel.removeAllElements();
			// Sorts the message array in place with Organization's natural ordering before it
			// fills the combo box.
			Arrays.sort(msg.organizations);	
			for(Organization listed : msg.organizations) {
				masterOrgcomboboxModel.addElement(new SolartechOrganization(listed));
			}
		});
	}

	/**
	 * Returns a new array of the full list in its current order, including unsaved rows.
	 */
	public Organization[] getOrganizationList() {
		Organization[] out = new Organization[model.orgData.size()];
		return model.orgData.toArray(out);
	}

	DefaultComboBoxModel<SolartechOrganization> masterOrgcomboboxModel = new DefaultComboBoxModel<OrganizationManagementPage.SolartechOrganization>();
	
	/**
	 * Combo box item for a master organization; the no-argument form stands for no master and has
	 * a null id.
	 */
	private class SolartechOrganization {
		String name;
		String id;
		
		public SolartechOrganization() {
			this.name = "";
			this.id = null;
		}
		public SolartechOrganization(Organization org) {
			this.name = org.name;
			this.id = org.id;
		}
		@Override
		public String toString() {
			return name;
		}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof SolartechOrganization) {
				SolartechOrganization o = (SolartechOrganization)obj;
				// Two items are equal when both ids are null or the ids are equal, so the editor
				// can select the entry that matches a row's current master.
				if(id==o.id || (id != null && id.equals(o.id))) {
					return true;
				}
				return false;
			}
			return super.equals(obj);
		}
	}
	
	DefaultComboBoxModel<SmartzonePlan> smartzonePlanComboboxModel = new DefaultComboBoxModel<OrganizationManagementPage.SmartzonePlan>();
	private JComboBox<SolartechOrganization> masterOrganizationCellEditor;
	private JComboBox<SmartzonePlan> smartzonePlanCellEditor;
	
	private class SmartzonePlan {
		String name;
		String id;
		
		public SmartzonePlan() {
			this.name = "";
			this.id = null;
		}
		/**
		 * Maps a plan code to its display name; an unknown code, including NONE, gets an empty
		 * name. The switch needs a non-null code, so callers pass null through the no-argument
		 * constructor instead.
		 */
		public SmartzonePlan(String str) {
			id = str;
			switch(str) 
			{
			case "DEMO" : name = "Demo";
						 break;
			case "BASIC-E" : name = "Basic (End User)";
							 break;
			case "BASIC-D" : name = "Basic (Dealer)";
							 break;
			case "BASIC-I" : name = "Basic (Distributor)";
							 break;
			case "BASIC-M" : name = "Basic (Master Distributor)";
							 break;
			case "ADV" : name = "Advanced";
						 break;
			case "ENT" : name = "Enterprise";
						 break;
			default : name = "";
					  break;
			}
		}
		@Override
		public String toString() {
			return name;
		}
	}

	public void fillOutPlanComboBoxModel(DefaultComboBoxModel<SmartzonePlan> model) {
		// Clears the model first so calling this again does not add duplicates; NONE is placed
		// last.
		model.removeAllElements();
		model.addElement(new SmartzonePlan("DEMO"));
		model.addElement(new SmartzonePlan("BASIC-E"));
		model.addElement(new SmartzonePlan("BASIC-D"));
		model.addElement(new SmartzonePlan("BASIC-I"));
		model.addElement(new SmartzonePlan("BASIC-M"));
		model.addElement(new SmartzonePlan("ADV"));
		model.addElement(new SmartzonePlan("ENT"));
		model.addElement(new SmartzonePlan("NONE"));
	}
	
	@Override
	public void activeTab()
	{
		searchField.requestFocusInWindow();
	}

	@Override
	public void inactiveTab()
	{
	}
	
	public String getOrganizationId(String name) {
		// Returns the id of the first organization, in sorted order, whose name equals the given
		// name exactly, or null if none does; a null name throws.
		for(Organization org: model.orgData)
		{
			if(name.equals(org.name)) {
				return org.id;
			}
		}
		
		return null;
	}

	@Override
	public boolean hasUncommittedChanges() {
		// The save button is turned on by any real edit and turned off by save or cancel, so its
		// state doubles as the unsaved-changes flag.
		return saveChangesButton.isEnabled();
	}
}
