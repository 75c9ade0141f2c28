/*
 * Adapts a list of setting rows to a ListView, inflating one layout per known celltype. The screen
 * supplies holders through the callback interface: createHolder runs once per new row view and the
 * result is kept in the view's tag, and updateHolder fills it on every bind, so the screen, not
 * the adapter, decides row content.
 */
package mykj.ks380.com.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.R;

/*
 * 设置列表适配器: 每种 celltype 一个行布局, 行的 holder 由回调创建并存在行视图的 tag 里
 */
public class LuSettingAdapter extends BaseAdapter {

    /**
     * createHolder gets the freshly inflated row view; updateHolder gets whatever that call
     * returned, or null if no callback was set at inflation.
     */
    public interface LuSettingAdapterCallback {
        public Object createHolder(int position, View view);
        public void updateHolder(int position, Object holder);
    }

    // celltype: 0 general, 1 switch, 5 split, 7 corner button, 8 text edit, 9 check, 10 tip, 15 WiFi text edit
    private static final int[] g_cell_types = {0, 1, 5, 7, 8, 9, 10, 15};
    /**
     * The three arrays are parallel, indexed by typeIndex, e.g. celltype 8 is index 4, which picks
     * the text edit layout and its root id.
     */
    private static final int[] g_cell_layouts = {
            R.layout.lu_setting_cell_general,
            R.layout.lu_setting_cell_switch,
            R.layout.lu_setting_cell_split,
            R.layout.lu_setting_cell_corner_button,
            R.layout.lu_setting_cell_text_edit,
            R.layout.lu_setting_cell_check,
            R.layout.lu_setting_cell_tip,
            R.layout.lu_setting_cell_wifi_edit};
    private static final int[] g_cell_root_ids = {
            R.id.lu_cell_general_root,
            R.id.lu_cell_switch_root,
            R.id.lu_cell_split_root,
            R.id.lu_cell_corner_button_root,
            R.id.lu_cell_text_edit_root,
            R.id.lu_cell_check_root,
            R.id.lu_cell_tip_root,
            R.id.lu_cell_wifi_edit_root};

    private LayoutInflater mInflater = null;
    private LuSettingAdapterCallback mInterface = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();

    public LuSettingAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setInterface(LuSettingAdapterCallback inter) {
        mInterface = inter;
    }

    public void setDataList(List<LuSettingItem> dataList) {
        // The list is copied, so changes to the caller's list show only after the next
        // setDataList.
        mDataList = new ArrayList<LuSettingItem>(dataList);
        notifyDataSetChanged();
    }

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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per known celltype lets ListView recycle rows only between rows of the
        // same layout.
        return g_cell_types.length;
    }

    @Override
    public int getItemViewType(int position) {
        return typeIndex(mDataList.get(position).celltype);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = getItemViewType(position);
        View view = convertView;
        Object holder = null;
        // A recycled view is reused only when its root id matches the wanted layout, otherwise a
        // fresh one is inflated.
        if (view != null && view.getId() == g_cell_root_ids[index]) {
            holder = view.getTag();
        } else {
            view = mInflater.inflate(g_cell_layouts[index], parent, false);
            if (mInterface != null) {
                holder = mInterface.createHolder(position, view);
            }
            // Without a callback the tag holds null, and updateHolder is then skipped on every
            // bind.
            view.setTag(holder);
        }
        if (mInterface != null) {
            mInterface.updateHolder(position, holder);
        }
        return view;
    }

    // Unknown cell types are drawn as general rows.
    private int typeIndex(int celltype) {
        for (int i = 0; i < g_cell_types.length; ++i) {
            if (g_cell_types[i] == celltype) {
                return i;
            }
        }
        // A celltype not in g_cell_types maps to index 0.
        return 0;
    }
}
