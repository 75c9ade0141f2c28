/*
 * Audio parameters: sets the get and set commands that LuJsonParamSettingActivity sends to the
 * device.
 */
package mykj.ks380.com.Activity.Setting;

import mykj.ks380.com.DataCenter.LuDataCenter;

//音频编码设置
public class LuAudioEncodeActivity extends LuJsonParamSettingActivity {

    public LuAudioEncodeActivity() {
        mGetCmd = LuDataCenter.JS_CMD_GET_AUDIO_PARAM;
        mSetCmd = LuDataCenter.JS_CMD_SET_AUDIO_PARAM;
    }
}
