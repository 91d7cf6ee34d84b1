package com.TorriTia.model;

/**
 * A modifier added to an item line; quantity and price are kept as text.
 */
public class Modifiers {
    private String name;
    private String quantity;
    private String price;

    public String getName() {
        return name;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }
}
