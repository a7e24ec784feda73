package com.seltanex.commandcenter;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager {

    /**
     * Modal dialog for editing the set of message slots queried for this sign's library list.
     * Edits go into proposedList and are only handed back through getUpdatedList when the user
     * presses Update Message Settings.
     */
    private class MessageSettingsDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JLabel currentSlots;

        private JLabel proposedSlots;

        private final ArrayList<JRadioButton> options = new ArrayList<>();

        boolean canceled = true;

        private JButton okButton;

        private String current;

        /**
         * A TreeSet keeps the proposed slots unique and in ascending order, so adding a slot twice
         * has no effect and the returned array is always sorted.
         */
        private TreeSet<Integer> proposedList = new TreeSet<>();

        JTextField individual;
        JTextField range_min;
        JTextField range_max;

        /**
         * A null currentSlots array starts the dialog with an empty proposal and an empty current
         * string. Otherwise every stored slot seeds proposedList, so later edits start from what
         * is already stored.
         */
        public MessageSettingsDialog(int[] currentSlots) {
            super((Frame) null, true);
            if(currentSlots != null) {
                current = getSlotString(currentSlots);
                for(int i = 0; i < currentSlots.length; i++) {
                    proposedList.add(currentSlots[i]);
                }
            }
            else {
                current = "";
            }
            createGUI();
        }

        private void createGUI() {
            JPanel c = new JPanel();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.fill=GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(15, 15, 15, 15);
            c.setLayout(new GridBagLayout());
            setContentPane(c);

            JPanel info = new JPanel();
            info.setPreferredSize(new Dimension(600, 600));
            info.setLayout(new GridBagLayout());
            info.setBorder(BorderFactory.createTitledBorder("Set Your Message Center Library Slot Preferences"));
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc.gridheight = 1;
            gbc2.gridwidth = 1;
            gbc2.gridy = 0;
            gbc2.gridx = 0;
            gbc2.anchor = GridBagConstraints.LINE_START;

            info.add(new JLabel("Modify Message slots to query for the library list by adding or removing either a range or an individual slot."), gbc2);
            gbc2.gridy = 1;
            info.add(new JLabel("View the current slots to confirm your selections and press Update Message Settings when you are finished. "), gbc2);
            gbc2.gridy = 2;
            info.add(new JLabel("Note that these preferences only control what displays in your Command Center library for this sign."), gbc2);
            gbc2.gridy = 3;
            info.add(new JLabel("Some slot preferences may be overridden by the capabilities or local settings on the sign."), gbc2);
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.weighty = 0.3;
            c.add(info, gbc);

            JPanel current_slots = new JPanel();
            current_slots.setLayout(new GridBagLayout());
            current_slots.setBorder(BorderFactory.createTitledBorder("Current Stored Message Slot Preferences"));

            currentSlots = new JLabel();
            // Both an empty string and the literal text "null" are treated as "nothing stored", so
            // the placeholder message is shown instead.
            if(current != null && !(current.isEmpty()) && !(current.equals("null"))) {
                currentSlots.setText(current);
            }
            else {
                currentSlots.setText("No current message slot preferences stored.");
            }

            current_slots.add(currentSlots);
            gbc.gridy = 1;
            gbc.weightx = 1;
            gbc.weighty = 0.2;
            c.add(current_slots, gbc);

            JPanel selections = new JPanel();
            selections.setLayout(new GridBagLayout());
            selections.setBorder(BorderFactory.createTitledBorder("Enter Message Slots to Add or Remove from Your Preferences"));

            ButtonGroup group = new ButtonGroup();
            Box b1 = Box.createHorizontalBox();
            JRadioButton button1 = new JRadioButton("Enter Range");
            range_min = new JTextField();
            range_min.setColumns(5);
            b1.add(button1);
            // Both range fields drive the same radio button. Typing in either field selects "Enter
            // Range", and deleting text from either one deselects it.
            addChangeListener(range_min, "min", button1);
            JLabel l = new JLabel(" - ");
            range_max = new JTextField();
            range_max.setColumns(5);
            addChangeListener(range_max, "max", button1);
            b1.add(range_min);
            b1.add(l);
            b1.add(range_max);
            b1.add(new JLabel("  "));
            JButton addButton = new JButton("Add");
            b1.add(addButton);
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    addSlots(range_min, range_max);
                }
            });
            b1.add(new JLabel("  "));
            JButton removeButton = new JButton("Remove");
            b1.add(removeButton);
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    removeSlots(range_min, range_max);
                }
            });
            // GridBagLayout places components by gridy rather than by the order they are added.
            // The selections panel is added later at row 5, so it still appears between the
            // current and proposed panels.
            gbc.gridy = 3;
            selections.add(b1,gbc);

            Box mid = Box.createHorizontalBox();
            mid.add(new JLabel(" "));
            gbc.gridy = 4;
            selections.add(mid, gbc);

            Box b2 = Box.createHorizontalBox();
            JRadioButton button2 = new JRadioButton("Enter Individual Slot");
            individual = new JTextField();
            individual.setColumns(5);
            b2.add(button2);
            addChangeListener(individual, "individual", button2);
            b2.add(individual);
            b2.add(new JLabel("  "));
            JButton addButton2 = new JButton("Add");
            b2.add(addButton2);
            addButton2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    addSlots(individual, null);
                }
            });
            b2.add(new JLabel("  "));
            JButton removeButton2 = new JButton("Remove");
            b2.add(removeButton2);
            removeButton2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    removeSlots(individual, null);
                }
            });
            gbc2.gridy = 5;
            selections.add(b2,gbc);

            group.add(button1);
            group.add(button2);

            JPanel proposed_slots = new JPanel();
            proposed_slots.setLayout(new GridBagLayout());
            proposed_slots.setBorder(BorderFactory.createTitledBorder("Proposed Message Slot Preference Changes (Update Message Settings to Save"));

            proposedSlots = new JLabel();
            if(current != null && !(current.isEmpty()) && !(current.equals("null"))) {
                proposedSlots.setText(current);
            }
            else {
                proposedSlots.setText(" ");
            }
            proposed_slots.add(proposedSlots);
            proposed_slots.add(Box.createHorizontalGlue());
            gbc.gridy = 6;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(proposed_slots, gbc);

            JButton clearButton = new JButton("Clear Slot Preferences and Restore Defaults");
            gbc.gridy = 7;
            c.add(clearButton, gbc);
            clearButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent event) {
                    clearSlots();
                }
            });
            // Added after the proposed panel and the clear button, but row 5 puts it above them on
            // screen.
            gbc.gridy = 5;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(selections,gbc);

            JPanel actions = new JPanel();
            gbc2 = new GridBagConstraints();
            gbc2.weightx = 1;
            actions.setLayout(new GridBagLayout());
            JButton cancel_button = new JButton("Cancel");
            cancel_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });
            actions.add(cancel_button,gbc2);

            actions.add(Box.createHorizontalGlue());
            okButton = new JButton("Update Message Settings");
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
            actions.add(okButton,gbc2);
            gbc.gridy = 8;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(actions, gbc);
        }

        /**
         * Adds one slot, or an inclusive range when t2 is given. For example, 3 and 6 add 3, 4, 5
         * and 6. If min is greater than max, nothing is added. Any parse failure shows an alert
         * and leaves proposedList unchanged, because the set is only touched after every value has
         * been parsed.
         */
        private void addSlots(JTextField t1, JTextField t2) {
            try {
                ArrayList<Integer> toAdd = new ArrayList<Integer>();
                if(t2 != null) {
                    int min = Integer.parseInt(t1.getText());
                    int max = Integer.parseInt(t2.getText());
                    for(int i = min; i <= max; i++) {
                        toAdd.add(i);
                    }
                }
                else {
                    toAdd.add(Integer.parseInt(t1.getText()));
                }
                // Slots already in the set are silently kept once.
                proposedList.addAll(toAdd);
                proposedSlots.setText(getSlotString(proposedList));
            }
            catch(Exception e) {
                alert("Please check your entries and try again.");
            }
        }

        /**
         * Mirrors addSlots. The inclusive range min..max, or the single slot, is removed from the
         * proposal. Slots that are not present are ignored, and bad input alerts without changing
         * anything.
         */
        private void removeSlots(JTextField t1, JTextField t2) {
            try {
                ArrayList<Integer> toRemove = new ArrayList<Integer>();
                if(t2 != null) {
                    int min = Integer.parseInt(t1.getText());
                    int max = Integer.parseInt(t2.getText());
                    for(int i = min; i <= max; i++) {
                        toRemove.add(i);
                    }
                }
                else {
                    toRemove.add(Integer.parseInt(t1.getText()));
                }
                proposedList.removeAll(toRemove);
                proposedSlots.setText(getSlotString(proposedList));
            }
            catch(Exception e) {
                alert("Please check your entries and try again.");
            }
        }

        /**
         * Replaces the proposal with an empty set. If the user saves now, getUpdatedList returns
         * an empty array, which the text below presents as restoring the sign's default slot
         * settings.
         */
        private void clearSlots() {
            proposedList = new TreeSet<Integer>();
            proposedSlots.setText("(If saved, the default slot settings will be restored for this sign.");
            okButton.setEnabled(true);
        }

        /**
         * Shows the dialog and blocks until it is disposed, because the dialog is modal. Returns
         * null on Cancel or when the window is closed, since canceled is reset to true before
         * showing. On Update, it returns the proposed slots in ascending order.
         */
        public int[] getUpdatedList() {
            canceled = true;
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                // The array is sized from the set, and iteration follows TreeSet order, so slots
                // are filled lowest first. For example, the set {2, 7, 9} becomes [2, 7, 9].
                int[] slots = new int[proposedList.size()];
                Iterator<Integer> itr = proposedList.iterator();
                int i = 0;
                while(itr.hasNext()) {
                    slots[i] = itr.next();
                    i++;
                }
                return slots;
            }
        }
    }

    /**
     * Keeps a radio button in step with a text field. Inserting or changing text selects the
     * button, and removing text deselects it.
     */
    private void addChangeListener(JTextField field, String which, JRadioButton button) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                act(true);
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                act(false);
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                act(true);
            }

            private void act(boolean select) {
                // The selection change is deferred to the event queue rather than made inside the
                // document notification itself.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        button.setSelected(select);
                    }
                });
            }
        });
    }

    /**
     * Modal dialog that offers a list of strings as radio buttons and returns the one chosen. OK
     * stays disabled until some option is selected.
     */
    private class RadioSelectionDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        private final ArrayList<JRadioButton> options = new ArrayList<>();

        boolean canceled = true;

        private JButton okButton;

        public RadioSelectionDialog() {
            super((Frame) null, true);
            createGUI();
        }

        private void createGUI() {
            Box c = Box.createVerticalBox();
            c.setPreferredSize(new Dimension(400,400));
            setContentPane(c);

            info = new JTextArea();
            info.setEditable(false);
            info.setWrapStyleWord(true);
            info.setLineWrap(true);
            add(info);

            optionPane = Box.createVerticalBox();
            JScrollPane sp = new JScrollPane(optionPane);
            c.add(sp);

            Box bar = Box.createHorizontalBox();
            c.add(bar);

            AbstractButton button = new JButton("Cancel");
            bar.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK is enabled only while at least one option in options is selected.
         */
        private void enableOkButtonIfAppropriate() {
            boolean enabled = false;
            for(JRadioButton b : options) {
                if(b.isSelected()) {
                    enabled = true;
                }
            }
            okButton.setEnabled(enabled);
        }

        /**
         * Shows the dialog and blocks until it closes. A null instructions value hides the text
         * area, and a null okName labels the button "OK". Returns null on Cancel; otherwise
         * returns the text of the first selected option in options.
         */
        public String getSelection(String instructions, String okName, String[] choices) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            // Only the visible panel is cleared here; the options list is not.
            optionPane.removeAll();
            for(String choice : choices) {
                JRadioButton box = new JRadioButton(choice);
                options.add(box);
                optionPane.add(box);
                box.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        enableOkButtonIfAppropriate();
                    }
                });
            }
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                //figure out which is selected, return the string
                for(JRadioButton b : options) {
                    if(b.isSelected()) {
                        return b.getText();
                    }
                }
                return null;
            }
        }
	}

	/**
	 * Modal dialog that offers the choices in a combo box and returns the selected string.
	 */
	private class DropDownSelectionDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        JComboBox<String> combobox;

        boolean canceled = true;

        private JButton okButton;

        public DropDownSelectionDialog() {
            super((Frame) null, true);
            createGUI();
        }

        private void createGUI() {
            combobox = new JComboBox<String>();
            combobox.setAlignmentX(CENTER_ALIGNMENT);
            Box c = Box.createVerticalBox();
            c.setPreferredSize(new Dimension(400,400));
            setContentPane(c);

            info = new JTextArea();
            info.setEditable(false);
            info.setWrapStyleWord(true);
            add(info);

            optionPane = Box.createVerticalBox();
            JScrollPane sp = new JScrollPane(optionPane);
            c.add(sp);

            Box bar = Box.createHorizontalBox();
            c.add(bar);

            AbstractButton button = new JButton("Cancel");
            bar.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK depends only on whether the combo box currently has a selected item.
         */
        private void enableOkButtonIfAppropriate() {
            okButton.setEnabled((combobox.getSelectedItem() != null));
        }

        /**
         * Same contract as RadioSelectionDialog.getSelection. Returns null on Cancel or when no
         * item is selected; otherwise returns the selected item's text.
         */
        public String getSelection(String instructions, String okName, String[] choices) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            optionPane.removeAll();
            combobox.setModel(new DefaultComboBoxModel<String>(choices));
            optionPane.add(combobox);
            combobox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    enableOkButtonIfAppropriate();
                }
            });
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else{
                if(combobox.getSelectedItem() != null){
                    return combobox.getSelectedItem().toString();
                }
                else{
                    return null;
                }
            }
        }
    }

    /**
     * Modal dialog for free-text entry of a number. The value is returned only if it equals one of
     * the values in acceptable_range.
     */
    private class RangeEntryDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        JTextArea entry;

        boolean canceled = true;

        private JButton okButton;

        public RangeEntryDialog() {
            super((Frame) null, true);
            createGUI();
        }

        private void createGUI() {
            Box c = Box.createVerticalBox();
            setContentPane(c);

            info = new JTextArea();
            info.setEditable(false);
            info.setWrapStyleWord(true);
            add(info);

            optionPane = Box.createVerticalBox();
            JScrollPane sp = new JScrollPane(optionPane);
            c.add(sp);

            Box bar = Box.createHorizontalBox();
            c.add(bar);

            AbstractButton button = new JButton("Cancel");
            bar.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK is enabled whenever the entry text is non-empty, whether or not it is numeric.
         */
        private void enableOkButtonIfAppropriate() {
            okButton.setEnabled((!entry.getText().isEmpty()));
        }

        /**
         * Blocks until the dialog closes. Returns null on Cancel, on empty text, on a number not
         * in acceptable_range, or on non-numeric text (which also shows an alert). Otherwise it
         * returns the entered text unchanged.
         */
        public String getEntry(String instructions, String okName, int[] acceptable_range) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            optionPane.removeAll();
            // A fresh text area is created on each call, so the caret listener below is always
            // attached to the area that is read afterwards.
            entry = new JTextArea();
            optionPane.add(entry);
            entry.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    enableOkButtonIfAppropriate();
                }
            });
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                if(!(entry.getText().isEmpty())) {
                    try {
                        // binarySearch requires a sorted array. Sorting happens in place, so the
                        // caller's array is reordered. For example, acceptable_range {5, 1, 3}
                        // becomes {1, 3, 5}; an entry of "3" is then returned, while "4" returns
                        // null.
                        Arrays.sort(acceptable_range);
                        // a negative result means the value is not in the acceptable range
                        if(Arrays.binarySearch(acceptable_range, Integer.parseInt(entry.getText())) < 0) {
                            return null;
                        }
                        else {
                            return entry.getText();
                        }
                    }
                    catch(NumberFormatException e) {
                        alert("Please enter a numerical value within the acceptable range.");
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }
    }

    @Override
    public Rectangle[][] getCharacterCells() {
        return null;
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
        //do nothing
        return;
    }

    @Override
    public boolean hasUncommittedChanges() {
        return false;
    }
}
