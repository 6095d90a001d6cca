/*
 * Tests that Connector binds to a server app's Acceptor service and reports each connection event
 * through a native callback; NativeRuntime.calls() records these callbacks as strings in order.
 * connect's bind completes on the main looper, so tests idle it while waiting for the first call.
 * After that, messages, descriptors, close and death from the acceptor are checked right away, so
 * they reach native without further idling. The last test covers ServerNameHelper's lookup with
 * and without its receiver running.
 */
package com.beltetec.framework.net.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.ParcelFileDescriptor;

import com.beltetec.sparrow.util.ServerNameHelper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.NativeRuntime;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private static final String SERVER = "com.example.server";
    private Application app;
    private Connector connector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connector = new Connector();
        // These two handles come back as the first argument of nativeNewConnection and
        // nativeConnectFailed, which lets the assertions tell the two callbacks apart.
        connector.setNativeNewConnectionCallback(11L);
        connector.setNativeConnectFailedCallback(12L);
    }

    /** The server app is installed with its acceptor, serving under the given name. */
    private Acceptor install(String serverName) {
        Acceptor acceptor = new Acceptor(serverName.getBytes(), 5);
        // Robolectric answers a bind to this component with the acceptor's binder, standing for
        // the installed server.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(SERVER, Acceptor.class.getName()), acceptor.getBinder());
        return acceptor;
    }

    private static List<String> awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 200 && NativeRuntime.calls().size() < count; i++) {
            // Bind results arrive as posted main-looper work, so sleeping alone would never
            // deliver them.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return NativeRuntime.calls();
    }

    @Test
    public void connectionIsHandedToNativeAndCarriesMessagesFdsAndClose() throws Exception {
        Acceptor acceptor = install("svc");
        // 99 is the caller's handle, and it reappears as the second argument of every connect
        // callback.
        assertTrue(connector.connect(app, SERVER, "svc".getBytes(), 99L));
        String call = awaitCalls(1).get(0);
        assertTrue(call, call.startsWith("nativeNewConnection(11, 99, " + Connection.class.getName() + "@"));

        acceptor.sendMessage("hi".getBytes());
        // The message bytes arrive unchanged: "hi" is 104, 105.
        assertEquals("nativeOnMessage(0, [104, 105])", NativeRuntime.calls().get(1));
        File file = File.createTempFile("shared", ".bin");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Robolectric lacks libcore's raw-fd release behind detachFd: hand over the number itself.
        acceptor.sendFd(new ParcelFileDescriptor(fd) {
            @Override
            public int detachFd() {
                return fd.getFd();
            }
        }, new byte[]{7});
        // The descriptor number handed over is the same one opened above, followed by the extra
        // bytes sent with it.
        assertEquals("nativeOnFd(0, " + fd.getFd() + ", [7])", NativeRuntime.calls().get(2));
        acceptor.close();
        assertEquals("nativeRemoveConnection(0)", NativeRuntime.calls().get(3));
    }

    @Test
    public void refusedConnectionAndDeadBindingReportFailure() throws Exception {
        install("other");
        // connect still returns true here: the bind succeeds, and the refusal for the mismatched
        // name arrives later as a callback.
        assertTrue(connector.connect(app, SERVER, "svc".getBytes(), 99L));
        assertEquals(List.of("nativeConnectFailed(12, 99)"), awaitCalls(1));

        ServiceConnection binding = shadowOf(app).getBoundServiceConnections().get(0);
        binding.onBindingDied(new ComponentName(SERVER, Acceptor.class.getName()));
        // A dead binding reports a second failure with the same handles; repeated failures are not
        // merged.
        assertEquals(List.of("nativeConnectFailed(12, 99)", "nativeConnectFailed(12, 99)"), NativeRuntime.calls());
    }

    @Test
    public void serverDeathRemovesTheConnection() throws Exception {
        Acceptor acceptor = install("svc");
        connector.connect(app, SERVER, "svc".getBytes(), 99L);
        awaitCalls(1);
        acceptor.die();
        assertEquals("nativeRemoveConnection(0)", NativeRuntime.calls().get(1));
    }

    @Test
    public void serverNameComesFromTheAnsweringReceiver() {
        // With no receiver running, the lookup yields an empty string.
        assertEquals("", ServerNameHelper.GetServerName(app));
        ServerNameHelper.StartReceiver(app);
        assertEquals(app.getPackageName(), ServerNameHelper.GetServerName(app));
        ServerNameHelper.StopReceiver(app);
        long start = System.currentTimeMillis();
        assertEquals("", ServerNameHelper.GetServerName(app));
        // After the receiver stops, the empty result comes only after waiting at least five
        // seconds for an answer.
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }
}
