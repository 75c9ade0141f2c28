/*
 * Shows a device's SD card total, used and free space as three list rows plus a format button, and
 * runs the format. On the first resume it asks LuDataCenter for getSdCardInfo. The answer arrives
 * later as a g_deviceParamNotification broadcast; it is kept in mSDJson, and reloadData rebuilds
 * the rows, which updateHolder fills from that JSON. Pressing format shows a prompt. On commit a
 * background thread sends setSysControlParam. When that reply's broadcast comes back, the card
 * info is requested again and a handler message closes the loading dialog and shows success.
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuCornerButtonItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LuSDCardActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback{

    /**
     * Cell ids: each one is both the LuSettingItem id of a row and the key into mTitleMap for that
     * row's title.
     */
    private final String g_total_space_cell = "g_total_space_cell";
    private final String g_used_space_cell = "g_used_space_cell";
    private final String g_free_space_cell = "g_free_space_cell";
    private final String g_format_cell = "g_format_cell";

    /**
     * Message code that the receiver's follow-up thread posts to mUIHandler, so that handleMessage
     * reports format success on the UI thread.
     */
    private static final int g_format_result_msg = 1;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();

    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver;
    /**
     * Last getSdCardInfo object received from the device. It is null until the first reply
     * arrives, and until then every size row shows 0 MB.
     */
    private JSONObject mSDJson = null;

    private boolean isFirstLoadWifiName = true;
    private boolean isFirstLoadWifiPwd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intent = getIntent();
        String devId = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        // The device id extra picks the camera model that all later requests use and that the
        // receiver's device filter compares against.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        applayCustomActionBar(title);
        setupSubviews();

        // The receiver is registered here, before onResume sends the first request, so the
        // getSdCardInfo reply has a listener when it arrives.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter paramFilter = new IntentFilter();
        paramFilter.addAction(LuDataCenter.g_deviceParamNotification);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0及以上，注册时传入RECEIVER_NOT_EXPORTED标志
            m_context.registerReceiver(mParamReceiver, paramFilter, RECEIVER_NOT_EXPORTED);
        }else {
            m_context.registerReceiver(mParamReceiver, paramFilter);
        }
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Card info is requested only on the first appearance, not on every return to this screen.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The catch swallows the exception that unregisterReceiver throws when the receiver is
            // not registered, so super.onDestroy is still reached.
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        initTitleMap();

        reloadData();
    }

    /**
     * Rebuilds the fixed four rows: three type-0 info rows (the first two with a bottom line) and
     * one type-7 button row. The size values come from mSDJson when the adapter calls
     * updateHolder.
     */
    public void reloadData() {

        synchronized (mDataList) {
            mDataList.clear();
            mDataList.add(new LuSettingItem(0, g_total_space_cell, true));
            mDataList.add(new LuSettingItem(0, g_used_space_cell, true));
            mDataList.add(new LuSettingItem(0, g_free_space_cell, false));
            mDataList.add(new LuSettingItem(7, g_format_cell, false));
            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_total_space_cell, getString(R.string.sdcard_total));
        mTitleMap.put(g_used_space_cell, getString(R.string.sdcard_used));
        mTitleMap.put(g_free_space_cell, getString(R.string.sdcard_free));
        mTitleMap.put(g_format_cell, getString(R.string.sdcard_format));
    }

    // 加载设备信息
    public void loadDeviceInfo() {

        // Offline cameras are not queried, so mSDJson keeps its previous value. The reply is not
        // returned here; it comes back through LuDeviceParamReceiver.
        if(!mCamModel.isOnline()) {
            return;
        }

        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getSdCardInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter callback that builds a row's view holder from its celltype. Type 7 also wires its
     * button to the format prompt. Any other type gets null, which updateHolder ignores.
     */
    public Object createHolder(int position, View v) {
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 0) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(v);
            return holde;
        }
        else if (item.celltype == 7) {
            LuCornerButtonItemViewHolde holde = new LuCornerButtonItemViewHolde(v);

            holde.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formatBtnAction();
                }
            });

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
            iHolde.titleTextView.setText(mTitleMap.get(item.cellid));

            // Sizes start at 0 and are read in the order total, free, used. If a key is missing,
            // getInt throws and the later sizes stay 0. Example:
            // {"u32TotalSize":30000,"u32UsedSize":1000} with no u32AvailableSize shows 30000 MB
            // total, 0 MB free and 0 MB used.
            int totalSize = 0;
            int usedSize = 0;
            int freeSize = 0;
            if(mSDJson != null) {
                try {
                    totalSize = mSDJson.getInt("u32TotalSize");
                    freeSize = mSDJson.getInt("u32AvailableSize");
                    usedSize = mSDJson.getInt("u32UsedSize");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Each cell id picks one of the three sizes, which is shown unconverted with an MB
            // suffix.
            switch (item.cellid) {
                case g_total_space_cell:
                    iHolde.detailTextView.setText(String.format("%d MB", totalSize));
                    break;

                case g_used_space_cell:
                    iHolde.detailTextView.setText(String.format("%d MB", usedSize));
                    break;

                case g_free_space_cell:
                    iHolde.detailTextView.setText(String.format("%d MB", freeSize));
                    break;
            }

            iHolde.titleTextView.setText(mTitleMap.get(item.cellid));
        } else if (item.celltype == 7) {
            LuCornerButtonItemViewHolde iHolde = (LuCornerButtonItemViewHolde) holder;
            iHolde.confirmButton.setText(mTitleMap.get(item.cellid));
        }
    }

    /**
     * 提示确认格式化SD卡
     */
    public void formatBtnAction() {
        // LuDialogType_format is the same constant that onLuDialogCommit checks before it starts
        // the format.
        mDialog.showPrompt(m_context, this, LuDialogType_format, getString(R.string.lu_device_setting_sd_format_tip));
    }

    @Override
    public void handleMessage(Message msg) {

        // Reached only after the format reply has arrived and a fresh getSdCardInfo request has
        // gone out.
        if (msg.what == g_format_result_msg) {
            mDialog.close();
            showMessage(m_context, getString(R.string.lu_device_setting_sd_format_success));

        }
    }
    /**
     * Handles every device parameter broadcast and ignores those for other devices. A
     * getSdCardInfo reply replaces mSDJson and reloads the rows. A setSysControlParam reply, which
     * acknowledges the command sent from onLuDialogCommit, starts the refresh-and-report sequence.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devId = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");
                if(devId.equals(mCamModel.devId)) {
                    if(result != null) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            if(resultJson.has("getSdCardInfo")) {
                                mSDJson = resultJson.getJSONObject("getSdCardInfo");
                                reloadData();

                            } else if(resultJson.has("setSysControlParam")) {

                                // Runs on its own thread: it waits one second before re-requesting
                                // card info, then posts g_format_result_msg so the dialog closes
                                // on the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        loadDeviceInfo();
                                        mUIHandler.sendEmptyMessage(g_format_result_msg);
                                    }
                                }).start();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

    /**
     * Dialog type ids passed to mDialog; onLuDialogCommit acts only on LuDialogType_format.
     */
    private final int LuDialogType_format = 1;
    private final int LuDialogType_format_ok = 2;

    public void onLuDialogCommit(int dialogType) {
        if (dialogType == LuDialogType_format) {
            // The loading dialog stays up until handleMessage closes it, after the device has
            // acknowledged the command.
            mDialog.showLoad(m_context, LuSDCardActivity.this, 0, 100000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject pJson = new JSONObject();
                        // Setting u8FormatSdCard to 1 inside setSysControlParam is the command
                        // that requests formatting. The network call runs on its own thread.
                        pJson.put("u8FormatSdCard", 1);

                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam",
                                pJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

    }
}
