/*
 * Keeps mDataList as a copy of the data center's device list, refreshed on the UI thread by
 * reloadData, and an adapter draws each row with its state label and saved live-view picture.
 * refreshDeviceList fetches from the server on a worker thread when logged in, then returns to the
 * UI thread through mUIHandler before the list is touched. The root view is built once and reused
 * across onCreateView calls, and reloadData does nothing before the first inflation.
 */
package mykj.ks380.com.Fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.LuLiveviewActivity;
import mykj.ks380.com.Activity.Setting.LuRootSettingActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuEmptyView;

/**
 * Devices tab: one row per camera of LuDataCenter.getDevlist(), in the stored sort order. Tapping a
 * row opens the live view, its settings button the device settings, both with the "devid" extra.
 */
public class LuDeviceListFragment extends LuRootBasicFragment {

    /**
     * Sent from the refresh thread so that reloadData runs on the UI thread.
     */
    private static final int g_reload_data_msg = 1;

    private View mRootView = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private LuDeviceListAdapter mListAdapter = null;
    /**
     * Copy that the adapter and click handlers index by position; it only changes on the UI thread
     * and is always followed by notifyDataSetChanged.
     */
    private List<LuCameraModel> mDataList = new ArrayList<LuCameraModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning to the tab reuses the kept view instead of building a second adapter.
        if (mRootView != null) {
            return mRootView;
        }
        View view = inflater.inflate(R.layout.fragment_lu_device_list, container, false);
        setupSubviews(view);
        mRootView = view;
        reloadData();
        return view;
    }

    public void setupSubviews(View view) {
        mEmptyView = (LuEmptyView) view.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.scr_device_list_empty_tip, R.mipmap.blank_photo_bg);
        mListView = (ListView) view.findViewById(R.id.listview);
        // The empty view shows whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListAdapter = new LuDeviceListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match mDataList one to one, since the adapter's rows come from it.
                LuCameraModel camModel = mDataList.get(position);
                // A camera that refused its password asks for it again; TabbarMainActivity logs in
                // with the typed one when the dialog is committed.
                if (camModel.state() == 2) {
                    ((TabbarMainActivity) getActivity()).showInvalidPasswordDialog(camModel);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("devid", camModel.devId);
                // The live view receives the device only as its id.
                LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
            }
        });
    }

    /**
     * TabbarMainActivity calls this on resume, on tab switches and on state broadcasts, also before
     * the view of this fragment exists; the rows are then built in onCreateView.
     */
    public void reloadData() {
        if (mListAdapter == null) {
            return;
        }
        // Clearing and refilling keeps the same list object the adapter reads.
        mDataList.clear();
        mDataList.addAll(LuDataCenter.getInstance().getDevlist());
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Logged out, only the local list is redisplayed. Logged in, the list is fetched on a worker
     * thread and the result code is only logged, so a failed load still shows the current local
     * list.
     */
    public void refreshDeviceList() {
        if (!LuDataCenter.getInstance().isLogined()) {
            reloadData();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().loadUserDeviceList(true);
                Log.d(TAG, "loadUserDeviceList return " + ret);
                // reloadData has to run on the UI thread, so the worker thread only sends a
                // message.
                mUIHandler.sendEmptyMessage(g_reload_data_msg);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored.
        if (msg.what == g_reload_data_msg) {
            reloadData();
        }
    }

    /**
     * Maps state 1 to online, 2 to wrong password, 3 to sleeping and 4 to connecting; any other
     * value, 0 included, reads as offline.
     */
    private String stateDescrib(LuCameraModel camModel) {
        int state = camModel.state();
        if (state == 1) {
            return getString(R.string.scr_device_state_online);
        } else if (state == 2) {
            return getString(R.string.scr_device_state_invalid_pwd);
        } else if (state == 4) {
            return getString(R.string.scr_device_state_connecting);
        } else if (state == 3) {
            return getString(R.string.scr_device_state_sleeping);
        }
        return getString(R.string.scr_device_state_offline);
    }

    class LuDeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not follow a device when the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LuDeviceCellHolder holder;
            // Rows are recycled: a cell is inflated only when the ListView has none to reuse, and
            // its holder travels in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(m_context).inflate(R.layout.lu_device_list_cell, parent, false);
                holder = new LuDeviceCellHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LuDeviceCellHolder) convertView.getTag();
            }

            final LuCameraModel camModel = mDataList.get(position);
            holder.aliasTextView.setText(camModel.camAlias);
            holder.devidTextView.setText(getString(R.string.scr_device_id_format, camModel.devId));
            holder.stateTextView.setText(stateDescrib(camModel));
            // The live view saves the last picture of a camera to its previewPath when it closes.
            if (camModel.previewPath != null && new File(camModel.previewPath).exists()) {
                // Decoded at a quarter of the width and height, e.g. 1920x1080 becomes 480x270, on
                // the UI thread at every bind.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                holder.previewImageView.setImageBitmap(BitmapFactory.decodeFile(camModel.previewPath, options));
            } else {
                // Both branches set the image, so a recycled cell never shows another device's
                // picture.
                holder.previewImageView.setImageResource(R.mipmap.lu_scr_device_preview);
            }
            // Set again on every bind because the button is recycled with its cell; camModel is
            // captured for this row.
            holder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("devid", camModel.devId);
                    LuUtils.gotoActivity(m_context, LuRootSettingActivity.class, bundle);
                }
            });
            return convertView;
        }
    }

    /**
     * Looks up the cell's subviews once per inflation, so binding a row skips the lookups.
     */
    static class LuDeviceCellHolder {
        ImageView previewImageView;
        TextView aliasTextView;
        TextView devidTextView;
        TextView stateTextView;
        ImageButton settingButton;

        LuDeviceCellHolder(View view) {
            previewImageView = (ImageView) view.findViewById(R.id.preview_imageview);
            aliasTextView = (TextView) view.findViewById(R.id.alias_textview);
            devidTextView = (TextView) view.findViewById(R.id.devid_textview);
            stateTextView = (TextView) view.findViewById(R.id.state_textview);
            settingButton = (ImageButton) view.findViewById(R.id.setting_button);
        }
    }
}
