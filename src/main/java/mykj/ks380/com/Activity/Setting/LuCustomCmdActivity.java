/*
 * Shows four buttons that send "setUserDefined" commands with a "FunctionNumber" to the camera
 * chosen by the "devid" extra. onTouch sends 1 to 4 while a button is pressed and 0 when it is
 * released or cancelled. The custom1BtnAction to custom4BtnAction handlers instead send 0 to 3 and
 * show a confirmation message. Every send goes through the LuDataCenter singleton using mCamModel,
 * which onCreate resolves before any listener is attached.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCustomCmdActivity extends LuBasicActivity implements View.OnTouchListener {

    /**
     * Looked up once in onCreate from the "devid" extra and passed unchanged to every
     * setDeviceParam call.
     */
    public LuCameraModel mCamModel = null;

    Button btn_custom_a;
    Button btn_custom_b;
    Button btn_custom_c;
    Button btn_custom_d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_cmd);
        // Get Camera Model
        Intent intent = getIntent();
        String deviceID = intent.getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID( deviceID );
        // Initialize Action Bar
        this.applayCustomActionBar( "自定义功能" );
        // Setup Subview
        setupSubviews();
    }

    public void setupSubviews() {
        super.setupSubviews();

        // The views must exist in activity_custom_cmd, which setContentView loads before
        // setupSubviews runs.
        btn_custom_a = (Button) findViewById(R.id.btn_custom_a);
        btn_custom_b = (Button) findViewById(R.id.btn_custom_b);
        btn_custom_c = (Button) findViewById(R.id.btn_custom_c);
        btn_custom_d = (Button) findViewById(R.id.btn_custom_d);

        // All four buttons share this activity as their touch listener, and onTouch tells them
        // apart by view id.
        btn_custom_a.setOnTouchListener(this);
        btn_custom_b.setOnTouchListener(this);
        btn_custom_c.setOnTouchListener(this);
        btn_custom_d.setOnTouchListener(this);

    }

    public void custom1BtnAction( View view ) {
        JSONObject param = new JSONObject();
        try {
            // Sends FunctionNumber 0, the same value onTouch sends on release, and then shows the
            // "A" message.
            param.put("FunctionNumber", 0);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message is shown even if building the JSON failed, because it sits outside the try
        // block.
        this.showMessage(this.m_context, "已发送指令 A");
    }

    public void custom2BtnAction( View view ) {
        JSONObject param = new JSONObject();
        try {
            param.put("FunctionNumber", 1);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.showMessage(this.m_context, "已发送指令 B");
    }

    public void custom3BtnAction( View view ) {
        JSONObject param = new JSONObject();
        try {
            param.put("FunctionNumber", 2);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.showMessage(this.m_context, "已发送指令 C");
    }

    public void custom4BtnAction( View view ) {
        JSONObject param = new JSONObject();
        try {
            param.put("FunctionNumber", 3);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.showMessage(this.m_context, "已发送指令 D");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared whole, so pointer-index bits in multi-touch events make a
        // secondary finger's down or up match none of these branches.
        int action = event.getAction();
        if ( action == MotionEvent.ACTION_DOWN ) {
            // 根据自定义按钮 ID 获取要发送的指令值
            int functionNumber = -1;
            switch (v.getId()) {
                case R.id.btn_custom_a:
                    functionNumber = 1;
                    break;
                case R.id.btn_custom_b:
                    functionNumber = 2;
                    break;
                case R.id.btn_custom_c:
                    functionNumber = 3;
                    break;
                case R.id.btn_custom_d:
                    functionNumber = 4;
                    break;
                default:
                    break;
            }
            // Example: pressing button C sets functionNumber to 3 and sends {"FunctionNumber":3}.
            // Lifting the finger later sends {"FunctionNumber":0} from the branch below.
            if ( functionNumber != -1) {
                JSONObject param = new JSONObject();
                try {
                    param.put("FunctionNumber", functionNumber);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if ( action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ) {
            // Release and cancel are not filtered by view id, so any view using this listener
            // sends 0 when the touch ends.
            JSONObject param = new JSONObject();
            try {
                param.put("FunctionNumber", 0);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setUserDefined", param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returning false leaves the event unconsumed, so the button still runs its normal press
        // and click handling.
        return false;
    }

}
