/*
 * Holds the views of a single-choice row so the adapter's updateHolder can set title, check mark
 * and divider without searching the row again.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 单选行: 标题, 选中标记
 */
public class LuCheckItemViewHolde {

    public TextView titleTextView = null;
    private ImageView mCheckImageView = null;
    private View mBottomLine = null;

    public LuCheckItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
        mCheckImageView = (ImageView) view.findViewById(R.id.lu_cell_check);
        mBottomLine = view.findViewById(R.id.lu_cell_bottom_line);
    }

    public void setChecked(boolean checked) {
        // INVISIBLE, not GONE, keeps the mark's space, so titles stay aligned whether checked or
        // not.
        mCheckImageView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    public void showBottomLint(boolean show) {
        mBottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
