/*
 * Swing panel that edits the passwords for one permission level and saves the changes through
 * AuthCredential when OK is pressed. showPane loads that level's accounts into the list model once
 * per visit, guarded by the initialize flag. Add asks mediaFetcher for a string, which comes back
 * through handleText and is inserted in sorted position; delete removes the selected entry from
 * the model only. OK runs two administrator checks, then compares the model with the users
 * snapshot taken by showPane, adding new passwords and deleting accounts no longer listed. Cancel
 * and OK both set initialize, so the next showPane reloads from AuthCredential.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ManageUsersPane extends JPanel implements ControlPane, ActionListener, TextRequester {

    private MediaFetcher mediaFetcher;
    private JButton okButton;
    private JButton cancelButton;
    private JButton addButton;
    private JButton deleteButton;
    private JList userList;
    private DefaultListModel userListModel;
    private JLabel levelLabel;
    /**
     * Snapshot of the accounts at the current level, taken by showPane and used by OK as the
     * baseline for what to add and what to delete.
     */
    private AuthCredential.Pass[] users;
    /**
     * Index into LEVELS and the level passed to AuthCredential; the OK checks treat 3 as
     * administrator.
     */
    private int authLevel = 1;
    /**
     * While true, the next showPane reloads the list; it is cleared after loading, so re-showing
     * the pane keeps pending edits.
     */
    private boolean initialize = true;

    /**
     * Indexed by authLevel, so this order must match permission levels 0 to 3.
     */
    private final String[] LEVELS = {
        TR.get("Quick Picks Users"),
        TR.get("General Users"),
        TR.get("Supervisors"),
        TR.get("Administrators")
    };

    public ManageUsersPane(MediaFetcher mediaFetcher) {
        this.mediaFetcher = mediaFetcher;
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        levelLabel = new JLabel("");
        levelLabel.setAlignmentX(CENTER_ALIGNMENT);
        this.add(levelLabel);
        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.LINE_AXIS));
        this.add(editPanel);
        editPanel.add(Box.createHorizontalGlue());
        addButton = new JButton(EasyIcon.getIcon("images/button_add_new_sequence.png"));
        addButton.addActionListener(this);
        addButton.setMargin(ControlConsole.buttonMargins);
        editPanel.add(addButton);
        editPanel.add(Box.createHorizontalStrut(8));
        deleteButton = new JButton(EasyIcon.getIcon("images/button_delete.png"));
        deleteButton.addActionListener(this);
        deleteButton.setMargin(ControlConsole.buttonMargins);
        editPanel.add(deleteButton);
        editPanel.add(Box.createHorizontalGlue());

        userListModel = new DefaultListModel();
        userList = new JList(userListModel);
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane sp = new JScrollPane(userList);
        this.add(sp);
        // The 10000 by 10000 size lets BoxLayout give the list all the space the label and button
        // rows leave free.
        Dimension d = new Dimension(10000, 10000);
        sp.setPreferredSize(d);
        sp.setMaximumSize(d);

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        this.add(Box.createVerticalGlue());
        this.add(bp);
        bp.add(Box.createHorizontalGlue());
        JButton b;
        bp.add(b = cancelButton = new JButton(TR.get("Cancel")));
        b.setBackground(ControlConsole.CANCEL_COLOR);
        b.setMargin(ControlConsole.buttonMargins);
        b.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        bp.add(b = okButton = new JButton(TR.get("OK")));
        b.setBackground(ControlConsole.OK_COLOR);
        b.setMargin(ControlConsole.buttonMargins);
        b.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));

    }

    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == addButton) {
            // The reply comes back later through handleText, with this pane as the requester; null
            // means the prompt was dismissed.
            mediaFetcher.getString(TR.get("Please input the new password:"), this, "");
        }

        if (source == deleteButton) {
            int i = userList.getSelectedIndex();
            if (i != -1) {
                // Only the model changes here; the account itself is deleted when OK is pressed.
                userListModel.removeElementAt(i);
            }
        }

        if (source == cancelButton) {
            initialize = true;
            ControlConsole.goBack();
        }

        if (source == okButton) {
            // An empty list at level 3 would remove every administrator password.
            if (authLevel == 3 && userListModel.getSize() == 0) {
                // All administrator passwords may only go once no lower-level accounts remain.
                AuthCredential.Pass[] accts = AuthCredential.getAccounts();
                boolean ok = true;
                // Any returned account whose level is not 3 blocks the removal.
                for(int i = 0; i < accts.length; i++) {
                    if(accts[i].permissionLevel != 3) ok = false;
                }
                if(!ok) {
                    mediaFetcher.showText(TR.get("You may not delete all Administrator level passwords until all lower-level passwords have been deleted."));
                    return;
                }
            }

            if (authLevel != 3 && userListModel.getSize() > 0) {
                // Make sure there is at least one administrator account.
                AuthCredential.Pass[] accts = AuthCredential.getAccounts();
                boolean ok = false;
                for(int i = 0; i < accts.length; i++) {
                    if(accts[i].permissionLevel == 3) ok = true;
                }
                if(!ok) {
                    mediaFetcher.showText(TR.get("You may not create a non-administrator level password until at least one Administrator level password exists."));
                    // Clearing the model drops the pending additions; initialize stays false, so
                    // the list stays empty until the pane is reloaded.
                    userListModel.clear();
                    return;
                }
            }

            // Add the new passwords, then delete the removed ones.
            int size = userListModel.getSize();
            // copyInto needs an array at least as long as the model.
            String[] p = new String[size];
            userListModel.copyInto(p);
            for (int i = 0; i < p.length; i++) {
                // Additions run before deletions, and a password present in both users and p is
                // skipped by both loops. Example: users {a, b} and list {b, c} add c, delete a and
                // leave b alone.
                if (!contains(users, p[i])) {
                    try {
                        AuthCredential.addNewUser("", p[i], authLevel);
                    } catch (IOException ex) {
                        // A failure is reported, and the loop goes on with the next password.
                        mediaFetcher.showText(TR.get("Unable to add") + " " + p[i] + ": " + ex);
                    }
                }
            }
            for (int i = 0; i < users.length; i++) {
                if (!contains(p, users[i])) {
                    try {
                        AuthCredential.deleteUser(users[i]);
                    } catch (IOException ex) {
                        mediaFetcher.showText(TR.get("Unable to delete") + " " + users[i].password + ": " + ex);
                    }
                }
            }

            // Set even if some adds or deletes failed, so the next visit shows what AuthCredential
            // now holds.
            initialize = true;
            ControlConsole.goBack();
        }
    }

    public void handleText(String s) {
        if (s == null) {
            return;
        }
        int index = 0;
        int count = userListModel.size();
        // A linear scan with an empty body that stops at the first element sorting after s.
        // Example: list [b, d] and s = "c" stop at index 1, because "c" sorts before "d".
        for (index = 0; index < count && s.compareTo(userListModel.getElementAt(index).toString()) >= 0; index++);

        if (index > 0) {
            // The element before index is the last one not greater than s, so if it equals s the
            // password is already listed and is not added twice.
            if (!s.equals(userListModel.getElementAt(index - 1).toString())) {
                userListModel.add(index, s);
            }
        } else {
            userListModel.add(index, s);
        }

        // Selects and scrolls to s, whether it was just inserted or already there.
        userList.setSelectedValue(s, true);
    }

    /**
     * Matches on password text only; OK uses it to find list entries that have no existing
     * account.
     */
    private boolean contains(AuthCredential.Pass[] p, String s) {
        for (int i = 0; i < p.length; i++) {
            if (p[i].password.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse lookup: finds accounts whose password is no longer in the edited list.
     */
    private boolean contains(String[] s, AuthCredential.Pass p) {
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals(p.password)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a change of level clears the list; initialize is not set here, so whether the list
     * reloads depends on the flag's current value.
     */
    public void setAuthLevel(int level) {
        if (level != authLevel) {
            authLevel = level;
            // level must be 0 to 3, or the LEVELS lookup throws.
            levelLabel.setText(LEVELS[authLevel]);
            userListModel.clear();
        }
    }

    public void showPane(boolean left) {
        ControlConsole.setCenter(this, null);
        if (initialize) {
            users = AuthCredential.getAccounts(authLevel);
            // Arrays.sort requires Pass to be Comparable; handleText then inserts new entries by
            // String.compareTo on the list text.
            Arrays.sort(users);
            userListModel.clear();
            userListModel.ensureCapacity(users.length);
            for (int i = 0; i < users.length; i++) {
                userListModel.addElement(users[i].password);
            }
            userList.setSelectedIndex(-1);
            initialize = false;
        }
    }

    public void hidePane() {
    }

    public JComponent getJComponent() {
        return this;
    }

    public boolean switchTextLanguage() {
        return false;
    }

    public void dispose() {
    }
}
