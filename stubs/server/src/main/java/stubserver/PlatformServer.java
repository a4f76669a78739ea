// Stand-in for the school platform: web service, upload and file server, class card pages and WebSocket push.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {

    private final JSONObject data;
    private final File filesDir;
    public final File uploadDir;
    private final HttpServer http;
    private final Ws ws;
    private final List<JSONObject> attendance = new CopyOnWriteArrayList<>();
    private final List<String> wsMessages = new CopyOnWriteArrayList<>();
    private final List<File> uploads = new CopyOnWriteArrayList<>();

    /** Args (or -Dstub.http, -Dstub.ws, -Dstub.data): HTTP port, WebSocket port, data file. */
    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.http", "8080"));
        int wsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stub.ws", "8081"));
        String d = args.length > 2 ? args[2] : System.getProperty("stub.data");
        File dataFile = new File(d != null ? d : "stubs/server/data.json");
        if (d == null && !dataFile.exists()) dataFile = new File("data.json");
        start(httpPort, wsPort, dataFile);
        System.out.println("[platform] http://127.0.0.1:" + httpPort + " ws://127.0.0.1:" + wsPort + " data " + dataFile.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    public static PlatformServer start(int httpPort, int wsPort, File dataFile) throws IOException, InterruptedException {
        return new PlatformServer(httpPort, wsPort, dataFile);
    }

    private PlatformServer(int httpPort, int wsPort, File dataFile) throws IOException, InterruptedException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        uploadDir = Files.createTempDirectory("stubserver").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new Ws(new InetSocketAddress("127.0.0.1", wsPort));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS)) {
            http.stop(0);
            throw new IOException("WebSocket server did not start: " + ws.failure);
        }
    }

    /** Stops both servers and deletes the uploaded files. */
    public void stop() {
        http.stop(0);
        for (File f : uploadDir.listFiles()) f.delete();
        uploadDir.delete();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<JSONObject> attendance() { return attendance; }

    public List<String> wsMessages() { return wsMessages; }

    public List<File> uploads() { return uploads; }

    public int connections() { return ws.getConnections().size(); }

    /** Closes every box's socket, as a dropped network would. */
    public void closeConnections() {
        for (WebSocket c : ws.getConnections()) c.close();
    }

    /** Binds the box to a classroom (null roomId: unbinds it); an unknown MAC is added. */
    public synchronized void bind(String mac, Long roomId, int type) {
        JSONObject b = box(mac);
        if (b == null) {
            JSONArray boxes = data.getJSONArray("boxes");
            b = new JSONObject();
            b.put("id", boxes.size() + 1);
            b.put("macAddress", mac);
            boxes.add(b);
        }
        b.put("room", roomId);
        b.put("type", type);
        System.out.println("[platform] bind " + b);
    }

    /** Sends a command to every connected box; a statusCode 0 or -1 sends its message as a warning or an error. */
    public int push(String commandJson) {
        JSONObject c = JSON.parseObject(commandJson);
        Object sc = c.remove("statusCode");
        Integer code = sc == null ? null : Integer.valueOf(sc.toString());
        JSONObject w = new JSONObject();
        w.put("statusCode", code == null ? 1 : code);
        if (code == null || code == 1) {
            w.put("infoResult", c);
        } else {
            JSONObject m = new JSONObject();
            m.put("message", c.getString("message"));
            w.put(code == 0 ? "warnResult" : "errorResult", m);
        }
        String s = w.toJSONString();
        int n = 0;
        for (WebSocket k : ws.getConnections()) {
            if (k.isOpen()) {
                k.send(s);
                n++;
            }
        }
        System.out.println("[platform] push to " + n + ": " + s);
        return n;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            if (path.equals("/webservice")) {
                JSONObject r = webservice(params(new String(body, StandardCharsets.UTF_8)), base);
                reply(ex, 200, "application/json;charset=UTF-8", JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect));
            } else if (path.equals("/upload")) {
                String url = upload(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body, base);
                reply(ex, url == null ? 400 : 200, "text/plain;charset=UTF-8", url == null ? "no file part" : url);
            } else if (path.equals("/push")) {
                reply(ex, 200, "text/plain", push(new String(body, StandardCharsets.UTF_8)) + "");
            } else if (path.equals("/bind")) {
                JSONObject o = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                bind(o.getString("mac"), o.getLong("room"), o.getIntValue("type"));
                reply(ex, 200, "text/plain", "ok");
            } else if (path.startsWith("/classcard/")) {
                String q = String.valueOf(ex.getRequestURI().getQuery()).replace("&", "&amp;").replace("<", "&lt;");
                reply(ex, 200, "text/html;charset=UTF-8", "<html><body><h1>" + path + "</h1><p>" + q + "</p></body></html>");
            } else {
                File f = file(path.substring(path.lastIndexOf('/') + 1));
                if (f == null) reply(ex, 404, "text/plain", "not found");
                else reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private synchronized JSONObject webservice(JSONObject p, String base) {
        System.out.println("[platform] webservice " + p);
        String m = p.getString("method");
        Object res;
        if ("checkRepeatBindBox".equals(m)) {
            res = classRoom(room(box(p.getString("mac"))));
        } else if ("getAllUserManagedByBox".equals(m)) {
            JSONObject room = room(box(p.getString("mac")));
            if (room == null) return fail("班牌未绑定教室", null);
            List<Object> ids = new ArrayList<>();
            JSONArray list = new JSONArray();
            for (JSONObject u : users()) {
                if (same(u.get("clazzId"), room.get("clazzId"))) {
                    list.add(user(u));
                    ids.add(u.get("colUid"));
                }
            }
            for (JSONObject u : users()) {
                for (Object id : ids) {
                    if (isChild(u, id)) {
                        list.add(user(u));
                        break;
                    }
                }
            }
            res = list;
        } else if ("findStudentParentByMacAddress".equals(m)) {
            JSONObject s = wearer(p.getString("macAddress"));
            JSONArray list = new JSONArray();
            for (JSONObject u : users()) {
                if (s != null && isChild(u, s.get("colUid"))) list.add(user(u));
            }
            res = list;
        } else if ("login".equals(m)) {
            JSONObject u = null;
            for (JSONObject x : users()) if (same(x.get("colAccount"), p.get("username"))) u = x;
            if (u == null) return fail("此用户不存在", 11);
            if (Integer.valueOf(0).equals(u.getInteger("colValid"))) return fail("此用户已被删除", 10);
            if (!u.getString("colPasswd").equals(p.getString("password"))) return fail("密码错误", null);
            res = user(u);
        } else if ("checkForUpdates2".equals(m) || "checkForUpdates3".equals(m)) {
            JSONObject apk = data.getJSONObject("apk");
            res = null;
            if (apk.getString("type").equals(p.getString("type"))) {
                JSONObject a = new JSONObject();
                a.put("version", apk.get("version"));
                a.put("description", apk.get("description"));
                a.put("webPath", base + "/files/" + apk.getString("file"));
                res = a;
            }
        } else if ("getClazzPlanTimeBySchoolId".equals(m)) {
            JSONObject s = find("schools", "id", p.getString("sid"));
            res = null;
            if (s != null && s.getString("powerOff") != null && s.getString("powerOn") != null) {
                long off = next(s.getString("powerOff"), System.currentTimeMillis());
                JSONObject t = new JSONObject();
                t.put("OffTime", off + "");
                t.put("UpTime", next(s.getString("powerOn"), off) + "");
                res = t;
            }
        } else if ("attendByBracelet".equals(m) || "attendByBraceletRoomVersion".equals(m)) {
            p.put("time", System.currentTimeMillis());
            List<String> names = new ArrayList<>();
            for (String mac : p.getString("mac").split(",")) {
                JSONObject u = wearer(mac);
                names.add(u == null ? mac + "(?)" : u.getString("userName"));
            }
            attendance.add(p);
            System.out.println("[platform] attendance " + p + " " + names);
            res = true;
        } else if ("findUserNameHexByBraceletMACAddress".equals(m)) {
            JSONObject u = wearer(p.getString("macAddress"));
            if (u == null) return fail("手环未绑定用户", null);
            StringBuilder hex = new StringBuilder();
            for (byte b : u.getString("userName").getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
            res = hex.toString();
        } else {
            return fail("unknown method " + m, null);
        }
        JSONObject r = new JSONObject(true);
        r.put("success", true);
        r.put("time", System.currentTimeMillis());
        r.put("response", res);
        return r;
    }

    private static JSONObject fail(String msg, Integer code) {
        JSONObject r = new JSONObject(true);
        r.put("success", false);
        r.put("msg", msg);
        if (code != null) r.put("error_code", code);
        return r;
    }

    private List<JSONObject> users() {
        return data.getJSONArray("users").toJavaList(JSONObject.class);
    }

    private JSONObject find(String list, String key, Object value) {
        for (Object o : data.getJSONArray(list)) {
            JSONObject x = (JSONObject) o;
            if (value != null && String.valueOf(value).equalsIgnoreCase(String.valueOf(x.get(key)))) return x;
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    private static boolean isChild(JSONObject parent, Object uid) {
        JSONArray ch = parent.getJSONArray("children");
        if (ch != null) for (Object c : ch) if (same(c, uid)) return true;
        return false;
    }

    private JSONObject box(String mac) {
        return find("boxes", "macAddress", mac);
    }

    private JSONObject room(JSONObject box) {
        return box == null || box.get("room") == null ? null : find("rooms", "id", box.get("room"));
    }

    private JSONObject wearer(String braceletMac) {
        for (JSONObject u : users()) {
            JSONObject w = u.getJSONObject("watch");
            if (w != null && w.getString("macAddress").equalsIgnoreCase(braceletMac)) return u;
        }
        return null;
    }

    /** A user as the app reads it: without password, class and children. */
    private static JSONObject user(JSONObject u) {
        JSONObject r = (JSONObject) u.clone();
        r.remove("colPasswd");
        r.remove("clazzId");
        r.remove("children");
        r.put("name", u.getString("userName"));
        return r;
    }

    private JSONObject classRoom(JSONObject room) {
        if (room == null) return null;
        JSONObject r = new JSONObject();
        r.put("id", room.get("id"));
        JSONObject clazz = null;
        if (room.get("clazzId") != null) {
            clazz = new JSONObject();
            clazz.put("id", room.get("clazzId"));
            clazz.put("schoolId", room.get("schoolId"));
            r.put("defaultBindedClazz", clazz);
        }
        JSONObject creator = room.get("creator") == null ? null : find("users", "colUid", room.get("creator"));
        if (creator != null) r.put("creator", user(creator));
        JSONArray boxes = new JSONArray();
        for (Object o : data.getJSONArray("boxes")) {
            JSONObject b = (JSONObject) o;
            if (same(room.get("id"), b.get("room"))) {
                JSONObject x = new JSONObject();
                x.put("id", b.get("id"));
                x.put("type", b.get("type"));
                x.put("macAddress", b.get("macAddress"));
                x.put("bindingClazz", clazz);
                boxes.add(x);
            }
        }
        r.put("boxList", boxes);
        return r;
    }

    /** The next time of day "HH:mm" after the given instant, in epoch millis. */
    private static long next(String hhmm, long after) {
        String[] t = hhmm.split(":");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= after) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    private String upload(String type, byte[] body, String base) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            String name = fn.find() ? fn.group(1) : "";
            File f = new File(uploadDir, UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ""));
            Files.write(f.toPath(), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            uploads.add(f);
            System.out.println("[platform] upload " + name + " -> " + f);
            return base + "/files/" + f.getName();
        }
        return null;
    }

    private File file(String name) {
        for (File dir : new File[]{uploadDir, filesDir}) {
            File f = new File(dir, name);
            if (!name.isEmpty() && f.isFile()) return f;
        }
        return null;
    }

    private static JSONObject params(String form) throws IOException {
        for (String kv : form.split("&")) {
            if (kv.startsWith("params=")) return JSON.parseObject(URLDecoder.decode(kv.substring(7), "UTF-8"));
        }
        return new JSONObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            System.out.println("[platform] ws open " + handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            System.out.println("[platform] ws close " + code + " " + reason);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            wsMessages.add(message);
            System.out.println("[platform] ws <- " + message);
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            failure = e;
            System.out.println("[platform] ws error " + e);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
