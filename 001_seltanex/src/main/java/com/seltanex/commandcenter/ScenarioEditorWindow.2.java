package com.seltanex.commandcenter;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.TextReplacementRule;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class ScenarioEditorWindow
{
	private MsgItsDataSources dataSources = null;
	private MsgJobsiteList jobsiteSources = null;
	private MsgScenarioList.ScenarioMsg activeScenario = null;
	
	private final ArrayList<Rule> rules = new ArrayList<Rule>();
	private final ArrayList<Rule> errorRules = new ArrayList<Rule>();
	private Container rulesPane;
	private Container errorRulesPane;
	private JScrollPane rulesScrollPane;
	private JScrollPane errorRulesScrollPane;
	private JFrame window;
	Consumer<MsgScenarioList.ScenarioMsg> handler;
	ScenarioPage scenarioPage;
	String currentPrecedence;
	private JTextArea titleInput;
	JComboBox<String> jobsitesDropdown;
	
	private Box textReplacePanel;
	
	private ArrayList<TextSubstitionRule> textSubstitutionRules = new ArrayList<TextSubstitionRule>();
	
	private abstract class ActionComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;

		MsgScenarioList.ScenarioAction action;
		
		public ActionComponent()
		{
			setMaximumSize(new Dimension(10000, 32));
		}
		
		public abstract MsgScenarioList.ScenarioAction getAction();
		public abstract boolean conflicts(ActionComponent x);

		public void setProblematic(boolean b)
		{
			if(b)
			{
				setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			}
		}

		public void changeAction(MsgScenarioList.ScenarioAction a)
		{
			action = a;
		}
	}
	
	private abstract class SourceComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		protected MsgItsDataSources.ItsSource source;
		
		public SourceComponent()
		{
			setMaximumSize(new Dimension(10000, 96));
		}
		
		public void setProblematic(boolean b)
		{
			if(b)
			{
				setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			}
		}
		
		public MsgItsDataSources.ItsSource getSource()
		{
			return source;
		}
		public abstract MsgScenarioList.ScenarioCondition getCondition();
		public abstract void setValues(ScenarioCondition condition);
		public abstract boolean conflicts(SourceComponent source);
	}

	
	
	private final class TextSubstitionRule extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private JTextField text;
		private JLabel sourceLabel;
		private ListCellRenderer<ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<ItsSource>();
		private MsgItsDataSources.ItsSource source = null;
		private String sourceID = null;

		public TextSubstitionRule()
		{
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			
			add(new JLabel(TR.get("Text:")+" "));
			
			text = new JTextField(8);
			text.setMaximumSize(text.getPreferredSize());
			add(text);

			add(new ThinHorizontalStrut(8));
			add( new JLabel(TR.get("Replace With:")+" "));
			add(sourceLabel = new JLabel("[none]"));
			add(new ThinHorizontalStrut(6));
			JButton b = new JButton(TR.get("Change"));
			add(b);
			b.addActionListener(ev -> { changeSource(); });
			add(Box.createHorizontalGlue());
			
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		}
		
		/**
		 * If no available source has the rule's id, the id is kept in sourceID and source stays
		 * null, so validate() rejects this rule until a source is chosen.
		 */
		public void takeValues(TextReplacementRule r)
		{
			text.setText(r.text);
			if(availableSources != null)
				for(ItsSource s : availableSources)
				{
					// Every matching entry is assigned, so with duplicate ids the last match wins.
					if(r.sourceID.equals(s.id))
					{
						source = s;
						sourceLabel.setText(s.name);
					}
				}
			if(source == null)
			{
				Log.info("ScenarioEditorWindow", "Couldn't find source %s", r.sourceID);
				sourceID = r.sourceID;
			}				
		}
		
		private void changeSource()
		{
			ListDialog<ItsSource> dialog = new ListDialog<>();
			List<ItsSource> srcs = dialog.getSelections(
					"Please select a data source for the condition", 
					"Select", 
					availableSources.toArray(new ItsSource[0]), sourceCellRenderer);
			// Cancelling or choosing nothing leaves the current source unchanged; only the first
			// selection is used.
			if(srcs != null && srcs.size() > 0)
			{
				source = srcs.get(0);
				sourceLabel.setText(source.name);
			}
		}

		public boolean validate(boolean giveFeedback)
		{
			if(text.getText().length() == 0)
			{
				if(giveFeedback)
					alert(TR.get("Sensor substitution rules cannot have empty placeholder text."));
				return false;
			}

			if(source == null)
			{
				if(giveFeedback)
					alert(TR.get("Sensor substution rules must have a data source selected to substitute for the placeholder text."));
				return false;
			}
			
			return true;
		}

		public TextReplacementRule toRule()
		{
			TextReplacementRule r = new TextReplacementRule();
			r.text = text.getText();
			// Requires a selected source; callers run validate() first.
			r.sourceID = source.id;
			return r;
		}
	}
	
	private void returnRule()
	{
		
		if(!validateRules(true))
		{
			return;
		}
		
		MsgScenarioList.ScenarioMsg scenario = new MsgScenarioList.ScenarioMsg();
		
		String jobsiteTitle = jobsitesDropdown.getSelectedItem().toString();
		if(!jobsiteTitle.equals("Select"))
		{
			scenario.jobsiteTitle = jobsiteTitle;
		}
		
		if(currentPrecedence != null && currentPrecedence.equals("Min Takes Precedence"))
		{
			scenario.currentPrecedence = 1;
		}
		else
		{
			scenario.currentPrecedence = 0;
		}
		
		
		scenario.title = titleInput.getText().trim();
		
		// When error rules exist, the rule array gets one extra trailing slot that holds a single
		// combined rule carrying every error rule's actions; e.g. 3 normal rules and 2 error rules
		// give an array of length 4, with index 3 holding the combined rule.
		int ruleSetSize = rules.size();
		int errorRuleMargin = 0;
		if(errorRules != null && errorRules.size() > 0)
		{
			ruleSetSize = rules.size()+1;
			errorRuleMargin = 1;
		}
		scenario.rules = new MsgScenarioList.ScenarioRule[ruleSetSize];

		// Only the normal rules fill the leading slots; the margin keeps this loop off the slot
		// reserved for the combined error rule.
		for(int i = 0; i < scenario.rules.length - errorRuleMargin; i++) 
		{

			MsgScenarioList.ScenarioRule rule = rules.get(i).getScenarioRule();

			// Any failure here returns before the window is disposed or the handler is called, so
			// the editor stays open with the user's input intact.
			if(rule.sources.length > 0 && rule.actions.length <= 0)
			{
				scenarioPage.showError("Please select at least one action for each rule.");
				return;
			}
			else if(rule.actions.length > 0 && rule.sources.length <= 0)
			{
				scenarioPage.showError("Please select at least one condition for each rule.");
				return;
			}
			
			
			for(MsgScenarioList.ScenarioAction sa : rule.actions)
			{
				// Action type 1 needs a message and type 0 needs both a subject and a message;
				// other types are not checked here.
				if(sa.type == 1 && (sa.message == null || sa.message.isEmpty()))
				{	
					scenarioPage.showError("Please select a message to be activated for each message action.");
					return;
				}
				else if(sa.type == 0 && (sa.message == null || sa.message.isEmpty() || sa.subject == null || sa.subject.isEmpty()))
				{
					scenarioPage.showError("Please provide a subject and message for each email action.");
					return;
				}
			}
			scenario.rules[i] = rule;
		}
		
		if(errorRules != null && errorRules.size() > 0)
		{
			MsgScenarioList.ScenarioRule errRule = new MsgScenarioList.ScenarioRule();
			errRule.errorActions = new MsgScenarioList.ScenarioError[errorRules.size()];
			int i = 0;
			// Conditions are gathered across all error rules with duplicates skipped, so a source
			// shared by several error rules appears once in the combined rule's sources.
			ArrayList<MsgScenarioList.ScenarioCondition> conditions = new ArrayList<ScenarioCondition>();
			
			for(Rule err : errorRules) {
				errRule.errorActions[i] = err.getErrorActions();
				i++;
				for(SourceComponent sc : err.errorSources) {
					if(!conditions.contains(sc.getCondition()))
					{
						ScenarioCondition tmp = sc.getCondition();
						// A condition without an id gets one built from the wall clock and
						// nanosecond timer, both written in radix 64. Long.toString falls back to
						// radix 10 for any radix above 36, so these are plain decimal digits.
						if(tmp.id == null)
							tmp.id = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
						conditions.add(tmp);
					}

				}
			}
			errRule.sources = conditions.toArray(new MsgScenarioList.ScenarioCondition[0]);
			scenario.rules[scenario.rules.length - 1] = errRule;
		}
		if(textSubstitutionRules.size() > 0)
		{
			TextReplacementRule[] trr = new TextReplacementRule[textSubstitutionRules.size()];
			for(int i = 0; i < textSubstitutionRules.size(); i++)
				trr[i] = textSubstitutionRules.get(i).toRule();
			scenario.textReplacements = trr;
		}
		// The window is disposed before the handler runs, so the handler receives the finished
		// scenario only after the editor has closed.
		window.dispose();
		handler.accept(scenario);
	}
	
	/**
	 * Called after a source leaves a normal rule. Any error source matching that source's id and
	 * type is removed from every error rule unless some remaining normal rule still holds a source
	 * with the same id, type, lane and name. Error rules may only watch sources that some normal
	 * rule uses.
	 */
	private void validateErrorSources(SourceComponent comp) {
		
		ArrayList<SourceComponent> toRemove = new ArrayList<SourceComponent>();
		
		for(Rule err : errorRules) {
			for(SourceComponent errSrc : err.errorSources) {
				// Ids are compared with ==, and names at 334 as well, so this matches by reference
				// or primitive value, not by String.equals.
				if((comp.getCondition().source.sourceID == errSrc.getCondition().source.sourceID) && (comp.getCondition().source.type == errSrc.getCondition().source.type)) {
					boolean found = false;
					
					for(Rule r : rules) {
						for(SourceComponent src : r.sources) {
							if(src.getCondition().source.sourceID == errSrc.getCondition().source.sourceID &&
								src.getCondition().source.type == errSrc.getCondition().source.type &&
								src.getCondition().source.lane == errSrc.getCondition().source.lane &&
								src.getCondition().source.name == errSrc.getCondition().source.name) {
								found = true;
							}
						}
					}
					
					if(!found) {
						toRemove.add(errSrc);
					}
				}
			}
			// Removal happens after the scan of each error rule, because removing from
			// errorSources while iterating over it would throw ConcurrentModificationException.
			for(SourceComponent remove : toRemove) {
				err.errorSources.remove(remove);
				err.sourcesBox.remove(remove);
				err.sourcesBox.revalidate();
				err.sourcesBox.repaint();
			}
			toRemove.clear();
		}

		errorRulesPane.revalidate();
		errorRulesPane.repaint();
		
		// The available error sources are rebuilt afterwards so the choices match the normal rules
		// that remain.
		calculateAvailableErrorSources();
	}
	
	/**
	 * Rebuilds the list from scratch as the set of distinct sources used by normal rules, keeping
	 * first-seen order.
	 */
	private void calculateAvailableErrorSources() {
		
		try {
			availableErrorSources.clear();
			
			for(Rule r : rules) {
				for(SourceComponent src : r.sources) {
					if(!availableErrorSources.contains(src.getSource())) {
						availableErrorSources.add(src.getSource());
					}
				}
			}
			
		} catch (Error | Exception e){
			Log.error("ScenarioEditorWindow", "Error deciding which ItsSources are available as Error Sources");
		}
		
	}
	
	/**
	 * Checks every rule and clears the red markers on rules it passes. The first conflict found is
	 * marked red and the method returns false. A rule missing a source or an action returns false
	 * at once, without marking anything.
	 */
	private boolean validateRules(boolean giveFeedback)
	{
		Rule conflict_rule = null;
		Rule conflict_rule_action = null;
		SourceComponent conflicts_a = null;
		SourceComponent conflicts_b = null;
		
		ActionComponent act_conflicts_a = null;
		ActionComponent act_conflicts_b = null;
		search:
		for(Rule r : rules)
		{
			if(r.sources == null || r.sources.size() < 1 || r.actionComponents == null || r.actionComponents.size() < 1)
			{
				if(giveFeedback)
					alert("Each rule must have at least one source and one action.");
				return false;
			}
			else
			{
				r.setProblematic(false);
				for(SourceComponent s : r.sources)
				{
					s.setProblematic(false);
					for(SourceComponent o : r.sources)
					{
						if(s == o) continue;
						// Only conditions on the same source are compared. For conjoined
						// conditions a problem is two conditions that do not conflict; otherwise a
						// problem is two that do.
						if(s.getCondition().source.sourceID == o.getCondition().source.sourceID) // the same source
						{
							boolean problem = r.conditionsConjoined() ? !s.conflicts(o) : s.conflicts(o);
							if(problem)
							{
								conflict_rule = r;
								conflicts_a = s;
								conflicts_b = o;
								break search;
							}
						}
					}
						
				}
			}
		}
		
		// Error rules are checked for clashing actions inside the same rule and also against the
		// actions of every other error rule.
		search:
		for(Rule r : errorRules)
		{
			if(r.errorSources == null || r.errorSources.size() < 1 || r.errorActionComponents == null || r.errorActionComponents.size() < 1)
			{
				if(giveFeedback)
					alert("Each rule must have at least one source and one action.");
				return false;
			}
			else
			{
				r.setProblematic(false);
				
				for(ActionComponent s : r.errorActionComponents) {
					s.setProblematic(false);
					for(ActionComponent o : r.errorActionComponents) {
						if(s != o) {
							boolean problem = s.conflicts(o);
							if(problem)
							{
								conflict_rule_action = r;
								act_conflicts_a = s;
								act_conflicts_b = o;
								break search;
							}
						}
					}
					
					for(Rule or : errorRules) {
						if(or != r) {
							for(ActionComponent o : or.errorActionComponents) {
								if(s != o) {
									boolean problem = s.conflicts(o);
									if(problem)
									{
										conflict_rule_action = r;
										act_conflicts_a = s;
										act_conflicts_b = o;
										break search;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// A source conflict in the normal rules is reported before an action conflict in the error
		// rules, so only one kind is flagged per call.
		if(conflict_rule != null)
		{
			conflict_rule.setProblematic(true);
			conflicts_a.setProblematic(true);
			conflicts_b.setProblematic(true);
			if(giveFeedback)
			{
				if(rules.size() == 1)
					alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
				else
					alert("The rules you have entered are not consistent.");
			}
			return false;
		}
		else if(conflict_rule_action != null)
		{
			conflict_rule_action.setProblematic(true);
			act_conflicts_a.setProblematic(true);
			act_conflicts_b.setProblematic(true);
			if(giveFeedback)
			{
				if(errorRules.size() == 1)
					alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
				else
					alert("The error rules created may not set messages to the same Message Board.");
			}
			return false;
		}
		// Text substitution rules are validated last and only when no rule conflict was found; the
		// first invalid one stops the check.
		for(TextSubstitionRule rule : textSubstitutionRules)
			if(!rule.validate(giveFeedback))
				return false;

		return true;
	}
	
	public void sources(MsgItsDataSources srcs)
	{
		dataSources = srcs;
	}

	public void jobsites(MsgJobsiteList jobsites)
	{
		jobsiteSources = jobsites;
	}

	/**
	 * Rules that carry errorActions are expanded into separate error rules; all other rules become
	 * normal rules in their stored order.
	 */
	public void scenario(MsgScenarioList.ScenarioMsg scenario)
	{
		activeScenario = scenario;
		titleInput.setText(scenario.title);
		for(MsgScenarioList.ScenarioRule rule : scenario.rules)
			if(rule.errorActions != null)
				errorScenario(rule);
			else
			{
				Rule r = new Rule(rule);
				rules.add(r);
				rulesPane.add(r);
			}
		
		if(scenario.textReplacements != null)
			for(TextReplacementRule rule : scenario.textReplacements)
			{
				TextSubstitionRule r = createNewTextSubstitution();
				r.takeValues(rule);
			}
		
		rulesPane.revalidate();
		errorRulesPane.revalidate();
		textReplacePanel.revalidate();
	}
	
	/**
	 * Splits one combined error rule back into one editable rule per error action. Each condition
	 * is matched to the combined rule's sources by reference, so the stored condition settings are
	 * kept. When no match is found, a fresh condition holding only the source is used.
	 */
	public void errorScenario(MsgScenarioList.ScenarioRule errorRule) {
		
		if(errorRule.errorActions == null)
			return;
		
		for(MsgScenarioList.ScenarioError err : errorRule.errorActions) {
			MsgScenarioList.ScenarioRule newErrorRule = new MsgScenarioList.ScenarioRule();
			newErrorRule.sources = new MsgScenarioList.ScenarioCondition[err.source.length];
			newErrorRule.actions = new MsgScenarioList.ScenarioAction[err.actions.length];
			newErrorRule.errorActions = new MsgScenarioList.ScenarioError[errorRule.errorActions.length];
			
			for(int i = 0; i < err.actions.length; i++) {
				newErrorRule.actions[i] = err.actions[i];
			}
			
			for(int i = 0; i < err.source.length; i++) {
				MsgScenarioList.ScenarioCondition c = new MsgScenarioList.ScenarioCondition();
				c.source = err.source[i];
				
				for(MsgScenarioList.ScenarioCondition cond : errorRule.sources) {
					if(cond.source == err.source[i])
						c = cond;
				}
				newErrorRule.sources[i] = c;
			}
			
			
			Rule r = new Rule(newErrorRule);
			errorRules.add(r);
			errorRulesPane.add(r);
		}
		
		
	}
	
	public void rules(MsgScenarioList.ScenarioRule[] rls)
	{
		for(MsgScenarioList.ScenarioRule r : rls) {
			// Unlike scenario(), an empty errorActions array also counts as a normal rule here.
			// Each normal rule is inserted at index 1 of the pane, not appended, so later rules
			// appear above earlier ones.
			if(r.errorActions == null || r.errorActions.length == 0) {
				Rule rule = new Rule(r);
				rules.add(rule);
				rulesPane.add(rule,1);
			}
			else {
				errorScenario(r);
			}
		}
		rulesPane.revalidate();
		errorRulesPane.revalidate();
	}

	private void createNewRule()
	{
		Rule r = new Rule(0);
		rules.add(r);
		rulesPane.add(r);
		rulesPane.revalidate();
		// The scroll waits for invokeLater because the pane's new size only exists after
		// revalidation runs.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
				sbr.setValue(sbr.getMaximum());
			}
			
		});
	}
	
	private void createNewErrorRule()
	{
		Rule r = new Rule(1);
		errorRules.add(r);
		errorRulesPane.add(r);
		errorRulesPane.revalidate();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JScrollBar sbr = errorRulesScrollPane.getVerticalScrollBar();
				sbr.setValue(sbr.getMaximum());
			}
			
		});
	}
	
	private void deleteRule(Rule r)
	{		
		// Type 1 marks an error rule; any other type is treated as normal. Only deleting a normal
		// rule can leave error sources without a backing source, so only that path prunes them.
		if(r.type != 1) {
			rules.remove(r);
			rulesPane.remove(r);
			rulesPane.revalidate();
			rulesPane.repaint();
			for(SourceComponent comp : r.sources)
				if(errorRules.size() == 0)
					continue;
				else
					validateErrorSources(comp);
		}
		else {
			errorRules.remove(r);
			errorRulesPane.remove(r);
			errorRulesPane.revalidate();
			errorRulesPane.repaint();
		}
			
		JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
		sbr.setValue(sbr.getMaximum());
		// Validation runs without feedback only to update the red conflict markers.
		validateRules(false);
	}

	private void deleteSource(SourceComponent comp, Rule rule, Box box)
	{
		if(rule.type == 0) {
			rule.sources.remove(comp);
			if(errorRules.size() != 0)
				validateErrorSources(comp);
		}
		
		if(rule.type == 1)
			rule.errorSources.remove(comp);
			
		box.remove(comp);
		box.revalidate();
		box.repaint();
		validateRules(false);
	}

	private void deleteAction(ActionComponent comp, Rule rule, Box box)
	{
		if(rule.type == 1)
			rule.errorActionComponents.remove(comp);
		else
			rule.actionComponents.remove(comp);
		
		box.remove(comp);
		box.revalidate();
		box.repaint();
		validateRules(false);
	}

	ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<MsgScenarioList.ScenarioAction>();
	ArrayList<MsgItsDataSources.ItsSource> availableSources = new ArrayList<ItsSource>();
	ArrayList<MsgItsDataSources.ItsSource> availableErrorSources = new ArrayList<ItsSource>();
	
}
