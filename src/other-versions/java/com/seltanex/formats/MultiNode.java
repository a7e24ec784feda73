package com.seltanex.formats;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.Mathe;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A parsed representation of a MULTI string.
 * These are arranged in a tree structure that represents the hierarchy
 * of the MULTI tags.  The root node is typically a pseudo-node: it
 * has no content of its own and is not "nl" or "np" so it is not
 * shown in the toString() display, but it holds the default parameters
 * (character spacing, foreground color, font, justifications, etc.)
 * for the entire message.
 **/

public class MultiNode {
    public final MultiNode parent;
    public final MultiNode root;
    public ArrayList<MultiNode> children;
    
    public String text;
    public String tag;
    public String optionsString;
    public HashMap<String,Number> options;
    
    public int position;
    public boolean synthetic;
    
    int pageTime;
    
    public boolean visible;
    
    // Set on the root when the message contains field or graphic tags.
    public boolean hasFields = false;
    public boolean hasGraphics = false;
    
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
    public int tr_x = 1;
    public int tr_y = 1;
    public int tr_width = 0;
    public int tr_height = 0;
    
    
    public DisplayFont displayFont = null;
    
    // Calculated at runtime.
    public int width = 0;
    public int height = 0;
    public int padding_left = 0;
    public int padding_right = 0;
    public int padding_top = 0;
    public int x = 0;
    public int y = 0;
    
    public boolean cacheValid = false;
    public int frameCount;
    public int frameIndex;
    
    protected OperatingEnvironment environment;
    
    public final boolean whitespace;
    
    public MultiNode(OperatingEnvironment environment) {
        this.environment = environment;
        parent = null;
        children = new ArrayList<MultiNode>();
        root = this;
        position = 0;
        visible = false;
        whitespace = false;
    }
    
    private MultiNode(MultiNode parent, String tag, String options, boolean synthetic, int pos, OperatingEnvironment environment) {
        this.environment = environment;
        this.parent = parent;
        root = parent.root;
        text = null;
        this.tag = tag;
        this.optionsString = options;
        
        MultiNode page;
        for(page = parent; page != null && !"np".equals(page.tag); page = page.parent);
        
        this.options = parseOptions(environment, tag, options, root, page, pos);
        this.synthetic = synthetic;
        position = pos;
        visible = isTagVisible(tag);
        whitespace = false;
        parent.addChild(this);
        copyStyleData();
    }
    
    private MultiNode(MultiNode parent, String text, int pos, OperatingEnvironment environment) {
        this.environment = environment;
        this.parent = parent;
        this.text = text;
        this.tag = null;
        this.optionsString = null;
        this.options = null;
        synthetic = false;
        position = pos;
        whitespace = isTextWhitespace(text);
        visible = !whitespace;
        parent.addChild(this);
        root = parent.root;
        copyStyleData();
    }
    
    
    private boolean isTextWhitespace(String text) {
        int len = text.length();
        for(int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if(c != ' ' && c != '\t' && c != '\n' && c != '\r'
                    && !('\u2000' <= c && c <= '\u200a')
                    && c != '\u2028' && c != '\u2029' && c != '\u202f'
                    && c != '\u205f' && c != '\u3000') {
                return false;
            }
        }
        return true;
    }
    
    
    private void copyStyleData() {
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
    
    
    public void addChild(MultiNode n) {
        if(children == null) {
            this.children = new ArrayList<MultiNode>();
        }
        
        children.add(n);
    }
    
    
    private static final String[] INVISIBLE_TAGS = { "cb", "pb", "cf", "cr",
                                                     "fl", "/fl", "fo", "jl",
                                                     "jp", "ms", "/ms", "mv",
                                                     "nl", "np", "p", "sc", "/sc", "tr" };
    
    public static boolean isTagVisible(String tag) {
        for(String t: INVISIBLE_TAGS) {
            if(t.equals(tag))
                return false;
        }
        return true;
    }
    
    
    /** Control characters that stand in for the tag brackets while parsing. */
    private static final char LEFT_BRACE = '\u0002';
    private static final char RIGHT_BRACE = '\u0003';
    
    public static String replaceCharacterLiteralTags(String msg) {
        if(msg.indexOf("[hc") == -1)
            return msg;
        
        StringBuffer buffer = new StringBuffer();
        
        int pos = 0;
        int startIndex;
        while((startIndex = msg.indexOf("[hc", pos)) != -1) {
            if(startIndex > pos)
                buffer.append(msg.substring(pos, startIndex));
            
            int endIndex = msg.indexOf(']', startIndex);
            if(endIndex == -1)
                throw new IllegalArgumentException("MULTI 1 " +
                                                   startIndex +
                                                   " hex character tag with no closing square brace");
            
            if(endIndex > startIndex + 7)
                throw new IllegalArgumentException("MULTI 4 " +
                                                   startIndex +
                                                   " a maximum of 4 digits are permitted for the hex code of a hex character");
            
            char code = (char)Integer.parseInt(msg.substring(startIndex + 3, endIndex), 16);
            
            if(code == '[')
                buffer.append("[["); // escape combine this "bracket" with the next bracket
            else if(code == ']')
                buffer.append("]]"); // escape combine this "bracket" with the previous bracket
            else
                buffer.append(code);
            
            pos = endIndex + 1;
        }
        
        if(msg.length() > pos)
            buffer.append(msg.substring(pos));
        
        return buffer.toString();
    }
    
    private static final String leftEscapeSequence = new String(new char[] {LEFT_BRACE,LEFT_BRACE});
    private static final String rightEscapeSequence = new String(new char[] {RIGHT_BRACE,RIGHT_BRACE});
    
    private static String transformBraces(String msg) {
        msg = msg.replace('[', LEFT_BRACE);
        msg = msg.replace(']', RIGHT_BRACE);
        msg = msg.replaceAll(leftEscapeSequence, "[");
        msg = msg.replaceAll(rightEscapeSequence, "]");
        
        return msg;
    }
    
    
    
    /**
     * Create a nested structure of MULTI nodes.
     *
     * @param message
     * The raw MULTI string.
     * @throws IllegalArgumentException if there is something wrong with the MULTI string
     */
    public static MultiNode parseString(OperatingEnvironment environment, String message) throws IllegalArgumentException {
        // Replace all [hcXX] tags with literal characters.
        message = replaceCharacterLiteralTags(message);
        
        // Turn tag brackets into control characters; doubled brackets become literal brackets.
        message = transformBraces(message);
        
        int pos = 0;
        int next = 0;
        
        int len = message.length();
        
        boolean inTag = false;
        
        MultiNode root = new MultiNode(environment);
        root.pageOnTime = Integer.parseInt(environment.getConfiguration("MULTI Page On Time"));
        root.pageOffTime = Integer.parseInt(environment.getConfiguration("MULTI Page Off Time"));
        root.font = Integer.parseInt(environment.getConfiguration("MULTI Font"));
        root.lineJustification = Integer.parseInt(environment.getConfiguration("MULTI Justification Line"));
        root.pageJustification = Integer.parseInt(environment.getConfiguration("MULTI Justification Page"));
        
        // Set up a synthetic "np" node.
        MultiNode current = new MultiNode(root, "np", "", true, 0, environment);
        // Make a new text area with the whole background.
        current = new MultiNode(current, "tr", "1,1,0,0", true, 0, environment);
        // Start the first line of text.
        current = new MultiNode(current, "nl", "", true, 0, environment);
        
        String tag;
        
        while(pos < len) {
            if(!inTag) {
                //We're not already processing a tag so we start a new node.
                next = message.indexOf(LEFT_BRACE, pos);
                String piece;
                if(next != -1) {
                    inTag = true;
                    piece = message.substring(pos , next);
                } else {
                    //If we're not in a tag and we're out of tags
                    //then this is the end of the document.
                    piece = message.substring(pos);
                }
                if(next != pos) {
                    //Create a "text" node (a text node is one with no children)
                    //if the piece of text we found is non-empty.
                    if(root.lineJustification != 5) {
                        // Only full justification puts single words in their own nodes.
                        new MultiNode(current, piece, pos, environment);
                    } else {
                        // this piece starts with a space?
                        if(piece.startsWith(" ")) {
                            new MultiNode(current, " ", pos, environment);
                        }
                        
                        // Split the piece into words & spaces.
                        String[] words = piece.split("\\s+");
                        
                        // Add the words to the heirarchy.
                        for(int i = 0; i < words.length; i++) {
                            // The leading space already has its own node.
                            if(words[i].length() == 0 && piece.startsWith(" ")) {
                                continue;
                            }
                            new MultiNode(current, words[i], pos, environment);
                            
                            // Add spaces as separate nodes.
                            // But don't add a space after the last word.
                            if(i < words.length - 1) {
                                new MultiNode(current, " ", pos, environment);
                            }
                        }
                        
                        // this piece ends with a space?
                        if(piece.endsWith(" ")) {
                            new MultiNode(current, " ", pos + piece.length(), environment);
                        }
                    }
                }
            } else {
                //We're already processing a tag,
                //so we're looking to finish this node.
                next = message.indexOf(RIGHT_BRACE, pos);
                if(next == -1) {
                    //[ with no ].  Not allowed entirely.
                    String piece = message.substring(pos);
                    throw new IllegalArgumentException("MULTI 1 " + pos + " Unclosed tag: [" + piece);
                } else {
                    inTag = false;
                }
                
                
                String piece = message.substring(pos, next);
                int pieceLength = piece.length();
                
                tag = parseTag(piece, pos);
                
                int tagLength = tag.length();
                String options = null;
                if(tagLength < pieceLength) {
                    options = piece.substring(tagLength);
                }
                if(tag.charAt(0) != '/') {
                    if("np".equals(tag)) {
                        /* 1. pop up the hierarchy until above the previous page ("np") or the root is reached */
                        /* 2. start a text area ("tr") on the new page with the current text rectangle */
                        /* 3. make another "nl" since change page also includes change line */
                        
                        current = new MultiNode(findParent(current, tag), tag, options, false, pos, environment);
                        String trOpts = root.tr_x + "," + root.tr_y + "," + root.tr_width + "," + root.tr_height;
                        current = new MultiNode(current, "tr", trOpts, true, pos, environment); // "tr"
                        current = new MultiNode(current, "nl", null, true, pos, environment); // "nl"
                    } else if("tr".equals(tag)) {
                        /* 1. pop up the hierarchy until the current node's parent is an np or the root is reached */
                        /* 2. add the new text area as a child to the np */
                        /* 3. make "nl" since change text area involves changing line */
                        
                        current = new MultiNode(findParent(current, tag), tag, options, false, pos, environment);
                        current = new MultiNode(current, "nl", null, true, pos, environment); // "nl"
                    } else if("nl".equals(tag)) {
                        current = new MultiNode(findParent(current, tag), tag, options, false, pos, environment);
                    } else {
                        new MultiNode(current, tag, options, false, pos, environment);
                    }
                } else {
                    String baseTag;

                    MultiNode match = current;
                    
                    baseTag = tag.substring(1);
                    
                    while(match.parent != null && !baseTag.equals(match.tag))
                        match = match.parent;
                    
                    if((match == null || !baseTag.equals(match.tag))) {
                        //There wasn't an opening tag to match up with,
                        //so the close tag is kept as a node of its own.
                        new MultiNode(current, tag, options, false, pos, environment);
                    } else {
                        System.out.println("matched to " + match.tag + ", moving up to " + match.parent.tag);
                        // make the matched tag's parent the new current
                        current = match.parent;
                    }
                }
            }
            if(next != -1) {
                pos = next + 1;
            } else {
                pos = len;
            }
        }
        return root;
    }
    
    
    /************** Tag Walker Methods **************/
    
    /**
     * walk up the tag hierarchy to find the correct parent for the "np", "tr", and "nl" tags
     */
    private static MultiNode findParent(MultiNode current, String tag) {
        MultiNode match = current;
        
        // climb back up the hierarchy to the nearest node with the same tag
        while(match.parent != null && !tag.equals(match.tag)) {
            match = match.parent;
        }
        if(match.parent == null) {
            match = current;
        } else {
            match = match.parent;
        }
        return match;
    }
    
    
    /*********** Message Parsing Helper Methods ********/
    private static String parseTag(String input, int pos) {
        if(input.charAt(0) == '/') {
            if(input.regionMatches(true, 1, "fl", 0, 2)) {
                return "/fl";
            } else if(input.regionMatches(true, 1, "sc", 0, 2)) {
                return "/sc";
            } else {
                throw new IllegalArgumentException("MULTI 1 " + pos + " no such closing tag as \"" + input + "\"");
            }
        } else {
            if(input.regionMatches(true, 0, "cb", 0, 2)) {
                return "cb";
            } else if(input.regionMatches(true, 0, "pb", 0, 2)) {
                return "pb";
            } else if(input.regionMatches(true, 0, "cf", 0, 2)) {
                return "cf";
            } else if(input.regionMatches(true, 0, "cr", 0, 2)) {
                return "cr";
            } else if(input.regionMatches(true, 0, "fl", 0, 2)) {
                return "fl";
            } else if(input.regionMatches(true, 0, "fo", 0, 2)) {
                return "fo";
            } else if(input.regionMatches(true, 0, "f", 0, 1)) {
                return "f";
            } else if(input.regionMatches(true, 0, "g", 0, 1)) {
                return "g";
            } else if(input.regionMatches(true, 0, "hc", 0, 2)) {
                return "hc";
            } else if(input.regionMatches(true, 0, "jl", 0, 2)) {
                return "jl";
            } else if(input.regionMatches(true, 0, "jp", 0, 2)) {
                return "jp";
            } else if(input.regionMatches(true, 0, "ms", 0, 2)) {
                return "ms";
            } else if(input.regionMatches(true, 0, "mv", 0, 2)) {
                return "mv";
            } else if(input.regionMatches(true, 0, "nl", 0, 2)) {
                return "nl";
            } else if(input.regionMatches(true, 0, "np", 0, 2)) {
                return "np";
            } else if(input.regionMatches(true, 0, "p", 0, 1)) {
                return "p";
            } else if(input.regionMatches(true, 0, "sc", 0, 2)) {
                return "sc";
            } else if(input.regionMatches(true, 0, "tr", 0, 2)) {
                return "tr";
            } else {
                throw new IllegalArgumentException("MULTI 3 " + pos + " no such tag as \"" + input + "\"");
            }
        }
    }
    
    // "nl", "np" and "tr" are the tags that can hold child nodes.
    private static boolean tagCanHaveChildren(String tag) {
        if("nl".equalsIgnoreCase(tag))
            return true;
        if("np".equalsIgnoreCase(tag))
            return true;
        if("tr".equalsIgnoreCase(tag))
            return true;
        return false;
    }
    
    
    private static HashMap<String, Number> parseOptions(OperatingEnvironment environment, String tag, String options, MultiNode root, MultiNode page, int pos) throws NumberFormatException {
        if("cb".equals(tag)) {
            if("0".equals(options) || "true".equals(environment.getConfiguration("NTCIP Me More Gently"))) {
                /* background color tag */
                return new HashMap<String, Number>();
            } else {
                throw new IllegalArgumentException("MULTI 3 " + pos + " Background Color is not supported");
            }
        } else if("pb".equals(tag)) {
            if("true".equals(environment.getConfiguration("NTCIP Me More Gently"))) {
                /* page background color tag */
                return new HashMap<String, Number>();
            } else {
                throw new IllegalArgumentException("MULTI 3 " + pos + " Page Background is not supported");
            }
        } else if("cf".equals(tag)) {
            if("1".equals(options) || "true".equals(environment.getConfiguration("NTCIP Me More Gently"))) {
                /* foreground color tag */
                return new HashMap<String, Number>();
            } else {
                throw new IllegalArgumentException("MULTI 3 " + pos + " Foreground Color is not supported");
            }
        } else if("cr".equals(tag)) {
            /* color rectangle tag */
            if(options != null && !"".equals(options)) {
                int commaPos1 = options.indexOf(',');
                if(commaPos1 == -1)
                    throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
                
                int commaPos2 = options.indexOf(',', commaPos1 + 1);
                if(commaPos2 == -1)
                    throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
                
                int commaPos3 = options.indexOf(',', commaPos2 + 1);
                if(commaPos3 == -1)
                    throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
                
                int commaPos4 = options.indexOf(',', commaPos3 + 1);
                if(commaPos4 == -1)
                    throw new IllegalArgumentException("MULTI 4 " + pos + " cr with too few arguments");
                
                int commaPos5 = options.indexOf(',', commaPos4 + 1);
                int commaPos6 = options.indexOf(',', commaPos5 + 1);
                
                HashMap<String, Number> cr = new HashMap<String, Number>(7);
                cr.put("x", new Integer(options.substring(0, commaPos1)));
                cr.put("y", new Integer(options.substring(commaPos1 + 1, commaPos2)));
                cr.put("Width", new Integer(options.substring(commaPos2 + 1, commaPos3)));
                cr.put("Height", new Integer(options.substring(commaPos3 + 1, commaPos4)));
                if(commaPos5 == -1) {
                    cr.put("Color", new Integer(options.substring(commaPos4 + 1)));
                } else {
                    cr.put("Red", new Integer(options.substring(commaPos4 + 1, commaPos5)));
                    cr.put("Green", new Integer(options.substring(commaPos5 + 1, commaPos6)));
                    cr.put("Blue", new Integer(options.substring(commaPos6 + 1)));
                }
                if("true".equals(environment.getConfiguration("NTCIP Me More Gently"))) {
                    return cr;
                } else {
                    throw new IllegalArgumentException("MULTI 3 " + pos + " Color Rectangles are not supported");
                }
            } else {
                throw new IllegalArgumentException("MULTI 1 " + pos + " Color Rectangle tag without a character specified.");
            }
        } else if("fl".equals(tag)) {
            /* Flashing tag. */
            HashMap<String, Number> fl = new HashMap<String, Number>(3);
            fl.put("On Time", new Integer(environment.getConfiguration("MULTI Flash On")));
            fl.put("Off Time", new Integer(environment.getConfiguration("MULTI Flash Off")));
            fl.put("On First", new Integer(1));
            
            if(options != null && !"".equals(options)) {
                int offIndex = options.indexOf('o');
                if(offIndex != -1) {
                    int tIndex = options.indexOf('t', offIndex);
                    if(tIndex == -1) {
                        fl.put("Off Time", new Integer(options.substring(offIndex + 1)));
                    } else {
                        fl.put("Off Time", new Integer(options.substring(offIndex + 1, tIndex)));
                    }
                }
                
                int onIndex = options.indexOf('t');
                if(onIndex != -1) {
                    int oIndex = options.indexOf('o', onIndex);
                    if(oIndex == -1) {
                        fl.put("On Time", new Integer(options.substring(onIndex + 1)));
                    } else {
                        fl.put("On Time", new Integer(options.substring(onIndex + 1, oIndex)));
                    }
                }
                
                offIndex = options.indexOf('o');
                onIndex = options.indexOf('t');
                
                if(offIndex < onIndex)
                    fl.put("On First", new Integer(0));
                else
                    fl.put("On First", new Integer(1));
            }
            
            root.flash = true;
            root.flashOnTime = fl.get("On Time").intValue();
            root.flashOffTime = fl.get("Off Time").intValue();
            root.flashOnFirst = fl.get("On First").intValue() == 1;
            
            return fl;
        } else if("/fl".equals(tag)) {
            /* Stop flashing. */
            
            root.flash = false;
            root.flashOnTime = 0;
            root.flashOffTime = 0;
            
            return null;
        } else if("fo".equals(tag)) {
            HashMap<String, Number> fo = new HashMap<String, Number>(1);
            fo.put("Font ID", new Integer(environment.getConfiguration("MULTI Font")));
            
            if(options != null && !"".equals(options)) {
                int commaPos = options.indexOf(',');
                String id;
                if(commaPos == -1)
                    id = options;
                else
                    id = options.substring(0, commaPos);
                
                fo.put("Font ID", new Integer(id));
            }
            
            root.font = fo.get("Font ID").intValue();
            
            return fo;
        } else if("f".equals(tag)) {
            /* field tag */
            if(options != null && !"".equals(options)) {
                root.hasFields = true;
                HashMap<String, Number> f = new HashMap<String, Number>(2);
                
                int commaPos = options.indexOf(',');
                if(commaPos == -1) {
                    f.put("Field ID", new Integer(options));
                } else {
                    f.put("Field ID", new Integer(options.substring(0, commaPos)));
                    f.put("Max Length", new Integer(options.substring(commaPos + 1)));
                }
                
                return f;
            } else {
                throw new IllegalArgumentException("MULTI 8 " + pos + " A field tag without an ID");
            }
        } else if("g".equals(tag)) {
            if(options != null && !"".equals(options)) {
                root.hasGraphics = true;
                HashMap<String, Number> g = new HashMap<String, Number>(1);
                
                int commaPos = options.indexOf(',');
                String id;
                if(commaPos == -1)
                    id = options;
                else
                    id = options.substring(0, commaPos);
                
                g.put("ID", new Integer(id));
                
                if(commaPos == -1) {
                    g.put("x", new Integer(1));
                    g.put("y", new Integer(1));
                } else {
                    int commaPos2 = options.indexOf(',', commaPos + 1);
                    if(commaPos2 == -1) {
                        throw new IllegalArgumentException("MULTI 1 " + pos + " mal-formed graphic tag");
                    }
                    g.put("x", new Integer(options.substring(commaPos + 1, commaPos2)));
                    commaPos = commaPos2 + 1;
                    commaPos2 = options.indexOf(',', commaPos);
                    
                    if(commaPos2 == -1) {
                        g.put("y", new Integer(options.substring(commaPos)));
                    } else {
                        g.put("y", new Integer(options.substring(commaPos, commaPos2)));
                    }
                    
                    if(commaPos2 != -1) {
                        g.put("Graphic CRC", new Integer(Integer.parseInt(options.substring(commaPos2 + 1), 16)));
                    }
                }
                
                return g;
            } else {
                throw new IllegalArgumentException("MULTI 8 " + pos + " A graphic must have at least its ID");
            }
        } else if("hc".equals(tag)) {
            if(options != null && !"".equals(options)) {
                HashMap<String, Number> hc = new HashMap<String, Number>(1);
                hc.put("Value", new Integer(Integer.parseInt(options, 16)));
                return hc;
            } else {
                throw new IllegalArgumentException("MULTI 7 " + pos + " hc tag without a character specified.");
            }
        } else if("jl".equals(tag)) {
            HashMap<String, Number> jl = new HashMap<String, Number>(1);
            
            if(options != null && !"".equals(options)) {
                jl.put("Code", new Integer(options));
            } else {
                jl.put("Code", new Integer(environment.getConfiguration("MULTI Justification Line")));
            }
            
            root.lineJustification = jl.get("Code").intValue();
            
            return jl;
        } else if("jp".equals(tag)) {
            HashMap<String, Number> jp = new HashMap<String, Number>(1);
            
            if(options != null && !"".equals(options)) {
                jp.put("Code", new Integer(options));
            } else {
                jp.put("Code", new Integer(environment.getConfiguration("MULTI Justification Page")));
            }
            
            root.pageJustification = jp.get("Code").intValue();
            
            return jp;
        } else if("ms".equals(tag)) {
            throw new IllegalArgumentException("MULTI 3 " + pos + " There are no Acme Signworks specific MULTI tags");
        } else if("mv".equals(tag)) {
            throw new IllegalArgumentException("MULTI 3 " + pos + " Scrolling text is not supported.");
        } else if("nl".equals(tag)) {
            if(options == null || "".equals(options)) {
                return null;
            } else {
                HashMap<String, Number> nl = new HashMap<String, Number>(1);
                nl.put("Line Spacing", new Integer(options));
                return nl;
            }
        } else if("np".equals(tag)) {
            return null;
        } else if("p".equals(tag)) {
            HashMap<String, Number> p = new HashMap<String, Number>(2);
            
            p.put("On Time", new Integer(environment.getConfiguration("MULTI Page On Time")));
            p.put("Off Time", new Integer(environment.getConfiguration("MULTI Page Off Time")));
            
            if(options != null && !"".equals(options)) {
                int offIndex = options.indexOf('o');
                if(offIndex != -1) {
                    int tIndex = options.indexOf('t', offIndex);
                    if(tIndex == -1) {
                        p.put("Off Time", new Integer(options.substring(offIndex + 1)));
                    } else {
                        p.put("Off Time", new Integer(options.substring(offIndex + 1, tIndex)));
                    }
                } else {
                    p.put("Off Time", new Integer(environment.getConfiguration("MULTI Page Off Time")));
                }
                
                int onIndex = options.indexOf('t');
                if(onIndex != -1) {
                    int oIndex = options.indexOf('o', onIndex);
                    if(oIndex == -1) {
                        p.put("On Time", new Integer(options.substring(onIndex + 1)));
                    } else {
                        p.put("On Time", new Integer(options.substring(onIndex + 1, oIndex)));
                    }
                } else {
                    p.put("On Time", new Integer(environment.getConfiguration("MULTI Page On Time")));
                }
            }
            
            // We apply this to the current page and the next page.
            
            
            root.pageOnTime = p.get("On Time").intValue();
            root.pageOffTime= p.get("Off Time").intValue();
            
            if(page != null) {
                page.pageOnTime = root.pageOnTime;
                page.pageOffTime = root.pageOffTime;
            }
            
            return p;
        } else if("sc".equals(tag)) {
            if(options == null || "".equals(options)) {
                return null;
            } else {
                HashMap<String, Number> sc = new HashMap<String, Number>(1);
                sc.put("Spacing", new Integer(options));
                
                root.characterSpacing = sc.get("Spacing").intValue();
                return sc;
            }
        } else if("/sc".equals(tag)) {
            root.characterSpacing = -1;
            return null;
        } else if("tr".equals(tag)) {
            if(options != null && !"".equals(options)) {
                HashMap<String, Number> map = new HashMap<String, Number>();
                
                int commaPos = options.indexOf(',');
                
                if(commaPos == -1)
                    throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
                
                map.put("x", new Integer(options.substring(0, commaPos)));
                
                int commaPos2 = options.indexOf(',', commaPos + 1);
                
                if(commaPos2 == -1)
                    throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
                
                map.put("y", new Integer(options.substring(commaPos + 1, commaPos2)));
                
                commaPos = options.indexOf(',', commaPos2 + 1);
                
                if(commaPos == -1)
                    throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
                
                map.put("width", new Integer(options.substring(commaPos2 + 1, commaPos)));
                
                map.put("height", new Integer(options.substring(commaPos + 1)));
                
                root.tr_x = map.get("x").intValue();
                root.tr_y = map.get("y").intValue();
                root.tr_width = map.get("width").intValue();
                root.tr_height = map.get("height").intValue();
                return map;
            } else {
                throw new IllegalArgumentException("MULTI 1 " + pos + " Text Rectangle must have 4 parameters specified.");
            }
        } else {
            return null;
        }
    }
    
    
    /**
     * If the message has only one page, drop its off time and set its on
     * time so that it stays in sync with all the flash cycles on it.
     */
    public void adjustForSinglePageIfThereIsOnlyOnePage() {
        if(root != this)
            throw new IllegalArgumentException("MULTI 9 " + 0 + " MultiNode.adjustForSinglePageIfThereIsOnlyOnePage() may only be called on a root node");
        
        if(children.size() != 1)
            return;
        
        MultiNode page = children.get(0);
        
        page.pageOffTime = 0;
        pageOffTime = 0;
        
        ArrayList<Integer> cycleTimes = new ArrayList<Integer>();
        
        // if there is only one page then go through it and find all the flashes and make the "on" time
        // (for the page) a multiple of the flash cycle (for syncing).
        for(MultiNode area : page.children) {
            for(MultiNode line : area.children) {
                if(line.children == null)
                    continue;
                
                for(MultiNode n : line.children) {
                    if("fl".equals(n.tag)) {
                        cycleTimes.add(n.flashOnTime + n.flashOffTime);
                    }
                }
            }
        }
        
        if(cycleTimes.size() == 0) {
            // if there are no flashes then set the On Time to 20.
            page.pageOnTime = 20;
            pageOnTime = 20;
        } else {
            // if there are flashes, then set the On Time to be
            // the least common multiple of all the flashes.
            int lcm = cycleTimes.get(0);
            for(int i = 1; i < cycleTimes.size(); i++) {
                lcm = Mathe.lcm(lcm, cycleTimes.get(i));
            }
            
            page.pageOnTime = lcm;
            pageOnTime = lcm;
        }
        
        // Apply the adjusted time to the page nodes.
        for(MultiNode area : page.children) {
            for(MultiNode line : area.children) {
                if(line.children == null)
                    continue;
                
                for(MultiNode n : line.children) {
                    n.pageOnTime = pageOnTime;
                    n.pageOffTime = pageOffTime;
                }
            }
        }
    }
    
    
    public int calculateLastCharacterSpacing() {
        if(characterSpacing == -1) {
            if(text == null) {
                return 0;
            } else {
                return displayFont.get(text.charAt(text.length()-1)).spacing_right;
            }
        } else {
            return characterSpacing;
        }
    }
    
    public int calculateFirstCharacterSpacing() {
        if(characterSpacing == -1) {
            if(text == null) {
                return 0;
            } else {
                return displayFont.get(text.charAt(0)).spacing_right;
            }
        } else {
            return characterSpacing;
        }
    }
    
    
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        if(children != null && children.size() > 0) {
            if(tag != null) {
                b.append(tag);
                if(options != null && !"".equals(options)) {
                    b.append(" ");
                    b.append(options);
                }
                b.append("\n");
            }
            for(int i = 0; i < children.size(); i++) {
                b.append("    ");
                b.append(children.get(i).toString().replaceAll("\n", "\n    ").trim());
                b.append("\n");
            }
            return b.toString();
        } else {
            if(tag != null) {
                return "" + tag + ((options != null)?(" " + options + "\n"):"\n");
            } else {
                return "\"" + text + "\" (fl:" + flash + ")\n";
            }
        }
    }
}
