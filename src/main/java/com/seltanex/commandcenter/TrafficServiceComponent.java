/*
 * Builds a map-page panel for one traffic-service sensor instance. On creation it asks the command
 * center for the available providers. setProviderList fills the lookup maps and shows a combo box,
 * or picks the only provider automatically. A chosen provider is built by
 * TrafficServiceProviderFactory, its GUI replaces the selector inside guiPanel and it is started.
 * Afterward most getters and toMessage delegate to that provider. All widget work is routed onto
 * the event thread. Static helpers parse "lat, lon" strings and format sample times.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.batik.transcoder.TranscoderException;
import org.jxmapviewer.viewer.GeoPosition;

public class TrafficServiceComponent extends JComponent
{
    private static final long serialVersionUID = 1L;

    private static String LOG_ID = "TrafficServiceComponent";

    private SmartZoneMapPage mapPage;
    private JLabel mainLabel;
    private boolean isSelected;
    private JPanel guiPanel;
    
    /**
     * A random UUID for a new sensor, or the payload's id when restored; toMessage sends it back.
     */
    private String instanceId;
    /**
     * Provider id of the chosen provider; toMessage copies it into serviceProviderId.
     */
    private String instanceType;
    private TrafficServiceProvider providerInstance;
    
    /**
     * A TreeMap, so the combo lists descriptions in sorted order; the selection listener looks
     * providers up by the displayed description.
     */
    private Map<String, TrafficServiceClientInfo> providersByDescription = new TreeMap<String, TrafficServiceClientInfo>();
    private Map<String, TrafficServiceClientInfo> providersById = new HashMap<String, TrafficServiceClientInfo>();

    private TrafficServiceClientInfo selectedClient;

    private JComboBox<String> providerSelector;

    private JLabel spinner;

	/**
	 * Starts a new, unconfigured sensor: the GUI shows a loading spinner until the provider list
	 * arrives.
	 */
	public TrafficServiceComponent(SmartZoneMapPage mapPage) {
		this.mapPage = mapPage;
		instanceId = UUID.randomUUID().toString();
		
		createGui();
		
		initiateProviderList();
	}
	
    /**
     * Restores a saved sensor. The provider is built right away on the calling thread, while the
     * GUI is built later on the event thread and its selector and spinner are swapped straight for
     * the provider's own GUI.
     */
    public TrafficServiceComponent(SmartZoneMapPage mapPage, TrafficServiceSensorPayload instanceData) {
        this.mapPage = mapPage;
        instanceId = instanceData.id;
        instanceType = instanceData.serviceProviderId;
        
        providerInstance = TrafficServiceProviderFactory.getInstance(instanceData.clientInfo.uiProviderClass, this, instanceData);
        SwingUtilities.invokeLater(()->{
            createGui();
            guiPanel.removeAll();
            mainLabel.setText(instanceData.clientInfo.description);
            guiPanel.add(providerInstance.createGui());
            providerInstance.makeInitialRequests();
        });
        
        initiateProviderList();
    }    
	
    /**
     * Null until a provider exists; otherwise id and type come from here and the provider fills in
     * the rest.
     */
    public TrafficServiceSensorPayload toMessage() {
    	if (providerInstance == null)
    		return null;
    	
    	TrafficServiceSensorPayload msg = new TrafficServiceSensorPayload();
    	msg.id = instanceId;
    	msg.serviceProviderId = instanceType;
    	providerInstance.populateMessage(msg);
    	
    	return msg;
    }

	/**
	 * Asks for the provider list; a send failure is only logged and nothing here retries.
	 */
	private void initiateProviderList() {
		MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
        msg.fetchProviders = true;
        
        try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException e)
		{
			Log.error(LOG_ID, "sendControlMessage failed for trafficAwareRouteService", e);
		}
	}

	
	/**
	 * Keys of providerList are provider ids and each description becomes a combo entry; if two
	 * providers share a description, the later one wins in providersByDescription.
	 */
	public void setProviderList(Map<String, TrafficServiceClientInfo> providerList) {
		providersByDescription.clear();
		
		for (Map.Entry<String, TrafficServiceClientInfo> e : providerList.entrySet()) {
			providersByDescription.put(e.getValue().description, e.getValue());
			providersById.put(e.getKey(), e.getValue());
		}
		
		SwingUtilities.invokeLater(()->{
			// Acts only while the selector exists and is still hidden. An empty list swaps the
			// loading icon for a warning. Otherwise the combo is filled and shown, and showing it
			// triggers componentShown.
			if (providerSelector != null && !providerSelector.isVisible()) {
				if (providersByDescription.size() < 1) {
					spinner.setIcon(null);
					spinner.setText("\u26A0 No Service Providers Configured");
				}
				else {
					List<String> providers = new ArrayList<String>();
					// This placeholder has no entry in providersByDescription, so selecting it
					// does nothing.
					providers.add("Select a service provider");
					providers.addAll(providersByDescription.keySet());
					providerSelector.setModel(new DefaultComboBoxModel<String>(providers.toArray(new String[0])));
					
					spinner.setVisible(false);
					providerSelector.setVisible(true);
				}
			}
		});
	}

    public TrafficServiceProvider getTrafficServiceProvider()
    {
        return providerInstance;
    }

	public String getId() {
		return instanceId;
	}
	
    public boolean isSelected()
    {
        return isSelected;
    }

    public AbstractMapComponent getSmartZoneMapComponent()
    {
    	return providerInstance != null ? providerInstance.getSmartZoneMapComponent() : null;
    }
    
	/**
	 * XOR detects a real change. The provider is told every time, but the map page refreshes only
	 * when the flag flips. Selected sensors get a 4-pixel blue line and others a 2-pixel black
	 * one, both under a 12-pixel top gap.
	 */
	public void setSelected(boolean isSelected)
    {
        boolean stateChanged = isSelected ^ this.isSelected;
        if (providerInstance != null)
        	providerInstance.setSelected(isSelected);
        
        this.isSelected = isSelected;
        
        if (isSelected)
        {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0), BorderFactory.createLineBorder(Color.BLUE, 4)));
        }
        else
        {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0), BorderFactory.createLineBorder(Color.BLACK, 2)));
        }
        if (stateChanged)
        {
            getMapPage().refreshTrafficServiceMapComponents();
        }
    }

    /**
     * Needs a provider; the calls in this class come only after a non-null check.
     */
    public void startProcess()
    {
    	providerInstance.startProcess();
    }
	
    public List<GeoPosition> getRoutePolyLine()
    {
        return providerInstance != null ? providerInstance.getRoutePolyline() : null;
    }
    
    public GeoPosition getNominalPosition()
    {
    	return providerInstance != null ? providerInstance.getNominalPosition() : null;
    }
    
    /**
     * Falls back to light gray when there is no provider or it returns no color.
     */
    public Color getHighlightColor()
    {
    	Color result = providerInstance != null ? providerInstance.getHighlightColor() : null;
    	if (result == null)
    		result = Color.LIGHT_GRAY;
    	
    	return result;
    }
    
    public SmartZoneMapPage getMapPage()
    {
        return mapPage;
    }
    
    public JPanel getGuiPanel()
    {
        return guiPanel;
    }    
	
    /**
     * Off the event thread it re-posts itself and returns at once. Row 0 holds a spacer in column
     * 0, the label in column 1 and the delete button in column 2. Row 1 holds guiPanel across all
     * three columns, which starts with the hidden selector and the loading spinner.
     */
    public void createGui() {
    	if (!SwingUtilities.isEventDispatchThread()) {
    		SwingUtilities.invokeLater(()->{
    			createGui();
    		});
    		return;
    	}
    	
		GridBagConstraints c = new GridBagConstraints();
        // Clicking anywhere on the panel makes it the page's selected sensor.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                mapPage.setSelectedTrafficServiceComponent(TrafficServiceComponent.this);
                super.mouseClicked(e);
            }
        });
		
		setOpaque(true);
		setForeground(Color.white);
		setBackground(new Color(32,32,32));
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		
		setLayout(new GridBagLayout());
		
		mainLabel = new JLabel("New Traffic Service Sensor");
		
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		add(mainLabel, c);
		
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 2;
		c2.gridy = 0;
		c2.anchor = GridBagConstraints.LINE_END;
		JButton button = new JButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
		button.setBackground(new Color(0,0,0,0));
		button.setBorder(null);
		button.setMargin(new Insets(0,0,0,0));
		// Removes the sensor only after a Yes answer; if the SVG icon fails to load, the error is
		// logged, no dialog appears and nothing is removed.
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					Icon icon = new SvgIcon("images/exclamation_triangle.svg");
					int input = JOptionPane.showConfirmDialog(mapPage.mapKit.getMainMap(), "Do you want to remove this?", "Remove Traffic Service Instance", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
					if(input==JOptionPane.YES_OPTION){
						mapPage.cancelMouseCapture();
						mapPage.removeTrafficServiceComponent(TrafficServiceComponent.this);
					}
				} catch (TranscoderException e) {
					Log.error(LOG_ID, "loading svgicon", e);
				}

			}
			
		});
		add(button, c2);
		


        c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = 0;
        // Invisible box the size of the delete button, so the weighted label stays centered
        // between equal side columns.
        Component comp = Box.createRigidArea(button.getPreferredSize());
        add(comp, c2);

		guiPanel = new JPanel();
		// Reuses c, so the panel keeps weightx 1.0 and moves to row 1.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
        c.anchor = GridBagConstraints.LINE_START;
		add(guiPanel, c);
		
		providerSelector = new JComboBox<String>();
		// Builds the provider for the chosen description and swaps it in. guiPanel.removeAll also
		// drops the selector, so only one choice can be made.
		providerSelector.addActionListener(new ActionListener()
        {
			
			@SuppressWarnings ("unchecked")
            @Override
			public void actionPerformed(ActionEvent arg0)
			{
				@SuppressWarnings ("rawtypes")
                JComboBox cb = (JComboBox)arg0.getSource();
				String name = (String)cb.getSelectedItem();
				
				selectedClient = providersByDescription.get(name);
				// the placeholder entry has no provider behind it
				if (selectedClient == null)
					return;

				instanceType = selectedClient.providerId;
				providerInstance = TrafficServiceProviderFactory.getInstance(selectedClient.uiProviderClass, TrafficServiceComponent.this, selectedClient);
				
				if (providerInstance != null) {
					guiPanel.removeAll();
					mainLabel.setText(name);
					guiPanel.add(providerInstance.createGui());
					// Revalidates every ancestor so enclosing containers re-lay out for the
					// provider GUI's new size.
					Component c = guiPanel;
					while (c != null) {
						c.revalidate();
						c = c.getParent();
					}
					
					startProcess();
				}
				
			}
			
		});
        
		providerSelector.setVisible(false);
		// When exactly one provider exists and none is chosen yet, showing the selector picks it
		// automatically, with the same swap and start as a manual choice.
		providerSelector.addComponentListener(new ComponentListener()
        {
			
			@Override
			public void componentShown(ComponentEvent e)
			{
		    	SwingUtilities.invokeLater(()->{
					if (providerInstance == null && providersByDescription.size() == 1) {

						selectedClient = providersByDescription.values().iterator().next();
						instanceType = selectedClient.providerId;
						providerInstance = TrafficServiceProviderFactory.getInstance(selectedClient.uiProviderClass, TrafficServiceComponent.this, selectedClient);
						
						if (providerInstance != null) {
							guiPanel.removeAll();
							mainLabel.setText(selectedClient.description);
							guiPanel.add(providerInstance.createGui());
							Component c = guiPanel;
							while (c != null) {
								c.revalidate();
								c = c.getParent();
							}
							
							startProcess();
						}
		   				
		   			}
			   	});
				
			}
			
			@Override
			public void componentResized(ComponentEvent e)
			{
				
			}
			
			@Override
			public void componentMoved(ComponentEvent e)
			{
				
			}
			
			@Override
			public void componentHidden(ComponentEvent e)
			{
				
			}
		});
		guiPanel.add(providerSelector);
		

		spinner = new JLabel(EasyIcon.getIcon("images/Ajax-loader.gif"));
		guiPanel.add(spinner);
		
		revalidate();
		repaint();
	}
	
    @Override
    public Dimension getPreferredSize()
    {
        // Only delegates to the superclass.
        Dimension dim = super.getPreferredSize();
        return dim;
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        Dimension dim = super.getMinimumSize();
        return dim;
    }
	
    /**
     * Keeps the maximum width but caps height at the preferred height, so layouts that honor
     * maximum sizes won't stretch the panel vertically.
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
	 * Accepts optional leading spaces, brackets or parentheses, two number tokens split by commas
	 * and/or spaces, and optional closing ones. E.g. "[(0.123456789, 2)" yields lat 0.123456789
	 * and lon 2.0, while "absd" does not match.
	 */
	private static Pattern GEO_POSITION_PATTERN = Pattern.compile("[(\\s\\[]*([\\d.+-]+)[,\\s]+([\\d.+-]+)[)\\s\\]]*");
	
	/**
	 * A token such as "1.2.3" fits the pattern, but parseDouble then throws NumberFormatException,
	 * which also reaches the caller as an Exception.
	 */
	public static GeoPosition parseGeoPositionString(String s) throws Exception {
		Matcher m = GEO_POSITION_PATTERN.matcher(s);
		if (m.matches() && m.groupCount() == 2) {
			Double lat = Double.parseDouble(m.group(1));
			Double lon = Double.parseDouble(m.group(2));
			return new GeoPosition(lat, lon);
		}
		else {
			throw new Exception("error parsing '"+s+"' as lat, lon");
		}
	}
	
	/** Formats nicely depending on whether the date is the last 12 hours or not
	 * @param lastSample The date to format, if null, it is literally formatted as "--"
	 * @return The nicely formatted string
	 */
	public static String formatLastSampleTime (Date lastSample) {
		if (lastSample == null)
			return "--";
		
		String formatSpecifier = "hh:mmaa zzz";		
		
        // 1000 × 3600 × 12 = 43,200,000 ms. Samples newer than 12 hours, including future ones,
        // show a 12-hour clock time with AM/PM and a zone name; older ones show the date. Both use
        // the default time zone.
        if (System.currentTimeMillis() - lastSample.getTime() > (1000 /*ms*/ * 3600 /*sec*/ * 12)) {
        	formatSpecifier = "MM/dd/yyyy";
        }
        
        SimpleDateFormat fmt = new SimpleDateFormat(formatSpecifier);
        return fmt.format(lastSample);
	}
	
	/**
	 * Runs the parser on three sample strings and prints each result or error.
	 */
	public static void main(String[] args) {
		String[] tests = { "absd", "0,1", "[(0.123456789, 2)"};
		for (String t : tests) {
			try {
				GeoPosition gp = parseGeoPositionString(t);
				System.out.println("gp '"+t+"' = "+ gp);
			} catch (Exception e) {
				System.out.println("test string \""+t+"\" has err "+ e);
			}
		}
	}
}
