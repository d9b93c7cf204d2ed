package me.welvelor.hekrconfig;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.hekrconfig.utils.HekrAirKissEncoder;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.inter.HekrConfigCallback;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;
import me.welvelor.sdk.inter.HekrConfigGatewayCallback;
import me.welvelor.sdk.inter.HekrConfigRawCallback;
import me.welvelor.sdk.inter.HekrConfigSubCallback;
import me.welvelor.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a job as the host does: the cloud stand-in, a signed-in user, and a callback that records each call. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected Context context;
    protected CloudServer cloud;
    /** Each call on the callback: its method name, then its first argument (or null). */
    protected final List<Object[]> calls = new CopyOnWriteArrayList<>();
    protected final Object callback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            HekrConfigDeviceListener.class, HekrConfigCallback.class, HekrConfigRawCallback.class,
            HekrConfigGatewayCallback.class, HekrConfigSubCallback.class}, (proxy, method, args) -> {
        calls.add(new Object[]{method.getName(), args == null ? null : args[0], args});
        return null;
    });

    @Before
    public void startCloud() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = new CloudServer();
        cloud.start();
        Hekr.getHekrUser().setToken("alice");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Packets for the payload byte at index i go to 224.i.byte.255:7001; this listens at one such address. */
    protected static MulticastSocket listen(String group) throws Exception {
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(group, 7001));
        socket.joinGroup(new InetSocketAddress(group, 0), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        socket.setSoTimeout(10000);
        return socket;
    }

    protected static void assertEncodedLength(MulticastSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        socket.close();
        boolean encoded = false;
        for (int length : new HekrAirKissEncoder("home", "pw", "1234").getEncodedData()) {
            encoded |= length == packet.getLength();
        }
        assertTrue("length " + packet.getLength(), encoded);
    }

    /** The first arguments of the calls of this name, in order. */
    protected List<Object> args(String name) {
        List<Object> args = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                args.add(call[1]);
            }
        }
        return args;
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] call : calls) {
            names.add((String) call[0]);
        }
        return names;
    }

    /** Drives the main looper until the callback heard this name count times; fails after 20 s. */
    protected List<Object> await(String name, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; args(name).size() < count; ) {
            if (System.currentTimeMillis() > end) {
                fail("no " + name + " after 20 s; heard " + names());
            }
            drive(50);
        }
        return args(name);
    }

    /** Drives the main looper for about this long, keeping its clock in step. */
    protected static void drive(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
