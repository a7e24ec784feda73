/*
 * Shows a modal Swing dialog that lists units with repeated bad-battery incidents, one row per
 * unit, and lets the user save the rows as a CSV file. The dialog is its own read-only TableModel.
 * The constructor filters and sorts the report list once. Each getValueAt call then finds a column
 * descriptor in the static COLUMNS array and applies its function to the row, so averages,
 * extremes and a Status are worked out on every request and never cached. StatusRenderer draws
 * Status cells as red blocks, and saveReport turns the same model values into a string grid for
 * CsvExporter.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.BadBatteryRecordData;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.CsvExporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Because the dialog is its own model, the JTable in the constructor reads cells from the report
 * field through the overridden TableModel methods below.
 */
public class BadBatteryReportDialog extends JDialog implements TableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Set on both the table and the scroll pane viewport, so the area below the last row matches
     * the rows.
     */
    private static final Color BACKGROUND_COLOR = new Color(32, 32, 32);
    /**
     * A running counter used only while COLUMNS is built. The array initializer runs left to
     * right, so the descriptors get indices 0 to 8 in array order, and each index equals the
     * element's position.
     */
    private static       int   idx              = 0;
    /**
     * Each descriptor pairs a header and a value class with a function that gets its row from
     * FunctionParameters. Adding an element here adds a table column and a CSV column with no
     * other change.
     */
    private static final BadBatteryTableModelColumn<?>[] COLUMNS = {
            new BadBatteryTableModelColumn<>(idx++, "Organization", String.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                return data.getOrganizationName();
            }),
            new BadBatteryTableModelColumn<>(idx++, "Unit Name", String.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                return data.getUnitName();
            }),
            new BadBatteryTableModelColumn<>(idx++, "Average Rise Time Hour(s)", Float.class, params -> {
                List<BadBatteryReportData>  report  = params.getReport();
                BadBatteryReportData        data    = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                long sumOfRiseTimes = records.stream().mapToLong(BadBatteryRecordData::getRiseTime).sum();
                // Finds the mean rise time in milliseconds, then divides by 3,600,000 ms per hour.
                // For example, rise times of 5,000,000 and 6,000,000 ms average 5,500,000 ms,
                // about 1.528 hours.
                float avgRiseTime = sumOfRiseTimes * 1.f / (records.size() * 1.f) / (60.f * 60.f * 1000.f);
                BigDecimal TENS = BigDecimal.valueOf(10L);
                // Rounds up to one decimal: it scales by ten, takes the ceiling, then divides by
                // ten. Continuing the example, 15.28 becomes 16 and then 1.6. UNNECESSARY cannot
                // throw here, because a whole number divided by ten always fits exactly in one
                // decimal place.
                return BigDecimal.valueOf(avgRiseTime).multiply(TENS).setScale(0, (RoundingMode.UP)).divide(TENS, 1, RoundingMode.UNNECESSARY).floatValue();
            }),
            new BadBatteryTableModelColumn<>(idx++, "Average Rise Voltage", Float.class, params -> {
                List<BadBatteryReportData>  report  = params.getReport();
                BadBatteryReportData        data    = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                double sumOfVoltageRises = records.stream().mapToDouble(record -> record.getMaxVolts() - record.getMinVolts()).sum();
                // Averages the max-minus-min rise per record and rounds HALF_UP to one decimal.
                // For example, rises of 1.5 and 2.0 average 1.75, shown as 1.8.
                return BigDecimal.valueOf(sumOfVoltageRises / records.size()).setScale(1, RoundingMode.HALF_UP).floatValue();
            }),
            new BadBatteryTableModelColumn<>(idx++, "Day(s) Since First Observation", Long.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                // Units with fewer than two records show zero days and skip the date search.
                if (records.size() < 2) {
                    return 0L;
                }
                // Keeps the record with the smallest date. On a tie the later record in iteration
                // order wins, which gives the same date either way.
                Optional<BadBatteryRecordData> earliestRecord = records.stream().reduce((prior, current) -> {
                    if (prior.getDate() < current.getDate())
                        return prior;
                    return current;
                });
                return earliestRecord.map(data1 -> {
                    // Counts elapsed milliseconds in units of 86,400,000 ms per day, and integer
                    // division drops part days. A first record 36 hours old gives 1.
                    long daySinceObservance = (System.currentTimeMillis() - data1.getDate()) / 86_400_000L;
                    return BigDecimal.valueOf(daySinceObservance).setScale(1, RoundingMode.HALF_UP).longValue();
                }).orElse(0L);
            }),
            new BadBatteryTableModelColumn<>(idx++, "Total Incident Count", Integer.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                return data.getRecordCount();
            }),
            new BadBatteryTableModelColumn<>(idx++, "Min Recorded Voltage", Double.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                // Keeps the record with the lowest minimum voltage. With no records the Optional
                // is empty and the cell becomes NaN.
                Optional<BadBatteryRecordData> minVoltRecord = records.stream().reduce((prior, current) -> {
                    if (prior.getMinVolts() < current.getMinVolts())
                        return prior;
                    return current;
                });
                return minVoltRecord.map(data1 -> BigDecimal.valueOf(data1.getMinVolts()).setScale(1, RoundingMode.HALF_UP).doubleValue()).orElse(Double.NaN);
            }),
            new BadBatteryTableModelColumn<>(idx++, "Max Recorded Voltage", Double.class, params -> {
                List<BadBatteryReportData> report = params.getReport();
                BadBatteryReportData       data   = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                // Mirror of the minimum column: keeps the record with the highest maximum voltage,
                // rounded to one decimal, and gives NaN when there are no records.
                Optional<BadBatteryRecordData> maxVoltRecord = records.stream().reduce((prior, current) -> {
                    if (prior.getMaxVolts() > current.getMaxVolts())
                        return prior;
                    return current;
                });
                return maxVoltRecord.map(data1 -> BigDecimal.valueOf(data1.getMaxVolts()).setScale(1, RoundingMode.HALF_UP).doubleValue()).orElse(Double.NaN);
            }),
            new BadBatteryTableModelColumn<>(idx++, "Severity", Status.class, params -> {
                List<BadBatteryReportData>  report  = params.getReport();
                BadBatteryReportData        data    = report.get(params.getRow());
                Collection<BadBatteryRecordData> records = data.getRecords();
                long sumOfRiseTimes = records.stream().mapToLong(BadBatteryRecordData::getRiseTime).sum();
                // Uses the same hour average as the rise-time column, but rounds HALF_UP to a
                // whole hour instead of up to a tenth.
                float averageRiseTime = (sumOfRiseTimes * 1.f) / (records.size() * 1.f) / (60.f * 60.f * 1000.f);
                // The rounded hours become the Status value, which its constructor clamps to 0..4.
                // For example, 1.4 hours gives 1, so severity is 3. An average of 4.6 hours gives
                // 5, clamped to 4, so severity is 0.
                int status = BigDecimal.valueOf(averageRiseTime).setScale(0, RoundingMode.HALF_UP).intValue();
                return new Status(status);
            }),
    };


    /**
     * Shown above the table by createGui in a read-only text area with word wrap.
     */
    private static final String HELP_TEXT = "This report identifies units which probably have bad batteries. These units are "+
                                            "identified by showing a rise in battery voltage from 12.3v to above 13.5v in the less than 4 hours, "+
                                            "which is significantly more rapid than batteries which retain their full capacity. Each incident of this "+
                                            "happening is recorded, along with the minimum voltage, maximum voltage, and the time it took to rise. "+
                                            "To show up on this report, the unit must have had at least 2 bad battery incidents recorded in the past "+
                                            "10 days (to ensure we are not mis-detecting charging with a high power battery charger).\n\n"+
                                            "Average Rise Time Hour(s): The average number of hours it takes to go from below 12.3v to above 13.5v\n"+
                                            "Average Rise Voltage: The average difference between maximum voltage and minimum voltage\n"+
                                            "Day(s) Since First Observation: The total number of days since the first bad battery incident was "+
                                            "observed, with the 10-day window\n"+
                                            "Total Incident Count: The total number of bad battery incidents observed in the past 10 days\n" +
                                            "Min Recorded Voltage: The lowest observed battery voltage on any given bad battery incident\n"+
                                            "Max Recorded Voltage: The highest observed battery voltage on any given bad battery incident\n"+
                                            "Severity: A value from 0 to 4 representing the overall health of the battery; 0 = Least Severe (Average "+
                                            "Rise Time near 4 hours)  and 4 = Most Severe (Average Rise Time less than 1.5 hours).";


    private final JTable       table;
    private final transient List<BadBatteryReportData> report;
    private final transient List<TableModelListener> listeners;


    /**
     * Modal because super gets true, so opening the dialog blocks input to the owner frame until
     * it is disposed.
     */
    BadBatteryReportDialog(JFrame owner, String organization, List<BadBatteryReportData> report) {
        super(owner, true);
        Log.info(BadBatteryReportDialog.class.getSimpleName(), "Organization: %s", organization);
        // One organization name lets every organization's rows through. Any other name keeps only
        // rows whose organization equals it exactly.
        this.report = report.stream()
                .filter(r -> {
                    if ("SolarTech".equals(organization))
                        return true;
                    return r.getOrganizationName().equals(organization);
                })
                .filter(r -> r.getRecordCount() >= 2)
                .sorted(Comparator.comparing(BadBatteryReportData::getOrganizationName).thenComparing(BadBatteryReportData::getUnitName))
                .collect(Collectors.toList());
        // Must exist before the JTable is created, because the JTable constructor registers itself
        // through addTableModelListener.
        this.listeners = new ArrayList<>();
        // Passing this makes the dialog the table's model. createGui must run afterwards, since it
        // styles and wraps this table.
        this.table = new JTable(this);
        this.createGui();
    }


    @Override
    public int getRowCount() {
        return this.report.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int c) {
        // Finds the column by its stored index rather than by array position, and returns an empty
        // header for an index that matches nothing.
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS).filter(predicate -> predicate.getColumnIndex() == c).findFirst();
        if (column.isPresent())
            return column.get().getColumnName();
        return "";
    }

    @Override
    public Class<?> getColumnClass(int c) {
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS).filter(predicate -> predicate.getColumnIndex() == c).findFirst();
        // Returns null for an unknown index, where getColumnName returns an empty string.
        return column.map(BadBatteryTableModelColumn::getColumnClass).orElse(null);
    }

    @Override
    public boolean isCellEditable(int r, int c) {
        // Every cell is read-only, so JTable never calls setValueAt through editing.
        return false;
    }

    @Override
    public Object getValueAt(int r, int c) {
        // A new FunctionParameters is built for every cell request, and the column function
        // recomputes the value from the report row each time.
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS).filter(predicate -> predicate.getColumnIndex() == c).findFirst();
        if (column.isPresent()) {
            FunctionParameters parameters = new FunctionParameters(r, this.report);
            BadBatteryTableModelColumn<?> col = column.get();
            Function<FunctionParameters, ?> function = col.getFunction();
            Object value = function.apply(parameters);
            // When the value is a Status, StatusRenderer is installed on that column. The model
            // index is converted to the view index first, because the user may have dragged
            // columns into a new order.
            if (value instanceof Status) {
                table.getColumnModel().getColumn(table.convertColumnIndexToView(column.get().getColumnIndex())).setCellRenderer(new StatusRenderer());
                table.repaint();
            }
            return value;
        }
        return null;
    }

    @Override
    public void setValueAt(Object obj, int row, int column) {
        // Nothing at the moment.
    }

    @Override
    public void addTableModelListener(TableModelListener tableModelListener) {
        // Adding the same listener twice has no effect.
        if (!this.listeners.contains(tableModelListener))
            this.listeners.add(tableModelListener);
    }

    @Override
    public void removeTableModelListener(TableModelListener tableModelListener) {
        this.listeners.remove(tableModelListener);
    }


    private void createGui() {
        this.table.setForeground(Color.WHITE);
        this.table.setBackground(BACKGROUND_COLOR);
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        this.table.setGridColor(Color.WHITE);
        this.table.setShowGrid(true);

        JScrollPane reportPane = new JScrollPane(this.table);
        // Starts from the owner's preferred size. The setSize call at the end of createGui then
        // sets the dialog's actual size.
        reportPane.setPreferredSize(super.getOwner().getPreferredSize());
        reportPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        reportPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        reportPane.getViewport().setBackground(BACKGROUND_COLOR);

        JLabel reportLabel = new JLabel(TR.get("Bad Battery Report"));
        reportLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        reportLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

        // Line and word wrapping keep the long help text within the dialog width instead of
        // widening it.
        JTextArea info = new JTextArea(HELP_TEXT);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4, 8, 4, 8));

        JButton saveToCsvButton = new JButton("Save");
        saveToCsvButton.addActionListener(this::saveReport);
        saveToCsvButton.setAlignmentX(JButton.LEFT_ALIGNMENT);

        JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(l -> dispose());
        cancelButton.setAlignmentX(JButton.LEFT_ALIGNMENT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(saveToCsvButton);
        buttonPanel.add(cancelButton);

        panel.add(info);
        panel.add(reportLabel);
        panel.add(reportPane);
        panel.add(buttonPanel);

        getContentPane().add(panel);
        pack();
        // Runs after pack, so the dialog is half the owner's width and height whatever pack
        // computed.
        setSize(getOwner().getWidth() / 2, getOwner().getHeight() / 2);
    }

    private String[][] getData() {
        TableModel model = this.table.getModel();
        final int colCount = model.getColumnCount();
        final int rowCount = model.getRowCount();
        // One extra row, because row 0 holds the column headers and model row r goes to row r + 1.
        String data[][] = new String[rowCount + 1][colCount];

        for (int col = 0; col < colCount; col++) {
            data[0][col] = String.format("%s", model.getColumnName(col));
        }

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                Object value = model.getValueAt(row, col);
                String d = "";
                // Numbers use toString and strings are copied as they are. Status cells become
                // their severity (4 minus value), and any other type or null becomes an empty
                // string.
                if (value instanceof Number) {
                    d = String.format("%s", value.toString());
                }
                else if (value instanceof String) {
                    d = String.format("%s", value);
                }
                else if (value instanceof Status) {
                    d = String.format("%d", ((Status)value).getSeverity());
                }
                data[row+1][col] = d;
            }
        }
        return data;
    }

    private void saveReport(ActionEvent event) {
        // If called off the event thread, the call is queued to run again on it. Only the EDT
        // branch does the work.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> saveReport(event));
        }
        else {
            CsvExporter exporter = new CsvExporter();

            ExportDataDialog dialog = new ExportDataDialog(this, exporter, "Bad Battery Report", CommandCenter.preferences.get("Bad Battery Report Save Path", "."));
            int retVal = dialog.getValue();
            // The export only runs when the dialog returns 1. Any other value leaves without
            // writing anything.
            if (retVal == 1) {
                File file = dialog.getFile();
                // Saves the chosen file's folder as the default for the next export.
                CommandCenter.preferences.put("Bad Battery Report Save Path", file.getParent());
                try {
                    exporter.export(file, getData());
                    int result = JOptionPane.showConfirmDialog(this, "Successfully exported unit data to "+file.getAbsolutePath(), "Bad Battery Report", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    // The file is opened only if the user pressed OK on the message and chose to
                    // open it in the export dialog.
                    if (result == JOptionPane.OK_OPTION && dialog.shouldOpenFile()) {
                        Desktop.getDesktop().open(file);
                    }
                }
                catch (IOException e) {
                    // Catches IOException from both the export and Desktop.open, so a failure to
                    // open the written file is reported with the same export-error alert.
                    CommandCenter.alert(TR.get("Error exporting Bad Battery Report: " + e.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * The type parameter ties the declared column class to the function's return type, so
     * getColumnClass matches what getValueAt returns.
     */
    private static class BadBatteryTableModelColumn<T> {

        private final int columnIndex;
        private final String columnName;
        private final Class<T> columnClass;
        private final Function<FunctionParameters, T> function;

        BadBatteryTableModelColumn(int index, String name, Class<T> type, Function<FunctionParameters, T> function) {
            super();
            this.columnIndex = index;
            this.columnName = name;
            this.columnClass = type;
            this.function = function;
        }

        int getColumnIndex() {
            return columnIndex;
        }

        String getColumnName() {
            return columnName;
        }

        Class<T> getColumnClass() {
            return columnClass;
        }

        Function<FunctionParameters, T> getFunction() {
            return function;
        }
    }

    /**
     * Holds the row number and report list that a column function needs, so every function in
     * COLUMNS takes one argument.
     */
    private static class FunctionParameters {

        private final int row;
        private final List<BadBatteryReportData> report;

        FunctionParameters(int row, List<BadBatteryReportData> report) {
            this.row = row;
            this.report = report;
        }

        int getRow() {
            return row;
        }

        public List<BadBatteryReportData> getReport() {
            return report;
        }
    }

    /**
     * Draws a Status as blocks instead of text. It is installed on the Severity column from
     * getValueAt.
     */
    private static class StatusRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            int height = table.getRowHeight(row);
            int width = table.getColumnModel().getColumn(column).getWidth();
            TableModel model = table.getModel();
            // Ignores the value passed in and reads the cell again from the model, converting the
            // view column back to the model index. The cast assumes the column holds Status
            // values.
            Status status = (Status) model.getValueAt(row, table.convertColumnIndexToModel(column));
            return status.getComponent(0, 0, width, height);
        }
    }

    /**
     * value is the rounded average rise time in hours, clamped to 0..4. A higher value means a
     * slower rise and so a lower severity.
     */
    private static class Status {

        private static final Color RED = new Color(160, 0, 0);
        private static final int MIN_VALUE = 0;
        private static final int MAX_VALUE = 4;

        private final int value;

        /**
         * Values outside 0..4 are clamped to the nearest bound, so a 7-hour average stores 4.
         */
        Status(int value) {
            if (value > MAX_VALUE)
                this.value = MAX_VALUE;
            else if (value < MIN_VALUE)
                this.value = MIN_VALUE;
            else
                this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Inverts value so that faster rises score higher. For example, value 1 gives severity 3.
         */
        int getSeverity() {
            return MAX_VALUE - getValue();
        }

        public JComponent getComponent(int x, int y, int width, int height) {
            // Integer division splits the cell into four equal blocks. For a 103-pixel column each
            // block is 25 pixels, and the leftover pixels stay empty.
            int blockWidth = width / 4;
            return new JComponent() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D graphics = (Graphics2D) g;
                    // Outlines the whole cell in the current color before switching to red for the
                    // blocks.
                    graphics.drawRect(x,y,width,height);
                    graphics.setColor(RED);
                    // Fills severity (4 - value) blocks, each a quarter of the cell width. For
                    // example, value 4 fills none and value 2 fills two blocks.
                    for (int i = 0; i < getSeverity(); i++) {
                        graphics.fillRect(i*blockWidth+2, y+2, blockWidth-2, height-2);
                    }
                    // The tooltip is set while painting: value 4 shows GOOD, 0 or below shows
                    // POOR, and 1 to 3 shows FAIR.
                    if (value >= MAX_VALUE)
                        setToolTipText("GOOD");
                    else if (value <= 0)
                        setToolTipText("POOR");
                    else
                        setToolTipText("FAIR");
                }
            };
        }
    }
}
