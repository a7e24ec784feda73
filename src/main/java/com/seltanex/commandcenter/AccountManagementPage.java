/*
 * Swing tab that lists user accounts in an editable table and sends the edited ones back through
 * the command center. An account list arrives through userList, is loaded into AccountModel on the
 * event thread, and is shown either in full or with only enabled accounts. Table edits, new
 * accounts, password changes, deletions and unit-restriction edits all add the account to the
 * model's changed set and enable Save and Cancel. Save checks the data and passes the changed set
 * to updateUsers, while Cancel asks for a fresh account list, which replaces every local edit when
 * it arrives. The enabled state of the Save button doubles as the page's unsaved-changes flag.
 */
package com.seltanex.commandcenter;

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

public class AccountManagementPage extends JPanel implements ControlCenterTab {
    private static final long serialVersionUID = 1L;

    /**
     * Display names of the permission levels, from most to least powerful; the table shows and
     * edits permissions by these strings, and setPermissionsFromPermissionsName maps each one back
     * to a set of flags.
     */
    public static final String SUPER_USER = "Super User";
    public static final String SERVER_ADMIN = "SolarTech Server Administrator";
    public static final String ADMIN = "Manage Units & Accounts";
    public static final String MANAGER = "Manage Units";
    public static final String USER = "Create Messages";
    public static final String LIMITED_USER = "Change Messages Only";
    public static final String[] PERMISSIONS = {
        SUPER_USER, SERVER_ADMIN, ADMIN, MANAGER, USER, LIMITED_USER
    };

    public static final String LOG_ID = "ACCT_MANAGE";
    CommandCenter controlCenter;
    private JTable table;
    private AccountModel model;
    private JButton saveChangesButton;
    private JButton cancelChangesButton;
    /**
     * Last list received from the server, kept so getUserList can hand it out; the table works on
     * the model's own copy of the accounts.
     */
    private MsgUserList userList;

    public AccountManagementPage(CommandCenter cs) {

        controlCenter = cs;
        createGUI();
    }

    private void createGUI() {
        JPanel panel = this;
        panel.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        panel.add(toolbar);

        AbstractButton button = new JButton(TR.get("Create New"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // A null result leaves the table unchanged; otherwise the account is added at the
                // top and marked as changed.
                NewUserAccountDialog d = new NewUserAccountDialog(CommandCenter.frame, AccountManagementPage.this);
                MsgUserAccount user = d.getNewAccount();
                if (user != null) {
                    model.createNewAccount(user);
                }
            }

        });
        toolbar.add(button);

        toolbar.add(Box.createHorizontalStrut(16));

        button = new JButton(TR.get("Change Password"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ListSelectionModel sel = table.getSelectionModel();
                if (sel.isSelectionEmpty()) {
                    CommandCenter.alert("You must select an account to change it's password.");
                    return;
                }
                int start_index = sel.getMinSelectionIndex();
                int stop_index = sel.getMaxSelectionIndex();
                // Rows are visited from lowest to highest; changing a password does not alter an
                // account's enabled flag, so the row-to-account mapping stays fixed during the
                // loop.
                for (int i = start_index; i <= stop_index; i++) {
                    if (sel.isSelectedIndex(i)) {
                        model.getNewPassword(i);
                    }
                }
            }
        });
        toolbar.add(button);
        toolbar.add(Box.createHorizontalStrut(16));

        button = new JButton(TR.get("Delete Account"));
        button.addActionListener((ActionEvent ev) -> {
            ListSelectionModel sel = table.getSelectionModel();
            if (sel.isSelectionEmpty()) {
                CommandCenter.alert("You must select an account to delete it.");
                return;
            }
            int start_index = sel.getMinSelectionIndex();
            int stop_index = sel.getMaxSelectionIndex();
            // Rows are visited from highest to lowest because deleting disables the account, which
            // removes it from the enabled-only view. For example, with rows 1 and 3 selected,
            // handling 3 first keeps row 1 on the same account, whereas handling 1 first would
            // shift the old row 3 up to 2.
            for (int i = stop_index; i >= start_index; i--) {
                if (sel.isSelectedIndex(i)) {
                    model.deleteAccount(i);
                }
            }
            CommandCenter.info(TR.get("The deleted accounts will be cleared out once you save the changes."));
        });
        toolbar.add(button);

        toolbar.add(Box.createHorizontalStrut(64));

        button = saveChangesButton = new JButton(TR.get("Save Changes"));
        button.addActionListener((ActionEvent ev) -> {
            saveChanges();
        });
        toolbar.add(button);
        button.setEnabled(false);
        toolbar.add(Box.createHorizontalStrut(8));

        button = cancelChangesButton = new JButton(TR.get("Cancel Changes"));
        button.addActionListener((ActionEvent ev) -> {
            // Discards local edits by reloading from the server; the reply reaches userList, which
            // rebuilds the model and disables both buttons again.
            controlCenter.requestSolarnetAccounts();
        });
        toolbar.add(button);
        button.setEnabled(false);
        toolbar.add(Box.createHorizontalGlue());
        
        // The two toggles form one group, so exactly one view mode is active; "Enabled" starts
        // selected, matching the model's default viewDisabledUnits of false.
        ButtonGroup view = new ButtonGroup();
        button = new JToggleButton(TR.get("All"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                model.viewDisabledUnits = true;
                model.fireTableDataChanged();
            }
        });
        toolbar.add(button);
        view.add(button);       
        
        button = new JToggleButton(TR.get("Enabled"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                model.viewDisabledUnits = false;
                model.fireTableDataChanged();
            }
        });
        button.setSelected(true);
        toolbar.add(button);
        view.add(button);
        
        model = new AccountModel();
        table = new JTable(model);
        JScrollPane sp = new JScrollPane(table);
        panel.add(sp);
        // The oversized preferred size makes the BoxLayout give the scroll pane all the spare room
        // below the toolbar.
        sp.setPreferredSize(new Dimension(8000, 8000));
        // Cells of class UnitListCell (the restricted-units column) are drawn by the model's
        // renderer; clicks on them are handled by the mouse listener below, not by a cell editor.
        table.setDefaultRenderer(UnitListCell.class, model.cellRenderer);

        JTableJButtonMouseListener mouse_listener = new JTableJButtonMouseListener(table);
        table.addMouseListener(mouse_listener);
        table.addMouseMotionListener(mouse_listener);

        JTableHeader header = table.getTableHeader();
        FontMetrics fm = header.getFontMetrics(header.getFont());

        TableColumnModel cm = table.getColumnModel();
        // The first four widths are set by column position, from sample strings of typical length;
        // the remaining columns are sized to fit their header text.
        cm.getColumn(0).setPreferredWidth(fm.stringWidth("fourteenletters"));
        cm.getColumn(1).setPreferredWidth(fm.stringWidth("Enabled"));
        cm.getColumn(2).setPreferredWidth(fm.stringWidth("Sir Bartholomew Q. Fairweather"));
        cm.getColumn(3).setPreferredWidth(fm.stringWidth("firstname.lastname1234@somelongcompanyname.com"));
        for (int i = 4; i < model.getColumnCount(); i++) {
            cm.getColumn(i).setPreferredWidth(fm.stringWidth(model.getColumnName(i)));
        }

        JComboBox<String> comboBox = new JComboBox<>();
        setPermissionsStrings(comboBox);
        // The permissions column is edited with a combo box, so a chosen value reaches setValueAt
        // as one of the permission strings.
        cm.getColumn(model.permissionsIndex).setCellEditor(new DefaultCellEditor(comboBox));

    }

    /**
     * Offers only the levels that the logged-in account itself holds, plus the three lowest
     * levels, which are always offered. An account with canCreateAccounts but neither of the two
     * higher flags gets ADMIN, MANAGER, USER and LIMITED_USER, with ADMIN preselected.
     */
    public void setPermissionsStrings(JComboBox<String> comboBox) {
        if (controlCenter.solarnetAccount.isSuperUser) {
            comboBox.addItem(AccountManagementPage.SUPER_USER);
        }

        if (controlCenter.solarnetAccount.canCreateOrganizations) {
            comboBox.addItem(AccountManagementPage.SERVER_ADMIN);
        }

        if (controlCenter.solarnetAccount.canCreateAccounts) {
            comboBox.addItem(AccountManagementPage.ADMIN);
        }
        comboBox.addItem(AccountManagementPage.MANAGER);
        comboBox.addItem(AccountManagementPage.USER);
        comboBox.addItem(AccountManagementPage.LIMITED_USER);
        
        if (controlCenter.solarnetAccount.canCreateAccounts) {
            comboBox.setSelectedItem(AccountManagementPage.ADMIN);
        }
    }

    private void saveChanges() {
        boolean admin = false;
        // This check scans every loaded account, not just the changed ones, because disabling or
        // demoting an unchanged set could leave no enabled account able to manage others.
        for (MsgUserAccount account : model.userData) {
            if (account.enabled && account.canCreateAccounts) {
                admin = true;
                break;
            }
        }
        if (!admin) {
            alert(TR.get("You must have at least one account which can administer other accounts."));
            return;
        }
        // All changed usernames are checked before anything is sent, so one blank name blocks the
        // whole save.
        for (MsgUserAccount account : model.changed) {
            if (account.username == null || "".equals(account.username)) {
                CommandCenter.alert(TR.get("Invalid username"));
                return;
            }
        }
        // Delete sets both deleted and disabled. If the Enabled box was ticked again afterwards,
        // the deleted mark is cleared here so the account is kept.
        for (MsgUserAccount account : model.changed) {
            if (account.enabled) {
                account.deleted = false;
            }
        }
        controlCenter.updateUsers(model.changed);
        // The set is cleared only after updateUsers has been called with it, and the buttons are
        // reset to match the now-empty set.
        model.changed.clear();
        saveChangesButton.setEnabled(false);
        cancelChangesButton.setEnabled(false);
    }

    public void userList(MsgUserList msg) {
        Log.info(LOG_ID, "userList(%s)", msg);
        userList = msg;
        // The model and buttons are Swing state, so the update is queued on the event dispatch
        // thread; userList itself may be called from another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.setUsers(msg.users);
                saveChangesButton.setEnabled(false);
                cancelChangesButton.setEnabled(false);
            }
        });
    }
    
    public MsgUserList getUserList(){
        return userList;
    }

    /**
     * Table model over the loaded accounts. When viewDisabledUnits is false, a table row number
     * counts only enabled accounts, so every method that takes a row converts it through that
     * filter before touching userData.
     */
    private class AccountModel extends AbstractTableModel {
        protected boolean viewDisabledUnits=false;
        private static final long serialVersionUID = 1L;
        private final ArrayList<String> labels = new ArrayList<String>();
        /**
         * Column positions are assigned in the constructor; an index left at -1 never equals a
         * real column, so code for that column is skipped.
         */
        public int usernameIndex = -1;
        public int enabledIndex = -1;
        public int fullnameIndex = -1;
        public int emailIndex = -1;
        public int smartzoneIndex = -1;
        public int permissionsIndex = -1;
        public int unitRestrictionIndex = -1;

        private final ArrayList<MsgUserAccount> userData = new ArrayList<MsgUserAccount>();
        /**
         * Accounts awaiting a save. As a set, it holds an account once no matter how many of its
         * cells are edited.
         */
        private final HashSet<MsgUserAccount> changed = new HashSet<MsgUserAccount>();

        UnitListCellRenderer cellRenderer = new UnitListCellRenderer();

        public AccountModel() {
            int index = 0;
            labels.add(TR.get("Account"));
            usernameIndex = index++;

            labels.add(TR.get("Enabled"));
            enabledIndex = index++;

            // The Smartzone column is optional, and the columns after it shift. Without it Name is
            // column 2 and Email 3; with it Smartzone is 2, Name 3 and Email 4.
            if (App.hasThePower == true || (controlCenter.organizationSettings != null && controlCenter.organizationSettings.authorizedForSmartzone)) {
                labels.add(TR.get("Smartzone"));
                smartzoneIndex = index++;
            }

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
         * The index is a table row. In the enabled-only view, the loop counts only enabled
         * accounts to find the match. The row is hidden by clearing enabled, not removed from
         * userData, so the account is still sent on save.
         */
        public void deleteAccount(int index) {
            MsgUserAccount user = null;
            if (! this.viewDisabledUnits) {
                int i = 0;
                for (MsgUserAccount acct : userData) {
                    if (acct.enabled == false) {
                        continue;
                    }
                    if (i == index) {
                        user = acct;
                        break;
                    }
                    i++;
                }
            } else {
                user = userData.get(index);
            }
            // Without this, an account marked for deletion would look like a plain disabled
            // account.
            user.deleted = true;
            user.enabled = false;
            changed.add(user);
            
            saveChangesButton.setEnabled(true);
            cancelChangesButton.setEnabled(true);
        }

        public void getNewPassword(int index) {
            MsgUserAccount user = null;
            if(!this.viewDisabledUnits){
                int i = 0;
                for (MsgUserAccount acct : userData) {
                    if (acct.enabled == false) {
                        continue;
                    }
                    if (i == index) {
                        user = acct;
                        break;
                    }
                    i++;
                }
            } else {
                user = userData.get(index);
            }
            JPasswordField pf = new JPasswordField();
            // The new password is kept in the account object and only sent when the changes are
            // saved; cancelling the dialog leaves the account untouched.
            int okCxl = JOptionPane.showConfirmDialog(AccountManagementPage.this, new Object[]{"Password for \"" + user.username + "\":", pf}, "New Password", JOptionPane.OK_CANCEL_OPTION);
            if (okCxl == JOptionPane.OK_OPTION) {
                user.password = new String(pf.getPassword());
                changed.add(user);
                saveChangesButton.setEnabled(true);
                cancelChangesButton.setEnabled(true);
            }
        }

        public void createNewAccount(MsgUserAccount acct) {
            acct.enabled = true;
            changed.add(acct);
            // The new account goes at index 0, so it shows as the first row in both views until
            // the list is sorted again.
            userData.add(0, acct);            
            fireTableRowsInserted(0,1);
            saveChangesButton.setEnabled(true);
            cancelChangesButton.setEnabled(true);
        }

        public void setUsers(MsgUserAccount data[]) {
            userData.clear();
            // The incoming array is sorted in place by the accounts' natural ordering, and
            // accounts already flagged deleted are left out of the table.
            Arrays.sort(data);
            for (MsgUserAccount acct : data) {
                if (!acct.deleted) {
                    userData.add(acct);
                }
            }
            fireTableDataChanged();
        }

        /**
         * Called after a username edit so the edited row moves to its alphabetical place; the
         * comparison ignores case.
         */
        public void sortUsers() {
            Collections.sort(userData, new Comparator<MsgUserAccount>() {
                @Override
                public int compare(MsgUserAccount t1, MsgUserAccount t2) {
                    return t1.username.compareToIgnoreCase(t2.username);
                }
            });
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return labels.size();
        }

        @Override
        public int getRowCount() {
            if (userData == null) {
                return 0;
            }
            // In the enabled-only view the count is taken fresh on each call, so toggling an
            // Enabled checkbox changes the row count on the next repaint.
            if(viewDisabledUnits){
                return userData.size();
            }
            int count = 0;
            for (MsgUserAccount user : userData) {
                if (user.enabled) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getColumnName(int col) {
            return labels.get(col);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Columns not listed here are Enabled and Smartzone, which JTable draws and edits as
         * checkboxes because their class is Boolean.
         */
        @Override
        public Class<?> getColumnClass(int col) {
            if (col == unitRestrictionIndex) {
                return UnitListCell.class;
            }
            if (col == usernameIndex ||
                    col == fullnameIndex ||
                    col == emailIndex ||
                    col == permissionsIndex){
                return String.class;
            }

            return Boolean.class;
        }
        
        /**
         * Maps a table row to its account. With userData [a enabled, b disabled, c enabled] in the
         * enabled-only view, row 1 is c; a row past the last enabled account gives null.
         */
        private MsgUserAccount getRow(int row){
            if(viewDisabledUnits){
                return userData.get(row);
            }
            int index = 0;
            for(MsgUserAccount user: userData){
                if(!user.enabled){
                    continue;
                }
                if(index==row) return user;
                index++;
            }
            return null;
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (userData == null) {
                return null;
            }
            MsgUserAccount user = getRow(row);
            
            if (col == usernameIndex) {
                return user.username;
            }
            if (col == enabledIndex) {
                return user.enabled;
            }
            if (col == smartzoneIndex) {
                return user.smartzoneUser;
            }

            if (col == fullnameIndex) {
                return user.fullName;
            }
            if (col == emailIndex) {
                return user.email;
            }
            // The shown level is the highest flag set, checked top down. An account with
            // canCreateAccounts but neither higher flag shows ADMIN whatever its lower flags are.
            if (col == permissionsIndex) {
                if (user.isSuperUser) {
                    return SUPER_USER;
                }

                if (user.canCreateOrganizations) {
                    return SERVER_ADMIN;
                }

                if (user.canCreateAccounts) {
                    return ADMIN;
                }

                if (user.canConfigureUnit) {
                    return MANAGER;
                }

                if (user.canCreateMessages) {
                    return USER;
                }

                return LIMITED_USER;
            }

            if (col == unitRestrictionIndex) {
                // The cell object is created on first display and cached on the account, so later
                // calls and mouse hits get the same instance.
                if (user.tableCell == null) {
                    user.tableCell = new UnitListCell(user);
                }
                return user.tableCell;
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            MsgUserAccount user = getRow(row);

            if (col == usernameIndex) {
                // Usernames are trimmed, so a name of only spaces becomes empty and is then
                // refused by saveChanges.
                user.username = value.toString().trim();
                sortUsers();
            }
            if (col == enabledIndex) {
                user.enabled = (Boolean) value;
            }
            if (col == smartzoneIndex) {
                user.smartzoneUser = (Boolean) value;
            }

            if (col == fullnameIndex) {
                user.fullName = value.toString();
            }
            if (col == emailIndex) {
                user.email = value.toString();
            }
            if (col == permissionsIndex) {
                AccountManagementPage.setPermissionsFromPermissionsName(user, value);
            }

            if (col == unitRestrictionIndex) {
                user.unitRestrictionList = ((UnitListCell) value).list;
            }
            // Every edited cell, even one set back to its old value, marks the account as changed.
            changed.add(user);
            saveChangesButton.setEnabled(true);
            cancelChangesButton.setEnabled(true);

            AccountManagementPage.this.repaint();
        }

        /**
         * Draws the restricted-units column as a label. Rows alternate between the two backgrounds
         * by the low bit of the row number: even rows are grey, odd rows white.
         */
        private final class UnitListCellRenderer extends JPanel implements TableCellRenderer {
            private static final long serialVersionUID = 1L;
            JLabel label = new JLabel();
            private final Color[] BG = new Color[]{
                new Color(234, 234, 234), // Slightly darker
                Color.WHITE				  // Brighter
            };

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                try {
                    MsgUserAccount user = getRow(row);
                    label.setOpaque(true);
                    label.setBackground(BG[row & 1]);

                    // Accounts that can create accounts always show "All Units" and cannot be
                    // edited (see UnitListCell.editable). For the others, an empty restriction
                    // list reads "All Units" and a list of three reads "3 Units", underlined to
                    // hint that it can be clicked.
                    if (user.canCreateAccounts) {
                        label.setText("All Units");
                    } else {
                        label.setText(String.format("<html><u style=\"color: #0f0;\">%s Units</u></html>", user.unitRestrictionList.length > 0 ? Integer.toString(user.unitRestrictionList.length) : "All"));
                    }
                    return label;
                } catch (Exception ex) {
                    Log.error(LOG_ID, ex);
                }
                return label;
            }
        }
    }

    /**
     * Each level sets all five flags, so a lower level clears the flags of the levels above it. An
     * unknown name changes none of them and is only logged, and canScheduleMessages is set to true
     * in every case.
     */
    public static void setPermissionsFromPermissionsName(MsgUserAccount user, Object permissionsName) {
        if (SUPER_USER.equals(permissionsName)) {
            user.isSuperUser = true;
            user.canCreateOrganizations = true;
            user.canCreateAccounts = true;
            user.canConfigureUnit = true;
            user.canCreateMessages = true;

        } else if (SERVER_ADMIN.equals(permissionsName)) {
            user.isSuperUser = false;
            user.canCreateOrganizations = true;
            user.canCreateAccounts = true;
            user.canConfigureUnit = true;
            user.canCreateMessages = true;

        } else if (ADMIN.equals(permissionsName)) {
            user.isSuperUser = false;
            user.canCreateOrganizations = false;
            user.canCreateAccounts = true;
            user.canConfigureUnit = true;
            user.canCreateMessages = true;

        } else if (MANAGER.equals(permissionsName)) {
            user.isSuperUser = false;
            user.canCreateOrganizations = false;
            user.canCreateAccounts = false;
            user.canConfigureUnit = true;
            user.canCreateMessages = true;

        } else if (USER.equals(permissionsName)) {
            user.isSuperUser = false;
            user.canCreateOrganizations = false;
            user.canCreateAccounts = false;
            user.canConfigureUnit = false;
            user.canCreateMessages = true;

        } else if (LIMITED_USER.equals(permissionsName)) {
            user.isSuperUser = false;
            user.canCreateOrganizations = false;
            user.canCreateAccounts = false;
            user.canConfigureUnit = false;
            user.canCreateMessages = false;

        } else {
            Log.error(LOG_ID, "Unknown permission type: " + permissionsName);
        }
        user.canScheduleMessages = true;
        
    }

    /**
     * Makes the restricted-units cells act like links: a click opens their editor, and hovering
     * over an editable one shows a hand cursor.
     */
    public class JTableJButtonMouseListener implements MouseListener, MouseMotionListener {
        JTable table;
        private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
        private final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        /**
         * Remembers the cursor last set, so setCursor is only called when the cursor actually has
         * to change.
         */
        Cursor currentCursor = defaultCursor;

        public JTableJButtonMouseListener(JTable t) {
            table = t;
        }

        private UnitListCell getCell(MouseEvent ev) {
            int x = ev.getX();
            int y = ev.getY();
            TableColumnModel columnModel = table.getColumnModel();
            int column = columnModel.getColumnIndexAtX(x);
            // The row is found by dividing the y position by the table's row height, which assumes
            // all rows share that height.
            int row = y / table.getRowHeight();
            if ((row < 0 || row >= table.getRowCount())
                    || (column < 0 || column > table.getColumnCount())) {
                return null;
            }
            // Only a value of type UnitListCell counts as a hit, so clicks on any other column
            // give null.
            Object value = table.getValueAt(row, column);
            if (value instanceof UnitListCell) {
                return (UnitListCell) value;
            }
            return null;						// Default if we get a bad click or something.
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            UnitListCell cell = getCell(ev);
            if (cell != null && cell.editable()) {
                cell.edit();
            }
        }

        @Override
        public void mouseEntered(MouseEvent ev) {
        }

        @Override
        public void mouseExited(MouseEvent ev) {
        }

        @Override
        public void mousePressed(MouseEvent ev) {
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
        }

        @Override
        public void mouseMoved(MouseEvent ev) {
            UnitListCell cell = getCell(ev);
            if (cell != null && cell.editable()) {
                if (currentCursor != handCursor) {
                    table.setCursor(currentCursor = handCursor);
                }
            } else if (currentCursor != defaultCursor) {
                table.setCursor(currentCursor = defaultCursor);
            }
        }
    }

    /**
     * Cell value for the restricted-units column, tied to one account. It holds the account's
     * restriction array as it was when the cell was made.
     */
    public final class UnitListCell {
        String[] list;
        MsgUserAccount user;

        public UnitListCell(MsgUserAccount user) {
            if (user == null) {
                Log.error(LOG_ID, "Creating cell with null user!");
            }
            this.user = user;
            this.list = user.unitRestrictionList;
        }

        public boolean editable() {
            // Matches the renderer: account creators always see all units, so their cell opens no
            // editor.
            return !user.canCreateAccounts;
        }

        public void edit() {
            UnitRestrictionListDialog dialog = new UnitRestrictionListDialog(CommandCenter.frame, user);
            // Unit names are turned into unit data through the asset map. If a lookup fails, the
            // error is logged and the remaining entries stay null, but the dialog still opens.
            UnitData current_list[] = new UnitData[list.length];
            try {
                for (int i = 0; i < list.length; i++) {
                    current_list[i] = CommandCenter.getAssets().get(list[i]).unitData;
                }
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
            // The account is marked as changed only when the dialog reports that the list was
            // accepted.
            if (dialog.getList(current_list)) {
                model.changed.add(user);
                saveChangesButton.setEnabled(true);
                cancelChangesButton.setEnabled(true);
            }
        }
    }

    public void alert(String text) {
        JOptionPane.showMessageDialog(AccountManagementPage.this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void activeTab() {
    }

    @Override
    public void inactiveTab() {
    }

    @Override
    public boolean hasUncommittedChanges() {
        // Save is enabled exactly while edits are pending, since every edit path turns it on and
        // save and reload turn it off.
        return saveChangesButton.isEnabled();
    }
}
