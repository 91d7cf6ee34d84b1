/*
 * Formats an invoice, or a payment receipt, as text lines and sends them one at a time to a Zebra
 * printer through PrintUtility, on an AsyncTask background thread. doInBackground prints the
 * company and client header, then calls sales() when the sale pay type is 1 and credit()
 * otherwise, then prints the company legend and blank feed lines. The three methods share the
 * output field as a row buffer: each builds a line in it, sends it with printText and clears it.
 * Most writes are followed by a Thread.sleep of timeSleep milliseconds. The socket is closed in a
 * finally block, and onPostExecute notifies the listener only on success.
 */
package com.TorriTia.async.invoice.offline;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.TorriTia.io.OnPrintAsync;
import com.TorriTia.model.Invoice;
import com.TorriTia.model.Items;
import com.TorriTia.model.Modifiers;
import com.TorriTia.utility.PrintUtility;
import com.TorriTia.utility.Utility;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static com.TorriTia.utility.Utility.GET_DOUBLE_NUMBER;
import static com.TorriTia.utility.Utility.GET_LABEL_ELECTRONIC_STATE;
import static com.TorriTia.utility.Utility.IS_EMPTY_OR_NULL;
import static com.TorriTia.utility.Utility.NUMBER_FORMAT_PRINT;

/**
 * The three AsyncTask type arguments are all Boolean, and only the Boolean result is used, as the
 * success flag passed to onPostExecute.
 */
public class PrintGenericZebraAsync extends AsyncTask<Boolean, Boolean, Boolean> {
    private PrintUtility print;
    private Invoice invoice;
    private OnPrintAsync listener;
    /**
     * output is a row buffer shared by doInBackground, sales() and credit(), and is reset to ""
     * after its contents are sent. linePrint is a rule of dashes exactly pad_length characters
     * long.
     */
    private String output, linePrint;
    /**
     * timeSleep is the pause in milliseconds after each write, pad_length is the printable line
     * width in characters, and companyType only picks the service charge label in sales().
     */
    private int timeSleep, pad_length, companyType;

    /**
     * Builds the dash rule and the PrintUtility that owns the printer stream and sockets. No data
     * is sent until the task runs.
     */
    public PrintGenericZebraAsync(Invoice invoice, int zebra_selected_printer, int companyType, OutputStream outputStream, Socket socket,
                                  BluetoothSocket bluetooth_socket, OnPrintAsync onPrintAsync, int timeSleep, int pad_length) {
        this.invoice = invoice;
        this.listener = onPrintAsync;
        this.output = "";
        this.companyType = companyType;

        this.linePrint = "";
        this.pad_length = pad_length;
        // With pad_length 4 the loop yields "----". A zero or negative width leaves linePrint
        // empty.
        for (int i = 0; i < this.pad_length; i++) {
            this.linePrint += "-";
        }

        this.timeSleep = timeSleep;
        this.print = new PrintUtility(zebra_selected_printer,
                outputStream, "",
                linePrint, bluetooth_socket, socket, pad_length);

    }

    @Override
    protected Boolean doInBackground(Boolean... booleans) {
        try{
            // Collects up to three phones in the fixed order main, second, cell, skipping empty or
            // null ones. The count later decides between the singular and plural phone line.
            List<String> phones = new ArrayList<>();
            if (!IS_EMPTY_OR_NULL(this.invoice.getCompany_main_phone()))
                phones.add(this.invoice.getCompany_main_phone());
            if (!IS_EMPTY_OR_NULL(this.invoice.getCompany_second_phone()))
                phones.add(this.invoice.getCompany_second_phone());
            if (!IS_EMPTY_OR_NULL(this.invoice.getCompany_cell_phone()))
                phones.add(this.invoice.getCompany_cell_phone());

            // The first write is a blank line padded to the full width.
            print.printText(print.str_pad("",
                    this.pad_length,
                    " ",
                    (byte) 2));
            Thread.sleep(this.timeSleep);
            // Bold is switched on for the document title and company name, and the SETBOLD 0 write
            // further down turns it off again.
            print.printText("! U1 SETBOLD 2\r\n");
            Thread.sleep(this.timeSleep);
            this.output = "";

            // Pay type 1 is a sale and gets a title. Any other value prints "Abono" and later goes
            // through credit(). The same test at the bottom of this method picks between sales()
            // and credit().
            if (this.invoice.getSale_pay_type() == 1) {
                // The title prefix is the electronic state label derived from the key number when
                // electronic billing is on, otherwise the configured invoice label. The suffix is
                // "Contado" for payment type id 1 and "Credito" for any other id, or empty when
                // the type is hidden, which leaves a trailing space.
                print.printText(print.str_pad(String.format("%s %s",
                        (this.invoice.isSale_electronic_billing_state()) ? GET_LABEL_ELECTRONIC_STATE(this.invoice.getSale_key_number_hacienda()) : this.invoice
                                .getSetting_lbl_invoice_number(), (this.invoice.getSetting_show_invoice_type() ?
                                (this.invoice.getSale_payment_type_id() == 1 ? "Contado" : "Credito") : "")),
                        this.pad_length,
                        " ",
                        (byte) 3));
                Thread.sleep(this.timeSleep);
            } else {
                print.printText(print.str_pad("Abono",
                        this.pad_length,
                        " ",
                        (byte) 3));
                Thread.sleep(this.timeSleep);
            }


            // Pad mode 2 is chosen when the text is at least as long as the line, and mode 3 only
            // when it fits. With pad_length 32, a 40-character name takes mode 2.
            print.printText(print.str_pad(this.invoice.getCompany_name(),
                    this.pad_length,
                    " ",
                    ((this.invoice.getCompany_name().length() >= this.pad_length) ?
                            (byte) 2 : (byte) 3)));
            print.printText(this.output);
            Thread.sleep(this.timeSleep);
            this.output = "";

            print.printText("! U1 SETBOLD 0\r\n");

            // The extra invoice data is printed only when present, using the same length rule for
            // the pad mode. The pause after it runs either way.
            if (!IS_EMPTY_OR_NULL(this.invoice.getSetting_aditional_invoice_data_1())) {
                print.printText(print.str_pad(this.invoice.getSetting_aditional_invoice_data_1(),
                        this.pad_length,
                        " ",
                        (this.invoice.getSetting_aditional_invoice_data_1().length() >= this.pad_length ? (byte) 2 : (byte) 3)));
            }
            Thread.sleep(this.timeSleep);

            // Joins the legal id label and number with one space, for example "Ced" and "3-101"
            // become "Ced 3-101". The pad mode again depends on whether the result fills the line.
            String aux_str = String.format("%s %s",
                    this.invoice.getSetting_lbl_ced_juridical(),
                    this.invoice.getCompany_ced_juridical());
            print.printText(print.str_pad(aux_str,
                    this.pad_length,
                    " ",
                    (aux_str.length() >= this.pad_length ? (byte) 2 : (byte) 3)));
            Thread.sleep(this.timeSleep);

            // One phone prints as "Telefono x". Two or three are joined, for example "Telefono(s)
            // 2222 / 8888". With no phones, nothing is printed.
            if (phones.size() == 1) {
                print.printText(print.str_pad(String.format("Telefono %s",
                        phones.get(0)), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            } else if (phones.size() > 1) {
                String phones_output = "Telefono(s) ";
                for (String p : phones)
                    phones_output += p + " / ";
                // drop the trailing " / " separator
                phones_output = phones_output.substring(0, phones_output.length() - 3);
                print.printText(print.str_pad(phones_output, this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            if (!IS_EMPTY_OR_NULL(this.invoice.getCompany_email())) {
                print.printText(print.str_pad(String.format("Email: %s",
                        this.invoice.getCompany_email()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            // Unlike the email, the company address is printed even when it is empty.
            print.printText(print.str_pad(String.format("Direccion: %s",
                    this.invoice.getCompany_address()), this.pad_length, " ", (byte) 2));
            Thread.sleep(this.timeSleep);

            // Order invoices get their order number framed by a blank line above and below, and
            // these three writes share one pause.
            if (this.invoice.is_order()) {
                print.printText(print.str_pad("", this.pad_length, " ", (byte) 2));

                print.printText(print.str_pad(String.format("Orden Numero: %s",
                        this.invoice.getSale_order_id()), this.pad_length, " ", (byte) 2));

                print.printText(print.str_pad("", this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            // The show-hour setting chooses which of the two stored date fields is printed.
            print.printText(print.str_pad(String.format("Fecha: %s",
                    (this.invoice.isSetting_show_invoice_hour() ? this.invoice.getSale_date() :
                            this.invoice.getSale_date_v2())), this.pad_length, " ", (byte) 2));
            Thread.sleep(this.timeSleep);

            // For a sale, the number line has no label prefix when billing is electronic, and
            // shows the hacienda number when one is set, falling back to the local number. Without
            // electronic billing, a label "FAC" and number 125 give "FACNo:125".
            if (this.invoice.getSale_pay_type() == 1) {
                print.printText(print.str_pad(String.format("%sNo:%s",
                        (this.invoice.isSale_electronic_billing_state() ? "" : this.invoice.getSetting_lbl_invoice_number()),
                        (this.invoice.isSale_electronic_billing_state() ?
                                (IS_EMPTY_OR_NULL(this.invoice.getSale_invoice_number_hacienda()) ? this.invoice.getSale_invoice_number()
                                        : this.invoice.getSale_invoice_number_hacienda())
                                : this.invoice.getSale_invoice_number())), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            } else {
                // A payment receipt names the invoice it pays, preferring the hacienda number over
                // the local one.
                print.printText(print.str_pad(String.format("Abono a la factura #: %s",
                        (IS_EMPTY_OR_NULL(this.invoice.getSale_invoice_number_hacienda()) ? this.invoice.getSale_invoice_number()
                                : this.invoice.getSale_invoice_number_hacienda())), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            if (!IS_EMPTY_OR_NULL(this.invoice.getClient_name())) {
                print.printText(print.str_pad(String.format("Cliente: %s",
                        this.invoice.getClient_name()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            print.printText(this.output);
            Thread.sleep(timeSleep);
            this.output = "";

            // The client phone, identification and address each need both their setting enabled
            // and a non-empty value. The client email needs only a value.
            if (this.invoice.isSetting_show_invoice_client_phone() && !IS_EMPTY_OR_NULL(this.invoice.getClient_phone())) {
                print.printText(print.str_pad(String.format("Telefono: %s",
                        this.invoice.getClient_phone()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            if (!IS_EMPTY_OR_NULL(this.invoice.getClient_email())) {
                print.printText(print.str_pad(String.format("Email: %s",
                        this.invoice.getClient_email()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }
            if (this.invoice.isSetting_show_client_identification() && !IS_EMPTY_OR_NULL(this.invoice.getClient_identification_type())) {
                print.printText(print.str_pad(String.format("%s: %s",
                        this.invoice.getClient_identification_type(),
                        this.invoice.getClient_identification()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            if (this.invoice.isSetting_show_client_address() && !IS_EMPTY_OR_NULL(this.invoice.getClient_address())) {
                print.printText(print.str_pad(String.format("Direccion: %s",
                        this.invoice.getClient_address()), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
            }

            // Both helpers print their body and return with output empty, so the legend below
            // starts from a clear buffer.
            if(this.invoice.getSale_pay_type() == 1)
                sales();
            else
                credit();

            // The legend and the three blank padded lines after it are printed for sales and
            // payment receipts alike.
            print.printText(print.str_pad(this.invoice.getCompany_invoice_legend(),
                    this.pad_length,
                    " ",
                    (byte) 2));

            print.printText(print.str_pad("",
                    this.pad_length,
                    " ",
                    (byte) 2));

            print.printText(print.str_pad("",
                    this.pad_length,
                    " ",
                    (byte) 2));

            print.printText(print.str_pad("",
                    this.pad_length,
                    " ",
                    (byte) 2));

            print.printText(output);
            // This longer pause runs before the finally block closes the socket.
            Thread.sleep(timeSleep * 4);
            return true;
        }catch (Exception ex){
            // Any exception thrown while building or sending lines, including an interrupted
            // sleep, ends the print here, so the lines already sent stay printed and the rest are
            // skipped.
            ex.printStackTrace();
        } finally {
            // Runs on both paths, after the return value has been computed, so the socket is
            // closed whether printing succeeded or failed.
            this.print.closeSocket();
        }
        // The result is false when printing failed; onPostExecute then does not notify the listener.
        return false;
    }

    /**
     * Prints the body of a payment receipt: a blank line, three two-column amount rows, the
     * currency code and the total in words. It ends with output cleared.
     */
    private void credit() throws InterruptedException{
        this.print.printText(this.print.str_pad("",
                this.pad_length,
                " ",
                (byte) 2));

        // At this point output still holds the empty string set near the end of the client block
        // in doInBackground.
        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        // A two-column row pads the label and the value to half the width each and joins them into
        // one line. With pad_length 48 each half is 24 characters, and with 47 each is 23, so the
        // row is one character short.
        this.output = this.print.str_pad("Total abonado:",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_payment()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("Saldo anterior:",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_last_balance()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("Saldo actual:",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_new_balance()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        this.print.printText(this.print.str_pad(String.format("Tipo de moneda: %s",
                this.invoice.getSale_currency_code()),
                this.pad_length,
                " ",
                (byte) 2));

        this.print.printText(this.print.str_pad(String.format("Monto en letras: %s",
                this.invoice.getSale_letter_total()),
                this.pad_length,
                " ",
                (byte) 2));

        Thread.sleep(this.timeSleep);

        this.output = "";
    }

    /**
     * Prints the item table and totals for a sale. It adds up the taxed and exempt amounts while
     * listing items, prints stored subtotal, discount, service, tax, exoneration and total
     * figures, optional credit balance rows, currency and words, and finally a QR block for
     * accepted electronic invoices.
     */
    private void sales() throws InterruptedException {

        this.output = this.print.str_pad("CANTIDAD",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad("PRECIO",
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        // Running sums of item and modifier amounts, split by the item's apply_iva flag. precio
        // holds the current item's price for use after the modifier loop.
        Double apply_iva_total = 0D, not_apply_iva_total = 0D, precio;

        this.print.printText(this.print.str_pad(this.linePrint,
                this.pad_length,
                " ",
                (byte) 2));

        for (Items item : this.invoice.getSale_product_list()) {
            precio = item.getPrice();
            // With product codes shown, an item with a code prints "COD code name - G", and one
            // without a code falls back to "name - G". Either way the flag is G for apply_iva "1"
            // and E for anything else. A null apply_iva throws here, and doInBackground then
            // returns false.
            if (this.invoice.isSetting_show_invoice_product_code()) {

                if (IS_EMPTY_OR_NULL(item.getCode())) {
                    this.print.printText(this.print.str_pad(String.format("%s - %s", item.getName(),
                            (item.getApply_iva().equals("1") ? "G" : "E")),
                            this.pad_length,
                            " ",
                            (byte) 2));
                    Thread.sleep(this.timeSleep);
                } else {
                    this.print.printText(this.print.str_pad(String.format("COD %s %s - %s",
                            item.getCode(), item.getName(),
                            (item.getApply_iva().equals("1") ? "G" : "E")),
                            this.pad_length,
                            " ",
                            (byte) 2));
                    Thread.sleep(this.timeSleep);
                }

                this.output = this.print.str_pad(NUMBER_FORMAT_PRINT(GET_DOUBLE_NUMBER(item.getQuantity())),
                        (this.pad_length / 2),
                        " ",
                        (byte) 2);

                // The amount column holds the line total, not the unit price. A price of 1500 and
                // a quantity of 2 print 3000.
                this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(precio * GET_DOUBLE_NUMBER(item.getQuantity())),
                        (this.pad_length / 2),
                        " ",
                        (byte) 2);

                this.print.printText(this.output);
                Thread.sleep(this.timeSleep);

            } else {
                this.print.printText(this.print.str_pad(String.format("%s - %s", item.getName(),
                        (item.getApply_iva().equals("1") ? "G" : "E")),
                        this.pad_length,
                        " ",
                        (byte) 2));

                Thread.sleep(this.timeSleep);

                this.output = this.print.str_pad(NUMBER_FORMAT_PRINT(GET_DOUBLE_NUMBER(item.getQuantity())),
                        (this.pad_length / 2),
                        " ",
                        (byte) 2);

                this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(precio * GET_DOUBLE_NUMBER(item.getQuantity())),
                        (this.pad_length / 2),
                        " ",
                        (byte) 2);

                this.print.printText(this.output);
                Thread.sleep(this.timeSleep);
            }
            //Modificadores
            for (Modifiers mod : item.getModifiers()) {
                this.print.printText(this.print.str_pad(String.format(" + %s - %s", mod.getName(),
                        (item.getApply_iva().equals("1") ? "G" : "E")), this.pad_length, " ", (byte) 2));
                Thread.sleep(this.timeSleep);
                // A modifier's quantity is scaled by the item quantity, and its amount by both. A
                // modifier priced 500 with quantity 2 on an item of quantity 3 prints 6 and 3000.
                this.output = this.print.str_pad(NUMBER_FORMAT_PRINT(GET_DOUBLE_NUMBER(mod.getQuantity()) * GET_DOUBLE_NUMBER(item.getQuantity())),
                        (this.pad_length / 2),
                        " ",
                        (byte) 2);
                this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(GET_DOUBLE_NUMBER(mod.getPrice()) * GET_DOUBLE_NUMBER(mod.getQuantity()) * GET_DOUBLE_NUMBER(item.getQuantity()))
                        , (this.pad_length / 2),
                        " ",
                        (byte) 2);

                this.print.printText(this.output);
                Thread.sleep(this.timeSleep);

                // Modifier amounts go into the bucket of the parent item's tax flag, which is also
                // the G/E letter printed on the modifier line.
                if (item.getApply_iva().equals("1"))
                    apply_iva_total += GET_DOUBLE_NUMBER(mod.getPrice()) * (GET_DOUBLE_NUMBER(mod.getQuantity()) * GET_DOUBLE_NUMBER(item.getQuantity()));
                else
                    not_apply_iva_total += GET_DOUBLE_NUMBER(mod.getPrice()) * (GET_DOUBLE_NUMBER(mod.getQuantity()) * GET_DOUBLE_NUMBER(item.getQuantity()));
                Thread.sleep(this.timeSleep);
            }

            // Item observations print only when the service description setting allows them and
            // the text is non-empty.
            if (this.invoice.isSetting_allow_print_service_description() && !IS_EMPTY_OR_NULL(item.getObservation())) {
                this.print.printText(this.print.str_pad(item.getObservation(),
                        this.pad_length,
                        " ",
                        (byte) 2));

                Thread.sleep(this.timeSleep);
            }

            // The item's own line total is added after its modifiers. For example, price 1000,
            // quantity 2 and apply_iva "1" add 2000 to the taxed sum.
            if (item.getApply_iva().equals("1"))
                apply_iva_total = apply_iva_total + (precio * GET_DOUBLE_NUMBER(item.getQuantity()));
            else
                not_apply_iva_total = not_apply_iva_total + (precio * GET_DOUBLE_NUMBER(item.getQuantity()));

            // Each finished item is followed by a double pause.
            Thread.sleep(this.timeSleep * 2);
        }
        //TOTALES
        this.print.printText(this.print.str_pad("Gravado = G / Exento = E",
                this.pad_length,
                " ",
                (byte) 3));
        // Only the Gravado and Exento figures come from the sums built in the loop. Subtotal,
        // discount, service, IVA and total below are printed as stored on the invoice, without
        // being recomputed.
        this.output = this.print.str_pad("Total Gravado:",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(apply_iva_total),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("Total Exento:",
                (this.pad_length / 2),
                " ",
                (byte) 2);
        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(not_apply_iva_total),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        this.print.printText(this.print.str_pad(this.linePrint,
                this.pad_length,
                " ",
                (byte) 2));

        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("SutTotal:",
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_subtotal()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);

        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("Descuento:",
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_discount()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);

        Thread.sleep(this.timeSleep);

        // The service charge row appears when either the setting or the sale flag asks for it.
        // companyType 7 selects "Serv Rest:", and any other type selects "Otros Cargos:".
        if (this.invoice.isSetting_apply_service_tax() || this.invoice.isSale_apply_service_tax()) {

            this.output = this.print.str_pad(companyType == 7 ? "Serv Rest:" : "Otros Cargos:",
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_total_service_tax()),
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            this.print.printText(this.output);

            Thread.sleep(this.timeSleep * 4);
        }

        this.output = this.print.str_pad("IVA:",
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_total_tax()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);

        Thread.sleep(this.timeSleep);

        // The exoneration row is printed only for a non-zero percent, and the label embeds the raw
        // stored value, as in "Exonerac(13%):".
        if (GET_DOUBLE_NUMBER(this.invoice.getSale_exoneration_percent()) != 0D) {

            this.output = this.print.str_pad("Exonerac(" + this.invoice.getSale_exoneration_percent() + "%):",
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);
            this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_exoneration_total()),
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);
            this.print.printText(this.output);
            Thread.sleep(this.timeSleep);
        }

        this.print.printText(this.print.str_pad(this.linePrint,
                this.pad_length,
                " ",
                (byte) 2));

        Thread.sleep(this.timeSleep);

        this.output = this.print.str_pad("Total:",
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_total()),
                (this.pad_length / 2),
                " ",
                (byte) 2);

        this.print.printText(this.output);
        Thread.sleep(this.timeSleep);

        // Cleared so that the later write of output sends nothing when the balance block is
        // skipped.
        this.output = "";

        // The initial payment row is shown only when the current balance setting is on and the
        // payment type id is 2. The balance row is built into output here but sent later, after
        // the currency and words lines.
        if (this.invoice.isSetting_show_current_balance() && this.invoice.getSale_payment_type_id() == 2) {
            this.output = this.print.str_pad("Pago Inicial:",
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_initial_payment()),
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            this.print.printText(this.output);
            Thread.sleep(this.timeSleep);


            this.output = this.print.str_pad("Saldo:",
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            this.output += this.print.str_pad(NUMBER_FORMAT_PRINT(this.invoice.getSale_total_current_credit_balance()),
                    (this.pad_length / 2),
                    " ",
                    (byte) 2);

            Thread.sleep(this.timeSleep);
        }

        this.print.printText(this.print.str_pad(this.linePrint,
                this.pad_length,
                " ",
                (byte) 2));

        Thread.sleep(this.timeSleep);

        this.print.printText(this.print.str_pad(String.format("Tipo de moneda: %s",
                this.invoice.getSale_currency_code()),
                this.pad_length,
                " ",
                (byte) 2));

        this.print.printText(this.print.str_pad(String.format("Monto en letras: %s",
                this.invoice.getSale_letter_total()),
                this.pad_length,
                " ",
                (byte) 2));

        Thread.sleep(this.timeSleep);

        // Sends the pending balance row when the block above ran, otherwise the empty string.
        this.print.printText(this.output);

        Thread.sleep(this.timeSleep);

        this.output = "";

        // The QR block is printed only for electronic invoices that have both a hacienda number
        // and a key.
        if (this.invoice.isSale_electronic_billing_state()
                && !IS_EMPTY_OR_NULL(this.invoice.getSale_invoice_number_hacienda()) &&
                !IS_EMPTY_OR_NULL(this.invoice.getSale_key_number_hacienda())) {
            /*QR code*/
            this.output = "! 0 0 0 175 1\r\n";
            // This command group opens a QR barcode, and the ENDQR and PRINT lines below close it.
            // Command lines end in "\r\n", while the "\n" breaks inside the payload below separate
            // the encoded fields.
            this.output += "B QR 10 0 M 2 U 3\r\n";
            this.output += "MA, ";
            // The encoded text holds the state label with the hacienda number, the key, the
            // resolution text and the document version. The readable lines printed after the
            // barcode repeat the same data without accents.
            this.output += String.format("%s:%s\nClave:%s\nAutorizada mediante resoluci\u00f3n No DGT-R-48-2016 del 7 de octubre de 2016\nVersi\u00f3n del Documento Electr\u00f3nico: 4.3",
                    Utility.GET_LABEL_ELECTRONIC_STATE(this.invoice.getSale_key_number_hacienda()),
                    this.invoice.getSale_invoice_number_hacienda(),
                    this.invoice.getSale_key_number_hacienda());
            this.output += "\r\n";
            this.output += "ENDQR";
            this.output += "\r\n";
            this.output += "PRINT";

            // The whole QR command group is sent in a single write.
            this.print.printText(this.output);
            Thread.sleep(this.timeSleep);

            this.print.printText(this.print.str_pad(String.format("Consecutivo:%s",
                    this.invoice.getSale_invoice_number_hacienda()),
                    this.pad_length,
                    " ",
                    (byte) 2));
            Thread.sleep(this.timeSleep);

            this.print.printText(this.print.str_pad(String.format("Clave:%s",
                    this.invoice.getSale_key_number_hacienda()),
                    this.pad_length,
                    " ",
                    (byte) 2));

            Thread.sleep(this.timeSleep);

            this.print.printText(this.print.str_pad("Autorizada mediante resolucion No DGT-R-48-2016 del 7 de octubre de 2016",
                    this.pad_length,
                    " ",
                    (byte) 2));

            Thread.sleep(this.timeSleep);

            this.print.printText(this.print.str_pad("Version del Documento Electronico: 4.3",
                    this.pad_length,
                    " ",
                    (byte) 2));

            Thread.sleep(this.timeSleep);
        }

        // A final pause follows the last sales line, whether or not the QR block was printed.
        Thread.sleep(this.timeSleep);

        // Cleared as in credit(), so that the QR block is not sent again after the legend.
        this.output = "";
    }

    /**
     * Runs on the UI thread once doInBackground returns, and receives the true or false it
     * produced.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null listener is allowed. A false result never notifies the listener, and no failure
        // callback is made.
        if(this.listener != null && result)
            this.listener.onPrintSuccess();
    }
}
