/*
 * Opens a frame holding a DataSourceChooser as soon as it is constructed, and registers itself as
 * the chooser's requester. When a source is picked, it closes its frame and then forwards the
 * choice to the caller's requester.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.DataSource;
import com.seltanex.gui.DataSourceChooser;
import com.seltanex.gui.TR;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;

import javax.swing.JFrame;

public class DataSourceChooserFrame implements DataSourceRequester {

	JFrame frame;
	DataSourceChooser chooser;	
	DataSourceRequester requester;
	
	public DataSourceChooserFrame(MediaFetcher cms, DataSourcesListModel dataSources, DataSourceRequester requester, DataSource selected) {
		
		this.requester = requester;
		
		// Passes this rather than the caller's requester, so the frame can close itself before
		// forwarding.
		chooser = new DataSourceChooser(cms, dataSources, this, selected, true, null);
		
		initGui();
	}
	
	private void initGui() {
		
		frame = new JFrame(TR.get("Choose a Data Source"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		Container mainPanel = frame.getContentPane();
		
		mainPanel.add(chooser.getGuiComponent());
		
		frame.setSize(500, 400);
		frame.setVisible(true);
	}
	
	@Override
	public void handleDataSource(DataSource source) {
		// The frame closes first, then the choice is passed on.
		frame.dispose();
		requester.handleDataSource(source);
	}
	
	
	
	
}
