/*
 * Collects a camera id, password and optional alias and adds the camera through
 * LuDataCenter.addDevice on a worker thread, reporting the result on the main thread. A receiver
 * registered in onCreate and removed in onDestroy listens for
 * LuDataCenter.g_lanDeviceSearchIntentAction. On each such broadcast it rebuilds the list from
 * LuDataCenter.lanDevIDArr. reloadData fills mDataList and mLanDevList side by side, and the
 * adapter callbacks read both at the same position to draw each row's id and ip.
 */
package mykj.ks380.com.Activity;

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
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a camera by id, password and alias. The cameras found by the LAN search are listed below
 * the fields; tapping one puts its id into the id field.
 */
public class LuAddDeviceActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    private static final int g_add_device_result_msg = 1;

    private EditText mDevidEditText = null;
    private EditText mPwdEditText = null;
    private EditText mAliasEditText = null;
    private ListView mListView = null;
    private LuSettingAdapter mListAdapter = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Row i of the list shows entry i ({"devid", "ip"}) of this copy of LuDataCenter.lanDevIDArr.
     */
    private List<JSONObject> mLanDevList = new ArrayList<JSONObject>();
    private LuLanDeviceReceiver mLanReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_add_device);
        applayCustomActionBar(getString(R.string.scr_add_device_title));
        setupSubviews();

        mLanReceiver = new LuLanDeviceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_lanDeviceSearchIntentAction);
        // The flag form keeps broadcasts sent by other apps from reaching this receiver; older
        // releases use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mLanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mLanReceiver, filter);
        }
        // The list first shows whatever the search has already found; later finds arrive through
        // the receiver.
        reloadData();
    }

    @Override
    protected void onDestroy() {
        // An exception from unregistering, such as for a receiver that is not registered, is
        // ignored so super.onDestroy is still reached.
        try {
            m_context.unregisterReceiver(mLanReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mDevidEditText = (EditText) findViewById(R.id.devid_edittext);
        mPwdEditText = (EditText) findViewById(R.id.pwd_edittext);
        mAliasEditText = (EditText) findViewById(R.id.alias_edittext);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setEmptyView(findViewById(R.id.lan_empty_textview));
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only fills the id field; the user still enters the password and alias and
                // presses add.
                mDevidEditText.setText(mDataList.get(position).cellid);
            }
        });
    }

    public void reloadData() {
        // Both lists are cleared and refilled inside one synchronized block on mDataList, so row i
        // of the adapter and entry i of mLanDevList are built together.
        synchronized (mDataList) {
            mDataList.clear();
            mLanDevList.clear();
            JSONArray lanArr = LuDataCenter.getInstance().lanDevIDArr;
            for (int i = 0; i < lanArr.length(); i++) {
                try {
                    JSONObject lanDev = lanArr.getJSONObject(i);
                    mLanDevList.add(lanDev);
                    // Rows are type 0 with the id in cellid, which the click listener and
                    // updateHolder read back.
                    mDataList.add(new LuSettingItem(0, lanDev.getString("devid"), true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    public void addBtnAction(View v) {
        final String devid = mDevidEditText.getText().toString().trim();
        final String pwd = mPwdEditText.getText().toString().trim();
        String alias = mAliasEditText.getText().toString().trim();
        if (devid.length() == 0) {
            showMessage(m_context, getString(R.string.scr_add_device_empty_id));
            return;
        }
        // An id already in the camera list is refused before any request is made.
        if (LuDataCenter.getInstance().camModelForDevID(devid) != null) {
            showMessage(m_context, getString(R.string.scr_add_device_exist));
            return;
        }
        // Without an alias the camera is named by its id.
        final String devAlias = alias.length() == 0 ? devid : alias;

        // The loading dialog stays up until handleMessage receives g_add_device_result_msg.
        mDialog.showLoad(m_context, this, 0, 30000000L, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().addDevice(devid, pwd, devAlias);
                Message msg = new Message();
                msg.what = g_add_device_result_msg;
                msg.arg1 = ret;
                mUIHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_add_device_result_msg) {
            mDialog.close();
            if (msg.arg1 == 0) {
                showMessage(m_context, getString(R.string.scr_add_device_succeed));
                // On success the screen closes. On failure it stays open with all fields kept, so
                // the user can correct them and try again.
                finish();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    @Override
    public Object createHolder(int position, View view) {
        LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(view);
        // LAN rows show no icon, only the id and ip.
        holde.iconImageView.setVisibility(View.GONE);
        return holde;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) {
            return;
        }
        LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
        holde.showBottomLint(mDataList.get(position).bHasBottomLine);
        holde.titleTextView.setText(mDataList.get(position).cellid);
        // optString gives an empty string when the entry has no "ip", so the detail text is blank
        // rather than the call failing.
        holde.detailTextView.setText(mLanDevList.get(position).optString("ip"));
    }

    class LuLanDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "lan device found " + intent.getStringExtra("devid"));
            reloadData();
        }
    }
}
