/*
 * Holds the icon, title, detail, arrow and divider views of a general row, found once when the row
 * is inflated, so the adapter's updateHolder only sets their contents.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 普通行: 图标, 标题, 详情, 箭头
 */
public class LuGeneralItemViewHolde {

    public ImageView iconImageView = null;
    public TextView titleTextView = null;
    public TextView detailTextView = null;
    public ImageView arrowImageView = null;
    private View mBottomLine = null;

    public LuGeneralItemViewHolde(View view) {
        iconImageView = (ImageView) view.findViewById(R.id.lu_cell_icon);
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
        detailTextView = (TextView) view.findViewById(R.id.lu_cell_detail);
        arrowImageView = (ImageView) view.findViewById(R.id.lu_cell_arrow);
        mBottomLine = view.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        // GONE removes the divider and its height, which the SD file list uses for its last row.
        mBottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
