/*
 * Shows and edits a camera's recording settings: automatic recording on or off, recording stream,
 * pre-record seconds and seconds per file. On its first resume it asks LuDataCenter for
 * "getRecordControlParam", and the reply comes back as a broadcast, is kept in mRecordInfo and
 * redraws the list. Option rows open LuOptionSetActivity, whose chosen index returns through
 * willChangeOption, while the duration row uses an input dialog handled in onLuDialogCommit; each
 * edit changes mRecordInfo in place. willEnterEditMode sends the four values with
 * "setRecordControlParam", and the outcome reaches handleMessage through mUIHandler. Until the
 * first reply arrives, mRecordInfo is null, rows show titles only and clicks do nothing.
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
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class LuRecordSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Message code for the save outcome, posted both by the receiver and by the loading dialog's
     * timeout; arg1 is 0 on success and -1 on failure.
     */
    static private final int g_set_record_result = 1;

    /**
     * Row identifiers, used as mTitleMap keys and as switch labels; being final Strings set from
     * literals makes them constants, which the case labels require.
     */
    private final String g_auto_record_cell = "g_auto_record_cell";
    private final String g_record_stream_cell = "g_record_stream_cell";
    private final String g_prev_record_cell = "g_prev_record_cell";
    private final String g_record_duration_cell = "g_record_duration_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    /**
     * Camera found from the "devid" extra; the receiver drops replies whose devid differs from its
     * devId.
     */
    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Last "getRecordControlParam" object from the device, or null before it arrives; edits are
     * written into it directly and it is replaced whole by each new reply.
     */
    private JSONObject mRecordInfo = null;
    /**
     * For each of these lists the position of a label equals the integer stored in the JSON, e.g.
     * index 1 of mRecordStreamArr is the sub stream, sent as u8RecordStrChn = 1.
     */
    private ArrayList<String> mAutoRecordArr = new ArrayList<>();
    private ArrayList<String> mRecordStreamArr = new ArrayList<>();
    private ArrayList<String> mPrevRecordArr = new ArrayList<>();


    /**
     * Dialog type ids that tell the dialog callbacks which dialog committed or timed out.
     */
    private static final int LuDialogType_recordDuration = 1;
    private static final int LuDialogType_setRecord = 2;
    private static final int LuDialogType_set_record_ok = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        Intent data = getIntent();
        String devid = data.getStringExtra("devid");
        String title = data.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);

        this.applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(this.getString(R.string.global_save));

        mAutoRecordArr.add(this.getString(R.string.global_close));
        mAutoRecordArr.add(this.getString(R.string.global_open));
        mRecordStreamArr.add(this.getString(R.string.global_main_stream));
        mRecordStreamArr.add(this.getString(R.string.global_sub_stream));
        // i runs from 0 to 10 inclusive, giving 11 labels, so the label at index n reads as n
        // seconds.
        for (int i = 0; i <= 10; i++) {
            mPrevRecordArr.add(String.format("%d", i));
        }

        // setupSubviews creates mListAdapter, which reloadData needs; it must run before the
        // reloadData call below.
        this.setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        // The receiver is registered on m_context, so onDestroy unregisters it on the same
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mParamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mParamReceiver, intentFilter);
        }


        this.reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The parameters are requested only on the first resume, so coming back from
        // LuOptionSetActivity does not fetch them again and overwrite unsaved edits with a fresh
        // reply.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            this.loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is ignored so that super.onDestroy still runs.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {}


        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mListView = (ListView)this.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        this.initTitleMap();
        this.reloadData();
    }

    /**
     * Rebuilds the four fixed rows, all of cell type 0, with only the last lacking a bottom line;
     * the rows carry no values, which updateHolder reads from mRecordInfo when each row is bound.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();

            mDataList.add(new LuSettingItem(0, g_auto_record_cell, true));
            mDataList.add(new LuSettingItem(0, g_record_stream_cell, true));
            mDataList.add(new LuSettingItem(0, g_prev_record_cell, true));
            mDataList.add(new LuSettingItem(0, g_record_duration_cell, false));

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_auto_record_cell, getString(R.string.record_set_auto_record));
        mTitleMap.put(g_record_stream_cell, getString(R.string.record_set_stream_type));
        mTitleMap.put(g_prev_record_cell, getString(R.string.record_set_prev_length));
        mTitleMap.put(g_record_duration_cell, getString(R.string.record_set_record_length));
    }

    /**
     * Only sends the request; the result arrives later through LuDeviceParamReceiver.
     */
    public void loadDeviceInfo() {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getRecordControlParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * index is the position picked from the list passed as "dataArr", stored unchanged under the
     * row's JSON key, e.g. picking "3" in the pre-record list stores u8PreRecordSeconds = 3. An
     * unknown identify changes nothing, and true is returned in every case.
     */
    @Override
    public boolean willChangeOption(int index, String identify) {
        if (identify.equals(g_record_stream_cell)) {
            try {
                mRecordInfo.put("u8RecordStrChn", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.reloadData();
        } else if (identify.equals(g_auto_record_cell)) {
            try {
                mRecordInfo.put("u8AutoRecordEnable", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.reloadData();
        } else if (identify.equals(g_prev_record_cell)) {
            try {
                mRecordInfo.put("u8PreRecordSeconds", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.reloadData();
        }

        return true;
    }

    @Override
    public Object createHolder(int index, View convertView) {
        LuSettingItem item = mDataList.get(index);
        if (item.celltype == 0) {
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int index, Object holder) {
        if (holder == null) {
            return;
        }

        LuSettingItem item = mDataList.get(index);
        if (item == null) {
            return;
        }

        if (item.celltype == 0) {
            LuGeneralItemViewHolde currentHolder = (LuGeneralItemViewHolde)holder;
            // The detail text is cleared first because holders are reused between rows, and it
            // stays empty if mRecordInfo is still null.
            currentHolder.detailTextView.setText("");
            currentHolder.showBottomLint(item.bHasBottomLine);
            currentHolder.titleTextView.setText(mTitleMap.get(item.cellid));

            if (mRecordInfo == null) {
                return;
            }

            try {
                switch (item.cellid) {
                    case g_auto_record_cell:
                    {
                        int u8AutoRecordEnable = mRecordInfo.getInt("u8AutoRecordEnable");
                        currentHolder.detailTextView.setText(optionAt(mAutoRecordArr, u8AutoRecordEnable));
                    }
                    break;

                    case g_record_stream_cell:
                    {
                        int u8RecordStrChn = mRecordInfo.getInt("u8RecordStrChn");
                        currentHolder.detailTextView.setText(optionAt(mRecordStreamArr, u8RecordStrChn));
                    }
                    break;

                    case g_prev_record_cell:
                    {
                        int u8PreRecordSeconds = mRecordInfo.getInt("u8PreRecordSeconds");
                        // Values above 10 are shown as "10", e.g. 15 becomes index 10; a negative
                        // value falls through to optionAt and shows nothing.
                        if (u8PreRecordSeconds > 10) {
                            u8PreRecordSeconds = 10;
                        }
                        Log.d(TAG, "u8PreRecordSeconds = " + u8PreRecordSeconds);
                        currentHolder.detailTextView.setText(optionAt(mPrevRecordArr, u8PreRecordSeconds));
                    }
                    break;

                    case g_record_duration_cell:
                    {
                        int u16RecordSecondsPerFile = mRecordInfo.getInt("u16RecordSecondsPerFile");
                        // Shows the raw number followed by the localized word for seconds, e.g.
                        // 300 becomes "300" plus that word.
                        currentHolder.detailTextView.setText(String.format("%d %s", u16RecordSecondsPerFile, getString(R.string.global_second)));
                    }
                    break;
                }

            } catch (JSONException e) {
                // A missing or non-integer key leaves that row's detail empty.
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns "" for an index outside the list, e.g. u8AutoRecordEnable = 2 against a two-label
     * list, instead of throwing.
     */
    private String optionAt(List<String> options, int index) {
        if (index < 0 || index >= options.size()) {
            return "";
        }
        return options.get(index);
    }

    public void itemClickedAction(int index) {
        // Option rows pass the title, current index, row id and labels to LuOptionSetActivity and
        // register this activity as its static callback before starting it, so the choice comes
        // back through willChangeOption. If the key is missing, index 0 is preselected.
        LuSettingItem item = mDataList.get(index);
        if (item == null) {
            return;
        }

        // Nothing to edit until the device parameters have been received
        if (mRecordInfo == null) {
            return;
        }

        switch (item.cellid) {
            case g_auto_record_cell:
            {
                int u8AutoRecordEnable = 0;
                try {
                    u8AutoRecordEnable = mRecordInfo.getInt("u8AutoRecordEnable");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                bundle.putInt("index", u8AutoRecordEnable);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mAutoRecordArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;

            case g_record_stream_cell:
            {
                int u8RecordStrChn = 0;
                try {
                    u8RecordStrChn = mRecordInfo.getInt("u8RecordStrChn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                bundle.putInt("index", u8RecordStrChn);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mRecordStreamArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;

            case g_prev_record_cell:
            {
                int u8PreRecordSeconds = 0;
                try {
                    u8PreRecordSeconds = mRecordInfo.getInt("u8PreRecordSeconds");
                    // Clamped to 10 so the preselected index falls inside the 11 pre-record
                    // labels.
                    if (u8PreRecordSeconds > 10) {
                        u8PreRecordSeconds = 10;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                bundle.putInt("index", u8PreRecordSeconds);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mPrevRecordArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;

            case g_record_duration_cell:
            {
                int u16RecordSecondsPerFile = 0;
                try {
                    u16RecordSecondsPerFile = mRecordInfo.getInt("u16RecordSecondsPerFile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<LuDialog.IptInFo> ary = new ArrayList<>();
                // The input starts with the current seconds per file, as text, in a phone-type
                // input view.
                ary.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(u16RecordSecondsPerFile).toString()));
                mDialog.showIpt(m_context, this, LuDialogType_recordDuration, mTitleMap.get(g_record_duration_cell), false, ary);
            }
            break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // On success a tip of type LuDialogType_set_record_ok is shown for 1000 ms, and its
        // timeout finishes the activity; on failure the loading dialog is closed and a failure
        // message shown.
        switch (msg.what) {
            case g_set_record_result:
            {
                if (msg.arg1 == 0) {
                    mDialog.showHudTip(m_context, this, LuDialogType_set_record_ok, 1000l,"保存成功");
                } else {
                    mDialog.close();
                    this.showMessage(m_context, getString(R.string.global_operation_failed));
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onLuDialogCommit(int type) {
        switch (type) {
            case LuDialogType_recordDuration:
            {
                // An empty entry is taken as 10 seconds; other text goes to Integer.parseInt.
                String text = mDialog.getIptStrs().get(0).trim();
                if (text.length() == 0) {
                    text = "10";
                }

                try {
                    // The value is stored as a number. Text that does not read as one is refused
                    // and the old value stays.
                    mRecordInfo.put("u16RecordSecondsPerFile", Integer.parseInt(text));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    showMessage(m_context, "录像时长仅支持数字");
                }
                // The list is redrawn whether or not the value was accepted, showing whatever
                // mRecordInfo now holds.
                this.reloadData();
            }
            break;
        }
        // The base handler runs after the local handling, for every dialog type.
        super.onLuDialogCommit(type);
    }

    @Override
    public void onLuDialogTimeOut(int type) {
        // The loading dialog timing out without a reply is treated like a failed save, through the
        // same message path.
        if (type == LuDialogType_setRecord) {
            Message msg = new Message();
            msg.what = g_set_record_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);
        } else if (type == LuDialogType_set_record_ok) {
            // Only the success tip's timeout closes the activity; the base timeout handler runs
            // for this type alone.
            super.onLuDialogTimeOut(type);
            finish();
        }
    }

    @Override
    public void willEnterEditMode(boolean willEnter) {
        // Nothing to save until the device parameters have been received
        if (mRecordInfo == null) {
            return;
        }

        try {
            // A fresh object holds only the four editable keys, each read with getInt. A missing
            // key throws before the loading dialog opens, so nothing is shown or sent.
            JSONObject recordInfo = new JSONObject();
            recordInfo.put("u8AutoRecordEnable", mRecordInfo.getInt("u8AutoRecordEnable"));
            recordInfo.put("u8RecordStrChn", mRecordInfo.getInt("u8RecordStrChn"));
            recordInfo.put("u8PreRecordSeconds", mRecordInfo.getInt("u8PreRecordSeconds"));
            recordInfo.put("u16RecordSecondsPerFile", mRecordInfo.getInt("u16RecordSecondsPerFile"));

            // The loading dialog times out after 6000 ms, which onLuDialogTimeOut turns into a
            // failure message.
            mDialog.showLoad(m_context, this, LuDialogType_setRecord, 6000L, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setRecordControlParam", recordInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it reads and replaces the activity's mRecordInfo and posts to its
     * mUIHandler.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification) == true) {
                String devid = intent.getStringExtra("devid");
                String resultString = intent.getStringExtra("result");

                // Replies for other cameras share this action and are ignored here.
                if (devid.equals(mCamModel.devId)) {
                    if (resultString != null) {
                        try {
                            JSONObject resultJsonObject = new JSONObject(resultString);

                            if (resultJsonObject.has("getRecordControlParam")) {
                                // A fresh reply replaces the whole object, discarding any unsaved
                                // edits.
                                mRecordInfo = resultJsonObject.getJSONObject("getRecordControlParam");
                                reloadData();
                            } else if (resultJsonObject.has("setRecordControlParam")) {
                                // The save reply is a boolean, mapped to arg1 0 for true and -1
                                // for false.
                                boolean isSetted = resultJsonObject.getBoolean("setRecordControlParam");
                                Message msg = new Message();
                                msg.what = g_set_record_result;
                                msg.arg1 = isSetted ? 0 : -1;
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
}
