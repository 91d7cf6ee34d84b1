/*
 * Prints one JSON invoice through either print task on a printer picked by system properties, and
 * fails when the task reports false.
 */
package com.TorriTia.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.TorriTia.async.invoice.offline.PrintGenericInvoiceTSCA_Alpha_3RB_Async;
import com.TorriTia.async.invoice.offline.PrintGenericZebraAsync;
import com.TorriTia.io.OnPrintAsync;
import com.TorriTia.model.Invoice;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The calling app's part: load an invoice, open a socket to the printer and run a print task.
 * Run with: mvn -B -q test -Dtest=PrintInvoiceExample [-Dinvoice=FILE] [-Dprinter=HOST:PORT]
 * [-Dprinter.kind=tsc|zebra] [-Dpad=48]
 */
@RunWith(RobolectricTestRunner.class)
public class PrintInvoiceExample {

    @Test
    public void printInvoice() throws Exception {
        // A relative path resolves against the working directory of the test run.
        String file = System.getProperty("invoice", "src/test/resources/sale.json");
        // Split on the colon, so the value must have the form HOST:PORT.
        String[] printer = System.getProperty("printer", "127.0.0.1:9100").split(":");
        String kind = System.getProperty("printer.kind", "tsc");
        // Passed as the last constructor argument of either task; the tests use 48.
        int pad = Integer.parseInt(System.getProperty("pad", "48"));

        Invoice invoice;
        try (Reader reader = Files.newBufferedReader(Paths.get(file), UTF_8)) {
            invoice = new Gson().fromJson(reader, Invoice.class);
        }

        OnPrintAsync listener = () -> System.out.println("Printed " + file + " on the " + kind + " printer");
        Socket socket = new Socket(printer[0], Integer.parseInt(printer[1]));
        // Any kind other than zebra falls back to the TSC task.
        AsyncTask<Boolean, Boolean, Boolean> task = kind.equals("zebra")
                ? new PrintGenericZebraAsync(invoice, 1, 1, socket.getOutputStream(), socket, null, listener, 50, pad)
                : new PrintGenericInvoiceTSCA_Alpha_3RB_Async(invoice, 1, 1, socket.getOutputStream(), socket, null, listener, pad);
        assertTrue("printing failed", task.execute().get(60, SECONDS));
        // Runs the listener queued on the main looper, which prints the confirmation line.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
