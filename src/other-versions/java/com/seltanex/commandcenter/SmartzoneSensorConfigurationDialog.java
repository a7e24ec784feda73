/*
 * Builds a two-tab Swing dialog for managing data sources and sensors, and turns each user action
 * into a MsgItsDataSources control message sent through CommandCenter.sendControlMessage.
 * setSources stores the latest received message in sourceInfo and refills every list model on the
 * event thread; newSource and the Doppler and side-fire setter hooks read sourceInfo, so they
 * depend on setSources having been called first. The new-sensor editor keeps per-panel getter,
 * setter and validator hooks in three maps keyed by the panel component, and saving or validating
 * looks them up through the selected tab. All four editors share one Save button, and each
 * validator overwrites its enabled state.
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
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String LOG_ID = "SmartZoneSensorConfigurationDialog";
    private JDialog dialog;

    private JTabbedPane tabs;
    /**
     * Backs the source list on the first tab; setSources clears and refills it with the message's
     * sources.
     */
    private final DefaultListModel<ItsSource> sourceListModel = new DefaultListModel<>();
    /**
     * Backs the active-sensor list on the second tab; setSources refills it from the message's
     * sensors array.
     */
    private final DefaultListModel<ItsSensor> sensorListModel = new DefaultListModel<>();
    private JList<ItsSource> sourceList;
    private JList<ItsSensor> sensorList;
    /**
     * Units already picked in the older unit-based flows; the contains check stops one unit from
     * being sent twice during this dialog's lifetime.
     */
    private final ArrayList<PowerUnit> sensorUnits = new ArrayList<>();
    /**
     * Assigned in both createSourcePane and createSensorPane; createSensorPane runs second, so
     * after construction this holds the New Sensor button.
     */
    JButton newButton;
    JButton deactivateButton;
    JButton configureButton;
    private JButton deactivateSourceButton;
    private JButton configureSourceButton;

    private JScrollPane sensorListPane;
    private JScrollPane sourceListPane;

    /**
     * The last message given to setSources, or null before the first call; sensorsAvailable,
     * sensors and sources are all read from it.
     */
    private MsgItsDataSources sourceInfo;

    /**
     * Each of these models is created by its editor-building method and filled by setSources with
     * the available sensors of one type that are not already active.
     */
    private DefaultListModel<ItsSensor> availableDopplerListModel;
    private DefaultListModel<ItsSensor> availableThermometerListModel;
    private DefaultListModel<ItsSensor> availableSideFireListModel;
    private DefaultListModel<ItsSensor> availableBluetoothListModel;

    /**
     * A single Save button shared by every new-sensor tab; the list listeners, the validators, the
     * tab change listener and show all set its enabled state.
     */
    private JButton saveSensorButton;

    // per-editor hooks, keyed by the editor panel shown in the new sensor tabs
    HashMap<Component, Supplier<ItsSensor>> editUIGetters = new HashMap<>();
    /**
     * Fill an editor panel from an existing sensor; only the Doppler, side-fire and Bluetooth
     * panels register one.
     */
    HashMap<Component, Consumer<ItsSensor>> editUISetters = new HashMap<>();
    /**
     * Each of the four editor panels registers exactly one validator; validateEditor calls run on
     * the lookup result, so a component with no entry would throw NullPointerException.
     */
    HashMap<Component, Runnable> editUIValidator = new HashMap<>();

    /**
     * Builds the whole component tree eagerly; the dialog stays hidden until show is called.
     */
    public SmartzoneSensorConfigurationDialog ()
    {
        createGui();
    }

    void createGui ()
    {
        // The dialog is owned by the application frame and starts at a fixed 1080 by 720 size.
        dialog = new JDialog(CommandCenter.frame, TR.get("Sensor Configuration"));
        dialog.setSize(1080, 720);
        Container mainPane = dialog.getContentPane();

        tabs = new JTabbedPane();
        mainPane.add(tabs);

        JPanel panel = new JPanel();
        tabs.add(TR.get("Sensor Data"), panel);

        // The source tab is added first, so it sits at index 0 and the sensor tab at index 1.
        createSourcePane(panel);

        panel = new JPanel();
        tabs.add(TR.get("Sensors"), panel);

        createSensorPane(panel);
    }

    private void createSensorPane (JPanel mainPanel)
    {
        // The sensor tab swaps between two cards: "List" with the active sensors and "New" with
        // the editor; New Sensor shows "New", while Save and Cancel return to "List".
        CardLayout mainLayout = new CardLayout();
        mainPanel.setLayout(mainLayout);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        mainPanel.add(panel, "List");

        sensorList = new JList<>(sensorListModel);
        JScrollPane sp = sensorListPane = new JScrollPane(sensorList);
        // Each selection change re-derives the Configure and Deactivate button states from whether
        // anything is selected.
        sensorList.addListSelectionListener(ev ->
        {
            sensorSelectionChanged();
        });

        panel.add(sp);

        Box bbox = Box.createVerticalBox();
        panel.add(bbox);

        bbox.add(new ThinVerticalStrut(30));

        AbstractButton button = newButton = new JButton(TR.get("New Sensor"));
        bbox.add(button);
        // Switching to the editor does not reset its fields, so values typed earlier are still
        // there on the next visit.
        button.addActionListener(e -> mainLayout.show(mainPanel, "New"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));

        bbox.add(new ThinVerticalStrut(8));

        button = configureButton = new JButton(TR.get("Configure Sensor"));
        bbox.add(button);
        button.addActionListener((e) -> configureSensor(e));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
        // Configure and Deactivate stay disabled until sensorSelectionChanged sees a selection.
        button.setEnabled(false);

        bbox.add(new ThinVerticalStrut(8));

        button = deactivateButton = new JButton(TR.get("Deactivate Sensor"));
        bbox.add(button);
        button.addActionListener((e) -> deactivateSensor(e));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(Box.createVerticalGlue());

        button = new JButton(TR.get("Done"));
        bbox.add(button);
        button.addActionListener(e -> dialog.setVisible(false));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));

        // new sensor editor

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        mainPanel.add(panel, "New");
        Box info = Box.createVerticalBox();
        panel.add(info);

        // This local tabbed pane shadows the tabs field; the Save action and the change listener
        // below both use this inner one.
        JTabbedPane tabs = new JTabbedPane();
        panel.add(tabs);

        // Each create method returns the panel it registered in the hook maps, and that same panel
        // becomes the tab component, so getSelectedComponent can be used directly as the map key.
        tabs.add(createNewDopplerSensorUI(), "Doppler Radar");
        tabs.add(createNewSideFireSensorUI(), "Side-Fire Radar");
        tabs.add(createNewBluetoothSensorUI(), "Bluetooth Sniffer");
        tabs.add(createNewTemperatureSensorUI(), "Environmental Sensors");

        bbox = Box.createVerticalBox();
        panel.add(bbox);

        bbox.add(new ThinVerticalStrut(30));

        button = saveSensorButton = new JButton(TR.get("Save Sensor"));
        // Starts disabled; it becomes enabled only through a list selection or a passing
        // validator.
        saveSensorButton.setEnabled(false);
        bbox.add(button);

        // The current inner tab decides which getter builds the sensor to save.
        button.addActionListener(e -> saveSensor(tabs, mainPanel, mainLayout));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));

        // Because all tabs share one Save button, switching tabs re-runs the new tab's validator
        // so the button reflects that tab rather than the previous one.
        tabs.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged (ChangeEvent e)
            {
                JTabbedPane selectedTab = (JTabbedPane) e.getSource();
                // The cast to JPanel holds because every create method builds and returns a
                // JPanel.
                JPanel selectedPanel = (JPanel) tabs.getComponentAt(selectedTab.getSelectedIndex());
                validateEditor(selectedPanel);
            }
        });

        bbox.add(Box.createVerticalGlue());

        button = new JButton(TR.get("Cancel"));
        bbox.add(button);
        // Cancel only switches the card back; field contents and list selections are kept.
        button.addActionListener(e -> mainLayout.show(mainPanel, "List"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
    }

    /**
     * Save is enabled only after the selected tab's validator or list listener has passed, which
     * for a list-based option means a sensor is selected, so the getter normally returns a
     * non-null sensor here.
     */
    private void saveSensor (JTabbedPane tabs,
                             JPanel mainPanel,
                             CardLayout mainLayout)
    {
        ItsSensor s = editUIGetters.get(tabs.getSelectedComponent()).get();

        // The card switches back whether or not the send succeeded, since saveSmartzoneSensor only
        // logs failures; the sensor list changes only when setSources is called again.
        saveSmartzoneSensor(s);
        mainLayout.show(mainPanel, "List");
    }

    /**
     * Offers every active unit sorted by name ignoring case; a chosen unit that has not been
     * picked before is recorded and sent as an add request.
     */
    private void old_newSensor (ActionEvent e)
    {
        Map<String, PowerUnit> assets = CommandCenter.getAssets();
        ArrayList<PowerUnit> active = new ArrayList<>();
        for (PowerUnit u : assets.values()) {
            if (u.isActive())
                active.add(u);
        }
        Collections.sort(active, (a, b) -> a.getUnitName().compareToIgnoreCase(b.getUnitName()));
        ListDialog<PowerUnit> dialog = new ListDialog<>();

        PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor",
                                                  "Select",
                                                  active.toArray(PowerUnit.NULL_ARRAY), null);

        if (selection != null && !sensorUnits.contains(selection)) {
            sensorUnits.add(selection);
            configureUnitAsSmartzoneSensor(selection);
        }
    }

    /**
     * Runs the validator registered for the given editor panel, which sets the Save button state.
     */
    private void validateEditor (Component c)
    {
        editUIValidator.get(c).run();
    }

    // lets the component stretch horizontally in a box layout
    private void rationalize (JComponent c)
    {
        // Raises the maximum width to at least 10000 while keeping the preferred height, so
        // BoxLayout stretches the component sideways but not vertically.
        setWidth(c, 10000);
    }

    /**
     * Example: a preferred size of 120 by 24 gives a maximum size of 10000 by 24 when w is 10000;
     * a preferred width above w is kept as is.
     */
    private void setWidth (JComponent c, int w)
    {
        Dimension d = c.getPreferredSize();
        d.width = Math.max(d.width, w);
        c.setMaximumSize(d);
    }

    /**
     * The connection combo chooses between two cards: index 0 picks an existing available Doppler
     * sensor from a list, and index 1 enters a new network-reachable unit by hand.
     */
    private JComponent createNewDopplerSensorUI ()
    {
        JPanel panel = new JPanel();
        panel.setName("DopplerSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<>(new String[]{"SolarTech", "Public IP"});
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        // Cards are named by the combo index as a string, so the "0" and "1" names used when
        // adding the cards below must match the combo order.
        combo.addActionListener(e -> cards.show(cardPanel, Integer.toString(combo.getSelectedIndex()))
        );
        combo.addActionListener(e -> validateEditor(panel)
        );
        panel.add(cardPanel);

        // general
        JTextField text;

        // solartech specific
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech, "0");
        // Created anew by each call; setSources fills it later, which relies on the constructor
        // having built the editor before setSources runs.
        availableDopplerListModel = new DefaultListModel<>();

        JList<ItsSensor> list = new JList<>(availableDopplerListModel);
        // A list selection enables Save directly instead of going through the validator;
        // deselecting disables it again.
        list.addListSelectionListener(e -> saveSensorButton.setEnabled(list.getSelectedIndex() != -1)
        );
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);

        // public ip specific
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip, "1");

        JTextField description;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Description:") + " "));
        text = description = new JTextField();
        rationalize(text);
        line.add(text);
        // Every insert, remove or attribute change in this field re-runs the panel's validator, so
        // Save tracks the fields as the user types.
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Make/Model:") + " "));
        // The order of these entries is the index the getter and setter use to map between the
        // combo and the make and model strings.
        String[] makes = new String[]{"Decataur / SI-3", "Houston Radar / DR-500"};
        JComboBox<String> makeAndModel = new JComboBox<>(makes);
        rationalize(makeAndModel);
        line.add(makeAndModel);

        JTextField addr;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("IP Address:") + " "));
        text = addr = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        JTextField port;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Port:") + " "));
        text = port = new JTextField("");
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        public_ip.add(Box.createVerticalGlue());
        // Index 0 returns the selected available sensor unchanged, or null if none is selected;
        // otherwise a new type 0 sensor is built from the form fields.
        editUIGetters.put(panel, () -> {

            if (combo.getSelectedIndex() == 0) {
                // this is the solartech option
                return list.getSelectedValue();
            }
            else {
                ItsSensor s = new ItsSensor();
                s.type = 0;
                // The combo always has one of its two entries selected, so exactly one of these
                // two branches sets make and model.
                if (makeAndModel.getSelectedIndex() == 0) {
                    s.make = "Decataur";
                    s.model = "SI-3";
                }
                if (makeAndModel.getSelectedIndex() == 1) {
                    s.make = "Houston Radar";
                    s.model = "DR-500";
                }

                // Address and port are stored as typed, without trimming or parsing; the port
                // stays a string.
                s.ipAddress = addr.getText();
                s.port = port.getText();
                // The name joins the make, " doppler [", the address text and "]".
                s.name = s.make + " doppler [" + s.ipAddress + "]";
                s.description = description.getText();
                return s;
            }
        });
        // A sensor equal to one in sourceInfo.sensorsAvailable is selected in the list; any other
        // sensor fills the form fields, and any make except the second entry's selects index 0.
        editUISetters.put(panel, s -> {
            boolean solartech_sensor = false;

            for (ItsSensor ssr : sourceInfo.sensorsAvailable) {
                if (ssr.equals(s)) {
                    solartech_sensor = true;
                }
            }

            if (solartech_sensor) {
                list.setSelectedValue(s, true);
            }
            else {
                description.setText(s.description);
                addr.setText(s.ipAddress);
                port.setText(s.port);

                if (s.make != null && s.make.equals("Houston Radar")) {
                    makeAndModel.setSelectedIndex(1);
                }
                else {
                    makeAndModel.setSelectedIndex(0);
                }
            }
        }
        );

        // For the list option, Save needs a selection; for the form option, description, address
        // and port must all be non-empty. Example: description "a", address "", port "80" disables
        // Save. Only the empty string fails, so a single space counts as filled.
        editUIValidator.put(panel, () -> {
            if (combo.getSelectedIndex() == 0) {
                saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
            }
            else if (combo.getSelectedIndex() == 1) {
                if ("".equals(description.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                if ("".equals(addr.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                if ("".equals(port.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                saveSensorButton.setEnabled(true);
            }

        }
        );
        return panel;
    }

    /**
     * Returns a listener that re-runs the given panel's validator on every kind of document
     * change, including the attribute-only changedUpdate.
     */
    private DocumentListener getValidatingDocumentListener (JPanel panel)
    {
        return new DocumentListener() {
            @Override
            public void removeUpdate (DocumentEvent e)
            {
                validateEditor(panel);
            }

            @Override
            public void insertUpdate (DocumentEvent e)
            {
                validateEditor(panel);
            }

            @Override
            public void changedUpdate (DocumentEvent e)
            {
                validateEditor(panel);
            }
        }
              ;
    }

    /**
     * Builds the same two-card editor as the Doppler panel, but new sensors get type 1, an empty
     * model and a " sidefire [" name.
     */
    private JComponent createNewSideFireSensorUI ()
    {
        JPanel panel = new JPanel();
        panel.setName("SideFireSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<>(new String[]{"SolarTech", "Public IP"});
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener(e -> cards.show(cardPanel, Integer.toString(combo.getSelectedIndex()))
        );
        combo.addActionListener(e -> validateEditor(panel)
        );
        panel.add(cardPanel);

        // general
        JTextField text;

        // solartech specific
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech, "0");
        availableSideFireListModel = new DefaultListModel<>();

        JList<ItsSensor> list = new JList<>(availableSideFireListModel);
        list.addListSelectionListener(e -> saveSensorButton.setEnabled(list.getSelectedIndex() != -1)
        );
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);

        // public ip specific
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip, "1");

        JTextField description;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Description:") + " "));
        text = description = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Make/Model:") + " "));
        String[] makes = new String[]{"Wavetronix", "Houston Radar"};
        JComboBox<String> makeAndModel = new JComboBox<>(makes);
        rationalize(makeAndModel);
        line.add(makeAndModel);

        JTextField addr;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("IP Address:") + " "));
        text = addr = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        JTextField port;
        line = Box.createHorizontalBox();
        public_ip.add(line);
        line.add(new JLabel(TR.get("Port:") + " "));
        text = port = new JTextField("");
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        public_ip.add(Box.createVerticalGlue());
        editUIGetters.put(panel, () -> {

            if (combo.getSelectedIndex() == 0) {
                // this is the solartech option
                return list.getSelectedValue();
            }
            else {
                ItsSensor s = new ItsSensor();
                // Type 1 matches the side-fire bucket used by setSources and newSource.
                s.type = 1;
                if (makeAndModel.getSelectedIndex() == 0) {
                    s.make = "Wavetronix";
                    // Only the make differs between the two entries; the model string is left
                    // empty for both.
                    s.model = "";
                }
                if (makeAndModel.getSelectedIndex() == 1) {
                    s.make = "Houston Radar";
                    s.model = "";
                }

                s.ipAddress = addr.getText();
                s.port = port.getText();
                s.name = s.make + " sidefire [" + s.ipAddress + "]";
                s.description = description.getText();
                return s;
            }
        });
        // Same matching rule as the Doppler setter: a sensor found in sensorsAvailable is selected
        // in the list, otherwise the form is filled.
        editUISetters.put(panel, s -> {
            boolean solartech_sensor = false;

            for (ItsSensor ssr : sourceInfo.sensorsAvailable) {
                if (ssr.equals(s)) {
                    solartech_sensor = true;
                }
            }

            if (solartech_sensor) {
                list.setSelectedValue(s, true);
            }
            else {
                description.setText(s.description);
                addr.setText(s.ipAddress);
                port.setText(s.port);

                if (s.make != null && s.make.equals("Houston Radar")) {
                    makeAndModel.setSelectedIndex(1);
                }
                else {
                    makeAndModel.setSelectedIndex(0);
                }
            }
        }
        );

        // Uses the same checks as the Doppler validator: a list selection for index 0, three
        // non-empty fields for index 1.
        editUIValidator.put(panel, () -> {
            if (combo.getSelectedIndex() == 0) {
                saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
            }
            else if (combo.getSelectedIndex() == 1) {
                if ("".equals(description.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                if ("".equals(addr.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                if ("".equals(port.getText())) {
                    saveSensorButton.setEnabled(false);
                    return;
                }
                saveSensorButton.setEnabled(true);
            }

        }
        );
        return panel;
    }

    /**
     * Has a single connection option, so only card "0" exists and the combo cannot change cards;
     * the card holds group, username and password fields instead of a list.
     */
    private JComponent createNewBluetoothSensorUI ()
    {
        JPanel panel = new JPanel();
        panel.setName("BluetoothSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<>(new String[]{"BlueTOAD Group"});
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener((e) -> cards.show(cardPanel, Integer.toString(combo.getSelectedIndex()))
        );
        combo.addActionListener((e) -> validateEditor(panel)
        );
        panel.add(cardPanel);

        // general
        JTextField text;

        // BlueTOAD specific
        Box bluetoad_devices = Box.createVerticalBox();
        cardPanel.add(bluetoad_devices, "0");
        availableBluetoothListModel = new DefaultListModel<>();

        JTextField groupID;
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("Group ID:") + " "));
        text = groupID = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        JTextField username;
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("BlueTOAD Username:") + " "));
        text = username = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        JTextField password;
        line = Box.createHorizontalBox();
        bluetoad_devices.add(line);
        line.add(new JLabel(TR.get("BlueTOAD Password:") + " "));
        text = password = new JTextField();
        rationalize(text);
        line.add(text);
        text.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

        bluetoad_devices.add(Box.createVerticalGlue());

        // Always builds a new type 2 sensor from the fields; nothing is taken from an
        // available-sensor list.
        editUIGetters.put(panel, () -> {
            ItsSensor s = new ItsSensor();
            s.type = 2;

            // without a group ID a temporary one is generated
            if (groupID.getText().isEmpty()) {
                // The name and group ID come from the current time in milliseconds: a clock
                // reading of 1234 gives the group ID "temp-1234", and the name is the literal
                // prefix followed by that ID.
                String tempGroupID = "temp-" + System.currentTimeMillis();
                s.name = "BlueTOAD-group-" + tempGroupID;
                s.groupID = tempGroupID;
            }
            else {
                s.name = "BlueTOAD-group-" + groupID.getText();
                s.groupID = groupID.getText();
            }

            s.accessUsername = username.getText();
            // Both credential fields are read as plain text from ordinary text fields.
            s.accessPassword = password.getText();

            return s;
        });
        // Copies the group ID and credentials back into the three fields.
        editUISetters.put(panel, s -> {
            groupID.setText(s.groupID);
            username.setText(s.accessUsername);
            password.setText(s.accessPassword);
        }
        );

        // The group ID is not checked because the getter fills in a generated one when it is
        // empty; username and password must both be non-empty.
        editUIValidator.put(panel, () -> {
            if ("".equals(username.getText())) {
                saveSensorButton.setEnabled(false);
                return;
            }
            if ("".equals(password.getText())) {
                saveSensorButton.setEnabled(false);
                return;
            }
            saveSensorButton.setEnabled(true);

        }
        );
        return panel;
    }

    /**
     * The form card here is empty and has no border; the getter returns a bare type 3 sensor for
     * it, and no setter hook is registered for this panel.
     */
    private JComponent createNewTemperatureSensorUI ()
    {
        JPanel panel = new JPanel();
        panel.setName("TemperatureSensor Panel");
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        CardLayout cards = new CardLayout();
        JPanel cardPanel = new JPanel(cards);
        Box line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(new JLabel(TR.get("Connection Type:")));
        JComboBox<String> combo = new JComboBox<>(new String[]{"SolarTech", "Public IP"});
        rationalize(combo);
        line.add(combo);
        line.add(Box.createHorizontalGlue());
        combo.addActionListener(e -> cards.show(cardPanel, Integer.toString(combo.getSelectedIndex()))
        );
        combo.addActionListener(e -> validateEditor(panel)
        );
        panel.add(cardPanel);

        // solartech specific
        Box solartech = Box.createVerticalBox();
        cardPanel.add(solartech, "0");
        availableThermometerListModel = new DefaultListModel<>();

        JList<ItsSensor> list = new JList<>(availableThermometerListModel);
        list.addListSelectionListener(e -> saveSensorButton.setEnabled(list.getSelectedIndex() != -1)
        );
        JScrollPane sp = new JScrollPane(list);
        solartech.add(sp);

        // public ip specific
        Box public_ip = Box.createVerticalBox();
        cardPanel.add(public_ip, "1");

        editUIGetters.put(panel, () -> {
            if (combo.getSelectedIndex() == 0) {
                // this is the solartech option
                return list.getSelectedValue();
            }
            else {
                ItsSensor s = new ItsSensor();
                s.type = 3;
                return s;
            }
        });
        // For the form option, Save is always disabled, so the button can only save an
        // environmental sensor picked from the list.
        editUIValidator.put(panel, () -> {
            if (combo.getSelectedIndex() == 0) {
                saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
            }
            else if (combo.getSelectedIndex() == 1) {
                saveSensorButton.setEnabled(false);
                return;
            }

        }
        );
        return panel;
    }

    /**
     * Lays out the source tab like the sensor list card, but with no card switching: New opens a
     * selection dialog instead of an editor.
     */
    private void createSourcePane (JPanel panel)
    {
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

        sourceList = new JList<>(sourceListModel);
        JScrollPane sp = sourceListPane = new JScrollPane(sourceList);
        sourceList.addListSelectionListener(ev -> sourceSelectionChanged());
        panel.add(sp);

        Box bbox = Box.createVerticalBox();
        panel.add(bbox);

        bbox.add(new ThinVerticalStrut(30));

        AbstractButton button = newButton = new JButton(TR.get("New Data Source"));
        bbox.add(button);
        // Configure and Deactivate start disabled until sourceSelectionChanged sees a selection.
        button.addActionListener(e -> newSource(e));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));

        bbox.add(new ThinVerticalStrut(8));

        button = configureSourceButton = new JButton(TR.get("Configure Data Source"));
        bbox.add(button);
        button.addActionListener(e -> configureSource(e));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(new ThinVerticalStrut(8));

        button = deactivateSourceButton = new JButton(TR.get("Deactivate Data Source"));
        bbox.add(button);
        button.addActionListener(e -> deactivateSource(e));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(Box.createVerticalGlue());

        button = new JButton(TR.get("Done"));
        bbox.add(button);
        // Done only hides the dialog; its state is kept for the next show.
        button.addActionListener(e -> dialog.setVisible(false));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 80));
    }

    /**
     * Both actions need a selected sensor, so both buttons follow whether any item is selected.
     */
    private void sensorSelectionChanged ()
    {
        ItsSensor sel = sensorList.getSelectedValue();
        configureButton.setEnabled(sel != null);
        deactivateButton.setEnabled(sel != null);
    }

    /**
     * Same rule as for sensors, applied to the source list's buttons.
     */
    private void sourceSelectionChanged ()
    {
        ItsSource sel = sourceList.getSelectedValue();
        configureSourceButton.setEnabled(sel != null);
        deactivateSourceButton.setEnabled(sel != null);
    }

    /**
     * Follows the same steps as old_newSensor, except that the list dialog is positioned relative
     * to the main frame.
     */
    private void old_newSource (ActionEvent e)
    {
        Map<String, PowerUnit> assets = CommandCenter.getAssets();
        ArrayList<PowerUnit> active = new ArrayList<>();
        for (PowerUnit u : assets.values()) {
            if (u.isActive())
                active.add(u);
        }
        Collections.sort(active, (a, b) -> a.getUnitName().compareToIgnoreCase(b.getUnitName()));
        ListDialog<PowerUnit> dialog = new ListDialog<>();
        dialog.setParentLocation(CommandCenter.frame);

        PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor",
                                                  "Select",
                                                  active.toArray(PowerUnit.NULL_ARRAY), null);

        if (selection != null && !sensorUnits.contains(selection)) {
            sensorUnits.add(selection);
            configureUnitAsSmartzoneSensor(selection);
        }
    }

    /**
     * Candidate sources are those provided by active sensors whose names do not match an already
     * defined source, grouped by the providing sensor's type. Example: a type 1 sensor providing
     * sources A and B, with B already defined, lists only A under Side-Fire Radar.
     */
    private void newSource (ActionEvent e)
    {
        ArrayList<MultiListDialog.Choice<ItsSource>> choices = new ArrayList<>();
        ArrayList<ArrayList<ItsSource>> sensorList = new ArrayList<>();

        // one list per sensor type, indexed by type
        for (int i = 0; i < 4; i++)
            sensorList.add(new ArrayList<>());

        for (ItsSensor s : sourceInfo.sensors) {
            if (s != null) {
                try {
                    if (s.sourcesProvided != null) {
                        for (ItsSource src : s.sourcesProvided) {
                            boolean activeSource = false;
                            // Matching is by exact, case-sensitive name and checks every defined
                            // source; one match is enough to skip the candidate.
                            for (ItsSource definedSource : sourceInfo.sources) {
                                if (definedSource.name.equals(src.name)) {
                                    activeSource = true;
                                }
                            }

                            if (activeSource == false) {
                                sensorList.get(s.type).add(src);
                            }
                        }
                    }
                    else {
                        Log.info(LOG_ID, "sources provided are null for (%s)", s.id);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }

        for (ArrayList<ItsSource> l : sensorList) {
            // Each type's candidates are shown in name order, ignoring case.
            l.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        }

        // The order of these choices follows the type indices 0 to 3 used to build the buckets.
        choices.add(new MultiListDialog.Choice("Doppler Radar", sensorList.get(0)));
        choices.add(new MultiListDialog.Choice("Side-Fire Radar", sensorList.get(1)));
        choices.add(new MultiListDialog.Choice("Bluetooth Sniffers", sensorList.get(2)));
        choices.add(new MultiListDialog.Choice("Environmental", sensorList.get(3)));

        MultiListDialog<ItsSource> dialog = new MultiListDialog<>("Please select a data source.",
                                                                  "Select",
                                                                  choices, null, CommandCenter.frame);
        ItsSource selection = dialog.getSelection();

        // A null selection sends nothing.
        if (selection != null) {
            selectSmartzoneDataSource(selection);
        }
    }

    /**
     * Sends a create request for a single source; any Exception or Error from sending is logged
     * and not rethrown, so the caller gets no failure signal.
     */
    private void selectSmartzoneDataSource (ItsSource s)
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.createList = new MsgItsDataSources.ItsSource[]{s};
        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Sends a create request for a single sensor, with the same log-only handling of send
     * failures.
     */
    private void saveSmartzoneSensor (ItsSensor s)
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.sensorCreateList = new MsgItsDataSources.ItsSensor[]{s};
        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Asks for the unit, identified by its solarnetID, to be added, with query off and sources
     * cleared in the message.
     */
    private void configureUnitAsSmartzoneSensor (PowerUnit selection)
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sources = null;
        msg.addList = new String[]{selection.solarnetID};
        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Sends the IDs of all selected sources in one message; with no selection it alerts and
     * returns before asking for confirmation.
     */
    public void deactivateSource (ActionEvent e)
    {
        List<ItsSource> selection = sourceList.getSelectedValuesList();
        if (selection.isEmpty()) {
            CommandCenter.alert(TR.get("You must select a source to deactivate."));
            return;
        }

        // Only an explicit Yes continues; No or closing the confirm dialog aborts the
        // deactivation.
        if (JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get(
                "Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"), TR.get(
                "Deactivate SmartZone Source"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        ArrayList<String> sel = new ArrayList<>();
        for (ItsSource s : selection) {
            sel.add(s.id);
        }

        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        // Only the deactivate list is filled; query is off and the sensors field is cleared.
        msg.sensors = null;
        msg.deactivateSourceList = sel.toArray(new String[sel.size()]);
        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Sorts each selected sensor into the native or external remove list and sends both in one
     * message, after an empty-selection check and a confirmation.
     */
    public void deactivateSensor (ActionEvent e)
    {
        List<ItsSensor> selection = sensorList.getSelectedValuesList();
        if (selection.isEmpty()) {
            CommandCenter.alert(TR.get("You must select a sensor to deactivate."));
            return;
        }

        // As with sources, only an explicit Yes continues.
        if (JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get(
                "Deactivating a sensor will remove the sensor and all associated sources from all scenarios. Active SmartZone scenarios that contain rules which use this sensor will no longer function. Are you sure you wish to continue?"), TR.get(
                "Deactivate SmartZone Sensor"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sources = null;
        ArrayList<String> nativeSel = new ArrayList<>();
        ArrayList<String> publicIpSel = new ArrayList<>();

        // radars without an IP address are native sensors; everything else is external
        for (ItsSensor s : selection) {
            if ((s.type == 0 || s.type == 1) && s.ipAddress != null) {
                publicIpSel.add(s.id);
            }
            else if (s.type == 2 && !s.groupID.isEmpty()) {
                publicIpSel.add(s.id);
            }
            else if ((s.type == 0 || s.type == 1) && s.ipAddress == null) {
                nativeSel.add(s.id);
            }
            else {
                CommandCenter.alert("One or more of the selected sensors cannot be deactivated. Please try again.");
                return;
            }
        }

        // A remove list is set only when it has entries, so the message carries only the kinds
        // that were selected.
        if (!nativeSel.isEmpty()) {
            ArrayList<String> remove_list = new ArrayList<>();
            for (String s : nativeSel) {
                remove_list.add(s);
            }
            msg.nativeSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);
        }

        if (!publicIpSel.isEmpty()) {
            ArrayList<String> remove_list = new ArrayList<>();
            for (String s : publicIpSel) {
                remove_list.add(s);
            }
            msg.externalSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);
        }

        // As in the other senders, a failure is logged and the dialog shows no error.
        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Only shows an alert; the selected sensor is not read.
     */
    public void configureSensor (ActionEvent e)
    {
        CommandCenter.alert("Configuring this sensor is not currently available.");
    }

    /**
     * Only shows an alert; the selected source is not read.
     */
    public void configureSource (ActionEvent e)
    {

        CommandCenter.alert("Configuring this source is not currently available.");
    }

    /**
     * Clears the Save state each time the dialog opens while keeping the editor's field contents.
     * JDialog created this way is modeless, so setVisible returns at once.
     */
    public void show ()
    {
        saveSensorButton.setEnabled(false);
        dialog.setVisible(true);
    }

    /**
     * Keeps the message and sorts its sensorsAvailable array in place by name, case-sensitively.
     * If sorting throws, for example on a null name, the error is logged and the unsorted array is
     * used.
     */
    public void setSources (MsgItsDataSources itsSources)
    {
        sourceInfo = itsSources;
        try {
            Arrays.sort(sourceInfo.sensorsAvailable, (a, b) -> a.name.compareTo(b.name));
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
        // The list models are changed inside invokeLater so that every Swing model update runs on
        // the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            sourceListModel.clear();
            for (ItsSource i : itsSources.sources) {
                sourceListModel.addElement(i);
            }

            sensorListModel.clear();
            // Every sensor in the message's sensors array is treated as active here and by the
            // filter below.
            ItsSensor[] activeSensors = itsSources.sensors;
            for (ItsSensor s : activeSensors) {
                sensorListModel.addElement(s);
            }

            availableDopplerListModel.clear();
            availableSideFireListModel.clear();
            availableThermometerListModel.clear();
            availableBluetoothListModel.clear();

            // Each available sensor goes into the model for its type unless it is already active.
            // Example: an available type 0 sensor whose id and type match an active one is left
            // out, while a type 0 sensor with no match appears in the Doppler list.
            for (ItsSensor s : sourceInfo.sensorsAvailable) {
                if (s.type == 0 && !isActiveSensor(s, activeSensors)) {
                    availableDopplerListModel.addElement(s);
                }
                if (s.type == 1 && !isActiveSensor(s, activeSensors)) {
                    availableSideFireListModel.addElement(s);
                }
                if (s.type == 3 && !isActiveSensor(s, activeSensors)) {
                    availableThermometerListModel.addElement(s);
                }
                if (s.type == 2 && !isActiveSensor(s, activeSensors)) {
                    availableBluetoothListModel.addElement(s);
                }
            }
        }
        );
    }

    /**
     * A sensor counts as active only if some active sensor has both the same id and the same type.
     * Example: id "7" with type 0 is not active when the only active sensor is id "7" with type 1.
     */
    private boolean isActiveSensor (ItsSensor s, ItsSensor[] activeSensors)
    {
        for (ItsSensor ssr : activeSensors) {
            if (s.id.equals(ssr.id) && s.type == ssr.type)
                return true;
        }
        return false;
    }

}
