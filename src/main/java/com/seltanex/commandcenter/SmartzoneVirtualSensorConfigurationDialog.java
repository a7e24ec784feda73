/*
 * Builds a two-card Swing dialog for defining Smartzone virtual sensors from a set of ITS data
 * sources, and sends each new definition as a control message. setSources stores the sources and,
 * on the event dispatch thread, refills the list models: virtual sources go to the main card's
 * list, and every source goes to the edit card's selectable list. New Sensor flips to the edit
 * card, where Save stays disabled until a name is typed and at least one source is selected. Save
 * builds an ItsSource, wraps it in a MsgItsDataSources create list and sends it through
 * CommandCenter. The GUI is built in the constructor, so show can be called right away.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SmartzoneVirtualSensorConfigurationDialog {
    private static final String LOG_ID = "SmartZoneVirtualSensorConfigurationDialog";
    /**
     * SENSOR_TYPES and SENSOR_TYPE_ID are matched by index, so the combo box position picks the
     * reading type: Average gives 128, Maximum gives 130 and Minimum gives 129. Reordering one
     * array without the other changes what gets sent.
     */
    private static final String[] SENSOR_TYPES = new String[] { "Average", "Maximum", "Minimum" };
    private static final int[] SENSOR_TYPE_ID = new int[] { 128, 130, 129 };
    
    public SmartzoneVirtualSensorConfigurationDialog() {
        createGUI();
    }

    private static final String MAIN_PANEL = "main";
    private static final String EDIT_PANEL = "edit";
    
    private JDialog dialog;
    /**
     * The virtual model feeds the main card's list, and the general model feeds the edit card's
     * list of selectable sources. setSources rebuilds all three models together.
     */
    private final DefaultListModel<ItsSource> virtualSensorListModel = new DefaultListModel<ItsSource>();
    private final DefaultListModel<ItsSource> physicalSensorListModel = new DefaultListModel<ItsSource>();
    private final DefaultListModel<ItsSource> sensorListModel = new DefaultListModel<ItsSource>();
    private JList<ItsSource> sensorList;
    JButton newButton;
    JButton deactivateButton;
    JButton configureButton;
    /**
     * Holds the last message passed to setSources. The models are rebuilt from it on the event
     * dispatch thread.
     */
    private MsgItsDataSources itsSources; 
    private CardLayout cardLayout;
    private Container contentPane;
    private JTextField sensorName;
    private JComboBox<String> typeBox;
    private JList<ItsSource> sensorListWidget;
    private JButton saveSensorButton;

    private void createGUI() {
        // The cast to Dialog picks the JDialog(Dialog, String) constructor, so a null owner is not
        // ambiguous between the overloads.
        dialog = new JDialog((Dialog)null, TR.get("Sensor Configuration"));
        dialog.setSize(1280, 720);

        contentPane = dialog.getContentPane();
        // CardLayout shows the first card added, so the dialog opens on the main card. The field
        // is kept so buttons can flip between the cards by name.
        contentPane.setLayout(cardLayout = new CardLayout());

        contentPane.add(createMainPane(), MAIN_PANEL);
        contentPane.add(createEditPane(), EDIT_PANEL);
    }
    
    private Component createEditPane() {
        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
        mainPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        Box line;
        
        line = Box.createHorizontalBox();
        mainPane.add(line);
        line.add(new JLabel(TR.get("Sensor Name:") + " "));
        sensorName = new JTextField();
        // Each row gets a 240 pixel preferred width and a 1000 pixel maximum width. The maximum
        // keeps the preferred height, so the page-axis box does not stretch the row vertically.
        Dimension d = sensorName.getPreferredSize();
        d.width = 240;
        sensorName.setPreferredSize(d);
        d.width = 1000;
        sensorName.setMaximumSize(d);
        line.add(sensorName);
        // Every kind of text change re-checks whether Save may be enabled, so clearing the name
        // disables it again.
        sensorName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) { evaluateStateToEnableSave(); }
            @Override
            public void insertUpdate(DocumentEvent e) { evaluateStateToEnableSave(); }
            @Override
            public void changedUpdate(DocumentEvent e) { evaluateStateToEnableSave(); }
        });

        line = Box.createHorizontalBox();
        mainPane.add(line);
        line.add(new JLabel(TR.get("Sensor Type:") + " "));
        typeBox = new JComboBox<String>(SENSOR_TYPES);
        d = typeBox.getPreferredSize();
        d.width = 240;
        typeBox.setPreferredSize(d);
        d.width = 1000;
        typeBox.setMaximumSize(d);
        line.add(typeBox);
        
        // The edit card lists all sources, virtual and physical. Multiple selection is allowed,
        // and every selected entry becomes part of the new sensor.
        sensorListWidget = new JList<ItsSource>(sensorListModel);
        sensorListWidget.setCellRenderer(new SourceCellComponentRenderer());
        sensorListWidget.addListSelectionListener(ev->selectionChanged());
        JScrollPane scrollPane = new JScrollPane(sensorListWidget);
        // An oversized preferred size makes the scroll pane claim the space the fixed-height rows
        // leave over in the box layout.
        scrollPane.setPreferredSize(new Dimension(100000, 100000));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        mainPane.add(scrollPane);
        
        line = Box.createHorizontalBox();
        mainPane.add(line);
        line.add(Box.createHorizontalGlue());
        AbstractButton button = new JButton(TR.get("Cancel"));
        line.add(button);
        // Cancel only switches back to the main card. Nothing is sent, and the name and selection
        // are left as they are.
        button.addActionListener(ev->cardLayout.show(contentPane, MAIN_PANEL));
        line.add(Box.createHorizontalStrut(32));
        
        button = saveSensorButton = new JButton(TR.get("Save"));
        line.add(button);
        button.addActionListener(ev->saveSensor());
        
        
        return mainPane;
    }
    
    private void saveSensor() {
        // The type is read by the combo box index, so it relies on that index lining up with
        // SENSOR_TYPE_ID.
        ItsSource s = new ItsSource();
        s.name = sensorName.getText();
        s.latitude = -2290.0;
        s.longitude = -2290.0;
        s.readingType = SENSOR_TYPE_ID[typeBox.getSelectedIndex()];
        
        ArrayList<String> ids = new ArrayList<>();
        s.sourceIDs = ids;
        // The new sensor records only the stored IDs of the selected sources, in list order. Save
        // stays disabled unless at least one is selected, so this list is never empty here.
        for (ItsSource ssr : sensorListWidget.getSelectedValuesList()) {
            ids.add(ssr.getStoredID());
        }
        
        Log.info(LOG_ID, "configureUnitAsSmartzoneSensor(%s)", s.toDebugString());
        
        // The message is a non-query that carries only a create list holding the one new sensor.
        // The sources and add lists are set to null.
        MsgItsDataSources msg = new MsgItsDataSources();
        msg.query = false;
        msg.sources = null;
        msg.addList = null;
        msg.createList = new ItsSource[] { s };
        
        try {
            Log.info(LOG_ID, "Sending sensor message %s", msg);
            CommandCenter.sendControlMessage(msg);
        }
        catch(Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
        cardLayout.show(contentPane, MAIN_PANEL);
    }

    private Container createMainPane() {
        Container mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.LINE_AXIS));
        
        // The main card lists only sources that report isVirtual. A selection change here also
        // runs the Save check for the edit card.
        sensorList = new JList<ItsSource>(virtualSensorListModel);
        sensorList.setCellRenderer(new SourceCellComponentRenderer());
        JScrollPane sp = new JScrollPane(sensorList);
        mainPane.add(sp);
        sensorList.addListSelectionListener(ev->selectionChanged());

        Box bbox = Box.createVerticalBox();
        mainPane.add(bbox);
        
        bbox.add(new ThinVerticalStrut(30));
        
        AbstractButton button = newButton = new JButton(TR.get("New Sensor"));
        bbox.add(button);
        // New Sensor passes null to editSensor, which only disables Save and shows the edit card.
        button.addActionListener(e->editSensor(null));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        
        bbox.add(new ThinVerticalStrut(8));

        button = configureButton = new JButton(TR.get("Configure Sensor"));
        bbox.add(button);
        button.addActionListener(e->configureSensor(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);
        
        bbox.add(new ThinVerticalStrut(8));

        button = deactivateButton = new JButton(TR.get("Deactive Sensor"));
        bbox.add(button);
        button.addActionListener(e->deactivateSensor(e));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(Box.createVerticalGlue());
    

        button = new JButton(TR.get("Done"));
        bbox.add(button);
        // Done only hides the dialog, so show can bring it back with its lists and fields intact.
        button.addActionListener(e->dialog.setVisible(false));
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        
        return mainPane;
    }

    public void show() {
        dialog.setVisible(true);
    }

    private Object deactivateSensor(ActionEvent e) {
        return null;
    }

    private Object configureSensor(ActionEvent e) {
        return null;
    }

    private void editSensor(final ItsSource sensor) {
        // Save starts disabled each time the card is shown. Only a later text edit or selection
        // change runs evaluateStateToEnableSave again, even if the fields still hold earlier
        // values.
        saveSensorButton.setEnabled(false);
        
        cardLayout.show(contentPane, EDIT_PANEL);
    }

    private void selectionChanged() {
        evaluateStateToEnableSave();
    }

    /**
     * Save is enabled only when both the name is non-empty and at least one source is selected.
     * For example, the name "Zone A" with no selected source leaves Save disabled.
     */
    private void evaluateStateToEnableSave() {
        
        if (sensorName.getText().length() == 0) {
            saveSensorButton.setEnabled(false);
            return;
        }
        
        if (sensorListWidget.getSelectedIndices().length == 0) {
            saveSensorButton.setEnabled(false);
            return;
        }
        
        saveSensorButton.setEnabled(true);
    }

    
    /**
     * Set the sources available for including in Smartzone virtual sensors.
     */
    public void setSources(final MsgItsDataSources itsSources) {
        Log.info(LOG_ID, "Got the sources.");
        
        this.itsSources = itsSources;
        // The models back visible JLists, so they are cleared and refilled on the event dispatch
        // thread, while the field above is set on the calling thread.
        SwingUtilities.invokeLater(()->{
            sensorListModel.clear();
            virtualSensorListModel.clear();
            physicalSensorListModel.clear();
            // Each source is added to the full list and to exactly one of the virtual or physical
            // lists, keeping the order of itsSources.sources.
            for(ItsSource s:itsSources.sources) {
                if (s.isVirtual()) {
                    virtualSensorListModel.addElement(s);
                }
                else {
                    physicalSensorListModel.addElement(s);
                }
                sensorListModel.addElement(s);
            }
        });
    }
}
