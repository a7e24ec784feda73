/*
 * Builds a Swing card for one jobsite: a title row with its name, a column of Manage, Delete and
 * Switch To buttons, and five titled panels that list its assets. The constructor lays out the
 * card once and then fills it through jobsite(). The owning page supplies the account, the source
 * asset lists and the update and delete handlers. Manage opens an editor whose result returns
 * through jobsiteEdited, which reports to the page before replacing node. prevNode stays the node
 * the card was created with, while node follows the latest edit; setChanged redraws the border on
 * the event thread.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JobsiteManagementBox extends JComponent {

  private static final long serialVersionUID = 1L;
  
  private JPanel sensorsBox;
  private JPanel mbBox;
  private JPanel abBox;
  private JPanel rstBox;
  private JPanel cameraBox;
  private SmartzoneGuiConstants.JButtonNormal manageButton;
  private SmartzoneGuiConstants.JButtonNormal switchToButton;
  private SmartzoneGuiConstants.JButtonNegativeAction deleteButton;
  /**
   * Read inside the invokeLater task in setChanged to pick a dashed green border or the plain line
   * border.
   */
  private boolean changed = false;
  
  private VerticalBox mainBox;
  private JLabel jobsiteName;
  
  JobsiteManagementPage jobsitesPage;
  
  /**
   * Latest state of the jobsite, replaced by jobsite() and by each edit; Manage, Delete, getName
   * and setChanged use it.
   */
  private JobsiteNode node;
  /**
   * Node given to the constructor, never replaced; used for button enablement, Switch To and as
   * the original passed to the page on edits.
   */
  private final JobsiteNode prevNode;
  public boolean enabled = true;
  
  /**
   * May be null, which createGui treats as lacking permission to create accounts.
   */
  private MsgUserAccount currentAccount;
  
  public JobsiteManagementBox(  JobsiteManagementPage jobsitesPage,
                                JobsiteNode jobsiteNode) {
    this.jobsitesPage = jobsitesPage;
    this.prevNode = jobsiteNode;
    
    // Read before createGui because the button enablement there depends on it.
    currentAccount = this.jobsitesPage.getCurrentAccount();
    
    createGui();

    // Must follow createGui, since jobsite() writes into the name label and asset panels that
    // createGui creates.
    jobsite(jobsiteNode);
  }
  
  private void createGui() {
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
        BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
    
    VerticalBox line = new VerticalBox();

    line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    add(line);
    
    jobsiteName = new JLabel(TR.get(prevNode.name));
    jobsiteName.setForeground(SmartzoneGuiConstants.vermillion);
    jobsiteName.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
    
    line.setBackground(SmartzoneGuiConstants.clean);
    line.add(jobsiteName);
    line.add(Box.createHorizontalGlue());
    add(Box.createVerticalStrut(8));

    mainBox = new VerticalBox();
    add(mainBox);
    mainBox.setLayout(new BoxLayout(mainBox, BoxLayout.LINE_AXIS));
    
    // ---------------------------------------------------------------------//
    // Manage Button
    JPanel group = new JPanel();
    group.setLayout(new GridBagLayout());
    group.setAlignmentY(BOTTOM_ALIGNMENT);
    mainBox.add(group);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.PAGE_START;

    // A null account counts as having no create permission, which disables Manage and Delete.
    boolean accountCanCreate = currentAccount != null ? currentAccount.canCreateAccounts : false;

    manageButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Manage"), SmartzoneGuiConstants.buttonSmall);
    // The editor starts from node rather than prevNode, so a second edit begins from the first
    // edit's result, and it reports back through jobsiteEdited.
    manageButton.addActionListener(event -> {
      new JobsiteManagementEditorWindow(  jobsitesPage.getSourceSensors(),
                                          jobsitesPage.getSourceMbs(),
                                          jobsitesPage.getSourceAbs(),
                                          jobsitesPage.getSourceRsts(),
                                          jobsitesPage.getSourceCameras(),
                                          node,
                                          this::jobsiteEdited,
                                          jobsitesPage);
    });
    // Enabled only when all three hold: create permission, the jobsite is enabled, and the current
    // organization is not itself a jobsite. The tooltip tests permission first, and every other
    // cause gets the second message.
    manageButton.setEnabled(accountCanCreate && prevNode.enabled && !jobsitesPage.currentOrganizationIsJobsite);
    if ( !manageButton.isEnabled()) {
      if ( !accountCanCreate) {
        manageButton.setToolTipText("The user does not have the necessary account-permissions to manage a jobsite.");
      } else {
        manageButton.setToolTipText("This jobsite is not enable or has been deleted.");
      }
    }
    group.add(manageButton, gbc);

    // ---------------------------------------------------------------------//
    // Delete Button
    
    deleteButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Delete"), SmartzoneGuiConstants.buttonSmall);
    deleteButton.addActionListener(event -> deleteJobsite());
    deleteButton.setEnabled(accountCanCreate && prevNode.enabled && !jobsitesPage.currentOrganizationIsJobsite);
    if ( !deleteButton.isEnabled()) {
      if ( !accountCanCreate) {
        deleteButton.setToolTipText("The user does not have the necessary account-permissions to delete a jobsite.");
      } else {
        deleteButton.setToolTipText("This jobsite is not enable or has already been deleted.");
      }
    }
    // The same constraints object is reused; changing gridy stacks the buttons in rows 0, 1 and 2
    // of column 0, and GridBagLayout keeps its own copy on each add.
    gbc.gridy = 1;
    group.add(deleteButton, gbc);
    
    // ---------------------------------------------------------------------//
    // Switch To Button

    boolean accountCanSwitch = !jobsitesPage.currentOrganizationIsJobsite;
    
    // Unlike Manage and Delete, Switch To does not need create permission; it depends only on the
    // organization type and the jobsite being enabled.
    switchToButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Switch To"), SmartzoneGuiConstants.buttonSmall);
    switchToButton.addActionListener(event -> {
      // Uses the id and name of prevNode, so an edit to the name does not change what is passed on
      // switching.
      switchToJobsite(prevNode.id, prevNode.name);
    });
    switchToButton.setEnabled(accountCanSwitch && prevNode.enabled);
    if ( !switchToButton.isEnabled()) {
      if ( !accountCanSwitch) {
        switchToButton.setToolTipText("The user does not have the necessary account-permissions to switch to this jobsite.");
      } else {
        switchToButton.setToolTipText("This jobsite is not enable or has already been deleted.");
      }
    }
    
    gbc.gridy = 2;
    group.add(switchToButton, gbc);
    
    // Caps the button column at 140 pixels wide while leaving its height effectively unbounded.
    group.setMaximumSize(new Dimension(140, 5000));
    // ---------------------------------------------------------------------//

    Container assets = new Container();
    // One row of five equal cells, filled in add order: message boards, arrow boards, RSTs,
    // cameras, other assets.
    assets.setLayout(new GridLayout(1, 5));
    mainBox.add(assets);
    
    mbBox = new JPanel();
    mbBox.setLayout(new BoxLayout(mbBox, BoxLayout.PAGE_AXIS));
    mbBox.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
    assets.add(mbBox);

    abBox = new JPanel();
    abBox.setLayout(new BoxLayout(abBox, BoxLayout.PAGE_AXIS));
    abBox.setBorder(BorderFactory.createTitledBorder(TR.get("Arrow Boards")));
    assets.add(abBox);
    
    rstBox = new JPanel();
    rstBox.setLayout(new BoxLayout(rstBox, BoxLayout.PAGE_AXIS));
    rstBox.setBorder(BorderFactory.createTitledBorder(TR.get("RSTs")));
    assets.add(rstBox);
    
    cameraBox = new JPanel();
    cameraBox.setLayout(new BoxLayout(cameraBox, BoxLayout.PAGE_AXIS));
    cameraBox.setBorder(BorderFactory.createTitledBorder(TR.get("Cameras")));
    assets.add(cameraBox);

    sensorsBox = new JPanel();
    sensorsBox.setLayout(new BoxLayout(sensorsBox, BoxLayout.PAGE_AXIS));
    sensorsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Other Assets")));
    assets.add(sensorsBox);
  }
  
  private void jobsiteEdited(JobsiteNode node) {
    // The page gets the new node, this card and the original node; node is replaced only after
    // that call returns.
    this.jobsitesPage.jobsiteUpdated(node, this, prevNode);
    this.node = node;
  }
  
  /**
   * Adds one label per asset to the matching panel without removing labels already there; a null
   * list leaves its panel with only its title.
   */
  public void jobsite(JobsiteNode jobsite) {
    this.node = jobsite;
    
    this.enabled = jobsite.enabled;
    
    jobsiteName.setText(TR.get(jobsite.name));

    // Same plain border as the unchanged state in setChanged, so loading a jobsite shows it as not
    // changed.
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
        BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
    
    if ( jobsite.sensors != null) {
      for (JobsiteAssetListItem s : jobsite.sensors) {
        sensorsBox.add(new JLabel(s.toString()));
      }
    }
    
    if ( jobsite.messageBoards != null) {
      for (JobsiteAssetListItem s : jobsite.messageBoards) {
        mbBox.add(new JLabel(s.toString()));
      }
    }
    
    if ( jobsite.arrowBoards != null) {
      for (JobsiteAssetListItem s : jobsite.arrowBoards) {
        abBox.add(new JLabel(s.toString()));
      }
    }
    
    if ( jobsite.rsts != null) {
      for (JobsiteAssetListItem s : jobsite.rsts) {
        rstBox.add(new JLabel(s.toString()));
      }
    }
    
    if ( jobsite.cameras != null) {
      for (JobsiteAssetListItem s : jobsite.cameras) {
        cameraBox.add(new JLabel(s.toString()));
      }
    }
  }
  
  private void deleteJobsite() {
    // Prefers the latest edited node and falls back to the original if node is null.
    if ( this.node != null) {
      jobsitesPage.jobsiteDeleted(this, this.node);
    } else {
      jobsitesPage.jobsiteDeleted(this, this.prevNode);
    }
  }

  @Override
  public String getName() {
    // Name of the latest node, so the value follows edits.
    return this.node.name;
  }
  
  private void switchToJobsite(String subOrganizationId, String subOrganizationName) {
    CommandCenter.getCommandCenter().switchOrganization(subOrganizationId, subOrganizationName);
  }

  /**
   * Lays out its children along the line axis; the size overrides keep the height at the minimum
   * while letting the width grow.
   */
  public static class VerticalBox extends JPanel
  {
    private static final long serialVersionUID = 1L;

    public VerticalBox()
  {
      setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
  }

    @Override
  public Dimension getPreferredSize()
  {
        // Keeps minimum height with preferred width: a minimum of 100x20 and preferred 300x40 give
        // 300x20.
        Dimension d1 = getMinimumSize();
        Dimension d2 = super.getPreferredSize();
        d1.width = d2.width;
        return d1;
  }

    @Override
  public Dimension getMaximumSize()
  {
        Dimension d = getMinimumSize();
        // With the height held at the minimum, a parent BoxLayout can widen this panel but never
        // stretch it taller.
        d.width = 60000; // really big
        return d;
  }
  }

  public void setChanged(boolean changed) {
    this.changed = changed;

    // The border and name update runs later on the event thread, and it reads the field then, so
    // two quick calls both show the last value passed.
    SwingUtilities.invokeLater(() -> {
      // The title is refreshed from node as well, so an edited name appears together with the
      // changed border.
      jobsiteName.setText(TR.get(node.name));
      if ( this.changed) {
        setBorder(
            BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createDashedBorder(SmartzoneGuiConstants.positive_green, 3.0f, 3.0f, 1.0f, false)));
      }
      else {
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
            BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
      }
      // Repaints after swapping the border so the new outline is drawn.
      repaint();
    });
  }
}
