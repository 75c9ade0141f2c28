/*
 * Keeps the confirm button of a rounded-button row, found once at inflation.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.Button;

import mykj.ks380.com.R;

/*
 * 圆角按钮行
 */
public class LuCornerButtonItemViewHolde {

    public Button confirmButton = null;

    public LuCornerButtonItemViewHolde(View view) {
        confirmButton = (Button) view.findViewById(R.id.lu_cell_confirm_btn);
    }
}
