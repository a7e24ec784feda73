/*
 * Defines what TrafficServiceComponent expects from a provider-specific implementation. This
 * covers building its GUI, starting work and being selected. It also covers supplying map data
 * such as a position, a route polyline and a color, moving its settings into and out of
 * TrafficServiceSensorPayload messages, and tracking sensor readings and read times.
 */
package com.seltanex.commandcenter;

import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.Icon;

import org.jxmapviewer.viewer.GeoPosition;

public interface TrafficServiceProvider
{

	/**
	 * TrafficServiceComponent places the returned component inside its panel in place of the
	 * provider selector.
	 */
	Component createGui();

	void makeInitialRequests();

	void startProcess();

	void setSelected(boolean isSelected);
	
	boolean isSelected();

	GeoPosition getNominalPosition();
	
	GeoPosition getEscapeVector();
	
	List<GeoPosition> getRoutePolyline();
	
	Color getHighlightColor();
	
	AbstractMapComponent getSmartZoneMapComponent();

	void populateMessage(TrafficServiceSensorPayload msg);

	void setServiceResponse(TrafficServiceSensorPayload msg);

	boolean shouldShowUnit();
	
	boolean shouldShowPolyline();
	
	Icon getIcon();

	boolean hasUnsavedChanges();

    void setNewReadingValue (Long newValue, Integer readingType);
	long getNextReadTime();
	void setNextReadTime(long time);
	String getSensorId();
    int getReadingType ();

    void setSavePointData (TrafficServiceSensorPayload tssp);
}
