/*
 * Shows a non-modal dialog listing organization logs fetched over the solarnet control protocol,
 * with unit, user and type filters and CSV export. viewLogs must run first: it stores the
 * CommandCenter used for later requests, asks for the selected timeframe and shows the dialog. The
 * reply arrives in setLogs, which replaces the cached entries, resolves account and unit names and
 * redraws the view through filter. The cached list is shared by these paths and locked by
 * synchronizing on it. Closing the dialog disposes it and empties the cache.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.solarnet.LogEntry;
import com.seltanex.util.CsvExporter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SolarNetLogDialog implements ActionListener, WindowListener
{
    private JDialog dialog;
    private JButton okButton;
    private JTextArea logView;
    private String helpText = TR.get("");
    private JComboBox<String> timeframeDropdown;

    /**
     * Null until viewLogs assigns it, and the timeframe handler in actionPerformed dereferences
     * it.
     */
    private CommandCenter controlCenter;
    private JTextField unitFilter;
    private JButton saveButton;
    private JTextField userFilter;
    private JButton clearButton;
    /**
     * Days per timeframe, matched by position to the seven dropdown entries. A new entry needs a
     * value here, or indexing fails.
     */
    private final static long[] TIMEFRAME_MULTIPLIER = { 1, 3, 7, 14, 30, 60, 90 };

    private static final String
        LOG_ID = "LOG_VIEW";
    /**
     * Entries from the latest reply, held in received order. Sorting happens only in filter's
     * stream and on the copies made by getLogEntries.
     */
    private final ArrayList<LogEntry> logs = new ArrayList<>();

    private JComboBox<String> tagSelector;

    /**
     * Parallel arrays: the index selected in TAGS picks the tag value. The null for "All" switches
     * the tag filter off.
     */
    private static final String[] 
            TAGS = { "All", "Administration", "Message Display", "Scheduling", "Unit Configuration", "Organization Library", "Unit-Generated Logs" },
            TAG_VALUES = { null, "admin", "message", "schedule", "config", "library", "unit"};

    
    SolarNetLogDialog(JFrame parent)
    {
        createGui(parent);
    }

    
    private void createGui(JFrame parent)
    {
        dialog = new JDialog(parent, TR.get("Solar Net Logs"), false);
        // Disposing on close fires windowClosed, which empties the log cache.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        Container line = Box.createHorizontalBox();
        contentPane.add(line);

        line.add(new JLabel(TR.get("Unit:")));
        
        unitFilter = new JTextField("");
        line.add(unitFilter);
        // Every edit, including each keystroke, reruns filter over the whole cached list.
        unitFilter.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                filter();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                filter();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                filter();
            }
        });
        
        line.add(new JLabel(TR.get("User:")));
        
        userFilter = new JTextField();
        line.add(userFilter);
        userFilter.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                filter();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                filter();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                filter();
            }
        });
        
        line.add(new JLabel(TR.get("Type:")));
        
        tagSelector = new JComboBox<String>(TAGS);
        line.add(tagSelector);
        tagSelector.addActionListener(this);
        
        clearButton = new JButton(TR.get("Clear"));
        clearButton.addActionListener(this);
        line.add(clearButton);
        
        
        line.add(Box.createHorizontalGlue());
        
        line.add(Box.createHorizontalStrut(128));
        
        timeframeDropdown = new JComboBox<String>(new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days", "Last 60 Days", "Last 90 Days"});
        timeframeDropdown.addActionListener(this);
        line.add(timeframeDropdown);

        logView = new JTextArea(helpText);
        logView.setEditable(false);
        logView.setLineWrap(true);
        logView.setWrapStyleWord(true);
        logView.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                             BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        logView.setMargin(new Insets(4, 8, 4, 8));
        JScrollPane sp = new JScrollPane(logView);
        sp.setPreferredSize(new Dimension(10000, 10000));
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        contentPane.add(sp);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);

        saveButton = new JButton(TR.get("Save"));
        saveButton.addActionListener(this);
        p.add(saveButton);
        
        p.add(Box.createHorizontalGlue());
        
        okButton = new JButton(TR.get("OK"));
        okButton.addActionListener(this);
        p.add(okButton);

        dialog.setSize(1000, 600);
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if(source == okButton)
        {
            dialog.dispose();
            // Returns at once, so a disposed dialog runs none of the other branches.
            return;
        }
        
        if(source == timeframeDropdown)
        {
            int index = timeframeDropdown.getSelectedIndex();
            long multiplier = TIMEFRAME_MULTIPLIER[index];
            
            MsgGetLogs msg = new MsgGetLogs();
            // Same millisecond arithmetic as in viewLogs. "Last 90 Days" is 86,400,000 × 90 =
            // 7,776,000,000, which fits only because the multiplier is a long.
            msg.window = 24*3600*1000*multiplier;
            try
            {
                Log.info(LOG_ID, "Requesting logs starting at "+msg.window);
                controlCenter.solarnetControlProtocol.sendMessage(msg);
                
                // Placeholder shown until setLogs calls filter and replaces the text.
                logView.setText("Fetching logs...");
                logView.repaint();
            }
            catch(Exception ex)
            {
                Log.warn(LOG_ID, ex);
            }
        }
        
        if(source == clearButton)
        {
           unitFilter.setText("");
           userFilter.setText("");
           tagSelector.setSelectedIndex(0);
           // Clearing the fields already reruns filter through the document listeners when they
           // held text. This call refreshes the view even when both fields were already empty.
           filter();
        }
        
        if(source == tagSelector)
        {
            filter();
        }
        
        if(source == saveButton)
        {
            CsvExporter exporter = new CsvExporter();

            // The last directory used is stored in preferences, falling back to "." on first use.
            ExportDataDialog dataDialog = new ExportDataDialog(dialog, exporter, "Organization Debug Logs", CommandCenter.preferences.get("SolarNet Log Save Path", "."));

            int retVal = dataDialog.getValue();

            // Export runs only when the dialog returns 1; any other value abandons the save.
            if(retVal == 1)
            {
                File file = dataDialog.getFile();

                // Remembers the folder so the next save opens in the same place.
                CommandCenter.preferences.put("SolarNet Log Save Path", file.getParent());

                try
                {
                    exporter.export(dataDialog.getFile(), getData());
                    
                    int result = JOptionPane.showConfirmDialog(dialog, 
                            "Successfully exported debug log data to " + file.getAbsolutePath(), 
                            "Organization Debug Logs", 
                            JOptionPane.DEFAULT_OPTION, 
                            JOptionPane.INFORMATION_MESSAGE);
                    
                    // With DEFAULT_OPTION the box shows only OK, which returns 0, the same value
                    // as YES_OPTION. Closing the box returns -1, so the file then stays unopened.
                    if(result == JOptionPane.YES_OPTION && dataDialog.shouldOpenFile())
                    {
                        Desktop.getDesktop().open(file);
                    }
                } 
                catch(IOException e)
                {
                    Log.error(LOG_ID, e);
                    CommandCenter.alert(TR.get("Error exporting debug log data: "+e.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * Rebuilds the text area from the cache: entries are sorted newest first, passed through the
     * three filters and written one per line using toString. A user filter "min" keeps an entry
     * whose accountName is "admin1". Entries with no account name are dropped whenever a user
     * filter is set.
     */
    private void filter()
    {
        logView.setText("");
        StringBuilder s = new StringBuilder();
        // An empty field is turned into null, which switches that filter off. Matching is a
        // case-sensitive substring test.
        String
            user = !"".equals(userFilter.getText()) ? userFilter.getText() : null,
            unit = !"".equals(unitFilter.getText()) ? unitFilter.getText() : null;
        String tag = TAG_VALUES[tagSelector.getSelectedIndex()];
        
        synchronized(logs)
        {
            // The lock covers only reading the cache. Text is built into the StringBuilder and set
            // on the view after the lock is released.
            logs.stream()
                .sorted((first, second) -> Long.compare(second.date, first.date))
                .filter(l -> user == null || l.accountName != null && l.accountName.contains(user))
                .filter(l -> unit == null || l.unitData != null && l.unitData.id.contains(unit))
                .filter(l -> tag == null || tag.equals(l.tag))
                .forEachOrdered(l -> s.append(l.toString()).append('\n'));
        }
        
        logView.setText(s.toString());
        logView.repaint();
    }

    public void setLogs(MsgLogs msg)
    {
        synchronized(logs)
        {
            // Logged with a format string; the entry count fills the %d.
            Log.info(LOG_ID, "Received %d logs", msg.log.size());
            
            logs.clear();
            
            // Insert account data
            HashMap<String, String> map = new HashMap<>();
            // Copies the account map from the message into a HashMap for fillInNames.
            msg.accounts.keySet().forEach(key -> {
                String s = map.put(key, msg.accounts.get(key));
            });
            
            // Insert unit data
            HashMap<String, UnitData> unitMap = new HashMap<>();
            Map<String, PowerUnit> assets = CommandCenter.getAssets();
            // Collects unit data only for units known to CommandCenter.getAssets. Entries naming
            // unknown units get no entry in unitMap.
            msg.log.forEach(log -> {
                if (log.unit != null && assets.containsKey(log.unit))
                    unitMap.put(log.unit, assets.get(log.unit).unitData);
            });
            
            // Each entry is resolved and added as the same object the message holds, not a copy.
            msg.log.forEach(log -> {
                log.fillInNames(map, unitMap);
                logs.add(log);
            });
        }
        
        // Called after the lock is released; filter takes the same lock itself.
        filter();
    }

    /**
     * Must precede any timeframe change, because it supplies controlCenter. The placeholder text
     * is set before sending, so a quick reply is not overwritten by it.
     */
    void viewLogs(CommandCenter cc)
    {
        controlCenter = cc;
        
        int index = timeframeDropdown.getSelectedIndex();
        long multiplier = TIMEFRAME_MULTIPLIER[index];
        
        MsgGetLogs msg = new MsgGetLogs();
        msg.window = 24*3600*1000*multiplier;
        try
        {
            Log.info(LOG_ID, "Requesting logs starting at "+msg.window);
            
            logView.setText("Fetching logs...");
            logView.repaint();
            
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Log.error(LOG_ID, ex);
        }
        
        dialog.setVisible(true);
    }
    
    /**
     * Builds the CSV table from getLogEntries, so the export holds what the filters currently
     * show. Row 0 holds the nine headers and each entry fills one row, so two entries give a 3 × 9
     * array.
     */
    private String[][] getData()
    {
        List<LogEntry> entries = getLogEntries();
        String[][] data = new String[entries.size() + 1][9];
        
        int row = 0;
        int col = 0;
        
        data[row][col++] = "date";
        data[row][col++] = "tag";
        data[row][col++] = "unit_type";
        data[row][col++] = "unit_name";
        data[row][col++] = "serial_number";
        data[row][col++] = "controller_id";
        data[row][col++] = "ip_address";
        data[row][col++] = "username";
        data[row][col] = "log";
        
        row = 1;
        
        for (LogEntry entry : entries)
        {
            col = 0;
            
            // The date is shown as local date-time text in the system default zone, with no
            // offset.
            data[row][col++] = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.date), ZoneId.systemDefault()).toString();
            data[row][col++] = entry.tag != null ? entry.tag : "";
            
            // Without unit data the five unit columns are filled with blanks, keeping username and
            // log in columns 7 and 8.
            if (entry.unitData != null)
            {
                data[row][col++] = getAssetType(entry.unitData.assetType);
                data[row][col++] = entry.unitData.id;
                data[row][col++] = getFactorySerialNumber(entry.unitData.factorySerialNumber, entry.unitData.solarcommID);
                data[row][col++] = entry.unitData.solarcommID;
                data[row][col++] = entry.unitData.connectionAddress;
            }
            else
            {
                data[row][col++] = "";
                data[row][col++] = "";
                data[row][col++] = "";
                data[row][col++] = "";
                data[row][col++] = "";
            }
            
            if (entry.accountName != null)
            {
                data[row][col++] = entry.accountName;
            }
            else
            {
                data[row][col++] = "";
            }
            
            data[row][col] = entry.message != null ? entry.message : "";
            
            row++;
        }
        
        return data;
    }
    
    /**
     * Produces the same sorted and filtered set as filter, but as a list. Each removeIf removes
     * entries that fail the matching condition in filter.
     */
    private List<LogEntry> getLogEntries()
    {
        List<LogEntry> entries;
        synchronized(logs)
        {
            // The copy is taken under the lock, so the filtering below can run without holding it.
            entries = new ArrayList<>(logs);
        }
        
        String
            user = !"".equals(userFilter.getText()) ? userFilter.getText() : null,
            unit = !"".equals(unitFilter.getText()) ? unitFilter.getText() : null;
        String tag = TAG_VALUES[tagSelector.getSelectedIndex()];
        
        entries.removeIf(l -> user != null && (l.accountName == null || !l.accountName.contains(user)));
        entries.removeIf(l -> unit != null && (l.unitData == null || !l.unitData.id.contains(unit)));
        entries.removeIf(l -> tag != null && !tag.equals(l.tag));
        entries.sort((first, second) -> Long.compare(second.date, first.date));
        
        return entries;
    }
    
    /**
     * Turns the numeric asset type into a label for the unit_type column. Codes outside 0–6 give
     * an empty string.
     */
    private String getAssetType(int type)
    {
        switch (type)
        {
            case 0:
                return "Message Board";
            case 1:
                return "Permanent Message Board";
            case 2:
                return "Arrow Board";
            case 3:
                return "Solar Trak Unit";
            case 4:
                return "Traffic Camera";
            case 5:
                return "Solar Comm";
            case 6:
                return "Solar Comm Sensor";
            default:
                return "";
        }
    }
    
    /**
     * Uses the controller id only when the serial number is null or empty and the id is not. ("",
     * "X12") gives "X12"; ("", null) gives "" back unchanged.
     */
    private String getFactorySerialNumber(String factorySerialNumber, String solarCommID)
    {
        if ((factorySerialNumber == null || factorySerialNumber.isEmpty()) && (solarCommID != null && !solarCommID.isEmpty()))
        {
            return solarCommID;
        }
        
        return factorySerialNumber;
    }

    @Override
    public void windowActivated(WindowEvent ev)
    {
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
        // Runs after dispose, from OK or the window close box, so the next viewLogs starts from an
        // empty cache.
        logs.clear();
    }

    @Override
    public void windowClosing(WindowEvent ev)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent ev)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent ev)
    {
    }

    @Override
    public void windowIconified(WindowEvent ev)
    {
    }

    @Override
    public void windowOpened(WindowEvent ev)
    {
    }
}
