/*
 * Alarm control settings: sets the get and set commands that LuJsonParamSettingActivity sends to
 * the device.
 */
package mykj.ks380.com.Activity.Setting;

import mykj.ks380.com.DataCenter.LuDataCenter;

//报警设置
public class LuAlarmSettingActivity extends LuJsonParamSettingActivity {

    public LuAlarmSettingActivity() {
        mGetCmd = LuDataCenter.JS_CMD_GET_ALARM_CONTROL_PARAM;
        mSetCmd = LuDataCenter.JS_CMD_SET_ALARM_CONTROL_PARAM;
    }
}
