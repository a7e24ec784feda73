/*
 * Shows a modal dialog where the user picks the export file path, delimiter, quoting and line
 * ending for a CSV export. Each control writes its choice straight into the shared CsvExporter.
 * Delimiter changes also swap the file extension through updateFileName, so the exporter and the
 * path field stay in step. The constructor builds the components, packs and then shows the dialog.
 * Because the dialog is modal, the constructor only returns after Export, Cancel or the window
 * close has disposed it, and callers then read getValue, getFile and shouldOpenFile.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.CsvExporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 
 * The purpose of this class is to manage the functionality and GUI for
 * specifying the location and other options used for exporting data to a file.
 *
 */
public class ExportDataDialog extends JDialog implements ActionListener{
	
	public static final int EXPORT_OPTION = 1;
	public static final int CANCEL_OPTION = 0;
	
	// Separator selections
	private static final String SEPARATOR_COMMA_OPTION = "Comma";
	private static final String SEPARATOR_OTHER_OPTION = "Other";
	/**
	 * Maps each display name to its separator character. "Other" maps to null, so the combo can
	 * offer it while a lookup by character never matches it.
	 */
	private static final HashMap<String, Character> SEPARATOR_LOOKUP;
    static {
        SEPARATOR_LOOKUP = new HashMap<>();
        SEPARATOR_LOOKUP.put("Tab", '\t');
        SEPARATOR_LOOKUP.put("Comma", ',');
        SEPARATOR_LOOKUP.put("Semicolon", ';');
        SEPARATOR_LOOKUP.put("Space", ' ');
        SEPARATOR_LOOKUP.put(SEPARATOR_OTHER_OPTION, null);
    }
    
    // File extensions mapped to separator selections
    private static final HashMap<Character, String> SEPARATOR_EXT_LOOKUP;
    static {
    	// Only tab and comma get their own extension; the rest share ".txt", and the null key
    	// covers the Other entry.
    	SEPARATOR_EXT_LOOKUP = new HashMap<>();
    	SEPARATOR_EXT_LOOKUP.put('\t', ".tab");
    	SEPARATOR_EXT_LOOKUP.put(',', ".csv");
    	SEPARATOR_EXT_LOOKUP.put(';', ".txt");
    	SEPARATOR_EXT_LOOKUP.put(' ', ".txt");
    	SEPARATOR_EXT_LOOKUP.put(null, ".txt");
    }
    
    // Configure options for separator selection
    private static final String[] SEPARATOR_OPTIONS;
    private static final int SEPARATOR_COMMA_OPTION_INDEX;
    static {
    	// The option array follows HashMap key order, which is not the insertion order above, so
    	// the position of the Comma entry has to be searched for rather than assumed.
    	String[] options = new String[SEPARATOR_LOOKUP.size()];
    	options = SEPARATOR_LOOKUP.keySet().toArray(options);
    	SEPARATOR_OPTIONS = options;
    	int index = 0;
        for (int i = 0; i < SEPARATOR_OPTIONS.length; ++i) {
            if (SEPARATOR_OPTIONS[i].equalsIgnoreCase(SEPARATOR_COMMA_OPTION)) {
            	index = i;
            	break;
            }
        }
        SEPARATOR_COMMA_OPTION_INDEX = index;
    }
	
    private final String reportTitle;
	private final Component parentFrame;
	private final String folder;
	/**
	 * Used only as the column count of the path field, capped at 100.
	 */
	private final int folderLength;
	private final transient CsvExporter exporter;

	/**
	 * Starts at 0, so closing the window without pressing a button reads as CANCEL_OPTION.
	 */
	private int value;
	
	/**
	 * Stays null until the user types or browses to a path, or a delimiter change rewrites the
	 * extension; while it is null, getFile builds a default name.
	 */
	private File file;
	private JTextField txtFileExport;
	private JComboBox<String> cbSeparator;
	private JTextField txtOtherSeparator;
	private JCheckBox chkbUseQuote;
	private JTextField txtQuote;
	private JCheckBox chkbOpenFile;
	private JButton btnOK;
	private JButton btnCancel;
	
	/**
	 * Builds and shows the dialog over a frame. A "." export folder stands for the user's home
	 * directory.
	 */
	ExportDataDialog(Frame parentFrame, CsvExporter csvExporter, String reportTitle, String exportFolder){
		super(parentFrame, TR.get(reportTitle), true);
		// Every character outside a-z, A-Z and 0-9 becomes "_" and the result is lower-cased, e.g.
		// "Daily Report!" becomes "daily_report_".
		this.reportTitle = reportTitle.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();
		this.parentFrame = parentFrame;
		this.exporter = csvExporter;
		if (".".equals(exportFolder.trim())) {
			this.folder = System.getProperty("user.home");
		}
		else {
			this.folder = exportFolder;
		}
		this.folderLength = folder.length();
		
		// Setup dialog
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initComponents();
		// The size is computed while the other-delimiter and quote fields are still shown;
		// afterwards the first stays visible only when the exporter's separator is none of the
		// listed characters, and the second only when quoting is on.
		pack();
		
		// Set appropriate initial states
		txtOtherSeparator.setVisible(!SEPARATOR_LOOKUP.containsValue(csvExporter.getSeparator()));
		txtQuote.setVisible(csvExporter.quoteAllText());
		
		// Show dialog
		setVisible(true);
	}
	
	/**
	 * Takes the same steps as the frame constructor, with a dialog as the owner and as the parent
	 * of the file chooser.
	 */
	ExportDataDialog(Dialog parentDialog, CsvExporter csvExporter, String reportTitle, String exportFolder) {
		super(parentDialog, TR.get(reportTitle), true);
		this.reportTitle = reportTitle.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();
		this.parentFrame = parentDialog;
		this.exporter = csvExporter;
		if (".".equals(exportFolder.trim())) {
			this.folder = System.getProperty("user.home");
		}
		else {
			this.folder = exportFolder;
		}
		this.folderLength = folder.length();
		
		// Setup Dialog
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initComponents();
		pack();
		
		// Set appropriate initial states
		txtOtherSeparator.setVisible(!SEPARATOR_LOOKUP.containsValue(csvExporter.getSeparator()));
		txtQuote.setVisible(csvExporter.quoteAllText());
		
		// Show dialog
		setVisible(true);
	}
	
	/**
	 * Gets the status for the dialog
	 * 
	 * @return EXPORT_OPTION if user selected Export, otherwise, CANCEL_OPTION
	 */
	public final int getValue() {
		return value;
	}
	
	/**
	 * Gets the full path filename for the export file selected by the user
	 * 
	 * @return the export filename and path selected by the user
	 */
	public final File getFile() {
		if (file != null) {
			return file;
		}
		
		// The default name is the folder, a path separator unless the folder already ends with
		// one, the cleaned title, "_", today's date as yyyyMMdd and the current delimiter's
		// extension. For example, folder "/home/u", title "daily_report_" and a comma give
		// "/home/u/daily_report__<yyyyMMdd>.csv". The result is not stored in file.
		var formatDate = new SimpleDateFormat("yyyyMMdd");
		var date = formatDate.format(new Date());
		final String fileStr = new StringBuilder(this.folder)
				.append(this.folder.endsWith(File.separator) ? "" : File.separator)
				.append(reportTitle).append("_").append(date)
				.append(getFileExtension(exporter.getSeparator()))
				.toString();
		return new File(fileStr);
	}
	
	/**
	 * Re-applies the extension of the exporter's current separator to the path.
	 */
	private void updateFileName() {
		updateFileName(getFileExtension(exporter.getSeparator()));
	}
	
	/**
	 * Rewrites the path field so that its file name ends in the given extension, and stores the
	 * result in file only when the extension had to change.
	 */
	private void updateFileName(String extension) {
		// Remove FocusLoss Listeners
		// so there is no state change
		// when the filename is updated
		var listeners = txtFileExport.getFocusListeners();
		int length = listeners.length;
		for (FocusListener listener : listeners) {
			txtFileExport.removeFocusListener(listener);
		}
		
		// Set file name
		final var file = getFile();
		final var absolutePath = file.getAbsolutePath();
		final var currentExtension = getExtension(file.getName()).orElse("");
        // Only the name's last dot counts, so "/x/report.csv" with ".tab" becomes "/x/report.tab",
        // and "/x/report" also becomes "/x/report.tab". A matching extension leaves file untouched
        // and only refreshes the text.
        if (currentExtension.isEmpty() || !currentExtension.equals(extension)) {
        	final String updatedAbsolutePath = (currentExtension.isEmpty())
        			? new StringBuilder(absolutePath).append(extension).toString()
        					: absolutePath.substring(0, absolutePath.length() - currentExtension.length()) + extension;
			this.file = new File(updatedAbsolutePath);
        	txtFileExport.setText(updatedAbsolutePath);
        }
        else {
        	txtFileExport.setText(file.getAbsolutePath());
        }
		
		// Reinstall FocusLoss Listeners
		for (int i = 0; i < length; ++i) {
			txtFileExport.addFocusListener(listeners[i]);
		}
	}
	
	/**
	 * Returns the part of the name from its last dot on, e.g. "a.tar.gz" gives ".gz". Names
	 * without a dot give empty. Callers pass getName(), so dots in folder names are ignored.
	 */
	private static Optional<String> getExtension(String fileName) {
        return Optional.ofNullable(fileName)
          .filter(f -> f.contains("."))
          .map(f -> f.substring(fileName.lastIndexOf('.')));
    }
	
	final boolean shouldOpenFile() {
		// Assume true if the checkbox has not been created
		if (chkbOpenFile == null) {
			return true;
		}
		return chkbOpenFile.isSelected();
	}
	
	private void initComponents() {
		// file export components
		final JLabel lblFileExport = new JLabel(TR.get("Export to:"));
		// The field opens with the default path from getFile.
		txtFileExport = new JTextField(getFile().getAbsolutePath(), Math.min(100, folderLength));
		txtFileExport.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus loss, such as another window taking focus, is ignored, so the
				// path is checked only when focus really leaves the field.
				if (e.isTemporary()) {
					return;
				}
				
				final String saveFileStr = txtFileExport.getText().trim();
				// Blank text and the bare folder are ignored. For an existing file only an
				// explicit No restores the previous path; any other answer keeps the typed one.
				if (!saveFileStr.isEmpty() && !folder.equals(saveFileStr)) {
					final File saveFile = new File(saveFileStr);
					if (saveFile.exists()) {
						var option = JOptionPane.showConfirmDialog(ExportDataDialog.this,
								"Overwrite existing file?", "File Already Exists", JOptionPane.YES_NO_OPTION);
						if (option == JOptionPane.NO_OPTION) {
							txtFileExport.setText(getFile().getAbsolutePath());
							return;
						}
					}
					// The typed path is stored first, then updateFileName forces the current
					// delimiter's extension onto it, e.g. "/x/out" with a comma becomes
					// "/x/out.csv".
					file = saveFile;
					updateFileName();
				}
			}
			
		});
		final JFileChooser fcFileExport = new JFileChooser();
		fcFileExport.setApproveButtonText("Select");
		fcFileExport.setApproveButtonToolTipText("Select file to save to");
		fcFileExport.setSelectedFile(getFile());
		final JButton btnFileExport = new JButton("Browse...");
		// The chooser reopens on the last chosen file, or else on the default name set above. The
		// same overwrite question follows, and an approved file gets the extension re-applied just
		// like a typed path.
		btnFileExport.addActionListener(e -> {
			if (file != null) {
				fcFileExport.setSelectedFile(file);
			}
			final int retVal = fcFileExport.showSaveDialog(parentFrame);
			if (retVal == JFileChooser.APPROVE_OPTION) {
				final File saveFile = fcFileExport.getSelectedFile();
				if (saveFile.exists()) {
					var option = JOptionPane.showConfirmDialog(ExportDataDialog.this,
							"Overwrite existing file?", "File Already Exists", JOptionPane.YES_NO_OPTION);
					if (option == JOptionPane.NO_OPTION) {
						return;
					}
				}
				this.file = saveFile;
				updateFileName();
			}
		});
		chkbOpenFile = new JCheckBox("Open File");
		chkbOpenFile.setSelected(true); // set to true as a convenience
		final JPanel pnlFileExport = new JPanel();
		pnlFileExport.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlFileExport.setPreferredSize(new Dimension(400, 80));
		pnlFileExport.add(lblFileExport);
		pnlFileExport.add(txtFileExport);
		pnlFileExport.add(btnFileExport);
		pnlFileExport.add(chkbOpenFile);
		
		// delimiter components
		final JLabel lblSeparator = new JLabel("Delimiter: ");
		// Seeded with the exporter's current separator; it is shown only for the Other choice.
		txtOtherSeparator = new JTextField(Character.toString(exporter.getSeparator()), 2);
		txtOtherSeparator.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Only the first non-blank character is used, e.g. "|x" sets '|'. A blank field
				// leaves the exporter unchanged.
				final String val = txtOtherSeparator.getText().trim();
				if ("".equals(val)) {
					return;
				}
				
				char separator = val.charAt(0);
				exporter.setSeparator(separator);
				txtOtherSeparator.setText(Character.toString(separator));
				updateFileName(getFileExtension(separator));
				
				// Update select option
				if (cbSeparator != null) {
					// A listed character moves the combo to its name and hides the field; any
					// other character selects Other and keeps the field shown.
					if (SEPARATOR_LOOKUP.containsValue(separator)) {
						SEPARATOR_LOOKUP.forEach((key, sep) -> {
							if (sep != null && sep.equals(separator)) {
								cbSeparator.setSelectedItem(key);
								txtOtherSeparator.setVisible(false);
							}
						});
					}
					else {
						cbSeparator.setSelectedItem(SEPARATOR_OTHER_OPTION);
						txtOtherSeparator.setText(Character.toString(exporter.getSeparator()));
						txtOtherSeparator.setVisible(true);
					}
				}
			}
			
		});
		cbSeparator = new JComboBox<>(SEPARATOR_OPTIONS);
		// Comma is selected first as a fallback, then replaced by the name whose character equals
		// the exporter's separator, or by Other. The action listener is added only after this, so
		// the setup does not run it.
		cbSeparator.setSelectedIndex(SEPARATOR_COMMA_OPTION_INDEX);
		final char currentSeparator = exporter.getSeparator();
		if (SEPARATOR_LOOKUP.containsValue(currentSeparator)) {
			SEPARATOR_LOOKUP.forEach((key, sep) -> {
				if (sep != null && sep.equals(currentSeparator)) {
					cbSeparator.setSelectedItem(key);
				}
			});
		}
		else {
			cbSeparator.setSelectedItem(SEPARATOR_OTHER_OPTION);
		}
		cbSeparator.addActionListener(e -> {
			final Object source = e.getSource();
			if (source instanceof JComboBox<?>) {
				@SuppressWarnings("unchecked")
				final JComboBox<String> cb = (JComboBox<String>) source;
				final String option = (String)cb.getSelectedItem();
				// A listed name sets the separator, hides the field and swaps the extension.
				// Choosing Other only shows the field with the current separator; the exporter
				// changes once that field loses focus.
				if (option != null && (SEPARATOR_LOOKUP.containsKey(option)
						&& !option.equals(SEPARATOR_OTHER_OPTION))) {		
					final Character separator = SEPARATOR_LOOKUP.get(option);
					if (separator != null) {
						exporter.setSeparator(separator);
						txtOtherSeparator.setText(Character.toString(separator));
						txtOtherSeparator.setVisible(false);
						updateFileName(getFileExtension(separator));
					}
				}
				else {
					txtOtherSeparator.setText(Character.toString(exporter.getSeparator()));
					txtOtherSeparator.setVisible(true);
				}
			}
		});
		final JPanel delimPanel = new JPanel();
		delimPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		delimPanel.add(lblSeparator);
		delimPanel.add(cbSeparator);
		delimPanel.add(txtOtherSeparator);
		
		// quote
		txtQuote = new JTextField(Character.toString(exporter.getEscapeQuote()), 2);
		txtQuote.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// A non-blank entry makes its first character the quote and ticks the box.
				// Clearing the field while the box is ticked turns quoting off, resets the quote
				// to a space and hides the field.
				final String val = txtQuote.getText().trim();
				if (!"".equals(val)) {
					final char quote = val.charAt(0);
					exporter.setEscapeQuote(quote);
					txtQuote.setText(Character.toString(quote));
					if	(chkbUseQuote != null && !chkbUseQuote.isSelected()) {
						chkbUseQuote.setSelected(true);
					}
				}
				else {
					if (chkbUseQuote != null && chkbUseQuote.isSelected()) {
						exporter.quoteAllText(false);
						exporter.setEscapeQuote(' ');
						chkbUseQuote.setSelected(false);
						txtQuote.setText(Character.toString(' '));
						txtQuote.setVisible(false);
					}
				}
			}
			
		});
		chkbUseQuote = new JCheckBox("Quote");
		chkbUseQuote.setSelected(exporter.quoteAllText());
		// Ticking turns on quoting of all text with '"' as the quote; unticking turns quoting off
		// and stores a space.
		chkbUseQuote.addActionListener(e -> {
			final Object source = e.getSource();
			if (source instanceof JCheckBox) {
				final JCheckBox cb = (JCheckBox) source;
				if (cb.isSelected()) {
					exporter.quoteAllText(true);
					exporter.setEscapeQuote('"');
					txtQuote.setText(Character.toString(exporter.getEscapeQuote()));
					txtQuote.setVisible(true);
				}
				else {
					exporter.quoteAllText(false);
					exporter.setEscapeQuote(' ');
					txtQuote.setText(Character.toString(' '));
					txtQuote.setVisible(false);
				}
			}
		});
		final JPanel quotePanel = new JPanel();
		quotePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		quotePanel.add(chkbUseQuote);
		quotePanel.add(txtQuote);
		// The two buttons share a ButtonGroup, so at most one is selected. Each listener runs only
		// for the button that was clicked and passes its state to the matching exporter setter.
		final JRadioButton rbUseWindowsEOL = new JRadioButton("Windows End-of-line (CR-LF)");
		rbUseWindowsEOL.setSelected(exporter.useWindowsLineEnding());
		rbUseWindowsEOL.addActionListener(e -> {
			final Object source = e.getSource();
			if (source instanceof JRadioButton) {
				final boolean selected = ((JRadioButton) source).isSelected();
				exporter.useWindowsLineEnding(selected);
			}
		});
		final JRadioButton rbUseUnixEOL = new JRadioButton("Unix End-of-line (LF)");
		rbUseUnixEOL.setSelected(exporter.useUnixLineEnding());
		rbUseUnixEOL.addActionListener(e -> {
			final Object source = e.getSource();
			if (source instanceof JRadioButton) {
				final boolean selected = ((JRadioButton) source).isSelected();
				exporter.useUnixLineEnding(selected);
			} 
		});
		final ButtonGroup bgEOL = new ButtonGroup();
		bgEOL.add(rbUseWindowsEOL);
		bgEOL.add(rbUseUnixEOL);
		final JPanel eolPanel = new JPanel();
		eolPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		eolPanel.add(rbUseWindowsEOL);
		eolPanel.add(rbUseUnixEOL);
		
		final JPanel pnlExportOptions = new JPanel();
		pnlExportOptions.setLayout(new BoxLayout(pnlExportOptions, BoxLayout.Y_AXIS));
		pnlExportOptions.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		delimPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlExportOptions.add(delimPanel);
		quotePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlExportOptions.add(quotePanel);
		eolPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlExportOptions.add(eolPanel);
		
		final JPanel pnlOkCancel = new JPanel();
		pnlOkCancel.setLayout(new BoxLayout(pnlOkCancel, BoxLayout.LINE_AXIS));
		pnlOkCancel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		btnOK = new JButton("Export");
		btnOK.addActionListener(this);
		// The glue pushes Export and Cancel to the right edge, with a 10-pixel gap between them.
		pnlOkCancel.add(Box.createHorizontalGlue());
		pnlOkCancel.add(btnOK);
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);
		pnlOkCancel.add(Box.createRigidArea(new Dimension(10, 0)));
		pnlOkCancel.add(btnCancel);
		
		final Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pnlFileExport.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		pnlFileExport.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(pnlFileExport);
		pnlExportOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(pnlExportOptions);
		pnlOkCancel.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(Box.createRigidArea(new Dimension(0, 10)));
		pane.add(pnlOkCancel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Object source = e.getSource();
		if (source instanceof JButton) {
			if (source == btnOK) {
				value = EXPORT_OPTION;
				dispose();
			}
			if (source == btnCancel) {
				value = CANCEL_OPTION;
				dispose();
			}
		}
	}
	
	/**
	 * Characters not in the table fall back to ".txt", e.g. '|' gives ".txt" while ',' gives
	 * ".csv".
	 */
	private static String getFileExtension(Character separator) {
		return SEPARATOR_EXT_LOOKUP.getOrDefault(separator, ".txt");
	}

}
