/*
 * Shows a stored pixel-failure history in a modal dialog that steps through one report at a time.
 * The constructor splits the raw byte array into ReportRecord entries. createGui then builds the
 * pixel panel, the status labels and a scrollbar over the record indexes. Moving the scrollbar
 * makes adjustmentValueChanged redraw the panel and labels from the chosen record, and the save
 * button writes the unparsed bytes to a file the user picks. show must be called to display the
 * dialog, and it blocks until the dialog is disposed.
 */
package com.seltanex.cc3000;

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
	
	JDialog dialog;
	
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	
	JButton okButton;
	JButton cancelButton;
	
	CmsUnitManagementPane cmsPane;
	
	BufferJPanel panel;
	
	JScrollBar scrollbar;
	
	JLabel timeLabel;
	JLabel tempLabel;
	JLabel clockLabel;
	JLabel messageLabel;
	
	String helpText = TR.get("");

	ReportRecord[] records;

	JFrame parentFrame;

	byte[] data;

	public PixelFailureVisualizer(JFrame parent, int width, int height, int moduleWidth, int moduleHeight, final byte[] data)
	{
		this.data = data;
		this.parentFrame = parent;
		
		// break into records
		ArrayList<ReportRecord> l = new ArrayList<ReportRecord>();
		// Records are packed back to back, and each one's length comes from its own count field,
		// so parsing steps from record to record until pos reaches the end of the array.
		int pos = 0;
		while (pos < data.length) {

			int count = Utilities.parseShort(data, pos+12, true);
			
			// 14-byte header, two bytes per failed pixel, one trailing byte
			final int record_len = 14 + (2*count) + 1;
			
			l.add(new ReportRecord(data, pos, record_len));
			pos += record_len;
		}

		records = l.toArray(new ReportRecord[0]);
		
		createGui(parent, width, height, moduleWidth, moduleHeight);
	}
	
	
	
	private void createGui(JFrame parent, int width, int height, int moduleWidth, int moduleHeight)
	{
		// The dialog opens on the first record, which matches the scrollbar's starting value of 0.
		ReportRecord record = records[0];

		dialog = new JDialog(parent, TR.get("Pixel Failure History"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container p;
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		panel = new BufferJPanel(width, height, 5, 1, 1);
		panel.setModuleDimensions(moduleWidth, moduleHeight);
		panel.setFailedPixels(record.reports);
		panel.setAlwaysDrawModuleGrid(true);
		
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(panel);
		p.add(Box.createHorizontalGlue());
		
		messageLabel = new JLabel("");
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(messageLabel);
		p.add(Box.createHorizontalGlue());
		
		// ambient light status message
		clockLabel = new JLabel(record.photocell + "z / [" + record.displayIntensity + "=>" + (record.displayIntensity >> 4) +"]");
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(clockLabel);
		p.add(Box.createHorizontalGlue());
		
		tempLabel = new JLabel(record.tempF + "F");
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(tempLabel);
		p.add(Box.createHorizontalGlue());
		
		timeLabel = new JLabel(""+new Date(record.time));
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(timeLabel);
		p.add(Box.createHorizontalGlue());
		
		contentPane.add(Box.createVerticalStrut(16));
		// With an extent of 1 and a maximum of records.length, the scrollbar value runs from 0 to
		// records.length - 1, so each position indexes one record; with 5 records the highest
		// value is 4.
		scrollbar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, records.length);
		contentPane.add(scrollbar);

		scrollbar.addAdjustmentListener(this);
		
		contentPane.add(Box.createVerticalStrut(32));
		contentPane.add(Box.createVerticalGlue());

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);

		p.add(saveButton = new JButton(TR.get("Save Data to File...")));
		saveButton.addActionListener(this);
		p.add(Box.createHorizontalGlue());

		p.add(okButton = new JButton(TR.get("Done")));
		okButton.addActionListener(this);
		
		dialog.setSize(740,400);
	}
	
	private JButton saveButton;


	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == okButton) {
			canceled = false;
			dialog.dispose();
		} else if(source == saveButton) {
			JFileChooser chooser = new JFileChooser();
			chooser.setSelectedFile(new File("pixel_failure_history.dat"));

			int ret = chooser.showSaveDialog(this.parentFrame);
			
			if(ret == JFileChooser.APPROVE_OPTION) {
				File dest = chooser.getSelectedFile();
				try {
					// Writes the bytes exactly as the constructor received them, so a saved file
					// keeps the packed record layout parsed above.
					FileUtils.writeFile(dest, this.data);
				} catch(IOException ex) {
					// A failed write is logged and reported to the user, and the dialog stays
					// open.
					Log.warn(LOG_ID, ex);
					ex.printStackTrace();
					ControlCenter.alert("Could not save file: " + ex.getMessage());
				}
			}
		}
	}
	


	/**
	 * Runs on every scrollbar change and uses the value directly as the record index, relying on
	 * the scrollbar's range to keep it in bounds.
	 */
	public void adjustmentValueChanged(AdjustmentEvent ev) {
		int index = ev.getValue();
		
		ReportRecord r = records[index];
		
		panel.setFailedPixels(r.reports);
		timeLabel.setText("" + new Date(r.time));
		tempLabel.setText(Integer.toString(r.tempF) + "F");
		clockLabel.setText(r.photocell + "z / [" + r.displayIntensity + "=>" + (r.displayIntensity >> 4) +"]");
	}
	


	/**
	 * The dialog is modal, so setVisible blocks until Done or the window close disposes it; the
	 * method returns null on both paths.
	 */
	public Object show(CmsUnitManagementPane pane) {
		cmsPane = pane;
		Object object = null;
		dialog.setVisible(true);

		if (canceled)
			return null;
		return object;
	}

	public void windowClosed(WindowEvent ev) { }
	public void windowActivated(WindowEvent ev) {	}
	public void windowClosing(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) {	}
	public void windowDeiconified(WindowEvent ev) {	}
	public void windowIconified(WindowEvent ev) { }
	public void windowOpened(WindowEvent ev) {	}

	
	/**
	 * Parsed form of one packed record: an 8-byte time at offset 0, a temperature byte at 8, a
	 * two-byte photocell reading at 9, an intensity byte at 11 and a two-byte failure count at 12,
	 * followed by two bytes per failed pixel.
	 */
	private static final class ReportRecord {
		long time;
		int tempF;
		int photocell;
		int displayIntensity;
		
		PixelFailureReportPacket.Report[] reports;
		
		public ReportRecord(byte[] line, int offset, int len)
		{
			try {
				// The value is later passed to new Date, which reads it as milliseconds since the
				// epoch.
				time = Utilities.parseLong(line, offset, true);
				// The byte is signed, so the stored value is an offset from 50: a byte of 20 reads
				// as 70F and a byte of -10 reads as 40F.
				tempF = line[offset+8] + 50;
				photocell = Utilities.parseShort(line, offset+9, true);
				// Masking with 0xFF keeps intensities above 127 positive, giving a range of 0 to
				// 255.
				displayIntensity = line[offset+11] & 0xFF;
				
				int count = Utilities.parseShort(line, offset+12, true);
				
				reports = new PixelFailureReportPacket.Report[count];
				
				for (int i = 0; i < count; ++i) {
					// Each failed pixel takes two consecutive bytes, and each byte is read as an
					// unsigned value from 0 to 255.
					reports[i] = new PixelFailureReportPacket.Report(line[offset+14+(2*i) + 0] & 0xFF, line[offset+14+(2*i)+1] & 0xFF, 4);
				}
				
			} catch (Exception ex) {
				// A parse error is logged and swallowed; fields parsed before it keep their
				// values, the rest stay at their defaults, and reports may be null.
				Log.error(LOG_ID, ex);
			}
		}
	}

}
