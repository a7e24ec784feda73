package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class ScenarioEditorWindow
{
	
	/**
	 * The communication protocol for interacting with the solar net library
	 */
	LibrarianProtocol solarnetLibrarianProtocol;

	public CommandCenter cs;

	
	// Set when a library message is requested for editing
	boolean editing = false;

	
	// List of actions to take when this scenario is active
	ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<MsgScenarioList.ScenarioAction>();
	
	/**
	 * Base for one editable row of a scenario rule; subclasses supply the action and decide which
	 * other rows clash with it.
	 */
	private abstract class ActionComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;

		MsgScenarioList.ScenarioAction a;
		
		public ActionComponent()
		{
			// Caps the height so a vertical box layout does not stretch the row; subclasses set
			// their own caps.
			this.setMaximumSize(new Dimension(10000, 32));
		}
		
		public abstract MsgScenarioList.ScenarioAction getAction();

		public abstract boolean conflicts(ActionComponent other);
		
		/**
		 * A red border marks a row that conflicts; otherwise the normal padded bevel border is
		 * restored.
		 */
		public void setProblematic(boolean problematic)
		{
			if(problematic)
			{
				setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{
				setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(2, 2, 2, 2),
						BorderFactory.createLoweredBevelBorder()));
			}
		}
		
		public void changeAction(MsgScenarioList.ScenarioAction action)
		{
			this.a = action;
		}
	}
	
	String header = TR.get("Message:")+" ";
		
	JComboBox<String> organizationLibraryList;
	
	/**
	 * Text pane that shows messages in red, justified; the style is applied to the given pane, not
	 * this one.
	 */
	public class ErrorTextPane extends JTextPane
	{
		private static final long serialVersionUID = 1L;

		public void setErrorText(JTextPane tp, String msg)
		{
		    StyleContext sc = StyleContext.getDefaultStyleContext();
		    AttributeSet attr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);
		    attr = sc.addAttribute(attr, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED );

		    // Replacing the input attributes before setText makes the new text take the red style.
		    tp.setCharacterAttributes(attr, true);
		    tp.setText(msg);
		}
	}
	
	private class MessageActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;

		private final JLabel messageLabel;

		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public MessageActionComponent(MsgScenarioList.ScenarioAction scenAction, Rule rule, Box box)
		{
			this.a = scenAction;
			this.setMaximumSize(new Dimension(10000, 110));
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2),
					BorderFactory.createLoweredBevelBorder()));
			
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			
			JPanel line = new JPanel();
			this.add(line);
			// Insets are a quarter of the medium button size on every side.
			int iSize = (int)(SmartzoneGuiConstants.buttonMedium *.25);
			
		    GridBagLayout gbl = new GridBagLayout();
			line.setLayout(gbl);
			
		    GridBagConstraints gbc = new GridBagConstraints();
		    gbc.insets = new Insets(iSize,iSize,iSize,iSize);
		    gbc.weightx= 1.0;
		    gbc.weighty= 1.0;
		    gbc.anchor = GridBagConstraints.LINE_END;
			gbl.setConstraints(line, gbc);
			
			JButton deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteActionButton.addActionListener(e->deleteAction(this, rule, box));
			deleteActionButton.setToolTipText("Delete this action");
			line.add(Box.createHorizontalGlue());
			line.add(deleteActionButton, gbc);

			 
			line = new JPanel();
			line.setLayout(gbl);
			
			this.add(line);

			JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
			line.add(Box.createHorizontalStrut(16));

			gbc.weightx = .1;
			gbc.anchor = GridBagConstraints.LINE_START;

			line.add(icon, gbc);

			MsgScenarioList.ScenarioAction[] actions = getActions(1);
			actionOptions = new JComboBox<MsgScenarioList.ScenarioAction>(actions);
			
			// This check comes after a.type was already used for the icon, so a null action fails
			// before reaching here.
			if(a != null)
			{
				for(int i=0; i<actions.length; ++i)
				{
					// Selects the option whose target equals the action's target; with no match
					// the combo box keeps its first entry.
					if(actions[i].target != null && a.target != null && actions[i].target.equals(a.target))
					{
						actionOptions.setSelectedIndex(i);
					}
				}
			}
			
			actionOptions.addItemListener(new ItemChangeListener(scenAction,this, rule, box));
			
			gbc.weightx = .9;
			gbc.anchor = GridBagConstraints.LAST_LINE_START;
			
			line.add(actionOptions, gbc);
			
			/*
			 * This is the line for selecting the message to activate
			 */
			line = new JPanel();
		    line.setLayout(gbl);
		    line.add(Box.createHorizontalStrut(16));
			this.add(line);
			
			gbc.weightx = .1;
			gbc.anchor = GridBagConstraints.LINE_START;			

			messageLabel = new JLabel(header);
			// A null or empty message leaves the label as the bare header, which getAction turns
			// into an empty message.
			if(a.message != null && !a.message.isEmpty())
			{
				messageLabel.setText(header + " " + a.message);
			}
			line.add(messageLabel, gbc);
			
			line.add(Box.createHorizontalGlue());

			JButton selectMessageButton = new SmartzoneGuiConstants.JButtonNormal("Select Message to Activate", SmartzoneGuiConstants.buttonMedium);

			selectMessageButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					new MessageSelectionDialog(rule,box, scenAction.library, scenAction.message, messageLabel,MessageActionComponent.this);
				}
			});
			line.add(selectMessageButton);
			
			line.add(Box.createHorizontalGlue());
		}
		
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{
			// If the selection no longer matches the stored target name, look up the selected unit's target.
			if(!actionOptions.getSelectedItem().toString().contains(a.targetName))
			{
				Collection<PowerUnit> units = CommandCenter.getAssets().values();
				for(PowerUnit unit : units)
				{
					if (actionOptions.getSelectedItem().toString().contains(unit.getUnitName()))
					{
						a.target = unit.solarnetID;
						a.targetName = unit.getUnitName();
					}
				}
			}
			
			// Trimming first lets the comparison with the label text ignore surrounding spaces.
			if(a.message != null)
			{
				a.message  = a.message.trim();
			}
			
			// The label always starts with header, so cutting header.length() characters leaves
			// the chosen title; e.g. "Message: " then " Welcome" gives "Welcome" after trim. The
			// constructor adds an extra space after header, which the trim removes.
			String messageToActivate = messageLabel.getText().substring(header.length(),messageLabel.getText().length()).trim();
			if(!messageToActivate.equals(a.message))
			{
				a.message = messageToActivate;
			}
			return a;
		}
		
		// Two message actions conflict when they have the same target
		@Override
		public boolean conflicts(ActionComponent other)
		{
			if( !(other instanceof MessageActionComponent) )
			{
				return false;
			}
			MessageActionComponent otherMessage = (MessageActionComponent) other;
			// Throws if this action has no target; a null target on the other side only yields
			// false.
			return a.target.equals(otherMessage.a.target);
		}
	}
	
	/*
	 * This is the dialog box for choosing a message to activate. 
	 */
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
	String selectionTitle;
	BufferJPanel previewPanel;
	SequenceRenderer previewRenderer;

	/**
	 * Modal picker for the message an action should activate; the result is written into the
	 * passed label, and the title travels through the shared selectionTitle field.
	 */
	public class MessageSelectionDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private ErrorTextPane errorText;
		JPanel contentPanel = new JPanel();
		Box box;
		Rule rule;
		String selectionLibrary;
		
		public MessageSelectionDialog(Rule rule,Box boxin, String selectionLibrary, String title, JLabel messageLabel, MessageActionComponent cmp)
		{
			super((Frame) null,true);

			setTitle("Choose a Message to Activate for this Rule");
			setMinimumSize(new Dimension(600, 300));
			this.rule = rule;
			this.box = boxin;
			// Document modality blocks only this window's document; setVisible below returns after
			// the dialog closes.
			setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			this.selectionLibrary = selectionLibrary;
			// Reads the current title out of the label, so OK without a new selection writes the
			// same title back.
			selectionTitle = messageLabel.getText().substring(header.length(),messageLabel.getText().length());
			createGUI(rule,box,messageLabel, cmp);
			pack();
			setLocationRelativeTo(CommandCenter.frame);
			// Must come last, since showing a modal dialog blocks until it is disposed.
			setVisible(true);
		}
		
		private void createGUI(Rule rule, Box box, JLabel messageLabel, MessageActionComponent cmp)
		{
			JPanel contentPane = new JPanel();
			this.setContentPane(contentPane);
		    
			contentPane.setLayout(new BorderLayout());
			
		    
			contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
			contentPane.add(contentPanel, BorderLayout.PAGE_START);
			
			errorText = new ErrorTextPane();
			errorText.setEditable(false);
			errorText.setVisible(true);
			errorText.setMaximumSize(new Dimension(800, 128));
			contentPanel.add(errorText);
			
			String[] loading = new String[]{"Loading Library Messages..."};
			// Replaces the shared model, so the item list reply must fill this new model for the
			// combo box to show library messages.
			model = new DefaultComboBoxModel<String>(loading);

			JPanel previewPane = new JPanel();
			previewPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPanel.add(previewPane);
			previewPane.setLayout(new BoxLayout(previewPane, BoxLayout.X_AXIS));
			previewPane.add(Box.createHorizontalGlue());
			
			previewPanel = new BufferJPanel(48, 27);
			previewPanel.setLedColor(0x66, 0xBB, 0xFF);
			previewPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()
								),
						BorderFactory.createLineBorder(Color.BLACK, 2)
							));
			
			// The renderer is started for every dialog and is shared through the previewRenderer
			// field, so a later dialog replaces it.
			previewRenderer = new SequenceRenderer("ScenarioEditorMessageSelectorRenderer",
					previewPanel,
					CommandCenter.displayFontManager,
					20,
					cs.powerManagementPage.env,
					new SpecialEffects(), false);
			previewRenderer.start();

			previewPane.add(previewPanel);
			previewPane.add(Box.createHorizontalGlue());
				
			/*
			 * This is the list of messages in the Organization Library.
			 */				
			JPanel library_line = new JPanel();
			library_line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			library_line.setLayout(new BoxLayout(library_line,BoxLayout.X_AXIS));
			
			JLabel orgLabel = new JLabel();
			orgLabel.setText("Organization Library Messages: ");
			orgLabel.setMaximumSize(new Dimension(600, 128));
			orgLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			organizationLibraryList = new JComboBox<String>();
			organizationLibraryList.setModel(model);
			organizationLibraryList.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			organizationLibraryList.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					Object sel = organizationLibraryList.getSelectedItem();
					if (sel != null)
					{
						try
						{
							selectionTitle = sel.toString().trim();
							// The preview callback is queued under the trimmed title before the
							// request goes out, so a reply that arrives quickly still finds its
							// handler.
							insertionQueue.add(sel.toString().trim(), new AugmentedRunnable<Sequence>()
							{
								public void run(Sequence sequence)
								{
									previewRenderer.setSequence(sequence);
								}
							});
							// The trimmed title is used both as the queue key and as the request
							// name; both must match for the preview to update.
							solarnetLibrarianProtocol.requestLibraryItem("", sel.toString().trim());
						}
						catch (IOException ex)
						{
							Log.error("ScenarioEditorWindow", ex);
						}
					}
				}
			});
			
			library_line.add(orgLabel);
			library_line.add(organizationLibraryList);
			contentPanel.add(library_line);

			try 
			{
				solarnetLibrarianProtocol.requestLibraryItemList("");
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			JPanel listButtons = new JPanel();
			listButtons.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			listButtons.setLayout(new BoxLayout(listButtons,BoxLayout.X_AXIS));
			JButton addButton = new SmartzoneGuiConstants.JButtonNormal("Add a New Message", SmartzoneGuiConstants.buttonMedium); 
			addButton.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e)
				{
					
					model.getSelectedItem();
					new MessageCompositionFrame(cs.powerManagementPage, 48, 27,cs.powerManagementPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester()
					{
						
						@Override
						public boolean handleRequestedSequence(Sequence s)
						{
							if(s == null) return true; // user canceled, do nothing.

							try {
								solarnetLibrarianProtocol.sendLibraryItem("",s);
								// Remembering the new title before refreshing the list lets the OK
								// button use the new message even before it is picked from the
								// combo box.
								selectionTitle = s.getTitle();
								solarnetLibrarianProtocol.requestLibraryItemList("");
							} catch (IOException ex) {
								Log.error("ScenarioEditorWindow", ex);
							}
							
							return true;
						}
					}, null, cs.powerManagementPage.env);

				}
					
			});
			listButtons.add(addButton);

			// Edit the selected message
			addButton = new SmartzoneGuiConstants.JButtonNormal("Edit Selected Message", SmartzoneGuiConstants.buttonMedium);
			addButton.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e)
				{
					try
					{
						// Marks the next library item reply as one to open for editing rather than
						// just preview.
						editing = true;
						// Throws if nothing is selected; the exception is only logged, and editing
						// stays true.
						solarnetLibrarianProtocol.requestLibraryItem("",model.getSelectedItem().toString());
					}
					catch(Exception ex)
					{
						Log.error("ScenarioEditorWindow", ex);
					}
				}
				
			});
			listButtons.add(addButton);
			listButtons.add(Box.createHorizontalGlue());
			contentPanel.add(listButtons);

			// Create Cancel and OK buttons.
			
			Box buttonBar = Box.createHorizontalBox();
			buttonBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			contentPane.add(buttonBar, BorderLayout.PAGE_END);
			
			JButton cancelButton = new SmartzoneGuiConstants.JButtonNegativeAction("Cancel",SmartzoneGuiConstants.buttonLarge);
			buttonBar.add(cancelButton);			
			cancelButton.addActionListener(new ActionListener(){
				
				@Override
				public void actionPerformed(ActionEvent event) {
					dispose();
				}
			});
			buttonBar.add(Box.createHorizontalGlue());

			
			JButton okButton = new SmartzoneGuiConstants.JButtonNormal("Set Message to Activate", SmartzoneGuiConstants.buttonLarge);
			buttonBar.add(okButton);
			
			okButton.addActionListener(e -> 
			{
				// Rebuilds the label with the same "Message: " prefix that getAction later strips
				// by header length, so this prefix and header must stay identical.
				messageLabel.setText(TR.get("Message:")+" "+selectionTitle.trim());								
				dispose();
			});
		}
	}
	
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<Sequence>();

	private class ArrowboardActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		ArrowBoardPanel panel;
		JLabel targetLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public ArrowboardActionComponent(MsgScenarioList.ScenarioAction scenAction, Rule rule, Box box)
		{
			this.a = scenAction;
			this.setMaximumSize(new Dimension(10000, 128));
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2),
					BorderFactory.createLoweredBevelBorder()));
			
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			Box line = Box.createHorizontalBox();
			this.add(line);

			JButton deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteActionButton.addActionListener(e->deleteAction(this, rule, box));
			deleteActionButton.setToolTipText("Delete this action");
			line.add(Box.createHorizontalGlue());
			line.add(deleteActionButton);
			
			line = Box.createHorizontalBox();
			this.add(line);
			
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
			line.add(Box.createHorizontalStrut(8));
			
			MsgScenarioList.ScenarioAction[] my_actions = getActions(2);
			actionOptions = new JComboBox<MsgScenarioList.ScenarioAction>(my_actions);
			actionOptions.setSelectedItem(a);
			line.add(actionOptions);
			actionOptions.addItemListener(new ItemChangeListener(scenAction, this, rule, box));
			
			line.add(Box.createHorizontalGlue());
			
			line = Box.createHorizontalBox();
			this.add(line);
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get("Pattern:")+" "));
			
			panel = new ArrowBoardPanel(true,0);
			// The panel always starts at pattern 7, whatever pattern the action holds.
			panel.setPattern(7);
			panel.setDraw(true);
			line.add(panel);

			JButton button = new JButton("Change");
			line.add(button);
			
			button.addActionListener(ev->changePattern());

			line.add(Box.createHorizontalGlue());
		}
		
		private void changePattern()
		{
			JDialog dialog = new JDialog();
			Container pane = dialog.getContentPane();
			pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));

			ArrowBoardPatternSelector selector = new ArrowBoardPatternSelector(true);
			selector.setConsumer(newPattern->
			{
				System.out.println("Setting pattern to "+newPattern);
				// Stores the chosen pattern in the action and shows it in the panel in one step,
				// then closes the picker.
				panel.setPattern(a.pattern = newPattern);
				dialog.dispose();
			});

			pane.add(selector);
			
			dialog.setSize(new Dimension(1280,720));
			dialog.setVisible(true);
		}
		
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{
			return a;
		}
		
		@Override
		public boolean conflicts(ActionComponent other)
		{
			if( !(other instanceof ArrowboardActionComponent) )
			{
				return false;
			}
			ArrowboardActionComponent otherArrowboard = (ArrowboardActionComponent) other;
			return a.target.equals(otherArrowboard.a.target);
		}
	}

	
	private class SpeedLimitActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		SpinnerNumberModel spinnerModel;
		JSpinner spinner;
		JLabel targetLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;

		public SpeedLimitActionComponent(MsgScenarioList.ScenarioAction scenAction, Rule rule, Box box)
		{
			this.a = scenAction;
			this.setMaximumSize(new Dimension(10000, 128));
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2),
					BorderFactory.createLoweredBevelBorder()));
			
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			Box line = Box.createHorizontalBox();
			this.add(line);
			
			JButton deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteActionButton.addActionListener(e->deleteAction(this, rule, box));
			deleteActionButton.setToolTipText("Delete this action");
			line.add(Box.createHorizontalGlue());
			line.add(deleteActionButton);

			line = Box.createHorizontalBox();
			this.add(line);
			
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
			line.add(Box.createHorizontalStrut(8));
			
			MsgScenarioList.ScenarioAction[] my_actions = getActions(3);
			actionOptions = new JComboBox<MsgScenarioList.ScenarioAction>(my_actions);
			actionOptions.setSelectedItem(a);
			line.add(actionOptions);
			actionOptions.addItemListener(new ItemChangeListener(scenAction, this, rule, box));
			
			line.add(Box.createHorizontalGlue());
			
			line = Box.createHorizontalBox();
			this.add(line);
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get("Speed:")+" "));
			
			// A speed of -1 means unset and starts the spinner at 35; the spinner then allows 5 to
			// 100 in steps of 5.
			spinner = new JSpinner(spinnerModel = new SpinnerNumberModel(a.speed != -1 ? a.speed : 35, 5, 100, 5));
			
			line.add(spinner);
		}

		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{
			// Replaces the held action with the selected option, so the speed is written onto that
			// option object, not onto the action the component was built with.
			a = actionOptions.getItemAt(actionOptions.getSelectedIndex());
			a.speed = spinnerModel.getNumber().intValue();
			return a;
		}

		@Override
		public boolean conflicts(ActionComponent other)
		{
			if( !(other instanceof SpeedLimitActionComponent) )
			{
				return false;
			}
			SpeedLimitActionComponent otherSpeed = (SpeedLimitActionComponent) other;
			return a.target.equals(otherSpeed.a.target);
		}
	}
	
}
