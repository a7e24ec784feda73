/*
 * Builds an undecorated popup that holds a grid of unit action buttons and shows it one pixel
 * right of and below an anchor component. Which buttons exist depends on the UnitManager's
 * permission checks, which run once at construction. Each action button's handler first hides the
 * popup and then calls one UnitManager method, so the manager does all the unit work; Cancel only
 * hides the popup. The public button fields let outside code enable or disable actions before the
 * popup is shown.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UnitFunctionsDialog extends JDialog implements MouseListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Receives every action, and its canEditUnits and canUserCreateUnits answers are read only in
	 * createGUI, so later permission changes neither add nor remove buttons.
	 */
	UnitManager manager;
	
	/**
	 * The edit-side buttons stay null when canEditUnits is false, and createButton also stays null
	 * when the user cannot create units, so callers must null-check them.
	 */
	public JButton createButton;
	public JButton activateButton;
	public JButton editButton;
	public JButton deactivateButton;
	public JButton deleteButton;
	public JButton undeleteButton;
	
	/**
	 * Its on-screen position is read on every setVisible call, so it must be showing on screen
	 * then, or getLocationOnScreen throws.
	 */
	private final Component componentToPositionRelativeTo;

	public JButton manageButton;

	public JButton positionHistoryButton;
	public JButton debugButton;
	public JButton bulkMoveOrgButton;
	/**
	 * Buttons to make units SmartZone sensors and back; built only for users who can edit units
	 * (null otherwise). PowerUnitPage enables them by what the selected units allow.
	 */
	public JButton setSmartZoneSensorButton;
	public JButton resetSmartZoneSensorButton;
	
	private JButton connectionlessButton;
	private JButton notConnectionlessButton;
	private JButton upgradeToInhouseReleaseButton;
	
	public UnitFunctionsDialog(UnitManager manager, Component positionRelativeTo)
	{
		this.manager = manager;
		componentToPositionRelativeTo = positionRelativeTo;
		createGUI();
	}
	
	private void createGUI()
	{
		setDefaultLookAndFeelDecorated(false);
		setUndecorated(true);
		
		JPanel panel = new JPanel();
		setContentPane(panel);
		
		panel.setBorder(BorderFactory.createCompoundBorder(
											  BorderFactory.createCompoundBorder(
											  BorderFactory.createRaisedBevelBorder(),
											  BorderFactory.createLoweredBevelBorder()),
											  BorderFactory.createLineBorder(Color.BLACK, 2)));
		// With 4 rows fixed, GridLayout ignores the 3 and derives the column count as (cells + 3)
		// / 4: a user who can edit gets 17 cells and so 5 columns, while one who cannot gets 9
		// cells and 3 columns.
		panel.setLayout(new GridLayout(4,3));
		
		JButton button;
		
		if (manager.canEditUnits())
		{
			if (manager.canUserCreateUnits())
			{
				panel.add(createButton = new JButton(TR.get("New")));
				// Hiding first also clears always-on-top through the overridden setVisible, so
				// nothing the manager opens is covered by this popup.
				createButton.addActionListener((ev) -> { setVisible(false); manager.createUnit(); });
			}
			else
			{
				// The empty label fills the New button's cell so the remaining buttons keep the
				// same grid positions.
				panel.add(new JLabel(""));
			}
			panel.add(editButton = new JButton(TR.get("Edit")));
			editButton.addActionListener((ev) -> { setVisible(false); manager.editUnit(); });
			panel.add(deleteButton = new JButton(TR.get("<html><center>Remove<br>(Delete)</center></html>")));
			deleteButton.addActionListener(
				(ev) ->
				{
					setVisible(false); 
					manager.deleteUnit();
				}
			);
			
			panel.add(deactivateButton = new JButton(TR.get("Deactivate")));
			deactivateButton.addActionListener((ev) -> { setVisible(false); manager.deactivateUnit(); });
			panel.add(activateButton = new JButton(TR.get("Activate")));
			activateButton.addActionListener((ev) -> { setVisible(false); manager.activateUnit(); });
			panel.add(undeleteButton = new JButton(TR.get("<html><center>Restore<br>(Un-Delete)</center></html>")));
			undeleteButton.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent ev) { setVisible(false); manager.undeleteUnit(); } });
			panel.add(setSmartZoneSensorButton = new JButton(TR.get("<html><center>Use as<br>SmartZone Sensor</center></html>")));
			setSmartZoneSensorButton.addActionListener((ev) -> { setVisible(false); manager.setSmartZoneSensor(); });
			panel.add(resetSmartZoneSensorButton = new JButton(TR.get("<html><center>Stop Using as<br>SmartZone Sensor</center></html>")));
			resetSmartZoneSensorButton.addActionListener((ev) -> { setVisible(false); manager.deactivateSmartZoneSensor(); });
		}
		
		panel.add(manageButton = new JButton(TR.get("Advanced Control")));
		manageButton.addActionListener((ev) ->{ setVisible(false); manager.manageUnit(); });
		panel.add(positionHistoryButton = new JButton(TR.get("Position History")));
		positionHistoryButton.addActionListener((ev) -> { setVisible(false); manager.showUnitPositionHistory(); });
		
		panel.add(button = new JButton(TR.get("Cancel")));
		button.addActionListener((ev) -> setVisible(false));
		
		button = debugButton = new JButton(TR.get("Debug Unit"));
		// This button and each one after it through bulk move is registered with CommandCenter,
		// and all of them are built whatever the edit permission.
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.debugUnit(); });
		
		button = connectionlessButton = new JButton(TR.get("Go Connectionless"));
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.goConnectionless(); });
		
		button = notConnectionlessButton = new JButton(TR.get("Go Not Connectionless"));
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.goNotConnectionless(); });
		
		button = upgradeToInhouseReleaseButton = new JButton(TR.get("Apply Upgrade"));
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.applyUpgrade(); });
		
		button = upgradeToInhouseReleaseButton = new JButton(TR.get("Upgrade to Inhouse Release"));
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.upgradeToInhouseRelease(); });
		
		button = bulkMoveOrgButton = new JButton(TR.get("Bulk Move to New Org"));
		CommandCenter.addPowerComponent(button);
		panel.add(button);
		button.addActionListener((ev) -> { setVisible(false); manager.bulkMoveToNewOrg(); });
		
		// pack sizes the dialog to the grid's preferred size, so the popup is larger when the edit
		// buttons are present.
		pack();
	}
	

		
	@Override
	public void setVisible(boolean b)
	{
	    // This runs on hide as well as on show, so the anchor must still be on screen when the
	    // popup is hidden.
	    Point p = componentToPositionRelativeTo.getLocationOnScreen();
	    
	    // Plus one in each direction from the anchor component.
	    setLocation(p.x + 1, p.y + 1);
	    
		// The location is set before showing so the popup appears in place, and always-on-top
		// follows the visibility so a hidden popup does not keep the flag.
		super.setVisible(b);
		setAlwaysOnTop(b);
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
		// Writes a trace line to standard output; the click, press and release handlers do
		// nothing.
		System.out.println("Exited!");
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
	}

	@Override
	public void mouseEntered(MouseEvent ev)
	{
		System.out.println("Entered!");
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
	}
}
