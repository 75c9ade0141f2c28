/*
 * Holds an input row whose right button toggles the field between masked and plain text. The
 * button's click listener flips mIsSecret through setSecret, which also keeps the cursor and the
 * button's selected state in step with the mode.
 */
package mykj.ks380.com.Adapter.ListViewItems;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 输入行: 标题, 输入框, 右侧按钮(切换密码明文/密文)
 */
public class LuTextEditItemViewHolde {

    public TextView titleTextView = null;
    public EditText editTextView = null;
    private ImageButton mRightBtn = null;
    private View mBottomLine = null;
    private boolean mIsSecret = false;

    public LuTextEditItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.lu_cell_title);
        editTextView = (EditText) view.findViewById(R.id.lu_cell_edit);
        mRightBtn = (ImageButton) view.findViewById(R.id.lu_cell_right_btn);
        mBottomLine = view.findViewById(R.id.lu_cell_bottom_line);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSecret(!mIsSecret);
            }
        });
    }

    public void showRightBtn(boolean show) {
        mRightBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSecret(boolean secret) {
        mIsSecret = secret;
        // A null transformation method shows the text as typed; the password method masks it.
        editTextView.setTransformationMethod(secret ? PasswordTransformationMethod.getInstance() : null);
        // Moves the cursor back to the end after the display mode changes, so the user keeps
        // typing where they were.
        editTextView.setSelection(editTextView.getText().length());
        // The button is selected while the text is plain, so its selected-state drawable shows the
        // current mode.
        mRightBtn.setSelected(!secret);
    }

    public void showBottomLint(boolean show) {
        mBottomLine.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
