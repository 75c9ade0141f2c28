/*
 * Holds the icon, title, switch and divider of a switch row, found once at inflation, so each
 * rebind only sets contents.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 开关行: 图标, 标题, 开关
 */
public class LuSwitcherItemViewHolde {

    public ImageView iconImageView = null;
    public TextView titleTextView = null;
    public Switch switcherButton = null;
    private View mBottomLine = null;

    public LuSwitcherItemViewHolde(View view) {
        iconImageView = (ImageView) view.findViewById(R.id.lu_cell_icon);
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
        switcherButton = (Switch) view.findViewById(R.id.lu_cell_switch);
        mBottomLine = view.findViewById(R.id.lu_cell_bottom_line);
    }

    public void setOn(boolean on) {
        // Switch.setChecked calls any attached change listener when the state changes, so
        // rebinding a recycled row can trigger a listener set for its previous position.
        switcherButton.setChecked(on);
    }

    public void showBottomLint(boolean show) {
        mBottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
