/*
 * Builds and manages a Swing panel for one power unit that configures a speed highlight on the
 * map. The readings of the unit's sources are combined by min, max or average, turned into a
 * percentage of a reference speed, and looked up in a named color map to get the highlight color.
 * The road to highlight is found in one of two ways: an Overpass query for the nearest road near
 * the unit with a posted speed limit, or two map clicks that a route client turns into a polyline.
 * Both lookups run on CommandCenter.ioThreadPool and report back through listeners, which swap the
 * messagePanel (spinner or message) back out for guiPanel. Settings go out through
 * toMessageEntryData and come in through applyMessageToUnit, and detectChanges compares the
 * current state against savedData to show or hide the unsaved-changes warning. createGui rebuilds
 * every widget from the fields, so the fields hold the state and the widgets are recreated.
 */
package com.seltanex.smartzone.streetmaphighlight;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.HighlightColorComponent;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.OpenStreetMapHelper.OsmRoad;
import com.seltanex.commandcenter.OpenStreetMapOverpassClient;
import com.seltanex.commandcenter.OpenStreetMapRouteClient;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnit.SpeedLimitReferenceProvider;
import com.seltanex.commandcenter.SevenSegmentRenderer;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SourceMapData;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jxmapviewer.viewer.GeoPosition;

public class SpeedHighlightComponent extends JComponent implements ActionListener 
{
    /**
     * Tag passed to Log.info when the roads found by a street lookup are listed.
     */
    private static String LOG_ID = "StreetMapHighlightComponent";
	/**
	 * Animated icon shown in messagePanel while a street map lookup is running.
	 */
	public static final String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";
    
	private SpeedHighlightManagementPanel parent;
	/**
	 * Keyed by the string form of sensorID, readingType and lane joined with no separator. A
	 * source whose joined id equals an existing key replaces that entry rather than adding a
	 * second one.
	 */
	private Map<String,SourceMapData> sourcesByCompositeId = new HashMap<>();
	private PowerUnit unit;
    private JLabel mainLabel;
    private boolean isSelected;
    private JPanel guiPanel;
    private JPanel messagePanel;
    
    /**
     * The two clicked or restored positions of a manual route; they are written to the message
     * only when routeSelectType is 2.
     */
    private GeoPosition startPoint;
    private GeoPosition endPoint;
    private List<GeoPosition> routePolyline;
    /**
     * Receives the two clicks captured by the map page, stores them as start and end, then asks
     * the route client for the road polyline between them.
     */
    private class CaptureRouteListener implements PolylineListener
    {
        @Override
        public void setPolyline(List<GeoPosition> points)
        {
            // Assumes the capture delivered at least two points; the first is the start and the
            // second is the end.
            startPoint = points.get(0);
            endPoint = points.get(1);
            // Handles the route client's answer. Only a non-null, non-empty polyline replaces the
            // route and restores guiPanel; a null or empty answer changes nothing here.
            PolylineListener routeListener = new PolylineListener()
            {
                @Override
                public void setPolyline(List<GeoPosition> points)
                {
                    if (points != null && points.size() > 0)
                    {
                        setRoute(points);
                        messagePanel.setVisible(false);
                        guiPanel.setVisible(true);
                        parent.revalidate();
                        parent.repaint();
                        parent.mapPage.mapKit.getMainMap().repaint();
                    }
                }
                @Override
                public void actionCanceled()
                {
                    messagePanel.setVisible(false);
                    guiPanel.setVisible(true);
                }
                @Override
                public void cancelWithError(Exception errorException)
                {
                    actionCanceled();
                }
            };

            OpenStreetMapRouteClient routeClient = new OpenStreetMapRouteClient(routeListener, startPoint, endPoint);
            // Clearing the route before the lookup makes the map repaint without the old highlight
            // while the new one is fetched.
            setRoute(null);
            parent.mapPage.mapKit.getMainMap().repaint();

            CommandCenter.ioThreadPool.submit(routeClient);

        }
        @Override
        public void actionCanceled()
        {
            messagePanel.setVisible(false);
            guiPanel.setVisible(true);
            // Drops the outer field's reference to this capture listener once the capture ends.
            routeListener = null;
        }
        @Override
        public void cancelWithError(Exception errorException)
        {
            actionCanceled();
        }
    }
    /**
     * Holds the capture listener of the current manual designation; each designation replaces it
     * with a new one.
     */
    private CaptureRouteListener routeListener;

    /**
     * Polyline currently highlighted for this unit; null or fewer than two points counts as unset
     * and shows the route warning.
     */
    private List<GeoPosition> route;

    public int getRouteSelectType() {
		return routeSelectType;
	}

	/**
	 * Last entry saved or applied; detectChanges compares against it, and null always counts as
	 * changed.
	 */
	MsgSpeedHighlightData.SpeedHighlightEntryData savedData;

    
    private boolean inUse;

    JButton routeSetupButton;
    JCheckBox enableHighlightCheckBox;
	/**
	 * Set to true by the constructor, so a new component starts enabled.
	 */
	private boolean enableHighlight;
    
    /**
     * Friendly id of the unit that supplies the speed limit. Null or empty means the reference
     * speed is typed in by hand; the selector's "none" item maps to null.
     */
    private String referenceSpeedUnit;
    /**
     * Created once with the object, so each createGui reuses the same field, its text and the
     * single document listener added in the constructor.
     */
    private JTextField refSpeedField = new JTextField(3);
	private JLabel spinner;

	private JRadioButton autoRouteButton;

	private JRadioButton manualRouteButton;

	private SevenSegmentRenderer aggregateValueRenderer;

	private JComboBox<String> colorMapSelector;
	/**
	 * Set while resetColormapComboBox refills the combo box, so the selection events fired by the
	 * refill don't reassign colorMapName.
	 */
	private boolean ignoreColorMapSelectorActions;

	private JPanel refSpeedWarningPanel;
	private JPanel routeWarningPanel;
	private JLabel refSpeedWarningLabel1;
	private JLabel refSpeedWarningLabel2;

	/**
	 * Holds the color-map row. The reference-unit row in createGui uses a local variable of the
	 * same name, so it does not overwrite this field.
	 */
	JPanel colorMapPanel;
	JComboBox<String> referenceSpeedUnitSelector;

	JPanel unsavedChangeWarning;
    
	/**
	 * 0 means no route type chosen, 1 means auto and 2 means manual, matching the two radio
	 * buttons; the setup button is enabled only when the value is not 0.
	 */
	private int routeSelectType;

	/**
	 * 0 is min, 1 is max and 2 is average across sources.
	 */
	private int aggregateType;
    
	/**
	 * Result of calculateAggregateValue; it is 0 when no source has a reading.
	 */
	private int aggregateValue;
    
	private String colorMapName = "default";

	/**
	 * Parsed from refSpeedField, with 0 on unparsable text. Any value of 0 or below counts as
	 * unset, shows the warning and yields no highlight color.
	 */
	private int referenceSpeed;

	/**
	 * Null when the reference speed is unset or the percentage is below every key of the color
	 * map.
	 */
	private Color highlightColor;
    
	/**
	 * The null checks cover calls made before createGui has built the warning widgets, such as
	 * from setRoute or the document listener.
	 */
	private void calculateWarnings()
	{
		if(refSpeedWarningLabel1 != null)
		{
			boolean warn = referenceSpeed <= 0;
			refSpeedWarningLabel1.setVisible(warn);
			refSpeedWarningLabel2.setVisible(warn);
		}
		if(routeWarningPanel != null)
		{
			// A route with fewer than two points cannot be drawn, so it is warned about just like
			// a null route.
			boolean warn = route == null || route.size() < 2;
			routeWarningPanel.setVisible(warn);
		}
	}


	public SpeedHighlightComponent(SpeedHighlightManagementPanel parent, SourceMapData smd)
	{
		// For example, if sensorID prints as 12, readingType as 3 and lane as 1, the id is "1231".
		String compositeId = "" + smd.getSource().sensorID + smd.getSource().readingType + smd.getSource().lane;

		// Field initializers run before the constructor body, so refSpeedCurrentText is already ""
		// here even though it is declared further down. The comparison skips notifications in
		// which the text did not really change.
		refSpeedField.getDocument().addDocumentListener((SimpleDocumentListener) e -> 
		{
			if(!refSpeedCurrentText.equals(refSpeedField.getText()))
			{
				refSpeedCurrentText = refSpeedField.getText();
				try
				{
					// "65" gives 65. "" or "abc" fall to 0 in the catch. "-5" parses to -5, which
					// still counts as unset because it is not above 0.
					referenceSpeed = Integer.parseInt(refSpeedCurrentText);
				}
				catch(NumberFormatException nfe)
				{
					referenceSpeed = 0;
				}
				// The order matters: the warnings and the color depend on the new referenceSpeed,
				// and change detection then compares the resulting state.
				calculateWarnings();
				determineHighlightColor();
				detectChanges(savedData);
			}
		});

		this.parent = parent;
		sourcesByCompositeId.put(compositeId, smd);

		this.unit = smd.getHostUnit();

		this.enableHighlight = true;

		// referenceSpeedUnit is always null on a new object, so this only checks that the map
		// exists. If the unit's own name is a key in the reference-unit map, the unit becomes its
		// own speed reference.
		if(this.referenceSpeedUnit == null && parent.mapPage.getSpeedLimitReferenceUnits() != null)
		{
			PowerUnit referenceUnit = parent.mapPage.getSpeedLimitReferenceUnits().get(this.unit.getUnitName());
			if(referenceUnit != null)
			{
				referenceSpeedUnit = unit.getUnitName();
			}
		}

		createGui();

	}

	private String refSpeedCurrentText = "";
	
	/**
	 * The GUI is rebuilt later on the event thread so the new source's reading widgets appear, and
	 * the aggregate row appears once there is more than one source.
	 */
	public void addSource(SourceMapData smd)
	{
		String compositeId = "" + smd.getSource().sensorID + smd.getSource().readingType + smd.getSource().lane;
		sourcesByCompositeId.put(compositeId, smd);
		
		SwingUtilities.invokeLater(() -> createGui());
	}

	
	public GeoPosition getPosition()
	{
		return unit.geoPosition;
	}
	
    public List<GeoPosition> getRoute() {
        return route;
    }


	
	public String getColorMapName()
	{
		return colorMapName;
	}
	

    
	public boolean isSelected()
	{
		return isSelected;
	}

    /**
     * Both borders keep a 12-pixel empty gap on top; a selected component gets a 4-pixel blue line
     * instead of a 2-pixel black one.
     */
    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
		if(isSelected == true)
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12,0,0,0), BorderFactory.createLineBorder(Color.BLUE,4)));
		}
		else
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12,0,0,0), BorderFactory.createLineBorder(Color.BLACK,2)));
		}
    }

    public boolean isInUse()
    {
    	return inUse;
    }
    
    public boolean isEnableHighlight()
    {
    	return enableHighlight;
    }
    
    public void setInUse(boolean inUse)
    {
        this.inUse = inUse;
    }

    
    public List<GeoPosition> getRoutePolyLine()
    {
    	return routePolyline;
    }
    

    /**
     * A selected component is always drawn in blue; otherwise the computed color is returned,
     * which may be null.
     */
    public Color getHighlightColor()
    {
    	return isSelected ? Color.BLUE : highlightColor;
    }

    
    public String getSolarnetId()
    {
    	return unit.solarnetID;
    }
    
    /**
     * Casts the looked-up unit to SpeedLimitReferenceProvider. Setting the text fires the document
     * listener, which updates referenceSpeed, the warnings and the color. A limit of 0 is accepted
     * here, unlike in the polling timer, which needs a value above 0.
     */
    private void updateReferenceSpeedFromUnit()
    {
        if(referenceSpeedUnit != null)
        {
        	SpeedLimitReferenceProvider unit = (SpeedLimitReferenceProvider) parent.mapPage.getUnitByFriendlyId(referenceSpeedUnit);
        	
        	if((unit != null) && unit.getSpeedLimit() >= 0)
        	{
            	refSpeedField.setText("" + unit.getSpeedLimit());
            }
    	}
    }

    public void createGui()
    {
		// Swing widgets may only be built on the event thread, so a call from any other thread
		// reschedules itself there.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> createGui());
			return;
		}

		// Each rebuild starts empty and removes the old mouse listeners, so repeated rebuilds do
		// not stack duplicate click handlers.
		removeAll();
		if(this.getMouseListeners() != null)
		{
			for(MouseListener ml : this.getMouseListeners() )
			{
				this.removeMouseListener(ml);
			}
		}
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click toggles selection through the unit object rather than through this
				// component's setSelected.
				unit.setSelected(!isSelected);
				super.mouseClicked(e);
			}
		});
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setOpaque(true);
		setForeground(Color.white);
		setBackground(new Color(32,32,32));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12,0,0,0), BorderFactory.createLineBorder(Color.BLACK,2)));

		unsavedChangeWarning = new JPanel();
		unsavedChangeWarning.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel unsavedChangeWarningLabel = new JLabel("\u2757 unsaved changes");
		unsavedChangeWarningLabel.setFont(unsavedChangeWarningLabel.getFont().deriveFont(24.0f));
		unsavedChangeWarningLabel.setForeground(Color.RED);
		unsavedChangeWarning.add(unsavedChangeWarningLabel);
		// The warning keeps its visibility across rebuilds by reading the current unsaved status.
		unsavedChangeWarning.setVisible(unsavedChangeStatus);

		add(unsavedChangeWarning);
		
		mainLabel = new JLabel(unit.getUnitName());
		mainLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		add(mainLabel);
		
		guiPanel = new JPanel(new GridBagLayout());

		// guiPanel is a single column; gridy moves down one row for each block added.
		int gridy = 0;
		add(guiPanel);
		{

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.LINE_START;

			enableHighlightCheckBox = new JCheckBox();
			enableHighlightCheckBox.setSelected(enableHighlight);
			enableHighlightCheckBox.setText("Enable");
			// Unchecking hides every other row. Checking shows all rows again, including the route
			// warning panel, so calculateWarnings then hides any warning that doesn't apply.
			enableHighlightCheckBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					enableHighlight = enableHighlightCheckBox.isSelected();
					for(int i = 0 ; i < guiPanel.getComponentCount() ; ++i)
					{
						Component comp = guiPanel.getComponent(i);
						if(comp != enableHighlightCheckBox)
						{
							comp.setVisible(enableHighlight);
						}
					}
					if(enableHighlight)
					{
						calculateWarnings();
					}
					detectChanges(savedData);
					guiPanel.revalidate();
				}
			});
			guiPanel.add(enableHighlightCheckBox, c);
		}

		gridy++;
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.HORIZONTAL;
			JPanel readingPanel = new JPanel();
			readingPanel.setName("reading panel");
			readingPanel.setLayout(new BoxLayout(readingPanel, BoxLayout.PAGE_AXIS));
			guiPanel.add(readingPanel, c);
			
			// Each source adds its own reading widgets to this panel.
			for(SourceMapData smd : sourcesByCompositeId.values())
			{
				smd.getMapComponentProvider().addSubComponents(readingPanel , Color.BLACK);
				
			}
		}

		// Min, max and average only matter when more than one source feeds this unit.
		if(sourcesByCompositeId.size() > 1)
		{

			//  aggregate selection
			
			gridy++;
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = gridy;
				c.gridwidth = 1;
				c.weightx = 1;
				c.anchor = GridBagConstraints.EAST;
				c.fill = GridBagConstraints.HORIZONTAL;
				// The radio that matches the current aggregateType starts selected, so a rebuild
				// keeps the choice.
				JRadioButton minRadioButton = new JRadioButton("Min" , aggregateType == 0);
				JRadioButton maxRadioButton = new JRadioButton("Max" , aggregateType == 1);
				JRadioButton avgRadioButton = new JRadioButton("Avg" , aggregateType == 2);
				
				minRadioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						aggregateType = 0;
						calculateAggregateValue();
						detectChanges(savedData);
					}
				});
				maxRadioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						aggregateType = 1;
						calculateAggregateValue();
						detectChanges(savedData);
					}
				});
				avgRadioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						aggregateType = 2;
						calculateAggregateValue();
						detectChanges(savedData);
					}
				});
				
				ButtonGroup bg = new ButtonGroup();
				bg.add(minRadioButton);
				bg.add(maxRadioButton);
				bg.add(avgRadioButton);
				
				JPanel readingRadioGroupPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				
				readingRadioGroupPanel.add(minRadioButton);
				readingRadioGroupPanel.add(maxRadioButton);
				readingRadioGroupPanel.add(avgRadioButton);
				aggregateValueRenderer = new SevenSegmentRenderer();
				readingRadioGroupPanel.add(aggregateValueRenderer);
				// Runs after the renderer exists, so it shows the value at once instead of waiting
				// for the next reading.
				calculateAggregateValue();

				guiPanel.add(readingRadioGroupPanel, c);
			}
		}
		
		Map<String, PowerUnit> speedLimitReferenceUnits = parent.mapPage.getSpeedLimitReferenceUnits();
		
		// The selector is created only when the map has entries; the later loop that fills it runs
		// over the same map, so it never touches a missing selector.
		if(speedLimitReferenceUnits.size() > 0)
		{
			gridy++;

			referenceSpeedUnitSelector = new JComboBox<>();
			referenceSpeedUnitSelector.addItem("none");
			// Added after "none" is in the list, so the first item does not fire this listener. A
			// later setSelectedItem that changes the selection does fire it.
			referenceSpeedUnitSelector.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					String itemSelected = (String) referenceSpeedUnitSelector.getSelectedItem();
					// Choosing "none" returns to a typed-in reference speed.
					if(itemSelected.equals("none"))
						itemSelected = null;
					
					referenceSpeedUnit = itemSelected;
					updateReferenceSpeedFromUnit();
					detectChanges(savedData);
				}
			});

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
		
			// Local variable; the field of the same name is assigned by the color-map block.
			JPanel colorMapPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			guiPanel.add(colorMapPanel, c);
			
			JLabel jl = new JLabel("Speed Reference Unit");
			colorMapPanel.add(jl);
			colorMapPanel.add(referenceSpeedUnitSelector);
		}
		
		gridy++;
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;

			JPanel refSpeedGroup = new JPanel(new GridBagLayout());
			guiPanel.add(refSpeedGroup, c);
			
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.anchor = GridBagConstraints.EAST;
			refSpeedWarningLabel1 = new JLabel();
			refSpeedWarningLabel1.setFont(refSpeedWarningLabel1.getFont().deriveFont(32.0f));
			refSpeedWarningLabel1.setForeground(Color.RED);
			refSpeedWarningLabel1.setText("\u26a0 ");
			refSpeedGroup.add(refSpeedWarningLabel1, c);
				
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.EAST;
			JPanel referenceSpeedPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			// Only a positive speed is written back, so an unset speed leaves whatever text the
			// field already holds.
			if(referenceSpeed > 0)
			{
				refSpeedField.setText("" + referenceSpeed);
			}
			refSpeedField.setHorizontalAlignment(JTextField.RIGHT);
			JLabel refSpeedLabel = new JLabel("Reference Speed Limit");
			referenceSpeedPanel.add(refSpeedLabel);
			referenceSpeedPanel.add(refSpeedField);
			refSpeedGroup.add(referenceSpeedPanel, c);

			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.EAST;
			refSpeedWarningLabel2 = new JLabel();
			refSpeedWarningLabel2.setFont(refSpeedWarningLabel2.getFont().deriveFont(16.0f));
			refSpeedWarningLabel2.setForeground(Color.RED);
			refSpeedWarningLabel2.setText("Reference Speed Not Set");
			refSpeedGroup.add(refSpeedWarningLabel2, c);
		}
		
		// Reselects the saved reference unit and starts a once-a-second poll that copies the
		// unit's speed limit into the field once it becomes available.
		for(String s : speedLimitReferenceUnits.keySet())
		{
			referenceSpeedUnitSelector.addItem(s);
			if(s.equals(referenceSpeedUnit))
			{
				referenceSpeedUnitSelector.setSelectedItem(s);
				startSpeedLimitFromUnitInitializationTimer();
			}
		}
		
		gridy++;
		colorMapSelector = new JComboBox<>();
		// The items are filled in before the listener is attached, so the initial selection
		// doesn't count as a user change.
		parent.getColorMapNames().forEach(s -> 
		{
			colorMapSelector.addItem(s);
			if(s.equals(colorMapName))
			{
				colorMapSelector.setSelectedItem(s);
			}
		});
		
		colorMapSelector.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(ignoreColorMapSelectorActions)
					return;
						
				String itemSelected = (String) colorMapSelector.getSelectedItem();
				
				if(itemSelected != null)
				{
					colorMapName = itemSelected;
					determineHighlightColor();
					detectChanges(savedData);
				}
			}
		});

		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
		
			colorMapPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			guiPanel.add(colorMapPanel, c);
			
			JLabel jl = new JLabel("Color Map");
			colorMapPanel.add(jl);
			colorMapPanel.add(colorMapSelector);
			
			// With one color map or none there is nothing to choose, so the row is hidden.
			colorMapPanel.setVisible(colorMapSelector.getItemCount() > 1);
		}
	
		//  Route selection

		gridy++;
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			
			// With routeSelectType 0 neither radio starts selected.
			autoRouteButton = new JRadioButton("Auto Set Highlight Route" , routeSelectType == 1);
			// Both radios and the setup button are handled by this class's actionPerformed.
			autoRouteButton.addActionListener(this);
			guiPanel.add(autoRouteButton, c);

			manualRouteButton = new JRadioButton("Manual Set Highlight Route" , routeSelectType == 2);
			manualRouteButton.addActionListener(this);
			gridy++;
			c.gridy = gridy;
			guiPanel.add(manualRouteButton, c);

			ButtonGroup routeButtonGroup = new ButtonGroup();
			routeButtonGroup.add(autoRouteButton);
			routeButtonGroup.add(manualRouteButton);
		}
						
		gridy++;
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			guiPanel.add(routeSetupButton = new JButton(TR.get("Set Highlight Route")), c);
			routeSetupButton.addActionListener(this);
			routeSetupButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			routeSetupButton.setEnabled(routeSelectType != 0 );
		}			

		// The maximum height is capped at the preferred height, so the vertical BoxLayout does not
		// stretch the message panel to fill spare space; the width stays unbounded.
		messagePanel = new JPanel()
		{
			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(Short.MAX_VALUE, super.getPreferredSize().height);
			}
		};
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
		messagePanel.setVisible(false);
		
		add(messagePanel);
		gridy++;
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			routeWarningPanel = new JPanel();
			JLabel routeWarningLabel1 = new JLabel();
			routeWarningLabel1.setFont(routeWarningLabel1.getFont().deriveFont(32.0f));
			routeWarningLabel1.setForeground(Color.RED);
			routeWarningLabel1.setText("\u26a0 ");
			routeWarningPanel.add(routeWarningLabel1);
			JLabel routeWarningLabel2 = new JLabel();
			routeWarningLabel2.setFont(routeWarningLabel2.getFont().deriveFont(16.0f));
			routeWarningLabel2.setForeground(Color.RED);
			routeWarningLabel2.setText("Highlight Route Not Set");
			routeWarningPanel.add(routeWarningLabel2);
			guiPanel.add(routeWarningPanel, c);
		}			

		// Runs once more after every warning widget exists, because the earlier calls may have
		// seen only some of them.
		calculateWarnings();
		revalidate();
		repaint();
    }

	/**
	 * Caps the height at the preferred height so that, inside a vertical box, this component never
	 * grows taller than its content.
	 */
	@Override
	public Dimension getMaximumSize()
	{
		Dimension mdim = super.getMaximumSize();
		Dimension pdim = super.getPreferredSize();
		mdim.setSize(mdim.getWidth(), pdim.getHeight());
		return mdim;
	}

	/**
	 * Rebuilds a manual route from stored start and end positions without clicks. The caller's
	 * actionComplete runs after a result or a cancel, so the caller can move on to its next
	 * action.
	 */
	public void manualRouteSetup(GeoPosition startPoint, GeoPosition endPoint, SpeedHighlightManagementPanel caller)
	{
		PolylineListener routeListener = new PolylineListener()
		{
			@Override
			public void setPolyline(List<GeoPosition> points)
			{
				if (points != null && points.size() > 0)
				{
					// setRoute runs on the route client's thread; only the widget changes are
					// moved to the event thread.
					setRoute(points);
					SwingUtilities.invokeLater(() -> 
					{
						messagePanel.setVisible(false);
						guiPanel.setVisible(true);
						parent.revalidate();
						parent.repaint();
						parent.mapPage.mapKit.getMainMap().repaint();
					});
				}
				caller.actionComplete();
			}
			@Override
			public void actionCanceled()
			{
				SwingUtilities.invokeLater(() -> 
				{
					messagePanel.setVisible(false);
					guiPanel.setVisible(true);
				});
				caller.actionComplete();
			}
			@Override
			public void cancelWithError(Exception errorException)
			{
				actionCanceled();
			}
		};
		
		// The message panel takes guiPanel's sizes, so swapping one for the other doesn't shift
		// the layout.
		SwingUtilities.invokeLater(() -> 
		{
			Dimension min = guiPanel.getMinimumSize();
			Dimension pref = guiPanel.getPreferredSize();
			Dimension max = guiPanel.getMaximumSize();
			messagePanel.setMinimumSize(min);
			messagePanel.setMaximumSize(max);
			messagePanel.setPreferredSize(pref);
			
			messagePanel.removeAll();
			spinner = new JLabel(EasyIcon.getIcon(SPINNER_IMAGE_PATH));
			spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(spinner);
			JLabel label = new JLabel("Searching Street Map Database");
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(label);
			guiPanel.setVisible(false);
			messagePanel.setVisible(true);

			OpenStreetMapRouteClient routeClient = new OpenStreetMapRouteClient(routeListener, startPoint, endPoint);
			setRoute(null);
	
			CommandCenter.ioThreadPool.submit(routeClient);
		});
	}

	/**
	 * Looks up the nearest speed-limited road for a restored auto route. guiPanel's sizes are read
	 * here, on the calling thread, and reused when the message panel is reset after the lookup.
	 */
	public void autoRouteSetup(SpeedHighlightManagementPanel caller)
	{
		Dimension min = guiPanel.getMinimumSize();
		Dimension pref = guiPanel.getPreferredSize();
		Dimension max = guiPanel.getMaximumSize();
		
	    OpenStreetMapOverpassClient.OverpassResponseListener listener = new OpenStreetMapOverpassClient.OverpassResponseListener()
		{
			@Override
			public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response)
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(response);
				Map<Double,OsmRoad> sortedRoads = new TreeMap<>();
				for(OsmRoad r : roads)
				{
					// A TreeMap keyed by the distance from the unit to each road keeps the roads
					// sorted nearest first.
					double d = OpenStreetMapHelper.distancePointToPolyline(unit.geoPosition, r.geoPoints);
					// Equal distances are nudged up until a free key is found, so no road
					// overwrites another; two roads both at 5.0 end up under 5.0 and 5.0001.
					while(sortedRoads.get(d) != null)
					{
						d += 0.0001;
					}
					sortedRoads.put(d,r);
				}
				
				String mes = "Found roads";
				for(Entry<Double,OsmRoad> e : sortedRoads.entrySet())
				{
					mes += "\n" + "d=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				
				Log.info(LOG_ID, "\n\n\n" + mes + "\n");
				
				OsmRoad foundRoad = null;
				// The first road in distance order with a positive speed limit wins; nearer roads
				// without a posted limit are skipped.
				for(OsmRoad r : sortedRoads.values())
				{
					if(r.speedLimit > 0)
					{
						foundRoad = r;
						break;
					}
				}

				if(foundRoad != null)
				{
					// The road's posted limit fills the field only when no reference unit is
					// chosen; otherwise the chosen unit supplies the speed.
					final String refSpeedString = referenceSpeedUnit == null || referenceSpeedUnit.equals("") ?
							"" + foundRoad.speedLimit
							:
							null;
					// Only the stretch of the road near the sensor is kept as the highlight route.
					setRoute(OpenStreetMapHelper.chopPolylineToSensorProximity(unit.geoPosition, foundRoad.geoPoints)
							);
					SwingUtilities.invokeLater(() -> 
					{
						messagePanel.setVisible(false);
						guiPanel.setVisible(true);
						messagePanel.setMinimumSize(min);
						messagePanel.setMaximumSize(max);
						messagePanel.setPreferredSize(pref);
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();

						if(refSpeedString != null)
						{
							refSpeedField.setText(refSpeedString);
						}
					});
				}
				else
				{
					// These size calls run on the listener's thread; showError then moves itself
					// to the event thread.
					messagePanel.setMinimumSize(min);
					messagePanel.setMaximumSize(max);
					messagePanel.setPreferredSize(pref);
					showError("<html><h4>No appropriate major road was found.</h4>Only roads with a posted speed limit in the street map database will be considered. "
							+ "This is usually limited to major highways. The road must also be within sixty feet of the unit position."
							+ "<br>Try manually designating the appropriate route.</html>"
							);
				}
				// The caller is released whether or not a road was found, and the error callback
				// releases it too.
				caller.actionComplete();
			}
			
			@Override
			public void setOverpassError(Exception errorException)
			{
				showError("There was an error searching streetmaps");
				caller.actionComplete();
			}
		};

		SwingUtilities.invokeLater(() -> 
		{
			messagePanel.setMinimumSize(min);
			messagePanel.setMaximumSize(max);
			messagePanel.setPreferredSize(pref);
			messagePanel.removeAll();
			spinner = new JLabel(EasyIcon.getIcon(SPINNER_IMAGE_PATH));
			spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(spinner);
			JLabel label = new JLabel("Searching Street Map Database");
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(label);
			guiPanel.setVisible(false);
			messagePanel.setVisible(true);

			setRoute(null);

			double lat = unit.geoPosition.getLatitude();
			double lon = unit.geoPosition.getLongitude();
			// Overpass query for every way within 90 metres of the unit; the ">" step also fetches
			// the ways' nodes so their geometry can be parsed, and the server timeout is 25
			// seconds.
			String queryString =
					"[out:json][timeout:25];"+
							"("+
							"way(around:90,"+lat+","+lon+");"+
							">;"+
							");"+
							"out;";
			OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(listener, queryString);
			CommandCenter.ioThreadPool.submit(overpassClient);
		});
	}
	

	/**
	 * A silent variant of the auto lookup. It runs only when the route type is auto or unset,
	 * switches the type to auto when a road is found, and on failure just restores guiPanel
	 * without a message. A manual route is left alone and the caller is released at once.
	 */
	public void bestTryAutoRoute(SpeedHighlightManagementPanel caller)
	{

		
	    OpenStreetMapOverpassClient.OverpassResponseListener listener = new OpenStreetMapOverpassClient.OverpassResponseListener()
		{
			@Override
			public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response)
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(response);
				Map<Double,OsmRoad> sortedRoads = new TreeMap<>();
				for(OsmRoad r : roads)
				{
					double d = OpenStreetMapHelper.distancePointToPolyline(unit.geoPosition, r.geoPoints);
					while(sortedRoads.get(d) != null)
					{
						d += 0.0001;
					}
					sortedRoads.put(d,r);
				}
				
				String mes = "Found roads";
				for(Entry<Double,OsmRoad> e : sortedRoads.entrySet())
				{
					mes += "\n" + "d=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				
				Log.info(LOG_ID, "\n\n\n" + mes + "\n");
				
				OsmRoad foundRoad = null;
				for(OsmRoad r : sortedRoads.values())
				{
					if(r.speedLimit > 0)
					{
						foundRoad = r;
						break;
					}
				}

				if(foundRoad != null)
				{
					final String refSpeedString = referenceSpeedUnit == null || referenceSpeedUnit.equals("") ?
							"" + foundRoad.speedLimit
							:
							null;
					setRoute(OpenStreetMapHelper.chopPolylineToSensorProximity(unit.geoPosition, foundRoad.geoPoints)
							);

					SwingUtilities.invokeLater(() ->
					{
						// setSelected on a radio button fires no ActionEvent, so this doesn't
						// trigger actionPerformed and does not clear the route just set.
						if(routeSelectType != 1)
						{
							routeSelectType = 1;
							autoRouteButton.setSelected(true);
						}

						messagePanel.setVisible(false);
						guiPanel.setVisible(true);
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();

						if(refSpeedString != null)
						{
							refSpeedField.setText(refSpeedString);
						}
						// The route and possibly the route type have changed, so the warnings and
						// the unsaved status are recomputed.
						calculateWarnings();
						detectChanges(savedData);
					});
				}
				else
				{
					SwingUtilities.invokeLater(() -> 
					{
						messagePanel.setVisible(false);
						guiPanel.setVisible(true);
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
						});
				}
				caller.actionComplete();
			}
			
			@Override
			public void setOverpassError(Exception errorException)
			{
				showError("There was an error searching streetmaps");
				caller.actionComplete();
			}
		};

		if(routeSelectType == 1 || routeSelectType == 0)
		{
			
			SwingUtilities.invokeLater(() -> 
			{
				Dimension min = guiPanel.getMinimumSize();
				Dimension pref = guiPanel.getPreferredSize();
				Dimension max = guiPanel.getMaximumSize();
				messagePanel.setMinimumSize(min);
				messagePanel.setMaximumSize(max);
				messagePanel.setPreferredSize(pref);
				messagePanel.removeAll();
				spinner = new JLabel(EasyIcon.getIcon(SPINNER_IMAGE_PATH));
				spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
				messagePanel.add(spinner);
				JLabel label = new JLabel("Searching Street Map Database");
				label.setAlignmentX(Component.CENTER_ALIGNMENT);
				messagePanel.add(label);
				guiPanel.setVisible(false);
				messagePanel.setVisible(true);

				setRoute(null);
		
				double lat = unit.geoPosition.getLatitude();
				double lon = unit.geoPosition.getLongitude();
				String queryString =
						"[out:json][timeout:25];"+
								"("+
								"way(around:90,"+lat+","+lon+");"+
								">;"+
								");"+
								"out;";
				OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(listener, queryString);
				CommandCenter.ioThreadPool.submit(overpassClient);
			});
		}
		else
		{
			caller.actionComplete();
		}

	}
	

    /**
     * Shows click instructions with a Cancel button, clears the old route, and asks the map page
     * to capture two clicks; CaptureRouteListener takes over from there.
     */
    private void manualDesignateRoute()
    {
        messagePanel.removeAll();
        JLabel jl = new JLabel("<html>Click a start and end position on the map.<br>The map may be zoomed and panned during this time.</html>");
        jl.setAlignmentX(Component.CENTER_ALIGNMENT);
        messagePanel.add(jl);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The map page ends the capture; this button does not reset the panels itself.
				parent.mapPage.cancelMouseCapture();
			}
		});

		messagePanel.add(cancelButton);
        guiPanel.setVisible(false);
		messagePanel.setBackground(Color.WHITE);
		messagePanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        messagePanel.setVisible(true);
        repaint();
        setRoute(null);

        routeListener = new CaptureRouteListener();
        parent.mapPage.mouseCapturePolyline(2, routeListener);
    }


	/**
	 * Replaces the message panel's content with the message and a Continue button that brings
	 * guiPanel back.
	 */
	private void showError(String message)
    {
        // A street lookup's error paths call this from the IO thread pool.
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> showError(message));
            return;
        }
        messagePanel.removeAll();
        JLabel jl = new JLabel(message);
        messagePanel.add(jl);
        jl.setAlignmentX(Component.CENTER_ALIGNMENT);

        JButton cancelButton = new JButton("Continue");
        cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				messagePanel.setVisible(false);
				guiPanel.setVisible(true);
				messagePanel.removeAll();
			}
		});

		messagePanel.add(cancelButton);
        guiPanel.setVisible(false);
        messagePanel.setVisible(true);
        messagePanel.revalidate();
        messagePanel.repaint();
        parent.revalidate();
        parent.repaint();
    }
    

    /**
     * Interactive auto lookup started by the setup button on the event thread. Unlike
     * autoRouteSetup there is no caller to release, and a failure is shown to the user.
     */
    private void autoRoute()
    {
		Dimension min = guiPanel.getMinimumSize();
		Dimension pref = guiPanel.getPreferredSize();
		Dimension max = guiPanel.getMaximumSize();
		messagePanel.setMinimumSize(min);
		messagePanel.setMaximumSize(max);
		messagePanel.setPreferredSize(pref);
		
		messagePanel.removeAll();
        spinner = new JLabel(EasyIcon.getIcon(SPINNER_IMAGE_PATH));
        spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
        messagePanel.add(spinner);
        JLabel label = new JLabel("Searching Street Map Database");
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        messagePanel.add(label);
        guiPanel.setVisible(false);
        messagePanel.setVisible(true);

        setRoute(null);

		double lat = unit.geoPosition.getLatitude();
		double lon = unit.geoPosition.getLongitude();
		String queryString =
				"[out:json][timeout:25];"+
				"("+
				"way(around:90,"+lat+","+lon+");"+
				">;"+
				");"+
				"out;";
		// Same nearest-road selection as the other Overpass listeners, but without updating the
		// route type or change status.
		OpenStreetMapOverpassClient.OverpassResponseListener listener = new OpenStreetMapOverpassClient.OverpassResponseListener()
		{
			@Override
			public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response)
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(response);
				OsmRoad foundRoad = null;
				Map<Double,OsmRoad> sortedRoads = new TreeMap<>();
				for(OsmRoad r : roads)
				{
					double d = OpenStreetMapHelper.distancePointToPolyline(unit.geoPosition, r.geoPoints);
					while(sortedRoads.get(d) != null)
					{
						d += 0.0001;
					}
					sortedRoads.put(d,r);
				}
				
				String mes = "Found roads";
				for(Entry<Double,OsmRoad> e : sortedRoads.entrySet())
				{
					mes += "\n" + "d=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				
				Log.info(LOG_ID, "\n\n\n" + mes + "\n");
				
				for(OsmRoad r : sortedRoads.values())
				{
					if(r.speedLimit > 0)
					{
						foundRoad = r;
						break;
					}
				}

				if(foundRoad != null)
				{
					setRoute(OpenStreetMapHelper.chopPolylineToSensorProximity(unit.geoPosition, foundRoad.geoPoints)
							);
					final String refSpeedString = referenceSpeedUnit == null || referenceSpeedUnit.equals("") ?
							"" + foundRoad.speedLimit
							:
							null;
					SwingUtilities.invokeLater(() -> 
					{
						messagePanel.setVisible(false);
						guiPanel.setVisible(true);
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
						

						if(refSpeedString != null)
						{
							refSpeedField.setText(refSpeedString);
						}
					});
				}
				else
				{
					showError("<html><h4>No appropriate major road was found.</h4>Only roads with a posted speed limit in the street map database will be considered. "
							+ "This is usually limited to major highways. The road must also be within sixty feet of the unit position."
							+ "<br>Try manually designating the appropriate route.</html>"
							);
				}
			}
			
			@Override
			public void setOverpassError(Exception errorException)
			{
				showError("There was an error searching streetmaps");
			}
		};

		OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(listener, queryString);
		CommandCenter.ioThreadPool.submit(overpassClient);
    }
 
    /**
     * Min starts at 32767 so any lower reading replaces it, and sources with no reading are
     * skipped. The average uses integer division: readings 30 and 31 give 61 / 2 = 30. With no
     * readings the value is 0 and the renderer gets null. The color is recomputed at the end
     * because it depends on this value.
     */
    public void calculateAggregateValue()
    {
    	aggregateValue = 0;
    	
    	int validValues = 0;
    	if(aggregateType == 0)
    	{
    		aggregateValue = 32767;
    	}
    	
    	for(SourceMapData smd : sourcesByCompositeId.values())
    	{
    		if(smd.getMapComponentProvider().getReadingValue() == null)
    			continue;
    		
    		++validValues;
    		switch(aggregateType)
    		{
    		case 0:
    			aggregateValue = Math.min(aggregateValue, smd.getMapComponentProvider().getReadingValue());
    			break;
    		case 1:
    			aggregateValue = Math.max(aggregateValue, smd.getMapComponentProvider().getReadingValue());
    			break;
    		case 2:
    			aggregateValue += smd.getMapComponentProvider().getReadingValue();
    			break;
    		}
    	}

    	Integer displayValue = null;
    	if(validValues < 1)
    	{
    		aggregateValue = 0;
    	}
    	else
    	{
    		if(aggregateType == 2)
    		{
    			aggregateValue = aggregateValue / validValues;
    		}
    		displayValue = aggregateValue;
    	}
    	if(aggregateValueRenderer != null)
    	{
	    	aggregateValueRenderer.setValue(displayValue);
	    	aggregateValueRenderer.repaint();
    	}
    	
    	determineHighlightColor();
    }

    
    
    /**
     * Finds the color map entry with the largest key that is not above the percentage of the
     * reference speed. For example, with keys 0, 90 and 110, an aggregate of 58 and a reference of
     * 55 give 5800 / 55 = 105, so the color for key 90 is used. A percentage below the lowest key
     * gives null.
     */
    public void determineHighlightColor()
    {
    	Color foundColor = null;

    	HighlightColorComponent hcc = parent.colorMapsByName.get(colorMapName);
    	
    	Map<Integer, Color> colorMap = hcc.getColorMap();
    	
    	if(referenceSpeed > 0)
    	{
    		int percentOfReference = 100 * aggregateValue / referenceSpeed;
    		// The copy into a TreeMap puts the keys in ascending order, which the early break in
    		// the loop below relies on.
    		Map<Integer, Color> sortedColorMap = new TreeMap<>();
    		for(Entry<Integer, Color> e : colorMap.entrySet())
    		{
    			sortedColorMap.put(e.getKey(), e.getValue());
    		}
    		for(Entry<Integer, Color> e : sortedColorMap.entrySet())
    		{
    			if(percentOfReference >= e.getKey())
				{
    				foundColor = e.getValue();
				}
    			else
    			{
    				break;
    			}
    		}
    	}

    	highlightColor = foundColor;

    	parent.mapPage.repaint();
    }


	/**
	 * Refills the color map combo box after the list of maps changes. If the map this component
	 * uses was renamed from oldName, it follows the new name.
	 */
	public void resetColormapComboBox(String oldName, String newName)
	{
		// Removing and adding items fires selection events; the flag keeps the listener from
		// reassigning colorMapName to whatever item is selected during the refill.
		ignoreColorMapSelectorActions = true;
		if(oldName != null)
		{
			if(colorMapName.equals(oldName))
			{
				colorMapName = newName;
			}
		}
		colorMapSelector.removeAllItems();
		parent.getColorMapNames().forEach(s -> 
		{
			colorMapSelector.addItem(s);
			if(s.equals(colorMapName))
			{
				colorMapSelector.setSelectedItem(s);
			}
		});
		colorMapPanel.setVisible(colorMapSelector.getItemCount() > 1);
		colorMapSelector.revalidate();
		colorMapSelector.repaint();
		ignoreColorMapSelectorActions = false;

		// Change detection runs once after the refill, since a rename can make the state differ
		// from the saved data.
		detectChanges(savedData);
	}
	
	/**
	 * Changing the route type clears the current route, because it came from the other method. The
	 * setup button then starts the auto or manual lookup that matches the selected type.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
        if (arg0.getSource() == autoRouteButton)
        {
        	routeSelectType = 1;
        	routeSetupButton.setEnabled(true);
			setRoute(null);
			detectChanges(savedData);
			parent.repaint();
			parent.mapPage.mapKit.getMainMap().repaint();
        }
        else if (arg0.getSource() == manualRouteButton)
        {
        	routeSelectType = 2;
        	routeSetupButton.setEnabled(true);
			setRoute(null);
        	detectChanges(savedData);
			parent.repaint();
			parent.mapPage.mapKit.getMainMap().repaint();
        }
        else if (arg0.getSource() == routeSetupButton)
        {
        	if(routeSelectType == 1)
        	{
        		autoRoute();
        	}
        	else if(routeSelectType == 2)
        	{
        		manualDesignateRoute();
        	}
        }
	}

	/**
	 * Sets the route and updates the route warning.
	 */
	private void setRoute(List<GeoPosition> points)
	{
		this.route = points;
		calculateWarnings();

	}
	
	
	/**
	 * Sends all three document callbacks to one method, so a single lambda can handle every text
	 * change.
	 */
	@FunctionalInterface
	public static interface SimpleDocumentListener extends DocumentListener
	{
		void update(DocumentEvent e);

		@Override
		default void insertUpdate(DocumentEvent e)
		{
			update(e);
		}

		@Override
		default void removeUpdate(DocumentEvent e)
		{
			update(e);
		}

		@Override
		default void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
	}
	
	
	private ScheduledFuture<?> speedLimitFromUnitInitializationTimer = null;

	/**
	 * Each start creates a new one-thread scheduler and runs the poll at once, then every second;
	 * any poll already running is cancelled first.
	 */
	private synchronized void startSpeedLimitFromUnitInitializationTimer()
	{
		stopSpeedLimitFromUnitInitializationTimer();
		speedLimitFromUnitInitializationTimer = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(speedLimitFromUnitInitializationRunner, 0, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * Polls until the chosen reference unit exists and reports a limit above 0, then writes it
	 * into the field on the event thread and stops. It does nothing while a reference speed is
	 * already set.
	 */
	private Runnable speedLimitFromUnitInitializationRunner = () -> 
	{
		// Uses the same monitor as the synchronized start and stop methods, so stopping from
		// inside a tick cannot interleave with a restart.
		synchronized(SpeedHighlightComponent.this)
		{
			if(referenceSpeedUnit != null && referenceSpeed < 1)
			{
				PowerUnit.SpeedLimitReferenceProvider unit = (SpeedLimitReferenceProvider) parent.mapPage.getUnitByFriendlyId(referenceSpeedUnit);
				if(unit != null && unit.getSpeedLimit() > 0)
				{
					SwingUtilities.invokeLater(() -> refSpeedField.setText("" + unit.getSpeedLimit()));
					stopSpeedLimitFromUnitInitializationTimer();
				}
			}
		}
	};
	
	private synchronized void stopSpeedLimitFromUnitInitializationTimer()
	{
		if(speedLimitFromUnitInitializationTimer != null)
		{
			speedLimitFromUnitInitializationTimer.cancel(true);
			speedLimitFromUnitInitializationTimer = null;
		}
	}


    /**
     * Builds the entry that is saved and compared by change detection. A typed-in reference speed
     * is included only when no reference unit is chosen and the speed is above 0.
     */
    public MsgSpeedHighlightData.SpeedHighlightEntryData toMessageEntryData()
    {
    	MsgSpeedHighlightData.SpeedHighlightEntryData data = new MsgSpeedHighlightData.SpeedHighlightEntryData();
		
		data.enabled = enableHighlight;
    	data.colorMapName = colorMapName;
    	data.unitSolarnetId = unit.solarnetID;
    	data.aggregateSelection = aggregateType;
    	data.routeSelection = routeSelectType;
    	
    	data.referenceSpeedUnit = referenceSpeedUnit;
    	if((referenceSpeedUnit == null || referenceSpeedUnit.equals("")) && referenceSpeed > 0)
    	{
    		data.referenceSpeedValue = referenceSpeed;
    	}
    	
    	// Only a manually designated route carries start and end positions
		if(routeSelectType == 2)
		{
			if (startPoint != null)
			{
				data.startPositionLatitude = startPoint.getLatitude();
				data.startPositionLongitude = startPoint.getLongitude();
			}
			if (endPoint != null) {
				data.endPositionLatitude = endPoint.getLatitude();
				data.endPositionLongitude = endPoint.getLongitude();
			}
		}
    	
    	return data;
    }
    
	/**
	 * Loads a saved entry into the fields, rebuilds the GUI and records the entry as saved. It
	 * returns an action for the caller to recompute the route: a manual route needs both
	 * positions, an auto route needs none, and type 0 returns null. A null referenceSpeedValue
	 * leaves the previous speed in place.
	 */
	public SpeedHighlightManagementPanel.InitializationAction applyMessageToUnit(MsgSpeedHighlightData.SpeedHighlightEntryData msg)
	{
    	SpeedHighlightManagementPanel.InitializationAction result = null;
    	
		enableHighlight = msg.enabled;
		colorMapName = msg.colorMapName;
    	aggregateType = msg.aggregateSelection;
    	routeSelectType = msg.routeSelection;
		referenceSpeedUnit = msg.referenceSpeedUnit;
		
		if(msg.referenceSpeedValue != null)
		{
			referenceSpeed = msg.referenceSpeedValue;
		}
		
		if(routeSelectType == 2)
		{
			if(!(msg.startPositionLatitude == null || msg.startPositionLongitude == null))
			{
				startPoint = new GeoPosition(msg.startPositionLatitude, msg.startPositionLongitude);
			}
			if(!(msg.endPositionLatitude == null || msg.endPositionLongitude == null))
			{
				endPoint = new GeoPosition(msg.endPositionLatitude, msg.endPositionLongitude);
			}
			
			if(startPoint != null && endPoint != null)
			{
				result = new SpeedHighlightManagementPanel.InitializationAction();
				result.highlightComponent = this;
				result.routeType = routeSelectType;
				result.startpoint = startPoint;
				result.endPoint = endPoint;
			}
		}
		else if(routeSelectType == 1)
		{
			result = new SpeedHighlightManagementPanel.InitializationAction();
			result.highlightComponent = this;
			result.routeType = routeSelectType;
		}

		createGui();
		
		setSavedData(msg);
		
		return result;
	}


	/**
	 * Only stores the reference; the unsaved status is not rechecked here.
	 */
	public void setSavedData(MsgSpeedHighlightData.SpeedHighlightEntryData savedData)
	{

		this.savedData = savedData;
	}

	/**
	 * Starts false, so the warning is hidden until a check finds a difference.
	 */
	private boolean unsavedChangeStatus;

	public boolean isUnsavedChangeStatus()
	{
		return unsavedChangeStatus;
	}
	
	/**
	 * A null savedData counts as changed. Returns true only when the status flips, so callers
	 * react once per change rather than on every edit.
	 */
	public boolean checkComponentForChange(MsgSpeedHighlightData.SpeedHighlightEntryData savedData)
	{
		boolean newChangeStatus = savedData == null || !toMessageEntryData().equals(savedData);

		if(newChangeStatus != unsavedChangeStatus)
		{
			unsavedChangeWarning.setVisible(newChangeStatus);
			unsavedChangeStatus = newChangeStatus;
			return true;
		}
		return false;
	}

	/**
	 * The parent is told only when this component's unsaved status flips.
	 */
	private void detectChanges(MsgSpeedHighlightData.SpeedHighlightEntryData savedData)
	{
		if(checkComponentForChange(savedData))
		{
			parent.handleUnsavedChangeStatus();
		}
	}
}
