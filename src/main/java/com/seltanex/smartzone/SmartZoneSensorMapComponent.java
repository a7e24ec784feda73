/*
 * Represents one named sensor on the map. It keeps the data sources placed at that sensor and owns
 * an inner Swing callout that shows them. The callout switches between a compact pin view, which
 * hosts each source's sub-components, and a detail view; it paints itself through
 * SmartZoneMapDrawUtil and stores the returned arrow tip as its position offset. Selection lives
 * in the outer object's selected field, which the inner component reads and writes, while the
 * outer setSelected also notifies the map page and repaints the main map. The callout's children
 * are built on the Swing event thread, either at once or queued.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.MapComponentMouseHandler;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.SmartZoneIcons;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneSensorMapComponent {
    
    private static String LOG_ID = "SmartZoneIndependentSourceMapComponent";
    private SmartZoneMapPage smartZoneMapPage;
    private SmartZoneMapComponent mapComponent;
    private String sensorName;
    private GeoPosition geoPosition;
    /**
     * Shared with the inner component, whose setSelected and isSelected write and read this field.
     */
    public boolean selected = false;
    /**
     * Sources shown at this sensor; the first one fixes geoPosition, and later ones do not move
     * it.
     */
    private List<SourceMapData> sourceList;
    
    /**
     * Creates the map component for the named sensor, placed at the location of
     * the given source.
     */
    public SmartZoneSensorMapComponent(SmartZoneMapPage smartZoneMapPage, String sensorName, SourceMapData smd) {
        this.smartZoneMapPage = smartZoneMapPage;
        this.sourceList = new ArrayList<SourceMapData>();
        this.sourceList.add(smd);
        this.sensorName = sensorName;
        this.geoPosition = new GeoPosition(smd.getSource().latitude, smd.getSource().longitude);
        // Built last because building its children reads sourceList, which happens at once when
        // the constructor runs on the event thread.
        mapComponent = new SmartZoneMapComponent();
    }
    
    public AbstractMapComponent getSmartZoneMapComponent() {
        return mapComponent;
    }
    
    public String getName() {
        return sensorName;
    }
    
    public GeoPosition getGeoPosition() {
        return geoPosition;
    }

    public boolean isSelected() {
        return selected;
    }
    
    /**
     * The inner component only stores the flag and repaints itself. Here the page is also told
     * about the change and the whole main map is repainted.
     */
    public void setSelected(boolean selected) {
        this.mapComponent.setSelected(selected);
        if (selected) {
            smartZoneMapPage.selectUnit(this);
        } else {
            smartZoneMapPage.unselectUnit(this);
        }
        smartZoneMapPage.mapKit.getMainMap().repaint();
    }
    
    public void addReading(SourceMapData smd) {
        // SourceMapData does not override equals, so this is an identity check: each object is
        // added once, and its sub-components go into the pin view only on that first add.
        if (!this.sourceList.contains(smd)) {
            this.sourceList.add(smd);
            smd.getMapComponentProvider().addSubComponents(mapComponent.getSubComponentContainer());
        }
    }
    
    public class SmartZoneMapComponent extends AbstractMapComponent {
        
        private Box minimizeBar;
        private JLabel idLabel;
        private JLabel statusLabel;
        private JLabel largeIcon;
        
        /**
         * Arrow tip relative to the content's top-left. Both values start at 0, which puts the tip
         * on that corner until setArrowPosition is called.
         */
        private int xArrow;
        private int yArrow;
        /**
         * Position offset; paintComponent overwrites it with the clamped arrow tip on every paint.
         */
        private int xOffset;
        private int yOffset;
        
        protected JLabel pinIconLabel;
        private JComponent pinSubComponent;
       
        /**
         * Starts at -1 and is overwritten by createChildren with the reading type of the last
         * source in the list; the pin and detail icons are chosen from it.
         */
        int readingType = -1;

        /**
         * Children and the initial pin mode are set up on the event dispatch thread. From any
         * other thread that work is queued, so the panels and pinSubComponent do not exist yet
         * when the constructor returns.
         */
        public SmartZoneMapComponent() {
            super();
            Runnable r = () -> {
                createChildren();
                setPinMode(true);
            };
            
            if(SwingUtilities.isEventDispatchThread()) {
                r.run();
            }
            else {
                SwingUtilities.invokeLater(r);
            }
        }

        @Override
        public void setPinMode(boolean isPinMode) {
            // The two panels are alternatives, and getPreferredSize and paintComponent both pick
            // the one matching pinMode. The revalidate call is what lets the size follow the
            // switch.
            pinMode = isPinMode;
            pinContentPanel.setVisible(pinMode);
            detailContentPanel.setVisible(!pinMode);
            revalidate();
            repaint();
        }

        @Override
        public void setSelected(boolean isSelected) {
            SmartZoneSensorMapComponent.this.selected = isSelected;
            revalidate();
            repaint();
        }

        @Override
        public boolean isSelected() {
            return SmartZoneSensorMapComponent.this.selected;
        }

        @Override
        public boolean isActive() {
        	return true;
        }

    	@Override
    	public boolean isMouseCapturing() {
    		// The page decides mouse capture for all of its components.
    		return smartZoneMapPage.isMouseCapturing();
    	}

        /**
         * Order matters here: readingType must be set before addPinView picks its icon, and
         * addPinView must create pinSubComponent before the sources add their sub-components to
         * it.
         */
        protected void createChildren() {
            MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);
        
            pinContentPanel = new JPanel();
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
            pinContentPanel.addMouseListener(mouseHandler);
            pinContentPanel.addMouseMotionListener(mouseHandler);
            
            for ( SourceMapData smd : SmartZoneSensorMapComponent.this.sourceList) {
            	readingType = smd.getSource().readingType;
            }
            
            addPinView(pinContentPanel);

            JComponent container = getSubComponentContainer();
            
            // container is the pinSubComponent just created, so the sources' sub-components appear
            // below the sensor name in the pin view.
            if(container != null && sourceList != null) {
              for ( SourceMapData smd : SmartZoneSensorMapComponent.this.sourceList) {
                  smd.getMapComponentProvider().addSubComponents(container);
                  readingType = smd.getSource().readingType; 
              }
            }


            add(pinContentPanel);

            detailContentPanel = new JPanel();
            detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
            detailContentPanel.setOpaque(false);
            detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
            detailContentPanel.addMouseListener(mouseHandler);
            detailContentPanel.addMouseMotionListener(mouseHandler);

            // The detail view reads the same readingType, so it also shows the last source's icon.
            addDetailView(detailContentPanel);

            add(detailContentPanel);
        }

        private void addPinView(Container container) {
            pinIconLabel = new JLabel(SmartZoneIcons.getSourceIcon(readingType));
            pinIconLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            pinIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            container.add(pinIconLabel);
            
            JLabel label;
            
            label = new JLabel(sensorName);
            label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            label.setForeground(Color.WHITE);
            container.add(label);
            
            pinSubComponent = new JPanel();
            pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
            pinSubComponent.setOpaque(false);
            container.add(pinSubComponent);
        }

        private void addDetailView(Container container) {
            minimizeBar = Box.createHorizontalBox();
            container.add(minimizeBar);
            minimizeBar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            minimizeBar.add(Box.createHorizontalGlue());
            JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
            minimizeBar.add(button);
            button.setBackground(new Color(0, 0, 0, 0));
            button.setBorder(null);
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setCursor(Cursor.getDefaultCursor());
            // Minimising returns the callout to the compact pin view.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setPinMode(true);
                }
            });

            JLabel label;
            
            label = largeIcon = new JLabel(SmartZoneIcons.getSourceIcon(readingType));
            label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            container.add(label);

            label = idLabel = new JLabel(sensorName);
            label.setForeground(Color.white);
            label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            container.add(label);
            
            label = statusLabel = new JLabel("-"); // Placeholder text.
            label.setAlignmentX(JComponent.CENTER_ALIGNMENT);

            container.add(label);

            container.add(Box.createVerticalGlue());
        }

        /**
         * Source sub-components go into the pin view only. This returns null until createChildren
         * has run.
         */
        @Override
        public JComponent getSubComponentContainer() { 
            return pinSubComponent;
        }

        @Override
        public Dimension getPreferredSize() {
            // isActive returns true here, so the size is always the visible panel grown to reach
            // the arrow tip.
            if (isActive()) {
                JComponent content = pinMode ? pinContentPanel : detailContentPanel;
                return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
            }
            else {
                return PowerUnit.TINY;
            }
        }

        @Override
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            JComponent childComponent = pinMode ? pinContentPanel : detailContentPanel;
            // Color.GREEN is passed as the status colour, so an unselected pin is filled with a
            // darkened translucent green.
            Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, SmartZoneSensorMapComponent.this.selected, xArrow, yArrow, Color.GREEN);
            
            // The arrow is drawn inside the utility function above.  Now we just set
            // the position offset to be wherever that function says the 0,0 coordinates
            // actually ended up.
            
            setPositionOffset(effectiveZeroPoint.x, effectiveZeroPoint.y);
        }

        @Override
        public Point getPositionOffset() {
            return new Point(xOffset, yOffset);
        }
        
        @Override
        public void setPositionOffset(int x, int y) {
            xOffset = x;
            yOffset = y;
        }

        /**
         * Returns a new Point on each call and never null, so
         * SmartZoneMapDrawUtil.recalculateBounds always takes its arrow branch for this component.
         */
        @Override
        public Point getArrowPosition() {
            return new Point(xArrow, yArrow);
        }

        @Override
        public void setArrowPosition(int x, int y) {
            xArrow = x;
            yArrow = y;
        }

        @Override
        public void savePositionHint() {
        	// Records the current arrow position on the page under the sensor name.
        	smartZoneMapPage.addSensorLocationHint(sensorName, new Point(xArrow, yArrow));
        }
    }
}
