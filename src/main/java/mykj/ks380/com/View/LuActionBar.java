/*
 * Custom title bar that inflates lu_action_bar and connects its buttons to a LuActionBarCallback.
 * The left button asks to go back. Both right-button variants share one listener that toggles an
 * edit flag and reports it. Setters choose whether the right side shows an image or text, and the
 * visibility helpers respect that choice.
 */
package mykj.ks380.com.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 自定义标题栏: 左侧返回按钮, 居中标题, 右侧按钮(图片或文字)
 */
public class LuActionBar extends RelativeLayout {

    public interface LuActionBarCallback {
        public void willReturnBack();
        public void willEnterEditMode(boolean enter);
        public void willSelectAll(boolean selectall);
    }

    private LuActionBarCallback mInterface = null;
    private ImageButton mLeftBtn = null;
    private TextView mTitleTextView = null;
    private ImageButton mRightImageBtn = null;
    private Button mRightTextBtn = null;
    /**
     * Records which right button is in use, so showNormalRightBtn reveals the correct one.
     */
    private boolean mRightIsText = false;
    /**
     * Starts false and flips on every right tap. No setter resets it, so the flag carries over
     * when the right button is reconfigured.
     */
    private boolean mEditFlag = false;

    public LuActionBar(Context context, LuActionBarCallback callback) {
        super(context);
        mInterface = callback;
        setBackgroundResource(R.color.lu_fw_bar_bg);
        LayoutInflater.from(context).inflate(R.layout.lu_action_bar, this, true);
        mLeftBtn = (ImageButton) findViewById(R.id.lu_bar_left_btn);
        mTitleTextView = (TextView) findViewById(R.id.lu_bar_title);
        mRightImageBtn = (ImageButton) findViewById(R.id.lu_bar_right_img_btn);
        mRightTextBtn = (Button) findViewById(R.id.lu_bar_right_text_btn);

        mLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willReturnBack();
                }
            }
        });
        OnClickListener rightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap reports true and the second false. The image and text buttons
                // share this flag.
                mEditFlag = !mEditFlag;
                if (mInterface != null) {
                    mInterface.willEnterEditMode(mEditFlag);
                }
            }
        };
        mRightImageBtn.setOnClickListener(rightListener);
        mRightTextBtn.setOnClickListener(rightListener);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setNormalRightBtnSrc(int resId) {
        mRightIsText = false;
        mRightImageBtn.setImageResource(resId);
        mRightTextBtn.setVisibility(View.GONE);
        mRightImageBtn.setVisibility(View.VISIBLE);
    }

    public void setNormalRightBtnText(String text) {
        mRightIsText = true;
        mRightTextBtn.setText(text);
        mRightImageBtn.setVisibility(View.GONE);
        mRightTextBtn.setVisibility(View.VISIBLE);
    }

    public void showNormalLeftBtn(boolean show) {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        mLeftBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void showNormalRightBtn(boolean show) {
        // Exactly one of the two right buttons is shown when show is true, and neither when it is
        // false.
        mRightTextBtn.setVisibility((show && mRightIsText) ? View.VISIBLE : View.GONE);
        mRightImageBtn.setVisibility((show && !mRightIsText) ? View.VISIBLE : View.GONE);
    }
}
