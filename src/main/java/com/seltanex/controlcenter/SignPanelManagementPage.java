/*
 * Shows the active units whose asset type is 0 or 1 as clickable entries, in one of three layouts:
 * an icon grid, a list, or a compact list. The constructor picks the layout from a one-off
 * "view.cfg" file or a stored preference, and then createGui builds the scroll area, the logo
 * spacer and the toolbar. newUnit keeps the units list sorted and inserts each new entry's
 * components at the matching index. unitGroups maps each solarnetID to its components, so
 * unitChanged can relabel or remove them later. Switching view rebuilds every entry from getUnits
 * and saves the choice.
 */
package com.seltanex.controlcenter;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class SignPanelManagementPage extends ImagePanel implements ActionListener {
    
    private static final long serialVersionUID = 1L;

    /**
     * Tag passed to Log.error when the background graphic cannot be loaded.
     */
    private static final String LOG_ID = "CC3000";

    AbstractButton exitButton;
    IconButton newUnitButton;
    IconButton iconViewButton;
    IconButton listViewButton;
    IconButton compactListViewButton;

    ControlCenter controlCenter;

    /**
     * The two flags together select the layout: iconView true means the icon grid and compactView
     * is then ignored; otherwise compactView picks the compact list over the plain list.
     */
    boolean iconView;
    boolean compactView;

    /**
     * Empty spacer above the scroll pane that reserves room for the logo part of the background
     * image; its height comes from calculateLogoStrutHeight, or it collapses when images are off.
     */
    Component logoStrut;

    /**
     * Holds one container per shown unit; its layout manager is replaced whenever the view
     * changes.
     */
    JPanel unitsPanel;
    
    /**
     * Keyed by solarnetID. Putting a group for an ID that is already present replaces the earlier
     * reference, which happens on every view rebuild.
     */
    private final HashMap<String,UnitGroup> unitGroups = new HashMap<String,UnitGroup>();
    /**
     * Kept in the order Collections.binarySearch relies on, so UnitData must be comparable;
     * changes are made inside synchronized (units).
     */
    private final ArrayList<UnitData> units = new ArrayList<UnitData>();


    public SignPanelManagementPage(ControlCenter controlCenter) throws IOException {
        // The background image is used only when "Use Background Images" is true, which is also
        // the default.
        super(
            ControlCenter.preferences.getBoolean("Use Background Images", true)?
                ControlCenter.getBackgroundImage()
            :
                null
        );

        this.controlCenter = controlCenter;

        /*
         * Read icon/list view preference. A leftover file called "view.cfg"
         * in the working directory takes precedence over the stored
         * preference.
         */

        File config_file = new File("view.cfg");

        if (config_file.canRead()) {

            try {

                String cfg = FileUtils.slurp("view.cfg");

                // Only "list" or "clist" turn the icon view off; any other content, including an
                // empty file, keeps it on. compactView is not set in this branch and keeps its
                // default of false.
                iconView = !"list".equals( cfg ) && !"clist".equals( cfg );

                // We don't need this file any more.
                config_file.delete();

            } catch (Exception ex) {
                // A file that cannot be read falls back to the icon view.
                iconView = true;
            }

        } else {
            
            // The value is written by the switchTo*View methods as "icon", "list" or "clist"; a
            // missing or unknown value gives the icon view.
            String view = ControlCenter.preferences.get("Unit Management View", "icon");
            
            if ( "list".equals( view ) ) {
                iconView = false;
                compactView = false;
            } else if ( "clist".equals( view ) ) {
                iconView = false;
                compactView = true;
            } else {
                iconView = true;
                compactView = false;
            }


        }

        // Must run after the view flags are set, because createGui chooses the layout and button
        // builder from them.
        createGui();
    }

    /**
     * Integer arithmetic on the frame height. For example, a 1050-pixel frame gives (1000 / 5) -
     * 48 = 152.
     */
    private final int calculateLogoStrutHeight() {        
        return ((ControlCenter.getFrameSize(false).height - 50)/5)-48;
    }
    
    /**
     * Turns the background on or off at run time. The spacer's visibility changes first, then the
     * image and the spacer size; when off, the spacer is shrunk to 0 x 0 so the unit list moves
     * up.
     */
    public void useBackgroundImage(boolean displayBackground) {
        logoStrut.setVisible(displayBackground);

        try {
            if(displayBackground) {
                setImage(ControlCenter.getBackgroundImage());
                
                int img_height = backgroundImage.getHeight(null);
                
                if(img_height == -1) {
                    img_height = 1129;
                }
                
                // The spacer height comes from the frame size, not from the image.
                Dimension d = new Dimension(0, calculateLogoStrutHeight());

                logoStrut.setMinimumSize(d);
                logoStrut.setPreferredSize(d);
                logoStrut.setMaximumSize(d);
            } else {
                setImage(null);
                
                Dimension d = new Dimension(0, 0);

                logoStrut.setMinimumSize(d);
                logoStrut.setPreferredSize(d);
                logoStrut.setMaximumSize(d);
            }

               
        } catch (Exception ex) {
            Log.error(SignPanelManagementPage.LOG_ID, ex);
            ControlCenter.alert(TR.get("Unable to load background graphic."));
        }   
    }

    /**
     * Lays out the page: a BorderLayout with a vertical stack in the centre, holding the logo
     * spacer over the scrolling unit panel, and the toolbar at "First", the top edge.
     */
    public void createGui() {
        setLayout(new BorderLayout());
        JPanel columns = unitsPanel = new JPanel();
        columns.setOpaque(false);

        // The icon grid uses DesktopIconLayout, while both list views stack their rows vertically.
        if (iconView)
            columns.setLayout(new DesktopIconLayout(32, 32));
        else
            unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));


        JScrollPane sp = new JScrollPane(columns);
        sp.setOpaque(false);
        sp.setBorder(null);
        // The scroll pane, its viewport and the unit panel are all non-opaque, so the background
        // image shows through the list.
        sp.getViewport().setOpaque(false);
        sp.setViewportBorder(null);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Each step of the scroll wheel or arrow moves the list 22 pixels.
        sp.getVerticalScrollBar().setUnitIncrement(22);

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.PAGE_AXIS));
        p1.setOpaque(false);

        // Anonymous JComponent used only as a sized blank spacer.
        logoStrut = new JComponent() {
            private static final long serialVersionUID = 1L;
        };
        
        // The same size rule as in useBackgroundImage, applied to the initial preference.
        if(ControlCenter.preferences.getBoolean("Use Background Images", true)) {
            Dimension d = new Dimension(0, calculateLogoStrutHeight());

            logoStrut.setMinimumSize(d);
            logoStrut.setPreferredSize(d);
            logoStrut.setMaximumSize(d);
        } else {        
            logoStrut.setMinimumSize(new Dimension(0,0));
            logoStrut.setPreferredSize(new Dimension(0,0));
            logoStrut.setMaximumSize(new Dimension(1,1));
        }
        
        p1.add(logoStrut);

        logoStrut.setVisible(ControlCenter.preferences.getBoolean("Use Background Images", true));
        
        p1.add(sp);

        add(p1, "Center");


        // At construction the units list is still empty, so these loops only add entries when
        // createGui runs after units have been added.
        UnitData[] units = getUnits();
        if (iconView) {
            for (UnitData unit:units) {
                createUnitButtons(unit, -1);
            }
        } else {
            for (UnitData unit:units) {
                if ( compactView ) {
                    createUnitButtons3(unit, -1);
                } else {
                    createUnitButtons2(unit, -1);
                }
            }
        }
        


        JPanel toolbar = new JPanel();
        toolbar.setOpaque(false);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        add(toolbar, "First");

 
        AbstractButton button;
        
        // The Add Unit icon differs by product branding; its click opens the new-unit dialog in
        // actionPerformed.
        newUnitButton = new IconButton(TR.get("Add Unit"),
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/icon_solartech_mb_add.png")
            :
                EasyIcon.getIcon("images/icon_agile_monument_sign_add.png"),
            false);
        toolbar.add(newUnitButton);
        newUnitButton.addActionListener(this);

        toolbar.add( Box.createHorizontalGlue() );

        iconViewButton = new IconButton(TR.get("Icon View"),
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/icon_icon_view.png")
            :
                EasyIcon.getIcon("images/icon_icon_view.png"),
            false
        );
        // Every toolbar button reports to this page's actionPerformed, which tells them apart by
        // event source.
        toolbar.add(button = iconViewButton);
        button.addActionListener(this);
        iconViewButton.setWrapText(false);

        listViewButton = new IconButton(TR.get("List View"),
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/icon_list_view.png")
            :
                EasyIcon.getIcon("images/icon_list_view.png"),
            false);
        toolbar.add(listViewButton);
        listViewButton.addActionListener(this);
        listViewButton.setWrapText(false);

        compactListViewButton = new IconButton(TR.get("Compact View"), 
            EasyIcon.getIcon("images/icon_compact_list_view.png"),
            false);
        toolbar.add(compactListViewButton);
        compactListViewButton.addActionListener(this);
        compactListViewButton.setWrapText(false);
    }

    /**
     * Builds the icon-view entry for one unit: a horizontal box holding the unit's icon button
     * and, for non-system units, a column with the edit and delete buttons under a 14-pixel gap.
     */
    private void createUnitButtons(UnitData unit, int position) {
        if (unitIsntHandleable(unit)) return;
        AbstractButton b;
        
        UnitGroup group = new UnitGroup();
        unitGroups.put( unit.solarnetID, group );
        
        JPanel buttons = new JPanel();
        // A position of -1, or one past the current child count, appends to the end instead of
        // inserting.
        if (position >= 0 && position < unitsPanel.getComponentCount()) {
            unitsPanel.add(buttons, position);
        } else {
            unitsPanel.add(buttons);
        }

        buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
        buttons.setOpaque(false);
        
        group.container = buttons;

        IconButton icon = new IconButton(unit.id,
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/message_board_icon.png")
            :
                EasyIcon.getIcon("images/icon_agile_monument_sign.png"),
            false);
        
        buttons.add(b = icon);
        b.setToolTipText(unit.description);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                // Clicking the unit icon opens that unit through manageUnit.
                manageUnit(unit, ev);
            }
        });
        
        // The icon view never sets group.description, so unitChanged updates only the button text
        // and tooltip here.
        group.unitButton = icon;

        if (!unit.systemUnit) {
            JPanel c = new JPanel();
            buttons.add(c);
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            c.setOpaque(false);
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
     * Returns true for an inactive unit or for any asset type other than 0 or 1. For example, an
     * active unit of type 2 is skipped.
     */
    private boolean unitIsntHandleable(UnitData unit) {
        if (!unit.active)
            return true;
        if (unit.assetType != 0
            && unit.assetType != 1)
            return true;
        return false;
    }

    /**
     * Builds the delete button. On confirmation it sends a copy of the unit, marked inactive and
     * deleted, to controlCenter.updateUnit; unitChanged removes the entry when it later receives
     * an inactive unit.
     */
    private AbstractButton createDeleteButton(final UnitData unit, final UnitGroup group) {
        AbstractButton b;
        b = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
        b.setToolTipText(TR.get("Delete the unit."));
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                // The confirmation text uses the asset's current data, so a rename made since the
                // button was built shows up here.
                UnitData data = ((PowerUnit)ControlCenter.getAssets().get(unit.solarnetID)).unitData;
                int choice = JOptionPane.showConfirmDialog(
                    (ControlCenter.frame),
                    TR.get("Are you sure that you would like to delete") + " " + data.id + "?",
                    TR.get("Delete Unit"),
                    JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    // The copy is made from the unit captured when the button was built, not from
                    // the data looked up above.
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
     * Builds the edit button. It opens NewCmsUnitDialog on the asset's current data and, unless
     * the dialog returns null, resubmits the result under the same solarnetID with assetType
     * forced to 0.
     */
    private AbstractButton createEditButton(final UnitData unit, final UnitGroup group) {
        AbstractButton b;
        b = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
        b.setToolTipText(TR.get("Edit the unit."));
        group.editButton = b;
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                NewCmsUnitDialog d = new NewCmsUnitDialog(
                    ControlCenter.frame, 
                    ( (PowerUnit)ControlCenter.getAssets().get(unit.solarnetID) ).unitData,
                    false, false, true, false, null, null);

                UnitData ud = d.getNewUnit();

                if (ud != null) {
                    ud.solarnetID = unit.solarnetID;
                    ud.assetType = 0;
                    controlCenter.updateUnit(ud);
                }
            }
        });
        return b;
    }

    /**
     * Builds the list-view row: a left-aligned flow of the edit/delete column, then the unit's
     * icon button, then its description in bold blue.
     */
    private void createUnitButtons2(UnitData unit, int position) {
        if (unitIsntHandleable(unit)) return;

        UnitGroup group = new UnitGroup();
        unitGroups.put( unit.solarnetID, group );
        
        JPanel buttons = new JPanel();
        // Alignment 0 keeps each row flush left inside the vertical BoxLayout.
        buttons.setAlignmentX(0);
        if (position >= 0) {
            unitsPanel.add(buttons, position);
        } else {
            unitsPanel.add(buttons);
        }

        buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttons.setOpaque(false);

        group.container = buttons;

        IconButton icon = new IconButton(unit.id,
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/message_board_icon.png")
            :
                EasyIcon.getIcon("images/icon_agile_monument_sign.png"),
            true);
        
        group.unitButton = icon;

        if (!unit.systemUnit) {
            JPanel c = new JPanel();
            buttons.add(c);
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            c.setOpaque(false);
            c.add(Box.createVerticalStrut(14));
            AbstractButton b = createEditButton(unit, group);
            c.add(b);
            b = createDeleteButton(unit, group);
            c.add(b);

            c.add(Box.createVerticalGlue());
        } else {
            // System units get a 22-pixel gap in place of the edit/delete column, so their icons
            // line up with the other rows.
            buttons.add(Box.createHorizontalStrut(22));
        }

        AbstractButton b;
        buttons.add(b = icon);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                manageUnit(unit, ev);
            }
        });

        JLabel location = new JLabel(unit.description);
        buttons.add(location);
        location.setForeground(new Color(0x6090ff));
        Font f = location.getFont();
        // XOR with BOLD toggles boldness: a plain font (0 ^ 1) becomes bold, and an already bold
        // font would become plain.
        location.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        location.setVerticalAlignment(SwingConstants.BOTTOM);
        location.setAlignmentY(1);

        Dimension d = location.getPreferredSize();
        Insets m = icon.getMargin();
        // The label is as tall as the icon minus its top margin, so with bottom alignment its text
        // sits level with the icon's bottom. For example, a 32-pixel icon with a 4-pixel top
        // margin gives a 28-pixel label.
        location.setPreferredSize(new Dimension(d.width, icon.getIconHeight()-m.top));
    }

    /**
     * This is nearly totally a copy of createUnitButtons2. If you make any 
     * changes to this, make sure you check to see if it would be applicable for
     * other version of this function.
     * 
     * @param unit UnitData
     * @param position int
     */
    private void createUnitButtons3(UnitData unit, int position) {
        // Inactive units and unsupported asset types get no row.
        if (unitIsntHandleable(unit)) return;

        UnitGroup group = new UnitGroup();
        unitGroups.put( unit.solarnetID, group );
        
        JPanel buttons = new JPanel();
        buttons.setAlignmentX(0);
        if (position >= 0) {
            unitsPanel.add(buttons, position);
        } else {
            unitsPanel.add(buttons);
        }

        // A horizontal BoxLayout; every child is given alignmentY 1 so their bottom edges line up.
        buttons.setLayout(new BoxLayout( buttons, BoxLayout.LINE_AXIS));
        buttons.setOpaque(false);
        buttons.setBorder(null);

        group.container = buttons;

        IconButton icon = new IconButton(unit.id,
            SolartechVsAgile.solartech?
                EasyIcon.getIcon("images/message_board_icon_small.png")
            :
                EasyIcon.getIcon("images/icon_agile_monument_sign_small.png"),
            true);
        
        group.unitButton = icon;
        
        // Fixed 6 x 1 spacer; returning the same size for minimum, preferred and maximum keeps
        // BoxLayout from stretching it.
        JComponent strut = new JComponent() {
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
        
        strut.setAlignmentY(1);
        
        buttons.add(strut);
        
        if (unit.systemUnit) {
            // The 22-pixel rigid area stands in for the edit button, so system and regular rows
            // stay aligned.
            buttons.add(Box.createRigidArea(new Dimension(22, 1)));
        } else {
            AbstractButton b = createEditButton(unit, group);
            buttons.add(b);
            b.setAlignmentY(1);
        }

        strut = new JComponent() {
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
        
        strut.setAlignmentY(1);
        
        buttons.add(strut);
        
        if (unit.systemUnit) {
            // The same placeholder stands in for the missing delete button.
            buttons.add(Box.createRigidArea(new Dimension(22, 1)));
        } else {
            AbstractButton b = createDeleteButton(unit, group);
            buttons.add(b);
        }

        strut = new JComponent() {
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
        
        strut.setAlignmentY(1);
        
        buttons.add(strut);
        
        AbstractButton b;
        buttons.add(b = icon);
        b.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                manageUnit(unit, ev);
            }
        });
        b.setAlignmentY(1);
        
        strut = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(6, 1);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(6, 1);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(6, 1);
            }
        };
        
        strut.setAlignmentY(1);
        
        buttons.add(strut);

        JLabel location = new JLabel(unit.description);
        buttons.add(location);
        location.setForeground(new Color(0x6090ff));
        Font f = location.getFont();
        location.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        location.setVerticalAlignment(SwingConstants.BOTTOM);
        location.setAlignmentY(1);

        Dimension d = location.getPreferredSize();
        Insets m = icon.getMargin();
                
        // The extra 8 pixels make room for the 4-pixel left inset of the empty border set below,
        // because the preferred size is set explicitly.
        location.setPreferredSize(
            new Dimension(d.width + 8, icon.getIconHeight()-m.top)
        );
        
        location.setBorder(
            BorderFactory.createEmptyBorder(0, 4, 3, 0)
        );
        
        // Only the compact view keeps the label, which lets unitChanged update the description
        // text in place.
        group.description = location;
        
        // Glue at the end takes up the spare width, so the row stays packed to the left.
        buttons.add(Box.createHorizontalGlue());
    }

    /**
     * Looks up the live asset by solarnetID and stops with an alert if it is missing or inactive.
     * A disconnected asset has its connector queued on commThreadPool, and manageCmsUnit is called
     * straight away without waiting for that connection.
     */
    public void manageUnit(UnitData unit, java.awt.event.ActionEvent ev) {
        int modifiers = ev.getModifiers();        
        PowerUnit asset = (PowerUnit) ControlCenter.getAssets().get(unit.solarnetID);
        if (asset == null) {
            ControlCenter.alert("Unable to get Unit");
            return;
        }
        if (!asset.isActive()) {
            ControlCenter.alert("Unit is not active.");
            return;
        }
        if (!asset.isConnected()) {
            ControlCenter.commThreadPool.execute(asset.connector);
        }
        // The flag is true for a plain click and false when Ctrl is held.
        controlCenter.manageCmsUnit(unit, (modifiers & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent ev) {
        // Dispatches toolbar clicks by comparing the source with each stored button; each check is
        // separate.
        Object source = ev.getSource();
        if (source == newUnitButton) {
            NewCmsUnitDialog d = new NewCmsUnitDialog(
                ControlCenter.frame, false, false,
                0,
                null, null
            );
            UnitData unit = d.getNewUnit();
            if (unit != null) { // If user hit cancel, rather than OK, unit will be null.
                ControlCenter.createNewUnit(unit);
            }
        }

        if (source == iconViewButton) {
            switchToIconView();
        }

        if (source == listViewButton) {
            switchToListView();
        }
        
        if (source == compactListViewButton) {
            switchToCompactListView();
        }

        if (source == exitButton) {
            System.exit(0);
        }
    }


    /**
     * Adds a unit to the sorted list and builds its entry at the same index in the current view.
     * For example, with [A, C] stored, inserting B makes binarySearch return -2, so the position
     * is 1 and the result is [A, B, C]. If an equal unit is already present, the new one goes in
     * at the found index.
     */
    public void newUnit(UnitData unit) {
        if (unitIsntHandleable(unit)) return;

        int position;

        // Adds the unit to the correct position of the stored units ArrayList.
        synchronized (units) {
            position = Collections.binarySearch(units, unit);
            if (position < 0) {
                // Not found: convert to the insertion point.
                position = -position - 1;
            }
            units.add(position, unit);
        }

        if(iconView) {
            createUnitButtons(unit, position);
        } else {
            if (compactView) {
                createUnitButtons3(unit, position);
            } else {
                createUnitButtons2(unit, position);
            }
        }
        // The panel may already be on screen, so it is laid out and painted again after the entry
        // is added.
        unitsPanel.revalidate();
        unitsPanel.repaint();
    }

    /**
     * Syncs the UI with a changed unit: it renames an existing entry, removes one whose unit is no
     * longer active, or creates an entry for a handleable unit not seen before. The map entry is
     * dropped on removal, so if the same solarnetID becomes active again it gets a new entry.
     */
    public void unitChanged(UnitData unitData) {
        UnitGroup group = unitGroups.get( unitData.solarnetID );

        if (group != null) {
            /*
             * We have already created UI components for this unit.
             */
            if (unitData.active) {
                /*
                 * Update existing UI.
                 */
                group.unitButton.setText(unitData.id);
                group.unitButton.setToolTipText(unitData.description);
                // Null in the icon and plain list views, which do not keep the label.
                if (group.description != null)
                    group.description.setText(unitData.description);
            } else {
                /*
                 * Remove the UI.
                 */
                synchronized (units) {
                    // List removal depends on UnitData.equals. The UnitGroup is dropped from unitGroups.
                    units.remove(unitData);
                }
                // Because the group is dropped here, a later active update for this solarnetID
                // goes through newUnit again.
                unitGroups.remove(unitData.solarnetID);

                unitsPanel.remove(group.container);
                unitsPanel.revalidate();
                unitsPanel.repaint();
            }
        } else {
            /*
             * We don't have an entry for this unit, so create a new one.
             */
            if (!unitIsntHandleable(unitData)) {
                newUnit(unitData);
            }
        }
    }

    /**
     * Returns the units as an array in their sorted order; the view rebuilds iterate over this
     * array.
     */
    public UnitData[] getUnits() {
        return units.toArray(UnitData.NULL_ARRAY);
    }

    /**
     * Resets the flags, swaps the layout, clears every entry and rebuilds them in sorted order,
     * appending each one, then saves "icon" for the constructor to read next time.
     */
    private void switchToIconView() {
        iconView = true;
        compactView = false;
        unitsPanel.setLayout(new DesktopIconLayout(32, 32));
        unitsPanel.removeAll();
        UnitData[] units = getUnits();
        for (UnitData unit:units) {
            createUnitButtons(unit, -1);
        }
        unitsPanel.revalidate();
        unitsPanel.repaint();
        ControlCenter.preferences.put("Unit Management View", "icon");
    }

    /**
     * Same rebuild as the icon view but with list rows, saved as "list".
     */
    private void switchToListView() {
        iconView = false;
        compactView = false;
        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
        unitsPanel.removeAll();
        UnitData[] units = getUnits();
        for (UnitData unit:units) {
            createUnitButtons2(unit, -1);
        }
        unitsPanel.revalidate();
        unitsPanel.repaint();
        ControlCenter.preferences.put("Unit Management View", "list");
    }

    /**
     * Same rebuild with compact rows, saved as "clist".
     */
    private void switchToCompactListView() {
        iconView = false;
        compactView = true;
        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
        unitsPanel.removeAll();
        UnitData[] units = getUnits();
        for (UnitData unit:units) {
            createUnitButtons3(unit, -1);
        }
        unitsPanel.revalidate();
        unitsPanel.repaint();
        ControlCenter.preferences.put("Unit Management View", "clist");
    }

    /**
     * Components built for one unit. container is what unitChanged removes; editButton and
     * deleteButton are set only for non-system units, and description only in the compact view.
     */
    private class UnitGroup {
        public JLabel description;
        public AbstractButton deleteButton;
        public AbstractButton editButton;
        public IconButton unitButton;
        public JPanel container;
    }
}
