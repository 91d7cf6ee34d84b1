/*
 * Builds a plain-text receipt for one Invoice and sends it to a printer on a background thread,
 * through a PrintUtility made from the port, stream and sockets handed to the constructor.
 * doInBackground writes the company header, an optional order block, the date, the number and the
 * client block. It then hands off to sales() when the pay type is 1, or to credit() for any other
 * pay type, and finally adds the invoice legend. All sections share the output field: rows are
 * appended with str_pad and sent in chunks with printText, and output is reset to a single space
 * after each send, so every chunk starts with that space. onPostExecute reports success to the
 * listener on the UI thread.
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

/**
 * The partly built text lives in output between doInBackground and the two helpers, so sales() and
 * credit() rely on being called from doInBackground after the header chunks have been sent.
 */
public class PrintGenericInvoiceTSCA_Alpha_3RB_Async extends AsyncTask<Boolean, Boolean, Boolean> {
    private PrintUtility print;
    private Invoice invoice;
    /**
     * Separator of pad_length - 1 dashes, built once in the constructor; for pad_length 32 it is
     * 31 dashes, and for pad_length 0 or 1 it is empty.
     */
    private String linePrint;
    /**
     * May be null; it is only checked in onPostExecute.
     */
    private OnPrintAsync listener;
    /**
     * Text waiting to be sent; holds a single space after construction and after each printText,
     * and every section appends padded rows to it.
     */
    private String output;
    /**
     * pad_length is the row width given to every str_pad call; companyType only picks the
     * service-charge label in sales().
     */
    private int pad_length, companyType;

    /**
     * controlerPort, outputStream, socket and bluetoothSocket are only passed on to PrintUtility;
     * the task keeps no field for them.
     */
    public PrintGenericInvoiceTSCA_Alpha_3RB_Async(Invoice invoice, int controlerPort, int companyType,
                                                   OutputStream outputStream, Socket socket, BluetoothSocket bluetoothSocket,
                                                   OnPrintAsync listener, int pad_length) {
        this.invoice = invoice;
        this.listener = listener;
        this.output = " ";
        this.companyType = companyType;
        this.linePrint = "";
        this.pad_length = pad_length;

        for (int i = 0; i < this.pad_length - 1; i++)
            this.linePrint += "-";

        // PrintUtility gets the same width and separator and holds the port, stream and both
        // sockets; doInBackground closes it when it finishes.
        this.print = new PrintUtility(controlerPort, outputStream, " ",
                this.linePrint, bluetoothSocket, socket, this.pad_length);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // Any exception from here or from sales()/credit() stops printing at that point, is
        // logged and makes the result false. The socket is closed on every path.
        try {
            // Collects the non-empty company phones in a fixed order (main, second, cell), so the
            // list holds zero to three entries.
            List<String> companyPhone = new ArrayList<String>();
            if (!Utility.IS_EMPTY_OR_NULL(invoice.getCompany_main_phone()))
                companyPhone.add(invoice.getCompany_main_phone());
            if (!Utility.IS_EMPTY_OR_NULL(invoice.getCompany_second_phone()))
                companyPhone.add(invoice.getCompany_second_phone());
            if (!Utility.IS_EMPTY_OR_NULL(invoice.getCompany_cell_phone()))
                companyPhone.add(invoice.getCompany_cell_phone());

            // Two padded blank rows open the receipt before the title.
            this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
            this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
            // Pay type 1 is a sale, titled with a label plus, if enabled, Contado for payment type
            // id 1 or Credito for any other id; every other pay type is titled Abono.
            if (invoice.getSale_pay_type() == 1) {
                String type = invoice.getSale_payment_type_id() == 1 ? "Contado" : "Credito";

                // With electronic billing on, the label comes from the key number through
                // Utility.GET_LABEL_ELECTRONIC_STATE instead of the configured invoice-number
                // label; with show_invoice_type off, the second part is a single space.
                String str = String.format("%s %s", invoice.isSale_electronic_billing_state() ? Utility.GET_LABEL_ELECTRONIC_STATE(invoice.getSale_key_number_hacienda()) : invoice.getSetting_lbl_invoice_number(),
                        invoice.getSetting_show_invoice_type() ? type : " ");

                this.output += this.print.str_pad(str, this.pad_length, " ", (byte) 3);
            } else {
                this.output += this.print.str_pad("Abono", this.pad_length, " ", (byte) 3);
            }

            // Padding mode 3 is used only when the name is shorter than pad_length, and a name of
            // pad_length characters or more uses mode 2; the same rule applies to the extra data
            // row and the legal id row below.
            this.output += this.print.str_pad(invoice.getCompany_name(), this.pad_length,
                    " ", invoice.getCompany_name().length() >= this.pad_length ? (byte) 2 : (byte) 3);

            if (!Utility.IS_EMPTY_OR_NULL(invoice.getSetting_aditional_invoice_data_1()))
                this.output += this.print.str_pad(invoice.getSetting_aditional_invoice_data_1(),
                        this.pad_length, " ", invoice.getSetting_aditional_invoice_data_1().length() >= this.pad_length ? (byte) 2 : (byte) 3);


            String str = String.format("%s %s", invoice.getSetting_lbl_ced_juridical(), invoice.getCompany_ced_juridical());
            this.output += this.print.str_pad(str, this.pad_length, " ", str.length() >= this.pad_length ? (byte) 2 : (byte) 3);
            // No phone row is printed when all three phones are empty.
            if (companyPhone.size() == 1) {
                str = String.format("Telefono %s", companyPhone.get(0));
                this.output += this.print.str_pad(str, this.pad_length, " ", (byte) 2);
            } else if (companyPhone.size() > 1) {
                String phone = "Telefono(s) ";
                for (String item : companyPhone)
                    phone += item + " / ";

                // Cuts the last two characters of the final separator. With phones A and B,
                // "Telefono(s) A / B / " becomes "Telefono(s) A / B ", keeping one trailing space.
                phone = phone.substring(0, phone.length() - 2);
                this.output += this.print.str_pad(phone, this.pad_length, " ", (byte) 2);

            }

            if (!Utility.IS_EMPTY_OR_NULL(invoice.getCompany_email()))
                this.output += this.print.str_pad(String.format("Email: %s",
                        invoice.getCompany_email()), this.pad_length, " ", (byte) 2);

            this.output += this.print.str_pad(String.format("Direccion: %s",
                    invoice.getCompany_address()), this.pad_length, " ", (byte) 2);

            // The company header goes out as its own chunk, so it has already been passed to
            // printText if a later step throws.
            this.print.printText(this.output);
            this.output = " ";

            // Order receipts get the order id framed by blank rows, sent as a separate chunk.
            if (invoice.is_order()){
                this.output += this.print.str_pad("", this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad(String.format("Orden Numero: %s",
                        invoice.getSale_order_id()), this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad("", this.pad_length, " ", (byte) 2);
                this.print.printText(this.output);
                this.output = " ";
            }

            // With show_invoice_hour on, the date comes from getSale_date; otherwise it comes from
            // getSale_date_v2.
            this.output += this.print.str_pad(String.format("Fecha: %s", invoice.isSetting_show_invoice_hour() ?
                    invoice.getSale_date() : invoice.getSale_date_v2()), this.pad_length, " ", (byte) 2);

            // For a sale without electronic billing, the row reads the label, then No:, then
            // sale_invoice_number. With electronic billing, the label is dropped and the hacienda
            // number is used, falling back to sale_invoice_number when it is empty. A payment row
            // prefers the hacienda number the same way.
            if(invoice.getSale_pay_type() == 1){
                this.output += this.print.str_pad(String.format("%sNo:%s",!invoice.isSale_electronic_billing_state()
                                ? invoice.getSetting_lbl_invoice_number() : "", invoice.isSale_electronic_billing_state() ? Utility.IS_EMPTY_OR_NULL(invoice.getSale_invoice_number_hacienda()) ?
                                invoice.getSale_invoice_number() : invoice.getSale_invoice_number_hacienda() : invoice.getSale_invoice_number()), this.pad_length,
                        " ", (byte) 2);
            } else{
                this.output += this.print.str_pad(String.format("Abono a la factura #: %s",
                        Utility.IS_EMPTY_OR_NULL(invoice.getSale_invoice_number_hacienda())
                                ? invoice.getSale_invoice_number() : invoice.getSale_invoice_number_hacienda()),
                        this.pad_length, " ", (byte) 2);
            }

            // The blank spacer row is added only when a client name is present.
            if (!Utility.IS_EMPTY_OR_NULL(invoice.getClient_name())) {
                this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad(String.format("Cliente: %s",
                        invoice.getClient_name()), this.pad_length, " ", (byte) 2);
            }

            if (invoice.isSetting_show_invoice_client_phone() && !Utility.IS_EMPTY_OR_NULL(invoice.getClient_phone()))
                this.output += this.print.str_pad(String.format("Telefono: %s",
                        invoice.getClient_phone()), this.pad_length, " ", (byte) 2);

            if (!Utility.IS_EMPTY_OR_NULL(invoice.getClient_email()))
                this.output += this.print.str_pad(String.format("Email: %s",
                        invoice.getClient_email()), this.pad_length, " ", (byte) 2);

            // The identification type text serves as the row label, as in "type: identification".
            if (invoice.isSetting_show_client_identification() && !Utility.IS_EMPTY_OR_NULL(invoice.getClient_identification_type()))
                this.output += this.print.str_pad(String.format("%s: %s", invoice.getClient_identification_type(),
                        invoice.getClient_identification()), this.pad_length, " ", (byte) 2);

            if (invoice.isSetting_show_client_address() && !Utility.IS_EMPTY_OR_NULL(invoice.getClient_address()))
                this.output += this.print.str_pad(String.format("Direccion: %s",
                        invoice.getClient_address()), this.pad_length, " ", (byte) 2);

            // Sends the date, number and client rows as one chunk before the body.
            this.print.printText(this.output);
            this.output = " ";

            // Pay type 1 prints item lines and totals; any other value prints the payment and
            // balance summary.
            if (invoice.getSale_pay_type() == 1)
                this.sales();
            else
                this.credit();

            // After sales(), output may still hold the electronic-billing footer, which sales()
            // appends without sending, so it prints in this chunk ahead of the legend. After
            // credit(), output is just a space.
            this.output += this.print.str_pad(invoice.getCompany_invoice_legend(), this.pad_length, " ", (byte) 2);

            this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
            this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
            this.print.printText(this.output);
            // True only once the last chunk is sent; the finally block still closes the socket
            // before the value is returned.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.print.closeSocket();
        }

        return false;
    }

    /**
     * Prints a payment receipt: amount paid, previous balance, a separator and the new balance in
     * two columns, then currency and amount in words, each sent as its own chunk. It leaves output
     * as a single space for the caller.
     */
    private void credit() {
        this.output += this.print.str_pad(" ", this.pad_length, " ", (byte) 2);
        // Two-column rows use pad_length / 2 for the label and pad_length / 2 + 1 for the value.
        // With pad_length 32 that is 16 and 17, and with 33 it is also 16 and 17 because of
        // integer division.
        this.output += this.print.str_pad("Total abonado:", (this.pad_length / 2), " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_payment()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.output += this.print.str_pad("Saldo anterior:", (this.pad_length / 2), " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_last_balance()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.output += this.print.str_pad(this.linePrint, this.pad_length, " ", (byte) 2);

        this.output += this.print.str_pad("Saldo actual:", (this.pad_length / 2), " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_new_balance()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.print.printText(this.output);
        this.output = " ";

        this.output += this.print.str_pad(
                String.format("Tipo de moneda: %s", invoice.getSale_currency_code()),
                this.pad_length, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";

        this.output += this.print.str_pad(
                String.format("Monto en letras: %s", invoice.getSale_letter_total()),
                this.pad_length, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";
    }

    /**
     * Prints the item table, the G/E totals it sums itself, and the amounts read from the invoice.
     * For electronic billing it also adds a footer that stays in output for doInBackground to
     * send.
     */
    private void sales() {
        this.output += this.print.str_pad("CANTIDAD", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad("PRECIO", (this.pad_length / 2) + 1, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";

        // gravado and exento are summed here from the item and modifier lines, while subtotal,
        // discount, tax and total below come straight from the invoice.
        Double gravado = 0.00, exento = 0.00, price = 0.00;

        // The separator is not sent on its own; it opens the first product's chunk.
        this.output += this.print.str_pad(this.linePrint, this.pad_length, " ", (byte) 2);

        // Each product is sent as its own chunk: name row, quantity and line-total row, modifier
        // rows and an optional observation.
        for (Items products : invoice.getSale_product_list()) {
            price = products.getPrice();

            // With product codes on, a product without a code prints like the codes-off branch;
            // otherwise the name is prefixed by COD and the code. G marks apply_iva equal to "1"
            // and E any other value; a null apply_iva throws and stops the print.
            if (invoice.isSetting_show_invoice_product_code()) {
                if (Utility.IS_EMPTY_OR_NULL(products.getCode()))
                    this.output += this.print.str_pad(String.format("%s - %s", products.getName(),
                            products.getApply_iva().equals("1") ? "G" : "E"), this.pad_length, " ", (byte) 2);
                else
                    this.output += this.print.str_pad(String.format("COD %s %s - %s", products.getCode(), products.getName(),
                            products.getApply_iva().equals("1") ? "G" : "E"), this.pad_length, " ", (byte) 2);

                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        this.pad_length / 2, " ", (byte) 2);

                // Line total is the unit price times the quantity from Utility.GET_DOUBLE_NUMBER;
                // price 1000 with a quantity worth 2 prints 2000.
                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(price * Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        (this.pad_length / 2) + 1, " ", (byte) 2);
            } else {
                this.output += this.print.str_pad(String.format("%s - %s", products.getName(),
                        products.getApply_iva().equals("1") ? "G" : "E"), this.pad_length, " ", (byte) 2);

                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        this.pad_length / 2, " ", (byte) 2);

                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(price * Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        (this.pad_length / 2) + 1, " ", (byte) 2);
            }

            // Modifier rows scale by the parent quantity, take the parent's G or E tag and add to
            // the parent's bucket. A modifier of price 200 and quantity 1 on a product of quantity
            // 2 prints quantity 2 and amount 400.
            for (Modifiers item : products.getModifiers()) {
                this.output += this.print.str_pad(String.format(" + %s - %s", item.getName(),
                        products.getApply_iva().equals("1") ? "G" : "E"), this.pad_length, " ", (byte) 2);

                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(Utility.GET_DOUBLE_NUMBER(item.getQuantity())
                                * Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        this.pad_length / 2, " ", (byte) 2);

                this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(Utility.GET_DOUBLE_NUMBER(item.getPrice())
                                * Utility.GET_DOUBLE_NUMBER(item.getQuantity()) * Utility.GET_DOUBLE_NUMBER(products.getQuantity())),
                        (this.pad_length / 2) + 1, " ", (byte) 2);

                if (products.getApply_iva().equals("1"))
                    gravado += (Utility.GET_DOUBLE_NUMBER(item.getPrice())
                            * (Utility.GET_DOUBLE_NUMBER(item.getQuantity()) * Utility.GET_DOUBLE_NUMBER(products.getQuantity())));
                else
                    exento += (Utility.GET_DOUBLE_NUMBER(item.getPrice())
                            * (Utility.GET_DOUBLE_NUMBER(item.getQuantity()) * Utility.GET_DOUBLE_NUMBER(products.getQuantity())));
            }

            if (invoice.isSetting_allow_print_service_description() && !Utility.IS_EMPTY_OR_NULL(products.getObservation()))
                this.output += this.print.str_pad(products.getObservation(), this.pad_length, " ", (byte) 2);

            // For that example under a G product, gravado grows by 400 from the modifier and 2000
            // from the product, 2400 in all.
            if (products.getApply_iva().equals("1"))
                gravado += (price * Utility.GET_DOUBLE_NUMBER(products.getQuantity()));
            else
                exento += (price * Utility.GET_DOUBLE_NUMBER(products.getQuantity()));

            this.print.printText(this.output);
            this.output = " ";
        }

        // The legend row opens the totals chunk, which is sent after the Descuento row.
        this.output += this.print.str_pad("Gravado = G / Exento = E", this.pad_length, " ", (byte) 3);

        this.output += this.print.str_pad("Total Gravado:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(gravado),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.output += this.print.str_pad("Total Exento:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(exento),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.output += this.print.str_pad(this.linePrint, this.pad_length, " ", (byte) 2);

        this.output += this.print.str_pad("SutTotal:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_subtotal()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        this.output += this.print.str_pad("Descuento:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_discount()),
                (this.pad_length / 2) + 1, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";

        // The service row shows when either the setting or the sale enables it; companyType 7
        // selects the Serv Rest label, and any other type gets Otros Cargos.
        if (invoice.isSetting_apply_service_tax() || invoice.isSale_apply_service_tax()) {
            this.output += this.print.str_pad(this.companyType == 7 ? "Serv Rest:" : "Otros Cargos:",
                    this.pad_length / 2, " ", (byte) 2);
            this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_total_service_tax()),
                    (this.pad_length / 2) + 1, " ", (byte) 2);
        }

        this.output += this.print.str_pad("IVA:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_total_tax()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        // The exoneration row is skipped when the percent comes out as zero; its label embeds the
        // percent text as stored.
        if (Utility.GET_DOUBLE_NUMBER(invoice.getSale_exoneration_percent()) != 0.00) {
            this.output += this.print.str_pad("Exonera(" + invoice.getSale_exoneration_percent() + "%):",
                    this.pad_length / 2, " ", (byte) 2);
            this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_exoneration_total()),
                    (this.pad_length / 2) + 1, " ", (byte) 2);
        }

        this.output += this.print.str_pad(this.linePrint, this.pad_length, " ", (byte) 2);

        this.output += this.print.str_pad("Total:", this.pad_length / 2, " ", (byte) 2);
        this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_total()),
                (this.pad_length / 2) + 1, " ", (byte) 2);

        // Initial payment and remaining balance rows need show_current_balance on and payment type
        // id 2.
        if (invoice.isSetting_show_current_balance() && invoice.getSale_payment_type_id() == 2) {
            this.output += this.print.str_pad("Pago Inicial:", this.pad_length / 2, " ", (byte) 2);
            this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_initial_payment()),
                    (this.pad_length / 2) + 1, " ", (byte) 2);

            this.output += this.print.str_pad("Saldo:", this.pad_length / 2, " ", (byte) 2);
            this.output += this.print.str_pad(Utility.NUMBER_FORMAT_PRINT(invoice.getSale_total_current_credit_balance()),
                    (this.pad_length / 2) + 1, " ", (byte) 2);
        }

        this.output += this.print.str_pad(this.linePrint, this.pad_length, " ", (byte) 2);

        this.output += this.print.str_pad(
                String.format("Tipo de moneda: %s", invoice.getSale_currency_code()),
                this.pad_length, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";

        this.output += this.print.str_pad(
                String.format("Monto en letras: %s", invoice.getSale_letter_total()),
                this.pad_length, " ", (byte) 2);
        this.print.printText(this.output);
        this.output = " ";
        // The footer needs electronic billing plus both a hacienda number and a key; it is
        // appended here but not sent.
        if (invoice.isSale_electronic_billing_state()) {
            if (!Utility.IS_EMPTY_OR_NULL(invoice.getSale_invoice_number_hacienda()) && !Utility.IS_EMPTY_OR_NULL(invoice.getSale_key_number_hacienda())) {
                this.output += this.print.str_pad(String.format("Consecutivo:%s",
                        invoice.getSale_invoice_number_hacienda()), this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad(String.format("Clave:%s",
                        invoice.getSale_key_number_hacienda()), this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad("Autorizada mediante resolucion No DGT-R-48-2016 del " +
                        "7 de octubre de 2016", this.pad_length, " ", (byte) 2);
                this.output += this.print.str_pad("Version del Documento Electronico: " +
                        "4.3", this.pad_length, " ", (byte) 2);

            }
        }
    }

    /**
     * The listener, if one is set, is told onPrintSuccess once the whole receipt has been sent.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // A false result, from any exception in doInBackground, calls no listener method.
        if (this.listener != null && aBoolean)
            this.listener.onPrintSuccess();

    }

}
