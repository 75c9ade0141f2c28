/*
 * Builds one server message from its JSON object, tagged with the device it was queried for.
 */
package mykj.ks380.com.DataCenter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LuMessageModel {
    public static int g_server_msg_query_max_count = 20;

    public long msgid = -1;
    public String devid = null;
    public String msgContent = "";
    public String msgTime = ""; // yyyy-MM-dd HH:mm:ss

    public LuMessageModel(Context context, JSONObject msgJson, String devid) throws JSONException {
        this.devid = devid;
        // Only the id is required: a missing or non-numeric "id" throws JSONException, while a
        // missing content or time becomes an empty string.
        msgid = msgJson.getLong("id");
        msgContent = msgJson.optString("msgContent", "");
        msgTime = msgJson.optString("msgTime", "");
    }
}
