package com.seltanex.commandcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Pane that manages an NTCIP sign unit in the command center.
 */

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager
{
    private JPanel rootPane;

    private BufferJPanel previewPanel;
    private Box previewBox;
    
    private String LOG_ID; // Used by the logger
    
    public int boardWidth;
    public int boardHeight;
    
    public final SpecialEffects specialEffects = new SpecialEffects();

    private SolartechCommunicator communicator;
    EmbededLibrarianProtocol lp2;

    SequenceRenderer graphicPreviewRenderer = null;
    private SequenceRenderer previewRenderer = null;
    private final RemoteFontManager fontManager;
    
    int drawTime;
    int[] sizes;
    
    private volatile int progressMax   = -1;
    private volatile int progressValue = -1;
    private JPanel graphicsPanel;
    private JTable graphicsTable;
    
    private int resetProgress = 0;
        
    /// The GraphicsSelectionDialog class is a user interface element that allows the user to select an item and preview an item fetched from a local library (typically the organization library).
    class GraphicsSelectionDialog implements ActionListener
    {
        JDialog        dialog;
        boolean        yes;
        JButton        yesButton, noButton;
        String         selectedGraphicName;
        private String text;
        
        JTable orgGraphicsTable;
        
        
        public GraphicsSelectionDialog(Frame owner, String title, String grphcTitle[], String yesOption, String noOption, boolean yesIsDefault, boolean editable)
        {
            dialog = new JDialog(owner, title, true);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            
            //Setup table
            Object[] grphcColNames  = {"Graphic Name"};
            Object[][] grphcTableData = new Object[grphcTitle.length][];
            
            for(int i = 0; i<grphcTitle.length; i++)
            {
                Object[] imageRow = new Object[1];
                imageRow[0] = grphcTitle[i];
                grphcTableData[i] = imageRow;
            }
            
            DefaultTableModel model = new DefaultTableModel(grphcTableData, grphcColNames);
            orgGraphicsTable = new JTable(model);
            orgGraphicsTable.setRowMargin(2);
          
            orgGraphicsTable.setShowHorizontalLines(false);
            orgGraphicsTable.setShowVerticalLines(false);

            
            orgGraphicsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

                public void valueChanged(ListSelectionEvent e) {
                    if(!e.getValueIsAdjusting()){
                        try{
                            //Retrieve object for selected row/col
                            Object item = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0);
                            if(item.toString().equals("(empty)")){
                                graphicPreviewRenderer.setSequence(new BlankSequence());
                                return;
                            }
                            else if(item != null && !item.toString().isEmpty())
                            {
                                setGuiBusy(true);
                                String name = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0).toString();
                                if(progressMax == -1) initializeProgressDisplay(TR.get("Fetching ") + name, 1);
                                lp2.requestLibraryItem("", name); //Requests the underlying sequence for previewing
                                revalidate();
                            }
                        }
                        catch(IOException ex){
                            alert(TR.get("Error fetching message: ") + ex);
                            warn(ex);
                        } finally{
                            clearProgress();
                        }
                    }
                }
            });
            
            JPanel graphicsPanel = new JPanel();
            graphicsPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = gbc.BOTH;
            gbc.anchor = gbc.NORTH;
            gbc.insets = new Insets(15, 15, 15, 15);
            gbc.gridy = 1;
            gbc.weightx = 1.0d;
            gbc.weighty = 0.8d;
            
            JScrollPane sp = new JScrollPane(orgGraphicsTable);
            sp.setPreferredSize(new Dimension(10000, 10000));
    
            graphicsPanel.add(sp, gbc);
            contentPane.add(graphicsPanel);
            
            //Sets up preview pane:
            Box previewBox =  Box.createHorizontalBox();
            previewBox.setOpaque(false);
            BufferJPanel previewPanel = new BufferJPanel(12, 9);
            
            previewPanel.setLedColor(0x66, 0xbb, 0xff);
            previewPanel.setType(CmsNtcipUnitManagementPane.this);
            
            previewPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
                            BorderFactory.createLineBorder(Color.BLACK, 2))
            );
                       
            gbc = new GridBagConstraints();
            gbc.gridy = 2;
            gbc.weightx = 1.0d;
            gbc.weighty = 0.65d;
            previewBox.add(previewPanel);
            contentPane.add(previewBox, gbc);
            
            previewPanel.resizeBoard(boardWidth, boardHeight, sizes[0], sizes[1], sizes[2]);

            // Create the shared preview renderer on first use
            if (graphicPreviewRenderer == null)
            {
                graphicPreviewRenderer = new SequenceRenderer("CmsNtcipUnitPaneGraphicPreviewRenderer", previewPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
                graphicPreviewRenderer.setSequence(new BlankSequence(boardWidth, boardHeight));
                graphicPreviewRenderer.start();
            }
            graphicPreviewRenderer.setMinimumDrawDelay(drawTime);
            
            // Adds the Cancel and Select buttons:
            Container c = Box.createHorizontalBox();
            contentPane.add(c);
            c.add(Box.createHorizontalGlue());
            noButton = new JButton(noOption);
            (noButton).addActionListener(this);
            c.add(noButton);
            c.add(Box.createHorizontalStrut(10));
            
            ((yesButton) = new JButton(yesOption)).addActionListener(this);
            c.add(yesButton);
            
            JRootPane rootPane = dialog.getRootPane();
            rootPane.setDefaultButton( yesIsDefault ? yesButton : noButton );
            dialog.pack();
            dialog.setSize(700,300);
        }
        
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            Object source = ev.getSource();
            if(source == yesButton){
                String name = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0).toString();
                selectedGraphicName = name;
                yes = true;
                dialog.dispose();
            }
            
            if(source == noButton)
            {
                yes = false;
                dialog.dispose();
            }
        }

        public String getSelectedGraphic(){
            return selectedGraphicName;
        }
        
        public boolean queryUser()
        {
            dialog.setVisible(true);
            return yes;
        }
    }
    
    boolean uploading = false;
    private class MyOrganizationLibrarianPacketHandler extends LibrarianPacketHandler
    {
        
        @Override
        public synchronized void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
            Sequence seq = p.getItem();
            Log.info(LOG_ID, "Got a library item insertion packet for sequence: " + seq);
            SwingUtilities.invokeLater(new LibraryItemInsertionRunnable(seq));
        }
        
        class LibraryItemInsertionRunnable implements Runnable
        {
            // The sequence that we got from the library.
            Sequence seq;
            // The title of that sequence:
            String seqTitle;
            
            public LibraryItemInsertionRunnable(Sequence seq)
            {
                this.seq = seq;
                seqTitle = seq.getTitle();
            }
            
            @Override
            public void run()
            {
               
                if(uploading){
                    uploading = false;                
                          
                    
                    Image orgImage;
                    Object o = getImageFromSequence(seq);
                                     
                    if(o != null && o instanceof Image)
                    {
                        //Get image details/properties:
                        orgImage = (Image) o;
                       
                        //Gather necessary parameters to build an SFM Message:
                        int row = graphicsTable.getSelectedRow();
                        String slot = graphicsTable.getValueAt(row, 0).toString();
                        String number = graphicsTable.getValueAt(row, 1).toString();
                        
                        //Prompts user for graphic name to save:
                        String name = "";
                        String resolution = orgImage.getHeight() + "x" + orgImage.getWidth();
                        LargeOptionDialog dialog = new LargeOptionDialog(CommandCenter.frame, "Enter the graphic name", "", TR.get("Save"), TR.get("Cancel"), true, true);
                       
                        try
                        {
                            if (!dialog.queryUser())
                            {
                                return;
                            } else   name = dialog.getText().trim();  //Trim any extraneous spaces;
                        }
                        catch (Exception e)
                        { 
                            Log.error(LOG_ID, e);
                            alert("There was an error with the graphic name you entered. Please try again.");
                            return;
                        }
                                   
                            
                        //Format image title appropriately:
                        String title = slot + "::::" + number + "::::" + name +"::::" + resolution;
                        
                        //Create final variables to be used in runnable
                        final String numberValue = number + "";
                        final String nameValue = name + "";
                        final String resValue = resolution + "";
                    
                        //Send SFM message to sign:
                        initializeProgressDisplay("Sending \""+name+"\"", 1);
                        final Sequence seq = new Message(orgImage, title, 1000);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    communicator.putMessage("NTCIP-Graphic-", seq);
                                    displayProgress(++progressValue);
                                    info("The message has been updated in the sign's library.");
                                    graphicsTable.getModel().setValueAt(numberValue, row, 1);
                                    graphicsTable.getModel().setValueAt(nameValue, row, 2);
                                    graphicsTable.getModel().setValueAt(resValue, row, 3);
                                    previewRenderer.setSequence(new NestedSequence(seq));
                                }
                                catch (IOException | ActionFailedException e)
                                {
                                    warn(e);
                                    alert(TR.get("Unable to insert message into ") + CommandCenter.CMS_NAME + TR.get(" library: ") + e.toString());
                                    return;
                                }
                                finally
                                {
                                    clearProgress();
                                }
                            }
                        });
                    }
                    
                    displayProgress(++progressValue);
                    revalidate();    //Refreshes the table display so the user can see updated content.                    
                    
                }
                // If not uploading, preview the fetched graphic.
                else
                {
                    try
                    {
                        
                        Object o = getImageFromSequence(seq);
                        if (o != null && o instanceof Image)
                        {
                            graphicPreviewRenderer.setSequence(new NestedSequence(seq));
                        } else {
                            alert("The selected item does not contain a graphic available for previewing.");
                        }
                     
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                    finally
                    {
                        clearProgress();
                    }
                }
            }
        }
        
        
        @Override
        public void itemListPacket(LibrarianItemListPacket p)
        {
            SwingUtilities.invokeLater(new LibrarianItemListRunnable(p));
        }
        
        final class LibrarianItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;

            public LibrarianItemListRunnable(LibrarianItemListPacket packet)
            {
                this.p = packet;
            }
            
            public void run()
            {
                
                int selectedRow = graphicsTable.getSelectedRow();
                if(selectedRow != -1)
                {
                    GraphicsSelectionDialog gsDialog = new GraphicsSelectionDialog(CommandCenter.frame, "Select a Graphic from the Organization Library to Upload", p.getItems(), "Select", "Cancel", true, false);
                    if(gsDialog.queryUser()) {
                        String selectedGraphic = gsDialog.getSelectedGraphic();
                        try
                        {
                            uploading = true;
                            lp2.requestLibraryItem("", selectedGraphic);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else {
                    alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new graphic, and try again."));
                        clearProgress();
                }
            }

            
        }
        
        
        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            alert(TR.get("Error accessing the organization library: ") + p.getError());
            clearProgress();
        }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            Log.info(LOG_ID, "Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
        }

    } // MyOrganizationLibrarianPacketHandler

    public Object getImageFromSequence(Sequence s)
    {        
        //If the sequence is a message, then:
        if(s instanceof Message)
        {
            //Keep digging: 
            Message m = (Message) s;
            MessageData md = m.getData(); 
            if(md instanceof Image)
            {
                return md;
            } else
                return null;   
        }
        
        //Otherwise keep searching through data blocks for a message
        for(Sequence s2 : s.getDataBlocks())
        {
            Object r = getImageFromSequence(s2);
            if(r!=null){
                return r;
            }
        }
        
        return null;
    }
    
    

    
    public boolean replacing = false;
    
    private int locateRow(String title)
    {   
        return -1;
    }
    
    
    private void insertDefaultMessages()
    {
        // Default message:
        try
        {
            communicator.setDefaultMessage(0, new BlankSequence());
        }
        catch (IOException | ActionFailedException ex)
        {
            alert(TR.get("Unable to reinitialize default message: ") + ex);
        }
        displayProgress(++resetProgress);
        
        // Low battery warning message:
        if (SolartechVsAgile.solartech)
        {
            SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
            buf.addStage(new Message(new SfmString(3, new String("\u0003\nCAUTION\n\n")), "", 2000), 2000, 0);
            buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
            try
            {
                communicator.putMessage("", buf);
            }
            catch (IOException | ActionFailedException ex)
            {
                alert(TR.get("Unable to load low battery warning message: ") + ex);
            }
        }
        displayProgress(++resetProgress);
        
        // Pixel test pattern message:
        try
        {
            communicator.putMessage("", PixelTestPattern.get(boardWidth, boardHeight));
        }
        catch (IOException | ActionFailedException ex)
        {
            alert(TR.get("Unable to load pixel test pattern: ") + ex);
        }
        displayProgress(++resetProgress);
    }
    
    private class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
    }    
    
    private static final Color AMBER = new Color(0xbf, 0xa9, 0x00);
    private static final Color GREEN = new Color(0x00, 0xa0, 0x00);
    private static final Color RED   = new Color(0xa0, 0x00, 0x00);
    
    

}
