/*
 * Builds a Swing panel for composing a message as an ordered list of pieces, each a plain String
 * or a DataSource placeholder, and previews the result on a DisplayBuffer sized from the board
 * dimensions. setText parses existing markup into list items, and the buttons insert, edit, delete
 * and reorder them. The insert and edit buttons hand off to mediaFetcher, which calls back
 * handleText or handleDataSource. Those callbacks read editItemIndex, set by the Edit button, to
 * choose between replacing an item and inserting a new one. After each change renderText redraws
 * the preview, and OK serialises the list back to markup for the requester, while Cancel hands it
 * null.
 */
package com.seltanex.gui;

import com.seltanex.formats.DataSource;
import com.seltanex.formats.DynamicString;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DynamicTextEditor
    implements DocumentListener, DataSourceRequester,ActionListener, TextRequester, Runnable
{

    /**
     * Receives the serialised markup when OK is pressed, or null when Cancel is pressed.
     */
    TextRequester requester;
    /**
     * Looked up by source id in setText to fill in max_length for parsed tags.
     */
    DataSourcesListModel dataSources;
    int boardWidth;
    int boardHeight;
    DisplayFontManager fontManager;
    BufferJPanel panel;
    JTextField textField;
    /**
     * Ordered message pieces, each a String or a DataSource; both the preview and the OK output
     * read it from index 0 upward.
     */
    DefaultListModel listModel;
    JList list;
    DisplayBuffer displayBuffer;
    MediaFetcher mediaFetcher;

    JPanel mainPane;
    /**
     * Index of the item being edited, or -1 when the next callback should insert instead; Edit
     * sets it, the insert buttons clear it, and a callback that uses it resets it to -1.
     */
    int editItemIndex=-1;

    JButton okButton;
    JButton cancelButton;
    JButton textButton;
    JButton sourceButton;
    JButton deleteButton;
    JButton moveUpButton;
    JButton moveDownButton;
    JButton editButton;
    /**
     * When null, every button keeps its default Swing margin.
     */
    Insets buttonMargins = null;

    private final OperatingEnvironment operatingEnvironment;

    public DynamicTextEditor(MediaFetcher mediaFetcher,OperatingEnvironment operatingEnvironment,
    		TextRequester requester,	DataSourcesListModel model, int boardWidth,
    		int boardHeight, DisplayFontManager fontManager) {
        // Delegates with no initial text and default button margins.
        this(mediaFetcher, operatingEnvironment, requester, model, boardWidth, boardHeight, fontManager, null, null);
    }

    public DynamicTextEditor(MediaFetcher mediaFetcher,OperatingEnvironment operatingEnvironment,
            TextRequester requester,	DataSourcesListModel model, int boardWidth,
            int boardHeight, DisplayFontManager fontManager, String initialText, Insets buttonMargins) {
		this.mediaFetcher=mediaFetcher;
		this.operatingEnvironment=operatingEnvironment;
		this.requester=requester;
		this.dataSources = model;
		this.boardWidth=boardWidth;
		this.boardHeight=boardHeight;
		this.fontManager = fontManager;
		this.buttonMargins = buttonMargins;
		// Runs last because it reads mediaFetcher, the board size, fontManager and buttonMargins,
		// which must already be assigned.
		createGui(initialText);
	}

	public JComponent getGuiComponent() {
		return mainPane;
	}

	private final void createGui(String initialText) {
		mainPane=new JPanel();
		JPanel p;

		Container pane = mainPane;
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		p=new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		pane.add(p);
		pane.add(Box.createVerticalStrut(2));

        int[] sizes = new int[3];
        // Fills the three-element array in place; its entries are passed in order to the
        // BufferJPanel constructor.
        mediaFetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
		panel=new BufferJPanel(boardWidth,boardHeight,sizes[0],sizes[1],sizes[2]);
		p.add(Box.createHorizontalGlue());
		p.add(panel);
		p.add(Box.createHorizontalGlue());

		// Created before setText can run, since setText and renderText draw through it.
		displayBuffer=new DisplayBuffer(panel,fontManager);

		pane.add(Box.createVerticalStrut(2));

		p=new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		pane.add(p);

		listModel = new DefaultListModel();
		list = new JList(listModel);
		JScrollPane sp;
		p.add(sp=new JScrollPane(list));
		// Multiple intervals let Delete, Move Up and Move Down act on several items at once.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sp.setPreferredSize(new Dimension(500,400));

		JPanel cp = p;
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		cp.add(p);

		JButton button;

		textButton = button = new JButton(TR.get("Insert Text"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createVerticalStrut(4));
		sourceButton = button = new JButton(TR.get("Insert Source"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createVerticalStrut(4));
		editButton = button = new JButton(TR.get("Edit"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createVerticalStrut(4));
		deleteButton = button = new JButton(TR.get("Delete"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createVerticalStrut(4));
		moveUpButton = button = new JButton(TR.get("Move Up"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createVerticalStrut(4));
		moveDownButton = button = new JButton(TR.get("Move Down"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		p.add(button);
		button.addActionListener(this);

		p=new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		pane.add(p);

		p.add(Box.createHorizontalGlue());

		button = cancelButton = new JButton(TR.get("Cancel"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		button.setBackground(Color.red);
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createHorizontalStrut(20));

		button = okButton = new JButton(TR.get("OK"));
		if (buttonMargins != null) button.setMargin(buttonMargins);
		button.setBackground(new Color(0,204,0));
		p.add(button);
		button.addActionListener(this);

		p.add(Box.createHorizontalStrut(8));

		// Called only after list, listModel and displayBuffer exist, because setText uses all
		// three.
		if (initialText != null)
			setText(initialText);
	}

	public void setText(String initialText)
	{
		// Resetting the list and preview first makes setText replace the content rather than
		// append to it.
		list.clearSelection();
		listModel.clear();
		displayBuffer.clearBuffer();
		displayBuffer.drawBuffer();

		// Matches a run of characters up to the next '<'; each run becomes one String item.
		Pattern textPattern = Pattern.compile("([^<]+)");

		if (initialText!=null && !"".equals(initialText)) {

			int offset=0;
			// Each pass consumes one text run or one tag from the remainder s, so for "ab<...>"
			// the first pass adds "ab" and moves offset to 2; the loop ends at the end of the
			// text, after a graphic element, or when nothing matches.
			for (boolean run=true;run && offset<initialText.length();) {

                String s=initialText.substring(offset);
                Matcher m = textPattern.matcher(s);
				if (m.lookingAt()) {
					listModel.addElement(m.group(0));
					offset += m.end();
				} else if (initialText.startsWith("<graphic sourceID=\"", 0)) {
					int i = 0;
					String id = null, alt = null, paramKey = null, paramValue = null;
					// 19 is the length of the prefix <graphic sourceID=", so the id runs from
					// there to the next quote.
					i = initialText.indexOf('"', 19);
					if (i > -1)
						id = initialText.substring(19, i);
					// If the tag is absent, indexOf gives -1 and i becomes 10, which fails the
					// test below, so alt stays null.
					i = initialText.indexOf("<alternate>") + "<alternate>".length();
					if (i > "<alternate>".length() - 1) {
						int j = initialText.indexOf("</alternate>", i);
						if (j > -1)
							alt = initialText.substring(i, j);
					}
					// As with alternate, a missing element gives i equal to 12, one short of the
					// test, leaving paramKey null.
					i = initialText.indexOf("<param name=\"") + "<param name=\"".length();
					if (i > "<param name=\"".length() - 1) {
						int j = initialText.indexOf('"', i);
						if (j > -1) {
							paramKey = initialText.substring(i, j);
							// The value starts after the '>' that follows the name's closing quote
							// and ends at the first </param>.
							i = initialText.indexOf('>', j) + 1;
							if (i > 0) {
								j = initialText.indexOf("</param>");
								if (j > -1)
									paramValue = initialText.substring(i, j);
							}
						}
					}
					// The param is left empty when no param element was found. The trailing 0 is
					// passed to the DataSource constructor along with the parsed values.
					handleDataSource(new DataSource(id, alt, (paramKey == null || paramValue == null) ? "" : paramKey + "=" +paramValue, 0));
					// The graphics tag was parsed from the whole text, so there is nothing left to read.
					run=false;
				}

				else {
                    m = DynamicString.TAG_PATTERN.matcher(s);
					if (m.lookingAt()) {
						DataSource d=null;
						// groupCount is fixed by the pattern, so every tag takes the same case;
						// the null checks cover optional groups that took no part in the match.
						int count = m.groupCount();
						switch (count) {
						case 1:
							// A lone id yields a source with empty alt and param.
							d=new DataSource(m.group(1),"","");
							break;
						case 2:
							d=new DataSource(m.group(1),m.group(2),"");
							break;
						case 3:
							if (m.group(2)==null || m.group(3)==null)
								d=new DataSource(m.group(1),"","");
							else
								d=new DataSource(m.group(1),"",
											   m.group(2)+"="+m.group(3));
							break;
						case 4:
							// The param is dropped when its key is null or the literal "null", or
							// its value is null; otherwise it is stored as key=value.
							if (m.group(3)==null || "null".equals(m.group(3)) || m.group(4)==null) d=new DataSource(m.group(1),(m.group(2)==null ? "" : m.group(2)),"");
							else d=new DataSource(m.group(1),(m.group(2)==null ? "" : m.group(2)),m.group(3)+"="+m.group(4));
							break;
						default:
							break;
						}

						if (d != null) {
                            // See if we have a cached data source.
                            Object o = dataSources.dataListModel.getElement(d.id);
                            if (o!=null && o instanceof EventsTextSourceInformationPacket) {
                                d.max_length = ((EventsTextSourceInformationPacket)o).getMaxTextLength();
                            } else
                            if (o!=null && o instanceof EventsGraphicsSourceInformationPacket) {
                                d.max_length = 0;
                            }
							listModel.addElement(d);
						}

						// m.end() is relative to s, which begins at offset, so adding it lands
						// just past the tag in initialText.
						offset+=m.end();

					} else {
						run=false;
					}
				}
            }

			// Rendered once after all items are parsed.
			renderText();
        }
    }

	public void handleText(String t)
	{
		// A null result is ignored, so no item is added.
		if (t!=null) insertText(t);
	}

	private void insertText(String text) {
		// Replaces the item chosen by Edit and clears the edit state.
		if (editItemIndex!=-1) {
			listModel.set(editItemIndex,text);
			editItemIndex=-1;
		} else {
			int[] selection = list.getSelectedIndices();
			// Inserts after the last selected item and selects it, e.g. selection [1,3] in five
			// items puts the text at 4 and selection becomes [4]; otherwise it appends, selecting
			// the new item only if something was selected.
			if (selection.length>0 &&
				listModel.getSize()>selection[selection.length-1])
				{
					listModel.insertElementAt(text,selection[selection.length-1]+1);
					list.setSelectedIndex(selection[selection.length-1]+1);
				} else {
					listModel.addElement(text);
					if (selection.length>0)
						list.setSelectedIndex(listModel.getSize()-1);
			    }
		}

		renderText();
    }


	/**
	 * The item being edited, if any, is replaced. Else, if the last selected item has the same id
	 * as the new source, it is replaced; otherwise the source is inserted after that item and
	 * becomes the new selection.
	 */
	public void handleDataSource(DataSource source) {
		if (source==null) return;

		// The size check keeps a stale index, such as one left after a deletion, from reaching
		// setElementAt.
		if (editItemIndex!=-1 && editItemIndex<listModel.getSize()) {
			listModel.setElementAt(source, editItemIndex);
			editItemIndex=-1;
			renderText();
			return;
		}

		int[] selection = list.getSelectedIndices();
		if (selection.length>0){

			int lastIndex = selection[selection.length-1];
			Object el = listModel.elementAt(lastIndex);
			if (source.sameId(el)) {
				listModel.setElementAt(source, lastIndex);
			} else if (listModel.getSize() > lastIndex) {
				listModel.insertElementAt(source,lastIndex + 1);
				list.setSelectedIndex(lastIndex + 1);
			} else {
				listModel.addElement(source);
				list.setSelectedIndex(listModel.getSize()-1);
			}
		} else{
			// With nothing selected the source is appended and the selection stays empty.
			listModel.addElement(source);
		}
		renderText();
	}


	/**
	 * Each button has its own if block, and the event source matches at most one of them.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source=ev.getSource();

		if (source==cancelButton) {
            // Cancel passes null to the requester instead of markup.
            requester.handleText(null);
        }

		if (source==okButton) {
			StringBuffer s=new StringBuffer();
			// Only a list of exactly one DataSource with getLength() 0 is written as a graphic
			// element; otherwise sources become inline tags and strings are copied, so ["Temp: ",
			// source T] gives "Temp: <T>".
			if(listModel.size()==1){
				Object o=listModel.elementAt(0);
				if(o instanceof DataSource){
					DataSource d = (DataSource) o;
					if(d.getLength() == 0){
						appendGraphicsSource(s,d);
					}else{
						appendTextSource(s,d);
					}
				}
				else{
					s.append(o.toString());
				}
			}else{
				for (int i=0;i<listModel.size();i++) {
					Object o=listModel.elementAt(i);
					if(o!=null && o instanceof DataSource){
						appendTextSource(s,(DataSource)o);
					}
					else if(o!=null){
						s.append(o.toString());
					}
				}
			}
			requester.handleText(s.toString());
		}

		if (source==textButton) {
			editItemIndex=-1;
			mediaFetcher.getString(mainPane,TR.get("Enter the text:"),this,"");
		}

		if (source==sourceButton) {
			editItemIndex=-1;
			mediaFetcher.chooseDataSource("", this, null);
		}

		if (source==editButton) {
			// getSelectedIndex returns the lowest selected index, so with several items selected
			// only the first is edited.
			int index = list.getSelectedIndex();
			if (index==-1) {
				mediaFetcher.showText(TR.get("You must select a piece of the message in order to edit it."));
				return;
			} else {
				Object el = listModel.getElementAt(index);
				if (el instanceof DataSource) {
					editItemIndex=index;
                    // editItemIndex is set before the chooser opens, so the callback to
                    // handleDataSource replaces this item.
                    mediaFetcher.chooseDataSource("", this, (DataSource)el);
				} else if (el instanceof String) {
					editItemIndex=index;
					mediaFetcher.getString(mainPane,TR.get("Enter the text:"),this,(String)el);
				} else {
					mediaFetcher.showText(TR.get("Error: unrecognized message piece type \"")+el+"\".");
				}
			}
		}

		if (source==deleteButton) {
			int[] selection = list.getSelectedIndices();

			if (selection.length>0) {
				// Removing from the highest index down keeps the lower indices still to be removed
				// valid; with no selection the last item is deleted.
				for (int i=selection.length-1;i>=0;i--)
					listModel.remove(selection[i]);
			} else
				if (listModel.size()>0) listModel.remove(listModel.size()-1);

			renderText();
		}

		if (source==moveUpButton) {
			int[] selection=list.getSelectedIndices();

			// limit is the lowest index an item may still move from; a blocked item raises it, so
			// for selection [0,1,3] items 0 and 1 stay, 3 moves to 2, and the selection becomes
			// [0,1,2].
			int limit=0;
			for (int i=0;i<selection.length;i++) {
				int index = selection[i];
				if (index>limit && index<=listModel.getSize()) {
					Object el=listModel.getElementAt(index);
					listModel.removeElementAt(index);
					listModel.insertElementAt(el,index-1);
					selection[i]=index-1;
				} else {
					limit=index+1;
				}
			}

			// Reselects the items at their new positions.
			list.setSelectedIndices(selection);

			renderText();
		}

		if (source==moveDownButton) {
			int[] selection=list.getSelectedIndices();

			// Items are moved down in descending order, so adjacent selections, such as [2,3] in
			// a list of five, shift down together. Items blocked at the end stay put.
			int limit=listModel.getSize()-1;
			// In five items with selection [3,4], 4 is blocked and lowers limit to 3, which then
			// blocks 3, so neither moves.
			for (int i=selection.length-1;i>=0;i--) {
				int index = selection[i];
				if (index>=0 && index<limit) {
					Object el=listModel.getElementAt(index);
					listModel.removeElementAt(index);
					listModel.insertElementAt(el,index+1);
					selection[i]=index+1;
				} else {
					limit=index-1;
				}
			}

			list.setSelectedIndices(selection);

			renderText();
		}
	}

    /**
     * Writes <id["alt"]:param>, leaving out alt and param when null or empty; id T, alt x, param
     * a=b gives <T["x"]:a=b>.
     */
    private final static void appendTextSource(StringBuffer s, DataSource d) {
		s.append("<");
		s.append(d.id);
		if(d.alt != null && !d.alt.equals("")){
			s.append("[\"");
			s.append(d.alt);
			s.append("\"]");
		}
		if(d.param != null && !d.param.equals("")){
			s.append(":");
			s.append(d.param);
		}
		s.append(">");
	}

    /**
     * Writes a graphic element whose param is split at the first '='; param size=3 gives <param
     * name="size">3</param>.
     */
    private final static void appendGraphicsSource(StringBuffer s, DataSource d) {
		s.append("<graphic sourceID=\"");
		s.append(d.id);
		s.append("\">");
		if(d.alt != null && !d.alt.equals("")){
			s.append("<alternate>");
			s.append(d.alt);
			s.append("</alternate>");
		}
		if(d.param != null && !d.param.equals("")){
			int eq = d.param.indexOf('=');
			s.append("<param");
			if(eq > 0){
				s.append(" name=\"");
				s.append(d.param.substring(0,eq));
				s.append("\">");
				if(eq + 1< d.param.length())
					s.append(d.param.substring(eq+1));
			} else {
				s.append(d.param);
			}
			s.append("</param>");
		}
		s.append("</graphic>");
	}


	/**
	 * Builds the preview text with each DataSource replaced by a placeholder from max_length:
	 * negative gives "<>", zero gives "[Graphic]", 1 to 8 gives that many asterisks (5 gives
	 * "*****"), and 9 or more is capped at eight.
	 */
	private final void renderText() {
		displayBuffer.clearBuffer();
		displayBuffer.drawBuffer();

		StringBuffer s = new StringBuffer();

		for (int i=0;i<listModel.size();i++) {
			Object o = listModel.elementAt(i);

			if (o!=null && o instanceof DataSource) {
				DataSource d=(DataSource)o;

				int l = d.max_length;

				if (l<0) s.append("<>");
				else if (l==0) s.append("[Graphic]");
				else if (l<9) for (int j=0;j<l;j++) { s.append("*"); }
				else s.append("********");
		    } else
			if (o!=null) s.append(o.toString());
		}

		// When drawAutomaticText returns false, the warning in run is queued on the event thread
		// with invokeLater instead of being shown inside this call.
		if (!displayBuffer.drawAutomaticText(s.toString(),operatingEnvironment.getCharacterCells())) {
			SwingUtilities.invokeLater(this);
		}
	}


	/**
	 * Runnable entry that renderText queues through invokeLater.
	 */
	public void run() {
		mediaFetcher.showText(TR.get("The message which you have composed does not fit on the sign panel you wish to display it on. You must use a shorter message."));
	}

	/**
	 * Insertions and removals re-render; changedUpdate reports attribute changes only, so it is
	 * left empty.
	 */
	public void insertUpdate(DocumentEvent e) { renderText(); }
	public void removeUpdate(DocumentEvent e) { renderText(); }
	public void changedUpdate(DocumentEvent e) { };

}
