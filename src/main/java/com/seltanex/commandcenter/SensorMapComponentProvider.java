/*
 * Shows one sensor reading as a name label and a seven-segment value inside any number of
 * containers. addSubComponents keeps one label/renderer pair per container in a map and reuses it
 * if the same container is passed again; each pair sits in a transparent, right-aligned panel.
 * setReadingName and setReadingValue store the new value and push it to every registered pair,
 * while addSubComponents applies stored non-null values to pairs it creates or reuses, so the
 * setters and addSubComponents can be called in either order.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SensorMapComponentProvider implements SubComponentProvider {
	private String sensorName;
	private String readingName;
	private Integer readingValue;
	
	
	private class ProviderComponents {
		public JLabel label;
		public SevenSegmentRenderer valueRenderer;
		public JComponent myContainer;
		
		public ProviderComponents() {
			label = new JLabel();
			valueRenderer = new SevenSegmentRenderer();
			myContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		}
	}
	/**
	 * Keyed by the caller's container, so a container that is passed again gets its existing pair
	 * back instead of a new one.
	 */
	private Map<JComponent, ProviderComponents> componentsByContainer = new HashMap<JComponent, SensorMapComponentProvider.ProviderComponents>();

	
	@Override
	public void addSubComponents(JComponent container) {
		// A null colour falls back to white below.
		addSubComponents(container, null);
	}

	@Override
	public void addSubComponents(JComponent container, Color labelColor) {
		ProviderComponents pc = componentsByContainer.get(container);
		if(pc == null) {
			pc = new ProviderComponents();
			componentsByContainer.put(container, pc);
		}
		
		pc.myContainer.setOpaque(false);
		pc.label.setForeground(labelColor != null ? labelColor : Color.white);
		pc.myContainer.add(pc.label);
		pc.myContainer.add(pc.valueRenderer);
		// Only values that have already been set are applied; until then the label and renderer
		// keep their initial state.
		if(readingName != null) {
			pc.label.setText(readingName);
		}
		if(readingValue != null) {
			pc.valueRenderer.setValue(readingValue);
		}
		container.add(pc.myContainer);
	}

	@Override
	public void refresh() {
		// Revalidates and repaints every registered pair after outside changes.
		for(ProviderComponents pc : componentsByContainer.values()) {
			pc.label.revalidate();
			pc.valueRenderer.revalidate();
			
			pc.label.repaint();
			pc.valueRenderer.repaint();
		}

	}


	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public String getReadingName() {
		return readingName;
	}

	public void setReadingName(String readingName) {
		this.readingName = readingName;
		for(ProviderComponents pc : componentsByContainer.values()) {
			pc.label.setText(readingName);
		}
	}

	public Integer getReadingValue() {
		return readingValue;
	}

	public void setReadingValue(Integer readingValue) {
		this.readingValue = readingValue;
		for(ProviderComponents pc : componentsByContainer.values()) {
			pc.valueRenderer.setValue(readingValue);
		}
	}

}
