/*
 * Stand-in for the Mac app, which is not part of this repository: a small server that does the
 * Mac's side of the phone's protocol for real, so that the app can be run and tested on this
 * machine. Frames are a 4-byte big-endian length, then the body; the handshake is plaintext JSON
 * (hello, pairRequired / authReady, pairRequest, pairSuccess / pairFailed), then every frame is a
 * fresh 12-byte nonce and the AES-GCM ciphertext of a JSON clip payload (text, image or ping).
 * It prints the pairing code, remembers the phones it paired, prints the clips it receives and
 * sends each line typed on its standard input to every authenticated phone as a text clip.
 *
 * Run: java stubs/MacStandIn.java PORT [CODE]   (JDK only; listens on this machine's loopback)
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MacStandIn implements Closeable {
    public final String id = UUID.randomUUID().toString();
    public final String name = "Mac stand-in";
    public final String code;
    /** Every clip payload received, decrypted, as JSON (pings too). */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> pairedPhones = new ConcurrentHashMap<>();
    private final List<Phone> phones = new CopyOnWriteArrayList<>();

    public MacStandIn(int port, String code) throws IOException {
        this.code = code;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "mac-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String code = args.length > 1 ? args[1] : String.format("%06d", new SecureRandom().nextInt(1_000_000));
        MacStandIn mac = new MacStandIn(Integer.parseInt(args[0]), code);
        System.out.println(mac.name + " listening on " + mac.server.getLocalSocketAddress() + ", pairing code " + code);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) mac.send(line);
        Thread.sleep(Long.MAX_VALUE);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sends the text as a clip to every authenticated phone. */
    public void send(String text) {
        for (Phone phone : phones) {
            if (phone.secret == null) continue;
            try {
                phone.sendClip("{\"kind\":\"text\",\"text\":" + quote(text) + "}");
            } catch (IOException | GeneralSecurityException e) {
                System.out.println("send to " + phone.deviceName + " failed: " + e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Phone phone : phones) phone.socket.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Phone phone = new Phone(server.accept());
                phones.add(phone);
                new Thread(phone::serve, "mac-stand-in-phone").start();
            }
        } catch (IOException closed) {
            // The server was closed.
        }
    }

    private final class Phone {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        String deviceID;
        String deviceName;
        volatile byte[] secret;

        Phone(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void serve() {
            try (socket) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    if (secret != null) {
                        receiveClip(frame);
                    } else if (!handshake(new String(frame, StandardCharsets.UTF_8))) {
                        return;
                    }
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                System.out.println("phone " + deviceName + " gone: " + e);
            } finally {
                phones.remove(this);
            }
        }

        /** Answers one handshake message; false when the connection is to close. */
        boolean handshake(String json) throws IOException {
            String kind = field(json, "kind");
            if ("hello".equals(kind)) {
                deviceID = field(json, "deviceID");
                deviceName = field(json, "deviceName");
                byte[] known = pairedPhones.get(deviceID);
                if (known == null) {
                    write("{\"kind\":\"pairRequired\"}");
                } else {
                    secret = known;
                    write("{\"kind\":\"authReady\"" + identity() + "}");
                    System.out.println(deviceName + " is back");
                }
            } else if ("pairRequest".equals(kind)) {
                if (!code.equals(field(json, "code"))) {
                    write("{\"kind\":\"pairFailed\",\"reason\":\"Wrong pairing code\"}");
                    return false;
                }
                byte[] fresh = new byte[32];
                random.nextBytes(fresh);
                pairedPhones.put(deviceID, fresh);
                secret = fresh;
                write("{\"kind\":\"pairSuccess\",\"secret\":\"" + HexFormat.of().formatHex(fresh) + "\"" + identity() + "}");
                System.out.println("paired with " + deviceName);
            } else {
                System.out.println("unexpected handshake message: " + json);
            }
            return true;
        }

        void receiveClip(byte[] frame) throws GeneralSecurityException {
            byte[] nonce = Arrays.copyOfRange(frame, 0, 12);
            String json = new String(cipher(Cipher.DECRYPT_MODE, nonce).doFinal(frame, 12, frame.length - 12), StandardCharsets.UTF_8);
            received.add(json);
            String kind = field(json, "kind");
            if ("text".equals(kind)) {
                System.out.println("text from " + deviceName + ": " + field(json, "text"));
            } else if ("image".equals(kind)) {
                System.out.println("image from " + deviceName + ": " + Base64.getDecoder().decode(field(json, "imageBase64")).length + " bytes");
            }
        }

        void sendClip(String json) throws IOException, GeneralSecurityException {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] frame = Arrays.copyOf(nonce, 12 + ciphertext.length);
            System.arraycopy(ciphertext, 0, frame, 12, ciphertext.length);
            write(frame);
        }

        Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, nonce));
            return cipher;
        }

        void write(String json) throws IOException {
            write(json.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void write(byte[] body) throws IOException {
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    private String identity() {
        return ",\"serverDeviceID\":" + quote(id) + ",\"serverDeviceName\":" + quote(name);
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\":\"");
        if (i < 0) return null;
        StringBuilder value = new StringBuilder();
        for (i += name.length() + 4; json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    static String quote(String s) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
