/*
 * Shows the heartbeat and wake-up records of one camera at a time, as two sections under a camera
 * row. The camera list is copied from LuDataCenter at creation, and mCameraIndex selects one.
 * loadRecords fetches both histories for that camera on a worker thread, and handleMessage stores
 * them before reloadData rebuilds mDataList. Tapping the camera row opens LuOptionSetActivity with
 * the camera names; willChangeOption then switches the index, clears the old records and reloads.
 * createHolder and updateHolder draw rows by celltype: 0 for the camera and record rows, 10 for
 * section titles.
 */
package mykj.ks380.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.Setting.LuOptionSetActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuTipStringItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuEmptyView;

/**
 * Heartbeat and wake-up records of one camera. The first camera is shown first; the camera row
 * opens LuOptionSetActivity to choose another.
 */
public class LuHeatBeatListActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * These marker strings in cellid set the camera row and the spacer rows apart from rows whose
     * cellid is display text.
     */
    private final String g_camera_cell = "g_camera_cell";
    private final String g_split_cell = "g_split_cell";
    /**
     * Sent to LuOptionSetActivity as "identify" and checked in willChangeOption, so only this
     * choice changes the camera.
     */
    private final String g_choose_camera_identify = "g_choose_camera_identify";

    /**
     * obj carries {heartbeat records, wake-up records}, either null when its request failed.
     */
    private static final int g_load_result_msg = 1;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    /**
     * Record and header rows keep their text in cellid.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private List<LuCameraModel> mCameraList = new ArrayList<>();
    /**
     * Index into mCameraList; 0 shows the first camera until another is chosen.
     */
    private int mCameraIndex = 0;
    /**
     * Both start empty, so the first reloadData shows each section with its none row until the
     * records arrive.
     */
    private JSONArray mHeartArr = new JSONArray();
    private JSONArray mWakeupArr = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_heart_beat_list);

        mCameraList.addAll(LuDataCenter.getInstance().getDevlist());

        applayCustomActionBar(getString(R.string.mine_cell_heart));
        setupSubviews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records are loaded only on the first appearance, not each time the screen returns from
        // LuOptionSetActivity.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadRecords();
        }
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mEmptyView = (LuEmptyView) findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_mine_heart_empty, R.mipmap.blank_photo_bg);

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mDataList.get(i).cellid.equals(g_camera_cell)) {
                    chooseCamera();
                }
            }
        });

        reloadData();
    }

    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            // With no cameras the list stays empty and LuEmptyView is shown.
            if (mCameraList.size() > 0) {
                mDataList.add(new LuSettingItem(0, g_camera_cell, false));
                addRecordSection(getString(R.string.lu_mine_heart_title), mHeartArr);
                addRecordSection(getString(R.string.lu_mine_wakeup_title), mWakeupArr);
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    private void addRecordSection(String title, JSONArray records) {
        // Each section is a type 5 spacer, a type 10 title, then either one none row or one row
        // per record. For two records that gives spacer, title, record 1 with a bottom line, and
        // record 2 without one.
        mDataList.add(new LuSettingItem(5, g_split_cell, false));
        mDataList.add(new LuSettingItem(10, title));
        if (records.length() == 0) {
            mDataList.add(new LuSettingItem(0, getString(R.string.lu_mine_record_none), false));
        }
        for (int i = 0; i < records.length(); i++) {
            // Each record row shows its createTime; only the last record of a section gets no
            // bottom line.
            mDataList.add(new LuSettingItem(0, records.optJSONObject(i).optString("createTime"), i < records.length() - 1));
        }
    }

    public void loadRecords() {
        // Without cameras there is nothing to ask for, and no loading dialog is shown.
        if (mCameraList.size() == 0) {
            return;
        }
        // The id is read here on the main thread, so the worker always asks for the camera that
        // was selected when the load began.
        final String devId = mCameraList.get(mCameraIndex).devId;
        mDialog.showLoad(m_context, this, 0, 30000L, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both requests run one after the other on this thread and travel in one message,
                // so the loading dialog closes once.
                JSONArray[] records = new JSONArray[2];
                records[0] = LuDataCenter.getInstance().checkWakeupHeartHistory(devId);
                records[1] = LuDataCenter.getInstance().checkWakeupHistory(devId);

                Message pMsg = new Message();
                pMsg.what = g_load_result_msg;
                pMsg.obj = records;
                mUIHandler.sendMessage(pMsg);
            }
        }).start();
    }

    public void chooseCamera() {
        ArrayList<String> names = new ArrayList<>();
        for (LuCameraModel camera : mCameraList) {
            // Names are built in mCameraList order, so the index LuOptionSetActivity returns
            // points into mCameraList.
            names.add(camera.camAlias + "(" + camera.devId + ")");
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.lu_mine_heart_camera));
        bundle.putInt("index", mCameraIndex);
        bundle.putString("identify", g_choose_camera_identify);
        bundle.putStringArrayList("dataArr", names);
        // The callback is set on LuOptionSetActivity before it is started, so its choice reaches
        // willChangeOption here.
        LuOptionSetActivity.setInterface(this);
        LuUtils.gotoActivity(m_context, LuOptionSetActivity.class, bundle);
    }

    @Override
    public boolean willChangeOption(int newIndex, String identify) {
        // Choosing the camera already shown does nothing. Otherwise the old records are cleared
        // and the list redrawn before the new load, so the previous camera's records do not linger
        // under the new name.
        if (g_choose_camera_identify.equals(identify) && newIndex != mCameraIndex) {
            mCameraIndex = newIndex;
            mHeartArr = new JSONArray();
            mWakeupArr = new JSONArray();
            reloadData();
            loadRecords();
        }
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_load_result_msg) {
            mDialog.close();
            JSONArray[] records = (JSONArray[]) msg.obj;
            // A failed request keeps that section's previous records while the other section still
            // updates. For example, a wake-up failure keeps the old wake-up rows but shows the new
            // heartbeats.
            if (records[0] != null) {
                mHeartArr = records[0];
            }
            if (records[1] != null) {
                mWakeupArr = records[1];
            }
            reloadData();
            // One error message covers a failure of either request.
            if (records[0] == null || records[1] == null) {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    public Object createHolder(int position, View v) {
        LuSettingItem item = mDataList.get(position);
        // Type 5 spacer rows get no holder; updateHolder then returns at its null check.
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(v);
            holde.iconImageView.setVisibility(View.GONE);
            return holde;
        } else if (item.celltype == 10) {
            return new LuTipStringItemViewHolde(v);
        }
        return null;
    }

    public void updateHolder(int position, Object holder) {
        if (holder == null)
            return;
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;

        if (item.celltype == 0) {
            LuGeneralItemViewHolde iHolde = (LuGeneralItemViewHolde) holder;
            iHolde.showBottomLint(item.bHasBottomLine);
            // The camera row is drawn from mCameraList at mCameraIndex, not from cellid, and shows
            // an arrow because it opens the chooser.
            if (item.cellid.equals(g_camera_cell)) {
                LuCameraModel camera = mCameraList.get(mCameraIndex);
                iHolde.titleTextView.setText(getString(R.string.lu_mine_heart_camera));
                iHolde.detailTextView.setText(camera.camAlias + "(" + camera.devId + ")");
                iHolde.arrowImageView.setVisibility(View.VISIBLE);
            } else {
                iHolde.titleTextView.setText(item.cellid);
                iHolde.detailTextView.setText("");
                iHolde.arrowImageView.setVisibility(View.GONE);
            }
        } else if (item.celltype == 10) {
            ((LuTipStringItemViewHolde) holder).titleTextView.setText(item.cellid);
        }
    }
}
