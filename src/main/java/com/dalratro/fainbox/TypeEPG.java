/*
 * Serializable record of one scheduled entry with its id, name, rating, and start and end times.
 */
package com.dalratro.fainbox;

import java.io.Serializable;
import java.util.Date;

public class TypeEPG implements Serializable{
    public String id;
    public String name;
    public String rating;
    public Date startTime;
    public Date endTime;
}
