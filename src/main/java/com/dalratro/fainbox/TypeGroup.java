/*
 * Serializable group record with paid-content, data-ready and PIN flags, a free window, and the
 * streams it holds.
 */
package com.dalratro.fainbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TypeGroup implements Serializable{
    String id;
    String name;
    String ad;
    boolean isPaidContent;
    boolean isDataReady;
    boolean hasPinCode;
    Date freeStart;
    Date freeEnd;

    public ArrayList<TypeStream> listStreams;
}
