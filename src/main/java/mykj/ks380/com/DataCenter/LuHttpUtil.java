/*
 * Posts form-encoded parameters to the cloud server and returns the reply parsed as a JSON object.
 * Every failure, whether a bad HTTP status, a network error or a reply that isn't JSON, returns
 * null, so callers test only for null.
 */
package mykj.ks380.com.DataCenter;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class LuHttpUtil {
    private static final String TAG = "LuHttpUtil";
    /**
     * The base address comes from the "lu.cloud.server" system property when set; paths are
     * appended directly, so it must end with a slash.
     */
    public static String g_serverUrl = System.getProperty("lu.cloud.server", "http://localhost:8580/");

    public static JSONObject serverRequest(String path, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // A null value is sent as an empty string, e.g. {a=null, b="x y"} becomes
                    // "a=&b=x+y".
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    body.append('=');
                    body.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
            byte[] postData = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(g_serverUrl + path).openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading each give up after 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(postData);
            os.close();

            int code = conn.getResponseCode();
            // Any status other than 200 returns null without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, path + " http code " + code);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
            String reply = new String(bos.toByteArray(), "UTF-8");
            Log.d(TAG, path + " reply " + reply);
            // The reply must be a JSON object; an array or plain text throws, and the catch
            // returns null.
            return new JSONObject(reply);
        } catch (Exception e) {
            Log.e(TAG, path + " request failed: " + e);
            return null;
        } finally {
            // The connection is closed on every path, including failures.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
