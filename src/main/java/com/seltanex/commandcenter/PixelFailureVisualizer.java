/*
 * Decodes a byte stream of pixel failure records and shows them one at a time in a modal dialog.
 * The constructor splits the data into ReportRecord entries, each sized by its own pixel count. If
 * there are none, it raises an alert and builds no dialog. Otherwise the first record is drawn,
 * and moving the scrollbar redraws the pixel panel and the three status labels for the chosen
 * record. The save button writes the raw bytes to a file the user picks.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

public class PixelFailureVisualizer implements ActionListener, WindowListener, AdjustmentListener {
	
	public static final String LOG_ID = "GUI";
	
	String username;

	String password;

	boolean canceled;
	
	boolean isEmpty;

	JDialog dialog;

	JTextField usernameInput;

	JPasswordField passwordInput, repeatInput;

	JButton okButton, cancelButton;
	
	CmsUnitManagementPane cmsPane;
	
	BufferJPanel panel;
	
	JScrollBar scrollbar;
	
	JLabel timeLabel, tempLabel, clockLabel, messageLabel;

	String helpText = TR
	.get("");

	ReportRecord [] records;
	
	JFrame parentFrame;
	
	/**
	 * Raw report bytes are kept whole so the save button writes exactly what was received, not a
	 * form rebuilt from the parsed records.
	 */
	byte [] data;
	
	public PixelFailureVisualizer(JFrame parent, int width, int height, int moduleWidth, int moduleHeight, byte [] data) {
		this.data = data;
		parentFrame =  parent;
		ArrayList<ReportRecord> recordList = new ArrayList<ReportRecord>();
		int len;
		// Each record's length comes from its own pixel count at offset 12, so the loop moves one
		// record at a time; with a count of 3 the step is 8+1+2+1+2+6+1 = 21 bytes.
		for (int pos = 0; pos < data.length; pos += len) {
			int count = Utilities.parseShort(data, pos + 12, true);
			// time, temperature, photocell, intensity, pixel count, two bytes per pixel, trailing byte
			len = 8 + 1 + 2 + 1 + 2 + 2 * count + 1;
			recordList.add(new ReportRecord(data, pos, len));
		}
		
		records = recordList.toArray(new ReportRecord[0]);

		isEmpty = records.length <= 0;
		
		// With no records, createGui never runs, so dialog, panel and the labels stay null and
		// show must not be called on such an instance.
		if (isEmpty) {
			CommandCenter.alert("Empty PFD Report Received");
			return;
		}
		
		createGui(parent, width, height, moduleWidth, moduleHeight);
	}

	private void createGui(JFrame parent, int width, int height, int moduleWidth, int moduleHeight) {
		
		// The first record fills the panel and labels at the start, matching the scrollbar's
		// starting value of 0.
		ReportRecord record = records[0];
		
		dialog = new JDialog(parent,
				TR.get("Pixel Failure History"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new javax.swing.BoxLayout(contentPane,
				javax.swing.BoxLayout.PAGE_AXIS));

		panel = new BufferJPanel(width, height, 5, 1, 1);
		panel.setModuleDimensions(moduleWidth, moduleHeight);
		panel.setFailedPixels(record.reports);
		panel.setAlwaysDrawModuleGrid(true);
		
		Container row;
		
		contentPane.add(row = Box.createHorizontalBox());
		row.add(Box.createHorizontalGlue());
		row.add(panel);
		row.add(Box.createHorizontalGlue());
		
		messageLabel = new JLabel("");
		contentPane.add(row = Box.createHorizontalBox());
		row.add(Box.createHorizontalGlue());
		row.add(messageLabel);
		row.add(Box.createHorizontalGlue());
		
		// Intensity is shown raw and also shifted right by four, so 200 displays as 200=>12.
		clockLabel = new JLabel(record.photocell + "z / ["+ record.displayIntensity + "=>"+ (record.displayIntensity >> 4) + "]");
		contentPane.add(row = Box.createHorizontalBox());
		row.add(Box.createHorizontalGlue());
		row.add(clockLabel);
		row.add(Box.createHorizontalGlue());
		
		tempLabel = new JLabel(record.tempF + "F");
		contentPane.add(row = Box.createHorizontalBox());
		row.add(Box.createHorizontalGlue());
		row.add(tempLabel);
		row.add(Box.createHorizontalGlue());
		
		timeLabel = new JLabel(new Date(record.time).toString());
		contentPane.add(row = Box.createHorizontalBox());
		row.add(Box.createHorizontalGlue());
		row.add(timeLabel);
		row.add(Box.createHorizontalGlue());
		
		contentPane.add(Box.createVerticalStrut(16));
		// With an extent of 1 and a maximum of records.length, the scrollbar's value runs from 0
		// to records.length - 1, so adjustmentValueChanged can index records directly.
		contentPane.add(scrollbar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, records.length));
		
		scrollbar.addAdjustmentListener(this);
		
		contentPane.add(Box.createVerticalStrut(32));

		contentPane.add(Box.createVerticalGlue());

		contentPane.add(row = new JPanel());
		row.setLayout(new javax.swing.BoxLayout(row,
				javax.swing.BoxLayout.LINE_AXIS));
		AbstractButton button;
		row.add(button = saveButton = new JButton(TR.get("Save Data to File...")));
		button.addActionListener(this);
		row.add(Box.createHorizontalGlue());
		row.add(button = okButton = new JButton(TR.get("Done")));
		button.addActionListener(this);

		dialog.setSize(740, 400);
	}
	
	private JButton saveButton;

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if (source == okButton) {
			canceled = false;
			dialog.dispose();
			return;
		}
		
		if (source == saveButton) {
			JFileChooser chooser = new JFileChooser();
			chooser.setSelectedFile(new File("pixel_failure_history.dat"));
			int ret = chooser.showSaveDialog(parentFrame);
			if (ret == JFileChooser.APPROVE_OPTION) {
				File dest = chooser.getSelectedFile();
				try {
					// The input array is written unchanged; a failed write is logged and reported
					// to the user, and the dialog stays open.
					FileUtils.writeFile(dest, data);
				} catch (IOException ex) {
					Log.warn(LOG_ID, ex);
					ex.printStackTrace();
					CommandCenter.alert("Could not save file: " + ex.getMessage());
				}
			}
		}
	}
	
	
	@Override
	public void adjustmentValueChanged(AdjustmentEvent ev) {
		// The scrollbar's range keeps this index within records.
		int index = ev.getValue();
		ReportRecord record = records[index];
		panel.setFailedPixels(record.reports);
		timeLabel.setText(new Date(record.time).toString());
		tempLabel.setText(Integer.toString(record.tempF) + "F");
		clockLabel.setText(record.photocell + "z / ["+ record.displayIntensity + "=>"+ (record.displayIntensity >> 4) + "]");
	}

	/**
	 * The dialog is modal, so setVisible blocks until Done or the window close disposes it; the
	 * returned value is null on both paths.
	 */
	public Object show(CmsUnitManagementPane pane) {
		
		cmsPane = pane;
		
		Object object = null;
		
		dialog.setVisible(true);

		if (canceled)
			return null;

		return object;
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
		
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}
	
	/**
	 * One decoded entry read from a fixed layout at offset: an 8-byte time, a temperature byte, a
	 * 2-byte photocell value, an intensity byte, a 2-byte pixel count, then one byte pair per
	 * pixel.
	 */
	private static final class ReportRecord {
		
		long time;
		int tempF;
		int photocell;
		int displayIntensity;
		PixelFailureReportPacket.Report[] reports;
		
		public ReportRecord(byte [] line, int offset, int len) {
			try {
				time = Utilities.parseLong(line, offset, true);
				// temperature is stored offset by -50
				tempF = line[offset + 8];
				tempF += 50;
				photocell = Utilities.parseShort(line, offset + 9, true);
				// Masked so the intensity reads as unsigned, 0 to 255.
				displayIntensity = line[offset + 11] & 0xff;
				int count = Utilities.parseShort(line, offset + 12, true);
				reports = new PixelFailureReportPacket.Report[count];
				for (int i=0; i < count; ++i) {
					// Pixel i sits at offset 14 + 2i; both bytes are masked to unsigned and passed
					// to Report with a constant 4.
					reports[i] = new PixelFailureReportPacket.Report(line[offset + 14 + 2 * i] & 0xff, line[offset + 14 + 2 * i + 1] & 0xff, 4);
				}
				
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

}
