/*
 * Turns receipt content into bytes on the shared OutputStream os: wrapped or aligned text, rows of
 * two, three, four or any number of columns, a logo fetched by URL, and ZPL labels and QR codes.
 * The column methods and printCustom size and pad their text with str_pad, newLine and normalize,
 * then hand it to printText, which writes FEED_LINE after the text. In generic mode with brand 3
 * they go through printIMZ320 instead, which frames every chunk as a ZPL label. length_paper is
 * the character width all layout is measured against. closeSocket flushes and closes os and the
 * sockets and, when nothing fails, sets os to null, so it has to be the last call.
 */
package com.TorriTia.utility;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import static com.TorriTia.print.PrinterCommands.ESC_ALIGN_CENTER;
import static com.TorriTia.print.PrinterCommands.ESC_ALIGN_LEFT;
import static com.TorriTia.print.PrinterCommands.ESC_ALIGN_RIGHT;
import static com.TorriTia.print.PrinterCommands.ESC_HORIZONTAL_CENTERS;
import static com.TorriTia.print.PrinterCommands.FEED_LINE;
import static com.TorriTia.print.PrinterCommands.FEED_PAPER_AND_CUT;
import static com.TorriTia.print.PrinterCommands.INIT;
import static com.TorriTia.print.PrinterCommands.SIZE_EXTRA_LARGE;
import static com.TorriTia.print.PrinterCommands.SIZE_LARGE;
import static com.TorriTia.print.PrinterCommands.SIZE_MEDIUN;
import static com.TorriTia.print.PrinterCommands.SIZE_SMALL;

/**
 * Formats text for a receipt printer reached through os. In non-generic mode it writes printer
 * command bytes around each line. In generic mode it writes plain padded lines, or ZPL labels for
 * brand 3, and skips images and cuts. A failed write on os throws UncheckedIOException, so the
 * caller learns that the receipt is incomplete.
 */
public class PrintUtility {
    /**
     * Put by newLine in front of each continuation line and counted in its width test.
     */
    private String paddingLeft;
    /**
     * length is written by printCustom and passed to newLine as the wrap width; length_paper is
     * the line width in characters used by every layout method.
     */
    private int size_paper, length_paper, length;
    private OutputStream os;
    /**
     * A message equal to this string passes through newLine without trimming, padding or wrapping.
     */
    private String linePrint;
    /**
     * Both sockets are only touched by closeSocket.
     */
    private BluetoothSocket bluetoothSocket;
    private Socket clientSocket;

    /**
     * Read by unboxing, so passing null to the nine-argument constructor makes the first print
     * call that tests it throw NullPointerException.
     */
    private Boolean isGeneric;
    /**
     * Only read in generic mode: 3 sends each line as a ZPL label, 1 gives the second of two
     * columns one extra character, and any other value prints plain padded text.
     */
    private int brand;

    /**
     * Builds a printer-command instance; brand -1 matches no brand case.
     */
    public PrintUtility(int size_paper, OutputStream os, String paddingLeft, String linePrint, BluetoothSocket bluetoothSocket, Socket clientSocket, int length_paper) {
        this.size_paper = size_paper;
        this.os = os;
        this.paddingLeft = paddingLeft;
        this.linePrint = linePrint;
        this.bluetoothSocket = bluetoothSocket;
        this.clientSocket = clientSocket;
        this.length_paper = length_paper;

        this.isGeneric = false;
        this.brand = -1;
    }

    /**
     * isGeneric and brand select the output mode that every print method checks.
     */
    public PrintUtility(int size_paper, OutputStream os, String paddingLeft, String linePrint, BluetoothSocket bluetoothSocket, Socket clientSocket, int length_paper, Boolean isGeneric, int brand) {
        this.size_paper = size_paper;
        this.os = os;
        this.paddingLeft = paddingLeft;
        this.linePrint = linePrint;
        this.bluetoothSocket = bluetoothSocket;
        this.clientSocket = clientSocket;
        this.length_paper = length_paper;
        this.isGeneric = isGeneric;
        this.brand = brand;
    }

    /**
     * Prints two texts side by side on one or more lines. Neither text may be null, since both
     * paths call length or replace on it.
     */
    public void column(String col0_text, String col1_text) {
        String col0script = col0_text;
        String col1script = col1_text;

        // str_pad rounds up to a multiple of the width instead of cutting, so with length_paper 32
        // "Total" becomes 16 characters but a 20-character name becomes 32 and lengthens the whole
        // line.
        String description = str_pad(col0_text, length_paper / 2, " ", STR_PAD_RIGHT);
        if (this.isGeneric) {
            switch (this.brand) {
                case 3: {
                    description += str_pad(col1_text, length_paper / 2, " ", STR_PAD_RIGHT);
                    printIMZ320(description);
                    break;
                }
                case 1: {
                    // Brand 1 pads the second column to 17 for length_paper 32, giving a
                    // 33-character line.
                    description += str_pad(col1_text, (length_paper / 2) + 1, " ", STR_PAD_RIGHT);
                    printText(description);
                    break;
                }
                default: {
                    description += str_pad(col1_text, length_paper / 2, " ", STR_PAD_RIGHT);
                    printText(description);
                    break;
                }
            }
        } else {
            // Cell width with one character kept for the leading space; length_paper 32 gives 15.
            int col0_size = (length_paper / 2) - 1;
            int col1_size = (length_paper / 2) - 1;
            String col0 = "";
            for (int i = 0; i < col0_size; i++) {
                col0 += " ";
            }
            String col1 = col0;

            // Enough rows for the longest column: 40 characters in cells of 15 give 3 rows.
            String[][] table = new String[getRows(col0_size, col0script, col1script)][2];

            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    table[i][j] = col0;
                    if (j == 0) {
                        // Full-width chunks are cut from the front of the text; the last shorter
                        // piece is right-aligned, and once a text is used up its later cells are
                        // all blank.
                        if (col0script.length() >= col0_size) {
                            table[i][j] = col0script.substring(0, col0_size);
                            col0script = col0script.substring(col0_size);
                        } else {
                            int size = col0.length() - col0script.length();
                            // A char array of size elements holds NUL characters, and replacing
                            // them yields size spaces: "Coffee" in a 15-wide cell gets 9 spaces
                            // before it.
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col0script;
                            col0script = "";
                        }
                    } else {
                        if (col1script.length() >= col1_size) {
                            table[i][j] = col1script.substring(0, col1_size);
                            col1script = col1script.substring(col1_size);
                        } else {
                            int size = col1.length() - col1script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col1script;
                            col1script = "";
                        }
                    }
                }
            }

            String finalScript = "";
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    // Each cell is preceded by a space, so a two-column row is 2 × 16 = 32
                    // characters for length_paper 32.
                    finalScript += " " + table[i][j];
                }
                // No newline after the last row because printText ends the block with FEED_LINE.
                if (i != table.length - 1)
                    finalScript += "\n";
            }

            // Size 0 selects SIZE_SMALL; this printText also sets left alignment and strips
            // accents.
            printText(finalScript, (byte) 0);
        }
    }

    /**
     * Three-column form of the two-column layout, with widths of a third of length_paper; no text
     * may be null.
     */
    public void column(String col0_text, String col1_text, String col2_text) {
        String col0script = col0_text;
        String col1script = col1_text;
        String col2script = col2_text;

        if (this.isGeneric) {
            // With length_paper 32 each cell is padded to 10, so a row of short texts is 30
            // characters, two short of the paper.
            String description = str_pad(col0_text, length_paper / 3, " ", STR_PAD_RIGHT);
            description += str_pad(col1_text, length_paper / 3, " ", STR_PAD_RIGHT);
            description += str_pad(col2_text, length_paper / 3, " ", STR_PAD_RIGHT);

            switch (this.brand) {
                case 3: {
                    printIMZ320(description);
                    break;
                }
                default: {
                    printText(description);
                    break;
                }
            }
        } else {
            // length_paper 32 gives cells of 9 and, with the leading spaces, 30-character rows.
            int col0_size = (length_paper / 3) - 1;
            int col1_size = (length_paper / 3) - 1;
            int col2_size = (length_paper / 3) - 1;
            String col0 = "";
            for (int i = 0; i < col0_size; i++) {
                col0 += " ";
            }
            String col1 = col0;
            String col2 = col0;

            // Sized by the longest of the three texts, as in the two-column table.
            String[][] table = new String[getRows(col0_size, col0script, col1script, col2script)][3];

            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    table[i][j] = col0;
                    if (j == 0) {
                        if (col0script.length() >= col0_size) {
                            table[i][j] = col0script.substring(0, col0_size);
                            col0script = col0script.substring(col0_size);
                        } else {
                            int size = col0.length() - col0script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col0script;
                            col0script = "";
                        }
                    } else if (j == 1) {
                        if (col1script.length() >= col1_size) {
                            table[i][j] = col1script.substring(0, col1_size);
                            col1script = col1script.substring(col1_size);
                        } else {
                            int size = col1.length() - col1script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col1script;
                            col1script = "";
                        }
                    } else {
                        if (col2script.length() >= col2_size) {
                            table[i][j] = col2script.substring(0, col2_size);
                            col2script = col2script.substring(col2_size);
                        } else {
                            int size = col2.length() - col2script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col2script;
                            col2script = "";
                        }
                    }
                }
            }

            String finalScript = "";
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    finalScript += " " + table[i][j];
                }
                if (i != table.length - 1)
                    finalScript += "\n";
            }

            printText(finalScript, (byte) 0);
        }
    }

    /**
     * Four-column form; widths are a quarter of length_paper, 8 in generic mode and 7 plus a space
     * otherwise for 32, so both fill 32 characters.
     */
    public void column(String col0_text, String col1_text, String col2_text, String col3_text) {
        String col0script = col0_text;
        String col1script = col1_text;
        String col2script = col2_text;
        String col3script = col3_text;

        if (this.isGeneric) {
            String description = str_pad(col0_text, length_paper / 4, " ", STR_PAD_RIGHT);
            description += str_pad(col1_text, length_paper / 4, " ", STR_PAD_RIGHT);
            description += str_pad(col2_text, length_paper / 4, " ", STR_PAD_RIGHT);
            description += str_pad(col3_text, length_paper / 4, " ", STR_PAD_RIGHT);
            switch (this.brand) {
                case 3: {
                    printIMZ320(description);
                    break;
                }
                default: {
                    printText(description);
                    break;
                }
            }
        } else {
            int col0_size = (length_paper / 4) - 1;
            int col1_size = (length_paper / 4) - 1;
            int col2_size = (length_paper / 4) - 1;
            int col3_size = (length_paper / 4) - 1;
            String col0 = "";
            for (int i = 0; i < col0_size; i++) {
                col0 += " ";
            }
            String col1 = col0;
            String col2 = col0;
            String col3 = col0;

            // With length_paper from 4 to 7 the cell width is 0 and getRows throws
            // ArithmeticException.
            String[][] table = new String[getRows(col0_size, col0script, col1script, col2script, col3script)][4];

            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    table[i][j] = col0;
                    if (j == 0) {
                        if (col0script.length() >= col0_size) {
                            table[i][j] = col0script.substring(0, col0_size);
                            col0script = col0script.substring(col0_size);
                        } else {
                            int size = col0.length() - col0script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col0script;
                            col0script = "";
                        }
                    } else if (j == 1) {
                        if (col1script.length() >= col1_size) {
                            table[i][j] = col1script.substring(0, col1_size);
                            col1script = col1script.substring(col1_size);
                        } else {
                            int size = col1.length() - col1script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col1script;
                            col1script = "";
                        }
                    } else if (j == 2) {
                        if (col2script.length() >= col2_size) {
                            table[i][j] = col2script.substring(0, col2_size);
                            col2script = col2script.substring(col2_size);
                        } else {
                            int size = col2.length() - col2script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col2script;
                            col2script = "";
                        }
                    } else {
                        if (col3script.length() >= col3_size) {
                            table[i][j] = col3script.substring(0, col3_size);
                            col3script = col3script.substring(col3_size);
                        } else {
                            int size = col3.length() - col3script.length();
                            table[i][j] = new String(new char[size]).replace("\0", " ") + col3script;
                            col3script = "";
                        }
                    }
                }
            }

            String finalScript = "";
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[0].length; j++) {
                    finalScript += " " + table[i][j];
                }
                if (i != table.length - 1)
                    finalScript += "\n";
            }

            printText(finalScript, (byte) 0);
        }
    }

    /**
     * Lays out any number of columns in equal cells, filling them the same way as the fixed-count
     * forms, and builds that table in both modes.
     */
    public void column(ArrayList<String> m) {
        // One character per column is kept for the " " that precedes every cell, so a row is
        // m.size() * (col_size + 1) wide. For length_paper 32 and 4 columns, col_size is 7 and a
        // row is 32 characters. An empty list throws ArithmeticException here.
        int col_size = (length_paper / m.size()) - 1;
        String col = "";
        for (int i = 0; i < col_size; i++) {
            col += " ";
        }

        // The row count is taken from the longest entry before the loop below shortens the
        // entries.
        String[][] table = new String[getRows(col_size, m.toArray(new String[0]))][m.size()];

        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[0].length; j++) {
                table[i][j] = col;
                if (m.get(j).length() >= col_size) {
                    table[i][j] = m.get(j).substring(0, col_size);
                    // Consumes the caller's list in place: after the call each element is "".
                    m.set(j, m.get(j).substring(col_size));
                } else {
                    // The entry is shorter than a cell here, so it is right-aligned and the list
                    // slot is emptied.
                    int size = col.length() - m.get(j).length();
                    table[i][j] = new String(new char[size]).replace("\0", " ") + m.get(j);
                    m.set(j, "");
                }
            }
        }

        String finalScript = "";

        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[0].length; j++) {
                finalScript += " " + table[i][j];
            }
            if (i != table.length - 1)
                finalScript += "\n";
        }

        // Unlike the fixed-count forms, generic mode reuses the cell table built above rather than
        // calling str_pad per column.
        if (this.isGeneric) {
            switch (this.brand) {
                case 3: {
                    // str_pad measures the untrimmed block, trims it and pads on the left, so a
                    // one-row 32-character block whose last cell ends in text comes back
                    // unchanged, its leading spaces restored.
                    printIMZ320(str_pad(finalScript, length_paper, " ", STR_PAD_LEFT));
                    break;
                }
                default: {
                    printText(str_pad(finalScript, length_paper, " ", STR_PAD_LEFT));
                    break;
                }
            }
        } else {
            printText(finalScript, (byte) 0);
        }
    }

    /**
     * Total characters across all entries, 0 for an empty list: ["ab", "cde"] gives 5.
     */
    public int getLength(ArrayList<String> m) {
        int rest = 0;
        for (String z : m) {
            rest += z.length();
        }
        return rest;
    }


    /**
     * Does nothing in generic mode or for a null bitmap.
     */
    public void printPhoto(Bitmap bmp1) {
        if (this.isGeneric)
            return;

        if (bmp1 != null) {
            try {
                // The bytes from DecodeBitmapUtils.decodeBitmap are written between two blank
                // lines, after small size and centering commands.
                byte[] command = DecodeBitmapUtils.decodeBitmap(bmp1);
                this.printNewLine();
                os.write(SIZE_SMALL);
                os.write(ESC_ALIGN_CENTER);
                os.write(ESC_HORIZONTAL_CENTERS);
                os.write(command);
                this.printNewLine();
            } catch (Exception e) {
                // Any exception, write failures on os included, is only logged here, so callers
                // get no UncheckedIOException from this method.
                e.printStackTrace();
            }
        }
    }

    /**
     * In generic mode size is ignored and align picks the padding; in printer mode size and align
     * become commands and newLine wraps the text at a width chosen by size.
     */
    public void printCustom(String msg1, byte size, byte align) {

        if (this.isGeneric) {

            // 0 pads on the right for left alignment, 1 pads both sides for centering, 2 pads on
            // the left for right alignment; other values print nothing.
            switch (align) {
                case 0: {
                    switch (this.brand) {
                        case 3: {
                            printIMZ320(str_pad(msg1, length_paper, " ", STR_PAD_RIGHT));
                            break;
                        }
                        default: {
                            printText(str_pad(msg1, length_paper, " ", STR_PAD_RIGHT));
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (this.brand) {
                        case 3: {
                            printIMZ320(str_pad(msg1, length_paper, " ", STR_PAD_BOTH));
                            break;
                        }
                        default: {
                            printText(str_pad(msg1, length_paper, " ", STR_PAD_BOTH));
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.brand) {
                        case 3: {
                            printIMZ320(str_pad(msg1, length_paper, " ", STR_PAD_LEFT));
                            break;
                        }
                        default: {
                            printText(str_pad(msg1, length_paper, " ", STR_PAD_LEFT));
                            break;
                        }
                    }
                    break;
                }
            }

        } else {

            //Print config "mode"
            try {
                // Sizes 0 and 1 wrap at length_paper; 2 at 35% and 3 at 70% of it, truncated, so
                // 32 gives 11 and 22. Any other size writes no size command and keeps the length
                // left by an earlier call, 0 on a new instance.
                switch (size) {
                    case 0: {
                        os.write(SIZE_SMALL);
                        if (size_paper == 1)
                            length = 41;
                        else
                            length = 63;
                        length = this.length_paper;
                        break;
                    }
                    case 1: {
                        os.write(SIZE_MEDIUN);
                        if (size_paper == 1)
                            length = (int) (length_paper * 0.75);
                        else
                            length = (int) (length_paper * 0.7);
                        length = this.length_paper;
                        break;
                    }
                    case 2: {
                        os.write(SIZE_LARGE);
                        if (size_paper == 1)
                            length = (int) (length_paper * 0.35);
                        else
                            length = (int) (length_paper * 0.35);
                        break;
                    }
                    case 3: {
                        os.write(SIZE_EXTRA_LARGE);
                        if (size_paper == 1)
                            length = (int) (length_paper * 0.7);
                        else
                            length = (int) (length_paper * 0.7);
                        break;
                    }
                }
                // Values outside 0 to 2 write no alignment command, so the printer keeps its
                // previous alignment.
                switch (align) {
                    case 0: {
                        os.write(ESC_ALIGN_LEFT);
                        break;
                    }
                    case 1: {
                        os.write(ESC_ALIGN_CENTER);
                        break;
                    }
                    case 2: {
                        os.write(ESC_ALIGN_RIGHT);
                        break;
                    }
                }

                // Accents are stripped before wrapping; getBytes uses the platform default
                // charset.
                os.write(newLine(normalize(msg1), length).getBytes());
                os.write(FEED_LINE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Sizes 0 to 3 pick a font size command and other values send none; alignment is always set to
     * left.
     */
    public void printText(String msg1, byte size) {
        //Print config "mode"
        try {
            switch (size) {
                case 0: {
                    os.write(SIZE_SMALL);
                    break;
                }
                case 1: {
                    os.write(SIZE_MEDIUN);
                    break;
                }
                case 2: {
                    os.write(SIZE_LARGE);
                    break;
                }
                case 3: {
                    os.write(SIZE_EXTRA_LARGE);
                    break;
                }
            }

            os.write(ESC_ALIGN_LEFT);

            os.write(normalize(msg1).getBytes());
            os.write(FEED_LINE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends the text as is, without normalize and without size or alignment commands; the generic
     * and ZPL paths write through here.
     */
    public void printText(String msg1) {

        try {
            os.write(msg1.getBytes());
            os.write(FEED_LINE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * In generic mode a blank line is a full row of spaces: str_pad("", 32) yields 32 spaces,
     * since getPadLength counts an empty string as one cell.
     */
    public void printNewLine() {
        if (this.isGeneric) {
            switch (this.brand) {
                case 3: {
                    printIMZ320(str_pad("", length_paper, " ", STR_PAD_RIGHT));
                    break;
                }
                default: {
                    printText(str_pad("", length_paper, " ", STR_PAD_RIGHT));
                    break;
                }
            }
            return;
        }
        try {
            os.write(FEED_LINE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Generic mode writes nothing. The cut comes first, then left alignment, a feed, small size
     * and INIT, then a single ESC byte.
     */
    public void printNewLineAndCut() {
        if (this.isGeneric)
            return;

        try {
            os.write(FEED_PAPER_AND_CUT);
            os.write(ESC_ALIGN_LEFT);
            os.write(FEED_LINE);
            os.write(SIZE_SMALL);
            os.write(INIT);
            // write(int) sends only the low byte, here the ESC value 27.
            os.write(27);//Esc
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Generic mode writes nothing.
     */
    public void printCut() {
        if (this.isGeneric)
            return;

        try {
            os.write(FEED_PAPER_AND_CUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the cut methods, this writes in generic mode too.
     */
    public void printResetCommand() {
        try {
            os.write(27);//Esc
            os.write(FEED_LINE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the Bluetooth socket, then flushes and closes os, then closes clientSocket; after a
     * full run os is null and any later print call throws NullPointerException.
     */
    public void closeSocket() {
        try {
            if (this.bluetoothSocket != null)
                this.bluetoothSocket.close();

            // os is closed even when the flush fails. Any other IOException ends the sequence
            // silently and leaves os and clientSocket set. bluetoothSocket is never cleared.
            if (this.os != null) {
                try {
                    this.os.flush();
                } finally {
                    this.os.close();
                }
            }

            if (this.clientSocket != null)
                this.clientSocket.close();

            this.os = null;
            this.clientSocket = null;
        } catch (IOException ex) {
        }
    }

    /**
     * Replaces each character of ch with the character at the same index in norm, so the two
     * strings must keep the same length and order: "Café Niño" becomes "Cafe Nino". A null s
     * throws NullPointerException.
     */
    public String normalize(String s) {
        String ch = "ÃÀÁÄÂÈÉËÊÌÍÏÎÒÓÖÔÙÚÜÛãàáäâèéëêìíïîòóöôùúüûÑñÇç";
        String norm = "AAAAAEEEEIIIIOOOOUUUUaaaaaeeeeiiiioooouuuuNnCc";
        for (int i = 0; i < ch.length(); i++) {
            s = s.replace(ch.charAt(i), norm.charAt(i));
        }
        return s;
    }

    /**
     * Downloads and decodes an image from url, blocking the calling thread; returns null in
     * generic mode, on a bad URL or I/O error, or when BitmapFactory cannot decode the data.
     */
    public Bitmap decodeLogo(String url) {
        Bitmap bm = null;

        if (this.isGeneric)
            return null;

        try {
            URL aURL = new URL(url);
            URLConnection con = aURL.openConnection();
            InputStream is = con.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Wraps msg1 at spaces into lines of at most ln characters, with paddingLeft before each
     * continuation line. With paddingLeft "" and ln 10, "one two three" becomes " one two\nthree":
     * the first line gets a leading space from the join, and adding "three" would make it 14
     * characters.
     */
    public String newLine(String msg1, int ln) {

        // Compared before trimming, so a separator equal to linePrint keeps its exact text.
        if (msg1.equals(this.linePrint))
            return msg1;

        // The trailing space makes the loop below flush the last word.
        msg1 = this.paddingLeft + msg1.trim() + " ";
        String rest = "";
        String word = "";
        String limit = "";
        for (int i = 0; i < msg1.length(); i++) {
            if (msg1.charAt(i) != ' ') {
                word += msg1.charAt(i);
            } else {
                // The test counts paddingLeft because a continuation line starts with it; a word
                // longer than ln is never split and ends up on a line of its own.
                if ((this.paddingLeft + rest + " " + word).length() > ln) {
                    limit += rest + "\n" + this.paddingLeft;
                    rest = word;
                } else {
                    rest += " " + word;
                }

                word = "";

            }
        }
        // rest holds the last, still open line, which limit does not yet contain.
        return limit + rest;
    }

    /**
     * Rounds the length of str up to a whole number of cells: 20 characters in cells of 16 give
     * 32, 16 give 16, and an empty string gives 16 because -1 / 16 is 0 in integer division. A
     * length of 0 throws ArithmeticException.
     */
    private int getPadLength(String str, int length) {
        return (((str.length() - 1) / length) + 1) * length;
    }

    /**
     * Rows a table needs so that each text fits in cells of size characters; 1 when all are empty.
     */
    private int getRows(int size, String... texts) {
        int rows = 1;
        for (String text : texts)
            rows = Math.max(rows, getPadLength(text, size) / size);
        return rows;
    }

    /**
     * pad_type values for str_pad; any other value pads on the right.
     */
    private static final byte STR_PAD_LEFT = 1;
    private static final byte STR_PAD_RIGHT = 2;
    private static final byte STR_PAD_BOTH = 3;

    /**
     * Returns str normalized, trimmed unless blank, and padded with pad_string to the next
     * multiple of length. The target comes from the untrimmed text, so "abc   " with length 4 is
     * trimmed to "abc" and padded to 8.
     */
    public String str_pad(String str, int length, String pad_string, byte pad_type) {
        str = normalize(str);
        int len = getPadLength(str, length);

        if (!str.trim().equals("")) {
            str = str.trim();
        }

        // An empty pad would never lengthen str and the loops below would not end, so it becomes
        // one space. A longer pad_string can overshoot the target by up to its length minus one.
        if (Utility.IS_EMPTY_OR_NULL(pad_string)) {
            pad_string = " ";
        }

        switch (pad_type) {
            // Starts on the left and alternates, so an odd count of pad characters leaves the
            // extra one on the left: "ab" padded to 5 gives "  ab ".
            case STR_PAD_BOTH:
                int j = 0;
                while (str.length() < len) {
                    if (j % 2 == 1) {
                        str = str + pad_string;
                    } else {
                        str = pad_string + str;
                    }
                    j++;
                }
                break;

            case STR_PAD_LEFT:
                while (str.length() < len) {
                    str = pad_string + str;
                }
                break;

            case STR_PAD_RIGHT:
            default:
                while (str.length() < len) {
                    str = str + pad_string;
                }
                break;
        }
        return str;
    }

    /**
     * Returns at most truncat_length leading characters, or "" for null or empty input: "Espresso"
     * with 4 gives "Espr". A negative length makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String trucate(String str, int truncat_length) {
        if (!Utility.IS_EMPTY_OR_NULL(str)) {
            return str.substring(0, str.length() <= truncat_length ? str.length() : truncat_length);
        } else {
            return "";
        }
    }

    /**
     * Sends line in chunks of length_paper characters, each framed as its own ZPL label between
     * ^XA and ^XZ with the chunk in the ^FD field: with length_paper 32, 70 characters become
     * labels of 32, 32 and 6.
     */
    private void printIMZ320(String line) {
        String format = "^XA^POI^PW700^MNN^LL30^LH0,0^FO2,0 ^ADN,9,5 ^FD%s^FS^XZ";

        while (line.length() > this.length_paper) {
            String l = String.format(format, line.substring(0, this.length_paper));
            printText(l);
            line = line.substring(this.length_paper);
        }

        line = String.format(format, line);
        printText(line);

        try {
            // Pauses 250 ms after the last label before the caller's next write; an interrupt is
            // only logged.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes through printText without ZPL framing, then pauses 250 ms as printIMZ320 does.
     */
    private void printMZ320(String line) {
        while (line.length() > this.length_paper) {
            printText(line);
            line = line.substring(this.length_paper);
        }

        printText(line);

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints line as a QR code in one ZPL label, the text following "QA," in the ^FD field of the
     * ^BQ barcode; it is written whatever isGeneric is, without normalize, and followed by the
     * same 250 ms pause.
     */
    public void print_qr_code(String line) {
        String str = "^XA^POI^PW500^MNN^LL300^LH0,0\r\n" +
                "^FO10,10\r\n" +
                "^BQ,2,4\r\n" +
                "^FDQA,%s^FS\r\n" +
                "^XZ";

        // line is a format argument, so a % inside it is printed literally rather than read as a
        // format specifier.
        line = String.format(str, line);
        printText(line);

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
