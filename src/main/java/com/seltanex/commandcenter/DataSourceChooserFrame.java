/*
 * Wraps a data source chooser in its own window and relays the chosen source to the caller. The
 * wrapper registers itself as the chooser's requester, so a choice first closes the window and
 * then passes the source on; the window appears as soon as it is constructed.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.DataSource;
import com.seltanex.gui.DataSourceChooser;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;

import javax.swing.JFrame;

/**
 * Simple frame to provide a JFrame wrapper so that we can put a data source
 * chooser in its own window.
 */
public class DataSourceChooserFrame
		implements DataSourceRequester {

	DataSourceRequester requester;
	
	JFrame frame;
	
	DataSourceChooser chooser;
	
	public DataSourceChooserFrame(MediaFetcher cmsPane, DataSourcesListModel listModel, DataSourceRequester requester, DataSource initData) {
		this.requester = requester;
		
		// Created before createGui, which places the chooser's component in the frame.
		chooser = new DataSourceChooser(cmsPane, listModel, this, initData, true, null);
		
		createGui();
	}

	private void createGui() {
		frame = new JFrame(TR.get("Choose a Data Source"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container mainPanel = frame.getContentPane();
	
		mainPanel.add(chooser.getGuiComponent());

		frame.setSize(500, 400);
		frame.setVisible(true);
	}

	@Override
	public void handleDataSource(DataSource ds) {
		frame.dispose();
		
		requester.handleDataSource(ds);
	}
}
