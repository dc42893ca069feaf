/*
 * Plain record of a product's id, type, name and price string.
 */
package com.dalratro.fainbox;

public class TypeProduct {
    public String id;
    public String type;
    public String name;
    public String price;
}
