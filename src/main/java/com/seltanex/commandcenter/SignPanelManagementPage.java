/*
 * Shows the command center's sign units as a scrollable set of clickable rows or icons under a
 * toolbar for adding a unit and choosing icon, list or compact list view. The sorted units list
 * holds the model, and unitGroups maps each solarnetID to the Swing components built for it, so
 * newUnit and unitChanged can insert, move, relabel or remove one row without rebuilding the rest.
 * Each of the three row builders creates a UnitGroup, registers it, places its panel at a given
 * index and wires the unit button to manageUnit. A view switch clears unitsPanel and rebuilds
 * every row from the list, then stores the choice in the preferences.
 */
package com.seltanex.commandcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.DesktopIconLayout;
import com.seltanex.gui.IconButton;
import com.seltanex.gui.ImagePanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class SignPanelManagementPage extends ImagePanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "CC3000";

	AbstractButton exitButton;
	IconButton newUnitButton;
	IconButton iconViewButton;
	IconButton listViewButton;
	IconButton compactListViewButton;
	CommandCenter controlCenter;

	/**
	 * iconView picks createUnitButtons; otherwise compactView chooses between createUnitButtons3
	 * and createUnitButtons2.
	 */
	boolean iconView;
	boolean compactView;

	/**
	 * Empty spacer above the scroll pane that leaves room for the logo in the background image; it
	 * has zero size and is hidden when backgrounds are off.
	 */
	Component logoStrut;

	JPanel unitsPanel;
	
	/**
	 * Keyed by solarnetID; a second put for the same ID replaces the earlier group, which is how
	 * view rebuilds refresh it.
	 */
	private final HashMap<String, UnitGroup> unitGroups = new HashMap<String, UnitGroup>();
	/**
	 * Kept sorted by UnitData's natural ordering, since newUnit and unitChanged binary-search it,
	 * and a list index doubles as the row's index in unitsPanel. Changes happen inside
	 * synchronized (units).
	 */
	private final ArrayList<UnitData> units = new ArrayList<UnitData>();

	public SignPanelManagementPage(CommandCenter cc) throws IOException
	{
		super(CommandCenter.preferences.getBoolean("Use Background Images", true) ? CommandCenter.getBackgroundImage() : null);
		
		this.controlCenter = cc;
		
		// Retrieve the prefered view.
		File config_file = new File("view.cfg");
		
		// A readable view.cfg overrides the stored preference. It is deleted after a successful
		// read, so it applies once; if reading fails the file stays and icon view is used.
		if (config_file.canRead())
		{
			try
			{
				String cfg = FileUtils.slurp("view.cfg");
				
				iconView = !("list".equals(cfg) || "clist".equals(cfg));
				
				config_file.delete();
			}

			catch (Exception ex)
			{
				iconView = true;
			}
		}
		
		else
		{
			String view = CommandCenter.preferences.get("Unit Management View", "icon");
			
			if("list".equals(view))
			{
				iconView = false;
				compactView = false;
			}
			
			else if("clist".equals(view))
			{
				iconView = false;
				compactView = true;
			}
			
			else
			{
				iconView = true;
				compactView = false;
			}
		}

		// The units list is still empty here, so no rows are built yet; they arrive later through
		// newUnit or unitChanged.
		createGui();
	}
	
	/**
	 * Height of the logo gap: the frame height less 50, divided by five, less 48. For example, a
	 * frame height of 800 gives 750 / 5 - 48 = 102 pixels.
	 */
	private final int calculateLogoStrutHeight()
	{
		int panelHeight = CommandCenter.getFrameSize(false).height - 50;
		return panelHeight / 5 - 48;
	}

	/**
	 * Turns the background image and the logo gap on or off together. If loading the image fails,
	 * the error is logged under LOG_ID and the user gets an alert, while the strut keeps its
	 * visibility change.
	 */
	public void useBackgroundImage(boolean displayBackground)
	{
		logoStrut.setVisible(displayBackground);
		try
		{
			if (displayBackground)
			{
				setImage(CommandCenter.getBackgroundImage());
				int img_height = backgroundImage.getHeight(null);
				if(img_height == -1)
					img_height = 1129;  // If we couldn't read the image height, just assume it's the right size.
				int logoStrutHeight = calculateLogoStrutHeight();
				
				Dimension d = new Dimension(0, logoStrutHeight);
				logoStrut.setMinimumSize(d);
				logoStrut.setPreferredSize(d);
				logoStrut.setMaximumSize(d);
			}
			else
			{
				setImage(null);
				
				Dimension d = new Dimension(0, 0);
				logoStrut.setMinimumSize(d);
				logoStrut.setPreferredSize(d);
				logoStrut.setMaximumSize(d);
			}
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert(TR.get("Unable to load background graphic."));
		}
	}

	public void createGui()
	{
		setLayout(new BorderLayout());

		// unitsPanel is the only container that holds unit rows; every builder and view switch
		// adds to it or clears it.
		JPanel columns = unitsPanel = new JPanel();
		columns.setOpaque(false);

		if(iconView)
			columns.setLayout(new DesktopIconLayout(32, 32));
		else
			unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));

		JScrollPane sp = new JScrollPane(columns);
		sp.setOpaque(false);
        sp.setBorder(null);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);

		// Horizontal scrolling is never shown, so rows must fit the width, and the increment of 22
		// sets the scroll step per wheel notch or arrow click.
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.getVerticalScrollBar().setUnitIncrement(22);

		JPanel p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.PAGE_AXIS));

		p1.setOpaque(false);

		// Logo space

		logoStrut = new JComponent()
		{
			private static final long serialVersionUID = 1L;
		};
		
		// Same sizing rule as useBackgroundImage, applied at build time from the stored
		// preference.
		if (CommandCenter.preferences.getBoolean("Use Background Images", true))
		{
    		Dimension d = new Dimension(0, calculateLogoStrutHeight());
    		logoStrut.setMinimumSize(d);
    		logoStrut.setPreferredSize(d);
    		logoStrut.setMaximumSize(d);
		}
		else
		{
    		logoStrut.setMinimumSize(new Dimension(0,0));
    		logoStrut.setPreferredSize(new Dimension(0,0));
    		logoStrut.setMaximumSize(new Dimension(1,1));
		}

		p1.add(logoStrut);
		logoStrut.setVisible(CommandCenter.preferences.getBoolean("Use Background Images", true));

		p1.add(sp);
		
		this.add(p1, BorderLayout.CENTER);

		UnitData units[] = getUnits();

		if(iconView)
		{
			for (UnitData unit : units)
			{
				this.createUnitButtons(unit, -1);
			}
		}
		else
		{
			for (UnitData unit : units)
			{
				if (compactView)
					this.createUnitButtons3(unit, -1);
				else
					this.createUnitButtons2(unit, -1);
			}
		}

		JPanel toolbar = new JPanel();
		toolbar.setOpaque(false);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		add(toolbar, BorderLayout.PAGE_START);

		// The add-unit button is left-aligned, and the glue added after it pushes the three view
		// buttons to the right edge.
		AbstractButton button = this.newUnitButton = new IconButton(
				TR.get("Add Unit"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_solartech_mb_add.png")
				                                               : EasyIcon.getIcon("images/icon_agile_monument_sign_add.png"), 
				false);
		toolbar.add(button);
		button.addActionListener(this);

		// Space out the rest of the buttons and align them right

		toolbar.add(Box.createHorizontalGlue());

		button = this.iconViewButton = new IconButton(TR.get("Icon View"),
				SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_icon_view.png")
				                           : EasyIcon.getIcon("images/icon_icon_view.png"), 
				false);
		toolbar.add(button);
		button.addActionListener(this);
		iconViewButton.setWrapText(false);

		button = this.listViewButton = new IconButton(TR.get("List View"),
				SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_list_view.png")
				                           : EasyIcon.getIcon("images/icon_list_view.png"), 
				false);
		toolbar.add(button);
		button.addActionListener(this);
		listViewButton.setWrapText(false);

		button = this.compactListViewButton = new IconButton(TR.get("Compact View"),
				EasyIcon.getIcon("images/icon_compact_list_view.png"), 
				false);
		toolbar.add(button);
		button.addActionListener(this);
		compactListViewButton.setWrapText(false);
	}

	/**
	 * Builds the icon-view tile: the unit button, plus an edit and delete column for units that
	 * are not system units. A position outside the panel's current component range appends at the
	 * end, so -1 always means append.
	 */
	private void createUnitButtons(final UnitData unit, int position)
	{
		if(unitIsntHandleable(unit))
			return;
		
		UnitGroup group = new UnitGroup();
		unitGroups.put(unit.solarnetID, group);

		JPanel buttons = new JPanel();
		// The upper bound check keeps add(Component, int) from throwing when the sorted-list index
		// runs past the rows actually shown.
		if (position >= 0 && position < unitsPanel.getComponentCount())
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		buttons.setOpaque(false);
		
		group.container = buttons;

		IconButton icon = new IconButton(unit.id,
				                         SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png")
				                                                    : EasyIcon.getIcon("images/icon_agile_monument_sign.png"),
				                          false);
		AbstractButton b = icon;
		buttons.add(b);
		b.setToolTipText(unit.description);

		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				manageUnit(unit, ev);
			}
		});

		group.unitButton = icon;

		// For locally controlled units, create a button panel.
		if(!unit.systemUnit)
		{
			JPanel c = new JPanel();
			buttons.add(c);
			c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
			c.setOpaque(false);

			// Insert a strut to separate the edit and delete buttons
			// for the icon and the label.

			c.add(Box.createVerticalStrut(14));

			b = createEditButton(unit, group);
			c.add(b);

			b = createDeleteButton(unit, group);
			c.add(b);

			c.add(Box.createVerticalGlue());
		}
		
		unitsPanel.revalidate();
		
	}

	/**
	 * Only active units whose assetType is 0 or 1 get a row; everything else is ignored by every
	 * builder and by newUnit.
	 */
	private boolean unitIsntHandleable(UnitData unit)
	{
		if(!unit.active) // Not an active unit.
			return true;
		
		if(unit.assetType != 0 && unit.assetType != 1) // Not a command center sign unit.
			return true;
		
		return false;
	}
	
	/**
	 * The prompt reads the current id from the asset registry, so a rename made since the row was
	 * built is shown. On confirmation a copy flagged inactive and deleted goes to updateUnit; the
	 * row itself is removed only when unitChanged later receives an inactive record.
	 */
	private AbstractButton createDeleteButton(final UnitData unit, UnitGroup group)
	{
		AbstractButton b;
		b = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
		b.setToolTipText(TR.get("Delete the unit."));
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				UnitData data = CommandCenter.getAssets().get(
						unit.solarnetID).unitData;
				int choice = JOptionPane
						.showConfirmDialog(CommandCenter.frame,
								TR.get("Are you sure that you would like to delete") + " " + data.id + "?",
								TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);
				// A return of 0 is JOptionPane.YES_OPTION; No or closing the dialog does nothing.
				if (choice == 0)
				{
					UnitData ud = new UnitData(unit);
					ud.active = false;
					ud.deleted = true;
					controlCenter.updateUnit(ud);
				}
			}
		});
		group.deleteButton = b;
		return b;
	}

	/**
	 * Opens the unit dialog seeded with the asset's current data. A null result leaves the unit
	 * unchanged; otherwise the edited record is sent back under the original solarnetID.
	 */
	private AbstractButton createEditButton(final UnitData unit, UnitGroup group)
	{
		AbstractButton b;
		b = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));

		b.setToolTipText(TR.get("Edit the unit."));
		group.editButton = b;
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{

				NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame,
						CommandCenter.getAssets().get(
								unit.solarnetID).unitData, false, false, true,
						false, null,null);
				UnitData ud = d.getNewUnit();
				if (ud != null)
				{
					ud.solarnetID = unit.solarnetID; // because getNewUnit()
														// just creates a new
														// unit without an ID.
					ud.assetType = 0;
					controlCenter.updateUnit(ud);
				}
			}
		});
		return b;
	}

	/**
	 * Builds the list-view row, laid out left to right: the edit and delete column (or a 22-pixel
	 * strut for system units, so icons stay in line), then the unit button and its description
	 * label. A non-negative position is inserted as given.
	 */
	private void createUnitButtons2(final UnitData unit, int position)
	{
		if(unitIsntHandleable(unit))
			return;
		
		UnitGroup group = new UnitGroup();
		unitGroups.put(unit.solarnetID, group);

		JPanel buttons = new JPanel();
		buttons.setAlignmentX(LEFT_ALIGNMENT);
		
		if (position >= 0)
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);
		buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttons.setOpaque(false);
		
		group.container = buttons;

		IconButton icon = new IconButton(unit.id,
				                         SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png")
				                                                    : EasyIcon.getIcon("images/icon_agile_monument_sign.png"), 
				                         true);
		group.unitButton = icon;

		// For locally controlled units, create a button panel.
		if(!unit.systemUnit)
		{
			JPanel c = new JPanel();
			buttons.add(c);
			c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
			c.setOpaque(false);

			// Insert a strut to separate the edit and delete buttons
			// for the icon and the label.

			c.add(Box.createVerticalStrut(14));

			AbstractButton b = createEditButton(unit, group);
			c.add(b);

			b = createDeleteButton(unit, group);
			c.add(b);

			c.add(Box.createVerticalGlue());
		}
		else
		{
			buttons.add(Box.createHorizontalStrut(22));
		}

		AbstractButton b = icon;
		buttons.add(b);

		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				manageUnit(unit, ev);
			}
		});

		JLabel location = new JLabel(unit.description);
		buttons.add(location);
		group.description = location;
		// XOR with BOLD toggles the style: a plain font becomes bold, while a bold one becomes
		// plain.
		location.setForeground(new Color(0x6090FF));
		Font f = location.getFont();
		location.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
		location.setVerticalAlignment(SwingConstants.BOTTOM);
		location.setAlignmentY(1f);
		
		Dimension d = location.getPreferredSize();
		Insets m = icon.getMargin();
		// The label's preferred height is the icon height less the button's top margin, and its
		// text is bottom-aligned, so the description sits level with the lower part of the icon.
		location.setPreferredSize(new Dimension(d.width, icon.getIconHeight() - m.top));
	}
	
	/**
	 * Builds the compact row with small icons in one BoxLayout line: spacer, edit, spacer, delete,
	 * spacer, unit button, spacer, label, glue. Every child is bottom-aligned (alignmentY 1.0) so
	 * they share a baseline.
	 */
	private void createUnitButtons3(final UnitData unit, int position)
	{
		if(unitIsntHandleable(unit))
			return;
		
		UnitGroup group = new UnitGroup();
		unitGroups.put(unit.solarnetID, group);

		JPanel buttons = new JPanel();
		buttons.setAlignmentX(LEFT_ALIGNMENT);
		
		if (position >= 0)
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		buttons.setOpaque(false);
		buttons.setBorder(null);
		
		group.container = buttons;
		
		IconButton icon = new IconButton(unit.id,
				SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon_small.png")
				                           : EasyIcon.getIcon("images/icon_agile_monument_sign_small.png"), 
				true);
		group.unitButton = icon;
		
		// Fixed 6x1 spacer: because minimum, preferred and maximum are all equal, BoxLayout can
		// never stretch it.
		JComponent strut = new JComponent(){private static final long serialVersionUID = 1L; 
		public Dimension getMinimumSize() {return new Dimension(6, 1); }
		public Dimension getPreferredSize() { return new Dimension(6, 1); }
		public Dimension getMaximumSize() { return new Dimension(6, 1); } };

		
		strut.setAlignmentY(1.0f);
		buttons.add(strut);

		// System units get a 22x1 rigid area in place of each missing button, which keeps their
		// icons and labels in the same columns as editable units.
		if (unit.systemUnit)
		{
			buttons.add(Box.createRigidArea(new Dimension(22,1)));
		}
		else
		{
			AbstractButton b = createEditButton(unit, group);
			buttons.add(b);
			b.setAlignmentY(1.0f);
		}

		strut = new JComponent(){private static final long serialVersionUID = 1L; 
		public Dimension getMinimumSize() {return new Dimension(6, 1); }
		public Dimension getPreferredSize() { return new Dimension(6, 1); }
		public Dimension getMaximumSize() { return new Dimension(6, 1); } };
		strut.setAlignmentY(1.0f);
		buttons.add(strut);

		if (unit.systemUnit)
		{
			buttons.add(Box.createRigidArea(new Dimension(22,1)));
		}
		else
		{
			AbstractButton b = createDeleteButton(unit, group);
			buttons.add(b);
		}

		strut = new JComponent(){private static final long serialVersionUID = 1L; 
		public Dimension getMinimumSize() {return new Dimension(6, 1); }
		public Dimension getPreferredSize() { return new Dimension(6, 1); }
		public Dimension getMaximumSize() { return new Dimension(6, 1); } };
		
		strut.setAlignmentY(1.0f);
		buttons.add(strut);

		AbstractButton b = icon;
		buttons.add(b);

		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				manageUnit(unit, ev);
			}
		});
		
		b.setAlignmentY(1.0f);

		strut = new JComponent(){private static final long serialVersionUID = 1L; 
		public Dimension getMinimumSize() {return new Dimension(6, 1); }
		public Dimension getPreferredSize() { return new Dimension(6, 1); }
		public Dimension getMaximumSize() { return new Dimension(6, 1); } };
		
		strut.setAlignmentY(1.0f);
		buttons.add(strut);

		
		JLabel location = new JLabel(unit.description);
		buttons.add(location);
		location.setForeground(new Color(0x6090FF));
		Font f = location.getFont();
		location.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
		location.setVerticalAlignment(SwingConstants.BOTTOM);
		location.setAlignmentY(1f);
		Dimension d = location.getPreferredSize();
		Insets m = icon.getMargin();
		// The extra 8 pixels of width allow for the 4-pixel left inset of the empty border; the
		// 3-pixel bottom inset lifts the text slightly off the baseline.
		location.setPreferredSize(new Dimension(d.width + 8, 
				icon.getIconHeight() - m.top));
		location.setBorder(BorderFactory.createEmptyBorder(0,4,3,0));
		group.description = location;
		
		// Trailing glue takes up the spare width so the row's contents stay packed to the left.
		buttons.add(Box.createHorizontalGlue());
	}

	/**
	 * Opens a unit's management view. It alerts and stops if the asset is unknown or inactive. A
	 * disconnected asset gets its connector queued on the thread pool, and the code does not wait
	 * for it to connect before continuing.
	 */
	public void manageUnit(UnitData unit, ActionEvent ev)
	{
		int modifiers = ev.getModifiers();
		
		PowerUnit asset = CommandCenter.getAssets().get(unit.solarnetID);
		if (asset == null)
		{
			CommandCenter.alert("Unable to get Unit");
			return;
		}
		if(!asset.isActive())
		{
			CommandCenter.alert("Unit is not active.");
			return;
		}
		if(!asset.isConnected())
		{
			CommandCenter.connectorThreadPool.execute(asset.connector);
		}
		
		// The flag is true on a plain click and false when Ctrl is held.
		controlCenter.manageCmsUnit(unit, (modifiers & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
	}

	/**
	 * Dispatches toolbar clicks by comparing the event source with the stored button references.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == newUnitButton)
		{
			// A null result from the dialog creates nothing; a unit that is created reaches this
			// page only through later newUnit or unitChanged calls.
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, false, false, 0,null,null);
			UnitData unit = d.getNewUnit();
			if (unit != null)
				{
				CommandCenter.createNewUnit(unit);
				}
		}

		if (source == iconViewButton)
			switchToIconView();

		if (source == listViewButton)
			switchToListView();
			
		if (source == compactListViewButton)
			switchToCompactListView();

		if (source == exitButton)
			System.exit(0);
	}
	
	/**
	 * Inserts a handleable unit into the sorted list and builds its row at the same index, so
	 * panel order follows list order. For example, in [A, C], binarySearch for B returns -2, which
	 * becomes position 1, and B lands between them.
	 */
	public void newUnit(UnitData unit)
	{
		if(unitIsntHandleable(unit))
			return;
		
		int position;
		
		synchronized (units)
		{
			// Requires units to be sorted by UnitData's ordering; when an equal entry exists, its
			// index is used and the new unit goes in front of it.
			position = Collections.binarySearch(units, unit);
			// A negative result encodes the insertion point that keeps the list sorted.
			if(position < 0) 
				position = -position - 1;
			units.add(position, unit);
		}
		
		// Only the builder for the current view runs, so the row matches the rows already shown.
		if(iconView)
			createUnitButtons(unit, position);
		else if(compactView)
			createUnitButtons3(unit, position);
		else
			createUnitButtons2(unit, position);
		unitsPanel.revalidate();
		unitsPanel.repaint();
	}
	
	/**
	 * Applies an updated record. A known active unit is relabelled and moved to its new sorted
	 * place; a known inactive unit loses its row and its group entry; an unknown handleable unit
	 * is added through newUnit.
	 */
	public void unitChanged(UnitData unitData)
	{
		UnitGroup group = unitGroups.get(unitData.solarnetID);
		
		if(group != null)
		{
			if(unitData.active) 
			{
				group.unitButton.setText(unitData.id);
				group.unitButton.setToolTipText(unitData.description);
				if (group.description != null)
					group.description.setText(unitData.description);
				
				int position;
				synchronized (units)
				{
					for (int i = 0; i < units.size(); i++)
					{
						if (units.get(i).solarnetID.equals(unitData.solarnetID))
						{
							units.remove(i);
							break;
						}
					}
					position = Collections.binarySearch(units, unitData);
					if(position < 0)
						position = -position - 1;
					units.add(position, unitData);
				}
				unitsPanel.remove(group.container);
				// The container was removed just before, so the component count can be one less
				// than the list size; Math.min keeps the index valid.
				unitsPanel.add(group.container, Math.min(position, unitsPanel.getComponentCount()));
				unitsPanel.revalidate();
				unitsPanel.repaint();
			}
			else 
			{
				synchronized (units)
				{
					// Here the list entry is removed with UnitData.equals, not by matching
					// solarnetID as the active branch does.
					units.remove(unitData);
				}
				unitsPanel.remove(group.container);
				// Dropping the group means a later active record for this ID is treated as new and
				// goes through newUnit.
				unitGroups.remove(unitData.solarnetID);
				unitsPanel.revalidate();
				unitsPanel.repaint();
		    }
		}
		
		else
		{
			if(unitIsntHandleable(unitData))
				return;
			
			newUnit(unitData);
		}
	}
	
	/**
	 * Returns a snapshot array, so callers can loop over it while the list changes.
	 */
	public UnitData[] getUnits()
	{
		return units.toArray(UnitData.NULL_ARRAY);
	}
	
	/**
	 * Holds the components of one unit's row. description stays null in icon view, and editButton
	 * and deleteButton stay null for system units.
	 */
	private class UnitGroup
	{
		public JLabel description;
		public AbstractButton deleteButton;
		public AbstractButton editButton;
		public IconButton unitButton;
		public JPanel container;
	}
	
	/**
	 * Each switch sets both view flags, replaces the layout, clears the panel and rebuilds every
	 * row from the list. The builders' put calls overwrite the stale groups, and the choice is
	 * saved under "Unit Management View" for the next start.
	 */
	private void switchToIconView()
	{
		iconView = true;
		compactView = false;
		unitsPanel.setLayout(new DesktopIconLayout(32, 32));
		unitsPanel.removeAll();
		
		UnitData units[] = getUnits();
		
		for (UnitData unit : units)
		{
			this.createUnitButtons(unit, -1);
		}
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		CommandCenter.preferences.put("Unit Management View", "icon");
	}
	
	private void switchToListView()
	{
		iconView = false;
		compactView = false;
		unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
		unitsPanel.removeAll();
		
		UnitData units[] = getUnits();
		
		for (UnitData unit : units)
		{
			this.createUnitButtons2(unit, -1);
		}
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		CommandCenter.preferences.put("Unit Management View", "list");
	}
	
	private void switchToCompactListView()
	{
		iconView = false;
		compactView = true;
		unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
		unitsPanel.removeAll();
		
		UnitData units[] = getUnits();
		
		for(UnitData unit : units)
		{
			this.createUnitButtons3(unit, -1);
		}
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		CommandCenter.preferences.put("Unit Management View", "clist");
	}
}
