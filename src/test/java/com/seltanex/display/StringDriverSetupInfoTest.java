package com.seltanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The saved setup of a sign string (/etc/string_info_N.dat), as the sign controller reads it at start. */
public class StringDriverSetupInfoTest
{
    /** A detected string's sign description is kept after the 10-byte record; sizes below a type's module are raised. */
    @Test
    public void savedSetupKeepsSignDescriptionAndModuleMinimum() throws Exception
    {
        byte[] description = { 0x41, 1, 2, 3 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StringDriverSetupInfo(1, 2, 0, 9, 4, 5, true, description).write(out);

        StringDriverSetupInfo read = new StringDriverSetupInfo(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, read.port);
        assertEquals(2, read.type);
        assertEquals(9, read.topLeftY);
        assertEquals(8, read.width);    // type 2 modules are at least 8 x 10
        assertEquals(10, read.height);
        assertArrayEquals(description, read.extraData);

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        new StringDriverSetupInfo(0, 1, 0, 0, 48, 27, false).write(plain);
        assertEquals(10, plain.size());
        assertNull(new StringDriverSetupInfo(new ByteArrayInputStream(plain.toByteArray())).extraData);
    }
}
