/*
 * Keeps the title view of a tip row, found once at inflation.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 提示文字行
 */
public class LuTipStringItemViewHolde {

    public TextView titleTextView = null;

    public LuTipStringItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
    }
}
