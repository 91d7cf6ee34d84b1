package com.TorriTia.print;

/**
 * ESC/POS command bytes written by PrintUtility.
 */
public class PrinterCommands {
    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] FEED_LINE = {0x0A};

    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    // Tab stops at columns 20 and 28
    public static final byte[] ESC_HORIZONTAL_CENTERS = {0x1B, 0x44, 0x14, 0x1C, 0x00};

    // Feeds the paper and makes a partial cut
    public static final byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 0x42, 0x00};

    public static final byte[] SIZE_SMALL = {0x1B, 0x21, 0x00};
    // Double height
    public static final byte[] SIZE_MEDIUN = {0x1B, 0x21, 0x10};
    // Double height and width
    public static final byte[] SIZE_LARGE = {0x1B, 0x21, 0x30};
    // Triple height and width
    public static final byte[] SIZE_EXTRA_LARGE = {0x1D, 0x21, 0x22};
}
