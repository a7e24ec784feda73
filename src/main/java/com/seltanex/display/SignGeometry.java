/*
 * Describes a sign installation as an array of signs, each with a pixel width and height and a
 * list of display strings placed on it, and converts that layout to and from a compact binary
 * form. The stream constructor and write use the same layout: one unsigned count byte, then for
 * each sign a 5-byte record of big-endian width, big-endian height and a string count, followed by
 * that many 12-byte string records. Module types are held as the small constants below. The static
 * translateModuleType turns a type name into one of those constants, and each string's own
 * translateModuleType turns it into the driver's module code.
 */
package com.seltanex.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SignGeometry {
    public Sign[] signs;

    /**
     * Width and height are stored as 16-bit fields, so they read back unchanged only within
     * 0..65535.
     */
    public static class Sign {
        public int width;
        public int height;
        public DisplayString[] strings;

        public Sign() {
        }

        public Sign(int w, int h, DisplayString[] ss) {
            width = w;
            height = h;
            strings = ss;
        }
    }

    /**
     * Places one string of modules on its sign: rowCount and modulesPerRow give its grid size, and
     * moduleType holds one of the constants declared on SignGeometry.
     */
    public static class DisplayString {
        public int id;
        public int x;
        public int y;
        public int moduleType;
        public boolean landscape;
        public int rowCount;
        public int modulesPerRow;
        public boolean iib;

        public DisplayString() {
        }

        public DisplayString(int i, int posX, int posY, int type, boolean land, int rows, int mpr,
                boolean _iib) {
            id = i;
            x = posX;
            y = posY;
            moduleType = type;
            landscape = land;

            rowCount = rows;
            modulesPerRow = mpr;
            iib = _iib;
        }

        /** Maps the geometry module type to the driver's module code. */
        public int translateModuleType() {
            // Plain V3, V4 and V5 share code 1 whatever the flags are. The HD types pick 3 with
            // iib set and 2 without, and the V6 types below depend on both landscape and iib.
            if (moduleType == V3)
                return 1;

            if (moduleType == V4)
                return 1;

            if (moduleType == V5)
                return 1;

            if (moduleType == V3_HD) {
                if (iib) {
                    return 3;
                } else {
                    return 2;
                }
            }

            if (moduleType == V4_HD) {
                if (iib) {
                    return 3;
                } else {
                    return 2;
                }
            }
           
            if (moduleType == V3_gen2) {
                return 14;
            }

            if (moduleType == V4_gen2) {
                return 15;
            }

            if (moduleType == V5_gen2) {
                return 16;
            }

            if (moduleType == V3_CC) {
                return 17;
            }

            if (moduleType == V4_CC) {
                return 18;
            }

            // For example, a landscape V6 38mm string with iib set gives 11, and a portrait one
            // without iib gives 6; each 19mm case is two lower than its 38mm counterpart.
            if (moduleType == V6_38mm) {
                if (landscape) {
                    if (iib) {
                        return 11;
                    } else {
                        return 7;
                    }
                } else {
                    if (iib) {
                        return 10;
                    } else {
                        return 6;
                    }
                }
            }

            if (moduleType == V6_19mm) {
                if (landscape) {
                    if (iib) {
                        return 9;
                    } else {
                        return 5;
                    }
                } else {
                    if (iib) {
                        return 8;
                    } else {
                        return 4;
                    }
                }
            }

            // Any value not matched above gives 0, including 12..255, which the stream constructor
            // can produce from its unsigned type byte.
            return 0;
        }
    }

    public static final int V3 = 0x00;
    public static final int V4 = 0x01;
    public static final int V5 = 0x02;
    public static final int V3_HD = 0x03;
    public static final int V4_HD = 0x04;
    public static final int V6_38mm = 0x05;
    public static final int V6_19mm = 0x06;
    public static final int V3_gen2 = 0x07;
    public static final int V4_gen2 = 0x08;
    public static final int V5_gen2 = 0x09;
    public static final int V3_CC = 0x0a;
    public static final int V4_CC = 0x0b;

    /**
     * Matches the name exactly and case-sensitively, so "v3" is rejected; a null name matches
     * nothing and also reaches the exception.
     */
    public static int translateModuleType(String type) {
        if ("V3".equals(type)) {
            return V3;
        }

        if ("V4".equals(type)) {
            return V4;
        }

        if ("V5".equals(type)) {
            return V5;
        }

        if ("V3 HD".equals(type)) {
            return V3_HD;
        }

        if ("V4 HD".equals(type)) {
            return V4_HD;
        }

        if ("V6 38mm".equals(type)) {
            return V6_38mm;
        }

        if ("V6 19mm".equals(type)) {
            return V6_19mm;
        }

        if ("V3 Gen2".equals(type)) {
            return V3_gen2;
        }

        if ("V4 Gen2".equals(type)) {
            return V4_gen2;
        }

        if ("V5 Gen2".equals(type)) {
            return V5_gen2;
        }

        if ("V3 CC".equals(type)) {
            return V3_CC;
        }

        if ("V4 CC".equals(type)) {
            return V4_CC;
        }

        throw new IllegalArgumentException("Unrecognized module type \"" + type + "\"");
    }

    public SignGeometry(Sign[] s) {
        signs = s;
    }

    /**
     * Reads the layout that write produces and leaves the stream positioned just after the last
     * string record, without closing it.
     */
    public SignGeometry(InputStream in) throws IOException {

        byte[] signData = new byte[5];
        byte[] stringData = new byte[12];
        DataInputStream din = new DataInputStream(in);
   
        // Reads straight from the raw stream; DataInputStream adds no buffering of its own, so the
        // later readFully calls continue from the next byte.
        int signs_count = in.read() & 0xff;
        signs = new Sign[signs_count];

        System.out.println("SignGeometry: there are " + signs_count + " signs in the geometry file.");

        for (int i = 0; i < signs_count; i++) {
            Sign s = new Sign();
            // The record is read in full, so a truncated stream ends with an EOFException.
            din.readFully(signData);

            signs[i] = s;
            // Fields are big-endian: bytes 0x01 and 0x40 give a width of 256 + 64 = 320.
            s.width = (signData[1] & 0xff) | ((signData[0] & 0xff) << 8);
            s.height = (signData[3] & 0xff) | ((signData[2] & 0xff) << 8);
            int strings_count = signData[4] & 0xff;

            s.strings = new DisplayString[strings_count];
            for (int j = 0; j < strings_count; j++) {
                din.readFully(stringData);

                DisplayString ds = new DisplayString();

                s.strings[j] = ds;
                ds.id = stringData[0] & 0xff;
                ds.x = (stringData[2] & 0xff) | ((stringData[1] & 0xff) << 8);
                ds.y = (stringData[4] & 0xff) | ((stringData[3] & 0xff) << 8);
                ds.moduleType = stringData[5] & 0xff;
                // A zero orientation byte means landscape, so any nonzero value reads as not
                // landscape; write emits 0 or 1 to match.
                ds.landscape = stringData[6] == 0;

                ds.rowCount = (stringData[8] & 0xff) | ((stringData[7] & 0xff) << 8);
                ds.modulesPerRow = (stringData[10] & 0xff) | ((stringData[9] & 0xff) << 8);

                ds.iib = stringData[11] != 0;
            }
        }
        
    }

    /**
     * Writes the same layout the stream constructor reads. Every sign and its strings array must
     * be non-null. Casting to byte keeps only the low bits, so counts, id and module type must be
     * 0..255, and sizes and positions 0..65535, to read back unchanged.
     */
    public void write(OutputStream out) throws IOException {

        byte[] signData = new byte[5];
        byte[] stringData = new byte[12];

        // OutputStream.write(int) sends only the low eight bits, so 256 signs would be written as
        // a count of 0.
        out.write(signs.length);

        for (int i = 0; i < signs.length; i++) {
            Sign s = signs[i];
            signData[0] = (byte) (s.width >> 8);
            signData[1] = (byte) s.width;
            signData[2] = (byte) (s.height >> 8);
            signData[3] = (byte) s.height;
            signData[4] = (byte) s.strings.length;

            out.write(signData);

            for (int j = 0; j < s.strings.length; j++) {
                DisplayString ds = s.strings[j];

                stringData[0] = (byte) ds.id;
                stringData[1] = (byte) (ds.x >> 8);
                stringData[2] = (byte) ds.x;
                stringData[3] = (byte) (ds.y >> 8);
                stringData[4] = (byte) ds.y;
                stringData[5] = (byte) ds.moduleType;
                stringData[6] = (byte) (ds.landscape ? 0x00 : 0x01);

                stringData[7] = (byte) (ds.rowCount >> 8);
                stringData[8] = (byte) ds.rowCount;
                stringData[9] = (byte) (ds.modulesPerRow >> 8);
                stringData[10] = (byte) ds.modulesPerRow;

                stringData[11] = (byte) (ds.iib ? 0x01 : 0x00);

                out.write(stringData);
            }
        }
    }
}
