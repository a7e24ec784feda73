package com.seltanex.commandcenter;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AugmentedRunnable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    static JFrame frame;
    JTabbedPane topLevelTabs = null;
    
    /**
     * <p>Handlers that are given each ITS data source message.</p>
     */
    private final static ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<Consumer<MsgItsDataSources>>();
    
    static CommandCenter controlCenter;
    final LibrarianProtocol localLibraries;
    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<AugmentedRunnable<MsgResponse>>();

    /**
     * Chooses the sizes used to draw the pixels of a board in the graphical
     * representation, depending on the board's size in pixels. Larger boards
     * get smaller values.
     *
     * @param boardWidth The width of the sign in pixels
     * @param boardHeight The height of the sign in pixels
     * @param sizes An array with at least 3 elements where the three sizes
     * are written
     * @param editing True to use the fixed limits for editing; otherwise the
     * height limits scale with the height of the main frame
     */
    public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
        // Reads the main frame through the static instance, so the instance must exist before this
        // is called, including in editing mode where the frame size goes unused.
        Dimension d = controlCenter.mainFrame.getSize();
        // Scale factor for the height limits, taken from the main frame's height
        double heightFactor = (d.height - 400) / 600.0;
        // Editing uses fixed limits so the editor's pixel sizes do not change when the window is
        // resized.
        if (editing) {
            // Each level tightens both limits; a board must fit every enclosing level to reach an
            // inner one, so the thresholds must stay in decreasing order.
            if (boardWidth <= 200 && boardHeight <= 130) {
                if (boardWidth <= 120 && boardHeight <= 90) {
                    if (boardWidth <= 90 && boardHeight <= 70) {
                        if (boardWidth <= 80 && boardHeight <= 40) {
                            if (boardWidth <= 64 && boardHeight <= 32) {
                                sizes[0] = 5;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 3;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 1;
                    }
                } else {
                    sizes[0] = 2;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            } else {
                sizes[0] = 2;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        } else {
            // Written as "not greater than" so each test mirrors the editing branch's "<=" while
            // the right side is a double.
            if (boardWidth <= 200 && !(boardHeight > (130 * heightFactor))) {
                if (boardWidth <= 120 && !(boardHeight > (90 * heightFactor))) {
                    if (boardWidth <= 90 && !(boardHeight > (70 * heightFactor))) {
                        if (boardWidth <= 80 && !(boardHeight > (40 * heightFactor))) {
                            if (boardWidth <= 64 && !(boardHeight > (32 * heightFactor))) {
                                sizes[0] = 4;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 1;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            } else {
                // A board wider than 200 pixels lands here whatever its height.
                sizes[0] = 1;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
    }
    
    /**
     * Asks SolarNet to debug the unit.
     */
    public static void debugUnit(PowerUnit entry) {
        try {
            MsgDebugUnit msg = new MsgDebugUnit();
            msg.unitID = entry.solarnetID;
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        } catch ( Exception | Error ex ) {
            Log.error("CC3000", ex);
        }
    }
    
    /**
     * Sends a connectionless protocol request for the unit on the solarnet network.
     */
    public static void handleConnectionlessProtocol(PowerUnit entry) {
        try {
            MsgConnectionlessProtocol msg = new MsgConnectionlessProtocol();
            msg.unitID = entry.solarnetID;
            // The request is always sent with the network identifier "solarnet", whatever network
            // the unit is on.
            msg.networkID = "solarnet";
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        } catch( Exception | Error ex ) {
            Log.error("CC3000", ex);
        }
    }

    public static void showUnitPositionHistoryDialog() {
        controlCenter.unitPositionHistoryDialog.show();
    }
    public static String getCurrentServer() { return controlCenter.currentServer; }

    public static void addPowerComponent(Component c) {
        controlCenter.powerComponents.add(c);
    }

    public static void addPowerAlternativeComponent(Component c) {
        controlCenter.powerAlternativeComponents.add(c);
    }

    public static MsgUserAccount getSolarNetAccount() {
        return controlCenter.solarnetAccount;
    }

    @Override
    public LibrarianProtocol getLibrarian() {
        return this.localLibraries;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
    }
    
    /**
     * Handlers are appended to the tail of the queue, so they are kept in the order they were
     * enqueued.
     */
    public void enqueueResponseHandler( AugmentedRunnable<MsgResponse> r ) {
        messageResponseQueue.add(r);
    }

    /** Sets the current tab that is being viewed to the provided index
        @param i The index of the tab to set to current */
    public static void setCurrentTab(int i) {
        controlCenter.mainTabs.setSelectedIndex( i );
    }
    
    public static void setMessageBoardQuickFilterText( String text ) {
        controlCenter.powerManagementPage.searchField.setText(text);
    }
    
    public static void setRSTQuickFilterText( String text ) {
        controlCenter.rstManagementPage.searchField.setText(text);
    }
    
    public static void setSLTQuickFilterText( String text ) {
        controlCenter.sltManagementPage.searchField.setText(text);
    }
    
    public static void sendControlMessage( SolarNetControlMessage message ) throws IOException {
        controlCenter.solarnetControlProtocol.sendMessage(message);
    }
    
    public static InputStream getResourceAsStream( String resourceName ) {
        return controlCenter.getClass().getClassLoader().getResourceAsStream(resourceName);
    }
    
    public static Rectangle getMaximumWindowBounds() {
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } catch ( Exception | Error ex ) {
            Log.error("CC3000", ex);
            return new Rectangle( 0, 0, 1920, 1080 );
        }
    }
    
    public EmbededLibrarianProtocol getSolarnetLibrarian() {
        return solarnetLibrarianProtocol;
    }
    
    public static CommandCenter getCommandCenter() {
        return controlCenter;
    }
    
    public static void addItsDataSourceHandler( Consumer<MsgItsDataSources> h ) {
        // Handlers are added under the list's own lock, so code that reads the list must hold the
        // same lock.
        synchronized (itsDataSourceHandlers) {
            itsDataSourceHandlers.add(h);
        }
    }
    
    /*************************************************************************\
    |** The adapters that are given the organization library protocol. **|
    \*************************************************************************/
    
    private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters;
    
    public static void addSolarNetOrgLibraryAdapter(Consumer<LibrarianProtocol> handler) {
        // Guarded by the list's own lock, as with the ITS data source handlers.
        synchronized(orgLibrarianAdapters) {
            orgLibrarianAdapters.add(handler);
        }
    }
    
    public static LibrarianProtocol getSolarnetLibrarianProtocol() {
        return getCommandCenter().solarnetLibrarianProtocol;
    }
    
    /**
     * Exits only when no tab reports uncommitted changes; otherwise the window stays open and the
     * user is told to commit or discard.
     */
    private void handleClosing() {
        boolean anyUncommitted = false;
        // Only tabs that are ControlCenterTab instances are checked; other tab components are
        // skipped.
        for(int i=0; i<topLevelTabs.getTabCount(); i++) {
            Component tabComponent = topLevelTabs.getComponentAt(i);
            if(tabComponent instanceof ControlCenterTab) {
                anyUncommitted |= ((ControlCenterTab)tabComponent).hasUncommittedChanges();
                // Stops at the first tab with uncommitted changes and selects it, so the user is
                // shown where the changes are.
                if(anyUncommitted) {
                    topLevelTabs.setSelectedIndex(i);
                    ((ControlCenterTab)tabComponent).activeTab();
                    break;
                }
            }
        }
        if(anyUncommitted) {
            JOptionPane.showMessageDialog(frame, "Commit or discard changes before exiting");
        } else {
            // The frame is disposed before exit so its window is released first.
            frame.dispose();
            System.exit(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
