package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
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

/**
 * GUI component used to add data from an external partner feed
 * to the map of the SmartZone platform.
 */
public class PartnerFeedComponent extends JComponent {

	private static final long serialVersionUID = 1L;
	
	private static String LOG_ID = "PartnerFeedComponent";

	private SmartZoneMapPage mapPage;
	private JLabel mainLabel;
	
	private boolean isSelected;
	
	private JPanel guiPanel;
	
	private String instanceId; // Unique identifier for this instance.
	
	private PartnerFeedProvider providerInstance;
	private JComboBox<String> providerSelector;
	private JLabel spinner; 
	
	/*************************************************************************/
	
	public PartnerFeedComponent(SmartZoneMapPage mapPage) {
		this.mapPage = mapPage;
		
		// A new component gets a random UUID; one restored from saved data keeps the saved ID.
		instanceId = UUID.randomUUID().toString();
		
		createGui();
		
		// The spinner is swapped for the selector after the createGui call, which may be deferred,
		// has run on the EDT.
		SwingUtilities.invokeLater(() -> {
			spinner.setVisible(false);
			providerSelector.setVisible(true);
		});
		
	}

	public PartnerFeedComponent(SmartZoneMapPage mapPage, PartnerFeedInstancePayload instanceData) {
		this.mapPage = mapPage;
		
		instanceId = instanceData.id;
		// The provider is created before the GUI exists, so it must not touch this component's GUI
		// until the queued block below runs.
		providerInstance = PartnerFeedProviderFactory.getInstance(instanceData, this);
	
		SwingUtilities.invokeLater(()->{
			createGui();
			guiPanel.removeAll();
			mainLabel.setText("Partner Feed");
			guiPanel.add(providerInstance.createGui());
			
			providerInstance.makeInitialRequests();

		});
	}
	
	/*************************************************************************/

	public PartnerFeedInstancePayload toMessage() {
		
		// Null until a provider is chosen; callers must handle an unconfigured feed.
		if(providerInstance == null) {
			return null;
		}
		
		PartnerFeedInstancePayload msg = new PartnerFeedInstancePayload();
		msg.id = instanceId;
		providerInstance.populateMessage(msg);
		return msg;
	}
	
	/*************************************************************************/

	public PartnerFeedProvider getPartnerFeedProvider() {
		return providerInstance;
	}
	
	/*************************************************************************/

	public String getId() {
		return instanceId;
	}
	
	/*************************************************************************/

	public boolean isSelected() {
		return isSelected;
	}
	
	/*************************************************************************/

	public AbstractMapComponent getSmartZoneMapComponent() {
		return  (providerInstance != null) ? providerInstance.getSmartZoneMapComponent() : null;
	}
	
	/*************************************************************************/

	public void setSelected(boolean isSelected) {
		// The map page is refreshed only on a real change, though the provider is told and the
		// border is reset on every call.
		boolean stateChanged = isSelected ^ this.isSelected;
		this.isSelected = isSelected;
		if ( providerInstance != null ){
			providerInstance.setSelected();
		}
		if (isSelected){
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0), BorderFactory.createLineBorder(Color.BLUE, 4)));
		}
		else{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0), BorderFactory.createLineBorder(Color.BLACK, 2)));
		}
		if ( stateChanged ){
			getMapPage().refreshPartnerFeedMapComponents();
		}
	}
	
	/*************************************************************************/
	
	public void startProcess() {
		// Throws NullPointerException if no provider has been chosen yet.
		providerInstance.startProcess();
	}
	
	/*************************************************************************/

	public GeoPosition getNominalPosition() {
		return ( providerInstance != null ) ? providerInstance.getNominalPosition() : null;
	}
	
	/*************************************************************************/

	public SmartZoneMapPage getMapPage() {
		return mapPage;
	}
	
	/*************************************************************************/
	
	public JPanel getGuiPanel() {
		return guiPanel;
	}

	/*************************************************************************/
	
	public void createGui()
	{
		// Off the EDT this re-queues itself and returns at once, so the fields it sets are not
		// ready yet when it returns.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> createGui());
			return;
		}
	
		GridBagConstraints c = new GridBagConstraints();
		
		// A new mouse listener is added on every call, so a repeated createGui makes clicks select
		// more than once.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				mapPage.setSelectedPartnerFeedComponent(PartnerFeedComponent.this);
				super.mouseClicked(e);
			}
		});
		
		setOpaque(true);
		setForeground(Color.white);
		setBackground(new Color(32, 32, 32));
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0), BorderFactory.createLineBorder(Color.BLACK, 2)));
	
		setLayout(new GridBagLayout());

		mainLabel = new JLabel("New Partner Feed");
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
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					Icon icon = new SvgIcon("images/exclamation_triangle.svg");
					int input = JOptionPane.showConfirmDialog(mapPage.mapKit.getMainMap(), "Do you want to remove this?", "Remove Partner Feed Instance", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
					if ( input == JOptionPane.YES_OPTION ) {
						mapPage.cancelMouseCapture();
						mapPage.removePartnerFeedComponent(PartnerFeedComponent.this);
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
		// A blank area the size of the delete button on the left keeps the title centred.
		Component comp = Box.createRigidArea(button.getPreferredSize());
		add(comp, c2);
		
		guiPanel = new JPanel();
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor =  GridBagConstraints.LINE_START;
		add(guiPanel, c);
		
		providerSelector = new JComboBox<String>(PartnerFeedProviderFactory.getAvailableProviderNames());
		providerSelector.addActionListener( new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				@SuppressWarnings("unchecked")
				JComboBox<String> cb = (JComboBox<String>)arg0.getSource();
				String name = (String)cb.getSelectedItem();
				providerInstance = PartnerFeedProviderFactory.getInstance(name, PartnerFeedComponent.this);
				if ( providerInstance != null ){
					guiPanel.removeAll();
					mainLabel.setText(name);
					guiPanel.add(providerInstance.createGui());
					// The whole parent chain is revalidated so that the enclosing list resizes for
					// the provider's GUI.
					for ( Component c = guiPanel; c != null; c = c.getParent() ){
						c.revalidate();
					}
					startProcess();
				}
			}
		});
		providerSelector.setVisible(false);
		providerSelector.addComponentListener(new ComponentListener() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				SwingUtilities.invokeLater(() -> {
					// With exactly one provider available it is picked automatically once the
					// selector is first shown; it is queued so the component is fully shown first.
					if ( providerInstance == null && PartnerFeedProviderFactory.getAvailableProviderNames().length == 1 ){
						String name = PartnerFeedProviderFactory.getAvailableProviderNames()[0];
						providerInstance = PartnerFeedProviderFactory.getInstance(name, PartnerFeedComponent.this);
						if ( providerInstance != null ){
							guiPanel.removeAll();
							mainLabel.setText(name);
							guiPanel.add(providerInstance.createGui());
							for ( Component c = guiPanel; c != null; c = c.getParent() ){
								c.revalidate();
							}
							startProcess();
						}
					}
				});
			}
			
			@Override
			public void componentResized(ComponentEvent e) {}
			
			@Override
			public void componentMoved(ComponentEvent e) {}
			
			@Override
			public void componentHidden(ComponentEvent e) {}
		});
		
		guiPanel.add(providerSelector);
		
		spinner = new JLabel( EasyIcon.getIcon("images/Ajax-loader.gif") );
		guiPanel.add(spinner);
		revalidate();
		repaint();
	}
	
	/*************************************************************************/

	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		return dim;
	}
	
	/*************************************************************************/

	@Override
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		return dim;
	}

	/*************************************************************************/

	@Override
	public Dimension getMaximumSize() {
		Dimension mdim = super.getMaximumSize();
		Dimension pdim = super.getPreferredSize();
		// Height is capped at the preferred height, so box layouts stretch this only sideways.
		mdim.setSize(mdim.getWidth(), pdim.getHeight());
		return mdim;
	}

	/*************************************************************************/

	private static Pattern GEO_POSITION_PATTERN = Pattern.compile("[(\\s\\[]*([\\d.+-]+)[,\\s]+([\\d.+-]+)[)\\s\\]]*");
	
	public static GeoPosition parseGeoPositionString(String s ) throws Exception {
		Matcher m = GEO_POSITION_PATTERN.matcher(s);
		// The group count is always 2 for this pattern; a string that matches but is not a number,
		// such as "+-.", still fails in parseDouble.
		if ( m.matches() && m.groupCount() == 2 ){
			Double lat = Double.parseDouble(m.group(1));
			Double lon = Double.parseDouble(m.group(2));
			return new GeoPosition( lat, lon );
		}
		throw new Exception("error parsing '"+s+"' as lat, lon");
	}
	
	/*************************************************************************/

	public static String formatLastSampleTime( Date lastSample ){
		if ( lastSample == null ){
			return "--";
		}
		String formatSpecifier = "hh:mmaa zzz";
		// Samples older than 12 hours show the date only; newer ones show the time of day with the
		// time zone.
		if ( System.currentTimeMillis() - lastSample.getTime() > 12 * 60 * 60 * 1000l ){
			// Display date if the sample is far enough in the past.
			formatSpecifier = "MM/dd/yyyy";
		}
		SimpleDateFormat fmt = new SimpleDateFormat(formatSpecifier);
		return fmt.format(lastSample);
	}
	
	/*************************************************************************/

	public static void main( String[] args ){
		String[] tests = new String[]{"absd", "0,1", "[(0.123456789, 2)"}; 
		for ( String t : tests ){
			try {
				GeoPosition gp = parseGeoPositionString(t);
				System.out.println("gp '"+t+"' = "+gp);
			} catch (Exception e) {
				System.out.println("test string \""+t+"\" has err "+e);
			}
		}
	}
}
