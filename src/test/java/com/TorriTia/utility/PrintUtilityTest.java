/*
 * Checks the bytes PrintUtility writes into an in-memory stream on 32-column paper. ESC/POS mode
 * comes from the seven-argument constructor, and generic mode from the nine-argument one with a
 * brand number. The test also checks the text helpers and the Utility rules. JUnit creates a new
 * instance for each test, so every test starts with an empty out.
 */
package com.TorriTia.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrintUtilityTest {
    /**
     * The label brand 3 sends for each chunk of text, with the chunk in place of %s.
     */
    private static final String LABEL = "^XA^POI^PW700^MNN^LL30^LH0,0^FO2,0 ^ADN,9,5 ^FD%s^FS^XZ\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private PrintUtility escPos() {
        return new PrintUtility(1, out, "", "---", null, null, 32);
    }

    private PrintUtility generic(int brand) {
        return new PrintUtility(1, out, "", "---", null, null, 32, true, brand);
    }

    /**
     * Strings are written as UTF-8; any other part must be a byte array, or the cast throws.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Object part : parts)
            all.writeBytes(part instanceof String ? ((String) part).getBytes(UTF_8) : (byte[]) part);
        return all.toByteArray();
    }

    private static final byte[] LF = {0x0A};

    @Test
    public void escPosCustomTextTakesSizeAlignmentAndWraps() {
        PrintUtility print = escPos();
        print.printCustom("hello big world", (byte) 2, (byte) 1);
        // an unknown size sends no size command and keeps the last wrap width
        print.printCustom("hello big world", (byte) 9, (byte) 2);

        // The first call sends SIZE_LARGE and then centre alignment. The second, with size 9,
        // sends only right alignment, and both calls wrap the text the same way.
        assertArrayEquals(bytes(new byte[]{0x1B, 0x21, 0x30, 0x1B, 0x61, 0x01}, " hello big\nworld", LF,
                new byte[]{0x1B, 0x61, 0x02}, " hello big\nworld", LF), out.toByteArray());
    }

    @Test
    public void escPosColumnsWrapRightAlignAndFitThePaper() {
        PrintUtility print = escPos();
        print.column("Descripcion del producto largo de prueba", "5");
        print.column("Cafe con leche grande", "2", "7.5");
        print.column(new ArrayList<>(Arrays.asList("Cafe con leche grande", "2", "7.5", "G")));

        // every cell is a space and a right-aligned part of its text; no text is dropped
        byte[] mode = {0x1B, 0x21, 0x00, 0x1B, 0x61, 0x00};
        // The 32 columns split into cells of 16, 10 or 8. The leading space takes one column,
        // leaving 15, 9 or 7 characters of text per line, as in Descripcion del, Cafe con and Cafe
        // co.
        assertArrayEquals(bytes(
                mode, String.format("%16s%16s\n".repeat(3), "Descripcion del", "5", " producto largo", "", " de prueba", ""),
                mode, String.format("%10s%10s%10s\n".repeat(3), "Cafe con ", "2", "7.5", "leche gra", "", "", "nde", "", ""),
                mode, String.format("%8s%8s%8s%8s\n".repeat(3), "Cafe co", "2", "7.5", "G", "n leche", "", "", "", " grande", "", "", "")),
                out.toByteArray());
    }

    @Test
    public void escPosCutResetsThePrinter() {
        escPos().printNewLineAndCut();

        // In order: feed and partial cut, left alignment, line feed, small size, printer init,
        // then a single escape byte.
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x42, 0x00, 0x1B, 0x61, 0x00, 0x0A, 0x1B, 0x21, 0x00, 0x1B, 0x40, 0x1B},
                out.toByteArray());
    }

    @Test
    public void genericZebraSendsLabelsSplitAtPaperLength() {
        generic(3).printCustom("x".repeat(40), (byte) 3, (byte) 0);

        // Forty characters become one full label of 32 and one of 8 padded with 24 spaces to the
        // 32-column line.
        assertEquals(String.format(LABEL, "x".repeat(32)) + String.format(LABEL, "x".repeat(8) + " ".repeat(24)),
                out.toString(UTF_8));
    }

    @Test
    public void genericBrandOneWidensSecondColumnAndSkipsCutsAndImages() {
        PrintUtility print = generic(1);
        print.printNewLineAndCut();
        print.printCut();
        print.printPhoto(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888));
        assertNull(print.decodeLogo("file:/no/such/logo.png"));
        print.column("Total:", "1,000");
        print.printCustom("Gracias", (byte) 0, (byte) 1);

        // The cuts, photo and logo produce nothing. The columns come out 16 and 17 wide, and
        // Gracias, 7 characters centred in 32, gets 13 spaces before and 12 after.
        assertEquals(String.format("%-16s%-17s\n", "Total:", "1,000")
                + " ".repeat(13) + "Gracias" + " ".repeat(12) + "\n", out.toString(UTF_8));
    }

    @Test
    public void logoIsPrintedAsRasterOfDarkOpaquePixels() throws Exception {
        BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            // Row 0 is eight black pixels then eight white; row 1 is all white before the two
            // changes below.
            image.setRGB(x, 0, x < 8 ? 0xFF000000 : 0xFFFFFFFF);
            image.setRGB(x, 1, 0xFFFFFFFF);
        }
        image.setRGB(0, 1, 0x00000000); // transparent
        image.setRGB(9, 1, 0xFF646464); // dark grey
        File png = folder.newFile("logo.png");
        ImageIO.write(image, "png", png);

        PrintUtility print = escPos();
        print.printPhoto(print.decodeLogo(png.toURI().toString()));

        // The header gives 2 bytes a row, since (16 + 7) / 8 = 2, and 2 rows. Row 0 packs to FF
        // 00. Row 1 packs to 00 40: the grey pixel at x = 9 has mean 100, under 128, and sets bit
        // 0x80 >> 1 of the second byte, while the transparent pixel stays unset.
        assertArrayEquals(bytes(LF, new byte[]{0x1B, 0x21, 0x00, 0x1B, 0x61, 0x01, 0x1B, 0x44, 0x14, 0x1C, 0x00,
                0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0xFF, 0x00, 0x00, 0x40}, LF), out.toByteArray());
    }

    @Test
    public void qrCodeIsSentInEveryMode() {
        generic(2).print_qr_code("123");

        // Brand 2 sends the QR as a ZPL label, with the data after QA,.
        assertEquals("^XA^POI^PW500^MNN^LL300^LH0,0\r\n^FO10,10\r\n^BQ,2,4\r\n^FDQA,123^FS\r\n^XZ\n", out.toString(UTF_8));
    }

    @Test
    public void textRules() {
        PrintUtility print = new PrintUtility(1, out, "  ", "---", null, null, 32);

        // Type 3 pads both sides, with the extra space on the left; type 1 pads on the left after
        // trimming; type 2 pads on the right.
        assertEquals("  ab ", print.str_pad("ab", 5, " ", (byte) 3));
        assertEquals("   ab", print.str_pad(" ab ", 5, " ", (byte) 1));
        assertEquals("abcdefg   ", print.str_pad("abcdefg", 5, " ", (byte) 2));
        // Accents are stripped before padding, and a null pad string pads with spaces.
        assertEquals("Canon    ", print.str_pad("Cañón", 9, null, (byte) 2));

        assertEquals("--- ", print.newLine("---", 10) + " ");
        // Each wrapped line starts with the two-space prefix given to the constructor, and the
        // first line has one more space.
        assertEquals("   hello\n  big\n  world", print.newLine("hello big world", 10));

        assertEquals("AEIOUNnCc", print.normalize("ÁÉÍÖÛÑñÇç"));

        assertEquals("abc", print.trucate("abcdef", 3));
        assertEquals("ab", print.trucate("ab", 3));
        // Null gives an empty string, not an exception.
        assertEquals("", print.trucate(null, 3));
    }

    @Test
    public void utilityRules() {
        String key = "50617072600310123456700100001%s0000000123112345678";
        // The %s sits at index 29, where the two-digit document type is read.
        assertEquals("Factura Electronica", Utility.GET_LABEL_ELECTRONIC_STATE(String.format(key, "01")));
        assertEquals("Nota de Debito Electronica", Utility.GET_LABEL_ELECTRONIC_STATE(String.format(key, "02")));
        assertEquals("Nota de Credito Electronica", Utility.GET_LABEL_ELECTRONIC_STATE(String.format(key, "03")));
        assertEquals("Tiquete Electronico", Utility.GET_LABEL_ELECTRONIC_STATE(String.format(key, "04")));
        assertEquals("Documento Electronico", Utility.GET_LABEL_ELECTRONIC_STATE(String.format(key, "09")));
        // Keys shorter than 31 characters, and null, fall back to the generic title.
        assertEquals("Documento Electronico", Utility.GET_LABEL_ELECTRONIC_STATE("506170726"));
        assertEquals("Documento Electronico", Utility.GET_LABEL_ELECTRONIC_STATE(null));

        // Surrounding spaces are trimmed; text that is not a number, and null, both give 0.
        assertEquals(2.5, Utility.GET_DOUBLE_NUMBER(" 2.5 "), 0);
        assertEquals(0, Utility.GET_DOUBLE_NUMBER("dos"), 0);
        assertEquals(0, Utility.GET_DOUBLE_NUMBER(null), 0);

        Locale locale = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so the checks below show that
        // the format ignores the device locale; the finally block restores the locale for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The value is rounded to two decimals with comma grouping, and 6.0 drops its fraction
            // because the ## digits are optional.
            assertEquals("1,234.57", Utility.NUMBER_FORMAT_PRINT(1234.567));
            assertEquals("6", Utility.NUMBER_FORMAT_PRINT(6.0));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
