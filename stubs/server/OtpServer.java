/*
 * Stand-in for the bank's OTP registration server (the real one can't be had here). JDK only, state
 * in memory. It does the work the app relies on: sends (prints) the activation SMS, exchanges the
 * server key, updates the mobile number after checking the encrypted date, lists app versions.
 *
 * Run:   java stubs/server/OtpServer.java [port] [version[:SUPPORTED|DEPRECATED]...]
 * (default port 8089 on 127.0.0.1, default versions "1.9"). Tests call OtpServer.start(...).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OtpServer {

    /** messageFa texts: "invalid mobile number", "wrong or expired activation code",
     *  "device not registered", "invalid encrypted date". */
    public static final String BAD_MOBILE = "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a";
    public static final String BAD_CODE = "\u06a9\u062f \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0646\u0627\u062f\u0631\u0633\u062a \u06cc\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a";
    public static final String UNKNOWN_DEVICE = "\u062f\u0633\u062a\u06af\u0627\u0647 \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a";
    public static final String BAD_DATE = "\u062a\u0627\u0631\u06cc\u062e \u0631\u0645\u0632 \u0634\u062f\u0647 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a";

    private static final long CODE_LIFETIME_MS = 3 * 60 * 1000;

    /** An activation code sent by SMS (by register code), a device that has a server key (by imei). */
    private static class Issued { String mobile, code; long expiry; }
    private static class Device { String serverKey, mobile; }

    private final HttpServer http;
    private final PrintStream out;
    private final List<String[]> versions = new ArrayList<>();
    private final Map<String, Issued> issued = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String[] versions = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
        OtpServer server = start(port, System.out, versions);
        System.out.println("OTP server stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free one) printing what it issues to out. Each
     * version is "name" (SUPPORTED) or "name:STATUS"; none means "1.9".
     */
    public static OtpServer start(int port, PrintStream out, String... versions) throws IOException {
        return new OtpServer(port, out, versions.length == 0 ? new String[]{"1.9"} : versions);
    }

    private OtpServer(int port, PrintStream out, String[] versionArgs) throws IOException {
        this.out = out;
        for (String v : versionArgs) {
            String[] parts = v.split(":", 2);
            versions.add(new String[]{parts[0], parts.length > 1 ? parts[1] : "SUPPORTED"});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[]{"sms", "activation", "appState", "versions"}) {
            http.createContext("/" + path, exchange -> handle(path, exchange));
        }
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(String path, HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            Map<String, String> req = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = "sms".equals(path) ? sms(req) : "activation".equals(path) ? activation(req)
                        : "appState".equals(path) ? appState(req) : versions();
            }
        } catch (Refused e) {
            status = 400;
            reply = json("status", "error", "message", e.getMessage(), "messageFa", e.messageFa);
        } catch (RuntimeException e) {
            status = 500;
            reply = json("status", "error", "message", String.valueOf(e));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** Checks the number, makes the activation and register codes and "sends" the SMS. */
    private String sms(Map<String, String> req) {
        String mobile = checkMobile(req.get("mobileNo"));
        Issued i = new Issued();
        i.mobile = mobile;
        i.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        i.expiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
        String registerCode = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        issued.put(registerCode, i);
        out.println("SMS to " + mobile + ": Security activation code " + i.code);
        return json("status", "ok", "message", "SMS sent", "registerCode", registerCode,
                "expiryTime", String.valueOf(i.expiry));
    }

    /** Checks the code against what was issued; hands out and keeps a new server key for the device. */
    private String activation(Map<String, String> req) {
        Issued i = issued.get(String.valueOf(req.get("registerCode")));
        if (i == null || !i.mobile.equals(req.get("mobileNo")) || !i.code.equals(req.get("activationCode"))
                || System.currentTimeMillis() > i.expiry) {
            throw new Refused("wrong or expired activation code", BAD_CODE);
        }
        String imei = req.get("imei");
        if (imei == null || imei.isEmpty()) {
            throw new Refused("no device id", UNKNOWN_DEVICE);
        }
        issued.remove(req.get("registerCode"));
        // The seed is the id this mobile's device had before (its tokens are stored under it).
        String seed = imei;
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            if (e.getValue().mobile.equals(i.mobile)) {
                seed = e.getKey();
            }
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        Device d = new Device();
        d.serverKey = Base64.getEncoder().encodeToString(key);
        d.mobile = i.mobile;
        devices.put(imei, d);
        out.println("Server key for device " + imei + " (" + i.mobile + "): " + d.serverKey);
        return json("status", "ok", "message", "activated", "serverKey", d.serverKey, "seed", seed);
    }

    /** Accepts the new number when encryptedTxt decrypts, with the device's server key, to today. */
    private String appState(Map<String, String> req) {
        Device d = devices.get(String.valueOf(req.get("imei")));
        if (d == null) {
            throw new Refused("device not registered", UNKNOWN_DEVICE);
        }
        String mobile = checkMobile(req.get("mobileNo"));
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        if (!today.equals(decryptDate(d.serverKey, mobile, req.get("encryptedTxt")))) {
            throw new Refused("invalid encrypted date", BAD_DATE);
        }
        d.mobile = mobile;
        out.println("Mobile of device " + req.get("imei") + " is now " + mobile);
        return json("status", "ok", "message", "mobile updated");
    }

    private String versions() {
        StringBuilder list = new StringBuilder();
        for (String[] v : versions) {
            list.append(list.length() == 0 ? "" : ",").append(json("versionName", v[0], "status", v[1]));
        }
        return "{\"result\":\"ok\",\"message\":\"ok\",\"versions\":[" + list + "]}";
    }

    private static String checkMobile(String mobile) {
        if (mobile == null || !mobile.matches("98\\d{10}")) {
            throw new Refused("invalid mobile number", BAD_MOBILE);
        }
        return mobile;
    }

    /**
     * The app's encryption: AES/CBC/PKCS5 with the Base64 text of the server key's Base64 text as
     * the raw key, and the mobile number padded to 16 characters with leading A's as the IV.
     */
    static String decryptDate(String serverKey, String mobile, String encrypted) {
        String iv = (mobile.length() > 16 ? mobile.substring(0, 16) : String.format("%16s", mobile).replace(' ', 'A'))
                .replaceAll("[^A-Za-z0-9]", "A");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Base64.getEncoder().encode(serverKey.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** A request refused with an error reply carrying messageFa. */
    private static class Refused extends RuntimeException {
        final String messageFa;

        Refused(String message, String messageFa) {
            super(message);
            this.messageFa = messageFa;
        }
    }

    private static String json(String... keyValues) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            s.append(i == 0 ? "" : ",").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
        }
        return s.append('}').toString();
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + '"';
    }

    /** Parses a flat JSON object; every value (string, number, true/false/null) is kept as text. */
    static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        int[] at = {text.indexOf('{') + 1};
        if (at[0] == 0) {
            return map;
        }
        while (true) {
            char c = next(text, at);
            if (c == '}') {
                return map;
            }
            if (c == ',') {
                continue;
            }
            if (c != '"') {
                throw new IllegalArgumentException("key expected at " + at[0]);
            }
            String key = string(text, at);
            if (next(text, at) != ':') {
                throw new IllegalArgumentException("':' expected at " + at[0]);
            }
            int start = at[0];
            if (next(text, at) == '"') {
                map.put(key, string(text, at));
            } else {
                while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0) {
                    at[0]++;
                }
                String raw = text.substring(start, at[0]).trim();
                map.put(key, "null".equals(raw) ? null : raw);
            }
        }
    }

    /** The next non-blank character, consumed. */
    private static char next(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
            at[0]++;
        }
        if (at[0] >= text.length()) {
            throw new IllegalArgumentException("unexpected end of JSON");
        }
        return text.charAt(at[0]++);
    }

    /** A string whose opening quote was just consumed, escapes resolved. */
    private static String string(String text, int[] at) {
        StringBuilder s = new StringBuilder();
        for (char c; (c = text.charAt(at[0]++)) != '"'; ) {
            if (c != '\\') {
                s.append(c);
                continue;
            }
            char e = text.charAt(at[0]++);
            int k = "bfnrt".indexOf(e);
            if (e == 'u') {
                s.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16));
                at[0] += 4;
            } else {
                s.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
            }
        }
        return s.toString();
    }
}
