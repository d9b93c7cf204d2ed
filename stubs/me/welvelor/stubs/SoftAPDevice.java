/* Stand-in for a device in SoftAP mode (its own access point), which is not available here. */
package me.welvelor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A TCP server on this machine at port 7001. It reads one "ssid=…&password=…&pinCode=…&end" message,
 * answers one devConfig line (STEP 1, code 200, that pinCode, bind 1), and comes online at the cloud
 * with that ssid and pinCode.
 */
public class SoftAPDevice {
    private final String devTid;
    private final CloudServer cloud;
    private ServerSocket server;

    public SoftAPDevice(String devTid, CloudServer cloud) {
        this.devTid = devTid;
        this.cloud = cloud;
    }

    public void start() throws IOException {
        server = new ServerSocket(7001, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    // closed, or a client that left early: wait for the next one
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        StringBuilder message = new StringBuilder();
        for (int c; !message.toString().endsWith("&end") && (c = in.read()) >= 0; ) {
            message.append((char) c);
        }
        Map<String, String> values = new HashMap<>();
        for (String pair : message.toString().split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                values.put(pair.substring(0, at), pair.substring(at + 1));
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write((WifiDevice.configFrame(devTid, 1, values.get("pinCode")) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        cloud.online(devTid, values.get("ssid"), values.get("pinCode"));
    }
}
