/*
 * Runs a two-tab Swing dialog for SmartZone data sources and sensors: the first tab lists active
 * sources, and the second lists active sensors and flips, through a card layout, to per-type
 * editors for creating new ones. setSources stores a MsgItsDataSources snapshot and rebuilds every
 * list model on the event thread; newSource and the radar editor setters read that stored snapshot
 * later, so it must arrive first. Each editor panel registers a getter and a validator, and three
 * of the four also register a setter, in maps keyed by the panel, so saveSensor and the tab
 * listener dispatch through whichever editor is selected. Each change, whether a new sensor, a new
 * source or a deactivation, is sent as a MsgItsDataSources through
 * CommandCenter.sendControlMessage, and send failures are only logged.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.MultiListDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SmartzoneSensorConfigurationDialog
{
    private final static String LOG_ID = "SmartZoneSensorConfigurationDialog";
    
    /**
     * Owned by CommandCenter.frame; the Done buttons only hide it and nothing here disposes it, so
     * the same instance can be shown again through show().
     */
    private JDialog dialog;
    private JTabbedPane tabs;
    
    /**
     * Backs the source list on the "Sensor Data" tab; setSources clears and refills it, and
     * deleteSourcesFromSourcesList searches it to match sources by equals.
     */
    private final DefaultListModel<ItsSource> sourceListModel = new DefaultListModel<>();
    /**
     * Backs the active-sensor list on the "Sensors" tab; deactivateSensor reads its selection.
     */
    private final DefaultListModel<ItsSensor> sensorListModel = new DefaultListModel<>();

    private JList<ItsSource> sourceList;
    private JList<ItsSensor> sensorList;
    
    /**
     * Units already submitted through the unit-picker flows; the contains check stops the same
     * unit from being sent twice during this dialog's life.
     */
    private final ArrayList<PowerUnit> sensorUnits = new ArrayList<>();
    
    JButton newButton;
    JButton deactivateButton;
    JButton configureButton;
    JButton deactivateSourceButton;
    JButton configureSourceButton;
    
    private JScrollPane sensorListPane;
    private JScrollPane sourceListPane;
    
    /**
     * Latest snapshot from setSources; newSource and the radar editor setters dereference it, so
     * they depend on setSources having run.
     */
    private MsgItsDataSources sourceInfo;

    /**
     * Candidate lists of not-yet-active sensors, one per type, created inside the editor builders
     * and refilled by setSources; they are non-null only after createGui, which the constructor
     * runs.
     */
    private DefaultListModel<ItsSensor> availableDopplerListModel;
    private DefaultListModel<ItsSensor> availableThermometerListModel;
    private DefaultListModel<ItsSensor> availableSideFireListModel;
    private DefaultListModel<ItsSensor> availableBluetoothListModel;
    
    private JButton saveSensorButton;
    
    /**
     * Keyed by the panel each createNew...UI method returns; saveSensor fetches the getter for the
     * selected tab, which returns the sensor to create or null when the input is unusable.
     */
    HashMap<Component,Supplier<ItsSensor>> editUIGetters = new HashMap<>();
    /**
     * Setters fill an editor from an existing sensor; the Doppler, side-fire and Bluetooth editors
     * register one, the environmental editor does not.
     */
    HashMap<Component,Consumer<ItsSensor>> editUISetters = new HashMap<>();
    /**
     * Validators enable or disable saveSensorButton from the editor's current input; all four
     * editors register one, which validateEditor relies on.
     */
    HashMap<Component,Runnable> editUIValidator = new HashMap<>();
    
    public SmartzoneSensorConfigurationDialog()
    {
        createGui();
    }
    
    /**
     * Sizes the dialog to 1080 by 720 and adds the source tab before the sensor tab, so "Sensors"
     * sits at index 1.
     */
    void createGui()
    {
        dialog = new JDialog(CommandCenter.frame, TR.get("Sensor Configuration"));
        dialog.setSize(1080, 720);
        
        Container mainPane = dialog.getContentPane();
        tabs = new JTabbedPane();
        mainPane.add(tabs);
        
        JPanel panel = new JPanel();
        tabs.add(TR.get("Sensor Data"), panel);
        createSourcePane(panel);
        
        panel = new JPanel();
        tabs.add(TR.get("Sensors"), panel);
        createSensorPane(panel);
    }

    /**
     * A CardLayout with two cards, "List" for active sensors and "New" for the type editors; the
     * New Sensor, Save Sensor and Cancel handlers switch cards by these names, so the names must
     * match the add calls.
     */
    private void createSensorPane(JPanel mainPanel)
    {
        CardLayout mainLayout = new CardLayout();
        mainPanel.setLayout(mainLayout);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        mainPanel.add(panel, "List");

        sensorList = new JList<ItsSensor>(sensorListModel);
        JScrollPane sp = sensorListPane = new JScrollPane(sensorList);
        sensorList.addListSelectionListener(ev->sensorSelectionChanged());
        panel.add(sp);
        
        Box bbox = Box.createVerticalBox();
        panel.add(bbox);
        bbox.add(new ThinVerticalStrut(30));
        
        // newButton is assigned again in createSourcePane, which runs first, so after createGui it
        // holds this New Sensor button.
        AbstractButton button = newButton = new JButton(TR.get("New Sensor"));
        bbox.add(button);
        button.addActionListener(e->mainLayout.show(mainPanel, "New"));
        button.setAlignmentX(0.5f);
        // The 1000-pixel maximum width lets the vertical BoxLayout stretch each button to the
        // column width, so all buttons line up at equal width while height stays capped at 80.
        button.setMaximumSize(new Dimension(1000, 80));
        
        bbox.add(new ThinVerticalStrut(8));
        
        button = configureButton = new JButton(TR.get("Configure Sensor"));
        bbox.add(button);
        button.addActionListener(e->configureSensor(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        // Configure and Deactivate start disabled; sensorSelectionChanged enables them once a row
        // is selected.
        button.setEnabled(false);
        
        bbox.add(new ThinVerticalStrut(8));
        button = deactivateButton = new JButton(TR.get("Deactivate Sensor"));
        bbox.add(button);
        button.addActionListener(e->deactivateSensor(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);
        
        bbox.add(Box.createVerticalGlue());
        
        button = new JButton(TR.get("Done"));
        bbox.add(button);
        button.addActionListener(e->dialog.setVisible(false));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        mainPanel.add(panel, "New");
        
        
        Box info = Box.createVerticalBox();
        panel.add(info);
        
        // This local shadows the tabs field; the save handler and change listener below capture
        // this inner editor pane, not the dialog's top-level tabs.
        JTabbedPane tabs = new JTabbedPane();
        panel.add(tabs);
        
        // The order of these adds fixes each editor's tab index, and each returned panel is the
        // key into the three editUI maps.
        tabs.add(createNewDopplerSensorUI(), "Doppler Radar");
        tabs.add(createNewSideFireSensorUI(), "Side-Fire Radar");
        tabs.add(createNewBluetoothSensorUI(), "Bluetooth Sniffer");
        tabs.add(createNewTemperatureSensorUI(), "Environmental Sensors");
        
        bbox = Box.createVerticalBox();
        panel.add(bbox);
        bbox.add(new ThinVerticalStrut(30));
        button = saveSensorButton = new JButton(TR.get("Save Sensor"));
        // Starts disabled; only the validators, the candidate-list listeners and show() change its
        // state afterwards.
        saveSensorButton.setEnabled(false);
        bbox.add(button);
        // Passes the inner pane and the card layout so saveSensor can read the selected editor and
        // flip back to "List" after a successful save.
        button.addActionListener(e->saveSensor(tabs, mainPanel, mainLayout));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        
        // Reruns the newly selected editor's validator on each tab switch, because one
        // saveSensorButton serves all four editors and would otherwise keep the state left by the
        // previous tab.
        tabs.addChangeListener(new ChangeListener() 
        {
        @Override
        public void stateChanged(ChangeEvent e) 
            {
            JTabbedPane selectedTab = (JTabbedPane) e.getSource();
            // The cast holds because every createNew...UI method returns a JPanel.
            JPanel selectedPanel = (JPanel) tabs.getComponentAt(selectedTab.getSelectedIndex());
            validateEditor(selectedPanel);
            }
        });

        bbox.add(Box.createVerticalGlue());
        button = new JButton(TR.get("Cancel"));
        bbox.add(button);
        // Cancel only flips the card; editor fields keep their input for the next visit.
        button.addActionListener(e->mainLayout.show(mainPanel, "List"));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        
    }
    
    /**
     * Throws NullPointerException for a component with no registered validator; callers pass only
     * the four editor panels.
     */
    private void validateEditor(Component c)
    {
        editUIValidator.get(c).run();
    }

    /**
     * Widens the maximum size so BoxLayout stretches the control across its row while keeping its
     * preferred height.
     */
    private void rationalize(JComponent c)
    {
        setWidth(c, 10000);
    }
    
    /**
     * Example: a preferred size of 120 by 24 with w 10000 gives a maximum of 10000 by 24; a
     * preferred width already above w is kept.
     */
    private void setWidth(JComponent c, int w)
    {
        Dimension d = c.getPreferredSize();
        d.width = Math.max(d.width, w);
        c.setMaximumSize(d);
    }

    /**
     * A null from the getter covers both an empty candidate selection and blank SMATS fields;
     * either way the editor stays open behind an alert. On success the sensor is sent, the card
     * returns to "List", and only then is any notice shown.
     */
    private void saveSensor(JTabbedPane tabs, JPanel mainPanel, CardLayout mainLayout)
    {
        // The selected component is the key the selected editor registered under, so the getter
        // comes from the tab the user is looking at.
        ItsSensor s = editUIGetters.get(tabs.getSelectedComponent()).get();
        if (s == null)
        {
            CommandCenter.alert("Some of the detailed entered are either invalid or left blank when required.");
        }
        else
        {
            saveSmartzoneSensor(s);
            mainLayout.show(mainPanel, "List");
            
            // Matches only SMATS sensors: the Bluetooth getter names them "SMATS-group-" plus the
            // filter, while BlueTOAD sensors start with "BlueTOAD-group-".
            if(s.type == 2 && s.name.contains("SMATS-group"))
            {
                CommandCenter.info("We are quering the SMATS servers.\nThe new sensor and the realted data-sources will be available within the next 5 minutes.\nNOTE: the higher the number of sensors, the longer it will take to query the server and process the data.");
            }
        }
    }

    /**
     * Lists active PowerUnits sorted case-insensitively by unit name, asks for one in a
     * ListDialog, and sends it as a unit to add.
     */
    private void old_newSensor(ActionEvent e)
    {
        Map<String, PowerUnit> assets = CommandCenter.getAssets();
        ArrayList<PowerUnit> active = new ArrayList<PowerUnit>();
        for (PowerUnit u : assets.values())
        {
            if (u.isActive())
            {
                active.add(u);
            }
        }
        
        Collections.sort(active, (a,b) -> a.getUnitName().compareToIgnoreCase(b.getUnitName()));
        
        ListDialog<PowerUnit> dialog = new ListDialog<>();
        PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor", "Select", active.toArray(PowerUnit.NULL_ARRAY), null);
        
        // A dismissed dialog yields null and nothing is sent; a unit already in sensorUnits is
        // skipped as well.
        if (selection != null && !sensorUnits.contains(selection))
        {   
            sensorUnits.add(selection);
            configureUnitAsSmartzoneSensor(selection);
        }
    }
    
    
    /***
     *  Builds the editor for new doppler radar sensors: either one of the
     *  available SolarTech radars that is not yet active, or a radar reached by public IP.
     ***/
    
    private JComponent createNewDopplerSensorUI()
    {
        // The panel built here is the map key for this editor's getter, setter and validator, so
        // this same instance must be the one added to the editor tabs.
        JPanel panel = new JPanel();
        panel.setName("DopplerSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<String>(new String[] { "SolarTech", "Public IP" });
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        // The combo index doubles as the card name, so cards "0" and "1" must follow the combo
        // item order; the second listener then revalidates for the card just shown.
        combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
        combo.addActionListener(e->validateEditor(panel));
        panel.add(cardPanel);
        
        
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech,"0");
        // Reassigned on each call; setSources fills it with type 0 sensors that are not already
        // active.
        availableDopplerListModel = new DefaultListModel<ItsSensor>();
        JList<ItsSensor> list = new JList<ItsSensor>(availableDopplerListModel);
        // Enables saving on selection regardless of the combo; the validator corrects the state
        // when the card or tab changes.
        list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);
        
        
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip,"1");
        

        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Description:")+" "));
        JTextField text;
        JTextField description = text = new JTextField();
        rationalize(text);
        line.add(text);
        // Each insertion or removal in this field, and in the address and port fields below,
        // reruns this panel's validator.
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Make/Model:")+" "));
        // The getter decides make and model by selected index, not by text, so this order must
        // match its two branches.
        String[] makes = { "Decataur / SI-3", "Houston Radar / DR-500" };
        JComboBox<String> makeAndModel = new JComboBox<>(makes);
        rationalize(makeAndModel);
        line.add(makeAndModel);
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("IP Address:")+" "));
        JTextField addr = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Port:")+" "));
        JTextField port = text = new JTextField("");
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        public_ip.add(Box.createVerticalGlue());
        
        
        // Card "0" returns the selected candidate unchanged, or null when nothing is selected;
        // card "1" builds a new type 0 sensor whose port stays text.
        editUIGetters.put(panel, ()->
            {
            if (combo.getSelectedIndex() == 0)
            {
                return list.getSelectedValue();
            }
            else
            {
                ItsSensor s = new ItsSensor();
                s.type = 0;
                if (makeAndModel.getSelectedIndex() == 0)
                {
                    s.make = "Decataur";
                    s.model = "SI-3";
                }
                if (makeAndModel.getSelectedIndex() == 1)
                {
                    s.make = "Houston Radar";
                    s.model = "DR-500";
                }
                s.ipAddress = addr.getText();
                s.port = port.getText();
                // Example: Houston Radar at host "radar1" gives the name "Houston Radar doppler
                // [radar1]".
                s.name = s.make+" doppler ["+s.ipAddress+"]";
                s.description = description.getText();
                return s;
            }
            
            });
            
        // Selects ssr in the candidate list when an equal sensor is in
        // sourceInfo.sensorsAvailable, otherwise copies its public-IP fields; it does not change
        // the combo selection.
        editUISetters.put(panel, ssr->
        
            {
            // If ssr is in the solartech list, select it
            boolean solartech_sensor = false;
            for (ItsSensor s : sourceInfo.sensorsAvailable)
            {
                if (s.equals(ssr))
                {
                    solartech_sensor = true;
                }
            }
            if (solartech_sensor)
            {
                list.setSelectedValue(ssr, true);
            }
            else
            {
                description.setText(ssr.description);
                addr.setText(ssr.ipAddress);
                port.setText(ssr.port);
                // A null or unrecognised make falls back to index 0.
                if (ssr.make != null && ssr.make.equals("Houston Radar"))
                {
                    makeAndModel.setSelectedIndex(1);
                }
                else
                {
                    makeAndModel.setSelectedIndex(0);
                }
            }
        });
        
        // Card "0" needs a selected candidate; card "1" needs description, address and port
        // non-empty, checked without trimming, so a field of only spaces passes.
        editUIValidator.put(panel, ()->
        {
        if(combo.getSelectedIndex() == 0) // solartech sensors
        {
            saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
        }
        else if (combo.getSelectedIndex() == 1) // public ip sensors
        {
            if ("".equals(description.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(addr.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(port.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }

            saveSensorButton.setEnabled(true);
        }
        });
        
        return panel;
    }
    
    
    /**
     * All three DocumentListener callbacks revalidate, so insertions, removals and attribute
     * changes are treated alike.
     */
    private DocumentListener getValidatingDocumentListener(JPanel panel)
    {
        return new DocumentListener() 
        {
            @Override
            public void removeUpdate(DocumentEvent e) 
            {
            validateEditor(panel);
            }
            @Override
            public void insertUpdate(DocumentEvent e) 
            {
            validateEditor(panel);
            }
            @Override
            public void changedUpdate(DocumentEvent e) 
            {
            validateEditor(panel);
            }
       };
    }

    
    /**
     * Builds the side-fire editor with the same layout, maps and validation as the Doppler editor,
     * but its sensors get type 1, an empty model and a "sidefire" name.
     */
    private JComponent createNewSideFireSensorUI()
    {
        JPanel panel = new JPanel();
        panel.setName("SideFireSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<String>(new String[] { "SolarTech", "Public IP" });
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
        combo.addActionListener(e->validateEditor(panel));
        panel.add(cardPanel);
        
        
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech,"0");
        availableSideFireListModel = new DefaultListModel<ItsSensor>();
        JList<ItsSensor> list = new JList<ItsSensor>(availableSideFireListModel);
        list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);
        
        
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip,"1");
        

        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Description:")+" "));
        JTextField text;
        JTextField description = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Make/Model:")+" "));
        String[] makes = { "Wavetronix", "Houston Radar" };
        JComboBox<String> makeAndModel = new JComboBox<>(makes);
        rationalize(makeAndModel);
        line.add(makeAndModel);
        
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("IP Address:")+" "));
        JTextField addr = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Port:")+" "));
        JTextField port = text = new JTextField("");
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        public_ip.add(Box.createVerticalGlue());
        
        
        editUIGetters.put(panel, ()->
            {
            if (combo.getSelectedIndex() == 0)
            {
                return list.getSelectedValue();
            }
            else
            {
                ItsSensor s = new ItsSensor();
                // Type 1 ties these sensors to the side-fire candidate list in setSources and to
                // bucket 1 in newSource.
                s.type = 1;
                if (makeAndModel.getSelectedIndex() == 0)
                {
                    s.make = "Wavetronix";
                    s.model = "";
                }
                if (makeAndModel.getSelectedIndex() == 1)
                {
                    s.make = "Houston Radar";
                    s.model = "";
                }
                s.ipAddress = addr.getText();
                s.port = port.getText();
                // Example: Wavetronix at host "sf2" gives "Wavetronix sidefire [sf2]".
                s.name = s.make+" sidefire ["+s.ipAddress+"]";
                s.description = description.getText();
                return s;
            }
            
            });
            
        // Selects an equal sensor from sourceInfo.sensorsAvailable if present, otherwise fills the
        // public-IP fields, with a null or unrecognised make falling back to Wavetronix.
        editUISetters.put(panel, ssr->
        
            {
            // If ssr is in the solartech list, select it
            boolean solartech_sensor = false;
            for (ItsSensor s : sourceInfo.sensorsAvailable)
            {
                if (s.equals(ssr))
                {
                    solartech_sensor = true;
                }
            }
            if (solartech_sensor)
            {
                list.setSelectedValue(ssr, true);
            }
            else
            {
                description.setText(ssr.description);
                addr.setText(ssr.ipAddress);
                port.setText(ssr.port);
                if (ssr.make != null && ssr.make.equals("Houston Radar"))
                {
                    makeAndModel.setSelectedIndex(1);
                }
                else
                {
                    makeAndModel.setSelectedIndex(0);
                }
            }
        });
        
        // Same rules as the Doppler validator: a selected candidate on card "0", three non-empty
        // untrimmed fields on card "1".
        editUIValidator.put(panel, ()->
        {
        if(combo.getSelectedIndex() == 0) // solartech sensors
        {
            saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
        }
        else if (combo.getSelectedIndex() == 1) // public ip sensors
        {
            if ("".equals(description.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(addr.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(port.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }

            saveSensorButton.setEnabled(true);
        }
        });
        
        return panel;
    }
    
    
    /**
     * Card "0" defines a BlueTOAD group from a group ID and account, card "1" a SMATS group from
     * account credentials plus a filter; both produce type 2 sensors.
     */
    private JComponent createNewBluetoothSensorUI()
    {
        JPanel panel = new JPanel();
        panel.setName("BluetoothSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<String>(new String[] { "BlueTOAD Group", "SMATS Links" });
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
        combo.addActionListener(e->validateEditor(panel));
        panel.add(cardPanel);
        
        
        // The model is created here so setSources can clear and fill it with type 2 candidates.
        Box bluetoad_devices = Box.createVerticalBox();
        cardPanel.add(bluetoad_devices,"0");
        availableBluetoothListModel = new DefaultListModel<ItsSensor>();
        
        
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("Group ID:")+" "));
        JTextField text;
        // May be left blank: the validator does not check it and the getter then generates a group
        // ID.
        JTextField groupID = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("BlueTOAD Username:")+" "));
        JTextField username = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("BlueTOAD Password:")+" "));
        JTextField password = text = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        bluetoad_devices.add(Box.createVerticalGlue());
        
        
        Box smats_devices = Box.createVerticalBox();
        cardPanel.add(smats_devices,"1");
        
        
        
        line = Box.createHorizontalBox();
        smats_devices.add(line);
        line.add(new JLabel(TR.get("SMATS Username:")+" "));
        JTextField smatsUsername = text = new JTextField();
        smatsUsername.setToolTipText(TR.get("<html>Enter your SMATS account username.</html>"));
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        smats_devices.add(line);
        line.add(new JLabel(TR.get("SMATS Password:")+" "));
        JTextField smatsPassword = text = new JTextField();
        smatsPassword.setToolTipText(TR.get("<html>Enter your SMATS account password.</html>"));
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        smats_devices.add(line);
        line.add(new JLabel(TR.get("SMATS Client ID:")+" "));
        JTextField smatsClientID = text = new JTextField();
        smatsClientID.setToolTipText(TR.get("<html>Enter your SMATS account Client ID.</html>"));
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        smats_devices.add(line);
        line.add(new JLabel(TR.get("SMATS Client-Secret:")+" "));
        JTextField smatsClientSecret = text = new JTextField();
        smatsClientSecret.setToolTipText(TR.get("<html>Enter your SMATS account Client-Secret.</html>"));
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        line = Box.createHorizontalBox();
        smats_devices.add(line);
        line.add(new JLabel(TR.get("SMATS Filter:")+" "));
        JTextField smatsFilter = text = new JTextField();
        smatsFilter.setToolTipText(TR.get("<html>Enter a text-value to search for and filter-by the available SMATS links.</html>"));
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
        
        
        smats_devices.add(Box.createVerticalGlue());
        
        
        
        // Builds a fresh type 2 sensor on each call; only the SMATS branch can return null.
        editUIGetters.put(panel, ()->
        {
            ItsSensor s = new ItsSensor();
            s.type = 2;
            
            if (combo.getSelectedIndex() == 0)
            {
                // Example: with the field empty and the clock at 123456 ms, groupID becomes
                // "temp-123456" and the name "BlueTOAD-group-temp-123456".
                if(groupID.getText().isEmpty())
                {
                    String tempGroupID = "temp-"+System.currentTimeMillis();
                    s.name = "BlueTOAD-group-"+ tempGroupID;
                    s.groupID = tempGroupID;
                }
                else
                {
                    s.name = "BlueTOAD-group-"+ groupID.getText();
                    s.groupID = groupID.getText();
                }
                
                s.accessUsername = username.getText();
                s.accessPassword = password.getText();
                
                return s;
            }
            /* selected connection type: 0 = BlueTOAD && 1 = SMATS */
            else
            {
                /* all SMATS fields must be non-NULL and non-empty */
                String uName = smatsUsername.getText();
                String pWord = smatsPassword.getText();
                String cID = smatsClientID.getText();
                String cSecret = smatsClientSecret.getText();
                String filter = smatsFilter.getText();
                
                // The fields are read and then cleared before the checks, even when null is
                // returned; each clear of a non-empty field fires the document listener, so the
                // validator disables saveSensorButton again.
                smatsUsername.setText("");
                smatsPassword.setText("");
                smatsClientID.setText("");
                smatsClientSecret.setText("");
                smatsFilter.setText("");
                
                // Any field that is empty after trimming makes the getter return null, which
                // saveSensor reports as an alert.
                if(uName == null || uName.trim().isEmpty() || uName.trim().equalsIgnoreCase("") ||
                    pWord == null || pWord.trim().isEmpty() || pWord.trim().equalsIgnoreCase("") || 
                    cID == null || cID.trim().isEmpty() || cID.trim().equalsIgnoreCase("") ||
                    cSecret == null || cSecret.trim().isEmpty() || cSecret.trim().equalsIgnoreCase("") || 
                    filter == null || filter.trim().isEmpty() || filter.trim().equalsIgnoreCase(""))
                {
                    /* one or more fields was left blank */
                    return null;
                }
                
                s.accessUsername = uName.trim();
                s.accessPassword = pWord.trim();
                s.serviceAccountID = cID.trim();
                s.serviceAccountSecret = cSecret.trim();
                // Example: username " ops " and filter "Main St" give groupID "ops-Main St" and
                // name "SMATS-group-Main St", which then triggers saveSensor's SMATS notice.
                s.groupID = s.accessUsername + "-" + (filter.trim());
                s.name = "SMATS-group-"+(filter.trim());
                
                return s;
            }
        });
        
            
        // Fills only the card currently chosen in the combo; for SMATS the stored groupID goes
        // into the filter field.
        editUISetters.put(panel, ssr->
        {       
            if(combo.getSelectedIndex() == 0)
            {
                groupID.setText(ssr.groupID);
                username.setText(ssr.accessUsername);
                password.setText(ssr.accessPassword);
            }
            else if(combo.getSelectedIndex() == 1)
            {
                smatsUsername.setText(ssr.accessUsername);
                smatsPassword.setText(ssr.accessPassword);
                smatsClientID.setText(ssr.serviceAccountID);
                smatsClientSecret.setText(ssr.serviceAccountSecret);
                smatsFilter.setText(ssr.groupID);
            }
        });
        
        // BlueTOAD needs username and password non-empty without trimming; SMATS needs all five
        // fields non-empty after trimming, matching the getter's checks.
        editUIValidator.put(panel, ()->
        {
        if(combo.getSelectedIndex() == 0) // BlueTOAD group
        {
            if ("".equals(username.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(password.getText()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            saveSensorButton.setEnabled(true);
        }
        else if (combo.getSelectedIndex() == 1) // SMATS links
        {
            if ("".equals(smatsUsername.getText().trim()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(smatsPassword.getText().trim()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            
            if ("".equals(smatsClientID.getText().trim()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            if ("".equals(smatsClientSecret.getText().trim()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }
            if ("".equals(smatsFilter.getText().trim()))
            {
                saveSensorButton.setEnabled(false);
                return;
            }

            saveSensorButton.setEnabled(true);
        }
        });
        
        return panel;
    }
    
    
    /**
     * Only the SolarTech card has content; the public-IP card is empty, and its validator keeps
     * saving disabled while it shows.
     */
    private JComponent createNewTemperatureSensorUI()
    {
        JPanel panel = new JPanel();
        panel.setName("TemperatureSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<String>(new String[] { "SolarTech", "Public IP" });
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
        combo.addActionListener(e->validateEditor(panel));
        panel.add(cardPanel);
        
        
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech,"0");
        // Filled by setSources with type 3 candidates that are not already active.
        availableThermometerListModel = new DefaultListModel<ItsSensor>();
        JList<ItsSensor> list = new JList<ItsSensor>(availableThermometerListModel);
        list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);
        
        
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip,"1");
        
        
        editUIGetters.put(panel, ()->
            {
            if (combo.getSelectedIndex() == 0)
            {
                return list.getSelectedValue();
            }
            else
            {
                // Card "1" would yield a bare type 3 sensor with no address fields, but
                // saveSensorButton stays disabled on that card.
                ItsSensor s = new ItsSensor();
                s.type = 3;
                return s;
            }
            
            });
        
        editUIValidator.put(panel, ()->
        {
        if(combo.getSelectedIndex() == 0) // solartech sensors
        {
            saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
        }
        else if (combo.getSelectedIndex() == 1) // public ip sensors
        {
            saveSensorButton.setEnabled(false);
        }
        });
        
        return panel;
    }

    /**
     * Lays out the source list beside a button column like the sensor list card, but with no
     * editor card; New Data Source opens a picker dialog instead.
     */
    private void createSourcePane(JPanel panel)
    {
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        
        sourceList = new JList<ItsSource>(sourceListModel);
        JScrollPane sp = sourceListPane = new JScrollPane(sourceList);
        // Selection drives the Configure and Deactivate source buttons through
        // sourceSelectionChanged.
        sourceList.addListSelectionListener(ev->sourceSelectionChanged());
        panel.add(sp);
        
        Box bbox = Box.createVerticalBox();
        panel.add(bbox);
        bbox.add(new ThinVerticalStrut(30));
        
        AbstractButton button = newButton = new JButton(TR.get("New Data Source"));
        bbox.add(button);
        button.addActionListener(e->newSource(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));

        bbox.add(new ThinVerticalStrut(8));
        
        button = configureSourceButton = new JButton(TR.get("Configure Data Source"));
        bbox.add(button);
        button.addActionListener(e->configureSource(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(new ThinVerticalStrut(8));
        button = deactivateSourceButton = new JButton(TR.get("Deactivate Data Source"));
        bbox.add(button);
        button.addActionListener(e->deactivateSource(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);
        
        
        bbox.add(Box.createVerticalGlue());

        button = new JButton(TR.get("Done"));
        bbox.add(button);
        button.addActionListener(e->dialog.setVisible(false));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
    }

    /**
     * Both buttons follow whether any row is selected; the console line records that state.
     */
    private void sensorSelectionChanged()
    {
        ItsSensor sel = sensorList.getSelectedValue();
        configureButton.setEnabled(sel != null);
        deactivateButton.setEnabled(sel != null);
        System.out.format("a sensor is enabled: %b\n", sel != null);
    }
    
    private void sourceSelectionChanged()
    {
        ItsSource sel = sourceList.getSelectedValue();
        configureSourceButton.setEnabled(sel != null);
        deactivateSourceButton.setEnabled(sel != null);
        System.out.format("sourceSelectionChanged: sel != null == %b\n", sel != null);
    }
    
    /**
     * Same flow as old_newSensor, and it also places the picker relative to CommandCenter.frame.
     */
    private void old_newSource(ActionEvent e)
    {
        Map<String, PowerUnit> assets = CommandCenter.getAssets();
        ArrayList<PowerUnit> active = new ArrayList<PowerUnit>();
        for (PowerUnit u : assets.values())
        {
            if (u.isActive())
            {
                active.add(u);
            }
        }
        
        Collections.sort(active, (a,b) -> a.getUnitName().compareToIgnoreCase(b.getUnitName()));
        
        ListDialog<PowerUnit> dialog = new ListDialog<>();
        dialog.setParentLocation(CommandCenter.frame);
        PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor", "Select", active.toArray(PowerUnit.NULL_ARRAY), null);
        
        if (selection != null && !sensorUnits.contains(selection))
        {   
            sensorUnits.add(selection);
            configureUnitAsSmartzoneSensor(selection);
        }
    }
    
    /**
     * Collects sources offered by active sensors that are not yet defined, groups them by sensor
     * type, and sends the one the user picks as a new source. The local sensorList shadows the
     * JList field.
     */
    private void newSource(ActionEvent e)
    {
        ArrayList<MultiListDialog.Choice<ItsSource>> choices = new ArrayList<>();
        ArrayList<ArrayList<ItsSource>> sensorList = new ArrayList<>();
        // one list per sensor type
        for (int i=0;i<4;++i)
        {
            sensorList.add(new ArrayList<ItsSource>());
        }
        
        // Null entries in the snapshot's active sensors are skipped.
        for (ItsSensor s : sourceInfo.sensors)
        {
            if(s != null)
            {
                // Starts from the active sensor's own sources but prefers those of an available
                // sensor with the same id; if several match, the last one wins.
                ArrayList<ItsSource> provided_sources = s.sourcesProvided;
                for(ItsSensor a : sourceInfo.sensorsAvailable)
                {
                    if(s.id.equals(a.id))
                    {
                        provided_sources = a.sourcesProvided;
                    }
                }

                // s.type is the bucket index, so a type outside 0 to 3 throws
                // IndexOutOfBoundsException; the catch prints it and skips the rest of that
                // sensor's sources, while sources already bucketed stay.
                try
                {
                    if(provided_sources != null)
                    {
                        for (ItsSource src : provided_sources)
                        {
                            boolean activeSource = false;
                            // A source counts as already defined when any entry in
                            // sourceInfo.sources has the same name; ids are not compared.
                            for(ItsSource definedSource : sourceInfo.sources)
                            {
                                if(definedSource.name.equals(src.name))
                                {   
                                    activeSource = true;
                                }
                            }
                            if(!activeSource)
                                sensorList.get(s.type).add(src);
                        }
                    }
                    else
                    {
                        Log.info(LOG_ID, "sources provided are null for (%s)", s.id);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        // Sorting is case-insensitive, so "beta" follows "Alpha" in each tab.
        for (ArrayList<ItsSource> l : sensorList)
        {
            l.sort((a,b) -> a.name.compareToIgnoreCase(b.name));
        }
        
        // Bucket i becomes tab i, in the same type order as the editor tabs.
        choices.add(new MultiListDialog.Choice<ItsSource>("Doppler Radar", sensorList.get(0)));
        choices.add(new MultiListDialog.Choice<ItsSource>("Side-Fire Radar", sensorList.get(1)));
        choices.add(new MultiListDialog.Choice<ItsSource>("Bluetooth Sniffers", sensorList.get(2)));
        choices.add(new MultiListDialog.Choice<ItsSource>("Environmental", sensorList.get(3)));
        
        // This tab is built from the lists stored through the two traffic-service setters, not
        // from sourceInfo.
        if (CommandCenter.trafficServiceUserInterfaceEnabled) {
            choices.add(new MultiListDialog.Choice<ItsSource>("Traffic Service", makeTrafficServiceAvailableSources(trafficServiceSensors, trafficServiceSelectedSources)));
        }
        
        MultiListDialog<ItsSource> dialog = new MultiListDialog<>("Please select a data source.", "Select", choices, null, CommandCenter.frame);
        
        // Null means the dialog was dismissed without a choice.
        ItsSource selection = dialog.getSelection();
        
        if (selection != null)
        {   
            selectSmartzoneDataSource(selection);
        }
    }
    
    /**
     * Sends a create request holding only this source; an Exception or Error from sending is
     * logged and not shown to the user.
     */
    private void selectSmartzoneDataSource(ItsSource s)
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.createList = new ItsSource[]{s};
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        } 
    }
    
    /**
     * Sends the new sensor in sensorCreateList; the lists on screen change only when a later
     * setSources call arrives.
     */
    private void saveSmartzoneSensor(ItsSensor s)
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.sensorCreateList = new ItsSensor[]{s};
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        } 
    }

    /**
     * Requests that the unit's solarnetID be added, with query false and sources null.
     */
    private void configureUnitAsSmartzoneSensor(PowerUnit selection)
    {
        Log.info(LOG_ID, "configureUnitAsSmartzoneSensor(%s)", selection);
        
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sources = null;
        msg.addList = new String[]{selection.solarnetID};
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Guards run in order: a non-empty selection, a password prompt for one organization name,
     * then a confirmation; any refusal returns without sending.
     */
    public void deactivateSource(ActionEvent e)
    {
        List<ItsSource> selection = sourceList.getSelectedValuesList();
        if(selection.isEmpty())
        {
            CommandCenter.alert(TR.get("You must select a source to deactivate."));
            return;
        }
        
        if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName))
        {
            // A cancelled prompt returns null, which fails the comparison and returns silently, as
            // does any other mismatch.
            String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
            if(! "TRADE_SHOW_PASSWORD".equals(pw))
                return;
        }

        if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CommandCenter.frame, 
                TR.get("Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"), 
                TR.get("Deactivate SmartZone Source"), JOptionPane.YES_NO_OPTION))
        {
            return;
        }
        
        deactivateSelectedSources(selection);
    }

    /**
     * Maps the given sources to entries in sourceListModel by equals and deactivates the ones
     * found; an empty model or empty input sends nothing, and a source listed twice is added
     * twice.
     */
    public void deleteSourcesFromSourcesList(ArrayList<ItsSource> deleteSources)
    {
        if(sourceListModel == null || sourceListModel.getSize() <= 0)
            return;
        
        if(deleteSources == null || deleteSources.isEmpty())
            return;

        List<ItsSource> selection = new ArrayList<ItsSource>();
        
        int totalCount = sourceListModel.getSize();
        
        for(ItsSource s: deleteSources)
        {
            for(int i = 0; i < totalCount; i++)
            {
                ItsSource listSource = sourceListModel.getElementAt(i);
                if(s.equals(listSource))
                    selection.add(listSource);
            }
        }

        if(!selection.isEmpty()){
            deactivateSelectedSources(selection);
        }
    }
    
    /**
     * Identifies each source as "id::readingType", so id "s7" with reading type 3 gives "s7::3";
     * the whole batch goes out in one message.
     */
    public void deactivateSelectedSources(List<ItsSource> selection)
    {
        ArrayList<String> sel = new ArrayList<String>();
        
        for (ItsSource s : selection)
        {
            sel.add(s.id+"::"+s.readingType);
        }
        
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sensors = null;
        msg.deactivateSourceList = sel.toArray(new String[sel.size()]);
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex)
        {
           Log.error(LOG_ID, ex);
        }
    }
    
    /**
     * Same guards as deactivateSource, then sorts the selected sensors into native and external
     * remove lists and sends one message.
     */
    public void deactivateSensor(ActionEvent e)
    {
        List<ItsSensor> selection = sensorList.getSelectedValuesList();
        
        if(selection.isEmpty())
        {
            CommandCenter.alert(TR.get("You must select a sensor to deactivate."));
            return;
        }
        

        if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName))
        {
            String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
            if(! "TRADE_SHOW_PASSWORD".equals(pw))
                return;
        }

        
        if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CommandCenter.frame, 
                TR.get("Deactivating a sensor will remove the sensor and all associated sources from all scenarios. Active SmartZone scenarios that contain rules which use this sensor will no longer function. Are you sure you wish to continue?"), 
                TR.get("Deactivate SmartZone Sensor"), JOptionPane.YES_NO_OPTION))
        {
            return;
        }
        
        
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sources = null;
        
        
        ArrayList<String> nativeSel = new ArrayList<String>();
        ArrayList<String> publicIpSel = new ArrayList<String>();
    
        // Sources of the selected Bluetooth groups are deactivated through
        // deleteSourcesFromSourcesList in a separate message, sent before the sensor message.
        ArrayList<ItsSource> deleteSources = new ArrayList<ItsSource>();
        
        /*
         * Radars without an IP address are native sensors; radars with one and
         * Bluetooth groups are external. The sources of a deactivated Bluetooth
         * group are also removed from the source list.
         */
        
        for (ItsSensor s : selection)
        {
            if(s.type == 0 || s.type == 1)
            {
                if(s.ipAddress == null)
                {
                    nativeSel.add(s.id);
                }
                else
                {
                    publicIpSel.add(s.id);
                }
            }
            else if(s.type == 2)
            {
                // A Bluetooth sensor without a groupID aborts the whole operation; nothing is sent
                // until after the loop, so no partial removal happens.
                if((s.groupID == null) || (s.groupID.isEmpty()))
                {
                    CommandCenter.alert("One or more of the selected sensors cannot be deactivated. Please try again.");
                    return;
                }
                else
                {
                    if(s.sourcesProvided != null)
                    {
                        deleteSources.addAll(s.sourcesProvided);
                    }
                    publicIpSel.add(s.id);
                }
            }
            else
            {
                // Any type other than 0, 1 or 2, such as environmental type 3, also aborts before
                // anything is sent.
                CommandCenter.alert("One or more of the selected sensors cannot be deactivated. Please try again.");
                return;
            }
        }
        
        if(deleteSources != null && deleteSources.size() > 0)
            deleteSourcesFromSourcesList(deleteSources);
        
        
        // Each remove array is set only when its list is non-empty, so the message never carries
        // an empty one; order follows the selection.
        if (!nativeSel.isEmpty())
        {
            ArrayList<String> remove_list = new ArrayList<String>();
            for( String s : nativeSel)
            {
                remove_list.add(s);
            }
            msg.nativeSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);
        }
        
        if (!publicIpSel.isEmpty())
        {
            ArrayList<String> remove_list = new ArrayList<String>();
            for( String s : publicIpSel)
            {
                remove_list.add(s);
            }
            msg.externalSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);
        }
        
        try
        {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex)
        {
           Log.error(LOG_ID, ex);
        }
    }
    
    /**
     * Both configure actions only show an alert.
     */
    public void configureSensor(ActionEvent e)
    {
        CommandCenter.alert("Configuring this sensor is not currently available.");
    }
    
    public void configureSource(ActionEvent e)
    {
        CommandCenter.alert("Configuring this source is not currently available.");
    }
    
    /**
     * Clears any enabled save state left from an earlier visit before the dialog appears.
     */
    public void show()
    {
        /*
         * disable the save-button when it is first shown
         */
        saveSensorButton.setEnabled(false);
        dialog.setVisible(true);
    }
    
    /**
     * Stores the snapshot at once on the caller's thread, then rebuilds all six list models on the
     * Swing event thread.
     */
    public void setSources(MsgItsDataSources itsSources)
    {
        sourceInfo = itsSources;
        
        try
        {
            // Sorts in place by name, case-sensitively, so the candidate lists appear in name
            // order; an exception such as one from a null name is logged and sorting is abandoned.
            Arrays.sort(sourceInfo.sensorsAvailable, (a,b) -> a.name.compareTo(b.name));
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }

        // Sources and active sensors fill the two main lists in the order received, replacing
        // earlier contents.
        SwingUtilities.invokeLater(()->
        {
            sourceListModel.clear();
            
            for (ItsSource source : itsSources.sources)
            {
                sourceListModel.addElement(source);
            }
            
            sensorListModel.clear();
            ItsSensor[] activeSensors = itsSources.sensors;
            for (ItsSensor s : activeSensors)
            {
                sensorListModel.addElement(s);
            }

            availableDopplerListModel.clear();
            availableSideFireListModel.clear();
            availableThermometerListModel.clear();
            availableBluetoothListModel.clear();
            
            // Each available sensor goes to the list for its type unless an active sensor has the
            // same id and type; a type outside 0 to 3 lands in no list.
            for (ItsSensor s : sourceInfo.sensorsAvailable)
            {
                if(s.type == 0 && !isActiveSensor(s, activeSensors))
                {
                    availableDopplerListModel.addElement(s);
                }
                if(s.type == 1 && !isActiveSensor(s, activeSensors))
                {
                    availableSideFireListModel.addElement(s);
                }
                if(s.type == 3 && !isActiveSensor(s, activeSensors))
                {
                    availableThermometerListModel.addElement(s);
                }
                if(s.type == 2 && !isActiveSensor(s, activeSensors))
                {
                    availableBluetoothListModel.addElement(s);
                }
            }
        });
    }
    
    /**
     * Linear search; id and type must both match, so equal ids of different types count as
     * different sensors.
     */
    private boolean isActiveSensor(ItsSensor s, ItsSensor[] activeSensors)
    {
        for(ItsSensor ssr: activeSensors)
        {
            if(s.id.equals(ssr.id) && s.type == ssr.type)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Both default to empty so newSource can build the traffic-service tab before either setter
     * runs; the setters store the given lists as they are.
     */
    private List<ItsSource> trafficServiceSelectedSources = new ArrayList<>();
    private List<TrafficServiceSensorPayload> trafficServiceSensors = new ArrayList<>();
    
    
    public void setTrafficServiceSensors(List<TrafficServiceSensorPayload> trafficServiceSensors) {
        this.trafficServiceSensors = trafficServiceSensors;
    }
    
    public void setTrafficServiceSelectedSources(List<ItsSource> trafficServiceSelectedSources) {
        this.trafficServiceSelectedSources = trafficServiceSelectedSources;
    }
    
    /**
     * For each traffic-service sensor, offers one source per reading type tried below, up to five,
     * skipping any the current selection already contains; all use sensor type 4 and lane -1.
     */
    private List<ItsSource> makeTrafficServiceAvailableSources(List<TrafficServiceSensorPayload> existingTrafficServiceSensors, List<ItsSource> currentlySelectedSources) {
        List<ItsSource> result = new ArrayList<>();
        
        for (TrafficServiceSensorPayload tsp : existingTrafficServiceSensors) {
            String sourceId = tsp.id;
            
            // Example: a payload already selected for reading types 16 and 17 yields three new
            // sources.
            if (!ItsSource.sourcePresentInList(sourceId, 16, null, currentlySelectedSources)) {
                ItsSource availableSource = new ItsSource();
                availableSource.id = sourceId;
                availableSource.lane = -1;
                availableSource.sensorType = 4;
                availableSource.readingType = 16;
                // The name appends the units the source reports for its reading type, so it must
                // be built after readingType is set.
                availableSource.name = tsp.getName() + " " + availableSource.getUnits();
                result.add(availableSource);
            }
            
            if (!ItsSource.sourcePresentInList(sourceId, 18, null, currentlySelectedSources)) {
                ItsSource availableSource = new ItsSource();
                availableSource.id = sourceId;
                availableSource.lane = -1;
                availableSource.sensorType = 4;
                availableSource.readingType = 18;
                availableSource.name = tsp.getName() + " " + availableSource.getUnits();
                result.add(availableSource);
            }
            
            if (!ItsSource.sourcePresentInList(sourceId, 17, null, currentlySelectedSources)) {
                ItsSource availableSource = new ItsSource();
                availableSource.id = sourceId;
                availableSource.lane = -1;
                availableSource.sensorType = 4;
                availableSource.readingType = 17;
                availableSource.name = tsp.getName() + " " + availableSource.getUnits();
                result.add(availableSource);
            }
            
            if (!ItsSource.sourcePresentInList(sourceId, 20, null, currentlySelectedSources)) {
                ItsSource availableSource = new ItsSource();
                availableSource.id = sourceId;
                availableSource.lane = -1;
                availableSource.sensorType = 4;
                availableSource.readingType = 20;
                availableSource.name = tsp.getName() + " " + availableSource.getUnits();
                result.add(availableSource);
            }
            
            if (!ItsSource.sourcePresentInList(sourceId, 19, null, currentlySelectedSources)) {
                ItsSource availableSource = new ItsSource();
                availableSource.id = sourceId;
                availableSource.lane = -1;
                availableSource.sensorType = 4;
                availableSource.readingType = 19;
                availableSource.name = tsp.getName() + " " + availableSource.getUnits();
                result.add(availableSource);
            }
        }
        
        return result;
    }
}
