package com.belnelor.jamse;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 14 to 16: the idle timeout, pause and resume, and a lost link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        connected();
    }

    @Test
    public void t1_job14IdleTimeoutDisconnectsAndConnectReconnects() throws Exception {
        setField(midlet, "idleTicks", 100000);
        assertEquals("Timeout", alertText("Disconnected"));
        int from = served.size();
        command("Connect");
        awaitServed(from, "CHCK");
        player();
    }

    @Test
    public void t2_job16PauseDropsTheLinkResumeShowsReconnect() throws Exception {
        int from = served.size();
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
        pc.destroy();
        assertEquals("Connection Error", alertText("Disconnected"));
        command("Exit");
        waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JBMidlet));
    }
}
