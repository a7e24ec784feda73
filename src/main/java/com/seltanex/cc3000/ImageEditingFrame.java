/*
 * Implements an editor for a small grid picture: a boardHeight by boardWidth `buffer` of
 * PictureElement cells, shown magnified in DrawingArea and, when enabled, at small scale in
 * PreviewArea. The instance itself listens to mouse, key and window events, turns screen positions
 * into grid cells and applies the active tool (pen, line, circle, text or rectangular selection).
 * A floating selection is kept in its own board-sized `selection` grid with an offset, and is
 * merged back into `buffer` when it is deactivated. ImageState keeps undo and redo lists of
 * EditorState snapshots that hold only the changed bounding box, measured against its last saved
 * copies. A static clipboard plus the `editors` list let a cut or copy in one editor enable
 * pasting in every other open editor, and Cancel or Finished hands the result to the
 * ImageRequester.
 */
package com.seltanex.cc3000;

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
import javax.swing.AbstractButton;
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
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputListener;

/**
 * One instance owns one editing surface and registers itself as the key, mouse and window
 * listener, so every user action reaches the handler methods below.
 */
public class ImageEditingFrame implements KeyListener, MouseInputListener, MouseMotionListener, WindowListener {

	/**
	 * Clipboard object. This array is shared among all ImageEditingFrame
	 * instances.
	 * 
	 * The idea is that you can copy a selection from one editing frame, switch
	 * to another editing frame, and paste it back in there.
	 */
	private final static Object          clipboardLock = new Object();
	/**
	 * Stays null until the first cut or copy. Its height is the array length and its width is the
	 * length of its first row. Writes happen under clipboardLock in setClipboard, and editPaste
	 * takes the same lock while copying out of it.
	 */
	private volatile  static PictureElement[][] clipboard     = null;

	/**
	 * Each constructor adds its instance here and window close events remove it. setClipboard
	 * walks the list while holding its monitor, because a Vector iterator is not itself
	 * synchronized.
	 */
	private static final Vector<ImageEditingFrame> editors = new Vector<ImageEditingFrame>();

	MediaFetcher           mediaFetcher;
	ImageRequester         requester;
	/**
	 * Taken from the MediaFetcher. When true the editor builds and disposes its own JFrame; when
	 * false it builds a JPanel that the caller embeds through getGuiComponent.
	 */
	boolean                framed;
	boolean                useTooltips          = true;
	boolean                usePreview           = true;
	boolean                simplifiedInterface  = false;

	JFrame                 frame;
	JPanel                 mainPanel;

	/**
	 * The committed image, indexed [row][column], that is, [y][x]. The drawing area, the preview,
	 * undo and the Finished button all read it.
	 */
	PictureElement[][]          buffer;

	int                    boardWidth;
	int                    boardHeight;
	int                    moduleType;
	final DisplayFontManager fontManager;

	DrawingArea            drawingArea;
	PreviewArea            previewArea;

	PaintBrush             currentBrush;
	/**
	 * The pen color. The color buttons always set it together with backgroundColor as an opposite
	 * pair, so clearing with killRect uses the inverse of the pen.
	 */
	PictureElement              currentColor         = GrayscalePictureElement.WHITE;
	PictureElement              backgroundColor      = GrayscalePictureElement.BLACK;

	/**
	 * Screen pixel endpoints x1, y1, x2, y2 of the rubber-band line, measured from the grid
	 * origin, which paintIcon translates to drawingAreaOffsetX and drawingAreaOffsetY.
	 */
	volatile boolean       drawGridlines        = true;
	int[]                  guideline            = new int[4];
	/**
	 * Two opposite corners of a rectangle in cells, inclusive and not necessarily ordered;
	 * getSelectionRect turns them into x, y, width and height.
	 */
	int[]                  selectionCoordinates = new int[4];

	private boolean        drawGuideline        = false;
	private boolean        drawCircle           = false;

	private boolean        selectionActive      = false;
	private final boolean  pasteAreaActive      = false;
	private boolean        drawSelectingBox     = false;

	private JLabel         coordinateLabel;
	private final NumberFormat   coordinateFormat;

	private int            actionMode           = MODE_PAINT;
	private int            currentTool          = TOOL_PEN;

	/**
	 * The floating selection's pixels, always stored from index (0,0). Its board position is
	 * selectionX and selectionY, which can become negative when it is dragged past the left or top
	 * edge.
	 */
	private PictureElement[][]  selection;

	private int            selectionWidth       = 0;
	private int            selectionHeight      = 0;
	private int            selectionX;
	private int            selectionY;
	/**
	 * A value of -1 means there is no previous point yet. The line tool and shift-click with the
	 * pen use lastX and lastY as the start of the next line, and selection dragging uses them as
	 * the anchor.
	 */
	private int            lastX                = -1;
	private int            lastY                = -1;
	private int            currentX             = 0;
	private int            currentY             = 0;

	private int            centerX;
	private int            centerY;
	private double         circleRadius         = 0;

	private ImageState     state;

	Cursor[]               cursors;

	/**
	 * Written by DrawingArea.paintIcon when it centers the grid. The mouse handlers subtract these
	 * offsets before dividing by the cell size, so the cell mapping is only correct once at least
	 * one paint has happened.
	 */
	private int            drawingAreaOffsetX   = 0;
	private int            drawingAreaOffsetY   = 0;

	JFileChooser           imageFileChooser;

	Color[][]              testColors;

	// Buttons that are dealt with specifically in the code.
	JToggleButton          toolPenButton;
	JToggleButton          toolSelectButton;
	JToggleButton          toolLineButton;
	JToggleButton          toolCircleButton;
	JToggleButton          toolTextButton;

	JToggleButton          colorOnButton;
	JToggleButton          colorOffButton;

	JToggleButton          brush1x1Button;
	JToggleButton          brush3x3Button;
	JToggleButton          brush5x5Button;

	JButton                undoButton;
	JButton                redoButton;
	JButton                cutButton;
	JButton                copyButton;
	JButton                pasteButton;

	JButton                reverseButton;
	JButton                flipButton;

	JButton                importButton;

	/**
	 * Limit on the length of the undo list; saveState drops the oldest entry once it is exceeded.
	 */
	private final static int     MAX_UNDO_COUNT       = 64;
	private final boolean        useCustomCursors     = false;

	public static final int      MODULE_TYPE_V3  = 0, MODULE_TYPE_V4 = 1, MODULE_TYPE_V5 = 2, MODULE_TYPE_V6 = 3;

	// Action mode. In "paint" mode, any mouse action will be painted to the
	// editor. In "select" mode, the "copy" and "paste" buttons are enabled,
	// and the canvas is transparent so that the user can select axis-aligned
	// rectangles on the LED mask.
	private final static int     MODE_SELECT          = 0,
									MODE_PAINT           = 1;

	// Types for painting tools.
	private final static int     TOOL_SELECT          = 0,
									TOOL_PEN             = 1,
									TOOL_LINE            = 2,
									TOOL_CIRCLE          = 3,
									TOOL_TEXT            = 4,
									TOOL_PASTE           = 5,
									TOOL_ADDITIVE_PASTE  = 6,
									TOOL_MOVE            = 7;

	private final static PictureElement BRUSH_COLOR_ON       = GrayscalePictureElement.WHITE;
	private final static PictureElement BRUSH_COLOR_OFF      = GrayscalePictureElement.BLACK;

	private final static Color   COLOR_GRIDLINE       = new Color(51, 51, 51);
	private final static Color   COLOR_GUIDELINE      = new Color(192, 192, 192);
	private final static Color   COLOR_SELECTION      = new Color(255, 255, 255);
	private final static Color   COLOR_PREVIEW_SELECTION = new Color(112, 112, 112);
	private final static Color   COLOR_PASTE_BACKGROUND   = new Color(80, 80, 80, 127);
	private final static Color   COLOR_CIRCLE         = new Color(192, 192, 192, 127);

	private String         textToDraw;
	private DisplayFont    fontToDrawWith;


	/**
	 * The order of steps matters: buffer must exist before setImage fills it, and setImage also
	 * builds the selection and the ImageState baseline before createGui wires buttons whose
	 * listeners call into them. drawingArea is still null at that point, so setImage skips its
	 * repaint.
	 */
	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, boolean usePreview, int moduleType, DisplayFontManager fontManager, int width, int height, boolean simplifiedInterface) {
		this.mediaFetcher  = mediaFetcher;
		this.framed        = mediaFetcher.framed();
		this.useTooltips    = mediaFetcher.useTooltips();
		this.usePreview     = usePreview;
		this.requester      = requester;
		this.moduleType     = moduleType;
		this.fontManager    = fontManager;
		this.boardWidth     = width;
		this.boardHeight    = height;
		this.simplifiedInterface = simplifiedInterface;

		buffer = new PictureElement[boardHeight][boardWidth];
		setImage(null); // This will initialize the selection and state objects.

		coordinateFormat = NumberFormat.getInstance();
		// Pads coordinates to three digits, so a cell value of 7 shows as 007 in the position
		// label.
		coordinateFormat.setMinimumIntegerDigits(3);

		createGui();
		addToEditorsList();
	}


	/**
	 * Takes the board size from the image. useTooltips and usePreview keep their default of true
	 * here and simplifiedInterface stays false, so the full interface is always built.
	 */
	public ImageEditingFrame(MediaFetcher mediaFetcher, ImageRequester requester, int moduleType, DisplayFontManager fontManager, Image image) {
		this.mediaFetcher = mediaFetcher;
		this.framed       = mediaFetcher.framed();
		this.requester    = requester;
		this.moduleType   = moduleType;
		this.fontManager  = fontManager;
		boardHeight       = image.getHeight();
		boardWidth        = image.getWidth();

		buffer = new PictureElement[boardHeight][boardWidth];
		setImage(image);

		coordinateFormat = NumberFormat.getInstance();
		coordinateFormat.setMinimumIntegerDigits(3);

		createGui();
		addToEditorsList();
	}


	/**
	 * Copies the cell references row by row, so the image's pixel data must be at least
	 * boardHeight by boardWidth. A null image clears the board to backgroundColor instead. It then
	 * clears the selection and replaces ImageState, which drops all undo and redo history and
	 * makes this picture the new baseline.
	 */
	public void setImage(Image image) {
		if (image != null) {
			PictureElement[][] data = ((image)).getPixelData();
			for (int i = 0; i < boardHeight; i++)
				for (int j = 0; j < boardWidth; j++)
					buffer[i][j] = data[i][j];
		} else
			fillRect(buffer, backgroundColor, 0, 0, boardWidth, boardHeight);

		initSelection();
		state = new ImageState(10, boardWidth, boardHeight);

		if (drawingArea != null)
			drawingArea.repaint();
	}


	public Container getGuiComponent() {
		if (framed)
			return frame.getContentPane();
		else
			return mainPanel;
	}


	/**
	 * The selection array is allocated at full board size only once, so any selection, paste or
	 * text stamp up to board size fits. It is cleared with the background color on each reset.
	 */
	private void initSelection() {
		if (selection == null)
			selection = new PictureElement[boardHeight][boardWidth];

		fillRect(selection, backgroundColor, 0, 0, boardWidth, boardHeight);
	}


	/**
	 * Returns the size in screen pixels of one grid cell, which is the smaller of the width and
	 * height quotients, with a minimum of 1. The one pixel held back covers the outer border.
	 * Example: a 721 by 481 area with a 96 by 32 board gives 720/96 = 7 and 480/32 = 15, so cells
	 * are 7 pixels. Before layout the fallback sizes apply: 720 by 480 gives 719/96 = 7 and 479/32
	 * = 14, which is again 7. The size is recomputed on every paint and mouse event, so it follows
	 * window resizing.
	 */
	private int getPixelAreaWidth() {
		// First, get the size of the drawing area. We prefer getting it off the
		// drawingArea JComponent instance.
		int width = drawingArea != null ? drawingArea.getWidth() : framed ? frame.getWidth() : mainPanel.getWidth();
		int height = drawingArea != null ? drawingArea.getHeight() : framed ? frame.getHeight() : mainPanel.getHeight();

		// If the size of the area is less than 1 in either width or height,
		// we fall back to default values.
		if (framed) {
			if (width < 1)
				width = 720;

			if (height < 1)
				height = 480;
		} else {
			if (width < 1)
				width  = 280;

			if (height < 1)
				height = 220;
		}

		// Set the width and height in pixels of one individual drawing pixel.
		int w = max(1, (int) ((width - 1) / boardWidth));
		int h = max(1, (int) ((height - 1) / boardHeight));

		// Take the smallest of them so that our drawing pixels are always
		// square and never bigger than the drawing area.
		return min(w, h);
	}


	/**
	 * Array slots are indexed by the TOOL constants: slot 0 is the default cursor for selecting,
	 * followed by pen, line, circle, text, paste, additive paste and move. The point argument is
	 * the hotspot within each cursor image.
	 */
	private void createCursors() {
		Toolkit toolkit = framed ? frame.getToolkit() : mainPanel.getToolkit();

		cursors = new Cursor[8];

		cursors[0] = Cursor.getDefaultCursor();

		// Pen and hand cursors.
		cursors[1] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_pen.png"), new Point(8, 8), "Pen");
		cursors[2] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_line.png"), new Point(8, 8), "Pen");
		cursors[3] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_circle.png"), new Point(8, 8), "Pen");
		cursors[4] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_text.png"), new Point(1, 1), "Pen");
		cursors[5] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_paste.png"), new Point(1, 1), "Pen");
		cursors[6] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_pen.png"), new Point(8, 8), "Pen");
		cursors[7] = toolkit.createCustomCursor(toolkit.getImage("images/cursor_move.png"), new Point(15, 15), "Pen");
	}


	/**
	 * Lays out the drawing area in the center, the preview above it, tool, pixel and brush groups
	 * on the left, undo, edit, import, flip and gridline controls on the right, and the
	 * coordinates with Cancel and Finished at the bottom. Each group's buttons share a
	 * ButtonGroup, and selecting one fires an ItemEvent whose listener updates the tool, colors or
	 * brush. In the simplified interface the select, text, brush, cut, copy, paste, import,
	 * reverse and flip buttons are never created and their fields stay null.
	 */
	private void createGui() {
		Container pane;
		// The simplified interface uses the console's shared margins; the full interface packs
		// buttons with zero margins.
		Insets buttonInsets = (simplifiedInterface == true) ? ControlConsole.buttonMargins : new Insets(0, 0, 0, 0);

		if (framed) {
			frame = new JFrame(TR.get("Edit a Graphic"));
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(this);
			pane = frame.getContentPane();
		} else
			pane = mainPanel = new JPanel();

		createCursors();

		pane.setLayout(new BorderLayout());
		drawingArea = new DrawingArea();
		pane.add(drawingArea, BorderLayout.CENTER);
		// The listeners are registered on the drawing area, so event coordinates are relative to
		// that component and not to the frame.
		drawingArea.addMouseListener(this);
		drawingArea.addMouseMotionListener(this);
		drawingArea.addKeyListener(this);

		// Create a default brush.
		currentBrush = new TempBrush();

		// The preview sits in a toolbar at the top of the pane, and previewArea stays null when
		// usePreview is false, which is why every preview repaint is guarded by that flag.
		if (usePreview == true) {
			JPanel toolbar = new JPanel();
			toolbar.setLayout(new FlowLayout(FlowLayout.CENTER));
			toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
			pane.add(toolbar, BorderLayout.PAGE_START);

			JPanel previewPanel = new JPanel();
			previewArea = new PreviewArea();
			previewPanel.add(previewArea);
			previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()));
			
			toolbar.add(previewPanel);
		}

		// Create the left toolbar.
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.PAGE_AXIS));
		toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
		pane.add(toolbar, BorderLayout.LINE_START);

		// The tool selection section of the left button bar.
		JPanel pointerPanel = new JPanel();
		toolbar.add(pointerPanel);
		pointerPanel.setLayout(new BoxLayout(pointerPanel, BoxLayout.PAGE_AXIS));

		TitledBorder title = BorderFactory.createTitledBorder(TR.get("Tool"));
		title.setTitleJustification(TitledBorder.CENTER);
		pointerPanel.setBorder(title);

		ButtonGroup group = new ButtonGroup();

		AbstractButton button;

		if (simplifiedInterface == false) {
			button = toolSelectButton = new JToggleButton(EasyIcon.getIcon("images/tool_select.png"));
			((JToggleButton) button).setMargin(buttonInsets);
			((JToggleButton) button).setSelected(false);
			pointerPanel.add(button);
			group.add(button);
			button.setAlignmentX(0.5f);
			button.setRolloverEnabled(true);
			button.addItemListener(new ItemListener() {
				@Override public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						setTool(TOOL_SELECT);
				}
			});

			if (useTooltips == true)
				button.setToolTipText(TR.get("make rectangular selections      R"));
		}

		// The pen button is selected before its listener is attached, so no setTool call runs
		// during construction, when several of the buttons that setMode touches do not exist yet.
		// This matches the initial currentTool of TOOL_PEN.
		button = toolPenButton = new JToggleButton(EasyIcon.getIcon("images/tool_pen.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setSelected(true);
		pointerPanel.add(button);
		group.add(button);
		button.setAlignmentX(0.5f);
		button.setRolloverEnabled(true);
		button.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setTool(TOOL_PEN);
			}
		});

		if (useTooltips == true) {
			button.setToolTipText(TR.get("paint with pen      N"));
		}

		button = toolLineButton = new JToggleButton(EasyIcon.getIcon("images/tool_line.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setSelected(false);
		pointerPanel.add(button);
		group.add(button);
		button.setAlignmentX(0.5f);
		button.setRolloverEnabled(true);
		button.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setTool(TOOL_LINE);
			}
		});

		if (useTooltips == true) {
			button.setToolTipText(TR.get("paint lines      L"));
		}

		button = toolCircleButton = new JToggleButton(EasyIcon.getIcon("images/tool_circle.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setSelected(false);
		pointerPanel.add(button);
		group.add(button);
		button.setAlignmentX(0.5f);
		button.setRolloverEnabled(true);
		button.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setTool(TOOL_CIRCLE);
			}
		});

		if (useTooltips == true) {
			button.setToolTipText(TR.get("paint circles      C"));
		}

		if (simplifiedInterface == false) {
			button = toolTextButton = new JToggleButton(EasyIcon.getIcon("images/tool_text.png"));
			((JToggleButton) button).setMargin(buttonInsets);
			((JToggleButton) button).setSelected(false);
			pointerPanel.add(button);
			group.add(button);
			button.setAlignmentX(0.5f);
			button.setRolloverEnabled(true);
			button.addItemListener(new ItemListener() {
				@Override public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						setTool(TOOL_TEXT);
				}
			});

			if (useTooltips == true) {
				button.setToolTipText(TR.get("add text to the image      T"));
			}
		}

		toolbar.add(Box.createVerticalGlue());

		// This section is the color selection toolbar section.
		JPanel colorPanel = new JPanel();
		toolbar.add(colorPanel);
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.PAGE_AXIS));

		title = BorderFactory.createTitledBorder(TR.get("Pixel"));
		title.setTitleJustification(TitledBorder.CENTER);
		colorPanel.setBorder(title);

		group = new ButtonGroup();

		// Each color button sets the pen and background colors as a pair. Choosing off makes
		// backgroundColor white, so cut and selection lifting then clear cells to lit.
		button = colorOnButton = new JToggleButton(EasyIcon.getIcon("images/brush_ff.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setSelected(true);
		colorPanel.add(button);
		group.add(button);
		button.setAlignmentX(0.5f);
		button.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					currentColor = BRUSH_COLOR_ON;
					backgroundColor = BRUSH_COLOR_OFF;
				}
			}
		});

		button = colorOffButton = new JToggleButton(EasyIcon.getIcon("images/brush_00.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setSelected(false);
		colorPanel.add(button);
		group.add(button);
		button.setAlignmentX(0.5f);
		button.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					currentColor = BRUSH_COLOR_OFF;
					backgroundColor = BRUSH_COLOR_ON;
				}
			}
		});

		// This section is the brush selection toolbar section.
		if (simplifiedInterface == false) {
			toolbar.add(Box.createVerticalGlue());

			JPanel brushPanel = new JPanel();
			toolbar.add(brushPanel);
			brushPanel.setLayout(new BoxLayout(brushPanel, BoxLayout.PAGE_AXIS));

			title = BorderFactory.createTitledBorder(TR.get("Brush"));
			title.setTitleJustification(TitledBorder.CENTER);
			brushPanel.setBorder(title);

			group = new ButtonGroup();

			// Each selection installs a new brush whose size matches the button, and the initially
			// selected 1x1 button matches the TempBrush made earlier.
			button = brush1x1Button = new JToggleButton(EasyIcon.getIcon("images/brush_1x1.png"));
			((JToggleButton) button).setMargin(buttonInsets);
			((JToggleButton) button).setSelected(true);
			brushPanel.add(button);
			group.add(button);
			button.setAlignmentX(0.5f);
			button.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						currentBrush = new TempBrush();
				}
			});

			button = brush3x3Button = new JToggleButton(EasyIcon.getIcon("images/brush_3x3.png"));
			((JToggleButton) button).setMargin(buttonInsets);
			((JToggleButton) button).setSelected(false);
			brushPanel.add(button);
			group.add(button);
			button.setAlignmentX(0.5f);
			button.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						currentBrush = new TempBrush3();
				}
			});

			button = brush5x5Button = new JToggleButton(EasyIcon.getIcon("images/brush_5x5.png"));
			((JToggleButton) button).setMargin(buttonInsets);
			((JToggleButton) button).setSelected(false);
			brushPanel.add(button);
			group.add(button);
			button.setAlignmentX(0.5f);
			button.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						currentBrush = new TempBrush5();
				}
			});
		}

		// Create the right side button bar.
		toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.PAGE_AXIS));
		toolbar.setBorder(BorderFactory.createRaisedBevelBorder());
		pane.add(toolbar, BorderLayout.LINE_END);

		// Add the "undo" and "redo" controls.
		JPanel mistakePanel = new JPanel();
		mistakePanel.setLayout(new BoxLayout(mistakePanel, BoxLayout.PAGE_AXIS));
		toolbar.add(mistakePanel);
		if (useTooltips == true)
			mistakePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		mistakePanel.setAlignmentX(0.5f);

		// Undo and redo start disabled. ImageState.saveState, undo and redo switch them on and off
		// as their lists fill and empty.
		button = undoButton = new JButton(EasyIcon.getIcon("images/undo.png"));
		((JButton) button).setMargin(buttonInsets);
		mistakePanel.add(button);
		((JButton) button).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				state.undo();
			}
		});
		button.setEnabled(false);
		if (useTooltips == true)
			button.setToolTipText(TR.get("Undo the last change      CTRL+Z"));

		button = redoButton = new JButton(EasyIcon.getIcon("images/redo.png"));
		((JButton) button).setMargin(buttonInsets);
		mistakePanel.add(button);
		((JButton) button).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				state.redo();
			}
		});
		button.setEnabled(false);
		if (useTooltips == true)
			button.setToolTipText(TR.get("Redo the last change      CTRL+Y"));

		if (simplifiedInterface == false) {
			// Add the "cut", "copy" and "paste" controls.
			toolbar.add(Box.createVerticalGlue());

			JPanel editPanel = new JPanel();
			editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.PAGE_AXIS));
			toolbar.add(editPanel);
			editPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			editPanel.setAlignmentX(0.5f);

			button = cutButton = new JButton(TR.get("Cut"));
			((JButton) button).setMargin(buttonInsets);
			editPanel.add(button);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The cut and copy buttons only act on an active selection, even though
					// setMode and setSelectionActive also manage whether they are enabled.
					if (selectionActive == true)
						editCut();
				}
			});
			button.setEnabled(false);
			if (useTooltips == true)
				button.setToolTipText(TR.get("Cut the current selection      CTRL+X"));

			button = copyButton = new JButton(TR.get("Copy"));
			((JButton) button).setMargin(buttonInsets);
			editPanel.add(button);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (selectionActive == true)
						editCopy();
				}
			});
			button.setEnabled(false);
			if (useTooltips == true)
				button.setToolTipText(TR.get("Copy the current selection      CTRL+C"));

			button = pasteButton = new JButton(TR.get("Paste"));
			((JButton) button).setMargin(buttonInsets);
			editPanel.add(button);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editPaste();
				}
			});
			button.setEnabled(false);
			if (useTooltips == true)
				button.setToolTipText(TR.get("Paste      CTRL+V"));
		}

		if (simplifiedInterface == false) {
			// Import an image.
			toolbar.add(Box.createVerticalGlue());

			// Import reads a picture file, converts it to light-on-dark cells and places it in one
			// of three ways chosen by its height compared with the board: shorter images become a
			// selection, equal-height images are centered straight into the buffer, and taller
			// images are scaled down to the board height and then centered.
			button = importButton = new JButton(TR.get("Import"));
			toolbar.add(button);
			((JButton) button).setMargin(buttonInsets);
			((JButton) button).setAlignmentX(0.5f);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					int h, w, dx, cw, sx, x, px;

					// The chooser is created on first use and then reused, so it keeps the folder
					// and filter from the last import.
					if (imageFileChooser == null) {
						imageFileChooser = new JFileChooser();
						imageFileChooser.setFileFilter(new ExtensionFilter(TR.get("Images"), new String[] { "bmp", "gif", "jpg", "jpeg", "png" }));
					}

					int ret = imageFileChooser.showOpenDialog(frame);
					if (ret == JFileChooser.APPROVE_OPTION) {
						File file = imageFileChooser.getSelectedFile();
						BufferedImage image;

						try {
							// ImageIO.read throws on I/O errors but returns null when no installed
							// reader accepts the file, so the two cases get separate messages.
							image = ImageIO.read(file);
						} catch (IOException ex) {
							mediaFetcher.showText(TR.get("Unable to load image: ") + ex);
							return;
						}

						if (image == null) {
							mediaFetcher.showText(TR.get("Unable to load image: ") + file.getName());
							return;
						}

						h = image.getHeight();
						w = image.getWidth();

						System.out.println("Image is " + w + "x" + h); // DEBUG

						// Count the bright and the dark pixels. If most pixels
						// are bright (i.e. closer to white which should be the
						// "on" color), then invert the image's colors because
						// we are always assuming a white on black canvas.

						int pixels[] = new int[w * h]; // Used by the thumbnail
														// image
														// generator below.
						pixels = image.getRGB(0, 0, w, h, pixels, 0, w);

						// The pixels come back as packed ARGB ints in row order, so pixel (row i,
						// column j) is at index i * w + j.
						int pon = 0; // bright (i.e. white-ish) pixels
						int poff = 0; // dark (i.e. black-ish) pixels

						// Brightness is the sum of the three channels (0 to 765) compared with
						// 127. For example, (50, 50, 50) sums to 150 and counts as bright, while
						// (40, 40, 40) sums to 120 and counts as dark.
						for (int pixel : pixels)
							if ((((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) > 127)
								++pon;
							else
								++poff;

						// Image colors need to be inverted because it is, at
						// this point in program execution, mostly white-ish.
						if (pon > poff) {
							// Each channel becomes 255 minus itself and the alpha byte is left at
							// zero. For example, (200, 180, 255) becomes (55, 75, 0).
							for (int i = 0; i < pixels.length; ++i) {
								px = pixels[i];
								pixels[i] = ((255 - ((px >> 16) & 0xFF)) << 16) | ((255 - ((px >> 8) & 0xFF)) << 8) | (255 - (px & 0xFF));
							}
						}

						// An active selection keeps its size and only its top-left part is
						// overwritten, clipped to the smaller of the image and the selection.
						// Without one, a new selection is made at the board's top-left corner,
						// clipped to the board size.
						if (h < boardHeight) {
							// Smaller images go into the selection area.
							if (selectionActive == true) {
								for (int i = 0, bi = 0; i < min(h, selectionHeight); ++i, ++bi)
									for (int j = 0, bj = 0; j < min(selectionWidth, w); ++j, ++bj) {
										px = pixels[i * w + j];
										selection[i][j] = new TrueColorPictureElement(((px >> 16) & 0xFF), ((px >> 8) & 0xFF), ((px >> 0) & 0xFF));
									}
							} else {
								selectionX = 0;
								selectionY = 0;
								selectionWidth = min(w, boardWidth);
								selectionHeight = min(h, boardHeight);

								for (int i = 0; i < selectionHeight; ++i)
									for (int j = 0; j < selectionWidth; ++j) {
										px = pixels[i * w + j]; // only the
																// relevant (and
																// valid)
																// indexes of
																// the array
										selection[i][j] = new TrueColorPictureElement(((px >> 16) & 0xFF), ((px >> 8) & 0xFF), ((px >> 0) & 0xFF));
									}

								// Switching to the select tool does not deactivate anything, and
								// setSelectionActive then enables cut, copy, reverse and flip for
								// the new selection.
								setTool(TOOL_SELECT);
								setSelectionActive(true);
							}
						} else if (h == boardHeight) {
							// If the image is exactly the height of the canvas,
							// then just copy it straight in, centered.
							dx = max(0, (boardWidth - w) / 2);
							// dx is the left margin and sx the first source column. A 96-wide
							// board and an 80-wide image give dx = 8, cw = 80 and sx = 0, which
							// centers the image. A 120-wide image gives dx = 0, cw = 96 and sx =
							// 12, which crops equally from both sides.
							cw = min(boardWidth, w);

							for (int i = 0; i < h; ++i) {
								sx = max(0, (w - boardWidth) / 2);
								x = dx;
								for (int j = 0; j < cw; ++j, ++x, ++sx) {
									px = pixels[i * w + sx];
									buffer[i][x] = new TrueColorPictureElement(((px >> 16) & 0xFF), ((px >> 8) & 0xFF), ((px >> 0) & 0xFF));
								}
							}
						} else {
							// Scale the image to the size of the drawing area.
							TrueColorPictureElement[][] pxs = new TrueColorPictureElement[h][w];

							// This branch keeps each pixel's alpha byte, unlike the two branches
							// above.
							for (int i = 0, pos = 0; i < h; ++i)
								for (int j = 0; j < w; ++j) {
									px = pixels[pos++];
									pxs[i][j] = new TrueColorPictureElement(((px >> 16) & 0xFF), ((px >> 8) & 0xFF), ((px >> 0) & 0xFF), ((px >> 24) & 0xFF));
								}

							// After scaling, the result has boardHeight rows, and its width, taken
							// from the first row, is centered or cropped exactly as in the
							// equal-height case.
							pxs = TrueColorPictureElement.scaleDown(pxs, boardHeight, true);

							dx = max(0, (boardWidth - pxs[0].length) / 2); // width of side
																// margins
							int nw = pxs[0].length;
							cw = min(boardWidth, nw); // width of image data

							for (int i = 0; i < boardHeight; ++i) {
								sx = max(0, (nw - boardWidth) / 2); // orig
																	// center
																	// x
								x = dx;

								for (int j = 0; j < cw; j++, x++, sx++)
									buffer[i][x] = pxs[i][sx];
							}
						}

						// Records the import as one undoable step, then redraws both views.
						state.saveState();
						drawingArea.repaint();
						if (usePreview == true)
							previewArea.repaint();

						// TEST: generate a miniature image to show it onscreen.
						if (h < 0) {
							TrueColorPictureElement[][] pixelS = new TrueColorPictureElement[h][w];

							for (int i = 0, pos = 0; i < h; ++i)
								for (int j = 0; j < w; ++j) {
									px = pixels[pos++];
									pixelS[i][j] = new TrueColorPictureElement((px >> 16) & 0xFF, (px >> 8) & 0xFF, (px >> 0) & 0xFF, (px >> 24) & 0xFF);
								}

							pixelS = TrueColorPictureElement.scaleDown(pixelS, 4 * boardHeight, true);

							testColors = new Color[4 * boardHeight][min(boardWidth, pixelS[0].length)];

							for (int i = 0; i < 4 * boardHeight; ++i)
								for (int j = 0; j < min(boardWidth, pixelS[0].length); ++j)
									testColors[i][j] = new Color(pixelS[i][j].red(), pixelS[i][j].green(), pixelS[i][j].blue());
						}
					}
				}
			});
			if (useTooltips == true)
				button.setToolTipText(TR.get("Import an image and convert it."));
		}

		if (simplifiedInterface == false) {
			// Add the "reverse" and "flip" controls.
			toolbar.add(Box.createVerticalGlue());

			JPanel toolPanel = new JPanel();
			toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.PAGE_AXIS));
			toolbar.add(toolPanel);
			toolPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			toolPanel.setAlignmentX(0.5f);

			button = reverseButton = new JButton(EasyIcon.getIcon("images/operation_reverse.png"));
			((JButton) button).setMargin(buttonInsets);
			toolPanel.add(button);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Reverse and flip work on the selection array from its origin, which is why
					// they need an active selection. Each change is saved for undo and redrawn.
					if (selectionActive == true) {
						reverseRegion(selection, 0, 0, selectionWidth, selectionHeight);
						state.saveState();
						drawingArea.repaint();
						if (usePreview == true)
							previewArea.repaint();
					}
				}
			});
			button.setEnabled(false);

			button = flipButton = new JButton(EasyIcon.getIcon("images/operation_flip.png"));
			((JButton) button).setMargin(buttonInsets);
			toolPanel.add(button);
			((JButton) button).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (selectionActive == true) {
						flipRegion(selection, 0, 0, selectionWidth, selectionHeight);
						state.saveState();
						drawingArea.repaint();
						if (usePreview == true)
							previewArea.repaint();
					}
				}
			});
			button.setEnabled(false);
		}

		// Add the "gridlines" toggle button.
		toolbar.add(Box.createVerticalGlue());

		// The gridline toggle starts selected, matching drawGridlines = true. Its listener
		// requests a repaint within 20 milliseconds.
		button = new JToggleButton(EasyIcon.getIcon("images/gridlines.png"));
		((JToggleButton) button).setMargin(buttonInsets);
		((JToggleButton) button).setAlignmentX(0.5f);
		((JToggleButton) button).setSelected(true);
		toolbar.add(button);
		((JToggleButton) button).addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					drawGridlines = true;
				else
					drawGridlines = false;

				drawingArea.repaint(20);
			}
		});

		// Bottom Command Bar
		JPanel gutter = new JPanel();
		gutter.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		gutter.setLayout(new BoxLayout(gutter, BoxLayout.LINE_AXIS));
		pane.add(gutter, BorderLayout.PAGE_END);

		// Add the coordinate display.
		if (useTooltips == true) {
			// The label only exists when tooltips are on, and mouseMoved checks the same flag
			// before writing to it.
			coordinateLabel = new JLabel(" 000,000 ");
			coordinateLabel.setBorder(BorderFactory.createLoweredBevelBorder());

			gutter.add(coordinateLabel);
		}

		gutter.add(Box.createHorizontalGlue());

		// Add "cancel" button.
		button = new JButton(TR.get("Cancel"));
		((JButton) button).setMargin(buttonInsets);
		gutter.add(button);
		((JButton) button).addActionListener(new FinishedHandler(true));

		gutter.add(Box.createHorizontalStrut(10));

		// Add the "finished" button.
		button = new JButton(TR.get("Finished"));
		((JButton) button).setMargin(buttonInsets);
		gutter.add(button);
		((JButton) button).addActionListener(new FinishedHandler(false));

		// Go.
		if (framed) {
			frame.pack();
			frame.addKeyListener(this);
			frame.setVisible(true);
		}
	}

	/**
	 * The Cancel and Finished buttons share this handler. Cancel hands null to the requester.
	 * Finished hands over a new Image built from the buffer, after merging any floating
	 * selection into it.
	 */
	final class FinishedHandler implements ActionListener {
		private final boolean cancel;

		public FinishedHandler(boolean cancel) {
			this.cancel = cancel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (cancel == true) {
				requester.handleImage(null);
			} else {
				if (selectionActive == true)
					setSelectionActive(false);
				// Deactivating the selection first merges any floating pixels into buffer, so the
				// handed-over image contains them.
				requester.handleImage(new Image(buffer, 1, 1, new TextAreaBlock[0] ));
			}

			// Disposing a frame fires windowClosed, which removes this editor from the shared
			// list.
			if (framed)
				frame.dispose();
		}
	}

	/* WindowListener methods */
	@Override public void windowActivated(WindowEvent ev)   { }
	/**
	 * Both closing and closed remove the editor; removing an instance that is already gone from a
	 * Vector just returns false.
	 */
	@Override public void windowClosed(WindowEvent ev)      { removeFromEditorsList(); }
	@Override public void windowClosing(WindowEvent ev)     { removeFromEditorsList(); }
	@Override public void windowDeactivated(WindowEvent ev) { }
	@Override public void windowDeiconified(WindowEvent ev) { }
	@Override public void windowIconified(WindowEvent ev)   { }
	@Override public void windowOpened(WindowEvent ev)      { }
	/* end WindowListener methods */

	private void setMode(int mode) {
		// MODE_SELECT dereferences the select and brush buttons without checks, so it needs the
		// full interface. Setting the select button when it is not yet selected fires its
		// listener, which calls setTool and then setMode again; that second pass finds the button
		// already selected and stops.
		actionMode = mode;

		switch (mode) {
			case MODE_SELECT:
				toolSelectButton.setSelected(true);
				drawSelectingBox = false;

				colorOnButton.setEnabled(false);
				colorOffButton.setEnabled(false);
				brush1x1Button.setEnabled(false);
				brush3x3Button.setEnabled(false);
				brush5x5Button.setEnabled(false);

				if (selectionActive == true)
					cutButton.setEnabled(true);

				if (selectionActive == true)
					copyButton.setEnabled(true);

				if (clipboard != null)
					pasteButton.setEnabled(true);

				if (selectionActive == true)
					reverseButton.setEnabled(true);

				if (selectionActive == true)
					flipButton.setEnabled(true);
				break;

			case MODE_PAINT:
			default:
				// Paint mode re-enables colors and brushes, turns off the selection-only buttons
				// and leaves paste enabled while the clipboard holds something.
				colorOnButton.setEnabled(true);
				colorOffButton.setEnabled(true);
				if (simplifiedInterface == false) {
					brush1x1Button.setEnabled(true);
					brush3x3Button.setEnabled(true);
					brush5x5Button.setEnabled(true);

					cutButton.setEnabled(false);
					copyButton.setEnabled(false);

					if (clipboard != null)
						pasteButton.setEnabled(true);

					reverseButton.setEnabled(false);
					flipButton.setEnabled(false);
				}
				break;
		}
	}

	/**
	 * Deactivation merges the selection using the current selectionX and selectionY and only then
	 * zeroes its size, so the merge must come first. The flag is written last: mergeSelectionIn's
	 * setMode still sees an active selection and may enable cut and copy, which the lines after it
	 * turn off again.
	 */
	private void setSelectionActive(boolean active) {
		if (active == true) {
			if (simplifiedInterface == false) {
				cutButton.setEnabled(true);
				copyButton.setEnabled(true);
				flipButton.setEnabled(true);
				reverseButton.setEnabled(true);
			}
		} else {
			/* If we are currently deactivating a selection, we want to
			 * draw that selection into the buffer, i.e., merge the
			 * selection into the buffer "image".
			 */
			if (selectionActive == true)
				mergeSelectionIn(); // Merge the selection into the actual image
									// file/buffer.

			selectionWidth = 0;
			selectionHeight = 0;

			if (simplifiedInterface == false) {
				cutButton.setEnabled(false);
				copyButton.setEnabled(false);
				flipButton.setEnabled(false);
				reverseButton.setEnabled(false);
			}
		}

		selectionActive = active;
	}

	/**
	 * Only the assignment is done under clipboardLock. The broadcast then enables the paste button
	 * of every registered editor, this one included.
	 */
	private void setClipboard(PictureElement[][] buf) {
		synchronized (clipboardLock) {
			clipboard = buf;
		}

		synchronized (editors) {
			Iterator<ImageEditingFrame> i = editors.iterator();

			while (i.hasNext())
				i.next().clipboardActive();
		}
	}

	/**
	 * pasteButton is null in the simplified interface, so in that case there is nothing to enable.
	 */
	private synchronized void clipboardActive() {
		if (pasteButton != null)
			pasteButton.setEnabled(true);
	}

	/**
	 * Pen, line and circle deactivate, and so merge, any floating selection. Select, text and move
	 * keep it, which lets the text tool stamp onto an existing selection. Circle and text disable
	 * the brush buttons because they write cells without using the brush.
	 */
	private void setTool(int tool) {
		currentTool = tool;

		switch (tool) {
			case TOOL_SELECT:
				drawGuideline = false;
				setMode(MODE_SELECT);
				break;

			case TOOL_PEN:
				drawGuideline = false;
				setSelectionActive(false);
				setMode(MODE_PAINT);
				if (simplifiedInterface == false) {
					brush1x1Button.setEnabled(true);
					brush3x3Button.setEnabled(true);
					brush5x5Button.setEnabled(true);
				}
				break;

			case TOOL_LINE:
				drawGuideline = true;
				setSelectionActive(false);
				setMode(MODE_PAINT);
				if (simplifiedInterface == false) {
					brush1x1Button.setEnabled(true);
					brush3x3Button.setEnabled(true);
					brush5x5Button.setEnabled(true);
				}
				break;

			case TOOL_CIRCLE:
				drawGuideline = false;
				setSelectionActive(false);
				setMode(MODE_PAINT);
				if (simplifiedInterface == false) {
					brush1x1Button.setEnabled(false);
					brush3x3Button.setEnabled(false);
					brush5x5Button.setEnabled(false);
				}
				break;

			// Text stays in paint mode, but drawText itself switches to the select tool once it
			// has produced a new selection.
			case TOOL_TEXT:
				drawGuideline = false;
				setMode(MODE_PAINT);
				if (simplifiedInterface == false) {
					brush1x1Button.setEnabled(false);
					brush3x3Button.setEnabled(false);
					brush5x5Button.setEnabled(false);
				}
				break;

			case TOOL_MOVE:
				drawGuideline = false;
				setMode(MODE_SELECT);
				break;
		}

		drawingArea.repaint();
	}

	/**
	 * A single-cell brush; a point outside the board is ignored.
	 */
	class TempBrush extends PaintBrush {
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight)
				return;

			buffer[y][x] = color;
		}
	}

	/**
	 * Each cell of the 3x3 square is clipped on its own, so at the corner (0,0) only the 4 cells
	 * inside the board are painted.
	 */
	class TempBrush3 extends PaintBrush {
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			for (int i = y - 1; i <= y + 1; ++i)
				for (int j = x - 1; j <= x + 1; ++j) {
					if (j < 0 || j >= boardWidth || i < 0 || i >= boardHeight)
						continue;

					buffer[i][j] = color;
				}
		}
	}

	/**
	 * The 5x5 square is clipped per cell like the 3x3 brush, so at the corner (0,0) only 9 cells
	 * are painted.
	 */
	class TempBrush5 extends PaintBrush {
		@Override
		public void draw(PictureElement[][] buffer, PictureElement color, int x, int y) {
			for (int i = y - 2; i <= y + 2; ++i)
				for (int j = x - 2; j <= x + 2; ++j) {
					if (j < 0 || j >= boardWidth || i < 0 || i >= boardHeight)
						continue;

					buffer[i][j] = color;
				}
		}
	}

	/* Functions to manipulate the drawBuffer. */
	// Buffer a rectangle of the image and return the rectangle as a new copy.
	private final PictureElement[][] copyRect(PictureElement[][] sourceBuffer, int[] rect) {
		// The rect array uses the getSelectionRect layout of x, y, width and height.
		return copyRect(sourceBuffer,
				rect[0], rect[1],
				rect[2], rect[3]);
	}

	/**
	 * Returns a new h by w array whose cells come from (x, y) onward in the source. There is no
	 * clipping, so the rectangle must lie inside the source; a width of 0 gives empty rows.
	 */
	private final PictureElement[][] copyRect(PictureElement[][] sourceBuffer, int x, int y, int w, int h) {
		PictureElement[][] copy = new PictureElement[h][];

		for (int i = 0; i < h; ++i) {
			copy[i] = new PictureElement[w];

			for (int j = 0; j < w; ++j)
				copy[i][j] = sourceBuffer[y + i][x + j];
		}

		return copy;
	}

	/**
	 * Only the first two entries of drect, the destination x and y, are used.
	 */
	private final void copyRect(PictureElement[][] source, int[] srect, PictureElement[][] dest, int[] drect) {
		copyRect(source,
				srect[0], srect[1],
				srect[2], srect[3],
				dest,
				drect[0], drect[1]);
	}

	private final void copyRect(PictureElement[][] source, int[] srect, PictureElement[][] dest, int dx, int dy) {
		copyRect(source,
				srect[0], srect[1],
				srect[2], srect[3],
				dest,
				dx, dy);
	}

	/**
	 * Copies the source rectangle to (dx, dy) and stops at the destination's right and bottom
	 * edges. Empty source or destination arrays make it a no-op.
	 */
	private final void copyRect(PictureElement[][] source,
			int         sx,
			int         sy,
			int         sw,
			int         sh,
			PictureElement[][] dest,
			int         dx,
			int         dy) {
		if (source.length == 0 || dest.length == 0)
			return;

		int sourceHeight = source.length;
		int sourceWidth = source[0].length;
		int destHeight = dest.length;
		int destWidth = dest[0].length;


		// A negative dy skips that many source rows. For example, dy = -2 and sy = 0 start reading
		// source row 2 into destination row 0.
		for (int si = (dy < 0) ? sy - dy : sy, di = max(dy, 0);
				si < sy + sh && di < destHeight;
				++si, ++di)
			for (int sj = (dx < 0) ? sx - sx : sx, dj = max(dx, 0);
					sj < sx + sw && dj < destWidth;
					++sj, ++dj) {
				dest[di][dj] = source[si][sj];
			}
	}

	// Fill image with a color.
	private void fillRect(PictureElement[][] buffer, PictureElement color, int[] rect) {
		fillRect(buffer, color, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Rows are clipped to the buffer height, but columns are not: x through x + w must lie inside
	 * each row, or Arrays.fill throws.
	 */
	private void fillRect(PictureElement[][] buffer, PictureElement color, int x, int y, int w, int h) {
		for (int i = y; i < min(y + h, buffer.length); ++i)
			Arrays.fill(buffer[i], x, x + w, color);
	}

	// Remove image by filling a rectangle of the image with the active BG
	// color.
	private void killRect(PictureElement[][] buffer, int[] rect) {
		killRect(buffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Clips in both directions, so rectangles that are partly off the board are safe. It fills
	 * with the backgroundColor in effect at the time of the call.
	 */
	private void killRect(PictureElement[][] buffer, int x, int y, int w, int h) {
		for (int i = max(y, 0); i < min(y + h, buffer.length); ++i)
			for (int j = max(x, 0); j < min(x + w, buffer[0].length); ++j)
				buffer[i][j] = backgroundColor;
	}

	private void flipRegion(PictureElement[][] drawBuffer, int[] rect) {
		flipRegion(drawBuffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Mirrors the rows vertically by swapping h / 2 pairs, leaving the middle row in place when h
	 * is odd. For example, h = 5 swaps rows 0 and 4, then 1 and 3.
	 */
	private void flipRegion(PictureElement[][] drawBuffer, int x, int y, int w, int h) {
		PictureElement     tmp;
		int        lastIndex = h - 1;

		for (int i = 0; i < h / 2; ++i)
			for (int j = x; j < x + w; ++j) {
				tmp                       = drawBuffer[y + i][j];
				drawBuffer[y + i][j]             = drawBuffer[y + lastIndex - i][j];
				drawBuffer[y + lastIndex - i][j] = tmp;
			}
	}

	private void reverseRegion(PictureElement[][] drawBuffer, int[] rect) {
		reverseRegion(drawBuffer, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Mirrors each row horizontally by swapping w / 2 pairs. For example, w = 4 swaps columns 0
	 * and 3, then 1 and 2.
	 */
	private void reverseRegion(PictureElement[][] drawBuffer, int x, int y, int w, int h) {
		int  lastIndex = w - 1;
		PictureElement t;

		for (int i = y; i < y + h; ++i)
			for (int j = 0; j < w / 2; ++j) {
				t                       = drawBuffer[i][x + j];
				drawBuffer[i][x + j]             = drawBuffer[i][x + lastIndex - j];
				drawBuffer[i][x + lastIndex - j] = t;
			}
	}

	/**
	 * The selection stays active but becomes blank, and the cells under selectionCoordinates in
	 * buffer are cleared as well.
	 */
	private final void editCut() {
		setClipboard(copyRect(selection, 0, 0, selectionWidth, selectionHeight));
		killRect(selection, 0, 0, selectionWidth, selectionHeight);
		killRect(buffer, getSelectionRect());

		state.saveState();
		drawingArea.repaint();
		if (usePreview == true)
			previewArea.repaint();
	}

	/**
	 * Saves state even though nothing is edited; saveState returns early when nothing differs.
	 */
	private final void editCopy() {
		setClipboard(copyRect(selection, 0, 0, selectionWidth, selectionHeight));

		state.saveState();
		drawingArea.repaint();
		if (usePreview == true)
			previewArea.repaint();
	}

	/**
	 * With an active selection, the clipboard overwrites the selection from its top-left corner,
	 * clipped to the selection array. Otherwise a new selection the size of the clipboard is
	 * created and centered on the board.
	 */
	private final void editPaste() {
		if (clipboard == null || clipboard.length == 0)
			return;

		if (selectionActive == true) {
			// If we already have a selection, then we must paste into that
			// selection.
			synchronized (clipboardLock) {
				pasteRect(clipboard, selection, 0, 0);
			}
		} else {
			// Centering example: on a 96 by 32 board, a 20 by 10 clipboard lands at x = 48 - 10 =
			// 38 and y = 16 - 5 = 11. setSelectionRect then records those corners before the
			// selection is activated.
			synchronized (clipboardLock) {
				// Clipboard contents must be preserved, so no fancy tricks
				// where we paste from the clipboard into the "selection"
				// without copying.
				selectionHeight = clipboard.length;
				selectionWidth  = clipboard[0].length;

				pasteRect(clipboard, selection, 0, 0);
			}

			// The selection will always be of the size of the stuff to be
			// pasted.
			selectionX = (boardWidth / 2) - (selectionWidth / 2);
			selectionY = (boardHeight / 2) - (selectionHeight / 2);
			setSelectionRect();
			setSelectionActive(true);
			setTool(TOOL_SELECT);
		}

		// Don't forget to show the stuff we just pasted.
		drawingArea.repaint();
		if (usePreview == true)
			previewArea.repaint();
	}

	/**
	 * Selecting the other color button fires its item listener, which sets both colors, so this
	 * method never writes the colors itself.
	 */
	public void switchForegroundAndBackground() {
		if (colorOnButton.isSelected() == true) { // Then the "off" color activates on.
			colorOffButton.setSelected(true);
		} else { // Otherwise, "on" color activates on.
			colorOnButton.setSelected(true);
		}
	}

	/**
	 * Clips to the destination's bottom and right edges; x and y must not be negative. For
	 * example, a 10-row source placed at y = 28 in a 32-row destination copies 4 rows.
	 */
	private final void pasteRect(PictureElement[][] source, PictureElement[][] dest, int x, int y) {
		int iBound = Math.min(source.length, dest.length - y);
		int jBound = Math.min(source[0].length, dest[0].length - x);

		for (int i = 0; i < iBound; ++i)
			for (int j = 0; j < jBound; ++j)
				dest[y + i][x + j] = source[i][j];
	}

	/**
	 * Combines each destination cell with the source cell through PictureElement.add, so every
	 * destination cell in range must be non-null.
	 */
	private final void pasteRectAdditive(PictureElement[][] source, PictureElement[][] dest, int x, int y) {
		int iBound = Math.min(source.length, dest.length - y);
		int jBound = Math.min(source[0].length, dest[0].length - x);

		for (int i = 0; i < iBound; ++i)
			for (int j = 0; j < jBound; ++j)
				dest[y + i][x + j] = dest[y + i][x + j].add(source[i][j]);
	}

	/**
	 * Merge the selection's stored pixel information into the buffer. Basically,
	 * this is the same thing as a selection paste operation, except that we
	 * use internal information.
	 */
	private void mergeSelectionIn() {
		// Negative offsets are clipped by starting later in the selection. For example, selectionX
		// = -3 with width 10 copies selection columns 3 to 9, which is min(10, 7) = 7 columns,
		// into buffer column 0. copyRect clips the right and bottom edges.
		copyRect(
				selection,
				max(0, 0 - selectionX),
				max(0, 0 - selectionY),
				min(selectionWidth, selectionWidth + selectionX),
				min(selectionHeight, selectionHeight + selectionY),
				buffer,
				max(selectionX, 0),
				max(selectionY, 0));

		// The stored corners are clamped to the board, so later getSelectionRect and killRect
		// calls only cover on-board cells.
		selectionCoordinates[0] = max(selectionX, 0);
		selectionCoordinates[1] = max(selectionY, 0);
		selectionCoordinates[2] = min(selectionX + selectionWidth - 1, boardWidth - 1);
		selectionCoordinates[3] = min(selectionY + selectionHeight - 1, boardHeight - 1);

		// Refreshes which buttons are enabled for the current tool.
		if (currentTool == TOOL_SELECT)
			setMode(MODE_SELECT);
		else
			setMode(MODE_PAINT);

		drawingArea.repaint();
		if (usePreview == true)
			previewArea.repaint();
	}

	/**
	 * Opens a modal dialog asking for text and a font, renders the text into a board-sized buffer,
	 * and turns the result into selection pixels.
	 */
	private void drawText(int x, int y) {
		JDialog dialog = new JDialog(frame, TR.get("Enter text"), true);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		// Add the text entry field.
		final JTextField text = new JTextField(20);
		pane.add(text);

		// Add the font selector.
		final JComboBox fonts = new JComboBox(fontManager.getFonts());
		pane.add(fonts);

		// Add the Cancel and Draw buttons.
		JPanel p = new JPanel();
		pane.add(p);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		p.add(Box.createHorizontalGlue());

		JButton button = new JButton(TR.get("Cancel"));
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
				fontToDrawWith = (DisplayFont)fonts.getSelectedItem();
				dialog.dispose();
			}
		});

		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		// The dialog is modal, so this call blocks until one of the buttons disposes it; only then
		// are textToDraw and fontToDrawWith read.
		dialog.show();

		if (textToDraw == null || fontToDrawWith == null)
			return;

		// The text is drawn at the origin of a display buffer the size of the board, and its width
		// in cells comes from calculateStringLength.
		DisplayBuffer              dbuf = new DisplayBuffer(new NullDisplayPanel(boardWidth, boardHeight), fontManager);
		DisplayFontCharacter[]     chars = fontToDrawWith.getChars(textToDraw);

		dbuf.drawChars(0, 0, chars, chars.length);
		PictureElement[][] buf = dbuf.getBuffer();
		int width = DisplayBuffer.calculateStringLength(chars);

		// With an active selection, each covered selection cell is scaled by the intensity of the
		// rendered text, which masks the selection with the glyph shapes.
		if (selectionActive == true) {
			for (int i = max(0, y - selectionY), bi = 0; i < min(y + fontToDrawWith.height, selectionHeight); ++i, ++bi)
				for (int j = max(0, x - selectionX), bj = 0; j < min(selectionWidth, width); ++j, ++bj)
					// buf holds the rendered text; scale the selection by its
					// intensity.
					selection[i][j] = selection[i][j].scale(buf[bi][bj].intensity());
		} else {
			// Without a selection, a new one starts at the clicked cell, sized to the rendered
			// text and clipped to the board.
			selectionX = x;
			selectionY = y;
			selectionWidth = min(width, boardWidth);
			selectionHeight = min(fontToDrawWith.height, boardHeight);

			// Count the number of lines of "blank" pixels that are present at
			// the top of the rendered text.
			int topBlank = 0, bottomBlank = 0;

			// Each loop ends early by pushing its index past the end. For example, a 12-row font
			// with 2 blank rows at the top and 3 at the bottom leaves a height of 7, filled from
			// rendered rows 2 through 8.
			for (int i = 0; i < selectionHeight; i++) {
				boolean rowIsBlank = true;

				for (int j = 0; rowIsBlank && j < selectionWidth; j++)
					if (buf[i][j].intensity() > 0)
						rowIsBlank = false;

				if (rowIsBlank == true)
					topBlank++;
				else
					i = selectionHeight;
			}

			// Now look at the bottom to see how many lines are blank.
			for (int i = selectionHeight - 1; i >= 0; i--) {
				boolean rowIsBlank = true;

				for (int j = 0; rowIsBlank && j < selectionWidth; j++)
					if (buf[i][j].intensity() > 0)
						rowIsBlank = false;

				if (rowIsBlank == true)
					bottomBlank++;
				else
					i = -1;
			}

			// This is the size of the string.
			selectionHeight -= topBlank + bottomBlank;

			// Row i of the selection takes rendered row i + topBlank, so the first non-blank row
			// of text lands on the clicked row.
			for (int i = 0; i < selectionHeight; ++i)
				for (int j = 0; j < selectionWidth; ++j)
					// The selection pixels become whatever the active "pen"
					// color is, scaled by the intensity of the text.
					selection[i][j] = currentColor.scale(buf[i + topBlank][j].intensity());

			// The tool switch does not merge anything, and then the new text selection is
			// activated.
			setTool(TOOL_SELECT);
			setSelectionActive(true);
		} // if (selectionActive == true)
	} // private void drawText(int x, int y) {

	/**
	 * Utility method to get the minimum value from two integers.
	 * 
	 * @param a -
	 *            the first of two values to check
	 * @param b -
	 *            the second of two values to check
	 * @return - the minimum value of the two integers.
	 */
	private final static int min(int a, int b) {
		return (a < b) ? a : b;
	}

	/**
	 * Utility method to get the maximum value from two integers.
	 * 
	 * @param a -
	 *            the first of two values to check
	 * @param b -
	 *            the second of two values to check
	 * @return - the maximum value of the two integers.
	 */
	private final static int max(int a, int b) {
		return (a > b) ? a : b;
	}

	/**
	 * Converts an inclusive cell span into screen pixels, reusing r when one is given. With a cell
	 * size of 7, cells (3,2) to (5,2) give x = 21, y = 14, width = 6*7 - 21 = 21 and height = 3*7
	 * - 14 = 7. No centering offset is added.
	 */
	public Rectangle calculateDirtyRectangle(Rectangle r, int x1, int y1, int x2, int y2) {
		if (r == null)
			r = new Rectangle();

		int pw = getPixelAreaWidth();
		r.x = min(x1, x2) * pw;
		r.y = min(y1, y2) * pw;
		r.width = max(x1 + 1, x2 + 1) * pw - r.x;
		r.height = max(y1 + 1, y2 + 1) * pw - r.y;
		return r;
	}

	/* MouseInputListener methods */

	private boolean areCoordsInSelection(int x, int y) {
		// The right and bottom tests use <=, so the test passes one cell past the last selected
		// cell. With selectionX = 10 and width 5, columns 10 to 15 all count as inside.
		if (selectionX <= x &&
				selectionY <= y &&
				x <= selectionX + selectionWidth &&
				y <= selectionY + selectionHeight)
			return true;

		return false;
	}


	Rectangle dirtyRectangle = new Rectangle();
	@Override
	public void mousePressed(MouseEvent ev) {
		// Screen to cell conversion: subtract the centering offset, divide by the cell size and
		// clamp to the board. With an offset of 12, a cell size of 7 and a mouse x of 100, the
		// result is 88 / 7 = 12.
		int         pw = getPixelAreaWidth();
		//Figure out where we pressed the mouse in the grid. Clip to available LEDs.
		int         x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int         y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);

		if (x >= boardWidth || y >= boardHeight)
			return;

		// Requests a repaint within 20 milliseconds, or within 500 when tooltips are off, so quick
		// repeats can be coalesced.
		long repaintTime = 20;
		if (useTooltips == false)
			repaintTime = 500;


		// Only presses with the left button held act; other buttons are ignored.
		if ((ev.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK)
			if (actionMode == MODE_PAINT || actionMode == MODE_SELECT) {
				switch (currentTool) {
					case TOOL_SELECT:
						// A press inside an active selection only records the drag anchor. A press
						// outside merges the selection and starts a new box with both corners on
						// the pressed cell.
						if (selectionActive) {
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

					// Shift-click with a previous point draws a straight line from that point;
					// otherwise a single brush stamp is made.
					case TOOL_PEN:
						if ((lastX >= 0) && ev.isShiftDown()) {
							currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y);
							dirtyRectangle = calculateDirtyRectangle(dirtyRectangle, lastX, lastY, x, y);
						} else {
							currentBrush.draw(buffer, currentColor, x, y);
							dirtyRectangle = calculateDirtyRectangle(dirtyRectangle, x, y, x, y);
						}
						drawingArea.repaint(repaintTime);
						if (usePreview == true)
							previewArea.repaint(repaintTime);
						break;

					// Each click extends a chain of lines from the previous point. The first
					// click, when lastX is -1, only places a dot.
					case TOOL_LINE:
						if (lastX >= 0) // If this is drawing a line or beginning to draw a line.
							currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y);
						else
							currentBrush.draw(buffer, currentColor, x, y);

						drawingArea.repaint(repaintTime);
						if (usePreview == true)
							previewArea.repaint(repaintTime);
						break;

					// A press only records the center. Dragging sets the radius and releasing
					// paints the circle.
					case TOOL_CIRCLE:
						centerX = x;
						centerY = y;
						break;

					// drawText blocks in its modal dialog, so the repaint below shows the new text
					// selection.
					case TOOL_TEXT:
						drawText(x, y);
						drawingArea.repaint(repaintTime);
						if (usePreview == true)
							previewArea.repaint(repaintTime);
						break;
				}

				// The pressed cell is recorded for every tool, as the next line start or the drag
				// anchor.
				lastX = x;
				lastY = y;
			}
	}

	@Override
	public void mouseDragged(MouseEvent ev) {
		// Drag positions are converted the same way as presses.
		int pw = getPixelAreaWidth();

		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);

		if (x >= boardWidth || y >= boardHeight) {
			return;
		}

		if (actionMode == MODE_PAINT || actionMode == MODE_SELECT) {
			// Consecutive drag cells are joined with drawLine, so a fast drag leaves no gaps; the
			// brush is only applied when the cell changes.
			if (currentTool == TOOL_PEN || currentTool == TOOL_LINE) {
				if ((ev.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != InputEvent.BUTTON1_DOWN_MASK)
					return;

				if (x != lastX || y != lastY) {
					currentBrush.drawLine(buffer, currentColor, lastX, lastY, x, y); // Move the distance indicated by the mouse.
					lastX = x;
					lastY = y;

					drawingArea.repaint(); // Show the stuff we just moved.
					if (usePreview == true)
						previewArea.repaint();
				}
			} else if (currentTool == TOOL_CIRCLE) {
				drawCircle = true;
				// The radius is the Euclidean distance in cells. Center (10,10) with the cursor at
				// (13,14) gives the square root of 9 + 16, which is 5.0.
				circleRadius = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
				drawingArea.repaint();
			} else if (currentTool == TOOL_SELECT) {
				// Dragging an active selection moves only its offset by the cell delta, and the
				// offset can go negative or past the board. Without a selection, the drag moves
				// the free corner of the box.
				if (selectionActive == true) {
					selectionX += (x - lastX); //Move the image around by X and Y
					selectionY += (y - lastY);//by moving the coordinates.
				} else {
					selectionCoordinates[2] = x;
					selectionCoordinates[3] = y;
					drawSelectingBox = true;
				}

				if (x != lastX || y != lastY) {
					drawingArea.repaint();
					if (usePreview == true)
						previewArea.repaint();
				}

				lastX = x;
				lastY = y;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		// Release positions are converted the same way as presses.
		int pw = getPixelAreaWidth();
		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0); // real pen position
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0); // real pen position

		if (actionMode == MODE_PAINT) {
			if (currentTool == TOOL_CIRCLE) {
				// Paint a circle. Again, clipping occurs while drawing.
				circleRadius = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));

				int maxRadius, maxCount;
				double fudgeFactor;

				// maxRadius rounds up, so 4.2 becomes 5 while 5.0 stays 5; it bounds the square of
				// cells tested.
				maxRadius = (int) (circleRadius + 0.999999); // Get the upper
																// round of the
																// floating
																// point number.
				if (circleRadius > 3)
					fudgeFactor = 0.942809;
				else
					fudgeFactor = 0.35355;

				maxCount = 4 * maxRadius * maxRadius;
				// Bounds checks to avoid painting outside.
				int minI, maxI, minJ, maxJ;

				// The loop bounds clip the square to the board. For example, centerY = 2 with
				// maxRadius = 5 gives minI = max(-2, -5) = -2, so row 0 is the first row visited.
				minI = Math.max(0 - centerY, -maxRadius);
				maxI = Math.min(boardHeight - 1 - centerY, maxRadius);
				minJ = Math.max(0 - centerX, -maxRadius);
				maxJ = Math.min(boardWidth - 1 - centerX, maxRadius);

				for (int i = minI; i <= maxI; i++) {
					for (int j = minJ; j <= maxJ; j++) {
						int ptX, ptY;

						ptX = centerX + j;
						ptY = centerY + i;

						// A cell is painted when its distance plus the fudge factor is below the
						// radius. With radius 5.0 and the 0.942809 factor, a cell at distance 4.0
						// gives 4.94 and is painted, while one at distance 4.5 gives 5.44 and is
						// not.
						if (Math.sqrt((centerX - ptX) * (centerX - ptX) + (centerY - ptY) * (centerY - ptY)) + fudgeFactor < circleRadius) {
							buffer[ptY][ptX] = currentColor;
						}
					}
				}

				drawCircle = false;
				drawingArea.repaint();
				if (usePreview == true)
					previewArea.repaint();
			}//END: if (currentTool == TOOL_CIRCLE)
		} // if (actionMode == MODE_PAINT) {
		else if (actionMode == MODE_SELECT) {
			if (currentTool == TOOL_SELECT) {
				// Releasing after dragging a box fixes its final corner and lifts those cells into
				// a new selection.
				if (drawSelectingBox == true) {
					selectionCoordinates[2] = x;
					selectionCoordinates[3] = y;
					drawSelectingBox = false;
					makeSelection();

					if (x != lastX || y != lastY) {
						drawingArea.repaint();
					}
				}
			}
		}

		// Runs after every release in every mode. saveState itself skips recording when nothing
		// changed.
		state.saveState();
	}
	@Override
	public void mouseClicked(MouseEvent ev) {
	}
	@Override
	public void mouseEntered(MouseEvent ev) {
		// Taking focus when the mouse enters lets the single-letter shortcuts work without a click
		// first.
		drawingArea.requestFocusInWindow();
	}
	@Override
	public void mouseExited(MouseEvent ev) {
	}
	@Override
	public void mouseMoved(MouseEvent ev) {
		// Movement positions are converted the same way as presses.
		int pw = getPixelAreaWidth();

		int x = max(min((ev.getX() - drawingAreaOffsetX) / pw, boardWidth - 1), 0);
		int y = max(min((ev.getY() - drawingAreaOffsetY) / pw, boardHeight - 1), 0);

		// Update position display.
		if (useTooltips == true) {
			StringBuffer coords = new StringBuffer(10);

			// Shows x counted from 1 and y counted upward from the bottom row. On a 32-row board,
			// cell (0,31) shows as 001,001 and cell (0,0) as 001,032.
			coords.append(coordinateFormat.format(x + 1));
			coords.append(",");
			coords.append(coordinateFormat.format(boardHeight-y));

			coordinateLabel.setText(coords.toString());
		}

		if (actionMode == MODE_PAINT) {
			if (currentTool == TOOL_LINE ||//begin drawing a line

					((currentTool == TOOL_PEN) && ((ev.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK))//begin drawing a line
					) {
				// Get our guideline drawn.
				if (lastX >= 0) {
					// The guideline runs between cell centers in pixels relative to the grid
					// origin. With a cell size of 7, cell 3 maps to 21 + 3 = 24.
					int mid = pw / 2;
					guideline[0] = pw * lastX + mid; //guideline.x1
					guideline[1] = pw * lastY + mid; //guideline.y1
					guideline[2] = pw * x + mid; //guideline.x2
					guideline[3] = pw * y + mid; //guideline.y2
					drawGuideline = true;
					drawingArea.repaint();
				}
			} else if (currentTool == TOOL_PEN && drawGuideline == true) {
				// If our state flags show that we still have a guideline but
				// the shift key is no longer held, then erase the guideline and
				// repaint the drawing area to remove it.
				drawGuideline = false;
				drawingArea.repaint();
			}
		} else if (actionMode == MODE_SELECT) {
			// An active selection in select mode gets the default cursor.
			if (selectionActive) {
				drawingArea.setCursor(cursors[0]);
			}
		}

		currentX = x;
		currentY = y;
	}
	/* End MouseInputListener methods */

	/* KeyListener methods */
	@Override
	public void keyTyped(KeyEvent ev) {
		// Letters only select a tool button, and that button's listener does the switch. Control
		// combinations deliver control characters instead of letters here, so Ctrl+C does not also
		// choose the circle tool.
		char chr = ev.getKeyChar();

		switch (chr) {
			case 'c':
			case 'C':
				toolCircleButton.setSelected(true);
				break;

			case 'l':
			case 'L':
				toolLineButton.setSelected(true);
				break;

			case 'n':
			case 'N':
				toolPenButton.setSelected(true);
				break;

			case 'r':
			case 'R':
				if (toolSelectButton != null)
					toolSelectButton.setSelected(true);
				break;

			case 't':
			case 'T':
				if (toolTextButton != null)
					toolTextButton.setSelected(true);
				break;

			case 'x':
			case 'X':
				switchForegroundAndBackground();
				break;
		}
	}

	@Override
	public void keyPressed(KeyEvent ev) {
		// Clipboard and undo shortcuts run through the same methods as the buttons, with cut and
		// copy still needing an active selection.
		int code = ev.getKeyCode();

		if (ev.isControlDown()) {
			switch (code) {
				case KeyEvent.VK_C: if (selectionActive == true) editCopy(); break;
				case KeyEvent.VK_V: editPaste(); break;
				case KeyEvent.VK_X: if (selectionActive == true) editCut(); break;

				case KeyEvent.VK_Y: state.redo(); break;
				case KeyEvent.VK_Z: state.undo(); break;
			}
		}

		if (actionMode == MODE_PAINT && currentTool == TOOL_PEN && code == KeyEvent.VK_SHIFT) {
		}
	}

	@Override
	public void keyReleased(KeyEvent ev) {
		int code = ev.getKeyCode();

		if (actionMode == MODE_PAINT && currentTool == TOOL_PEN && code == KeyEvent.VK_SHIFT) {
		}
	}
	/* DONE with KeyListener methods */

	/**
	 * Get a rectangle from the absolute bounding box representing the
	 * mouse-drawn selection rectangle.
	 * 
	 * @return - an array of four integers representing the selection
	 *         rectangle. In order, these elements are interpreted to be
	 *         the X position of the left edge of the selection, the Y
	 *         position of the upper edge of the selection, the width of
	 *         the selection, and the height of the selection.
	 */
	private final int[] getSelectionRect() {
		// Orders the two corners and counts both ends. Corners (8,5) and (3,9) give x = 3, y = 5,
		// width 6 and height 5.
		int[] ret = new int[4];

		if (selectionCoordinates[0] < selectionCoordinates[2])
			ret[0] = selectionCoordinates[0];
		else
			ret[0] = selectionCoordinates[2];

		if (selectionCoordinates[1] < selectionCoordinates[3])
			ret[1] = selectionCoordinates[1];
		else
			ret[1] = selectionCoordinates[3];

		ret[2] = Math.abs(selectionCoordinates[2] - selectionCoordinates[0]) + 1; //Width.
		ret[3] = Math.abs(selectionCoordinates[3] - selectionCoordinates[1]) + 1; //Height.

		return ret;
	}

	/**
	 * The reverse of getSelectionRect: it stores the selection as inclusive corners.
	 */
	private final void setSelectionRect() {
		selectionCoordinates[0] = selectionX;
		selectionCoordinates[1] = selectionY;
		selectionCoordinates[2] = selectionX + selectionWidth - 1;
		selectionCoordinates[3] = selectionY + selectionHeight - 1;
	}

	// Make a selection
	private void makeSelection() {
		// Copies the boxed buffer cells into the selection from its origin, then clears that area
		// of buffer to the background, so moving the selection leaves no copy behind. The box
		// comes from clamped mouse cells, so it always lies on the board.
		int[] s = getSelectionRect();

		selectionX = s[0];
		selectionY = s[1];
		selectionWidth = s[2];
		selectionHeight = s[3];

		// Get data for pasting later...
		for (int i = 0; i < s[3]; ++i)
			for (int j = 0; j < s[2]; ++j)
				selection[i][j] = buffer[i + s[1]][j + s[0]];

		// ...then, because mouse additions back into buffer won't be
		// additive (will be direct), we must cover up the buffer with
		// the background color bounded by the LED matrix.
		killRect(buffer, s);
		setSelectionActive(true);
	}

	private final void addToEditorsList() {
		// Adds this editor to the shared list that setClipboard notifies.
		editors.add(this);
	}

	private final void removeFromEditorsList() {
		editors.remove(this);
	}

	final class PreviewArea extends JComponent {
		int screenWidth;
		int screenHeight;
		int[] rgb = new int[3];
		Color ledColor;
		Color backgroundColor;

		private final int multiplier; // LED image multiplier.
		private final int offset;

		/**
		 * The scale factor is chosen from the board height: above 80 rows one screen pixel per
		 * cell, 61 to 80 rows two, otherwise three. A 96 by 32 board therefore gives a 288 by 96
		 * preview.
		 */
		public PreviewArea() {
			rgb[0] = 255;
			ledColor = new Color(rgb[0], rgb[1], rgb[2]);
			backgroundColor = new Color(0, 0, 0);

			if (boardHeight > 80) {
				multiplier = 1;
				offset     = 0;
			} else if (boardHeight > 60) {
				multiplier = 2;
				offset     = 1;
			} else {
				multiplier = 3;
				offset     = 1;
			}

			screenWidth  = boardWidth * multiplier;
			screenHeight = boardHeight * multiplier;

			setPreferredSize(new Dimension(screenWidth, screenHeight));
		}

		@Override
		public float getAlignmentX() {
			return 0.5f;
		}

		/**
		 * Each buffer cell with intensity above 126 is drawn as one screen pixel at multiplier *
		 * column + offset, so gaps remain between cells when the multiplier is above 1.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setPaintMode();
			g.setColor(backgroundColor);
			g.fillRect(x, y, screenWidth, screenHeight);

			g.setColor(ledColor);
			for (int i = 0; i < boardHeight; ++i)
				for (int j = 0; j < boardWidth; ++j)
					if (buffer[i][j].intensity() > 126)
						g.drawLine(multiplier * j + offset, multiplier * i + offset, multiplier * j + offset, multiplier * i + offset);

			if (selectionActive == true) {
				g.setColor(COLOR_PREVIEW_SELECTION);

				// Visible selection size. selectionX = -3 with width 10 gives 7; selectionX = 90
				// with width 10 on a 96-wide board gives 6.
				int mbw = (selectionX < 0) ? selectionWidth + selectionX : min(selectionWidth, boardWidth - selectionX);
				int mbh = (selectionY < 0) ? selectionHeight + selectionY : min(selectionHeight, boardHeight - selectionY);

				g.drawRect(multiplier * max(selectionX, 0), multiplier * max(selectionY, 0), multiplier * mbw, multiplier * mbh);

				g.setColor(ledColor);

				// Selection cells are drawn lit or as background, so the floating selection hides
				// the buffer beneath it in the preview.
				int dx = x + multiplier * max(selectionX, 0);
				int dy = y + multiplier * max(selectionY, 0);

				int sx = max(0, 0 - selectionX);
				int sy = max(0, 0 - selectionY);
				int sw = min(selectionWidth, selectionWidth + selectionX);
				int sh = min(selectionHeight, selectionHeight + selectionY);

				for (int i = 0; i < sh; ++i)
					for (int j = 0; j < sw; ++j) {
						if (selection[i + sy][j + sx].intensity() > 0)
							g.setColor(ledColor);
						else
							g.setColor(backgroundColor);

						g.drawLine(dx + multiplier * j + 1, dy + multiplier * i + 1, dx + multiplier * j + 1, dy + multiplier * i + 1);
					}
			}
		}

		@Override
		public void paint(Graphics g) {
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
		int                    screenWidth;
		int                    screenHeight;
		int[]                  rgb             = new int[3];
		Color                  ledColor;
		Color                  backgroundColor;

		/**
		 * Fixes the minimum, preferred and maximum size to the grid size at construction.
		 * drawingArea is still null then, so the cell size comes from the frame or panel or their
		 * fallbacks; a 96 by 32 board in an unsized frame gets 7-pixel cells and 672 by 224
		 * pixels.
		 */
		public DrawingArea() {
			rgb[0] = 255;
			ledColor = new Color(rgb[0], rgb[1], rgb[2]);
			backgroundColor = new Color(0, 0, 0);

			int pixelWidth = getPixelAreaWidth();

			screenWidth = boardWidth * pixelWidth;
			screenHeight = boardHeight * pixelWidth;

			Dimension d = new Dimension(screenWidth, screenHeight);
			setMinimumSize(d);
			setPreferredSize(d);
			setMaximumSize(d);
		}

		@Override
		public boolean isFocusable() {
			return true; //Allow us to receive key events.
		}

		@Override
		public boolean isOpaque() {
			// Reporting opaque tells Swing that nothing behind this component needs painting;
			// paintIcon always fills the whole area.
			return true;
		}

		private final void drawLeds(Graphics g, int x, int y, PictureElement[][] drawBuffer) {
			drawLeds(g, x, y, drawBuffer, 0, 0, drawBuffer[0].length, drawBuffer.length);
		}

		private final void drawLeds(Graphics g, int x, int y, PictureElement[][] drawBuffer, int sx, int sy, int bufWidth, int bufHeight) {
			// With cells larger than 1 pixel, each lit cell (intensity above 128) is filled as a
			// (pw - 1) square set in by one pixel, leaving room for gridlines. One-pixel cells
			// fill single pixels.
			int pw = getPixelAreaWidth();
			int rectLength = max(1, pw - 1);
			int xo = x + 1;
			int yo = y + 1;

			// TEST: Use a low level graphics object to speed up processing.
			if (g instanceof LowLevelGraphics && g == null) {
				int[][] buffer = new int[bufHeight][bufWidth];

				for (int i = 0; i < bufHeight; ++i)
					for (int j = 0; j < bufWidth; ++j)
						buffer[i][j] = drawBuffer[i + sy][j + sx].intensity();

				((LowLevelGraphics) g).drawMonochromePixelImage(x, y, buffer, bufWidth, bufHeight, 3, 5, 1);
			} else {
				g.setColor(ledColor);

				if (pw > 1)
					for (int i = 0; i < bufHeight; ++i)
						for (int j = 0; j < bufWidth; ++j) {
							if (drawBuffer[i + sy][j + sx].intensity() > 128)
								g.fillRect(xo + pw * j, yo + pw * i, rectLength, rectLength);
						}
				else
					for (int i = 0; i < bufHeight; ++i)
						for (int j = 0; j < bufWidth; ++j) {
							if (drawBuffer[i + sy][j + sx].intensity() > 128)
								g.fillRect(xo + j, yo + i, 1, 1);
						}
			}
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {

			// The cell size, grid size and centering offsets are recomputed on each paint, and the
			// mouse handlers reuse those offsets. An 800-pixel-wide component with a 672-pixel
			// grid gives an x offset of 64.
			int pixelWidth = getPixelAreaWidth();
			screenWidth = boardWidth * pixelWidth;
			screenHeight = boardHeight * pixelWidth;

			// Get the drawing area's size. Take the larger of the computed
			// screen size and the component size.
			int areaWidth = max(screenWidth, (drawingArea != null ? drawingArea.getWidth() : framed ? frame.getWidth() : mainPanel.getWidth()));
			int areaHeight = max(screenHeight, (drawingArea != null ? drawingArea.getHeight() : framed ? frame.getHeight() : mainPanel.getHeight()));

			// Get center pixel offsets that will be used when drawing the grid
			// (including the LEDs themselves).
			drawingAreaOffsetX = (areaWidth - screenWidth) >> 1;
			drawingAreaOffsetY = (areaHeight - screenHeight) >> 1;

			g.setPaintMode();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(x, y, getWidth(), getHeight());

			// Drawing happens on a translated copy of the Graphics, so the grid, guideline and
			// selection use grid-relative coordinates while the grey fill above covers the whole
			// component.
			g = g.create();
			g.translate(drawingAreaOffsetX, drawingAreaOffsetY);

			g.setColor(Color.black);
			g.fillRect(x, y, screenWidth, screenHeight);

			g.setColor(ledColor);
			drawLeds(g, x, y, buffer);

			g.setColor(COLOR_GRIDLINE);
			g.drawRect(0, 0, screenWidth, screenHeight);

			// Gridlines are drawn between cells only when cells are larger than 1 pixel, since
			// 1-pixel cells leave no room.
			if (drawGridlines == true && pixelWidth > 1) {
				g.setColor(COLOR_GRIDLINE);

				for (int i = 1; i < boardHeight; i++)
					g.drawLine(0, (pixelWidth) * i, screenWidth - 1, (pixelWidth) * i);
				for (int i = 1; i < boardWidth; i++)
					g.drawLine((pixelWidth) * i, 0, (pixelWidth) * i, screenHeight - 1);
			}

			if (drawGuideline == true) {
				g.setColor(COLOR_GUIDELINE);
				g.drawLine(guideline[0], guideline[1], guideline[2], guideline[3]);
			}

			if (drawSelectingBox == true) {
				g.setColor(COLOR_SELECTION);
				int[] rect = getSelectionRect();
				g.drawRect(pixelWidth * rect[0], pixelWidth * rect[1], pixelWidth * rect[2], pixelWidth * rect[3]);
			}

			// The floating selection is drawn over the buffer, clipped to the board. For negative
			// positions drawLeds is given source offsets, so only on-board cells are drawn.
			if (selectionActive == true) {
				g.setColor(COLOR_SELECTION);

				int mbw = (selectionX < 0) ? selectionWidth + selectionX : min(selectionWidth, boardWidth - selectionX);
				int mbh = (selectionY < 0) ? selectionHeight + selectionY : min(selectionHeight, boardHeight - selectionY);

				g.drawRect(pixelWidth * max(selectionX, 0), pixelWidth * max(selectionY, 0), pixelWidth * mbw, pixelWidth * mbh);

				g.setColor(ledColor);
				drawLeds(
						g,
						x + pixelWidth * max(selectionX, 0), y + pixelWidth * max(selectionY, 0),
						selection,
						max(0, 0 - selectionX),
						max(0, 0 - selectionY),
						min(selectionWidth, selectionWidth + selectionX),
						min(selectionHeight, selectionHeight + selectionY));
			}

			if (drawCircle == true) {
				// A translucent preview disc of integer radius, at least 1, centered on the middle
				// of the center cell.
				int drawRadius = max(1, (int) circleRadius);
				int offset = pixelWidth / 2;

				g.setColor(COLOR_CIRCLE);
				g.fillOval((centerX - drawRadius) * pixelWidth + offset, (centerY - drawRadius) * pixelWidth + offset, pixelWidth * drawRadius * 2, pixelWidth * drawRadius * 2);
			}

			// TEST: display captured image for visual verification of the
			// import algorithm.
			if (testColors != null) {
				for (int i = 0; i < testColors.length; ++i)
					for (int j = 0; j < testColors[0].length; ++j) {
						g.setColor(testColors[i][j]);
						g.fillRect(j, i, 1, 1);
					}
			}
		} // paintIcon

		@Override
		public void paint(Graphics g) {
			paintIcon(null, g, 0, 0);
		}

		// Getters and setters.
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

	/**
	 * Holds lastBuffer and lastSelection, full copies of the state as of the last save, plus the
	 * selection fields from that time. Each EditorState stores the old content of the box that
	 * changed since then, so undo restores it and redo uses the same mechanism in reverse.
	 */
	final class ImageState {
		PictureElement[][]  lastBuffer;

		PictureElement[][]  lastSelection;
		boolean        lastSelectionActive;
		int            lastSelectionX;
		int            lastSelectionY;
		int            lastSelectionWidth;
		int            lastSelectionHeight;

		LinkedList<EditorState>
						undoStates;
		LinkedList<EditorState>
						redoStates;
		final int      count;

		/**
		 * Must be built after buffer and selection are filled, as setImage does, because it copies
		 * them as the baseline. The saved selection fields start as inactive with zero position
		 * and size.
		 */
		public ImageState(int count, int boardWidth, int boardHeight) {
			this.count = count;
			lastBuffer = new PictureElement[boardHeight][boardWidth];
			copyRect(buffer, 0, 0, boardWidth, boardHeight, lastBuffer, 0, 0);
			lastSelection = new PictureElement[boardHeight][boardWidth];
			copyRect(selection, 0, 0, boardWidth, boardHeight, lastSelection, 0, 0);

			undoStates = new LinkedList<EditorState>();
			redoStates = new LinkedList<EditorState>();
		}

		/**
		 * Undo changes - each time you call undo, we save yet another state
		 * so as to be able to redo if the user chooses to.
		 */
		public void undo() {
			// The steps run in order: restore writes the older pixels back; the new EditorState
			// then diffs them against last, which still holds the newer state, and so captures
			// that newer state for redo; setLasts finally brings last up to the restored state.
			// Reordering them would record an empty or wrong redo entry.
			if (undoStates.size() > 0) {
				EditorState s = undoStates.removeLast();

				s.restore();
				redoStates.add(new EditorState()); // Save the redo state in
													// case we need it later.
				s.setLasts(); // Bring back the "last" states without adding
								// undo/redo availabilities.

				// We have just added a state that can be redone now, so show
				// that this operation is unlocked.
				redoButton.setEnabled(true);

				if (undoStates.size() == 0)
					undoButton.setEnabled(false);

				drawingArea.repaint();
				if (usePreview == true)
					previewArea.repaint();
			}
		}

		/**
		 * Called when the user chooses to redo an action that was undone.
		 * Besides that, mechanics are identical to the undo() method.
		 */
		public void redo() {
			// Mirrors undo, with the two lists swapped.
			if (redoStates.size() > 0) {
				EditorState s = redoStates.removeLast();

				s.restore();
				undoStates.add(new EditorState());
				s.setLasts();

				undoButton.setEnabled(true);

				if (redoStates.size() == 0)
					redoButton.setEnabled(false);

				drawingArea.repaint();
				if (usePreview == true)
					previewArea.repaint();
			}
		} // public void redo() {

		/**
		 * Called after each mouse release action. Detects if changes have
		 * occurred on the drawing / selection areas and only saves/restores
		 * that minimum quantity required to fulfill saving/loading of image
		 * region.
		 */
		public void saveState() {
			// Diffs the current state against last. If nothing differs, no entry is made and redo
			// stays available.
			EditorState s = new EditorState();

			if (s.isDifferent() == false) {
				return;
			}

			// The entry holds the old content of the changed box, and the last copies are then
			// refreshed so the next diff starts here.
			undoStates.add(s);
			copyRect(buffer, 0, 0, boardWidth, boardHeight, lastBuffer, 0, 0);
			copyRect(selection, 0, 0, boardWidth, boardHeight, lastSelection, 0, 0);

			lastSelectionActive = selectionActive;
			lastSelectionX = selectionX;
			lastSelectionY = selectionY;
			lastSelectionWidth = selectionWidth;
			lastSelectionHeight = selectionHeight;

			// Past 64 entries the oldest is discarded. Any new change clears redo, since redo
			// entries only fit the state they were recorded from.
			if (undoStates.size() > MAX_UNDO_COUNT)
				undoStates.removeFirst();

			// Each time the user takes a new action, all states that can be
			// redone are cleared.
			redoStates.clear();

			undoButton.setEnabled(true);
			redoButton.setEnabled(false);
		} // public void saveState() {

		/**
		 * Class that stores the current image editor state that can be
		 * restored or loaded later as needed.
		 * 
		 * Typically, the event of saving a state stores only a minimum of
		 * information about the state of the selection area, the selection
		 * itself, and the pixel data in the main image. Minimum information
		 * means that no data will be saved into undo, redo stacks if nothing
		 * has changed, or that, if a change occurred, then only the relevant
		 * part of the image will be saved.
		 */
		class EditorState {
			/**
			 * These fields hold the selection values as of the previous save, which is what
			 * restoring this entry brings back.
			 */
			public boolean            sSelectionActive;
			public int                sSelectionX;
			public int                sSelectionY;
			public int                sSelectionWidth;
			public int                sSelectionHeight;
			public int[]              sSelectionOffsets = new int[2];
			public int[]              sBufferOffsets    = new int[2];
			public PictureElement[][]      sBuffer;
			public PictureElement[][]      sSelection        = null;

			/**
			 * Diffs both grids. For each, the copy holds the last saved content of the changed
			 * box, and the offsets give the box's top-left corner.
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
			 * Check if there is anything different between the editor's
			 * current state and the previously saved state.
			 * 
			 * @return - true if the distinction is tangible; false otherwise.
			 */
			public boolean isDifferent() {
				// A state counts as unchanged when neither grid differs and the selection flag and
				// position match. Selection width and height are not compared.
				if (sBuffer == null &&
						sSelection == null &&
						sSelectionActive == selectionActive &&
						sSelectionX == selectionX &&
						sSelectionY == selectionY) {
					return false;
				}

				return true;
			}

			/**
			 * Compares cells by reference, not by value. It trims identical rows from the top and
			 * bottom, then identical columns on the left and right within the remaining rows, and
			 * returns b2's cells in the box, or null when nothing differs. On a 32 by 96 board
			 * that differs only at (row 5, column 10) and (row 7, column 12), it finds top 5,
			 * bottom 24, left 10 and right 83, giving a 3 by 3 copy at (10,5).
			 */
			public PictureElement[][] copyChangedRectangle(PictureElement[][] b1, PictureElement[][] b2, int[] coords) {
				int height = b1.length;
				int width = b1[0].length;
				int top = 0;
				int right = 0;
				int bottom = 0;
				int left = 0;

				// Find number of identical rows at top of images.
				for (int i = 0; i < height; i++) {
					boolean rowIsSame = true;

					for (int j = 0; rowIsSame && j < width; j++)
						if (b1[i][j] != b2[i][j])
							rowIsSame = false;

					if (rowIsSame == true)
						++top;
					else
						i = height;
				}

				// Find number of identical rows at bottom of images.
				for (int i = height - 1; i > top; i--) {
					boolean rowIsSame = true;

					for (int j = 0; rowIsSame && j < width; j++)
						if (b1[i][j] != b2[i][j])
							rowIsSame = false;

					if (rowIsSame == true)
						++bottom;
					else
						i = -1;
				}

				// Now, check how many columns from the left edge are the same.
				for (int j = 0; j < width; j++) {
					boolean rowIsSame = true;

					for (int i = top; rowIsSame && i < height - bottom; i++)
						if (b1[i][j] != b2[i][j])
							rowIsSame = false;

					if (rowIsSame == true)
						++left;
					else
						j = width;
				}

				// Check how many columns from right edge are the same.
				for (int j = width - 1; j > left; j--) {
					boolean rowIsSame = true;

					for (int i = top; rowIsSame && i < height - bottom; i++)
						if (b1[i][j] != b2[i][j])
							rowIsSame = false;

					if (rowIsSame == true)
						++right;
					else
						j = -1;
				}

				int copyWidth = width - left - right;
				int copyHeight = height - top - bottom;

				if (copyWidth > 0 && copyHeight > 0) {
					PictureElement[][] copy = new PictureElement[copyHeight][copyWidth];

					for (int i = 0; i < copyHeight; ++i)
						try {
							System.arraycopy(b2[i + top], left, copy[i], 0, copyWidth);
						} catch (ArrayIndexOutOfBoundsException ex) {
							System.out.println(ex);
							System.out.println("copy = new PictureElement[" + copyHeight + "][" + copyWidth + "]");
							System.out.println("System.arraycopy(b2[" + (i + top) + "], " + left + ", copy[" + i + "], 0, " + copyWidth + ")");
							System.out.println("");
						}

					coords[0] = left;
					coords[1] = top;

					return copy;
				}

				// We have a null copy if nothing changed.
				return null;
			}

			/**
			 * Writes the stored box back at its recorded offsets and restores the selection flag,
			 * position and size. A null box means that grid had no change to undo.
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

				if (sSelection != null)
					copyRect(sSelection, 0, 0, sSelection[0].length, sSelection.length, selection, sSelectionOffsets[0], sSelectionOffsets[1]);
			}

			/**
			 * Copy the stored image state into the ImageState object. This is
			 * to prevent "wasting" undo/redo operations on actions that have
			 * occurred outside of the user's control.
			 */
			public void setLasts() {
				// This keeps the last copies equal to what is now displayed, so the next saveState
				// diffs against the restored state.
				if (sBuffer != null) {
					copyRect(sBuffer, 0, 0, sBuffer[0].length, sBuffer.length, lastBuffer, sBufferOffsets[0], sBufferOffsets[1]);
				}

				lastSelectionActive = sSelectionActive;
				lastSelectionX = sSelectionX;
				lastSelectionY = sSelectionY;
				lastSelectionWidth = sSelectionWidth;
				lastSelectionHeight = sSelectionHeight;

				if (sSelection != null)
					copyRect(sSelection, 0, 0, sSelection[0].length, sSelection.length, lastSelection, sSelectionOffsets[0], sSelectionOffsets[1]);
			}
		}
	} // class ImageState {

}
