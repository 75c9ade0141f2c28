/*
 * Configures an EditText in code as a styled single-line field whose keyboard and masking follow a
 * Type value. The four-argument constructor applies the background, 8dp padding, 15sp text, type,
 * hint and optional initial text. The XML constructor applies none of this styling.
 */
package mykj.ks380.com.View;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import mykj.ks380.com.R;

/*
 * 输入框: 文本, 密码, 数字(phone)
 */
public class LuInputView extends EditText {

    public enum Type {
        LuInputViewType_text,
        LuInputViewType_pwd,
        LuInputViewType_phone
    }

    public LuInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LuInputView(Context context, Type type, String placeholder, String text) {
        super(context);
        setBackgroundResource(R.drawable.lu_fw_input_bg);
        // Converts 8dp to pixels for the current screen density, e.g. 16 px at density 2.0, with
        // the cast truncating any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setSingleLine(true);
        setType(type);
        setHint(placeholder);
        if (text != null) {
            setText(text);
            // Places the cursor after the prefilled text instead of at the start.
            setSelection(text.length());
        }
    }

    /**
     * Any value other than pwd or phone, including null, falls through to plain text input without
     * throwing.
     */
    public void setType(Type type) {
        if (type == Type.LuInputViewType_pwd) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type == Type.LuInputViewType_phone) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
}
