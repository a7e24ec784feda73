/*
 * Asks the user for a new unit passphrase in a modal dialog and returns it, or null when canceled.
 * getPassword resets the result and blocks on the dialog, while actionPerformed sets the result
 * from the buttons or from Enter in the fields. Each edit of the first field rescores it with
 * calculatePasswordQuality and recolors a strength label, and a random suggestion from
 * getSuggestion is shown when the dialog is built.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UnitPasswordDialog implements ActionListener
{
	/**
	 * password and canceled are written by actionPerformed and read by getPassword after the modal
	 * dialog returns.
	 */
	String password;
	boolean canceled;
	boolean autoOpen;
	
	JDialog dialog;
	JPasswordField passwordInput,repeatInput;
	JButton okButton;
	JButton cancelButton;

	JLabel strengthLabel;

	JTextArea info;

	String helpText=TR.get("The communications passphrase is used to encrypt data transferred over the internet.  The quality (strength) of the passphrase is therefore very important to ensure the security of the data being transferred.  A good (strong) passphrase is long, complex and unpredictable. The greater the variety of characters used in creating the passphrase, the better (stronger) the passphrase, which ensures greater security of the data transmitted.  If the passphrase contains only a few capital letters, numbers, and/or special characters, then it should contain an increased number of total characters (letters).  If the passphrase is made up of words which can be found in a standard dictionary, it should then be a long phrase consisting of several words combined into a single string of characters.  Control Center 3000 automatically records and stores the passphrase for you; therefore, it is more important to choose a good (strong) passphrase over one which is easy to remember. Write your passphrase down and store it in a safe location such that it in the event that something happens to this installation of Control Center 3000 you can easily reenter the passphrase in a new installation of Control Center 3000 and connect to this PCMS unit.");

	public UnitPasswordDialog(JFrame parent)
	{
		createGui(parent);
	}

	private void createGui(JFrame parent)
	{
		dialog=new JDialog(parent,TR.get("Set Unit Password"),true);

		Container c=dialog.getContentPane();

		c.setLayout(new BoxLayout(c,BoxLayout.PAGE_AXIS));


		// Dialog info
		info=new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		c.add(info);
		

		JPanel p=new JPanel(new SpringLayout());
		c.add(p);

		JLabel l=new JLabel("Suggested Passphrase:");
		p.add(l);
		// A fresh 12-character suggestion is made once, when the dialog is built, not on each
		// edit.
		p.add(l=new JLabel(getSuggestion(12)));
		l.setFont(l.getFont().deriveFont(Font.BOLD));


		l=new JLabel(TR.get("New Passphrase:"),SwingConstants.TRAILING);
		JPasswordField t=passwordInput=new JPasswordField(32);
		t.addActionListener(this);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

		// Only the first field is scored; the confirm field has no document listener.
		t.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent ev) {passwordChanged();}
			public void insertUpdate(DocumentEvent ev) {passwordChanged();}
			public void removeUpdate(DocumentEvent ev) {passwordChanged();}
		});

		l=new JLabel(TR.get("Confirm Passphrase:"),SwingConstants.TRAILING);
		String[] types=new String[]{"inet"};
		t=repeatInput=new JPasswordField(32);
		t.addActionListener(this);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);


		l=new JLabel(TR.get("Password Strength:"),SwingConstants.TRAILING);
		p.add(l);

		strengthLabel=new JLabel("Very Weak");
		strengthLabel.setForeground(Color.RED);
		strengthLabel.setFont(l.getFont().deriveFont(Font.BOLD));
		p.add(strengthLabel);

		// Four rows of two columns (suggestion, new, confirm and strength), each label beside its
		// value, with 6-pixel offsets and gaps.
		SpringUtilities.makeCompactGrid(p,4,2,6,6,6,6);

		p=new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());

		JButton b=cancelButton=new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);

		p.add(Box.createHorizontalStrut(10));

		b=okButton=new JButton(TR.get("Ok"));
		b.addActionListener(this);
		p.add(b);

		dialog.setSize(600,460);
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source=ev.getSource();
		// Ok and Enter in the confirm field both submit. The two texts must match, and an empty
		// match asks first because it removes the password; answering No leaves the dialog open.
		if (source==okButton||source==repeatInput) {
			String pass=passwordInput.getText();
			String pass2=repeatInput.getText();

			if (pass.equals(pass2)) {
				if ("".equals(pass)) {
					int result=JOptionPane.showConfirmDialog(dialog,TR.get("The unit will no longer require a password. Is this OK?"),TR.get("Disable Password"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
					if (result==JOptionPane.NO_OPTION) {
						return;
					}
				}

				password=pass;
				canceled=false;
				dialog.dispose();
			} else {
				// A mismatch clears both fields so the user retypes them, and the dialog stays
				// open.
				JOptionPane.showMessageDialog(dialog,TR.get("Passwords do not match!"),TR.get("Passwords no not match!"),JOptionPane.ERROR_MESSAGE);
				passwordInput.setText("");
				repeatInput.setText("");
			}
		}

		// Enter in the first field only moves focus to the confirm field.
		if (source==passwordInput) {
			repeatInput.requestFocusInWindow();
		}

		// Cancel marks the result canceled, so getPassword returns null.
		if (source==cancelButton) {
			canceled=true;
			dialog.dispose();
		}
	}

	/**
	 * Maps the score to a label: below 10 is Very Weak, below 20 Weak, below 100 Moderate, below
	 * 365 Strong, and anything higher Very Strong; "abc" scores 1 and is Very Weak.
	 */
	private void passwordChanged()
	{
		String text=passwordInput.getText();
		int quality=calculatePasswordQuality(text);

		if (quality<10) {
			strengthLabel.setText(TR.get("Very Weak"));
			strengthLabel.setForeground(Color.RED);
		} else if (quality<20) {
			strengthLabel.setText(TR.get("Weak"));
			strengthLabel.setForeground(new Color(192,144,0));
		} else if (quality<100) {
			strengthLabel.setText(TR.get("Moderate"));
			strengthLabel.setForeground(Color.YELLOW);
		} else if (quality<365) {
			strengthLabel.setText(TR.get("Strong"));
			strengthLabel.setForeground(new Color(144,192,0));
		} else {
			strengthLabel.setText(TR.get("Very Strong"));
			strengthLabel.setForeground(new Color(0,192,0));
		}
	}


	/**
	 * Scores from 0 to 1000 using the character classes present, the number of characters not in
	 * runs of near-equal neighbors, and the spread of character codes; an empty string scores 0.
	 */
	public int calculatePasswordQuality(String password)
	{
		char[] chars=new char[password.length()];

		if (chars.length==0) return 0;
		
		int count=chars.length;
		password.getChars(0,chars.length,chars,0);
		
		int quality=0;
		
		int alpha_count=0;
		int upper_count=0;
		int lower_count=0;
		int num_count=0;
		int space_count=0;
		int other_count=0;
		
		int lowest=chars[0];
		int highest=chars[0];
		for (char c:chars) {
			// Intrinsic value of a character
			quality++;
			
			lowest=Math.min(lowest,c);
			highest=Math.max(highest,c);
			
			if ('a'<=c&&c<='z') {
				alpha_count++;
				lower_count++;
			} else if ('A'<=c&&c<='Z') {
				alpha_count++;
				upper_count++;
			} else if ('0'<=c&&c<='9') {
				num_count++;
			} else if (' '==c) {
				space_count++;
			} else {
				other_count++;
			}
		}
		
		
		// Terminal numbers and capital first letter are common, so we discount them
		if (num_count==1&&'0'<=chars[count-1]&&chars[count-1]<='9') {
			// For example, "Password1" loses both its single final digit and its single leading
			// capital, so only its lowercase letters count toward base.
			num_count=0;
		}
		if (upper_count==1&&'A'<=chars[0]&&chars[0]<='Z') {
			upper_count=0;
		}
		
		// For each character, counts how many of the up to three characters before it differ by at
		// most one code: "aaaa" gives 1+2+3=6 and "abc" gives 2, so the total can exceed the
		// length.
		int run_length=0;
		for (int i=1; i<count; i++) {
			for (int j=1; j<4; j++) {
				if(j<=i&&Math.abs(chars[i]-chars[i-j])<=1)run_length++;
			}
		}
		
		// Each class adds more weight as it gains members, up to three members; digits weigh least
		// and a space adds 1, so three or more lowercase, uppercase and other characters together
		// give 72.
		double base=0.0;
		
		if(lower_count>2)base+=24.0;
		else if(lower_count>1) base+=16.0;
		else if(lower_count>0) base+=10.0;

		if(upper_count>2)base+=24.0;
		else if(upper_count>1) base+=16.0;
		else if(upper_count>0) base+=10.0;

		if(num_count>2)base+=10.0;
		else if(num_count>1) base+=3.0;
		else if(num_count>0) base+=1.0;

		if(other_count>2)base+=24.0;
		else if(other_count>1) base+=16.0;
		else if(other_count>0) base+=8.0;

		if(space_count>0) base+=1.0;

		double divisor=6.048E13;
				
		double score=base/divisor;

		// Multiplies by base once per character outside runs, skipping the multiply once score
		// reaches 1000. With base 72, eight passes give 72^9/6.048E13, about 860; a ninth pass
		// multiplies again since 860<1000, and the cap below clips the result. With no passes the
		// score rounds to 0.
		for (int i=0; i<count-run_length; i++) if(score<1000) score*=base;
		
		quality=(int)Math.round(score);

		// Adds the square root of the code range, truncated; for "abc" the loop gives 0, plus
		// sqrt(2) truncated to 1.
		quality+=(int)Math.sqrt(highest-lowest);

		// The cap keeps the result at 1000 or below even when the loop overshoots.
		return Math.min(quality,1000);
	}
	
	
	/**
	 * Builds len characters, each drawn independently and uniformly by SecureRandom from 86
	 * symbols: 26 lowercase, 26 uppercase, 10 digits and 24 punctuation marks. A len of 0 gives an
	 * empty string, and a negative len throws NegativeArraySizeException.
	 */
	public static String getSuggestion(int len)
	{
		char[] suggestion=new char[len];
		
		char[] alphabet=new char[86];
		for(char i=0; i<26; i++) alphabet[i]=(char)('a'+i);
		for(char i=0; i<26; i++) alphabet[i+26]=(char)('A'+i);
		for(char i=0; i<10; i++) alphabet[i+52]=(char)('0'+i);
		alphabet[62]='?';
		alphabet[63]='/';
		alphabet[64]='~';
		alphabet[65]='!';
		alphabet[66]='@';
		alphabet[67]='#';
		alphabet[68]='$';
		alphabet[69]='%';
		alphabet[70]='^';
		alphabet[71]='&';
		alphabet[72]='*';
		alphabet[73]='(';
		alphabet[74]=')';
		alphabet[75]='-';
		alphabet[76]='_';
		alphabet[77]='+';
		alphabet[78]='=';
		alphabet[79]='[';
		alphabet[80]='{';
		alphabet[81]=']';
		alphabet[82]='}';
		alphabet[83]='\\';
		alphabet[84]='>';
		alphabet[85]='<';
		
		SecureRandom r=new SecureRandom();
		
		for(int i=0; i<len; i++) {
			suggestion[i]=alphabet[r.nextInt(alphabet.length)];
		}

		return new String(suggestion);
	}


	/**
	 * Clears any previous result and marks it canceled before showing, so closing the window
	 * without Ok returns null; show blocks until the modal dialog goes away.
	 */
	public String getPassword()
	{
		password=null;
		canceled=true;
		dialog.show();
		if (canceled) return null;
		return password;
	}
}
