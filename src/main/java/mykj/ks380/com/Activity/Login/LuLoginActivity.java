/*
 * Logs in with the account and password fields, starts local mode, and runs registration and
 * password reset as a two-step dialog flow. Each server call runs on a new thread and posts its
 * LuDataCenter return code to mUIHandler. handleMessage then closes the loading dialog and acts on
 * the code on the main thread. Registration and reset share one path: committing the account
 * dialog stores mSMSAccount and asks for a code, and the code result opens the code-and-password
 * dialog. Committing that dialog calls regist or modifyPwdBySMSCode for the stored account. A
 * successful login goes through didLogin, which records the state and may forward to the live view
 * before closing.
 */
package mykj.ks380.com.Activity.Login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Activity.LuLiveviewActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

/**
 * Cloud login, or use without an account (local mode). Register and reset password go in two
 * input dialogs: the account, for which the server sends a code, then the code and the password.
 */
public class LuLoginActivity extends LuBasicActivity {

    /**
     * Message codes for mUIHandler. arg1 carries the LuDataCenter return code, 0 = success.
     */
    private static final int g_login_result_msg = 1;
    private static final int g_sms_code_result_msg = 2;
    private static final int g_register_result_msg = 3;
    private static final int g_reset_pwd_result_msg = 4;

    /**
     * Dialog ids handed to mDialog and returned in onLuDialogCommit.
     */
    private final int LuDialogType_registerAccount = 1;
    private final int LuDialogType_register = 2;
    private final int LuDialogType_resetAccount = 3;
    private final int LuDialogType_resetPwd = 4;

    /**
     * codeType of LuDataCenter.getSMSCode: 1 for a new account, 2 for resetting a password.
     */
    private static final int g_sms_code_type_register = 1;
    private static final int g_sms_code_type_reset = 2;

    private EditText mAccountEditText = null;
    private EditText mPwdEditText = null;
    /**
     * The account the code was sent to; the second dialog registers or resets it.
     */
    private String mSMSAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_login);
        // applayCustomActionBar must run before setupSubviews. setupSubviews casts mActionBar to
        // LuActionBar to hide the left button, which applayCustomActionBar has just created and
        // shown.
        applayCustomActionBar(getString(R.string.scr_login_title));
        setupSubviews();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        // There is nothing to go back to: the app is used logged in or in local mode.
        ((LuActionBar) mActionBar).showNormalLeftBtn(false);
        mAccountEditText = (EditText) findViewById(R.id.account_edittext);
        mPwdEditText = (EditText) findViewById(R.id.pwd_edittext);
    }

    @Override
    public void willReturnBack() {
        // The back key comes here too. TabbarMainActivity.checkLoginState opens this screen
        // whenever the app is neither logged in nor in local mode, so leaving it ends the app.
        LuBasicApplication.shareInstance().exit(true);
    }

    public void loginBtnAction(View v) {
        // Both fields are trimmed, so input of only spaces counts as empty and leading or trailing
        // spaces never reach login.
        final String account = mAccountEditText.getText().toString().trim();
        final String pwd = mPwdEditText.getText().toString().trim();
        if (account.length() == 0) {
            showMessage(m_context, getString(R.string.scr_login_account_empty));
            return;
        }
        if (pwd.length() == 0) {
            showMessage(m_context, getString(R.string.scr_login_pwd_empty));
            return;
        }
        // The loading dialog stays up until handleMessage receives g_login_result_msg and closes
        // it.
        mDialog.showLoad(m_context, this, 0, 30000000L, null);
        // login runs off the main thread; its return code comes back as arg1 of a
        // g_login_result_msg message, so all UI work stays in handleMessage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().login(account, pwd);
                Message msg = new Message();
                msg.what = g_login_result_msg;
                msg.arg1 = ret;
                mUIHandler.sendMessage(msg);
            }
        }).start();
    }

    public void localModeBtnAction(View v) {
        // No result message is awaited here; the screen closes as soon as loginAsLocalMode
        // returns.
        LuDataCenter.getInstance().loginAsLocalMode();
        finish();
    }

    public void registerBtnAction(View v) {
        // Both flows open the same one-field dialog, and only the dialog id differs. That id later
        // decides which codeType is requested and which code dialog follows.
        showAccountDialog(LuDialogType_registerAccount, getString(R.string.scr_login_register_title));
    }

    public void resetPwdBtnAction(View v) {
        showAccountDialog(LuDialogType_resetAccount, getString(R.string.scr_login_reset_title));
    }

    private void showAccountDialog(int dialogType, String title) {
        List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
        // The account dialog is prefilled with the trimmed login field, so an account already
        // typed for login need not be typed again.
        iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, getString(R.string.scr_login_account_placehold),
                mAccountEditText.getText().toString().trim()));
        mDialog.showIpt(m_context, this, dialogType, title, false, iptlst);
    }

    private void showCodeDialog(int dialogType, String title) {
        List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
        // Field order matters: onLuDialogCommit reads index 0 as the code and index 1 as the new
        // password.
        iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, getString(R.string.scr_login_code_placehold), ""));
        iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.scr_login_new_pwd_placehold), ""));
        mDialog.showIpt(m_context, this, dialogType, title, false, iptlst);
    }

    private void didLogin() {
        // The login is recorded both in LuDataCenter and in LuDefaultSetting, and the stored
        // local-mode flag is cleared so it does not stay set beside the login.
        LuDataCenter.getInstance().setLogined(true);
        // login() has loaded the device list; TabbarMainActivity acts on a notification's "devid"
        // only when this is set.
        LuDataCenter.getInstance().isLoadedDevice = true;
        LuDefaultSetting.setLoginState(m_context, true);
        LuDefaultSetting.setLoginAsLocalMode(m_context, false);
        // Devices added in local mode are offered for the cloud when the main screen resumes.
        TabbarMainActivity.isNeedCheckLocalDevice = true;

        // When this screen was opened with a "devid" extra, that id is passed on to
        // LuLiveviewActivity before this screen finishes, so the user lands on that camera's live
        // view.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("devid")) {
            Bundle bundle = new Bundle();
            bundle.putString("devid", intent.getStringExtra("devid"));
            LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
        }
        finish();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_login_result_msg) {
            mDialog.close();
            if (msg.arg1 == 0) {
                didLogin();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_sms_code_result_msg) {
            mDialog.close();
            // mSMSAccount was set on the main thread before the request thread started, so the
            // success text names the account the code went to.
            if (msg.arg1 == 0) {
                showMessage(m_context, getString(R.string.scr_login_code_sent, mSMSAccount));
                // arg2 is the account dialog that asked for the code.
                if (msg.arg2 == LuDialogType_registerAccount) {
                    showCodeDialog(LuDialogType_register, getString(R.string.scr_login_register_title));
                } else {
                    showCodeDialog(LuDialogType_resetPwd, getString(R.string.scr_login_reset_title));
                }
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_register_result_msg || msg.what == g_reset_pwd_result_msg) {
            mDialog.close();
            if (msg.arg1 == 0) {
                // The registered or reset account is put into the login field and the password
                // field is cleared, ready for a login with the new password.
                mAccountEditText.setText(mSMSAccount);
                mPwdEditText.setText("");
                showMessage(m_context, getString(msg.what == g_register_result_msg ?
                        R.string.scr_login_register_succeed : R.string.scr_login_reset_succeed));
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    @Override
    public void onLuDialogCommit(final int dialogType) {
        if (dialogType == LuDialogType_registerAccount || dialogType == LuDialogType_resetAccount) {
            // Index 0 is the only field of the account dialog built by showAccountDialog.
            final String account = mDialog.getIptStrs().get(0).trim();
            // An empty entry is refused with the dialog left open.
            if (account.length() == 0) {
                showMessage(m_context, getString(R.string.scr_login_account_empty));
                return;
            }
            // Stored before the request so the code dialog's commit registers or resets this same
            // account, even if the login field changes in between.
            mSMSAccount = account;
            // For example, the register account dialog (id 1) asks for codeType 1 and the reset
            // account dialog (id 3) for codeType 2.
            final int codeType = (dialogType == LuDialogType_registerAccount) ? g_sms_code_type_register : g_sms_code_type_reset;
            mDialog.showLoad(m_context, this, 0, 30000000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret = LuDataCenter.getInstance().getSMSCode(account, codeType);
                    Message msg = new Message();
                    msg.what = g_sms_code_result_msg;
                    msg.arg1 = ret;
                    // The asking dialog's id travels as arg2 so handleMessage knows whether to
                    // open the register or the reset code dialog.
                    msg.arg2 = dialogType;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        } else if (dialogType == LuDialogType_register || dialogType == LuDialogType_resetPwd) {
            List<String> strArr = mDialog.getIptStrs();
            final String code = strArr.get(0).trim();
            final String pwd = strArr.get(1).trim();
            // The code is checked before the password, so with both empty only the code message
            // shows.
            if (code.length() == 0) {
                showMessage(m_context, getString(R.string.scr_login_code_empty));
                return;
            }
            if (pwd.length() == 0) {
                showMessage(m_context, getString(R.string.scr_login_pwd_empty));
                return;
            }
            mDialog.showLoad(m_context, this, 0, 30000000L, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    // One thread serves both flows; the message code chosen here tells
                    // handleMessage which success text to show.
                    if (dialogType == LuDialogType_register) {
                        msg.what = g_register_result_msg;
                        msg.arg1 = LuDataCenter.getInstance().regist(mSMSAccount, pwd, code);
                    } else {
                        msg.what = g_reset_pwd_result_msg;
                        msg.arg1 = LuDataCenter.getInstance().modifyPwdBySMSCode(mSMSAccount, pwd, code);
                    }
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        } else {
            // Any other dialog id falls to the base class, which logs and closes the dialog.
            super.onLuDialogCommit(dialogType);
        }
    }
}
