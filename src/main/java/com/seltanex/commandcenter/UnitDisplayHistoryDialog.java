package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * "Display History" of the CMS Unit menu: asks the server which messages the unit displayed
 * between two dates (MsgUnitDisplayRecord) and lists them. The command center hands the
 * server's answers to {@link #displayRecords(MsgUnitDisplayRecord)}.
 */
public class UnitDisplayHistoryDialog
{
	private static final String LOG_ID = "DISPLAY_HISTORY";
	private static final long ONE_WEEK = 7L * 24 * 60 * 60 * 1000;

	private final CommandCenter controlCenter;
	private final UnitData unitData;

	private final JDialog dialog;
	private final JSpinner startInput;
	private final JSpinner endInput;
	private final JLabel statusLabel;
	private final DefaultTableModel tableModel;

	public UnitDisplayHistoryDialog(CmsUnitManagementPane pane, CommandCenter controlCenter)
	{
		this.controlCenter = controlCenter;
		this.unitData = pane.getUnitData();

		dialog = new JDialog(CommandCenter.frame, TR.get("Display History") + " - " + unitData.id, false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		long now = System.currentTimeMillis();
		startInput = new JSpinner(new SpinnerDateModel(new Date(now - ONE_WEEK), null, null, Calendar.DAY_OF_MONTH));
		startInput.setEditor(new JSpinner.DateEditor(startInput, "yyyy-MM-dd HH:mm"));
		endInput = new JSpinner(new SpinnerDateModel(new Date(now), null, null, Calendar.DAY_OF_MONTH));
		endInput.setEditor(new JSpinner.DateEditor(endInput, "yyyy-MM-dd HH:mm"));

		JButton fetchButton = new JButton(TR.get("Fetch"));
		fetchButton.addActionListener(ev -> requestRecords());

		Box top = Box.createHorizontalBox();
		top.add(new JLabel(TR.get("From") + " "));
		top.add(startInput);
		top.add(Box.createHorizontalStrut(8));
		top.add(new JLabel(TR.get("To") + " "));
		top.add(endInput);
		top.add(Box.createHorizontalStrut(8));
		top.add(fetchButton);

		tableModel = new DefaultTableModel(new Object[] {TR.get("Date"), TR.get("Message"), TR.get("Beacon")}, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		JTable table = new JTable(tableModel);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(640, 360));

		statusLabel = new JLabel(" ");

		JButton closeButton = new JButton(TR.get("Close"));
		closeButton.addActionListener(ev -> dialog.dispose());
		Box bottom = Box.createHorizontalBox();
		bottom.add(statusLabel);
		bottom.add(Box.createHorizontalGlue());
		bottom.add(closeButton);

		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.add(top, BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(bottom, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(CommandCenter.frame);
		dialog.setVisible(true);

		requestRecords();
	}

	/** Asks the server for the records of the chosen period. */
	private void requestRecords()
	{
		long start = ((Date) startInput.getValue()).getTime();
		long end = ((Date) endInput.getValue()).getTime();
		if (end < start) {
			statusLabel.setText(TR.get("The end date is before the start date."));
			return;
		}

		MsgUnitDisplayRecord msg = new MsgUnitDisplayRecord();
		msg.unitID = unitData.solarnetID;
		msg.startDate = start;
		msg.endDate = end;
		msg.reportQuery = false;
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);
			statusLabel.setText(TR.get("Fetching display history..."));
		} catch (Exception ex) {
			Log.error(LOG_ID, "Unable to request the display history", ex);
			statusLabel.setText(TR.get("Unable to request the display history: ") + ex.getMessage());
		}
	}

	/** The server's answer; answers for other units are ignored. */
	public void displayRecords(MsgUnitDisplayRecord msg)
	{
		if (msg.unitID == null || !msg.unitID.equals(unitData.solarnetID))
			return;
		SwingUtilities.invokeLater(() -> {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tableModel.setRowCount(0);
			MsgUnitDisplayRecord.MessageData[] records = msg.messageRecords;
			if (records != null) {
				for (MsgUnitDisplayRecord.MessageData record : records) {
					tableModel.addRow(new Object[] {
						format.format(new Date(record.date)),
						record.message,
						record.beacon ? TR.get("Yes") : TR.get("No")});
				}
			}
			statusLabel.setText(String.format(TR.get("%d messages"), records == null ? 0 : records.length));
		});
	}
}
