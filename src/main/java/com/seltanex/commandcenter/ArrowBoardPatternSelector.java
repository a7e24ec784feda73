package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.EasyIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Use this class to present a panel of arrow board pattern buttons.
 *  The constructor can effect a vertical box layout or a grid layout. The consumer
 *  or ui will be called upon to act accordingly.
 *
 * */
public class ArrowBoardPatternSelector
        extends JComponent
        implements ActionListener
{

    private static final long serialVersionUID = 1L;

    private JButton flashingRightArrow;
    private JButton flashingLeftArrow;
    private JButton sequentialRightArrow;
    private JButton sequentialLeftArrow;
    private JButton rightChevron;
    private JButton leftChevron;
    private JButton flashingDoubleArrow;
    private JButton sequentialDoubleArrow;
    private JButton fourCornerFlashing;
    private JButton bar;
    private JButton diamonds;
    private JButton off;

    private Consumer<Integer> consumer;
    private UnitManagerUI unitManagerUI;

    /** Default constructor. Constructs a panel using a vertical box layout.
     *
    */
    public ArrowBoardPatternSelector() {
        // Same as passing false: the buttons are stacked vertically with glue between them.
        createGUI(false);
    }

    /** Constructor. Constructs a panel using a grid layout or a vertical box layout.
     *
     * @param gridLayout true to place the buttons in a two-column grid
     */
    public ArrowBoardPatternSelector(boolean gridLayout) {
        createGUI(gridLayout);
    }

    /**
     * The unit manager gets each chosen pattern queued as a display action. Passing null stops
     * this.
     */
    public void setUnitManagerUI(UnitManagerUI unitManager) {
        unitManagerUI = unitManager;
    }

    /**
     * The consumer receives the pattern number of each clicked button. Passing null stops this.
     */
    public void setConsumer(Consumer<Integer> consumer) {
        this.consumer = consumer;
    }

    /**
     * Most patterns need at least one lamp selected. The chevrons and diamonds need more than 15,
     * so a selection of 10 lamps enables the arrows, bar and four-corner buttons but leaves those
     * three disabled. Zero or a negative count disables everything.
     */
    public void enableButtonsWhichDependUponSelection(int numberOfLampsInSelection) {
        boolean enable = (numberOfLampsInSelection > 0);
        flashingRightArrow.setEnabled(enable);
        flashingLeftArrow.setEnabled(enable);
        sequentialRightArrow.setEnabled(enable);
        sequentialLeftArrow.setEnabled(enable);
        rightChevron.setEnabled(numberOfLampsInSelection > 15);
        leftChevron.setEnabled(numberOfLampsInSelection > 15);
        flashingDoubleArrow.setEnabled(enable);
        sequentialDoubleArrow.setEnabled(enable);
        fourCornerFlashing.setEnabled(enable);
        bar.setEnabled(enable);
        diamonds.setEnabled(numberOfLampsInSelection > 15);

        // 'Off' button may not exist when not using grid layout on a
        // short screen, so we check first.
        if(off != null) {
            off.setEnabled(enable);
        }
    }

    private void createGUI(boolean useGridLayout) {

        // This component always stacks vertically. In grid mode it holds just the button panel and
        // glue; otherwise the buttons and glue are added to it directly.
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        // Variable to track which panel we should be adding our
        // controls into.
        Container layoutPanel = this;

        // If we are using grid layout, we want our buttons to be
        // inside of a JPanel with a grid layout, then add just that.
        if(useGridLayout) {
            // Store both the button panel and a reference to it
            // in two separate variables for clarity.
            JPanel buttonPanel = new JPanel();
            layoutPanel = buttonPanel;

            // Set the panel we use to add buttons into to use grid
            // layout and shove it into our container.
            layoutPanel.setLayout(new GridLayout(0, 2));
            add(layoutPanel);

            // In grid mode this glue follows the button panel and takes up the spare height, so
            // the grid stays at the top.
            add(Box.createVerticalGlue());
        }

        JButton button;

        // Flashing Right Arrow
        button = flashingRightArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_flashing_right_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Flashing Right Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        // A box layout stretches a button up to its maximum size, so this cap lets the buttons
        // widen to fill the column while limiting their height to 100.
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        // Glue between buttons spreads the spare vertical space evenly in box mode. A grid sizes
        // its cells itself, so glue there would take up cells of its own.
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Sequential Right Arrow
        button = sequentialRightArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_sequential_right_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Sequential Right Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Right Chevron
        button = rightChevron = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_sequential_right_chevron.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Sequential Right Chevron"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Flashing Left Arrow
        button = flashingLeftArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_flashing_left_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Flashing Left Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Sequential Left Arrow
        button = sequentialLeftArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_sequential_left_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Sequential Left Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Left Chevron
        button = leftChevron = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_sequential_left_chevron.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Sequential Left Chevron"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Flashing Double Arrow
        button = flashingDoubleArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_flashing_double_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Flashing Double Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Sequential Double Arrow
        button = sequentialDoubleArrow = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_sequential_double_arrow.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Sequential Double Arrow"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Four Corner Flashing
        button = fourCornerFlashing = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_four_corner_caution.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Four Corner Caution"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Bar
        button = bar         = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_bar.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Caution Bar"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);
        if(useGridLayout == false) {
            layoutPanel.add(Box.createVerticalGlue());
        }

        // Alternating Diamonds
        button = diamonds    = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_alternating_diamonds.png"));
        layoutPanel.add(button);
        button.setToolTipText(TR.get("Alternating Diamonds"));
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));
        button.addActionListener(this);

        // 'Off' button if we are using Grid Layout OR our screen
        // height is greater than 800px.
        if(useGridLayout ||
                CommandCenter.getMaximumWindowBounds().height > 800)
        {
            // Glue goes between buttons only, so it is added before off rather than after
            // diamonds. This leaves no trailing glue when off is omitted.
            if(useGridLayout == false) {
                layoutPanel.add(Box.createVerticalGlue());
            }
            button = off         = new JButton(EasyIcon.getIcon("images/button_arrow_pattern_off.png"));
            layoutPanel.add(button);
            button.setToolTipText(TR.get("Off"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.setMaximumSize(new Dimension(1000,100));
            button.addActionListener(this);
        }
    }

    /** Passes the pattern to the consumer and the unit manager ui, when set.
     * @param pattern The pattern value.
     */
    private void setPattern(int pattern) {
        // Either receiver, both or neither may be set. With neither set, a click does nothing, and
        // with both set, each gets the same pattern number.
        if(consumer != null) consumer.accept(pattern);
        if(unitManagerUI != null) unitManagerUI.queueDisplayAction(pattern);
    }

    /** Implementation for ActionListener.actionPerformed(ActionEvent e)
     * @param e the button event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each button maps to a fixed pattern number passed to setPattern, for example the
        // flashing right arrow sends 1, the flashing left arrow 11 and off 12. Only one branch can
        // match, since each source is a distinct button.
        Object source = e.getSource();
        if( source == flashingLeftArrow) {
            setPattern(11);
        }
        if( source == flashingRightArrow) {
            setPattern(1);
        }
        if( source == sequentialLeftArrow) {
            setPattern(10);
        }
        if( source == sequentialRightArrow) {
            setPattern(2);
        }
        if( source == leftChevron) {
            setPattern(9);
        }
        if( source == rightChevron) {
            setPattern(3);
        }
        if( source == flashingDoubleArrow) {
            setPattern(4);
        }
        if( source == sequentialDoubleArrow) {
            setPattern(8);
        }
        if( source == fourCornerFlashing) {
            setPattern(5);
        }
        if( source == bar) {
            setPattern(7);
        }
        if( source == diamonds) {
            setPattern(6);
        }
        // The off button exists only when createGUI built it, so a null check keeps this branch
        // tied to that case; every other source is always built.
        if((source == off) && (off != null)) {
            setPattern(12);
        }
    }

}
