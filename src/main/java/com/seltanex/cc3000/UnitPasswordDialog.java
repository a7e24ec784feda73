/*
 * Shows a modal dialog that asks for a unit's communications passphrase twice, rates the
 * passphrase as it is typed and offers a random suggestion. getPassword resets the result fields,
 * shows the dialog and blocks until actionPerformed disposes it. Ok, or Enter in the confirm
 * field, accepts only matching entries; Cancel or closing the window yields null. Every edit of
 * the first field runs passwordChanged, which maps calculatePasswordQuality's 0 to 1000 score onto
 * five coloured labels. getSuggestion builds a random string from a fixed 86-character alphabet
 * with SecureRandom.
 */
package com.seltanex.cc3000;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 A dialog used to set the communications passphrase of a unit.  Suggests a
 random passphrase and shows the strength of the one being entered.
*/
public class UnitPasswordDialog
   implements ActionListener
{
   /**
    * Result read by getPassword; set only when Ok accepts matching entries, which may be the empty
    * string.
    */
   String password;
   /**
    * Starts true on each getPassword call and is cleared only by an accepted Ok, so closing the
    * window with its title-bar control also counts as a cancel.
    */
   boolean canceled;
   boolean autoOpen;

   JDialog dialog;
   JPasswordField passwordInput;
   JPasswordField repeatInput;
   JButton okButton, cancelButton;
   JLabel strengthLabel;
   JTextArea info;
   /**
    * Passed through TR.get once, when the dialog object is built, and shown in the read-only text
    * area at the top.
    */
   String helpText = TR.get("The communications passphrase is used to encrypt data transferred over the internet.  The quality (strength) of the passphrase is therefore very important to ensure the security of the data being transferred.  A good (strong) passphrase is long, complex and unpredictable. The greater the variety of characters used in creating the passphrase, the better (stronger) the passphrase, which ensures greater security of the data transmitted.  If the passphrase contains only a few capital letters, numbers, and/or special characters, then it should contain an increased number of total characters (letters).  If the passphrase is made up of words which can be found in a standard dictionary, it should then be a long phrase consisting of several words combined into a single string of characters.  Control Center 3000 automatically records and stores the passphrase for you; therefore, it is more important to choose a good (strong) passphrase over one which is easy to remember. Write your passphrase down and store it in a safe location such that it in the event that something happens to this installation of Control Center 3000 you can easily reenter the passphrase in a new installation of Control Center 3000 and connect to this PCMS unit.");

   public UnitPasswordDialog(JFrame parent)
   {
      // Builds the whole dialog once; getPassword shows it, again on each call.
      createGui(parent);


   }

   /****************************************************************************
    * Creates the gui for this dialog, but does not show it.
    ***************************************************************************/
   private void createGui(JFrame parent)
   {
      (dialog = new JDialog(parent,TR.get("Set Unit Password"),true)).setLayout(new BoxLayout(dialog.getContentPane(),BoxLayout.PAGE_AXIS));

      // Read-only and word-wrapped so the long help text flows within the dialog's width; the
      // compound border draws a black line outside 4/8 pixel padding.
      info = new JTextArea(helpText);
      info.setEditable(false);
      info.setLineWrap(true);
      info.setWrapStyleWord(true);
      info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(4,8,4,8)));
      info.setMargin(new Insets(4,8,4,8));
      dialog.add(info);

      JPanel panel = new JPanel(new SpringLayout());
      dialog.add(panel);

      JLabel label = new JLabel("Suggested Passphrase:");
      panel.add(label);
      // Drawn once per dialog object: 12 characters from getSuggestion, so showing the same dialog
      // again repeats the same suggestion.
      panel.add(label = new JLabel(getSuggestion(12)));
      label.setFont(label.getFont().deriveFont(Font.BOLD));

      label = new JLabel(TR.get("New Passphrase:"),JLabel.TRAILING);
      JPasswordField field = passwordInput = new JPasswordField(32);
      // Enter here only moves focus to the confirm field; see actionPerformed.
      field.addActionListener(this);
      label.setLabelFor(field);
      panel.add(label);
      panel.add(field);
      // Rerates the passphrase on every insert, removal or attribute change, so the strength label
      // follows each keystroke.
      field.getDocument().addDocumentListener(new DocumentListener() {
         public void changedUpdate(DocumentEvent ev) { passwordChanged(); }
         public void insertUpdate(DocumentEvent ev) { passwordChanged(); }
         public void removeUpdate(DocumentEvent ev) { passwordChanged(); }
      });

      label = new JLabel(TR.get("Confirm Passphrase:"),JLabel.TRAILING);
      String[] types = { "inet" };
      field = repeatInput = new JPasswordField(32);
      // Enter in the confirm field is handled like the Ok button.
      field.addActionListener(this);
      label.setLabelFor(field);
      panel.add(label);
      panel.add(field);

      label = new JLabel(TR.get("Password Strength:"),JLabel.TRAILING);
      panel.add(label);
      // Matches the rating of the empty field, which scores 0, before any typing.
      strengthLabel = new JLabel("Very Weak");
      strengthLabel.setForeground(Color.RED);
      strengthLabel.setFont(label.getFont().deriveFont(Font.BOLD));
      panel.add(strengthLabel);

      // Lays out the eight components added above as 4 rows of label/value pairs in the order they
      // were added, so a new row needs a matching pair and a larger row count.
      SpringUtilities.makeCompactGrid(panel, 4,2, 6,6, 6,6);

      // Add the OK and Cancel buttons.

      (panel = new JPanel()).setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
      dialog.add(panel);

      panel.add(Box.createHorizontalGlue());

      JButton button = cancelButton = new JButton(TR.get("Cancel"));
      button.addActionListener(this);
      panel.add(button);

      panel.add(Box.createHorizontalStrut(10));

      button = okButton = new JButton(TR.get("Ok"));
      button.addActionListener(this);
      panel.add(button);

      dialog.setSize(600,460);
   }

   public void actionPerformed(ActionEvent ev)
   {
      Object source = ev.getSource();
      // Enter in the confirm field submits exactly as Ok does.
      if ((source == okButton)||(source == repeatInput))
      {
         String pass = passwordInput.getText();
         String pass2 = repeatInput.getText();

         // Checked first, so a mismatch never reaches the empty-passphrase question.
         if (pass.equals(pass2))
         {
            // Both fields empty means the unit will no longer require a password.
            if ("".equals(pass))
            {
               // Confirm with the user that they really want to disable the password.

               int result = JOptionPane.showConfirmDialog(dialog,TR.get("The unit will no longer require a password. Is this OK?"),TR.get("Disable Password"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
               // Answering No returns with the dialog still open and both fields intact.
               if (result == JOptionPane.NO_OPTION)
                  return;
            }
            password = pass;
            canceled = false;
            // Disposing ends the modal show call in getPassword, which then returns this password.
            dialog.dispose();
         }
         else
         {
            JOptionPane.showMessageDialog(dialog,TR.get("Passwords do not match!"),TR.get("Passwords no not match!"),JOptionPane.ERROR_MESSAGE);
            // Both fields are cleared after a mismatch so the user retypes each one.
            passwordInput.setText("");
            repeatInput.setText("");
         }
      }
      if (source == passwordInput)
      {
         repeatInput.requestFocusInWindow();
      }
      if (source == cancelButton)
      {
         canceled = true;
         dialog.dispose();
      }
   }

   /****************************************************************************
    * Called whenever the password text changes.
    ***************************************************************************/
   private void passwordChanged()
   {
      String text = passwordInput.getText();
      int quality = calculatePasswordQuality(text);
      // Bands on the 0 to 1000 score: below 10 Very Weak, 10 to 19 Weak, 20 to 99 Moderate, 100 to
      // 364 Strong, 365 and up Very Strong.
      if (quality < 10)
      {
         strengthLabel.setText(TR.get("Very Weak"));
         strengthLabel.setForeground(Color.RED);
      }
      else if (quality < 20)
      {
         strengthLabel.setText(TR.get("Weak"));
         strengthLabel.setForeground(new Color(192,144,0));
      }
      else if (quality < 100)
      {
         strengthLabel.setText(TR.get("Moderate"));
         strengthLabel.setForeground(Color.YELLOW);
      }
      else if (quality < 365)
      {
         strengthLabel.setText(TR.get("Strong"));
         strengthLabel.setForeground(new Color(144,192,0));
      }
      else
      {
         strengthLabel.setText(TR.get("Very Strong"));
         strengthLabel.setForeground(new Color(0,192,0));
      }
   }

   /****************************************************************************
    * Calculates the quality of a proposed password.
    ***************************************************************************/
   public int calculatePasswordQuality(String password)
   {
      char[] chars = new char[password.length()];

      // Empty input returns 0 at once, before chars[0] is read for the range.
      if (chars.length == 0) return 0;

      int quality = 0;
      int alpha_count = 0;
      int upper_count = 0;
      int lower_count = 0;
      int num_count = 0;
      int space_count = 0;
      int other_count = 0;
      int highest, lowest, count = chars.length;
      password.getChars(0,count,chars,0);

      highest = lowest = chars[0];

      // Count the number of instances of each type of characters.

      for (char c: chars)
      {
         quality++;

         lowest = Math.min(lowest,c);
         highest = Math.max(highest,c);

         // Only ASCII letters and digits are classed; any other character, accented letters
         // included, counts as other.
         if (('a' <= c)&&(c <= 'z'))
         {
            alpha_count++;
            lower_count++;
         }
         else if (('A' <= c)&&(c <= 'Z'))
         {
            alpha_count++;
            upper_count++;
         }
         else if (('0' <= c)&&(c <= '9'))
         {
            num_count++;
         }
         else if (' ' == c)
         {
            space_count++;
         }
         else
         {
            other_count++;
         }
      }

      // Special cases to not count certain things.

      // Numbers at end are OK

      if ((num_count == 1)&&('0' <= chars[count-1])&&(chars[count-1] <= '9'))
      {
         // A single digit that is the last character adds nothing to the base; for example,
         // "secret7" scores as if it were all lowercase.
         num_count = 0;
      }

      // Capital first letter is OK

      if ((num_count == 1)&&('A' <= chars[0])&&(chars[0] <= 'Z'))
      {
         upper_count = 0;
      }


      // This loop decreases the quality for duplicated characters.

      int run_length = 0;
      // Each character is compared with up to three before it, and each one whose code differs by
      // at most 1 adds to run_length; for "abc" that is b-a and c-b, giving 2, while "aaaa" gives
      // 1+2+3 = 6, more than its length.
      for (int i=1; i<count; i++)
      {
         for (int t=1; t<4; t++)
         {
            if ((t<=i)&&(Math.abs(chars[i] - chars[i-t]) <= 1))
            {
               run_length++;
            }
         }
      }

      double base = 0.0;
      // Each class adds a tiered amount by how many characters it has, so a fourth lowercase
      // letter adds nothing beyond the third.
      if (lower_count > 2) base += 24;
      else if (lower_count > 1) base += 16;
      else if (lower_count > 0) base += 10;

      if (upper_count > 2) base += 24;
      else if (upper_count > 1) base += 16;
      else if (upper_count > 0) base += 10;

      if (num_count > 2) base += 10;
      else if (num_count > 1) base += 3;
      else if (num_count > 0) base += 1;

      if (other_count > 2) base += 24;
      else if (other_count > 1) base += 16;
      else if (other_count > 0) base += 8;

      if (space_count > 0) base += 1;

      // Each additional character multiplies the quality by "base".  Character
      // variety increases the calculated base, and that increases the quality exponentially.
      // The quality score gets tempered by the number of duplicated characters.
      // Long strings of identical or alphabetical characters will result in a much lower score.

      double divisor = 6.048E13;
      // The score starts at base/6.048E13 and is multiplied by base once per character left after
      // subtracting run_length, giving base^(n+1)/6.048E13; with three or more each of lowercase,
      // uppercase, digits and symbols (base 82) and n = 7 this is about 34.
      double score = base/divisor;
      // If run_length reaches count the loop does not run, and the score stays at base/6.048E13,
      // which rounds to 0.
      for (int i=0; i < count-run_length; i++)
      {
         // This will start decreasing eventually.  (1000 is a totally arbitrary level.)
         if (score < 1000)
         {
            // Once the score reaches 1000, later multiplications are skipped; the last one can
            // overshoot, and the final cap trims that.
            score *= base;
         }
      }

      // For "abc": base 24, run_length 2, one multiplication, 576/6.048E13 rounds to 0; adding the
      // square root of 'c'-'a' = 2, truncated to 1, gives quality 1.
      quality = (int) Math.round(score);

      // Here we add some points for the range of the characters.  This gives characters in extended charsets
      // some points for using them.

      quality += (int)Math.sqrt(highest - lowest);

      // Keeps the result within 0 to 1000, the range passwordChanged rates.
      return Math.min(quality,1000);
   }

   static public String getSuggestion(int len)
   {
      // A len of 0 yields an empty string; a negative len throws NegativeArraySizeException.
      char[] suggestion = new char[len];
      // 26 lowercase, 26 uppercase, 10 digits and 24 symbols fill exactly 86 slots; another symbol
      // needs a larger array.
      char[] alphabet = new char[86];

      for (char i=0; i < 26; i++)
         alphabet[i] = (char)('a'+i);

      for (char i=0; i < 26; i++)
         alphabet[i+26] = (char)('A'+i);

      for (char i=0; i < 10; i++)
         alphabet[i+52] = (char)('0'+i);

      // Some random non-alphanumerics for a little variety

      alphabet[62] = '?';
      alphabet[63] = '/';
      alphabet[64] = '~';
      alphabet[65] = '!';
      alphabet[66] = '@';
      alphabet[67] = '#';
      alphabet[68] = '$';
      alphabet[69] = '%';
      alphabet[70] = '^';
      alphabet[71] = '&';
      alphabet[72] = '*';
      alphabet[73] = '(';
      alphabet[74] = ')';
      alphabet[75] = '-';
      alphabet[76] = '_';
      alphabet[77] = '+';
      alphabet[78] = '=';
      alphabet[79] = '[';
      alphabet[80] = '{';
      alphabet[81] = ']';
      alphabet[82] = '}';
      alphabet[83] = '\\';
      alphabet[84] = '>';
      alphabet[85] = '<';


      SecureRandom random = new SecureRandom();
      for (int i=0; i < len; i++)
      {
         // nextInt(alphabet.length) picks every index with equal chance, independently for each
         // position.
         suggestion[i] = alphabet[random.nextInt(alphabet.length)];
      }
      return new String(suggestion);
   }


   /****************************************************************************
    * Causes the dialog to be shown and returns the entered password.
    * If the user cancelled, returns null.
    ***************************************************************************/
   public String getPassword()
   {
      // Reset before every showing so an earlier result never leaks into a cancelled one.
      password = null;
      canceled = true;
      // The dialog is modal, so this call blocks until actionPerformed disposes it.
      dialog.show();
      if (canceled) return null;
      return password;
   }
}
