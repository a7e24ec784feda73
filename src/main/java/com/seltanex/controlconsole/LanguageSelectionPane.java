/*
 * Builds a Swing control pane where the operator picks the sign's font set and sets blanking,
 * scrolling, pixel-failure detection, PFD filtering, failsafe and solar-panel-failure options.
 * Each option click writes its value to InformationDaemon configuration at once, so the Finished
 * button does not have to save anything. showPane reads the same configuration keys back into the
 * radio buttons and disables the button of the font set already installed. Choosing a font set
 * copies that set's list file over the shared fontList.txt. On success it sets languageSet and
 * rebuilds the pane into a Clear Library / Reboot layout, and the Finished button then behaves
 * differently.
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

public class LanguageSelectionPane extends JPanel implements ControlPane, ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Tag passed to every Log.error call in this class.
	 */
	private static final String LOG_ID="LanguageSelectionPane";

	/**
	 * Shows error text when a configuration write fails, and presents the scrolling warning
	 * dialog.
	 */
	private final MediaFetcher mediaFetcher;

	/**
	 * Stays null until setFontSet succeeds; it is then created as the Reboot button, so its check
	 * in actionPerformed cannot match before that.
	 */
	private JButton okButton;
	/**
	 * Labelled Finished and given the OK colour at first; setFontSet relabels it Clear Library,
	 * and languageSet decides where it navigates.
	 */
	private JButton cancelButton;

	/**
	 * Font-set buttons. Each is created and wired even when the restriction list keeps it out of
	 * the grid, so enableLanguageButtons can still touch it; only agile may stay null.
	 */
	private JButton english;
	private JButton powerMiser;
	private JButton threeLine;
	private JButton international;
	private JButton canadianMTO;
	private JButton generalFrenchCanadian;
	private JButton agile;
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

	/**
	 * Reused as the label of every option row; only the last row's label stays referenced.
	 */
	private JLabel adaptiveLabel;

	private final JTextArea info;
	private final JPanel languagePane;
	private final JPanel buttonPane;
	private final JPanel optionPane;
	/**
	 * Becomes true only after setFontSet copies a font list successfully; it switches the cancel
	 * button from going back to ControlConsole.go(50).
	 */
	private boolean languageSet = false;
	/**
	 * Reused for both the failsafe and the solar-panel-failure row labels.
	 */
	private JLabel failsafeLabel;
	private final JRadioButton failsafeOff;
	private final JRadioButton failsafeOn;

	private final JRadioButton pfdfFiltered;
	private final JRadioButton pfdfTest;
	private final JRadioButton pfdfRaw;
    private JRadioButton extendedRuntimeOn;
    private JRadioButton extendedRuntimeOff;

	/**
	 * The layout is built top to bottom: info text, a two-column grid of font-set buttons,
	 * vertical glue, then a bottom row with the option rows on the left and Finished on the right.
	 */
	public LanguageSelectionPane(MediaFetcher m) {
		mediaFetcher = m;

		// The restriction list is one tab-separated configuration value naming the font sets to
		// offer. For example "mtq\tenglish" splits into ["mtq","english"].
		String fontRestrictionList =  InformationDaemon.getConfiguration("Font Restriction List");

		String[] restriction_list;
		if(fontRestrictionList == null || "".equals(fontRestrictionList)) {
			restriction_list = new String[0];
		} else {
			restriction_list = fontRestrictionList.split("\t");
		}
		// Arrays.binarySearch below requires a sorted array, so the example becomes
		// ["english","mtq"] and only the US DOT and MTQ buttons are added. A missing or empty
		// value gives a zero-length array, and every button is added.
		Arrays.sort(restriction_list);

		Insets radioButtonMargins = new Insets(8, 16, 8, 16);

		setOpaque(true);

		JPanel panel = this;

		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		info = new JTextArea(TR.get("Please select a font set for message display:"));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setAlignmentX(JTextArea.CENTER_ALIGNMENT);
		info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		info.setMargin(new Insets(4, 8, 4, 8));
		panel.add(info);

		languagePane = new JPanel();
		languagePane.setPreferredSize(new Dimension(1000, 600));
		// Zero rows with two columns lets GridLayout add rows as needed, so buttons fill left to
		// right in the order they are added and each skipped button shifts the later ones by one
		// cell.
		languagePane.setLayout(new GridLayout(0, 2));
		panel.add(languagePane);

		JButton button;

		button = english = new JButton(TR.get("US DOT Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "english") >= 0) {
			languagePane.add(button);
		}

		button = international = new JButton(TR.get("International Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "international") >= 0) {
			languagePane.add(button);
		}

		button = powerMiser = new JButton(TR.get("US DOT Power Miser Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "us_road_safety_power_miser") >= 0) {
			languagePane.add(button);
		}
		
		button = generalFrenchCanadian = new JButton(TR.get("French Canadian Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "canadian") >= 0) {
			languagePane.add(button);
		}

		button = threeLine = new JButton(TR.get("STD US DOT 3-Line Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "threeline") >= 0) {
			languagePane.add(button);
		}

		button = canadianMTO = new JButton(TR.get("French Canadian MTO Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "frenchcanadian") >= 0) {
			languagePane.add(button);
		}

		// Without the agility flag no agile button is created and an empty label takes its grid
		// cell. With the flag set but "agile" restricted out, neither the button nor a filler is
		// added.
		if(SolartechVsAgile.agility) {
			button = agile = new JButton(TR.get("Agile Displays Nimble Fonts"));
			button.setMargin(radioButtonMargins);
			button.addActionListener(this);
			if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "agile") >= 0) {
				languagePane.add(button);
			}
		} else {
			languagePane.add(new JLabel(""));
		}

		button = canadianMTQ = new JButton(TR.get("MTQ Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "mtq") >= 0) {
			languagePane.add(button);
		}

		// Filler cell that holds the grid position before the Quebec button.
		languagePane.add(new JLabel());

		button = canadianQuebec = new JButton(TR.get("Quebec Road Safety Fonts"));
		button.setMargin(radioButtonMargins);
		button.addActionListener(this);
		if(restriction_list.length == 0 || Arrays.binarySearch(restriction_list, "quebec") >= 0) {
			languagePane.add(button);
		}

		buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		// Vertical glue takes the spare height, so the option and button row sits at the bottom of
		// the pane.
		panel.add(Box.createVerticalGlue());
		panel.add(buttonPane);

		optionPane = new JPanel();
		optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.PAGE_AXIS));
		// The option rows live in their own panel inside buttonPane, so setFontSet can drop all of
		// them with one remove call.
		buttonPane.add(optionPane);

		JPanel linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		adaptiveLabel = new JLabel(" " +  TR.get("Blanking:") + " ");
		linePane.add(adaptiveLabel);
		// Each option row gets a new ButtonGroup, so exactly one choice per row can be selected
		// and the rows stay independent of each other.
		ButtonGroup bg = new ButtonGroup();

		// Blanking writes "on" for On, "true" for Automatic and "false" for Off to Power Saving
		// Mode, and showPane maps the same three strings back.
		adaptiveBlankingForce = new JRadioButton(TR.get("On"));
		adaptiveBlankingForce.setMargin(radioButtonMargins);
		bg.add(adaptiveBlankingForce);
		adaptiveBlankingForce.addActionListener(this);
		linePane.add(adaptiveBlankingForce);

		adaptiveBlankingAutomatic = new JRadioButton(TR.get("Automatic"));
		adaptiveBlankingAutomatic.setMargin(radioButtonMargins);
		bg.add(adaptiveBlankingAutomatic);
		adaptiveBlankingAutomatic.addActionListener(this);
		linePane.add(adaptiveBlankingAutomatic);

		adaptiveBlankingOff = new JRadioButton(TR.get("Off"));
		adaptiveBlankingOff.setMargin(radioButtonMargins);
		bg.add(adaptiveBlankingOff);
		adaptiveBlankingOff.addActionListener(this);
		linePane.add(adaptiveBlankingOff);

		linePane.add(Box.createHorizontalGlue());

		linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		adaptiveLabel = new JLabel(" " +  TR.get("Scrolling:") + " ");
		linePane.add(adaptiveLabel);
		bg = new ButtonGroup();

		scrollingOn = new JRadioButton(TR.get("On"));
		scrollingOn.setMargin(radioButtonMargins);
		bg.add(scrollingOn);
		scrollingOn.addActionListener(this);
		linePane.add(scrollingOn);

		scrollingOff = new JRadioButton(TR.get("Off"));
		scrollingOff.setMargin(radioButtonMargins);
		bg.add(scrollingOff);
		scrollingOff.addActionListener(this);
		linePane.add(scrollingOff);

		linePane.add(Box.createHorizontalGlue());

		linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		adaptiveLabel = new JLabel(" " +  TR.get("Dynamic PFD:") + " ");
		linePane.add(adaptiveLabel);
		bg = new ButtonGroup();

		ipfdAlways = new JRadioButton(TR.get("On"));
		ipfdAlways.setMargin(radioButtonMargins);
		bg.add(ipfdAlways);
		ipfdAlways.addActionListener(this);
		linePane.add(ipfdAlways);

		ipfdOptimal = new JRadioButton(TR.get("Automatic"));
		ipfdOptimal.setMargin(radioButtonMargins);
		bg.add(ipfdOptimal);
		ipfdOptimal.addActionListener(this);
		linePane.add(ipfdOptimal);

		ipfdOff = new JRadioButton(TR.get("Off"));
		ipfdOff.setMargin(radioButtonMargins);
		bg.add(ipfdOff);
		ipfdOff.addActionListener(this);
		linePane.add(ipfdOff);

		linePane.add(Box.createHorizontalGlue());

		linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		adaptiveLabel = new JLabel(" " +  TR.get("PFD Filtering:") + " ");
		linePane.add(adaptiveLabel);
		bg = new ButtonGroup();

		// Filtered, Test and Raw write "on", "test" and "off" to PFD Filter, and showPane reads
		// them back the same way.
		pfdfFiltered = new JRadioButton(TR.get("Filtered"));
		pfdfFiltered.setMargin(radioButtonMargins);
		bg.add(pfdfFiltered);
		pfdfFiltered.addActionListener(this);
		linePane.add(pfdfFiltered);

		pfdfTest = new JRadioButton(TR.get("Test"));
		pfdfTest.setMargin(radioButtonMargins);
		bg.add(pfdfTest);
		pfdfTest.addActionListener(this);
		linePane.add(pfdfTest);

		pfdfRaw = new JRadioButton(TR.get("Raw"));
		pfdfRaw.setMargin(radioButtonMargins);
		bg.add(pfdfRaw);
		pfdfRaw.addActionListener(this);
		linePane.add(pfdfRaw);

		linePane.add(Box.createHorizontalGlue());

		
		linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		failsafeLabel = new JLabel(" " + TR.get("Sign Panel Failsafe Behavior:") + " ");
		linePane.add(failsafeLabel);
		bg = new ButtonGroup();

		failsafeOn = new JRadioButton(TR.get("Failure Indication"));
		failsafeOn.setMargin(radioButtonMargins);
		bg.add(failsafeOn);
		failsafeOn.addActionListener(this);
		linePane.add(failsafeOn);
		

		failsafeOff = new JRadioButton(TR.get("Blank"));
		failsafeOff.setMargin(radioButtonMargins);
		bg.add(failsafeOff);
		failsafeOff.addActionListener(this);
		linePane.add(failsafeOff);

		linePane.add(Box.createHorizontalGlue());

		linePane = new JPanel();
		linePane.setLayout(new BoxLayout(linePane, BoxLayout.LINE_AXIS));
		optionPane.add(linePane);
		failsafeLabel = new JLabel(" " + TR.get("Solar Panel Failure:") + " ");
		linePane.add(failsafeLabel);
		bg = new ButtonGroup();

		extendedRuntimeOn = new JRadioButton(TR.get("Extend Runtime"));
		extendedRuntimeOn.setMargin(radioButtonMargins);
		bg.add(extendedRuntimeOn);
		extendedRuntimeOn.addActionListener(this);
		linePane.add(extendedRuntimeOn);
		

		extendedRuntimeOff = new JRadioButton(TR.get("Normal Brightness"));
		extendedRuntimeOff.setMargin(radioButtonMargins);
		bg.add(extendedRuntimeOff);
		extendedRuntimeOff.addActionListener(this);
		linePane.add(extendedRuntimeOff);

		linePane.add(Box.createHorizontalGlue());

		// Glue pushes the Finished button to the right edge; the strut after it leaves an 8-pixel
		// gap, and setFontSet appends Reboot after that gap.
		buttonPane.add(Box.createHorizontalGlue());

		button = cancelButton = new JButton(TR.get("Finished"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		buttonPane.add(button);
		button.addActionListener(this);
		
		buttonPane.add(Box.createHorizontalStrut(8));
	}


	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if(source == cancelButton) {
			// Once a font set has been installed, the button reads Clear Library and goes to
			// ControlConsole.go(50); otherwise it simply returns to the previous pane.
			if(languageSet) {
				ControlConsole.go(50);
			} else {
				ControlConsole.goBack();
			}
		}
		if(source == scrollingOn) { // Are you sure you want to enable scrolling text?
			// With the agility flag set, scrolling is enabled with no warning. Otherwise the
			// setting is written only after the operator answers the liability dialog.
			if(SolartechVsAgile.agility == true) {
				try {
					InformationDaemon.setConfiguration("Scrolling Enabled", "true");
				} catch (IOException ex) {
					mediaFetcher.showText(TR.get("Unable to disable Scrolling."));
				}
			} else {
				mediaFetcher.presentChoice( TR.get("WARNING:  The use of scrolling text for the management and/or "
												+  "control of traffic is typically prohibited, not recommended, "
												+  "and may create extremely dangerous and/or hazardous "
												+  "conditions for motorists.  The owner(s) and/or operator(s) "
												+  "of this sign assume all responsibility and liability for any "
												+  "and all accidents, injuries and/or deaths caused by this sign "
												+  "when displaying scrolling text.  Solar Technology, Inc. assumes "
												+  "no liability whatsoever for any and all accidents, injuries "
												+  "and/or deaths caused by this sign when used to display "
												+  "scrolling text. Enable scrolling anyway?"),
						TR.get("Leave Scrolling Disabled"), 
						TR.get("Enable Scrolling"),
						new ChoiceRequester() {
							@Override
							public void chosenOK() {
								// setSelected changes the radio state without firing an
								// ActionEvent, so this puts the selection back to Off without
								// writing Scrolling Enabled again.
								scrollingOff.setSelected(true);
							}

							@Override
							public void chosenCancel() {
								// Scrolling Enabled becomes "true" only on this answer; on the
								// other answer the stored value is left as it was.
								try {
									InformationDaemon.setConfiguration("Scrolling Enabled", "true");
								} catch (IOException ex) {
									mediaFetcher.showText(TR.get("Unable to disable Scrolling."));
								}
							}
						});
			}
		}
		// This chain is separate from the scrolling-on check above, so a scrollingOn event reaches
		// it but matches none of its branches.
		if(source == scrollingOff) {
			try {
				InformationDaemon.setConfiguration("Scrolling Enabled", "false");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to disable Scrolling."));
			}
		} else if(source == adaptiveBlankingAutomatic) {
			try {
				InformationDaemon.setConfiguration("Power Saving Mode", "true");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking."));
			}
		} else if(source == adaptiveBlankingForce) {
			try {
				InformationDaemon.setConfiguration("Power Saving Mode", "on");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking."));
			}
		} else if(source == adaptiveBlankingOff) {
			try {
				InformationDaemon.setConfiguration("Power Saving Mode", "false");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to disable Adaptive Blanking."));
			}
		} else if(source == ipfdAlways) {
			try {
				InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "always");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode"));
			}
		} else if(source == ipfdOptimal) {
			try {
				InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "optimal");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode"));
			}
		} else if(source == ipfdOff) {
			try {
				InformationDaemon.setConfiguration("Incremental Pixel Failure Detection Mode", "off");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to modify Incremental Pixel Failure Detection Mode"));
			}
		} else if(source == pfdfFiltered) {
			// These three branches catch any Exception, not only IOException, so any failure from
			// the write shows the filtering error text.
			try {
				InformationDaemon.setConfiguration("PFD Filter", "on");
			} catch(Exception ex) {
				mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering"));
			}
		} else if(source == pfdfTest) {
			try {
				InformationDaemon.setConfiguration("PFD Filter", "test");
			} catch(Exception ex) {
				mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering"));
			}
		} else if(source == pfdfRaw) {
			try {
				InformationDaemon.setConfiguration("PFD Filter", "off");
			} catch(Exception ex) {
				mediaFetcher.showText(TR.get("Unable to modify Pixel Failure Detection Filtering"));
			}
		} else if(source == failsafeOff) {
			// Catching Error as well means even a failure such as a missing class during the write
			// shows a message instead of escaping the event handler.
			try {
				InformationDaemon.setConfiguration("Failsafe Behavior", "off");
			} catch (Exception | Error ex) {
				mediaFetcher.showText(TR.get("Unable to set Sign Panel Failsafe behavior"));
			} 
		} else if(source == failsafeOn) {
			try {
				InformationDaemon.setConfiguration("Failsafe Behavior", "on");
			} catch (Exception | Error ex) {
				mediaFetcher.showText(TR.get("Unable to set Sign Panel Failsafe behavior"));
			} 
        } 
		else if(source == extendedRuntimeOn) {
            try {
                InformationDaemon.setConfiguration("Solar Panel Failure Extended Runtime", "true");
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, "extended runtime on: ", ex);
                mediaFetcher.showText(TR.get("Unable to set Extended Runtime behavior."));
            } 
        }
        // Separate if, not part of the else-if chain above; the sources are distinct objects, so
        // at most one branch runs either way.
        if(source == extendedRuntimeOff) {
            try {
                InformationDaemon.setConfiguration("Solar Panel Failure Extended Runtime", "false");
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, "extended runtime on: ", ex);
                mediaFetcher.showText(TR.get("Unable to set Extended Runtime behavior."));
            } 
        }
        


        // Reboot goes to ControlConsole.go(52) and returns, so no font-set check runs.
        if(source == okButton) {
			ControlConsole.go(52);
			return;
		}

		// The name passed here is both the restriction-list key and the prefix of the source file.
		// The button fields do not always match: canadianMTO uses "frenchcanadian" and
		// generalFrenchCanadian uses "canadian".
		if(source == english) {
			setFontSet("english");
			return;
		}
		if(source == powerMiser) {
			setFontSet("us_road_safety_power_miser");
			return;
		}
		if(source == threeLine) {
			setFontSet("threeline");
			return;
		}
		if(source == international) {
			setFontSet("international");
			return;
		}
		if(source == canadianMTO) {
			setFontSet("frenchcanadian");
			return;
		}
		if(source == generalFrenchCanadian) {
			setFontSet("canadian");
			return;
		}
		if(source == canadianMTQ) {
			setFontSet("mtq");
			return;
		}
		if(source == canadianQuebec) {
			setFontSet("quebec");
			return;
		}
		if(source == agile) {
			setFontSet("agile");
			return;
		}
	}

	/**
	 * Copies /usr/share/fonts/<language>_fontList.txt over /usr/share/fonts/fontList.txt. For
	 * example "mtq" reads mtq_fontList.txt.
	 */
	public void setFontSet( String language) {
		try {
			File src = new File("/usr/share/fonts/" + language + "_fontList.txt");
			// The buffer is sized from the file length taken before opening it. A missing source
			// makes FileInputStream throw, and that error is reported below.
			int size = (int)src.length();
			byte buffer[] = new byte[size];
			FileInputStream in = new FileInputStream(src);
			// Mode "rws" makes each write go synchronously to the device, file content and
			// metadata both, before write returns.
			RandomAccessFile out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rws");
			while(in.read(buffer) > 0) {
				out.write(buffer);
			}
			// The destination is opened without truncation, so a longer old list would leave
			// trailing bytes; setting the length to the source size trims them. A 900-byte old
			// list replaced by a 600-byte one ends at 600 bytes.
			out.setLength(size);
			out.close();
			in.close();

			// Called only after both streams are closed. It is given the source file, which lies
			// in the same directory as fontList.txt.
			FileUtils.fsyncDirectory(src);
		} catch(IOException ex) {
			// On any I/O failure the layout and languageSet stay unchanged, so the operator can
			// try another set.
			Log.error(LOG_ID, ex);
			mediaFetcher.showText(TR.get("Unable to change the font set."));
			return;
		}
		// This runs only after the copy succeeded, so the pane moves to the Reboot layout.
		languageSet = true;
		info.setText(TR.get("The console is now configured to use the font set \"") + language + TR.get("\". Messages created with the previous font set may not display using this new font set. It is strongly suggested that you clear the message library."));
		// Removing the font grid and the option rows keeps any further font set from being chosen
		// on this instance; showPane does not put them back.
		remove(languagePane);
		buttonPane.remove(optionPane);
		cancelButton.setText(TR.get("Clear Library"));
		// A null background returns the button to the look-and-feel default instead of the OK
		// colour.
		cancelButton.setBackground(null);
		buttonPane.add(okButton = new JButton(TR.get("Reboot")));
		okButton.setMargin(ControlConsole.buttonMargins);
		okButton.addActionListener(this);
		
		buttonPane.add(Box.createHorizontalStrut(8));
	}

	/**
	 * Works out the installed set from marker font file names in fontList.txt. The first matching
	 * test wins, so the order of the checks matters.
	 */
	public void setLanguageFromCurrentSettings() {
		String fonts;
		try {
			fonts = FileUtils.slurp("/usr/share/fonts/fontList.txt");
		} catch (IOException ex) {
			// When the file cannot be read, the empty text matches no marker, and every font
			// button is left enabled.
			fonts = "";
			ex.printStackTrace();
		}

		// A list holding both 11pxRoadSafety.cfi and 7pxRoadSafety-bold.cfi counts as US DOT.
		// Power Miser needs its own 11px file and also the absence of the bold 7px file, so the
		// two sets cannot both match.
		if(fonts.indexOf("11pxRoadSafety.cfi")>=0 && fonts.indexOf("7pxRoadSafety-bold.cfi") >= 0) {
			enableLanguageButtons(english);
		} else if(fonts.indexOf("11pxRoadSafety_Power_Miser.cfi") >= 0 && fonts.indexOf("7pxRoadSafety-bold.cfi") == -1) {
			enableLanguageButtons(powerMiser);
		} else if(fonts.indexOf("7pxRoadSafety-normal.cfi") >= 0) {
			enableLanguageButtons(threeLine);
		} else if(fonts.indexOf( "8pxCanadian_French-condensed") >= 0) {
			enableLanguageButtons(generalFrenchCanadian);
		} else if(fonts.indexOf("Canadian_French_MTO.cfi") >= 0) {
			enableLanguageButtons(canadianMTO);
		} else if(fonts.indexOf("7x5-Quebec-Road-Safety-condensed.cfi") >= 0) {
			enableLanguageButtons(canadianQuebec);
		} else if(fonts.indexOf("7x5-Quebec-Road-Safety.cfi") >= 0) {
			enableLanguageButtons(canadianMTQ);
		} else if(fonts.indexOf("13pxInternational.cfi") >= 0) {
			enableLanguageButtons(international);
		} else if(SolartechVsAgile.agility && fonts.indexOf("36pxNimble.cfi") >= 0) {
			enableLanguageButtons(agile);
		} else {
			enableLanguageButtons(null);
		}
	}

	/**
	 * Disables the button of the installed set so it cannot be chosen again, and enables all
	 * others. A null argument enables all of them, and null entries such as a missing agile button
	 * are skipped.
	 */
	private void enableLanguageButtons(AbstractButton currentLanguageButton) {
		AbstractButton [] buttons = { english, powerMiser, threeLine, international, canadianMTO, generalFrenchCanadian,
			agile, canadianMTQ, canadianQuebec };

		for(AbstractButton b : buttons) {
			if(b != null) {
				if(b == currentLanguageButton)
					b.setEnabled(false);
				else
					b.setEnabled(true);
			}
		}
	}

	@Override
	public void showPane(boolean forward) {
		setLanguageFromCurrentSettings();
		String psm = InformationDaemon.getConfiguration("Power Saving Mode");
		if("true".equals(psm)) {
			adaptiveBlankingAutomatic.setSelected(true);
		} else if("on".equals(psm)) {
			adaptiveBlankingForce.setSelected(true);
		} else {
			adaptiveBlankingOff.setSelected(true);
		}

		String se = InformationDaemon.getConfiguration("Scrolling Enabled");
		if("true".equals(se)) {
			scrollingOn.setSelected(true);
		} else {
			scrollingOff.setSelected(true);
		}

		String mt = InformationDaemon.getConfiguration("Module Type");
		// For the listed module types both scrolling buttons are disabled; nothing in this method
		// enables them again.
		if("".equals(mt) || "3.1b".equals(mt) || "V3".equals(mt) || "V4".equals(mt) || "V5".equals(mt)) {
			scrollingOn.setEnabled(false);
			scrollingOff.setEnabled(false);
		}

		// Only when the display controller reports pixel failure detection support are these
		// options enabled and loaded. Otherwise only the Dynamic PFD radios are disabled, and the
		// filter radios keep their current state.
		if(DisplayController.dc.pixelFailureDetectionSupported()) {
			ipfdAlways.setEnabled(true);
			ipfdOff.setEnabled(true);
			ipfdOptimal.setEnabled(true);
			String ipfd = InformationDaemon.getConfiguration("Incremental Pixel Failure Detection Mode");
			if("always".equals(ipfd)) {
				ipfdAlways.setSelected(true);
			} else if("off".equals(ipfd)) {
				ipfdOff.setSelected(true);
			} else {
				ipfdOptimal.setSelected(true);
			}

			pfdfFiltered.setEnabled(true);
			pfdfTest.setEnabled(true);
			pfdfRaw.setEnabled(true);
			String pfdf = InformationDaemon.getConfiguration("PFD Filter");
			if("off".equals(pfdf)) {
				pfdfRaw.setSelected(true);
			} else if("test".equals(pfdf)) {
				pfdfTest.setSelected(true);
			} else {
				pfdfFiltered.setSelected(true);
			}
		} else {
			ipfdAlways.setEnabled(false);
			ipfdOff.setEnabled(false);
			ipfdOptimal.setEnabled(false);
		}
		
		// If the read throws, the error is logged and the failsafe radios keep their previous
		// selection.
		try {
			if("off".equals(InformationDaemon.getConfiguration("Failsafe Behavior"))) {
				failsafeOff.setSelected(true);
			} else { // We default to "on" if the setting does not exist.
				failsafeOn.setSelected(true);
			}
		} catch (Error | Exception ex) {
			Log.error(LOG_ID, ex);
		}
        
        // A missing key or any value other than "true" selects Normal Brightness.
        try{
            if("true".equals(InformationDaemon.getConfiguration("Solar Panel Failure Extended Runtime"))){
                extendedRuntimeOn.setSelected(true);
            } else {
                extendedRuntimeOff.setSelected(true);
            }
        } catch(Error | Exception ex) {
            Log.error(LOG_ID, ex);
        }

		// Showing the pane ends by placing it in the console's centre area, after every selection
		// has been updated.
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
		// Always returns false; every label is set once through TR.get, in the constructor or in
		// setFontSet.
		return false;
	}


	@Override
	public void dispose() {
	}

}
