/*
 * Shows a modal, sorted list of units that are not marked deleted, so the user can pick a host
 * unit for another unit, clear the host, or cancel. createGui fills the list once from
 * CommandCenter's assets. getHost then removes the unit being edited, preselects the current host
 * by solarnet ID and blocks on the dialog. The button and window-closing handlers set canceled and
 * host before the dialog closes. getHost turns those fields into null for cancel, an empty string
 * for no host, or the chosen unit's solarnet ID.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChooseHostUnitDialog implements ActionListener, WindowListener
{
    String username;
    String password;
    boolean canceled;

    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    String helpText = TR.get("If one unit is mounted to another, such as a camera mounted to a message board, you can indicate that relationship here, so that they will appear on the main map together.");

    /**
     * Holds the selectable units; getHost removes the edited unit from it, and that removal lasts
     * for the life of this dialog object.
     */
    private DefaultListModel listModel;

    private JList list;

    private JButton  noHostButton;

    /**
     * Outcome chosen by the button handlers and read by getHost after the modal dialog closes.
     */
    private UnitData host;
    
    public ChooseHostUnitDialog(JFrame parent)
    {
	createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
	// Modal, so setVisible in getHost waits until one of the handlers disposes the dialog.
	dialog = new JDialog(parent, TR.get("Choose Host Unit"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

	// Add the help text.
	JTextArea info = new JTextArea(helpText);
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
	info.setBorder(BorderFactory.createCompoundBorder(
		       BorderFactory.createLineBorder(Color.BLACK),
		       BorderFactory.createEmptyBorder(4,8,4,8)));
	info.setMargin(new Insets(4,8,4,8));
	contentPane.add(info);
	
	UnitData[] units = CommandCenter.getAssetsAsUnitData();
	// Sorted by UnitData's natural ordering, which fixes the order the list shows.
	Arrays.sort(units);
	
	listModel = new DefaultListModel<UnitData>();
	// Units flagged as deleted are left out of the choices.
	for ( UnitData u : units )
	    if ( !u.deleted )
		listModel.addElement(u);
	
	list = new JList<UnitData>(listModel);
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
	JScrollPane sp = new JScrollPane(list);
	sp.setPreferredSize( new Dimension(300,800));
	contentPane.add(sp);
	
	// Keeps Set Host enabled only while a unit is selected.
	list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent arg0)
		{
		    okButton.setEnabled(list.getSelectedValue() != null);
		}
	    });
	
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	contentPane.add(p);

	AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
	p.add(Box.createHorizontalGlue());
	button.addActionListener(this);
	p.add(button);

	p.add(Box.createHorizontalGlue());
	button = noHostButton = new JButton(TR.get("No Host"));
	button.addActionListener(this);
	p.add(button);

	p.add(Box.createHorizontalStrut(32));
	button = okButton = new JButton(TR.get("Set Host"));
	button.addActionListener(this);
	p.add(button);
	button.setEnabled(false);

	dialog.setSize(400,500);
	// A null component centres the dialog on the screen.
	dialog.setLocationRelativeTo(null);
    }

    /**
     * Each branch disposes the dialog and returns, so one press yields exactly one outcome.
     */
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();

	if ( source == okButton )
	{
	    host = (UnitData) list.getSelectedValue();
	    canceled = false;
	    dialog.dispose();
	    return;
	}
	
	if ( source == noHostButton )
	{
	    // No Host is not a cancel, so getHost returns an empty string rather than null.
	    host = null;
	    canceled = false;
	    dialog.dispose();
	    return;
	}

	if ( source == cancelButton)
	{
	    canceled = true;
	    host = null;
	    dialog.dispose();
	    return;
	}
    }

    /**
     * unit, when not null, is excluded from the choices; currentHostID, when it matches a solarnet
     * ID, becomes the initial selection.
     */
    public String getHost(UnitData unit,String currentHostID)
    {
	if ( unit != null )
	    listModel.removeElement(unit);
	
	UnitData current = null;
	
	if ( currentHostID != null )
	{
	    // Scans every asset, deleted ones included; if several share the ID, the last one wins.
	    for ( UnitData d : CommandCenter.getAssetsAsUnitData() )
		if ( d.solarnetID.equals(currentHostID))
		    current = d;
	}
	
	if ( current != null )
	{
	    list.setSelectedValue(current, true);
	    // Enables Set Host so the user can confirm the current host without reselecting it.
	    okButton.setEnabled(true);
	}

	dialog.setVisible(true);

	// For example, Cancel gives null, No Host gives "", and picking a unit gives its solarnetID.
	if ( canceled )
	    return null;
	else
	    return host != null ? host.solarnetID : "";
    }

    public void windowActivated(WindowEvent ev) {}
    public void windowClosed(WindowEvent ev) {}
    /**
     * Closing from the title bar counts as cancel; it is set before disposal, so getHost sees it.
     */
    public void windowClosing(WindowEvent ev) { canceled = true; host = null; }
    public void windowDeactivated(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}
}
