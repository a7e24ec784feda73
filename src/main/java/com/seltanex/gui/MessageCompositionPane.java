/*
 * Lets a user build a multi-page message as a horizontal strip of page previews, with inputs for
 * the active page's font, display time and transition, and a grid of buttons that insert, copy,
 * move, delete and finish pages. Page state lives in two parallel lists, messageItems and
 * messagePanelButtons, kept in the same order as the preview components inside sequencePane, and
 * activeSequence indexes all three at once. Pages enter through insertPage, which picks an item
 * and panel type from the Sequence and its MessageData, and selectPage loads the chosen page's
 * settings into the inputs. Finishing asks mediaFetcher for a title with this object as the
 * TextRequester, and handleText builds a SequenceBuffer for the SequenceRequester; cancelling
 * hands it null instead.
 */
package com.seltanex.gui;

import com.seltanex.commandcenter.SequenceItem;
import com.seltanex.commandcenter.SequenceItemDynamicText;
import com.seltanex.commandcenter.SequenceItemImage;
import com.seltanex.commandcenter.SequenceItemScrollingText;
import com.seltanex.commandcenter.SequenceItemSequence;
import com.seltanex.commandcenter.SequenceItemText;
import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.ScrollingText;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ComboBoxNamedStringModel;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Besides owning the widgets, the pane is its own callback target: mediaFetcher dialogs report
 * back through the TextRequester, ScrollingTextRequester, AnnotationRequester and
 * LineEffectsRequester methods, and the sequence strip and the time field report resize and focus
 * events here.
 */
public class MessageCompositionPane
    implements ActionListener,
               FocusListener,
               TextRequester,
               ScrollingTextRequester,
               ComponentListener,
               PropertyChangeListener,
               AnnotationRequester,
               LineEffectsRequester
{
    /**
     * Tag passed to Log.warn and Log.error so this pane's log entries can be told apart.
     */
    private static final String LOG_ID = "COMPOSITION";

    /*
     *  GUI input options
     */

    JPanel mainPanel;
    /**
     * Receives the finished SequenceBuffer from handleText, or null when the red cancel button is
     * pressed.
     */
    SequenceRequester requester;
    /**
     * Scrolls horizontally only; centerComponent moves its viewport so the active page stays in
     * view.
     */
    JScrollPane sequenceScrollPane;
    /**
     * Holds one SelectableJContainer per page; its child order must match messagePanelButtons,
     * because removals and inserts use the same index for both.
     */
    public JPanel sequencePane;

    /**
     * Shows the active page's display time in seconds; setTimeFromInput turns it into milliseconds
     * on the active SequenceItem.
     */
    JTextField timeInput;
    private JButton insertScrollingPageButton;
    /**
     * Its model is fontModel, built in createFontComboBox, which maps each label to a font name.
     */
    public JComboBox fontInput;
    private ComboBoxNamedStringModel fontModel;

    // The dimensions of the board, for auto-sizing purposes.
    int boardWidth;
    /**
     * Used to pick displayable fonts, size every preview panel and work out how many SfmString
     * lines fit.
     */
    int boardHeight;

    // Index of teh active sequence.
    int activeSequence = -1;

    // Font manager to determine how many lines in an SfmString sequence.
    DisplayFontManager fontManager;

    // Number formatter for the time input.
    NumberFormat timeFormat;

    /**
     * Null until a title is known; finishSequence uses it to skip building a suggestion and
     * handleText stores the accepted title here.
     */
    String sequenceTitle = null;

    /**
     * When null, the dynamic text button is replaced by an empty label.
     */
    DataSourcesListModel dataSourcesListModel;
    
    /**
     * Optional listener told about focused components, selected items and clicked previews; every
     * use is guarded by a null check.
     */
    ObjectNotifiable selectionNotifiable;

    /**
     * Supplies the dialogs and pixel sizes this pane relies on; only the tooltip lookup is guarded
     * against a null fetcher.
     */
    MediaFetcher mediaFetcher;

    /**
     * When false, buttons get ControlConsole.buttonMargins and the seconds label is forced to 38
     * pixels high instead of showing tooltips.
     */
    boolean useTooltips = true;

    /**
     * Zero or a negative value means unlimited, because insertPage checks the limit only when it
     * is above zero.
     */
    int maximumPageCount = 0;

    private final OperatingEnvironment environment;

    /**
     * Static, so a single Point is reused for viewport moves by every instance of this pane.
     */
    private static Point scrollPoint = new Point () ;

    /**
     * Read once from SolartechVsAgile.agility; decides whether the transition combo box exists and
     * whether stages keep their transition choice.
     */
    private final boolean useTransitions;

    private JComboBox transitionInput;

    /**
     * Parallel to messagePanelButtons: entry i is the data behind preview i, and both lists are
     * always changed together at the same index.
     */
    List<SequenceItem>       messageItems;
    List<SelectableJContainer> messagePanelButtons;
    /**
     * Message-level annotations, separate from each page's own; handleText attaches them to the
     * finished SequenceBuffer.
     */
    Annotation[]               messageAnnotations = Annotation.NULL_ARRAY;

    /**
     * Owner passed to mediaFetcher.getString when the title prompt is shown; set through
     * setParent.
     */
    JComponent parent;
    
    /**
     * Convenience form with no data source model and no selection listener, so the dynamic text
     * button is not offered.
     */
    public MessageCompositionPane(int boardWidth, int boardHeight,
                                  DisplayFontManager fontManager,
                                  SequenceRequester requester,
                                  MediaFetcher fetcher,
                                  OperatingEnvironment env)
    {
        this(boardWidth, boardHeight, null, fontManager, requester, fetcher,env);
    }

    /**
     * Convenience form without a selection listener.
     */
    public MessageCompositionPane(int boardWidth, int boardHeight,
                                  DataSourcesListModel model,
                                  DisplayFontManager fontManager,
                                  SequenceRequester requester,
                                  MediaFetcher fetcher,
                                  OperatingEnvironment env)
    {
        this(boardWidth, boardHeight, model, fontManager, requester, null, fetcher, env);
    }


    /**
     * Convenience form without a data source model.
     */
    public MessageCompositionPane(int boardWidth, int boardHeight,
                                  DisplayFontManager fontManager,
                                  SequenceRequester requester,
                                  ObjectNotifiable selectionNotifiable,
                                  MediaFetcher fetcher,
                                  OperatingEnvironment env)
    {
        this(boardWidth, boardHeight, null, fontManager, requester, selectionNotifiable, fetcher, env);
    }
    
    /**
     * Starts an empty composition: the inputs are built and one blank page is inserted at index 0,
     * so the message never starts with zero pages.
     */
    public MessageCompositionPane(int boardWidth, int boardHeight,
                                  DataSourcesListModel model,
                                  DisplayFontManager fontManager,
                                  SequenceRequester requester,
                                  ObjectNotifiable selectionNotifiable,
                                  MediaFetcher fetcher,
                                  OperatingEnvironment env)
    {
        this.fontManager = fontManager;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.dataSourcesListModel = model;
        this.requester = requester;
        this.selectionNotifiable = selectionNotifiable;
        this.mediaFetcher = fetcher;
        this.environment = env;
        // The tooltip setting comes from the fetcher only when one is given; otherwise the default
        // of true stands.
        if (mediaFetcher != null) {
            useTooltips = mediaFetcher.useTooltips();
        }
        useTransitions = SolartechVsAgile.agility;
        // Must run before createGuiComponents, because setSequence and selectPage format times
        // through timeFormat and use the lists.
        initializeDataStructures();
        mainPanel = new JPanel();
        createGuiComponents(mainPanel, null);
        // Relies on fontModel, which createGuiComponents built through createFontComboBox just
        // before.
        insertPage(0);
        System.out.println("Just inserted a page!");

        return;
    }

    /**
     * Opens an existing Sequence for editing; its stages become pages through setSequence, and a
     * blank page is added only when no sequence is given.
     */
    public MessageCompositionPane(int boardWidth, int boardHeight,
                                  DataSourcesListModel model,
                                  DisplayFontManager fontManager,
                                  SequenceRequester requester,
                                  ObjectNotifiable selectionNotifiable,
                                  Sequence initialSequence,
                                  MediaFetcher fetcher,
                                  OperatingEnvironment env)
    {
        this.fontManager = fontManager;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.requester = requester;
        this.dataSourcesListModel = model;
        this.selectionNotifiable = selectionNotifiable;
        this.mediaFetcher = fetcher;
        this.environment = env;
        useTransitions = SolartechVsAgile.agility;
        initializeDataStructures();
        mainPanel = new JPanel();
        createGuiComponents(mainPanel, initialSequence);
        if (initialSequence == null) {
            insertPage(0);
        }

        return;
    }
    
    /**
     * Sets up the page lists and the time formatter; a time of 2 seconds formats as "2.0" and
     * 1.234 seconds as "1.23", because of one to two fraction digits.
     */
    private final void initializeDataStructures()
    {
        messageItems    = new ArrayList<SequenceItem> ();
        messagePanelButtons = new ArrayList<SelectableJContainer> ();
        timeFormat      = NumberFormat.getInstance();
        timeFormat.setMinimumFractionDigits(1);
        timeFormat.setMaximumFractionDigits(2);
        
        return;
    }

    /**
     * Caps how many pages insertPage will add; see maximumPageCount for the meaning of zero.
     */
    public void setMaximumPages (int mpc)
    {
        maximumPageCount = mpc;
        return;
    }

    public JComponent getGuiComponent()
    {
        return mainPanel;
    }

    /**
     * Shows the text later on the Swing event thread through mediaFetcher.showText, so it can be
     * called from inside an action handler.
     */
    void alert(String text)
    {
        SwingUtilities.invokeLater(new AlertPopup(text));
        return;
    }

    /**
     * Runnable wrapper that carries the text to mediaFetcher.showText when the event thread runs
     * it.
     */
    final class AlertPopup implements Runnable
    {
        String text;
        
        public AlertPopup (String text)
        {
            this.text = text;
            return;
        }

        public void run ()
        {
            MessageCompositionPane.this.mediaFetcher.showText(text);
            return;
        }
    }
    
    /**
     * Builds a GridBagLayout with the page strip at (0,0), the font and time row at (0,1), the
     * optional transition box at (0,2), and a three-column button grid spanning those three rows
     * at column 1.
     */
    private void createGuiComponents(Container pane, Sequence sequence)
    {
        // A "charcell" board hides the image and library buttons and disables scrolling text,
        // since those rely on pixel content.
        boolean character_cell = "charcell".equals(environment.getMessageBoardType());
        GridBagConstraints c = new GridBagConstraints();

        pane.setLayout(new GridBagLayout());

// Make a panel to house all the sequence panels.

        sequencePane = new JPanel();
        // Components added here and the parallel lists share indexes, so pages must only be added
        // or removed at matching positions.
        sequencePane.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 0));
        // Registered so componentShown and componentResized can re-center the active page after
        // layout changes.
        sequencePane.addComponentListener(this);
        sequencePane.addPropertyChangeListener(this);
        sequenceScrollPane = new JScrollPane(sequencePane);
        // Pages run left to right, so only a horizontal scroll bar is needed; the huge sizes let
        // the strip take all free space in the grid cell.
        sequenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        sequenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        sequenceScrollPane.setMaximumSize(new Dimension(100000, 100000));
        sequenceScrollPane.setPreferredSize(new Dimension(100000, 100000));

        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.PAGE_START;
        c.weighty = 1;
        c.weightx = 1;
        pane.add(sequenceScrollPane, c);
        // Weights are reset so the rows below keep their natural height and the strip alone
        // absorbs extra space.
        c.weighty = 0;
        c.weightx = 0;


// Put the font and time inputs side by side.

        JPanel miscPane = new JPanel();
        // A line-axis BoxLayout keeps the font box, a spacer, the time field and its seconds label
        // on one row.
        miscPane.setLayout(new BoxLayout(miscPane, BoxLayout.LINE_AXIS));

        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        pane.add(miscPane, c);

        // The transition box starts on entry 0 and writes into the active item through
        // TransitionComboBoxHandler.
        if (useTransitions) {
                transitionInput = createSpecialEffectsComboBox(0);
                c.gridx = 0;
                c.gridy = 2;
                c.gridheight = 1;
                c.gridwidth = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.FIRST_LINE_START;
                pane.add(transitionInput, c);
                transitionInput.addActionListener(new TransitionComboBoxHandler());
            }
        
        // createFontComboBox also builds fontModel, which insertPage and setSequence read, so this
        // must happen before setSequence below.
        fontInput = createFontComboBox();
        miscPane.add(fontInput);
        fontInput.addActionListener(new FontComboBoxHandler());


        // A 48-pixel vertical strut gives the row a minimum height.
        miscPane.add(Box.createVerticalStrut(48));
        
        // Starts at "2.0" to match the 2000 ms used for new pages.
        timeInput = new JTextField("2.0");
        timeInput.setHorizontalAlignment(JTextField.LEFT);
        // Focus events on this field clear it on entry and store its value on exit, see
        // focusGained and focusLost.
        timeInput.addFocusListener(this);
        timeInput.addActionListener(new TimeComboBoxHandler());
        // After a click the field explicitly asks for focus, first within its window and then in
        // general, so focusGained runs and clears the field for typing.
        timeInput.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent e)
                {
                    System.out.println("mouse down!");
                    if(!timeInput.requestFocusInWindow()) {
                        System.out.println("we didn't get focus in window");
                    }
                    timeInput.requestFocus();
                    return;
                }
            });
        miscPane.add(timeInput);

        JLabel l;
        // The label is kept in l only so its height can be forced when tooltips are off.
        miscPane.add(l = new JLabel(TR.get("sec.")));
        if (!useTooltips) {
            l.setPreferredSize(new Dimension(l.getPreferredSize().width, 38));
        }
        // Runs before insertScrollingPageButton is created, which is why setSequence checks that
        // button for null.
        setSequence(sequence);
        
// Okay, now the button panel.

        // Make buttons and a little panel for them.
        JPanel buttonPanel = new JPanel();
        // Grid with three columns and as many rows as needed; buttons fill it in the order they
        // are added, and empty labels stand in for buttons that are left out so the positions stay
        // the same.
        buttonPanel.setAlignmentY(0.0f);
        buttonPanel.setLayout(new GridLayout(0, 3));

// Gotta have a panel that the buttons fill.
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 3;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.FIRST_LINE_END;
        c.weighty = 1;
        pane.add(buttonPanel, c);

// Now for all the button actions
        JButton button;

        // Zero margins let the icons fill the buttons; when tooltips are off, the margins are
        // replaced by ControlConsole.buttonMargins.
        Insets buttonInsets = new Insets(0, 0, 0, 0);

// Copy current page.
        button = new JButton(EasyIcon.getIcon("images/button_copy.png"));
        // Copies the active page and puts the copy right after it, see copyPage.
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    copyPage();
                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Copies the current page."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Insert new text page
        button = new JButton(EasyIcon.getIcon("images/button_text.png"));
        // Inserts a default page right after the active one; with no active page, activeSequence +
        // 1 is 0, so it goes first.
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                    // insertTextPageAtCurrentLocation performs this same insertion.
                    insertPage(activeSequence + 1);
                }
            });

        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Insert a static text page at the end of the message. (shortcut: <ctrl>-<enter>)"));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Insert Image.
        if (character_cell) {
            // The empty label keeps the grid slot taken so the later buttons keep their places.
            buttonPanel.add (new JLabel());
        } else {
            button = new JButton(EasyIcon.getIcon("images/button_insert_image.png"));
            button.setMargin(buttonInsets);
            button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The image dialog is asynchronous; the chosen image arrives in this
                        // callback and becomes a 2000 ms page after the active one, while a null
                        // image means the user cancelled.
                        ImageRequester r = new ImageRequester() {
                                                                public void handleImage (Image image)
                                                                {
                            if(null!=image) {
                                insertPage(activeSequence + 1,
                                                                                                        new Message(image),
                                                                                                        2000,
                                                                                                        0,
                                                                                                        Annotation.NULL_ARRAY,
                                                                                                        true);
                            }
                            return;
                        }
                    };
                        
                        // Opens the image chooser with an empty starting value.
                        MessageCompositionPane.this.mediaFetcher.getImage("", r,null);
                    }
                });
            buttonPanel.add(button);
            if (useTooltips) { 
                button.setToolTipText(TR.get("Insert Image at the end of the message."));
            } else {
                button.setMargin(ControlConsole.buttonMargins);
            }
        }


// Move page left
        button = new JButton(EasyIcon.getIcon("images/button_move_left.png"));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {

                    movePageLeft();

                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Moves the current page left."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Insert dynamic text.
        if(dataSourcesListModel != null) {
            // Offered only when a data source model was given to the constructor.
            button = new JButton(EasyIcon.getIcon("images/button_dynamic_message.png"));
            button.setMargin(buttonInsets);
            button.addActionListener(new ActionListener()
            {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Null text means the dialog was cancelled; otherwise the text becomes a
                        // DynamicString page shown for 2000 ms after the active page.
                        TextRequester r = new TextRequester() {
                                public void handleText (String text)
                                {
                                    if(null!=text)
                                        insertPage(activeSequence + 1,
                                               new Message(new DynamicString(text)),
                                               2000,
                                               0,
                                               Annotation.NULL_ARRAY,
                                               true);
                                }
                            };

                        MessageCompositionPane.this.mediaFetcher.getDynamicString("", r,null);
                    }
                });
                buttonPanel.add(button);
                if (useTooltips) { 
                    button.setToolTipText(TR.get("Append a Dynamic page."));
                } else {
                    button.setMargin(ControlConsole.buttonMargins);
                }
        } else {
            // Placeholder so the grid layout is unchanged when dynamic text is not offered.
            buttonPanel.add(new JLabel(""));
        }

// Get Message From Library

        if (character_cell) {
            buttonPanel.add(new JLabel());
        } else {
            button = new JButton(EasyIcon.getIcon("images/button_manage_libraries.png"));
            button.setMargin(buttonInsets);
            button.addActionListener(new ActionListener()
                {
		    // A single handler instance is created per button and reused for each library request.
		    final SequenceHandler handler = new SequenceHandler();

                    public void actionPerformed(ActionEvent e)
                    {
                        mediaFetcher.getLibrarySequence("", handler);

                        return;
                    }

                    // Receives a sequence from the library chooser; a sequence with exactly one
                    // stage is unwrapped to that stage's target, so a one-page message is inserted
                    // as a plain page rather than a nested sequence.
                    class SequenceHandler implements SequenceRequester
                    {
                        public boolean handleRequestedSequence(Sequence sequence) {
                            if (sequence != null) {
                                SequenceStage[] stages = sequence.getStages();
                                if (stages.length == 1) {
                                    sequence = stages[0].getTarget();
                                }
                                // The library sequence's own display time is kept for the new
                                // page, which is selected after insertion.
                                insertPage(activeSequence + 1,
                                           sequence,
                                           sequence.getDisplayTime(),
                                           0,
                                           Annotation.NULL_ARRAY,
                                           true);
                            }
                            // Returns true even when the request was cancelled with null.
                            return true;
                        }
                    }
                });
            buttonPanel.add(button);
            if (useTooltips) {
                button.setToolTipText(TR.get("Append Message From Library"));
            } else {
                button.setMargin(ControlConsole.buttonMargins);
            }
        }

// Move page right
        button = new JButton(EasyIcon.getIcon("images/button_move_right.png"));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    movePageRight();

                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Moves the current page right."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Remove the current page.
        button = new JButton(EasyIcon.getIcon("images/button_trash.png"));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // At least one page must remain, so deleting is refused while fewer than two
                    // exist.
                    if(messagePanelButtons.size() < 2)
                    {
                        alert("Cannot delete the last page in a message; add another page first.");
                        return;
                    }
                    // The component and both list entries at activeSequence are removed together
                    // so the indexes stay aligned.
                    sequencePane.remove(activeSequence);
                    sequencePane.revalidate();
                    messageItems.remove(activeSequence);
                    messagePanelButtons.remove(activeSequence);
                    // The time field is loaded from the page that now occupies the index before
                    // selectPage runs, because selectPage first writes the field back into the
                    // item at activeSequence; without this, the deleted page's time would
                    // overwrite its neighbour's.
                    if(activeSequence < messagePanelButtons.size()) {
                        timeInput.setText(timeFormat.format((double)messageItems.get(activeSequence).displayTime / 1000.0));
                        selectPage(activeSequence, true);
                    } else {
                        // Deleting the last page moves the selection to the new last page; for
                        // example removing index 3 of 4 pages selects index 2.
                        activeSequence = messagePanelButtons.size() - 1;
                        timeInput.setText(timeFormat.format((double)messageItems.get(activeSequence).displayTime / 1000.0));
                        selectPage(activeSequence, true);
                    }
                    sequencePane.repaint();
                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Remove page"));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Reverse current page with preceding.
        button = new JButton(EasyIcon.getIcon("images/button_exchange.png"));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Swaps the active page with the one before it in the strip and in both lists,
                    // then keeps the moved page active at its new index; index 0 has no earlier
                    // neighbour and is left alone.
                    if (messagePanelButtons.size() >= 2 && activeSequence != 0)
                    {
                        int left = activeSequence - 1;
                        int right = activeSequence;
                        SequenceItem leftItem = messageItems.get(left);
                        SequenceItem rightItem = messageItems.get(right);
                        SelectableJContainer leftButton = messagePanelButtons.get(left);
                        SelectableJContainer rightButton = messagePanelButtons.get(right);

                        sequencePane.remove(activeSequence);
                        sequencePane.add(rightButton, left);
                        sequencePane.revalidate();

                        messageItems.set(left, rightItem);
                        messageItems.set(right, leftItem);
                        messagePanelButtons.set(left, rightButton);
                        messagePanelButtons.set(right, leftButton);
                        activeSequence = left;
                    }

                    return;
                }
            });

        if (useTooltips) { 
            button.setToolTipText(TR.get("Swap the current page with the one before it."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Handle flashing
        button = new JButton("Fx");
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // With no pages there is no page-level data, so only message annotations are
                    // edited, with null page annotations and NO_LINE_EFFECTS; the results come
                    // back through handleRequestedAnnotations and handleLineEffects.
                    if (messageItems.size() == 0) {
                        mediaFetcher.getSpecialEffects(messageAnnotations, null, LineEffects.NO_LINE_EFFECTS, MessageCompositionPane.this, MessageCompositionPane.this);
                    } else {
                        // Line effects are offered only when the environment reports support;
                        // otherwise null is passed in their place.
                        mediaFetcher.getSpecialEffects(messageAnnotations,
                                                       messageItems.get(activeSequence).annotations,
                                                       environment.canDoLineEffects()
                                                       ? messageItems.get(activeSequence).lineEffects
                                                       : null,
                                                       MessageCompositionPane.this,
                                                       MessageCompositionPane.this);
                    }
                    return;
                }
            });

        buttonPanel.add(button);
        if (useTooltips) {
            button.setToolTipText(TR.get("Control flashing for the page/message."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

// Insert new scrolling text page
        button = insertScrollingPageButton = new JButton(TR.get("Scr"));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Blank texts and a rate of -1 open an empty scrolling-text dialog; the answer
                    // arrives in handleScrollingText.
                    MessageCompositionPane.this.mediaFetcher.getScrollingText(MessageCompositionPane.this,"","","",-1);
                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Scrolling Text"));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }
        // Disabled on character-cell boards, and elsewhere enabled only when the configuration
        // value "Scrolling Enabled" is exactly "true".
        button.setEnabled(!character_cell && "true".equals(environment.getConfiguration("Scrolling Enabled")));

      
        button = new JButton(EasyIcon.getIcon("images/button_delete.png"));
        button.setBackground(Color.red);
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // dispose runs before the requester hears of the cancel.
                    dispose();
                    requester.handleRequestedSequence(null); // Cancel.
                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) {
            button.setToolTipText(TR.get("Cancel message."));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

        // The green button finishes the message, see finishSequence.
        button = new JButton(EasyIcon.getIcon("images/button_finished.png"));
        button.setBackground(new Color(0x00BB00));
        button.setMargin(buttonInsets);
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    finishSequence();
                    return;
                }
            });
        buttonPanel.add(button);
        if (useTooltips) { 
            button.setToolTipText(TR.get("Finished"));
        } else {
            button.setMargin(ControlConsole.buttonMargins);
        }

        return;
    }

    /**
     * Replacing the requester also re-reads the "Scrolling Enabled" configuration for the
     * scrolling button.
     */
    public void setRequester (SequenceRequester r)
    {
        requester = r;
        insertScrollingPageButton.setEnabled("true".equals(environment.getConfiguration("Scrolling Enabled")));
        return;
    }
    
    /**
     * Turns the time field into milliseconds on the active page; an empty field gives the 2000 ms
     * default.
     */
    protected void setTimeFromInput()
    {
        String text = timeInput.getText();
        // Stays at 2000 when the text cannot be parsed, so bad input still stores the two-second
        // default.
        double displayTime = 2000;
        if (text != null && ! text.equals("")) {
            // Double.parseDouble handles "2.5", giving 2500; text it rejects, such as a locale
            // form with a comma, falls back to timeFormat.
            try {

                displayTime = 1000.0 * Double.parseDouble(text);
            } catch (NumberFormatException ex) {
                ParsePosition pos = new ParsePosition(0);
                Number n = timeFormat.parse(text, pos);
                // The locale parse is accepted only when it used the whole text, so "2,5x" is
                // refused rather than read as 2.5.
                if (n != null && pos.getIndex() == text.length()) {
                    displayTime = 1000.0 * n.doubleValue();
                } else {
                    System.out.println("Unable to parse time: " + ex);
                }
            }
        }

        // The value is truncated to int, so "1.0005" seconds becomes 1000 ms.
        if (activeSequence != -1) {
            messageItems.get(activeSequence).displayTime = (int)displayTime;
        }

        return;
    }

    /**
     * Enter in the time field stores the value at once instead of waiting for focus to leave.
     */
    class TimeComboBoxHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            setTimeFromInput();
            return;
        }
    }

    /**
     * Stores the chosen font on the active page and, for editable text pages, redraws the preview
     * in that font.
     */
    class FontComboBoxHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // With no active page the change is ignored; setSequence(null) relies on this when it
            // resets the selection.
            if (activeSequence == -1) {
                return;
            }
            SequenceItem item = messageItems.get(activeSequence);
            // The font key comes from fontModel by name, and fontManager turns it into the
            // DisplayFont used for drawing.
            item.fontName = fontInput.getSelectedItem().toString();
            item.font = fontModel.getValue(item.fontName);
            // Only BoardEditJPanel pages render their own text; image, dynamic, scrolling and
            // nested pages just record the font.
            if(item.panel instanceof BoardEditJPanel) {
                BoardEditJPanel b = (BoardEditJPanel)item.panel;
                b.setDisplayFont(fontManager.get(item.font));
                item.changedFont();
                if (selectionNotifiable != null) {
                    selectionNotifiable.notify(b);
                }
                // Focus returns to the edited page so typing continues there after a font change.
                b.requestFocusInWindow();
            }
            return;
        }
    }

    /**
     * Stores the chosen entry on the active page; its choice value is what handleText writes into
     * the stage.
     */
    class TransitionComboBoxHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            if (activeSequence == -1) {
                return;
            }
            SequenceItem item = messageItems.get(activeSequence);
            // The stored ComboBoxDataString is later handed back to setSelectedItem in selectPage.
            item.transition = (ComboBoxDataString)transitionInput.getSelectedItem();
            return;
        }
    }

    /**
     * Repaints only the active page's preview; does nothing while no page is active.
     */
    private void renderText()
    {
        if (activeSequence < 0) {
            return;
        }
        messagePanelButtons.get(activeSequence).repaint();
        return;
    }

    /**
     * Redraws the active page in response to actions from sources that register this pane as
     * listener.
     */
    public void actionPerformed(ActionEvent event)
    {
        renderText();
        return;
    }

    /**
     * Repaints the active preview on inserts and removals in a watched document; attribute changes
     * are ignored.
     */
    class TextInputDocumentListener implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            renderText();
            return;
        }

        public void removeUpdate(DocumentEvent e)
        {
            renderText();
            return;
        }

        public void changedUpdate(DocumentEvent e)
        {
            return;
        }
    }

    /**
     * Clearing the time field on entry lets the user type a new value at once; any focus gain is
     * reported to selectionNotifiable.
     */
    public void focusGained(FocusEvent ev)
    {
        if (ev.getSource() == timeInput) {
            timeInput.setText("");
        }
        if (selectionNotifiable != null) {
            selectionNotifiable.notify(ev.getComponent());
        }
        return;
    }

    /**
     * Leaving the time field stores its value, so the time is saved even without pressing Enter.
     */
    public void focusLost(FocusEvent ev)
    {
        if (ev.getComponent() == timeInput) {
            setTimeFromInput();
        }
        return;
    }

    // Replaces all pages with the stages of the given sequence, or clears them when it is null.
    public void setSequence(Sequence sequence)
    {
        // Everything is cleared first, so a null sequence leaves no pages at all; the constructors
        // add a page themselves when they need one.
        activeSequence = -1;
        messageItems.clear();
        messagePanelButtons.clear();
        sequencePane.removeAll();
        sequencePane.repaint();
        if (sequence != null) {
            sequenceTitle = sequence.getTitle();
            messageAnnotations = sequence.getAnnotations();
            SequenceStage[] stages = sequence.getStages();
            for (int i = 0; i < stages.length; i += 1) {
                // Stages are inserted unselected, keeping their own time, transition and
                // annotations, and selection happens once after the loop.
                insertPage(i, stages[i].getTarget(), stages[i].getDisplayTime(), stages[i].transitionEffect, stages[i].annotations, false);
            }
            // Each stage was inserted synchronously, so index 0 exists here if the sequence had
            // any stage.
            selectPage(0, true);
        } else {
            sequenceTitle = null;
            // Resets the font to the first entry, "Adaptive Text" on pixel boards; no page is
            // active, so FontComboBoxHandler changes nothing.
            fontInput.setSelectedIndex(0);
            fontModel.setSelectedIndex(0);
        }
        // The scrolling button does not yet exist during the first setSequence call from
        // createGuiComponents, and updating it later on the event thread keeps it in line with the
        // configuration.
        if (insertScrollingPageButton != null) {
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        insertScrollingPageButton.setEnabled("true".equals(environment.getConfiguration("Scrolling Enabled")));
                    }
                });
        }
    }

     
    /**
     * Registered on sequencePane but takes no action.
     */
    public void propertyChange(PropertyChangeEvent ev)
    {
        return;
    }

    public void componentHidden (ComponentEvent ev)
    {
        return;
    }

    public void componentMoved (ComponentEvent ev)
    {
        return;
    }

    /**
     * Re-centers the active page when the strip becomes visible, since positions are only known
     * after layout.
     */
    public void componentShown (ComponentEvent ev)
    {
        if (activeSequence < 0) {
            return;
        }
        centerComponent(activeSequence);

        return;
    }
    
    /**
     * A resize changes how much of the strip fits, so the active page is re-centered.
     */
    public void componentResized(ComponentEvent ev)
    {
        if (activeSequence < 0) {
            return;
        }
        centerComponent(activeSequence);

        return;
    }

    /**
     * Scrolls the strip so the page at index sits in the middle of the visible area; nothing moves
     * until layout is valid or while all pages already fit.
     */
    public void centerComponent(int index)
    {
        JViewport port = sequenceScrollPane.getViewport();
        // Width of the full strip compared with the scroll pane's width; scrolling is only needed
        // when the strip is wider.
        int viewWidth = (int) port.getViewSize().getWidth();
        int widgetWidth = sequenceScrollPane.getWidth();
        JComponent button = messagePanelButtons.get(index);
        Point currentViewPoint = port.getViewPosition();
        // Only do anything if the entire sequence isn't visible
        if (sequencePane.isValid() && button.isValid() && viewWidth > widgetWidth) {
            int buttonWidth = button.getWidth();
            // Subtraction binds tighter than the shift, so this is (widgetWidth - buttonWidth) /
            // 2; with an 800 pixel pane and 200 pixel pages the offset is 300, and a page at x =
            // 1000 gives a view start of 700, leaving 300 pixels each side.
            int offset = widgetWidth - buttonWidth >> 1;

            int widgetX = messagePanelButtons.get(index).getX();

            int smartX = widgetX - offset;
            // The first page pins the view to the left edge, and the last page pins it so the
            // strip's right edge meets the pane's right edge.
            if (index == 0) {
                smartX = 0;
            } else if (index == messagePanelButtons.size() - 1) {
                smartX = (int) port.getViewSize().getWidth() - widgetWidth;
            }
            // A negative start falls back to an estimate from index times page width, clamped to
            // 0.
            if (smartX < 0) {
                smartX = Math.max(index * buttonWidth - offset, 0);
            }
            
            scrollPoint.setLocation(smartX, 0);
            // Moves of 4 pixels or less are skipped, so nearly centered pages are left where they
            // are.
            if (abs(currentViewPoint.x - smartX) > 4) {
                port.setViewPosition(scrollPoint);
            }
        }

        return;
    }

    /**
     * Makes index the active page and loads its time, font and transition into the inputs; -1
     * clears the selection and indexes past the end are ignored.
     */
    public void selectPage(final int index, final boolean center)
    {
        // Deselecting keeps the old page's time unsaved, unlike the normal path.
        if (index == -1) {
            if (activeSequence != -1) {
                messagePanelButtons.get(activeSequence).setSelected(false);
            }
            activeSequence = index;
        } else if (index >= messagePanelButtons.size()) {

        } else {
            // The outgoing page's time is stored from the field before the field is overwritten
            // with the new page's time.
            if (activeSequence != -1) {
                setTimeFromInput();
                SelectableJContainer sjc = messagePanelButtons.get(activeSequence);
                sjc.setSelected(false);
            }
            activeSequence = index;
            SequenceItem item = messageItems.get(index);
            // Milliseconds are shown as seconds: 2500 becomes "2.5" and 2000 becomes "2.0".
            timeInput.setText(timeFormat.format((double)item.displayTime / 1000.0));
            // Setting the item fires FontComboBoxHandler for the newly active page, so it is
            // skipped when the combo box already shows that font.
            if (item.fontName != null && ! fontInput.getSelectedItem().equals(item.fontName)) {
                fontInput.setSelectedItem(item.fontName);
            }

            // Also fires TransitionComboBoxHandler, which writes the same value back into the
            // item.
            if(useTransitions) {
                transitionInput.setSelectedItem(item.transition);
            }

            // Centering waits for the event queue so a freshly added page has a position; the pane
            // is validated first if needed.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run() {
                    if (center) {
                        if (!sequencePane.isValid()) {
                            sequencePane.validate();
                        }
                        centerComponent(index);
                    }
                }
            });
            // The page is marked selected, told through selectItem, and then announced to the
            // optional notifiable.
            messagePanelButtons.get(index).setSelected(true);
            item.selectItem();

            if (selectionNotifiable != null) {
                selectionNotifiable.notify(item);
            }
        }
        return;
    }

    /**
     * Adds an empty text page at where using the font now selected in the combo box.
     */
    public void insertPage(int where)
    {
        // When fontManager has no DisplayFont for the selected value, the page is a plain empty
        // StaticString; otherwise it is an SfmString sized to the font.
        DisplayFont f = fontManager.get(fontModel.getSelectedValue());
        Sequence item;
        if(f==null) {
            item = new Message(new StaticString(""));
        } else {
            // The line count is how many lines of the font fit in boardHeight, as computed by
            // SfmString.
            int lc = SfmString.calculateLineCount(boardHeight, f);
            item = new Message(new SfmString(lc, SfmString.calculateFontDesignator(f)));
        }
        insertPage(where, item, 2000, 0, Annotation.NULL_ARRAY, true);
    }

    /**
     * Wraps seq in a SequenceItem and a preview panel, adds both at where, and selects the page
     * later when select is true.
     */
    void insertPage(int where, Sequence seq, int displayTime, int transition, Annotation[] annotations, final boolean select)
    {
        // Once the limit is reached the request is dropped without notice.
        if (maximumPageCount > 0 && messageItems.size() >= maximumPageCount) {

        } else {
            // Filled by mediaFetcher with three sizing values that every preview panel receives
            // along with the board size.
            int[] pad = new int[3];
            mediaFetcher.getPixelDisplaySizes(boardWidth, boardHeight, pad, true);
            final SequenceItem item;
            BufferJPanel displayPanel;
            ComboBoxDataString trans;
            // Out-of-range transition values fall back to entry 0, so an unknown value of 30 loads
            // as no transition.
            if (transition < transitionStrings.length) {
                trans = transitionStrings[transition];
            } else {
                trans = transitionStrings[0];
            }
            // Nested and buffered sequences get a read-only buffer preview rather than an editor.
            if (seq instanceof NestedSequence || seq instanceof SequenceBuffer) {
                displayPanel = new BufferJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2]);
                item = new SequenceItemSequence(mediaFetcher, displayPanel, fontManager, seq, displayTime, trans, annotations, environment);

            } else if (seq instanceof Message) {
                // Plain messages are split by their data type: both text kinds get an editable
                // BoardEditJPanel, and dynamic, image and scrolling data get buffer previews.
                MessageData data = ((Message)seq).getData();
                // A StaticString has no font of its own, so the page takes the first entry of the
                // font model.
                if (data instanceof StaticString) {
                    BoardEditJPanel p;
                    displayPanel = p = new BoardEditJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2], fontManager);
                    p.addFocusListener(this);
                    p.setMessageComposer(this);
                    item = new SequenceItemText(mediaFetcher, environment, displayTime, trans, annotations, displayPanel, fontManager, data.toString());
                    item.fontName = fontModel.getElementAt(0).toString();
                    item.font = fontModel.getValueAt(0);
                    p.setDisplayFont(fontManager.get(item.font));
                    p.setText(((StaticString) data).getText());
                } else if (data instanceof SfmString) {
                    // An SfmString keeps its own first font, line effects and body text, and the
                    // caret starts at the beginning.
                    BoardEditJPanel p;
                    displayPanel = p = new BoardEditJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2], fontManager);
                    p.addFocusListener(this);
                    p.setMessageComposer(this);
                    item = new SequenceItemText(mediaFetcher, environment, displayTime, trans, annotations, displayPanel, fontManager, data.toString());
                    // The name is looked up from the font key so the combo box can show this
                    // page's font when selected.
                    item.font = ((SfmString)data).getFirstFont();
                    item.fontName = fontModel.getName(item.font);
                    item.lineEffects = ((SfmString)data).getLineEffects();
                    p.setDisplayFont(fontManager.get(item.font));
                    p.setText(((SfmString)data).getBody());
                    p.setCaretPosition(0);
                } else if (data instanceof DynamicString) {
                    // Dynamic text is shown in a buffer preview, not edited in place.
                    displayPanel = new BufferJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2]);
                    item = new SequenceItemDynamicText(mediaFetcher, environment, displayTime, trans, annotations, displayPanel, fontManager, data.toString());
                } else if (data instanceof Image) {
                    // Images likewise get a buffer preview.
                    displayPanel = new BufferJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2]);
                    item = new SequenceItemImage(mediaFetcher, displayTime, trans, annotations, displayPanel, fontManager, (Image)data);
                } else if (data instanceof ScrollingText) {
                    // Scrolling text keeps its top, scrolling and bottom text and its speed in
                    // pixels per second.
                    ScrollingText st = (ScrollingText)data;
                    displayPanel = new BufferJPanel(boardWidth, boardHeight, pad[0], pad[1], pad[2]);
                    item = new SequenceItemScrollingText(mediaFetcher, displayTime, trans, annotations, displayPanel, fontManager, environment, st.topText, st.dynamicText, st.bottomText, st.pixelsPerSecond);
                } else {
                    // An unknown MessageData type produces no page; the warning names the class.
                    item = null;
                    displayPanel = null;
                    Log.warn(LOG_ID, "Error: unknown sequence type " + data.getClass() + " for insertion.");
                    System.out.println("Error: unknown sequence type for insertion in MessageCompositionPane");
                }
            } else {
                item = null;
                displayPanel = null;
                System.out.println("Error: unknown sequence type for insertion in MessageCompositionPane");
            }
            // Without a panel nothing is added and a stack trace is printed, so the lists and the
            // strip stay aligned.
            if (displayPanel == null) {
                System.out.println("MessageCompositionPane: the display panel was never created!");
                Thread.dumpStack();
            } else {
                // The selectable wrapper is what the user clicks; it is the entry kept in
                // messagePanelButtons.
                SelectableJContainer panelButton = new SelectableJContainer(displayPanel);
                panelButton.setAlignmentY(0.0f);
                // The component, messagePanelButtons and messageItems all receive the new page at
                // the same index.
                sequencePane.add(panelButton, where);
                // Add action listener to panelButton
                panelButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ev) {
                            // The command string decides the response: "Selected" picks the page,
                            // "Activated" opens its editor, "Clicked" notifies the listener.
                            String cmd = ev.getActionCommand();
                            if ("Selected".equals(cmd)) {
                                // The index is looked up at event time rather than captured, so it
                                // stays right after pages are moved, inserted or deleted.
                                int index = messagePanelButtons.indexOf(ev.getSource());
                                if (index > -1) {
                                    selectPage(index, true);
                                } else {
                                    System.out.println("Huh? How could the source of this action not be in the list?");
                                }
                            }
                            // Opening the editor is left to the SequenceItem, which gets the
                            // clicked container.
                            if ("Activated".equals(cmd)) {
                                item.edit(panelButton);
                            }
                            if ("Clicked".equals(cmd)) {
                               if (selectionNotifiable != null) {
                                    selectionNotifiable.notify(ev.getSource());
                                }
                            }
                        }
                    });
		
                // Inserting at where shifts later pages right, for example inserting at 1 into [A,
                // B] gives [A, new, B].
                messagePanelButtons.add(where, panelButton);
                messageItems.add(where, item);
                sequencePane.revalidate();
                // Selection waits for the next event-queue turn, after the strip has been
                // validated, and uses the index where was inserted at.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run() {
                        sequencePane.validate();
                        if (select) {
                            selectPage(where, false);
                        }
                    }
                });
            }
        }
        return;
    }

    /**
     * Callback from the effects dialog; when either array is null the edit is treated as cancelled
     * and nothing changes.
     */
    public boolean handleRequestedAnnotations(Annotation[] message, Annotation[] page)
    {
        if (message == null || page == null) {
            return true;
        }

        // Page annotations go to the active page and only when pages exist.
        messageAnnotations = message;
        if (page != null && messageItems.size() > 0) {
            messageItems.get(activeSequence).annotations = page;
        }

        return true;
    }

    /**
     * Callback from the effects dialog; null line effects are ignored and otherwise they replace
     * the active page's.
     */
    @Override
    public void handleLineEffects(LineEffects lineEffects) {
        if (lineEffects == null) {
            return;
        }
        if (messageItems.size() > 0) {
            messageItems.get(activeSequence).lineEffects = lineEffects;
        }
    }
    
    /**
     * Callback from the scrolling-text dialog; null scrolling text or a rate of -1 means the
     * dialog was cancelled.
     */
    @Override
    public void handleScrollingText(String top, String scroll, String bottom, int pps)
    {
        if(scroll==null || pps==-1)
            return;
        
        // The page gets a display time of 1 ms rather than the usual 2000, and is selected after
        // insertion.
        insertPage(activeSequence + 1,
                   new Message(new ScrollingText(top,scroll,bottom,pps)),
                   1,
                   0,
                   Annotation.NULL_ARRAY,
                   true);
        return;
    }

    /**
     * Calls toSequenceComponent on each nested-sequence page before the pane is dropped; the
     * returned sequences are not kept.
     */
    public void dispose ()
    {
        for(int i=0; i<messagePanelButtons.size(); i++)
            {
     	    SequenceItem item = messageItems.get(i);
     	    if(item instanceof SequenceItemSequence)
     		item.toSequenceComponent();
            }
        return;
    }

    /**
     * Checks there is a page, then asks for a title, offering the known title or one built from
     * the text pages; the answer arrives in handleText.
     */
    private void finishSequence() {
        if (messagePanelButtons.size() < 1) {
            mediaFetcher.showText(TR.get("There are no pages in this message. You must create at least one page in order to save the message to the library. (If you wish to abandon the message, please press the red cancel button.)"));
        } else {
            // With no title yet, the text of each text page is joined with single spaces to make a
            // suggestion, so pages "HELLO" and "WORLD" give "HELLO WORLD".
            if (sequenceTitle == null) {
                StringBuffer buf = new StringBuffer();
                for (SequenceItem item : messageItems) {
                    if (item instanceof SequenceItemText) {
                        if (buf.length() != 0) {
                            buf.append(' ');
                        }
                        buf.append(((SequenceItemText)item).getHumanReadableText());
                    }
                }
                // Longer suggestions are cut to 40 characters and "..." is added, giving at most
                // 43.
                if (buf.length() > 40) {
                    buf.setLength(40);
                    buf.append("...");
                }
                // When SolartechVsAgile.solartech is set the suggestion is upper-cased; in either
                // case surrounding spaces are trimmed.
                String suggestion = ((SolartechVsAgile.solartech)
                                    ? buf.toString().toUpperCase()
                                    : buf.toString()).trim();
                // Formatting characters are removed so the title holds only readable text.
                suggestion = Sfm2String.stripOutFormattingCharacters(suggestion);
                mediaFetcher.getString(parent, 
                                       TR.get("Enter the title for this message:"),
                                       this,
                                       suggestion);
            } else {	
                // The title "Instant Message" is kept as is and saved directly without asking the
                // user.
                if("Instant Message".equals(sequenceTitle))
                    // to preserve instant message title
                    handleText(sequenceTitle);
	    
                else
                    mediaFetcher.getString(parent, 
	                                       TR.get("Enter the title for this message:"),
                                           this, 
	                                       sequenceTitle);
            }
        }

        return;
    }

    /**
     * The parent becomes the owner of the title prompt.
     */
    public void setParent(JComponent parent)
    {
        this.parent = parent;
        return;
    }

    /**
     * Receives the title for finishSequence; with a usable title the pages are packed into a
     * SequenceBuffer and given to the requester.
     */
    public void handleText(final String text) 
    {
        if (text == null || "".equals(text)) {
            // No title was given, so nothing is saved.
        } else {
            // Remembered so a later finish offers this title again.
            sequenceTitle = text;
            SequenceBuffer seq = new SequenceBuffer(text);
            // Add metadata for message
            seq.addAnnotations(messageAnnotations);
            // Pages are added in strip order, each with its display time and its own annotations.
            for (int i = 0; i < messagePanelButtons.size(); i++) {
                SequenceItem item = messageItems.get(i);
                // The transition choice is saved only when the transition box exists; otherwise
                // every stage gets 0.
                if(useTransitions) {
                    seq.addStage(item.toSequenceComponent(),
                                 item.displayTime,
                                 item.transition.choice,
                                 item.annotations);
                } else {
                    seq.addStage(item.toSequenceComponent(),
                                 item.displayTime,
                                 0,
                                 item.annotations);
                }

            }
            // The pane keeps its pages after handing the sequence over.
            requester.handleRequestedSequence(seq);
        }
    }

    /**
     * Lets other classes in this package read the environment this pane was built with.
     */
    final OperatingEnvironment getOperatingEnvironment()
    {
        return environment;
    }
    
    // Builds the font selector from the fonts that fit on this board.
    final JComboBox createFontComboBox()
    {
        // Pixel boards offer an extra "Adaptive Text" entry at index 0 that character-cell boards
        // do not get.
        boolean character_cell = "charcell".equals(environment.getMessageBoardType());
        boolean adaptive_text = !character_cell;

        // Collects the fonts accepted for this board before building labels and names.
        ArrayList<DisplayFont> displayable_fonts = new ArrayList<DisplayFont>();
        DisplayFont[] fonts = fontManager.getFonts();

        // On a character-cell board the first cell's size sets the rules, so at least one cell
        // must exist.
        if(character_cell) {
            // for character cell sign we only allow fonts that are exactly the size of the character cells
            Rectangle[][] cells = environment.getCharacterCells();
            int cell_height = cells[0][0].height;
            int cell_width = cells[0][0].width;
            
            for(int i=0; i<fonts.length; i++) {
                // Exact fit first: a font is accepted when its height and widest glyph both equal
                // the cell, and its 'A', if present, is exactly cell-wide too.
                if(fonts[i].height == cell_height) {
                    // will check to make sure font is displayable in cell
                    int a = 'A';
                    
                    // we need to find a font that will fit inside the cells
                    // first check for a font that is cell width all the way through
                    if(fonts[i].calculateMaxWidth() == cell_width &&
                       (!fonts[i].characters.containsKey(a) ||
                        fonts[i].characters.get(a).width == cell_width)) {

                        displayable_fonts.add(fonts[i]);
                    }
                }
            }
            
            // If nothing fits exactly, shorter fonts whose glyphs and 'A' are no wider than the
            // cell are accepted instead.
            if(displayable_fonts.size() == 0) {
                // fall back to any shorter font that fits inside the cells
                Log.warn(LOG_ID, "The current fontset has no displayable fonts. Seeing if anything will fit.");
                
                for(int i=0; i<fonts.length; i++) {
                    if(fonts[i].height < cell_height) {
                        // will check to make sure font is displayable in cell
                        int a = 'A';
                    
                        // the font must be no wider than the cells
                        if(fonts[i].calculateMaxWidth() <= cell_width &&
                           (!fonts[i].characters.containsKey(a) ||
                            fonts[i].characters.get(a).width <= cell_width)) {

                            displayable_fonts.add(fonts[i]);
                        }
                    }
                }

            }
            

        // it's a regular message board
        } else {
            // On pixel boards any font no taller than the board is offered.
            for(int i=0; i<fonts.length; i++) {
                if(fonts[i].height <= boardHeight) {
                    displayable_fonts.add(fonts[i]);
                }
            }

        }

        String[] labels;
        String[] names;

        int displayableCount = displayable_fonts.size();

        String label;

        // One extra slot is reserved for the adaptive entry, so 5 fonts on a pixel board give
        // arrays of 6.
        labels = new String[displayableCount + (adaptive_text ? 1 : 0)];
        names = new String[displayableCount + (adaptive_text ? 1 : 0)];

        // The adaptive entry is listed under the name "Automatic".
        if (adaptive_text) {
            labels[0] = TR.get("Adaptive Text"); 
            names[0] = "Automatic"; 
        }
        
        // Font entries start after the adaptive slot when it exists.
        int ai = adaptive_text ? 1 : 0;

        for(DisplayFont font : displayable_fonts) {

            // The raw font name is kept for lookup and a readable label is made from it
            // separately.
            names[ai] = font.name;
            label = names[ai];

            // replaceAll takes these as regular expressions; dashes and underscores become spaces,
            // so "a-b_c" reads "a b c".
            label = label.replaceAll("px", " " + TR.get("Pixel") + " ");
            label = label.replaceAll("-", " ");
            label = label.replaceAll("_", " ");
            label = label.replaceAll("normal", TR.get("Normal"));
            label = label.replaceAll("bold", TR.get("Bold"));
            label = label.replaceAll("condensed", TR.get("Cndnsd"));
            label = label.replaceAll("narrow", TR.get("Narrow"));
            label = label.replaceAll("compact", TR.get("Compact"));
            
            // These substrings are removed from or shortened in the labels, while the names keep
            // the full font name.
            label= label.replaceAll("RoadSafety","");
            label= label.replaceAll("Quebec Road Safety","");
            label= label.replaceAll("International","");
            label= label.replaceAll("Canadian French","Canadian");
            label= label.replaceAll("Canadian French MTO","Canadian");
            label= label.replaceAll("Power Miser","");
            // With the solartech flag set, each label also shows how many lines of that font fit
            // on the board.
            if (SolartechVsAgile.solartech) {
                label = label.concat(" (" + font.calculateLineCount(boardHeight) + " " + TR.get("lines") + ")");
            }
            labels[ai] = label;
            ai++;
        }
        // Only a character-cell board with no usable font can reach this, since pixel boards
        // always have the adaptive entry; a placeholder entry then keeps the combo box non-empty.
        if (labels.length == 0 || names.length == 0) {
            Log.error(LOG_ID, "There are no fonts available for messages!");
            labels = new String[] {"[No Font Available]"};
            names = new String[] {"[No Font Available]"};
        }
        
        // Assigned as a side effect: insertPage, setSequence and FontComboBoxHandler all read
        // fontModel after this call.
        fontModel = new ComboBoxNamedStringModel(labels, names);
        return (new JComboBox<>(fontModel));
    }
    
    // Builds the transition selector with the given initial selection.
    final JComboBox createSpecialEffectsComboBox(int i)
    {
        // Built on transitionStrings, so index i of the box is also transition value i.
        JComboBox j = new JComboBox<ComboBoxDataString>(transitionStrings);
        j.setSelectedIndex(i);
        return j;
    }
    
    /**
     * Duplicates the active page and places the copy right after it, selected, with the same time,
     * transition and annotations.
     */
    private void copyPage()
    {
        // Does nothing when there are no pages.
        if (messagePanelButtons.size() != 0) {
            int index = activeSequence;
            SequenceItem item = messageItems.get(activeSequence);
            Sequence seq = item.toSequenceComponent();
            // Messages are rebuilt through the Message copy constructor; anything else is wrapped
            // in a NestedSequence and so shows as a nested page.
            if (seq instanceof Message) {
                seq = new Message((Message)seq);
            } else {
                seq = new NestedSequence(seq);
            }
            // The transition is read from the item's stored combo entry, so the copy gets the same
            // transition value.
            insertPage(index + 1, seq, item.displayTime, item.transition.choice, item.annotations, true);
        }
        return;
    }
    
    /**
     * Swaps the active page with its left neighbour and keeps the moved page active.
     */
    private void movePageLeft()
    {
        // The first page cannot move left, and a single page has nothing to swap with.
        if (messagePanelButtons.size() >= 2 && activeSequence != 0) {
            int left = activeSequence - 1;
            int right = activeSequence;
            SequenceItem leftItem = messageItems.get(left);
            SequenceItem rightItem = messageItems.get(right);
            SelectableJContainer leftButton = messagePanelButtons.get(left);
            SelectableJContainer rightButton = messagePanelButtons.get(right);

            // Moving the component at right before left swaps the pair: with [A, B, C] and C
            // active, the result is [A, C, B] and C is active at index 1.
            sequencePane.remove(right);
            sequencePane.add(rightButton, left);
            sequencePane.validate();

            messageItems.set(left, rightItem);
            messageItems.set(right, leftItem);
            messagePanelButtons.set(left, rightButton);
            messagePanelButtons.set(right, leftButton);
            // The pane was validated synchronously above, so centerComponent sees the new
            // positions.
            activeSequence = left;
            centerComponent(activeSequence);
        } else {
            System.out.println("Not actually doing anything.");
        }
        return;
    }
    
    /**
     * Swaps the active page with its right neighbour and keeps the moved page active.
     */
    private void movePageRight()
    {
        // The last page cannot move right.
        if (messagePanelButtons.size() >= 2 && activeSequence < messagePanelButtons.size() - 1) {
            int left = activeSequence;
            int right = activeSequence + 1;
            SequenceItem leftItem = messageItems.get(left);
            SequenceItem rightItem = messageItems.get(right);
            SelectableJContainer leftButton = messagePanelButtons.get(left);
            SelectableJContainer rightButton = messagePanelButtons.get(right);

            // The right neighbour is moved in front of the active page: with [A, B, C] and A
            // active, the result is [B, A, C] and A is active at index 1.
            sequencePane.remove(right);
            sequencePane.add(rightButton, left);
            sequencePane.validate();

            messageItems.set(left, rightItem);
            messageItems.set(right, leftItem);
            messagePanelButtons.set(left, rightButton);
            messagePanelButtons.set(right, leftButton);
            // The active index follows the page to its new place on the right.
            activeSequence = right;
            centerComponent(activeSequence);
        }
        return;
    }
    

    // The index of each entry is the transition value stored in the Sequence.
    ComboBoxDataString[] transitionStrings =
        {   new ComboBoxDataString(TR.get("No Transition"),0),
            new ComboBoxDataString(TR.get("Blank"),1),
            new ComboBoxDataString(TR.get("Pixelated (morphing)"),2),
            new ComboBoxDataString(TR.get("Right-moving shutter"),3),
            new ComboBoxDataString(TR.get("Left-moving shutter"),4),
            new ComboBoxDataString(TR.get("Top-to-bottom wipe"),5),
            new ComboBoxDataString(TR.get("Bottom-to-top wipe"),6),
            new ComboBoxDataString(TR.get("Opening rectangle wipe"),7),
            new ComboBoxDataString(TR.get("Closing rectangule wipe"),8),
            new ComboBoxDataString(TR.get("Left -> Right wipe"),9),
            new ComboBoxDataString(TR.get("Right -> Left wipe"),10),
            new ComboBoxDataString(TR.get("Top -> Bottom slide"),11),
            new ComboBoxDataString(TR.get("Bottom -> Top slide"),12),
            new ComboBoxDataString(TR.get("Left -> Right slide"),13),
            new ComboBoxDataString(TR.get("Right -> Left slide"),14),
            new ComboBoxDataString(TR.get("Opening horizontal reveal"),15),
            new ComboBoxDataString(TR.get("Closing horizontal reveal"),16),
            new ComboBoxDataString(TR.get("Opening vertical reveal"),17),
            new ComboBoxDataString(TR.get("Closing vertical reveal"),18),
            new ComboBoxDataString(TR.get("Left -> Right push"),19),
            new ComboBoxDataString(TR.get("Right -> Left push"),20),
            new ComboBoxDataString(TR.get("Top -> Bottom push"),21),
            new ComboBoxDataString(TR.get("Bottom -> Top push"),22)


        };

    /**
     * Plain integer absolute value used by centerComponent to measure how far the view would move.
     */
    private static final int abs(int a)
    {
        return a>=0 ? a : -a;
    }

    /**
     * Same insertion as the text-page button: a default page right after the active one, or at 0
     * when none is active.
     */
    public void insertTextPageAtCurrentLocation() {
	insertPage(activeSequence+1);
    }
}
