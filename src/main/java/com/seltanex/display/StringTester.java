package com.seltanex.display;

/**
 * Drives one string of modules directly, outside normal drawing, for diagnostic tests
 * (test patterns, single-module tests, bitrate trials).  Each string driver type supplies
 * its own tester.
 */
public abstract class StringTester {

    /** @return a tester of the same kind for another string. */
    public abstract StringTester duplicate(int newNumber);

    /** Shows a test pattern on every module of the string. */
    public abstract void testModules(int pattern);

    /** Shows a test pattern on one module. */
    public abstract void testModule(int column, int row, int pattern);

    /** Releases the string's serial link. */
    public abstract void close();

    /** Switches the link to the given bitrate for the following tests. */
    public abstract void setBitrateTo(int bitrate);
}
