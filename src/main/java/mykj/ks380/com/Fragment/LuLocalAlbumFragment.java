/*
 * Lists the local file records in mDataList and tracks the selection as a set of dbIDs, which the
 * checkboxes, the select-all label and the deletion all read. Edit mode is toggled from the action
 * bar's text button, and entering or leaving it always clears the selection. Deletion goes through
 * a prompt dialog: on commit each selected file is removed from disk and its record from the
 * database, then the tab leaves edit mode and reloads. Files open in another app through a
 * FileProvider content URI with read access granted.
 */
package mykj.ks380.com.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuEmptyView;

/**
 * Album tab: the photos and recordings of LuLocalFileSQLiteOpenHelper, newest first. A tap opens
 * the file in the phone's viewer; in edit mode a tap selects it, and the selected files are deleted
 * from the disk and the database.
 */
public class LuLocalAlbumFragment extends LuRootBasicFragment {

    /**
     * Dialog id passed to showPrompt and matched in onLuDialogCommit.
     */
    private final int LuDialogType_delete = 1;

    /**
     * TabbarMainActivity creates this fragment and calls applayCustomActionBar right after adding
     * it, before it is attached, so the bar is reached through the activity itself.
     */
    private TabbarMainActivity mAct = TabbarMainActivity.g_TabbarMainActivity;
    private View mRootView = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private View mEditToolLayout = null;
    private Button mSelectAllButton = null;
    private LuAlbumAdapter mListAdapter = null;
    /**
     * Rows in the order queryAllModels returns them; list positions index into this list.
     */
    private List<LuLocalFileModel> mDataList = new ArrayList<LuLocalFileModel>();
    /**
     * dbIDs of the selected files, so a selection survives reloadData.
     */
    private Set<Long> mSelectedSet = new HashSet<Long>();
    /**
     * Read by setupSubviews too, because applayCustomActionBar can set it before the view exists.
     */
    private boolean mIsEditMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and reused.
        if (mRootView != null) {
            return mRootView;
        }
        View view = inflater.inflate(R.layout.fragment_lu_local_album, container, false);
        setupSubviews(view);
        mRootView = view;
        reloadData();
        return view;
    }

    public void setupSubviews(View view) {
        mEmptyView = (LuEmptyView) view.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.scr_album_empty_tip, R.mipmap.blank_photo_bg);
        mEditToolLayout = view.findViewById(R.id.edit_tool_layout);
        // The mode may have been set before the view existed, so the toolbar starts out matching
        // it.
        mEditToolLayout.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
        mSelectAllButton = (Button) view.findViewById(R.id.select_all_button);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects all unless every row is already selected; e.g. with 3 of 5 selected it
                // selects all five, with 5 of 5 it clears.
                willSelectAll(mSelectedSet.size() < mDataList.size());
            }
        });
        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected only a message is shown.
                if (mSelectedSet.size() == 0) {
                    showMessage(m_context, getString(R.string.scr_album_no_selected));
                    return;
                }
                // The selected count goes into the prompt, and the commit returns through
                // onLuDialogCommit with this id.
                mDialog.showPrompt(m_context, LuLocalAlbumFragment.this, LuDialogType_delete,
                        getString(R.string.scr_album_delete_tip, mSelectedSet.size()));
            }
        });

        mListView = (ListView) view.findViewById(R.id.listview);
        mListView.setEmptyView(mEmptyView);
        mListAdapter = new LuAlbumAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LuLocalFileModel model = mDataList.get(position);
                if (mIsEditMode) {
                    // Toggles the row: remove returns false when the id was not selected, and then
                    // it is added.
                    if (!mSelectedSet.remove(model.dbID)) {
                        mSelectedSet.add(model.dbID);
                    }
                    updateSelectAllButton();
                    mListAdapter.notifyDataSetChanged();
                } else {
                    openFile(model);
                }
            }
        });
    }

    /**
     * Sets the tab's bar: title and an edit button. The bar reports its right button to its
     * callback, TabbarMainActivity, whose willEnterEditMode serves the devices tab only; the text
     * button, which no other tab shows, is therefore pointed at this fragment's willEnterEditMode.
     */
    public void applayCustomActionBar() {
        mAct.applayCustomActionBar(mAct.getString(R.string.scr_album_title));
        LuActionBar actionBar = (LuActionBar) mAct.mActionBar;
        actionBar.showNormalLeftBtn(false);
        actionBar.findViewById(R.id.lu_bar_right_text_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                willEnterEditMode(!mIsEditMode);
            }
        });
        // The tab always comes back out of edit mode.
        willEnterEditMode(false);
    }

    public void reloadData() {
        // Called by TabbarMainActivity on tab switches, also before the view exists; the rows are
        // then built in onCreateView.
        if (mListAdapter == null) {
            return;
        }
        mDataList.clear();
        mDataList.addAll(LuLocalFileSQLiteOpenHelper.getInstance(m_context).queryAllModels());
        // Selections whose records are gone are dropped, so the prompt's count covers existing
        // rows only.
        Set<Long> dbIDs = new HashSet<Long>();
        for (LuLocalFileModel model : mDataList) {
            dbIDs.add(model.dbID);
        }
        mSelectedSet.retainAll(dbIDs);
        // The label follows the new row count; e.g. 3 selected out of 3 remaining rows reads as
        // all selected.
        updateSelectAllButton();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void willEnterEditMode(boolean enter) {
        mIsEditMode = enter;
        // The bar text is set even before the view exists.
        mSelectedSet.clear();
        ((LuActionBar) mAct.mActionBar).setNormalRightBtnText(mAct.getString(enter ? R.string.scr_album_done : R.string.scr_album_edit));
        // Before onCreateView there is no toolbar or list to update; setupSubviews applies the
        // mode later.
        if (mListAdapter != null) {
            mEditToolLayout.setVisibility(enter ? View.VISIBLE : View.GONE);
            updateSelectAllButton();
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void willSelectAll(boolean selectall) {
        // Rebuilds the set from scratch: either every dbID of the current rows or none.
        mSelectedSet.clear();
        if (selectall) {
            for (LuLocalFileModel model : mDataList) {
                mSelectedSet.add(model.dbID);
            }
        }
        updateSelectAllButton();
        mListAdapter.notifyDataSetChanged();
    }

    private void updateSelectAllButton() {
        // An empty list never reads as all selected, so the button then offers select all.
        boolean allSelected = mDataList.size() > 0 && mSelectedSet.size() == mDataList.size();
        mSelectAllButton.setText(allSelected ? R.string.scr_album_unselect_all : R.string.scr_album_select_all);
    }

    private void openFile(LuLocalFileModel model) {
        // The authority is the package name plus ".fileprovider", which has to match the declared
        // FileProvider; a path outside the directories that provider shares makes getUriForFile
        // throw.
        Uri uri = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".fileprovider", new File(model.filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // fileType 0 opens as JPEG, and any other value as MP4.
        intent.setDataAndType(uri, model.fileType == 0 ? "image/jpeg" : "video/mp4");
        // Without this grant the viewer app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no viewer for " + model.filePath);
            showMessage(m_context, getString(R.string.scr_album_no_viewer));
        }
    }

    @Override
    public void onLuDialogCommit(int dialotid) {
        // Walks the current rows, so only selected ids that still have a row are touched; a file
        // already missing from disk still has its record removed.
        if (dialotid == LuDialogType_delete) {
            LuLocalFileSQLiteOpenHelper helper = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
            for (LuLocalFileModel model : mDataList) {
                if (mSelectedSet.contains(model.dbID)) {
                    new File(model.filePath).delete();
                    helper.deleteModel(model);
                }
            }
            mDialog.close();
            showMessage(m_context, getString(R.string.scr_album_delete_succeed));
            // Leaving edit mode clears the selection before the reload.
            willEnterEditMode(false);
            reloadData();
            return;
        }
        // Other dialog ids go to the base class.
        super.onLuDialogCommit(dialotid);
    }

    class LuAlbumAdapter extends BaseAdapter {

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
            // Ids are database ids, so they stay with a file when rows move.
            return mDataList.get(position).dbID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LuAlbumCellHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(m_context).inflate(R.layout.lu_local_album_cell, parent, false);
                holder = new LuAlbumCellHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LuAlbumCellHolder) convertView.getTag();
            }

            LuLocalFileModel model = mDataList.get(position);
            String typeStr = getString(model.fileType == 0 ? R.string.scr_album_photo : R.string.scr_album_video);
            holder.typeTextView.setText(getString(R.string.scr_album_type_format, typeStr, model.devid));
            holder.timeTextView.setText(model.createTime);
            if (model.fileType == 0) {
                // A small copy is enough for the thumbnail, e.g. 1920x1080 is read as 240x135.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                // Decoded on the UI thread at every bind; a missing or unreadable file gives a
                // null bitmap and an empty thumbnail.
                holder.thumbImageView.setImageBitmap(BitmapFactory.decodeFile(model.filePath, options));
            } else {
                holder.thumbImageView.setImageResource(R.mipmap.lu_scr_album_video);
            }
            // Checkboxes appear only in edit mode; their state comes from the id set, so a
            // recycled cell shows its own row's state.
            holder.selectCheckBox.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            holder.selectCheckBox.setChecked(mSelectedSet.contains(model.dbID));
            return convertView;
        }
    }

    /**
     * Looks up the cell's subviews once per inflation, so binding a row skips the lookups.
     */
    static class LuAlbumCellHolder {
        ImageView thumbImageView;
        TextView typeTextView;
        TextView timeTextView;
        CheckBox selectCheckBox;

        LuAlbumCellHolder(View view) {
            thumbImageView = (ImageView) view.findViewById(R.id.thumb_imageview);
            typeTextView = (TextView) view.findViewById(R.id.type_textview);
            timeTextView = (TextView) view.findViewById(R.id.time_textview);
            selectCheckBox = (CheckBox) view.findViewById(R.id.select_checkbox);
        }
    }
}
