/*
 * Shows a partner-feed instance that tracks one dynamic tracking alert, with a small Swing panel
 * and an optional map pin. The constructor builds the panel. Each refresh sends the instance id to
 * the command center and shows a spinner until the reply arrives. The reply's history goes to
 * setRefresh, which stores the nominal position and exit vector, derives an escape vector, and
 * adds or removes the map component depending on whether a nominal position is known. All widget
 * updates are queued on the Swing event thread, and the inner map component reads the outer
 * provider's positions and parent directly.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.partnerfeed.DynamicTrackingAlertHistoryDto;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jxmapviewer.viewer.GeoPosition;

public class PartnerFeedDynamicTrackingProvider implements PartnerFeedProvider {

    private static String LOG_ID = "PartnerFeedIncidentProvider";

    public final static String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";

    /**
     * Alert passed in as the instance data; its name fills the name field and the map pin label on
     * every setupComponents pass.
     */
    MsgScenarioList.DynamicTrackingAlert dta;
    DynamicTrackingAlertHistoryDto mostRecentHistory;

    private PartnerFeedComponent parent;
    private JPanel guiPanel;
    private JPanel messagePanel;
    private JButton selectDeselectButton;
    private SmartZoneMapComponent mapComponent;
    private JTextField instanceNameTextField;
    private JTextField streetMatchTextField;
    
    /**
     * Positions from the latest refresh that carried history; a refresh with null history leaves
     * them unchanged.
     */
    private DtoGeoPosition nominalPosition;
    private DtoGeoPosition escapeVector;
    private DtoGeoPosition exitVector;

    static {
        // Runs once, when the class is loaded, so the factory knows this provider under the
        // "Dynamic Tracking" label.
        PartnerFeedProviderFactory.registerProvider("Dynamic Tracking", PartnerFeedDynamicTrackingProvider.class, false);
    }

    public PartnerFeedDynamicTrackingProvider(PartnerFeedComponent parent) {
      throw new IllegalStateException();
    }
    
    /**
     * Casts instanceData to a DynamicTrackingAlert, so any other type fails here; the failure is
     * logged and rethrown to the caller.
     */
    public PartnerFeedDynamicTrackingProvider(PartnerFeedComponent parent, Object instanceData) {
      try {
            MsgScenarioList.DynamicTrackingAlert dta = (MsgScenarioList.DynamicTrackingAlert) instanceData;
            
            this.parent = parent;
            this.dta = dta;
            mostRecentHistory = new DynamicTrackingAlertHistoryDto();

            // Must come after parent and dta are assigned, because building the panel reads
            // parent.isSelected() and queues a read of dta.name.
            createGui();
            
        }
        catch(Throwable e) {
            Log.error(LOG_ID, "constructor error reconstituting a saved instance ", e);
            throw e;
        }
    }

    @Override
    public String getName() {
        return dta.name;
    }

    @Override
    public void makeInitialRequests() {
        doRefresh();
    }

    @Override
    public void setSavePointData(PartnerFeedInstancePayload tssp) {
    
    }

    @Override
    public void setRefresh(Object refreshData) {
       
        // Queued on the event thread, so it runs after any showSpinner task queued earlier by
        // doRefresh.
        hideSpinner();

        DynamicTrackingAlertHistoryDto mostRecent = (DynamicTrackingAlertHistoryDto) refreshData;
        
        // A null history keeps the previous nominal position and exit vector, so the map pin stays
        // where it was.
        if (mostRecent != null) {
            this.nominalPosition = mostRecent.nominalPosition;
            this.exitVector = mostRecent.exitVector;
        }
        
       
        this.escapeVector = null;
        
        // The escape vector uses the exit vector's components swapped, with the longitude negated:
        // an exit vector with latitude 0.5 and longitude 2.0 gives DtoGeoPosition(-2.0, 0.5); with
        // no exit vector the fixed (-1.0, 0.0) is used.
        if (exitVector != null) {
            this.escapeVector = new DtoGeoPosition(-exitVector.getLongitude(), exitVector.getLatitude());
        }
        else {
            this.escapeVector = new DtoGeoPosition(-1.0D, 0.0D);
        }
       
        // The map component exists exactly while a nominal position is known: it is created and
        // registered with the map page on the first known position, and dropped and unregistered
        // once none is known.
        if (nominalPosition != null) {
          
            // decide whether to add a mapComponent
            if (mapComponent == null) {
                mapComponent = new SmartZoneMapComponent();
                parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), this);
            }
        }
        else {
            if (mapComponent != null) {
                mapComponent = null;
                parent.getMapPage().removePartnerFeedMapComponent(parent.getId());
            }
        }
        // Requested on every refresh, so a moved position or a new escape vector is redrawn even
        // when the component was neither added nor removed.
        parent.getMapPage().scheduleMapUpdate(false, true);        
        
        // May be null; setupComponents then shows the match status "none".
        mostRecentHistory = mostRecent;
        setupComponents();
      
    }
     
    public String getSensorId() { 
        return parent.getId();
    }
        
    /**
     * Null while there is no map component, even if a nominal position is stored.
     */
    public GeoPosition getNominalPosition() {       
        return (mapComponent != null) ? SmartZoneMapDrawUtil.toGeoPosition(nominalPosition) : null;
    }
    
    public GeoPosition getEscapeVector() {       
        return (mapComponent != null) ? SmartZoneMapDrawUtil.toGeoPosition(escapeVector) : null;
    }

    @Override
    public AbstractMapComponent getSmartZoneMapComponent() {       
        return mapComponent;
    }

    @Override
    public boolean isSelected() {
        return parent.isSelected();
    }
    


    /**
     * Builds the panel only once and returns the same instance on later calls. Starting from the
     * default gridy of RELATIVE (-1), the first increment gives row 0 for the button, row 1 for
     * the strut, rows 2 and 3 for the name label and field, and rows 4 and 5 for the street match
     * label and field.
     */
    public Component createGui() {
        if(guiPanel != null)
            return guiPanel;

        GridBagLayout layout = new GridBagLayout();
        guiPanel = new JPanel( layout );

        GridBagConstraints c = new GridBagConstraints();
        
        // The label is fixed at creation time; setSelected() updates it when the parent's
        // selection changes.
        selectDeselectButton = new JButton(parent.isSelected() ? "deselect" : "select");
        selectDeselectButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parent.setSelected(!parent.isSelected());
                }
            });
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.CENTER;
        guiPanel.add(selectDeselectButton, c);

        Component sep = Box.createVerticalStrut(5);
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridy = ++c.gridy;
        c2.gridx = 0;
        c2.gridwidth = 3;
        c2.fill = GridBagConstraints.HORIZONTAL;
        guiPanel.add(sep, c2);
        JLabel l = new JLabel("Name");
        c.gridy++;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(l, c);
        instanceNameTextField = new JTextField(30);
        instanceNameTextField.setBackground(Color.WHITE);
        instanceNameTextField.setEditable(false);
        ++c.gridy;
        guiPanel.add(instanceNameTextField, c);
        
        l = new JLabel("Street Match");
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_START;
        guiPanel.add(l, c);
        streetMatchTextField = new JTextField(30);
        streetMatchTextField.setBackground(Color.WHITE);
        streetMatchTextField.setEditable(false);
        ++c.gridy;
        guiPanel.add(streetMatchTextField, c);
        
        setupComponents();
      
        return guiPanel;
    }
    
    private void setupComponents() {

        // Deferred to the event thread, so the fields are read when the task runs, not when it is
        // queued.
        SwingUtilities.invokeLater(() -> {
        
            String name   = dta.name; 
            // Shown whenever there is no history or the history has no match status.
            String status =  "none";
            if ((mostRecentHistory != null) && (mostRecentHistory.matchStatus != null))
                status = mostRecentHistory.matchStatus;          
            
            instanceNameTextField.setText(name);
            streetMatchTextField.setText(status);
                 
            // Skipped while no nominal position is known, since no map component exists then.
            if(mapComponent != null)
                mapComponent.setSensorName(name);

        });
    }

    public void startProcess() {
    }
    
    /**
     * Shows the spinner, then sends a refresh request keyed by the parent's id; the reply handler
     * passes the response's most recent history to setRefresh, which hides the spinner. A send
     * failure is only logged.
     */
    public void doRefresh() {
          
        showSpinner();
                
        MsgPartnerFeed m = new MsgPartnerFeed();
        m.refresh = parent.getId();
        
        AugmentedRunnable<MsgResponse> responseHandler = new AugmentedRunnable<MsgResponse>() {
            public void run(MsgResponse m) {
                
                // The reply is assumed to be a MsgPartnerFeedResponse; any other type throws
                // ClassCastException inside the handler.
                MsgPartnerFeedResponse pfr = (MsgPartnerFeedResponse) m;
                setRefresh(pfr.mostRecentHistory);
            }
        };
        try {
            CommandCenter.sendControlMessage(m, responseHandler);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Keeps the button text in step with the parent's selection and refreshes the name, status and
     * pin label.
     */
    public void setSelected() {
        selectDeselectButton.setText(parent.isSelected() ? "deselect" : "select");
        setupComponents();
    }
    
    public class SmartZoneMapComponent extends AbstractMapComponent {

        private static final long serialVersionUID = 1L;    
        private JLabel idLabel = new JLabel();
        
        private int xArrow;
        private int yArrow;
        private int xOffset;
        private int yOffset;
        
        protected JLabel pinIconLabel;
        protected JLabel sensorNameLabel;
            
        private JComponent pinSubComponent;
     
        /**
         * Returns one two-point polyline running from the nominal position to that position plus
         * the exit vector, or an empty collection when either is missing. For a nominal (10.0,
         * 20.0) and exit (0.5, -0.2) the end point is (10.5, 19.8).
         */
        public Collection<OpenStreetMapHelper.PolylineMatchingResult> getMatchingRoads() {
            Collection<OpenStreetMapHelper.PolylineMatchingResult> r = new ArrayList<>();
        
            if ((nominalPosition != null) && (exitVector != null)) {                
                OpenStreetMapHelper.PolylineMatchingResult pmr = new OpenStreetMapHelper.PolylineMatchingResult();               
                List<DtoGeoPosition> polyline = new ArrayList<DtoGeoPosition>();                            
                polyline.add(nominalPosition); 
                polyline.add(new DtoGeoPosition(nominalPosition.getLatitude() + exitVector.getLatitude(), 
                                                nominalPosition.getLongitude() + exitVector.getLongitude()));
                                
                pmr.polyline = polyline;                   
                r.add(pmr);       
            }
            return r;
        }
             
        /**
         * Child panels must be built on the event thread; from any other thread they appear only
         * once the queued task runs, so pinContentPanel is null until then.
         */
        public SmartZoneMapComponent() {
            // Create stuff on the main GUI thread.
            Runnable r = () -> {
                createChildren();
                setPinMode(true);
            };
            if(SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeLater(r);
        }

        public void setLogoImage() {        
            pinIconLabel.setIcon(getIcon()); 
            repaint(); 
        }
        
        @Override
        public void setPinMode(boolean isPinMode) {
            // Shows exactly one of the pin and detail panels, then revalidates so the new size
            // takes effect.
            this.pinMode = isPinMode;
            pinContentPanel.setVisible(this.pinMode);
            detailContentPanel.setVisible(!this.pinMode);
            revalidate();
            repaint();
        }


        @Override
        public void setSelected(boolean isSelected) {          
            // Selection state lives in the parent, so the map pin and the side panel always agree.
            parent.setSelected(isSelected);
        }


        @Override
        public boolean isPinMode() {
            
            return false;
        }


        @Override
        public boolean isSelected() {
            return parent.isSelected();
        }


        @Override
        public boolean isActive() {
        
            return true;
        }
   

        @Override
        public boolean isMouseCapturing() {
            return parent.getMapPage().isMouseCapturing();           
        }
       
        public void setSensorName(String name) {
            sensorNameLabel.setText(name);
            idLabel.setText(name);
        }
        
        protected void createChildren() {
            // Create the mouse handler.
            MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);
        
            // The pin panel gets the shared mouse handler for both clicks and drags, so the pin
            // can be picked and moved on the map.
            pinContentPanel = new JPanel();
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.Y_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
            pinContentPanel.addMouseListener(mouseHandler);
            pinContentPanel.addMouseMotionListener(mouseHandler);
            addPinView(pinContentPanel);
            add(pinContentPanel);
           
            // Left empty, so detail mode has no content of its own.
            detailContentPanel = new JPanel();
        }
        
        private void addPinView(Container container) {
            // The pin view stacks the icon, the sensor name and an empty sub-component container
            // vertically. The name label starts with the name field's current text, and
            // setSensorName later replaces it.
            JLabel label = pinIconLabel = new JLabel(SvgIcon.getIcon("images/drone-icon.svg", 100, null));
            label.setAlignmentX(0.5f);
            label.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
            container.add(label);

            // Add sensorName text
            label = sensorNameLabel =  new JLabel(instanceNameTextField.getText());
            label.setAlignmentX(0.5f);
            label.setForeground(Color.WHITE);
            container.add(label);        
        
            pinSubComponent = new JPanel();
            pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.Y_AXIS));
            pinSubComponent.setOpaque(false);
            container.add(pinSubComponent);
        }
        
        @Override
        public JComponent getSubComponentContainer() {
            return pinSubComponent;
        }
        
        @Override
        public Dimension getPreferredSize() {
            // isActive() always returns true here, so PowerUnit.TINY is used only while the chosen
            // panel has not yet been created.
            JComponent content = pinMode ? pinContentPanel : detailContentPanel;
            if(isActive() && content != null)
            {
                return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
            }
            else
            {
                return PowerUnit.TINY;
            }
        }
              
        @Override        
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            JComponent childComponent = pinMode ? pinContentPanel : detailContentPanel;
            // The drawing utility draws the frame and arrow and returns where the content starts;
            // that point is stored as the position offset read by getPositionOffset.
            Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, parent.isSelected(), xArrow, yArrow, Color.GREEN);
            setPositionOffset(effectiveZeroPoint.x, effectiveZeroPoint.y);
        }
        

        
        public Point getPositionOffset() {
            return new Point(xOffset, yOffset);
        }
       
        public void setPositionOffset(int x, int y) {
            this.xOffset = x;
            this.yOffset = y;
        }
    
        public Point getArrowPosition()
        {
            return new Point(xArrow, yArrow);
        }
    
        public void setArrowPosition(int x, int y)
        {
            this.xArrow = x;
            this.yArrow = y;
        }
        
        @Override
        public void savePositionHint() {
            // Records the arrow position under the instance id so the map page can reuse it as a
            // location hint.
            parent.getMapPage().addSensorLocationHint(parent.getId(), new Point(xArrow, yArrow));
        }
    
    }
    
    @Override
    public void populateMessage(PartnerFeedInstancePayload msg) {
        
    }
    

    @Override
    public boolean shouldShowUnit() {        
        // True only while a nominal position is known, which is when the map component exists.
        return (mapComponent != null);
    }


    @Override
    public Icon getIcon() {
        
        return SvgIcon.getIcon("images/drone-icon.svg", 30, null);
    }

    @Override
    public boolean hasUnsavedChanges() {
      
        return false;
    }

        
            /**
             * Creates the message panel on first use and adds it to the parent's panel next to
             * guiPanel. It then swaps the two panels' visibility so the spinner replaces the form.
             */
            private void showSpinner() {

                SwingUtilities.invokeLater(() -> {

                    if(messagePanel == null) {
                        messagePanel = new JPanel();
                        messagePanel.setBorder(new EmptyBorder(10,10,10,10));
                        messagePanel.setForeground(Color.black);
                        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
                        parent.getGuiPanel().add(messagePanel);
                    }

                    // Copying guiPanel's sizes keeps the parent's layout from jumping when the
                    // spinner replaces the form.
                    Dimension min = guiPanel.getMinimumSize();
                    Dimension pref = guiPanel.getPreferredSize();
                    Dimension max = guiPanel.getMaximumSize();
                    messagePanel.setMinimumSize(min);
                    messagePanel.setMaximumSize(max);
                    messagePanel.setPreferredSize(pref);

                    // Cleared before adding, so repeated refreshes never stack more than one
                    // spinner and label.
                    messagePanel.removeAll();

                    JLabel spinner = new JLabel( EasyIcon.getIcon(SPINNER_IMAGE_PATH));
                    spinner.setAlignmentX(0.5f);
                    messagePanel.add(spinner);


                    JLabel label = new JLabel("Calling Service");
                    label.setAlignmentX(0.5f);
                    messagePanel.add(label);

                    guiPanel.setVisible(false);
                    messagePanel.setVisible(true);
                });
            }

            /**
             * Does nothing if no spinner was ever shown; otherwise restores the form and empties
             * the message panel.
             */
            private void hideSpinner() {
                SwingUtilities.invokeLater(() -> {
                    if(messagePanel != null) {
                        messagePanel.setVisible(false);
                        guiPanel.setVisible(true);
                        messagePanel.removeAll();
                    }
                });
            }
            
 
            
   }
