/*
 * Lists alarm messages from every camera in one list sorted by g_newest_first. loadMessages calls
 * LuDataCenter.loadMessage once per camera on a worker thread. handleMessage appends the pages,
 * updates mOldestIdMap and re-sorts, and the scroll listener starts the next round. In edit mode,
 * toggled by willEnterEditMode from the bar's right button, row taps fill mSelectedList. The
 * delete button confirms through a prompt, and committing it deletes those messages on a worker
 * thread. mIsLoading keeps scroll events from starting a second load while one is running.
 */
package mykj.ks380.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuMessageModel;
import mykj.ks380.com.R;
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuEmptyView;

/**
 * Alarm messages of all the account's cameras, newest first. Each camera is paged on its own;
 * the bar's right button switches to edit mode, where tapped rows are marked for deletion.
 */
public class LuMessageListActivity extends LuBasicActivity {

    /**
     * Message codes for mUIHandler. For the load result obj maps devid to its page (null when the
     * request failed) and arg1 is 1 for a page of older messages.
     */
    private static final int g_load_result_msg = 1;
    private static final int g_delete_result_msg = 2;

    /**
     * Dialog id of the delete prompt, checked in onLuDialogCommit.
     */
    private final int LuDialogType_delete = 1;

    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private Button mDeleteButton = null;
    private LuMessageAdapter mListAdapter = null;
    private List<LuCameraModel> mCameraList = new ArrayList<>();
    private List<LuMessageModel> mMessageList = new ArrayList<>();
    /**
     * Messages marked in edit mode; a row's checkbox is ticked when its model is in this list.
     */
    private List<LuMessageModel> mSelectedList = new ArrayList<>();
    /**
     * Oldest msgid loaded per camera. Only cameras whose last page came back full are kept, so the
     * map also tells which cameras may have older messages.
     */
    private Map<String, Long> mOldestIdMap = new HashMap<>();
    private boolean mIsLoading = false;
    private boolean mIsEditMode = false;

    /**
     * Orders by msgTime descending and, on equal times, by the larger msgid first. For example,
     * two messages at the same time with msgid 7 and 9 list 9 first, so pages from several cameras
     * interleave in a fixed order.
     */
    private static final Comparator<LuMessageModel> g_newest_first = new Comparator<LuMessageModel>() {
        @Override
        public int compare(LuMessageModel m1, LuMessageModel m2) {
            int ret = m2.msgTime.compareTo(m1.msgTime);
            return ret != 0 ? ret : Long.compare(m2.msgid, m1.msgid);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_message_list);

        mCameraList.addAll(LuDataCenter.getInstance().getDevlist());

        applayCustomActionBar(getString(R.string.mine_cell_alarm));
        ((LuActionBar) mActionBar).setNormalRightBtnText(getString(R.string.lu_mine_edit));
        ((LuActionBar) mActionBar).showNormalRightBtn(true);
        setupSubviews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only on the first appearance, so returning to the screen keeps the list and its
        // paging state.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadMessages(false);
        }
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mEmptyView = (LuEmptyView) findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_mine_message_empty, R.mipmap.blank_photo_bg);
        mDeleteButton = (Button) findViewById(R.id.delete_button);

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuMessageAdapter();
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!mIsEditMode) {
                    return;
                }
                LuMessageModel model = mMessageList.get(i);
                // remove returns false when the model was not selected, so a tap toggles it: the
                // first tap adds it, the second removes it.
                if (!mSelectedList.remove(model)) {
                    mSelectedList.add(model);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is showing: ask the cameras that may have more for older messages.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !mIsLoading && mOldestIdMap.size() > 0) {
                    // mIsLoading blocks the many scroll callbacks that follow until this load's
                    // result has been handled.
                    loadMessages(true);
                }
            }
        });
    }

    /**
     * @param isMore false: the newest page of every camera; true: the page before the oldest
     *               loaded message of every camera in mOldestIdMap.
     */
    public void loadMessages(final boolean isMore) {
        mIsLoading = true;
        // The start ids are copied here on the main thread; the worker reads only this copy, never
        // mOldestIdMap itself.
        final Map<String, Long> startIds = new HashMap<>();
        if (isMore) {
            startIds.putAll(mOldestIdMap);
        } else {
            for (LuCameraModel camera : mCameraList) {
                startIds.put(camera.devId, 0L);
            }
            // Only the first load shows the loading dialog; paging loads run without it, which is
            // why handleMessage closes it only when arg1 is 0.
            mDialog.showLoad(m_context, this, 0, 30000L, null);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, List<LuMessageModel>> pages = new HashMap<>();
                for (Map.Entry<String, Long> entry : startIds.entrySet()) {
                    // Each camera's page is requested in turn on this one thread, with 1 and start
                    // id 0 for the first page and 2 with the oldest msgid for older pages.
                    pages.put(entry.getKey(), LuDataCenter.getInstance().loadMessage(entry.getKey(), isMore ? 2 : 1, entry.getValue()));
                }

                Message pMsg = new Message();
                pMsg.what = g_load_result_msg;
                pMsg.arg1 = isMore ? 1 : 0;
                pMsg.obj = pages;
                mUIHandler.sendMessage(pMsg);
            }
        }).start();
    }

    /**
     * 删除按钮
     * @param v
     */
    public void deleteBtnAction(View v) {
        if (mSelectedList.size() == 0) {
            showMessage(m_context, getString(R.string.lu_mine_message_select_none));
            return;
        }
        // Nothing is deleted until the prompt is committed.
        mDialog.showPrompt(m_context, this, LuDialogType_delete,
                getString(R.string.lu_mine_message_delete_tip, mSelectedList.size()));
    }

    @Override
    public void onLuDialogCommit(int dialogType) {
        if (dialogType != LuDialogType_delete) {
            super.onLuDialogCommit(dialogType);
            return;
        }

        // A copy is sent, so selections changed while the request runs do not alter what is
        // deleted or later removed from the list.
        final List<LuMessageModel> delList = new ArrayList<>(mSelectedList);
        mDialog.showLoad(m_context, this, 0, 30000L, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().deleteMessages(delList);

                Message pMsg = new Message();
                pMsg.what = g_delete_result_msg;
                pMsg.arg1 = ret;
                pMsg.obj = delList;
                mUIHandler.sendMessage(pMsg);
            }
        }).start();
    }

    @Override
    public void willEnterEditMode(boolean edit) {
        // Entering or leaving edit mode clears the selection, so marks never carry over from one
        // edit session to the next.
        mIsEditMode = edit;
        mSelectedList.clear();
        ((LuActionBar) mActionBar).setNormalRightBtnText(getString(edit ? R.string.lu_mine_done : R.string.lu_mine_edit));
        mDeleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        if (msg.what == g_load_result_msg) {
            // arg1 0 marks the first load, the only one that opened the loading dialog.
            if (msg.arg1 == 0) {
                mDialog.close();
            }
            boolean failed = false;
            Map<String, List<LuMessageModel>> pages = (Map<String, List<LuMessageModel>>) msg.obj;
            for (Map.Entry<String, List<LuMessageModel>> entry : pages.entrySet()) {
                List<LuMessageModel> page = entry.getValue();
                // A failed or short page ends the paging of that camera.
                if (page == null) {
                    failed = true;
                    mOldestIdMap.remove(entry.getKey());
                    continue;
                }
                mMessageList.addAll(page);
                // A full page of g_server_msg_query_max_count messages may mean more exist, so its
                // smallest msgid becomes the next start id. For example, a full page with ids 130,
                // 120 and 115 stores 115.
                if (page.size() < LuMessageModel.g_server_msg_query_max_count) {
                    mOldestIdMap.remove(entry.getKey());
                } else {
                    long oldestId = page.get(0).msgid;
                    for (LuMessageModel model : page) {
                        oldestId = Math.min(oldestId, model.msgid);
                    }
                    mOldestIdMap.put(entry.getKey(), oldestId);
                }
            }
            // Pages are appended per camera, so the whole list is re-sorted to keep the newest
            // first across cameras.
            Collections.sort(mMessageList, g_newest_first);
            mListAdapter.notifyDataSetChanged();
            // Cleared only after the merge, so mIsLoading stays true for the whole round trip of a
            // load.
            mIsLoading = false;

            if (failed) {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_delete_result_msg) {
            mDialog.close();
            if (msg.arg1 == 0) {
                List<LuMessageModel> delList = (List<LuMessageModel>) msg.obj;
                // Rows are removed only on success; on failure the list and the selection stay as
                // they were.
                mMessageList.removeAll(delList);
                mSelectedList.removeAll(delList);
                mListAdapter.notifyDataSetChanged();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    private class LuMessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set on each call to keep a reused row from
            // showing an old checkbox state or old text.
            if (convertView == null) {
                convertView = LayoutInflater.from(m_context).inflate(R.layout.item_lu_mine_message, parent, false);
            }
            LuMessageModel model = mMessageList.get(position);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
            checkBox.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(mSelectedList.contains(model));

            // The camera may have been removed since the message came in; its id is shown then.
            LuCameraModel camera = LuDataCenter.getInstance().camModelForDevID(model.devid);
            String camName = camera != null ? camera.camAlias : model.devid;
            ((TextView) convertView.findViewById(R.id.message_content_textview)).setText(model.msgContent);
            ((TextView) convertView.findViewById(R.id.message_detail_textview)).setText(camName + "  " + model.msgTime);
            return convertView;
        }
    }
}
