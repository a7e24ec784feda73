package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The snapshots of a scenario, opened from the scenario editor when the server answers a
 * snapshot list query. A snapshot can be viewed (the server sends its scenario, shown through
 * {@link #acceptScenario}), restored, or a new one taken of the scenario as it is now.
 */
public class ScenarioSnapshotDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "ScenarioSnapshotDialog";

	private final MsgItsDataSources dataSources;
	private final DefaultListModel<MsgScenarioSnapshot.SnapshotSummary> listModel = new DefaultListModel<>();
	private final JList<MsgScenarioSnapshot.SnapshotSummary> list = new JList<>(listModel);
	private final JTextArea scenarioText = new JTextArea();
	private String scenarioID;

	public ScenarioSnapshotDialog(ScenarioEditorWindow editor, MsgItsDataSources dataSources)
	{
		super(CommandCenter.frame, TR.get("Scenario Snapshots"), ModalityType.MODELESS);
		this.dataSources = dataSources;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer((l, s, index, selected, focus) -> {
			String text = String.format("%s  %s%s", format.format(new Date(s.date)), s.name == null ? "" : s.name,
			                            s.automatic ? " (" + TR.get("automatic") + ")" : "");
			javax.swing.JLabel label = new javax.swing.JLabel(text);
			label.setToolTipText(s.description);
			label.setOpaque(true);
			label.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
			label.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
			return label;
		});

		scenarioText.setEditable(false);
		scenarioText.setLineWrap(true);
		scenarioText.setWrapStyleWord(true);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(scenarioText));
		split.setPreferredSize(new Dimension(720, 400));
		split.setDividerLocation(300);

		JButton viewButton = new JButton(TR.get("View"));
		viewButton.addActionListener(ev -> viewSelected());
		JButton restoreButton = new JButton(TR.get("Restore"));
		restoreButton.addActionListener(ev -> restoreSelected());
		JButton takeButton = new JButton(TR.get("Take Snapshot..."));
		takeButton.addActionListener(ev -> takeSnapshot());
		JButton closeButton = new JButton(TR.get("Close"));
		closeButton.addActionListener(ev -> dispose());

		Box buttons = Box.createHorizontalBox();
		buttons.add(viewButton);
		buttons.add(restoreButton);
		buttons.add(takeButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(CommandCenter.frame);
		setVisible(true);
	}

	/** Shows a scenario: the current one at first, later the one of a viewed snapshot. */
	public void acceptScenario(MsgScenarioList.ScenarioMsg scenario)
	{
		if (scenario == null)
			return;
		if (scenarioID == null)
			scenarioID = scenario.scenarioID;
		SwingUtilities.invokeLater(() -> {
			StringBuilder sb = new StringBuilder();
			sb.append(TR.get("Scenario")).append(": ").append(scenario.title).append('\n');
			sb.append(TR.get("Active")).append(": ").append(scenario.active ? TR.get("Yes") : TR.get("No")).append('\n');
			if (scenario.jobsiteTitle != null)
				sb.append(TR.get("Jobsite")).append(": ").append(scenario.jobsiteTitle).append('\n');
			if (scenario.rules != null) {
				for (MsgScenarioList.ScenarioRule rule : scenario.rules)
					sb.append('\n').append(describeSources(rule.toString()));
			}
			scenarioText.setText(sb.toString());
			scenarioText.setCaretPosition(0);
		});
	}

	/** Replaces source ids by their names where the data sources know them. */
	private String describeSources(String text)
	{
		if (dataSources == null || dataSources.sources == null)
			return text;
		for (MsgItsDataSources.ItsSource source : dataSources.sources) {
			if (source != null && source.id != null && source.name != null)
				text = text.replace(source.id, source.name);
		}
		return text;
	}

	/** The list of the scenario's snapshots. */
	public void acceptSnapshots(MsgScenarioSnapshot snapshots)
	{
		if (snapshots.queryScenarioID != null)
			scenarioID = snapshots.queryScenarioID;
		SwingUtilities.invokeLater(() -> {
			listModel.clear();
			if (snapshots.summaries != null) {
				for (MsgScenarioSnapshot.SnapshotSummary s : snapshots.summaries)
					listModel.addElement(s);
			}
		});
	}

	private void send(MsgScenarioSnapshot msg)
	{
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
			JOptionPane.showMessageDialog(this, TR.get("Unable to reach the server: ") + ex.getMessage());
		}
	}

	private void viewSelected()
	{
		MsgScenarioSnapshot.SnapshotSummary s = list.getSelectedValue();
		if (s == null)
			return;
		MsgScenarioSnapshot msg = new MsgScenarioSnapshot();
		msg.querySnapshotId = s.id;
		send(msg);
	}

	private void restoreSelected()
	{
		MsgScenarioSnapshot.SnapshotSummary s = list.getSelectedValue();
		if (s == null)
			return;
		if (JOptionPane.showConfirmDialog(this, TR.get("Restore the scenario to this snapshot?"), TR.get("Restore Snapshot"),
		                                  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		MsgScenarioSnapshot msg = new MsgScenarioSnapshot();
		msg.restoreSnapshotId = s.id;
		send(msg);
	}

	private void takeSnapshot()
	{
		if (scenarioID == null)
			return;
		String name = JOptionPane.showInputDialog(this, TR.get("Name of the snapshot:"));
		if (name == null || name.trim().isEmpty())
			return;
		String description = JOptionPane.showInputDialog(this, TR.get("Description:"));
		MsgScenarioSnapshot msg = new MsgScenarioSnapshot();
		msg.takeSnapshotOfScenarioId = scenarioID;
		msg.takeSnapshotName = name.trim();
		msg.takeSnaptshotDescription = description == null ? "" : description;
		send(msg);
	}
}
