package com.seltanex.commandcenter;

/**
 * Application-wide state of the Command Center that is not tied to one window.
 */
public class App
{
    /**
     * True for power users: set by the "--i-have-the-power" command-line flag or when the
     * SolarNet login is for the "SolarTech" organization. It enables the administrative menus
     * and the development upgrade channels.
     */
    public static volatile boolean hasThePower = false;
}
