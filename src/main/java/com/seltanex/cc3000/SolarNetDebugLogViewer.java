/*
 * Provides a non-modal viewer for debug logs requested over ControlCenter.carrierControlProtocol.
 * Choosing a timeframe sends a MsgGetDebugLogs with a time window in milliseconds, and selecting
 * an entry in the list sends one with that entry's logID. Replies come back through handleLogs,
 * which fills the list and/or the text area and is the only place that makes the dialog visible.
 * The Done button only hides the dialog, so the same instance is reused for every reply.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SolarNetDebugLogViewer implements ActionListener, ListSelectionListener
{
	JDialog dialog;

	private JComboBox timeframeDropdown;
	private JTextArea logs;
	private JButton okButton;

	
	/**
	 * Holds one day count per dropdown entry, in the same order as the dropdown. Index 2, "Last 7
	 * Days", maps to 7.
	 */
	private static final int[] timeframeMultiplier = {1,3,7,14,30};
	
	private static final String LOG_ID = "DEBUG_LOG_VIEW";
	
	ControlCenter controlCenter;

	private JTabbedPane tabs;

	private JList list;

	private DefaultListModel listModel;
	
	public SolarNetDebugLogViewer(ControlCenter cc)
	{
	
		this.controlCenter = cc;
		
		createGUI();
	}
	
	private void createGUI()
	{
		// The cast to Dialog selects the constructor for an ownerless dialog. The two-argument
		// constructor creates a non-modal dialog, so handleLogs returns as soon as it is shown.
		dialog = new JDialog((Dialog)null, "Debug Log Viewer");
		
		Box contentPane = Box.createVerticalBox();
		dialog.setContentPane(contentPane);
		
		tabs = new JTabbedPane();
		contentPane.add(tabs);

		Box main_pane = Box.createVerticalBox();
		tabs.add(main_pane, "Log List");
			
		Box line = Box.createHorizontalBox();
		main_pane.add(line);
		
		line.add(Box.createHorizontalGlue());
		
		timeframeDropdown = new JComboBox(new String[] {"Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days"});
		timeframeDropdown.addActionListener(this);
		line.add(timeframeDropdown);
		
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		JScrollPane sp = new JScrollPane(list);
		// The oversized preferred sizes let both scroll panes take all the room the boxes give
		// them, bounded by the dialog's 1000x800.
		sp.setPreferredSize(new Dimension(10000,10000));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);		
		main_pane.add(sp);
		
		logs = new JTextArea();
		logs.setEditable(false);
		logs.setLineWrap(true);
		logs.setWrapStyleWord(true);
		logs.setBorder(BorderFactory.createCompoundBorder(
		    BorderFactory.createLineBorder(Color.BLACK),
		    BorderFactory.createEmptyBorder(4,8,4,8)));
		logs.setMargin(new Insets(4,8,4,8));
		
		sp = new JScrollPane(logs);
		sp.setPreferredSize(new Dimension(10000,10000));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);				
		
		// The log text sits on the second tab. handleLogs does not switch tabs, so the user must
		// open this one to see a fetched log.
		tabs.add(sp,"Log Contents");
		
		Container p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
				
		p.add(Box.createHorizontalGlue());
		
		AbstractButton b;
		
		b = okButton = new JButton(TR.get("Done"));
		b.addActionListener(this);
		p.add(b);
		
		dialog.setSize(1000,800);
	}
	
	public void handleLogs(MsgDebugLog msg)
	{
		// The text and the list are updated independently, so a message may carry either one or
		// both.
		if (msg.log!=null)
		{
			logs.setText(msg.log);
		}			
		// A null or empty list leaves the previous entries in place instead of blanking the list.
		if (msg.list!=null && !msg.list.isEmpty())
		{		
			// Clearing can fire valueChanged with nothing selected. The null check there stops
			// that from sending a request.
			listModel.clear();			
			// The loop walks from the last index down to 0, so element size-1 lands at position 0.
			for (int i=msg.list.size()-1;i>=0;i--)
				listModel.addElement(msg.list.get(i));		// add them, newest first
		}
		dialog.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source==timeframeDropdown)
		{
			int index = timeframeDropdown.getSelectedIndex();
			// The value is widened to long before the multiplication. 24*60*60*1000 is 86,400,000
			// as an int, and times 30 gives 2,592,000,000, which is beyond the int maximum of
			// 2,147,483,647, so only the final long multiply keeps it exact.
			long multiplier = timeframeMultiplier[index];
			
			MsgGetDebugLogs msg = new MsgGetDebugLogs();
			msg.window = 24 * 60 * 60 * 1000 * multiplier;
			try
			{
				Log.info(LOG_ID, "Requesting logs with window " + msg.window);
				// A send failure is only logged as a warning. The dialog stays as it was and no
				// reply arrives.
				ControlCenter.carrierControlProtocol.send(msg);
			}
			catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		// The dialog is hidden rather than disposed, so a later handleLogs call can show the same
		// window again.
		if(source == okButton) {
			dialog.setVisible(false);
			return;
		}
	}

	public void valueChanged(ListSelectionEvent ev)
	{
		if (ev.getValueIsAdjusting()) return;	// don't care about intermediate steps
		try
		{
			// The list only holds the LogDescription objects that handleLogs copied from msg.list.
			// A failed cast or send is caught below and logged.
			MsgDebugLog.LogDescription desc = (MsgDebugLog.LogDescription) list.getSelectedValue();
			if (desc!=null)
			{
				MsgGetDebugLogs msg = new MsgGetDebugLogs();
				msg.logID = desc.id;
				ControlCenter.carrierControlProtocol.send(msg);
				// The message is logged after the send, so a send that throws is logged by the
				// catch block instead of here.
				Log.info(LOG_ID, "Requesting log " + msg.logID);
			}
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}		
	}	
}
