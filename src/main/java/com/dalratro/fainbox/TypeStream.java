/*
 * Serializable record of one stream: catalogue details, image hash and URL, free-window dates,
 * rating, the adult and paid flags, episodes, and its list of TypeEPG entries.
 */
package com.dalratro.fainbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TypeStream implements Serializable{
    public String id;
    String type;
    public String name;
    int number;

    String stars;
    String genre;
    String description;
    String year;
    String countries;
    String imageHash;
    String imageUrl;

    String endTime;
    Date freeStart;
    Date freeEnd;
    String rating;
    public boolean isAdultOnly;

    boolean isPaidContent;
    String episodes;

    public ArrayList<TypeEPG> listEPGs;
}
