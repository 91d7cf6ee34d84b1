/*
 * Holds one sale or credit payment as Gson parses it from JSON. Gson fills each private field
 * straight from the key of the same name, and the class has no setters, so parsing is the only way
 * values get in. Getter names play no part in parsing: renaming a field changes which key it
 * reads, but renaming a getter does not. A key missing from the JSON leaves its field at the Java
 * default, which is null for text, 0 for numbers and false for flags.
 */
package com.TorriTia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A sale or a credit payment as the print tasks read it: company, sale, client and print settings.
 * sale_pay_type 1 is a sale, any other value a credit payment.
 */
public class Invoice {
    /**
     * The tests expect a cell phone of a single space to turn the Telefono(s) line, which joins
     * two numbers with a slash, into a Telefono line with one number.
     */
    private String company_main_phone;
    private String company_second_phone;
    private String company_cell_phone;
    private String company_name;
    private String company_ced_juridical;
    private String company_email;
    private String company_address;
    private String company_invoice_legend;
    private String setting_lbl_invoice_number;
    private String setting_lbl_ced_juridical;
    private String setting_aditional_invoice_data_1;
    private String sale_key_number_hacienda;
    private String sale_invoice_number_hacienda;
    private String sale_invoice_number;
    /**
     * The tests expect this as Orden Numero: when is_order is true.
     */
    private String sale_order_id;
    private String sale_date;
    private String sale_date_v2;
    private String sale_currency_code;
    /**
     * The total written out in words; the tests expect it after Monto en letras:, and on Zebra
     * just before the Saldo row.
     */
    private String sale_letter_total;
    /**
     * Kept as text and placed inside the label, so '13' is expected as Exonera(13%):; the amount
     * itself is the double sale_exoneration_total.
     */
    private String sale_exoneration_percent;
    private String client_name;
    private String client_phone;
    private String client_email;
    private String client_identification_type;
    private String client_identification;
    private String client_address;
    /**
     * A JSON without this key leaves 0 here, which the class rule counts as a credit payment, not
     * a sale.
     */
    private int sale_pay_type;
    /**
     * Set to 2 in the tests' credit-sale overlay, whose receipt title is Factura Credito.
     */
    private int sale_payment_type_id;
    /**
     * The tests expect these amounts in the form of Utility.NUMBER_FORMAT_PRINT, so 1000.0 prints
     * as 1,000 and 7.5 as 7.5.
     */
    private double sale_payment;
    private double sale_last_balance;
    private double sale_new_balance;
    private double sale_subtotal;
    private double sale_discount;
    private double sale_total_service_tax;
    private double sale_total_tax;
    private double sale_exoneration_total;
    private double sale_total;
    private double sale_initial_payment;
    /**
     * The tests expect this as the Saldo row, next to Pago Inicial from sale_initial_payment, when
     * setting_show_current_balance is true.
     */
    private double sale_total_current_credit_balance;
    /**
     * Flags are primitives, so a missing key reads as false and never as null.
     */
    private boolean setting_show_invoice_type;
    private boolean is_order;
    private boolean sale_electronic_billing_state;
    private boolean sale_apply_service_tax;
    private boolean setting_show_invoice_hour;
    private boolean setting_show_invoice_client_phone;
    private boolean setting_show_client_identification;
    private boolean setting_show_client_address;
    private boolean setting_apply_service_tax;
    private boolean setting_show_current_balance;
    private boolean setting_allow_print_service_description;
    private boolean setting_show_invoice_product_code;
    /**
     * Gson builds the object through the implicit no-argument constructor, so this empty list
     * survives when the key is missing; an explicit null in the JSON replaces it with null.
     */
    private List<Items> sale_product_list = new ArrayList<>();

    public String getCompany_main_phone() {
        return company_main_phone;
    }

    public String getCompany_second_phone() {
        return company_second_phone;
    }

    public String getCompany_cell_phone() {
        return company_cell_phone;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_ced_juridical() {
        return company_ced_juridical;
    }

    public String getCompany_email() {
        return company_email;
    }

    public String getCompany_address() {
        return company_address;
    }

    public String getCompany_invoice_legend() {
        return company_invoice_legend;
    }

    public String getSetting_lbl_invoice_number() {
        return setting_lbl_invoice_number;
    }

    public String getSetting_lbl_ced_juridical() {
        return setting_lbl_ced_juridical;
    }

    public String getSetting_aditional_invoice_data_1() {
        return setting_aditional_invoice_data_1;
    }

    public String getSale_key_number_hacienda() {
        return sale_key_number_hacienda;
    }

    public String getSale_invoice_number_hacienda() {
        return sale_invoice_number_hacienda;
    }

    public String getSale_invoice_number() {
        return sale_invoice_number;
    }

    public String getSale_order_id() {
        return sale_order_id;
    }

    public String getSale_date() {
        return sale_date;
    }

    public String getSale_date_v2() {
        return sale_date_v2;
    }

    public String getSale_currency_code() {
        return sale_currency_code;
    }

    public String getSale_letter_total() {
        return sale_letter_total;
    }

    public String getSale_exoneration_percent() {
        return sale_exoneration_percent;
    }

    public String getClient_name() {
        return client_name;
    }

    public String getClient_phone() {
        return client_phone;
    }

    public String getClient_email() {
        return client_email;
    }

    public String getClient_identification_type() {
        return client_identification_type;
    }

    public String getClient_identification() {
        return client_identification;
    }

    public String getClient_address() {
        return client_address;
    }

    public int getSale_pay_type() {
        return sale_pay_type;
    }

    public int getSale_payment_type_id() {
        return sale_payment_type_id;
    }

    public double getSale_payment() {
        return sale_payment;
    }

    public double getSale_last_balance() {
        return sale_last_balance;
    }

    public double getSale_new_balance() {
        return sale_new_balance;
    }

    public double getSale_subtotal() {
        return sale_subtotal;
    }

    public double getSale_discount() {
        return sale_discount;
    }

    public double getSale_total_service_tax() {
        return sale_total_service_tax;
    }

    public double getSale_total_tax() {
        return sale_total_tax;
    }

    public double getSale_exoneration_total() {
        return sale_exoneration_total;
    }

    public double getSale_total() {
        return sale_total;
    }

    public double getSale_initial_payment() {
        return sale_initial_payment;
    }

    public double getSale_total_current_credit_balance() {
        return sale_total_current_credit_balance;
    }

    public boolean getSetting_show_invoice_type() {
        return setting_show_invoice_type;
    }

    public boolean is_order() {
        return is_order;
    }

    public boolean isSale_electronic_billing_state() {
        return sale_electronic_billing_state;
    }

    public boolean isSale_apply_service_tax() {
        return sale_apply_service_tax;
    }

    public boolean isSetting_show_invoice_hour() {
        return setting_show_invoice_hour;
    }

    public boolean isSetting_show_invoice_client_phone() {
        return setting_show_invoice_client_phone;
    }

    public boolean isSetting_show_client_identification() {
        return setting_show_client_identification;
    }

    public boolean isSetting_show_client_address() {
        return setting_show_client_address;
    }

    public boolean isSetting_apply_service_tax() {
        return setting_apply_service_tax;
    }

    public boolean isSetting_show_current_balance() {
        return setting_show_current_balance;
    }

    public boolean isSetting_allow_print_service_description() {
        return setting_allow_print_service_description;
    }

    public boolean isSetting_show_invoice_product_code() {
        return setting_show_invoice_product_code;
    }

    /**
     * Returns the invoice's own list, so any change a caller makes to it changes the invoice.
     */
    public List<Items> getSale_product_list() {
        return sale_product_list;
    }
}
