/*
 * Decodes a byte buffer of pixel failure history records and lets the user step through them in a
 * modal dialog. The constructor splits the buffer into ReportRecord entries, and if none decode it
 * shows an alert and skips building the GUI. createGui draws the first record's failed pixels on a
 * module grid with labels for photocell, intensity, temperature and time. A scrollbar's position
 * selects the record shown through adjustmentValueChanged. The raw buffer is kept unchanged so the
 * Save button can write it to a file the user chooses.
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
import java.awt.image.BufferedImage;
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

public class PixelFailureVisualizer implements ActionListener,
                                              WindowListener,
                                              AdjustmentListener 
{
    public static final String LOG_ID = "GUI";

    String username;
    String password;
    
    boolean canceled;
    boolean isEmpty;
    
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton, cancelButton;

    CmsUnitManagementPane cmsPane;

    BufferJPanel panel;

    JScrollBar scrollbar;

    JLabel timeLabel;
    JLabel tempLabel;
    JLabel clockLabel;
    JLabel messageLabel;
    
    String helpText = TR.get("");

    /**
     * Decoded in buffer order, so an index here matches the scrollbar value.
     */
    ReportRecord[] records;

    JFrame parentFrame;

    /**
     * The buffer as received; saving writes this, not anything rebuilt from records.
     */
    byte[] data;

    private JButton saveButton;

    public PixelFailureVisualizer(JFrame parent, int width, int height, int moduleWidth, int moduleHeight, byte[] data) {
	this.data = data;
	this.parentFrame = parent;
	ArrayList<ReportRecord> l = new ArrayList<ReportRecord>();
	int pos = 0;
	// Each record is a 14-byte header, 2 bytes per failed pixel and one further byte, so a count
	// of 3 gives 14 + 6 + 1 = 21 bytes and the next record starts 21 bytes on.
	while(pos < data.length) {
	    // Stops at a trailing fragment too short to hold a header.
	    if(pos + 14 > data.length)
		break;
	    int count = Utilities.parseShort(data, pos + 12, true);
	    // A negative count or pixel data running past the buffer end ends parsing and keeps the
	    // records already decoded; the extra trailing byte is not part of this check.
	    if(count < 0 || pos + 14 + 2 * count > data.length)
		break;
	    int record_len = 14 + 2 * count + 1;
	    l.add(new ReportRecord(data, pos, record_len));
	    pos += record_len;
	}
	records = l.toArray(new ReportRecord[0]);

	// When nothing decodes, dialog stays null, so callers must check isEmpty before calling show.
	isEmpty = records.length <= 0;
	if(isEmpty) {
	    CommandCenter.alert("Empty PFD Report Received");
	    return;
	}
	createGui(parent, width, height, moduleWidth, moduleHeight);
    } // end of constructor.
    
    private void createGui(JFrame parent, int width, int height, int moduleWidth, int moduleHeight) {
	ReportRecord record = records[0];
	
	dialog = new JDialog (parent, TR.get("Pixel Failure History"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);
	
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
	
	panel = new BufferJPanel(width, height, BufferedImage.TYPE_3BYTE_BGR, 1, 1);
	panel.setModuleDimensions(moduleWidth, moduleHeight);

	panel.setFailedPixels(record.reports);
	panel.setAlwaysDrawModuleGrid(true);

	Container p = Box.createHorizontalBox();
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

	// Shows the raw intensity byte and that value shifted right by 4, so 200 appears as 200=>12.
	clockLabel = new JLabel(record.photocell + "z / [" + record.displayIntensity + "=>" + (record.displayIntensity >> 4) + "]");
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

	timeLabel = new JLabel(new Date(record.time).toString());
	p = Box.createHorizontalBox();
	contentPane.add(p);
	p.add(Box.createHorizontalGlue());
	p.add(timeLabel);
	p.add(Box.createHorizontalGlue());

	contentPane.add(Box.createVerticalStrut(16));

	// Value 0, extent 1 and range 0 to records.length make the reachable values 0 to length-1,
	// each a valid index into records; with 5 records the positions are 0-4.
	scrollbar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, records.length);
	
	contentPane.add(scrollbar);
	scrollbar.addAdjustmentListener(this);

	contentPane.add(Box.createVerticalStrut(32));
	contentPane.add(Box.createVerticalGlue());
	
	p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	contentPane.add(p);

	AbstractButton button = saveButton = new JButton(TR.get("Save Data to File..."));
	button.addActionListener(this);
	p.add(button);
	p.add(Box.createHorizontalGlue());
	
	button = okButton = new JButton(TR.get("Done"));
	button.addActionListener(this);
	p.add(button);
	
	dialog.setSize(740, 400);
    }

    public void actionPerformed(ActionEvent ev) {
	Object source = (Object) ev.getSource();

	if(source == okButton) {
	    canceled = false;
	    dialog.dispose();
	    return;
	}
	if(source == saveButton) {
	    JFileChooser chooser = new JFileChooser();
	    // Only suggests a file name; the user may pick another path.
	    chooser.setSelectedFile(new File("pixel_failure_history.dat"));
	    int ret = chooser.showSaveDialog(parentFrame);
	    if(ret == JFileChooser.APPROVE_OPTION) {
		File dest = chooser.getSelectedFile();
		try {
		    // Writes the whole buffer, including any trailing bytes that did not parse into
		    // records.
		    FileUtils.writeFile(dest, data);
		} catch (IOException ex) {
		    // A write failure is logged and reported to the user.
		    Log.warn(LOG_ID, ex);
		    ex.printStackTrace();
		    CommandCenter.alert(TR.get("Unable to save data to file") + ": " + dest.getPath());
		}
	    }
	}
    }

    public void adjustmentValueChanged(AdjustmentEvent ev) {
	int index = ev.getValue();
	// The scrollbar's range keeps index within records.
	ReportRecord r = records[index];
	panel.setFailedPixels(r.reports);
	timeLabel.setText(new Date(r.time).toString());
	tempLabel.setText(Integer.toString(r.tempF) + "F");
	
	// Same format as in createGui, so the label reads the same way while scrolling.
	clockLabel.setText(r.photocell + "z / [" + r.displayIntensity + "=>" + (r.displayIntensity >> 4) + "]");
    }

    public Object show(CmsUnitManagementPane pane) {
	cmsPane = pane;
	Object object = null;
	// Blocks until the modal dialog is disposed by Done or the close button.
	dialog.setVisible(true);

	if(canceled)
	    return null;
	return object;
    }

    public void windowClosed(WindowEvent ev) { }
    public void windowActivated(WindowEvent ev) { }
    public void windowClosing(WindowEvent ev) {
	
    }

    public void windowDeactivated(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowIconified(WindowEvent ev) { }
    public void windowOpened(WindowEvent ev) { }

    /**
     * Decodes one record at offset as follows. An 8-byte time is passed to Date as milliseconds,
     * followed by a signed temperature byte and a 2-byte photocell value. Then come an unsigned
     * intensity byte, a 2-byte pixel count and one unsigned byte pair per failed pixel.
     */
    private final static class ReportRecord {
	long time;
	int tempF;  // Note: the stored byte is the temperature in deg F minus 50.
	int photocell;
	int displayIntensity;
	PixelFailureReportPacket.Report[] reports;
	public ReportRecord(byte[] line, int offset, int len) {
	    try {
		time = Utilities.parseLong(line, offset, true);
		// The byte is signed, so tempF ranges from -78 to 177; a stored 20 gives 70F.
		tempF = ((int)line[offset + 8]) + 50;
		photocell = Utilities.parseShort(line, offset + 9, true);
		// Masked to read the byte unsigned, giving 0-255 instead of a negative number for values
		// above 127.
		displayIntensity = ((int)line[offset + 11]) & 0x00FF;
		int count = Utilities.parseShort(line, offset + 12, true);
		reports = new PixelFailureReportPacket.Report[count];
		for(int i = 0; i < count; i++) {
		    // Each pair of unsigned bytes becomes one Report.
		    reports[i] = new PixelFailureReportPacket.Report(((int)line[offset + 14 + i * 2]) & 0x00FF,
					    ((int)line[offset + 14 + i * 2 + 1]) & 0x00FF,
					    4);
		}
	    } catch (Exception ex) {
		// A decoding error is logged and leaves the fields set so far, so reports may stay null.
		Log.error(LOG_ID, ex);
	    }
	}
    }
}
