// Stand-in for the handheld spectrometer, used for runs and tests on this machine, where the
// real device cannot be had. It speaks the device's three interfaces as the app's own code uses
// them: a telnet shell on :23 (command files on the SD card), HTTP on :80 (GET /sd/<name> serves
// the card) and the 88-byte binary protocol on :2000 (also over any stream pair, as Bluetooth).
// Results come from the "light" (a wifiSD.XLS-format log) and from the runner's tables dir.
//
//   java stubs/device/StandInDevice.java <host> <light.xls> <tablesDir> <cardDir>
package device;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.*;

public class StandInDevice {
    static final byte[] HEADER = {0x22, 0x33, 0x44, 0x55};
    /** Hardware and firmware words as the app decodes them: shown as "1.1.3.A5" and "1.1.4.B2". */
    static final byte[] HARDWARE = {'5', 'A', 3, 1}, FIRMWARE = {2, 4, 1, 1};
    static final int BATTERY_PERCENT = 87;
    static final float START_WL = 380f, END_WL = 780f;
    static final int POINTS = 401;
    /** Row order of the measurement log; Rf/Rg only if the light has them. Then 380nm..780nm. */
    static final String[] LOG_ORDER = {"Model Name", "Serial Number", "Time", "Memo", "I-Time", "x", "y",
            "u'", "v'", "CCT", "LUX", "LambdaD", "Duv", "dx", "dy", "du", "dv", "Purity", "fc", "CRI",
            "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10", "R11", "R12", "R13", "R14", "R15",
            "LambdaP", "LambdaPValue", "PPF", "PPF-B", "PPF-G", "PPF-R", "PPF-UV", "PPF-NIR", "PFlicker",
            "CQS", "S/P", "X", "Y", "Z", "TLCI", "GAI", "Rf", "Rg"};
    /** Command file main name (lower case) -> result file; null = no result file. */
    static final Map<String, String> RESULTS = new HashMap<>();
    static {
        RESULTS.put("setting", null);
        RESULTS.put("dark", null);
        RESULTS.put("status", "statusack.cfg");
        RESULTS.put("measure", "wifiSD.XLS");
        RESULTS.put("flickerfree", "flickerfreeData.xls");
        RESULTS.put("filter", "filterData.xls");
        RESULTS.put("exposure", "ExposureData.xls");
        RESULTS.put("tm30", "TM30_GRAPHIC.xls");
        RESULTS.put("bin", "ANSI.xls");
    }
    static final Pattern LS_FILE = Pattern.compile("ls\\s+/mnt/sd/([^;|\\s]+)\\s*;?");
    static final Pattern LS_GREP = Pattern.compile("ls\\s+/mnt/sd/?\\s*(?:\\|\\s*grep\\s+-i\\s+([^;\\s]+))?\\s*;?");

    private volatile File light;
    private final File tablesDir, cardDir;
    private final List<ServerSocket> servers = new ArrayList<>();
    /** Command file -> the argument of the last echo into it, unquoted as the shell takes it. */
    public final Map<String, String> received = new ConcurrentHashMap<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** I-Time of a manual Setting ("0,0,<ms>,..."), given to the measurements after it; null after auto. */
    private volatile String manualTime;

    public StandInDevice(File light, File tablesDir, File cardDir) {
        this.light = light;
        this.tablesDir = tablesDir;
        this.cardDir = cardDir;
        cardDir.mkdirs();
    }

    public void setLight(File light) { this.light = light; }

    public static void main(String[] a) throws Exception {
        if (a.length != 4) {
            System.err.println("usage: java StandInDevice.java <host> <light.xls> <tablesDir> <cardDir>");
            System.exit(2);
        }
        StandInDevice d = new StandInDevice(new File(a[1]), new File(a[2]), new File(a[3]));
        d.start(a[0]);
        System.out.println("stand-in device listening on " + a[0] + " (telnet 23, http 80, binary 2000)");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- servers

    interface Handler { void handle(Socket s) throws IOException; }

    public synchronized void start(String host) throws IOException {
        try {
            listen(host, 23, this::telnet);
            listen(host, 80, this::http);
            listen(host, 2000, s -> {
                s.getOutputStream().write("*HELLO*".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                serve(s.getInputStream(), s.getOutputStream());
            });
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    private void listen(String host, int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(host, port));
        servers.add(ss);
        acceptors.add(daemon("stand-in :" + port, () -> {
            while (!ss.isClosed()) {
                Socket s;
                try { s = ss.accept(); } catch (IOException e) { return; }
                clients.add(s);
                daemon("stand-in :" + port + " client", () -> {
                    try (s) {
                        s.setTcpNoDelay(true);
                        h.handle(s);
                    } catch (SocketException e) { // peer reset or stop(): nothing to report
                    } catch (IOException e) {
                        if (!ss.isClosed()) System.err.println("stand-in :" + port + ": " + e);
                    } finally {
                        clients.remove(s);
                    }
                });
            }
        }));
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public synchronized void stop() {
        for (ServerSocket ss : servers) try { ss.close(); } catch (IOException ignored) { }
        servers.clear();
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
        // the port is free only once the thread blocked in accept() has let go of it
        for (Thread t : acceptors) try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        acceptors.clear();
    }

    // ---------------------------------------------------------------- telnet :23

    private void telnet(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        send(out, "# ");
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b != '\n') { line.write(b); continue; }
            String reply = shellLine(line.toString(StandardCharsets.UTF_8).trim());
            line.reset();
            if (reply != null) send(out, reply);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8)); // one write per reply
        out.flush();
    }

    /** The shell's answer to one line; null (nothing) for an empty line. */
    String shellLine(String line) throws IOException {
        if (line.isEmpty()) return null;
        int to = line.lastIndexOf("> /mnt/sd/");
        if (line.startsWith("echo") && to >= 4) {
            String file = line.substring(to + 10).split("[;\\s]", 2)[0];
            command(file, unquote(line.substring(4, to)));
            return "# ";
        }
        Matcher m = LS_FILE.matcher(line);
        if (m.matches()) {
            String f = m.group(1);
            return new File(cardDir, f).exists() ? "/mnt/sd/" + f + "\n# "
                    : "ls: /mnt/sd/" + f + ": No such file or directory\n# ";
        }
        m = LS_GREP.matcher(line);
        if (m.matches()) {
            Pattern p;
            try {
                p = Pattern.compile(m.group(1) == null ? "" : m.group(1), Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                p = Pattern.compile(Pattern.quote(m.group(1)), Pattern.CASE_INSENSITIVE);
            }
            StringBuilder sb = new StringBuilder();
            String[] names = cardDir.list();
            if (names != null) {
                Arrays.sort(names);
                for (String n : names)
                    if (p.matcher(n).find() && !n.contains("echo") && !n.contains("No such"))
                        sb.append(n).append('\n');
            }
            return sb + "# ";
        }
        return "# "; // mount -no remount,rw ..., sync and anything else
    }

    /** Shell-style unquoting of echo's arguments ('...', "...", backslashes), words joined by one space. */
    static String unquote(String s) {
        StringBuilder o = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { inWord = false; continue; }
            if (!inWord && o.length() > 0) o.append(' ');
            inWord = true;
            if (c == '\'') {
                int j = s.indexOf('\'', i + 1);
                if (j < 0) j = s.length();
                o.append(s, i + 1, j);
                i = j;
            } else if (c == '"') {
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    c = s.charAt(i);
                    if (c == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) c = s.charAt(++i);
                    o.append(c);
                }
            } else if (c == '\\' && i + 1 < s.length()) {
                o.append(s.charAt(++i));
            } else {
                o.append(c);
            }
        }
        return o.toString();
    }

    /** The device takes the command file at once: it never stays on the card. */
    synchronized void command(String cmdFile, String arg) throws IOException {
        received.put(cmdFile, arg);
        String main = cmdFile.split("[_.]", 2)[0].toLowerCase(Locale.ROOT);
        if (!RESULTS.containsKey(main)) return;
        new File(cardDir, cmdFile).delete();
        String result = RESULTS.get(main);
        if (result != null) new File(cardDir, result).delete(); // drop the stale result
        switch (main) {
            case "setting": // keep the settings the app sent, beside the (taken) command file
                String base = cmdFile.endsWith(".cfg") ? cmdFile.substring(0, cmdFile.length() - 4) : cmdFile;
                Files.writeString(new File(cardDir, base + ".txt").toPath(), arg + "\n");
                String[] set = arg.split(",");
                manualTime = set.length > 2 && set[0].trim().equals("0") ? set[2].trim() : null;
                break;
            case "dark":
                break;
            case "status":
                Files.write(new File(cardDir, result).toPath(), statusAck(loadLight()));
                break;
            case "measure":
                Light l = loadLight();
                if (l != null) Files.writeString(new File(cardDir, result).toPath(), l.logText());
                break;
            default: // flicker, filter, exposure, TM30, bin: the runner's table, if any
                File table = new File(tablesDir, result);
                if (table.isFile())
                    Files.copy(table.toPath(), new File(cardDir, result).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** statusack.cfg, long form (26 bytes). */
    byte[] statusAck(Light l) {
        ByteBuffer b = le(26);
        long mb = 1024L * 1024L;
        b.putInt(0, (int) Math.min(Integer.MAX_VALUE, cardDir.getUsableSpace() / mb));
        b.putInt(4, (int) Math.min(Integer.MAX_VALUE, cardDir.getTotalSpace() / mb));
        b.put(8, HARDWARE).put(12, FIRMWARE);
        String opt = String.format("%-9.9s", l == null ? "" : l.get("Serial Number"));
        b.put(16, opt.getBytes(StandardCharsets.US_ASCII));
        b.put(25, (byte) BATTERY_PERCENT);
        return b.array();
    }

    // ---------------------------------------------------------------- HTTP :80

    private void http(Socket s) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String req = r.readLine();
        for (String h = req; h != null && !h.isEmpty(); ) h = r.readLine();
        if (req == null) return;
        String[] p = req.split(" ");
        File f = null;
        if (p.length > 1 && p[1].startsWith("/sd/")) {
            String name = URLDecoder.decode(p[1].substring(4), StandardCharsets.UTF_8);
            if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".."))
                f = new File(cardDir, name);
        }
        OutputStream out = s.getOutputStream();
        byte[] body = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null) body = "Not Found\n".getBytes(StandardCharsets.US_ASCII);
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!"HEAD".equals(p[0])) out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- binary protocol

    private int lastCommand;       // command word of the last Dark/Measure, echoed by GetStatusResult
    private Light measured;        // the light as it was at the last Measure
    private byte[] clock;          // the 40 bytes of the last SetTime

    /** Binary protocol over a stream pair (as a Bluetooth socket's): no greeting; ends at EOF or the close frame. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        byte[] f = new byte[88];
        boolean timeData = false;
        int n = 0;
        while (true) {
            int c = din.read();
            if (c < 0) return;
            f[n++] = (byte) c;
            if (n < 4) continue;
            if (f[0] == '*' && f[1] == 'C' && f[2] == 'L' && f[3] == 'O') return; // *CLOS*: end of this connection
            if (timeData && f[0] == 9) { // the 40 data bytes after SetTime
                try { din.readFully(f, 4, 36); } catch (EOFException e) { return; }
                synchronized (this) { clock = Arrays.copyOf(f, 40); }
                timeData = false;
                n = 0;
                continue;
            }
            if (f[0] != HEADER[0] || f[1] != HEADER[1] || f[2] != HEADER[2] || f[3] != HEADER[3]) {
                System.arraycopy(f, 1, f, 0, 3); // resynchronise on the next byte
                n = 3;
                continue;
            }
            try { din.readFully(f, 4, 84); } catch (EOFException e) { return; }
            n = 0;
            int cmd = (f[24] & 0xff) | (f[25] & 0xff) << 8;
            byte[] reply = request(cmd);
            if (cmd == 0x0009) timeData = true;
            if (reply != null) {
                out.write(reply); // each answer in one write
                out.flush();
            }
        }
    }

    synchronized byte[] request(int cmd) throws IOException {
        switch (cmd) {
            case 0x0002: { // GetStatus, 80 bytes
                Light l = loadLight();
                ByteBuffer b = le(80);
                b.putFloat(4, POINTS).putFloat(8, START_WL).putFloat(12, END_WL).putFloat(16, 1f);
                b.put(20, HARDWARE).put(28, FIRMWARE);
                byte[] sn = (l == null ? "" : l.get("Serial Number")).getBytes(StandardCharsets.US_ASCII);
                b.put(40, sn, 0, Math.min(20, sn.length));
                return b.array();
            }
            case 0x1001: // Measure: no reply; the measurement is taken now and kept on the card too
                lastCommand = cmd;
                measured = loadLight();
                new File(cardDir, "wifiSD.XLS").delete();
                if (measured != null)
                    Files.writeString(new File(cardDir, "wifiSD.XLS").toPath(), measured.logText());
                return null;
            case 0x1002: // Dark: no reply
                lastCommand = cmd;
                return null;
            case 0x1003: { // GetStatusResult, 12 bytes: done
                ByteBuffer b = le(12);
                b.putShort(0, (short) lastCommand).put(4, (byte) 0).put(5, (byte) 0x80);
                return b.array();
            }
            case 0x0004: { // GetMeasureResult, 164 bytes
                Light l = measured != null ? measured : loadLight();
                return l == null ? null : l.measureResult();
            }
            case 0x0003: { // raw spectrum, 1620 bytes
                Light l = measured != null ? measured : loadLight();
                return l == null ? null : l.raw();
            }
            case 0x0009: // SetTime: the bare header; the 40 data bytes follow
                return HEADER.clone();
            case 0x0008: // GetTime: the 40 bytes set last (or the clock now)
                return clock != null ? clock.clone() : timeBytes(LocalDateTime.now());
            default:
                return null;
        }
    }

    static byte[] timeBytes(LocalDateTime t) {
        ByteBuffer b = le(40);
        b.put(0, (byte) 9);
        int[] v = {t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfMonth(), t.getMonthValue(), t.getYear()};
        for (int i = 0; i < 6; i++) b.putInt(4 + 4 * i, v[i]);
        return b.array();
    }

    static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    // ---------------------------------------------------------------- the light

    Light loadLight() {
        File f = light;
        try {
            Light l = new Light(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            if (manualTime != null) l.rows.put("I-Time", manualTime);
            return l;
        } catch (IOException | RuntimeException e) {
            System.err.println("stand-in: cannot read light " + f + ": " + e);
            return null;
        }
    }

    /** A log in the app's wifiSD.XLS format: "Key\tValue" rows, first occurrence wins. */
    static final class Light {
        final Map<String, String> rows = new LinkedHashMap<>();

        Light(String text) {
            for (String line : text.split("\r?\n")) {
                int tab = line.indexOf('\t');
                String key = (tab < 0 ? line : line.substring(0, tab)).trim();
                if (!key.isEmpty()) rows.putIfAbsent(key, tab < 0 ? "" : line.substring(tab + 1).trim());
            }
        }

        String get(String key) { return rows.getOrDefault(key, ""); }

        float num(String key) {
            try { return Float.parseFloat(get(key)); } catch (NumberFormatException e) { return 0f; }
        }

        float point(int i) { return num((int) START_WL + i + "nm"); }

        /** The light re-emitted as the device's wifiSD.XLS: fixed row order, values kept as written. */
        String logText() {
            StringBuilder sb = new StringBuilder();
            for (String k : LOG_ORDER) {
                if (k.equals("Memo")) sb.append(get(k).isEmpty() ? "Memo" : "Memo\t" + get(k)).append('\n');
                else if (rows.containsKey(k)) sb.append(k).append('\t').append(get(k)).append('\n');
            }
            for (int i = 0; i < POINTS; i++) {
                String k = (int) START_WL + i + "nm";
                if (rows.containsKey(k)) sb.append(k).append('\t').append(get(k)).append('\n');
            }
            return sb.toString();
        }

        byte[] measureResult() {
            ByteBuffer b = le(164);
            b.putFloat(4, num("x")).putFloat(8, num("y")).putFloat(12, num("u'")).putFloat(16, num("v'"));
            b.putInt(20, (int) num("CCT")).putFloat(24, num("CRI"));
            for (int i = 1; i <= 15; i++) b.putFloat(24 + 4 * i, num("R" + i));
            float lux = num("LUX"); // float bits (> 900000 as an int) keep the decimals
            if (Float.floatToIntBits(lux) > 900000) b.putFloat(88, lux); else b.putInt(88, Math.round(lux));
            String[] keys = {"Duv", "dx", "dy", "du", "dv", "fc", "Purity", "LambdaD", "LambdaP", "LambdaPValue",
                    "PPF", "PPF-R", "PPF-G", "PPF-B", "PPF-UV", "PPF-NIR", "PFlicker", "PFD"};
            for (int i = 0; i < keys.length; i++) b.putFloat(92 + 4 * i, num(keys[i]));
            return b.array();
        }

        /** 16-byte header (integration time, peak value, peak wavelength) and 401 floats from 380 nm. */
        byte[] raw() {
            ByteBuffer b = le(16 + 4 * POINTS);
            float peak = 0f;
            for (int i = 0; i < POINTS; i++) {
                float v = point(i);
                peak = Math.max(peak, v);
                b.putFloat(16 + 4 * i, v);
            }
            b.putInt(4, (int) num("I-Time")).putFloat(8, peak).putFloat(12, num("LambdaP"));
            return b.array();
        }
    }
}
