/*
 * Builds a Swing page that shows the CMS units as clickable buttons in one of three views (icon
 * grid, list or compact list), drawn over an optional background image, with a toolbar for adding
 * units and switching views. The constructor picks the starting view from a view.cfg file or, if
 * that cannot be read, from the "Unit Management View" preference. createGui then stacks a spacer
 * strut and a scrolling unitsPanel and fills the panel with one row per unit, sorted with the
 * controlCenter comparator. Each row builder wires its own click, edit and delete listeners, which
 * update the shared CmsUnitsData and then relabel or remove that row in place. The view switchers
 * clear unitsPanel, swap its layout and rebuild every row, while actionPerformed routes the
 * toolbar clicks.
 */
package com.seltanex.cc3000;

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
import java.util.Arrays;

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

/**
 * Serves as the listener for the toolbar buttons only; every per-unit button gets its own
 * anonymous listener.
 */
public class SignPanelManagementPage extends ImagePanel implements ActionListener
{
	private static final long									serialVersionUID			= 1L;
	private static final String									LOG_ID						= "SignPanelManagementPage";
	
	AbstractButton		exitButton;
	AbstractButton		localLibrariesButton;
	AbstractButton		newUnitButton;
	IconButton 			iconViewButton;
	IconButton 			listViewButton;
	IconButton 			compactListViewButton;
	ControlCenter		controlCenter;
	
	/**
	 * Together these pick the view. When iconView is true the icon grid is used whatever
	 * compactView holds; otherwise compactView chooses compact rows over plain list rows.
	 */
	boolean iconView;
	boolean compactView;
	
	/**
	 * Spacer above the scroll pane. It reserves vertical room over the top of the background image
	 * and is zero-sized and hidden when background images are off.
	 */
	Component logoStrut;
	
	/**
	 * Holds one child panel per unit, in comparator order. Row builders append to it or insert at
	 * an index, and its layout is replaced on every view switch.
	 */
	JPanel unitsPanel;
	
	public SignPanelManagementPage(final ControlCenter controlCenter) throws IOException
	{
		// The background image path is passed only when the "Use Background Images" preference is
		// true (it defaults to true); otherwise the panel gets null.
		super(ControlCenter.preferences.getBoolean("Use Background Images", true) ? "images/solartech_logo_full.jpg" : null);
		
		this.controlCenter = controlCenter;
		
		// A leftover view.cfg file takes precedence over the stored preference.
		File config_file = new File("view.cfg");
		if (config_file.canRead())
		{
			try
			{
				String cfg = FileUtils.slurp("view.cfg");
				// "list" or "clist" selects a non-icon view; any other content, including an empty
				// file, selects the icon view. Deleting the file after reading means the next
				// construction falls back to the preference.
				iconView = !"list".equals(cfg) && !"clist".equals(cfg);
				
				//delete this file
				config_file.delete();
			}
			catch(Exception ex)
			{
				// If slurp throws, the delete above is skipped, so the file stays in place and the
				// icon view is used.
				iconView = true;
			}
		}
		else
		{
			// A missing preference defaults to "icon", and any unrecognized stored value also
			// lands in the icon branch.
			String view = ControlCenter.preferences.get("Unit Management View", "icon");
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
		
		// Must run after the view flags are set, because createGui reads them to choose the panel
		// layout and the row builder.
		createGui();
	}
	
	public void createGui()
	{
		setLayout(new BorderLayout());
								
		ControlCenter.getUnitsData();
		
		unitsPanel = new JPanel();
		unitsPanel.setOpaque(false);
		JPanel columns = unitsPanel;
		// The icon view uses DesktopIconLayout; both list views stack one row panel per unit
		// vertically with a page-axis BoxLayout.
		if(iconView)
			columns.setLayout(new DesktopIconLayout(32, 32));
		else
			unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
		
		JScrollPane scrollPane = new JScrollPane(columns);
		// The pane, its viewport and their borders are made transparent so the ImagePanel
		// background shows behind the units.
		scrollPane.setOpaque(false);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setViewportBorder(null);
		// Horizontal scrolling is disabled, so rows must fit the width; vertical scrolling appears
		// only when needed and moves 22 pixels per unit step.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(22);
		
		// Use crazy boxy layout to attempt to make the size respond to the size of the window!
		final JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
		centerPanel.setOpaque(false);
		
		logoStrut = new JComponent() { 
			private static final long serialVersionUID = 1L;
		};
		
		// Minimum, preferred and maximum are set equal so the page-axis BoxLayout gives the strut
		// exactly the computed height and never stretches it.
		if(ControlCenter.preferences.getBoolean("Use Background Images", true))
		{
			Dimension size = new Dimension(0, calculateLogoStrutHeight());
			logoStrut.setMinimumSize(size);
			logoStrut.setPreferredSize(size);
			logoStrut.setMaximumSize(size);
		}
		else
		{
			logoStrut.setMinimumSize(new Dimension(0, 0));
			logoStrut.setPreferredSize(new Dimension(0, 0));
			logoStrut.setMaximumSize(new Dimension(1, 1));
		}
		
		centerPanel.add(logoStrut);
		// Starts hidden when backgrounds are off; useBackgroundImage toggles it later.
		logoStrut.setVisible(ControlCenter.preferences.getBoolean("Use Background Images", true));
		
		centerPanel.add(scrollPane);
		
		add(centerPanel, BorderLayout.CENTER);
		
		// Sorting with controlCenter as the Comparator fixes the row order. The same ordering is
		// used by the view switchers and by the binary search in actionPerformed, so inserted rows
		// land in matching places.
		UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
		Arrays.sort(units, controlCenter);
		if(iconView)
		{
			for(UnitData unit : units)
			{
				// Position -1 appends, so rows appear in the sorted order of the array.
				createUnitButtons(unit, -1);
			}
		}
		else
		{
			for(UnitData unit : units)
			{
				if(compactView)
					createUnitButtons3(unit, -1);
				else
					createUnitButtons2(unit, -1);
			}
		}
		
		// create the Add Unit Buttons and Switch View Buttons
		JPanel toolbar = new JPanel();
		toolbar.setOpaque(false);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		// The toolbar sits at the top of the BorderLayout, above the center panel.
		add(toolbar, BorderLayout.PAGE_START);
		// Add new unit button.
		newUnitButton = new IconButton(TR.get("Add Unit"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_solartech_mb_add.png") : EasyIcon.getIcon("images/icon_agile_monument_sign_add.png"), false);
		toolbar.add(newUnitButton);
		newUnitButton.addActionListener(this);
		// The glue takes the spare width, so Add Unit stays at the left and the three view buttons
		// are pushed to the right edge.
		toolbar.add(Box.createHorizontalGlue());
		
		iconViewButton = new IconButton(TR.get("Icon View"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_icon_view.png") : EasyIcon.getIcon("images/icon_icon_view.png"), false);
		toolbar.add(iconViewButton);
		iconViewButton.addActionListener(this);
		
		listViewButton = new IconButton(TR.get("List View"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_list_view.png") : EasyIcon.getIcon("images/icon_list_view.png"), false);
		toolbar.add(listViewButton);
		listViewButton.addActionListener(this);
		
		compactListViewButton = new IconButton(TR.get("Compact View"), EasyIcon.getIcon("images/icon_compact_list_view.png"), false);
		compactListViewButton.setWrapText(false);
		toolbar.add(compactListViewButton);
		compactListViewButton.addActionListener(this);
	}
		
	/**
	 * Creates the icon view button for a CMS unit, together with its edit and
	 * delete controls.
	 * 
	 * @param unit
	 *            Data structure of unit represented by the button.
	 * @param position
	 *            Index in the units panel, or a negative value to append.
	 */
	private void createUnitButtons(UnitData unit, final int position)
	{
		// Kept in a final local so the anonymous listeners below can use it.
		final CmsUnitsData unitsData = ControlCenter.getUnitsData();
		JPanel buttons = new JPanel();
		
		// The row is attached before it is filled. A non-negative position inserts it at that
		// index and shifts later rows down.
		if(position >= 0)
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);

		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		buttons.setOpaque(false);

		final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png") : EasyIcon.getIcon("images/icon_agile_monument_sign.png"), false);
		
		AbstractButton button = icon;
		buttons.add(button);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The unit is looked up by the button's current text, so it follows a rename done
				// through the edit button. The second argument is true unless Ctrl is held: for a
				// Ctrl-click, modifiers AND CTRL_MASK equals CTRL_MASK, so false is passed.
				controlCenter.manageCmsUnit(unitsData.getCmsUnit(icon.getText()), (ev.getModifiers()&ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
			}
		});

		JPanel controls = new JPanel();
		buttons.add(controls);
		controls.setLayout(new BoxLayout(controls, BoxLayout.PAGE_AXIS));
		controls.setOpaque(false);
		
		// A 14-pixel gap above the wrench and delete buttons.
		controls.add(Box.createVerticalStrut(14));
		
		
		button = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
		controls.add(button);
		button.setToolTipText(TR.get("Edit the unit."));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The dialog is opened on the stored unit for the button's current id. A null
				// result from getNewUnit leaves both the data and the row unchanged.
				String oldId = icon.getText();
				NewCC3000CmsUnitDialog dialog = new NewCC3000CmsUnitDialog(ControlCenter.frame, unitsData, unitsData.getCmsUnit(oldId));
				UnitData newUnit = dialog.getNewUnit();
				if(newUnit != null)
				{
                    // The edited unit is saved first. The old id is deleted only when the id
                    // changed: if "A" stays "A", skipping the delete keeps the entry just saved;
                    // if "A" becomes "B", "B" is stored, "A" is removed and the button is
                    // relabelled.
                    unitsData.setCmsUnit(newUnit);
                    
                    if ( ! newUnit.id.equals(oldId) )
                    {
                        icon.setText(newUnit.id);
                        
                        unitsData.deleteCmsUnit(oldId);
                    }
				}
			}
		});
		
		button = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
		controls.add(button);
		button.setToolTipText(TR.get("Delete the unit."));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// Only an explicit Yes deletes; No or closing the dialog does nothing.
				int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete") + " " + icon.getText() + "?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);
				if(choice == JOptionPane.YES_OPTION)
				{
					unitsData.deleteCmsUnit(icon.getText());
					
					// The whole row panel is removed, then revalidate and repaint force unitsPanel
					// to re-lay out its remaining rows.
					unitsPanel.remove(buttons);
					unitsPanel.revalidate();
					unitsPanel.repaint();
				}
			}
		});
		
		// The glue takes the remaining height below the two small buttons.
		controls.add(Box.createVerticalGlue());
	}
	
	/**
	 * Builds one plain list row in a left-aligned FlowLayout: the edit/delete column, then the
	 * unit's icon button, then its description label. Position works as in createUnitButtons.
	 */
	private void createUnitButtons2(final UnitData unit, int position)
	{
		final CmsUnitsData unitsData = ControlCenter.getUnitsData();
		
		final JLabel location = new JLabel(unit.description);
		JPanel buttons = new JPanel();
		buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		if(position >= 0)
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);

		buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttons.setOpaque(false);

		final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png") : EasyIcon.getIcon("images/icon_agile_monument_sign.png"), true);
		
		JPanel controls = new JPanel();
		buttons.add(controls);
		controls.setLayout(new BoxLayout(controls, BoxLayout.PAGE_AXIS));
		controls.setOpaque(false);
		
		controls.add(Box.createVerticalStrut(14));
		
		
		AbstractButton button;
		button = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
		controls.add(button);
		button.setToolTipText(TR.get("Edit the unit."));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				String oldId = icon.getText();
				NewCC3000CmsUnitDialog dialog = new NewCC3000CmsUnitDialog(ControlCenter.frame, unitsData, unitsData.getCmsUnit(oldId));
				UnitData newUnit = dialog.getNewUnit();
				if(newUnit != null)
				{
					unitsData.setCmsUnit(newUnit);
                    
                    if ( ! newUnit.id.equals(oldId) )
                    {
                        icon.setText(newUnit.id);
                        
                        unitsData.deleteCmsUnit(oldId);
                    }
                    
					// Unlike the icon view, the list row also has a tooltip and a label that show
					// the description, so both are refreshed after an edit.
					icon.setToolTipText(newUnit.description);
					
					location.setText(newUnit.description);
				}
			}
		});
		
		button = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
		controls.add(button);
		button.setToolTipText(TR.get("Delete the unit."));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete") + " " + icon.getText() + "?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);
				if(choice == JOptionPane.YES_OPTION)
				{
					unitsData.deleteCmsUnit(icon.getText());
					
					unitsPanel.remove(buttons);
					unitsPanel.revalidate();
					unitsPanel.repaint();
				}
			}
		});
		
		controls.add(Box.createVerticalGlue());
		
		button = icon;
		buttons.add(button);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				controlCenter.manageCmsUnit(unitsData.getCmsUnit(icon.getText()), (ev.getModifiers()&ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
			}
		});

		
		buttons.add(location);
		location.setForeground(new Color(0x6090ff));
		Font font = location.getFont();
		// XOR with BOLD toggles the bold bit: a plain font becomes bold and a bold font becomes
		// plain.
		location.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
		location.setVerticalAlignment(SwingConstants.BOTTOM);
		location.setAlignmentY(1.0f);
		Dimension size = location.getPreferredSize();
		Insets margin = icon.getMargin();
		// Bottom alignment combined with a height of icon height minus the top margin puts the
		// text level with the bottom of the icon. For example, a 48-pixel icon with a 2-pixel top
		// margin gives a 46-pixel label, while the width stays the label's own preferred width.
		location.setPreferredSize(new Dimension(size.width, icon.getIconHeight()-margin.top));
	}
	
	/**
	 * Builds one compact row with small icons in a horizontal BoxLayout, in this order: spacer,
	 * edit, spacer, delete, spacer, icon button, spacer, label, glue. System units get no edit or
	 * delete buttons; 22-pixel rigid areas take their place so the columns stay aligned.
	 */
	private void createUnitButtons3(final UnitData unit, int position)
	{
		final CmsUnitsData unitsData = ControlCenter.getUnitsData();
		
		final JLabel location = new JLabel(unit.description);
		JPanel buttons = new JPanel();
		buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		if(position >= 0)
			unitsPanel.add(buttons, position);
		else
			unitsPanel.add(buttons);

		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		buttons.setOpaque(false);
		buttons.setBorder(null);

		final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon_small.png") : EasyIcon.getIcon("images/icon_agile_monument_sign_small.png"), true);
		
		// helpers for spacing
		JComponent sizer = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(6, 1);				
			}
		};
		sizer.setAlignmentY(1.0f);
		
		AbstractButton button;
		
		buttons.add(sizer);
		
		// System units cannot be edited from this view.
		if(unit.systemUnit)
		{
			buttons.add(Box.createRigidArea(new Dimension(22,1))); // keeps the column aligned with units that have an edit button
		}
		else
		{
			// edit button
			button = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
			buttons.add(button);
			button.setAlignmentY(1.0f);
			button.setToolTipText(TR.get("Edit the unit."));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					String oldId = icon.getText();
					NewCC3000CmsUnitDialog dialog = new NewCC3000CmsUnitDialog(ControlCenter.frame, unitsData, unitsData.getCmsUnit(oldId));
					UnitData newUnit = dialog.getNewUnit();
					if(newUnit != null)
					{
						unitsData.setCmsUnit(newUnit);
						
						if ( ! newUnit.id.equals(oldId) )
						{
							icon.setText(newUnit.id);
							
							unitsData.deleteCmsUnit(oldId);
						}
						
						icon.setToolTipText(newUnit.description);
						
						location.setText(newUnit.description);
						// In addition to the row text, the connection address, connection type and
						// password are copied onto the captured unit object.
						unit.connectionAddress = newUnit.connectionAddress;
						unit.connectionType = newUnit.connectionType;
						unit.password = newUnit.password;
					}
				}
			});
		}
		
		// A fresh sizer is needed for each gap, because a Swing component can belong to only one
		// parent at a time.
		sizer = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(6, 1);				
			}
		};
		sizer.setAlignmentY(1.0f);
		buttons.add(sizer);
		
		//delete button
		if(unit.systemUnit)
		{
			buttons.add(Box.createRigidArea(new Dimension(22,1))); // keeps the column aligned with units that have a delete button
		}
		else
		{
			button = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
			buttons.add(button);
			button.setAlignmentY(1.0f);
			button.setToolTipText(TR.get("Delete the unit."));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete") + " " + icon.getText() + "?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);
					if(choice == JOptionPane.YES_OPTION)
					{
						unitsData.deleteCmsUnit(icon.getText());
						
						unitsPanel.remove(buttons);
						unitsPanel.revalidate();
						unitsPanel.repaint();
					}
				}
			});
		}

		sizer = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(6, 1);				
			}
		};
		sizer.setAlignmentY(1.0f);
		buttons.add(sizer);
		
		button = icon;
		buttons.add(button);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				controlCenter.manageCmsUnit(unitsData.getCmsUnit(icon.getText()), (ev.getModifiers()&ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
			}
		});
		// Bottom alignment lines the icon button up with the small buttons and the label along
		// their lower edges.
		button.setAlignmentY(1.0f);

		sizer = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMinimumSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(6, 1);				
			}
			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(6, 1);				
			}
		};
		sizer.setAlignmentY(1.0f);
		buttons.add(sizer);
		
		buttons.add(location);
		location.setForeground(new Color(0x6090ff));
		Font font = location.getFont();
		location.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
		location.setVerticalAlignment(SwingConstants.BOTTOM);
		location.setAlignmentY(1.0f);
		Dimension size = location.getPreferredSize();
		Insets margin = icon.getMargin();
		// The extra 8 pixels of width make room for the 4-pixel left padding of the border below.
		// A label that prefers 120 pixels is given 128; the 3-pixel bottom padding lifts the text
		// slightly off the row's lower edge.
		location.setPreferredSize(new Dimension(size.width+8, icon.getIconHeight()-margin.top));
		location.setBorder(BorderFactory.createEmptyBorder(0,4,3,0));
		
		// The glue absorbs the spare row width, so every item packs to the left.
		buttons.add(Box.createHorizontalGlue());
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		final Object source = ev.getSource();
		
		if(source == newUnitButton)
		{
			// A dialog opened without an existing unit is used to create one; a null result means
			// nothing is added.
			final NewCC3000CmsUnitDialog dialog = new NewCC3000CmsUnitDialog(ControlCenter.frame, ControlCenter.getUnitsData());
			UnitData unit = dialog.getNewUnit();
			if(unit != null)
			{
				ControlCenter.getUnitsData().addCmsUnit(unit);
				
				UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
				// The array is re-fetched and re-sorted after the add, so the search runs over the
				// same ordering the panel's rows follow. For example, with A and C shown, adding B
				// gives [A, B, C], index 1, and the new row goes between A and C.
				Arrays.sort(units, controlCenter);
				
				// The button is inserted at the index that binarySearch returns for the new unit
				// in the freshly sorted array. A negative result falls through to appending in
				// the row creation method of the current view.
				int index = Arrays.binarySearch(units, unit, controlCenter);
				if(iconView)
					createUnitButtons(unit, index);
				else if(compactView)
					createUnitButtons3(unit, index);
				else
					createUnitButtons2(unit, index);
				// The panel is already showing, so it must be re-laid out and repainted for the
				// new row to appear.
				unitsPanel.revalidate();
				unitsPanel.repaint();
			}
		}
		
		if(source == iconViewButton)
			switchToIconView();
		if(source == listViewButton)
			switchToListView();
		if(source == compactListViewButton)
			switchToCompactListView();
		
		if(source == localLibrariesButton)
		{
			SequenceChooser.chooseSequence(null);
		}
		
		if(source == exitButton)
		{
			// Ends the JVM at once with status 0.
			System.exit(0);
		}
	}
	
	/**
	 * The layout is swapped before the rows are cleared and rebuilt in sorted order. "icon" is
	 * written to view.cfg, which the constructor reads and deletes on the next construction. If
	 * writing fails, an alert is shown but the switch has already taken effect.
	 */
	private void switchToIconView()
	{
		iconView = true;
		unitsPanel.setLayout(new DesktopIconLayout(32, 32));
		unitsPanel.removeAll();
		
		UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
		Arrays.sort(units, controlCenter);
		for(UnitData unit : units)
			createUnitButtons(unit, -1);
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		
		try
		{
			FileUtils.writeFile("view.cfg", "icon");
		}
		catch (Exception ex)
		{
			ControlCenter.alert(TR.get("Unable to save preference."));
		}
	}

	/**
	 * Same sequence as switchToIconView, using plain list rows and writing "list" to view.cfg.
	 */
	private void switchToListView()
	{
		iconView = false;
		unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
		unitsPanel.removeAll();
		
		UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
		Arrays.sort(units, controlCenter);
		for(UnitData unit : units)
			createUnitButtons2(unit, -1);
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		
		try
		{
			FileUtils.writeFile("view.cfg", "list");
		}
		catch (Exception ex)
		{
			ControlCenter.alert(TR.get("Unable to save preference."));
		}
	}
	
	/**
	 * Sets both flags for the compact rows and records "clist" in the stored preference instead of
	 * in view.cfg.
	 */
	private void switchToCompactListView()
	{
		iconView = false;
		compactView = true;
		unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
		unitsPanel.removeAll();
		
		UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
		Arrays.sort(units, controlCenter);
		for(UnitData unit : units)
			createUnitButtons3(unit, -1);
		
		unitsPanel.revalidate();
		unitsPanel.repaint();
		
		ControlCenter.preferences.put("Unit Management View", "clist");
	}
	
	/**
	 * Shows or hides the spacer, swaps the panel image and resizes the spacer to match.
	 */
	public void useBackgroundImage(boolean displayBackground)
	{
		// Visibility is changed before the try block, so it keeps the new setting even if loading
		// the image fails.
		logoStrut.setVisible(displayBackground);
		
		try
		{
			if(displayBackground)
			{
				// The image comes from ControlCenter.getBackgroundImage(), and the strut is sized
				// below with the same equal minimum, preferred and maximum as in createGui.
				setImage(ControlCenter.getBackgroundImage());
				
				int img_height = backgroundImage.getHeight(null);
				if(img_height == -1)
					img_height = 1129; // it may not be loaded, but we know the height ahead of time
				Dimension size = new Dimension(0, calculateLogoStrutHeight());
				logoStrut.setMinimumSize(size);
				logoStrut.setPreferredSize(size);
				logoStrut.setMaximumSize(size);
			}
			else
			{
				setImage(null);
				Dimension size = new Dimension(0, 0);
				logoStrut.setMinimumSize(size);
				logoStrut.setPreferredSize(size);
				logoStrut.setMaximumSize(size);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged under LOG_ID and also shown to the user, instead of being
			// thrown to the caller.
			Log.error(LOG_ID, e);
			ControlCenter.alert(TR.get("Unable to load background graphic."));
		}
	}
	
	/**
	 * Strut height is (frame height − 50) / 5 − 48, using integer division. For an 800-pixel
	 * frame: 750 / 5 = 150, and 150 − 48 = 102 pixels.
	 */
	private final int calculateLogoStrutHeight()
	{
		return (ControlCenter.getFrameSize(false).height-50)/5 - 48;
	}
}
