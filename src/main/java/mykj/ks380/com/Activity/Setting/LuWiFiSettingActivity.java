/*
 * Lets the user view and change a camera's network settings, either as a client joining a WiFi
 * network or as its own access point. onCreate builds a three-row list and registers a broadcast
 * receiver. The first onResume asks the data center for the client parameters, the AP parameters
 * and the nearby SSID list. Each reply arrives separately as a broadcast that fills mWifiJson,
 * mAPJson, mCurrentSSID or mOnlineType and rebuilds the rows. Choices from LuOptionSetActivity
 * come back through willChangeOption. willEnterEditMode reads the typed values from list children
 * 1 and 2 and sends a set request; its reply, or a dialog timeout, becomes a g_set_wifi_result
 * message for handleMessage.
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
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuTextEditItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuWiFiTextEditItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list adapter's callback, so the rows get their holders from createHolder and their
 * contents from updateHolder, and as the option picker's callback, so picked values return through
 * willChangeOption.
 */
public class LuWiFiSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback,LuOptionSetActivity.LuOptionSetActivityCallback{

    /**
     * Row identifiers. Each one is a cellid in mDataList, a key in mTitleMap and a case label in
     * the switch statements, so they must stay constant strings.
     */
    final private String g_online_type_cell = "g_online_type_cell";
    final private String g_wifiname_cell = "g_wifiname_cell";
    final private String g_wifi_pwd_cell = "g_wifi_pwd_cell";
    final private String g_ap_wifiname_cell = "g_ap_wifiname_cell";
    final private String g_ap_wifi_pwd_cell = "g_ap_wifi_pwd_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;

    /**
     * Rows currently shown. reloadData rebuilds them wholesale, and createHolder, updateHolder and
     * itemClickedAction all index them by list position.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();

    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Labels for the online-type picker: index 0 is WiFi client mode and index 1 is AP mode,
     * matching the values of mOnlineType.
     */
    private ArrayList<String> mOnlineTypeArr = new ArrayList<>();
    /**
     * 0 shows the WiFi client rows and any other value shows the AP rows. It is set from the
     * device's u8Mode or from the picker index.
     */
    private int mOnlineType = 0;
    /**
     * Local copy of the data center's ssidList. It is the picker's contents and also maps a picked
     * index back to an SSID string.
     */
    private ArrayList<String> mSSIDList = new ArrayList<>();
    private String mCurrentSSID = null;
    /**
     * Last device replies for the client and AP settings. Both are null until the matching
     * broadcast arrives, and the rows they fill stay empty until then.
     */
    private JSONObject mWifiJson = null;
    private JSONObject mAPJson = null;

    /**
     * Each flag lets updateHolder write a device value into its edit field only once, so later
     * rebinds don't overwrite what the user typed. willChangeOption sets the flags back to true to
     * force a refill.
     */
    private boolean isFirstLoadWifiName = true;
    private boolean isFirstLoadWifiPwd = true;

    private boolean isFirstLoadAPWifiName = true;
    private boolean isFirstLoadAPWifiPwd = true;

    /**
     * Dialog id of the saving spinner. Its timeout is reported as a failed save.
     */
    final private int LuDialogType_set_wifi = 1;
    /**
     * The what code shared by set replies and the save timeout. It is static so the inner receiver
     * and the timeout handler can refer to it through the class name.
     */
    final static private int g_set_wifi_result = 1;

    /**
     * Dialog id of the success tip. When it times out, the camera is disconnected or reconnected
     * and the main tab screen opens.
     */
    final private int LuDialogType_set_wifi_ok = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intent = getIntent();
        // The camera is looked up by the devid extra. Every request below and the receiver's devid
        // check use this model.
        String devid = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);

        applayCustomActionBar(title);

        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        // The order must match mOnlineType: WiFi first, then AP.
        mOnlineTypeArr.add("WiFi");
        mOnlineTypeArr.add("AP");

        setupSubviews();

        // The receiver is registered before loadDeviceInfo sends any request, so no reply
        // broadcast can be missed. On the newer API branch it is registered as not exported.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            m_context.registerReceiver(mParamReceiver, filter);
        }

        // setupSubviews has already called reloadData. Calling it again just clears and rebuilds
        // the same rows.
        reloadData();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Device parameters are requested only on the first appearance. Returning from the option
        // picker therefore doesn't fetch them again and overwrite the user's choice.
        if (mIsFirstAppear){
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy(){
        // unregisterReceiver throws if the receiver is not registered, and the empty catch
        // discards that exception.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public void setupSubviews(){
        super.setupSubviews();

        //----------------------------------------
        // List view
        mListView = (ListView) findViewById(R.id.listview);

        // This activity is given to the adapter as its callback, so holder creation and binding
        // come back here.
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        // setup tap event
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                itemClickedAction(position);
            }
        });

        // Titles are loaded before reloadData so that the first bind of each row finds its label.
        initTitleMap();

        reloadData();
    }

    public void reloadData(){
        // Locking the list keeps the clear, the rebuild and the handoff to the adapter together as
        // one step.
        synchronized (mDataList)
        {
            mDataList.clear();
            // cell types: 0 = general, 15 = WiFi text edit, 8 = text edit
            if(mOnlineType == 0){
                mDataList.add(new LuSettingItem(0,g_online_type_cell,true));
                mDataList.add(new LuSettingItem(15,g_wifiname_cell,true));
                mDataList.add(new LuSettingItem(8,g_wifi_pwd_cell,false));
            }else{
                mDataList.add(new LuSettingItem(0,g_online_type_cell,true));
                mDataList.add(new LuSettingItem(8,g_ap_wifiname_cell,true));
                mDataList.add(new LuSettingItem(8,g_ap_wifi_pwd_cell,false));
            }

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap(){
        mTitleMap.put(g_online_type_cell,getString(R.string.wifi_set_online_type));
        mTitleMap.put(g_wifiname_cell,getString(R.string.wifi_set_wifi_name));
        mTitleMap.put(g_wifi_pwd_cell,getString(R.string.wifi_set_wifi_pwd));
        mTitleMap.put(g_ap_wifiname_cell,getString(R.string.wifi_set_ap_name));
        mTitleMap.put(g_ap_wifi_pwd_cell,getString(R.string.wifi_set_ap_pwd));
    }

    public void loadDeviceInfo(){
        try {
            // The three requests are sent without waiting for answers. Each reply comes back as
            // its own broadcast keyed by the request name, so the order of arrival does not
            // matter.
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getWifiSsidParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getAPSsidParam");
        } catch (JSONException e){
            e.printStackTrace();
        }
        searchSSIDList();
    }

    public void searchSSIDList(){
        try {
            // The result is not returned here. The receiver stores it in the data center's
            // ssidList.
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getAPSsidList");
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void showSSIDList(){
        synchronized (mSSIDList) {
            mSSIDList.clear();
            mSSIDList.addAll(LuDataCenter.getInstance().ssidList);
        }

        // The list shown is whatever the last getAPSsidList reply stored. If no reply has arrived
        // yet, the user sees the empty message.
        if(mSSIDList.size() == 0){
            showMessage(m_context,getString(R.string.wifi_set_empty));
        }else{
            // indexOf gives -1 when mCurrentSSID is null or not in the list, and that -1 is passed
            // to the picker as the index.
            int selectIndex = mSSIDList.indexOf(mCurrentSSID);
            Bundle params = new Bundle();
            params.putString("title",getString(R.string.wifi_set_select_wifi));
            params.putInt("index",selectIndex);
            // This identify value routes the picked index back into the SSID branch of
            // willChangeOption.
            params.putString("identify",g_wifiname_cell);
            params.putStringArrayList("dataArr",mSSIDList);

            Intent intent = new Intent();
            LuOptionSetActivity.setInterface(this);
            intent.setClass(m_context, LuOptionSetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(params);
            startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
        }
        // A fresh scan is requested every time this method runs, so a later tap can show newer
        // results.
        searchSSIDList();
    }

    @Override//capture the value change option
    public boolean willChangeOption(int index, String identify)
    {
        if (identify.equals(g_online_type_cell))
        {
            // Changing mode resets all four first-load flags so the new rows refill from mWifiJson
            // or mAPJson, then rebuilds the rows.
            mOnlineType = index;
            isFirstLoadWifiName = true;
            isFirstLoadWifiPwd = true;
            isFirstLoadAPWifiName = true;
            isFirstLoadAPWifiPwd = true;
            reloadData();

        }else if(identify.equals(g_wifiname_cell))
        {
            // index is a position in mSSIDList as it was passed to the picker. Only the name flag
            // is reset, so the next bind writes the picked SSID and leaves a typed password alone.
            mCurrentSSID = mSSIDList.get(index);
            isFirstLoadWifiName = true;
            reloadData();
        }

        return true;
    }

    @Override
    public Object createHolder(int pos, View view){
        // The holder class is chosen by the row's celltype. Any other type returns null, which
        // updateHolder ignores.
        LuSettingItem item = mDataList.get(pos);

        if (item.celltype == 0){
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(view);
            return holde;
        }else if (item.celltype == 15){
            LuWiFiTextEditItemViewHolde holde = new LuWiFiTextEditItemViewHolde(view);

            // The search button on the SSID row opens the SSID picker built from the latest scan.
            holde.mSearchBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    showSSIDList();
                }
            });
            return holde;
        }else if (item.celltype == 8){
            Log.e(TAG, "item.cellid = " + item.cellid);

            LuTextEditItemViewHolde holde = new LuTextEditItemViewHolde(view);
            return holde;
        }
        return null;
    }

    @Override
    public void updateHolder(int pos, Object holder){
        if (holder == null) return;

        LuSettingItem item = mDataList.get(pos);
        if (item == null) return;

        if (item.celltype == 0){
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
            // The detail text is cleared first, so a general row without a case below shows no
            // detail.
            holde.detailTextView.setText("");

            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));

            switch (item.cellid)
            {
                case g_online_type_cell:
                    // For example, mOnlineType 1 shows "AP" here.
                    holde.detailTextView.setText(mOnlineTypeArr.get(mOnlineType));
                    break;
            }
        }else if (item.celltype == 15){
            LuWiFiTextEditItemViewHolde holde = (LuWiFiTextEditItemViewHolde)holder;
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            if (item.cellid.equals(g_wifiname_cell))
            {
                Log.d(TAG, "g_wifiname_cell " + isFirstLoadWifiName + "\n wifi info " + mCurrentSSID);
                // The SSID is written only once per reset. mCurrentSSID comes either from the
                // device's s8Ssid or from the SSID picker.
                if (mCurrentSSID != null && isFirstLoadWifiName){
                    isFirstLoadWifiName = false;
                    holde.editTextView.setText(mCurrentSSID);
                }
            }

        } else if (item.celltype == 8){
            LuTextEditItemViewHolde holde = (LuTextEditItemViewHolde)holder;
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            if (item.cellid.equals(g_wifi_pwd_cell)){
                // The two password rows turn the right button and secret mode on, and the AP name
                // row turns both off. The off case matters because all three rows use the same
                // holder type.
                holde.showRightBtn(true);
                holde.setSecret(true);

                Log.d(TAG, "g_wifi_pwd_cell " + isFirstLoadWifiPwd + "\n wifi info " + (mWifiJson != null));
                // getString throws if s8PassWd is missing. The exception is logged, and because
                // the flag was already cleared, no retry happens until the next reset.
                if (mWifiJson != null && isFirstLoadWifiPwd){
                    isFirstLoadWifiPwd = false;
                    try {
                        holde.editTextView.setText(mWifiJson.getString("s8PassWd"));
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
            else if (item.cellid.equals(g_ap_wifi_pwd_cell)){
                holde.showRightBtn(true);
                holde.setSecret(true);

                // Fills the AP password once per reset from the last getAPSsidParam or
                // getApSsidParam reply.
                if (mAPJson != null &&  isFirstLoadAPWifiPwd){
                    isFirstLoadAPWifiPwd = false;
                    try {
                        holde.editTextView.setText(mAPJson.getString("s8PassWd"));
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            else if (item.cellid.equals(g_ap_wifiname_cell)){
                holde.showRightBtn(false);
                holde.setSecret(false);

                // Fills the AP name once per reset from s8Ssid of the AP reply.
                if (mAPJson != null &&  isFirstLoadAPWifiName){
                    isFirstLoadAPWifiName = false;
                    try {
                        holde.editTextView.setText(mAPJson.getString("s8Ssid"));
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void itemClickedAction(int pos){
        // Only the online-type row reacts to taps; the other rows are edited in place.
        LuSettingItem item = mDataList.get(pos);
        if (item == null) return;
        switch (item.cellid){
            case g_online_type_cell:{

                Bundle params = new Bundle();
                params.putString("title", mTitleMap.get(item.cellid));
                // The current mode preselects the picker entry. The choice returns through
                // willChangeOption with this row's id.
                params.putInt("index",mOnlineType);
                params.putString("identify",item.cellid);
                params.putStringArrayList("dataArr",mOnlineTypeArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(m_context,LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(params);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

                break;
            }
            default:
                break;
        }
    }

    //----------------------------------------
    // Other Call Back
    @Override
    public void handleMessage(Message msg){
        switch (msg.what)
        {
            case g_set_wifi_result:
                // arg1 0 means the device accepted the setting. Any other value, including the -1
                // posted on a save timeout, closes the dialog and shows the failure message.
                if (msg.arg1 == 0){
                    try {
                        // Waits two seconds on the thread running handleMessage before showing the
                        // success tip.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String hintMessage = "保存成功，设备正在重启...";
                    // The tip uses its own dialog id, so its timeout leads to the reconnect branch
                    // of onLuDialogTimeOut.
                    mDialog.showHudTip(m_context,this,LuDialogType_set_wifi_ok,1000,hintMessage);
                }else{
                    mDialog.close();
                    showMessage(m_context,getString(R.string.global_operation_failed));
                }
                break;
        }
    }

    @Override
    public void onLuDialogTimeOut(int dialogId) {
        // The spinner timing out means no set reply arrived. It is turned into the same failure
        // message that a rejected reply produces.
        if (dialogId == LuDialogType_set_wifi) {
            Message msg = new Message();
            msg.what = LuWiFiSettingActivity.g_set_wifi_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);
        }else if(dialogId == LuDialogType_set_wifi_ok){

            super.onLuDialogTimeOut(dialogId);

            // After the success tip ends, devType 1 cameras are disconnected and all others are
            // reconnected. The main tab screen is then opened.
            if(mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            }else{
                LuDataCenter.getInstance().reconnectCamera(mCamModel);
            }

            LuUtils.gotoActivity(m_context,TabbarMainActivity.class,null);
        }
    }

    @Override
    public void onLuDialogCommit(int dialogId){
    }

    //----------------------------------------
    // Broadcast Call Back
    class LuDeviceParamReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            // Only broadcasts for this activity's camera that carry a non-null result are handled.
            // The result is a JSON object whose key names the request it answers.
            String action = intent.getAction();
            if (action.equals(LuDataCenter.g_deviceParamNotification)){
                String curDevID = intent.getStringExtra("devid");
                String response = intent.getStringExtra("result");
                if (curDevID.equals(mCamModel.devId)){
                    if (response != null){
                        try {
                            JSONObject dic = new JSONObject(response);

                            if (dic.has("getWifiSsidParam")) {
                                mWifiJson = dic.getJSONObject("getWifiSsidParam");
                                // u8Mode 0 maps to client mode and any other value maps to AP
                                // mode. For example, u8Mode 2 sets mOnlineType to 1, and
                                // reloadData then shows the AP rows.
                                mOnlineType = mWifiJson.getInt("u8Mode") == 0 ? 0:1;
                                mCurrentSSID = mWifiJson.getString("s8Ssid");
                                reloadData();
                            } else if (dic.has("getAPSsidParam")) {
                                mAPJson = dic.getJSONObject("getAPSsidParam");
                                reloadData();
                            } else if (dic.has("getApSsidParam")) {
                                mAPJson = dic.getJSONObject("getApSsidParam");
                                reloadData();
                            } else if (dic.has("setWifiSsidParam")) {
                                // Set replies are posted as g_set_wifi_result messages through
                                // mUIHandler, the same route the timeout uses. arg1 is 0 on
                                // success and -1 otherwise.
                                boolean success = dic.getBoolean("setWifiSsidParam");

                                Message msg = new Message();
                                msg.what = LuWiFiSettingActivity.g_set_wifi_result;
                                msg.arg1 = (success) ? 0: -1;
                                mUIHandler.sendMessage(msg);
                            } else if (dic.has("setAPSsidParam")) {
                                boolean success = dic.getBoolean("setAPSsidParam");
                                Message msg = new Message();
                                msg.what = LuWiFiSettingActivity.g_set_wifi_result;
                                msg.arg1 = (success) ? 0: -1;
                                mUIHandler.sendMessage(msg);
                            }else if (dic.has("setApSsidParam")) {
                                boolean success = dic.getBoolean("setApSsidParam");
                                Message msg = new Message();
                                msg.what = LuWiFiSettingActivity.g_set_wifi_result;
                                msg.arg1 = (success) ? 0: -1;
                                mUIHandler.sendMessage(msg);
                            } else if (dic.has("getAPSsidList")) {
                                synchronized (mSSIDList) {
                                    JSONArray array = dic.getJSONArray("getAPSsidList");
                                    // An empty array leaves the data center's previous list in
                                    // place, so a scan that finds nothing keeps the last results.
                                    // A non-empty array replaces the list.
                                    if (array.length() > 0){
                                        LuDataCenter.getInstance().ssidList.clear();
                                        for (int i = 0; i < array.length(); i++) {
                                            LuDataCenter.getInstance().ssidList.add(array.getString(i));
                                        }

                                    }
                                }
                            }
                        } catch (Exception e){
                            // A parse error or a missing key is logged, and the rest of that
                            // branch is skipped.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void willEnterEditMode(boolean isEnter)
    {
        try
        {
            // The request is built from list children 1 and 2. This relies on those rows being
            // visible at those child positions and on their holders being stored as view tags.
            if(mOnlineType == 0){

                // The defaults read from mWifiJson are replaced just below by the edit field
                // values, so what is sent is what the rows show.
                String ssid = "";
                if(mWifiJson != null)
                {
                    ssid = mWifiJson.getString("s8Ssid");
                }
                String password = "";
                if(mWifiJson != null)
                {
                    password = mWifiJson.getString("s8PassWd");
                }

                LuWiFiTextEditItemViewHolde holder = (LuWiFiTextEditItemViewHolde) mListView.getChildAt(1).getTag();
                ssid = holder.editTextView.getText().toString().trim();

                LuTextEditItemViewHolde pwdHolder = (LuTextEditItemViewHolde) mListView.getChildAt(2).getTag();
                password = pwdHolder.editTextView.getText().toString().trim();

                JSONObject wifiInfo = new JSONObject();
                // u8Mode carries mOnlineType, which is 0 in this branch.
                wifiInfo.put("u8Mode",mOnlineType);
                wifiInfo.put("s8Ssid",ssid);
                wifiInfo.put("s8PassWd",password);

                Log.d(TAG, "set wifi mode " + mOnlineType + " ssid " + ssid);
                // The spinner is shown before the request is sent, so its timeout can report
                // failure if no setWifiSsidParam reply arrives.
                mDialog.showLoad(m_context,this,LuDialogType_set_wifi,6000,null);
                LuDataCenter.getInstance().setDeviceParam(mCamModel,"setWifiSsidParam",wifiInfo);

            }else{
                String ssid = "";
                if(mAPJson != null)
                {
                    ssid = mAPJson.getString("s8Ssid");
                }

                String password = "";
                if(mAPJson != null)
                {
                    password = mAPJson.getString("s8PassWd");
                }

                // In AP mode row 1 is a plain text edit row, so its holder is cast to
                // LuTextEditItemViewHolde, unlike in the client branch.
                LuTextEditItemViewHolde holder = (LuTextEditItemViewHolde) mListView.getChildAt(1).getTag();
                ssid = holder.editTextView.getText().toString().trim();

                LuTextEditItemViewHolde pwdHolder = (LuTextEditItemViewHolde) mListView.getChildAt(2).getTag();
                password = pwdHolder.editTextView.getText().toString().trim();

                // AP settings carry only the name and password, with no mode field.
                JSONObject apInfo = new JSONObject();
                apInfo.put("s8Ssid",ssid);
                apInfo.put("s8PassWd",password);

                Log.d(TAG, "set ap mode ssid " + ssid);
                mDialog.showLoad(m_context,this,LuDialogType_set_wifi,6000,null);
                LuDataCenter.getInstance().setDeviceParam(mCamModel,"setAPSsidParam",apInfo);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
