/*
 * Shows the logged-in account and offers two actions in a settings list: changing the password and
 * logging out. The rows are fixed LuSettingItem entries whose cellid decides what updateHolder
 * draws. Type 0 rows are plain text, type 5 is a spacer with no holder, and type 7 carries the
 * logout button. Both actions go through LuDialog: onLuDialogCommit validates or confirms, a
 * worker thread calls LuDataCenter, and the result returns to handleMessage as a message on
 * mUIHandler. A successful password change ends in the same doLogout path as the logout button, so
 * either way this screen closes and the login screen opens.
 */
package mykj.ks380.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.Login.LuLoginActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuCornerButtonItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

/**
 * The logged-in account: shows it, changes its password with the old one, and logs out.
 */
public class LuUserInfoActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Cell ids that the click listener and updateHolder compare to tell the rows apart.
     */
    private final String g_account_cell = "g_account_cell";
    private final String g_modify_pwd_cell = "g_modify_pwd_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private final String g_logout_cell = "g_logout_cell";

    /**
     * Message codes for handleMessage. For the password message, arg1 carries the data center's
     * return code.
     */
    private static final int g_modify_pwd_result_msg = 1;
    private static final int g_logout_result_msg = 2;

    /**
     * Dialog types passed to mDialog, so onLuDialogCommit knows which dialog was confirmed.
     */
    private final int LuDialogType_modifyPwd = 1;
    private final int LuDialogType_logout = 2;

    private ListView mListView = null;
    private LuSettingAdapter mListAdapter = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        applayCustomActionBar(getString(R.string.scr_userinfo_title));
        setupSubviews();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the password row reacts to a tap. Logout is reached through its own button,
                // and the other rows ignore taps.
                if (mDataList.get(position).cellid.equals(g_modify_pwd_cell)) {
                    // Three password fields in this order: old, new, new again. onLuDialogCommit
                    // reads them back by index 0, 1 and 2, so the two places must stay in step.
                    List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
                    iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_old_pwd_placehold), ""));
                    iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_placehold), ""));
                    iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_again_placehold), ""));
                    mDialog.showIpt(m_context, LuUserInfoActivity.this, LuDialogType_modifyPwd, getString(R.string.userinfo_modify_pwd), false, iptlst);
                }
            }
        });

        // Row order is display order. Only the account row draws a bottom line, which separates it
        // from the password row below.
        mDataList.add(new LuSettingItem(0, g_account_cell, true));
        mDataList.add(new LuSettingItem(0, g_modify_pwd_cell, false));
        mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
        mDataList.add(new LuSettingItem(7, g_logout_cell, false));
        mListAdapter.setDataList(mDataList);
    }

    @Override
    public Object createHolder(int position, View view) {
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(view);
            // The icon is hidden on every type 0 row here.
            holde.iconImageView.setVisibility(View.GONE);
            return holde;
        } else if (item.celltype == 7) {
            LuCornerButtonItemViewHolde holde = new LuCornerButtonItemViewHolde(view);
            // The listener is set once, when the holder is created, and only opens a confirmation
            // prompt. Logging out waits for onLuDialogCommit with LuDialogType_logout.
            holde.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.showPrompt(m_context, LuUserInfoActivity.this, LuDialogType_logout, getString(R.string.scr_userinfo_logout_tip));
                }
            });
            return holde;
        }
        // The spacer row (type 5) gets no holder, and updateHolder returns early on null.
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) {
            return;
        }
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
            holde.showBottomLint(item.bHasBottomLine);
            // Any type 0 row other than the account row is drawn as the password row.
            if (item.cellid.equals(g_account_cell)) {
                holde.titleTextView.setText(getString(R.string.scr_userinfo_account));
                holde.detailTextView.setText(LuDataCenter.getInstance().getLoginAccount());
            } else {
                holde.titleTextView.setText(getString(R.string.userinfo_modify_pwd));
                holde.detailTextView.setText("");
            }
        } else if (item.celltype == 7) {
            ((LuCornerButtonItemViewHolde) holder).confirmButton.setText(getString(R.string.scr_userinfo_logout));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_modify_pwd_result_msg) {
            mDialog.close();
            if (msg.arg1 == 0) {
                // The data center keeps the password of the login, so the account logs in again
                // with the new one.
                showMessage(m_context, getString(R.string.modify_pwd_success));
                doLogout();
            } else {
                // The failure text comes from strErr, which the data center sets during
                // modifyPasswordByOldPwd.
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_logout_result_msg) {
            mDialog.close();
            // As LuMoreFragment does: the main screen shows the devices tab after the next login.
            TabbarMainActivity.isNeedSelectDeviceSegment = true;
            // The login screen opens and this one finishes once the logout thread has returned,
            // whatever logout did.
            LuUtils.gotoActivity(m_context, LuLoginActivity.class, null);
            finish();
        }
    }

    @Override
    public void onLuDialogCommit(int dialogType) {
        if (dialogType == LuDialogType_modifyPwd) {
            List<String> iptlst = mDialog.getIptStrs();
            // Values are trimmed, so leading or trailing spaces never count toward a password or
            // its length.
            final String oldPwd = iptlst.get(0).trim();
            final String newPwd = iptlst.get(1).trim();
            String newPwd2 = iptlst.get(2).trim();

            // The same checks, in the same order, as the device password in LuRootSettingActivity:
            // the old password against the one this session logged in with, then length and match.
            if (!oldPwd.equals(LuDataCenter.getInstance().getLoginPassword())) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_olwd_pwd));
                return;
            }
            // Six characters is the minimum: "abc12" is refused and "abc123" passes.
            if (newPwd.length() < 6) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_new_pwd));
                return;
            }
            if (!newPwd.equals(newPwd2)) {
                showMessage(m_context, getString(R.string.modify_pwd_not_match));
                return;
            }

            // Only handleMessage closes this load dialog, when the result arrives.
            mDialog.showLoad(m_context, this, 0, 30000000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret = LuDataCenter.getInstance().modifyPasswordByOldPwd(oldPwd, newPwd);
                    Message msg = new Message();
                    msg.what = g_modify_pwd_result_msg;
                    msg.arg1 = ret;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        } else if (dialogType == LuDialogType_logout) {
            doLogout();
        } else {
            // Other dialog types go to the base class.
            super.onLuDialogCommit(dialogType);
        }
    }

    /**
     * Shared by the logout prompt and a successful password change. Logout runs off the main
     * thread and sends g_logout_result_msg when it returns.
     */
    private void doLogout() {
        mDialog.showLoad(m_context, this, 0, 30000000L, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LuDataCenter.getInstance().logout();
                mUIHandler.sendEmptyMessage(g_logout_result_msg);
            }
        }).start();
    }
}
