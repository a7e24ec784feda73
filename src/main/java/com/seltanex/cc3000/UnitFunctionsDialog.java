package com.seltanex.cc3000;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** This is a implementation of a dialog where you can select sign functions. Each
 * function is represented by a JButton on a JDialog, with the buttons organized
 * in a 3 X 3 grid. The components displayed are: New, Edit, Remove (Delete),
 * Deactivate, Activate, Restore (Un-Delete), Advanced Control, Debug Unit (if
 * App.hasThePower is set) and a Cancel button. You can cancel this dialog
 * by clicking on the Cancel button.
 */

public class UnitFunctionsDialog extends JDialog implements MouseListener {
	private static final long	serialVersionUID		= 1L;

	UnitManager 				manager;
	public JButton				createButton;
	public JButton				activateButton;
	public JButton				editButton;
	public JButton				deactivateButton;
	public JButton				deleteButton;
	public JButton				undeleteButton;

	private final Component componentToPositionRelativeTo;

	public JButton				manageButton;
	public JButton				debugButton;

	public UnitFunctionsDialog(UnitManager m, Component componentToPositionRelativeTo) {
		manager = m;
		this.componentToPositionRelativeTo = componentToPositionRelativeTo;
		createGUI();
	}

	/** Builds the undecorated button grid. */
	private void createGUI() {
		JPanel c;
		JButton button;

		setDefaultLookAndFeelDecorated(false);
		setUndecorated(true);

		///////////////////////////////////////////////////////////////////////
		//
		// Main Container
		//
		c = new JPanel();
		setContentPane(c);
        c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
  	    // Exactly nine cells: seven actions, the debug button or a spacer, then Cancel.
  	    c.setLayout(new GridLayout(3,3));

		///////////////////////////////////////////////////////////////////////
		//
		// Function Buttons
		//
		c.add(button=createButton=new JButton(TR.get("New")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.createUnit();
			}
		});

		c.add(button=editButton=new JButton(TR.get("Edit")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.editUnit();
			}
		});

		c.add(button=deleteButton=new JButton(TR.get("<html><center>Remove<br>(Delete)</center></html>")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.deleteUnit();
			}
		});

		c.add(button=deactivateButton=new JButton(TR.get("Deactivate")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.deactivateUnit();
			}
		});

		c.add(button=activateButton=new JButton(TR.get("Activate")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.activateUnit();
			}
		});

		c.add(button=undeleteButton=new JButton(TR.get("<html><center>Restore<br>(Un-Delete)</center></html>")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.undeleteUnit();
			}
		});

		c.add(button=manageButton=new JButton(TR.get("Advanced Control")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				manager.manageUnit();
			}
		});

		
		// Debug button only for privileged sessions
		if(App.hasThePower) {
			c.add(button=debugButton=new JButton(TR.get("Debug Unit")));
			button.addActionListener(new ActionListener () {
				@Override
                public void actionPerformed(ActionEvent ev) {
					setVisible(false);
					manager.debugUnit();
				}
			});
		}
		else
		{
			// To keep the grid in the same relative position fill this hole with a size that scales
			c.add(Box.createRigidArea(new Dimension(64, 64)));
		}

		c.add(button=new JButton(TR.get("Cancel")));
		button.addActionListener(new ActionListener () {
			@Override
            public void actionPerformed(ActionEvent ev) {
				setVisible(false);
			}
		});

		pack();
	}

	/** Position the dialog next to the component, then show or hide it. */
	@Override
    public void setVisible(boolean visible) {
        // The anchor component must be showing on screen, or getLocationOnScreen throws; this runs
        // only when showing.
        if (visible) {
            Point p = componentToPositionRelativeTo.getLocationOnScreen();
            setLocation(p.x+1,p.y+1);
        }
		super.setVisible(visible);
		// Always-on-top only while shown, so a hidden dialog doesn't keep the flag.
		setAlwaysOnTop(visible);
	}


	@Override
    public void mouseExited(MouseEvent ev) {
		System.out.println("Exited!");
	}

	@Override
    public void mouseClicked(MouseEvent ev) {
	}

	@Override
    public void mouseEntered(MouseEvent ev) {
		System.out.println("Entered!");
	}

	@Override
    public void mousePressed(MouseEvent ev) {
	}

	@Override
    public void mouseReleased(MouseEvent ev) {
	}


}
