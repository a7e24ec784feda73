package com.seltanex.cc3000;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog used for configuring the set-up of the local control board.
 * Allows the user to set how many rows and how many modules per row.
 */
public class LocalBoardConfigurationDialog implements ActionListener
{
    private JDialog dialog;
    private CmsUnitManagementPane cmsPane;
    private JComboBox typeDropdown;
    private JComboBox sizeDropdown;
    private JButton okButton;
    private JButton cancelButton;
    
    /**
     * Filled in row-major order, so 1x1..1x10 come before 2x1.
     */
    private String sizes[]; // contains dropdown options for rows x module count rows from 1x1 to 4x10.
    
    private int rows;
    private int modulesPerRow;
    private String moduleType;
    private String sizeString;
         
    private boolean success = false;
    
    public LocalBoardConfigurationDialog(JFrame parent, String type, String defaultSize)
    {     
        // Save these values so they are in the GUI.
        moduleType = type;
        sizeString = defaultSize;
        
        // 4 rows times 10 modules per row gives 40 entries.
        sizes = new String[4*10]; // initialize the sizes array to be 40 entries long.
        int k = 0;
        for(int i = 1; i <= 4; i++)
        {
            for(int j = 1; j <= 10; j++)
            {
                sizes[k++] = Integer.toString(i) + "x" + Integer.toString(j);
            }
        }   
        createGui(parent, defaultSize);
    }
    
    /**
     * Creates the graphical portion of the dialog, so we can then display it to the user.
     */
    public void createGui(JFrame parent, String defaultSize)
    {   
        dialog = new JDialog(parent, TR.get("Configure the Simulated (Local) Sign Panel"), true);
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        
        pane.add(Box.createVerticalStrut(16));
        
        // Ask the user what type of modules they are using.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        pane.add(p);
        p.add(new JLabel(TR.get("Module Type: ")));
        p.add(Box.createHorizontalStrut(8));

        // The options for module types.
        typeDropdown = new JComboBox(
                new String[]{TR.get("V3/V4/V5"),
                             TR.get("V3HD/V4HD"), 
                             TR.get("V6 38mm (portrait)"), 
                             TR.get("V6 38mm (landscape)"), 
                             TR.get("V6 19mm (portrait)"), 
                             TR.get("V6 19mm (landscape)")});
        p.add(typeDropdown);
        typeDropdown.setEditable(false);
        // Selection uses the translated label, so type must match a TR.get value to be
        // preselected.
        typeDropdown.setSelectedItem(moduleType);
        
         // End Module Type Selection
        
        pane.add(Box.createVerticalStrut(8));
        
        // Module Count Selection
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        pane.add(p);
        
        p.add(new JLabel(TR.get("Module Count (Rows X Columns): ")));
        
        // The list of module counts.
        p.add(Box.createHorizontalStrut(8));
        sizeDropdown = new JComboBox(sizes);
        p.add(sizeDropdown);
        // Editable so sizes outside 1x1..4x10 can be typed; actionPerformed parses whatever text
        // is entered.
        sizeDropdown.setEditable(true);
        sizeDropdown.setSelectedItem(defaultSize);
        // Done with Module Count Selection.
        
        // The cancel and OK buttons.
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        pane.add(p);
        p.add(Box.createHorizontalGlue());
        JButton button = cancelButton = new JButton(TR.get("Cancel"));
        p.add(button);
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        button = okButton = new JButton(TR.get("OK"));
        p.add(button);
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(8));
        
        dialog.pack();
    }
    /**
     * If the OK Button was pressed, returns true.
     * If the gui has not completed or if the OK button was not pressed, returns false.
     */
    public boolean show()
    {
        // Blocks until the modal dialog is disposed; success stays false if closed by the window
        // frame.
        dialog.show();
        return success;
    }
    
    public int getRows()
    {
        return this.rows;
    }
    public int getModulesPerRow()
    {
        return this.modulesPerRow;
    }
    public String getModuleType()
    {
        return this.moduleType;
    }
    public String getSizeString()
    {
        return this.sizeString;
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource(); 

        if(source == okButton)
        {
            // Type and size text are saved even when parsing then fails.
            moduleType = typeDropdown.getSelectedItem().toString();
            sizeString = sizeDropdown.getSelectedItem().toString();
            
            try
            {
                // Splits at the last "x", so "3x12" gives 3 rows and 12 per row. An uppercase "X"
                // is not accepted.
                int x = sizeString.lastIndexOf("x");
                if(x == -1){throw new NumberFormatException(TR.get("No x used to separte the rows and columns."));}
                // Negative or zero numbers parse and are accepted; only non-numeric text is
                // rejected.
                rows            = Integer.parseInt(sizeString.substring(0,x));
                modulesPerRow   = Integer.parseInt(sizeString.substring(x+1, sizeString.length()));
                success         = true;
            }
            catch(NumberFormatException ex)
            {
                JOptionPane.showMessageDialog(null, TR.get("Unable to understand the number of modules: ") + ex, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
                // The dialog stays open so the user can correct the size.
                return; // do not dispose of the dialog.
            }
            
            dialog.dispose();
        }
        if(source == cancelButton)
        {
            // Rows and modules per row keep their last values on cancel; only success shows they
            // are valid.
            success = false;
            dialog.dispose();
        }     
    }
}
