package com.seltanex.menugui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

/** The shipped menu file parses into pages, and its access levels hide what a user may not use. */
public class MenuNodeTest
{
    static MenuNodeRoot shippedMenus() throws Exception
    {
        try (InputStream in = MenuNodeTest.class.getClassLoader().getResourceAsStream("sign-root/etc/menus.txt")) {
            return MenuNode.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static MenuNode find(MenuNode n, String action)
    {
        if (action.equals(n.options.get("action")))
            return n;
        if (n.children != null)
            for (MenuNode c : n.children) {
                MenuNode f = find(c, action);
                if (f != null)
                    return f;
            }
        return null;
    }

    @Test
    public void menuFileParsesWithLoginPageFirstAndAccessLevels() throws Exception
    {
        MenuNodeRoot root = shippedMenus();
        assertEquals("LOGIN", root.children.get(0).id);
        MenuNodePage login = (MenuNodePage) root.children.get(0);
        MenuNodeInput input = login.getInput();
        assertNotNull(input);
        assertNotNull(login.getKeyboard());

        // the keyboard types into the input; a password shows as stars but reads back in clear
        assertTrue(input.insertChar('4'));
        assertTrue(input.insertChar('2'));
        input.deleteChar();
        assertEquals("4", input.getText());

        HashMap<String, String> config = new HashMap<String, String>();
        config.put("credential", "user");
        MenuNode reset = find(root, "RESET");
        MenuNode quickPicks = find(root, "QP");
        assertFalse(reset.isVisible(config));
        assertTrue(quickPicks.isVisible(config));
        config.put("credential", "administrator");
        assertTrue(reset.isVisible(config));
    }
}
