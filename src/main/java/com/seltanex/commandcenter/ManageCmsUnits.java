/*
 * A window showing the units from a `CmsUnitsData` table model, with buttons to manage, edit, add,
 * delete or finish. Column 0 of the model holds the unit id, and each action reads that id to look
 * up or remove the unit. A single static instance is used by `showChooser`. The first call
 * constructs the window, and the constructor makes it visible. Later calls only show the window
 * again and ignore their arguments, so the first manager and data stay in use.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

@Deprecated
public class ManageCmsUnits 
{
	private final JFrame chooserWindow;
	private final CmsUnitsData unitsData;
	private final JTable table;
	private final JScrollPane scrollPane;
	private final CmsManager cmsManager;
	
	public ManageCmsUnits(final CmsManager cmsManagerArg, final CmsUnitsData unitsDataArg)
	{
		cmsManager = cmsManagerArg;
		unitsData = unitsDataArg;
		chooserWindow = new JFrame(TR.get("Manage Units"));
		chooserWindow.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		Container contentPane = chooserWindow.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		table = new JTable(unitsData);
		scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(600,300));
		contentPane.add(scrollPane);
		JPanel tools = new JPanel();
		contentPane.add(tools);
		JButton button = new JButton(TR.get("Manage Selected Unit(s)"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] sel = table.getSelectedRows();
				for(int i=0; i < sel.length; i++){
					// Selected row indices are passed straight to the model's `getValueAt`. This
					// works because no row sorter is installed, so view rows equal model rows.
					// Every selected unit is handed to `manageCmsUnit` before the window hides.
					cmsManager.manageCmsUnit(unitsData.getCmsUnit(unitsData.getValueAt(sel[i], 0).toString()), true);
				}
				hide();
			}});
		tools.add(button);
		button = new JButton(TR.get("Edit Selected Unit"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] sel = table.getSelectedRows();
				for(int i=0; i < sel.length; i++){
					UnitData oldUnit = unitsData.getCmsUnit(unitsData.getValueAt(sel[i], 0).toString());
					// One dialog opens per selected row in turn. A null result means nothing was
					// returned, and that row is skipped.
					NewCmsUnitDialog d = new NewCmsUnitDialog(chooserWindow, oldUnit, false, false, true, false, null, null);
					UnitData unit = d.getNewUnit();
					if (unit == null) continue;
					// The edited unit is stored first, and the old id is removed only if the id
					// changed. A rename therefore replaces the entry instead of leaving both.
					unitsData.setCmsUnit(unit);
					if (!unit.id.equals(oldUnit.id))
					{
						unitsData.deleteCmsUnit(oldUnit.id);
					}
				}
			}
		});
		tools.add(button);
		button = new JButton(TR.get("Add New Unit"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				NewCmsUnitDialog d = new NewCmsUnitDialog(chooserWindow, false, false, 0, null, null);
				UnitData unit = d.getNewUnit();
				// A null result from the dialog adds nothing.
				if (unit != null) unitsData.addCmsUnit(unit);
			}
		});
		tools.add(button);
		button = new JButton(TR.get("Delete Selected Unit(s)"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				int choice = JOptionPane.showConfirmDialog(chooserWindow,
						TR.get("Are you sure that you would like to delete the selected units?"),
						TR.get("Delete Selected Units"),
						JOptionPane.YES_NO_OPTION);
				if (choice != JOptionPane.YES_OPTION) return;
				// Row indices are read once before deleting; all ids are read from the table model
				// before any unit is deleted.
				int[] sel = table.getSelectedRows();
				String[] ids = new String[sel.length];
				for(int i=0; i < sel.length; i++){
					ids[i] = unitsData.getValueAt(sel[i], 0).toString();
				}
				for(int i=0; i < ids.length; i++){
					unitsData.deleteCmsUnit(ids[i]);
				}
			}
		});
		tools.add(button);
		button = new JButton(TR.get("Finished"));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				hide();
			}});
		tools.add(button);
		// Preferred widths act as proportions, because `JTable` auto-resize spreads the remaining
		// width. The model must have at least five columns, or `getColumn` throws.
		table.getColumnModel().getColumn(0).setPreferredWidth(60);
		table.getColumnModel().getColumn(1).setPreferredWidth(20);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(30);
		table.getColumnModel().getColumn(4).setPreferredWidth(350);
		chooserWindow.setSize(800,360);
		// The constructor shows the window itself, which is why `showChooser` only calls `show()`
		// on later calls.
		chooserWindow.setVisible(true);
	}
	
	/**
	 * Only hides the window. The instance and its table stay alive, so `showChooser` can display
	 * them again.
	 */
	public void hide()
	{
		chooserWindow.setVisible(false);
	}
	
	public void show()
	{
		chooserWindow.setVisible(true);
	}
	
	/**
	 * Holds the one shared window for `showChooser`. Once set, it is never replaced.
	 */
	private static ManageCmsUnits cmsChooser = null;
	
	public static void showChooser(final CmsManager cmsManager, final CmsUnitsData unitsData)
	{
		if (cmsChooser == null){
			cmsChooser = new ManageCmsUnits(cmsManager, unitsData);
		} else {
			cmsChooser.show();
		}
	}
}
