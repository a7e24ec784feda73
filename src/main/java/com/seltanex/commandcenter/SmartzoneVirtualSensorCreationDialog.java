/*
 * Builds a Swing window where the user names a virtual sensor, picks one of four combining types
 * and chooses its data sources, then sends a create request as a control message. The type
 * dropdown maps its index through SENSOR_TYPE_ID, and typeChange swaps in one
 * VirtualSensorComponent subclass seeded with the sources from the MsgItsDataSources given to the
 * constructor. DataSourceComponent rows call back into that component to add sources through a
 * ListDialog or remove them, which keeps its selectedDataSources list in step with the visible
 * rows. Save runs saveSensor: it checks the type, asks the component to validate and build an
 * ItsSource, and sends it as the single createList entry of a fresh MsgItsDataSources.
 */
package com.seltanex.commandcenter;

import static com.seltanex.gui.SmartzoneGuiConstants.buttonLarge;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonSmall;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The constructor builds and shows the window straight away, so a caller only creates an instance.
 * Nothing reopens the frame after Cancel or a successful save disposes it.
 */
public class SmartzoneVirtualSensorCreationDialog implements ActionListener {
	private final String LOG_ID = "SmartzoneVirtualSensorManagementDialog";
	/**
	 * Its sources array seeds every sensor component that typeChange creates, so it must be set
	 * before the user can pick a type.
	 */
	private MsgItsDataSources dataSources;
	


	/**
	 * Vertical box inside the scroll pane that holds only the current sensor component; typeChange
	 * empties it before adding a new one.
	 */
	private Container virtualSensorPane;
	private JScrollPane virtualScrollPane;
	private SmartzoneGuiConstants.JButtonNormal okButton;
	private JFrame window;
	private Box virtualSensorPanel;
	/**
	 * The component for the selected type, or null before a type is chosen and after the
	 * placeholder entry is selected again; saveSensor reads it only after checking that
	 * currentSensorType is not 0.
	 */
	private VirtualSensorComponent virtualSensor;
	/**
	 * Sensor name field; the inner sensor classes read it directly in getVirtualSensor, and only
	 * the point anchor type refuses an empty name.
	 */
	JTextArea title;
	JComboBox<String> typeDropdown;
	JButton addPhysicalSensorButton;
	JButton addVirtualSensorButton;
	
	
	/**
	 * Dropdown labels; index 0 is a placeholder and each index must line up with SENSOR_TYPE_ID,
	 * so a new type needs an entry in both arrays at the same position and a case in typeChange.
	 */
	private static final String[] SENSOR_TYPES = new String[] { 	"Select a sensor type", 
		"Average", "Maximum", "Minimum", "Point Anchor"
	};
	// Reading type for each entry of SENSOR_TYPES; 0 means no type selected
	private static final int[] SENSOR_TYPE_ID = new int[] { 0, 128, 130, 129, 99 };
	/**
	 * Reading type of the current dropdown choice, 0 until a real type is picked; saveSensor uses
	 * it to refuse saving while the placeholder is selected.
	 */
	private int currentSensorType = 0;



	/**
	 * Stores the sources before createGUI, because createGUI wires the dropdown listener that
	 * later passes them to each new component; the window is visible by the time the constructor
	 * returns.
	 */
	public SmartzoneVirtualSensorCreationDialog (MsgItsDataSources itsSources) {

		dataSources = itsSources;
		createGUI();
	}

	/**
	 * Lays out the name and type inputs in a two-column GridBag at the top, the scrolling sensor
	 * area in the centre, and Cancel and Save at the bottom right behind horizontal glue.
	 */
	public void createGUI() {
		window = new JFrame(TR.get("Virtual Sensor Configuration"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BorderLayout());


		JPanel container = new JPanel();
		container.setLayout(new GridLayout(1, 2)); // Divides container into two panes of equal width
		container.setBorder(BorderFactory.createTitledBorder(TR.get("Virtual Sensor")));

		// Top panel
		// --------------------------------------------------
		JPanel top_panel = new JPanel();
		top_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		top_panel.setLayout(new GridBagLayout());
		mainPane.add(top_panel, BorderLayout.NORTH);
		
		// One constraints object is reused, and each add copies its current values, so only the
		// fields changed between adds differ: column 0 holds right-aligned labels, column 1 holds
		// left-aligned inputs, row 0 is the name and row 1 the type.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 0;
		top_panel.add(new JLabel(TR.get("Sensor Name:") + " "), gbc);
		
		title = new JTextArea();
		// Fixes the width at 400 pixels while keeping the text area's own single-line height.
		title.setPreferredSize(new Dimension(400, title.getPreferredSize().height ) );
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(title, gbc);
		
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 1;
		top_panel.add(new JLabel("Sensor Type: "), gbc);
		
		typeDropdown = new JComboBox<String>( SENSOR_TYPES );
		// The padded prototype string sets the dropdown's width without measuring every label.
		typeDropdown.setPrototypeDisplayValue("   Select a sensor type   ");
		Dimension preferredSize = typeDropdown.getPreferredSize();
		preferredSize.width = 10000;
		typeDropdown.setMaximumSize(preferredSize);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(typeDropdown, gbc);
		typeDropdown.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// A combo box fires DESELECTED for the old item and SELECTED for the new one, so
				// acting only on SELECTED rebuilds the sensor panel once per change.
				if ( e.getStateChange() == ItemEvent.SELECTED ) {
					
					// Example: choosing "Maximum" (index 2) gives SENSOR_TYPE_ID[2] = 130, so
					// typeChange builds a MaximumVirtualSensor; choosing the placeholder gives 0,
					// so typeChange clears the pane and builds nothing.
					currentSensorType = SENSOR_TYPE_ID[typeDropdown.getSelectedIndex()];
					typeChange(currentSensorType);
				}
				
				
			}

		});


		// Main panel
		// --------------------------------------------------
		virtualSensorPanel = Box.createVerticalBox();
		virtualSensorPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Virtual Sensor")));

		Box centralPanel = Box.createVerticalBox(); 
		centralPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
		mainPane.add(virtualSensorPanel, BorderLayout.CENTER);

		virtualSensorPane = Box.createVerticalBox();
		virtualScrollPane = new JScrollPane(virtualSensorPane);
		virtualScrollPane.setPreferredSize(new Dimension(10000, 10000));
		virtualScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Scrolls 64 pixels per wheel or arrow step, so the tall point anchor form can be moved
		// through quickly.
		virtualScrollPane.getVerticalScrollBar().setUnitIncrement(64);
		virtualScrollPane.setBorder(BorderFactory.createEmptyBorder());
		virtualSensorPanel.add(virtualScrollPane);

		Box footer = Box.createHorizontalBox();
		mainPane.add(footer, BorderLayout.SOUTH);
		footer.add(Box.createHorizontalGlue());
		
		JButtonNegativeAction cancelButton = new JButtonNegativeAction(TR.get("Cancel"), buttonLarge);
		// Cancel only disposes the window; no message is sent.
		cancelButton.addActionListener(a -> window.dispose());
		footer.add(cancelButton);
		
		footer.add(Box.createHorizontalStrut(16));
		okButton = new JButtonNormal(TR.get("Save"), buttonLarge);
		// Save can leave the window open, because saveSensor returns early on any failed check and
		// disposes only after sending.
		okButton.addActionListener(a -> saveSensor());
		footer.add(okButton);
        
        // The size is fixed at 800 by 800 pixels instead of being packed, and the window is
        // centred on the main frame after it is shown.
        window.setSize(new Dimension(800, 800));
        
        window.setVisible(true);
        window.setLocationRelativeTo(CommandCenter.frame);
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		
		
	}


	/**
	 * The checks run in order: type chosen, component validation, then a successful build. On the
	 * first failure it shows a dialog or writes a log entry and returns with the window still
	 * open, so the user can correct the input.
	 */
	public void saveSensor() {
		// This check must come before any use of virtualSensor, which is null while the
		// placeholder is selected.
		if ( currentSensorType == 0 ) {


			JOptionPane.showMessageDialog(window, "Must select sensor type", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}


		if ( !virtualSensor.validateSensor() ) return;


		try {

			// A new message is built rather than reusing the received one; query is false, and of
			// the three lists only createList holds data.
			MsgItsDataSources newSensorMsg = new MsgItsDataSources();
			
			newSensorMsg.query = false;

			newSensorMsg.sources = null;
			newSensorMsg.addList = null;

			ItsSource virtualItsSource = virtualSensor.getVirtualSensor();
			// Only the point anchor component can return null, when building throws, for example
			// on a bin entry that is not an integer. The user then sees a general prompt to check
			// the values.
			if ( virtualItsSource == null ) {
				JOptionPane.showMessageDialog(window, "Please check the entered values.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			newSensorMsg.createList = new ItsSource[1];
			newSensorMsg.createList[0] = virtualItsSource;
			

			// Dispose runs only if the send returns normally; an Error or Exception from building
			// or sending is logged and the window stays open with no message to the user.
			CommandCenter.sendControlMessage(newSensorMsg);
			
			window.dispose();
			
		} catch ( Error | Exception e ) {
			Log.error(LOG_ID, "Failed to send sensor create message ", e);
		}
	}

	/**
	 * Replaces the shown component with a new one for the given reading type; an unmatched type
	 * such as 0 leaves the pane empty and virtualSensor null. Switching type discards earlier
	 * selections, since each fresh component starts with empty lists.
	 */
	public void typeChange ( int type ) {

		
		// Clearing only when a component exists is enough, because the pane holds nothing else.
		if ( virtualSensor != null ) {
			virtualSensorPane.removeAll();
			virtualSensor = null;
		}
		
		switch ( type ) {
			case 129:                            // Minimum virtual type
				MinimumVirtualSensor min = new MinimumVirtualSensor(null);        // Initializing component
				// setSources gives the new component the full source list as its picker
				// candidates; the null argument leaves the component's s field empty.
				min.setSources( dataSources.sources );
				virtualSensorPane.add(min);    
				virtualSensor = min;
				break;
				
			case 128:                            // Average virtual type
				AverageVirtualSensor avg = new AverageVirtualSensor(null);        // Initializing component
				avg.setSources( dataSources.sources );
				virtualSensorPane.add(avg);    
				virtualSensor = avg;
				break;
				
			case 130:                            // Maximum virtual type
				MaximumVirtualSensor max = new MaximumVirtualSensor(null);        // Initializing component
				max.setSources( dataSources.sources );
				virtualSensorPane.add(max);    
				virtualSensor = max;
				break;

			case 99:                            // Point anchor virtual type
				PointAnchorVirtualSensor anchor = new PointAnchorVirtualSensor(null);        // Initializing component
				anchor.setSources( dataSources.sources );
				virtualSensorPane.add(anchor);    
				virtualSensor = anchor;
				break;
				
		}

		// revalidate lays the pane out again after the child swap and repaint redraws it, so the
		// old form does not stay on screen.
		virtualSensorPane.revalidate();
		virtualSensorPane.repaint();

		
	}

	
	/***
	 * Class responsible for virtual sensor panel components.
	 * 
	 *
	 */ 
	private class DataSourceComponent extends JComponent {

		private static final long serialVersionUID = 1L;
		/**
		 * The source this row shows, or null for an add-button row.
		 */
		public ItsSource source;
		/**
		 * Sensor component that owns the lists; both buttons forward to it along with sourcePanel,
		 * so it knows which panel the row belongs to.
		 */
		VirtualSensorComponent parent;
		public JPanel sourcePanel;

		/**
		 * addButton selects between two row forms. False shows the source's icon, its name and an
		 * X button that removes it; true shows a prompt and a + button that opens the source
		 * picker. s is read only in the first form, so add-button rows pass null.
		 */
		public DataSourceComponent ( ItsSource s, VirtualSensorComponent parent, boolean addButton, JPanel which ) {

			if ( !addButton )
			{
				source = s;
				this.parent = parent;
				this.sourcePanel = which;

				

				// Equal minimum and maximum heights of 35 pixels keep every row the same height in
				// the parent's vertical BoxLayout, while the large width lets the row stretch
				// across the panel.
				this.setMaximumSize(new Dimension(10000, 35));
				this.setMinimumSize(new Dimension(10000, 35));
				this.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(2, 2, 2, 2),
						BorderFactory.createLoweredBevelBorder()));
				this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));



				Box line = Box.createHorizontalBox();
				line.setAlignmentX(Box.LEFT_ALIGNMENT);;

				// The icon is chosen from the source's reading type, so s must be non-null in this
				// branch.
				JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
				icon.setAlignmentX(Box.LEFT_ALIGNMENT);

				line.add(icon);
				line.add(Box.createHorizontalStrut(8));
				JLabel name = new JLabel(s.name);
				name.setAlignmentX(Box.LEFT_ALIGNMENT);
				line.add(name);

				JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"), buttonSmall);
				deleteActionButton.addActionListener(a -> removeSource());
				deleteActionButton.setToolTipText("Delete this source");
				deleteActionButton.setAlignmentX(Box.RIGHT_ALIGNMENT);

				line.add(Box.createHorizontalGlue());
				line.add(deleteActionButton);

				this.add(line);
			}
			else {
				
				this.parent = parent;

				sourcePanel = which;

				this.setMaximumSize(new Dimension(10000, 35));
				this.setMinimumSize(new Dimension(10000, 35));
				this.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(2, 2, 2, 2),
						BorderFactory.createLoweredBevelBorder()));
				this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

				Box line = Box.createHorizontalBox();
				line.setAlignmentX(Box.LEFT_ALIGNMENT);;
				JLabel icon = new JLabel("Add a data source");
				icon.setAlignmentX(Box.RIGHT_ALIGNMENT);

				line.add(icon);

				JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), buttonSmall);
				addSourceBtn.addActionListener(a -> addSource());
				addSourceBtn.setToolTipText("Add Data Source");
				addSourceBtn.setAlignmentX(Box.RIGHT_ALIGNMENT);

				line.add(Box.createHorizontalGlue());
				line.add(addSourceBtn);

				this.add(line);
			}
		}
		/**
		 * Passes this row's own source, so the parent can match the row by reference and drop both
		 * the row and its list entry.
		 */
		public void removeSource () {
			parent.removeSource(source, sourcePanel);
		}

		/**
		 * Passing null tells the parent to open the picker dialog instead of adding a given list.
		 */
		public void addSource () {

			parent.addSource(null, sourcePanel);
		}

		
	}

	/***
	 * Base class for the virtual sensor panel elements
	 * 
	 *
	 */
	private abstract class VirtualSensorComponent extends JComponent {

		private static final long serialVersionUID = 1L;
		protected ItsSource s;
		/**
		 * Every source offered in the picker, filled by setSources; selecting a source does not
		 * take it out of this list, so the picker always shows the full set.
		 */
		protected ArrayList<ItsSource> dataSources = new ArrayList<ItsSource>();
		/**
		 * Sources the user added, in the order added; getVirtualSensor turns them into the
		 * sensor's sourceIDs, and validateSensor requires at least one.
		 */
		protected ArrayList<ItsSource> selectedDataSources = new ArrayList<ItsSource>();
		/**
		 * One renderer shared by every ListDialog this component opens.
		 */
		protected ListCellRenderer<ItsSource> sourceCellRenderer;
		
		
		/**
		 * Caps the size at 600 by 300; each subclass constructor runs after this and sets its own
		 * larger maximum.
		 */
		public VirtualSensorComponent () {
			
			setMaximumSize( new Dimension(600, 300));
			sourceCellRenderer = new SourceCellComponentRenderer<>();
		}

		/**
		 * Builds the ItsSource that saveSensor sends. A null return stops the save and keeps the window open.
		 */
		public abstract ItsSource getVirtualSensor();
		/**
		 * A null list means ask the user; a null result from the picker means the user cancelled,
		 * and nothing changes.
		 */
		public abstract void addSource( List<ItsSource> srcs, JPanel which );
		/**
		 * which names the panel the row sits in; only the point anchor type uses it to tell its
		 * two panels apart.
		 */
		public abstract void removeSource( ItsSource source, JPanel which );
		public abstract String getHelpText();
		/**
		 * Appends each element to dataSources; typeChange calls it once on each new component, so
		 * the list holds each source once. A null array makes the for-each loop throw
		 * NullPointerException.
		 */
		public void setSources ( ItsSource [] sources ) {
			
			for ( ItsSource s : sources )
			{
				dataSources.add(s);
			}	
		}
		
		/**
		 * Implementations show their own error dialog on failure, so saveSensor returns without a
		 * further message.
		 */
		public abstract boolean validateSensor();
	}
	
	
	/***
	 * Component for Minimum virtual type.
	 * 
	 *
	 */
	private class MinimumVirtualSensor extends VirtualSensorComponent {

		private static final long serialVersionUID = 1L;



		/**
		 * Holds the add-button row followed by one row per selected source.
		 */
		JPanel sourcesPanel;

		/**
		 * Stacks the help text, a spacer and the sources panel vertically. The add-button row goes
		 * into the panel first, so rows added later appear below it.
		 */
		public MinimumVirtualSensor (ItsSource s) {
			this.s = s;

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS );
			this.setLayout( layout  );

			this.setMinimumSize(new Dimension(1080, 100));
			this.setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox(); 

			sourcesPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					// Reports a fixed preferred size of 300 by 100 whatever number of rows the
					// panel holds.
					return new Dimension(300, 100 );
				}
			};
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS  ));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			// getHelpText is called from the constructor; that works here because each override
			// only returns a constant string.
			JLabel info = new JLabel( getHelpText(), SwingConstants.LEFT );
			line.add(info);  
			this.add ( line );

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add(line);

			line = Box.createHorizontalBox();
			line.add(sourcesPanel);
			line.add(Box.createHorizontalGlue());
			line.setMinimumSize(new Dimension(1080, 100));
			this.add( line );

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel );
			sourcesPanel.add(addBtn);
		}
		
		/**
		 * Builds the request from the selected sources' stored IDs in the order they were added,
		 * reading type 129 to match the Minimum entry, the name from the shared title field, and
		 * the same fixed value -2290.0 for both coordinates. Example: sources X then Y give
		 * sourceIDs [X.getStoredID(), Y.getStoredID()].
		 */
		public ItsSource getVirtualSensor() {

			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<>();
			for ( ItsSource s : selectedDataSources ) {
				virtual.sourceIDs.add(s.getStoredID());
			}
			virtual.readingType = 129;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			
			return virtual;
		}

		@Override
		public void addSource(List<ItsSource> srcs, JPanel which) {
			// Example: the + button passes null, so the picker opens over all candidates; a
			// cancelled picker returns null and the next check exits.
			if ( srcs == null ) {
				ListDialog<ItsSource> dialog = new ListDialog<>();
				srcs = dialog.getSelections("Please select a data source for the condition", "Select", 
						dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
			}
			
			if ( srcs == null ) return;
			
			// Each chosen source gets one row and one list entry, which keeps the panel and
			// selectedDataSources in step.
			for ( ItsSource s : srcs) {
				
				DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
				newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
				which.add(newSource);
				this.repaint();
				which.revalidate();
				which.repaint();
				selectedDataSources.add(s);
			}
			
		}

		@Override
		public void removeSource(ItsSource s, JPanel which) {
			// getComponents returns a copy, so removing rows inside the loop is allowed. Rows
			// match by reference and every row is scanned: if one source was added twice, both
			// rows go and each match removes one list entry, leaving none.
			for ( Component c : sourcesPanel.getComponents() ) {
				if ( c instanceof DataSourceComponent )
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if ( s == dp.source )
					{
						sourcesPanel.remove( c );
						this.selectedDataSources.remove(s);
					}
				}
			}
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}

		@Override
		public String getHelpText() {
			return "<html>This virtual sensor type will report the minimum values of the data sources it is provided. You may provide this<br> virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.</html>";
		}

		@Override
		public boolean validateSensor() {
			// An empty name is accepted for this type; only the type check in saveSensor and this
			// source check apply.
			if ( selectedDataSources == null || selectedDataSources.size() == 0 ) {
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
	}

	/***
	 * Maximum virtual sensor type
	 * 
	 *
	 */
	private class MaximumVirtualSensor extends VirtualSensorComponent {

		private static final long serialVersionUID = 1L;



		JPanel sourcesPanel;

		public MaximumVirtualSensor (ItsSource s) {
			this.s = s;

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS );
			this.setLayout( layout  );

			this.setMinimumSize(new Dimension(1080, 100));
			this.setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox(); 

			sourcesPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(300, 100 );
				}
			};
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS  ));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			JLabel info = new JLabel( getHelpText(), SwingConstants.LEFT );
			line.add(info);  
			this.add ( line );

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add(line);

			line = Box.createHorizontalBox();
			line.add(sourcesPanel);
			line.add(Box.createHorizontalGlue());
			line.setMinimumSize(new Dimension(1080, 100));
			this.add( line );

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel );
			sourcesPanel.add(addBtn);
		}
		
		/**
		 * Built the same way as the Minimum request, but with reading type 130, matching the
		 * Maximum entry.
		 */
		public ItsSource getVirtualSensor() {

			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<>();
			for ( ItsSource s : selectedDataSources ) {
				virtual.sourceIDs.add(s.getStoredID());
			}
			virtual.readingType = 130;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			
			return virtual;
		}

		/**
		 * A null srcs opens the picker; a null result from it is treated as a cancel.
		 */
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which) {

			if ( srcs == null ) {
				ListDialog<ItsSource> dialog = new ListDialog<>();
				srcs = dialog.getSelections("Please select a data source for the condition", "Select", 
						dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
			}
			
			if ( srcs == null ) return;
			
			for ( ItsSource s : srcs) {
				
				DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
				newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
				which.add(newSource);
				this.repaint();
				which.revalidate();
				which.repaint();
				selectedDataSources.add(s);
			}
			
		}

		@Override
		public void removeSource(ItsSource s, JPanel which) {
			for ( Component c : sourcesPanel.getComponents() ) {
				if ( c instanceof DataSourceComponent )
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if ( s == dp.source )
					{
						sourcesPanel.remove( c );
						this.selectedDataSources.remove(s);
					}
				}
			}
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}

		@Override
		public String getHelpText() {
			return "<html>This virtual sensor type will report the maximum values of the data sources it is provided. You may provide this<br> virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.</html>";
		}
		
		/**
		 * Overrides the abstract method without the annotation because the signature matches; it
		 * requires at least one selected source.
		 */
		public boolean validateSensor() {
			if ( selectedDataSources == null || selectedDataSources.size() == 0 ) {
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
	}
	
	
	
	/***
	 * Average virtual sensor type.
	 * 
	 *
	 */
	private class AverageVirtualSensor extends VirtualSensorComponent {

		private static final long serialVersionUID = 1L;



		JPanel sourcesPanel;

		public AverageVirtualSensor (ItsSource s) {
			this.s = s;

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS );
			this.setLayout( layout  );

			this.setMinimumSize(new Dimension(1080, 100));
			this.setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox(); 

			sourcesPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(300, 100 );
				}
			};
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS  ));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			JLabel info = new JLabel( getHelpText(), SwingConstants.LEFT );
			line.add(info);  
			this.add ( line );

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add(line);

			line = Box.createHorizontalBox();
			line.add(sourcesPanel);
			line.add(Box.createHorizontalGlue());
			line.setMinimumSize(new Dimension(1080, 100));
			this.add( line );

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel );
			sourcesPanel.add(addBtn);
		}
		
		/**
		 * Built like the other two types but with reading type 128, matching the Average entry.
		 */
		public ItsSource getVirtualSensor() {

			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<>();
			for ( ItsSource s : selectedDataSources ) {
				virtual.sourceIDs.add(s.getStoredID());
			}
			virtual.readingType = 128;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			return virtual;
		}

		@Override
		public void removeSource(ItsSource s, JPanel which) {
			for ( Component c : sourcesPanel.getComponents() ) {
				if ( c instanceof DataSourceComponent )
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if ( s == dp.source )
					{
						sourcesPanel.remove( c );
						this.selectedDataSources.remove(s);
					}
				}
			}
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}

		@Override
		public String getHelpText() {
			return "<html>This virtual sensor type will report the average values of the data sources it is provided. You may provide this<br> virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.</html>";
		}

		@Override
		public void addSource(List<ItsSource> srcs, JPanel which) {


			if ( srcs == null ) {
				ListDialog<ItsSource> dialog = new ListDialog<>();
				srcs = dialog.getSelections("Please select a data source for the condition", "Select", 
						dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
			}
			
			if ( srcs == null ) return;
			
			for ( ItsSource s : srcs) {
				
				DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
				newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
				which.add(newSource);
				this.repaint();
				which.revalidate();
				which.repaint();
				selectedDataSources.add(s);
			}
			
		}
		
		/**
		 * Like the other plain types, this requires at least one selected source and accepts an
		 * empty name.
		 */
		public boolean validateSensor() {
			
			if ( selectedDataSources == null || selectedDataSources.size() == 0 ) {
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}


	}
	
	/**
	 * Combines one anchor source with a set of speed sources, comma-separated speed bins, a mode
	 * choice and a rounding value. Once a source is chosen, the anchor panel holds either that
	 * source's row or the add-button row, not both.
	 */
	private class PointAnchorVirtualSensor extends VirtualSensorComponent {

		private static final long serialVersionUID = 1L;

		JPanel sourcesPanel;
		JPanel anchorPanel;
		/**
		 * Makes the two mode radio buttons exclusive.
		 */
		ButtonGroup group = new ButtonGroup();
		/**
		 * The chosen anchor source, or null while the anchor panel shows its add-button row.
		 */
		ItsSource anchor;
		JSpinner spinner;
		SpinnerNumberModel spinnerModel;
		JTextField bins;
		JRadioButton distanceButton;
		JRadioButton lowButton;
		
		public PointAnchorVirtualSensor (ItsSource s) {
			this.s = s;

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS );
			this.setLayout( layout  );

			this.setMinimumSize(new Dimension(1080, 100));
			this.setMaximumSize(new Dimension(1080, 5000));

			Box line;

			anchorPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(300, 100 );
				}
			};
			anchorPanel.setLayout(new BoxLayout(anchorPanel, BoxLayout.PAGE_AXIS  ));
			anchorPanel.setBorder(BorderFactory.createTitledBorder("Anchor Point"));
			
			
			sourcesPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(300, 100 );
				}
			};
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS  ));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			line = Box.createHorizontalBox(); 
			JLabel info = new JLabel( getHelpText(), SwingConstants.LEFT );
			info.setBorder(new EmptyBorder(10, 10, 10, 10));
			line.add(info);  
			this.add ( line );
			

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add(line);
			
			line = Box.createHorizontalBox();
			line.add(anchorPanel);
			line.add( Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			this.add( line );
			
			line = Box.createHorizontalBox();
			line.add(sourcesPanel);
			line.add(Box.createHorizontalGlue());	
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			this.add( line );
			

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(10));
			this.add( line );
			line = Box.createHorizontalBox();
			JLabel guide = new JLabel( "Enter comma separated speed bins (eg: 25, 25, 45, 35)", SwingConstants.LEFT );
		
			line.add(guide);
			line.add( Box.createHorizontalGlue() );
			guide.setBorder(new EmptyBorder(10, 10, 10, 10));
			this.add( line );
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(6));
			this.add( line );
			line = Box.createHorizontalBox();
			
			// The 30-column field is narrowed to a maximum width of 100 pixels; the same Dimension
			// d later caps the spinner.
			bins = new JTextField(30);
			Dimension d = bins.getPreferredSize();
			d.width = 100;
			bins.setMaximumSize(d);
			
			line.add( new JLabel("  "));
			line.add( bins );
			line.add( Box.createHorizontalGlue() );
			
			
			bins.setAlignmentX(Box.LEFT_ALIGNMENT);
			
			this.add( line );

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add( line );
			
			line = Box.createHorizontalBox();
			lowButton = new JRadioButton(TR.get("Provide lowest speed of source set"));
			lowButton.setSelected(true);
			line.add( new JLabel("  "));
			line.add( lowButton );
			line.add( Box.createHorizontalGlue() );
			this.add( line );
			line = Box.createHorizontalBox();
			distanceButton = new JRadioButton(TR.get("Provide distance to closest bin with given speed"));
			distanceButton.setSelected(true);
			line.add( new JLabel("  "));
			line.add( distanceButton );
			line.add( Box.createHorizontalGlue() );
			this.add( line );

			// Both buttons were marked selected before joining the group. ButtonGroup.add clears a
			// selected button when the group already has a selection, so lowButton starts as the
			// chosen mode.
			group.add(lowButton);
			group.add(distanceButton);
			

			// Each panel gets its own add-button row, and the panel reference stored in that row
			// makes addSource and removeSource act on the right panel.
			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel );
			sourcesPanel.add(addBtn);


			DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel );
			anchorPanel.add( anchorButton );
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			this.add( line );

			line = Box.createHorizontalBox();
			line.add(new JLabel(TR.get("   Round:") + " "));
			// Round defaults to 0.5 and ranges from 0.0 to 10.0 in steps of 0.1.
			spinner = new JSpinner(spinnerModel = new SpinnerNumberModel(0.5, 0.0, 10.0, 0.1));
			spinner.setMaximumSize(d);
			line.add(spinner);
			line.add(Box.createHorizontalGlue());

			this.add(line);			
		}
				
		/**
		 * Puts the anchor's id first and the selected sources' ids after it; the other types use
		 * getStoredID instead. Example: anchor A and sources B, C give [A.id, B.id, C.id]. Any
		 * exception, such as a null anchor or a bin that is not an integer, is logged, and null is
		 * returned so saveSensor keeps the window open.
		 */
		public ItsSource getVirtualSensor() {

			try {
				ItsSource virtual = new ItsSource();
				virtual.sourceIDs = new ArrayList<>();
				virtual.sourceIDs.add(anchor.id);
				for ( ItsSource s : selectedDataSources ) {
					virtual.sourceIDs.add(s.id);
				}
				
				String binText = bins.getText();
				// Whitespace is stripped first, so "25, 25, 45, 35" becomes "25,25,45,35" and
				// parses to {25, 25, 45, 35}. split drops a trailing empty entry, but an empty
				// middle entry such as "25,,45", or a field of only spaces, makes parseInt throw
				// NumberFormatException and ends the build.
				binText = binText.replaceAll("\\s","");
				String [] binValues = binText.split(",");
				int [] binNums = new int[binValues.length];
				for ( int i = 0; i < binValues.length; i++ ) binNums[i] = Integer.parseInt(binValues[i]);
				// The spinner value is read back through its string form; a parse failure here
				// also lands in the catch.
				Double round = Double.parseDouble(spinner.getValue().toString());
				// 99 matches the "Point Anchor" entry in SENSOR_TYPE_ID.
				virtual.readingType = 99;
				virtual.name = title.getText();
				virtual.latitude = -2290.0;
				virtual.longitude = -2290.0;
				return virtual;
			} catch ( Error | Exception e ) {
				Log.error(LOG_ID, "Error generating point anchor virtual sensor source ", e );
			}
			return null;
		}

		/**
		 * Picks the panel from which. A row in sourcesPanel loses its row and list entry; the
		 * anchor row is replaced by a fresh add-button row and anchor is cleared.
		 */
		@Override
		public void removeSource(ItsSource s, JPanel which) {

			if ( which == sourcesPanel )
			{
				for ( Component c : sourcesPanel.getComponents() ) {
					if ( c instanceof DataSourceComponent )
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if ( s == dp.source )
						{
							sourcesPanel.remove( c );
							this.selectedDataSources.remove(s);
						}
					}
				}
				sourcesPanel.revalidate();
				sourcesPanel.repaint();
			}
			if ( which == anchorPanel ) {
				for ( Component c : anchorPanel.getComponents() ) {
					if ( c instanceof DataSourceComponent )
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if ( s == dp.source )
						{
							anchorPanel.remove( c );
							// Re-adding the add-button row lets the user pick a new anchor;
							// without it the anchor panel would be left empty with no button.
							DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel );
							anchorPanel.add( anchorButton );
							anchor = null;
						}
					}
				}
				anchorPanel.revalidate();
				anchorPanel.repaint();
			}
		}

		@Override
		public String getHelpText() {
			return "<html>This anchor point sensor uses a single data source as an anchor, and other speed data sources. A speed bin <br>"
					+ " field with comma separated speed values is used in association with the anchor point. The virtual sensor can be <br> "
					+ "configured to . </html>";
		}

		/**
		 * Both panels use the same picker; the which reference decides whether the chosen sources
		 * become speed sources or the anchor.
		 */
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which) {

			if ( srcs == null ) {
				ListDialog<ItsSource> dialog = new ListDialog<>();

				srcs = dialog.getSelections("Please select a data source for the condition", "Select", 
						dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
			}
			
			if ( srcs == null ) return;
			
			for ( ItsSource s : srcs) {
				
				if ( which == sourcesPanel ) {
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					this.repaint();
					which.revalidate();
					which.repaint();
					selectedDataSources.add(s);
				}
				if ( which == anchorPanel ) {
					// Clearing the panel first keeps a single anchor row. If the picker returns A
					// then B, A's row is replaced and anchor ends as B, the last source chosen.
					anchorPanel.removeAll();
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					this.repaint();
					which.revalidate();
					which.repaint();
					anchor = s;
				}
				
				
			}
			
		}

		/**
		 * Checks the title, the anchor, the speed sources and the bins in that order, and shows a
		 * dialog for the first that fails. The bins check rejects only an empty field, so badly
		 * formed numbers show up later, when getVirtualSensor returns null.
		 */
		@Override
		public boolean validateSensor() {
			
			if ( title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if ( anchor == null ) {
				JOptionPane.showMessageDialog(window, "Please select an anchor point data source.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if ( selectedDataSources == null || selectedDataSources.size() == 0 ) {
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if ( bins.getText() == null || bins.getText().isEmpty()) {
				JOptionPane.showMessageDialog(window, "Please enter bin values.", TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
	}
}
