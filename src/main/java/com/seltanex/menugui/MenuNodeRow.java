/*
 * Menu node that adds nothing to MenuNode but passing its arguments on with the fixed value 4.
 */
package com.seltanex.menugui;

import java.util.HashMap;

public class MenuNodeRow extends MenuNode
{

    public MenuNodeRow(String id, HashMap<String, String> attributes, MenuNode parent, MenuNodeRoot root)
    {
        super(id, attributes, 4, parent, root);
    }
}
