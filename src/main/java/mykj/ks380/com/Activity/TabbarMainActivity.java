/*
 * Hosts the app's main screen, a bottom tab bar that swaps three fragments (device list, local
 * album, "more") in one container, and drives login and startup checks around them. onCreate
 * builds the tabs, requests storage permission, registers a receiver for device-state and
 * system-dialog broadcasts, then either routes to login or opens a live view for a "devid" passed
 * in the launch intent. Static flags (isNeedCheckLogin, isNeedCheckLocalDevice,
 * isNeedSelectDeviceSegment) let other screens request work that onResume performs once and then
 * clears. LuDialog commits come back through onLuDialogCommit, keyed by the dialog type constants,
 * and long device work runs on plain threads that post results back with runOnUiThread.
 */
package mykj.ks380.com.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.Login.LuLoginActivity;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.Fragment.LuDeviceListFragment;
import mykj.ks380.com.Fragment.LuLocalAlbumFragment;
import mykj.ks380.com.Fragment.LuMoreFragment;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;
import mykj.ks380.com.View.LuInputView;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes the permissions library generate TabbarMainActivityPermissionsDispatcher,
 * which onCreate and onRequestPermissionsResult call to route the storage permission outcome to
 * the annotated methods at the end of this class.
 */
@RuntimePermissions
public class TabbarMainActivity extends LuBasicActivity {
    private BottomNavigationView mNavigation;

    private LuDeviceListFragment mDevListFragment;
    private LuLocalAlbumFragment mAlbumFragment;
    private LuMoreFragment mMoreFragment;

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private LuGlobalIntentReceiver mGlobalReceiver = null;
    /**
     * Set by the first back press; a second press while it is still true exits the app, and
     * LuHandler clears it after the delay.
     */
    private boolean mWillBack = false;
    private final int g_reset_exit_msg = 1;
    private final LuHandler mHandler = new LuHandler();
    /**
     * Starts true so the first onCreate or onResume runs checkLoginState, which sets it to false;
     * other code can set it back to force another login check on the next resume.
     */
    public static boolean isNeedCheckLogin = true;
    public static boolean isNeedCheckLocalDevice = false;
    public static boolean isNeedSelectDeviceSegment = false;
    /**
     * Set to the latest instance in onCreate, giving other classes a static handle to this
     * activity.
     */
    public static TabbarMainActivity g_TabbarMainActivity = null;
    /**
     * Holds the camera whose password dialog is open, so onLuDialogCommit knows which model the
     * typed password belongs to.
     */
    LuCameraModel mInvalidPasswordCamera = null;
    /**
     * The two dialog type ids are handed to mDialog when a dialog is shown and come back in
     * onLuDialogCommit to tell the two commits apart.
     */
    final int LuDialogType_invalidPassword = 1;
    final int LuDialogType_syncLocalDevice = 2;
    /**
     * Switches the visible fragment and rebuilds the shared action bar for each tab; returning
     * true marks the item as selected, false for an unknown id leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Log.d("LuDeviceListFragment", "onNavigationItemSelected = " + item.getItemId());
            switch (item.getItemId()) {
                case R.id.navigation_devlist:
                    showCurrentFragmet(mDevListFragment);
                    applayCustomActionBar(getString(R.string.device_list_title));
                    ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.nav_add );
                    ((LuActionBar) mActionBar).showNormalLeftBtn(false );
                    return true;
                case R.id.navigation_album:
                    showCurrentFragmet(mAlbumFragment);
                    // The album tab lets its fragment set up the action bar itself, unlike the
                    // other two tabs, which configure it here.
                    mAlbumFragment.applayCustomActionBar();
                    return true;
                case R.id.navigation_more:
                    showCurrentFragmet(mMoreFragment);
                    applayCustomActionBar(getString(R.string.tabbar_mine));
                    ((LuActionBar) mActionBar).showNormalRightBtn(false );
                    ((LuActionBar) mActionBar).showNormalLeftBtn(false );
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so code reached from the calls below can already use the static
        // handle.
        g_TabbarMainActivity = this;

        setContentView(R.layout.activity_main_tabbar);
        Log.d(TAG, "--------------main activity oncreate");

        applayCustomActionBar(getString(R.string.device_list_title));
        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.nav_add );
        ((LuActionBar) mActionBar).showNormalLeftBtn(false );
        setupSubviews();

        // Goes through the generated dispatcher: permissionSucceed runs at once if storage access
        // is already granted, otherwise the system prompt is shown and the result arrives in
        // onRequestPermissionsResult.
        TabbarMainActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);

        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuGlobalIntentReceiver.LuDeviceStateUpdateIntentAction);
        // Lets the receiver see Home, recent-apps and lock presses, which Android reports as a
        // close-system-dialogs broadcast with a reason extra.
        filter.addAction( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );

        // The three-argument registerReceiver with an exported flag is only used from API 26 on;
        // older releases take the two-argument form.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            m_context.registerReceiver( mGlobalReceiver, filter, RECEIVER_EXPORTED);
        }
        else
        {
            m_context.registerReceiver( mGlobalReceiver, filter);
        }

        Log.d(TAG, "LuBasicApplication checkLoginState isNeedCheckLogin " + isNeedCheckLogin);
        // On the first launch this routes to login; otherwise, when notifications are enabled and
        // the device list is already loaded, a "devid" extra from a notification opens that
        // device's live view directly.
        if (isNeedCheckLogin) {
            checkLoginState();
        } else {
            if( LuBasicApplication.g_enableNotification ) {
                if ( LuDataCenter.getInstance().isLoadedDevice )
                {
                    Intent intent = this.getIntent();
                    Log.d(TAG, "LuBasicApplication checkLoginState 3333 intent " + intent);
                    if( null != intent ) {
                        Log.d(TAG, "LuBasicApplication checkLoginState 3333 intent extra " + intent.getExtras());
                    }
                    if( null != intent && intent.hasExtra("devid")) {
                        String devid = intent.getStringExtra("devid");
                        Log.d(TAG, "LuBasicApplication checkLoginState will open message " + devid + " after login..");
                        Bundle bundle = new Bundle();
                        bundle.putString("devid", devid);
                        LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
                    }
                }
            }
        }

        // Runs after setup so the reflection below does not delay the screens built above.
        closeAndroidPDialog();

        // The disclaimer dialog is skipped only for the two OEM builds named in the check; every
        // other build shows it without the privacy link.
        if (!(LuUtils.g_current_oem == LuUtils.g_oem_efocam || LuUtils.g_current_oem == LuUtils.g_oem_ks380))
            showPriDialog( false );
    }

    /**
     * Builds a non-cancelable dialog: accept just closes it, while reject exits the whole app, so
     * the user cannot reach the main screen without accepting.
     */
    private void showPriDialog( boolean includePrivacyStatements ) {
        View layout = initDialogView( includePrivacyStatements );
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle( includePrivacyStatements ?  getString(R.string.lu_privacy_dialog_title) : getString( R.string.exempt_statement_title ))
                .setView(layout)
                .setPositiveButton(getString(R.string.lu_privacy_dialog_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton(getString(R.string.lu_privacy_dialog_reject), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LuBasicApplication.shareInstance().exit(true);
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only once the dialog is shown, which is why this runs in the show
                // listener.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });
        Log.d(TAG, "start show privacy alert");
        dialog.show();
    }

    /**
     * Inflates pri_dialog and sizes its scroll area to 45 percent of the screen height, so long
     * text scrolls instead of pushing the buttons off screen; a 2000-pixel-high display gives a
     * 900-pixel scroll view.
     */
    private View initDialogView( boolean includePrivacyStatements ) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int deviceHeight = dm.heightPixels;
        ViewGroup viewGroupDialog = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pri_dialog, null);
        View scrollView = viewGroupDialog.findViewById(R.id.scrollView);
        scrollView.getLayoutParams().height = (int) (deviceHeight * 0.45);
        scrollView.requestLayout();
        // With privacy statements, the agreeTv line gets the privacy title appended as a clickable
        // span; without them that line is hidden and the body text is replaced with the disclaimer
        // content.
        if( includePrivacyStatements )
        {
            String text1 = getString(R.string.lu_privacy_dialog_tip2);
            // The title is wrapped in 《 》 corner brackets around the app name and the privacy
            // suffix, and it is appended after tip2 so the span offsets below can start at
            // text1.length().
            String yinsiTitle = "《" + getString(R.string.global_app_name) + getString(R.string.lu_privacy_dialog_tip3) + "》";
            SpannableString spannable = new SpannableString(text1 + yinsiTitle);
            //设置可点击文字的点击响应的处理
            spannable.setSpan(new URLSpan("") {
                @Override
                public void onClick(View view) {
                    //重写为空，点击时不打开链接
                }
            }, text1.length(), text1.length() + yinsiTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            //找到要设置点击事件的控件
            TextView agreeTv = (TextView)viewGroupDialog.findViewById(R.id.agreeTv);
            agreeTv.setText(spannable);
            agreeTv.setPadding(30, 15, 30, 10);
            agreeTv.setMovementMethod(LinkMovementMethod.getInstance()); //这里必须加这一句不然没有点击事件
        }
        else
        {
            View agreeTv = viewGroupDialog.findViewById(R.id.agreeTv);
            agreeTv.setVisibility(View.GONE);
            TextView tv_content = (TextView)viewGroupDialog.findViewById(R.id.tv_content);
            tv_content.setText( R.string.exempt_statement_content );
        }
        return viewGroupDialog;
    }

    /**
     * Uses reflection on two framework classes; each lookup has its own try so a failure in the
     * first does not stop the second, and any failure is only printed.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gets the current ActivityThread through its static currentActivityThread method and sets
        // its mHiddenApiWarningShown flag to true, so the framework treats its hidden-API warning
        // dialog as already shown.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates all three fragments up front so the tab listener and later calls can compare against
     * them and call into them by reference.
     */
    @Override
    public void setupSubviews() {

        mDevListFragment = new LuDeviceListFragment();
        mAlbumFragment = new LuLocalAlbumFragment();
        mMoreFragment = new LuMoreFragment();

        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mNavigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Selecting the device tab goes through mOnNavigationItemSelectedListener, so the device
        // list fragment is added and shown here as the first current fragment.
        mNavigation.setSelectedItemId(R.id.navigation_devlist);

    }

    /**
     * The flag is cleared first so the onResume that follows does not run the check again. In
     * cloud mode it always opens the login screen, passing along any "devid" extra; in local mode
     * it logs in locally and, given a "devid", opens that live view and asks it to check local
     * devices.
     */
    public void checkLoginState() {
        isNeedCheckLogin = false;
        if (!LuDefaultSetting.isLoginAsLocalMode(m_context)) {
            Intent intent = this.getIntent();
            Log.d(TAG, "LuBasicApplication checkLoginState 1111 intent " + intent);
            if( null != intent ) {
                Log.d(TAG, "LuBasicApplication checkLoginState 1111 intent extra " + intent.getExtras());
            }
            if( null != intent && intent.hasExtra("devid")) {
                String devid = intent.getStringExtra("devid");
                Log.d(TAG, "LuBasicApplication checkLoginState will open message " + devid + " after login..");
                Bundle bundle = new Bundle();
                bundle.putString("devid", devid);
                LuUtils.gotoActivity(m_context, LuLoginActivity.class, bundle);
            } else {
                LuUtils.gotoActivity(m_context, LuLoginActivity.class, null);
            }
        } else {
            LuDataCenter.getInstance().loginAsLocalMode();

            Intent intent = this.getIntent();
            Log.d(TAG, "LuBasicApplication checkLoginState 2222 intent " + intent);
            if( null != intent ) {
                Log.d(TAG, "LuBasicApplication checkLoginState 2222 intent extra " + intent.getExtras());
            }
            if( null != intent && intent.hasExtra("devid")) {
                String devid = intent.getStringExtra("devid");
                Log.d(TAG, "LuBasicApplication checkLoginState will open message " + devid + " with local login..");
                Bundle bundle = new Bundle();
                bundle.putString("devid", devid);
                LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
                // Sets the live-view activity's own static flag, not this class's
                // isNeedCheckLocalDevice.
                LuLiveviewActivity.isNeedCheckLocalDevice = true;
            }
        }
    }

    /**
     * The sync flag is cleared before the login test, so a call made while not logged in still
     * uses up the request. Each locally saved camera that the data center does not know is
     * collected; if there is at least one, a yes/no prompt lists their ids and a "yes" comes back
     * as LuDialogType_syncLocalDevice.
     */
    public void checkLocalDevices() {
        if (!LuDefaultSetting.isNeedSyncLocalDevice(m_context)) {
            return;
        }
        LuDefaultSetting.setNeedSyncLocalDevice(m_context, false);
        //已经登录才能执行下面操作
        if (!LuDataCenter.getInstance().isLogined()) {
            return;
        }
        List<LuCameraModel> list = LuDefaultSetting.getDeviceInfo(m_context);
        String needToAddDevids = "";
        List<LuCameraModel> needToAddCameraModels = new ArrayList<>();
        for (LuCameraModel model : list) {
            if (LuDataCenter.getInstance().camModelForDevID(model.devId) == null) {
                needToAddCameraModels.add(model);
                if (needToAddDevids.length() == 0) {
                    needToAddDevids += model.devId;
                } else {
                    // Ids are joined with the "、" separator, so local cameras A1 and B2 missing
                    // from the cloud give "A1、B2".
                    needToAddDevids += "、" + model.devId;
                }
            }
        }
        if (needToAddCameraModels.size() > 0) {
            mDialog.showPrompt(m_context, this, LuDialogType_syncLocalDevice,
                    String.format("本地模式下有设备(%s)未添加到云端，是否立即添加？", needToAddDevids));
            return;
        }
    }

    /**
     * Runs on the worker thread started in onLuDialogCommit, because addDevice is called in a loop
     * and its result is awaited. A return of 0 counts as success; any other value adds the id to
     * the failure text shown at the end.
     */
    public void doAddLocalDevices() {
        String addFailedDevidsStr = "";
        int addCount = 0;
        for (LuCameraModel camModel : LuDefaultSetting.getDeviceInfo(m_context)) {
            if (LuDataCenter.getInstance().camModelForDevID(camModel.devId) == null) {
                // Only the loading text changes per camera, and it must be set on the UI thread;
                // camModel can be captured because each loop variable is effectively final.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.setLoadTipText( getString(R.string.main_adding, camModel.devId) );
                    }
                });

                int ret = LuDataCenter.getInstance().addDevice(camModel.devId, camModel.camPwd, camModel.camAlias, false);
                if (ret != 0) {
                    if (addFailedDevidsStr.length() == 0) {
                        addFailedDevidsStr += camModel.devId;
                    } else {
                        addFailedDevidsStr += "、" + camModel.devId;
                    }
                } else {
                    addCount += 1;
                }
            }
        }
        // The user's device list is reloaded from the data center only when at least one add
        // succeeded, so a run where every add failed skips that reload.
        if (addCount > 0) {
            LuDataCenter.getInstance().loadUserDeviceList(true);
        }
        // A final copy is needed because the string was reassigned in the loop and the runnable
        // below captures it.
        final String finalAddFailedDevidsStr = addFailedDevidsStr;
        // The fragment refresh and the result prompt touch views, so they are posted to the UI
        // thread after all adds have finished.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDevListFragment != null) {
                    mDevListFragment.reloadData();
                }
                if (finalAddFailedDevidsStr.length() > 0) {
                    mDialog.showPromptOk(m_context, TabbarMainActivity.this, 0,
                            String.format("(%s)添加到云端失败，可能已经被其他用户添加", finalAddFailedDevidsStr));
                } else {
                    mDialog.showPromptOk(m_context, TabbarMainActivity.this, 0, "添加成功");
                }
            }
        });
    }

    /**
     * Handles a new launch intent while this activity already exists, using the same notification
     * and loaded-device checks as onCreate before opening the live view for the "devid" extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent..LuBasicApplication..g_enableNotification = " + LuBasicApplication.g_enableNotification + " intent = " + intent );
        if( LuBasicApplication.g_enableNotification ) {
            if ( LuDataCenter.getInstance().isLoadedDevice )
            {
                if( null != intent ) {
                    Log.d(TAG, "onNewIntent..LuBasicApplication..g_enableNotification = " + LuBasicApplication.g_enableNotification + " extras = " + intent.getExtras());
                }

                if( null != intent && intent.hasExtra("devid")) {
                    String devid = intent.getStringExtra("devid");
                    Log.d(TAG, "LuBasicApplication checkLoginState will open message " + devid + " after login..");
                    Bundle bundle = new Bundle();
                    bundle.putString("devid", devid);
                    LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "main destroyed");
        // The exception is swallowed so teardown still reaches super.onDestroy even if the
        // receiver was never registered.
        try {
            unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop....");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart....");
        // Turns notifications on each time the screen becomes visible, before the SDK setup below.
        LuBasicApplication.g_enableNotification = true;
        super.onStart();

        // Initializes the SDK, starts a LAN search and enables reconnection only while
        // didInitedSDK reports false, so later onStart calls skip all three.
        if (!LuDataCenter.getInstance().didInitedSDK()) {
            LuDataCenter.getInstance().initSDk();
            LuDataCenter.getInstance().searchLanDevices();
            LuDataCenter.getInstance().autoReconnectDevices();


        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each request flag is cleared before it is acted on, so a flag set by another screen is
        // handled exactly once; the device list is reloaded on every resume regardless.
        if (isNeedCheckLogin) {
            checkLoginState();
        }
        if (isNeedSelectDeviceSegment) {
            isNeedSelectDeviceSegment = false;
            mNavigation.setSelectedItemId(R.id.navigation_devlist);
        }
        if (isNeedCheckLocalDevice) {
            isNeedCheckLocalDevice = false;
            checkLocalDevices();
        }
        if (mDevListFragment != null) {
            mDevListFragment.reloadData();
        }
    }

    @Override
    public void onBackPressed() {
        // Double-press to exit: the first press shows a hint and schedules a reset after 2000 ms;
        // a second press before the reset exits and cancels the pending reset message.
        if (mWillBack) {
            LuBasicApplication.shareInstance().exit(true);
            mWillBack = false;
            mHandler.removeMessages(g_reset_exit_msg);
        } else {
            mWillBack = true;
            showMessage(m_context, getString(R.string.global_exit_confirm));
            mHandler.sendEmptyMessageDelayed(g_reset_exit_msg, 2000);
        }
    }

    /**
     * Safe to call from any thread because the fragment call is posted to the UI thread; it
     * assumes setupSubviews has already created the fragment.
     */
    public void refreshDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDevListFragment.refreshDeviceList();
            }
        });
    }

    /**
     * Called by the device list for a camera in the login-failed state; the commit of this dialog
     * is handled in onLuDialogCommit.
     */
    public void showInvalidPasswordDialog(LuCameraModel camModel) {
        // Remembers the camera before the dialog opens; the single password field starts empty and
        // the title includes the camera's id.
        mInvalidPasswordCamera = camModel;
        List<LuDialog.IptInFo> iptlst = new ArrayList<LuDialog.IptInFo>();
        iptlst.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.scr_device_pwd_placehold), ""));
        mDialog.showIpt(m_context, this, LuDialogType_invalidPassword, getString(R.string.scr_device_invalid_pwd_title, camModel.devId), false, iptlst);
    }

    @Override
    public void handleMessage(Message msg) {
        int msgType = msg.what;
        switch (msgType) {
        }
    }

    /**
     * Handles the two dialog types owned here and passes any other type to the base class.
     */
    @Override
    public void onLuDialogCommit(int dialogType) {
        if (dialogType == LuDialogType_invalidPassword) {
            // Index 0 is the only input that showInvalidPasswordDialog adds; the text is trimmed
            // and also written onto the in-memory model.
            String pwd = mDialog.getIptStrs().get(0).trim();
            mInvalidPasswordCamera.camPwd = pwd;//临时改变设备密码
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored password update runs on its own thread, while loginDevice below
                    // is called straight away on the current thread.
                    LuDataCenter.getInstance().updateCameraPassword(mInvalidPasswordCamera, pwd);
                }
            }).start();
            LuDataCenter.getInstance().loginDevice(mInvalidPasswordCamera.devId);
        } else if (dialogType == LuDialogType_syncLocalDevice) {
            // The loading dialog stays up while doAddLocalDevices runs on its worker thread, and
            // that method updates its text per camera.
            mDialog.showLoad(m_context, TabbarMainActivity.this, 0, 300000000L, "操作中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doAddLocalDevices();
                }
            }).start();
            // Returns early so the sync commit is not also passed to the base class.
            return;
        }
        super.onLuDialogCommit(dialogType);
    }

    /**
     * The fragment currently shown in the container, compared by reference; it starts null so the
     * first call only adds.
     */
    private Fragment mCurFragment = null;
    /**
     * Does nothing when asked for the fragment already shown. A fragment not yet added is added
     * over the hidden current one, and an added fragment is shown again by hiding the current one.
     * The already-added branch hides mCurFragment without a null check, relying on a current
     * fragment always existing once any fragment has been added.
     */
    public void showCurrentFragmet(Fragment fragment) {
        if (mCurFragment != fragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (!fragment.isAdded()) {
                if (mCurFragment != null) {
                    transaction.hide(mCurFragment).add(R.id.content_framelayout, fragment).commit();
                } else {
                    transaction.add(R.id.content_framelayout, fragment).commit();
                }
            } else {
                transaction.hide(mCurFragment).show(fragment).commit();
            }
            mCurFragment = fragment;
            // Shown device list and album fragments reload their data on every switch; the more
            // fragment does not.
            if (fragment == mDevListFragment) {
                mDevListFragment.reloadData();
            } else if (fragment == mAlbumFragment) {
                mAlbumFragment.reloadData();
            }
        }
    }

    @Override
    public void willEnterEditMode(boolean isEditMode)
    {
        // Acts only while the device list tab is current, opening the add-device screen; on other
        // tabs the call does nothing.
        if( mCurFragment == mDevListFragment ) {
            LuUtils.gotoActivity(m_context, LuAddDeviceActivity.class,null);
        }
    }


    /**
     * 下面的代码是为了实现运行时权限判断所需要添加的代码
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void permissionSucceed() {
        // Called by the generated dispatcher once both storage permissions are granted, which is
        // when the local directories can be created.
        Log.d(TAG, "permissionSucceed");
        LuFileManager.initLocalDir(m_context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can call permissionSucceed or the denied handlers.
        TabbarMainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");

        for( int i = 0; i < permissions.length; i++ )
        {
            if( permissions[i].equals( Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                int wr_ret = grantResults[i];
            }
        }
    }


    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }

    /**
     * An inner class so it can reach mDevListFragment of the enclosing activity. A device-state
     * broadcast reloads the list, and a close-system-dialogs broadcast is matched on its reason to
     * tell the application how to handle exiting.
     */
    class LuGlobalIntentReceiver extends BroadcastReceiver {
        public static final String LuDeviceStateUpdateIntentAction = "LuDeviceStateUpdateIntentAction";
        //系统对话框关闭原因的字段名
        private final String SYSTEM_DIALOG_REASON_KEY = "reason";
        //表示按了Home键
        private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        //表示按了最近任务键
        private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        //表示锁屏
        private final String SYSTEM_DIALOG_REASON_LOCK = "lock";

        @Override
        public void onReceive(Context context, Intent intent) {//广播接收后会进入这里
            String action = intent.getAction();
            if (intent.getAction().equals( LuGlobalIntentReceiver.LuDeviceStateUpdateIntentAction )) {
                // A missing "changed" extra defaults to true, so a bare device-state broadcast
                // still reloads the list.
                boolean changed = intent.getBooleanExtra( "changed", true);
                if (changed) {
                    if( mDevListFragment != null )
                        mDevListFragment.reloadData();
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Close-system-dialogs broadcasts can come without a reason; those are ignored.
                if (reason == null)
                    return;
                Log.d(TAG, "请问现在是按了什么键？-->" + reason);
                // Home passes (true, false), recent apps (false, false) and lock (true, true) to
                // setEnableExitAPP; any other reason changes nothing.
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {// 短按Home键
                    Log.d(TAG, "按了Home键");
                    LuBasicApplication.shareInstance().setEnableExitAPP(true, false);
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {// 最近任务键
                    Log.d(TAG, "按了最近任务列表");
                    LuBasicApplication.shareInstance().setEnableExitAPP(false, false);
                } else if (reason.equals(SYSTEM_DIALOG_REASON_LOCK)) {
                    Log.d(TAG, "按了锁屏键");
                    LuBasicApplication.shareInstance().setEnableExitAPP(true, true);
                }
            }
        }
    }

    private class LuActionBarDrawerToggle extends ActionBarDrawerToggle{
        public LuActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes){
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public LuActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes){
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
        }
    }

    /**
     * Created as a field while the activity is built, so it posts to the main thread that creates
     * the activity; its only case clears the back-press flag.
     */
    private class LuHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == g_reset_exit_msg) {
                mWillBack = false;
            }
        }

        /**
         * Overload that wraps a bare message code in a new Message before sending.
         */
        public void sendMessage(int what) {
            Message message = new Message();
            message.what = what;
            sendMessage(message);
        }
    }
}
