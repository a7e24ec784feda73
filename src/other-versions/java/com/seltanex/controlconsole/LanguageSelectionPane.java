/*
 * Builds a Swing pane for choosing the sign's message font set and several display options, and
 * writes each choice straight to configuration. The constructor lays out a two-column grid of
 * font-set buttons, filtered by the "Font Restriction List" setting, above rows of radio groups
 * for blanking, scrolling, dynamic pixel-failure detection, PFD filtering and failsafe behavior.
 * showPane loads the stored settings into the radios and disables the button of the font set
 * already installed. actionPerformed handles every click by comparing the event source with the
 * fields. Picking a font set copies that set's list over fontList.txt and turns the pane into a
 * follow-up step with Clear Library and Reboot buttons.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/**
 * Serves as the ActionListener for all of its own buttons and radios, so every control registers
 * this object and actionPerformed tells them apart by reference identity.
 */
public class LanguageSelectionPane extends JPanel implements ControlPane,ActionListener
{
    private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "LanguageSelectionPane";
    /**
     * Used to show error text when a configuration write fails, and to present the scrolling
     * warning as a two-way choice.
     */
    final private MediaFetcher mediaFetcher;

    /**
     * Stays null until setFontSet succeeds and creates the Reboot button; until then no event
     * source can equal it.
     */
    private JButton okButton;
	/**
	 * Starts labelled Finished and is relabelled Clear Library after a font set change;
	 * actionPerformed uses languageSet to decide where it leads.
	 */
	private JButton cancelButton;
    private JButton english;
    private JButton international;
    /**
     * Only created when the agility flag is set, so it can be null; enableLanguageButtons skips
     * null entries.
     */
    private JButton agile;
    private JButton powerMiser;
    private JButton threeLine;
    private JButton canadianMTO;
    private JButton generalFrenchCanadian;
    private JButton canadianMTQ;
    private JButton canadianQuebec;
    private final JRadioButton adaptiveBlankingAutomatic;
    private final JRadioButton adaptiveBlankingForce;
    private final JRadioButton adaptiveBlankingOff;
    private final JRadioButton scrollingOn;
    private final JRadioButton scrollingOff;
    private final JRadioButton ipfdAlways;
    private final JRadioButton ipfdOptimal;
    private final JRadioButton ipfdOff;
    private JLabel adaptiveLabel;
    private final JTextArea info;
    private final JPanel languagePane;
    private final JPanel buttonPane;
    private final JPanel optionPane;
    /**
     * Set to true only after fontList.txt has been overwritten without error, which switches the
     * cancel button from going back to calling ControlConsole.go(50).
     */
    private boolean languageSet = false;
    private JLabel failsafeLabel;
    private final JRadioButton failsafeOff;
    private final JRadioButton failsafeOn;
    private final JRadioButton pfdfFiltered;
    private final JRadioButton pfdfTest;
    private final JRadioButton pfdfRaw;
	
    public LanguageSelectionPane(MediaFetcher mediaFetcher)
    {
        this.mediaFetcher = mediaFetcher;
		JButton button;
		String fontRestrictionList = InformationDaemon.getConfiguration("Font Restriction List");
		// The setting is a tab-separated list of font set keys; a null or empty value gives an
		// empty array, which means no restriction and shows every button.
		String restriction_list[] = (fontRestrictionList != null && !"".equals(fontRestrictionList) ) ? fontRestrictionList.split("\t") : new String[]{};
        // Sorting is required because every visibility check below uses Arrays.binarySearch, which
        // only gives reliable results on a sorted array; for example "mtq\tenglish" becomes
        // ["english","mtq"], and only the US DOT and MTQ buttons are added.
        Arrays.sort(restriction_list);

        setOpaque(true);

        JPanel panel = this;

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        info = new JTextArea(TR.get("Please select a font set for message display:"));
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setAlignmentX(.5f);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        panel.add(info);
        
        languagePane = new JPanel();
        languagePane.setPreferredSize(new Dimension(1000,1000));
        // Zero rows with two columns lets the grid grow by rows, filling cells left to right in
        // the order components are added.
        languagePane.setLayout(new GridLayout(0,2));
        panel.add(languagePane);

        // Each button is created and wired even when the restriction list hides it, because
        // actionPerformed and enableLanguageButtons refer to the field regardless of whether it is
        // on screen.
        button = english = new JButton(TR.get("US DOT Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		// The key searched for is the same string setFontSet receives for this button, so a
		// restriction entry names a font list file prefix.
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "english") >= 0 ){
        languagePane.add(button);
		}
        button = international = new JButton(TR.get("International Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "international") >= 0 ){
        languagePane.add(button);
		}
        button = powerMiser = new JButton(TR.get("US DOT Power Miser Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "us_road_safety_power_miser") >= 0 ){
        languagePane.add(button);
		}
        button = generalFrenchCanadian = new JButton(TR.get("French Canadian Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "canadian") >= 0 ){
        languagePane.add(button);
		}
        button = threeLine = new JButton(TR.get("STD US DOT 3-Line Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "threeline") >= 0 ){
        languagePane.add(button);
		}
        button = canadianMTO = new JButton(TR.get("French Canadian MTO Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "frenchcanadian") >= 0 ){
        languagePane.add(button);
		}
        if(SolartechVsAgile.agility){
            button = agile = new JButton(TR.get("Agile Displays Nimble Fonts"));
            button.setMargin(ControlConsole.buttonMargins);
            button.addActionListener(this);
    		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "agile") >= 0 ){
            languagePane.add(button);
	    }
        }else{
            // A blank label takes the agile button's grid cell so the buttons added after it stay
            // in the same columns.
            languagePane.add(new JLabel(""));
        }
        button = canadianMTQ = new JButton(TR.get("MTQ Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "mtq") >= 0 ){
        languagePane.add(button);
		}
       // Another blank cell, so the Quebec button starts the next row position in the two-column
       // grid.
       languagePane.add(new JLabel());
       
        button = canadianQuebec = new JButton(TR.get("Quebec Road Safety Fonts"));
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
		if (restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "quebec") >= 0 ){
        languagePane.add(button);
		}

        // Laid out horizontally: the stacked option rows on the left, then glue, then the Finished
        // button and a trailing strut.
        buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        panel.add(buttonPane);
        
		optionPane = new JPanel();
		optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.PAGE_AXIS));
		buttonPane.add(optionPane);

        JPanel linePane = new JPanel();
        linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);

        linePane.add(adaptiveLabel = new JLabel(" "+TR.get("Blanking:")+" "));
        
        // Each option row gets its own ButtonGroup, so choices are exclusive within a row but not
        // across rows.
        ButtonGroup bg = new ButtonGroup();

        // The On radio stores "on", while Automatic stores "true"; showPane maps the same strings
        // back.
        adaptiveBlankingForce = new JRadioButton(TR.get("On"));
        adaptiveBlankingForce.setMargin(ControlConsole.buttonMargins);
        bg.add(adaptiveBlankingForce);
        adaptiveBlankingForce.addActionListener(this);
        linePane.add(adaptiveBlankingForce);

        adaptiveBlankingAutomatic = new JRadioButton(TR.get("Automatic"));
        adaptiveBlankingAutomatic.setMargin(ControlConsole.buttonMargins);
        bg.add(adaptiveBlankingAutomatic);
        adaptiveBlankingAutomatic.addActionListener(this);
        linePane.add(adaptiveBlankingAutomatic);
        
        adaptiveBlankingOff = new JRadioButton(TR.get("Off"));
        adaptiveBlankingOff.setMargin(ControlConsole.buttonMargins);
        bg.add(adaptiveBlankingOff);
        adaptiveBlankingOff.addActionListener(this);
        linePane.add(adaptiveBlankingOff);

        linePane.add(Box.createHorizontalGlue());
        
		linePane = new JPanel();
        linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);

        linePane.add(adaptiveLabel = new JLabel(" "+TR.get("Scrolling:")+" "));

        bg = new ButtonGroup();
        scrollingOn = new JRadioButton(TR.get("On"));
        scrollingOn.setMargin(ControlConsole.buttonMargins);
        bg.add(scrollingOn);
        scrollingOn.addActionListener(this);
        linePane.add(scrollingOn);

        scrollingOff = new JRadioButton(TR.get("Off"));
        scrollingOff.setMargin(ControlConsole.buttonMargins);
        bg.add(scrollingOff);
        scrollingOff.addActionListener(this);
        linePane.add(scrollingOff);

        linePane.add(Box.createHorizontalGlue());
        
		linePane = new JPanel();
        linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);

        linePane.add(adaptiveLabel = new JLabel(" "+TR.get("Dynamic PFD:")+" "));

        bg = new ButtonGroup();
        ipfdAlways = new JRadioButton(TR.get("On"));
        ipfdAlways.setMargin(ControlConsole.buttonMargins);
        bg.add(ipfdAlways);
        ipfdAlways.addActionListener(this);
        linePane.add(ipfdAlways);
        
        ipfdOptimal = new JRadioButton(TR.get("Automatic"));
        ipfdOptimal.setMargin(ControlConsole.buttonMargins);
        bg.add(ipfdOptimal);
        ipfdOptimal.addActionListener(this);
        linePane.add(ipfdOptimal);

        ipfdOff = new JRadioButton(TR.get("Off"));
        ipfdOff.setMargin(ControlConsole.buttonMargins);
        bg.add(ipfdOff);
        ipfdOff.addActionListener(this);
        linePane.add(ipfdOff);

        linePane.add(Box.createHorizontalGlue());

		linePane = new JPanel();
        linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);

        linePane.add(adaptiveLabel = new JLabel(" "+TR.get("PFD Filtering:")+" "));

        bg = new ButtonGroup();
        pfdfFiltered = new JRadioButton(TR.get("Filtered"));
        pfdfFiltered.setMargin(ControlConsole.buttonMargins);
        bg.add(pfdfFiltered);
        pfdfFiltered.addActionListener(this);
        linePane.add(pfdfFiltered);
        
        pfdfTest = new JRadioButton(TR.get("Test"));
        pfdfTest.setMargin(ControlConsole.buttonMargins);
        bg.add(pfdfTest);
        pfdfTest.addActionListener(this);
        linePane.add(pfdfTest);

        pfdfRaw = new JRadioButton(TR.get("Raw"));
        pfdfRaw.setMargin(ControlConsole.buttonMargins);
        bg.add(pfdfRaw);
        pfdfRaw.addActionListener(this);
        linePane.add(pfdfRaw);

        linePane.add(Box.createHorizontalGlue());
        
		linePane = new JPanel();
        linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);

        linePane.add(failsafeLabel = new JLabel(" "+TR.get("Sign Panel Failsafe Behavior:")+" "));

        bg = new ButtonGroup();
        failsafeOn = new JRadioButton(TR.get("Failure Indication"));
        failsafeOn.setMargin(ControlConsole.buttonMargins);
        bg.add(failsafeOn);
        failsafeOn.addActionListener(this);
        linePane.add(failsafeOn);
        
        failsafeOff = new JRadioButton(TR.get("Blank"));
        failsafeOff.setMargin(ControlConsole.buttonMargins);
        bg.add(failsafeOff);
        failsafeOff.addActionListener(this);
        linePane.add(failsafeOff);

        linePane.add(Box.createHorizontalGlue());
        
        // Glue absorbs the spare width so the Finished button sits at the right edge, after the
        // option rows.
        buttonPane.add(Box.createHorizontalGlue());

        button = cancelButton = new JButton(TR.get("Finished"));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.OK_COLOR);
        buttonPane.add(button);
        button.addActionListener(this);
        
        // Fixed gap after the last button; setFontSet adds the same strut after the Reboot button.
        buttonPane.add(Box.createHorizontalStrut(8));
	}
	
    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        // Each branch below matches one control and returns, so at most one setting is written per
        // event.
        Object source = arg0.getSource();
        
        // Before any font change this steps back; after a successful change it calls
        // ControlConsole.go(50). No return follows, but no later branch can match the cancel
        // button.
        if (source == cancelButton)
        {
        	if (languageSet)
        		ControlConsole.go(50);
        	else
        		ControlConsole.goBack();
        }
        
        // With the agility flag set the value is written directly; otherwise a warning choice is
        // shown and the setting is written only from chosenCancel.
        if (source == scrollingOn) {
            if(SolartechVsAgile.agility){
                try { InformationDaemon.setConfiguration("Scrolling Enabled", "true"); }
                catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to disable Scrolling.")); }
            }else{
                mediaFetcher.presentChoice(TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"),
                    TR.get("Leave Scrolling Disabled"),
                    TR.get("Enable Scrolling"),
                    new ChoiceRequester() {
            	    @Override
            	    public void chosenCancel() {
                        try { InformationDaemon.setConfiguration("Scrolling Enabled", "true"); }
                        catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to disable Scrolling.")); }
            	    }
            	    @Override
            	    public void chosenOK() {
                        // Reselects the Off radio without writing configuration, so the stored
                        // value stays as it was before the click.
                        scrollingOff.setSelected(true);
            	    }
                });
            }
            // Returning here matters because presentChoice finishes before the user answers; the
            // requester callbacks do the remaining work.
            return;
        }
        if (source == scrollingOff) {
            try { InformationDaemon.setConfiguration("Scrolling Enabled", "false"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to disable Scrolling.")); }
            return;
        }
        
        // Power Saving Mode uses three strings for three states: "true" for Automatic, "on" for On
        // and "false" for Off.
        if (source == adaptiveBlankingAutomatic) {
            try { InformationDaemon.setConfiguration("Power Saving Mode", "true"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking.")); }
            return;
        }
        if (source == adaptiveBlankingForce) {
            try { InformationDaemon.setConfiguration("Power Saving Mode", "on"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking.")); }
            return;
        }
        if (source == adaptiveBlankingOff) {
            try { InformationDaemon.setConfiguration("Power Saving Mode", "false"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to disable Adaptive Blanking.")); }
            return;
        }
        // Incremental detection modes are stored as "always", "optimal" and "off", matching the
        // On, Automatic and Off radios.
        if (source == ipfdAlways) {
            try { InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "always"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode")); }
            return;
        }
        if (source == ipfdOptimal) {
            try { InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "optimal"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode")); }
            return;
        }
        if (source == ipfdOff) {
            try { InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "off"); }
            catch (IOException ex) { mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode")); }
            return;
        }
        // These PFD branches catch any Exception, not only IOException, so an unexpected failure
        // still ends in a message instead of leaving the event handler.
        if (source == pfdfFiltered) {
            try { InformationDaemon.setConfiguration("PFD Filter", "on"); }
            catch (Exception ex) { mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering")); }
            return;
        }
        if (source == pfdfTest) {
            try { InformationDaemon.setConfiguration("PFD Filter", "test"); }
            catch (Exception ex) { mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering")); }
            return;
        }
        if (source == pfdfRaw) {
            try { InformationDaemon.setConfiguration("PFD Filter", "off"); }
            catch (Exception ex) { mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering")); }
            return;
        }
                
        // Catching Error as well as Exception means any failure writing the failsafe setting shows
        // a message instead of propagating out of the event handler.
        if (source == failsafeOff) {
            try { InformationDaemon.setConfiguration("Failsafe Behavior", "off"); }
            catch (Exception | Error ex) { mediaFetcher.showText(TR.get("Unable to set Sign Panel Failsafe behavior")); }
            return;
        }
        if (source == failsafeOn) {
            try { InformationDaemon.setConfiguration("Failsafe Behavior", "on"); }
            catch (Exception | Error ex) { mediaFetcher.showText(TR.get("Unable to set Sign Panel Failsafe behavior")); }
            return;
        }
        
        // Only reachable after setFontSet has created the Reboot button, which leads to
        // ControlConsole.go(52).
        if (source == okButton) {
        	ControlConsole.go(52);
        	return;
        }
        // Each font button passes a key that is both the file prefix and the restriction list
        // entry; for example canadianMTO passes "frenchcanadian", so the source file is
        // /usr/share/fonts/frenchcanadian_fontList.txt.
        if (source == english) {
        	setFontSet("english");
        	return;
        }
        if (source == powerMiser) {
            setFontSet("us_road_safety_power_miser");
            return;
        }
        if (source == threeLine) {
            setFontSet("threeline");
            return;
        }
        if (source == international) {
        	setFontSet("international");
        	return;
        }
        if (source == canadianMTO) {
            setFontSet("frenchcanadian");
            return;
        }
        if (source == generalFrenchCanadian) {
            setFontSet("canadian");
            return;
        }
        if (source == canadianMTQ) {
            setFontSet("mtq");
            return;
        }
        if (source == canadianQuebec) {
            setFontSet("quebec");
            return;
        }

        if (source == agile) {
            setFontSet("agile");
            return;
        }
    }
    
    /**
     * Copies the chosen set's list file over the active fontList.txt and, only when that succeeds,
     * rebuilds the pane into a confirmation step that offers clearing the library and rebooting.
     */
    public void setFontSet(String language) {
        // Overwrite fontList.txt with the chosen font set's list.
        try {
            // For "mtq" this is /usr/share/fonts/mtq_fontList.txt. If the file does not exist,
            // length() returns 0 and the FileInputStream constructor throws FileNotFoundException,
            // which the IOException handler catches.
            File src = new File("/usr/share/fonts/"+language+"_fontList.txt");
            // The buffer is sized to hold the whole source file, since length() returns a long
            // that is cast to int here.
            int size = (int)src.length();
            byte[] buffer = new byte[size];
            FileInputStream in = new FileInputStream(src);
            // Mode "rws" makes each write, including metadata changes, reach the storage device
            // before the call returns.
            RandomAccessFile out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rws");
            while (in.read(buffer) > 0) out.write(buffer);
            // Truncates any bytes left from a longer previous list; for example, an old 500-byte
            // list replaced by a 320-byte one ends at byte 320.
            out.setLength(size);
            out.close();
            in.close();
            FileUtils.fsyncDirectory(src);
        } catch(IOException ex) {
            // On failure the pane keeps its layout and languageSet stays false, so Finished still
            // goes back.
            Log.error(LOG_ID, ex);
            mediaFetcher.showText(TR.get("Unable to change the font set."));
            return;
        }

        languageSet = true;
        // The message shows the internal key passed in, such as "mtq", rather than the button's
        // label.
        info.setText(TR.get("The console is now configured to use the font set \"")
                +language
                +TR.get("\". Messages created with the previous font set may not display using this new font set. It is strongly suggested that you clear the message library."));
		// Removing the language grid and option rows leaves only the message and the bottom
		// buttons, so no further setting can be changed from this pane.
		remove(languagePane);
        buttonPane.remove(optionPane);
		cancelButton.setText(TR.get("Clear Library"));
		cancelButton.setBackground(null);
		buttonPane.add(okButton = new JButton(TR.get("Reboot")));
		okButton.setMargin(ControlConsole.buttonMargins);
		okButton.addActionListener(this);
		
		buttonPane.add(Box.createHorizontalStrut(8));
	}
    
    public void setLanguageFromCurrentSettings() {
        String fonts;
        // If the list cannot be read it is treated as empty, so none of the tests match and
        // enableLanguageButtons(null) leaves every font button enabled.
        try { fonts = FileUtils.slurp("/usr/share/fonts/fontList.txt"); }
        catch (IOException ex) { fonts = ""; ex.printStackTrace(); }
        // Identify the installed font set by the font files it lists.
        if(fonts.indexOf("11pxRoadSafety.cfi")>=0
        		&& fonts.indexOf("7pxRoadSafety-bold.cfi")>=0)
        	enableLanguageButtons(english);
        else if(fonts.indexOf("11pxRoadSafety_Power_Miser.cfi")>=0
                && fonts.indexOf("7pxRoadSafety-bold.cfi")==-1)
            enableLanguageButtons(powerMiser);
        else if(fonts.indexOf("7pxRoadSafety-normal.cfi")>=0)
            enableLanguageButtons(threeLine);
        else if(fonts.indexOf("8pxCanadian_French-condensed")>=0)
            enableLanguageButtons(generalFrenchCanadian);
        else if(fonts.indexOf("Canadian_French_MTO.cfi")>=0)
            enableLanguageButtons(canadianMTO);
		else if(fonts.indexOf("7x5-Quebec-Road-Safety-condensed.cfi")>=0)
            enableLanguageButtons(canadianQuebec);
	else if(fonts.indexOf("7x5-Quebec-Road-Safety.cfi")>=0)
            enableLanguageButtons(canadianMTQ);
        else if(fonts.indexOf("13pxInternational.cfi")>=0)
            enableLanguageButtons(international);
        else if(SolartechVsAgile.agility && fonts.indexOf("36pxNimble.cfi")>=0)
            enableLanguageButtons(agile);
        else
        	enableLanguageButtons(null);
    }
    
    /**
     * Disables only the button that is the same object as language_button and enables all others;
     * passing null enables them all, and the agile entry is skipped when it was never created.
     */
    private void enableLanguageButtons(AbstractButton language_button) {
    	AbstractButton buttons[] = new AbstractButton[] {english, powerMiser, threeLine, international, canadianMTO, generalFrenchCanadian, agile, canadianMTQ, canadianQuebec};
    	for(AbstractButton b: buttons) {
    		if(b != null)
    			b.setEnabled(b != language_button);
    	}
    }
	
	@Override
	public void showPane(boolean forward) {
        // The font-set buttons are synced first; the radio selections below are driven by
        // setSelected, which does not fire action events, so loading them never writes the
        // settings back.
        setLanguageFromCurrentSettings();
        String psm = InformationDaemon.getConfiguration("Power Saving Mode");
        // A null or unknown Power Saving Mode value selects Off.
        if("true".equals(psm))
            adaptiveBlankingAutomatic.setSelected(true);
        else if("on".equals(psm))
            adaptiveBlankingForce.setSelected(true);
        else 
            adaptiveBlankingOff.setSelected(true);

        String se = InformationDaemon.getConfiguration("Scrolling Enabled");
        // Anything other than "true", including a missing value, shows scrolling as Off.
        if("true".equals(se))
            scrollingOn.setSelected(true);
        else
            scrollingOff.setSelected(true);

        String mt = InformationDaemon.getConfiguration("Module Type");
        // For an empty module type or one of the listed types, both scrolling radios are disabled.
        if("".equals(mt) || "3.1b".equals(mt) || "V3".equals(mt) || "V4".equals(mt)  || "V5".equals(mt)) {
        	scrollingOn.setEnabled(false);
        	scrollingOff.setEnabled(false);
        }
        	
        // The detection radios are enabled and loaded only when the display controller reports
        // support; unknown values select Automatic for incremental detection and Filtered for PFD
        // filtering.
        if(DisplayController.dc.pixelFailureDetectionSupported()) {
            ipfdAlways.setEnabled(true);
            ipfdOff.setEnabled(true);
            ipfdOptimal.setEnabled(true);
            String ipfd = InformationDaemon.getConfiguration("Incremental Pixel Failure Detection Mode");
            if ("always".equals(ipfd))
                ipfdAlways.setSelected(true);
            else if ("off".equals(ipfd))
                ipfdOff.setSelected(true);
            else
                ipfdOptimal.setSelected(true);
            pfdfFiltered.setEnabled(true);
            pfdfTest.setEnabled(true);
            pfdfRaw.setEnabled(true);
            String pfdf = InformationDaemon.getConfiguration("PFD Filter");
            if ("off".equals(pfdf))
                pfdfRaw.setSelected(true);
            else if ("test".equals(pfdf))
                pfdfTest.setSelected(true);
            else
                pfdfFiltered.setSelected(true);
        } else {
            // Without support the incremental detection radios are disabled and keep whatever
            // selection they last had.
            ipfdAlways.setEnabled(false);
            ipfdOff.setEnabled(false);
            ipfdOptimal.setEnabled(false);
        }

        try {
            // Only the exact value "off" selects Blank; anything else, including null, selects
            // Failure Indication.
            if("off".equals(InformationDaemon.getConfiguration("Failsafe Behavior"))) failsafeOff.setSelected(true);
            else failsafeOn.setSelected(true);
        }
        catch (Error | Exception ex) { Log.error(LOG_ID, ex); };
		// Called last, after every control reflects the stored settings, and only after a failsafe
		// read error has been logged rather than thrown.
		ControlConsole.setCenter(this,null);
	}

	/**
	 * There is nothing to save on hide, because each click writes its setting immediately.
	 */
	@Override
	public void hidePane()
	{
	}

	@Override
	public JComponent getJComponent()
	{
		// The pane itself is the JPanel, so it is returned directly.
		return this;
	}

    @Override
    public boolean switchTextLanguage()
    {
        // Labels are fetched through TR.get once, in the constructor, and this method does not
        // rebuild them.
        return false;
    }

    @Override
	public void dispose()
	{
	}
}
