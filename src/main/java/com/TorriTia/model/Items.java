/*
 * One product line filled by Gson from its JSON keys; quantity stays text while price is a number.
 */
package com.TorriTia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One product line of an invoice. apply_iva "1" marks a taxed line.
 */
public class Items {
    private String code;
    private String name;
    private String apply_iva;
    private String quantity;
    private String observation;
    /**
     * Boxed, so a line without a price key reads as null and not 0.
     */
    private Double price;
    /**
     * Stays empty when the key is missing, because Gson runs the field initializer.
     */
    private List<Modifiers> modifiers = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getApply_iva() {
        return apply_iva;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getObservation() {
        return observation;
    }

    public Double getPrice() {
        return price;
    }

    public List<Modifiers> getModifiers() {
        return modifiers;
    }
}
