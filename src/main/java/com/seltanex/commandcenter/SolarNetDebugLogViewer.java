/*
 * Shows a standalone dialog for browsing debug logs that arrive over the carrier control protocol.
 * Choosing a timeframe sends a MsgGetDebugLogs carrying a time window, and selecting a list entry
 * sends one carrying that entry's id. Replies come in through handleLogs, which fills the list on
 * the first tab, puts log text on the second tab and shows the dialog. Done only hides the dialog,
 * so the same instance and its contents are reused by the next handleLogs call.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgDebugLog.LogDescription;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SolarNetDebugLogViewer implements ActionListener, ListSelectionListener
{
    JDialog dialog;
    private JComboBox<String> timeframeDropdown;
    private JTextArea logs;
    private JButton okButton;
    /**
     * Days per timeframe, matched by position to the dropdown entries built in createGUI. A
     * dropdown entry added there without a value here makes actionPerformed index past the end of
     * this array.
     */
    private final static int[] timeframeMultiplier = { 1, 3, 7, 14, 30 };
    
    private static final String
        LOG_ID = "DEBUG_LOG_VIEW";
    
    CommandCenter controlCenter;
    private JTabbedPane tabs;
    private JList<LogDescription> list;
    private DefaultListModel<LogDescription> listModel;

    
    public SolarNetDebugLogViewer(CommandCenter cc)
    {
        controlCenter = cc;
        createGUI();
    }
    
    
    private void createGUI()
    {
        // The cast selects the Dialog-owner constructor, because a bare null would match several
        // JDialog constructors. The dialog gets no owner window.
        dialog = new JDialog((Dialog)null, "Debug Log Viewer");
        
        Box contentPane = Box.createVerticalBox();
        dialog.setContentPane(contentPane);
        
        tabs = new JTabbedPane();
        contentPane.add(tabs);
        
        Box main_pane = Box.createVerticalBox();
        tabs.add(main_pane, "Log List");
        
        Container line = Box.createHorizontalBox();
        main_pane.add(line);
        
        line.add(Box.createHorizontalGlue());
        
        timeframeDropdown = new JComboBox<String>(new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days"});
        timeframeDropdown.addActionListener(this);
        line.add(timeframeDropdown);
        
        listModel = new DefaultListModel<LogDescription>();
        list = new JList<LogDescription>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        
        JScrollPane sp = new JScrollPane(list);
        // The oversized preferred size makes the vertical box give the list as much of the
        // dialog's height as it can.
        sp.setPreferredSize(new Dimension(10000, 10000));
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        main_pane.add(sp);

        
        logs = new JTextArea();
        logs.setEditable(false);
        logs.setLineWrap(true);
        logs.setWrapStyleWord(true);
        logs.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                          BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        logs.setMargin(new Insets(4, 8, 4, 8));

        sp = new JScrollPane(logs);
        sp.setPreferredSize(new Dimension(10000, 10000));
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tabs.add(sp, "Log Contents");

        
        
        Container p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);
        
        p.add(Box.createHorizontalGlue());
        
        okButton = new JButton(TR.get("Done"));
        okButton.addActionListener(this);
        p.add(okButton);
        
        dialog.setSize(1000, 800);
    }
    

    /**
     * Each part of the message is applied only when present, so a reply carrying only log text
     * leaves the list alone, and a reply carrying only a list leaves the text alone.
     */
    public void handleLogs(MsgDebugLog msg)
    {
        if(msg.log != null)
        {
            logs.setText(msg.log);
        }
        
        // An absent or empty list keeps the previous entries rather than clearing them.
        if(msg.list != null && !msg.list.isEmpty())
        {
            listModel.clear();
            // Walks backwards, so the entries appear in reverse of received order: entries A, B, C
            // are listed as C, B, A.
            for(int i = msg.list.size() - 1; i >= 0; i--)
            {
                listModel.addElement(msg.list.get(i));
            }
        }
        
        // Runs on every reply, so a log arriving while the dialog is hidden brings the dialog back
        // up.
        dialog.setVisible(true);
    }


    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        if(source == timeframeDropdown)
        {
            int index = timeframeDropdown.getSelectedIndex();
            long multiplier = timeframeMultiplier[index];
            
            MsgGetDebugLogs msg = new MsgGetDebugLogs();
            // The window is in milliseconds. 24*3600*1000 is 86,400,000, which still fits in an
            // int, and multiplying by the long multiplier widens the product. "Last 30 Days"
            // therefore gives 2,592,000,000 rather than overflowing.
            msg.window = 24*3600*1000*multiplier;
            
            try
            {
                Log.info(LOG_ID, "Requesting logs with window "+msg.window);
                CommandCenter.carrierControlProtocol.send(msg);
            }
            catch(Exception ex)
            {
                Log.warn(LOG_ID, ex);
            }
        }
        
        if(source == okButton)
        {
            // Hides without disposing, keeping the components and the listener wiring for later
            // handleLogs calls.
            dialog.setVisible(false);
        }
    }


    @Override
    public void valueChanged(ListSelectionEvent ev)
    {
        // Ignores the intermediate events fired while a selection is still changing, so one click
        // sends a single request.
        if(!ev.getValueIsAdjusting())
        {
            try
            {
                LogDescription desc = list.getSelectedValue();
                // Null when nothing is selected, for example after listModel.clear() in handleLogs
                // removes the selected entry.
                if(desc != null)
                {
                    MsgGetDebugLogs msg = new MsgGetDebugLogs();
                    msg.logID = desc.id;
                    CommandCenter.carrierControlProtocol.send(msg);
                    
                    Log.info(LOG_ID, "Requesting log "+msg.logID);
                }
            }
            catch(Exception ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }
    
}
