package com.seltanex.commandcenter;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.MultiListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioError;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ScenarioEditorWindow
{
	private MsgItsDataSources dataSources;
	JComboBox<String> jobsitesDropdown;

	ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<MsgScenarioList.ScenarioAction>();
	ArrayList<MsgItsDataSources.ItsSource> availableSources=new ArrayList<>();
	ArrayList<MsgItsDataSources.ItsSource> availableErrorSources = new ArrayList<>();
	

	
	/**
	 * A condition row in a rule, bound to one ITS source. Subclasses turn their controls into a
	 * ScenarioCondition and back, and report conflicts with other rows.
	 */
	private abstract class SourceComponent extends JComponent {
	
		private static final long serialVersionUID = 1L;
		protected ItsSource s;
		public SourceComponent() 
		{
			// Caps each condition row at 96 pixels high while letting it fill the width.
			setMaximumSize(new Dimension(10000, 96)); 
		}

		/**
		 * A red border marks a row that failed validation; otherwise the normal inset bevel is
		 * restored.
		 */
		public void setProblematic(boolean problematic) {
			if(problematic) {
				setBorder(BorderFactory.createLineBorder(Color.red));
			}else {
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
			}
		}

		public MsgItsDataSources.ItsSource getSource() {
			return s;
		}
		
		public abstract ScenarioCondition getCondition();

		public abstract void setValues(ScenarioCondition sc);

		public abstract boolean conflicts(SourceComponent b);
	}
	
	
	/**
	 * One editable rule: a conditions column combined by AND/OR and an actions column. type is
	 * STANDARD_RULE or ERROR_RULE and decides which lists components join.
	 */
	private class Rule extends JComponent {
		private static final long serialVersionUID = 1L; 
		private Box sourcesBox;
		private Box actionsBox;
		private JComboBox<String> operationDropdown;

		private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer;
		private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer;

		private final ArrayList<SourceComponent> sources=new ArrayList<SourceComponent>();
		private final ArrayList<SourceComponent> errorSources=new ArrayList<SourceComponent>();
		private final ArrayList<ActionComponent> actionComponents=new ArrayList<ActionComponent>();
		private final ArrayList<ActionComponent> errorActionComponents=new ArrayList<ActionComponent>();
		private int type=-1;
		public final static int STANDARD_RULE =0;
		public final static int ERROR_RULE =1;
		
		public Rule(int ruleType) {
			type = ruleType;
			createGUI();
		}

		/**
		 * Clearing uses a null border, replacing the compound border set in createGUI.
		 */
		public void setProblematic(boolean problematic) {
			if(problematic) {
				setBorder(BorderFactory.createLineBorder(Color.red));
			}else {
				setBorder(null);
			}
		}
		
		public Rule(ScenarioRule rule) {
			createGUI();
			// Index 0 is "All Conditions Met" (AND) and index 1 is "Any Conditions Met" (OR),
			// matching the order of the items in createGUI.
			if(rule.and) {
				operationDropdown.setSelectedIndex(0);
			} else {
				operationDropdown.setSelectedIndex(1);
			}
			// The presence of errorActions alone decides the rule type. It must be set before any
			// addSource/addAction call below, because both branch on type.
			if(rule.errorActions != null) {
				type = ERROR_RULE;
			}else {
				type = STANDARD_RULE;
			}
						
			if(type==STANDARD_RULE) {
				for(ScenarioCondition condition : rule.sources) {
					assert(condition.source != null);
					assert(condition.source.sourceID != null);
					for(MsgItsDataSources.ItsSource s : dataSources.sources) {
						assert(s != null);
						assert(s.id != null);
						// A condition binds to the first known source with the same ID and reading
						// type; a source lane of -1 matches any lane of the condition. Conditions
						// with no matching source are dropped.
						if(condition.source.sourceID.equals(s.id) && condition.source.type == s.readingType && (s.lane==-1 || condition.source.lane ==s.lane)) {
							// A non-null list skips the selection dialog, so this yields one
							// component per given source.
							SourceComponent[] cmp = addSource(Collections.singletonList(s), -1); 
							cmp[0].setValues(condition);
							break;
						}
					}
				}
				for(ScenarioAction action : rule.actions) {
					addAction(new ScenarioAction(action), -1);
				}
			}
			
			
			if(type==ERROR_RULE) {
				for(ScenarioCondition condition : rule.sources) {
					assert(condition.source != null);
					assert(condition.source.sourceID != null);
					for(MsgItsDataSources.ItsSource s : dataSources.sources) {
						assert(s != null);
						assert(s.id != null);
						if(condition.source.sourceID.equals(s.id) && condition.source.type == s.readingType && (s.lane==-1 || condition.source.lane ==s.lane)) {
							SourceComponent[] cmp = addSource(Collections.singletonList(s), -1); 
							cmp[0].setValues(condition);
							break;
						}
					}
				}
				for(ScenarioAction action : rule.actions) {
					addAction(new ScenarioAction(action), -1);
				}
			}
		}

		public boolean conditionsConjoined() {
			if(operationDropdown.getSelectedIndex()==0) {
				return true;
			}
			return false;
		}

		public ScenarioRule getScenarioRule() {
			ScenarioRule sr=new ScenarioRule();
			sr.and = operationDropdown.getSelectedIndex()==0;
			sr.sources = new ScenarioCondition[sources.size()];
			for (int i = 0; i < sr.sources.length; i++) {
				sr.sources[i] = sources.get(i).getCondition();
				// Existing IDs are kept, so a condition keeps the same ID across repeated saves.
				if(sr.sources[i].id == null) { //Generate a unique ID to keep track of this object that is unique (ish).
					// Long.toString treats a radix above 36 as 10, so the ID is two runs of
					// decimal digits, millisecond time followed by nanoTime. The mask keeps all 64
					// bits.
					sr.sources[i].id = Long.toString(System.currentTimeMillis(), 64)+Long.toString(System.nanoTime()&~0L, 64);
				}
			}
			sr.actions = new ScenarioAction[actionComponents.size()];
			for (int i = 0; i < sr.actions.length; i++) {
				sr.actions[i] = actionComponents.get(i).getAction();
				if(sr.actions[i].id == null) {
					sr.actions[i].id = Long.toString(System.currentTimeMillis(), 64)+Long.toString(System.nanoTime()&~0L, 64);
				}
			}

			return sr;
		}

		public ScenarioError getErrorActions() {
			ScenarioError err = new ScenarioError();
			// Error actions come only from errorActionComponents, which addAction fills only for
			// ERROR_RULE rules.
			err.actions = new ScenarioAction[errorActionComponents.size()];
			err.source = new ScenarioSource[errorSources.size()];
			for(int i=0;i<err.actions.length;i++) {
				err.actions[i] = errorActionComponents.get(i).getAction();
				if(err.actions[i].id == null) { //Generate a unique ID to keep track of this object that is unique (ish).
					err.actions[i].id = Long.toString(System.currentTimeMillis(), 64)+Long.toString(System.nanoTime()&~0L, 64);
				}
			}
			for(int i=0;i<err.source.length;i++) {
				// Only the ScenarioSource part of each condition is kept for error handling;
				// thresholds and other values are not carried.
				err.source[i] = errorSources.get(i).getCondition().source;
			}
			return err;
		}

		public void createGUI()
		{

			BoxLayout layout=new BoxLayout(this, BoxLayout.PAGE_AXIS);

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
			setLayout(layout);
			// Keeps the two-column conditions/actions grid from shrinking below a usable width.
			setMinimumSize(new Dimension(1080, 100));
			
			JPanel line=new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			line.add(Box.createHorizontalGlue());
			SmartzoneGuiConstants.JButtonNegativeAction deleteRuleButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteRuleButton.addActionListener(a->deleteRule(this));
			deleteRuleButton.setToolTipText("Delete this rule");
			deleteRuleButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			line.add(deleteRuleButton);
			add(line);
	
			JPanel panel=new JPanel();
			panel.setLayout(new GridLayout());
			panel.setAlignmentX(0.5f);
			add(panel);


			sourcesBox=Box.createVerticalBox();
			sourcesBox.setBorder(BorderFactory.createTitledBorder(TR.get("Conditions")));
			panel.add(sourcesBox);

			line=new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			sourcesBox.add(line);

			operationDropdown = new JComboBox<>(new String[]{"All Conditions Met","Any Conditions Met"});
			Dimension preferredSize=operationDropdown.getPreferredSize();
			// Let the dropdown stretch across the line
			preferredSize.width=10000;
			operationDropdown.setMaximumSize(preferredSize);
			// Switching between AND and OR re-runs validation, since conflicts can depend on it.
			operationDropdown.addActionListener(ev->conditionChanged());
			line.add(operationDropdown);

			line.add(Box.createHorizontalGlue());

			SmartzoneGuiConstants.JButtonNormal button=new SmartzoneGuiConstants.JButtonNormal("+",SmartzoneGuiConstants.buttonLarge);
			button.setToolTipText("Add a condition");
			line.add(button);
			button.addActionListener(a->addSource(null, -1));

			actionsBox = Box.createVerticalBox();
			actionsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Actions")));
			panel.add(actionsBox);
			line=new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			actionsBox.add(line);
			line.add(Box.createHorizontalGlue());
			button=new SmartzoneGuiConstants.JButtonNormal("+", SmartzoneGuiConstants.buttonLarge);
			button.setToolTipText("Add an action");
			line.add(button);

			button.addActionListener(a->addAction(null, -1));

			sourceCellRenderer = new SourceCellComponentRenderer<MsgItsDataSources.ItsSource>();
			actionCellRenderer = new SourceCellComponentRenderer<MsgScenarioList.ScenarioAction>();
		}
		
		private void conditionChanged() {
			validateRules(false);
		}

		@Override
		public Dimension getMaximumSize() {
			Dimension d = getPreferredSize();
			// The width is fixed so BoxLayout can stretch the rule across the window while its
			// height stays at the preferred height.
			d.width = 60000;
			return d;
		}
		
		public SourceComponent[] addSource(List<MsgItsDataSources.ItsSource> srcs, int pos)
		{
			// The available source and error-source lists are rebuilt for the currently selected
			// jobsite before offering choices, so the dropdown must have a selection.
			setAvailableSources(jobsitesDropdown.getSelectedItem().toString());
			//Without given sources, let the user select them from a list.
			
			if(srcs==null && type == Rule.STANDARD_RULE) {
				ListDialog<ItsSource> dialog = new ListDialog<>();
				srcs = dialog.getSelections("Please select a data source for the condition", "Select", availableSources.toArray(new MsgItsDataSources.ItsSource[0]), sourceCellRenderer);
			} 
			else if(srcs==null && type == Rule.ERROR_RULE){
				ListDialog<ItsSource> dialog = new ListDialog<>();
				srcs = dialog.getSelections("Please select a data source for the condition", "Select", availableErrorSources.toArray(new MsgItsDataSources.ItsSource[0]), sourceCellRenderer);
			}
			// A cancelled dialog returns null, and nothing is added.
			if(srcs==null) return null;
			SourceComponent[] cmps=new SourceComponent[srcs.size()];
			
			
			//Standard rule
			if(type == Rule.STANDARD_RULE ) {
				int i=0;
				for (ItsSource src : srcs) {
					
					// Each reading type maps to one component kind. An unlisted type leaves its
					// slot null in the returned array, and no component is added for it.
					if(src.readingType==0||src.readingType==6||src.readingType==7||src.readingType==18||src.readingType==20) {
						cmps[i]=new RadarSourceComponent(src, this, sourcesBox);
					}
					if(src.readingType==1) {
						cmps[i]=new TemperatureSourceComponent(src, this, sourcesBox);
					}
					if(src.readingType==2) {
						cmps[i]=new CalendarSourceComponent(src, this, sourcesBox);
					}
					if(src.readingType==128||src.readingType==129||src.readingType==130||src.readingType==9||src.readingType==8||src.readingType==11||src.readingType==12||src.readingType==13||src.readingType==14||src.readingType==10) {
						cmps[i]=new AverageSourceComponent(src, this, sourcesBox);
					}
					if(src.readingType==5||src.readingType==19||src.readingType==17) {
						cmps[i]=new BluetoothTravelTimeSourceComponent(src, this, sourcesBox);
					}
					if(cmps[i]!=null) {
						sources.add(cmps[i]);
						// Every non-calendar source used in a standard rule also becomes
						// selectable for error rules. The contains check keeps each source listed
						// only once.
						if(type==Rule.STANDARD_RULE && src.readingType!=2 && !availableErrorSources.contains(src)) {
							availableErrorSources.add(src);
						}
						// A pos of -1 appends at the end; any other value inserts at that index in
						// the box.
						if(pos!=-1)
							sourcesBox.add(cmps[i],pos);
						else
							sourcesBox.add(cmps[i]);
						sourcesBox.revalidate();
					}
					i++;
				}validateRules(false);
			}
			//Error Rule
			if(type == Rule.ERROR_RULE ) {
				int i=0;
				for (ItsSource src : srcs) {
					// Error rules take any reading type, all shown through the same component
					// kind.
					cmps[i]=new ErrorSourceComponent(src, this, sourcesBox);
					if(cmps[i]!=null) {
						errorSources.add(cmps[i]);
						if(pos!=-1)
							sourcesBox.add(cmps[i],pos);
						else
							sourcesBox.add(cmps[i]);
						sourcesBox.revalidate();
					}
					i++;
				}validateRules(false);
			}
			return cmps;
		}
		
		public void addAction(ScenarioAction act, int pos)
		{
			if(act==null) {
				setAvailableActions(jobsitesDropdown.getSelectedItem().toString());
				ArrayList<MultiListDialog.Choice<ScenarioAction>> choices = new ArrayList<MultiListDialog.Choice<ScenarioAction>>();
				ArrayList<ScenarioAction> emails = new ArrayList<ScenarioAction>();
				ArrayList<ScenarioAction> message_boards = new ArrayList<ScenarioAction>();
				ArrayList<ScenarioAction> arrow_boards = new ArrayList<ScenarioAction>();
				ArrayList<ScenarioAction> speed_limit_trailers = new ArrayList<ScenarioAction>();
				// Action type codes: 0 is email, 1 is message board, 2 is arrow board and 3 is
				// speed limit trailer. Type 4 is never read from this list.
				for(ScenarioAction a : actions) {
					if(a.type==0) {
						emails.add(a);
					}
					if(a.type==1) {
						message_boards.add(a);
					}if(a.type==2) {
						arrow_boards.add(a);
					}
					if(a.type==3) {
						speed_limit_trailers.add(a);
					}
				}
				choices.add(new MultiListDialog.Choice<ScenarioAction>("Email",emails));
				choices.add(new MultiListDialog.Choice<ScenarioAction>("Message Boards",message_boards));
				choices.add(new MultiListDialog.Choice<ScenarioAction>("Arrow Boards",arrow_boards));
				choices.add(new MultiListDialog.Choice<ScenarioAction>("Speed Limit Trailers",speed_limit_trailers));
				
				ArrayList<ScenarioAction> partnerFeeds = new ArrayList<ScenarioAction>();
				// Partner-feed actions are built fresh from the map page on each call, with type 4
				// and the provider's sensor ID as target.
				for (PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances()) {
					ScenarioAction sa = new ScenarioAction();
					sa.type = 4;
					sa.target = pfp.getSensorId();
					sa.targetName = pfp.getName();
					partnerFeeds.add(sa);
				}
				choices.add(new MultiListDialog.Choice<>("Partner Feeds", partnerFeeds));
				MultiListDialog<ScenarioAction> dialog = new MultiListDialog<>("Select an action", "Select", choices, actionCellRenderer, (JFrame)SwingUtilities.getRoot(this));
				dialog.setParentLocation(CommandCenter.frame);
				// Only one action may be picked per add.
				dialog.setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				act=dialog.getSelection();
			}
			if(act!=null) {
				ActionComponent comp=null;
				if(act.type==1)
					comp=new MessageActionComponent(act,this,actionsBox);
				if(act.type==2)
					comp=new ArrowboardActionComponent(act,this,actionsBox);
				if(act.type==3)
					comp=new SpeedLimitActionComponent(act,this,actionsBox);
				if(act.type==0)
					comp=new EmailActionComponent(act,this,actionsBox);
				if (act.type == 4) {
					comp = new PartnerFeedActionComponent(act, this, actionsBox);
				}
				if(comp!=null) {
					// The rule type decides which list the action joins. getScenarioRule reads
					// actionComponents and getErrorActions reads errorActionComponents.
					if(type==STANDARD_RULE)
						actionComponents.add(comp);
					 if(type==ERROR_RULE)
						errorActionComponents.add(comp);
					if(pos!=-1)
						actionsBox.add(comp,pos);
					else
						actionsBox.add(comp);
					actionsBox.revalidate();
				}
			}
		}
	}
	
	
	/**
	 * A single action row; subclasses build the ScenarioAction from their controls and detect
	 * conflicts with other rows.
	 */
	private abstract class ActionComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;
		ScenarioAction a;

		public ActionComponent()
		{
			// Action rows are capped at 32 pixels high.
			setMaximumSize(new Dimension(10000, 32));
		}

		public abstract ScenarioAction getAction(); 

		public abstract boolean conflicts(ActionComponent other); 
		
		public void setProblematic(boolean problematic) {
			if(problematic) {
				setBorder(BorderFactory.createLineBorder(Color.red));
			}else {
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
			}
		}

		public void changeAction( ScenarioAction newAction)
		{
			a = newAction;
		}
	}
	
	
	String header = TR.get("Message:")+" ";
	JComboBox<String> organizationLibraryList;
	
	/**
	 * Returns the known actions of one type code; type 4 is built from the current partner-feed
	 * providers instead of the actions list.
	 */
	ScenarioAction[] getActions(int type){
		ArrayList<ScenarioAction> ret=new ArrayList<ScenarioAction>();
		if (type == 4) {
			for (PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances()) {
				ScenarioAction sa = new ScenarioAction();
				sa.type = 4;
				sa.target = pfp.getSensorId();
				sa.targetName = pfp.getName();
				ret.add(sa);
			}
		} else {
			for(ScenarioAction a : actions) {
				if(a.type==type) {
					ret.add(a);
				}
			}
		}
		return ret.toArray(new ScenarioAction[ret.size()]);
	}
}
