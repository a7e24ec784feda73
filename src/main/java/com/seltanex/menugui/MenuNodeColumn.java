package com.seltanex.menugui;

import java.util.HashMap;

/**
 * A column: its children are stacked top to bottom, sharing the height by their greed.
 */
public class MenuNodeColumn extends MenuNode
{

    public MenuNodeColumn(String tag, HashMap<String, String> attributes, MenuNode parent, MenuNodeRoot root)
    {
        super(tag, attributes, COLUMN, parent, root);
    }
}
