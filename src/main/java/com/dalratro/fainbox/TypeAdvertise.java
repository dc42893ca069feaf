/*
 * Holds one advertisement's id, start and end text, a time count, and its URL and report URL.
 */
package com.dalratro.fainbox;

public class TypeAdvertise {
    public String id;
    public String start;
    public String end;
    public int time;
    public String url;
    public String reportUrl;
}
