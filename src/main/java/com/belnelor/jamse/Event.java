package com.belnelor.jamse;

import unnamed.Command2;

public class Event
{
    public int type;
    public int code;
    public Object data;
    public Object extra;
    // Extra event information
    public Command2 info;
    
    /**
     * Shorthand constructor; extra and info are left null.
     */
    public Event(Object data, int type, int code) {
        this(data, type, code, null);
    }
    public Event(Object data, int type, int code, Object extra) {
        this(data, type, code, extra, null);
    }
    /**
     * All fields are public and mutable; the manager compares only type and code when dropping or
     * reordering queued events.
     */
    public Event(Object data, int type, int code, Object extra, Command2 info) {
        this.data = data;
        this.type = type;
        this.code = code;
        this.extra = extra;
        this.info = info;
    }
}
