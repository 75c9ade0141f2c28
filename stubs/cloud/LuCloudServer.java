// Stand-in for the app's cloud account server, which cannot be had here; written from its caller
// (DataCenter/LuDataCenter through LuHttpUtil.serverRequest). A small HTTP server on this machine
// (com.sun.net.httpserver; JSON through org.json, which Android carries), in memory, seeded from a JSON file (stubs/data/cloud.json).
// Requests are form POSTs; every reply is {"retCode": 0|n, "message": .., "data": ..}.
// SMS codes are printed, not sent. device/awaken sets the System property
// "lu.camera.woken.<deviceId>", which wakes the simulated sleeping camera in the same JVM.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LuCloudServer {
    private final HttpServer mServer;
    private final Random mRandom = new Random();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final List<Map<String, Object>> mAccounts = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mDevices = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mShares = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mMessages = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mHeartbeats = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> mWakeups = new ArrayList<Map<String, Object>>();
    private Map<String, Object> mDevTypes = new HashMap<String, Object>();

    private LuCloudServer(int port, String seedPath) throws IOException {
        loadSeed(seedPath);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public static LuCloudServer start(int port, String seedPath) {
        try {
            return new LuCloudServer(port, seedPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized String lastCode(String account) {
        return mCodes.get(account);
    }

    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8580;
        String seed = (args.length > 1) ? args[1] : "stubs/data/cloud.json";
        LuCloudServer server = start(port, seed);
        System.out.println("[cloud] listening on port " + server.getPort() + " (seed " + seed + ")");
    }

    @SuppressWarnings("unchecked")
    private void loadSeed(String path) throws IOException {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(readFile(path));
        for (Object o : (List<Object>) seed.get("accounts")) {
            mAccounts.add((Map<String, Object>) o);
        }
        if (seed.get("devTypes") != null) {
            mDevTypes = (Map<String, Object>) seed.get("devTypes");
        }
        for (Object o : (List<Object>) seed.get("devices")) {
            Map<String, Object> dev = (Map<String, Object>) o;
            dev.put("owner", num(accountByName((String) dev.get("owner")).get("appUserId")));
            mDevices.add(dev);
        }
        for (Object o : (List<Object>) seed.get("shares")) {
            Map<String, Object> share = (Map<String, Object>) o;
            share.put("to", num(accountByName((String) share.get("to")).get("appUserId")));
            mShares.add(share);
        }
        addAll(mMessages, (List<Object>) seed.get("messages"));
        addAll(mHeartbeats, (List<Object>) seed.get("heartbeats"));
        addAll(mWakeups, (List<Object>) seed.get("wakeups"));
    }

    @SuppressWarnings("unchecked")
    private static void addAll(List<Map<String, Object>> list, List<Object> items) {
        if (items != null) {
            for (Object o : items) {
                list.add((Map<String, Object>) o);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String path = (parts.length >= 2) ? parts[parts.length - 2] + "/" + parts[parts.length - 1] : "";
        Map<String, Object> reply;
        try {
            reply = handle(path, params);
        } catch (RuntimeException e) {
            reply = fail(-1, "请求参数错误: " + e, null);
        }
        byte[] body = Json.write(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized Map<String, Object> handle(String path, Map<String, String> p) {
        if (path.equals("user/login")) {
            Map<String, Object> acc = accountByName(accountParam(p));
            if (acc == null) {
                return fail(1, "账号不存在", null);
            }
            if (!acc.get("userPwd").equals(p.get("userPwd"))) {
                return fail(2, "密码错误", null);
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("appUserId", acc.get("appUserId"));
            return ok(data);
        } else if (path.equals("user/sendMsgCode")) {
            String account = accountParam(p);
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCodes.put(account, code);
            System.out.println("[cloud] code for " + account + ": " + code);
            return ok(null);
        } else if (path.equals("user/regist")) {
            String account = accountParam(p);
            if (!checkCode(account, p.get("msgCode"))) {
                return fail(1, "验证码错误", null);
            }
            if (accountByName(account) != null) {
                return fail(2, "账号已注册", null);
            }
            Map<String, Object> acc = new LinkedHashMap<String, Object>();
            acc.put("appUserId", nextId(mAccounts, "appUserId"));
            acc.put("mobile", p.get("mobile"));
            acc.put("email", p.get("email"));
            acc.put("userPwd", p.get("userPwd"));
            mAccounts.add(acc);
            mCodes.remove(account);
            return ok(null);
        } else if (path.equals("user/updatePwdByCode")) {
            String account = accountParam(p);
            Map<String, Object> acc = accountByName(account);
            if (acc == null) {
                return fail(1, "账号不存在", null);
            }
            if (!checkCode(account, p.get("code"))) {
                return fail(2, "验证码错误", null);
            }
            acc.put("userPwd", p.get("userPwd"));
            mCodes.remove(account);
            return ok(null);
        } else if (path.equals("user/updatePwdByOldPwd")) {
            Map<String, Object> acc = accountById(p.get("appUserId"));
            if (acc == null) {
                return fail(1, "账号不存在", null);
            }
            if (!acc.get("userPwd").equals(p.get("oldPwd"))) {
                return fail(2, "原密码错误", null);
            }
            acc.put("userPwd", p.get("userPwd"));
            return ok(null);
        } else if (path.equals("user/updateToken")) {
            mTokens.put(p.get("token"), p.get("deviceIds"));
            return ok(null);
        } else if (path.equals("device/deviceList")) {
            Map<String, Object> acc = accountById(p.get("appUserId"));
            if (acc == null) {
                return fail(1, "账号不存在", null);
            }
            long userId = num(acc.get("appUserId"));
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> dev : mDevices) {
                if (num(dev.get("owner")) == userId) {
                    list.add(deviceJson(dev, null));
                }
            }
            for (Map<String, Object> share : mShares) {
                if (num(share.get("to")) == userId) {
                    Map<String, Object> dev = deviceByDeviceId((String) share.get("deviceId"));
                    if (dev != null) {
                        list.add(deviceJson(dev, accountName(accountById(String.valueOf(dev.get("owner"))))));
                    }
                }
            }
            return ok(list);
        } else if (path.equals("device/addDevice")) {
            Map<String, Object> acc = accountById(p.get("appUserId"));
            if (acc == null) {
                return fail(1, "账号不存在", null);
            }
            String deviceId = p.get("deviceId");
            Map<String, Object> holder = deviceByDeviceId(deviceId);
            if (holder != null) {
                return fail(1, "设备已被添加", accountName(accountById(String.valueOf(holder.get("owner")))));
            }
            Map<String, Object> dev = new LinkedHashMap<String, Object>();
            dev.put("id", nextId(mDevices, "id"));
            dev.put("owner", acc.get("appUserId"));
            dev.put("deviceId", deviceId);
            dev.put("devicePwd", p.get("devicePwd"));
            dev.put("deviceName", p.get("deviceName"));
            dev.put("devType", mDevTypes.containsKey(deviceId) ? num(mDevTypes.get(deviceId)) : 0L);
            dev.put("addTime", now());
            mDevices.add(dev);
            return ok(null);
        } else if (path.equals("device/delDevice")) {
            long userId = num(p.get("appUserId"));
            String deviceId = p.get("deviceId");
            Map<String, Object> dev = deviceByDeviceId(deviceId);
            if (dev != null && num(dev.get("owner")) == userId) {
                mDevices.remove(dev);
                Iterator<Map<String, Object>> iter = mShares.iterator();
                while (iter.hasNext()) {
                    if (deviceId.equals(iter.next().get("deviceId"))) {
                        iter.remove();
                    }
                }
                return ok(null);
            }
            Map<String, Object> share = share(deviceId, userId);
            if (share == null) {
                return fail(1, "设备不存在", null);
            }
            mShares.remove(share);
            return ok(null);
        } else if (path.equals("device/updateDevice")) {
            long userId = num(p.get("appUserId"));
            Map<String, Object> dev = null;
            for (Map<String, Object> d : mDevices) {
                if (num(d.get("id")) == num(p.get("id"))) {
                    dev = d;
                }
            }
            if (dev == null || num(dev.get("owner")) != userId) {
                return fail(1, "设备不存在", null);
            }
            if (p.containsKey("deviceName")) {
                dev.put("deviceName", p.get("deviceName"));
            }
            if (p.containsKey("devicePwd")) {
                dev.put("devicePwd", p.get("devicePwd"));
            }
            return ok(null);
        } else if (path.equals("device/getShareUser")) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> share : mShares) {
                if (share.get("deviceId").equals(p.get("deviceId"))) {
                    Map<String, Object> acc = accountById(String.valueOf(share.get("to")));
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("appUserId", acc.get("appUserId"));
                    item.put("mobile", acc.get("mobile"));
                    item.put("email", acc.get("email"));
                    item.put("shareTime", share.get("shareTime"));
                    list.add(item);
                }
            }
            return ok(list);
        } else if (path.equals("device/shareDevice")) {
            long userId = num(p.get("appUserId"));
            Map<String, Object> target = accountByName(accountParam(p));
            if (target == null) {
                return fail(1, "账号不存在", null);
            }
            long targetId = num(target.get("appUserId"));
            if (targetId == userId) {
                return fail(2, "不能分享给自己", null);
            }
            List<String> ids = new ArrayList<String>();
            for (String id : p.get("deviceIds").split(",")) {
                if (id.length() == 0) {
                    continue;
                }
                Map<String, Object> dev = deviceByDeviceId(id);
                if (dev == null || num(dev.get("owner")) != userId) {
                    return fail(3, "设备不存在", id);
                }
                ids.add(id);
            }
            if (ids.isEmpty()) {
                return fail(3, "设备不存在", null);
            }
            for (String id : ids) {
                if (share(id, targetId) == null) {
                    Map<String, Object> share = new LinkedHashMap<String, Object>();
                    share.put("deviceId", id);
                    share.put("to", targetId);
                    share.put("shareTime", now());
                    mShares.add(share);
                }
            }
            return ok(null);
        } else if (path.equals("device/cancelShareDevice")) {
            Map<String, Object> target = accountByName(accountParam(p));
            Map<String, Object> share = (target == null) ? null : share(p.get("deviceId"), num(target.get("appUserId")));
            if (share == null) {
                return fail(1, "未分享给该账号", null);
            }
            mShares.remove(share);
            return ok(null);
        } else if (path.equals("device/awaken")) {
            String deviceId = p.get("deviceId");
            System.setProperty("lu.camera.woken." + deviceId, "true");
            Map<String, Object> rec = new LinkedHashMap<String, Object>();
            rec.put("id", nextId(mWakeups, "id"));
            rec.put("deviceId", deviceId);
            rec.put("createTime", now());
            mWakeups.add(rec);
            return ok(null);
        } else if (path.equals("device/HBRecord")) {
            return ok(records(mHeartbeats, p.get("deviceId"), Long.MAX_VALUE, Integer.MAX_VALUE));
        } else if (path.equals("device/awakenRecord")) {
            return ok(records(mWakeups, p.get("deviceId"), Long.MAX_VALUE, Integer.MAX_VALUE));
        } else if (path.equals("msg/list")) {
            long startId = "2".equals(p.get("loadType")) ? num(p.get("startId")) : Long.MAX_VALUE;
            int pageSize = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 20;
            return ok(records(mMessages, p.get("deviceId"), startId, pageSize));
        } else if (path.equals("msg/delete")) {
            for (String id : p.get("ids").split(",")) {
                if (id.length() == 0) {
                    continue;
                }
                Iterator<Map<String, Object>> iter = mMessages.iterator();
                while (iter.hasNext()) {
                    if (num(iter.next().get("id")) == num(id)) {
                        iter.remove();
                    }
                }
            }
            return ok(null);
        }
        return fail(404, "未知接口 " + path, null);
    }

    // The records of one device with id below startId, newest (highest id) first.
    private static List<Object> records(List<Map<String, Object>> all, String deviceId, long startId, int max) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> rec : all) {
            if (rec.get("deviceId").equals(deviceId) && num(rec.get("id")) < startId) {
                list.add(rec);
            }
        }
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(num(b.get("id")), num(a.get("id")));
            }
        });
        return new ArrayList<Object>(list.subList(0, Math.min(max, list.size())));
    }

    private Map<String, Object> deviceJson(Map<String, Object> dev, String shareFrom) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("id", dev.get("id"));
        item.put("deviceId", dev.get("deviceId"));
        item.put("devicePwd", dev.get("devicePwd"));
        item.put("deviceName", dev.get("deviceName"));
        item.put("devType", dev.get("devType"));
        item.put("isShare", (shareFrom == null) ? 0 : 1);
        item.put("shareFrom", (shareFrom == null) ? "" : shareFrom);
        item.put("addTime", dev.get("addTime"));
        return item;
    }

    private boolean checkCode(String account, String code) {
        return code != null && code.equals(mCodes.get(account));
    }

    private static String accountParam(Map<String, String> p) {
        String email = p.get("email");
        return (email != null && email.length() > 0) ? email : p.get("mobile");
    }

    private Map<String, Object> accountByName(String name) {
        for (Map<String, Object> acc : mAccounts) {
            if (name != null && (name.equals(acc.get("mobile")) || name.equals(acc.get("email")))) {
                return acc;
            }
        }
        return null;
    }

    private Map<String, Object> accountById(String id) {
        for (Map<String, Object> acc : mAccounts) {
            if (String.valueOf(acc.get("appUserId")).equals(id)) {
                return acc;
            }
        }
        return null;
    }

    private static String accountName(Map<String, Object> acc) {
        if (acc == null) {
            return "";
        }
        return (acc.get("mobile") != null) ? (String) acc.get("mobile") : (String) acc.get("email");
    }

    private Map<String, Object> deviceByDeviceId(String deviceId) {
        for (Map<String, Object> dev : mDevices) {
            if (dev.get("deviceId").equals(deviceId)) {
                return dev;
            }
        }
        return null;
    }

    private Map<String, Object> share(String deviceId, long toUserId) {
        for (Map<String, Object> share : mShares) {
            if (share.get("deviceId").equals(deviceId) && num(share.get("to")) == toUserId) {
                return share;
            }
        }
        return null;
    }

    private static long nextId(List<Map<String, Object>> list, String key) {
        long max = 0;
        for (Map<String, Object> item : list) {
            max = Math.max(max, num(item.get(key)));
        }
        return max + 1;
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.parseLong(String.valueOf(o).trim());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> ok(Object data) {
        return fail(0, "成功", data);
    }

    private static Map<String, Object> fail(int retCode, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("retCode", retCode);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private static String readFile(String path) throws IOException {
        return new String(readAll(new FileInputStream(path)), "UTF-8");
    }

    // The seed as plain maps and lists (null for JSON null), read with org.json; replies go out through org.json too.
    static class Json {
        static Object parse(String text) throws IOException {
            try {
                return plain(new JSONTokener(text).nextValue());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static Object plain(Object o) throws JSONException {
            if (o instanceof JSONObject) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                JSONObject obj = (JSONObject) o;
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, plain(obj.get(key)));
                }
                return map;
            } else if (o instanceof JSONArray) {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < ((JSONArray) o).length(); ++i) {
                    list.add(plain(((JSONArray) o).get(i)));
                }
                return list;
            }
            return o == JSONObject.NULL ? null : o;
        }

        static String write(Object o) {
            return String.valueOf(JSONObject.wrap(o));
        }
    }
}
