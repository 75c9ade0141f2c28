/*
 * Edits the camera's video encoder settings through the shared JSON parameter screen, which reads
 * with the get command and writes with the set command chosen in the constructor.
 */
package mykj.ks380.com.Activity.Setting;

import mykj.ks380.com.DataCenter.LuDataCenter;

import org.json.JSONException;
import org.json.JSONObject;

//视频编码设置
public class LuVideoEncoderActivity extends LuJsonParamSettingActivity {

    public LuVideoEncoderActivity() {
        mGetCmd = LuDataCenter.JS_CMD_GET_VIDEO_ENC_PARAM;
        mSetCmd = LuDataCenter.JS_CMD_SET_VIDEO_ENC_PARAM;
    }

    @Override
    protected void sendParam(JSONObject param) throws JSONException {
        // The values belong to the encoder channel that getDeviceParam queried.
        param.put("u8VideoEncChn", mCamModel.videoID());
        super.sendParam(param);
    }
}
