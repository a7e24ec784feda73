/*
 * Builds and runs a tree of menu elements from bracketed tag text such as [column greed="2"] ...
 * [/column]. parse scans the tags, and getMenuNode picks the node class. Each constructor hooks
 * the new node under its parent and takes any colors it was not given from that parent. layOut
 * splits a rectangle among the visible children in proportion to their greed. paint and the mouse
 * handlers then recurse down through the children. Mouse handling relies on x, y, width, height
 * and wasVisible, which layOut and isVisible set, so those must run first. repaint and fireAction
 * travel the other way, from parent to parent up the tree.
 */
package com.seltanex.menugui;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Nodes take AWT mouse events and forward them to whichever children lie under the pointer; they
 * are not Swing components.
 */
public class MenuNode implements MouseListener
{
	/** The set of defined node types.
	 *  Root is special value for the single root of the tree
	 */
	static public final int ROOT=-1;
	static public final int PAGE=0;
	static public final int BUTTON=1;
	static public final int INFO=2;
	static public final int COLUMN=3;
	static public final int ROW=4;
	static public final int BOX=5;
	/**
	 * IF, UNLESS and ACCESS are built as plain MenuNode instances and act only through isVisible,
	 * which decides whether their subtree is shown.
	 */
	static public final int IF=6;
	static public final int ACCESS=7;
	static public final int WARNING=8;
	static public final int UNLESS=9;
	static public final int SPACE=10;
	static public final int LABEL=11;
	static public final int INPUT=12;
	static public final int KEYBOARD=13;
	static public final int MESSAGE_PREVIEW=14;

	// all this is set on initialization, and is final
	public final MenuNodeRoot root;
	public final MenuNode parent;
	public final int type;
	public final String tag;
	public final HashMap<String,String> options;
	/**
	 * Stays null until the first child's constructor creates it, so every traversal checks for
	 * null first.
	 */
	public ArrayList<MenuNode> children=null;
	/**
	 * Parsed from the "greed" option; it falls back to 1 when the option is missing or not an
	 * integer, for example greed="abc".
	 */
	public final int greed; // number of "units" this object wants
	public final String id;
	public final Color color, background, disabledBackgroundColor, disabledColor,
	                   borderColor;
	
	/**
	 * Set only when the "background" option does not start with '#'; such a value is read as an
	 * image name.
	 */
	public final ImageIcon backgroundIcon;
	
	/** Default colors used when neither the options nor a parent supply one. */
	protected final Color BACKGROUND = Color.BLACK;
	protected final Color FOREGROUND = Color.YELLOW;
	protected final Color EMPHASIS = Color.RED;
	protected final Color DISABLED = Color.LIGHT_GRAY;

    /** Parent constructor. Every node type calls this; it attaches the node to its parent. */
	public MenuNode (String tag, HashMap<String,String> options, int type, MenuNode parent, MenuNodeRoot root)
	{
		this.parent = parent;
		this.root = root;
		this.tag = tag;
		this.type = type;
		// An empty map replaces null so later lookups such as isVisible's options.get work, but
		// the branches below still test the original parameter.
		this.options = options != null ? options : new HashMap<String,String>();

		// colors not given in the options are taken from the parent,
		// falling back to the defaults
		if (options != null)
		{
			if(options.containsKey("greed"))
			{
				int g;
				try {
					g = Integer.parseInt (options.get ("greed"));
				} catch (Exception ex) {
					g = 1;
				}
				this.greed = g;
			}
			else this.greed = 1;
			
			// handle the id
			if(options.containsKey("id"))
			{
				id=options.get("id");
			}
			else id = null;

			// handle color
			if(options.containsKey("color"))
			{
				Color c;
				try {
					String cs = options.get("color");
					// Expects "#RRGGBB", where characters 1-2 give red, 3-4 give green and 5 to
					// the end give blue, so "#FF8000" becomes (255,128,0). A short string or a
					// component above 255 throws, and the catch falls back to the default.
					c = new Color(
						Integer.parseInt(cs.substring(1,3),16),
						Integer.parseInt(cs.substring(3,5),16),
						Integer.parseInt(cs.substring(5  ),16)
					);
				} catch (Exception ex) {
					c = FOREGROUND;
					ex.printStackTrace();
				}
				this.color = c;
			}
			else this.color = parent != null ? parent.color : FOREGROUND;

			// handle border
			if(options.containsKey("border"))
			{
				Color c;
				try {
					String cs = options.get("border");
					c = new Color(
						Integer.parseInt(cs.substring(1,3),16),
						Integer.parseInt(cs.substring(3,5),16),
						Integer.parseInt(cs.substring(5  ),16)
					);
				} catch (Exception ex) {
					c = FOREGROUND;
					ex.printStackTrace();
				}
				this.borderColor = c;
			}
			else this.borderColor = parent != null ? parent.color : FOREGROUND;

			// handle background, which can be an icon
			if(options.containsKey("background"))
			{
				String bg = options.get("background");
				// A leading '#' marks a color; any other value is taken as an icon name.
				if(bg.indexOf('#')==0)
				{
					Color c;
					try {
						c = new Color(
							Integer.parseInt(bg.substring(1,3),16),
							Integer.parseInt(bg.substring(3,5),16),
							Integer.parseInt(bg.substring(5  ),16)
						);
					} catch (Exception ex) {
						c = BACKGROUND;
						ex.printStackTrace();
					}
					this.background = c;
					backgroundIcon = null;
				} else {
					ImageIcon b;
					try
					{
    					// When the SolartechVsAgile.solartech flag is false, names containing
    					// "splashscreen" are rewritten: "splashscreen_trafix.png" becomes
    					// "splashscreen_agile.png", and "splashscreen.png" becomes
    					// "agile_splashscreen.png".
    					if(!SolartechVsAgile.solartech&&bg.indexOf("splashscreen")!=-1)
    					{
    						if(bg.indexOf("_trafix")!=-1)
    						{
    							b=EasyIcon.getIcon(bg.replaceAll("_trafix", "_agile"));
    						}
    						else
    						{
        						b = EasyIcon.getIcon("agile_"+bg);
    						}
    					}
    					else b = EasyIcon.getIcon(bg);
					} catch (Exception ex) { b = null; }
					backgroundIcon = b;
					// An icon background still inherits the background color from its parent.
					this.background = parent != null ? parent.background : BACKGROUND;
				}
			}
			else
			{
				backgroundIcon = null;
				this.background = parent != null ? parent.background : BACKGROUND;
			}
			
			// handle disabled color
			if(options.containsKey("disabledcolor"))
			{
				Color c;
				try {
					String cs = options.get("disabledcolor");
					c = new Color(
						Integer.parseInt(cs.substring(1,3),16),
						Integer.parseInt(cs.substring(3,5),16),
						Integer.parseInt(cs.substring(5  ),16)
					);
				} catch (Exception ex) {
					c = Color.LIGHT_GRAY;
					System.out.println("error processing \""+options.get("disabledcolor")+"\"");
					ex.printStackTrace();
				}
				this.disabledColor = c;
			}
			else this.disabledColor = parent != null ? parent.disabledColor : Color.LIGHT_GRAY;
			
			// handle disabledBackgroundColor color
			if(options.containsKey("disabledbackgroundcolor"))
			{
				Color c;
				try {
					String cs = options.get("disabledbackgroundcolor");
					c = new Color(
						Integer.parseInt(cs.substring(1,3),16),
						Integer.parseInt(cs.substring(3,5),16),
						Integer.parseInt(cs.substring(5  ),16)
					);
				} catch (Exception ex) {
					c = BACKGROUND;
					ex.printStackTrace();
				}
				this.disabledBackgroundColor = c;
			}
			else this.disabledBackgroundColor = parent != null ? parent.disabledBackgroundColor : BACKGROUND;
		} else {
			// With no options at all, every color takes the fixed default and nothing is inherited
			// from the parent, unlike a node that has options but lacks a given key.
			this.greed = 1;
			this.id=null;
			this.color = FOREGROUND;
			this.background = BACKGROUND;
			this.backgroundIcon = null;
			this.borderColor = FOREGROUND;
			this.disabledColor = Color.LIGHT_GRAY;
			this.disabledBackgroundColor = BACKGROUND;
		}
		// Because the constructor attaches itself, creating a node is enough to build the tree;
		// parse relies on this for self-closing tags, whose result it discards.
		if(parent != null)
		{
			if(parent.children == null) parent.children = new ArrayList<MenuNode>();
			parent.children.add(this);
		}
	}

    /** parse function */
    public static MenuNodeRoot parse (String config)
    {
		// remove any comments from the parse
		{
			// Without DOTALL, '.' does not match a newline, so only comments that fit on one line
			// are removed.
			String comment_pattern = "/\\*.*?\\*/";
			config = config.replaceAll(comment_pattern,"");
		}

		int on = 0;
		int stop = config.length();
		MenuNodeRoot root = new MenuNodeRoot();
		MenuNode parent = root;
		int startI, stopI;

		// Only bracketed tags matter; any text between tags is skipped.
		while(on<stop && (startI=config.indexOf('[',on))!=-1)
		{
			try
			{
				String t;
				if((stopI=config.indexOf(']',startI))>-1)
				{
					t = config.substring(startI+1,stopI);
					// on moves to the closing ']' so the next indexOf('[') search starts after
					// this tag; it also sets the position used for error line numbers.
					on = stopI;
				}
				else throw new IndexOutOfBoundsException("Unclosed tag \""+config.substring(startI)+"\"");

				// check to see if this is a close or new start tag
				if(t.startsWith("/"))
				{
					// go up to the nearest ancestor with a matching tag, and close it
					String lookfor = t.substring(1);
					// Climbs until it reaches a node with the same tag (case-sensitive) or the
					// root, then steps one level above the match. For button inside column inside
					// page, "[/column]" climbs to column and leaves page as the current parent. If
					// nothing matches, parent stays at the root.
					for(;parent.parent!=null&&!lookfor.equals(parent.tag);parent=parent.parent);
					if(lookfor.equals(parent.tag) && parent.parent != null) parent = parent.parent;
				} else {
					int ios;
					// The tag name ends at the first space, and the rest of the text holds the
					// options.
					if((ios=t.indexOf(' '))>=0)
					{
						String tagName = t.substring(0,ios);
						HashMap<String,String> opts = parseOptions(t.substring(ios));
						// make the node and add it to the tree
						if(t.charAt(t.length()-1)=='/') // compressed tag form
						{
							getMenuNode(tagName,opts,parent,root); // this adds it to root's tree
						}
						else
						{
							// An opening tag becomes the current parent, so the tags that follow
							// nest under it until its matching close tag.
							parent = getMenuNode(tagName,opts,parent,root);
						}
					}
					else
					{
						// make the node and add it to the tree
						parent = getMenuNode(t,null,parent,root);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including an unclosed tag, is rethrown with a 1-based line number
				// taken from on, which is the end of the last tag read.
				throw new IllegalArgumentException("Error on line "+findLineNumber(config,on)+": "+ex);
			}
		}

        return root;
    }

	private static final int findLineNumber (String text, int pos)
	{
		int i = 0;
		int lines = 1;
		while (i < pos) {
			if (text.charAt (i++) == '\n') {
				++lines;
			}
		}
		return lines;
	}

    /**
     * A key is a run of characters other than '=', '/', space, tab and newline. An optional
     * ="value" may follow; its closing quote may be left out, and it may hold spaces but not
     * quotes. Excluding '/' keeps a self-closing slash from becoming a key.
     */
    private static final Pattern optionsPattern
		= Pattern.compile ("([^=/ \t\n]+)(?:=\"([^\"]*)\"?)?");
    private static HashMap<String,String> parseOptions (String optsbuf)
    {
		HashMap<String,String> rtn = new HashMap<String,String> ();
		Matcher m = optionsPattern.matcher (optsbuf);

		String key, val;
		while (m.find ()) {
			key = m.group (1);
			val = m.group (2);
			// A bare key counts as a flag, so ` color="#FF0000" hidden` gives {color=#FF0000,
			// hidden=true}.
			if (val == null) val = "true";
			rtn.put (key, val);
		}

		return rtn;
	}

	// result of the last visibility check, used by the mouse handlers
	protected boolean wasVisible=false;
	public boolean isVisible (Map<String,String> config)
	{
		try {
			if(type == IF)
			{
				// If the config has no entry for var, config.get yields null and the equality
				// fails, so an IF node is hidden and an UNLESS node shown. A missing "value"
				// option throws and ends in the fallback below.
				return wasVisible = options.get("value").equals(config.get(options.get("var")));
			}
			if(type == UNLESS)
			{
				return wasVisible=!options.get("value").equals(config.get(options.get("var")));
			}
			if(type == ACCESS)
			{
				// ACCESS nodes read their minimum level from "level"; any other node can restrict
				// itself with an "access" option.
				return wasVisible = canUserAccess(options.get("level"),config.get("credential"));
			}
			if(options.containsKey("access"))
			{
				return wasVisible=canUserAccess(options.get("access"),config.get("credential"));
			}
		} catch (Exception ex) {
			// if the check fails, just display the node
			ex.printStackTrace(); 
		}
		// Reached when no rule applies or a check threw, so errors leave the node shown.
		return wasVisible=true;
	}
	
	// counts the layout units this node takes up
	private final int getDrawableChildCount (Map<String,String> config)
	{
		// These types always use their own greed, whatever their visibility or children. Other
		// types with children count as the sum of their children's counts when visible and as 0
		// when hidden, so an IF holding two buttons counts as 2.
		if(type == BOX || type == COLUMN || type == ROW || type == WARNING ||
		   type == SPACE || type == KEYBOARD || type == MESSAGE_PREVIEW)
		{
			return greed;
		}
		else if(children == null) return isVisible(config) ? greed : 0;
		else
		{
			int n=0;
			if(isVisible(config))
			for(MenuNode child:children)
			{
				n+=child.getDrawableChildCount(config);
			}
			return n;
		}
	}
	
	/** Gets the insets for this node. Typically only boxes are inset. */
	protected Insets getInsets()
	{
		// Zero insets, so plain nodes give their children their whole rectangle.
		return defaultInsets;
	}
	private final Insets defaultInsets=new Insets(0,0,0,0);

	public int x, y, width, height;

	// right(col) and down(row) increment are given and the nodes alignments depend on this
	// this way, a box could receive layout data for a row or column, and it would still
	// align it's children correctly!
	public void layOut (int lx, int ly, int width, int height, int xIncrement, int yIncrement, Map<String,String> config)
	{
		// Keeps the outer rectangle, before insets, for painting and mouse hit testing.
		this.x = lx;
		this.y = ly;
		this.width = width;
		this.height = height;
		if (children != null)
		{
			// Only these types recompute the step. Other types hand their children the parent's
			// increments, so those children keep flowing along the parent's row or column from
			// this node's origin.
			if(type == ROW || type == COLUMN || type == BOX || type == PAGE)
			{
				Insets ins = getInsets();
				lx += ins.left;
				ly += ins.top;
				width -= ins.left + ins.right;
				height -= ins.top + ins.bottom;
				// divide the space by the total greed of the visible children
				int totalGreed=0;
				// Column of height 240 with visible children of greed 1, 2 and 1: totalGreed is 4,
				// so each unit is 60 high and the second child gets 60+(2-1)*60=120.
				for(MenuNode child: children)
				{
					if(child.isVisible(config)) totalGreed += child.getDrawableChildCount(config);
				}
				// With no visible greed, the increments passed in are used unchanged.
				if (totalGreed > 0)
				{
					// Boxes split their space across, like rows.
					if (type == ROW || type == BOX)
					{
						// Integer division drops the remainder: 320 across 3 units gives 106 each,
						// leaving 2 pixels unused.
						width /= totalGreed;
						xIncrement = width;
						yIncrement = 0;
					}
					else if (type == COLUMN || type == PAGE || type == BOX)
					{
						height /= totalGreed;
						xIncrement = 0;
						yIncrement = height;
					}
				}
			}

			for(MenuNode child: children)
			{
				if(child.isVisible(config))
				{
					// add in the greediness of this child to it's width/height here
					int greed = child.greed;
					// Only the flow axis grows with greed, because the increment on the other axis
					// is 0.
					child.layOut(lx, ly, width+(greed-1)*xIncrement, height+(greed-1)*yIncrement, xIncrement, yIncrement, config);
					lx += xIncrement*greed;
					ly += yIncrement*greed;
				}
			}
		}
	}
    
    /**
     * administrator, matched case-insensitively, passes any level. supervisor passes unless
     * administrator is required. user passes unless administrator or supervisor is required.
     * quickpicks passes only when quickpicks is required. Anything else fails, so min "supervisor"
     * with level "user" gives false.
     */
    private boolean canUserAccess (String minLevel, String level) {
        
        if ("administrator".equalsIgnoreCase (level)) return true;

        if ("supervisor".equals (level)
            && !"administrator".equals (minLevel))
        {
            return true;
        }
        else if ("user".equals (level)
            && !"administrator".equals (minLevel)
            && !"supervisor".equals (minLevel))
        {
            return true;
        }
        else if ("quickpicks".equals (level) && "quickpicks".equals (minLevel)) {
            return true;
        }

        return false;
    }
    
    private static final MenuNode getMenuNode (String tag, HashMap<String,String> options, MenuNode parent, MenuNodeRoot root)
    {
		// Tags are matched case-insensitively, while close tags in parse are matched
		// case-sensitively.
		if("button".equalsIgnoreCase(tag)) return new MenuNodeButton(tag,options,parent,root);
		else if("info".equalsIgnoreCase(tag)) return new MenuNodeInfo(tag,options,parent,root);
		else if("column".equalsIgnoreCase(tag)) return new MenuNodeColumn(tag,options,parent,root);
		else if("row".equalsIgnoreCase(tag)) return new MenuNodeRow(tag,options,parent,root);
		else if("page".equalsIgnoreCase(tag)) return new MenuNodePage(tag,options,parent,root);
		else if("box".equalsIgnoreCase(tag)) return new MenuNodeBox(tag,options,parent,root);
		else if("if".equalsIgnoreCase(tag)) return new MenuNode(tag,options,IF,parent,root);
		else if("unless".equalsIgnoreCase(tag)) return new MenuNode(tag,options,UNLESS,parent,root);
		else if("access".equalsIgnoreCase(tag)) return new MenuNode(tag,options,ACCESS,parent,root);
		else if("warning".equalsIgnoreCase(tag)) return new MenuNodeWarning(tag,options,parent,root);
		else if("space".equalsIgnoreCase(tag)) return new MenuNode(tag,options,SPACE,parent,root);
		else if("label".equalsIgnoreCase(tag)) return new MenuNodeLabel(tag,options,parent,root);
		else if("input".equalsIgnoreCase(tag)) return new MenuNodeInput(tag,options,parent,root);
		else if("keyboard".equalsIgnoreCase(tag)) return new MenuNodeKeyboard(tag,options,parent,root);
		else if("messagepreview".equalsIgnoreCase(tag)) return new MenuNodeMessagePreview(tag,options,parent,root);

		// unknown tags produce no node
		return null;
    }


	public void paint (Graphics g, Map<String,String> config)
	{
		// The icon is drawn at the node's origin before the clip check, with the root's widget as
		// observer; the root itself has a null root field, so it casts itself.
		if(backgroundIcon!=null)
		{
			if(root!=null)
				backgroundIcon.paintIcon(root.widget,g,x,y);
			else backgroundIcon.paintIcon(((MenuNodeRoot)this).widget,g,x,y);
		}
		if(!g.hitClip(x,y,width,height)) return; // don't paint what's not visible...
		if(children != null)
		{
			for(MenuNode child: children)
			{
				try {
					// Visibility is rechecked on each paint, which also refreshes wasVisible for
					// the mouse handlers.
					if(child.isVisible(config))
					{
						child.paint(g,config);
					}
				} catch (Exception ex) {
					// a failing child must not stop the others from painting
					ex.printStackTrace();
				}
			}
		}
	}

	/** Implemented interfaces */
	public void mouseClicked (MouseEvent m)
	{
		// Event coordinates are compared with the rectangles stored by layOut; both edges count as
		// inside, so a point on a shared border matches two neighbors.
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				// only the first visible child containing the point gets the click
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mouseClicked(m);
					return;
				}
			}
		}
	}

	/**
	 * Unlike clicks, these events go to every matching visible child, not just the first.
	 */
	public void mouseEntered (MouseEvent m)
	{
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mouseEntered(m);
				}
			}
		}
	}
	public void mouseExited (MouseEvent m)
	{
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mouseExited(m);
				}
			}
		}
	}
	public void mousePressed (MouseEvent m)
	{
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mousePressed(m);
				}
			}
		}
	}
	public void mouseReleased (MouseEvent m)
	{
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mouseReleased(m);
				}
			}
		}
	}
	public void mouseDragged (MouseEvent m)
	{
		int mouseX = m.getX();
		int mouseY = m.getY();

		if(children != null)
		{
			for(MenuNode child: children)
			{
				if(child.wasVisible&&child.x<=mouseX&&mouseX<=child.x+child.width && child.y<=mouseY&&mouseY<=child.y+child.height)
				{
					child.mouseDragged(m);
				}
			}
		}
	}

	/**
	 * The base class only passes the reset on to all children.
	 */
	public void reset()
	{
		if(children != null) for(MenuNode child:children) child.reset();
	}

	// Passed up the tree to whoever does the actual repainting.
	public void repaint ()
	{
		// Moves one level up per call; at a node whose parent is null this call would throw, so
		// the top of the chain needs its own version.
		parent.repaint();
	}
	// this get called by children during their repaint
	public void repaint(int x,int y, int width,int height)
	{
		parent.repaint(x,y,width,height);
	}

	// passed up the tree to the root
	public void fireAction (String action, String param)
	{
		try
		{
			// Exceptions from handlers higher up are printed and swallowed, so they never reach
			// the node that fired the action.
			parent.fireAction(action,param);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void startDisplay ()
	{
		if(children != null)
		{
			for(MenuNode child:children)
			{
				// Visits descendants depth-first in child order; the base class does nothing else.
				child.startDisplay();
			}
		}
	}
	public void stopDisplay ()
	{
		if(children != null) for(MenuNode child:children) child.stopDisplay();
	}
	public boolean needRepaint()
	{
		// True as soon as any descendant asks for a repaint; leaves of the base class never do.
		if(children == null) return false;
		for(MenuNode child:children)
		{
			if(child.needRepaint()) return true;
		}
		return false;
	}
	public void actionPerformed (String action) {} // base class ignores input

	public void assignIDs (MenuNodePage page)
	{
		if(options != null && options.containsKey("id"))
		{
			// Walks the tree in preorder, registering every node that has an "id" option with the
			// page.
			page.ids.put(options.get("id"),this);
		}
		if(children != null) for(MenuNode child:children) child.assignIDs(page);
	}

	// things, like, um, buttons, may have specified targets
	public void assignTargets (MenuNodePage page)
	{
		if(children != null) for(MenuNode child:children) child.assignTargets(page);
	}

	// returns the keyboard we're attached to, if any
	public MenuNodeKeyboard getKeyboard ()
	{
		if(children == null) return null;
		for(MenuNode child:children)
		{
			// Returns the first keyboard found depth-first in child order; a base node never
			// returns itself.
			MenuNodeKeyboard kbd = child.getKeyboard();
			if(kbd != null) return kbd;
		}
		return null;
	}
	
	public MenuNodeInput getInput ()
	{
		if(children == null) return null;
		for(MenuNode child:children)
		{
			MenuNodeInput inpt = child.getInput();
			if(inpt != null) return inpt;
		}
		return null;
	}

	/// The toString ////////////////////////////////////////////////
	public String toString()
	{
		StringBuffer b = new StringBuffer();

		if(children!=null && children.size()>0)
		{
			if(tag != null)
			{
				b.append(tag);
				b.append(" ["+x+","+y+" "+width+"x"+height+"] ");
				if(options!=null && !"".equals(options))
				{
					b.append(' ');
					b.append(options);
				}
				b.append('\n');
			}
			for(int i=0;i<children.size();i++)
			{
				b.append("    ");
				// Nested text is indented by replacing each newline, so every level shifts four
				// more spaces.
				b.append(children.get(i).toString().replaceAll("\n","\n    ").trim());
				b.append('\n');
			}
		}
		else
		{
			// Childless nodes print on one line: tag, rectangle, options.
			return tag
			+ " ["+x+","+y+" "+width+"x"+height+"] "
			+ (options!=null ? " "+options+"\n" : "\n") ;
		}

		return b.toString();
	}

	// debugging entry point: parses a menu file and prints the laid-out pages
	public static void main (String[] args)
    throws IOException
	{
		System.out.println("Reading file: "+args[0]);
		// Expects the menu file path as the first argument.
		MenuNodeRoot root = MenuNode.parse(FileUtils.slurp(args[0]));

		java.util.ArrayList<MenuNode> pages = root.children;
		System.out.println("parse tree:");

		java.util.HashMap<String,String> config = new java.util.HashMap<String,String>();
		// The administrator credential passes every access check, so all access-restricted nodes
		// are laid out and printed.
		config.put("credential","administrator");
		for(MenuNode page:pages)
		{
			// Each page gets a 320x240 area, and the zero increments are replaced inside layOut
			// for container types.
			page.layOut(0,0,320,240, 0,0, config);
			System.out.println(page);
		}
	}

}
