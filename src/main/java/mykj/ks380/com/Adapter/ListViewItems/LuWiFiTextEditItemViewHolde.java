/*
 * Holds the title, input, search button and divider of a Wi-Fi name input row. The search button
 * is public and gets no listener here, so the screen binding the row attaches its own.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * WiFi 名称输入行: 标题, 输入框, 搜索按钮
 */
public class LuWiFiTextEditItemViewHolde {

    public TextView titleTextView = null;
    public EditText editTextView = null;
    public ImageButton mSearchBtn = null;
    private View mBottomLine = null;

    public LuWiFiTextEditItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
        editTextView = (EditText) view.findViewById(R.id.lu_cell_edit);
        mSearchBtn = (ImageButton) view.findViewById(R.id.lu_cell_search_btn);
        mBottomLine = view.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        mBottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
