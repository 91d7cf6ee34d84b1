/*
 * Runs the TSC and Zebra print tasks end to end against a printer on a loopback server socket,
 * then checks the text it received for fixed-width rows, titles and totals. Each test loads a JSON
 * invoice resource, overlays some keys and hands it to print(), which builds the task through Task
 * once the socket exists. Robolectric runs the AsyncTask, and idling the main looper lets the
 * listener bump printed. The fields printed, closed and fails are shared state: fails sets what
 * print() expects, and closed records whether the task closed the socket.
 */
package com.TorriTia.async.invoice.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.TorriTia.model.Invoice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PrintTasksTest {
    /**
     * Expected after Clave: on the receipt and inside the Zebra QR text.
     */
    private static final String KEY = "50617072600310123456700100001010000000123112345678";
    /**
     * A 27-character title centred in 48 columns leaves 21 spaces, 11 before and 10 after.
     */
    private static final String CENTERED_TITLE = " ".repeat(11) + "Factura Electronica Contado" + " ".repeat(10);
    /** A sale on credit without electronic billing, for an order, with service, exoneration and balance. */
    private static final String CREDIT_SALE = "{sale_electronic_billing_state: false, is_order: true, sale_order_id: '45',"
            + " company_cell_phone: ' ', sale_payment_type_id: 2, setting_show_current_balance: true,"
            + " sale_initial_payment: 500, sale_total_current_credit_balance: 511, setting_apply_service_tax: true,"
            + " sale_total_service_tax: 100, sale_exoneration_percent: '13', sale_exoneration_total: 50}";
    /**
     * Bumped by the listener; print() expects 1 after a successful task and 0 after a failed one.
     */
    private int printed;
    private boolean closed, fails;

    /**
     * Builds the task only after print() has opened the socket, so a test can also act on the
     * socket first.
     */
    interface Task {
        AsyncTask<Boolean, Boolean, Boolean> create(Invoice invoice, OutputStream out, Socket socket) throws IOException;
    }

    /** The invoice in the file, with the fields of changes put over it. */
    static Invoice invoice(String file, String changes) throws Exception {
        try (Reader reader = new InputStreamReader(PrintTasksTest.class.getResourceAsStream("/" + file), UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // JsonObject.add replaces a key that is already present, so each change overrides the
            // file's value and new keys are added.
            JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            return new Gson().fromJson(json, Invoice.class);
        }
    }

    /** Prints the invoice on a socket to a local printer and returns what the printer received. */
    private String print(Invoice invoice, Task task) throws Exception {
        // Port 0 picks a free port, and the backlog of 1 holds the client's connection until
        // accept() takes it, so connecting before accept does not block.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket printer = server.accept()) {
            // Waits up to 30 seconds for the background result, which is true on success; a task
            // that hangs fails the test with a timeout exception.
            assertEquals(!fails, task.create(invoice, socket.getOutputStream(), socket).execute().get(30, SECONDS));
            // The listener runs on the main thread, so the queued main-looper work must run before
            // the counter is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fails ? 0 : 1, printed);
            // Read before this method closes the socket itself, so it shows whether the task
            // closed it.
            closed = socket.isClosed();
            // Closing the client end sends end of stream, so readAllBytes returns instead of
            // waiting when the task left the socket open.
            socket.close();
            return new String(printer.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private String tsc(String file, String changes) throws Exception {
        return print(invoice(file, changes), (invoice, out, socket) -> new PrintGenericInvoiceTSCA_Alpha_3RB_Async(
                invoice, 1, 7, out, socket, null, () -> printed++, 48));
    }

    private String zebra(String file, String changes) throws Exception {
        return print(invoice(file, changes), (invoice, out, socket) -> new PrintGenericZebraAsync(
                invoice, 1, 1, out, socket, null, () -> printed++, 0, 48));
    }

    /** A label and value row: the label takes half of the 48 characters, the value the rest. */
    private static String row(String label, String value, int valueWidth) {
        // TSC expectations use a value width of 25, while Zebra ones use 24 followed by a newline.
        return String.format("%-24s%-" + valueWidth + "s", label, value);
    }

    @Test
    public void tscPrintsSale() throws Exception {
        String receipt = tsc("sale.json", "{}");

        assertTrue(closed);
        assertTrue(receipt.contains(CENTERED_TITLE));
        assertTrue(receipt.contains(String.format("%-48s", "Telefono(s) 2222-1111 / 8888-2222")));
        // The item and its modifier each take a full 48-column line followed by a
        // quantity-and-price row, and the observation follows on its own line.
        assertTrue(receipt.contains(String.format("%-48s", "COD A1 Cafe - G") + row("3", "7.5", 25)
                + String.format("%-48s", "+ Leche - G") + row("6", "3", 25)
                + String.format("%-48s", "sin azucar")));
        assertTrue(receipt.contains(String.format("%-48s", "Arroz - E") + row("1", "1,000", 25)));
        // The taxed amounts 7.5 and 3 add up to the 10.5 expected for Total Gravado.
        assertTrue(receipt.contains(row("Total Gravado:", "10.5", 25) + row("Total Exento:", "1,000", 25)));
        assertTrue(receipt.contains(row("Total:", "1,011", 25)));
        assertTrue(receipt.contains("Consecutivo:00100001010000000123"));
        assertTrue(receipt.contains("Clave:" + KEY));
        assertTrue(receipt.contains("Direccion: San Jose, Costa Rica"));
    }

    @Test
    public void tscPrintsCreditPayment() throws Exception {
        String receipt = tsc("credit.json", "{}");

        assertTrue(receipt.contains(String.format("%-48s", "Abono a la factura #: 00100001010000000123")));
        assertTrue(receipt.contains(row("Total abonado:", "5,000", 25) + row("Saldo anterior:", "20,000", 25)
                + "-".repeat(47) + " " + row("Saldo actual:", "15,000", 25)));
        assertTrue(receipt.contains("Monto en letras: cinco mil colones"));
    }

    @Test
    public void zebraPrintsSale() throws Exception {
        String receipt = zebra("sale.json", "{}");

        assertTrue(closed);
        // Zebra sends SETBOLD 2 before the title and SETBOLD 0 after it, as text commands ending
        // in CRLF.
        assertTrue(receipt.contains("! U1 SETBOLD 2\r\n\n" + CENTERED_TITLE + "\n"));
        assertTrue(receipt.contains("! U1 SETBOLD 0\r\n\n"));
        assertTrue(receipt.contains(row("6", "3", 24) + "\n"));
        assertTrue(receipt.contains(row("Total Gravado:", "10.5", 24) + "\n" + row("Total Exento:", "1,000", 24)));
        String qr = "B QR 10 0 M 2 U 3\r\nMA, Factura Electronica:00100001010000000123\nClave:" + KEY + "\n";
        // indexOf equals lastIndexOf when the block appears at most once, but both are -1 when it
        // is absent, so the contains check below is still needed.
        assertEquals("the QR block is sent once", receipt.indexOf(qr), receipt.lastIndexOf(qr));
        assertTrue(receipt.contains(qr));
        assertTrue(receipt.contains("Consecutivo:00100001010000000123"));
    }

    @Test
    public void zebraPrintsCreditPayment() throws Exception {
        String receipt = zebra("credit.json", "{}");

        assertTrue(receipt.contains("Abono"));
        assertTrue(receipt.contains(row("Total abonado:", "5,000", 24) + "\n" + row("Saldo anterior:", "20,000", 24)
                + "\n" + row("Saldo actual:", "15,000", 24) + "\n"));
    }

    @Test
    public void tscSaleWithoutElectronicBillingShowsOrderChargesAndBalance() throws Exception {
        String receipt = tsc("sale.json", CREDIT_SALE);

        // The 15-character title centred in 48 columns leaves 33 spaces, split 17 and 16.
        assertTrue(receipt.contains(" ".repeat(17) + "Factura Credito" + " ".repeat(16)));
        assertTrue(receipt.contains(String.format("%-48s", "Telefono 2222-1111")));
        assertTrue(receipt.contains(String.format("%-48s", "Orden Numero: 45")));
        assertTrue(receipt.contains(String.format("%-48s", "FacturaNo:123")));
        assertTrue(receipt.contains(row("Serv Rest:", "100", 25)));
        assertTrue(receipt.contains(row("Exonera(13%):", "50", 25)));
        assertTrue(receipt.contains(row("Pago Inicial:", "500", 25) + row("Saldo:", "511", 25)));
        // Without electronic billing, no Hacienda consecutive is expected.
        assertFalse(receipt.contains("Consecutivo"));
    }

    @Test
    public void zebraPrintsBalanceAfterAmountInWords() throws Exception {
        String receipt = zebra("sale.json", CREDIT_SALE);

        // The service charge that TSC labels Serv Rest: is expected as Otros Cargos: on Zebra.
        assertTrue(receipt.contains(row("Otros Cargos:", "100", 24) + "\n"));
        assertTrue(receipt.contains(row("Pago Inicial:", "500", 24) + "\n"));
        assertTrue(receipt.contains(String.format("%-48s", "Monto en letras: mil once colones") + "\n"
                + row("Saldo:", "511", 24) + "\n"));
        assertFalse(receipt.contains("QR"));
    }

    @Test
    public void itemWithoutTaxFlagStopsPrintingAndIsNotReportedAsPrinted() throws Exception {
        // Makes print() expect a false result and no listener call.
        fails = true;
        // The only item has no apply_iva key, so its flag is null.
        String receipt = tsc("sale.json", "{sale_product_list: [{name: 'Cafe', quantity: '1', price: 1}]}");

        assertTrue(closed);
        // The column header goes out before the item, so the receipt stops partway through.
        assertTrue(receipt.contains("CANTIDAD"));
        assertFalse(receipt.contains("Cafe"));
    }

    @Test
    public void printerWriteErrorIsNotReportedAsPrinted() throws Exception {
        fails = true;
        String receipt = print(invoice("sale.json", "{}"), (invoice, out, socket) -> {
            // Shutting down output makes the task's writes throw, so the task must report false.
            socket.shutdownOutput(); // the printer's connection is gone
            return new PrintGenericZebraAsync(invoice, 1, 1, out, socket, null, () -> printed++, 0, 48);
        });

        // After shutdownOutput, not even the first command reaches the printer side.
        assertEquals("", receipt);
    }
}
