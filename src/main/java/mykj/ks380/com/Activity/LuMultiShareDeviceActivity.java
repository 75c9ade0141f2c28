/*
 * Lists the account's own cameras with a tick box each, lets the user tick any number of them, and
 * sends the ticked ids with a typed account to LuDataCenter.shareDevice on a worker thread. Rows
 * in mDataList and cameras in mCameraList share one index, so the createHolder and updateHolder
 * callbacks find the camera by row position. The selection is kept in mSelectedIds by devId rather
 * than in the rows, so rebuilding or redrawing rows keeps it. The share result comes back as a
 * g_share_result_msg posted on mUIHandler, and handleMessage shows it.
 */
package mykj.ks380.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mykj.ks380.com.Adapter.ListViewItems.LuCheckItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.View.LuEmptyView;

/**
 * Shares several of the account's own cameras with one account at once. Cameras shared in by
 * others are not listed.
 */
public class LuMultiShareDeviceActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Message code that carries the shareDevice return code to handleMessage in arg1, where 0
     * means success.
     */
    private static final int g_share_result_msg = 1;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private EditText mAccountEditText = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    /**
     * Row i shows mCameraList entry i.
     */
    private List<LuCameraModel> mCameraList = new ArrayList<>();
    /**
     * devIds currently ticked. Because it is a set, a camera counts once however often it is
     * toggled.
     */
    private Set<String> mSelectedIds = new HashSet<>();

    /**
     * Account of the last share sent, kept so the success message in handleMessage can name it
     * after the worker thread returns.
     */
    private String mOperateAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_multi_share);

        // Only cameras whose isShared flag is clear are kept. The list is filled once here, before
        // setupSubviews builds rows from it.
        for (LuCameraModel camera : LuDataCenter.getInstance().getDevlist()) {
            if (!camera.isShared) {
                mCameraList.add(camera);
            }
        }

        applayCustomActionBar(getString(R.string.mine_cell_multi_share));
        setupSubviews();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mEmptyView = (LuEmptyView) findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_mine_share_empty, R.mipmap.blank_photo_bg);
        mAccountEditText = (EditText) findViewById(R.id.account_edittext);

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String devId = mCameraList.get(i).devId;
                // Toggles in one step: remove returns false when the id was not selected, and the
                // id is then added. Tapping the same row twice leaves the set as it was.
                if (!mSelectedIds.remove(devId)) {
                    mSelectedIds.add(devId);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });

        reloadData();
    }

    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            for (int i = 0; i < mCameraList.size(); i++) {
                // Cell type 9 is the check row that createHolder recognizes. Every row but the
                // last gets a bottom line, so with three cameras rows 0 and 1 show it and row 2
                // does not.
                mDataList.add(new LuSettingItem(9, mCameraList.get(i).devId, i < mCameraList.size() - 1));
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    public Object createHolder(int position, View v) {
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 9) {
            return new LuCheckItemViewHolde(v);
        }
        return null;
    }

    public void updateHolder(int position, Object holder) {
        if (holder == null)
            return;
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;

        if (item.celltype == 9) {
            LuCheckItemViewHolde iHolde = (LuCheckItemViewHolde) holder;
            // Uses the row's own index, which is correct because reloadData builds one row per
            // camera in list order.
            LuCameraModel camera = mCameraList.get(position);
            iHolde.titleTextView.setText(camera.camAlias + "(" + camera.devId + ")");
            iHolde.setChecked(mSelectedIds.contains(camera.devId));
            iHolde.showBottomLint(item.bHasBottomLine);
        }
    }

    /**
     * 共享按钮
     * @param v
     */
    public void shareBtnAction(View v) {
        // Ids are joined in list order.
        List<String> devIds = new ArrayList<>();
        // Walking mCameraList rather than the set gives a stable order: with cameras A, B and C
        // and only A and C ticked, ids becomes "A,C".
        for (LuCameraModel camera : mCameraList) {
            if (mSelectedIds.contains(camera.devId)) {
                devIds.add(camera.devId);
            }
        }
        if (devIds.size() == 0) {
            showMessage(m_context, getString(R.string.lu_mine_share_select_none));
            return;
        }

        // The checks run in order: nothing ticked, an empty account after trimming, then the
        // logged-in account itself. Each shows its own message and stops before any request is
        // sent.
        final String account = mAccountEditText.getText().toString().trim();
        if (account.length() == 0) {
            showMessage(m_context, getString(R.string.share_account_placehold));
            return;
        }
        if (account.equals(LuDataCenter.getInstance().getLoginAccount())) {
            showMessage(m_context, getString(R.string.share_account_cannot_self));
            return;
        }

        mOperateAccount = account;
        final String ids = TextUtils.join(",", devIds);
        // The load dialog stays up, with a 30-second limit, until handleMessage closes it when the
        // result arrives.
        mDialog.showLoad(m_context, this, 0, 30000L, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().shareDevice(ids, account);

                Message pMsg = new Message();
                pMsg.what = g_share_result_msg;
                pMsg.arg1 = ret;
                mUIHandler.sendMessage(pMsg);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_share_result_msg) {
            mDialog.close();
            // On failure the text shown is whatever LuDataCenter left in strErr after the
            // shareDevice call.
            if (msg.arg1 == 0) {
                showMessage(m_context, getString(R.string.share_account_succeed, mOperateAccount));
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }
}
