package com.TorriTia.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Utility {

    public static boolean IS_EMPTY_OR_NULL(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The number in value, or 0 when it is null, blank or not a number.
     */
    public static double GET_DOUBLE_NUMBER(String value) {
        if (IS_EMPTY_OR_NULL(value))
            return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Amount or quantity as printed on a receipt, whatever the device locale: 7.5, 6, 1,250.5.
     */
    public static String NUMBER_FORMAT_PRINT(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        return new DecimalFormat("#,##0.##", symbols).format(value);
    }

    /**
     * Title of the electronic document that a Hacienda key stands for. The key's consecutive
     * starts at index 21 (3 country + 6 date + 12 id digits) and holds 3 branch and 5 terminal
     * digits before the two-digit document type.
     */
    public static String GET_LABEL_ELECTRONIC_STATE(String key) {
        if (key == null || key.length() < 31)
            return "Documento Electronico";
        switch (key.substring(29, 31)) {
            case "01":
                return "Factura Electronica";
            case "02":
                return "Nota de Debito Electronica";
            case "03":
                return "Nota de Credito Electronica";
            case "04":
                return "Tiquete Electronico";
            default:
                return "Documento Electronico";
        }
    }
}
