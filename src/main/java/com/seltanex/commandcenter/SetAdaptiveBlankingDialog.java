/*
 * Undecorated popup holding a 4-by-1 column of buttons. On, Automatic and Disabled each queue a
 * SetAdataptiveBlankingAction, with "on", "true" and "off", for the units passed to the most
 * recent show call, then hide the popup; Cancel only hides it. The setVisible override moves the
 * popup to the left of the anchor component every time it is shown or hidden.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SetAdaptiveBlankingDialog extends JDialog implements MouseListener
{
    private static final long serialVersionUID = 1L;


    public SetAdaptiveBlankingDialog(UnitManagerUI m, Component componentToPositionRelativeTo)
    {
        uiManager = m;
        this.componentToPositionRelativeTo = componentToPositionRelativeTo;
        createGUI();
    }

    private void createGUI()
    {
        // setDefaultLookAndFeelDecorated is a static JDialog setting, called here before the
        // dialog is made undecorated.
        setDefaultLookAndFeelDecorated(false);
        setUndecorated(true);

        JPanel c = new JPanel();
        setContentPane(c);

        c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
        c.setLayout(new GridLayout(4, 1));

        AbstractButton button;
        
        button = new JButton(TR.get("On"));
        c.add(button);
        button.addActionListener((ev) -> { setAdaptiveBlanking("on"); });
        
        button = new JButton(TR.get("Automatic"));
        c.add(button);
        // The Automatic button sends "true", the value the action's toString labels as Automatic.
        button.addActionListener((ev) -> { setAdaptiveBlanking("true"); });
        
        button = new JButton(TR.get("Disabled"));
        c.add(button);
        button.addActionListener((ev) -> { setAdaptiveBlanking("off"); });
                
        button = new JButton(TR.get("Cancel"));
        c.add(button);
        button.addActionListener((ev) -> { setVisible(false); });
       
        pack();
    }
    
    /**
     * Uses the units captured by show, so show must run before any mode button can act on the
     * right boards.
     */
    private void setAdaptiveBlanking(String mode)
    {
        uiManager.queueAction(new SetAdataptiveBlankingAction(units, mode));
        setVisible(false);
    }
    
    /**
     * Callers should open the dialog through this method rather than setVisible(true), so that the
     * mode buttons act on these units.
     */
    public void show(PowerUnit[] units)
    {
        this.units = units;
        setVisible(true);
    }

    public void setVisible(boolean v)
    {
        // getLocationOnScreen throws IllegalComponentStateException if the anchor is not showing;
        // this runs on hide as well as show.
        Point p = componentToPositionRelativeTo.getLocationOnScreen();
        // Puts the dialog's right edge one pixel left of the anchor: with the anchor at (500, 100)
        // and a dialog width of 120, the dialog goes to (379, 101).
        setLocation(p.x - getWidth() - 1, p.y + 1);
        
        super.setVisible(v);
        // Always-on-top is kept only while the dialog is visible.
        setAlwaysOnTop(v);
    }
    
    private PowerUnit[] units;
   
   
    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
        System.out.println("Entered!");
    }

    public void mouseExited(MouseEvent e)
    {
        System.out.println("Exited!");
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }
   
    private final UnitManagerUI uiManager;
    private final Component componentToPositionRelativeTo;
}
