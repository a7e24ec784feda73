/*
 * Swing spinner UI that lays out a down button, the spinner's editor and an up button in one row.
 * The class is its own layout manager and its own action, mouse and property listener, so
 * installUI must run before any of those callbacks. A click steps the value once. Holding a button
 * starts a timer that, after a one-second delay, steps every 50 ms, taking larger steps the longer
 * the button is held. Number models are clamped to their bounds in a single setValue; other models
 * are stepped through the model one value at a time.
 */
package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.util.EasyIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.SpinnerUI;

public class InlineSpinnerUI extends SpinnerUI
                             implements ActionListener, MouseListener, LayoutManager, PropertyChangeListener {
    @SuppressWarnings("unused")
    public InlineSpinnerUI(JComponent c) {

    }

    public static ComponentUI createUI(JComponent c) {
        return new InlineSpinnerUI(c);
    }

    JSpinner spinner;

    JButton previous;

    JButton next;

    /**
     * Button currently held down; timer ticks act on it, and it is null once the mouse is
     * released.
     */
    JButton current;

    /**
     * Repeat timer with a 50 ms period; this UI handles its ticks in actionPerformed.
     */
    Timer timer = new Timer(50, this);

    JComponent editor;

    /**
     * Time of the last press, used to scale the repeat step count.
     */
    long repeatStart;

    /**
     * Both icons are chosen once, when the class loads, from the classic-interface flag at that
     * moment.
     */
    private static Icon upIcon = (ControlConsole.classicInterface 
                                  ? EasyIcon.getIcon("images/up_arrow.png")
                                  : EasyIcon.getIcon("images/up_arrow_big.png"));
    
    private static Icon downIcon = (ControlConsole.classicInterface
                                    ? EasyIcon.getIcon("images/down_arrow.png")
                                    : EasyIcon.getIcon("images/down_arrow_big.png"));

    @Override
    public void installUI(JComponent component) {
        super.installUI(component);

        spinner = (JSpinner) component;
        spinner.setOpaque(true);
        // The spinner uses this UI as its layout manager, so layoutContainer and the size methods
        // below decide where the buttons and editor go.
        spinner.setLayout(this);
        
        Insets i = (ControlConsole.classicInterface)
            ? new Insets(4, 5, 4, 5)
            : new Insets(12,16,12,16);

        previous = new JButton(downIcon);
        previous.setMargin(i);
        previous.addActionListener(this);
        previous.addMouseListener(this);

        next = new JButton(upIcon);
        next.setMargin(i);
        next.addActionListener(this);
        next.addMouseListener(this);
        
        spinner.add(editor = spinner.getEditor(), "editor");
        spinner.add(previous, "previous");
        spinner.add(next, "next");

        // A text editor is made read-only, so the value changes only through the buttons.
        if (editor instanceof JTextField) {
            ((JTextField) editor).setEditable(false);
        }
        
        spinner.addPropertyChangeListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        int inc = 1;
        Object source = ev.getSource();

        // Timer ticks act on the held button. Example: held 3 s gives 10 steps per tick, 16 s
        // gives 100, and more than 25 s gives 1000.
        if (source == timer) {
            source = current;

            long now = System.currentTimeMillis();

            if (repeatStart + 25000 < now) {
                inc = 1000;
            }
            else if (repeatStart + 15000 < now) {
                inc = 100;
            }
            else if (repeatStart + 2500 < now) {
                inc = 10;
            }
        }

        if (source == next) {
            nextValue(inc);
        }

        if (source == previous) {
            previousValue(inc);
        }
    }

    private void nextValue() {
        Object val = spinner.getNextValue();

        if (val != null) {
            spinner.getModel().setValue(val);
        }
    }

    private void previousValue() {
        Object val = spinner.getPreviousValue();

        if (val != null) {
            spinner.getModel().setValue(val);
        }
    }

    /**
     * With a SpinnerNumberModel, the step is added up to count times, stopping before any result
     * above the maximum, and the final value is set once. Example: value 95, step 1, maximum 100,
     * count 10 ends at 100. Integral step sizes use int arithmetic and others use double. Other
     * models call getNextValue and set the result count times.
     */
    private void nextValue(int count) {
        SpinnerModel model = spinner.getModel();

        if (model instanceof SpinnerNumberModel) {
            SpinnerNumberModel m = (SpinnerNumberModel) model;

            Comparable c = m.getMaximum();
            Number value = m.getNumber(), increment = m.getStepSize();

            if (increment instanceof Integer || increment instanceof Byte || increment instanceof Short) {
                int inc = increment.intValue();

                for (int i = 0; i < count; i++) {
                    Number v2 = new Integer(value.intValue() + inc);

                    if (c != null && c.compareTo(v2) < 0) {
                        break;
                    }

                    value = v2;
                }
            } else {
                double inc = increment.doubleValue();

                for (int i = 0; i < count; i++) {
                    Number v2 = new Double(value.doubleValue() + inc);

                    if (c != null && c.compareTo(v2) < 0) {
                        break;
                    }

                    value = v2;
                }
            }

            model.setValue(value);
        }
        else {
            for (int i = 0; i < count; i++) {
                Object val = model.getNextValue();

                if (val != null) {
                    model.setValue(val);
                }
            }
        }
    }

    private void previousValue(int count) {
        SpinnerModel model = spinner.getModel();

        if (model instanceof SpinnerNumberModel) {
            SpinnerNumberModel m = (SpinnerNumberModel) model;

            Comparable c = m.getMinimum();
            Number value = m.getNumber(), decrement = m.getStepSize();

            if ((decrement instanceof Integer ||
                 decrement instanceof Byte    ||
                 decrement instanceof Short))
            {
                // For this model type the lower bound is taken from the current value of its
                // minimumModel, so it follows that other model rather than the spinner's own
                // minimum; this applies only to integral step sizes.
                if (model instanceof SpinnerModels.LaterNumbers) {
                    c = (Comparable)((SpinnerModels.LaterNumbers)model).minimumModel.getValue();
                }

                int dec = decrement.intValue();

                for (int i = 0; i < count; i++) {
                    Number v2 = new Integer(value.intValue() - dec);

                    // Stops at the first value below the bound, so the value stays at the last one
                    // still in range.
                    if (c != null && c.compareTo(v2) > 0) {
                        break;
                    }

                    value = v2;
                }
            } else {
                double dec = decrement.doubleValue();

                for (int i = 0; i < count; i++) {
                    Number v2 = new Double(value.doubleValue() - dec);

                    if (c != null && c.compareTo(v2) > 0) {
                        break;
                    }

                    value = v2;
                }
            }


            model.setValue(value);
        } else {
            for (int i = 0; i < count; i++) {
                Object val = spinner.getPreviousValue();
    
                if (val != null) {
                    model.setValue(val);
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        if (!spinner.isEnabled())
            return;

        current = (JButton) ev.getSource();

        // Repeating begins one second after the press; a quick click gets only the single step
        // from the button's own action event.
        timer.setInitialDelay(1000);
        timer.start();

        repeatStart = System.currentTimeMillis();
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        timer.stop();

        current = null;
    }

    @Override
    public void mouseClicked(MouseEvent ev) {}

    @Override
    public void mouseEntered(MouseEvent ev) {}

    @Override
    public void mouseExited(MouseEvent ev) {}

    @Override
    public void addLayoutComponent(String name, Component comp) {}

    /**
     * Places previous at the left inset, the editor in the width left over after both buttons and
     * the insets (never below 0), and next after the editor. All three share one height: the
     * taller button's preferred height, capped at the spinner's inner height.
     */
    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets i = parent.getInsets();

            Dimension total = parent.getSize();

            Dimension ep = editor != null ? editor.getPreferredSize() : null, pp =
                            previous.getPreferredSize(), np = next.getPreferredSize();

            int x = i.left, y = i.top;

            int h = Math.min(Math.max(Math.max(pp.height, np.height), ep != null ? np.height : 0), total.height - (i.top +
                            i.bottom));

            previous.setBounds(x, y, pp.width, h);

            x += pp.width + 1;

            int w = Math.max(total.width - (i.left + pp.width + np.width + i.right), 0);

            if (editor != null) {
                editor.setBounds(x, y, w, h);
            }

            x += w;

            next.setBounds(x, y, np.width, h);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Widths of the editor and both buttons are summed and the tallest height is taken, with
        // the insets added around both.
        Dimension min = new Dimension();

        if (editor != null) {
            Dimension d = editor.getMinimumSize();

            min.width = d.width;
            min.height = d.height;
        }

        Dimension d = next.getMinimumSize();

        min.width += d.width;

        min.height = Math.max(min.height, d.height);

        d = previous.getMinimumSize();

        min.width += d.width;

        min.height = Math.max(min.height, d.height);

        Insets i = parent.getInsets();

        min.width = i.left + min.width + i.right;

        min.height = i.top + min.height + i.bottom;

        return min;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Uses the same computation as the layout manager, so the UI and the layout report one
        // preferred size.
        return preferredLayoutSize(c);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension pref = new Dimension();

        if (editor != null) {
            Dimension d = editor.getPreferredSize();

            // The editor gets 8 extra pixels here and the whole row another 8 below. Example:
            // editor 60x20, buttons 30x28, insets 2 gives 2+68+30+30+2+8 = 140 wide and 2+28+2 =
            // 32 high.
            pref.width = d.width + 8; // Extra room beside the editor.

            pref.height = d.height;
        }

        Dimension d = next.getPreferredSize();

        pref.width += d.width;

        pref.height = Math.max(pref.height, d.height);

        d = previous.getPreferredSize();

        pref.width += d.width;

        pref.height = Math.max(pref.height, d.height);

        Insets i = parent.getInsets();

        pref.width = i.left + pref.width + i.right + 8;

        pref.height = i.top + pref.height + i.bottom;

        return pref;
    }

    @Override
    public void removeLayoutComponent(Component comp) {}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();

        // Copies the spinner's enabled state onto both buttons and the editor so they never look
        // usable while the spinner is disabled.
        if ("enabled".equals(property)) {
            boolean enabled = (Boolean) evt.getNewValue();

            next.setEnabled(enabled);
            previous.setEnabled(enabled);
            editor.setEnabled(enabled);
        }
    }
}
