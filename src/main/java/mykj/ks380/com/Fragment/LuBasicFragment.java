/*
 * Base fragment giving subclasses a per-class log tag, the attached context, and a main-thread
 * Handler whose messages reach the overridable handleMessage.
 */
package mykj.ks380.com.Fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/*
 * Fragment 的最底层基类: TAG, 上下文, UI 线程消息
 */
public class LuBasicFragment extends Fragment {

    /**
     * getClass runs on the subclass, so each fragment logs under its own simple name.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * Null until onAttach.
     */
    public Context m_context = null;
    // 发到这里的消息交给 handleMessage(Message) 处理
    public Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LuBasicFragment.this.handleMessage(msg);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        m_context = context;
    }

    public void handleMessage(Message msg) {
    }
}
