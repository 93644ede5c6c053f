package com.belnelor.jamse;

import unnamed.Callback;

public class Event
{
    public int type;
    public int code;
    public Object source;
    public Object extra;
    // Run once the request this event asks for is done
    public Callback callback;
    
    /**
     * Shorthand constructor; extra and callback are left null.
     */
    public Event(Object source, int type, int code) {
        this(source, type, code, null);
    }
    public Event(Object source, int type, int code, Object extra) {
        this(source, type, code, extra, null);
    }
    /**
     * All fields are public and mutable; the manager compares only type and code when dropping or
     * reordering queued events.
     */
    public Event(Object source, int type, int code, Object extra, Callback callback) {
        this.source = source;
        this.type = type;
        this.code = code;
        this.extra = extra;
        this.callback = callback;
    }
}
