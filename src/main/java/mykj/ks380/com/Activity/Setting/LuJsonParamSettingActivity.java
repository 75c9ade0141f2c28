/*
 * Edits one device parameter object, which is read and written as JSON. onCreate finds the camera
 * from the "devid" extra and registers LuDeviceParamReceiver, and the first onResume asks
 * LuDataCenter for the object with mGetCmd. The answer arrives as a broadcast, is stored in
 * mParamInfo and becomes one row per field; tapping a row edits that field in the local copy.
 * Saving sends all of mParamInfo with mSetCmd, and the device's reply comes back through the same
 * receiver to handleMessage. That either shows a short success tip and then closes the screen, or
 * shows a failure. Subclasses only set mGetCmd and mSetCmd in their constructor, which runs before
 * onCreate.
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
import java.util.Iterator;
import java.util.List;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows every field of one device parameter object as a row, lets each be edited and sends the
 * whole object back on Save. Subclasses name the get and set commands.
 */
public abstract class LuJsonParamSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Message code for the outcome of a save. arg1 is 0 on success and -1 on a refused or
     * timed-out save.
     */
    private static final int g_set_param_result = 1;

    /**
     * Dialog types for the field editor, the load dialog during a save, and the success tip whose
     * timeout closes the screen.
     */
    private static final int LuDialogType_editValue = 1;
    private static final int LuDialogType_setParam = 2;
    private static final int LuDialogType_set_param_ok = 3;

    /**
     * A subclass must set both before onCreate. They are sent as commands and are also the keys
     * looked for in the device's answers.
     */
    protected String mGetCmd = null;
    protected String mSetCmd = null;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * The latest object from the device, edited in place. It is null until the first answer
     * arrives, so Save does nothing before then.
     */
    private JSONObject mParamInfo = null;
    /**
     * Name of the field being edited. It is set on tap and read when the editor is confirmed.
     */
    private String mEditKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        Intent data = getIntent();
        mCamModel = LuDataCenter.getInstance().camModelForDevID(data.getStringExtra("devid"));

        applayCustomActionBar(data.getStringExtra("title"));
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API level 26 (O) and up, the receiver is registered as not exported, so only the
            // app's own broadcasts reach it.
            m_context.registerReceiver(mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried once, so returning to the screen keeps unsaved edits.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            try {
                LuDataCenter.getInstance().getDeviceParam(mCamModel, mGetCmd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception from unregistering is ignored, so super.onDestroy always runs.
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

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
        reloadData();
    }

    /**
     * One row per field of the device's answer, in the answer's order; the cell id is the field name.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            // Before the first answer mParamInfo is null and the list stays empty.
            if (mParamInfo != null) {
                Iterator<String> keys = mParamInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // hasNext is read after next, so it is false only for the last field, and that
                    // row alone draws no bottom line.
                    mDataList.add(new LuSettingItem(0, key, keys.hasNext()));
                }
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View convertView) {
        if (mDataList.get(position).celltype == 0) {
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) {
            return;
        }
        LuSettingItem item = mDataList.get(position);
        LuGeneralItemViewHolde currentHolder = (LuGeneralItemViewHolde)holder;
        currentHolder.showBottomLint(item.bHasBottomLine);
        currentHolder.titleTextView.setText(item.cellid);
        // Values are shown as text through String.valueOf, so a number 5 shows as "5".
        currentHolder.detailTextView.setText(String.valueOf(mParamInfo.opt(item.cellid)));
    }

    public void itemClickedAction(int index) {
        mEditKey = mDataList.get(index).cellid;
        List<LuDialog.IptInFo> ary = new ArrayList<>();
        // The editor opens titled with the field name and prefilled with the field's current value
        // as text.
        ary.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "", String.valueOf(mParamInfo.opt(mEditKey))));
        mDialog.showIpt(m_context, this, LuDialogType_editValue, mEditKey, false, ary);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_set_param_result) {
            if (msg.arg1 == 0) {
                // On success the tip shows for 1000 ms. Its timeout, handled in onLuDialogTimeOut,
                // finishes the screen.
                mDialog.showHudTip(m_context, this, LuDialogType_set_param_ok, 1000L, getString(R.string.global_save_succeed));
            } else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    @Override
    public void onLuDialogCommit(int type) {
        if (type == LuDialogType_editValue) {
            String text = mDialog.getIptStrs().get(0).trim();
            // A field that is not a number is stored back as the trimmed text.
            Object value = text;
            // A number stays a number: text that does not read as one is refused.
            if (mParamInfo.opt(mEditKey) instanceof Number) {
                try {
                    // Integers are tried first, then decimals: "12" becomes Long 12, "1.5" becomes
                    // Double 1.5, and "abc" shows a message and keeps the old value.
                    value = Long.valueOf(text);
                } catch (NumberFormatException e) {
                    try {
                        value = Double.valueOf(text);
                    } catch (NumberFormatException e2) {
                        showMessage(m_context, mEditKey + "仅支持数字");
                        value = mParamInfo.opt(mEditKey);
                    }
                }
            }
            try {
                mParamInfo.put(mEditKey, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the local copy changes here; nothing reaches the device until Save.
            reloadData();
        }
        // The base class also sees every commit, including the field editor's.
        super.onLuDialogCommit(type);
    }

    @Override
    public void onLuDialogTimeOut(int type) {
        // A save with no reply before the 6-second load dialog times out is reported like a
        // refused save, through the same message.
        if (type == LuDialogType_setParam) {
            Message msg = new Message();
            msg.what = g_set_param_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);
        } else if (type == LuDialogType_set_param_ok) {
            super.onLuDialogTimeOut(type);
            finish();
        }
    }

    @Override
    public void willEnterEditMode(boolean willEnter) {
        if (mParamInfo == null) {
            return;
        }
        // The load dialog uses type LuDialogType_setParam, so its timeout is what
        // onLuDialogTimeOut treats as a failed save.
        mDialog.showLoad(m_context, this, LuDialogType_setParam, 6000L, null);
        try {
            sendParam(mParamInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The one place the edited object goes out. It is protected, so a subclass can override what
     * is sent.
     */
    protected void sendParam(JSONObject param) throws JSONException {
        LuDataCenter.getInstance().setDeviceParam(mCamModel, mSetCmd, param);
    }

    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String devid = intent.getStringExtra("devid");
            String resultString = intent.getStringExtra("result");
            // Broadcasts for other devices, or broadcasts with no result, are ignored.
            if (!mCamModel.devId.equals(devid) || resultString == null) {
                return;
            }
            try {
                JSONObject resultJsonObject = new JSONObject(resultString);
                // An answer is identified by its key. The get command's key carries the object,
                // and the set command's key carries a boolean saying whether the device took the
                // values.
                if (resultJsonObject.has(mGetCmd)) {
                    mParamInfo = resultJsonObject.getJSONObject(mGetCmd);
                    reloadData();
                } else if (resultJsonObject.has(mSetCmd)) {
                    Message msg = new Message();
                    msg.what = g_set_param_result;
                    msg.arg1 = resultJsonObject.getBoolean(mSetCmd) ? 0 : -1;
                    mUIHandler.sendMessage(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
