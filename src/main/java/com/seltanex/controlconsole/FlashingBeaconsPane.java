/*
 * Lets the operator force the flashing beacons on, run them automatically, or force them off.
 * showPane reads the stored control setting, preselects the matching radio button and then shows
 * the pane. OK writes both the control mode and the resulting lamp state through InformationDaemon
 * and returns to the previous pane; Cancel returns without writing anything. In automatic mode the
 * lamp state comes from whether the first display driver's current message carries a
 * FlashingBeaconsAnnotation.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FlashingBeaconsPane extends JPanel implements ControlPane, ActionListener {
    private MediaFetcher mediaFetcher;    
    JRadioButton onButton;
    JRadioButton autoButton;
    JRadioButton offButton;
    JButton okButton;
    JButton cancelButton;
    
    public FlashingBeaconsPane(MediaFetcher m) {
        mediaFetcher = m;
        // The group makes the three choices mutually exclusive; none is selected until showPane
        // picks one from the stored setting.
        ButtonGroup bg = new ButtonGroup();
        
        setOpaque(true);
        JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(Box.createVerticalStrut(192));
        panel.add(Box.createVerticalGlue());

        // The label just added is the panel's last child, so it is fetched back by index to set
        // its alignment.
        panel.add(new JLabel(TR.get("Flashing Signal Lamps:")));
        ( (JLabel)panel.getComponent(panel.getComponentCount()-1) ).
            setAlignmentX(Container.RIGHT_ALIGNMENT);

        JPanel p = new JPanel();
        panel.add(p);
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        p.setAlignmentX(Container.CENTER_ALIGNMENT);

        // Glue on both ends of the row, with a matching glue after Off, keeps the three buttons
        // centred as a block.
        p.add(Box.createHorizontalGlue());
        
        // Radio buttons
	bg.add(onButton = new JRadioButton(TR.get("On")));
	p.add(onButton);

	p.add(Box.createHorizontalStrut(32));
	
	bg.add(autoButton = new JRadioButton(TR.get("Automatic")));
	p.add(autoButton);

	p.add(Box.createHorizontalStrut(32));
	
	bg.add(offButton = new JRadioButton(TR.get("Off")));
	p.add(offButton);
	
	p.add(Box.createHorizontalGlue());
	
        // Footer
        
        panel.add(Box.createVerticalStrut(32));
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        bp.setAlignmentX(Container.LEFT_ALIGNMENT);
        panel.add(bp);
        bp.add(Box.createHorizontalGlue());
        bp.add(Box.createHorizontalStrut(32));

        bp.add(cancelButton = new JButton(TR.get("Cancel")));
        cancelButton.setBackground(ControlConsole.CANCEL_COLOR);
        cancelButton.setMargin(ControlConsole.buttonMargins);
        cancelButton.addActionListener(this);
        
        bp.add(Box.createHorizontalStrut(20));
        
        bp.add(okButton = new JButton(TR.get("OK")));
        okButton.setBackground(ControlConsole.OK_COLOR);
        okButton.setMargin(ControlConsole.buttonMargins);
        okButton.addActionListener(this);

        bp.add(Box.createHorizontalStrut(32));
	
	
        panel.add(Box.createVerticalStrut(64));
    }
    
    
    @Override
    public void actionPerformed(final ActionEvent ev) {
        Object source = ev.getSource();

	// Cancel leaves both stored settings untouched.
	if (source == cancelButton) {
	    ControlConsole.goBack();
	}
	
	if (source == okButton) {
	    try {
		// If no button is selected, the final else runs and stores off for both keys.
		if (onButton.isSelected()) {
		    InformationDaemon.setConfiguration("Flashing Beacons Control", "on");
		    InformationDaemon.setConfiguration("Flashing Beacons", "on");
		} else if (autoButton.isSelected()) {
		    InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");

		    // The lamps go on if any annotation on the current message is a
		    // FlashingBeaconsAnnotation, so a message with no annotations gives off. Scanning
		    // continues after a match without changing the result.
		    boolean on = false;
		    for (Annotation a : DisplayController.dc.displayDrivers[0].getMessage().getAnnotations()) {
			if (a instanceof FlashingBeaconsAnnotation) {
			    on = true;
			}
		    }
		    InformationDaemon.setConfiguration("Flashing Beacons", on?"on":"off");
		} else {
		    InformationDaemon.setConfiguration("Flashing Beacons Control", "off");
		    InformationDaemon.setConfiguration("Flashing Beacons", "off");
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
                mediaFetcher.showText(TR.get("Unable to set Lamp status:") + " " + ex);
	    }
	    // Reached whether or not the writes succeeded, so OK leaves the pane in both cases.
	    ControlConsole.goBack();
	}
    }

    @Override
    public void showPane(final boolean forward) {
	// Any value other than on or auto, including null when nothing is stored, preselects Off.
	String control = InformationDaemon.getConfiguration("Flashing Beacons Control");
	
	if ("on".equals(control)) {
	    onButton.setSelected(true);
	} else if ("auto".equals(control)) {
	    autoButton.setSelected(true);
	} else {
	    offButton.setSelected(true);
	}  
	

        ControlConsole.setCenter(this, null);
    }

    @Override
    public void hidePane() {
    }
    
    @Override
    public JComponent getJComponent() {
	return this;
    }

    @Override
    public boolean switchTextLanguage() {
	//nothing to do here
	return false;
    }
    
    @Override
    public void dispose(){
	System.out.println("FIXME: implement "+getClass()+".dispose()!");
    }
}
