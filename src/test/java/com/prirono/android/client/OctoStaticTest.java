/*
 * Tests the single streaming system that OctoStatic keeps in static state. create hands out the
 * same PrironoSystem until a terminate has been run on the main looper, and the create that
 * follows then builds a new one and writes setup.xml. The tests feed configuration by overwriting
 * setup.xml before a create. They read the results back through the listener or the bound service
 * connections. Static state outlives each test, so the teardown turns logging off and drains the
 * looper.
 */
package com.prirono.android.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.RemoteException;

import com.dalratro.fainbox.ApplicationLauncher;
import com.prirono.android.service.IErrorCallback;
import com.prirono.android.service.IPrironoService;
import com.prirono.android.service.ISetPortCallback;
import com.prirono.android.service.StreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import prirono.osa2.android.PrironoSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's start creates the one streaming system and writes setup.xml; terminate ends it. */
@RunWith(RobolectricTestRunner.class)
public class OctoStaticTest {
    /**
     * The cast requires the Robolectric application to be ApplicationLauncher; the first test
     * reads setup.xml before any create and calls its onTerminate, and relies on both.
     */
    private final ApplicationLauncher app = (ApplicationLauncher) RuntimeEnvironment.getApplication();
    /**
     * Tests overwrite this file to configure the next create, and read it back to see what create
     * wrote.
     */
    private final File setup = new File(app.getFilesDir(), "prirono/setup.xml");

    @After
    public void end() {
        // The log switch is static, so it is reset here; otherwise a test that turned it on would
        // leave a log section in the next test's setup.xml.
        OctoStatic.enableLog(false);
        OctoStatic.terminate(null);
        // terminate only finishes when the main looper runs, so without this idle the next test's
        // create could get back this test's system.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Element config() throws Exception {
        // Parsed again on every call, so each read sees what the most recent create wrote.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(setup).getDocumentElement();
    }

    /** A fresh system, once the one before it has closed. */
    private PrironoSystem fresh(PrironoPortListener listener) {
        OctoStatic.terminate(null);
        // Idling is required: as the first test shows, create still returns the old system until
        // the posted termination has run.
        shadowOf(Looper.getMainLooper()).idle();
        return OctoStatic.create(app, null, listener);
    }

    @Test
    public void startCreatesOneSystemAndTerminateEndsIt() throws Exception {
        assertTrue(setup.isFile());
        assertEquals("config", config().getTagName());
        // With logging off, which is the default, create writes no log element at all.
        assertEquals(0, config().getElementsByTagName("log").getLength());

        PrironoSystem os = OctoStatic.create(app, null, null);
        assertSame(os, OctoStatic.create(app, null, null));
        boolean[] done = new boolean[1];
        // terminate is asynchronous: the callback only flips done[0] once the looper is idled two
        // lines below.
        OctoStatic.terminate(() -> done[0] = true);
        assertSame(os, OctoStatic.create(app, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        PrironoSystem next = OctoStatic.create(app, null, null);
        assertNotSame(os, next);

        // Ending the application also ends the system, after a looper idle.
        app.onTerminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(next, OctoStatic.create(app, null, null));
    }

    @Test
    public void logSwitchRewritesTheLogSectionOnly() throws Exception {
        // Seeds an unrelated attribute and two stale log sections, to show that create replaces
        // only the log part.
        Files.writeString(setup.toPath(), "<config keep=\"yes\"><log type=\"Old\"/><log type=\"Old\"/></config>");
        OctoStatic.enableLog(true);
        OctoStatic.create(app, null, null);
        // A second create with the same switch must not add a second log element.
        OctoStatic.create(app, null, null);
        Element config = config();
        assertEquals("yes", config.getAttribute("keep"));
        assertEquals(1, config.getElementsByTagName("log").getLength());
        Element log = (Element) config.getElementsByTagName("log").item(0);
        assertEquals("Normal", log.getAttribute("type"));
        Element file = (Element) log.getElementsByTagName("file").item(0);
        assertEquals("true", file.getAttribute("enabled"));
        // When enabled, the log file's path is the app's external files directory.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), file.getAttribute("logpath"));
        OctoStatic.enableLog(false);
        // Turning the switch off and creating again drops the log section but keeps "keep".
        OctoStatic.create(app, null, null);
        assertEquals(0, config().getElementsByTagName("log").getLength());
        assertEquals("yes", config().getAttribute("keep"));
    }

    @Test
    public void externalClientInSetupGoesBeforeTheBundledService() throws Exception {
        List<String> bound = new ArrayList<>();
        // Records each reported endpoint as "ip:port".
        PrironoPortListener listener = (ip, port) -> bound.add(ip + ":" + port);
        fresh(listener).open();
        // With no ExternalOSA, the port comes from the bundled service, whose binding only
        // completes when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bound.size());
        assertTrue(bound.get(0), bound.get(0).matches("127\\.0\\.0\\.1:[1-9]\\d*"));

        // An ExternalOSA address is reported synchronously by open, with no idle needed, and is
        // used instead of the bundled service.
        Files.writeString(setup.toPath(), "<config ExternalOSA=\"127.0.0.1:18555\"/>");
        bound.clear();
        fresh(listener).open();
        assertEquals(List.of("127.0.0.1:18555"), bound);

        // An address with an empty port is not used; open falls back to the bundled service, which
        // reports some other port.
        Files.writeString(setup.toPath(), "<config ExternalOSA=\"127.0.0.1:\"/>");
        bound.clear();
        fresh(listener).open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bound.size());
        assertNotEquals("127.0.0.1:18555", bound.get(0));
    }

    /** The newest connection to the client's service, from a fresh system that has opened. */
    private ServiceConnection opened() {
        fresh(null).open();
        shadowOf(Looper.getMainLooper()).idle();
        // Binding only yields a live service because of the ServiceHost shadow; the last entry is
        // the connection this open just made.
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        return connections.get(connections.size() - 1);
    }

    @Test
    public void serviceLostOrRefusingIsUnboundOnce() {
        ComponentName name = new ComponentName(app, StreamService.class);
        ServiceConnection lost = opened();
        // Simulates the service dying; terminate must still unbind this connection, and exactly
        // once.
        lost.onServiceDisconnected(name);
        OctoStatic.terminate(null);
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), lost));

        ServiceConnection refusing = opened();
        // A service whose start call throws RemoteException must also be unbound exactly once by
        // terminate.
        refusing.onServiceConnected(name, new IPrironoService.Stub() {
            @Override
            public void startPrironoClient(ISetPortCallback portCb, IErrorCallback errorCb) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        OctoStatic.terminate(null);
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), refusing));
    }
}
