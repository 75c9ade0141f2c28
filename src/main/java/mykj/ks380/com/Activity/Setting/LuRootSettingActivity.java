/*
 * Builds the main settings list for one camera, chosen by the "devid" extra, and sends taps on its
 * rows to edit dialogs, device commands or per-feature setting screens. reloadData picks which
 * rows appear from the device type, online state, sharing and login. createHolder and updateHolder
 * then fill each row from mTitleMap, the camera model and the device values gathered so far.
 * Queries and commands go out through LuDataCenter, and their answers come back as broadcasts to
 * LuDeviceParamReceiver, which stores them and refreshes the list. Work that may wait on the
 * device or server runs on plain threads that report through mUIHandler with the g_ message codes
 * handled in handleMessage. Dialog answers arrive in onLuDialogCommit and onLuDialogTimeOut, keyed
 * by the LuDialogType_ codes, and an offline devType 1 camera is woken and reconnected in a loop
 * until it is online or the screen is left.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.DateUtil;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

//设备主设置界面
public class LuRootSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Row identifiers, used as keys into mTitleMap and as case labels in updateHolder and
     * itemClickedAction. They are final fields initialised with literals, which makes them
     * constant expressions that Java accepts as case labels, so dropping final would break both
     * switches.
     */
    private final String  g_devid_cell = "g_devid_cell";
    private final String  g_alias_cell = "g_alias_cell";
    private final String  g_share_cell = "g_share_cell";
    private final String  g_share_state_cell = "g_share_state_cell";
    private final String  g_camera_pwd_cell = "g_camera_pwd_cell";
    private final String  g_remove_cell = "g_remove_cell";
    private final String  g_sdcard_cell = "g_sdcard_cell";
    private final String  g_reboot_cell = "g_reboot_cell";
    private final String  g_reset_cell = "g_reset_cell";
    private final String  g_firmware_version_cell = "g_firmware_version_cell";
    private final String  g_wifi_cell = "g_wifi_cell";
    private final String  g_video_encode_cell = "g_video_encode_cell";
    private final String  g_record_cell = "g_record_cell";
    private final String  g_alarm_cell = "g_alarm_cell";
    private final String  g_sd_files_cell = "g_sd_files_cell";
    private final String  g_audio_encode_cell = "g_audio_encode_cell";
    private final String  g_power_adc_cell = "g_power_adc_cell";
    private final String  g_power_battery_cell = "g_power_battery_cell";
    private final String  g_turn_off_power_time_cell = "g_turn_off_power_time_cell";
    private final String  g_sync_time_cell = "g_sync_time_cell";
    private final String  g_gb28181_cell = "g_gb28181_cell";

    /**
     * Id shared by every separator row; it has no title entry in mTitleMap and no case in either
     * switch, so it shows no text of its own.
     */
    private final String  g_general_split_cell = "g_general_split_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows currently shown, in display order. reloadData rebuilds this same list in place and the
     * adapter callbacks index it by position, so a position is only meaningful for the latest
     * rebuild.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Maps each row id to its displayed title. It is filled once by initTitleMap and read both for
     * row titles and for the "title" extra handed to sub-screens.
     */
    private Map<String, String>              mTitleMap  = new HashMap<String, String>();
    /**
     * Camera being configured, looked up by devid in onCreate and read by almost every method
     * below without a null check.
     */
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Last "GetDevStatus" object received from the device; while it is null the ADC and battery
     * rows show 0.
     */
    private JSONObject mDevStatusJson = null;
    /**
     * Raw firmware string taken from the "getSysControlParam" answer; while it is empty the
     * firmware row shows no detail.
     */
    private String mFirmwareVersion = "";
    /**
     * Set by willReturnBack, not by onDestroy. Once set, the reconnect loop stops rescheduling and
     * state-change broadcasts are ignored.
     */
    private boolean isDestroyed = false;

    /**
     * what codes for messages posted to mUIHandler; in each of them arg1 is 0 for success and any
     * other value for failure, as read in handleMessage.
     */
    private static final int g_message_type_delete_result = 1;
    private static final int g_message_type_update_alias = 2;
    private static final int g_reconnect_device_msg = 10012;
    private static final int g_set_power_off_result = 10013;

    /**
     * Dialog ids passed to mDialog when a dialog is shown and handed back to onLuDialogCommit and
     * onLuDialogTimeOut to tell which dialog answered.
     */
    private final int LuDialogType_editAlias = 1;
    private final int LuDialogType_unbound = 2;
    private final int LuDialogType_unbound_ok = 3;
    private final int LuDialogType_reboot = 4;
    private final int LuDialogType_reboot_ok = 5;
    private final int LuDialogType_reset = 6;
    private final int LuDialogType_editPassword = 7;
    private final int LuDialogType_power_off = 8;
    private final int LuDialogType_power_off_ok = 9;

    /**
     * New password held from the moment the change request is sent until the receiver's success
     * branch writes it into the camera model.
     */
    private String mModifyNewPwd = null;

    /**
     * True when the first appearance found a devType 1 camera offline; the state broadcast then
     * loads the device info once, as soon as the camera is online, and clears the flag.
     */
    private boolean bStartVideoWhenOnline = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        applayCustomActionBar(getString(R.string.root_setting));

        // The starting intent must carry the device id under "devid"; it selects the camera model
        // used everywhere below.
        String devid = getIntent().getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        mCamModel.updateAccessTime(m_context);
        // setupSubviews has to run after mCamModel is set, because it calls reloadData, which
        // reads the camera's type, state and sharing.
        setupSubviews();

        // Registered before any request is sent, so answers to loadDeviceInfo and later commands
        // reach this screen; it is unregistered in onDestroy.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        intentFilter.addAction("LuDeviceStateUpdateIntentAction");

        // On Android O and later the flag form of registerReceiver is used with
        // RECEIVER_NOT_EXPORTED; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, intentFilter);
        }
        // Rebuilds the rows again after registration; setupSubviews has already built them once.
        reloadData();
        // For an offline devType 1 camera a wake-up is sent off the main thread. One second later
        // g_reconnect_device_msg starts the reconnect loop in handleMessage.
        if (mCamModel.devType == 1 && !mCamModel.isP2POnline()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().wakeupDevice(mCamModel.devId);
                    mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 1000);
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first appearance follows onCreate. An online camera has its parameters fetched right
        // away, while an offline devType 1 camera waits for the state broadcast through
        // bStartVideoWhenOnline. Later resumes, such as coming back from a sub-screen, only
        // rebuild the rows.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            if (mCamModel.isP2POnline()) {
                bStartVideoWhenOnline = false;
                loadDeviceInfo();
            } else {
                if (mCamModel.devType == 1) {
                    bStartVideoWhenOnline = true;
                }
            }
        } else {
            reloadData();
        }
    }


    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so super.onDestroy always runs.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Runs when the screen is left. It marks the screen as going away, which stops the reconnect
     * loop and the state handler, and for a devType 1 camera drops the connection before the base
     * class handles the return.
     */
    @Override
    public void willReturnBack() {
        isDestroyed = true;
        if (mCamModel.devType == 1)  {//p2p摄像机直接断开连接
            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
        }
        super.willReturnBack();
    }

    /**
     * Wires the list to a LuSettingAdapter that calls back into createHolder and updateHolder, and
     * passes taps by position to itemClickedAction. Titles are filled before the first rebuild, so
     * rows never read from an empty map.
     */
    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });
        initTitleMap();
        reloadData();
    }
    /**
     * Rebuilds the rows under a lock on mDataList and hands them to the adapter. A devType 1
     * camera, or one whose state() is 1, gets the full layout. A shared camera shows id, alias,
     * sharer, SD files, power readings, firmware and removal. An owned camera adds password, the
     * feature screens, power-off time, SD card, reboot and reset. Any other camera gets only id,
     * alias, sharing when logged in, a separator and removal.
     */
    public void  reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            if (mCamModel.devType == 1 || mCamModel.state() == 1) {
                if (mCamModel.isShared) {
                    mDataList.add(new LuSettingItem(0, g_devid_cell, true));
                    mDataList.add(new LuSettingItem(0, g_alias_cell, true));
                    mDataList.add(new LuSettingItem(0, g_share_state_cell, true));

                    mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
                    mDataList.add(new LuSettingItem(0, g_sd_files_cell, false));

                    mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
                    mDataList.add(new LuSettingItem(0, g_power_adc_cell, true));
                    mDataList.add(new LuSettingItem(0, g_power_battery_cell, true));
                    mDataList.add(new LuSettingItem(0, g_firmware_version_cell, true));

                    mDataList.add(new LuSettingItem(0, g_remove_cell, false));
                } else {
                    mDataList.add(new LuSettingItem(0, g_devid_cell, true));
                    mDataList.add(new LuSettingItem(0, g_alias_cell, true));

                    if (LuDataCenter.getInstance().isLogined()) {//登陆后才能分享
                        mDataList.add(new LuSettingItem(0, mCamModel.isShared ? g_share_state_cell : g_share_cell, true));
                    }
                    mDataList.add(new LuSettingItem(0, g_camera_pwd_cell, false));
                    mDataList.add(new LuSettingItem(5, g_general_split_cell, false));

                    mDataList.add(new LuSettingItem(0, g_wifi_cell, true));
                    mDataList.add(new LuSettingItem(0, g_video_encode_cell, true));
                    mDataList.add(new LuSettingItem(0, g_audio_encode_cell, true));
                    mDataList.add(new LuSettingItem(0, g_record_cell, true));
                    mDataList.add(new LuSettingItem(0, g_alarm_cell, true));
                    mDataList.add(new LuSettingItem(0, g_gb28181_cell, true));
                    mDataList.add(new LuSettingItem(0, g_sync_time_cell, true));
                    mDataList.add(new LuSettingItem(0, g_turn_off_power_time_cell, false));

                    mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
                    mDataList.add(new LuSettingItem(0, g_sdcard_cell, true));
                    mDataList.add(new LuSettingItem(0, g_sd_files_cell, true));

                    mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
                    mDataList.add(new LuSettingItem(0, g_power_adc_cell, true));
                    mDataList.add(new LuSettingItem(0, g_power_battery_cell, true));
                    mDataList.add(new LuSettingItem(0, g_firmware_version_cell, true));

                    mDataList.add(new LuSettingItem(0, g_reboot_cell, true));
                    mDataList.add(new LuSettingItem(0, g_reset_cell, true));

                    mDataList.add(new LuSettingItem(0, g_remove_cell, false));
                }
            } else {
                // Short layout for a camera that is neither devType 1 nor in state 1: the alias
                // row's third argument and the share row both depend on whether the user is logged
                // in.
                mDataList.add(new LuSettingItem(0, g_devid_cell, true));
                if (LuDataCenter.getInstance().isLogined()) {
                    mDataList.add(new LuSettingItem(0, g_alias_cell, true));
                    mDataList.add(new LuSettingItem(0, mCamModel.isShared ? g_share_state_cell : g_share_cell, false));
                } else {
                    mDataList.add(new LuSettingItem(0, g_alias_cell, false));
                }
                mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
                mDataList.add(new LuSettingItem(0, g_remove_cell, false));
            }
            // The same list object is passed on every rebuild, so the adapter always sees the
            // latest contents.
            mListAdapter.setDataList(mDataList);
        }
    }

    /**
     * Every row id that reloadData uses, except the separator, needs an entry here; otherwise
     * updateHolder sets a null title and the row shows an empty title.
     */
    public void  initTitleMap() {
        mTitleMap.put(g_devid_cell, getString(R.string.mine_cell_sort_devid));
        mTitleMap.put(g_alias_cell, getString(R.string.lu_device_setting_alias));
        mTitleMap.put(g_camera_pwd_cell, getString(R.string.lu_device_setting_pwd));
        mTitleMap.put(g_share_cell, getString(R.string.lu_device_setting_share));
        mTitleMap.put(g_share_state_cell, getString(R.string.device_setting_share_status));

        mTitleMap.put(g_wifi_cell, getString(R.string.device_setting_wifi));
        mTitleMap.put(g_video_encode_cell, getString(R.string.device_setting_video_encode));
        mTitleMap.put(g_audio_encode_cell, getString(R.string.device_setting_audio_encode));
        mTitleMap.put(g_record_cell, getString(R.string.device_setting_record));
        mTitleMap.put(g_alarm_cell, getString(R.string.device_setting_alarm));

        mTitleMap.put(g_turn_off_power_time_cell, getString(R.string.device_setting_poweroff));

        mTitleMap.put(g_remove_cell, getString(R.string.lu_device_setting_remove_device));
        mTitleMap.put(g_sdcard_cell, getString(R.string.lu_device_setting_sd));
        mTitleMap.put(g_reboot_cell, getString(R.string.lu_device_setting_reboot));
        mTitleMap.put(g_reset_cell, getString(R.string.lu_device_setting_reset));
        mTitleMap.put(g_firmware_version_cell, getString(R.string.lu_device_setting_firmware_ver));
        mTitleMap.put(g_sd_files_cell, getString(R.string.device_setting_sd_files));
        mTitleMap.put(g_power_adc_cell, getString(R.string.device_setting_power_adc));
        mTitleMap.put(g_power_battery_cell, getString(R.string.device_setting_battery));

        mTitleMap.put(g_sync_time_cell, getString(R.string.device_setting_sync_time));
        // Unlike the other titles, this one is a fixed literal rather than a string resource.
        mTitleMap.put(g_gb28181_cell, "网络功能配置");
    }

    /**
     * Sends two queries, "getSysControlParam" and "GetDevStatus". Their answers arrive later
     * through LuDeviceParamReceiver, which fills mFirmwareVersion and mDevStatusJson and refreshes
     * the list. Nothing is sent while the camera is offline.
     */
    public void loadDeviceInfo() {
        if (!mCamModel.isP2POnline()) {
            return;
        }
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getSysControlParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "GetDevStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only items whose celltype is 0 get a LuGeneralItemViewHolde. Any other type gets null, and
     * updateHolder then leaves that row untouched.
     */
    @Override
    public Object createHolder(int position, View convertView) {
        if (mDataList.get(position).celltype == 0) {
            return new LuGeneralItemViewHolde(convertView);
        } else {
            return null;
        }
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) return;
        LuSettingItem item = mDataList.get(position);
        if (item == null) return;

        LuGeneralItemViewHolde cellholder = (LuGeneralItemViewHolde)holder;

        // The detail is cleared first because ListView recycles row views; a row whose case sets
        // nothing, such as a feature-screen row, would otherwise keep another row's detail.
        cellholder.detailTextView.setText("");
        cellholder.showBottomLint(item.bHasBottomLine);
        cellholder.titleTextView.setText(mTitleMap.get(item.cellid));

        if (isLoadedParamForCellid(item.cellid) == false) {
            cellholder.detailTextView.setText(getString(R.string.lu_device_setting_loading));
            return;
        }

        // While a devType 1 camera is offline, only the id, alias, sharing and removal rows show
        // real details, and every other row shows the wake-up notice. itemClickedAction allows the
        // same set of ids.
        if ((mCamModel.devType == 1) &&
            !mCamModel.isP2POnline() &&
            !item.cellid.equals(g_devid_cell) &&
            !item.cellid.equals(g_alias_cell) &&
            !item.cellid.equals(g_remove_cell) &&
            !item.cellid.equals(g_share_cell) &&
            !item.cellid.equals(g_share_state_cell) ) {
            cellholder.detailTextView.setText(getString(R.string.heart_wakeup_device_doing));
            // The power-off row instead shows when the requested power-off ends, if that moment is
            // still ahead. The end is the stored begin time plus the minutes times 60000, so a
            // begin of 1,000,000 ms and 15 minutes give 1,900,000 ms.
            if (item.cellid.equals(g_turn_off_power_time_cell)) {
                int poweroff_time = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);
                long poweroff_begin_timestamp = LuDefaultSetting.getPoweroffBeginTimestamp(m_context, mCamModel.devId);
                long poweroff_end_timestamp = poweroff_begin_timestamp + poweroff_time*60*1000L;
                if (poweroff_end_timestamp > System.currentTimeMillis()) {
                    String datestr = DateUtil.getDateToString(poweroff_end_timestamp, "yyyy-MM-dd HH:mm:ss", false);
                    cellholder.detailTextView.setText(getString(R.string.power_off_keep_to, datestr));
                }
            }
            return;
        }

        switch (item.cellid) {
            case g_devid_cell: {
                cellholder.detailTextView.setText(mCamModel.devId);
            }
            break;
            case g_alias_cell: {
                cellholder.detailTextView.setText(mCamModel.camAlias);
            }
            break;
            case g_firmware_version_cell: {
                // Shows the text after the last underscore, so "X_1.2.3" shows "1.2.3". With no
                // underscore, splitPos becomes 0 and substring(1) starts after the first
                // character, so "V1.0" shows "1.0".
                if (mFirmwareVersion.length() > 0) {
                    int splitPos = mFirmwareVersion.lastIndexOf("_");
                    if (splitPos == -1) {
                        splitPos = 0;
                    }
                    cellholder.detailTextView.setText(mFirmwareVersion.substring(splitPos+1));
                }
            }
            break;
            case g_share_state_cell: {
                cellholder.detailTextView.setText(getString(R.string.device_share_from, mCamModel.sharedBy));
            }
            break;
            case g_power_adc_cell: {
                // A missing status object, a missing key or a JSON error all leave the value at 0,
                // so the row shows "0" rather than a blank.
                int adcvalue = 0;
                if (mDevStatusJson != null && mDevStatusJson.has("u32PowerAdcValue")) {
                    try {
                        adcvalue = mDevStatusJson.getInt("u32PowerAdcValue");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cellholder.detailTextView.setText(Integer.valueOf(adcvalue).toString());
            }
            break;
            case g_power_battery_cell: {
                int batteryLevel = 0;
                if (mDevStatusJson != null && mDevStatusJson.has("u32BatteryLevel")) {
                    try {
                        batteryLevel = mDevStatusJson.getInt("u32BatteryLevel");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cellholder.detailTextView.setText(Integer.valueOf(batteryLevel).toString());
            }
            break;
            default:
                break;
        }
    }

    /*
      异步查询数据回来
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        /**
         * Handles both registered actions. Parameter answers are filtered to this camera and
         * branched on which known key the result JSON holds, checked in the order below. A state
         * change triggers the one-time info load once a woken camera is online.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");
                if (devid.equals(mCamModel.devId)) {
                    if (result == null) return;
                    try {
                        JSONObject dataJson = new JSONObject(result);
                        // Password answer. On success, the camera model's password is updated with
                        // mModifyNewPwd off the main thread, and only after that is the loading
                        // dialog closed with the success message on the UI thread.
                        if (dataJson.has("setDevLoginPasswd")) {
                            if (dataJson.getBoolean("setDevLoginPasswd")) {//修改成功
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LuDataCenter.getInstance().updateCameraPassword(mCamModel, mModifyNewPwd);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDialog.close();
                                                showMessage(m_context, getString(R.string.modify_pwd_success));
                                            }
                                        });
                                    }
                                }).start();
                            } else {//修改失败
                                mDialog.close();
                                showMessage(m_context, getString(R.string.modify_pwd_failed));
                            }
                        } else if (dataJson.has("getSysControlParam")) {
                            JSONObject subjson = dataJson.getJSONObject("getSysControlParam");
                            // getString throws JSONException when "s8DevFirmwareVer" is absent;
                            // the catch below then leaves the previous version unchanged.
                            mFirmwareVersion = subjson.getString("s8DevFirmwareVer");
                            // Only redraws, because the set of rows does not depend on the
                            // firmware version.
                            mListAdapter.notifyDataSetChanged();
                        } else if (dataJson.has("GetDevStatus")) {
                            mDevStatusJson = dataJson.getJSONObject("GetDevStatus");
                            // Rebuilding also hands the list to the adapter again, so the ADC and
                            // battery rows redraw with the new status values.
                            reloadData();
                        } else if (dataJson.has("SetTurnOffPowerTime")) {
                            // The outcome is posted as g_set_power_off_result with arg1 0 or -1;
                            // handleMessage then stores the timestamp and shows the matching
                            // dialog.
                            boolean ok = dataJson.getBoolean("SetTurnOffPowerTime");
                            Message msg = new Message();
                            msg.what = g_set_power_off_result;
                            msg.arg1 = ok ? 0 : -1;
                            mUIHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {//设备在线状态变化
                String devid = intent.getExtras().getString("devid");
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction devid = " + devid);
                // Broadcasts for other cameras, or that arrive with no device id, are dropped, and
                // so is every broadcast after willReturnBack.
                if (devid == null || mCamModel == null || !devid.equals(mCamModel.devId)) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 1111111");
                    return;
                }
                if (isDestroyed) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 2222 isDestroyed = "  + isDestroyed);
                    return;
                }
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction bStartVideoWhenOnline = "  + bStartVideoWhenOnline);
                // The flag is cleared before loading, so later state broadcasts do not query the
                // device a second time.
                if (bStartVideoWhenOnline && mCamModel.isP2POnline()) {
                    Log.i(TAG, devid + " device is online, will connect video");
                    bStartVideoWhenOnline = false;
                    reloadData();
                    loadDeviceInfo();
                }
            }
        }
    }


    public boolean isLoadedParamForCellid(String cellid) {

        return true;
    }

    /**
     * Acts on a tapped row. The position must be valid for the current mDataList.
     */
    public void itemClickedAction(int pos) {
        LuSettingItem item = mDataList.get(pos);
        if (item == null) return;

        // An offline devType 1 camera only allows the same rows that updateHolder shows in full;
        // any other tap just repeats the wake-up notice.
        if ((mCamModel.devType == 1) &&
                !mCamModel.isP2POnline() &&
                !item.cellid.equals(g_devid_cell) &&
                !item.cellid.equals(g_alias_cell) &&
                !item.cellid.equals(g_remove_cell)&&
                !item.cellid.equals(g_share_cell) &&
                !item.cellid.equals(g_share_state_cell) ) {
            showMessage(m_context, getString(R.string.heart_wakeup_device_doing));
            return;
        }

        // Alias, password and power-off rows open input dialogs, and removal, reboot and reset
        // open confirmations; onLuDialogCommit handles both kinds. Most other rows open their own
        // screen with the camera id and row title. Rows with no case, such as the id, firmware or
        // power readings, do nothing.
        switch (item.cellid) {
            case g_alias_cell: {
                List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
                iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, getString(R.string.lu_device_setting_alias_placehold), mCamModel.camAlias));
                mDialog.showIpt(m_context, this, LuDialogType_editAlias, mTitleMap.get(g_alias_cell), false, iptlst);
            }
            break;
            case g_remove_cell: {
                String promptStr = getString(R.string.lu_device_setting_remove_device_tip);
                // The prompt is the tip text followed by alias and id, for example "tip
                // Garden(ABC123) ?".
                promptStr = String.format("%s %s(%s) ?", promptStr, mCamModel.camAlias, mCamModel.devId);
                mDialog.showPrompt(m_context, this, LuDialogType_unbound, promptStr);
            }
            break;
            case g_reboot_cell: {
                mDialog.showPrompt(m_context, this, LuDialogType_reboot, getString(R.string.lu_device_setting_reboot_tip));
            }
            break;
            case g_reset_cell: {
                mDialog.showPrompt(m_context, this, LuDialogType_reset, getString(R.string.lu_device_setting_reset_tip));
            }
            break;
            case g_camera_pwd_cell: {
                List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
                iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_old_pwd_placehold), ""));
                iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_placehold), ""));
                iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_again_placehold), ""));
                mDialog.showIpt(m_context, this, LuDialogType_editPassword, getString(R.string.userinfo_modify_pwd), false, iptlst);
            }
            break;
            case g_share_cell : {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuShareDeviceActivity.class, bundle);
            }
            break;
            case g_sdcard_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuSDCardActivity.class, bundle);
            }
            break;
            case g_wifi_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuWiFiSettingActivity.class, bundle);
            }
            break;
            case g_record_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuRecordSettingActivity.class, bundle);
            }
            break;
            case g_alarm_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuAlarmSettingActivity.class, bundle);
            }
            break;
            case g_video_encode_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuVideoEncoderActivity.class, bundle);
            }
            break;
            case g_audio_encode_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuAudioEncodeActivity.class, bundle);
            }
            break;
            case g_sync_time_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuSyncTimeActivity.class, bundle);
            }
            break;
            case g_sd_files_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                // Only the SD file list screen also receives "isFromOnline" set to true.
                bundle.putBoolean("isFromOnline", true);
                LuUtils.gotoActivity(m_context, LuSDFileListActivity.class, bundle);
            }
            break;
            case g_turn_off_power_time_cell: {
                // The single numeric field is prefilled with the duration last stored for this
                // camera.
                int poweroff_time = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);
                List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
                iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(poweroff_time).toString()));
                mDialog.showIpt(m_context, this, LuDialogType_power_off, getString(R.string.input_power_off_time), false, iptlst);
            }
            break;
            case g_gb28181_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuGB28181SettingActivity.class, bundle);
            }
            break;
            default:
                break;
        }
    }
    void syncMobileTime() {
        mDialog.showLoad(m_context, this, 0, 30000000l, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * Handles the codes this class posts to mUIHandler from its worker threads and receiver; each
     * code starts from the dialog or loop that posted it.
     */
    @Override
    public void handleMessage(Message msg) {
        // Removal result: success shows a message and leaves through willReturnBack; any other
        // code shows the data center's error text.
        if (msg.what == g_message_type_delete_result) {
            mDialog.close();
            if (msg.arg1 == 0) {
                showMessage(m_context, getString(R.string.lu_device_setting_remove_device_succeed));
                willReturnBack();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_message_type_update_alias) {
            mDialog.close();
            if (msg.arg1 == 0) {
                showMessage(m_context, getString(R.string.modify_alias_succeed));
                // Redraws so the alias row reads camAlias from the model again.
                mListAdapter.notifyDataSetChanged();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_reconnect_device_msg) {
            if (!isDestroyed) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCamModel.isP2POnline()) {
                            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
                            LuDataCenter.getInstance().doConnectCamera(mCamModel);
                            mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 5000);
                        }
                    }
                }).start();
            }
        } else if (msg.what == g_set_power_off_result) {
            // On success, the begin time is now and the end is now plus the minutes times 60000,
            // so 30 minutes gives now + 1,800,000 ms, shown formatted in an OK prompt whose
            // confirm closes the screen. On failure, the loading dialog closes and a generic
            // message is shown.
            if (msg.arg1 == 0) {
                long now = System.currentTimeMillis();
                LuDefaultSetting.setPoweroffBeginTimestamp(m_context, now, mCamModel.devId);
                int poweroff_time = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);
                long poweroff_end_timestamp = now + poweroff_time*60*1000L;
                String datestr = DateUtil.getDateToString(poweroff_end_timestamp, "yyyy-MM-dd HH:mm:ss", false);
                String tolStr = getString(R.string.camera_will_poweroff_time, datestr);
                mDialog.showPromptOk(m_context, this, LuDialogType_power_off_ok, tolStr);
            } else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    /**
     * Receives each dialog's confirm, keyed by the LuDialogType_ code that was passed when the
     * dialog was shown.
     */
    @Override
    public void onLuDialogCommit(final int dialogType) {
        if (dialogType == LuDialogType_editAlias) {//修改名字
            // The alias is trimmed, so an entry of only spaces counts as empty and is rejected.
            final String alias = mDialog.getIptStrs().get(0).trim();
            if (alias.length() == 0) {
                showMessage(m_context, getString(R.string.modify_alias_cannot_empty));
                return;
            }
            // The loading dialog stays up until handleMessage receives g_message_type_update_alias
            // and closes it.
            mDialog.showLoad(m_context, this, 0, 300000000l, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int error = LuDataCenter.getInstance().updateCameraAlias(mCamModel, alias);
                    Message msg = new Message();
                    msg.what = g_message_type_update_alias;
                    msg.arg1 = error;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        } else if (dialogType == LuDialogType_unbound) {
            // Removal runs on a worker, and the loading dialog stays up until handleMessage
            // receives g_message_type_delete_result.
            mDialog.showLoad(m_context, this, 0, 30000000l, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int error = LuDataCenter.getInstance().deleteDevice(mCamModel);
                    Message msg = new Message();
                    msg.what = g_message_type_delete_result;
                    msg.arg1 = error;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        } else if (dialogType == LuDialogType_reboot) {
            // Reboot sends u8Restart = 1 through "setSysControlParam", asks for a reconnect and
            // shows a tip. When that tip times out, onLuDialogTimeOut leaves the screen.
            JSONObject paramers = new JSONObject();
            try {
                paramers.put("u8Restart", 1);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam", paramers);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LuDataCenter.getInstance().reconnectCamera(mCamModel);
            mDialog.showHudTip(m_context, this, LuDialogType_reboot_ok, 1000, getString(R.string.lu_device_setting_reboot_succeed));
        } else if (dialogType == LuDialogType_reset) {
            // Reset takes the same path with u8ResetDefault, and it reuses the reboot tip and its
            // LuDialogType_reboot_ok code.
            JSONObject paramers = new JSONObject();
            try {
                paramers.put("u8ResetDefault", 1);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam", paramers);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LuDataCenter.getInstance().reconnectCamera(mCamModel);
            mDialog.showHudTip(m_context, this, LuDialogType_reboot_ok, 1000, getString(R.string.lu_device_setting_reboot_succeed));
        } else if (dialogType == LuDialogType_editPassword) {
            List<String> iptlst = mDialog.getIptStrs();
            final String oldPwd = iptlst.get(0).trim();
            final String newPwd = iptlst.get(1).trim();
            String newPwd2 = iptlst.get(2).trim();

            // The checks run in order: the old password must match the stored one, the new one
            // must be at least 6 characters after trimming (so "abc12" fails), and the two new
            // entries must match. Each failure shows its message and sends nothing.
            if (!oldPwd.equals(mCamModel.camPwd)) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_olwd_pwd));
                return;
            }
            if (newPwd.length() < 6) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_new_pwd));
                return;
            }
            if (!newPwd.equals(newPwd2)) {
                showMessage(m_context, getString(R.string.modify_pwd_not_match));
                return;
            }

            // The loading dialog is closed by the receiver's "setDevLoginPasswd" branch, not by
            // this thread.
            mDialog.showLoad(m_context, this, 0, 30000000l, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject paramers = new JSONObject();
                    try {
                        paramers.put("s8Id", mCamModel.devId);
                        paramers.put("s8Passwd", newPwd);
                        // Stored before the request is sent, so it is already set when the
                        // receiver's success branch reads it.
                        mModifyNewPwd = newPwd;
                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "setDevLoginPasswd", paramers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (dialogType == LuDialogType_power_off) {
            String iptstr = mDialog.getIptStrs().get(0).trim();
            // An empty entry or exactly "0" is rejected before parsing; text that is not an
            // integer is rejected by the NumberFormatException catch below.
            if (iptstr.length() == 0 || iptstr.equals("0")) {
                showMessage(m_context, getString(R.string.poseroff_too_short));
                return;
            }
            final int iValue;
            try {
                iValue = Integer.valueOf(iptstr);
            } catch (NumberFormatException e) {
                showMessage(m_context, "关机时长仅支持数字");
                return;
            }

            mDialog.showLoad(m_context, this, 0, 30000000l, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject paramers = new JSONObject();
                    try {
                        paramers.put("u32TurnOffPowerTime", iValue);
                        // The duration is saved locally before the command is sent, because both
                        // the power-off row and the success prompt compute the end time from this
                        // stored value.
                        LuDefaultSetting.setPoweroffDuration(m_context, iValue, mCamModel.devId);
                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "SetTurnOffPowerTime", paramers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (dialogType == LuDialogType_power_off_ok) {
            // Confirming the power-off notice disconnects a devType 1 camera and closes the
            // screen.
            super.onLuDialogCommit(dialogType);
            if (mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            }
            finish();
        }

    }

    /**
     * The reboot and reset tips both use LuDialogType_reboot_ok, so when either times out, a
     * devType 1 camera is disconnected and the screen closes.
     */
    @Override
    public void onLuDialogTimeOut(int dialogType) {
        super.onLuDialogTimeOut(dialogType);
        if (dialogType == LuDialogType_unbound_ok ||
                dialogType == LuDialogType_reboot_ok) {
            if (mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            }
            finish();
        }
    }

}
