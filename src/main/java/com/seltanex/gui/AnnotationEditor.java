/*
 * Builds a Swing panel for editing a message's effects. It has a signal-lights checkbox at message
 * level, a page-flash checkbox and a button that asks the MediaFetcher for line effects.
 * initialize loads existing annotations and line effects into the controls. The two getters then
 * rebuild annotation arrays from the checkbox state, using one shared scratch list. Line effects
 * come back through the handleLineEffects callback and are stored until getLineEffects reads them.
 */
package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.PageFlashAnnotation;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public final class AnnotationEditor extends JPanel implements ActionListener, LineEffectsRequester {
    
    /**
     * Scratch list shared by both getters and cleared at the start of each, so result must copy it
     * out before the other getter runs.
     */
    ArrayList<Annotation> annotations = new ArrayList<Annotation>();
    /**
     * Holds every checkbox created in createGui, so initialize can reset them all before applying
     * annotations.
     */
    ArrayList<JCheckBox> check_boxes = new ArrayList<JCheckBox>();

    JPanel messageSection;
    JPanel pageSection;
    JPanel lineSection;
    JPanel flashingLine;

    JCheckBox beacons;
    JCheckBox flashPage;
    
    JSpinner pageFlashRate;

    JButton lineEffectsButton;
    
    MediaFetcher mediaFetcher;
    
    LineEffects lineEffects;

    private JLabel noLineEffectsLabel;

    private JLabel lineEffectsUnsupportedLabel;
    

    /**
     * createGui reads mediaFetcher.useTooltips, so the fetcher must be assigned before the GUI is
     * built.
     */
    public AnnotationEditor(MediaFetcher m) {
	mediaFetcher = m;

	createGui();
    }
    

    @Override
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	if (source == lineEffectsButton) {
	    // Passes the current effects and this editor as requester; the fetcher answers through
	    // handleLineEffects.
	    mediaFetcher.getLineEffects(lineEffects,this);
	}
    }

    @Override
    public void handleLineEffects(LineEffects effects) {
	// A null reply keeps the previously stored effects rather than clearing them.
	if(effects == null) {
	    return;
	}
	
	this.lineEffects = effects;
    }
    

    /**
     * Clears every checkbox first so selections from an earlier call don't linger. message must be
     * non-null; page may be null and is then skipped.
     */
    public void initialize(Annotation[] message, Annotation[] page, LineEffects lineEffects) {
	for(JCheckBox box : check_boxes) {
	    box.setSelected(false);
	}

	for(Annotation annotation : message) {
	    if(annotation instanceof FlashingBeaconsAnnotation)
		beacons.setSelected(true);
	}

	if(page != null) {
	    for(Annotation annotation : page) {
		if(annotation instanceof PageFlashAnnotation)
		    flashPage.setSelected(true);
	    }
	}

	this.lineEffects = lineEffects;
	
	// Null effects mean the unit lacks support: the button is disabled and the unsupported label
	// shown. A lineCount of -1 disables the button and shows the other label instead.
	if(lineEffects != null) {
	    boolean have_line_effects = lineEffects.lineCount != -1;
	    lineEffectsButton.setEnabled(have_line_effects);
	    noLineEffectsLabel.setVisible(!have_line_effects);	
	    lineEffectsUnsupportedLabel.setVisible(false);
	} else {
	    lineEffectsButton.setEnabled(false);
	    lineEffectsUnsupportedLabel.setVisible(true);
	    noLineEffectsLabel.setVisible(false);
	}
    }

    public Annotation[] getMessageAnnotations() {
	annotations.clear();

	if(beacons.isSelected()) {
	    // Only the presence of the checkbox is recorded, so the annotation is always rebuilt with
	    // argument 0, whatever was loaded by initialize.
	    annotations.add(new FlashingBeaconsAnnotation(0));
	}

	return result(annotations);
    }

    public Annotation[] getPageAnnotations() {
	annotations.clear();

	if(flashPage.isSelected()) {
	    // Always rebuilt with the fixed values 1, 400 and 300 rather than those of any annotation
	    // given to initialize.
	    annotations.add(new PageFlashAnnotation(1,400,300));
	}

	return result(annotations);
    }
    
    public LineEffects getLineEffects() {
	return lineEffects;
    }
    

    /**
     * Copies into a fresh array so the caller's result survives the next clear of the shared list.
     * An empty list returns Annotation.NULL_ARRAY instead of allocating.
     */
    private Annotation[] result(ArrayList<Annotation> list) {
	int size = list.size();

	if(size == 0)
	    return Annotation.NULL_ARRAY;

	Annotation[] a = new Annotation[size];
	for(int i = 0; i < size; ++i) {
	    a[i] = list.get(i);
	}

	return a;
    }

    /**
     * Sections are stacked vertically. A 16-pixel strut separates them only when the fetcher does
     * not use tooltips.
     */
    private void createGui() {
	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

	messageSection = new JPanel();
	messageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Message Effects")));
	messageSection.setLayout(new BoxLayout(messageSection, BoxLayout.PAGE_AXIS));
	add(messageSection);

	JPanel line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	messageSection.add(line);

	{
	    JCheckBox add_beacons = beacons = new JCheckBox(TR.get("Activate Signal Lights"));
	    line.add(add_beacons);
	    check_boxes.add(add_beacons);
	}
	
	line.add(Box.createHorizontalGlue());

	messageSection.add(Box.createVerticalGlue());

	if(!mediaFetcher.useTooltips()) {
	    add(Box.createVerticalStrut(16));
	}

	pageSection = new JPanel();
	pageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Page Effects")));
	pageSection.setLayout(new BoxLayout(pageSection, BoxLayout.PAGE_AXIS));
	add(pageSection);

	line = new JPanel();
	pageSection.add(line);
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

	{
	    JCheckBox flash_page = flashPage = new JCheckBox(TR.get("Flash Page"));
	    line.add(flash_page);
	    check_boxes.add(flash_page);
	}
	
	line.add(Box.createHorizontalGlue());

	if(!mediaFetcher.useTooltips()) {
	    add(Box.createVerticalStrut(16));
	}
	
	lineSection = new JPanel();
	lineSection.setBorder(BorderFactory.createTitledBorder(TR.get("Line Effects")));
	lineSection.setLayout(new BoxLayout(lineSection, BoxLayout.PAGE_AXIS));
	add(lineSection);
	
	line = flashingLine = new JPanel();
	lineSection.add(line);
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

	{
	    JButton b = lineEffectsButton = new JButton(TR.get("Line Effects"));
	    if (!mediaFetcher.useTooltips()) {
		b.setMargin(ControlConsole.buttonMargins);
	    }

	    line.add(b);
	    line.add(Box.createHorizontalStrut(12));
	    
	    noLineEffectsLabel = new JLabel(TR.get("Line Effects are not available with Adaptive Text"));
	    line.add(noLineEffectsLabel);
	    
	    lineEffectsUnsupportedLabel = new JLabel(TR.get("Line Effects are not supported on this unit."));
	    line.add(lineEffectsUnsupportedLabel);
	    // Both labels share one row; until initialize runs, only the adaptive-text label is
	    // visible.
	    lineEffectsUnsupportedLabel.setVisible(false);
	    
	    line.add(Box.createHorizontalGlue());
	    
	    b.addActionListener(this);

	}

	pageSection.add(Box.createVerticalGlue());
    }
}
