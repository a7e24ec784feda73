package com.seltanex.formats;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.Mathe;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiNode
{
	//Tree structure
	public final MultiNode parent;
	public final MultiNode root;
	public ArrayList<MultiNode> children;
	public String text;
	public String tag;
	public String optionsString;
	public HashMap<String, Number> options;
	public int position;
	public boolean synthetic;
	int pageTime;
	public boolean visible;
	public boolean hasFields = false;
	public boolean hasGraphics = false;
	
	//Styles
	public int characterSpacing = -1;
	public int pageBackground;
	public int foreground;
	public boolean flash;
	public boolean flashOnFirst;
	public int flashOnTime;
	public int flashOffTime;
	public int font;
	public int lineJustification;
	public int pageJustification;
	public int pageOnTime;
	public int pageOffTime;
	public int tr_x = 1, tr_y = 1, tr_width = 0, tr_height = 0;
	//For words in lines.
	public DisplayFont displayFont = null;
	public int width = 0, height = 0, padding_left = 0, padding_right = 0, padding_top = 0, x = 0, y = 0;
	public boolean cacheValid = false;
	public int frameCount;
	public int frameIndex;

	protected OperatingEnvironment environment;
	
	//This MultiNode is just a whitespace character and can be trimmed from the front and back of lines.
	public final boolean whitespace;
	
	
	
	//Root node constructor.
	public MultiNode(OperatingEnvironment environment)
	{
		this.environment = environment;
		parent = null;
		children = new ArrayList<MultiNode>();
		root = this;
		position = 0;
		visible = false;
		whitespace = false;
	}

	
	
	//Tag node constructor
	private MultiNode(MultiNode parent, String tag, String options, boolean synthetic, int pos, OperatingEnvironment environment)
	{
		this.environment = environment;
		this.parent = parent;
		root = parent.root;
		text = null;
		this.tag = tag;
		this.optionsString = options;
		// find the earliest parent that is an NP we'll use that info later.
		MultiNode page = parent;
		while ( page != null && !"np".equals(page.tag) ) {
			page = page.parent;
		}
		this.options = parseOptions(environment, tag, options, root, page, pos);
		this.synthetic = synthetic;
		position = pos;
		visible = isTagVisible(tag);
		whitespace = false;
		parent.addChild(this);
		copyStyleData();
	}

	
	
	//Text node constructor
	private MultiNode(MultiNode parent, String text, int pos, OperatingEnvironment environment)
	{
		this.environment = environment;
		this.parent = parent;
		this.text = text;
		this.tag = null;
		this.optionsString = null;
		this.options = null;
		this.synthetic = false;
		position = pos;
		whitespace = isTextWhitespace(text);
		visible = ! whitespace;
		parent.addChild(this);
		root = parent.root;
		copyStyleData();
	}
	
	
	
	private boolean isTextWhitespace(String text)
	{
		int len = text.length();
		
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && !('\u2000' <= c && c <= '\u200a') && c != '\u2028' && c != '\u2029' && c!= '\u202f' && c != '\u205f' && c != '\u3000')
				return false;
		}
		
		return true;
	}


	private void copyStyleData()
	{
		characterSpacing = root.characterSpacing;
		pageBackground = root.pageBackground;
		foreground = root.foreground;
		flash = root.flash;
		flashOnFirst = root.flashOnFirst;
		flashOnTime = root.flashOnTime;
		flashOffTime = root.flashOffTime;
		font = root.font;
		lineJustification = root.lineJustification;
		pageJustification = root.pageJustification;
		pageOnTime = root.pageOnTime;
		pageOffTime = root.pageOffTime;
		tr_x = root.tr_x;
		tr_y = root.tr_y;
		tr_width = root.tr_width;
		tr_height = root.tr_height;
	}

	public void addChild(MultiNode n)
	{
		if (children  == null)
			children = new ArrayList<MultiNode>();
		children.add(n);
	}
	
	private static final String[] INVISIBLE_TAGS =
	{ "cb", "pb", "cf", "cr", "fl", "/fl", "fo", "jl", "jp", "ms", "/ms", "mv", "nl", "np", "p", "sc", "/sc", "tr" };

	public static boolean isTagVisible(String tag)
	{
		for (String t : INVISIBLE_TAGS)
			if (t.equals(tag))
				return false;
		return true;
	}
	


	public static String replaceCharacterLiteralTags(String msg)
	{
		if (msg.indexOf("[hc") == -1 )
			return msg;
		StringBuffer b = new StringBuffer();
		int pos = 0;
		int start, end;
		while ((start = msg.indexOf("[hc", pos)) != -1)
		{
			if (start > pos)
				b.append(msg.substring(pos, start));
			end = msg.indexOf(']', start);

			if (end == -1)
			{
				throw new IllegalArgumentException("MULTI 1 " + start + " hex character tag with no closing square brace");
			}

			if (end > start + 7)
			{
				throw new IllegalArgumentException("MULTI 4 " + start
				        + " a maximum of 4 digits are permitted for the hex code of a hex character");
			}

			char code = (char) Integer.parseInt(msg.substring(start + 3, end), 16);
			if (code == '[')
				b.append("[[");
			else if (code == ']')
				b.append("]]");
			else
				b.append(code);
			pos = end + 1;
		}

		if (msg.length() > pos)
			b.append(msg.substring(pos));

		return b.toString();
	}

	private static final String leftEscapeSequence = new String(new char[] { '\u0002','\u0002' });
	private static final String rightEscapeSequence = new String(new char[] { '\u0003','\u0003' });
	private static final char LEFT_BRACE = '\u0002';
	private static final char RIGHT_BRACE = '\u0003';

	private static String transformBraces(String msg) {
		msg = msg.replace( '[', LEFT_BRACE );
		msg = msg.replace( ']', RIGHT_BRACE );

		msg = msg.replaceAll(leftEscapeSequence,"[");
		msg = msg.replaceAll(rightEscapeSequence,"]");
		return msg;
	}


	static public MultiNode parseString(OperatingEnvironment environment, String message) throws IllegalArgumentException
	{
		message = replaceCharacterLiteralTags(message);
		message = transformBraces(message);

		int pos = 0, next = 0, len = message.length();
		boolean inTag = false;

		MultiNode root = new MultiNode(environment);
		root.pageOnTime = Integer.parseInt(environment.getConfiguration("MULTI Page On Time"));
		root.pageOffTime = Integer.parseInt(environment.getConfiguration("MULTI Page Off Time"));
		root.font = Integer.parseInt(environment.getConfiguration("MULTI Font"));
		root.lineJustification = Integer.parseInt(environment.getConfiguration("MULTI Justification Line"));
		root.pageJustification = Integer.parseInt(environment.getConfiguration("MULTI Justification Page"));

		// Always start with a page.
		MultiNode current = new MultiNode(root, "np", "", true, 0, environment);
		// This creates the default 1,1,0,0 TR.
		current = new MultiNode(current, "tr", "1,1,0,0", true, 0, environment);
		// Start with a line.
		current = new MultiNode(current, "nl", "", true, 0, environment);

		while (pos < len)
		{
			if (!inTag)
			{
				next = message.indexOf(LEFT_BRACE, pos);

				String piece;

				if (next != -1) {
					/* we found a tag, so lets make some text */
					inTag = true;
					piece = message.substring(pos, next);
				} else
					piece = message.substring(pos);

				if ( next != pos ) {

					if (root.lineJustification == 5) {

						if ( piece.startsWith( " ") ) {
							new MultiNode(current, " ", pos, environment);
						}
						
						String[] words = piece.split("\\s+");
						for (int i = 0; i < words.length; i++) {
							// The leading space already has its own node.
							if (words[i].length() == 0 && piece.startsWith(" ")) {
								continue;
							}
							/* not sure if we need to set the real position parameter and
							 * how we'd go about doing it if we needed to.
							 */
							new MultiNode(current, words[i], pos, environment);
							if ( i < words.length - 1) {
								new MultiNode(current, " ", pos, environment);
							}
						}

						if ( piece.endsWith(" ") ) {
							// last character when in TR justified mode is a space character.
							new MultiNode(current, " ", pos+piece.length(), environment); // add a pointless space char.
						}

					} else {

						new MultiNode(current, piece, pos, environment);

					}
				}
			}
			else
			{
				next = message.indexOf(RIGHT_BRACE, pos);
				if (next == -1)
					throw new IllegalArgumentException("MULTI 1 " + pos + " Unclosed tag: [" + message.substring(pos));
				inTag = false;
				String piece = message.substring(pos, next);
				int pieceLength = piece.length();
				String tag = parseTag(piece, pos);
				int tagLength = tag.length();
				String options = null;
				if (tagLength < pieceLength)
					options = piece.substring(tagLength);
				if (tag.charAt(0) != '/')
				{
					// This is an open tag.
					if ("np".equals(tag)) {
						// close off the current page before starting a new one.
						current = new MultiNode(findParent(current,tag), tag, options, false, pos, environment);
						// Reset TextRectangle to defaults.
						String trOpts = "1,1,0,0";
						current = new MultiNode(current, "tr", trOpts, true, pos, environment);
						// Force a new line at the start of each page.
						current = new MultiNode(current, "nl", null, true, pos, environment);
					} else if ("tr".equals(tag)) {
						// close off the current text rectangle.
						current = new MultiNode(findParent(current,tag), tag, options, false, pos, environment);
						// Force a new line at the start of each TR.
						current = new MultiNode(current, "nl", null, true, pos, environment);
					} else if ("nl".equals(tag)) {
						// close off the current line and start a new one.
						current = new MultiNode(findParent(current,tag), tag, options, false, pos, environment);
					} else {
						// Just make this node's parent be current node.
						new MultiNode(current, tag, options, false, pos, environment);
					}
				}
				else
				{
					// This is a close tag.
					
					// we're closing a tag, so start popping up the current tree
					// until the close tag matches
					// When it does, make the parent of the last matching tag the current.
					// If we don't find a match, just add the closing tag as a normal child
					MultiNode match = current;
					String baseTag = tag.substring(1);
					while (match.parent != null && !baseTag.equals(match.tag)) {
						match = match.parent;
					}
					if (match != null && baseTag.equals(match.tag)) {
						System.out.println("matched to "+match.tag+", moving up to "+match.parent.tag);
						// Continue from the parent of the matching tag.
						current = match.parent;
					} else {
						// Just make this node's parent be current node.
						new MultiNode(current, tag, options, false, pos, environment);
					}

				}
			}
			if (next != -1)
				pos = next + 1;
			else
				pos = len;
		}

		return root;
	}

	private static MultiNode findParent(MultiNode current, String tag) {
		// Walk up the tree until a node with the same tag is found and return its parent.
		// If there is no such node, return the current node.
		MultiNode match = current;
		while (match.parent != null && !tag.equals(match.tag)) {
			match = match.parent;
		}
		if (match.parent == null) {
			match = current;
		} else {
			match = match.parent;
		}
		return match;
	}

	
	private static String parseTag(String t, int pos)
	{
		if (t.charAt(0) == '/')
		{
			if (t.regionMatches(true, 1, "fl", 0, 2))
				return "/fl";
			if (t.regionMatches(true, 1, "sc", 0, 2))
				return "/sc";
			throw new IllegalArgumentException("MULTI 1 " + pos + " no such closing tag as \"" + t + "\"");
		}
		if (t.regionMatches(true, 0, "cb", 0, 2))
			return "cb";
		if (t.regionMatches(true, 0, "pb", 0, 2))
			return "pb";
		if (t.regionMatches(true, 0, "cf", 0, 2))
			return "cf";
		if (t.regionMatches(true, 0, "cr", 0, 2))
			return "cr";
		if (t.regionMatches(true, 0, "fl", 0, 2))
			return "fl";
		if (t.regionMatches(true, 0, "fo", 0, 2))
			return "fo";
		if (t.regionMatches(true, 0, "f", 0, 1))
			return "f";
		if (t.regionMatches(true, 0, "g", 0, 1))
			return "g";
		if (t.regionMatches(true, 0, "hc", 0, 2))
			return "hc";
		if (t.regionMatches(true, 0, "jl", 0, 2))
			return "jl";
		if (t.regionMatches(true, 0, "jp", 0, 2))
			return "jp";
		if (t.regionMatches(true, 0, "ms", 0, 2))
			return "ms";
		if (t.regionMatches(true, 0, "mv", 0, 2))
			return "mv";
		if (t.regionMatches(true, 0, "nl", 0, 2))
			return "nl";
		if (t.regionMatches(true, 0, "np", 0, 2))
			return "np";
		if (t.regionMatches(true, 0, "p", 0, 1))
			return "p";
		if (t.regionMatches(true, 0, "sc", 0, 2))
			return "sc";
		if (t.regionMatches(true, 0, "tr", 0, 2))
			return "tr";
		throw new IllegalArgumentException("MULTI 3 " + pos + " no such tag as \"" + t + "\"");
	}

	private static boolean tagCanHaveChildren(String tag)
	{
		if ("nl".equalsIgnoreCase(tag))
			return true;
		if ("np".equalsIgnoreCase(tag))
			return true;
		if ("tr".equalsIgnoreCase(tag))
			return true;

		return false;
	}

	private static HashMap<String, Number> parseOptions(OperatingEnvironment environment, String tag, String options, MultiNode root, MultiNode page, int pos)
			throws NumberFormatException
	{
		/* Color Background */
		if ("cb".equals(tag))
		{
			if (!("0".equals(options)) && !("true".equals(environment.getConfiguration("NTCIP Me More Gently")))) {
				throw new IllegalArgumentException("MULTI 3 " + pos + " Background Color is not supported");
			}
			return new HashMap<String,Number>();
		}

		/* Color Page Background */
		else if ("pb".equals(tag))
		{
			if (!("true".equals(environment.getConfiguration("NTCIP Me More Gently")))) {
				throw new IllegalArgumentException("MULTI 3 " + pos + " Page Background is not supported");
			}
			return new HashMap<String,Number>();
		}

		/* Color Foreground */
		else if ("cf".equals(tag))
		{
			if (!("1".equals(options)) && !("true".equals(environment.getConfiguration("NTCIP Me More Gently")))) {
				throw new IllegalArgumentException("MULTI 3 " + pos + " Foreground Color is not supported");
			}
			return new HashMap<String,Number>();
		}

		/* Color Rectangle */
		else if ("cr".equals(tag))
		{
			if (options == null || "".equals(options))
				throw new IllegalArgumentException("MULTI 1 " + pos + " Color Rectangle tag without a character specified.");
			int comma1 = options.indexOf(',');
			if (comma1 == -1)
				throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
			int comma2 = options.indexOf(',', comma1 + 1);
			if (comma2 == -1)
				throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
			int comma3 = options.indexOf(',', comma2 + 1);
			if (comma3 == -1)
				throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
			int comma4 = options.indexOf(',', comma3 + 1);
			if (comma4 == -1)
				throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
			int comma5 = options.indexOf(',', comma4 + 1);
			int comma6 = options.indexOf(',', comma5 + 1);

			HashMap<String, Number> map = new HashMap<String, Number>(7);
			map.put("x", new Integer(options.substring(0, comma1)));
			map.put("y", new Integer(options.substring(comma1 + 1, comma2)));
			map.put("Width", new Integer(options.substring(comma2 + 1, comma3)));
			map.put("Height", new Integer(options.substring(comma3 + 1, comma4)));
			if (comma5 == -1)
			{ // a grayscale color
				map.put("Color", new Integer(options.substring(comma4 + 1)));
			}
			else
			{ // an RGB color
				map.put("Red", new Integer(options.substring(comma4 + 1, comma5)));
				map.put("Green", new Integer(options.substring(comma5 + 1, comma6)));
				map.put("Blue", new Integer(options.substring(comma6 + 1)));
			}
			if (!"true".equals(environment.getConfiguration("NTCIP Me More Gently"))) {
				throw new IllegalArgumentException("MULTI 3 " + pos + " Color Rectangles are not supported");
			}
			return map;
		}

		else if ("fl".equals(tag))
		{
			HashMap<String, Number> map = new HashMap<String, Number>(3);
			map.put("On Time", new Integer(environment.getConfiguration("MULTI Flash On")));
			map.put("Off Time", new Integer(environment.getConfiguration("MULTI Flash Off")));
			map.put("On First", new Integer(1));
			if (options != null && !"".equals(options))
			{
				int oIndex = options.indexOf('o');
				if (oIndex != -1)
				{
					int tIndex = options.indexOf('t', oIndex);
					if (tIndex == -1)
						map.put("Off Time", new Integer(options.substring(oIndex + 1)));
					else
						map.put("Off Time", new Integer(options.substring(oIndex + 1, tIndex)));
				}
				oIndex = options.indexOf('t');
				if (oIndex != -1)
				{
					int tIndex = options.indexOf('o', oIndex);
					if (tIndex == -1)
						map.put("On Time", new Integer(options.substring(oIndex + 1)));
					else
						map.put("On Time", new Integer(options.substring(oIndex + 1, tIndex)));
				}
				oIndex = options.indexOf('o');
				int tIndex = options.indexOf('t');
				if (oIndex < tIndex)
					map.put("On First", new Integer(0));
				else
					map.put("On First", new Integer(1));
			}
			root.flash = true;
			root.flashOnTime = map.get("On Time").intValue();
			root.flashOffTime = map.get("Off Time").intValue();
			root.flashOnFirst = map.get("On First").intValue() == 1;

			return map;
		}
		else if ("/fl".equals(tag))
		{
			root.flash = false;
			root.flashOnTime = 0;
			root.flashOffTime = 0;
			return null;
		}

		else if ("fo".equals(tag))
		{
			HashMap<String, Number> map = new HashMap<String, Number>(1);
			map.put("Font ID", new Integer(environment.getConfiguration("MULTI Font")));
			if (options != null && !"".equals(options))
			{
				String id;
				int comma = options.indexOf(',');
				if (comma == -1)
					id = options;
				else
					id = options.substring(0, comma);
				map.put("Font ID", new Integer(id));
			}
			root.font = map.get("Font ID").intValue();
			return map;
		}

		else if ("f".equals(tag))
		{
			if (options == null || "".equals(options))
				throw new IllegalArgumentException("MULTI 8 " + pos + " A field tag without an ID");

			root.hasFields = true;

			HashMap<String, Number> map = new HashMap<String, Number>(2);
			int comma = options.indexOf(',');
			if (comma == -1)
				map.put("Field ID", new Integer(options));
			else
			{
				map.put("Field ID", new Integer(options.substring(0, comma)));
				map.put("Max Length", new Integer(options.substring(comma + 1)));
			}
			return map;
		}
		else if ("g".equals(tag))
		{
			if (options == null || "".equals(options))
				throw new IllegalArgumentException("MULTI 8 " + pos + " A graphic must have at least its ID");

			root.hasGraphics = true;

			HashMap<String, Number> map = new HashMap<String, Number>(1);
			String id;
			int comma = options.indexOf(',');
			if (comma == -1)
				id = options;
			else
				id = options.substring(0, comma);
			map.put("ID", new Integer(id));
			if (comma == -1)
			{
				map.put("x", new Integer(1));
				map.put("y", new Integer(1));
			}
			else
			{
				int comma2 = options.indexOf(',', comma + 1);
				if (comma2 == -1)
					throw new IllegalArgumentException("MULTI 1 " + pos + " mal-formed graphic tag");
				map.put("x", new Integer(options.substring(comma + 1, comma2)));
				comma = comma2 + 1;
				comma2 = options.indexOf(',', comma);
				if (comma2 == -1)
					map.put("y", new Integer(options.substring(comma)));
				else
					map.put("y", new Integer(options.substring(comma, comma2)));
				if (comma2 != -1)
					map.put("Graphic CRC", new Integer(Integer.parseInt(options.substring(comma2 + 1), 16)));
			}
			return map;
		}

		else if ("hc".equals(tag))
		{
			if (options == null || "".equals(options))
				throw new IllegalArgumentException("MULTI 7 " + pos + " hc tag without a character specified.");
			HashMap<String, Number> map = new HashMap<String, Number>(1);
			map.put("Value", new Integer(Integer.parseInt(options, 16)));
			return map;
		}

		else if ("jl".equals(tag))
		{
			HashMap<String, Number> map = new HashMap<String, Number>(1);
			if (options != null && !"".equals(options))
				map.put("Code", new Integer(options));
			else
				map.put("Code", new Integer(environment.getConfiguration("MULTI Justification Line")));
			root.lineJustification = map.get("Code").intValue();
			return map;
		}

		else if ("jp".equals(tag))
		{
			HashMap<String, Number> map = new HashMap<String, Number>(1);
			if (options != null && !"".equals(options))
				map.put("Code", new Integer(options));
			else
				map.put("Code", new Integer(environment.getConfiguration("MULTI Justification Page")));
			root.pageJustification = map.get("Code").intValue();
			return map;
		}

		else if ("ms".equals(tag))
			throw new IllegalArgumentException("MULTI 3 " + pos + " There are no Solar Technology Inc. specific MULTI tags");
		else if ("mv".equals(tag))
			throw new IllegalArgumentException("MULTI 3 " + pos + " Scrolling text is not supported.");

		else if ("nl".equals(tag))
		{
			if (options != null && !"".equals(options))
			{
				HashMap<String, Number> map = new HashMap<String, Number>(1);
				map.put("Line Spacing", new Integer(options));
				return map;
			}
			return null;
		}
		else if ("np".equals(tag))
			return null;

		else if ("p".equals(tag))
		{
			HashMap<String, Number> map = new HashMap<String, Number>(2);
			map.put("On Time", new Integer(environment.getConfiguration("MULTI Page On Time")));
			map.put("Off Time", new Integer(environment.getConfiguration("MULTI Page Off Time")));
			if (options != null && !"".equals(options))
			{
				int oIndex = options.indexOf('o');
				if (oIndex != -1)
				{
					int tIndex = options.indexOf('t', oIndex);
					if (tIndex == -1)
						map.put("Off Time", new Integer(options.substring(oIndex + 1)));
					else
						map.put("Off Time", new Integer(options.substring(oIndex + 1, tIndex)));
				}
				else
					map.put("Off Time", new Integer(environment.getConfiguration("MULTI Page Off Time")));
				oIndex = options.indexOf('t');
				if (oIndex != -1)
				{
					int tIndex = options.indexOf('o', oIndex);
					if (tIndex == -1)
						map.put("On Time", new Integer(options.substring(oIndex + 1)));
					else
						map.put("On Time", new Integer(options.substring(oIndex + 1, tIndex)));
				}
				else
					map.put("On Time", new Integer(environment.getConfiguration("MULTI Page On Time")));
			}
			root.pageOnTime = map.get("On Time").intValue();
			root.pageOffTime = map.get("Off Time").intValue();
			if ( page != null ) {
				page.pageOnTime = root.pageOnTime;
				page.pageOffTime = root.pageOffTime;
			}

			return map;
		}

		else if ("sc".equals(tag))
		{
			if (options != null && !"".equals(options))
			{
				HashMap<String, Number> map = new HashMap<String, Number>(1);
				map.put("Spacing", new Integer(options));
				root.characterSpacing = map.get("Spacing").intValue();
				return map;
			}
			else
				return null;
		}
		else if ("/sc".equals(tag))
		{
			root.characterSpacing = -1;
			return null;
		}

		else if ("tr".equals(tag))
		{
			if (options != null && !"".equals(options))
			{
				HashMap<String, Number> map = new HashMap<String, Number>();
				int comma1 = options.indexOf(',');
				if (comma1 == -1)
					throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
				map.put("x", new Integer(options.substring(0, comma1)));
				int comma2 = options.indexOf(',', comma1 + 1);
				if (comma2 == -1)
					throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
				map.put("y", new Integer(options.substring(comma1 + 1, comma2)));
				int comma3 = options.indexOf(',', comma2 + 1);
				if (comma3 == -1)
					throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
				map.put("width", new Integer(options.substring(comma2 + 1, comma3)));
				map.put("height", new Integer(options.substring(comma3 + 1)));

				root.tr_x = map.get("x").intValue();
				root.tr_y = map.get("y").intValue();
				root.tr_width = map.get("width").intValue();
				root.tr_height = map.get("height").intValue();

				return map;
			}
			else
				throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
		}
		return null;
	}

	public void adjustForSinglePageIfThereIsOnlyOnePage()
	{
		if (root != this)
			throw new IllegalArgumentException("MULTI 9 0 MultiNode.adjustForSinglePageIfThereIsOnlyOnePage() may only be called on a root node");
		if (children.size() != 1)
			return; // There is more then one page, this doesn't apply.
			
		// Only a single page, make it display for a long time.
		MultiNode page = children.get(0);
		page.pageOffTime = 0;
		pageOffTime = 0;
			
		// Adjust page on time if the amount of text can flash and we want to see it flash through a whole
		// bunch of states.
		// We're going to aim to hit the same flash state each time the sign text changes, so we need to
		// take the LCM of the flashes on and flashes off. ??? Not sure if that is totally accurate, because
		// both the flash on and the flash off might be smaller then the other possible flashes.
		ArrayList<Integer> cycleTimes = new ArrayList<Integer>();
		for (MultiNode area : page.children) {
			for (MultiNode line : area.children) {
				if (line.children != null) {
					for (MultiNode n : line.children) {
						if ("fl".equals(n.tag)) {
							cycleTimes.add(n.flashOnTime + n.flashOffTime);
						}
					}
				}
			}
		}

		int lcm;
		if (cycleTimes.size() != 0) {
			lcm = cycleTimes.get(0);
			for ( int i = 1; i< cycleTimes.size(); i++)
				lcm = Mathe.lcm(lcm, cycleTimes.get(i));

			page.pageOnTime = lcm;
			pageOnTime = lcm;
		} else {
			lcm = 20;
			page.pageOnTime = lcm;
			pageOnTime = lcm;
		}
		
		// push the page times on down to all the child nodes.
		for (MultiNode area : page.children) {
			for (MultiNode line : area.children) {
				if (line.children != null) {
					for (MultiNode n : line.children) {
						n.pageOnTime = pageOnTime;
						n.pageOffTime = pageOffTime;
					}
				}
			}
		}

	}

	public int calculateLastCharacterSpacing()
	{
		if (characterSpacing == -1)
		{
			if (text == null)
				return 0;
			else
				return displayFont.get(text.charAt(text.length() - 1)).spacing_right;
		}
		else
			return characterSpacing;
	}

	public int calculateFirstCharacterSpacing()
	{
		if (characterSpacing == -1)
		{
			if (text == null)
				return 0;
			else
				return displayFont.get(text.charAt(0)).spacing_right;
		}
		else
			return characterSpacing;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();

		if (children != null && children.size() > 0) {
			if (tag != null) {
				b.append(tag);
				if (options != null && !"".equals(options)) {
					b.append(" ");
					b.append(options);
				}
				b.append("\n");
			}

			for (int i = 0; i < children.size(); i++) {
				b.append("    ");
				b.append( children.get(i).toString().replaceAll("\n", "\n    ").trim() );
				b.append("\n");
			}
		} else if (tag != null) {
			b.append(tag);
			if (options == null)
				b.append("\n");
			else
				b.append(" ").append(options).append("\n");
		} else {
			b.append('"').append(text).append("\" (fl:").append(flash).append(")" ).append("\n");
		}

		return b.toString();
	}
}
