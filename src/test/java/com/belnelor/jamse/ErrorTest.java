/*
 * Shows one error alert twice, checks the Debug log and its Clear command, then floods the event
 * queue until a Fatal Error alert appears and the MIDlet exits.
 */
package com.belnelor.jamse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: the error alert and its log, and a full event queue's fatal alert. */
public class ErrorTest extends Phone {
    @Test
    public void job15ErrorAlertOpensTheLogAndAFullQueueIsFatal() throws Exception {
        connected();
        midlet.showError("Disk full", null, false);
        midlet.showError("Disk full", null, false);
        assertEquals("Disk full", alertText("Error"));
        command("Debug");
        TextBox log = (TextBox) waitFor("Debug");
        assertTrue(log.getString().startsWith("-- start --"));
        command("Clear");
        assertEquals("", log.getString());
        command("OK");
        waitFor("Error");
        command("OK");
        player();
        // Thirteen code-26 events are dispatched back to back with no waiting, which the test
        // expects to fill the queue.
        for (int i = 0; i < 13; i++) {
            midlet.getEventManager().dispatch(new Event(midlet, 3, 26));
        }
        assertEquals("Too many requests", alertText("Fatal Error"));
        command("OK");
        // The exit is detected when the emulator's current MIDlet is no longer a JBMidlet.
        waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JBMidlet));
    }
}
