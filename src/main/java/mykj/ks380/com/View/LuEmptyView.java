/*
 * Inflates a fixed layout into a vertically stacked, centred LinearLayout and keeps handles to its
 * image and text children, so a caller can show any message and picture, for example when a list
 * is empty.
 */
package mykj.ks380.com.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mykj.ks380.com.R;

/*
 * 列表为空时显示的图片和文字
 */
public class LuEmptyView extends LinearLayout {

    private ImageView mImageView = null;
    private TextView mTextView = null;

    public LuEmptyView(Context context) {
        this(context, null);
    }

    public LuEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Passing this with true attaches the inflated views as children of this LinearLayout; the
        // findViewById calls below depend on running after it.
        LayoutInflater.from(context).inflate(R.layout.lu_empty_view, this, true);
        mImageView = (ImageView) findViewById(R.id.lu_empty_image);
        mTextView = (TextView) findViewById(R.id.lu_empty_text);
    }

    /**
     * Both arguments are resource ids, not literal text or drawables, and each call replaces
     * whatever was shown before.
     */
    public void setEmptyInfo(int stringRes, int imageRes) {
        mTextView.setText(stringRes);
        mImageView.setImageResource(imageRes);
    }
}
