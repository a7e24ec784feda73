/*
 * Runs an interactive pixel editor for a board-sized grid of PictureElement values, shown either
 * in its own JFrame or inside a plain panel, and passes the finished grid to an ImageRequester.
 * Mouse and key events from DrawingArea are turned into board cells by subtracting the centring
 * offset and dividing by the cell size from getPixelAreaWidth. They are then routed by currentTool
 * to the brushes, the line and circle tools, text rendering or rectangle selection. A floating
 * selection lives in its own board-sized array with its own position and size, and it is merged
 * back into buffer when it is deactivated. ImageState keeps snapshots so that each saveState
 * stores only the changed rectangle for undo and redo. A static clipboard is shared by every open
 * editor through a lock and the editors list.
 */
package com.seltanex.commandcenter;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.formats.Image;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.PictureElement;
import com.seltanex.render.TrueColorPictureElement;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputListener;

/**
 * Acts as its own key, mouse and window listener. createGui registers it on the drawing area and
 * on the frame, so all input reaches the handler methods below.
 */
public class ImageEditingFrame implements KeyListener, MouseInputListener, MouseMotionListener, WindowListener {

	/**
	 * Guards the clipboard reference while it is replaced and while a paste reads it. It is
	 * static, so every editor in the JVM uses the same lock.
	 */
	private static final Object clipboardLock = new Object();
	/**
	 * Shared by all editors, so something cut in one window can be pasted in another. It stays
	 * null until the first cut or copy, and setMode enables paste only once it is non-null.
	 */
	private static volatile PictureElement[][] clipboard = null;
	/**
	 * Every constructed editor adds itself here and removes itself when its window closes.
	 * setClipboard walks the list inside synchronized(editors) to enable each editor's paste
	 * button.
	 */
	private static final Vector<ImageEditingFrame> editors = new Vector<ImageEditingFrame>();
	
	MediaFetcher mediaFetcher;
	ImageRequester requester;

	/**
	 * Chooses between a JFrame and a bare JPanel for the GUI. It also picks the fallback sizes in
	 * getPixelAreaWidth.
	 */
	boolean framed;
	boolean useTooltips = true;
	boolean usePreview = true;
	boolean simplifiedInterface = false;
	JFrame frame;
	JPanel mainPanel;

	/**
	 * Indexed [row][column], that is [y][x], with boardHeight rows of boardWidth cells; every
	 * drawing tool and both painters read it in that order.
	 */
	PictureElement[][] buffer;
	
	int boardWidth;
	int boardHeight;
	int moduleType;
	
	/**
	 * Supplies the font list for the text dialog and the font data for the DisplayBuffer that
	 * renders text.
	 */
	final DisplayFontManager fontManager;

	DrawingArea drawingArea;

	PreviewArea previewArea;

	/**
	 * Replaced by a new TempBrush, TempBrush3 or TempBrush5 when a brush button is selected. Pen
	 * and line strokes call its draw and its inherited drawLine.
	 */
	PaintBrush currentBrush;

	/**
	 * The color buttons always set these two as an opposite pair. backgroundColor is what fillRect
	 * and killRect clear areas to, so erasing uses the colour that is not being painted.
	 */
	PictureElement currentColor = GrayscalePictureElement.WHITE;
	PictureElement backgroundColor = GrayscalePictureElement.BLACK;

	/**
	 * Written by the gridline toggle's listener and read during painting.
	 */
	volatile boolean drawGridlines = true;

	/**
	 * guideline holds x1,y1,x2,y2 in screen pixels relative to the board's top-left corner.
	 * selectionCoordinates holds two inclusive corner cells in either order, and getSelectionRect
	 * normalises them.
	 */
	int[] guideline = new int[4];
	int[] selectionCoordinates = new int[4];
	private boolean drawGuideline = false;
	private boolean drawCircle = false;
	private boolean selectionActive = false;
	private boolean drawSelectingBox = false;

	private JLabel coordinateLabel;
	/**
	 * Pads to at least three digits, so cell 7 shows as 007 in the coordinate label.
	 */
	private final NumberFormat coordinateFormat;

	private int actionMode = MODE_PAINT;
	private int currentTool = TOOL_PEN;

	/**
	 * Always allocated at full board size, with only the top-left selectionWidth by
	 * selectionHeight cells in use. selectionX and selectionY place that block on the board and
	 * may go negative or run past the far edges while it is dragged.
	 */
	private PictureElement[][] selection;
	private int selectionWidth = 0;
	private int selectionHeight = 0;

	private int selectionX;
	private int selectionY;

	/**
	 * Stays -1 until the first left press. The line tool and shift-clicks with the pen connect to
	 * the previous point only once lastX is 0 or more.
	 */
	private int lastX = -1;
	private int lastY = -1;

	/**
	 * Centre cell of the circle being drawn, set on press and used by drag, release and the
	 * preview oval.
	 */
	private int centerX;
	private int centerY;

	private double circleRadius = 0;

	/**
	 * Replaced on every setImage, which discards all undo and redo history.
	 */
	private ImageState state;

	/**
	 * Indexed by the TOOL_ constants and filled only by createCursors.
	 */
	Cursor[] cursors;
	
	/**
	 * Screen offset of the centred board inside DrawingArea, recomputed on every paint. The mouse
	 * handlers subtract it before dividing by the cell size.
	 */
	private int drawingAreaOffsetX = 0;
	private int drawingAreaOffsetY = 0;

	JFileChooser imageFileChooser;
	
	/**
	 * When non-null, DrawingArea paints each colour as one screen pixel from the board's top-left
	 * after everything else.
	 */
	Color[][] testColors;

	/////////////////////////////////////////
	// BEGIN INTERFACE COMPONENTS
	/////////////////////////////////////////

	// Needed to interact with some of the buttons programatically.
	JToggleButton toolPenButton;
	JToggleButton toolSelectButton;
	JToggleButton toolLineButton;
	JToggleButton toolCircleButton;
	JToggleButton toolTextButton;

	/**
	 * Grouped so exactly one is selected; their listeners set currentColor and backgroundColor.
	 */
	JToggleButton colorOnButton;
	JToggleButton colorOffButton;

	/**
	 * Created only when simplifiedInterface is false, so they stay null in the simplified layout.
	 */
	JToggleButton brush1x1Button;
	JToggleButton brush3x3Button;
	JToggleButton brush5x5Button;

	/**
	 * Both start disabled; ImageState enables and disables them as its undo and redo lists change.
	 */
	JButton undoButton;
	JButton redoButton;

	JButton cutButton;
	JButton copyButton;
	JButton pasteButton;

	JButton reverseButton;
	JButton flipButton;
	JButton importButton;
	//////////////////////////////////////////
	// END INTERFACE COMPONENTS
	/////////////////////////////////////////

	private static final int MAX_UNDO_COUNT = 64;

	// Custom cursors are disabled.
	private final boolean useCustomCursors = false;
	
	public static final int MODULE_TYPE_V3 = 0;
	public static final int MODULE_TYPE_V4 = 1;
	public static final int MODULE_TYPE_V5 = 2;
	public static final int MODULE_TYPE_V6 = 3;

	// Guts begin
	private static final int MODE_SELECT = 0;
	/**
	 * actionMode holds one of these two values, and setMode sets it together with the matching
	 * button states.
	 */
	private static final int MODE_PAINT = 1;

	/**
	 * The TOOL_ values double as indices into the eight-entry cursors array, so they must stay
	 * within 0 to 7.
	 */
	private static final int TOOL_SELECT = 0;
	private static final int TOOL_PEN = 1;
	private static final int TOOL_LINE = 2;
	private static final int TOOL_CIRCLE = 3;
	private static final int TOOL_TEXT = 4;
	private static final int TOOL_PASTE = 5;
	private static final int TOOL_ADDITIVE_PASTE = 6;
	/**
	 * Indexes the cursor shown while the mouse is over an active selection.
	 */
	private static final int TOOL_MOVE = 7;
	// Guts end

	// Glitter begin
	private static final PictureElement BRUSH_COLOR_ON = GrayscalePictureElement.WHITE;
	private static final PictureElement BRUSH_COLOR_OFF = GrayscalePictureElement.BLACK;

	/**
	 * Also used for the one-pixel outline around the whole board.
	 */
	private static final Color COLOR_GRIDLINE = new Color(51, 51, 51);

	private static final Color COLOR_GUIDELINE = new Color(192, 192, 192);

	private static final Color COLOR_SELECTION = new Color(255, 255, 255);
	private static final Color COLOR_PREVIEW_SELECTION = new Color(112, 112, 112);

	private static final Color COLOR_PASTE_BACKGROUND = new Color(80, 80, 80, 127);

	/**
	 * Half-transparent, so board cells stay visible under the circle preview while dragging.
	 */
	private static final Color COLOR_CIRCLE = new Color(192, 192, 192, 127);
	
	/**
	 * Set by the text dialog's buttons: Draw fills both fields and Cancel nulls both, which makes
	 * drawText return without drawing.
	 */
	private String textToDraw;
	private DisplayFont fontToDrawWith;

	// Glitter end

	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, boolean usePreview, int moduleType, DisplayFontManager fontManager, int width, int height, boolean simplifiedInterface) {
		// Order matters here. buffer must exist before setImage fills it, and setImage runs before
		// createGui, so drawingArea is still null and no repaint is attempted. setImage also sizes
		// the selection and builds the ImageState baseline from both arrays.
		this.mediaFetcher = mediaFetcher;
		this.framed = mediaFetcher.framed(); 
		this.useTooltips = mediaFetcher.useTooltips();
		
		this.usePreview = usePreview;
		this.requester = requester;
		this.moduleType = moduleType;
		this.fontManager = fontManager;
		boardWidth = width;
		boardHeight = height;
		this.simplifiedInterface = simplifiedInterface;
		
		// Rows first, matching the [y][x] indexing used everywhere.
		buffer = new PictureElement[boardHeight][boardWidth];
		
		setImage(null);
		
		coordinateFormat = NumberFormat.getInstance();
		coordinateFormat.setMinimumIntegerDigits(3);

		// The editor joins the shared list only after its buttons exist, so a later
		// clipboardActive call finds pasteButton. In the simplified layout that button is null,
		// and clipboardActive checks for this.
		createGui();
		addToEditorsList();
	}
	
	/**
	 * Unlike the other constructor, this one leaves useTooltips, usePreview and
	 * simplifiedInterface at their field defaults (true, true, false). The board size comes from
	 * the image itself.
	 */
	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, int moduleType, DisplayFontManager fontManager, Image image) {
		this.mediaFetcher = mediaFetcher;
		this.framed = mediaFetcher.framed();

		this.requester = requester;
		this.moduleType = moduleType;
		this.fontManager = fontManager;

		boardHeight = image.getHeight();
		boardWidth = image.getWidth();
		
		buffer = new PictureElement[boardHeight][boardWidth];
		
		// The full interface is built with the preview, tooltips and coordinate label shown.
		setImage(image);
		
		coordinateFormat = NumberFormat.getInstance();
		coordinateFormat.setMinimumIntegerDigits(3);

		createGui();
		addToEditorsList();		
	}

	// Set the image which will be edited. A null image clears the buffer
	// to the background color.
	public void setImage(Image image) {
		// Copies element references row by row, so the image's pixel data must have at least
		// boardHeight rows of boardWidth cells.
		if (image != null) {
			PictureElement[][] data = image.getPixelData();
			for (int i = 0; i < boardHeight; i++) {
				for (int j = 0; j < boardWidth; j++) {
					buffer[i][j] = data[i][j];
				}
			}
		} else {
			// backgroundColor is BLACK unless the off-colour button has already been chosen.
			fillRect(buffer, backgroundColor, 0, 0, boardWidth, boardHeight);
		}

		// Set the size of the selection variables.
		initSelection();

		// The new ImageState snapshots buffer and selection as they are now, so the first
		// saveState compares against the loaded image rather than an empty board.
		state = new ImageState(10, boardWidth, boardHeight);
		
		// Null while a constructor is running, because createGui has not yet made the canvas.
		if (drawingArea != null) {
			drawingArea.repaint();
		}
	}

	// Return the GUI for this editor.
	public Container getGuiComponent() {
		// An embedding caller receives the frame's content pane when framed, or the bare panel
		// otherwise.
		if (framed) {
			return frame.getContentPane();	
		} else {
			return mainPanel;
		}
	}

	private void initSelection() {
		// Allocated once and reused by later setImage calls; it is only cleared each time.
		if (selection == null) {
			selection = new PictureElement[boardHeight][boardWidth];
		}
		fillRect(selection, backgroundColor, 0, 0, boardWidth, boardHeight);
	}

	// Return the size the graphics buffer will display on the screen
	// at: the largest integer multiple pixel size which will fit into
	// the editor's drawing area.
	private int getPixelAreaWidth() {
		
		// Uses the canvas size once the canvas exists, and the frame or panel size before that.
		// Before layout these are 0, so the defaults below apply.
		int width = (drawingArea != null) ? drawingArea.getWidth() : (framed ? frame.getWidth() : mainPanel.getWidth());
		int height = (drawingArea != null) ? drawingArea.getHeight() : (framed ? frame.getHeight() : mainPanel.getHeight());

		if (framed) {
			if (width < 1) {
				width = 720;
			}
			if (height < 1) {
				height = 480;
			}
		} else {
			if (width < 1) {
				width = 280;
			}
			if (height < 1) {
				height = 220;
			}
		}

		// One pixel is kept for the outer border line. For example, a 96x32 board in a 700x300
		// area gives 699/96 = 7 and 299/32 = 9, so cells are 7 pixels. The floor of 1 keeps a
		// board larger than the area from collapsing to 0.
		int w = Math.max(1, (width - 1) / boardWidth);
		int h = Math.max(1, (height - 1) / boardHeight);
		return Math.min(w, h);
	}

	private void createCursors() {
		// Each cursor image is loaded by relative path through the Toolkit; the Point is the
		// hotspot inside the image.
		Toolkit toolkit = framed ? frame.getToolkit() : mainPanel.getToolkit();

		cursors = new Cursor[8];

		cursors[TOOL_SELECT] = Cursor.getDefaultCursor();
		cursors[TOOL_PEN] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_pen.png"), new Point(8, 8), "Pen");
		cursors[TOOL_LINE] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_line.png"), new Point(8, 8), "Pen");
		cursors[TOOL_CIRCLE] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_circle.png"), new Point(8, 8), "Pen");
		cursors[TOOL_TEXT] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_text.png"), new Point(1, 1), "Pen");
		cursors[TOOL_PASTE] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_paste.png"), new Point(1, 1), "Pen");
		cursors[TOOL_ADDITIVE_PASTE] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_pen.png"), new Point(8, 8), "Pen");
		cursors[TOOL_MOVE] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_move.png"), new Point(15, 15), "Pen");
	}

	private void createGui() {
		// The simplified layout uses the console's shared button margins; otherwise buttons get
		// zero margins so the icons pack tightly.
		Insets buttonInsets = simplifiedInterface ? ControlConsole.buttonMargins : new Insets(0,0,0,0);
		Container pane;
		
		if (framed) {
			frame = new JFrame(TR.get("Edit a Graphic"));
			
			// The frame is disposed rather than hidden when closed, and the window listener
			// removes this editor from the shared list.
			frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			frame.addWindowListener(this);
			pane = frame.getContentPane();
		} else {
			pane = mainPanel = new JPanel();
		}
		pane.setLayout(new BorderLayout());

		// The canvas.
		{
			// The canvas is created before the frame is packed. Its constructor calls
			// getPixelAreaWidth while the drawingArea field is still null, so its preferred size
			// comes from the fallback sizes.
			drawingArea = new DrawingArea();
			pane.add(drawingArea, BorderLayout.CENTER);
			drawingArea.addMouseListener(this);
			drawingArea.addMouseMotionListener(this);
			// Key shortcuts reach keyTyped and keyPressed through the canvas; mouseEntered gives
			// it focus.
			drawingArea.addKeyListener(this);
		}

		// The default 1x1 brush matches the 1x1 button, which starts selected.
		currentBrush = new TempBrush();
		
		// Preview panel
		if (usePreview) {
			JPanel toolbar = new JPanel();
			toolbar.setLayout(new FlowLayout(FlowLayout.CENTER));
			toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
			pane.add(toolbar, BorderLayout.PAGE_START);
			
			// Preview of how the image will look on the display board.
			{
				JPanel previewPanel = new JPanel();
				// The preview's size comes from the board height, not from the window.
				previewArea = new PreviewArea();
				previewPanel.add(previewArea);
				previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()));
				toolbar.add(previewPanel);
			}
		}

		// Drawing tools (pen, line, circle)
		{
			JPanel toolbar = new JPanel();
			toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.PAGE_AXIS));
			toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
			pane.add(toolbar, BorderLayout.LINE_START);

			// Mode buttons: {Select, Pen, Line, Circle, Text}
			{
				JPanel pointerPanel = new JPanel();
				toolbar.add(pointerPanel);
				pointerPanel.setLayout(new BoxLayout(pointerPanel, BoxLayout.PAGE_AXIS));
				TitledBorder title = BorderFactory.createTitledBorder(TR.get("Tool"));
				title.setTitleJustification(TitledBorder.CENTER);
				pointerPanel.setBorder(title);

				JToggleButton button;

				// The group keeps one tool selected. Selecting a button fires SELECTED only on
				// that button, and keyTyped relies on this when it selects buttons
				// programmatically.
				ButtonGroup group = new ButtonGroup();

				// The select and text tools are left out of the simplified layout, so their button
				// fields stay null there.
				if (!simplifiedInterface) {
					button = toolSelectButton = new JToggleButton(EasyIcon.getIcon("images/tool_select.png"));
					button.setMargin(buttonInsets);
					button.setSelected(false);
					pointerPanel.add(button);
					group.add(button);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setRolloverEnabled(true);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							// Only SELECTED matters; the DESELECTED event from the previously
							// chosen tool is ignored.
							if (e.getStateChange() == ItemEvent.SELECTED) {
								setTool(TOOL_SELECT);
							}
						}
					});
					if (useTooltips)
						button.setToolTipText(TR.get("make rectangular selections      R"));
				}
				button = toolPenButton = new JToggleButton(EasyIcon.getIcon("images/tool_pen.png"));
				button.setMargin(buttonInsets);
				// Selected before its listener is attached, so no setTool call fires during
				// construction; currentTool already defaults to TOOL_PEN.
				button.setSelected(true);
				pointerPanel.add(button);
				group.add(button);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.setRolloverEnabled(true);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							setTool(TOOL_PEN);
						}
					}
				});
				if (useTooltips)
					button.setToolTipText(TR.get("paint with pen      N"));

				button = toolLineButton = new JToggleButton(EasyIcon.getIcon("images/tool_line.png"));
				button.setMargin(buttonInsets);
				button.setSelected(false);
				pointerPanel.add(button);
				group.add(button);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.setRolloverEnabled(true);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							setTool(TOOL_LINE);
						}
					}
				});
				if (useTooltips)
					button.setToolTipText(TR.get("paint lines      L"));

				button = toolCircleButton = new JToggleButton(EasyIcon.getIcon("images/tool_circle.png"));
				button.setMargin(buttonInsets);
				button.setSelected(false);
				pointerPanel.add(button);
				group.add(button);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.setRolloverEnabled(true);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							setTool(TOOL_CIRCLE);
						}
					}
				});
				if (useTooltips)
					button.setToolTipText(TR.get("paint circles      C"));

				if (!simplifiedInterface) {
					// setTool(TOOL_TEXT) disables the brush buttons, because text is rendered from
					// the font and ignores the brush size.
					button = toolTextButton = new JToggleButton(EasyIcon.getIcon("images/tool_text.png"));
					button.setMargin(buttonInsets);
					button.setSelected(false);
					pointerPanel.add(button);
					group.add(button);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.setRolloverEnabled(true);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								setTool(TOOL_TEXT);
							}
						}
					});
					if (useTooltips)
						button.setToolTipText(TR.get("add text to the image      T"));
				}
			}

			// Pixel color buttons: [on][off]
			toolbar.add(Box.createVerticalGlue());
			{
				JPanel colorPanel = new JPanel();
				toolbar.add(colorPanel);
				colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.PAGE_AXIS));
				TitledBorder title = BorderFactory.createTitledBorder(TR.get("Pixel"));
				title.setTitleJustification(TitledBorder.CENTER);
				colorPanel.setBorder(title);

				JToggleButton button;
				ButtonGroup group = new ButtonGroup();

				// The on colour starts selected, matching currentColor WHITE and backgroundColor
				// BLACK.
				button = colorOnButton = new JToggleButton(EasyIcon.getIcon("images/brush_ff.png"));
				button.setMargin(buttonInsets);
				button.setSelected(true);
				colorPanel.add(button);
				group.add(button);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// Painting on means the cleared background is off, and the other
							// button inverts both.
							currentColor = BRUSH_COLOR_ON;
							backgroundColor = BRUSH_COLOR_OFF;
						}
					}
				});

				button = colorOffButton = new JToggleButton(EasyIcon.getIcon("images/brush_00.png"));
				button.setMargin(buttonInsets);
				button.setSelected(false);
				colorPanel.add(button);
				group.add(button);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							currentColor = BRUSH_COLOR_OFF;
							backgroundColor = BRUSH_COLOR_ON;
						}
					}
				});

			}

			// Paint brush buttons: [1x1][3x3][5x5]
			if (!simplifiedInterface) {
				toolbar.add(Box.createVerticalGlue());
				{
					JPanel brushPanel = new JPanel();
					toolbar.add(brushPanel);
					brushPanel.setLayout(new BoxLayout(brushPanel, BoxLayout.PAGE_AXIS));
					TitledBorder title = BorderFactory.createTitledBorder(TR.get("Brush"));
					title.setTitleJustification(TitledBorder.CENTER);
					brushPanel.setBorder(title);

					JToggleButton button;
					ButtonGroup group = new ButtonGroup();

					// Brush buttons exist only outside the simplified layout; each selection
					// replaces currentBrush with a new brush instance.
					button = brush1x1Button = new JToggleButton(EasyIcon.getIcon("images/brush_1x1.png"));
					button.setMargin(buttonInsets);
					button.setSelected(true);
					brushPanel.add(button);
					group.add(button);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								currentBrush = new TempBrush();
							}
						}
					});

					button = brush3x3Button = new JToggleButton(EasyIcon.getIcon("images/brush_3x3.png"));
					button.setMargin(buttonInsets);
					// All three brush buttons call setSelected(true). ButtonGroup.add deselects a
					// newly added button when the group already has a selection, so only the 1x1
					// button stays selected.
					button.setSelected(true);
					brushPanel.add(button);
					group.add(button);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								currentBrush = new TempBrush3();
							}
						}
					});

					button = brush5x5Button = new JToggleButton(EasyIcon.getIcon("images/brush_5x5.png"));
					button.setMargin(buttonInsets);
					button.setSelected(true);
					brushPanel.add(button);
					group.add(button);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								currentBrush = new TempBrush5();
							}
						}
					});
				}
			}
		}

		// Operation buttons: Selection (cut, paste, copy, import)
		// Pixel (flip, reverse), Undo, Redo
		{
			JPanel toolbar = new JPanel();
			toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.PAGE_AXIS));
			toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
			pane.add(toolbar, BorderLayout.LINE_END);

			// Undo, Redo
			{
				JPanel mistakePanel = new JPanel();
				mistakePanel.setLayout(new BoxLayout(mistakePanel, BoxLayout.PAGE_AXIS));
				toolbar.add(mistakePanel);
				if (useTooltips)
					mistakePanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
				mistakePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

				JButton button;

				// Delegates to the current ImageState, which also toggles both buttons.
				button = undoButton = new JButton(EasyIcon.getIcon("images/undo.png"));
				button.setMargin(buttonInsets);
				mistakePanel.add(button);
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						state.undo();
					}
				});
				button.setEnabled(false);
				if (useTooltips)
					button.setToolTipText(TR.get("Undo the last change      CTRL+Z"));

				button = redoButton = new JButton(EasyIcon.getIcon("images/redo.png"));
				button.setMargin(buttonInsets);
				mistakePanel.add(button);
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						state.redo();
					}
				});
				button.setEnabled(false);
				if (useTooltips)
					button.setToolTipText(TR.get("Redo the last change      CTRL+Y"));
			}

			// Selection (cut, paste, copy)
			if (!simplifiedInterface) {
				toolbar.add(Box.createVerticalGlue());
				{
					JPanel editPanel = new JPanel();
					editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.PAGE_AXIS));
					toolbar.add(editPanel);
					editPanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
					editPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

					JButton button;

					// Cut and copy start disabled; setSelectionActive and setMode enable them only
					// while a selection is active.
					button = cutButton = new JButton(TR.get("Cut"));
					button.setMargin(buttonInsets);
					editPanel.add(button);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							// The handler checks selectionActive again before cutting.
							if (selectionActive) {
								editCut();
							}
						}
					});
					button.setEnabled(false);
					if (useTooltips)
						button.setToolTipText(TR.get("Cut the current selection      CTRL+X"));

					button = copyButton = new JButton(TR.get("Copy"));
					button.setMargin(buttonInsets);
					editPanel.add(button);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							if (selectionActive) {
								editCopy();
							}
						}
					});
					button.setEnabled(false);
					if (useTooltips)
						button.setToolTipText(TR.get("Copy the current selection      CTRL+C"));

					button = pasteButton = new JButton(TR.get("Paste"));
					button.setMargin(buttonInsets);
					editPanel.add(button);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							// editPaste itself returns early when the clipboard is null or empty.
							editPaste();
						}
					});
					button.setEnabled(false);
					if (useTooltips)
						button.setToolTipText(TR.get("Paste      CTRL+V"));
				}
			}

			// Import button.
			if (!simplifiedInterface) {
				toolbar.add(Box.createVerticalGlue());
				{
					JButton button;

					button = importButton = new JButton(TR.get("Import"));
					toolbar.add(button);
					button.setMargin(buttonInsets);
					button.setAlignmentX(Component.CENTER_ALIGNMENT);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							// Created on first use and then reused, so the dialog reopens in the
							// last directory browsed.
							if (imageFileChooser == null) {
								imageFileChooser = new JFileChooser();
								imageFileChooser.setFileFilter(new ExtensionFilter(TR.get("Images"), new String[] { "bmp",
										"gif", "jpg", "jpeg", "png" }));
							}

							// When unframed, frame is null, so the dialog has no parent window.
							int ret = imageFileChooser.showOpenDialog(ImageEditingFrame.this.frame);
							if (ret == JFileChooser.APPROVE_OPTION) {

								File file = imageFileChooser.getSelectedFile();

								BufferedImage image;
								try {
									image = ImageIO.read(file);
								} catch (IOException ex) {
									mediaFetcher.showText(TR.get("Unable to load image: ") + ex);
									return;
								}
								// No registered reader could decode the file.
								if (image == null) {
									mediaFetcher.showText(TR.get("Unable to load image: ") + file.getName());
									return;
								}

								// Get source image size.
								int h = image.getHeight();
								int w = image.getWidth();
								System.out.println("Image is " + w + "x" + h);

								// Copy image data.
								int[] pixels = new int[h * w];
								{
									// getRGB returns packed ARGB ints row by row with scan width
									// w, so the pixel at row i, column j is at index i * w + j.
									pixels = image.getRGB(0, 0, w, h, pixels, 0, w);
								}

								// Invert the colors if most of the original
								// image is bright.
								{
									// Counts a pixel as on when the sum of its three channels
									// exceeds 127; it is a sum, not an average. A dark grey of
									// (50,50,50) sums to 150 and counts as on.
									int pon = 0;
									int poff = 0;
									for (int px : pixels) {
										if ((((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF)) > 127) {
											pon++;
										} else {
											poff++;
										}
									}
									if (pon > poff) {
										for (int i = 0; i < pixels.length; i++) {
											int px = pixels[i];
											// Rebuilds only the three colour bytes from their
											// inverses, so an inverted pixel's top byte becomes
											// zero.
											pixels[i] = (((255 - ((px >> 16) & 0xFF)) << 16) | ((255 - ((px >> 8) & 0xFF)) << 8)
													| (255 - (px & 0xFF)));
										}
									}
								}

								// If the image will fit as selection, then import
								// it as such.
								if (h < boardHeight) {
									if (selectionActive) {
										// With a selection already active, the image overwrites
										// its top-left cells, clipped to both sizes; the selection
										// keeps its own size and position.
										for (int i = 0; i < min(h, selectionHeight); i++) {
											for (int j = 0; j < min(selectionWidth, w); j++) {
												int px = pixels[(i * w) + j];
												selection[i][j] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF,
														(px >> 0) & 0xFF);
											}
										}
									} else {
										selectionX = 0;
										selectionY = 0;
										selectionWidth = min(w, boardWidth);
										selectionHeight = min(h, boardHeight);

										for (int i = 0; i < selectionHeight; i++) {
											for (int j = 0; j < selectionWidth; j++) {
												int px = pixels[(i * w) + j];
												selection[i][j] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF,
														(px >> 0) & 0xFF);
											}
										}
										// The select tool is chosen first, and
										// setSelectionActive(true) then enables cut, copy, flip
										// and reverse for the new selection.
										setTool(TOOL_SELECT);
										setSelectionActive(true);
									}
								}

								// If the image is exactly as tall as the board,
								// center import it right into the buffer.
								else if (h == boardHeight) {
									// An image exactly as tall as the board is written straight
									// into buffer, centred horizontally. On a 96-wide board an
									// 80-wide image starts at column 8. A 120-wide image uses dx 0
									// and starts reading at source column 12, cropping 12 columns
									// from each side.
									int dx = Math.max(0, (boardWidth - w) / 2);
									int cw = Math.min(boardWidth, w);

									for (int i = 0; i < h; i++) {
										// The source column is reset for every row, because the
										// inner loop advances it.
										int sx = Math.max(0, (w - boardWidth) / 2);
										for (int j = 0, x = dx; j < cw; j++, x++, sx++) {
											int px = pixels[(i * w) + sx];
											buffer[i][x] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF,
													(px >> 0) & 0xFF);
										}
									}
								} else {
									// A taller image is converted with its alpha byte, reduced by
									// scaleDown to boardHeight rows, then centred or cropped by
									// its new width.
									TrueColorPictureElement[][] pxs = new TrueColorPictureElement[h][w];

									int pos = 0;
									for (int i = 0; i < h; i++) {
										for (int j = 0; j < w; j++) {
											int px = pixels[pos++];
											pxs[i][j] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF,
													(px >> 0) & 0xFF, (px >> 24) & 0xFF);
										}
									}

									pxs = TrueColorPictureElement.scaleDown(pxs, boardHeight, true);
									{
										int dx = Math.max(0, (boardWidth - w) / 2);
										// nw is the width after scaling; cw clips it to the board,
										// and sx below skips half of any excess on the left.
										int nw = pxs[0].length;
										int cw = Math.min(boardWidth, nw);

										for (int i = 0; i < boardHeight; i++) {
											int sx = Math.max(0, (nw - boardWidth) / 2);
											for (int j = 0, x = dx; j < cw; j++, x++, sx++) {
												buffer[i][x] = pxs[i][sx];
											}
										}
									}
								}

								// Save the undo state and repaint.
								state.saveState();
								// The saveState just above records the import as one undo step.
								drawingArea.repaint();
								if (usePreview) {
									previewArea.repaint();
								}
								
								// Diagnostic color rendering of the scaled image, disabled.
								boolean doTest = (h < 0);
								if (doTest) {
									TrueColorPictureElement[][] pxs = new TrueColorPictureElement[h][w];

									int pos = 0;
									for (int i = 0; i < h; i++) {
										for (int j = 0; j < w; j++) {
											int px = pixels[pos++];
											pxs[i][j] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF,
													(px >> 0) & 0xFF, (px >> 24) & 0xFF);
										}
									}

									pxs = TrueColorPictureElement.scaleDown(pxs, 4 * boardHeight, true);

									testColors = new Color[4 * boardHeight][Math.min(boardWidth, pxs[0].length)];
									for (int i = 0; i < 4 * boardHeight; i++) {
										for (int j = 0; j < Math.min(boardWidth, pxs[0].length); j++) {
											testColors[i][j] = new Color(pxs[i][j].red(), pxs[i][j].green(), pxs[i][j].blue()); 
										}
									}
								}
							}
						}
					});

					if (useTooltips)
						button.setToolTipText(TR.get("Import an image and convert it."));
				}
			}

			// Operation buttons (reverse, flip)
			if (!simplifiedInterface) {
				toolbar.add(Box.createVerticalGlue());
				{
					JPanel toolPanel = new JPanel();
					toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.PAGE_AXIS));
					toolbar.add(toolPanel);
					toolPanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
					toolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

					JButton button;

					// Mirrors only the floating selection, left to right within its own
					// coordinates, then records an undo step.
					button = reverseButton = new JButton(EasyIcon.getIcon("images/operation_reverse.png"));
					button.setMargin(buttonInsets);
					toolPanel.add(button);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (!selectionActive) {
								return;
							}

							reverseRegion(selection, 0, 0, selectionWidth, selectionHeight);
							state.saveState();
							drawingArea.repaint();
							if (usePreview) {
								previewArea.repaint();
							}
						}
					});
					button.setEnabled(false);

					// Mirrors the floating selection top to bottom, then records an undo step.
					button = flipButton = new JButton(EasyIcon.getIcon("images/operation_flip.png"));
					button.setMargin(buttonInsets);
					toolPanel.add(button);
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (!selectionActive) {
								return;
							}

							flipRegion(selection, 0, 0, selectionWidth, selectionHeight);
							state.saveState();
							drawingArea.repaint();
							if (usePreview) {
								previewArea.repaint();
							}
						}
					});
					button.setEnabled(false);
				}
			}
			
			// Gridlines
			toolbar.add(Box.createVerticalGlue());
			{
				JToggleButton button;
				
				button = new JToggleButton(EasyIcon.getIcon("images/gridlines.png"));
				button.setMargin(buttonInsets);
				button.setAlignmentX(Component.CENTER_ALIGNMENT);
				button.setSelected(true);
				toolbar.add(button);
				button.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							drawGridlines = true;
						} else {
							drawGridlines = false;
						}
						
						// Schedules a repaint within 20 ms.
						drawingArea.repaint(20);
					}
				});
			}
		}

		// Quit / OK buttons
		{
			JPanel gutter = new JPanel();
			gutter.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));
			gutter.setLayout(new BoxLayout(gutter, BoxLayout.LINE_AXIS));
			pane.add(gutter, BorderLayout.PAGE_END);

			if (useTooltips) {
				// The label exists only when tooltips are on; mouseMoved checks the same flag
				// before writing to it.
				coordinateLabel = new JLabel(" 000,000 ");
				coordinateLabel.setBorder(BorderFactory.createLoweredBevelBorder());
				gutter.add(coordinateLabel);
			}

			gutter.add(Box.createHorizontalGlue());

			JButton button;

			button = new JButton(TR.get("Cancel"));
			button.setMargin(buttonInsets);
			gutter.add(button);
			// true marks the Cancel handler, which hands back null instead of an image.
			button.addActionListener(new FinishedHandler(true));

			gutter.add(Box.createHorizontalStrut(10));

			button = new JButton(TR.get("Finished"));
			button.setMargin(buttonInsets);
			gutter.add(button);
			button.addActionListener(new FinishedHandler(false));
		}

		if (framed) {
			if (useCustomCursors)
				createCursors();

			// pack sizes the frame from the preferred sizes, including the canvas size fixed in
			// its constructor.
			frame.pack();
			frame.addKeyListener(this);
			frame.setVisible(true);
		}
	}

	@Override
	public void windowActivated(WindowEvent ev) {
	}

	@Override
	public void windowClosed(WindowEvent ev) {
		// Both closing and closed remove the editor; Vector.remove of an absent element just
		// returns false, so the second call changes nothing.
		removeFromEditorsList();
	}

	@Override
	public void windowClosing(WindowEvent ev) {
		removeFromEditorsList();
	}

	@Override
	public void windowDeactivated(WindowEvent ev) {
	}

	@Override
	public void windowDeiconified(WindowEvent ev) {
	}

	@Override
	public void windowIconified(WindowEvent ev) {
	}

	@Override
	public void windowOpened(WindowEvent ev) {
	}

	/**
	 * Ends an editing session. Cancel hands null to the requester. Finished first merges any
	 * floating selection into buffer, then hands over a row-by-row copy of it. A framed editor
	 * disposes its window afterwards; an unframed panel is left to its owner.
	 */
	final class FinishedHandler implements ActionListener {
		private final boolean cancel;

		public FinishedHandler(boolean cancel) {
			this.cancel = cancel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (cancel) {
				requester.handleImage(null);
			} else {
				// Merge any active selection into the buffer before handing it out.
				setSelectionActive(false);
				// The row arrays are copied so later edits here do not change the grid handed out;
				// the PictureElement objects themselves are shared.
				requester.handleImage(new Image(copyOf(buffer), 1, 1, new TextAreaBlock[0]));
			}

			if (framed) {
				frame.dispose();
			}
		}

		/**
		 * Returns null for a null grid, and copies each row to its own length, so uneven rows keep
		 * their widths.
		 */
		private PictureElement[][] copyOf(PictureElement[][] original) {
			if (original == null) {
				return null;
			}

			PictureElement[][] copy = new PictureElement[original.length][];
			for (int i = 0; i < (original.length); i++) {
				copy[i] = Arrays.copyOf(original[i], original[i].length);
			}

			return copy;
		}
	}

	/**
	 * Sets actionMode and enables the buttons that fit it. In paint mode, paste is only ever
	 * turned on, once a clipboard exists.
	 */
	private void setMode(int mode) {
		actionMode = mode;

		switch (mode) {
		case MODE_PAINT:
			colorOnButton.setEnabled(true);
			colorOffButton.setEnabled(true);

			if (!simplifiedInterface) {
				brush1x1Button.setEnabled(true);
				brush3x3Button.setEnabled(true);
				brush5x5Button.setEnabled(true);

				cutButton.setEnabled(false);
				copyButton.setEnabled(false);
				if (clipboard != null) {
					pasteButton.setEnabled(true);
				}

				reverseButton.setEnabled(false);
				flipButton.setEnabled(false);
			}

			break;

		case MODE_SELECT:
			// Selecting the button fires its listener only if it was not already selected.
			// drawSelectingBox is cleared so a stale rubber band is not drawn.
			toolSelectButton.setSelected(true);
			drawSelectingBox = false;

			colorOnButton.setEnabled(false);
			colorOffButton.setEnabled(false);

			brush1x1Button.setEnabled(false);
			brush3x3Button.setEnabled(false);
			brush5x5Button.setEnabled(false);

			// Cut, copy, flip and reverse become available only when a selection already exists.
			if (selectionActive) {
				cutButton.setEnabled(true);
			}
			if (selectionActive) {
				copyButton.setEnabled(true);
			}
			if (clipboard != null) {
				pasteButton.setEnabled(true);
			}

			if (selectionActive) {
				reverseButton.setEnabled(true);
			}
			if (selectionActive) {
				flipButton.setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Activating only enables buttons, so callers must fill selection and set its position and
	 * size beforehand. Deactivating merges a live selection into buffer and then zeroes its size.
	 */
	private void setSelectionActive(boolean active) {
		if (active) {
			if (!simplifiedInterface) {
				cutButton.setEnabled(true);
				copyButton.setEnabled(true);
				flipButton.setEnabled(true);
				reverseButton.setEnabled(true);
			}
		} else {
			// Merge the image selection into the backing buffer since it
			// no longer exists.
			if (selectionActive) {
				// mergeSelectionIn calls setMode while selectionActive is still true, which may
				// re-enable cut and copy. The disabling below runs after it, so they end up
				// disabled.
				mergeSelectionIn();
			}

			// Ensure selection size is correctly zero'd out.
			selectionWidth = 0;
			selectionHeight = 0;

			if (!simplifiedInterface) {
				cutButton.setEnabled(false);
				copyButton.setEnabled(false);
				flipButton.setEnabled(false);
				reverseButton.setEnabled(false);
			}
		}

		// Assigned last, so mergeSelectionIn and setMode above still see the old value.
		selectionActive = active;
	}

	/**
	 * Stores the given array itself, so callers pass a fresh copy from copyRect. clipboardLock is
	 * released before the editors lock is taken, so the two locks are never held together here.
	 */
	private void setClipboard(PictureElement[][] buf) {
		// Set the data in the clipboard.
		synchronized (clipboardLock) {
			clipboard = buf;
		}

		// Enable the paste options
		synchronized (editors) {
			for (Iterator<ImageEditingFrame> i = editors.iterator(); i.hasNext(); ) {
			    // This editor is notified along with all the others.
			    i.next().clipboardActive();
			}
		}
	}

	/**
	 * Called for every editor in the list, including simplified ones whose paste button was never
	 * created.
	 */
	private synchronized void clipboardActive() {
        if (pasteButton != null)
            pasteButton.setEnabled(true);
    }

	/**
	 * Sets currentTool, then the guideline flag, mode and brush buttons for it, and repaints.
	 */
	private void setTool(int tool) {
		currentTool = tool;

		switch (tool) {
		case TOOL_TEXT:
			drawGuideline = false;
			setMode(MODE_PAINT);

			if (!simplifiedInterface) {
				brush1x1Button.setEnabled(false);
				brush3x3Button.setEnabled(false);
				brush5x5Button.setEnabled(false);
			}
			break;

		case TOOL_SELECT:
			drawGuideline = false;
			setMode(MODE_SELECT);
			break;

		case TOOL_PASTE:
		case TOOL_ADDITIVE_PASTE:
			break;

		case TOOL_CIRCLE:
			// Pen, line and circle merge any floating selection into the board before painting.
			// The text tool keeps it, so text can be drawn into an active selection.
			drawGuideline = false;

			setSelectionActive(false);
			setMode(MODE_PAINT);

			if (!simplifiedInterface) {
				// The circle fills cells directly and ignores the brush size, so the brush choice
				// is disabled.
				brush1x1Button.setEnabled(false);
				brush3x3Button.setEnabled(false);
				brush5x5Button.setEnabled(false);
			}
			break;

		case TOOL_LINE:
			// The line tool starts with its preview shown; mouseMoved fills in the coordinates
			// once a first point exists.
			drawGuideline = true;

			setSelectionActive(false);
			setMode(MODE_PAINT);
			if (!simplifiedInterface) {
				brush1x1Button.setEnabled(true);
				brush3x3Button.setEnabled(true);
				brush5x5Button.setEnabled(true);
			}
			break;

		case TOOL_PEN:
			drawGuideline = false;

			setSelectionActive(false);
			setMode(MODE_PAINT);
			if (!simplifiedInterface) {
				brush1x1Button.setEnabled(true);
				brush3x3Button.setEnabled(true);
				brush5x5Button.setEnabled(true);
			}
			break;

		case TOOL_MOVE:
			drawGuideline = false;
			// Moving keeps the selection live and uses the selection mode's buttons.
			setMode(MODE_SELECT);
			break;
		}

		drawingArea.repaint();
	}

	/////////////////////////////////////
	// BEGIN PAINT BRUSHES
	/////////////////////////////////////
	class TempBrush extends PaintBrush {
		/**
		 * Sets one cell; points off the board are ignored, so callers may pass any coordinates.
		 */
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			if (x >= 0 && x < boardWidth && y >= 0 && y < boardHeight) {
				buffer[y][x] = color;
			}
		}
	}

	class TempBrush3 extends PaintBrush {
		/**
		 * Paints a 3x3 square centred on the point and skips each cell off the board separately.
		 * At (0,0) only the four cells (0,0), (1,0), (0,1) and (1,1) are set.
		 */
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			for (int i = y - 1; i <= y + 1; i++)
				for (int j = x - 1; j <= x + 1; j++) {
					if (j < 0 || j >= boardWidth || i < 0 || i >= boardHeight) {
						continue;
					}
					buffer[i][j] = color;
				}
		}
	}

	class TempBrush5 extends PaintBrush {
		/**
		 * Same as the 3x3 brush with a reach of two; at a corner such as (0,0) only 9 of the 25
		 * cells fall on the board.
		 */
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			for (int i = y - 2; i <= y + 2; i++)
				for (int j = x - 2; j <= x + 2; j++) {
					if (j < 0 || j >= boardWidth || i < 0 || i >= boardHeight) {
						continue;
					}
					buffer[i][j] = color;
				}
		}
	}

	/////////////////////////////////////
	// END PAINT BRUSHES
	/////////////////////////////////////	

	/////////////////////////////////////
	// BEGIN RECTANGLE SELECTION OPERATIONS --- DEALS WITH MANIPULATING A STRUCTURE IN MEMORY 
	/////////////////////////////////////
	private final PictureElement[][] copyRect(PictureElement[][] sourceBuffer, int[] rect) {
		// rect is {x, y, width, height}.
		return copyRect(sourceBuffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Returns a new h by w array of references taken from (x, y) in the source. There is no
	 * clipping, so the rectangle must lie inside sourceBuffer.
	 */
	private final PictureElement[][] copyRect(PictureElement[][] sourceBuffer, int x, int y, int w, int h) {
		PictureElement[][] copy = new PictureElement[h][];

		for (int i = 0; i < h; i++) {
			copy[i] = new PictureElement[w];
			for (int j = 0; j < w; j++) {
				copy[i][j] = sourceBuffer[y + i][x + j];
			}
		}

		return copy;
	}

	private final void copyRect(PictureElement[][] source, int[] srect, PictureElement[][] dest, int[] drect) {
		// srect is {x, y, width, height} and drect is {x, y}, of which only the position is used.
		copyRect(source, srect[0], srect[1], srect[2], srect[3], dest, drect[0], drect[1]);
	}

	private final void copyRect(PictureElement[][] source, int[] srect, PictureElement[][] dest, int dx, int dy) {
		copyRect(source, srect[0], srect[1], srect[2], srect[3], dest, dx, dy);
	}

	// Copy a region from one rectangle to another.
	private final void copyRect(PictureElement[][] source, int sx, int sy, int sw, int sh, PictureElement[][] dest, int dx, int dy) {
		int destHeight;
		int destWidth;

		// An empty source or destination copies nothing. Otherwise the destination's width is read
		// from its first row.
		if ((source.length == 0) || (dest.length == 0)) {
			return;
		}

		destHeight = dest.length;
		destWidth = dest[0].length;

		// Start copying from the source location, loaded at the dest
		// location, clipped to the dest buffer bounds.
		for (int i = max(dy, 0), si = dy < 0 ? sy - dy : sy; si < sy + sh && i < destHeight; si++, i++) {
			for (int j = max(dx, 0), sj = dx < 0 ? sx - sx : sx; sj < sx + sw && j < destWidth; sj++, j++) {
				dest[i][j] = source[si][sj];
			}
		}
	}

	private void fillRect(PictureElement[][] buffer, PictureElement color, int[] rect) {
		fillRect(buffer, color, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Rows are clipped at the buffer's bottom, but the column range goes straight to Arrays.fill,
	 * which throws if it runs outside a row. Callers here pass whole-board bounds.
	 */
	private void fillRect(PictureElement[][] buffer, PictureElement color, int x, int y, int w, int h) {
		for (int i = y; i < min(y + h, buffer.length); i++) {
			Arrays.fill(buffer[i], x, x + w, color);
		}
	}

	private void killRect(PictureElement[][] buffer, int[] rect) {
		killRect(buffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Clips both axes to the buffer, so negative or overhanging rectangles are accepted. The
	 * column limit comes from row 0's width.
	 */
	private void killRect(PictureElement[][] buffer, int x, int y, int w, int h) {
		for (int i = max(y, 0); i < min(y + h, buffer.length); i++) {
			for (int j = max(x, 0); j < min(x + w, buffer[0].length); j++) {
				buffer[i][j] = backgroundColor;
			}
		}
	}

	private void flipRegion(PictureElement[][] drawBuffer, int[] rect) {
		flipRegion(drawBuffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Swaps row y+i with row y+h-1-i for the first h/2 rows. With h = 5 rows, 0 and 4 swap, 1 and
	 * 3 swap, and row 2 stays.
	 */
	private void flipRegion(PictureElement[][] drawBuffer, int x, int y, int w, int h) {
		int lastIndex = h - 1;

		for (int i = 0; i < h / 2; i++) {
			for (int j = x; j < x + w; j++) {
				PictureElement tmp = drawBuffer[y + i][j];
				drawBuffer[y + i][j] = drawBuffer[y + lastIndex - i][j];
				drawBuffer[y + lastIndex - i][j] = tmp;
			}
		}
	}

	private void reverseRegion(PictureElement[][] drawBuffer, int[] rect) {
		reverseRegion(drawBuffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Swaps columns from both ends inward in each row; w = 4 swaps 0 with 3 and 1 with 2, and an
	 * odd width leaves its middle column in place.
	 */
	private void reverseRegion(PictureElement[][] drawBuffer, int x, int y, int w, int h) {
		int lastIndex = w - 1;

		for (int i = y; i < y + h; i++) {
			for (int j = 0; j < w / 2; j++) {
				PictureElement tmp = drawBuffer[i][x + j];
				drawBuffer[i][x + j] = drawBuffer[i][x + lastIndex - j];
				drawBuffer[i][x + lastIndex - j] = tmp;
			}
		}
	}
	/////////////////////////////////////
	// END RECTANGLE SELECTION OPERATIONS 
	/////////////////////////////////////

	/////////////////////////////////////
	// BEGIN HANDLERS FOR CONTEXT MENU BUTTONS
	// EDIT AREA
	/////////////////////////////////////
	private final void editCut() {
		// Copy the selection out into the clipboard.
		setClipboard(copyRect(selection, 0, 0, selectionWidth, selectionHeight));

		// Kill both the original and selection area after the copy
		// out.
		killRect(selection, 0, 0, selectionWidth, selectionHeight);
		// getSelectionRect normalises the stored corners into {x, y, w, h}, and killRect clips
		// that rectangle to the board.
		killRect(buffer, getSelectionRect());

		// Save the undo state and repaint.
		state.saveState();
		drawingArea.repaint();
		if (usePreview) {
			previewArea.repaint();
		}
	}

	private final void editCopy() {
		// Copy only the bits actually in the selection area into the
		// clipboard.
		setClipboard(copyRect(selection, 0, 0, selectionWidth, selectionHeight));

		// Save the undo state and repaint.
		state.saveState();
		// A copy changes neither buffer nor selection, so the saveState just before usually finds
		// no difference and records nothing.
		drawingArea.repaint();
		if (usePreview) {
			previewArea.repaint();
		}
	}

	/**
	 * With a live selection, the clipboard overwrites its top-left cells, clipped to the selection
	 * array, and the selection keeps its size. Otherwise a new selection of the clipboard's size
	 * is centred on the board: a 20x10 clip on a 96x32 board lands at 38,11. No undo step is taken
	 * here; the next saveState, such as the next mouse release, records the paste.
	 */
	private final void editPaste() {
		// The volatile reference is read without the lock for this early check.
		if ((clipboard == null) || (clipboard.length == 0)) {
			return;
		}

		// If there's a selection area defined, paste the clipboard contents
		// into the selection.
		if (selectionActive) {
			synchronized (clipboardLock) {
				pasteRect(clipboard, selection, 0, 0);
			}
		} else {
			// Paste the contents directly into a selection area.
			synchronized (clipboardLock) {
				// Set size of the selection.
				selectionHeight = clipboard.length;
				// The length check above guarantees row 0 exists.
				selectionWidth = clipboard[0].length;

				pasteRect(clipboard, selection, 0, 0);
			}

			// Make selection active.
			selectionX = (boardWidth / 2) - (selectionWidth / 2);
			selectionY = (boardHeight / 2) - (selectionHeight / 2);
			// Records the inclusive corners so getSelectionRect and a later cut see the pasted
			// area.
			setSelectionRect();
			setSelectionActive(true);
			// setSelectionActive runs first, so setMode(MODE_SELECT) inside setTool finds the
			// selection live and enables cut, copy, flip and reverse.
			setTool(TOOL_SELECT);
		}

		drawingArea.repaint();
		if (usePreview) {
			previewArea.repaint();
		}
	}

	/**
	 * Flips the colour buttons instead of the fields, so their listeners swap currentColor and
	 * backgroundColor together.
	 */
	public void switchForegroundAndBackground() {
		if (colorOnButton.isSelected()) {
			colorOffButton.setSelected(true);
		} else {
			colorOnButton.setSelected(true);
		}
	}
	/////////////////////////////////////
	// END HANDLERS FOR CONTEXT MENU BUTTONS
	/////////////////////////////////////

	/////////////////////////////////////
	// BEGIN PIXEL COPYING ROUTINES DEAL WITH IMAGE BUFFERS
	/////////////////////////////////////
	private final void pasteRect(PictureElement[][] source, PictureElement[][] dest, int x, int y) {
		// Clips only at the destination's bottom and right edges, so x and y must not be negative.
		// A 40-wide source pasted at x = 70 into a 96-wide destination copies 26 columns.
		int iBound = Math.min(source.length, dest.length - y);
		int jBound = Math.min(source[0].length, dest[0].length - x);

		for (int i = 0; i < iBound; i++) {
			for (int j = 0; j < jBound; j++) {
				dest[y + i][x + j] = source[i][j];
			}
		}
	}

	/**
	 * Same clipping as pasteRect, but each destination cell becomes its own add() with the source
	 * cell.
	 */
	private final void pasteRectAdditive(PictureElement[][] source, PictureElement[][] dest, int x, int y) {
		int iBound = Math.min(source.length, dest.length - y);
		int jBound = Math.min(source[0].length, dest[0].length - x);

		for (int i = 0; i < iBound; i++) {
			for (int j = 0; j < jBound; j++) {
				dest[y + i][x + j] = dest[y + i][x + j].add(source[i][j]);
			}
		}
	}
	/////////////////////////////////////
	// END PIXEL COPYING ROUTINES
	/////////////////////////////////////

	private void mergeSelectionIn() {
		// Clip the selection rectangle to the backing buffer and copy it.
		copyRect(selection, max(0, 0 - selectionX), max(0, 0 - selectionY), min(selectionWidth, selectionWidth + selectionX),
				min(selectionHeight, selectionHeight + selectionY), buffer, max(selectionX, 0), max(selectionY, 0));

		// Restore the selection coordinates to the correct onscreen position.
		selectionCoordinates[0] = max(selectionX, 0);
		// The corners are clipped to the board. A selection at x = -3 with width 10 copies source
		// columns 3 to 9 into board columns 0 to 6, and its stored corners become 0 and 6.
		selectionCoordinates[1] = max(selectionY, 0);
		// Corners are inclusive; a 10-wide selection at x = 90 on a 96-wide board ends at column
		// 95.
		selectionCoordinates[2] = min(selectionX + selectionWidth - 1, boardWidth - 1);
		selectionCoordinates[3] = min(selectionY + selectionHeight - 1, boardHeight - 1);

		// Show the current mode.
		if (currentTool == TOOL_SELECT) {
			// Restores the buttons for the current tool; setSelectionActive then disables the
			// selection-only buttons.
			setMode(MODE_SELECT);
		} else {
			setMode(MODE_PAINT);
		}

		drawingArea.repaint();
		if (usePreview) {
			previewArea.repaint();
		}
	}

	private void drawText(int x, int y) {
		// The dialog is modal, so setVisible below blocks until a button disposes it, and the
		// fields it sets are read right after.
		final JDialog dialog = new JDialog(frame, TR.get("Enter text"), true);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		// Text to draw.
		final JTextField text;
		{
			text = new JTextField(20);
			pane.add(text);
		}

		// Font to draw with.
		final JComboBox<DisplayFont> fonts;
		{
			// Lists every font the manager returns; the chosen item is cast back to DisplayFont
			// when Draw is pressed.
			fonts = new JComboBox<DisplayFont>(fontManager.getFonts());
			pane.add(fonts);
		}

		// OK/Cancel buttons.
		{
			JPanel p = new JPanel();
			pane.add(p);
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

			p.add(Box.createHorizontalGlue());

			JButton button;
			button = new JButton(TR.get("Cancel"));
			p.add(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					textToDraw = null;
					fontToDrawWith = null;
					dialog.dispose();
				}
			});
			button = new JButton(TR.get("Draw"));
			p.add(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					textToDraw = text.getText();
					fontToDrawWith = (DisplayFont) fonts.getSelectedItem();
					dialog.dispose();
				}
			});
		}

		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);

		if ((textToDraw == null) || (fontToDrawWith == null)) {
			return;
		}

		// Render the text with the given font into a new buffer.
		DisplayBuffer dbuf = new DisplayBuffer(new NullDisplayPanel(boardWidth, boardHeight), fontManager);
		DisplayFontCharacter[] chars = fontToDrawWith.getChars(textToDraw);
		dbuf.drawChars(0, 0, chars, chars.length);
		PictureElement[][] buf = dbuf.getBuffer();
		// Width of the rendered string in cells, used to size or clip the selection.
		int stringWidth = DisplayBuffer.calculateStringLength(chars);
		
		// If a selection is currently active, mask the selection with the
		// rendered text.
		if (selectionActive) {
			// Put the characters into the selection area at the given x, y
			// position.
			for (int i = max(0, y - selectionY), bi = 0; i < min(y + fontToDrawWith.height, selectionHeight); i++, bi++) {
				for (int j = max(0, x - selectionX), bj = 0; j < min(selectionWidth, stringWidth); j++, bj++) {
					selection[i][j] = selection[i][j].scale(buf[bi][bj].intensity());
				}
			}
		}

		// Otherwise create a selection area with the rendered text, masked
		// with the current brush color.
		else {
			// Set the size of the new boundary selection area.
			selectionX = x;
			// The new selection starts at the clicked cell. Its width and height are clipped to
			// the board size, not to the space left after the click point.
			selectionY = y;
			selectionWidth = min(stringWidth, boardWidth);
			selectionHeight = min(fontToDrawWith.height, boardHeight);
			
			// Start from the nominal font height and shrink the selection
			// to fit by clipping off blank rows from the top and bottom.
			int topBlank = 0;
			// For example, a font 8 rows high whose rendered text leaves rows 0 and 7 empty gives
			// topBlank 1 and bottomBlank 1, so the selection becomes 6 rows high.
			int bottomBlank = 0;
			{
				// Clip off unused space off the top of the selection.
				boolean rowIsBlank = true;
				for (int i = 0; i < selectionHeight; i++) {
					rowIsBlank = true;
					for (int j = 0; rowIsBlank && j < selectionWidth; j++) {
						if (buf[i][j].intensity() > 0) {
							rowIsBlank = false;
						}
					}

					if (rowIsBlank) {
						topBlank++;
					} else {
						// Jumping i to the end stops the scan at the first row with any lit cell;
						// the bottom scan below does the same with -1.
						i = selectionHeight;
					}
				}

				// Clip off unused space off the bottom of the selection.
				for (int i = selectionHeight - 1; i >= 0; i--) {
					rowIsBlank = true;
					for (int j = 0; rowIsBlank && j < selectionWidth; j++) {
						if (buf[i][j].intensity() > 0) {
							rowIsBlank = false;
						}
					}

					if (rowIsBlank) {
						bottomBlank++;
					} else {
						i = -1;
					}
				}

				selectionHeight -= topBlank + bottomBlank;
			}

			// Copy the bits from the temporary buffer, shifting up any
			// blank space and scaling the current brush color by the
			// text intensity.
			for (int i = 0; i < selectionHeight; i++) {
				for (int j = 0; j < selectionWidth; j++) {
					// Rows are read shifted by topBlank, so the first lit row lands in selection
					// row 0 while selectionY stays at the click. Each cell is currentColor scaled
					// by the text's intensity there.
					selection[i][j] = currentColor.scale(buf[i + topBlank][j].intensity());
				}
			}

			// Leave the text as an active selection.
			setTool(TOOL_SELECT);
			setSelectionActive(true);
		}
	}

	/**
	 * Plain int helpers used throughout for clipping.
	 */
	private static final int min(int a, int b) {
		return a < b ? a : b;
	}

	private static final int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Reuses r when given. It converts two board cells to a screen rectangle covering both
	 * inclusively, without the centring offset. With pw = 7 and cells (2,3) and (5,1): x = 14, y =
	 * 7, width = 42 - 14 = 28, height = 28 - 7 = 21.
	 */
	public Rectangle calculateDirtyRectangle(Rectangle r, int x1, int y1, int x2, int y2) {
		if (r == null) {
			r = new Rectangle();
		}

		// Dirty rectangle not including border.
		// upper left x
		int pw = getPixelAreaWidth();
		r.x = min(x1, x2) * pw;
		// upper left y
		r.y = min(y1, y2) * pw;
		// width, spanning both points inclusively
		r.width = max(x1 + 1, x2 + 1) * pw - r.x;
		// height, spanning both points inclusively
		r.height = max(y1 + 1, y2 + 1) * pw - r.y;

		return r;
	}

	private boolean areCoordsInSelection(int x, int y) {
		// Both bounds are inclusive. For a selection at x = 10 with width 5, any x from 10 to 15
		// qualifies.
		if (selectionX <= x && selectionY <= y && x <= (selectionX + selectionWidth) && y <= (selectionY + selectionHeight)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reused by the pen so each press updates one Rectangle instead of allocating.
	 */
	Rectangle dirtyRectangle = new Rectangle();

	/////////////////////////////////////
	// BEGIN EVENT HANDLERS
	/////////////////////////////////////

	@Override
	public void mousePressed(MouseEvent ev) {
		int pw = getPixelAreaWidth();
		// Screen to cell, clamped to the board. With pw 7 and offset 5, an event at x = 40 gives
		// (40 - 5) / 7 = 5; clicks outside the board land on the nearest edge cell.
		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);
		
		if (x >= boardWidth || y >= boardHeight) {
			return;
		}
		
		// Repaints are coalesced for 20 ms, or for 500 ms when tooltips are off.
		long repaintTime = 20;
		if (!useTooltips) {
			repaintTime = 500;
		}

		// Drawing with the left mouse button.
		if ((ev.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK
				&& (actionMode == MODE_PAINT || actionMode == MODE_SELECT)) {
			// Only a press with the left button held reaches these tools.
			switch (currentTool) {
			case TOOL_SELECT:
				if (selectionActive) {
					// A click inside a live selection just records the grab point for dragging. A
					// click outside merges the selection and starts a new rubber band at that
					// cell.
					if (areCoordsInSelection(x, y)) {
						lastX = x;
						lastY = y;
					} else {
						setSelectionActive(false);
						selectionCoordinates[0] = selectionCoordinates[2] = x;
						selectionCoordinates[1] = selectionCoordinates[3] = y;
					}
				} else {
					selectionCoordinates[0] = selectionCoordinates[2] = x;
					selectionCoordinates[1] = selectionCoordinates[3] = y;
				}

				drawingArea.repaint(repaintTime);
				break;

			case TOOL_PEN:
				// A shift-click with the pen joins the previous point to this one with the current
				// brush.
				if (lastX >= 0 && ev.isShiftDown()) {
					currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y);
					dirtyRectangle = calculateDirtyRectangle(dirtyRectangle, lastX, lastY, x, y);
				} else {
					currentBrush.draw(buffer, currentColor, x, y);
					dirtyRectangle = calculateDirtyRectangle(dirtyRectangle, x, y, x, y);
				}

				drawingArea.repaint(repaintTime);
				if (usePreview) {
					previewArea.repaint(repaintTime);
				}
				break;

			case TOOL_LINE:
				// Each click joins the previous click; the very first click only paints a dot.
				if (lastX >= 0) {
					currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y);
				} else {
					currentBrush.draw(buffer, currentColor, x, y);
				}

				drawingArea.repaint(repaintTime);
				if (usePreview) {
					previewArea.repaint(repaintTime);
				}
				break;

			case TOOL_CIRCLE:
				// Only the centre is fixed here; drag and release take the radius from the
				// pointer.
				centerX = x;
				centerY = y;
				break;

			case TOOL_TEXT:
				// Opens the modal text dialog and returns once the text has been drawn or the
				// dialog cancelled.
				drawText(x, y);
				drawingArea.repaint(repaintTime);
				if (usePreview) {
					previewArea.repaint(repaintTime);
				}
				break;

			case TOOL_PASTE:
			case TOOL_ADDITIVE_PASTE:
				break;
			}

			// Updated after every left press whatever the tool, so the next shift-click, line or
			// drag starts here.
			lastX = x;
			lastY = y;
		}
	}

	@Override
	public void mouseDragged(MouseEvent ev) {
		// Converts the position exactly as mousePressed does.
		int pw = getPixelAreaWidth();

		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);
		
		if (x >= boardWidth || y >= boardHeight) {
			return;
		}

		if (actionMode == MODE_SELECT || actionMode == MODE_PAINT) {
			switch (currentTool) {
			case TOOL_SELECT:
				if (selectionActive) {
					// Moves the selection by the change in cells since the last event, with no
					// clamping. Grabbing at x = 10 with selectionX = 5 and dragging to cell 0
					// leaves selectionX at -5.
					selectionX += x - lastX;
					selectionY += y - lastY;
				} else {
					selectionCoordinates[2] = x;
					selectionCoordinates[3] = y;
					// Turns on the rubber band painted from selectionCoordinates.
					drawSelectingBox = true;
				}

				// Repaints only when the pointer has moved to another cell.
				if (!(x == lastX && y == lastY)) {
					drawingArea.repaint();
					if (usePreview) {
						previewArea.repaint();
					}
				}

				lastX = x;
				lastY = y;
				break;

			case TOOL_PASTE:
				break;

			case TOOL_PEN:
			case TOOL_LINE:
				// Joins consecutive drag points with a line, so fast movement leaves no gaps
				// between sampled positions.
				if ((ev.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
					if (!(x == lastX && y == lastY)) {
						currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y);

						lastX = x;
						lastY = y;

						drawingArea.repaint();
						if (usePreview) {
							previewArea.repaint();
						}
					}
				}
				break;

			case TOOL_CIRCLE:
				// Shows the translucent preview oval; the circle is committed only on release.
				drawCircle = true;

				// Euclidean distance in cells; dragging from (10,5) to (13,9) gives 5.0.
				circleRadius = Math.sqrt(((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY)));

				drawingArea.repaint();
				break;

			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		int pw = getPixelAreaWidth();
		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);

		// Only the circle and the rubber band act on release.
		if (actionMode == MODE_PAINT) {
			if (currentTool == TOOL_CIRCLE) {
				circleRadius = Math.sqrt(((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY)));

				// Rounds up, so 2.1 gives 3. Exactly 3.0 becomes 3.999999, which truncates to 3.
				int maxRadius = (int) (circleRadius + 0.999999);

				// color all pixels in-between the circle's
				// bounding box, that are inside the circle
				// radius, arbitrarily comparing the center of
				// the pixel to determine if the pixel is inside
				// the circle's radius.
				double fudgeFactor;
				// A cell is filled when its centre distance plus fudgeFactor is below the radius,
				// so a larger factor shrinks the disc. With radius 2 and 0.35355, cells at
				// distance 1 (1.354) and 1.414 (1.768) are filled, but distance 2 (2.354) is not,
				// giving a 3x3 block.
				if (circleRadius > 3.0) {
					fudgeFactor = 0.942809;
				} else {
					fudgeFactor = 0.35355;
				}

				// Clip the bounding box to the board.
				int minI = Math.max(0 - centerY, -maxRadius);
				// Clips the bounding box to the board. With centerX 1 and maxRadius 3, minJ is
				// max(-1, -3) = -1, so the scan starts at column 0.
				int maxI = Math.min(boardHeight - 1 - centerY, maxRadius);
				int minJ = Math.max(0 - centerX, -maxRadius);
				int maxJ = Math.min(boardWidth - 1 - centerX, maxRadius);

				for (int i = minI; i <= maxI; i++) {
					for (int j = minJ; j <= maxJ; j++) {
						int ptX = centerX + j;
						int ptY = centerY + i;
						// fudgeFactor adjusts the decision for pixels that
						// sit near the circle's radius.

						double dist = Math.sqrt(((centerX - ptX) * (centerX - ptX)) + ((centerY - ptY) * (centerY - ptY)))
								+ fudgeFactor;

						if (dist < circleRadius) {
							buffer[ptY][ptX] = currentColor;
						}
					}
				}

				// Turns off the preview oval now that the cells are written.
				drawCircle = false;
				drawingArea.repaint();
				if (usePreview) {
					previewArea.repaint();
				}
			}
		} else if (actionMode == MODE_SELECT) {
			// There's no current selection region, so this operation
			// draws out a rectangle which the current image glops into.
			if (currentTool == TOOL_SELECT && drawSelectingBox) {
				// Closes the rubber band at the release cell; makeSelection then lifts that area
				// off the board into a floating selection.
				selectionCoordinates[2] = x;
				selectionCoordinates[3] = y;
				drawSelectingBox = false;

				makeSelection();

				if (!(x == lastX && y == lastY)) {
					drawingArea.repaint();
				}
			}

		}

		// Called on every release in any mode; isDifferent discards no-change states. Because
		// drags never save, a whole stroke or move becomes one undo step.
		state.saveState();
	}

	@Override
	public void mouseMoved(MouseEvent ev) {
		// Converts the position exactly as mousePressed does.
		int pw = getPixelAreaWidth();
		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);

		// Update the coordinate box with the graphics board position for
		// where the mouse is currently in the image.
		if (useTooltips) {
			// Columns count from 1 and rows from the bottom, so on a 32-row board, row 0 shows as
			// 032 and row 31 as 001.
			StringBuffer coords = new StringBuffer(10);
			coords.append(coordinateFormat.format(x + 1));
			coords.append(",");
			coords.append(coordinateFormat.format(boardHeight - y));

			coordinateLabel.setText(coords.toString());
		}
		
		
		if (actionMode == MODE_PAINT) {
			// The line preview follows the pointer for the line tool, and for the pen while shift
			// is held.
			if (currentTool == TOOL_LINE || (currentTool == TOOL_PEN && (ev.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK)) {
				if (lastX >= 0) {
					// Draw on rectangle center
					int mid = pw / 2;
					// Joins the centres of the last and current cells. With pw 7, mid is 3, so
					// cell 2 maps to 17. No centring offset is added because the painter
					// translates to the board's origin first.
					guideline[0] = pw * lastX + mid;
					guideline[1] = pw * lastY + mid;
					guideline[2] = pw * x + mid;
					guideline[3] = pw * y + mid;

					drawGuideline = true;

					drawingArea.repaint();
				}
			} else if (currentTool == TOOL_PEN && drawGuideline) {
				drawGuideline = false;
				drawingArea.repaint();
			}
		} else if (actionMode == MODE_SELECT) {
			if (selectionActive) {
				if (useCustomCursors) {
					drawingArea.setCursor(cursors[TOOL_MOVE]);
				} else {
					drawingArea.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent ev) {
		// Gives the canvas keyboard focus so the shortcuts below work without a click.
		drawingArea.requestFocusInWindow();
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
	}

	@Override
	public void mouseExited(MouseEvent ev) {
	}

	@Override
	public void keyTyped(KeyEvent ev) {
		// Letter shortcuts select the matching toggle button, whose listener then calls setTool.
		// The select and text shortcuts do nothing in the simplified layout, where those buttons
		// do not exist.
		char chr = ev.getKeyChar();
		switch (chr) {
		case 'N':
		case 'n': {
			toolPenButton.setSelected(true);
			break;
		}
		case 'L':
		case 'l': {
			toolLineButton.setSelected(true);
			break;
		}
		case 'C':
		case 'c': {
			toolCircleButton.setSelected(true);
			break;
		}
		case 'T':
		case 't': {
			if (!simplifiedInterface) {
				toolTextButton.setSelected(true);
			}
			break;
		}
		case 'R':
		case 'r': {
			if (!simplifiedInterface) {
				toolSelectButton.setSelected(true);
			}
			break;
		}
		case 'X':
		case 'x': {
			switchForegroundAndBackground();
			break;
		}
		}
	}

	@Override
	public void keyPressed(KeyEvent ev) {
		// Ctrl shortcuts: copy and cut need a live selection, while paste, undo and redo check
		// their own preconditions.
		final int code = ev.getKeyCode();
		
		if (ev.isControlDown()) {
			switch (code) {
			case KeyEvent.VK_C:
				if (selectionActive) {
					editCopy();
				}
				break;
			case KeyEvent.VK_V:
				editPaste();
				break;
			case KeyEvent.VK_X:
				if (selectionActive) {
					editCut();
				}
				break;
			case KeyEvent.VK_Y:
				state.redo();
				break;
			case KeyEvent.VK_Z:
				state.undo();
				break;
			}
		}

		// Shift swaps the pen cursor for the line cursor only when custom cursors are in use.
		if (actionMode == MODE_PAINT && currentTool == TOOL_PEN && code == KeyEvent.VK_SHIFT) {
			if (useCustomCursors)
				drawingArea.setCursor(cursors[TOOL_LINE]);
		}
	}

	@Override
	public void keyReleased(KeyEvent ev) {
		final int code = ev.getKeyCode();
		
		if (actionMode == MODE_PAINT && currentTool == TOOL_PEN && code == KeyEvent.VK_SHIFT) {
			if (useCustomCursors)
				drawingArea.setCursor(cursors[TOOL_PEN]);
		}
	}

	/////////////////////////////////////
	// END EVENT HANDLERS
	/////////////////////////////////////

	private final int[] getSelectionRect() {
		// Normalises the stored corners into {x, y, width, height}, counting both corners
		// inclusively. Corners (5,8) and (2,3) give {2, 3, 4, 6}.
		int[] ret = new int[4];

		if (selectionCoordinates[0] < selectionCoordinates[2]) {
			ret[0] = selectionCoordinates[0];
		} else {
			ret[0] = selectionCoordinates[2];
		}

		if (selectionCoordinates[1] < selectionCoordinates[3]) {
			ret[1] = selectionCoordinates[1];
		} else {
			ret[1] = selectionCoordinates[3];
		}

		ret[2] = Math.abs(selectionCoordinates[2] - selectionCoordinates[0]) + 1;
		ret[3] = Math.abs(selectionCoordinates[3] - selectionCoordinates[1]) + 1;

		return ret;
	}

	/**
	 * The inverse of getSelectionRect: position and size become inclusive corners, so 38,11 with
	 * size 20x10 stores 38,11 to 57,20.
	 */
	private final void setSelectionRect() {
		selectionCoordinates[0] = selectionX;
		selectionCoordinates[1] = selectionY;
		selectionCoordinates[2] = selectionX + selectionWidth - 1;
		selectionCoordinates[3] = selectionY + selectionHeight - 1;
	}

	/**
	 * The corners are clamped board cells, so the rectangle always lies on the board. Its cells
	 * are copied into the top-left of selection and then cleared from buffer, leaving the floating
	 * copy as the only one.
	 */
	private void makeSelection() {
		int[] s = getSelectionRect();

		selectionX = s[0];
		selectionY = s[1];
		selectionWidth = s[2];
		selectionHeight = s[3];

		for (int i = 0; i < s[3]; i++) {
			for (int j = 0; j < s[2]; j++) {
				selection[i][j] = buffer[i + s[1]][j + s[0]];
			}
		}

		killRect(buffer, s);
		setSelectionActive(true);
	}

	private final void addToEditorsList() {
		editors.add(this);
	}

	private final void removeFromEditorsList() {
		editors.remove(this);
	}

	/////////////////////////////////////
	// BEGIN INTERNALLY SCOPED CLASS DEFINITIONS
	/////////////////////////////////////

	final class PreviewArea extends JComponent {
		private static final long serialVersionUID = 1L;

		/**
		 * Preview size in screen pixels: the board size times multiplier.
		 */
		int screenWidth;
		int screenHeight;

		/**
		 * Starts as {255,0,0}. ledColor is built from it once in the constructor; setLedColor only
		 * updates the array.
		 */
		int[] rgb = new int[3];
		Color ledColor;
		/**
		 * Shadows the editor's own backgroundColor field inside this class.
		 */
		Color backgroundColor;

		private final int multiplier;
		private final int offset;

		public PreviewArea() {
			rgb[0] = 255;

			ledColor = new Color(rgb[0], rgb[1], rgb[2]);
			backgroundColor = new Color(0, 0, 0);

			// Set the size, scaled depending on how tall the board is.
			{
				// Boards over 80 rows draw one pixel per cell, 61 to 80 rows two, and smaller
				// boards three. A 96x32 board therefore previews at 288x96.
				if (boardHeight > 80) {
					multiplier = 1;
					offset = 0;
				} else if (boardHeight > 60) {
					multiplier = 2;
					offset = 1;
				} else {
					multiplier = 3;
					offset = 1;
				}
				this.screenWidth = boardWidth * multiplier;
				this.screenHeight = boardHeight * multiplier;
				this.setPreferredSize(new Dimension(screenWidth, screenHeight));
			}
		}

		@Override
		public float getAlignmentX() {
			// Centred horizontally when placed in a box layout.
			return (float) 0.5;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Let the graphics object handle the icon position
			g.setPaintMode();

			// Clear to the backroundcolor.
			g.setColor(backgroundColor);
			g.fillRect(x, y, screenWidth, screenHeight);

			// Draw LEDs
			g.setColor(ledColor);
			for (int i = 0; i < boardHeight; i++) {
				for (int j = 0; j < boardWidth; j++) {
					// Each lit cell is drawn as a single dot at multiplier * j + offset, the
					// middle of a 3x3 block at multiplier 3. The threshold is 126 here and 128 in
					// DrawingArea, so intensities 127 and 128 light only in the preview.
					if (buffer[i][j].intensity() > 126) {
						g.drawLine((multiplier * j) + offset, (multiplier * i) + offset, (multiplier * j) + offset,
								(multiplier * i) + offset);
					}
				}
			}

			// Draw minimum boundary selection
			// (smooth edge) on the image board.
			if (selectionActive) {
				g.setColor(COLOR_PREVIEW_SELECTION);
				// Visible width of the selection outline. At x = -3 with width 10 it is 7; at x =
				// 90 with width 10 on a 96-wide board it is 6.
				int mbw = selectionX < 0 ? selectionWidth + selectionX : min(selectionWidth, boardWidth - selectionX);
				int mbh = selectionY < 0 ? selectionHeight + selectionY : min(selectionHeight, boardHeight - selectionY);
				g.drawRect(multiplier * max(selectionX, 0), multiplier * max(selectionY, 0), multiplier * mbw, multiplier * mbh);

				// Draw selection actual shape.
				g.setColor(ledColor);
				int dx = x + (multiplier * max(selectionX, 0));
				int dy = y + (multiplier * max(selectionY, 0));
				// sx and sy skip selection cells hanging off the left or top; sw and sh cut the
				// same amount from the size.
				int sx = max(0, 0 - selectionX);
				int sy = max(0, 0 - selectionY);
				int sw = min(selectionWidth, selectionWidth + selectionX);
				int sh = min(selectionHeight, selectionHeight + selectionY);

				for (int i = 0; i < sh; i++) {
					for (int j = 0; j < sw; j++) {
						// Unlit selection cells are drawn in the background colour, so the
						// floating selection covers the board dots beneath it.
						if (selection[i + sy][j + sx].intensity() > 0) {
							g.setColor(ledColor);
						} else {
							g.setColor(backgroundColor);
						}
						g.drawLine(dx + (multiplier * j) + 1, dy + (multiplier * i) + 1, dx + (multiplier * j) + 1, dy + (multiplier * i) + 1);
					}
				}
			}
		}

		@Override
		public void paint(Graphics g) {
			// Painting always starts at the component's origin.
			paintIcon(null, g, 0, 0);
		}

		public int getIconWidth() {
			return screenWidth;
		}

		public int getIconHeight() {
			return screenHeight;
		}

		public void draw(int[][] buf, int intensity) {

		}

		public void draw(DisplayFrame buffer, int intensity) {

		}

		public int boardWidth() {
			return boardWidth;
		}

		public int boardHeight() {
			return boardHeight;
		}

		public void setLedColor(int red, int green, int blue) {
			rgb[0] = red;
			rgb[1] = green;
			rgb[2] = blue;
		}
	}

	final class DrawingArea extends JComponent {
		private static final long serialVersionUID = 1L;

		/**
		 * Recomputed on every paint, because the cell size follows the component's current size.
		 */
		int screenWidth;
		int screenHeight;

		int[] rgb = new int[3];
		Color ledColor;
		Color backgroundColor;

		public DrawingArea() {
			rgb[0] = 255;

			ledColor = new Color(rgb[0], rgb[1], rgb[2]);
			backgroundColor = new Color(0, 0, 0);

			// Set the size from the pixel size that fits the editor area.
			int pixelWidth = getPixelAreaWidth();
			// At construction the editor's drawingArea field is still null, so the fallback sizes
			// apply. A framed 96x32 board gets min(719/96, 479/32) = 7 pixels per cell and a
			// preferred size of 672x224.
			this.screenWidth = boardWidth * pixelWidth;
			this.screenHeight = boardHeight * pixelWidth;

			Dimension d = new Dimension(screenWidth, screenHeight);
			// BorderLayout's centre still stretches the component beyond this size, which is why
			// paintIcon re-centres the board.
			this.setMinimumSize(d);
			this.setPreferredSize(d);
			this.setMaximumSize(d);
		}

		@Override
		public boolean isOpaque() {
			// paintIcon fills every pixel of the component, so nothing behind it needs painting.
			return true;
		}

		// Draw the LED representation of the supplied pixel buffer, assumed to
		// be the same size as the global board size.
		private final void drawLeds(Graphics g, int x, int y, PictureElement[][] drawBuffer) {
			// Draws the whole array; its size is read from row 0 and the row count.
			drawLeds(g, x, y, drawBuffer, 0, 0, drawBuffer[0].length, drawBuffer.length);
		}

		// Draw the LED representation of the supplied pixel buffer clipped to
		// the given rectangle.
		private final void drawLeds(Graphics g, int x, int y, PictureElement[][] drawBuffer, int sx, int sy, int bufWidth, int bufHeight) {
			// Draw the supplied buffer at the x, y location on the canvas.
			int pw = getPixelAreaWidth();
			// Each lit cell is a square one pixel smaller than the cell, leaving a one-pixel gap
			// where the gridlines fall.
			int rectLength = Math.max(1, pw - 1);

			// The +1 places the squares just past the border and gridline pixels.
			int xo = x + 1;
			int yo = y + 1;
			if (g instanceof LowLevelGraphics && g == null) {
				int[][] buffer = new int[bufHeight][bufWidth];
				for (int i = 0; i < bufHeight; i++) {
					for (int j = 0; j < bufWidth; j++) {
						buffer[i][j] = drawBuffer[i + sy][j + sx].intensity();
					}
				}
				((LowLevelGraphics) g).drawMonochromePixelImage(x, y, buffer, bufWidth, bufHeight, 3, 5, 1);
				return;
			}

			// A cell lights only when its intensity exceeds 128.
			g.setColor(ledColor);
			if (pw > 1) {
				for (int i = 0; i < bufHeight; i++) {
					for (int j = 0; j < bufWidth; j++) {
						if (drawBuffer[i + sy][j + sx].intensity() > 128) {
							g.fillRect(xo + (pw * j), yo + (pw * i), rectLength, rectLength);
						}
					}
				}
			} else {
				// One-pixel cells have no gap to leave, so each lit cell is a single pixel.
				for (int i = 0; i < bufHeight; i++) {
					for (int j = 0; j < bufWidth; j++) {
						if (drawBuffer[i + sy][j + sx].intensity() > 128) {
							g.fillRect(xo + j, yo + i, 1, 1);
						}
					}
				}
			}
		}

		// Drawing area may change size if the parent dialog was resized
		// between calls to paint. It recalculates the pixel width and
		// its offset before each redraw.
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int pixelWidth = getPixelAreaWidth();
			this.screenWidth = boardWidth * pixelWidth;
			this.screenHeight = boardHeight * pixelWidth;
			
			// Available space is at least the board's own size, so the offsets below are never
			// negative.
			int tw = Math.max(screenWidth, (drawingArea != null) ? drawingArea.getWidth() : (framed ? frame.getWidth() : mainPanel.getWidth()));
			int th = Math.max(screenHeight, (drawingArea != null) ? drawingArea.getHeight() : (framed ? frame.getHeight() : mainPanel.getHeight()));

			// Centres the board; a 700-pixel-wide component holding a 672-pixel board gets an
			// offset of 14. The mouse handlers subtract these same offsets.
			drawingAreaOffsetX = (tw - screenWidth) >> 1;
			drawingAreaOffsetY = (th - screenHeight) >> 1;

			// Let the graphics object handle the icon position
			g.setPaintMode();

			// Fill the background of the complete JComponent with a border.
			g.setColor(Color.LIGHT_GRAY);
			// Paints the light-grey margin around the centred board.
			g.fillRect(x, y, this.getWidth(), this.getHeight());

			// Works on a copy so the translate below does not shift the caller's Graphics.
			g = g.create();

			// Clear to the backroundcolor.
			g.translate(drawingAreaOffsetX, drawingAreaOffsetY);
			g.setColor(Color.black);
			g.fillRect(x, y, screenWidth, screenHeight);

			// Draw LEDs of the background image.
			g.setColor(ledColor);

			// Draw the image buffer.
			drawLeds(g, x, y, buffer);

			// Draw a 1 pixel border outline
			g.setColor(COLOR_GRIDLINE);
			// The outline spans 0 to screenWidth inclusive, just outside the last cell.
			g.drawRect(0, 0, screenWidth, screenHeight);

			// Draw the gridlines
			if (drawGridlines && (pixelWidth > 1)) {
				g.setColor(COLOR_GRIDLINE);

				// Draw horizontal lines.
				for (int i = 1; i < boardHeight; i++) {
					// Lines fall on multiples of the cell size, in the gaps drawLeds leaves.
					g.drawLine(0, pixelWidth * i, screenWidth - 1, pixelWidth * i);
				}
				// Draw vertical lines.
				for (int i = 1; i < boardWidth; i++) {
					g.drawLine(pixelWidth * i, 0, pixelWidth * i, screenHeight - 1);
				}
			}

			// Draw the guideline
			if (drawGuideline) {
				g.setColor(COLOR_GUIDELINE);
				g.drawLine(guideline[0], guideline[1], guideline[2], guideline[3]);
			}

			// Draw the selection capture rectangle.
			if (drawSelectingBox) {
				g.setColor(COLOR_SELECTION);
				int[] rect = getSelectionRect();
				// Sizes are scaled by the cell size; rect {2,3,4,6} at 7 pixels per cell draws
				// from (14,21) with size 28x42.
				g.drawRect(pixelWidth * rect[0], pixelWidth * rect[1], pixelWidth * rect[2], pixelWidth * rect[3]);
			}

			// Draw minimum boundary selection on the image board.
			// This is clipped to reflect if the
			// selection sticks off the edge of the board.
			if (selectionActive) {
				g.setColor(COLOR_SELECTION);
				// Clips the outline to the board in the same way as the preview.
				int mbw = selectionX < 0 ? selectionWidth + selectionX : min(selectionWidth, boardWidth - selectionX);
				int mbh = selectionY < 0 ? selectionHeight + selectionY : min(selectionHeight, boardHeight - selectionY);
				g.drawRect(pixelWidth * max(selectionX, 0), pixelWidth * max(selectionY, 0), pixelWidth * mbw, pixelWidth * mbh);

				// Draw selection actual shape.
				g.setColor(ledColor);
				// Only lit selection cells are filled, so where the selection is unlit the board
				// beneath shows through.
				drawLeds(g, x + (pixelWidth * max(selectionX, 0)), y + (pixelWidth * max(selectionY, 0)), selection, max(0, 0 - selectionX),
						max(0, 0 - selectionY), min(selectionWidth, selectionWidth + selectionX),
						min(selectionHeight, selectionHeight + selectionY));
			}
			if (drawCircle) {
				// A radius of at least 1 keeps a zero-length drag visible. Centre (10,5), radius 3
				// and 7-pixel cells give an oval at (52,17) of size 42x42.
				int drawRadius = Math.max(1, (int) circleRadius);
				int offset = pixelWidth / 2;

				g.setColor(COLOR_CIRCLE);
				g.fillOval(((centerX - drawRadius) * pixelWidth) + offset, ((centerY - drawRadius) * pixelWidth) + offset, (pixelWidth * drawRadius) * 2,
						(pixelWidth * drawRadius) * 2);
			}

			if (testColors != null) {
				for (int i=0;i<testColors.length;i++) {
					for (int j=0;j<testColors[0].length;j++) {
						g.setColor(testColors[i][j]);
						g.fillRect(j, i, 1, 1);
					}
				}
			}
		}

		@Override
		public void paint(Graphics g) {
			paintIcon(null, g, 0, 0);
		}

		@Override
		public boolean isFocusable() {
			// Focusable so that requestFocusInWindow succeeds and key events reach the editor.
			return true;
		}

		public int getIconWidth() {
			return screenWidth;
		}

		public int getIconHeight() {
			return screenHeight;
		}

		public void draw(int[][] buf, int intensity) {

		}

		public void draw(DisplayFrame buffer, int intensity) {

		}

		public int boardWidth() {
			return boardWidth;
		}

		public int boardHeight() {
			return boardHeight;
		}

		public void setLedColor(int red, int green, int blue) {
			rgb[0] = red;
			rgb[1] = green;
			rgb[2] = blue;
		}
	}

	// To handle undo.
	final class ImageState {
		/**
		 * Full copies of buffer, selection and the selection geometry as of the last saved or
		 * restored state. Each EditorState stores only where the current arrays differ from these
		 * snapshots.
		 */
		PictureElement[][] lastBuffer;
		PictureElement[][] lastSelection;
		boolean lastSelectionActive;
		int lastSelectionX;
		int lastSelectionY;
		int lastSelectionWidth;
		int lastSelectionHeight;
		
		LinkedList<EditorState> undoStates;
		LinkedList<EditorState> redoStates;

		final int count;

		/**
		 * Must be built after buffer and selection are filled, which is why setImage calls
		 * initSelection before creating it.
		 */
		public ImageState(int count, int boardWidth, int boardHeight) {
			this.count = count;

			// Keep copies of the buffers to compare against when the next
			// state is saved.
			lastBuffer = new PictureElement[boardHeight][boardWidth];
			copyRect(buffer, 0, 0, boardWidth, boardHeight, lastBuffer, 0, 0);

			lastSelection = new PictureElement[boardHeight][boardWidth];
			copyRect(selection, 0, 0, boardWidth, boardHeight, lastSelection, 0, 0);

			undoStates = new LinkedList<ImageState.EditorState>();
			redoStates = new LinkedList<ImageState.EditorState>();
		}

		/**
		 * The popped state holds the older pixels, which restore writes back. The redo entry is
		 * built while the snapshots still hold the undone content, so it captures those pixels.
		 * setLasts then moves the snapshots to the restored state; swapping those two steps would
		 * record an empty redo entry.
		 */
		public void undo() {
			if (undoStates.size() > 0) {
				EditorState s = undoStates.removeLast();
				s.restore();

				redoStates.add(new EditorState());
				s.setLasts();

				redoButton.setEnabled(true);
				if (undoStates.size() == 0) {
					undoButton.setEnabled(false);
				}

				drawingArea.repaint();
				if (usePreview) {
					previewArea.repaint();
				}
			}
		}

		/**
		 * Mirrors undo: restore the newer pixels, record the older ones as an undo entry, then
		 * update the snapshots.
		 */
		public void redo() {
			if (redoStates.size() > 0) {
				EditorState s = redoStates.removeLast();
				s.restore();

				undoStates.add(new EditorState());
				s.setLasts();

				undoButton.setEnabled(true);
				if (redoStates.size() == 0) {
					redoButton.setEnabled(false);
				}

				drawingArea.repaint();
				if (usePreview) {
					previewArea.repaint();
				}
			}
		}

		// Save an undo state after an operation happens on the image board.
		//
		// For efficiency, only save the area of the image board which has
		// actually changed.
		public void saveState() {
			// Built before the snapshots are updated, so it holds the pixels and selection
			// geometry from before the change.
			EditorState s = new EditorState();

			// Only save state if the current state is different from the last
			// saved undo state.
			if (!s.isDifferent()) {
				return;
			}

			undoStates.add(s);
			// Snapshots are refreshed only after the diff was taken from them.
			copyRect(buffer, 0, 0, boardWidth, boardHeight, lastBuffer, 0, 0);
			copyRect(selection, 0, 0, boardWidth, boardHeight, lastSelection, 0, 0);

			lastSelectionActive = selectionActive;
			lastSelectionX = selectionX;
			lastSelectionY = selectionY;
			lastSelectionWidth = selectionWidth;
			lastSelectionHeight = selectionHeight;

			// Keeps at most MAX_UNDO_COUNT entries, dropping the oldest.
			if (undoStates.size() > MAX_UNDO_COUNT) {
				undoStates.removeFirst();
			}
			// Any newly recorded change discards the redo history.
			redoStates.clear();

			undoButton.setEnabled(true);
			redoButton.setEnabled(false);
		}

		/**
		 * One undo or redo step: the previous selection geometry, plus the changed rectangle of
		 * each array with its offset, or null where nothing changed.
		 */
		class EditorState {
			public boolean sSelectionActive;
			public int sSelectionX;
			public int sSelectionY;
			public int sSelectionWidth;
			public int sSelectionHeight;
			public int[] sSelectionOffsets = new int[2];
			public int[] sBufferOffsets = new int[2];
			public PictureElement[][] sBuffer;
			public PictureElement[][] sSelection = null;

			/**
			 * Diffs the live arrays against the snapshots and keeps the snapshot (older) pixels;
			 * the geometry is likewise taken from the last* fields.
			 */
			public EditorState() {
				sBuffer = copyChangedRectangle(buffer, lastBuffer, sBufferOffsets);

				sSelectionActive = lastSelectionActive;
				sSelectionX = lastSelectionX;
				sSelectionY = lastSelectionY;
				sSelectionWidth = lastSelectionWidth;
				sSelectionHeight = lastSelectionHeight;

				sSelection = copyChangedRectangle(selection, lastSelection, sSelectionOffsets);
			}

			/**
			 * A change counts when either array differs or the live flag or position moved;
			 * selection width and height alone are not compared.
			 */
			public boolean isDifferent() {
				// If all the buffer operations come up nil, then the selection
				// needs to be checked.
				if ((sBuffer == null) && (sSelection == null) && (sSelectionActive == selectionActive)
						&& (sSelectionX == selectionX) && (sSelectionY == selectionY)) {
					return false;
				}

				return true;

			}

			// Returns the region of b2 covering everything that differs from
			// b1, storing its offset in coords.
			//
			// For efficiency, only changed regions are saved out.
			public PictureElement[][] copyChangedRectangle(PictureElement[][] b1, PictureElement[][] b2, int[] coords) {
				// Cells are compared by reference with !=, so equal-looking but distinct element
				// objects count as changed. Unchanged rows are trimmed from the top and bottom,
				// then unchanged columns within the remaining rows from left and right. On a 32x96
				// grid where only cells (row 5, col 10) and (row 7, col 12) differ, this yields
				// top 5, bottom 24, left 10, right 83, and a 3x3 copy at offset (10,5).
				int height = b1.length;
				int width = b1[0].length;

				int top = 0;
				int right = 0;
				int bottom = 0;
				int left = 0;

				// Top edge.
				{
					boolean rowIsSame = true;
					for (int i = 0; i < height; i++) {
						rowIsSame = true;
						for (int j = 0; rowIsSame && j < width; j++) {
							if (b1[i][j] != b2[i][j]) {
								rowIsSame = false;
							}
						}

						if (rowIsSame) {
							top++;
						} else {
							i = height;
						}
					}
				}

				// Bottom edge.
				{
					boolean rowIsSame = true;
					// Stops above the top edge, so when every row matches, top equals height and
					// the result is null rather than a negative size.
					for (int i = height - 1; i > top; i--) {
						rowIsSame = true;
						for (int j = 0; rowIsSame && j < width; j++) {
							if (b1[i][j] != b2[i][j]) {
								rowIsSame = false;
							}
						}

						if (rowIsSame) {
							bottom++;
						} else {
							i = -1;
						}
					}
				}

				// Left edge.
				{
					boolean rowIsSame = true;
					for (int j = 0; j < width; j++) {
						rowIsSame = true;
						for (int i = top; rowIsSame && i < height - bottom; i++) {
							if (b1[i][j] != b2[i][j]) {
								rowIsSame = false;
							}
						}

						if (rowIsSame) {
							left++;
						} else {
							j = width;
						}
					}
				}

				// Right edge.
				{
					boolean rowIsSame = true;
					// Stops before the left edge, for the same reason as the bottom scan.
					for (int j = width - 1; j > left; j--) {
						rowIsSame = true;
						for (int i = top; rowIsSame && i < height - bottom; i++) {
							if (b1[i][j] != b2[i][j]) {
								rowIsSame = false;
							}
						}

						if (rowIsSame) {
							right++;
						} else {
							j = -1;
						}
					}
				}

				// Determine the difference between the two matrices...
				int copyWidth = width - left - right;
				int copyHeight = height - top - bottom;

				// No rectangle changed.
				if ((copyWidth <= 0) || (copyHeight <= 0)) {
					// Null tells restore and setLasts to skip this array.
					return null;
				}

				PictureElement[][] copy = new PictureElement[copyHeight][copyWidth];
				for (int i = 0; i < copyHeight; i++) {
					try {
						// Copies from b2, the older snapshot, which is what an undo must put back.
						System.arraycopy(b2[i + top], left, copy[i], 0, copyWidth);
					} catch (ArrayIndexOutOfBoundsException ex) {
						System.out.println(ex);
						System.out.println("copy = new PictureElement["+copyHeight+"]["+copyWidth+"]");
						System.out.println("System.arraycopy(b2["+(i+top)+"], "+left+", copy["+i+"], 0, "+copyWidth+")");
						System.out.println();
					}
				}

				// Offset of the changed region.
				coords[0] = left;
				// The offset is in [x, y] order, as copyRect's destination arguments expect.
				coords[1] = top;

				return copy;
			}

			/**
			 * Writes the saved pixels back at their stored offsets and restores the selection
			 * flag, position and size.
			 */
			public void restore() {
				if (sBuffer != null) {
					copyRect(sBuffer, 0, 0, sBuffer[0].length, sBuffer.length, buffer, sBufferOffsets[0], sBufferOffsets[1]);
				}

				selectionActive = sSelectionActive;

				selectionX = sSelectionX;
				selectionY = sSelectionY;
				selectionWidth = sSelectionWidth;
				selectionHeight = sSelectionHeight;

				if (sSelection != null) {
					copyRect(sSelection, 0, 0, sSelection[0].length, sSelection.length, selection, sSelectionOffsets[0],
							sSelectionOffsets[1]);
				}
			}

			/**
			 * Applies the same writes to the snapshots, so the next diff starts from the restored
			 * state.
			 */
			public void setLasts() {
				if (sBuffer != null) {
					copyRect(sBuffer, 0, 0, sBuffer[0].length, sBuffer.length, lastBuffer, sBufferOffsets[0], sBufferOffsets[1]);
				}

				lastSelectionActive = sSelectionActive;

				lastSelectionX = sSelectionX;
				lastSelectionY = sSelectionY;
				lastSelectionWidth = sSelectionWidth;
				lastSelectionHeight = sSelectionHeight;

				if (sSelection != null) {
					copyRect(sSelection, 0, 0, sSelection[0].length, sSelection.length, lastSelection, sSelectionOffsets[0],
							sSelectionOffsets[1]);
				}
			}
		}
	}
}
