/*
 * Manages one traffic-aware route sensor. It holds the sensor's route endpoints, its sampling
 * schedule and its display settings, builds a Swing panel for editing them, and supplies a map
 * marker and a route highlight color. Endpoints come from a saved payload, from the two text
 * fields, or from a two-click mouse capture. Once both endpoints are set, a control message asks
 * the service for the route. setServiceResponse then stores the polyline and the reading, creates
 * the map component and moves the editor to the edit step. Every edit goes through detectChanges,
 * which compares the settings with the initialState save point on the event thread, and
 * populateMessage writes the current settings back into a payload.
 */
package com.seltanex.commandcenter;

import com.seltanex.graphutil.PolylineUtil;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.ui.ColorDef;
import com.seltanex.ui.SteelCheckBox;
import com.seltanex.util.DateUtil;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;

import org.jdatepicker.impl.DateComponentFormatter;
import org.jdatepicker.impl.JDatePanelImpl;
import org.jdatepicker.impl.JDatePickerImpl;
import org.jdatepicker.impl.UtilDateModel;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * The parent TrafficServiceComponent supplies the sensor id, the selection state, the map page and
 * the panel that hosts the message panel; nearly every method here reaches the map through it.
 */
public class TrafficAwareRouteServiceProvider implements TrafficServiceProvider
{

    /**
     * Tag passed to every Log call in this class.
     */
    private static String LOG_ID = "TrafficAwareRouteServiceProvider";
    
    /**
     * Image shown by showSpinner while a service call is outstanding.
     */
    public static final String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";
    
    /**
     * Editor steps: GET_POINTS until a service response arrives, EDIT afterwards. currentStep
     * starts at 0, so a new instance begins in GET_POINTS.
     */
    private static final int CURRENT_STEP_GET_POINTS = 0;
    private static final int CURRENT_STEP_EDIT = 1;

    // 18 = average speed, 17 = travel time (see updateReadingValue)
    private static final int[] readingTypeValues = new int[] {18, 17};
    /**
     * Built index-for-index from readingTypeValues, so index i in the selector and in
     * readingTypeDescriptions always refers to readingTypeValues[i].
     */
    private static final String[] readingTypeDescriptions = Arrays.stream(readingTypeValues)
                    .mapToObj((v) -> MsgItsDataSources.ItsSource.getUnits(v))
                    .toArray(String[]::new);
    
    /**
     * Master "Active" flag. When it is false and the sensor is not selected, setupComponents hides
     * every panel row below the checkbox, and the map shows neither the unit nor the highlight.
     */
    private boolean enabled=true;
    /**
     * Both endpoints must be non-null before initiateTrafficAwareRouteServiceCall sends anything.
     */
    private GeoPosition startPoint;
    private GeoPosition endPoint;
    /**
     * Set from the date pickers. settingsHaveChanged compares them only as Y-M-D strings, so the
     * time of day never counts as a change.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Null means the field is empty or unparseable. In that case populateMessage leaves the
     * payload's value as it was.
     */
    private Integer minutesBetweenSamples;
    /**
     * Hours come from the HourSelector widgets and are stored in the payload's Zulu fields without
     * conversion.
     */
    private Integer offHourSamplingStartHour;
    private Integer offHourSamplingEndHour;
    private Integer minutesBetweenOffHourSamples;
    private String sensorName;
    /**
     * Defaults to 18, the first entry of readingTypeValues.
     */
    private int readingType = readingTypeValues[0];
    private boolean showAsUnitOnMap=true;
    /**
     * Whole percent along the route. calculateNominalPosition rewrites it from the position text
     * field, using 0 when the text does not parse.
     */
    private Integer unitPositionOffsetPercent;
    private boolean showRouteHighlightOnMap=true;
    private Integer highlightReferenceValue;
    /**
     * Also the fallback key in highlightColorChanged when the chosen name has no color map.
     */
    private String colorMapName = "default";
    
    /**
     * Null until the first deferred detectChanges check runs, so that first check always notifies
     * the map page.
     */
    private Boolean hasUnsavedChanges;

    /**
     * Local copy set only by setSelected and read by setupComponents. isSelected() itself returns
     * the parent's state, not this field.
     */
    private boolean isSelected;

    private JPanel guiPanel;
    
    /**
     * Supplies the providerId sent with each service call and the logo file used for icons.
     */
    private TrafficServiceClientInfo clientInfo;

    /**
     * Rounded from lastResponse by updateReadingValue, or pushed directly by setNewReadingValue.
     * getHighlightColor compares it with highlightReferenceValue.
     */
    private Integer lastReadingValue;
    private TrafficServiceSensorPayload.ResponseData lastResponse;
    private Date lastSampleDate;


    /**
     * Epoch milliseconds. setServiceResponse sets it five minutes ahead, and callers can read or
     * move it through getNextReadTime and setNextReadTime.
     */
    private long nextReadTime; // used for scheduling
    private TrafficServiceComponent parent;


    private int currentStep;


    /**
     * Each *TextCurrentValue holds the last committed text of its field. The focus listeners
     * compare against it, so leaving a field unchanged does not reparse it or call the service
     * again.
     */
    private JTextField startPointTextField = new JTextField(30);
    private String startPointTextCurrentValue = "";
    private JTextField endPointTextField = new JTextField(30);
    private String endPointTextCurrentValue = "";

    /**
     * Null until a service response arrives. It is cleared again when a capture starts or
     * completes.
     */
    private List<GeoPosition> routePolyline;
    /**
     * Non-null while a mouse capture started by startProcess is in progress.
     */
    private CaptureRouteListener routeListener;

    private JButton resetRouteButton;

    private JTextField sensorNameTextField;

    private JTextField sensorPositionTextField;

    private JLabel currentReadingSampleTimeLabel = new JLabel();

    /**
     * Remembers the last name text handled, so the document listener ignores events that leave the
     * text the same.
     */
    private String currentSensorNameText = "";

    /**
     * Starts as "" while the field shows a number, so the first document event always recalculates
     * the position.
     */
    private String currentSensorPositionText = "";

    private JComboBox<String> readingTypeSelector;
    
    /**
     * Two providers receive the same reading value. One fills the sub-component area of the map
     * marker, the other fills the "Last Reading" row of the panel.
     */
    private SensorMapComponentProvider mapComponentProvider = new SensorMapComponentProvider();
    private SensorMapComponentProvider guiComponentProvider = new SensorMapComponentProvider();

    /**
     * Created in setServiceResponse and discarded by startProcess. While it is null,
     * getNominalPosition and getEscapeVector return null even if values were computed.
     */
    private SmartZoneMapComponent mapComponent;

    /**
     * Point at unitPositionOffsetPercent along routePolyline, as computed by
     * calculateNominalPosition.
     */
    private GeoPosition nominalPosition;

    /**
     * The route direction at the nominal position rotated by a quarter turn: a direction (a, b)
     * becomes (-b, a).
     */
    private GeoPosition escapeVector;
    /**
     * Thresholds used by getHighlightColor. highlightColorChanged replaces it whenever the color
     * map name or the reference value changes.
     */
    HighlightColorMap highlightColorMap;
    /**
     * Created lazily by showMessage or showSpinner inside the parent's GUI panel. It is shown in
     * place of guiPanel, and the two swap visibility.
     */
    private JPanel messagePanel=null;
    private String readingTypeDescription = readingTypeDescriptions[0];

    private JTextField highlightReferenceValueTextField = new JTextField(3);

    private JButton selectDeselectButton;

    private JDatePickerImpl startDatePicker;

    private JDatePickerImpl endDatePicker;

    /**
     * Receives the result of the two-point mouse capture started in startProcess.
     */
    private class CaptureRouteListener implements PolylineListener {

        @Override
        public void setPolyline(List<GeoPosition> polyline)
        {
            Log.info(LOG_ID, "got polyline callback");
            // The capture was requested with a count of 2, so index 0 is the first click (start)
            // and index 1 the second (end).
            startPoint = polyline.get(0);
            endPoint = polyline.get(1);
            startPointTextCurrentValue = "" + startPoint;
            startPointTextField.setText(startPointTextCurrentValue);
            endPointTextCurrentValue = "" + endPoint;
            endPointTextField.setText(endPointTextCurrentValue);
            // Drops the old route so that no stale polyline is drawn before the new response
            // arrives.
            routePolyline = null;
            
            setupComponents();
            
            // Shows the spinner over the capture message and requests the route for the new
            // endpoints.
            initiateTrafficAwareRouteServiceCall();
            
        }

        @Override
        public void actionCanceled()
        {
            // currentStep stays at GET_POINTS, so the fields that need a route stay disabled after
            // a cancel.
            routeListener = null;
            if ( messagePanel != null )
                messagePanel.setVisible(false);
            guiPanel.setVisible(true);
            detectChanges();
        }

        @Override
        public void cancelWithError(Exception ex)
        {
            // Treated exactly like a user cancel; the exception is not logged here.
            actionCanceled();
        }

    }
    

    /**
     * Constructor for a new sensor. createGui must run before setReadingType and setupComponents,
     * because both use widgets that createGui builds. populateMessage then copies the defaults
     * into initialState, so the new sensor starts with a save point equal to its current settings.
     */
    public TrafficAwareRouteServiceProvider(TrafficServiceComponent parent, TrafficServiceClientInfo clientInfo)
    {
        try
        {
            this.parent = parent;
            this.clientInfo = clientInfo;
            
            setupInstanceUiHooks();
            createGui();
            
            routePolyline = null;
            setReadingType(readingType);
            setupComponents();
            populateMessage(initialState);
            detectChanges();
            
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, "constructor error for new instance", e);
            // Logged here with context, then rethrown so the caller still sees the failure.
            throw e;
        }
    }


    /**
     * Constructor that rebuilds a saved sensor. Nullable payload fields override the defaults only
     * when they are present, and the same widget-building order as the new-instance constructor
     * applies.
     */
    public TrafficAwareRouteServiceProvider(TrafficServiceComponent parent, TrafficServiceSensorPayload instanceData)
    {
        try
        {
            this.parent = parent;
            this.clientInfo = instanceData.clientInfo;
            
            // A missing active flag keeps the default of true.
            if ( instanceData.active != null )
                this.enabled = instanceData.active;

            if ( instanceData.startPosition != null )
            {
                // Converts the payload position into a GeoPosition and shows it in the field.
                // Setting the committed value as well keeps focusLost from treating it as an edit.
                this.startPoint = new GeoPosition(instanceData.startPosition.getLatitude(), instanceData.startPosition.getLongitude());
                startPointTextCurrentValue = "" + startPoint;
                this.startPointTextField.setText(startPointTextCurrentValue);
            }
            
            if ( instanceData.endPosition != null )
            {
                this.endPoint = new GeoPosition(instanceData.endPosition.getLatitude(), instanceData.endPosition.getLongitude());
                endPointTextCurrentValue = "" + endPoint;
                this.endPointTextField.setText(endPointTextCurrentValue);
            }

            this.startDate = DateUtil.parseStartYMDToLocal(instanceData.startDateYMD);
            this.endDate = DateUtil.parseEndYMDToLocal(instanceData.endDateYMD);
            this.minutesBetweenSamples = instanceData.minutesBetweenSamples;
            this.offHourSamplingStartHour = instanceData.offHourSamplingStartHourZulu;
            this.offHourSamplingEndHour = instanceData.offHourSamplingEndHourZulu;
            this.minutesBetweenOffHourSamples = instanceData.minutesBetweenOffHourSamples;
            this.sensorName = instanceData.sensorName;
            
            if ( instanceData.showSensor != null )
                this.showAsUnitOnMap = instanceData.showSensor;

            // Rounds the saved offset to a whole percent. The text field shows this value, and
            // calculateNominalPosition later reparses it from there.
            if ( instanceData.positionOffsetPercent != null )
                this.unitPositionOffsetPercent = (int)Math.round(instanceData.positionOffsetPercent);

            if ( instanceData.showRouteHighlight != null )
                this.showRouteHighlightOnMap = instanceData.showRouteHighlight;
            
            this.highlightReferenceValue = instanceData.highlightReferenceValue;
            
            // Looks up the saved color map at once. A missing name keeps "default" and leaves the
            // lookup to later events.
            if ( instanceData.highlightColorMapName != null )
            {
                this.colorMapName = instanceData.highlightColorMapName;
                highlightColorChanged();
            }

            // Runs after every restored field is assigned, so createGui seeds each widget with its
            // restored value.
            setupInstanceUiHooks();
            createGui();
            
            routePolyline = null;
            
            // A type that is not in readingTypeValues is ignored by setReadingType, leaving the
            // default 18 selected.
            setReadingType(instanceData.readingType);
            
            setupComponents();
            
            // Snapshots the restored state as the baseline, so a freshly loaded sensor shows no
            // unsaved changes until setSavePointData replaces the baseline or the user edits.
            populateMessage(initialState);
            detectChanges();
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, "constructor error reconstituting a saved instance ", e);
            throw e;
        }
        
    }

    
    /**
     * A saved sensor with both endpoints fetches its route right away; one without them waits for
     * the user.
     */
    public void makeInitialRequests()
    {
        if ( this.startPoint != null && this.endPoint != null )
            initiateTrafficAwareRouteServiceCall();
    }

    
    /**
     * Does nothing unless both endpoints are set. The spinner
     * stays up until setServiceResponse hides it. A failed send is logged and shown as a
     * message in place of the spinner.
     */
    private void initiateTrafficAwareRouteServiceCall()
    {
        if ( startPoint == null || endPoint == null )
            return;
        showSpinner();
        // The request carries only the two endpoints, the parent's sensor id and the provider id,
        // flagged with callService. Sampling and display settings are not part of it.
        MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
        msg.callService = true;
        msg.servicePayload = new TrafficServiceSensorPayload();
        msg.servicePayload.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(startPoint.getLatitude(), startPoint.getLongitude());
        msg.servicePayload.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(endPoint.getLatitude(), endPoint.getLongitude());
        msg.servicePayload.id = parent.getId();
        msg.servicePayload.serviceProviderId = clientInfo.providerId;
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (IOException e)
        {
            Log.error(LOG_ID, "sendControlMessage failed for trafficAwareRouteService", e);
            // showSpinner queued its own content update first, so this message runs after it and
            // replaces the spinner.
            SwingUtilities.invokeLater(() -> showMessage("Calling the service failed. Please try again."));
        }
    }
    
    
    /**
     * Applies a route response. It stores the polyline and the reading and schedules the next
     * read. It then creates a fresh map component before calculateNominalPosition, so that the
     * position change reaches the map page, and registers the component. Finally it switches to
     * the edit step and re-enables the fields.
     */
    public void setServiceResponse(TrafficServiceSensorPayload servicePayload)
    {
        this.lastResponse = servicePayload.responseData;
        // readingTimeMillis is epoch milliseconds; the label shows it in the parent's format.
        this.lastSampleDate = new Date(servicePayload.responseData.readingTimeMillis);
        this.currentReadingSampleTimeLabel.setText(TrafficServiceComponent.formatLastSampleTime(lastSampleDate));
        
        this.routePolyline = new ArrayList<>();
        for ( TrafficServiceSensorPayload.TSSPGeoPosition rp : lastResponse.polyline )
        {
            this.routePolyline.add(new GeoPosition(rp.getLatitude(), rp.getLongitude()));
        }

        // initiate a read 5 minutes from now
        nextReadTime = System.currentTimeMillis() + (5  * 60 * 1000);

        // Derives the current reading from the new response before any repaint uses it.
        updateReadingValue();

        mapComponent = new SmartZoneMapComponent();
        calculateNominalPosition();
        parent.getMapPage().addTrafficServiceMapComponent(parent.getId(), this);

        currentStep = CURRENT_STEP_EDIT;
        
        setupComponents();

        hideSpinner();
    }


    /**
     * Replaces the baseline that settingsHaveChanged compares against, so the warning clears once
     * the current settings match the saved ones.
     */
    public void setSavePointData(TrafficServiceSensorPayload tssp)
    {
        initialState = tssp;
        detectChanges();
    }

    

    /**
     * Pushes a reading that arrived outside a route response. lastResponse is left untouched, so a
     * later change of reading type recomputes the value from the older response. A null
     * readingDate clears the sample date.
     */
    public void setNewReadingValue(Long readingDate, Integer value)
    {
        lastReadingValue = value;
        lastSampleDate = readingDate != null ? new Date(readingDate) : null;
        
        this.mapComponentProvider.setReadingValue(lastReadingValue);
        this.guiComponentProvider.setReadingValue(lastReadingValue);
        currentReadingSampleTimeLabel.setText(TrafficServiceComponent.formatLastSampleTime(lastSampleDate));
        guiPanel.repaint();
        // The main map is repainted as well, because getHighlightColor depends on
        // lastReadingValue.
        parent.getMapPage().mapKit.getMainMap().repaint();
    }
    
    

    public long getNextReadTime()
    {
        return nextReadTime;
    }

    public void setNextReadTime(long nextReadTime)
    {
        this.nextReadTime = nextReadTime;
    }

    public String getSensorId()
    {
        return parent.getId();
    }

    public int getReadingType()
    {
        return readingType;
    }

    public GeoPosition getNominalPosition()
    {
        return mapComponent != null ? nominalPosition : null;
    }

    @Override
    public GeoPosition getEscapeVector()
    {
        return mapComponent != null ? escapeVector : null;
    }
    

    @Override
    public AbstractMapComponent getSmartZoneMapComponent()
    {
        return mapComponent;
    }
    

    /**
     * Selection is owned by the parent; the local isSelected field only drives panel visibility.
     */
    public boolean isSelected()
    {
        return parent.isSelected();
    }


    /**
     * Wires the fields that exist before createGui runs. Each numeric listener first resets its
     * field to null and then parses the text: "15" gives 15, while "" or "5x" leaves null. It then
     * checks for changes.
     */
    private void setupInstanceUiHooks()
    {
        minutesBetweenSamplesTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) (DocumentEvent e) -> {
            minutesBetweenSamples = null;
            try {
                minutesBetweenSamples = Integer.parseInt(minutesBetweenSamplesTextField.getText());
            }
            catch (NumberFormatException nfe) {/*ignore*/}
            detectChanges();
        });
        
        minutesBetweenOffHourSamplesTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) (DocumentEvent e) -> {
            minutesBetweenOffHourSamples = null;
            try {
                minutesBetweenOffHourSamples = Integer.parseInt(minutesBetweenOffHourSamplesTextField.getText());
            }
            catch (NumberFormatException nfe) {/*ignore*/}
            detectChanges();
        });

        highlightReferenceValueTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) (DocumentEvent e) -> {
            highlightReferenceValue = null;
            try {
                highlightReferenceValue = Integer.parseInt(highlightReferenceValueTextField.getText());
            }
            catch (NumberFormatException nfe) {/*ignore*/}
            // A new reference value changes the color thresholds, so the color map is looked up
            // again.
            highlightColorChanged();
            detectChanges();
        });

        startPointTextField.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e)
            {
                // Only text that differs from the last committed value is processed. The endpoint
                // is cleared first, so text that does not parse leaves it null, and the service is
                // called only when the other endpoint is already set.
                if ( ! startPointTextCurrentValue.equals(startPointTextField.getText()) )
                {
                    startPoint = null;
                    startPointTextCurrentValue = startPointTextField.getText();
                    try
                    {
                        startPoint = TrafficServiceComponent.parseGeoPositionString(startPointTextCurrentValue);
                        if ( endPoint != null )
                            initiateTrafficAwareRouteServiceCall();
                    }
                    catch ( Exception nfe ) { /*ignore*/ }
                    
                }
                detectChanges();
            }
            
            @Override
            public void focusGained(FocusEvent e)
            {
            }
        });        
        endPointTextField.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e)
            {
                if ( ! endPointTextCurrentValue.equals(endPointTextField.getText()) )
                {
                    endPoint = null;
                    endPointTextCurrentValue = endPointTextField.getText();
                    try
                    {
                        endPoint = TrafficServiceComponent.parseGeoPositionString(endPointTextCurrentValue);
                        if ( startPoint != null )
                            initiateTrafficAwareRouteServiceCall();
                    }
                    catch ( Exception nfe ) { /*ignore*/ }
                }
                detectChanges();
            }
            
            @Override
            public void focusGained(FocusEvent e)
            {
            }
        });        
        
    }


    private SteelCheckBox masterEnableCheckBox = new SteelCheckBox();

    private JTextField minutesBetweenSamplesTextField=new JTextField(3);

    private JTextField minutesBetweenOffHourSamplesTextField = new JTextField(3);

    private HourSelector offHoursStartSelector;

    private HourSelector offHoursEndSelector;

    private JPanel unsavedChangeWarning;
    
    /**
     * Builds the settings panel once; later calls return the same panel. Rows are stacked by
     * bumping c.gridy. Insertion order matters, because setupComponents hides every component
     * added after masterEnableCheckBox.
     */
    public Component createGui()
    {
        if ( guiPanel != null )
            return guiPanel;
        
        GridBagLayout layout = new GridBagLayout();        
        guiPanel = new JPanel(layout) {
        };
        
        
        GridBagConstraints c = new GridBagConstraints();
        
        
        unsavedChangeWarning = new JPanel();
        unsavedChangeWarning.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel unsavedChangeWarningLabel = new JLabel("\u2757 unsaved changes");
        unsavedChangeWarningLabel.setFont(unsavedChangeWarningLabel.getFont().deriveFont(24f));
        unsavedChangeWarningLabel.setForeground(Color.RED);
        unsavedChangeWarning.add(unsavedChangeWarningLabel);
        unsavedChangeWarning.setVisible(false);
        
        // A new GridBagConstraints has gridy RELATIVE (-1), so the first increment places the
        // warning in row 0.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.CENTER;
        guiPanel.add(unsavedChangeWarning, c);
        
        selectDeselectButton = new JButton("select");
        selectDeselectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                parent.setSelected(!parent.isSelected());
            }
        });
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.CENTER;
        guiPanel.add(selectDeselectButton, c);
        

        masterEnableCheckBox.setSelected(enabled);
        masterEnableCheckBox.setColored(true);
        masterEnableCheckBox.setSelectedColor(ColorDef.GREEN);
        masterEnableCheckBox.setText("Active");
        masterEnableCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The checkbox state is applied on a later event-thread pass.
                SwingUtilities.invokeLater(()->setEnabled(masterEnableCheckBox.isSelected()));
            }
        });
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_START;
        // The warning and the select button sit above this checkbox and stay visible. Every row
        // added after it can be hidden.
        guiPanel.add(masterEnableCheckBox, c);
        
        
        SeparatorTitled routeSeparator = new SeparatorTitled("route");
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        // Separators use their own constraints with horizontal fill but share the row counter
        // through ++c.gridy.
        separatorConstraints.gridy = ++c.gridy;
        separatorConstraints.gridx = 0;
        separatorConstraints.gridwidth = 3;
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        guiPanel.add(routeSeparator, separatorConstraints);        

        JLabel label = new JLabel("Start Point");
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(label, c);
        
        startPointTextField.setToolTipText("Enter start of route as latitude, longitude");
        c.gridy++;
        guiPanel.add(startPointTextField, c);
        
        label = new JLabel("End Point");
        c.gridy++;
        guiPanel.add(label, c);
        
        c.gridy++;
        endPointTextField.setToolTipText("Enter end of route as latitude, longitude");
        guiPanel.add(endPointTextField, c);
        
        resetRouteButton = new JButton();
        resetRouteButton.setText("Reset Route");
        resetRouteButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                // Resetting the route discards the current route and map marker and starts a new
                // two-point capture.
                startProcess();
            }
        });
        
        GridBagConstraints resetButtonConstraints = new GridBagConstraints();
        resetButtonConstraints.gridy = ++c.gridy;
        resetButtonConstraints.gridx = 0;
        resetButtonConstraints.gridwidth = 3;
        resetButtonConstraints.anchor = GridBagConstraints.CENTER;
        guiPanel.add(resetRouteButton, resetButtonConstraints);

        SeparatorTitled samplingSeparator = new SeparatorTitled("sampling");
        GridBagConstraints samplingSeparatorConstraints = new GridBagConstraints();
        samplingSeparatorConstraints.gridy = ++c.gridy;
        samplingSeparatorConstraints.gridx = 0;
        samplingSeparatorConstraints.gridwidth = 3;
        samplingSeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        guiPanel.add(samplingSeparator, samplingSeparatorConstraints);
        
        // Caption keys read by the date panel. The same set serves both pickers.
        Properties pickerCaptions = new Properties();
        pickerCaptions.put("text.today", "Today");
        pickerCaptions.put("text.month", "Month");
        pickerCaptions.put("text.year", "Year");
        this.startDatePicker = new JDatePickerImpl(new JDatePanelImpl(new UtilDateModel(), pickerCaptions), new DateComponentFormatter());
        ((UtilDateModel)this.startDatePicker.getModel()).setValue(startDate);
        // With text editing off, dates can only be chosen from the popup, which fires the action
        // listener below.
        this.startDatePicker.setTextEditable(false);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_END;
        JPanel startDateContainer = new JPanel();
        startDateContainer.add(new JLabel("Start on"));
        startDateContainer.add(startDatePicker);
        
        guiPanel.add(startDateContainer, c);
        startDatePicker.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startDate = (Date) startDatePicker.getModel().getValue();
                detectChanges();
            }
        });
        
        this.endDatePicker = new JDatePickerImpl(new JDatePanelImpl(new UtilDateModel(), pickerCaptions), new DateComponentFormatter());
        ((UtilDateModel)this.endDatePicker.getModel()).setValue(endDate);
        this.endDatePicker.setTextEditable(false);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_END;
        JPanel endDateContainer = new JPanel();
        endDateContainer.add(new JLabel("Stop after"));
        endDateContainer.add(endDatePicker);
        
        guiPanel.add(endDateContainer, c);
        endDatePicker.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                endDate = (Date) endDatePicker.getModel().getValue();
                detectChanges();
            }
        });
        

        // Only positive counts are shown. A saved 0 or null leaves the field blank, and its
        // listener is not triggered.
        if ( minutesBetweenSamples != null && minutesBetweenSamples > 0 )
            minutesBetweenSamplesTextField.setText(""+minutesBetweenSamples);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_END;
        JPanel minutesBetweenSamplesContainer = new JPanel();
        minutesBetweenSamplesContainer.add(new JLabel("Minutes between samples"));
        minutesBetweenSamplesContainer.add(minutesBetweenSamplesTextField);
        
        guiPanel.add(minutesBetweenSamplesContainer, c);
        
        
        offHoursStartSelector = new HourSelector();
        // Seeds the selector with the restored hour. The listener is attached afterwards, so
        // seeding does not mark a change.
        offHoursStartSelector.setSelectedHourZulu(offHourSamplingStartHour);
        offHoursStartSelector.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                offHourSamplingStartHour = offHoursStartSelector.getSelectedHourZulu();
                calculateSampling();
                detectChanges();
            }
        });
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_END;
        JPanel offHourSamplingContainer = new JPanel();
        offHourSamplingContainer.add(new JLabel("Off hour sampling"));
        offHourSamplingContainer.add(offHoursStartSelector);
        
        offHoursEndSelector = new HourSelector();
        offHoursEndSelector.setSelectedHourZulu(offHourSamplingEndHour);
        offHoursEndSelector.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                offHourSamplingEndHour = offHoursEndSelector.getSelectedHourZulu();
                calculateSampling();
                detectChanges();
            }
        });
        offHourSamplingContainer.add(new JLabel("through"));
        offHourSamplingContainer.add(offHoursEndSelector);
        guiPanel.add(offHourSamplingContainer, c);
        
        
        
        if ( minutesBetweenOffHourSamples != null && minutesBetweenOffHourSamples > 0 )
            minutesBetweenOffHourSamplesTextField.setText(""+minutesBetweenOffHourSamples);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_END;
        JPanel minutesBetweenOffHourContainer = new JPanel();
        minutesBetweenOffHourContainer.add(new JLabel("Minutes between off hour samples"));
        minutesBetweenOffHourContainer.add(minutesBetweenOffHourSamplesTextField);
        guiPanel.add(minutesBetweenOffHourContainer, c);
        
        SeparatorTitled sensorSeparator = new SeparatorTitled("sensor");
        GridBagConstraints sensorSeparatorConstraints = new GridBagConstraints();
        sensorSeparatorConstraints.gridy = ++c.gridy;
        sensorSeparatorConstraints.gridx = 0;
        sensorSeparatorConstraints.gridwidth = 3;
        sensorSeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        guiPanel.add(sensorSeparator, sensorSeparatorConstraints);
        
        label = new JLabel("Sensor Name");
        c.gridy++;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(label, c);
        
        sensorNameTextField = new JTextField(30);
        c.gridy++;
        guiPanel.add(sensorNameTextField, c);
        // The name is applied here directly, because the document listener is attached only
        // afterwards.
        if ( sensorName != null )
        {
            sensorNameTextField.setText(sensorName);
            currentSensorNameText = sensorNameTextField.getText();
            setSensorName(currentSensorNameText);
        }
        
        // Because of the guard, events that leave the text the same do not call setSensorName
        // again.
        sensorNameTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) (DocumentEvent e) -> {
            if ( ! currentSensorNameText.equals(sensorNameTextField.getText()) )
            {
                currentSensorNameText = sensorNameTextField.getText();
                setSensorName(currentSensorNameText);
            }
        });
        
        
        JPanel readingTypeContainer = new JPanel();
        label = new JLabel("Reading Type");
        readingTypeContainer.add(label);
        
        readingTypeSelector = new JComboBox<String>(readingTypeDescriptions);
        readingTypeSelector.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Maps the selected index back to its type value, for example index 1 gives 17.
                int selectedIndex = readingTypeSelector.getSelectedIndex();
                int value = readingTypeValues[selectedIndex];
                // Applies only real changes. setReadingType sets the selector index again, and the
                // second event finds the value unchanged, so it does not loop.
                if ( readingType != value )
                {
                    readingType = value;
                    setReadingType(value);
                }
            }
        });
        readingTypeContainer.add(readingTypeSelector);
        
        c.gridy++;
        c.anchor = GridBagConstraints.LINE_END;
        guiPanel.add(readingTypeContainer, c);
        
        JPanel lastReadingContainer = new JPanel();
        lastReadingContainer.add(new JLabel("Last Reading "));
        lastReadingContainer.add(currentReadingSampleTimeLabel);
        
        JButton forceReadButton = new JButton("Read Now");
        forceReadButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A manual read is a full route request for the current endpoints; it shows the
                // spinner like any other call.
                initiateTrafficAwareRouteServiceCall();
            }
        });
        lastReadingContainer.add(forceReadButton);

        // Adds the provider's reading display into this row.
        guiComponentProvider.addSubComponents(lastReadingContainer);
        
        c.gridy++;
        guiPanel.add(lastReadingContainer, c);
        
        
        SeparatorTitled displaySeparator = new SeparatorTitled("display");
        GridBagConstraints displaySeparatorConstraints = new GridBagConstraints();
        displaySeparatorConstraints.gridy = ++c.gridy;
        displaySeparatorConstraints.gridx = 0;
        displaySeparatorConstraints.gridwidth = 3;
        displaySeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        guiPanel.add(displaySeparator, displaySeparatorConstraints);
        
        final SteelCheckBox showUnitCheckBox = new SteelCheckBox("Show sensor on map");
        showUnitCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Applied on a later event-thread pass, like the other checkboxes.
                SwingUtilities.invokeLater(()->setShowAsUnitOnMap(showUnitCheckBox.isSelected()));
            }
        });
        showUnitCheckBox.setSelected(showAsUnitOnMap);
        showUnitCheckBox.setColored(true);
        showUnitCheckBox.setSelectedColor(ColorDef.GREEN);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(showUnitCheckBox, c);
        
        GridBagConstraints positionConstraints = new GridBagConstraints();
        JPanel positionContainer = new JPanel();
        label = new JLabel("Position along route (0-100 percent)");
        sensorPositionTextField = new JTextField(3);
        // The field starts at the restored offset, or "0", while currentSensorPositionText is "",
        // so the first edit always recalculates the position.
        sensorPositionTextField.setText(unitPositionOffsetPercent == null ? "0" : "" + unitPositionOffsetPercent);
        
        positionContainer.add(label);
        positionContainer.add(sensorPositionTextField);
        
        // Each real text change reparses the offset and moves the marker along the route.
        sensorPositionTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) (DocumentEvent e) -> {
            if ( ! currentSensorPositionText.equals(sensorPositionTextField.getText()) )
            {
                currentSensorPositionText = sensorPositionTextField.getText();
                calculateNominalPosition();
            }
        });
        
        positionConstraints.gridy = ++c.gridy;
        positionConstraints.gridx = 0;
        positionConstraints.gridwidth = 3;
        positionConstraints.anchor = GridBagConstraints.LINE_END;
        guiPanel.add(positionContainer, positionConstraints);

        final SteelCheckBox showRouteHighlightCheckBox = new SteelCheckBox("Highlight route on map");
        showRouteHighlightCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                SwingUtilities.invokeLater(()->setShowRouteHighlightOnMap(showRouteHighlightCheckBox.isSelected()));
            }
        });
        showRouteHighlightCheckBox.setSelected(showRouteHighlightOnMap);
        showRouteHighlightCheckBox.setColored(true);
        showRouteHighlightCheckBox.setSelectedColor(ColorDef.GREEN);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(showRouteHighlightCheckBox, c);
        
        
        GridBagConstraints colorMapConstraints = new GridBagConstraints();
        JPanel colorMapContainer = new JPanel();
        JComboBox<String> colorMapSelector = new JComboBox<>();
        // Filled from the map page's color map names, preselecting the saved name. The listener is
        // attached only after the loop, so filling the combo box does not trigger
        // highlightColorChanged.
        parent.getMapPage().getSpeedHighlightManagementPanel().getColorMapNames().forEach((s) -> {
            colorMapSelector.addItem(s);
            if ( s.equals(colorMapName) )
                colorMapSelector.setSelectedItem(s);
        });
        
        colorMapSelector.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                colorMapName = (String) colorMapSelector.getSelectedItem();
                highlightColorChanged();
            }
        });

        JLabel colorMapLabel = new JLabel("Color Map");
        colorMapContainer.add(colorMapLabel);
        colorMapContainer.add(colorMapSelector);

        colorMapConstraints.gridy = ++c.gridy;
        colorMapConstraints.gridx = 0;
        colorMapConstraints.gridwidth = 3;
        colorMapConstraints.anchor = GridBagConstraints.LINE_END;
        guiPanel.add(colorMapContainer, colorMapConstraints);


        GridBagConstraints highlightReferenceConstraints = new GridBagConstraints();
        highlightReferenceConstraints.gridy = ++c.gridy;
        highlightReferenceConstraints.gridx = 0;
        highlightReferenceConstraints.gridwidth = 3;
        highlightReferenceConstraints.anchor = GridBagConstraints.LINE_END;
        JPanel highlightReferenceContainer = new JPanel();
        highlightReferenceContainer.add(new JLabel("Highlight reference value"));
        // A null reference value shows an empty field.
        highlightReferenceValueTextField.setText(highlightReferenceValue == null ? "" : "" +highlightReferenceValue);
        highlightReferenceContainer.add(highlightReferenceValueTextField);
        guiPanel.add(highlightReferenceContainer, highlightReferenceConstraints);

        return guiPanel;
    }
    


    /**
     * Passes the raw text to the map marker, then stores whitespace-only names as null, so "  "
     * and no name count as the same for change detection.
     */
    public void setSensorName(String newSensorName)
    {
        sensorName = newSensorName;
        if ( mapComponent != null )
            mapComponent.setSensorName(sensorName);
        
        if ( sensorName != null && sensorName.trim().isEmpty() )
            sensorName = null;
        detectChanges();
    }



    public void setShowAsUnitOnMap(boolean showSensorOnMap)
    {
        this.showAsUnitOnMap = showSensorOnMap;
        // The map page rebuilds its traffic components so the marker appears or disappears.
        parent.getMapPage().refreshTrafficServiceMapComponents();
        detectChanges();
    }
    
    public void setShowRouteHighlightOnMap(boolean showRouteHighlightOnMap)
    {
        this.showRouteHighlightOnMap = showRouteHighlightOnMap;
        parent.getMapPage().refreshTrafficServiceMapComponents();
        detectChanges();
    }

    
    /**
     * Besides refreshing the panel and the map, the marker itself is enabled only when the sensor
     * is active and shown as a unit.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.enabled = isEnabled;
        setupComponents();
        if ( mapComponent != null )
            mapComponent.setEnabled(isEnabled && this.showAsUnitOnMap);
        parent.getMapPage().refreshTrafficServiceMapComponents();
        detectChanges();
    }
    
    
    /**
     * Searches readingTypeValues linearly: 17 gives index 1 and 18 gives index 0. An unknown value
     * changes nothing, but detectChanges still runs.
     */
    public void setReadingType(int newReadingType)
    {
        int index = -1;
        for ( int i = 0; i < readingTypeValues.length; i++ )
        {
            if ( newReadingType == readingTypeValues[i] )
            {
                index = i;
                break;
            }
        }
        
        if ( index >= 0 )
        {
            this.readingType = newReadingType;
            this.readingTypeDescription = readingTypeDescriptions[index];
            mapComponentProvider.setReadingName(this.readingTypeDescription);
            readingTypeSelector.setSelectedIndex(index);
            // Recomputes the shown value for the new type from the last response.
            updateReadingValue();
        }
        
        detectChanges();
    }


    /**
     * Chooses the response field that matches readingType and rounds it to an int, for example an
     * average speed of 42.6 gives 43. It then pushes the value to both providers. Without a
     * response the value becomes null.
     */
    private void updateReadingValue()
    {
        if ( this.lastResponse != null )
        {
            switch ( readingType)
            {
            case 17:
                this.lastReadingValue = (int) Math.round(this.lastResponse.travelTime);
                break;
            case 18:
                this.lastReadingValue = (int) Math.round(this.lastResponse.averageSpeed);
                break;
            }
        }
        else
        {
            this.lastReadingValue = null;
        }
        this.mapComponentProvider.setReadingValue(this.lastReadingValue);
        this.guiComponentProvider.setReadingValue(this.lastReadingValue);
        guiPanel.repaint();
    }


    private void calculateSampling()
    {
    }


    /**
     * Uses the chosen color map. A name with no entry makes the lookup throw NullPointerException,
     * and the "default" map is used instead.
     */
    private void highlightColorChanged()
    {
        try
        {
            highlightColorMap = parent.getMapPage().getSpeedHighlightManagementPanel().getColorMaps().get(colorMapName).getHCM();
        }
        catch (NullPointerException npe)
        {
            highlightColorMap = parent.getMapPage().getSpeedHighlightManagementPanel().getColorMaps().get("default").getHCM();
        }
        parent.getMapPage().repaint();
        detectChanges();
    }

    /**
     * Enables the name, type and position fields only after the route step. It then walks the
     * panel's children in insertion order and hides everything after masterEnableCheckBox unless
     * the sensor is enabled or locally selected.
     */
    private void setupComponents()
    {
        resetRouteButton.setEnabled(true);
        sensorNameTextField.setEnabled(currentStep > CURRENT_STEP_GET_POINTS);
        readingTypeSelector.setEnabled(currentStep > CURRENT_STEP_GET_POINTS);
        sensorPositionTextField.setEnabled(currentStep > CURRENT_STEP_GET_POINTS);

        boolean found = false;
        for ( int i = 0; i < guiPanel.getComponentCount(); i++ )
        {
            Component comp = guiPanel.getComponent(i);
            if ( comp == masterEnableCheckBox )
            {
                found=true;
                continue;
            }
            else if ( found )
            {
                comp.setVisible(enabled || isSelected );
                continue;
            }
        }

    }


    /**
     * Begins capturing a new route. It clears the endpoints, route and map marker, shows
     * instructions in place of the panel, and asks the map page to capture two clicks into a new
     * CaptureRouteListener.
     */
    @Override
    public void startProcess()
    {
        this.currentStep = CURRENT_STEP_GET_POINTS;
        this.routePolyline = null;
        this.startPoint = null;
        this.endPoint = null;
        this.startPointTextField.setText("");
        this.endPointTextField.setText("");
        if ( mapComponent != null )
        {
            // The marker belongs to the old route, so it is taken off the map before capture
            // starts.
            parent.getMapPage().removeTrafficServiceMapComponent(parent.getId());
            mapComponent = null;
        }
        
        showMessage("The mouse is capturing.\n\nClick on a start and end point on the map to designate the route.");
        setupComponents();
        routeListener = new CaptureRouteListener();
        parent.getMapPage().mouseCapturePolyline(2, routeListener);
        parent.getMapPage().repaint();
        detectChanges();
    }

    
    /**
     * Updates the button text and panel visibility. During the capture step, deselecting stops the
     * mouse capture and selecting starts a new one.
     */
    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
        selectDeselectButton.setText(isSelected ? "deselect" : "select");
        setupComponents();
        if ( this.currentStep == CURRENT_STEP_GET_POINTS )
        {
            if ( ! isSelected )
            {
                parent.getMapPage().cancelMouseCapture();
                routeListener = null;
            }
            else
            {
                startProcess();
            }
        }
    }



    public List<GeoPosition> getRoutePolyline()
    {
        return routePolyline;
    }



    /**
     * Selection always wins with blue. Otherwise the ratio is the reading as a percent of the
     * reference: a reading of 45 against 60 gives 75.0. The loop keeps the color of each key up to
     * the ratio and stops at the first larger key, so with ascending keys the largest threshold
     * not above 75.0 decides. A ratio below every key gives null.
     */
    public Color getHighlightColor()
    {
        Color result = null;
        if ( parent.isSelected() )
            result = Color.BLUE;
        else if ( highlightColorMap != null && this.lastReadingValue != null && highlightReferenceValue != null )
        {
            // A reference of 0 gives Infinity, which matches every key, or NaN for a reading of 0,
            // which matches none.
            double ratio = (this.lastReadingValue * 100.0) / highlightReferenceValue;
            for ( Map.Entry<Integer, Color> e : highlightColorMap.getColorMap().entrySet() )
            { 
                if ( e.getKey() <= ratio )
                    result = e.getValue();
                else
                    break;
            }
        }
        return result;
    }


    /**
     * Parses the offset from the text field, falling back to 0, so "abc" places the marker at the
     * route start. It recomputes the position and escape vector only when the route has at least
     * two points, and tells the map page if a marker exists.
     */
    private void calculateNominalPosition()
    {
        this.unitPositionOffsetPercent = 0;
        try
        {
            this.unitPositionOffsetPercent = Integer.parseInt(sensorPositionTextField.getText());
        }
        catch (NumberFormatException e)
        {
            //ignore
        }
        
        if ( this.routePolyline != null && this.routePolyline.size() > 1 )
        {
            GeoPosition[] positionAndDirection = PolylineUtil.calculatePositionAndDirection(routePolyline, unitPositionOffsetPercent);
            // Swaps the direction's coordinates and negates one, giving a perpendicular: direction
            // (0.6, 0.8) becomes (-0.8, 0.6).
            this.escapeVector = new GeoPosition(-positionAndDirection[1].getLongitude(), positionAndDirection[1].getLatitude());
            this.nominalPosition = positionAndDirection[0];
        }
        if ( mapComponent != null )
            parent.getMapPage().trafficServiceSensorPositionChanged(mapComponent);
        
        detectChanges();
    }
    

    /**
     * The sensor's map marker: a pin with the provider logo, the sensor name and the reading
     * sub-components. It tracks its arrow point and paint offset for the map page.
     */
    public class SmartZoneMapComponent extends AbstractMapComponent
    {


      private Box minimizeBar;
      private JLabel idLabel = new JLabel();
      private int xArrow;
      private int yArrow;
      private int xOffset;
      private int yOffset;
      protected JLabel pinIconLabel;
      protected JLabel sensorNameLabel;
      private JComponent pinSubComponent;
        

        public SmartZoneMapComponent()
        {
            // Children are built on the event thread. If the constructor runs elsewhere, they
            // appear only after the queued task runs.
            Runnable r = () -> {
                createChildren();
                setPinMode(true);
            };
            
            if ( SwingUtilities.isEventDispatchThread() )
                r.run();
            else
                SwingUtilities.invokeLater(r);
        }

        public void setLogoImage()
        {
            // Refreshes the pin with the provider's current icon.
            pinIconLabel.setIcon(TrafficAwareRouteServiceProvider.this.getIcon());
            repaint();
        }



        @Override
        public void setPinMode(boolean isPinMode)
        {
            pinMode = isPinMode;
            // Shows only one of the two content panels at a time.
            pinContentPanel.setVisible(pinMode);
            detailContentPanel.setVisible(!pinMode);
            revalidate();
            repaint();
        }

        @Override
        public void setSelected(boolean isSelected)
        {
            // Selection is stored on the parent, so the map, the panel and this marker all share
            // one state.
            parent.setSelected(isSelected);
        }

        @Override
        public boolean isPinMode()
        {
            return false;
        }

        @Override
        public boolean isSelected()
        {
            return parent.isSelected();
        }

        @Override
        public boolean isActive()
        {
            return true;
        }

        @Override
        public boolean isMouseCapturing()
        {
            return parent.getMapPage().isMouseCapturing();
        }

        public void setSensorName(String name) 
        {
            sensorNameLabel.setText(name);
            idLabel.setText(name);
        }

        
        /**
         * Builds the pin panel. addPinView must run first, because it creates pinSubComponent,
         * which getSubComponentContainer returns for the reading sub-components. The detail panel
         * is created empty.
         */
        protected void createChildren()
        {
          	MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);

          	pinContentPanel = new JPanel();
          	pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));

          	pinContentPanel.setOpaque(false);
          	pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          	pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
          	pinContentPanel.addMouseListener(mouseHandler);
          	pinContentPanel.addMouseMotionListener(mouseHandler);

          	addPinView(pinContentPanel);

          	JComponent container = getSubComponentContainer();

          	if ( container != null && mapComponentProvider != null )
          	    mapComponentProvider.addSubComponents(container);

          	add(pinContentPanel);

          	// Build Detail Content Area
          	detailContentPanel = new JPanel();
        }

        private void addPinView(Container container)
        {
            //icon label
            JLabel label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/"+clientInfo.logoFileName));
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            label.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 5, 0));
            container.add(label);

            //sensor name text
            label = sensorNameLabel = new JLabel(sensorNameTextField.getText());
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            label.setForeground(Color.WHITE);
            container.add(label);
            
            
          	pinSubComponent = new JPanel();
          	pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
          	pinSubComponent.setOpaque(false);
          	container.add(pinSubComponent);
          }
          
        
          @Override
          public JComponent getSubComponentContainer()
          {
              return pinSubComponent;
          }
          
          @Override
          public Dimension getPreferredSize()
          {
              // isActive always returns true here, so TINY is used only when the shown content
              // panel is null.
              JComponent content = pinMode ? pinContentPanel : detailContentPanel;
              if (isActive() && content != null)
                  return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
              else
                  return PowerUnit.TINY;
          }
          
          @Override
          public void paintComponent(Graphics gr)
          {
              Graphics2D g = (Graphics2D) gr;
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
              JComponent childComponent = pinMode ? pinContentPanel : detailContentPanel;
              // The draw utility paints the bubble and its arrow and returns where the content
              // origin ended up. Storing that as the position offset lets getPositionOffset report
              // the latest paint.
              Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode,
                              parent.isSelected(), xArrow, yArrow, Color.GREEN);
              
              setPositionOffset(effectiveZeroPoint.x,effectiveZeroPoint.y);
          }

          @Override
          public Point getPositionOffset()
          {
              return new Point(xOffset, yOffset);
          }
          
          @Override
          public void setPositionOffset(int x, int y)
          {
              xOffset = x;
              yOffset = y;
          }
          
          
          
          @Override
          public Point getArrowPosition()
          {
              return new Point(xArrow, yArrow);
          }
  
          @Override
          public void setArrowPosition(int x, int y)
          {
              xArrow = x;
              yArrow = y;
          }
  
          @Override
          public void savePositionHint()
          {
              // Records the arrow point with the map page under this sensor's id.
              parent.getMapPage().addSensorLocationHint(parent.getId(), new Point(xArrow, yArrow));
              
          }    
    }


    /**
     * Writes the current settings into msg. Nullable numbers are written only when set, so any
     * values msg already holds stay in place. The name comes from the text field, with a blank
     * name stored as null, and the Integer offset is stored as a double.
     */
    @Override
    public void populateMessage(TrafficServiceSensorPayload msg)
    {
        msg.active=enabled;
        
        if ( startPoint != null )
            msg.startPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(startPoint.getLatitude(), startPoint.getLongitude());
        
        if ( endPoint != null )
            msg.endPosition = new TrafficServiceSensorPayload.TSSPGeoPosition(endPoint.getLatitude(), endPoint.getLongitude());

        msg.startDateYMD = DateUtil.formatAsYMD(startDate);
        msg.endDateYMD = DateUtil.formatAsYMD(endDate);
        
        if ( minutesBetweenSamples != null )
            msg.minutesBetweenSamples = minutesBetweenSamples;
            
        if ( offHourSamplingStartHour != null )
            msg.offHourSamplingStartHourZulu = offHourSamplingStartHour;

        if ( offHourSamplingEndHour != null )
            msg.offHourSamplingEndHourZulu = offHourSamplingEndHour;
        
        if ( minutesBetweenOffHourSamples != null )
            msg.minutesBetweenOffHourSamples = minutesBetweenOffHourSamples;
        
        msg.readingType = readingType;
        msg.sensorName = sensorNameTextField.getText();
        if ( msg.sensorName != null && msg.sensorName.trim().isEmpty() )
            msg.sensorName = null;
        
        msg.showSensor = showAsUnitOnMap;
        
        msg.positionOffsetPercent = unitPositionOffsetPercent != null ? unitPositionOffsetPercent.doubleValue() : null;
        
        msg.highlightColorMapName = colorMapName;
        
        msg.showRouteHighlight = showRouteHighlightOnMap;
        
        msg.highlightReferenceValue = highlightReferenceValue;
    }
    
    /**
     * Baseline for change detection. It starts as an empty payload, the constructors fill it
     * through populateMessage, and setSavePointData replaces it.
     */
    private TrafficServiceSensorPayload initialState = new TrafficServiceSensorPayload();
    
    /**
     * The check is deferred to the event thread, so the warning label exists by the time it runs.
     * The warning follows every result, but the map page is told only when the result flips, or on
     * the first run.
     */
    private void detectChanges()
    {
        SwingUtilities.invokeLater(()-> {
            boolean changeStatus = settingsHaveChanged();
            unsavedChangeWarning.setVisible(changeStatus);
            if ( hasUnsavedChanges  == null || hasUnsavedChanges != changeStatus )
            {
                hasUnsavedChanges = changeStatus;
                parent.getMapPage().checkTrafficServiceUnsavedChanges();
            }
        });
    }
    

    /**
     * Compares each setting with the baseline in turn and stops at the first difference. Nullable
     * values count as changed when exactly one side is null, and as unchanged when both are null.
     * For readingType, showSensor and showRouteHighlight, a null baseline always counts as a
     * change.
     */
    private boolean settingsHaveChanged()
    {
        if ( initialState.active != enabled )
            return true;
        
        if ( ! SmartZoneMapDrawUtil.positionsAreEquivalent(startPoint, initialState.startPosition) )
            return true;
        
        if ( ! SmartZoneMapDrawUtil.positionsAreEquivalent(endPoint, initialState.endPosition) )
            return true;
        
        if ( startDate != null || initialState.startDateYMD != null )
        {
            if ( startDate == null || initialState.startDateYMD == null )
                return true;
            
            if ( ! initialState.startDateYMD.equals(DateUtil.formatAsYMD(startDate)) )
                return true;
        }

        if ( endDate != null || initialState.endDateYMD != null )
        {
            if ( endDate == null || initialState.endDateYMD == null )
                return true;
            
            if ( ! initialState.endDateYMD.equals(DateUtil.formatAsYMD(endDate)) )
                return true;
        }
        
        if ( minutesBetweenSamples != null || initialState.minutesBetweenSamples != null )
        {
            if ( minutesBetweenSamples == null || initialState.minutesBetweenSamples == null )
                return true;
            
            if ( ! minutesBetweenSamples.equals(initialState.minutesBetweenSamples) )
                return true;
        }

        if ( offHourSamplingStartHour != null || initialState.offHourSamplingStartHourZulu != null )
        {
            if ( offHourSamplingStartHour == null || initialState.offHourSamplingStartHourZulu == null )
                return true;
            
            if ( ! offHourSamplingStartHour.equals(initialState.offHourSamplingStartHourZulu) )
                return true;
        }
        
        if ( offHourSamplingEndHour != null || initialState.offHourSamplingEndHourZulu != null )
        {
            if ( offHourSamplingEndHour == null || initialState.offHourSamplingEndHourZulu == null )
                return true;
            
            if ( ! offHourSamplingEndHour.equals(initialState.offHourSamplingEndHourZulu) )
                return true;
        }
        
        if ( minutesBetweenOffHourSamples != null || initialState.minutesBetweenOffHourSamples != null )
        {
            if ( minutesBetweenOffHourSamples == null || initialState.minutesBetweenOffHourSamples == null )
                return true;
            
            if ( ! minutesBetweenOffHourSamples.equals(initialState.minutesBetweenOffHourSamples) )
                return true;
        }
        
        if ( initialState.readingType == null || readingType != initialState.readingType )
            return true;
        
        if ( sensorName != null || initialState.sensorName != null )
        {
            if ( sensorName == null || initialState.sensorName == null )
                return true;
            
            if ( ! sensorName.equals(initialState.sensorName ) )
                return true;
        }
        
        if ( initialState.showSensor == null || showAsUnitOnMap != initialState.showSensor )
            return true;
        
        if ( unitPositionOffsetPercent != null || initialState.positionOffsetPercent != null )
        {
            if ( unitPositionOffsetPercent == null || initialState.positionOffsetPercent == null )
                return true;
            
            // The Integer is unboxed and compared numerically with the stored double: 25 and 25.0
            // match, 25 and 25.4 do not.
            if ( unitPositionOffsetPercent != initialState.positionOffsetPercent.doubleValue() )
                return true;
        }
        
        if ( colorMapName != null || initialState.highlightColorMapName != null )
        {
            if ( colorMapName == null || initialState.highlightColorMapName == null )
                return true;
            
            if ( ! colorMapName.equals(initialState.highlightColorMapName ) )
                return true;
        }
        
        if ( initialState.showRouteHighlight == null || showRouteHighlightOnMap != initialState.showRouteHighlight )
            return true;
        
        if ( highlightReferenceValue != null || initialState.highlightReferenceValue != null )
        {
            if ( highlightReferenceValue == null || initialState.highlightReferenceValue == null )
                return true;
            
            if ( ! highlightReferenceValue.equals(initialState.highlightReferenceValue) )
                return true;
        }
        
        
        return false;
    }


    /**
     * Shows text and a Cancel button in place of the settings panel, sized to match it. The Cancel
     * button ends any mouse capture and brings the settings back.
     */
    private void showMessage(String content)
    {
        Dimension preferredSize = null;

        if ( messagePanel == null )
        {
            messagePanel = new JPanel();
            messagePanel.setBorder(new EmptyBorder(10,10,10,10));
            messagePanel.setForeground(Color.black);
            messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
            parent.getGuiPanel().add(messagePanel);
        }

        if ( guiPanel != null )
        {
            messagePanel.setMinimumSize(guiPanel.getMinimumSize());
            messagePanel.setMaximumSize(guiPanel.getMaximumSize());
            preferredSize = guiPanel.getPreferredSize();
            messagePanel.setPreferredSize(preferredSize);
            
            guiPanel.setVisible(false);
        }
        messagePanel.removeAll();
        
        JTextArea textArea;
        if ( preferredSize == null )
        {
            textArea = new JTextArea(1,30);
        }
        else
        {
            int charWidth = 20;
            textArea = new JTextArea(1, charWidth);
            // Grows the text area from 20 columns until its preferred width reaches the panel's
            // width, stopping by 50 columns. It then uses one column fewer. If 34 columns is the
            // first width that reaches the panel, the area gets 33 columns.
            while ( charWidth < 50 )
            {
                textArea = new JTextArea(1, charWidth);
                if ( textArea.getPreferredSize().getWidth() >= preferredSize.getWidth())
                    break;
                charWidth += 1;
            }
            textArea = new JTextArea(1, charWidth-1);
        }
            
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.append(content);
        textArea.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        messagePanel.add(textArea);
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancelButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if ( parent.getMapPage().isMouseCapturing() )
                {
                    parent.getMapPage().cancelMouseCapture();
                }
                messagePanel.setVisible(false);
                guiPanel.setVisible(true);
            }
        });
        messagePanel.add(cancelButton);
        messagePanel.add(Box.createVerticalGlue());
        
        messagePanel.setVisible(true);
        messagePanel.revalidate();
        messagePanel.repaint();
    }
    
    
    private void showSpinner()
    {
        if ( messagePanel == null )
        {
            messagePanel = new JPanel();
            messagePanel.setBorder(new EmptyBorder(10,10,10,10));
            messagePanel.setForeground(Color.black);
            messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
            parent.getGuiPanel().add(messagePanel);
        }
        // Creating the panel is immediate, but the content swap is queued. Later queued updates
        // such as hideSpinner or the failure message therefore run after it.
        SwingUtilities.invokeLater(()->{
            Dimension min = guiPanel.getMinimumSize();
            Dimension pref = guiPanel.getPreferredSize();
            Dimension max = guiPanel.getMaximumSize();
            
            messagePanel.setMinimumSize(min);
            messagePanel.setMaximumSize(max);
            messagePanel.setPreferredSize(pref);
            
            messagePanel.removeAll();
            JLabel spinner = new JLabel(EasyIcon.getIcon(SPINNER_IMAGE_PATH));
            spinner.setAlignmentX(Component.CENTER_ALIGNMENT);

            messagePanel.add(spinner);
            JLabel label = new JLabel("Calling Service");
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            messagePanel.add(label);

            guiPanel.setVisible(false);
            messagePanel.setVisible(true);
        });
    }


    private void hideSpinner()
    {
        // Queued after the spinner task, so the spinner cannot reappear over the restored panel.
        SwingUtilities.invokeLater(()->{
            messagePanel.setVisible(false);
            guiPanel.setVisible(true);
            messagePanel.removeAll();
        });
        
    }

    /**
     * No marker exists before a route response. A selected sensor always shows; otherwise it must
     * be active with "show on map" on.
     */
    public boolean shouldShowUnit()
    {
        if ( mapComponent == null )
            return false;
        
        if  ( parent.isSelected() == false && (! enabled || !showAsUnitOnMap) )
            return false;
      
        return true;
    }
    
    public boolean shouldShowPolyline()
    {
        // Needs a non-empty route, and either an active sensor with highlighting on or a selected
        // sensor.
        if ( routePolyline != null && routePolyline.size() > 0 && (( enabled && showRouteHighlightOnMap ) || parent.isSelected()) )
           return true;
        else
            return false;
    }

    @Override
    public Icon getIcon()
    {
        // Returns null without client info or a logo file name.
        return clientInfo == null || clientInfo.logoFileName == null ? null : EasyIcon.getIcon("images/"+clientInfo.logoFileName);
    }


    @Override
    public boolean hasUnsavedChanges()
    {
        // Reflects the last completed deferred check, so it can lag an edit until the queued
        // detectChanges task runs.
        return hasUnsavedChanges;
    }

}
