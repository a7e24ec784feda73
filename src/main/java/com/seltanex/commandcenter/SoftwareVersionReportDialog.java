/*
 * Shows a modal, read-only table of software version records, sorted by organization name and then
 * unit ID, and lets the user export it to CSV or jump to a unit in the main window. The dialog is
 * its own TableModel: the JTable reads rows straight from the sorted report list, which nothing
 * here changes after construction. Go To Unit and a double click both lead to goToUnit, which
 * switches organization, picks a tab by message board type and later fills that tab's quick filter
 * with the unit name. Save runs an export dialog, writes the header and all rows through
 * CsvExporter, and can then open the written file.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.SoftwareVersionReportData;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Acting as its own TableModel lets the table read directly from the report list. Column indices 0
 * to 4 must line up across getColumnName, getValueAt and getData.
 */
public final class SoftwareVersionReportDialog extends JDialog implements TableModel {
    public static final String REPORT_TITLE = TR.get("Software Version Report");
    private static final Color BACKGROUND_COLOR = new Color(32, 32, 32);
    private static final String HELP_TEXT = "";
    
    private final JTable table;
    private final transient List<SoftwareVersionReportData> report;
    private final transient List<TableModelListener> listeners;
    
    SoftwareVersionReportDialog(JFrame owner, List<SoftwareVersionReportData> report) {
        super(owner, true);
        // Sorts a new list by organization name, with ties broken by unit ID. Row indices
        // everywhere below refer to this sorted order, not to the caller's list.
        this.report = report.stream().sorted(Comparator.comparing(SoftwareVersionReportData::getOrganizationName).thenComparing(SoftwareVersionReportData::getUnitID)).collect(Collectors.toList());
        listeners = new ArrayList<>();
        // JTable registers itself as a listener while it is being built, so report and listeners
        // must already be set before this line. createGui and the mouse listener then need the
        // table.
        table = new JTable(this);
        createGui();
        loadInternalListeners();
    }

    @Override
    public int getRowCount() {
        return report.size();
    }

    @Override
    public int getColumnCount() {
        // Five columns, matching cases 0 to 4 in getColumnName and getValueAt.
        return 5;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return "Organization";
        case 1:
            return "Unit ID";
        case 2:
            return "Unit Name";
        case 3:
            return "Unit Address";
        case 4:
            return "Software Version";
        default:
            return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A row past the end yields null rather than an index error.
        if (rowIndex >= report.size()) {
            return null;
        }
        SoftwareVersionReportData data = report.get(rowIndex);
        
        switch (columnIndex) {
        case 0:
            return data.getOrganizationName();
        case 1:
            return data.getUnitID();
        case 2:
            return data.getUnitName();
        case 3:
            return data.getUnitAddress();
        case 4:
            return data.getUnitSoftwareVersion();
        default:
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        // Listeners are stored under a lock on the list itself. No code here sends them events.
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void createGui() {
        table.setForeground(Color.WHITE);
        table.setBackground(BACKGROUND_COLOR);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setGridColor(Color.WHITE);
        table.setShowGrid(true);
        
        JScrollPane reportPane = new JScrollPane(table);
        // The scroll pane first asks for the owner's preferred size, but pack is overridden by
        // setSize at the end of this method.
        reportPane.setPreferredSize(super.getOwner().getPreferredSize());
        reportPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        reportPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        reportPane.getViewport().setBackground(BACKGROUND_COLOR);
        
        JLabel reportLabel = new JLabel(REPORT_TITLE);
        reportLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        reportLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        
        JButton goToUnitButton = new JButton("Go To Unit");
        goToUnitButton.addActionListener((l) -> {
            int row = table.getSelectedRow();
            // getSelectedRow gives -1 when nothing is selected. No row sorter is installed here,
            // so a view row is used directly as an index into report.
            if (row == -1 || !table.isRowSelected(row)) {
                CommandCenter.alert("Please select a unit");
            }
            else {
                goToUnit(report.get(row));
            }
        });

        JButton saveToCsvButton = new JButton("Save");
        saveToCsvButton.addActionListener(this::saveReport);
        saveToCsvButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener((l) -> {
            this.dispose();
        });
        cancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); // Creates a vertical layout for the panel

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(goToUnitButton);
        buttonPanel.add(saveToCsvButton);
        buttonPanel.add(cancelButton);

        // The help text area is added above the table only when HELP_TEXT is non-empty.
        if (!HELP_TEXT.isEmpty()) {
            JTextArea info = new JTextArea(HELP_TEXT);
            info.setEditable(false);
            info.setLineWrap(true);
            info.setWrapStyleWord(true);
            info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
            info.setMargin(new Insets(4, 8, 4, 8));
            panel.add(info);
        }

        panel.add(reportLabel);
        panel.add(reportPane);
        panel.add(buttonPanel);

        getContentPane().add(panel);
        pack();
        // Sets the final size to half the owner's size in each direction, replacing the packed
        // size; for example, a 1600 by 900 owner gives an 800 by 450 dialog.
        setSize(getOwner().getWidth() / 2, getOwner().getHeight() / 2);
    }
    
    private void loadInternalListeners() {
        table.addMouseListener(new MouseListener() {
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click is handled the same way as a press, so the double-click check below runs
                // for both events.
                this.mousePressed(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Clicking in the blank space below the rows gives a row of -1, which is ignored.
                if (e.getClickCount() >= 2) {
                    JTable source = (JTable)e.getSource();
                    // rowAtPoint gives a view row, which equals the report index because the table
                    // is not sorted or filtered.
                    int row = source.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        goToUnit(report.get(row));
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {

            }
            
        });
    }
    
    private void saveReport(ActionEvent event) {
        // If called off the event dispatch thread, the method queues itself there and returns, so
        // the dialogs below are always shown on the Swing thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> saveReport(event)); // rerun the method on the event dispatch thread
            return;
        }
        
        CsvExporter exporter = new CsvExporter();
        // The starting folder comes from a saved preference, which defaults to the current
        // directory. After a successful choice it is updated to the chosen file's parent folder.
        ExportDataDialog dialog = new ExportDataDialog(this, exporter, REPORT_TITLE, CommandCenter.preferences.get("Software Version Report Save Path", "."));
        int retVal = dialog.getValue();
        // Only a return value of 1 from the export dialog goes on to write the file. Any other
        // value does nothing.
        if (retVal == 1) {
            File file = dialog.getFile();
            CommandCenter.preferences.put("Software Version Report Save Path", file.getParent());
            try {
                exporter.export(file, getData());
            
                int result = JOptionPane.showConfirmDialog(this, "Successfully exported Software Version Report to " + file.getAbsolutePath(), SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                // The file is opened only when the user confirms the success message and the
                // export dialog's open-file option is set.
                if(result == JOptionPane.OK_OPTION && dialog.shouldOpenFile()) {
                    Desktop.getDesktop().open(file);
                }
            } catch (IOException ex) {
                // Failures from writing the file and from opening it both end here as an alert.
                CommandCenter.alert(TR.get("Error exporting Software Version Report: " + ex.getLocalizedMessage()));
            }
        }
    }

    private String[][] getData() {
        int colCount = getColumnCount();
        int rowCount = getRowCount();
        // Row 0 holds the column headers, so each report row is shifted down by one. For example,
        // three report rows give a 4 by 5 array.
        String[][] data = new String[rowCount + 1][colCount];
        for (int col = 0; col < colCount; col++) {
            data[0][col] = getColumnName(col);
        }
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                data[row + 1][col] = (String) getValueAt(row, col);
            }
        }
        return data;
    }
    
    private void goToUnit(SoftwareVersionReportData data) {
        // The organization is switched first. A message board type that matches none of the names
        // below stops after this switch and leaves the dialog open.
        CommandCenter.switchToOrganization(data.getOrganizationName());

        Consumer<String> filterTextHandler = null;
        // The type names are compared ignoring case. The three matrix-style boards go to tab 1
        // with the message board filter, radartrailer goes to tab 2 and speedtrailer goes to tab
        // 3.
        if ("fullmatrix".equalsIgnoreCase(data.getMessageBoardType()) || "charcell".equalsIgnoreCase(data.getMessageBoardType()) || "linematrix".equalsIgnoreCase(data.getMessageBoardType())) {
            CommandCenter.setCurrentTab(1);
            filterTextHandler = CommandCenter::setMessageBoardQuickFilterText;
        }
        else if ("radartrailer".equalsIgnoreCase(data.getMessageBoardType())) {
            CommandCenter.setCurrentTab(2);
            filterTextHandler = CommandCenter::setRSTQuickFilterText;
        }
        else if ("speedtrailer".equalsIgnoreCase(data.getMessageBoardType())) {
            CommandCenter.setCurrentTab(3);
            filterTextHandler = CommandCenter::setSLTQuickFilterText;
        }
        
        
        if (filterTextHandler != null) {
            // The handler is copied into a variable assigned only once, because the lambda cannot
            // capture filterTextHandler, which is reassigned above.
            Consumer<String> textFilter = filterTextHandler;
            setVisible(false);
            // The dialog is hidden, then a background thread waits about one second without
            // blocking Swing. It then sets the quick filter to the unit name on the event dispatch
            // thread.
            new Thread(
                () -> {
                    Utilities.sleep(1000);
                    SwingUtilities.invokeLater(() -> {
                        textFilter.accept(data.getUnitName());
                        
                    });
                }
            ).start();
        }
    }
}
