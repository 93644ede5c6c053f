/*
 * Runs a bounded event queue on its own maximum-priority thread. dispatch adds events under the
 * queue's lock, dropping some repeats and letting certain type 3 events jump ahead, and run takes
 * events from the head one at a time. Each event goes first to the earliest-added listener, and
 * later listeners get it only when a listener calls deliverNext on the sender passed to it.
 */
package com.belnelor.jamse;

import java.util.Vector;

import unnamed.EventListener;

public class EventManager implements Runnable
{
    public static final int MAX_QUEUE = 10;
    
    /**
     * Static, yet each new manager replaces it with an empty Vector, so listeners added to an
     * earlier instance are dropped.
     */
    private static Vector listeners;
    private Vector queue;
    /**
     * Position of the next listener for the current event; run resets it to 0 for each event.
     */
    private int listenerIndex;
    private boolean running;
    
    public JBMidlet midlet;

    public EventManager(JBMidlet midlet) {
        this.midlet = midlet;
        running = true;
        listeners = new Vector();
        queue = new Vector();
        Thread t = new Thread(this, "EventQueue");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    // ---- Event Reporting ---------------------------------------
    public final EventManager addListener(EventListener inListener) {
        listeners.addElement(inListener);
        return this;
    }
    public final void dispatch(Event inEvent) {
        synchronized(queue) {
            dropDuplicate(inEvent);
            // When ten events are already waiting, the new one is rejected with an error instead
            // of blocking.
            if (queue.size() < MAX_QUEUE) {
                enqueue(inEvent);
                queue.notifyAll();
            }
            else {
                midlet.showError("Too many requests", null, true);
            }
        }
    }
    private void dropDuplicate(Event inEvent)
    {
        // With fewer than two queued events nothing is removed, so a lone matching event stays and
        // the new one joins it.
        if (queue.size() <= 1) {
            return;
        }
        int plusKey = 28;
        if ((inEvent.type == 3 && inEvent.code == plusKey) || 
                inEvent.code == 8 || inEvent.code == 10) {
            // Only the first match goes: a queue of (1,5),(3,8) plus a new (3,8) becomes (1,5)
            // before the new event is added.
            removeQueued(inEvent.type, inEvent.code);
        }
    }
    private void enqueue(Event inEvent) {
        Event last = null;
        if (queue.size() > 0) {
            last = (Event) queue.elementAt(0);
        }
        // A type 3 event with code 7, 8 or 9 takes the head's place: the queued events follow it
        // in their order. A head of type 1 is never displaced.
        if (last != null && last.type != 1 && inEvent.type == 3) {
            switch(inEvent.code) {
            case 7:
            case 8:
            case 9:
                queue.insertElementAt(inEvent, 0);
                return;
            }
        }
        queue.addElement(inEvent);
    }
    
    private void removeQueued(int type, int code) {
        for(int i=0; i<queue.size(); i++) {
            Event e = (Event) queue.elementAt(i);
            if (e.type==type && e.code==code) {
                queue.removeElementAt(i);
                return;
            }
        }
    }
    
    public final void clearQueue() {
        synchronized(queue) {
            queue.removeAllElements();
        }
    }
    public final boolean isQueueEmpty()
    {
        return queue.isEmpty();
    }
    public final void deliverNext(Event event) {
        // Once every listener has had the event, further calls do nothing.
        if (listenerIndex < listeners.size()) {
            EventListener listener = (EventListener) listeners.elementAt(listenerIndex++);
            listener.receiveEvent(this, event);
        }
    }
    public void run() {
        while (running) {
            Event event = null;
            try {
                synchronized(queue) {
                    if (queue.isEmpty()) {
                        // After waking, the loop runs again to take the head, so no event is
                        // delivered in this pass.
                        queue.wait();
                    }
                    else {
                        event  = (Event) queue.elementAt(0);
                        queue.removeElementAt(0);
                        listenerIndex = 0;
                    }
                }
                if (event!=null) {
                    // Delivered outside the lock, so other threads can dispatch while listeners
                    // run.
                    deliverNext(event);
                }
            }
            catch (Exception e) {
                // A failure in a listener or an interrupted wait is reported, and the loop keeps
                // going.
                midlet.showError(e, null, true);
            }
        }
    }
}
