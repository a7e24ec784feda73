/*
 * A Swing tab shows the organizations sent by the server in an editable table, and lets the user
 * filter, edit, create, save and switch between them. Server data arrives through
 * organizationsList, which fills idToOrg and the master-organization choices and passes the array
 * to the inner table model on the event thread. The model keeps a full list and an enabled list,
 * both sorted by name, and rebuilds two filtered views from the search text; the All/Enabled
 * toggle picks which view the table reads. Edits through setValueAt put rows into the model's
 * changed set and enable Save; saveChanges sends that set to the CommandCenter and empties it.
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
import java.util.Objects;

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
	/**
	 * Shared owner of this tab, used to request, update and switch organizations and to reach the
	 * main tabs.
	 */
	CommandCenter controlCenter;
	private JTable table;
    private OrganizationModel model;
    private JButton saveChangesButton;
    /**
     * When true the table reads visibleOrgData (all organizations); when false it reads
     * visibleEnabledOrgData. False matches the Enabled toggle being selected at start.
     */
    private boolean viewDisabledUnits = false;
    
    private JLabel unitCountLabel;
    
    private JTextField searchField;
    /**
     * Placeholder text shown in the search field; getFilterText reports it as an empty filter, so
     * it never filters rows.
     */
    protected final String filterInstructions = TR.get("Search Organizations...");
    
    /**
     * Filled by organizationsList and keyed by id; getValueAt looks up a row's master organization
     * here, and a later list replaces entries with the same id.
     */
    protected final HashMap<String,Organization> idToOrg = new HashMap<>();
    /**
     * Choices for the master-organization column editor, rebuilt on every organizationsList call.
     */
    DefaultComboBoxModel<SolartechOrganization> masterOrgcomboboxModel = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<SmartzonePlan> smartzonePlanComboboxModel = new DefaultComboBoxModel<>();
    private JComboBox<SolartechOrganization> masterOrganizationCellEditor;
    private JComboBox<SmartzonePlan> smartzonePlanCellEditor;

	/**
	 * The GUI is built before the request is sent because organizationsList uses model and
	 * unitCountLabel when the reply comes in.
	 */
	public OrganizationManagementPage(CommandCenter cs) {
		controlCenter = cs;
		createGUI();
		controlCenter.requestSolarnetOrganizations();
	}

	private void createGUI() {
		JPanel panel = this;
		panel.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
		panel.add(toolbar);
		AbstractButton button = new JButton(TR.get("Create New"));
		// The new row goes to the top of every list and is already marked as changed.
		button.addActionListener(ev -> model.createNewOrganization() );
		toolbar.add(button);
		button = saveChangesButton = new JButton(TR.get("Save Changes"));
		// Save runs first and then the button is disabled; setValueAt enables it again after the
		// next edit that changes a value.
		button.addActionListener(ev -> { saveChanges(); saveChangesButton.setEnabled(false); } );
		toolbar.add(button);
		saveChangesButton.setEnabled(false);

		toolbar.add(Box.createHorizontalStrut(32));
		
		button = new JButton(TR.get("Switch To"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ListSelectionModel sel = table.getSelectionModel();
				if (sel.isSelectionEmpty()) {
					CommandCenter.alert("You must select an organization to switch to.");
					return;
				}
				
				// The lowest selected index is a row of the view currently shown, so getRow maps
				// it through the All/Enabled setting.
				Organization org = model.getRow(sel.getMinSelectionIndex());
				// Rows that are new or edited but unsaved sit in the changed set and cannot be
				// switched to.
				if(model.changed.contains(org)) {
					CommandCenter.alert("You may not switch to an unsaved organization.");
					return;
				}
				// switchOrganization runs on its own thread, off the event thread.
				new Thread(() -> controlCenter.switchOrganization(org.id, org.name)).start();
			}
		});
		toolbar.add(button);
		
		

		toolbar.add(Box.createHorizontalGlue());
		
		toolbar.add(Box.createHorizontalStrut(256));
		
		unitCountLabel = new JLabel();
		toolbar.add(unitCountLabel);
		
		toolbar.add(Box.createHorizontalStrut(128));
		
		toolbar.add(Box.createHorizontalGlue());
		
		ButtonGroup view = new ButtonGroup();
			button = new JToggleButton(TR.get("All"));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// Flipping the flag and firing a data change makes getRowCount and getRow read
					// the other filtered list.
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
			// Enabled starts selected, which agrees with viewDisabledUnits starting as false.
			button.setSelected(true);
			toolbar.add(button);
			view.add(button);
		
		searchField = new JTextField(42);
        searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));
        searchField.setText(filterInstructions);
        toolbar.add(searchField);
        // Enter refilters, and when exactly one organization matches it switches to it on a
        // background thread and then selects main tab 1 on the event thread. The count comes from
        // visibleOrgData, so a disabled organization can match even while only enabled ones are
        // shown.
        searchField.addActionListener(e -> {
        	filterOrganizations(getFilterText());
        	if (model.visibleOrgData.size() == 1) {
        		SwingUtilities.invokeLater(() -> {
        			Organization org = model.visibleOrgData.get(0);
        			new Thread(() -> {
        				controlCenter.switchOrganization(org.id, org.name);
        				SwingUtilities.invokeLater(() ->	controlCenter.mainTabs.setSelectedIndex(1));
						}).start();
        		});
        	}
        });
        searchField.setForeground(Color.gray);
		// Empties the placeholder on focus so the user types into a blank field, and puts it back
		// in gray when focus leaves an empty field.
		searchField.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent event) {
				if("".equals(searchField.getText())) {
					searchField.setText(filterInstructions);
					searchField.setForeground(Color.gray);
				}
			}
			
			public void focusGained(FocusEvent event) {
				if(filterInstructions.equals(searchField.getText()))
						searchField.setText("");
				searchField.setForeground(Color.black);
			}
		});
		
		// Every text change refilters at once. Setting the placeholder text also fires this
		// listener, but getFilterText turns it into an empty filter.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent event) {
				filterOrganizations(getFilterText());
			}
			public void insertUpdate(DocumentEvent event) {
				filterOrganizations(getFilterText());
			}
			public void changedUpdate(DocumentEvent event) {
				filterOrganizations(getFilterText());
			}
		});
		
		button = new JButton("Clr");
		button.setToolTipText(TR.get("Clear the current filter"));
		toolbar.add(button);
		button.addActionListener(e -> clearFilter() );

		model = new OrganizationModel();
		table = new JTable(model);
		
		// The combo boxes serve as editors for the master and plan columns, whose column classes
		// are SolartechOrganization and SmartzonePlan.
		masterOrganizationCellEditor = new JComboBox<>(masterOrgcomboboxModel);
		table.getColumnModel().getColumn(model.masterIndex).setCellEditor(new DefaultCellEditor(masterOrganizationCellEditor));
		
		// The plan choices are a fixed list filled once; the master choices come later from
		// organizationsList.
		fillOutPlanComboBoxModel(smartzonePlanComboboxModel);
		smartzonePlanCellEditor = new JComboBox<>(smartzonePlanComboboxModel);
		table.getColumnModel().getColumn(model.planIndex).setCellEditor(new DefaultCellEditor(smartzonePlanCellEditor));
		
		// Column 0 is the organization name column, since orgIndex is assigned first.
		table.getColumnModel().getColumn(0).setPreferredWidth(384);
		table.getColumnModel().getColumn(model.enabledIndex).setPreferredWidth(64);
		table.getColumnModel().getColumn(model.ntcipIndex).setPreferredWidth(48);
		table.getColumnModel().getColumn(model.smartzoneIndex).setPreferredWidth(96);
		table.getColumnModel().getColumn(model.masterIndex).setPreferredWidth(196);
		table.getColumnModel().getColumn(model.planIndex).setPreferredWidth(196);
		table.getColumnModel().getColumn(model.commentIndex).setPreferredWidth(768);
		table.getColumnModel().getColumn(model.unitCountIndex).setPreferredWidth(128);
		
		JScrollPane sp = new JScrollPane(table);
		panel.add(sp);
		// The very large preferred size makes the scroll pane take up the space the vertical
		// BoxLayout leaves after the toolbar.
		sp.setPreferredSize(new Dimension(8000, 8000));
	}
	
	private void filterOrganizations(String filter) {
		model.filterOrganizations(filter);
	}
	
	/**
	 * Putting the placeholder back already refilters through the document listener; the explicit
	 * empty filter and the refresh keep every matching row showing.
	 */
	protected void clearFilter() {
		searchField.setText(filterInstructions);
		searchField.setForeground(Color.gray);
		filterOrganizations("");
		setVisibleOrgs();
	}
	private void setVisibleOrgs() {
		model.fireTableDataChanged();		
	}
	
	protected String getFilterText() {
		String text = searchField.getText();
		if(filterInstructions.equals(text))
			return "";
		return text;
	}
	
    /**
     * Only sends when no changed organization has a null or empty name. For example, a created row
     * whose name was never entered raises the alert, and the whole set stays unsent and unchanged.
     */
    protected void saveChanges() {
       for (Organization o : model.changed) {
            if (o.name == null || "".equals(o.name)) {
                CommandCenter.alert(TR.get("Invalid username"));
                return;
            }
        }
		controlCenter.updateOrganizations(model.changed);
		model.changed.clear();
	}

    /**
     * Table model over the organization lists; column numbers are kept in the index fields so that
     * columns can be present or absent.
     */
    private class OrganizationModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * The order of labels sets the column numbers stored in the index fields.
		 */
		private final ArrayList<String> labels = new ArrayList<>();
        /**
         * orgData holds every organization and enabledOrgData the enabled ones; the two visible
         * lists are the filtered results that the table reads.
         */
        ArrayList<Organization> orgData = new ArrayList<>();
        ArrayList<Organization> visibleOrgData = new ArrayList<>();
        ArrayList<Organization> enabledOrgData = new ArrayList<>();
        ArrayList<Organization> visibleEnabledOrgData = new ArrayList<>();
        /**
         * Organizations created or edited since the last save; saveChanges sends and clears it.
         */
        HashSet<Organization> changed = new HashSet<>();
        /**
         * -1 means the column does not exist; serverIndex keeps -1 unless App.hasThePower is set.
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
        /**
         * Indexes follow insertion order: Organization 0, Enabled 1, NTCIP 2, SmartZone 3, Master
         * Org 4, SmartZone Plan 5, Comment 6, Unit Count 7, and Server 8 only when present.
         */
        public OrganizationModel() {
        	int index = 0;
            labels.add(TR.get("Organization"));
            orgIndex = index++;
            labels.add(TR.get("Enabled"));
            enabledIndex = index++;
            labels.add("NTCIP");
            ntcipIndex = index++;
            labels.add(TR.get("SmartZone"));
            smartzoneIndex = index++;
            labels.add(TR.get("Master Org"));
            masterIndex = index++;
            labels.add(TR.get("SmartZone Plan"));
            planIndex = index++;
            labels.add(TR.get("Comment"));
            commentIndex = index++;
            labels.add(TR.get("Unit Count C/A/T"));
            unitCountIndex = index++;
            if(App.hasThePower ) {
				labels.add(TR.get("Server"));
				serverIndex = index++;
			}
        }
        
        /**
         * The new organization is put at the front of all four lists, so it shows at the top
         * whatever the filter or toggle, until the next sort or refilter. Its name stays null
         * until edited.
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
            fireTableRowsInserted(0, 1);
        }
        
        public int getColumnCount() {
            return labels.size();
        }

        public String getColumnName(int col) {
            return labels.get(col);
        }

        /**
         * Row count follows the list chosen by the All/Enabled toggle.
         */
        public int getRowCount() {
        	if(viewDisabledUnits)
        		return visibleOrgData != null ? visibleOrgData.size() : 0;
        	else
            	return visibleEnabledOrgData != null ? visibleEnabledOrgData.size() : 0;
        }
        
        /**
         * Boolean columns make JTable draw and edit checkboxes; the master and plan classes match
         * the combo editors set in createGUI.
         */
        public Class<?> getColumnClass(int col) {
        	if(col == enabledIndex || col == ntcipIndex || col == smartzoneIndex)
        		return Boolean.class;
        	else if(col == unitCountIndex)
        		return String.class;
        	else if(col == masterIndex)
        		return SolartechOrganization.class;
        	else if(col == planIndex)
        		return SmartzonePlan.class;
        	else
        		return String.class;
        }

        /**
         * The unit count and server columns are read-only; while serverIndex is -1, no column
         * matches it.
         */
        public boolean isCellEditable(int row, int col) {
        	if(col == unitCountIndex || col == serverIndex)
        		return false;
        	else
        		return true;
        }
        
        public Organization getRow(int row) {
        	return viewDisabledUnits ? visibleOrgData.get(row) : visibleEnabledOrgData.get(row);
        }
        
        public Object getValueAt(int row, int col) {
            Organization org = getRow(row);
            if(col == orgIndex) return org.name;
            if(col == enabledIndex) return org.enabled;
            if(col == commentIndex) return org.comment;
            // Shows connected, active and undeleted counts, for example 3 / 5 / 7.
            if(col == unitCountIndex) return String.format("%d / %d / %d", org.connectedUnitCount, org.activeUnitCount, org.undeletedUnitCount);
            if(col == serverIndex) return org.masterServer;
            if(col == ntcipIndex) return org.ntcip;
            if(col == smartzoneIndex) return org.smartzone;
            // A new wrapper is built for each call from idToOrg; SolartechOrganization compares by
            // id, so the combo editor can select the matching choice. No master gives an empty
            // wrapper with a null id.
            if(col == masterIndex)
            	if(org.masterOrgId != null)
            	{
            		System.out.println("!!!!!! org.masterOrgId == " + org.masterOrgId);
            		return new SolartechOrganization(idToOrg.get(org.masterOrgId));
            	}
            	else
            	{
            		return new SolartechOrganization();
            	}
            // A null plan gives an empty wrapper whose display name is blank.
            if(col == planIndex)
        		if(org.smartzonePlan != null)
        		{
        			return new SmartzonePlan(org.smartzonePlan);
        		}
        		else
        		{
        			return new SmartzonePlan();
        		}
            return null;
        }

        /**
         * Each column compares the new value with the current one, and a row joins the changed set
         * only when a value differs.
         */
        public void setValueAt(Object value, int row, int col) {
            Organization org = getRow(row);
            boolean value_changed = false;
            // A rename re-sorts, which also refilters, so the edited row can move or drop out of
            // the current view.
            if(col == orgIndex) {
            	if(!value.toString().equals(org.name)) {
            		org.name = value.toString();
            		sortOrganizations();
            		value_changed = true;
            	}
            }
            if(col == enabledIndex) {
            	boolean new_val = ((Boolean) value).booleanValue();
            	if(org.enabled != new_val) value_changed = true;
            	org.enabled = new_val;
            }
            if(col == commentIndex) {
            	if(!value.toString().equals(org.comment)) {
            		value_changed = true;
            		org.comment = value.toString();
            	}
            }
            if(col == ntcipIndex) {
            	boolean new_val = ((Boolean) value).booleanValue();
            	if(org.ntcip != new_val) value_changed = true;
            	org.ntcip = new_val;
            }
            // Turning SmartZone on always sets the plan to BASIC-E; turning it off leaves the plan
            // as it is.
            if(col == smartzoneIndex) {
            	boolean new_val = ((Boolean) value).booleanValue();
            	if(org.smartzone != new_val) value_changed = true;
            	org.smartzone = new_val;
            	if(org.smartzone)
            		org.smartzonePlan = "BASIC-E";
            }
            // Ids are compared with Objects.equals, so two null ids count as unchanged.
            if(col == masterIndex) {
            	SolartechOrganization new_val = (SolartechOrganization) value;
            	if(!Objects.equals(new_val.id, org.masterOrgId)) value_changed = true;
            		org.masterOrgId = new_val.id;
            }
            // Picking the NONE plan also clears the SmartZone flag.
            if(col == planIndex) {
            	SmartzonePlan new_val = (SmartzonePlan) value;
            	if(!new_val.id.equals((org.smartzonePlan))) value_changed = true;
            		org.smartzonePlan = new_val.id;
            		if(new_val.id.equals("NONE") || new_val.id == null)
            			org.smartzone = false;
            }

            // Marks the row for the next save and enables the Save button.
            if(value_changed){
            	changed.add(org);
            	saveChangesButton.setEnabled(true);
            }
        }
        
        // Sorts the full lists by name in place, then rebuilds the filtered views
        private void sortOrganizations() {
            Comparator<Organization> comparator = new Comparator<Organization>() {
                // Null entries sort first, and null names sort before other names.
                public int compare(Organization t1, Organization t2) {
                    if (t1 == null || t2 == null) {
                        if (t1 == t2) {
                            return 0;
                        }
                        else if (t1 == null) {
                            return -1;
                        }
                        else {
                            return 1;
                        }
                    }
                    
                    if (t1.name == null || t2.name == null)
                        return t1.name == t2.name ? 0 : (t1.name == null ? -1 : 1);
                    return t1.name.compareTo(t2.name);
                }
            };
            // Only the full lists are sorted; the filtered views are rebuilt from orgData in
            // order, so they take the same order.
            Collections.sort(orgData, comparator);
            Collections.sort(enabledOrgData, comparator);
            filterOrganizations(getFilterText());
            fireTableDataChanged();
        }

        /**
         * Replaces the full and enabled lists with the server's array and then sorts and
         * refilters. The changed set is left as it is.
         */
        public void setOrganizations(Organization[] data) {
            orgData.clear();
            enabledOrgData.clear();
            for (Organization org : data) {
                orgData.add(org);

                if (org.enabled) {
                    enabledOrgData.add(org);
                }
            }
            sortOrganizations();
        }
        
        /**
         * Matching is a case-insensitive substring test on the name; for example, "north" matches
         * "North Yard". An empty filter keeps every row, while organizations with a null name show
         * only then.
         */
        public void filterOrganizations(String filter) {
            String filter_text = filter.toLowerCase();
            visibleOrgData.clear();
            visibleEnabledOrgData.clear();
            for (Organization o : orgData) {
                if (filter == null || "".equals(filter) || (o.name != null && o.name.toLowerCase().indexOf(filter_text) != -1)) {
                    if (o.enabled)
                        visibleEnabledOrgData.add(o);
                    visibleOrgData.add(o);
                }
            }
            fireTableDataChanged();
        }
    }

    /**
     * Receives the server's organization list. The model, the label and the master-organization
     * choices are all filled later on the event thread.
     */
    public void organizationsList(MsgOrganizationList msg) {
        // The model is updated on the event thread; this task is queued before the label and combo
        // task below.
        SwingUtilities.invokeLater(() -> model.setOrganizations(msg.organizations));
        
        int org_count = 0;
        int active_count = 0;
        int undeleted_count = 0;
        
        // Totals count enabled organizations only. For example, enabled organizations with 3 and 4
        // active and 10 and 5 undeleted units give "7 Active out of 15 Units in 2 Organizations";
        // %,d adds grouping separators.
        for(MsgOrganizationList.Organization org : msg.organizations) {
        	idToOrg.put(org.id, org);
        	
        	if (org.enabled) {
				org_count += 1;
				active_count += org.activeUnitCount;
				undeleted_count += org.undeletedUnitCount;
        	}
		}
        
        String label_text = String.format("%,d Active out of %,d Units in %,d Organizations", active_count, undeleted_count, org_count);
        
        SwingUtilities.invokeLater( () -> {
            unitCountLabel.setText(label_text);
            
        	masterOrgcomboboxModel.removeAllElements();
        	// Sorts the message's array by the natural order of Organization, so the master
        	// choices appear in that order. The setOrganizations task queued earlier has already
        	// copied the array into the model's own lists.
        	Arrays.sort(msg.organizations);
        	for(MsgOrganizationList.Organization organization : msg.organizations) {
			SolartechOrganization organizationCombobox = new SolartechOrganization(organization);
    		masterOrgcomboboxModel.addElement(organizationCombobox);
        	}
        });
    }
    
    /**
     * Returns a new array of the full list, in name order, whatever the current filter or toggle.
     */
    public MsgOrganizationList.Organization[] getOrganizationList() {
    	return model.orgData.toArray(new Organization[model.orgData.size()]);
    }
    
	@Override
	public void activeTab() {
		// Focuses the search field when the tab is shown, so typing filters at once.
		searchField.requestFocusInWindow();
	}

	@Override
	public void inactiveTab() {}

	/**
	 * Returns the id of the first organization whose name matches exactly, or null when none does.
	 */
	public String getOrganizationId(String name) {
		for(Organization org : model.orgData) {
			if(name.equals(org.name))
				return org.id;
		}
		return null;
	}

	/**
	 * Combo item for the plan column, mapping a plan id to its display name; ids outside the
	 * switch, NONE among them, show as blank.
	 */
	private class SmartzonePlan{
		String name;
		String id;
		public SmartzonePlan() {
			name = "";
			id = null;
		}
		public SmartzonePlan(String id) {
			this.id = id;
			switch(id) {
				case "DEMO": name = "Demo"; break;
				case "BASIC-E": name = "Basic (End User)"; break;
				case "BASIC-D": name = "Basic (Dealer)"; break;
				case "BASIC-I": name = "Basic (Distributor)"; break;
				case "BASIC-M": name = "Basic (Master Distributor)"; break;
				case "ADV": name = "Advanced"; break;
				case "ENT": name = "Enterprise"; break;
				default: name = ""; break;
			}
		}
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Fills the given model with the eight plan choices in a fixed order, ending with NONE.
	 */
	public void fillOutPlanComboBoxModel(DefaultComboBoxModel<SmartzonePlan> model) {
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
	
	/**
	 * Combo item for the master column, holding an organization's name and id and showing the
	 * name.
	 */
	private class SolartechOrganization{
		String name;
		String id;
		public SolartechOrganization() {
			name = "";
			id = null;
		}
		public SolartechOrganization(Organization org) {
			this.name = org.name;
			this.id = org.id;
		}
		public String toString() {
			return name;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof SolartechOrganization) {
				SolartechOrganization o = (SolartechOrganization)obj;
				return id == o.id || (id != null && id.equals(o.id));
			} else return super.equals(obj);
		}
		
	}
}
