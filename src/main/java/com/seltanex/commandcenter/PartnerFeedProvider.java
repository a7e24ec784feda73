package com.seltanex.commandcenter;

import com.seltanex.solarnet.PartnerFeedInstancePayload;

import java.awt.Component;

import javax.swing.Icon;

import org.jxmapviewer.viewer.GeoPosition;

public interface PartnerFeedProvider {
	public Component createGui();
	public void makeInitialRequests();
	public void startProcess();
	public void setSelected();
	public boolean isSelected();
	public GeoPosition getNominalPosition();
	public String getName();
	public GeoPosition getEscapeVector();
	public AbstractMapComponent getSmartZoneMapComponent();
	public void populateMessage(PartnerFeedInstancePayload msg);
	public boolean shouldShowUnit();
	public Icon getIcon();
	public boolean hasUnsavedChanges();
	public String getSensorId();
	public void setSavePointData(PartnerFeedInstancePayload persistentData);
	public default void setRefresh(Object refreshData) {}
}
