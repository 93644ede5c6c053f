package com.belnelor.jamse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.AppUtils;
import unnamed.ImageBank;
import unnamed.TextCanvas;

/** Jobs 1 to 3: the start, the search, connecting, and a later start with the stored PC. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        makeMusic();
        startPc();
        startMidlet("file");
    }

    @Test
    public void t1_job1SplashThenSearchThenTheDeviceList() throws Exception {
        assertTrue(((TextCanvas) field(midlet, "splash")).logo != null);
        assertEquals("John Sample", ((String[]) field(field(midlet, "splash"), "lines"))[1]);
        waitFor("Searching");
        assertEntries("Device(s)", pcName);
        // Takes the last thread named Midlet and checks it used under 100,000,000 ns, a tenth of a
        // second, of CPU over one second of sleep. With no such thread, the lookup below throws a
        // NullPointerException.
        Thread ticks = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            ticks = t.getName().equals("Midlet") ? t : ticks;
        }
        java.lang.management.ThreadMXBean cpu = java.lang.management.ManagementFactory.getThreadMXBean();
        long used = cpu.getThreadCpuTime(ticks.getId());
        Thread.sleep(1000);
        assertTrue("the tick thread idles while not connected", cpu.getThreadCpuTime(ticks.getId()) - used < 100000000L);
    }

    @Test
    public void t2_job2HelpAndSearchAgain() throws Exception {
        command("Help");
        assertEquals(AppUtils.getHelpText(), ((StringItem) ((Form) waitFor("Help")).get(0)).getText());
        command("OK");
        waitFor("Device(s)");
        command("Search");
        waitFor("Searching");
        assertEntries("Device(s)", pcName);
    }

    @Test
    public void t3_job3ConnectSavesThePc() throws Exception {
        select(pcName);
        player();
        awaitServed(0, "CHCK");
        // Read from storage once the player shows and CHCK has been served; the PC's name and a
        // btspp address are expected there.
        ImageBank stored = stored();
        assertEquals(pcName, stored.lastDeviceName);
        assertTrue(stored.lastDeviceAddress.startsWith("btspp://"));
    }

    @Test
    public void t4_job3LaterStartListsTheStoredPcAtOnceAndAlertsWithoutIt() throws Exception {
        command("Back");
        waitUntil("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JBMidlet));
        // The ended MIDlet's event thread lives on in this JVM and reaches the listeners of the
        // next start (they are static); it settles first, as it would with the JVM gone.
        Thread.sleep(3000);
        // The live settings lose the device before the restart, yet the PC must be listed at once
        // with no search form made.
        ImageBank.getInstance().lastDeviceName = null;
        ImageBank.getInstance().lastDeviceAddress = null;
        startMidlet("file");
        assertEntries("Device(s)", pcName);
        assertNull("no search ran", field(midlet, "progressForm"));
        // With the PC process gone, choosing it gives the No protocol alert and, after OK, the
        // device list again.
        pc.destroy();
        select(pcName);
        assertEquals("No protocol.\nPlease check server.", alertText("Info"));
        command("OK");
        assertEntries("Device(s)", pcName);
    }

    @Test
    public void t5_job2CancelAbandonsTheSearchAndExitEnds() throws Exception {
        // The PC is started again, since t4 destroyed it.
        startPc();
        command("Search");
        waitFor("Searching");
        // A moment later, as a user presses it, so that the search has begun.
        Thread.sleep(500);
        command("Cancel");
        assertEquals("No protocol.\nPlease check server.", alertText("Info"));
        command("OK");
        assertEntries("No device(s) found");
        command("Exit");
        // Ended twice, the host destroys its launcher too, and nothing can be started again.
        waitUntil("the MIDlet ended once", () -> MIDletBridge.getMIDletContext() != null && MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void t6_job1SettingsThatDoNotLoadAreAFatalError() throws Exception {
        Thread.sleep(3000);
        startMidlet("file");
        // Record 1 gets a single byte, and the next start is expected to fail loading it.
        ImageBank.getInstance().writeRecord(new byte[]{1}, 1);
        command("Exit");
        Thread.sleep(3000);
        startMidlet("file");
        assertEquals("Unable to load data", alertText("Fatal Error"));
    }
}
