/*
 * Builds and runs the settings list on one tab of the main screen. reloadData fills mDataList with
 * LuSettingItem rows chosen by OEM and login state. The adapter then calls createHolder and
 * updateHolder to build and fill each row. A click listener routes taps, by cell id, to other
 * activities, dialogs or toasts. Titles come from mTitleMap, which initTitleMap must fill before
 * rows are drawn, and setting changes are saved through LuDefaultSetting and then shown by calling
 * reloadData again. A hidden tap counter on the version row opens a server address editor in the
 * shared mDialog, and mUIHandler messages lock its buttons for a short time.
 */
package mykj.ks380.com.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.Login.LuLoginActivity;
import mykj.ks380.com.Activity.LuHeatBeatListActivity;
import mykj.ks380.com.Activity.LuMessageListActivity;
import mykj.ks380.com.Activity.LuMultiShareDeviceActivity;
import mykj.ks380.com.Activity.LuUserInfoActivity;
import mykj.ks380.com.Activity.Setting.LuOptionSetActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuSwitcherItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

/**
 * Acts as the adapter's holder factory through LuSettingAdapterCallback and receives the
 * sort-order choice from LuOptionSetActivity through willChangeOption.
 */
public class LuMoreFragment extends LuRootBasicFragment implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Read in onCreate from the static field on TabbarMainActivity, then used for runOnUiThread
     * after logout and for display metrics when sizing dialogs.
     */
    public TabbarMainActivity mAct = null;
    /**
     * Cell ids key mTitleMap, decide the rows in reloadData, and are compared in the click
     * listener and in updateHolder. g_general_split_cell is the only id added more than once.
     */
    private final String g_userinfo_cell = "g_userinfo_cell";
    private final String g_help_cell = "g_help_cell";
    private final String g_privacy_cell = "g_privacy_cell";
    private final String g_version_cell = "g_version_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private final String g_device_sort_type_cell = "g_device_sort_type_cell";
    private final String g_online_top_cell = "g_online_top_cell";
    private final String g_multi_share_device_cell = "g_multi_share_device_cell";
    private final String g_message_cell = "g_message_cell";
    private final String g_heart_beat_cell = "g_heart_beat_cell";
    private final String g_server_address_cell = "g_server_address_cell";
    private final String g_exempt_statement_cell = "g_exempt_statement_cell";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Cleared and rebuilt in place by reloadData. List positions from the adapter and the click
     * listener are looked up here, so row order must match what the adapter shows.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    private Map<String, Integer> mImageMap = new HashMap<String, Integer>();
    /**
     * A row's position in this list is the stored sort-type value. updateHolder and
     * LuOptionSetActivity both index it with LuDefaultSetting.getDeviceSortType.
     */
    private ArrayList<String> mDeviceSortTypeList = new ArrayList<String>();
    /**
     * Counts taps on the version row. Ten taps, each less than 1 s after the one before, open the
     * server address dialog.
     */
    int debugCount = 0;
    final static int g_debug_count_reset_msg = 110;
    final static int g_enable_serveraddress_msg = 111;
    private View mRootView = null;
    /**
     * While false, onLuDialogCommit and onLuDialogCancel ignore the server address dialog, which
     * stays open.
     */
    boolean enableServerAddressOperate = true;
    private final int LuDialogType_serverAddress = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = TabbarMainActivity.g_TabbarMainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "mRootView = " + mRootView);
        // The view is built once and reused on later calls. Without this early return, the four
        // sort names below would be appended again each time.
        if(mRootView != null)
        {
            return mRootView;
        }
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.activity_lu_root_setting, container, false);
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_add_time));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_access_time));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_devid));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_alias));

        setupSubviews(view);
        // Runs after setupSubviews so the adapter and mTitleMap already exist when the rows are
        // set.
        reloadData();
        mRootView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on each return to this tab, so login state and stored settings changed
        // elsewhere show up.
        reloadData();
    }

    //初始化控件
    public void setupSubviews(View view) {
        mListView = (ListView) view.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes mDataList directly, the same list reloadData passed to the
                // adapter.
                LuSettingItem item = mDataList.get(position);
                if (item.cellid.equals(g_userinfo_cell))//用户信息
                {
                    boolean isLogined = LuDataCenter.getInstance().isLogined();
                    if (isLogined) {
                        LuUtils.gotoActivity(m_context, LuUserInfoActivity.class, null);
                    } else {
                        // When logged out, tapping the user row first runs logout off the UI
                        // thread, behind a loading dialog. It then returns to the UI thread to
                        // close the dialog and open the login screen.
                        mDialog.showLoad(m_context, LuMoreFragment.this, 0, 30000000, null);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LuDataCenter.getInstance().logout();
                                mAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.close();
                                        // Set before the login screen opens.
                                        TabbarMainActivity.isNeedSelectDeviceSegment = true;
                                        LuUtils.gotoActivity(m_context, LuLoginActivity.class, null);
                                    }
                                });
                            }
                        }).start();
                    }
                } else if (item.cellid.equals(g_device_sort_type_cell)) //排序规则
                {
                    // The stored sort value is sent as the preselected index together with the
                    // four names, so the option screen can mark the current choice.
                    int index = LuDefaultSetting.getDeviceSortType(m_context);
                    ArrayList<String> data = mDeviceSortTypeList;
                    String title = mTitleMap.get(item.cellid);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putInt("index", index);
                    bundle.putString("identify", g_device_sort_type_cell);
                    bundle.putStringArrayList("dataArr", data);
                    Intent intent = new Intent();
                    // The callback is registered statically before the activity starts, and
                    // willChangeOption later receives the selection tagged with this identify
                    // string.
                    LuOptionSetActivity.setInterface(LuMoreFragment.this);
                    intent.setClass(m_context, LuOptionSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    LuMoreFragment.this.startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                } else if (item.cellid.equals(g_multi_share_device_cell)) //多人共享设备
                {
                    LuUtils.gotoActivity(m_context, LuMultiShareDeviceActivity.class, null);
                } else if (item.cellid.equals(g_privacy_cell))//隐私政策
                {
                    showMessage(m_context, "请提供隐私政策的网址");
                } else if (item.cellid.equals(g_help_cell)) {
                    showMessage(m_context, "请提供帮助文档的网址");
                }  else if (item.cellid.equals(g_exempt_statement_cell)) {
                    //免责声明
                    showPriDialog(false);
                } else if (item.cellid.equals(g_message_cell)) {
                    LuUtils.gotoActivity(m_context, LuMessageListActivity.class, null);
                } else if (item.cellid.equals(g_heart_beat_cell)) {
                    LuUtils.gotoActivity(m_context, LuHeatBeatListActivity.class, null);
                } else if (item.cellid.equals(g_server_address_cell)) {
                    List<LuDialog.IptInFo> itemArr = new ArrayList<>();
                    itemArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "默认：connect.peergine.com:7781", LuDefaultSetting.getServerAddress(m_context)));
                    // onLuDialogCommit and onLuDialogCancel branch on the server address dialog's id.
                    mDialog.showIpt(m_context, LuMoreFragment.this, LuDialogType_serverAddress, mTitleMap.get(g_server_address_cell), false, itemArr);
                } else if (item.cellid.equals(g_version_cell)) {
                    // Example: tap 1 counts 1 and schedules a reset in 1000 ms. If tap 2 comes 600
                    // ms later, the pending reset is removed and a new one is scheduled, so the
                    // count goes on. A gap of more than 1 s lets the reset fire and sets the count
                    // back to 0.
                    debugCount++;
                    Log.d(TAG, "debugCount = " + debugCount);
                    // Each tap cancels the previous reset, so only a pause of 1 s after the latest
                    // tap clears the count.
                    mUIHandler.removeMessages(g_debug_count_reset_msg);
                    if (debugCount == 10) {
                        debugCount = 0;
                        // Blocks commit and cancel of this dialog for 1 s. This way taps still
                        // landing after the tenth one do not hit the dialog's buttons.
                        enableServerAddressOperate = false;
                        List<LuDialog.IptInFo> itemArr = new ArrayList<>();
                        itemArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "默认：connect.peergine.com:7781", LuDefaultSetting.getServerAddress(m_context)));
                        mDialog.showIpt(m_context, LuMoreFragment.this, LuDialogType_serverAddress, mTitleMap.get(g_server_address_cell), false, itemArr);
                        // Sets enableServerAddressOperate back to true through handleMessage after
                        // 1 s.
                        mUIHandler.sendEmptyMessageDelayed(g_enable_serveraddress_msg, 1000);
                    } else {
                        mUIHandler.sendEmptyMessageDelayed(g_debug_count_reset_msg, 1000);
                    }
                }
            }
        });

        // Titles must be in the map before reloadData hands rows to the adapter, because
        // updateHolder reads titles from it.
        initTitleMap();
        reloadData();
    }

    @Override
    public void handleMessage(Message msg) {
        // Receives the two delayed messages posted in the version-row click branch.
        if (msg.what == g_debug_count_reset_msg) {
            debugCount = 0;
        } else if (msg.what == g_enable_serveraddress_msg) {
            enableServerAddressOperate = true;
        }
    }

    public void reloadData() {
        // Locks mDataList while it is cleared and refilled, so the list is never seen half-built
        // by code that synchronizes on it.
        synchronized (mDataList) {
            mDataList.clear();

            // The first argument is the cell type (0 plain row, 1 switch row, 5 separator) and the
            // last is whether the row draws a bottom line. The ks380 OEM gets no user-info row.
            if (LuUtils.g_current_oem != LuUtils.g_oem_ks380) {
                mDataList.add(new LuSettingItem(0, g_userinfo_cell, false));
                mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
            }

            mDataList.add(new LuSettingItem(0, g_message_cell, false));
            mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(0, g_heart_beat_cell, false));
            mDataList.add(new LuSettingItem(5, g_general_split_cell, false));

            // Sort order and the online-on-top switch form one group, with a line only under the
            // sort row.
            mDataList.add(new LuSettingItem(0, g_device_sort_type_cell, true));
            mDataList.add(new LuSettingItem(1, g_online_top_cell, false));
            mDataList.add(new LuSettingItem(5, g_general_split_cell, false));

            // The multi-share row appears only while logged in, so a logout removes it on the next
            // reload.
            if (LuDataCenter.getInstance().isLogined()) {
                mDataList.add(new LuSettingItem(0, g_multi_share_device_cell, false));
                mDataList.add(new LuSettingItem(5, g_general_split_cell, false));
            }

            mDataList.add(new LuSettingItem(0, g_privacy_cell, true));

            // The efocam OEM gets no disclaimer row.
            if (LuUtils.g_current_oem != LuUtils.g_oem_efocam) {
                mDataList.add(new LuSettingItem(0, g_exempt_statement_cell, true));
            }

            // For ks380 the version row has no line and there is no server address row. The hidden
            // ten-tap path on the version row is then the only way to edit the address.
            if (LuUtils.g_current_oem == LuUtils.g_oem_ks380) {
                mDataList.add(new LuSettingItem(0, g_version_cell, false));
            } else {
                mDataList.add(new LuSettingItem(0, g_version_cell, true));
                mDataList.add(new LuSettingItem(0, g_server_address_cell, false));
            }

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_userinfo_cell, getString(R.string.mine_cell_userinfo));
        mTitleMap.put(g_version_cell, getString(R.string.mine_cell_app_ver));
        mTitleMap.put(g_device_sort_type_cell, getString(R.string.mine_cell_sort));
        mTitleMap.put(g_online_top_cell, getString(R.string.mine_cell_ontop));
        mTitleMap.put(g_multi_share_device_cell, getString(R.string.mine_cell_multi_share));
        mTitleMap.put(g_help_cell, "帮助文档");
        mTitleMap.put(g_privacy_cell, getString(R.string.mine_cell_privacy));
        mTitleMap.put(g_exempt_statement_cell, getString(R.string.exempt_statement_title));
        mTitleMap.put(g_message_cell, getString(R.string.mine_cell_alarm));
        mTitleMap.put(g_heart_beat_cell, getString(R.string.mine_cell_heart));
        mTitleMap.put(g_server_address_cell, "服务器配置");


        mImageMap.put(g_userinfo_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_version_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_device_sort_type_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_online_top_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_multi_share_device_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_help_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_privacy_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_exempt_statement_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_message_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_heart_beat_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_server_address_cell, R.mipmap.set_icon_on);
    }

    @Override
    public Object createHolder(int index, View itemView) {
        // Type 0 gets a general holder and type 1 a switch holder. Separators (type 5) get null.
        LuSettingItem item = mDataList.get(index);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(itemView);
            holde.iconImageView.setVisibility(View.GONE);
            return holde;
        } else if (item.celltype == 1) {
            final LuSwitcherItemViewHolde holdr = new LuSwitcherItemViewHolde(itemView);
            holdr.iconImageView.setVisibility(View.GONE);
            holdr.switcherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is worked out from the stored value, not from the button, so
                    // one tap always flips what is saved and the switch is then set to match.
                    boolean isTop = !LuDefaultSetting.isOnlineDeviceTop(m_context);
                    LuDefaultSetting.setOnlineDeviceTop(m_context, isTop);
                    holdr.setOn(isTop);
                }
            });
            return holdr;
        }
        // Separator rows and any other type get no holder. updateHolder returns early on null.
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
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
            // Cleared first so that only the version, user-info and sort rows show a detail text.
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            if (item.cellid.equals(g_version_cell)) {
                holde.detailTextView.setText(LuUtils.getAppVersion(m_context));
            } else if (item.cellid.equals(g_userinfo_cell)) {
                if (LuDataCenter.getInstance().isLogined()) {
                    holde.detailTextView.setText(LuDataCenter.getInstance().getLoginAccount());
                } else {
                    holde.detailTextView.setText(getString(R.string.mine_login_state));
                }
            } else if (item.cellid.equals(g_device_sort_type_cell)) {
                // Fails if the stored sort value is outside 0 to 3, the indices of
                // mDeviceSortTypeList.
                holde.detailTextView.setText(mDeviceSortTypeList.get(LuDefaultSetting.getDeviceSortType(m_context)));
            }
        } else if (item.celltype == 1) {
            LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde) holder;
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.showBottomLint(item.bHasBottomLine);
            holde.setOn(LuDefaultSetting.isOnlineDeviceTop(m_context));
        }
    }

    /**
     * Shows a non-cancelable dialog with accept and reject buttons. Accept only dismisses it, and
     * reject exits the whole app.
     */
    private void showPriDialog(final boolean isPrivacy) {
        View dialogView = initDialogView(isPrivacy);
        final AlertDialog dialog = new AlertDialog.Builder(m_context)
                .setCancelable(false)
                .setTitle(isPrivacy ? getString(R.string.lu_privacy_dialog_title) : getString(R.string.exempt_statement_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.lu_privacy_dialog_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton(getString(R.string.lu_privacy_dialog_reject), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuBasicApplication.shareInstance().exit(true);
                    }
                }).create();
        // The negative button is colored in onShow because AlertDialog creates its buttons only
        // when shown, so getButton has nothing to return before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(Color.GRAY);
        }
    });
        Log.d(TAG, "start show privacy alert");
        dialog.show();
}

    private View initDialogView(boolean isPrivacy) {
        //Dialog大小
        DisplayMetrics metrics = new DisplayMetrics();
        mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenH = metrics.heightPixels;

        ViewGroup root = (ViewGroup) LayoutInflater.from(m_context)
                .inflate(R.layout.pri_dialog, null);

        View view = root.findViewById(R.id.scrollView);
        //Dialog大小比例控制
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The scroll area is 45% of the screen height. For example, a 2000 px screen gives
        // (int)(2000 × 0.45) = 900 px.
        params.height = (int) (screenH * 0.45);
        view.requestLayout();
        if (isPrivacy) {
            String tip2Str = getString(R.string.lu_privacy_dialog_tip2);
            String tip3Str = "《" + getString(R.string.global_app_name) + getString(R.string.lu_privacy_dialog_tip3) + "》";
            SpannableString privacySpan = new SpannableString(tip2Str + tip3Str);
            //添加协议超链接。需要跳出隐私协议说明页面，在此更改
            privacySpan.setSpan(new URLSpan("") {
                @Override
                public void onClick(View widget) {
                }
            }, tip2Str.length(), tip2Str.length() + tip3Str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView tv = (TextView) root.findViewById(R.id.agreeTv);
            tv.setText(privacySpan);
            tv.setPadding(30, 15, 30, 10);
            // LinkMovementMethod is needed for the span's onClick to receive taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // The disclaimer variant hides the agreement line and shows only the statement body.
            root.findViewById(R.id.agreeTv).setVisibility(View.GONE);
            TextView tv_content = (TextView) root.findViewById(R.id.tv_content);
            tv_content.setText(R.string.exempt_statement_content);
        }
        return root;
    }


    @Override
    public void onLuDialogCancel(int dialotid) {
        // Cancel on other dialogs, and on this one once it is unlocked, falls through to the base
        // class, which closes the dialog.
        if (dialotid == LuDialogType_serverAddress) {
            if (!enableServerAddressOperate) {
                return;
            }
        }
        super.onLuDialogCancel(dialotid);
    }

    @Override
    public void onLuDialogCommit(int dialotid) {
        if (dialotid == LuDialogType_serverAddress) {
            if (!enableServerAddressOperate) {
                return;
            }
            // The trimmed first input is saved even when empty. An empty value is reported as
            // meaning the default address.
            String serverAddress = mDialog.getIptStrs().get(0).trim();
            LuDefaultSetting.setServerAddress(m_context, serverAddress);
            if (serverAddress.length() == 0) {
                // The prompt uses dialog id 0, so its own commit goes to the else branch below and
                // its cancel goes to the base close.
                mDialog.showPromptOk(m_context, this, 0, "服务器地址为空，将使用默认地址");
            } else {
                mDialog.showPromptOk(m_context, this, 0, String.format("服务器地址已改为 %s ，重启APP后生效", serverAddress));
            }
        } else {
            mDialog.close();
        }
    }

    @Override
    public boolean willChangeOption(int selectedOption, String identify) {
        // Saves the selected index for the sort row and rebuilds the list so the detail text shows
        // the new order. Other identifiers are accepted without any action.
        if (identify.equals(g_device_sort_type_cell)) {
            LuDefaultSetting.setDeviceSortType(m_context, selectedOption);
            reloadData();
        }
        // Always returns true, for every identifier.
        return true;
    }
}
