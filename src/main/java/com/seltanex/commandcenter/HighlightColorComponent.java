package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.smartzone.streetmaphighlight.StateChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Editor of one named speed highlight colour map, shown in the SmartZone map's speed highlight
 * panel: a name and rows of "from N % of the reference speed: colour". Every change is reported
 * to the listener (the panel), which keeps the maps keyed by name and knows what is saved.
 */
public class HighlightColorComponent extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_NAME = "default";

	private final StateChangeListener listener;
	private String colorMapIdentifier;
	private final Map<Integer, Color> colorMap = new TreeMap<>();
	private boolean unsavedChanges;

	private final JTextField nameField = new JTextField(12);
	private final JPanel rowsPanel = new JPanel();
	private final TitledBorder border = BorderFactory.createTitledBorder("");

	public HighlightColorComponent(StateChangeListener listener)
	{
		this.listener = listener;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(border);
		setAlignmentX(LEFT_ALIGNMENT);

		Box nameBox = Box.createHorizontalBox();
		nameBox.add(new JLabel(TR.get("Name:") + " "));
		nameBox.add(nameField);
		nameField.setMaximumSize(new Dimension(200, 26));
		nameField.addActionListener(ev -> renameTo(nameField.getText().trim()));
		nameField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				renameTo(nameField.getText().trim());
			}
		});
		JButton deleteButton = new JButton(TR.get("Delete"));
		deleteButton.addActionListener(ev -> {
			if (DEFAULT_NAME.equals(colorMapIdentifier)) {
				JOptionPane.showMessageDialog(this, TR.get("The default color map cannot be deleted."));
				return;
			}
			listener.remove(this);
		});
		nameBox.add(Box.createHorizontalStrut(8));
		nameBox.add(deleteButton);
		nameBox.add(Box.createHorizontalGlue());
		nameBox.setAlignmentX(LEFT_ALIGNMENT);
		add(nameBox);

		rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.PAGE_AXIS));
		rowsPanel.setAlignmentX(LEFT_ALIGNMENT);
		add(rowsPanel);

		JButton addButton = new JButton(TR.get("Add Threshold"));
		addButton.setAlignmentX(LEFT_ALIGNMENT);
		addButton.addActionListener(ev -> {
			int next = colorMap.isEmpty() ? 0 : ((TreeMap<Integer, Color>) colorMap).lastKey() + 10;
			while (colorMap.containsKey(next))
				next++;
			colorMap.put(next, Color.GREEN);
			rebuildRows();
			changed();
		});
		add(addButton);

		updateTitle();
	}

	/** The map named "default" with its standard thresholds: slow traffic red, then yellow, then green. */
	public static HighlightColorComponent getDefaultInstance(StateChangeListener listener)
	{
		HighlightColorComponent hcc = new HighlightColorComponent(listener);
		hcc.setColorMapIdentifier(DEFAULT_NAME);
		Map<Integer, Color> colors = new LinkedHashMap<>();
		colors.put(0, Color.RED);
		colors.put(50, Color.YELLOW);
		colors.put(90, Color.GREEN);
		hcc.setColorMap(colors);
		return hcc;
	}

	public String getColorMapIdentifier()
	{
		return colorMapIdentifier;
	}

	public void setColorMapIdentifier(String name)
	{
		colorMapIdentifier = name;
		nameField.setText(name == null ? "" : name);
		nameField.setEditable(!DEFAULT_NAME.equals(name));
		updateTitle();
	}

	/** Threshold (percent of the reference speed) to colour, in ascending order. */
	public Map<Integer, Color> getColorMap()
	{
		return new TreeMap<>(colorMap);
	}

	public void setColorMap(Map<Integer, Color> colors)
	{
		colorMap.clear();
		colorMap.putAll(colors);
		rebuildRows();
	}

	/** The colour map as used for drawing. */
	public HighlightColorMap getHCM()
	{
		return new HighlightColorMap(colorMap);
	}

	/** The colour map as it is saved. */
	public MsgSpeedHighlightData.SpeedHighlightColorMap toMessageElement()
	{
		MsgSpeedHighlightData.SpeedHighlightColorMap m = new MsgSpeedHighlightData.SpeedHighlightColorMap();
		m.name = colorMapIdentifier;
		List<MsgSpeedHighlightData.SpeedHighlightColorMapEntry> entries = new ArrayList<>();
		for (Map.Entry<Integer, Color> e : new TreeMap<>(colorMap).entrySet()) {
			MsgSpeedHighlightData.SpeedHighlightColorMapEntry entry = new MsgSpeedHighlightData.SpeedHighlightColorMapEntry();
			entry.value = e.getKey();
			Color c = e.getValue();
			if (c != null)
				entry.color = new MsgSpeedHighlightData.SpeedHighlightColor(c.getRed(), c.getGreen(), c.getBlue());
			entries.add(entry);
		}
		m.entries = entries.toArray(new MsgSpeedHighlightData.SpeedHighlightColorMapEntry[0]);
		return m;
	}

	/** True when the map differs from the saved one (or nothing is saved under its name). */
	public boolean detectChanges(MsgSpeedHighlightData.SpeedHighlightColorMap saved)
	{
		return saved == null || !toMessageElement().equals(saved);
	}

	public void setUnsavedChangeStatus(boolean unsaved)
	{
		unsavedChanges = unsaved;
		updateTitle();
	}

	private void updateTitle()
	{
		String name = colorMapIdentifier == null || colorMapIdentifier.isEmpty() ? TR.get("(unnamed)") : colorMapIdentifier;
		border.setTitle(TR.get("Color Map") + ": " + name + (unsavedChanges ? " *" : ""));
		repaint();
	}

	private void renameTo(String newName)
	{
		if (newName.equals(colorMapIdentifier == null ? "" : colorMapIdentifier))
			return;
		if (newName.isEmpty() || !listener.isNameChangeValid(newName)) {
			JOptionPane.showMessageDialog(this, TR.get("Please choose a name that no other color map uses."));
			nameField.setText(colorMapIdentifier == null ? "" : colorMapIdentifier);
			return;
		}
		colorMapIdentifier = newName;
		updateTitle();
		listener.stateChange(this);
		listener.handleUnsavedChangeStatus();
	}

	private void changed()
	{
		listener.stateChange(this);
		listener.handleUnsavedChangeStatus();
	}

	private void rebuildRows()
	{
		rowsPanel.removeAll();
		for (Map.Entry<Integer, Color> e : new TreeMap<>(colorMap).entrySet()) {
			final int threshold = e.getKey();
			Box row = Box.createHorizontalBox();
			row.setAlignmentX(LEFT_ALIGNMENT);
			row.add(new JLabel(TR.get("From") + " "));
			JSpinner spinner = new JSpinner(new SpinnerNumberModel(threshold, 0, 1000, 5));
			spinner.setMaximumSize(new Dimension(80, 26));
			spinner.addChangeListener(ev -> {
				int value = (Integer) spinner.getValue();
				if (value == threshold || colorMap.containsKey(value))
					return;
				Color c = colorMap.remove(threshold);
				colorMap.put(value, c);
				rebuildRows();
				changed();
			});
			row.add(spinner);
			row.add(new JLabel(" % "));
			JButton colorButton = new JButton("    ");
			colorButton.setOpaque(true);
			colorButton.setBackground(e.getValue() == null ? getBackground() : e.getValue());
			colorButton.setToolTipText(e.getValue() == null ? TR.get("No highlight") : TR.get("Choose the color"));
			colorButton.addActionListener(ev -> {
				Color c = JColorChooser.showDialog(this, TR.get("Highlight Color"), colorMap.get(threshold));
				if (c != null) {
					colorMap.put(threshold, c);
					rebuildRows();
					changed();
				}
			});
			row.add(colorButton);
			JButton noneButton = new JButton(TR.get("None"));
			noneButton.setToolTipText(TR.get("No highlight from this threshold"));
			noneButton.addActionListener(ev -> {
				colorMap.put(threshold, null);
				rebuildRows();
				changed();
			});
			row.add(noneButton);
			JButton removeButton = new JButton(TR.get("Remove"));
			removeButton.addActionListener(ev -> {
				colorMap.remove(threshold);
				rebuildRows();
				changed();
			});
			row.add(removeButton);
			row.add(Box.createHorizontalGlue());
			rowsPanel.add(row);
		}
		revalidate();
		repaint();
	}
}
