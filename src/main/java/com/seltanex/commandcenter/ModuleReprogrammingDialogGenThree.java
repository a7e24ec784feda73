/*
 * Builds a modal Swing dialog where the operator picks a module string, module type, LED color and
 * row-count options, then sends them to a unit as one tab-separated "Reprogram Display Modules Gen
 * Three" command. The unit is reached through the CmsUnitManagementPane passed to show, which must
 * run before reprogramModules can send anything. show asks the pane for six configuration
 * variables, then blocks on the modal dialog. Each reply moves onto the Swing event thread through
 * invokeLater and refreshes the "After programming" preview. When the unit reports the command
 * result, the dialog reboots the unit on "success" and otherwise shows an alert.
 */
package com.seltanex.commandcenter;

import com.seltanex.display.StringDriverGenThree;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.panel.PanelProtocolGenThree;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ModuleReprogrammingDialogGenThree implements ActionListener, ChangeListener, WindowListener
{

	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String

	LOG_ID = "REPROGRAM_DIALOG_GEN_THREE";



	String

	username, password;
	
	boolean

	canceled;

	
	JDialog

	dialog;
	
	JTextField
	
	usernameInput;

	JPasswordField

		passwordInput,
		
		repeatInput;

	JButton
		
		okButton,
		cancelButton;
	
	/**
	 * Value labels start as "Fetching..." and are filled in by the callbacks registered in show.
	 */
	JLabel
	
		moduleCountsDetectedValue,
		moduleCountsStoredValue,
		moduleCountsAfterProgrammingLabel,
		moduleCountsAfterProgrammingValue,
		moduleCountsPfdValue;
	
	/**
	 * Raw strings received from the unit. They stay null until their callback arrives, and
	 * updateModuleCountsAfterProgramming reads them in whatever state they are in.
	 */
	String

	moduleCountsDetected,
	moduleCountsStored,
	moduleCountsPfd;
	
	JPanel
	
	overridePanel;
	
	/**
	 * Each flag is set only by an exact "true" comparison, so any other reply, including null,
	 * leaves it false.
	 */
	boolean

	areModuleCountsTranslated,
	canOverrideModuleCounts;
	
	/**
	 * The rows spinner allows 0 to 8 rows, and each of the eight module spinners allows 0 to 16
	 * modules; only the first "rows" module spinners are shown.
	 */
	JSpinner
	
	overrideRowsSpinner,
	overrideModulesSpinners[];
	
	int

		overrideRows = 0,
		overrideModuleCounts[] = new int[8];
	
	CmsUnitManagementPane
	
	cmsPane;
	
	String
	
	helpText = TR.get("This dialog allows you to reprogram the modules with their configuration information (type, orientation, etc.). This should only be done when directed by a Solar Technology technician. Incorrectly programming the modules may result in a non-functional display panel.");

	private JRadioButton moduleTypeV7CC;
	private JRadioButton moduleTypeV3G3;
	private JRadioButton moduleTypeV4G3;
	private JRadioButton moduleTypeV4CCG3;
	private JRadioButton moduleSupportsPFD;
	private JRadioButton ledColorAmber;
	private JRadioButton ledColorRed;
	private JRadioButton ledColorGreen;
	private JRadioButton ledColorPurple;
	private JRadioButton string0;
	private JRadioButton string1;
	private JRadioButton string2;
	private JCheckBox storeRowCounts;
	private JCheckBox clearRowCounts;
	private JCheckBox useCustomRowCounts;
	/**
	 * Index into PanelProtocolGenThree.MODULE_TYPE_NAMES of the unit's current module type; it
	 * stays -1 until a matching name arrives and is the "from" side of count translation.
	 */
	private int moduleTypeFrom = -1;
	
	public ModuleReprogrammingDialogGenThree(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		// The dialog is modal, so setVisible(true) in show does not return until dispose is
		// called.
		dialog = new JDialog(parent, TR.get("Module Reprogramming"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		contentPane.add(info);
		
		JPanel panel;
		AbstractButton button;
		ButtonGroup buttonGroup;
		
		{ panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module String")));
			contentPane.add(panel);
			
			buttonGroup = new ButtonGroup();
			
			button = string0 = new JRadioButton(TR.get("String 1"));
			panel.add(button);
			buttonGroup.add(button);
			button.setSelected(true);
			
			button = string1 = new JRadioButton(TR.get("String 2"));
			panel.add(button);
			buttonGroup.add(button);
			
			button = string2 = new JRadioButton(TR.get("String 3"));
			panel.add(button);
			buttonGroup.add(button);
		}
		
		{ panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module Type")));
			contentPane.add(panel);
			buttonGroup = new ButtonGroup();
			
			// Only the module type buttons get this as a listener, because a type change alters
			// the default counts; the string and LED buttons are read only when reprogramming.
			button = moduleTypeV7CC = new JRadioButton(TR.get("V7 CC"));
			panel.add(button);
			buttonGroup.add(button);
			button.setSelected(true);
			button.addActionListener(this);
		
			button = moduleTypeV3G3 = new JRadioButton(TR.get("V3 Gen3"));
			panel.add(button);
			buttonGroup.add(button);
			button.addActionListener(this);
		
			button = moduleTypeV4G3 = new JRadioButton(TR.get("V4 Gen3"));
			panel.add(button);
			buttonGroup.add(button);
			button.addActionListener(this);
		
			button = moduleTypeV4CCG3 = new JRadioButton(TR.get("V4 CC Gen3"));
			panel.add(button);
			buttonGroup.add(button);
			button.addActionListener(this);
		}
		
		{ panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder(TR.get("PFD Support")));
			contentPane.add(panel);
			buttonGroup = new ButtonGroup();
			
			// Both PFD buttons are disabled and "Supported" starts selected, so the user cannot
			// change this choice and reprogramModules sends that state as is.
			button = new JRadioButton(TR.get("Not Supported"));
			panel.add(button);
			buttonGroup.add(button);
			button.setEnabled(false);
			
			button = moduleSupportsPFD = new JRadioButton(TR.get("Supported"));
			panel.add(button);
			buttonGroup.add(button);
			button.setSelected(true);
			button.setEnabled(false);
		}
		
		{ panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder(TR.get("LED Color")));
			contentPane.add(panel);
			buttonGroup = new ButtonGroup();
			
			button = ledColorAmber = new JRadioButton(TR.get("Amber"));
			panel.add(button);
			buttonGroup.add(button);
			button.setSelected(true);
			
			button = ledColorRed = new JRadioButton(TR.get("Red"));
			panel.add(button);
			buttonGroup.add(button);
			
			button = ledColorGreen = new JRadioButton(TR.get("Green"));
			panel.add(button);
			buttonGroup.add(button);
			
			button = ledColorPurple = new JRadioButton(TR.get("Purple"));
			panel.add(button);
			buttonGroup.add(button);
		}
		
		{ panel = new JPanel(new GridLayout(4, 2));
			panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module Counts")));
			
			panel.add(new JLabel(TR.get("Detected")));

				JLabel label = moduleCountsDetectedValue = new JLabel(TR.get("Fetching..."));
				panel.add(label);

			panel.add(new JLabel(TR.get("PFD")));

				label = moduleCountsPfdValue = new JLabel(TR.get("Fetching..."));
				panel.add(label);

			panel.add(new JLabel(TR.get("Stored")));

				label = moduleCountsStoredValue = new JLabel(TR.get("Fetching..."));
				panel.add(label);

				label = moduleCountsAfterProgrammingLabel = new JLabel(TR.get("After programming"));
				panel.add(label);

				label = moduleCountsAfterProgrammingValue = new JLabel(TR.get("Fetching..."));
				panel.add(label);
			
			contentPane.add(panel);
		}
		
		{
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
			contentPane.add(panel);
		
			button = storeRowCounts = new JCheckBox(TR.get("Store current row counts"));
			button.addActionListener(this);
			panel.add(button);
			
			// Starts hidden; the override-support callback in show reveals it and then hides and
			// clears storeRowCounts.
			button = useCustomRowCounts = new JCheckBox(TR.get("Use custom row counts"));
			button.setVisible(false);
			button.addActionListener(this);
			panel.add(button);
			
			button = clearRowCounts = new JCheckBox(TR.get("Clear stored row counts"));
			button.addActionListener(this);
			// Visibility follows App.hasThePower at construction time.
			button.setVisible(App.hasThePower);
			panel.add(button);
		}
		
		{
			// Hidden until actionPerformed sees override support together with "Use custom row
			// counts" selected.
			panel = overridePanel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
			panel.setVisible(false);
			contentPane.add(panel);
			
			panel.add(Box.createHorizontalStrut(10));
			
			JLabel label = new JLabel(TR.get("Rows:"));
			label.setMaximumSize(label.getPreferredSize());
			panel.add(label);
			
			// The change listener lets stateChanged show as many module spinners as there are
			// rows.
			JSpinner spinner = overrideRowsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 8, 1));
			spinner.setMaximumSize(spinner.getPreferredSize());
			spinner.addChangeListener(this);
			panel.add(spinner);
			
			panel.add(new JLabel(TR.get("Modules:")));
			overrideModulesSpinners = new JSpinner[8];
			
			for (int i = 0; i < 8; i++)
			{
				// These spinners have no listener; reprogramModules reads their values only when
				// sending.
				spinner = overrideModulesSpinners[i] = new JSpinner(new SpinnerNumberModel(0, 0, 16, 1));
				spinner.setMaximumSize(spinner.getPreferredSize());
				spinner.setVisible(false);
				panel.add(spinner);
			}
			
			panel.add(Box.createHorizontalGlue());
		}
		
		{
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
			
			contentPane.add(Box.createVerticalStrut(10));
			contentPane.add(panel);
			
			panel.add(Box.createHorizontalGlue());

				button = new JButton(TR.get("Reprogram Modules"));
				panel.add(button);
				// Uses its own listener instead of this, so actionPerformed never sees this
				// button.
				button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						reprogramModules();
					}
				});

			panel.add(Box.createHorizontalGlue());
		}
		
		{
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
			contentPane.add(panel);
			
			panel.add(Box.createHorizontalGlue());
				
				button = okButton = new JButton(TR.get("Done"));
				button.addActionListener(this);
				panel.add(button);
		}
		
		dialog.setSize(640, 620);
	}
	
	/**
	 * Builds eight tab-separated fields: a leading "0", string index, module type index, LED code,
	 * PFD flag, store flag, clear flag and a counts field. For example, String 2, V4 Gen3, Green
	 * and no options without override support gives "0\t1\t2\t3\ttrue\tfalse\tfalse\t-". String
	 * and type indexes start at 0 and LED codes start at 1, with 0 as the fallback in each chain.
	 */
	protected void reprogramModules()
	{
		StringBuilder params = new StringBuilder();
		
		params.append("0");
		params.append("\t");

		if (string0.isSelected())
		{
			params.append("0");
		}
		else if (string1.isSelected())
		{
			params.append("1");
		}
		else if (string2.isSelected())
		{
			params.append("2");
		}
		else
		{
			params.append("0");
		}
		params.append("\t");

		if (moduleTypeV7CC.isSelected())
		{
			params.append(0);
		}
		else if (moduleTypeV3G3.isSelected())
		{
			params.append(1);
		}
		else if (moduleTypeV4G3.isSelected())
		{
			params.append(2);
		}
		else if (moduleTypeV4CCG3.isSelected())
		{
			params.append(3);
		}
		else
		{
			params.append(0);
		}
		params.append("\t");
		
		if (ledColorAmber.isSelected())
		{
			params.append(1);
		}
		else if (ledColorRed.isSelected())
		{
			params.append(2);
		}
		else if (ledColorGreen.isSelected())
		{
			params.append(3);
		}
		else if (ledColorPurple.isSelected())
		{
			params.append(4);
		}
		else
		{
			params.append(0);
		}
		params.append("\t");
		
		params.append(moduleSupportsPFD.isSelected());
		params.append("\t");
		params.append(storeRowCounts.isSelected());
		params.append("\t");
		params.append(clearRowCounts.isSelected());
		params.append("\t");
		
		// With override support, the counts field holds either the custom spinner values or the
		// defaults for the selected type, formatted by formatModuleCounts; without it, the field
		// is "-".
		if (canOverrideModuleCounts)
		{
			if (useCustomRowCounts.isSelected())
			{
				// Only the first overrideRows spinners are read. For example, 3 rows builds a
				// three-element array, and hidden spinners are ignored even if they still hold
				// values.
				int overrideRows = (Integer)overrideRowsSpinner.getValue();
				int overrideCounts[] = new int[overrideRows];
				
				for (int i = 0; i < overrideRows; i++)
				{
					overrideCounts[i] = (Integer)overrideModulesSpinners[i].getValue();
				}
				
				params.append(StringDriverGenThree.formatModuleCounts(overrideCounts));
			}
			else
			{
				int overrideCounts[] = StringDriverGenThree.defaultModuleCounts(selectedModuleType());
				params.append(StringDriverGenThree.formatModuleCounts(overrideCounts));
			}
		}
		else
		{
			params.append("-");
		}
	
		try
		{
			Log.info(LOG_ID, "Sending command \"%s\" : \"%s\"", "Reprogram Display Modules", params);
			
			// The returned id, as a string, keys the result callback in commandResultsQueue so the
			// reply reaches the code below.
			int id = cmsPane.sendCommand("Reprogram Display Modules Gen Three", params.toString());
			
			cmsPane.commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>()
			{
				@Override
				public void run(String result)
				{
					Log.info(LOG_ID, "Command result: %s", result);
					// Only the exact string "success" triggers a reboot; any other result,
					// including null, is shown to the user in an alert.
					if ("success".equals(result))
					{
						cmsPane.rebootUnit();
					}
					else
					{
						CommandCenter.alert(TR.get("Unable to reprogram modules:") + " " + result);
					}
				}
			});
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert(TR.get("Unable to reprogram modules:") + " " + ex);
		}
		
		// Disposing ends the modal wait in show, whether or not the send succeeded.
		this.dialog.dispose();
	}

	/**
	 * "Done" only closes the dialog. Checkbox and module type events keep the row-count options
	 * consistent, then refresh the preview and the custom spinners.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == okButton)
		{
			this.dialog.dispose();
		}
		else if (source == storeRowCounts ||
			source == clearRowCounts ||
			source == useCustomRowCounts ||
			
			source == moduleTypeV7CC ||
			source == moduleTypeV3G3 ||
			source == moduleTypeV4G3 ||
			source == moduleTypeV4CCG3)
		{
			// "Clear" excludes "Store" and also excludes "Use custom", and the box just clicked
			// wins. For example, with Store checked, checking Clear unchecks Store.
			if (source == clearRowCounts && storeRowCounts.isSelected())
			{
				storeRowCounts.setSelected(false);
			}
			else if (source == storeRowCounts && clearRowCounts.isSelected())
			{
				clearRowCounts.setSelected(false);
			}
			
			if (source == clearRowCounts && useCustomRowCounts.isSelected())
			{
				useCustomRowCounts.setSelected(false);
			}
			else if (source == useCustomRowCounts && clearRowCounts.isSelected())
			{
				clearRowCounts.setSelected(false);
			}
			
			if (canOverrideModuleCounts)
			{
				overridePanel.setVisible(useCustomRowCounts.isSelected());
			}
			
			updateModuleCountsAfterProgramming();
			
			// The preview row is hidden while custom counts are in use, because the spinner values
			// replace it.
			moduleCountsAfterProgrammingLabel.setVisible(!useCustomRowCounts.isSelected());
			moduleCountsAfterProgrammingValue.setVisible(!useCustomRowCounts.isSelected());
			
			// Any of these events, including a module type change, resets the spinners to that
			// type's defaults and drops manual edits. The defaults may not have more than eight
			// entries, because there are only eight spinners.
			if (useCustomRowCounts.isSelected())
			{
				int counts[] = StringDriverGenThree.defaultModuleCounts(selectedModuleType());
				overrideRowsSpinner.setValue(counts.length);
				
				for (int i = 0; i < counts.length; i++)
				{
					overrideModulesSpinners[i].setValue(counts[i]);
					overrideModulesSpinners[i].setVisible(true);
				}
				
				for (int i = counts.length; i < 8; i++)
				{
					overrideModulesSpinners[i].setVisible(false);
				}
			}
		}
	}

	/**
	 * Shows the first N module spinners and hides the rest; for example, 3 rows leaves three
	 * visible and five hidden.
	 */
	@Override
	public void stateChanged(ChangeEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == overrideRowsSpinner)
		{
			for (int i = 0; i < (Integer)overrideRowsSpinner.getValue(); i++)
			{
				overrideModulesSpinners[i].setVisible(true);
			}
			for (int i = (Integer)overrideRowsSpinner.getValue(); i < 8; i++)
			{
				overrideModulesSpinners[i].setVisible(false);
			}
		}
	}
	
	/**
	 * All six requests are registered before the dialog opens, and their replies may arrive in any
	 * order, before or after it appears. Each reply re-runs the preview, so the final display does
	 * not depend on arrival order.
	 */
	public Object show(CmsUnitManagementPane pane)
	{
		this.cmsPane = pane;
		Object result = null;
		
		this.cmsPane.requestConfigurationVariable("Module Type", new AugmentedRunnable<String>() {
			@Override
			public void run(String value)
			{
				// The name search runs on the callback's thread and only the assignment moves to
				// the event thread; a name with no match leaves moduleTypeFrom at -1.
				for (int i = 0; i < PanelProtocolGenThree.MODULE_TYPE_NAMES.length; i++)
				{
					final int moduleType = i;
					
					if (PanelProtocolGenThree.MODULE_TYPE_NAMES[moduleType].equals(value))
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								moduleTypeFrom = moduleType;
								updateModuleCountsAfterProgramming();
							}
						});
						
						break;
					}
				}
			}
		});
		
		this.cmsPane.requestConfigurationVariable("Module Counts Detected", new AugmentedRunnable<String>() {
			@Override
			public void run(final String value)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						// Stores the raw value for the preview logic and also displays it
						// unchanged.
						moduleCountsDetected = value;
						moduleCountsDetectedValue.setText(value);
						updateModuleCountsAfterProgramming();
					}
				});
			}
		});
		
		this.cmsPane.requestConfigurationVariable("Module Counts Stored", new AugmentedRunnable<String>() {
			@Override
			public void run(final String value)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						moduleCountsStored = value;
						moduleCountsStoredValue.setText(value);
						updateModuleCountsAfterProgramming();
					}
				});
			}
		});

		this.cmsPane.requestConfigurationVariable("Module Counts PFD", new AugmentedRunnable<String>() {
			@Override
			public void run(final String value)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						moduleCountsPfd = value;
						moduleCountsPfdValue.setText(value);
						updateModuleCountsAfterProgramming();
					}
				});
			}
		});

		this.cmsPane.requestConfigurationVariable("Gen Three Module Programming Translates Module Counts", new AugmentedRunnable<String>() {
			@Override
			public void run(final String value)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						areModuleCountsTranslated = "true".equals(value);
						updateModuleCountsAfterProgramming();
					}
				});
			}
		});
		
		this.cmsPane.requestConfigurationVariable("Gen Three Module Programming Supports Module Count Override", new AugmentedRunnable<String>() {
			@Override
			public void run(final String value)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						canOverrideModuleCounts = "true".equals(value);
						
						// With override support, the preview is based on type defaults, so "Store
						// current row counts" is cleared and hidden.
						if (canOverrideModuleCounts)
						{
							useCustomRowCounts.setVisible(true);
							storeRowCounts.setSelected(false);
							storeRowCounts.setVisible(false);
						}
						
						updateModuleCountsAfterProgramming();
					}
				});
			}
		});
	
		this.dialog.setVisible(true);
		
		if (this.canceled)
		{
			return null;
		}
		else
		{		
			return result;
		}
	}

	/**
	 * Works out the counts the unit will hold after reprogramming. With override support it uses
	 * the defaults for the selected type. Otherwise, with Store checked, it uses the PFD counts or
	 * the detected counts, translated from the current type to the selected one when translation
	 * is reported. Otherwise it keeps the stored counts.
	 */
	private void updateModuleCountsAfterProgramming()
	{
		String storing;
		
		if (canOverrideModuleCounts)
		{
			storing = StringDriverGenThree.formatModuleCounts(StringDriverGenThree.defaultModuleCounts(selectedModuleType()));
		}
		else
		{
			if (storeRowCounts.isSelected())
			{
				int moduleTypeTo = selectedModuleType();
				
				// PFD counts take precedence, and detected counts are used only while no PFD reply
				// has arrived.
				storing = (moduleCountsPfd != null) ? moduleCountsPfd : moduleCountsDetected;
				
				if (areModuleCountsTranslated)
				{
					storing = StringDriverGenThree.translateModuleCounts(storing, moduleTypeFrom, moduleTypeTo);
				}
			}
			else
			{
				storing = moduleCountsStored;
			}
		}
		
		moduleCountsAfterProgrammingValue.setText(storing);
		
		// Blue marks a change from the stored counts; a null foreground lets the label fall back
		// to its inherited color.
		if (!Utilities.safeEquals(storing, moduleCountsStored))
		{
			moduleCountsAfterProgrammingValue.setForeground(Color.BLUE);
		}
		else
		{
			moduleCountsAfterProgrammingValue.setForeground(null);
		}
	}
	
	/**
	 * Returns the same 0-3 indexes that reprogramModules sends for the module type, with 0 as the
	 * fallback.
	 */
	private int selectedModuleType()
	{
		if (moduleTypeV7CC.isSelected())
		{
			return 0;
		}
		else if (moduleTypeV3G3.isSelected())
		{
			return 1;
		}
		else if (moduleTypeV4G3.isSelected())
		{
			return 2;
		}
		else if (moduleTypeV4CCG3.isSelected())
		{
			return 3;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * The window callbacks are no-ops; closing is handled by DISPOSE_ON_CLOSE.
	 */
	@Override
	public void windowActivated(WindowEvent ev) { }
	
	@Override
	public void windowClosed(WindowEvent ev) { }
	
	@Override
	public void windowClosing(WindowEvent ev) { }
	
	@Override
	public void windowDeactivated(WindowEvent ev) { }
	
	@Override
	public void windowDeiconified(WindowEvent ev) { }
	
	@Override
	public void windowIconified(WindowEvent ev) { }

	@Override
	public void windowOpened(WindowEvent ev) { }
}
