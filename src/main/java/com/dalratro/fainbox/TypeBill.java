/*
 * Holds one bill record and orders records by their time, earliest first; records with equal times
 * compare as zero.
 */
package com.dalratro.fainbox;

import java.util.Date;

public class TypeBill implements Comparable<TypeBill>{
    public String number;
    public String name;
    public String type;
    public Date time;

    @Override
    public int compareTo(TypeBill entry) {
        if (time.before(entry.time)) {
            return -1;
        } else if (time.after(entry.time)) {
            return 1;
        }
        return 0;
    }
}
