/*
 * Three tests share one connection made in start and run in name order, each leaving the player
 * screen for the next: an idle timeout, pausing the app, and killing the PC process. The first two
 * reconnect with Connect and wait for the PC to log CHCK. The last ends the MIDlet, so it has to
 * run last.
 */
package com.belnelor.jamse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.AppUtils;

/** Jobs 14 to 16: the idle timeout, pause and resume, and a lost link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        connected();
    }

    @Test
    public void t1_job14IdleTimeoutDisconnectsAndConnectReconnects() throws Exception {
        // Setting idleTicks far past any limit brings the timeout without waiting, and the
        // Disconnected alert must read Timeout.
        setField(midlet, "idleTicks", 100000);
        assertEquals("Timeout", alertText("Disconnected"));
        command("Help");
        assertEquals(AppUtils.getTimeoutMessage(), ((StringItem) ((Form) waitFor("Help")).get(0)).getText());
        command("OK");
        command("Debug");
        assertTrue(((StringItem) ((Form) waitFor("Help")).get(0)).getText().startsWith("-- start --"));
        command("OK");
        // The line count is taken before Connect so that awaitServed only looks at lines printed
        // afterwards.
        int from = served.size();
        command("Connect");
        awaitServed(from, "CHCK");
        player();
    }

    @Test
    public void t2_job16PauseDropsTheLinkResumeShowsReconnect() throws Exception {
        int from = served.size();
        // pauseApp and startApp are called through the emulator's bridge, as the platform would
        // call them.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        awaitServed(from, "link dropped");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("Disconnected");
        from = served.size();
        command("Connect");
        awaitServed(from, "CHCK");
        player();
    }

    @Test
    public void t3_job15LostLinkBringsTheReconnectAlert() throws Exception {
        // Killing the PC process cuts the link from the far side, which must bring a Connection
        // Error alert.
        pc.destroy();
        assertEquals("Connection Error", alertText("Disconnected"));
        command("Exit");
        waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JBMidlet));
    }
}
