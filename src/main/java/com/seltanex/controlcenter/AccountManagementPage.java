/*
 * Swing panel that shows SolarNet user accounts in a JTable and collects local edits until the
 * operator saves or cancels them. The constructor builds the toolbar and table, then asks
 * ControlCenter for the account list. The reply arrives through userList, which replaces the
 * model's rows on the event thread. Each edit goes through AccountModel, which records the touched
 * MsgUserAccount in its changed set and enables Save and Cancel. saveChanges validates and hands
 * that set to controlCenter.updateUsers, while Cancel just re-requests the list so the reply
 * overwrites the edits. Table row numbers depend on viewDisabledUnits: in the enabled-only view,
 * row n is the nth enabled account in userData.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** Page for managing accounts of SolarNet */
public class AccountManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;


	/**
	 * Permission level names, from most to least privileged; getValueAt shows the highest level
	 * whose flag an account has, and setPermissionsFromPermissionsName maps a chosen name back to
	 * flags.
	 */
	public static final String SUPER_USER = "Super User";
	public static final String SERVER_ADMIN = "SolarTech Server Administrator";
	public static final String ADMIN = "Manage Units & Accounts";
	public static final String MANAGER = "Manage Units";
	public static final String USER = "Create Messages";
	public static final String LIMITED_USER = "Change Messages Only";

	/**
	 * The same six level names in the same most-to-least privileged order.
	 */
	public static final String[] PERMISSIONS = {
		SUPER_USER, 
		SERVER_ADMIN, 
		ADMIN, 
		MANAGER, 
		USER, 
		LIMITED_USER
	};
	
	public static final String LOG_ID = "ACCT_MANAGE";
	
	ControlCenter controlCenter;
	
	private JTable table;
	private AccountModel model;
	private JButton  saveChangesButton;
	private JButton  cancelChangesButton;
	
	public AccountManagementPage(ControlCenter cs)
	{
		controlCenter = cs;
		createGUI();
		// The reply comes back asynchronously through userList, which fills the model.
		controlCenter.requestSolarnetAccounts();
	}
	
	private void createGUI()
	{
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		add(toolbar);
		
		{ // == NEW ACCOUNT
			AbstractButton button = new JButton(TR.get("Create New"));
			button.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					// The account is added only when the dialog returns a non-null one.
					NewUserAccountDialog d = new NewUserAccountDialog(ControlCenter.frame, AccountManagementPage.this);
					MsgUserAccount user = d.getNewAccount();
					if(user != null)
					{
						model.createNewAccount(user);
					}
				}
			});
			toolbar.add(button);
		}
		toolbar.add(Box.createHorizontalStrut(16));
		{ // == CHANGE PASSWORD
			JButton button = new JButton(TR.get("Change Password"));
			button.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					ListSelectionModel sel = table.getSelectionModel();
					if(sel.isSelectionEmpty())
					{
						ControlCenter.alert("You must select an account to change it's password.");
						return;
					}
					// The loop scans from the lowest to the highest selected index and tests each
					// one, because the selection may have gaps.
					int startIndex = sel.getMinSelectionIndex();
					int stopIndex = sel.getMaxSelectionIndex();
					for(int i=startIndex; i<=stopIndex; i++)
					{
						// i is a view row, which getNewPassword maps to an account according to
						// the current view filter.
						if(sel.isSelectedIndex(i)) model.getNewPassword(i);
					}
				}
			});
			toolbar.add(button);
		}
	
		toolbar.add(Box.createHorizontalStrut(16));
		{ // == DELETE ACCOUNT
			JButton button = new JButton(TR.get("Delete Account"));
			button.addActionListener(ev -> {
					ListSelectionModel sel = table.getSelectionModel();
					if(sel.isSelectionEmpty())
					{
						ControlCenter.alert("You must select an account to delete it.");
						return;
					}
					int startIndex = sel.getMinSelectionIndex();
					int stopIndex = sel.getMaxSelectionIndex();
					// Highest row first: deleting disables the account, which shifts the later rows in the enabled-only view
					for(int i=stopIndex; i>=startIndex; i--)
					{
						if(sel.isSelectedIndex(i)) model.deleteAccount(i);
					}
					
					// Deleted accounts stay in userData, flagged deleted, until a reloaded list
					// passes through setUsers, which drops them.
					ControlCenter.info(TR.get("The deleted accounts will be cleared out once you save the changes."));
			});
			toolbar.add(button);				
		}
		
		
		toolbar.add(Box.createHorizontalStrut(64));
		{ // == SAVE CHANGES
			JButton button = saveChangesButton = new JButton(TR.get("Save Changes"));
			button.addActionListener( 
					ev -> saveChanges()

				);
			toolbar.add(button);
			// Both Save and Cancel stay disabled until the model records a change, and return to
			// disabled after a save or reload.
			button.setEnabled(false);
		}
		toolbar.add(Box.createHorizontalStrut(8));
		{ // == CANCEL CHANGES
			JButton button = cancelChangesButton = new JButton(TR.get("Cancel Changes"));
			button.addActionListener( 
					ev -> controlCenter.requestSolarnetAccounts()

				);
			toolbar.add(button);
			button.setEnabled(false);
		}
		
		
		toolbar.add(Box.createHorizontalGlue());
		ButtonGroup view = new ButtonGroup();
		{ // == VIEW ALL
			JToggleButton button = new JToggleButton(TR.get("All"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// A full data-changed event is needed because switching views changes both the
					// row count and which account each row shows.
					model.viewDisabledUnits = true;
					model.fireTableDataChanged();
				}
			});
			toolbar.add(button);
			view.add(button);
		}
		
		{ // == VIEW ENABLED ONLY
			JToggleButton button = new JToggleButton(TR.get("Enabled"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					model.viewDisabledUnits = false;
					model.fireTableDataChanged();
				}
			});
			// Selected at start to match the model's initial viewDisabledUnits value of false.
			button.setSelected(true);
			toolbar.add(button);
			view.add(button);
		}

		model = new AccountModel();
		table = new JTable(model);
		JScrollPane sp = new JScrollPane(table);
		add(sp);
		// The oversized preferred size makes BoxLayout give the scroll pane all the space the
		// toolbar leaves.
		sp.setPreferredSize(new Dimension(8000,8000));
		
		// Applies to the unit restriction column, since getColumnClass reports UnitListCell for
		// it.
		table.setDefaultRenderer(UnitListCell.class, model.cellRenderer);
		// One listener handles both clicks, which open the editor, and motion, which switches the
		// cursor.
		JTableJButtonMouseListener mouse_listener = new JTableJButtonMouseListener(table);
		table.addMouseListener(mouse_listener);
		table.addMouseMotionListener(mouse_listener);
		
		JTableHeader header = table.getTableHeader();
		// Column widths come from sample strings measured in the header font, and the remaining
		// columns are sized to their own titles.
		FontMetrics fm = header.getFontMetrics(header.getFont());
        TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setPreferredWidth(fm.stringWidth("fourteenletters"));
        cm.getColumn(1).setPreferredWidth(fm.stringWidth("Enabled"));
        cm.getColumn(2).setPreferredWidth(fm.stringWidth("Dr. Maximilian R. Hargreaves PhD"));
        cm.getColumn(3).setPreferredWidth(fm.stringWidth("firstname.lastname1234@somelongcompanyname.com"));
        for(int i=4;i<model.getColumnCount(); i++) {
        	cm.getColumn(i).setPreferredWidth(fm.stringWidth(model.getColumnName(i)));
        }
        
        // The permissions column edits through a combo box whose choices depend on the logged-in
        // account's rights.
        JComboBox<String> comboBox = new JComboBox<String>();
        setPermissionsStrings(comboBox);
        cm.getColumn(model.permissionsIndex).setCellEditor(new DefaultCellEditor(comboBox));
	}
	
	public void setPermissionsStrings(JComboBox<String> comboBox)
	{
	    // The three lowest levels are always offered, but higher ones only when the logged-in
	    // account holds the matching flag. ADMIN is preselected for accounts that can create
	    // accounts.
	    if(controlCenter.solarnetAccount.isSuperUser) {
            comboBox.addItem(SUPER_USER);
        }
        if(controlCenter.solarnetAccount.canCreateOrganizations) {
            comboBox.addItem(SERVER_ADMIN);
        }
        if(controlCenter.solarnetAccount.canCreateAccounts) {
            comboBox.addItem(ADMIN);
        }
        comboBox.addItem(MANAGER);
        comboBox.addItem(USER);
        comboBox.addItem(LIMITED_USER);

        if(controlCenter.solarnetAccount.canCreateAccounts) {
            comboBox.setSelectedItem(ADMIN);
        }
	}
	
	
	
	/**
	 * Table model over userData, with one column per label; the column index fields are assigned
	 * in the constructor.
	 */
	private class AccountModel extends AbstractTableModel
	{
		/**
		 * When false, only enabled accounts are rows; the All and Enabled toggle buttons set it.
		 */
		protected boolean viewDisabledUnits = false;
		private static final long serialVersionUID = 1L;
		private final ArrayList<String> labels = new ArrayList<String>();

		public int usernameIndex = -1;
		public int enabledIndex = -1;
		public int fullnameIndex = -1;
		public int emailIndex = -1;
		public int permissionsIndex = -1;
		public int unitRestrictionIndex = -1;
		
		private final ArrayList<MsgUserAccount> userData = new ArrayList<MsgUserAccount>();
		/**
		 * Accounts edited since the last save; adding the same account object again leaves a
		 * single entry.
		 */
		private final HashSet<MsgUserAccount> changed = new HashSet<MsgUserAccount>();
		
		UnitListCellRenderer cellRenderer = new UnitListCellRenderer();
		
		public AccountModel()
		{
			// index advances in the same order the labels are added, so each index equals its
			// label's position. For example, usernameIndex is 0 and permissionsIndex is 4.
			int index = 0;
			labels.add(TR.get("Account"));
			usernameIndex = index++;
			labels.add(TR.get("Enabled"));
			enabledIndex = index++;
			labels.add(TR.get("Name")); 
			fullnameIndex = index++;
			labels.add(TR.get("Email"));
			emailIndex = index++;
			labels.add(TR.get("Account Permissions"));
			permissionsIndex = index++;
			labels.add(TR.get("Restricted Units"));
			unitRestrictionIndex = index++;
		}
		
		/**
		 * Maps the view row to an account the same way getRow does. For example, with accounts A
		 * (enabled), B (disabled) and C (enabled), row 1 in the enabled view is C. The account is
		 * flagged deleted and disabled, so it leaves the enabled-only view.
		 */
		public void deleteAccount(int index)
		{
			MsgUserAccount user = null;
			if(viewDisabledUnits == false) {
				int i = 0;
				for(MsgUserAccount acct:userData) {
					if(acct.enabled) {
						if(i == index) {
							user = acct;
							break;
						}
						i++;
					}
				}
			} else {
				user = userData.get(index);
			}
			user.deleted = true;
			user.enabled = false;
			changed.add(user);
			saveChangesButton.setEnabled(true);
			cancelChangesButton.setEnabled(true);
		}
		
		/**
		 * Uses the same view-row mapping as deleteAccount, and changes the password only when the
		 * dialog is confirmed with OK.
		 */
		public void getNewPassword(int index)
		{
			MsgUserAccount user = null;
			if(viewDisabledUnits == false) {
				int i = 0;
				for(MsgUserAccount acct:userData) {
					if(acct.enabled) {
						if(i == index) {
							user = acct;
							break;
						}
						i++;
					}
				}
			} else {
				user = userData.get(index);
			}
			
			JPasswordField pf = new JPasswordField();
			if(JOptionPane.showConfirmDialog(AccountManagementPage.this, new Object[] {"Password for \""+user.username+"\":", pf}, "New Password", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
				user.password = new String(pf.getPassword());
				changed.add(user);
				saveChangesButton.setEnabled(true);
				cancelChangesButton.setEnabled(true);
			}
		}
		
		/**
		 * The new account goes to the top and is marked enabled, so it appears at row 0 in both
		 * views.
		 */
		public void createNewAccount(MsgUserAccount acct)
		{
			acct.enabled = true;
			changed.add(acct);
			userData.add(0, acct);
			fireTableRowsInserted(0, 1);
			saveChangesButton.setEnabled(true);
			cancelChangesButton.setEnabled(true);
		}

		/**
		 * Arrays.sort uses MsgUserAccount's natural ordering and sorts the message's own array in
		 * place. Accounts flagged deleted are skipped, which is how deletions disappear after a
		 * reload.
		 */
		public void setUsers(MsgUserAccount[] data) {
			userData.clear();
			Arrays.sort(data);
			for(MsgUserAccount acct:data) {
				if(acct.deleted == false) {
					userData.add(acct);
				}
			}
			fireTableDataChanged();
		}
		
		/**
		 * Case-insensitive order by username, so an account renamed through setValueAt moves to
		 * its new position.
		 */
		public void sortUsers()
		{
			Collections.sort(userData, new Comparator<MsgUserAccount>(){

				@Override
				public int compare(MsgUserAccount t1, 
						MsgUserAccount t2)
				{
					return t1.username.compareToIgnoreCase(t2.username);
				}
			});
			fireTableDataChanged();
		}
		
		@Override
		public int getColumnCount()
		{
			return labels.size();
		}

		@Override
		public int getRowCount()
		{
			if(userData == null) return 0;
			// In the enabled-only view the count is the number of enabled accounts, matching the
			// rows getRow can resolve.
			if(viewDisabledUnits == true) {
				return userData.size();
			}
			else { 
				int count = 0;
			for(MsgUserAccount user:userData) {
					if(user.enabled) {
						count++;
					}
				}
				return count;
			}
		}

		@Override
		public String getColumnName(int col)
		{
			return labels.get(col);
		}
		
		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Every cell is editable; the Enabled column is edited as a checkbox because
			// getColumnClass reports Boolean for it.
			return true;
		}
		
		@Override
		public Class<?> getColumnClass(int col)
		{
			// The literals 0, 2 and 3 are usernameIndex, fullnameIndex and emailIndex as the
			// constructor assigns them, and the only column left to be Boolean is Enabled.
			if(col == unitRestrictionIndex) return UnitListCell.class;
			if(col == 0 || col == 2 || col == 3 || col == permissionsIndex) return String.class;
			return Boolean.class;
		}
		
		/**
		 * Returns the row-th account, or in the enabled-only view the row-th enabled account; it
		 * returns null when no such enabled account exists.
		 */
		private MsgUserAccount getRow(int row)
		{	
			int index = 0;
			if(viewDisabledUnits)
				return userData.get(row);
			else {
				for(MsgUserAccount user:userData) {
					if(user.enabled == false) continue;
					if(index == row) return user;
					index++;
				}
			}
			return null;
		}
		
		@Override
		public Object getValueAt(int row, int col)
		{
			if(userData == null) return null;
			MsgUserAccount user = getRow(row);
			if(col == usernameIndex) return user.username;
			if(col == enabledIndex) return (Boolean)user.enabled;
			if(col == fullnameIndex) return user.fullName;
			if(col == emailIndex) return user.email;
			// Checks flags from highest to lowest and returns the first match. For example,
			// canCreateAccounts true with isSuperUser and canCreateOrganizations false gives
			// ADMIN.
			if(col == permissionsIndex) {
				if(user.isSuperUser) {
					return SUPER_USER;
				}
				if(user.canCreateOrganizations) {
					return SERVER_ADMIN;
				}
				if(user.canCreateAccounts) {
					return ADMIN;
				}
				if(user.canConfigureUnit) {
					return MANAGER;
				}
				if(user.canCreateMessages) {
					return USER;
				}
				return LIMITED_USER;
			}
			if(col == unitRestrictionIndex) {
				// The cell is created lazily and cached on the account, so later calls return the
				// same UnitListCell object.
				if(user.tableCell == null) {
					user.tableCell = new UnitListCell(user);
				}
				return user.tableCell;
			}
			return null;
		}
		
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			MsgUserAccount user = getRow(row);
			if(col == usernameIndex){
				user.username = value.toString().trim();
				// Re-sorting can move rows, so row indexes held from before this edit may point at
				// different accounts.
				sortUsers();
			}
			if(col == enabledIndex) {
				user.enabled = (Boolean)value;
			}
			if(col == fullnameIndex) user.fullName = value.toString();
			if(col == emailIndex) user.email = value.toString();
			if(col == permissionsIndex) {
				setPermissionsFromPermissionsName(user, value);
			}
			if( col == unitRestrictionIndex ) {
				user.unitRestrictionList = ((UnitListCell)value).list;
			}
			
			// Any call marks the account changed, even if the new value equals the old one.
			changed.add(user);
			saveChangesButton.setEnabled(true);
			cancelChangesButton.setEnabled(true);
			repaint();
		}
		
		/**
		 * Draws the unit restriction column. Accounts that can create accounts show "All Units";
		 * others show the count of restricted units, or "All" when the list is empty. For example,
		 * a list of 3 shows "3 Units".
		 */
		private final class UnitListCellRenderer extends JPanel implements TableCellRenderer
		{
			private static final long serialVersionUID = 1L;

			JLabel label = new JLabel();
			
			private final Color[] BG = {
					new Color(234, 234, 234), Color.WHITE,
			};
			
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				try {
					MsgUserAccount user = AccountModel.this.getRow(row);
									
					label.setOpaque(true);
					// Even rows get the grey background and odd rows white, giving striped rows.
					label.setBackground(BG[row&1]);
					
					if(user.canCreateAccounts) { label.setText("All Units"); }
					else {
						label.setText(String.format("<html><u style=\"color: #0f0;\">%s Units</u></html>", (user.unitRestrictionList.length > 0)?Integer.toString(user.unitRestrictionList.length):"All"));
					}
					return label;
				} catch(Exception ex) {
					Log.error(LOG_ID, ex);
				}
				return label; 
			}
			
		}
	}

	/**
	 * Each known level sets all five rank flags, so moving an account down a level also clears the
	 * higher flags. An unknown name is logged and leaves those flags untouched.
	 * canScheduleMessages is set to true in every case, including an unknown name.
	 */
	public static void setPermissionsFromPermissionsName(MsgUserAccount user, Object permissionsName)
	{
		if(SUPER_USER.equals(permissionsName)) {
			user.isSuperUser = true;
			user.canCreateOrganizations = true;
			user.canCreateAccounts = true;
			user.canConfigureUnit = true;
			user.canCreateMessages = true;
		} else if(SERVER_ADMIN.equals(permissionsName)) {
			user.isSuperUser = false;
			user.canCreateOrganizations = true;
			user.canCreateAccounts = true;
		    user.canConfigureUnit = true;
			user.canCreateMessages = true;
		} else if(ADMIN.equals(permissionsName)) {
			user.isSuperUser = false;
			user.canCreateOrganizations = false;
			user.canCreateAccounts = true;
		    user.canConfigureUnit = true;
			user.canCreateMessages = true;
		} else if(MANAGER.equals(permissionsName)) {
			user.isSuperUser = false;
			user.canCreateOrganizations = false;
			user.canCreateAccounts = false;
		    user.canConfigureUnit = true;
			user.canCreateMessages = true;
		} else if(USER.equals(permissionsName))  {
			user.isSuperUser = false;
			user.canCreateOrganizations = false;
			user.canCreateAccounts = false;
			user.canConfigureUnit = false;
			user.canCreateMessages = true;
		} else if(LIMITED_USER.equals(permissionsName)) {
			user.isSuperUser = false;
			user.canCreateOrganizations = false;
			user.canCreateAccounts = false;
			user.canConfigureUnit = false;
			user.canCreateMessages = false;
		} else {
			Log.error(AccountManagementPage.LOG_ID, "Unknown permission type: "+permissionsName);
		}
		
		user.canScheduleMessages = true;
	}

	/** 
	 * JTableJButtonMouseListener 
	 * Listener to know if the mouse pointer is over something that could invoke an action in the {@link JTable}.
	 */
	public class JTableJButtonMouseListener implements MouseListener, MouseMotionListener
	{
		JTable table;
		private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		private final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		/**
		 * The last cursor set is tracked so mouseMoved calls setCursor only when the cursor
		 * actually has to change.
		 */
		Cursor currentCursor = defaultCursor;
		
		public JTableJButtonMouseListener(JTable t) { table = t; }
		
		private UnitListCell getCell(MouseEvent ev)
		{
			// Find the column and row under the mouse pointer
			int x = ev.getX();
			int y = ev.getY();
			TableColumnModel columnModel = table.getColumnModel();
			int column = columnModel.getColumnIndexAtX(x);
			// The row comes from integer division, assuming all rows share one height. For
			// example, y = 50 with a row height of 16 gives row 3.
			int row = y / table.getRowHeight();
			
			// Do some row bounds checking
			if (row < 0 || row >= table.getRowCount() || column < 0 || column > table.getColumnCount()) return null;
			
			// Only unit restriction cells are of interest
			Object value = table.getValueAt(row, column);
			if (value instanceof UnitListCell) {
				return (UnitListCell) value;
			} else { return null; }
		}
		
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			// A click opens the restriction editor only over an editable unit cell.
			UnitListCell cell = getCell(ev);
			if(cell != null && cell.editable()) { cell.edit(); }
		}
		@Override public void mouseEntered(MouseEvent ev) {}
		@Override public void mouseExited(MouseEvent ev) {}
		@Override public void mousePressed(MouseEvent ev) {}
		@Override public void mouseReleased(MouseEvent ev) {}
		@Override public void mouseDragged(MouseEvent ev) {}
		@Override
		public void mouseMoved(MouseEvent ev)
		{
			// Shows the hand cursor over unit cells that can be edited and the default cursor
			// everywhere else.
			UnitListCell cell = getCell(ev);
			if(cell != null && cell.editable()) {
				if(currentCursor != handCursor)
					table.setCursor(currentCursor = handCursor);
			} else {
				if(currentCursor != defaultCursor)
					table.setCursor(currentCursor = defaultCursor);
			}
		} 
	}
	
	/**
	 * Table value for the unit restriction column, holding an account and the restriction list it
	 * had when the cell was created. It is editable only for accounts that cannot create accounts,
	 * matching the renderer's "All Units" text.
	 */
	public final class UnitListCell
	{
		String[] list;
		MsgUserAccount  user;
		
		public UnitListCell(MsgUserAccount user) 
		{ 
			if(user == null) {
				Log.error(LOG_ID, "Creating cell with null user!");
			}		
			this.user = user;
			// This list is read from the account here; setValueAt writes a cell's list back to
			// user.unitRestrictionList.
			this.list = user.unitRestrictionList;
		}
		
		public boolean editable()
		{
			return user.canCreateAccounts == false;
		}
		
		public void edit() 
		{
			// Each stored unit ID is looked up in ControlCenter's assets to get its UnitData for
			// the dialog. A failed lookup is logged and stops filling the array, leaving later
			// entries null. Only a true result from getList marks the account changed.
			UnitRestrictionListDialog dialog = new UnitRestrictionListDialog(ControlCenter.frame, user);
			{ // Populate the list
				UnitData[] current_list = new UnitData[list.length]; 
				try {
					for(int i=0;i<list.length;i++) {
						current_list[i] = ((PowerUnit)ControlCenter.getAssets().get(list[i])).unitData;
					}
				} catch(Exception ex) { Log.error(LOG_ID, ex); }
				if(dialog.getList(current_list)) {
					model.changed.add(user);
					saveChangesButton.setEnabled(true);
					cancelChangesButton.setEnabled(true);
				}
			}
		}
	}

	/** Saves the changed accounts */
	private void saveChanges()
	{
		// The check covers every loaded account, not only changed ones, so the save is refused if
		// the edits would leave no enabled account able to administer accounts.
		boolean admin = false;
		for(MsgUserAccount a:model.userData)
		{
			// Make sure there's at least one account which can administer accounts
			if(a.enabled && a.canCreateAccounts)
			{
				admin = true;
				break;
			}
		}
		if(admin == false)
		{
			alert(TR.get("You must have at least one account which can administer other accounts."));
			return;
		}
		
		// Any changed account with a null or empty username aborts the whole save before anything
		// is sent.
		for(MsgUserAccount a:model.changed)
		{
			if(a.username == null || "".equals(a.username)) {
				ControlCenter.alert(TR.get("Invalid username"));
				return;
			}
		}
		controlCenter.updateUsers(model.changed);
		// The set is cleared and the buttons disabled right after updateUsers returns, so later
		// edits start a new batch.
		model.changed.clear();
		
		saveChangesButton.setEnabled(false);
		cancelChangesButton.setEnabled(false);
	}

	/**
	 * Error dialog parented to this page, used for the administrator-account check in saveChanges.
	 */
	public void alert(String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	public void userList(MsgUserList msg)
	{
		// invokeLater runs the model replacement and button reset on the Swing event thread, where
		// table models and components are meant to be changed.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				model.setUsers(msg.users);
				saveChangesButton.setEnabled(false);
				cancelChangesButton.setEnabled(false);
			}
		});
	}
	
}
