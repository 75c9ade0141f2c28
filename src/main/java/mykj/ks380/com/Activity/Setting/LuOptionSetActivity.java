/*
 * Single-choice picker. It takes a title, a list of labels ("dataArr"), the selected index, an
 * optional tip and an "identify" tag from intent extras. It draws one check row per label, marks
 * the selected one, and adds a tip row when a tip is given. Tapping an option passes its position
 * and the tag to the static mInterface and then closes the screen. Callers have to call
 * setInterface before starting it, because no result intent is returned.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuCheckItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuTipStringItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;

public class LuOptionSetActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    // 接口
    public interface LuOptionSetActivityCallback {
        /**
         * newIndex is the tapped position in the caller's "dataArr", and identify is the caller's
         * "identify" extra sent back unchanged.
         */
        public boolean willChangeOption( int newIndex, String identify );
    }
    /**
     * A single static slot shared by every instance, so the most recent setInterface call decides
     * who receives the choice.
     */
    public static LuOptionSetActivityCallback mInterface = null;
    public static void setInterface( LuOptionSetActivityCallback inter ) {
        mInterface = inter;
    }
    /**
     * Callers pass this as the request code for startActivityForResult.
     */
    public static int LuOptionSetActivityOKResult = 10010;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView=null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();    // 标题数据
    /**
     * Read from the "index" extra. Only the row at this position is drawn checked.
     */
    private int mIndex = 0;                                     // 当前选中的序号
    /**
     * Read from the "tip" extra. When it is null or empty, no tip row is added.
     */
    private String mTipString = null;                           // 提示语
    private String mIdentify  = null;
    /**
     * Replaced in onCreate by the "dataArr" extra. Its size decides how many option rows are built
     * and which positions count as options.
     */
    private ArrayList<String> mDataSource = new ArrayList<>();
    public LuCameraModel mCamModel = null;



    /**
     * onLuDialogTimeOut closes the screen when a dialog of this type times out.
     */
    private final int LuDialogType_modify_ok = 1;               // 修改成功提示框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        // 获取Intent激活方数据
        Intent intent=this.getIntent();
        Bundle bundle = intent.getExtras();
        String title = bundle.getString("title");
        String deviceID = intent.getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID( deviceID );
        // 接收数据
        mIndex = bundle.getInt("index");
        mTipString = bundle.getString("tip");
        mIdentify = bundle.getString("identify");
        mDataSource = bundle.getStringArrayList("dataArr");
        // Custom Action Bar
        applayCustomActionBar( title );
        // setup subviews
        setupSubviews();
    }

    public void setupSubviews() {
        super.setupSubviews();
        mListView = findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter( m_context );
        mListAdapter.setInterface( this );
        mListView.setAdapter( mListAdapter );
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction( position );
            }
        });
        // 列表数据
        initTitleMap();
        reloadData();
    }

    /**
     * 加载页面数据
     */
    public void reloadData() {
        mDataList.clear();
        for( int i = 0; i < mDataSource.size(); ++i ) {
            // Celltype 9 is a check row whose id is its index as text. Every row except the last
            // gets the bottom-line flag. Example: two labels give ids "0" and "1" with flags true
            // and false.
            mDataList.add( new LuSettingItem( 9, Integer.valueOf(i).toString(), (i < (mDataSource.size() - 1)) ) );
        }
        if( mTipString != null && mTipString.length() > 0 ) {
            // The tip row is always appended after the options, so its position equals
            // mDataSource.size().
            mDataList.add( new LuSettingItem( 10, "tip" ) );
        }
        mListAdapter.setDataList( mDataList );
    }

    // Title Map
    public void initTitleMap() {
    }

    /**
     * Adapter Callback
     */
    public Object createHolder(int position, View view) {
        Object holder = null;
        LuSettingItem item = mDataList.get(position);
        if ( item.celltype == 9 ) {
            holder = new LuCheckItemViewHolde(view);
        } else if( item.celltype == 10 ) {
            holder = new LuTipStringItemViewHolde(view);
        }
        return holder;
    }

    public void updateHolder(int position, Object holderObject) {
        if( holderObject == null ) {
            return ;
        }
        LuSettingItem item = mDataList.get(position);
        if( item == null ) {
            return;
        }
        // Rows are told apart by position, not celltype, which depends on the tip row being last.
        // Example: with two labels, position 2 is the tip row and takes the else branch.
        if( position < mDataSource.size() ) {
            LuCheckItemViewHolde holder = (LuCheckItemViewHolde)holderObject;
            holder.titleTextView.setText( mDataSource.get( position ) );
            holder.setChecked( position == mIndex );
            holder.showBottomLint( item.bHasBottomLine );
        } else {
            LuTipStringItemViewHolde holder = (LuTipStringItemViewHolde)holderObject;
            holder.titleTextView.setText( mTipString );
        }
    }

    public void itemClickedAction( int index ) {
        LuSettingItem item = mDataList.get(index);
        if( item == null ) {
            return;
        }
        // The tip row is no option, so only option rows are reported. The callback's return value
        // is ignored, and the screen closes either way.
        if( mInterface != null && index < mDataSource.size() ) {
            mInterface.willChangeOption( index, mIdentify );
        }
        LuOptionSetActivity.this.finish();
    }

    @Override
    public void onLuDialogTimeOut(int what) {
        // The base handling runs first for every dialog type, and only the modify-ok type also
        // closes the screen.
        super.onLuDialogTimeOut( what );
        if( what == LuDialogType_modify_ok ) {
            LuOptionSetActivity.this.finish();
        }
    }
}
