/*
 * Lists the accounts a device is shared with and lets the user add a share or cancel one.
 * mSharedList holds the account JSON objects from LuDataCenter.getSharedList. reloadData turns it
 * into one row per account, and both the adapter callbacks and item clicks index mSharedList by
 * row position. Loading, adding and cancelling each show a loading dialog and run the LuDataCenter
 * call on a new thread. Add and cancel report back through mUIHandler messages whose arg1 carries
 * the call's return code; handleMessage then closes the dialog and shows either success or
 * LuDataCenter's strErr.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuEmptyView;
import mykj.ks380.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class LuShareDeviceActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Message codes posted by the add and cancel threads; handleMessage treats arg1 == 0 as
     * success.
     */
    private static final int g_delete_share_result_msg = 1;
    private static final int g_add_share_result_msg = 2;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    /**
     * Shared account objects, each read through its "mobile" and "email" keys. The list is
     * replaced and edited on background threads and read by the UI code.
     */
    private List<JSONObject> mSharedList = new ArrayList<>();

    public LuCameraModel mCamModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_share_device);

        Intent intent = getIntent();
        String devId = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        applayCustomActionBar(title);
        setupSubviews();

        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mEmptyView = (LuEmptyView) findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_share_device_empty_tip, R.mipmap.blank_photo_bg);

        TextView tipTextView = (TextView) findViewById(R.id.tip_textview);
        // The tip names the device id; reloadData hides it while the list is empty.
        tipTextView.setText(getString(R.string.share_account_shared_tip,mCamModel.devId));
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        // With no rows, the list shows mEmptyView instead.
        mListView.setEmptyView(mEmptyView);

        mListView.setAdapter(mListAdapter);

        // Tapping an account stores its display name in mOperateMobile and asks for confirmation.
        // The cancel thread later uses that name to find the account.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String tipName = mSharedList.get(i).getString("mobile");
                    if(tipName == null || "null".equals(tipName)) {
                        tipName = mSharedList.get(i).getString("email");
                    }
                    mOperateMobile = tipName;

                    mDialog.showPrompt(m_context, LuShareDeviceActivity.this, LuDialogType_deleteShared,
                            getString(R.string.share_account_cancel_tip,tipName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        reloadData();
    }

    /**
     * Rebuilds one type-0 row per shared account, with the display name as its id. An entry whose
     * getString throws gets no row.
     */
    public void reloadData() {

        synchronized (mDataList) {
            mDataList.clear();
            for (int i = 0; i < mSharedList.size(); i ++) {

                try {
                    String tipName = mSharedList.get(i).getString("mobile");
                    if(tipName == null || "null".equals(tipName)) {
                        tipName = mSharedList.get(i).getString("email");
                    }
                    mDataList.add(new LuSettingItem(0, tipName, true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            TextView tipTextView = (TextView) findViewById(R.id.tip_textview);
            // Hides the share tip when nothing is shared.
            tipTextView.setVisibility(mDataList.size() == 0 ? View.GONE : View.VISIBLE);

            mListAdapter.setDataList(mDataList);
        }
    }

    // 加载设备信息
    public void loadDeviceInfo() {

        // Shows a loading dialog, which the UI-thread runnable below closes once the list has
        // loaded.
        mDialog.showLoad(m_context, LuShareDeviceActivity.this, 0, 30000000L, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> sharedList = LuDataCenter.getInstance().getSharedList(mCamModel.devId);
                // The old list is cleared even when the fetch returns null, which leaves it empty.
                mSharedList.clear();
                if(sharedList != null) {
                    mSharedList.addAll(sharedList);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                        mDialog.close();
                    }
                });
            }
        }).start();


    }

    /**
     * Only celltype 0 rows exist on this screen. Any other type yields null, and updateHolder
     * returns early for it.
     */
    public Object createHolder(int position, View v) {
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(v);
            return holde;
        }

        return null;
    }

    public void updateHolder(int position, Object holder)  {
        if (holder == null)
            return;
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;

        if (item.celltype == 0) {
            LuGeneralItemViewHolde iHolde = (LuGeneralItemViewHolde) holder;
            iHolde.detailTextView.setText("");
            iHolde.showBottomLint(item.bHasBottomLine);

            // The name is read from mSharedList at the same position rather than from the row
            // item, using the same mobile-then-email rule.
            try {
                String tipName = mSharedList.get(position).getString("mobile");
                if(tipName == null || "null".equals(tipName)) {
                    tipName = mSharedList.get(position).getString("email");
                }

                iHolde.titleTextView.setText(tipName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void handleMessage(Message msg) {

        if (msg.what == g_delete_share_result_msg) {
            mDialog.close();

            // On success the worker thread has already changed mSharedList, so only the rows are
            // rebuilt; mOperateMobile supplies the account name for the message.
            if (msg.arg1 == 0) {

                reloadData();
                showMessage(m_context, getString(R.string.share_account_cancel_succeed, mOperateMobile));
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }

        } else if (msg.what == g_add_share_result_msg) {
            mDialog.close();

            if (msg.arg1 == 0) {
                reloadData();
                showMessage(m_context, getString(R.string.share_account_succeed, mOperateMobile));
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    /**
     * 添加账号
     * @param v
     */
    public void shareBtnAction(View v) {
        // One empty text field whose placeholder asks for the account; onLuDialogCommit reads it
        // back as the first input string.
        List<LuDialog.IptInFo> iptInFos = new ArrayList<>();
        iptInFos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text,
                getString(R.string.share_account_placehold), ""));

        mDialog.showIpt(m_context, this, LuDialogType_addShared,
                getString(R.string.share_account_add), false, iptInFos);
    }

    /**
     * LuDialogType_addShared (1) marks the add-account input dialog and
     * LuDialogType_deleteShared (2) the cancel prompt.
     */
    private final int LuDialogType_addShared = 1;
    private final int LuDialogType_deleteShared = 2;

    /**
     * Account that the current add or cancel acts on. It is set from the typed value when adding
     * and from the tapped row's display name when cancelling.
     */
    private String mOperateMobile = null;

    /**
     * Runs when a dialog is confirmed and branches on the dialog type given to showIpt or
     * showPrompt.
     */
    public void onLuDialogCommit(int dialogType) {

        if (dialogType == LuDialogType_addShared) {
            List<String> strArr = mDialog.getIptStrs();
            // Surrounding spaces are trimmed before any check, so input of only spaces counts as
            // empty.
            String mobile = strArr.get(0).trim();

            if (mobile.length() == 0) {
                showMessage(m_context, getString(R.string.share_account_placehold));
                return;
            }

            // An account cannot share with itself. An account already present as either the mobile
            // or the email of any entry is refused before any network call is made.
            if(mobile.equals(LuDataCenter.getInstance().getLoginAccount())) {
                showMessage(m_context, getString(R.string.share_account_cannot_self));
                return;
            }

            for (int i = 0; i < mSharedList.size(); i ++) {

                try {
                    String sharedMobile = mSharedList.get(i).getString("mobile");
                    String sharedEmail = mSharedList.get(i).getString("email");
                    if(mobile.equals(sharedMobile) || mobile.equals(sharedEmail)) {
                        showMessage(m_context, getString(R.string.share_account_exist));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The loading dialog shown here is closed by handleMessage when g_add_share_result_msg
            // arrives.
            mDialog.showLoad(m_context, this, 0, 300000000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mOperateMobile = mobile;
                    int ret = LuDataCenter.getInstance().shareDevice(mCamModel.devId, mobile);

                    // After a successful share the list is fetched again rather than edited
                    // locally; on failure mSharedList is left unchanged.
                    if(ret == 0) {
                        List<JSONObject> sharedList = LuDataCenter.getInstance().getSharedList(mCamModel.devId);
                        mSharedList.clear();
                        if(sharedList != null) {
                            mSharedList.addAll(sharedList);
                        }
                    }

                    Message pMsg = new Message();
                    pMsg.what = g_add_share_result_msg;
                    // The return code is carried in arg1, where handleMessage tests it for 0.
                    pMsg.arg1 = ret;
                    mUIHandler.sendMessage(pMsg);
                }

            }).start();
        } else if (dialogType == LuDialogType_deleteShared) {
            mDialog.showLoad(m_context, this, 0, 300000000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The first matching local entry is removed only when cancelShared succeeds.
                    int ret = LuDataCenter.getInstance().cancelShared(mCamModel.devId, mOperateMobile);

                    // The stored name is matched against both mobile and email, because the tapped
                    // row may have shown either one.
                    for (int i = 0; ret == 0 && i < mSharedList.size(); i ++) {

                        try {
                            String sharedMobile = mSharedList.get(i).getString("mobile");
                            String sharedEmail = mSharedList.get(i).getString("email");
                            if(mOperateMobile.equals(sharedMobile) || mOperateMobile.equals(sharedEmail)) {
                                mSharedList.remove(i);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Message pMsg = new Message();
                    pMsg.what = g_delete_share_result_msg;
                    pMsg.arg1 = ret;
                    mUIHandler.sendMessage(pMsg);
                }

            }).start();
        }

    }
}
