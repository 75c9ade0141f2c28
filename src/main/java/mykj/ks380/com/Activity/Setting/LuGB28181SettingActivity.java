/*
 * Per device, the screen holds its setting in the JSON object mNetworkFuncInfo and draws rows for
 * it through LuSettingAdapter callbacks. The device is asked for its values on first resume, and
 * the broadcast receiver swaps in the reply and rebuilds the list. Tapping a row opens
 * LuOptionSetActivity with the current index and the close/open labels. The choice comes back
 * through the static callback willChangeOption, which changes only the local object. When the save
 * reply arrives, the receiver posts a message to mUIHandler, and handleMessage shows success and
 * then finishes, or shows a failure. The loading dialog's timeout reports a failure the same way.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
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
import mykj.ks380.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen with two on/off rows, GB28181 and ONVIF. Values are read from the device with
 * "getDevNetworkFunc" and edited locally in mNetworkFuncInfo through LuOptionSetActivity. They are
 * written back with "setDevNetworkFunc" only when the action bar's save button is pressed.
 */
public class LuGB28181SettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {
    // 数据相关
    private final String g_28181_enable_cell = "g_28181_enable_cell";                 // 单元格id: GB28181开关
    /**
     * The cell ids serve as keys into mTitleMap, as switch labels in updateHolder and
     * itemClickedAction, and as the "identify" value returned by the option screen.
     */
    private final String g_onvif_enable_cell = "g_onvif_enable_cell";                 // 单元格id: onvif开关

    // 列表UI相关
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Starts empty. Until a get reply fills it, getInt throws for both keys, so rows show no
     * value, the option dialog opens at index 0, and saving does nothing.
     */
    private JSONObject mNetworkFuncInfo = new JSONObject();
    /**
     * The list position is the flag value: 0 is close and 1 is open. A stored flag is used
     * directly as an index into it.
     */
    private ArrayList<String> mPowerArr = new ArrayList<String>();

    // 提示语
    private final static int g_set_record_result = 1;    // 消息：保存结果
    /**
     * Type of the 6000 ms loading dialog shown while a save is pending. Its timeout counts as a
     * failure.
     */
    private final static int LuDialogType_setRecord = 2;    // 提示框：保存中
    /**
     * Type of the 1000 ms success tip. Its timeout closes this screen.
     */
    private final static int LuDialogType_set_record_ok = 3;    // 提示框：保存成功


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        // Get cam model
        Intent intent = getIntent();
        String deviceID = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID( deviceID );

        // 控件数据
        mPowerArr.add( getString( R.string.global_close ) );
        mPowerArr.add( getString( R.string.global_open ) );

        // Initialize Action Bar
        this.applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText( getString(R.string.global_save) );

        // Setup Subview
        setupSubviews();

        // 注册广播接收器
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        // The flags overload of registerReceiver exists from API 26. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver, and older versions use the
        // two-argument form.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            m_context.registerReceiver( mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            m_context.registerReceiver( mParamReceiver, intentFilter );
        }
        reloadData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is queried only on the first resume. A get reply replaces mNetworkFuncInfo,
        // so querying again after returning from the option screen would wipe the edit made there.
        if( mIsFirstAppear ) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is discarded so that super.onDestroy still runs.
        try { m_context.unregisterReceiver( mParamReceiver ); } catch (Exception e) { }
        super.onDestroy();
    }

    public void setupSubviews() {
        super.setupSubviews();
        mListView = findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter( m_context );
        mListAdapter.setInterface( this );
        mListView.setAdapter( mListAdapter );
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used directly as an index into mDataList.
                itemClickedAction(position);
            }
        });
        // 列表数据
        initTitleMap();
        reloadData();
    }

    /**
     * 加载数据
     */
    public void reloadData() {
        synchronized ( mDataList ) {
            // The rows are fixed and rebuilt from scratch each time; their values are read from
            // mNetworkFuncInfo only when a row is bound.
            mDataList.clear();
            mDataList.add( new LuSettingItem( 0, g_28181_enable_cell, true ) );
            mDataList.add( new LuSettingItem( 0, g_onvif_enable_cell, false ) );
            mListAdapter.setDataList( mDataList );
        }
    }

    // Title Map
    public void initTitleMap() {
        mTitleMap.put( g_28181_enable_cell, "GB28181" );
        mTitleMap.put( g_onvif_enable_cell, "ONVIF" );

    }

    /**
     * 加载网络信息数据
     */
    public void loadDeviceInfo() {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getDevNetworkFunc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选项变化
     */
    public boolean willChangeOption(int index, String identify) {
        // index is the chosen position in mPowerArr, so 0 stores close and 1 stores open.
        // reloadData makes the rows bind again and show the new value. The device gets nothing
        // until save.
        if( identify.equals( g_28181_enable_cell ) ) {
            // GB28181 开关
            try {
                mNetworkFuncInfo.put( "u8Gb28181Enable", index );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        } else if( identify.equals( g_onvif_enable_cell ) ) {
            // ONVIF 开关
            try {
                mNetworkFuncInfo.put( "u8OnvifEnable", index );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        return true;
    }

    // Adapter Callback
    public Object createHolder(int position, View view) {
        Object holder = null;
        // Only celltype 0 gets a holder; any other type returns null, which updateHolder skips.
        LuSettingItem item = mDataList.get(position);
        if ( item.celltype == 0 ) {
            holder = new LuGeneralItemViewHolde(view);
        }
        return holder;
    }

    public void updateHolder(int position, Object holderObject) {
        if( holderObject == null ) {
            return ;
        }
        LuSettingItem item = mDataList.get(position);
        if( item == null ) {
            return;
        }
        if ( item.celltype == 0 ) {
            LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) holderObject;
            // The detail is cleared before lookup, so a reused row view shows nothing rather than
            // a stale value when the key is missing.
            holder.detailTextView.setText("");
            holder.showBottomLint( item.bHasBottomLine );
            holder.titleTextView.setText( mTitleMap.get( item.cellid ) );
            if( mNetworkFuncInfo  == null ) {
                return;
            }
            try {
                switch ( item.cellid ) {
                    case g_28181_enable_cell: {
                        // getInt throws JSONException when the key is absent, and that is caught
                        // below. Example: a stored value of 1 shows mPowerArr.get(1), the "open"
                        // label.
                        int gb28181Enable = mNetworkFuncInfo.getInt("u8Gb28181Enable");
                        holder.detailTextView.setText( mPowerArr.get( gb28181Enable ) );
                    }
                    break;
                    case g_onvif_enable_cell: {
                        int onvifEnable = mNetworkFuncInfo.getInt("u8OnvifEnable");
                        holder.detailTextView.setText( mPowerArr.get( onvifEnable ) );
                    }
                    break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void itemClickedAction( int index ) {
        LuSettingItem item = mDataList.get(index);
        if( item == null ) {
            return;
        }
        switch ( item.cellid ) {
            case g_28181_enable_cell: {
                // Falls back to 0 (close) when the flag has not been loaded yet.
                int dialogIndex = 0;
                if( mNetworkFuncInfo != null ) {
                    try {
                        dialogIndex  = mNetworkFuncInfo.getInt("u8Gb28181Enable");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get( item.cellid ));
                bundle.putInt("index", dialogIndex);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mPowerArr);
                Intent intent = new Intent();
                // The option screen reports back only through this static callback. It returns the
                // cell id as "identify", so willChangeOption knows which flag to set.
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an option screen already at the top of the task
                // instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
            case g_onvif_enable_cell: {
                int dialogIndex = 0;
                if( mNetworkFuncInfo != null ) {
                    try {
                        dialogIndex  = mNetworkFuncInfo.getInt("u8OnvifEnable");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get( item.cellid ));
                bundle.putInt("index", dialogIndex);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mPowerArr);
                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage( Message msg ) {
        // Success swaps the loading dialog for a one-second tip whose timeout closes the screen.
        // Failure closes the dialog and stays on the screen so the user can retry.
        if( msg.what == g_set_record_result ) {
            if( msg.arg1 == 0 ) {
                mDialog.showHudTip( m_context, this, LuDialogType_set_record_ok, 1000, "保存成功");
            } else {
                mDialog.close();
                showMessage( m_context, getString(R.string.global_operation_failed) );
            }
        }
    }

    @Override
    public void onLuDialogTimeOut(int what) {
        // No save reply came within 6000 ms, so the handler gets the same failure message a false
        // reply would produce.
        if( what == LuDialogType_setRecord ) {
            Message msg = new Message();
            msg.what = g_set_record_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage( msg );
        } else if( what == LuDialogType_set_record_ok ) {
            // Runs after the one-second success tip, so the screen closes only once the user has
            // seen it.
            super.onLuDialogTimeOut(what);
            this.finish();
        }
    }

    /**
     * 保存网络信息
     */
    @Override
    public void willEnterEditMode( boolean editMode ) {
        // Both getInt calls run before showLoad. If either flag was never loaded, the exception
        // skips the dialog and the send, and nothing visible happens.
        try {
            JSONObject obj = new JSONObject();
            // Only the two flags are sent, not the whole reply object. The editMode argument is
            // not used.
            obj.put("u8Gb28181Enable", mNetworkFuncInfo.getInt("u8Gb28181Enable"));
            obj.put("u8OnvifEnable", mNetworkFuncInfo.getInt("u8OnvifEnable"));
            mDialog.showLoad( m_context, this, LuDialogType_setRecord, 6000, null );
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setDevNetworkFunc", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据接收
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter has only this action, but the check keeps the handler limited to
            // parameter notifications.
            if( intent.getAction().equals(LuDataCenter.g_deviceParamNotification) ) {
                String devid = intent.getStringExtra("devid");
                String paramJsonString = intent.getStringExtra("result");
                // The notification is shared by all devices, so replies for other cameras and
                // replies without a result are dropped.
                if( devid.equals(mCamModel.devId) && paramJsonString != null ) {
                    try {
                        JSONObject paramRet = new JSONObject(paramJsonString);

                        // A reply carries one key named after its request. A get result replaces
                        // mNetworkFuncInfo entirely, dropping any local edits.
                        if (paramRet.has("getDevNetworkFunc")) {
                            // 获取到设备网络功能数据
                            mNetworkFuncInfo = paramRet.getJSONObject("getDevNetworkFunc");
                            reloadData();
                        } else if (paramRet.has("setDevNetworkFunc")) {
                            // 保存设备网络功能的结果
                            boolean setRet = paramRet.getBoolean("setDevNetworkFunc");
                            Message msg = new Message();
                            msg.what = g_set_record_result;
                            msg.arg1 = setRet ? 0 : -1;
                            mUIHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
