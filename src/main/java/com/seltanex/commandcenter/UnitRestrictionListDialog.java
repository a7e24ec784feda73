/*
 * Modal dialog in which an account's allowed units are chosen from a sorted list of all
 * non-deleted units. A caller passes the current restriction to getList, which preselects those
 * units and blocks until the dialog is disposed. "Restrict to Selected Units" writes the selected
 * units' solarnet IDs into the account, and "No Restriction" writes an empty array; getList
 * returns true only after one of these two buttons. Cancel, or closing the window, leaves the
 * account unchanged and returns false.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class UnitRestrictionListDialog implements ActionListener {
	JDialog dialog;
	JList list;
	DefaultListModel listModel;
	JButton cancelButton;
	JButton setButton;
	/**
	 * Starts true, so any way of closing the dialog other than the set or clear buttons reports a
	 * cancel.
	 */
	volatile boolean canceled = true;
	MsgUserAccount account;
	private final String helpText =
		TR.get("To restrict %NAME% to certain units, please select them in the list below.");
	private JTextArea info;
	private JButton clearButton;

	public UnitRestrictionListDialog(Frame frame, MsgUserAccount user) {
		account = user;
		dialog = new JDialog(frame, "Unit Restriction for " + user.username, true);
		createGUI();
	}
	
	private void createGUI() {
		JPanel p;
		Box bp;
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		dialog.setContentPane(p);

		// Replaces the %NAME% placeholder in the translated text with the account's full name.
		info = new JTextArea(helpText.replace("%NAME%", account.fullName));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		p.add(info);

		UnitData units[] = CommandCenter.getAssetsAsUnitData();
		// Sorts by UnitData's natural ordering before deleted units are filtered out.
		Arrays.sort(units);
		
		listModel = new DefaultListModel<UnitData>();
		for(UnitData u : units) {
			if(!u.deleted)
				listModel.addElement(u);
		}
		list = new JList<UnitData>(listModel);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(300, 800));
		p.add(sp);
		
		// Single clicks toggle the clicked row instead of replacing the selection.
		list.setSelectionModel(new DefaultListSelectionModel() {
			private static final long serialVersionUID = 1L;

			// Only the first selection request of a mouse gesture is applied; later requests, such
			// as those sent while dragging, are ignored until the gesture ends.
			boolean gesture = false;
			@Override
			public void setSelectionInterval(int index0, int index1) {
				if(!gesture) {
					// A single-row request toggles that row, while a range request still replaces
					// the whole selection.
					if(index1 == index0) {
						if(isSelectedIndex(index0))
							super.removeSelectionInterval(index0, index1);
						else
							super.addSelectionInterval(index0, index1);
					}
					else
						super.setSelectionInterval(index0, index1);
					gesture = true;
				}
			}
			
			@Override
			public void setValueIsAdjusting(boolean isAdjusting) {
				// Clears the flag when adjusting ends, so the next click is treated as a new
				// gesture.
				if(!isAdjusting) {
					gesture = false;
				}
			}
		});

		bp = Box.createHorizontalBox();
		p.add(bp);
		bp.add(Box.createHorizontalGlue());
		{
			JButton button = cancelButton = new JButton("Cancel");
			button.addActionListener(this);
			bp.add(button);
			bp.add(Box.createHorizontalGlue());

			bp.add(button = clearButton = new JButton(TR.get("No Restriction")));
			button.addActionListener(this);
			bp.add(Box.createHorizontalGlue());
			
			bp.add(button = setButton = new JButton("Restrict to Selected Units"));
			button.addActionListener(this);
			bp.add(Box.createHorizontalGlue());
		}
		
		Rectangle env = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The dialog is at most 400 by 800 pixels and shrinks to fit smaller screens.
		dialog.setSize(Math.min(400, env.width - 10), Math.min(800, env.height - 30));
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if(source == cancelButton) {
			dialog.dispose();
			return;
		}
		if(source == setButton) {
			Object sel[] = list.getSelectedValues();
			// Converts the selected list entries into their solarnet IDs in list order.
			String units[] = new String[sel.length];
			for(int i = 0; i < sel.length; i ++)
				units[i] = ((UnitData) sel[i]).solarnetID;
			account.unitRestrictionList = units;
			canceled  = false;
			dialog.dispose();
			return;
		}
		if(source == clearButton) {
			// An empty array is what the "No Restriction" button stores.
			account.unitRestrictionList = new String[0];
			canceled = false;
			dialog.dispose();
			return;
		}
	}
	
	public boolean getList(UnitData units[]) {
		// Looks up each given unit in the list model and records its index so those units are
		// selected when the dialog opens.
		int indices[] = new int[units.length];
		
		for(int i = 0; i < units.length; i ++)
			indices[i] = listModel.indexOf(units[i]);
		
		list.setSelectedIndices(indices);
		
		System.out.println("units == " + Arrays.toString(units) + ", indices == " + Arrays.toString(indices));
		
		// Blocks until a button handler or the window closes the dialog, because the dialog is
		// modal.
		dialog.setVisible(true);
		return !canceled;
	}
}
