/*
 * Shows a camera's clock settings and pushes the phone's current time to it. The device id comes
 * in through the intent and selects a camera model from LuDataCenter. On first resume a
 * "GetDevDateTime" query is sent, and the reply arrives later as a broadcast that fills mTimeInfo
 * and redraws three rows: date-time, weekday and time zone. Picking a zone in LuOptionSetActivity
 * changes only the local mTimeInfo. willEnterEditMode sends "setDevDateTime" with the phone's time
 * and the held zone. The reply or the dialog timeout is then turned into a g_synctime_result
 * message that closes the loading dialog and reports the outcome.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.DateUtil;
import mykj.ks380.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class LuSyncTimeActivity extends LuBasicActivity
implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback
{
    /**
     * Row keys for the three cells. They only need to be distinct, because they are used both as
     * mTitleMap keys and as switch labels in updateHolder and itemClickedAction.
     */
    private final String    g_timezone_cell     = "g_timezone_cell";
    private final String    g_device_time_cell  = "g_mobile_time_cell";
    private final String    g_week_cell         = "g_week_cell";
    /**
     * Weekday names, Sunday first, indexed by the digit at the end of the device's s8DateTime
     * string.
     */
    private     ArrayList<String>   mWeekArr;

    private LuSettingAdapter    mListAdapter = null;
    private ListView            mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    /**
     * Camera whose clock is shown; its devId filters incoming broadcasts and it is the target of
     * every get and set call.
     */
    public  LuCameraModel       mCamModel = null;
    /**
     * Device reply to "GetDevDateTime"; it stays null until the first broadcast arrives, and each
     * read path checks for that before using it.
     */
    private JSONObject          mTimeInfo = null;

    private LuDeviceParamReceiver   mParamReceiver = null;
    /**
     * Type tag given to the loading dialog for the set request, so that onLuDialogTimeOut can tell
     * this dialog's timeout apart.
     */
    private static final int        LuDialogType_setTime = 2;

    private static final int RT_TIMEZONE_InternationalDateLineWest					= 0;		//国际日期变更线西(GMT-12:00)
    private static final int RT_TIMEZONE_MidwayIslandSamoa							= 1;		//中途岛萨摩亚(GMT-11:00)
    private static final int RT_TIMEZONE_Hawaii										= 2;		//夏威夷(GMT-10:00)
    private static final int RT_TIMEZONE_Alaska										= 3;		//阿拉斯加(GMT-9:00）
    private static final int RT_TIMEZONE_TijuanaCalifornian							= 4;		//提华纳加州(GMT-8:00)
    private static final int RT_TIMEZONE_PacificTimeUSCanada						= 5;		//(美国和加拿大)太平洋时间(GMT-8:00)
    private static final int RT_TIMEZONE_MountainTimeUSCanada						= 6;		//(美国和加拿大)山地时间(GMT-7:00)
    private static final int RT_TIMEZONE_ChihuahuaLapazMazatlan						= 7;		//奇瓦瓦、拉巴斯、马萨特兰(GMT-7:00)
    private static final int RT_TIMEZONE_Arizona										= 8;		//亚利桑那(GMT-7:00)
    private static final int RT_TIMEZONE_Saskatchewan								= 9;		//萨斯喀彻温省(GMT-7:00)
    private static final int RT_TIMEZONE_GuaddlajaraMexicoCityMonterrey				= 10;		//瓜达拉哈拉，墨西哥市，蒙特雷(GMT-6:00)
    private static final int RT_TIMEZONE_CentralTimeUSCanada						= 11;		//（美国和加拿大）中部时间(GMT-6:00)
    private static final int RT_TIMEZONE_CentralAmerica								= 12;		//中美(GMT-6:00)
    private static final int RT_TIMEZONE_BogotaLimaQuito							= 13;		//波哥大、利马、基多(GMT-5:00)
    private static final int RT_TIMEZONE_EasternTimeUSCanada						= 14;		//（美国和加拿大）东部时间(GMT-5:00)
    private static final int RT_TIMEZONE_IndianaEast									= 15;		//印地安纳州东部(GMT-5:00)
    private static final int RT_TIMEZONE_Caracas										= 16;		//加拉加斯(GMT-4:30)
    private static final int RT_TIMEZONE_AtlanticTimeCanada							= 17;		//（加拿大）大西洋时间(GMT-4:00)
    private static final int RT_TIMEZONE_GeorgetownLapazSanJuan						= 18;		//乔治敦，拉巴斯，圣胡安(GMT-4:00)
    private static final int RT_TIMEZONE_Santiago									= 19;		//圣地亚哥(GMT-4:00)
    private static final int RT_TIMEZONE_NenfoundLand								= 20;		//纽芬兰和拉布拉多(GMT-3:30)
    private static final int RT_TIMEZONE_Brasilia									= 21;		//巴西利亚(GMT-3:00)
    private static final int RT_TIMEZONE_BuenosAiresGeorgentown						= 22;		//布宜诺斯艾利斯，乔治敦(GMT-3:00)
    private static final int RT_TIMEZONE_Greenland									= 23;		//格陵兰(GMT-3:00)
    private static final int RT_TIMEZONE_MidAtlantic									= 24;		//中大西洋群岛(GMT-2:00)
    private static final int RT_TIMEZONE_CapeVerdeIs									= 25;		//佛得角(GMT-1:00)
    private static final int RT_TIMEZONE_Azores										= 26;		//亚速尔群岛(GMT-1:00)
    private static final int RT_TIMEZONE_GreenwichMeanTimeDublinEdinburghLisbonLondon = 27;		//格林威治时间：都柏林，爱丁堡，里斯本，伦敦(GMT-0:00)
    private static final int RT_TIMEZONE_Casablanca									= 28;		//卡萨布兰卡，蒙罗维亚(GMT-0:00)
    private static final int RT_TIMEZONE_Monrovia									= 29;		//卡萨布兰卡，蒙罗维亚(GMT-0:00)
    private static final int RT_TIMEZONE_AmsterdamBerlinBernRomeStockholmVienna		= 30;		//中欧时间：阿姆斯特丹，柏林，伯尔尼，罗马，斯德哥尔摩，维也纳(GMT+1:00)
    private static final int RT_TIMEZONE_BelgradeBratislavaBudapestLjubljanaPrague	= 31;		//塞尔维亚时间：贝尔格莱德，布拉迪斯拉发，布达佩斯，卢布尔雅那，布拉格(GMT+1:00)
    private static final int RT_TIMEZONE_BrusselsCopenhagenMadridParis				= 32;		//布鲁塞尔、哥本哈根、马德里、巴黎(GMT+1:00)
    private static final int RT_TIMEZONE_SarajevoSkopjeWarsawZagreb					= 33;		//萨拉热窝、斯科普里、华沙、萨格勒布(GMT+1:00)
    private static final int RT_TIMEZONE_WestCentralAfrica							= 34;		//非洲中部中欧(GMT+1:00)
    private static final int RT_TIMEZONE_RarePretoria									= 35;		//罗马尼亚时间：布加勒斯特、比勒陀利亚(GMT+2:00)
    private static final int RT_TIMEZONE_HelsinkiKyivRigaSofiaTallinnVilnius		= 36;		//赫尔辛基、基辅、里加、索菲亚、塔林、维尔纽斯(GMT+2:00)
    private static final int RT_TIMEZONE_Cairo										= 37;		//开罗(GMT+2:00)
    private static final int RT_TIMEZONE_Minsk										= 38;		//明斯克(GMT+2:00)
    private static final int RT_TIMEZONE_AthensBucharestIstanbul					= 39;		//雅典，布加勒斯特，伊斯坦布尔(GMT+2:00)
    private static final int RT_TIMEZONE_Jerusalem									= 40;		//耶路撒冷(GMT+2:00)
    private static final int RT_TIMEZONE_Baghdad										= 41;		//巴格达(GMT+3:00)
    private static final int RT_TIMEZONE_Tbilisi										= 42;		//第比利斯(GMT+3:00)
    private static final int RT_TIMEZONE_KuwaitRiyadh								= 43;		//科威特、里雅得(GMT+3:00)
    private static final int RT_TIMEZONE_MoscowStPetersburgVolgograd				= 44;		//莫斯科，圣彼得堡，伏尔加格勒(GMT+3:00)
    private static final int RT_TIMEZONE_Nairobi										= 45;		//内罗毕(GMT+3:00)
    private static final int RT_TIMEZONE_Tehran										= 46;		//德黑兰(GMT+3:30)
    private static final int RT_TIMEZONE_AbuDhabiMuscat								= 47;		//阿布扎比，马斯喀特(GMT+4:00)
    private static final int RT_TIMEZONE_BakuYerevan									= 48;		//巴库，埃里温(GMT+4:00)
    private static final int RT_TIMEZONE_Kabul										= 49;		//喀布尔(GMT+4:30)
    private static final int RT_TIMEZONE_Tashkent									= 50;		//塔什干(GMT+5:00)
    private static final int RT_TIMEZONE_Ekaterinburg								= 51;		//叶卡捷琳堡(GMT+5:00)
    private static final int RT_TIMEZONE_IslamabadKarachi							= 52;		//伊斯兰堡，卡拉奇(GMT+5:00)
    private static final int RT_TIMEZONE_ChennaiKolkataMumbaiNewDelhi				= 53;		//清奈、加尔各答、孟买、新德里(GMT+5:30)
    private static final int RT_TIMEZONE_Kathmandu									= 54;		//加德满都(GMT+5:45)
    private static final int RT_TIMEZONE_AlmatyNovosibirsk							= 55;		//阿拉木图，新西伯利亚(GMT+6:00)
    private static final int RT_TIMEZONE_AstanaDhaka									= 56;		//阿斯塔纳，达卡(GMT+6:00)
    private static final int RT_TIMEZONE_Rangoon										= 57;		//仰光(GMT+6:30)
    private static final int RT_TIMEZONE_Krasnoyarsk									= 58;		//克拉斯诺亚尔斯克(GMT+7:00)
    private static final int RT_TIMEZONE_BangkokHanoiJakarta						= 59;		//曼谷、河内、雅加达(GMT+7:00)
    private static final int RT_TIMEZONE_BeijingChongqingHongKongUrumqi				= 60;		//北京，重庆，香港，乌鲁木齐(GMT+8:00)
    private static final int RT_TIMEZONE_KualaLumpurSingapore						= 61;		//吉隆坡，新加坡(GMT+8:00)
    private static final int RT_TIMEZONE_Perth										= 62;		//珀斯(GMT+8:00)
    private static final int RT_TIMEZONE_Taipei										= 63;		//台北(GMT+8:00)
    private static final int RT_TIMEZONE_IrkutskUlaanBataar							= 64;		//伊尔库茨克、乌兰巴托(GMT+8:00)
    private static final int RT_TIMEZONE_OsakaSapporoTokyo							= 65;		//大阪，札幌，东京(GMT+9:00)
    private static final int RT_TIMEZONE_Seoul										= 66;		//首尔(GMT+9:00)
    private static final int RT_TIMEZONE_Yakutsk										= 67;		//雅库茨克(GMT+9:00)
    private static final int RT_TIMEZONE_Adelaide										= 68;		//阿德莱德(GMT+9:30)
    private static final int RT_TIMEZONE_Brisbane										= 69;		//布里斯班(GMT+10:00)
    private static final int RT_TIMEZONE_Vladivostok									= 70;		//符拉迪沃斯托克(GMT+10:00)
    private static final int RT_TIMEZONE_GuamMoresby									= 71;		//关岛，莫兹比港(GMT+10:00)
    private static final int RT_TIMEZONE_Hobart										= 72;		//霍巴特(GMT+10:00)
    private static final int RT_TIMEZONE_CanberraMelbourneSydney					= 73;		//堪培拉，墨尔本，悉尼(GMT+10:00)
    private static final int RT_TIMEZONE_MagadanSolomonNewCaledonia					= 74;		//马加丹，所罗门，新喀里多尼亚(GMT+11:00)
    private static final int RT_TIMEZONE_AucklandWellington							= 75;		//奥克兰，惠灵顿(GMT+12:00)
    private static final int RT_TIMEZONE_FijiKamchatkaMarshallIs					= 76;		//斐济，堪察加半岛，马绍尔群岛(GMT+12:00)
    private static final int RT_TIMEZONE_Nukualofa									= 77;		//努库阿洛法(GMT+13:00)

    /**
     * Offset labels in the same order as the RT_TIMEZONE constants, so a device u8TimeZone value
     * indexes it directly: index 16 gives "UTC-4:30" and index 60 gives "UTC+8:00". The 78 entries
     * cover indices 0 to 77.
     */
    private ArrayList<String>   mTimezoneArr     = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intent = getIntent();
        final String devid = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        // The model is looked up once here; the receiver and both device calls rely on it.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);

        // The right action-bar button is relabelled as save.
        applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        mWeekArr = new ArrayList<>(Arrays.asList(
                "星期日",
                "星期一",
                "星期二",
                "星期三",
                "星期四",
                "星期五",
                "星期六"
        ));



        mTimezoneArr.addAll(Arrays.asList(
                "UTC-12:00",
                "UTC-11:00",
                "UTC-10:00",
                "UTC-9:00",
                "UTC-8:00",
                "UTC-8:00",
                "UTC-7:00",
                "UTC-7:00",
                "UTC-7:00",
                "UTC-7:00",
                "UTC-6:00",
                "UTC-6:00",
                "UTC-6:00",
                "UTC-5:00",
                "UTC-5:00",
                "UTC-5:00",
                "UTC-4:30",
                "UTC-4:00",
                "UTC-4:00",
                "UTC-4:00",
                "UTC-3:30",
                "UTC-3:00",
                "UTC-3:00",
                "UTC-3:00",
                "UTC-2:00",
                "UTC-1:00",
                "UTC-1:00",
                "UTC-0:00",
                "UTC-0:00",
                "UTC-0:00",
                "UTC+1:00",
                "UTC+1:00",
                "UTC+1:00",
                "UTC+1:00",
                "UTC+1:00",
                "UTC+2:00",
                "UTC+2:00",
                "UTC+2:00",
                "UTC+2:00",
                "UTC+2:00",
                "UTC+2:00",
                "UTC+3:00",
                "UTC+3:00",
                "UTC+3:00",
                "UTC+3:00",
                "UTC+3:00",
                "UTC+3:30",
                "UTC+4:00",
                "UTC+4:00",
                "UTC+4:30",
                "UTC+5:00",
                "UTC+5:00",
                "UTC+5:00",
                "UTC+5:30",
                "UTC+5:45",
                "UTC+6:00",
                "UTC+6:00",
                "UTC+6:30",
                "UTC+7:00",
                "UTC+7:00",
                "UTC+8:00",
                "UTC+8:00",
                "UTC+8:00",
                "UTC+8:00",
                "UTC+8:00",
                "UTC+9:00",
                "UTC+9:00",
                "UTC+9:00",
                "UTC+9:30",
                "UTC+10:00",
                "UTC+10:00",
                "UTC+10:00",
                "UTC+10:00",
                "UTC+10:00",
                "UTC+11:00",
                "UTC+12:00",
                "UTC+12:00",
                "UTC+13:00"
        ));


        // Must run before the reloadData below, because it creates mListAdapter, which reloadData
        // hands the rows to.
        setupSubviews();

        // The receiver is registered before any request is sent, so the GetDevDateTime reply sent
        // from onResume cannot be missed.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        // On newer platform versions the three-argument form is used to mark the receiver as not
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            m_context.registerReceiver(mParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            m_context.registerReceiver(mParamReceiver, filter);
        }


        reloadData();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only the first appearance queries the device; returning from the option screen does not
        // refetch, which keeps a zone picked there in mTimeInfo.
        if (mIsFirstAppear)
        {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy(){
        // Exceptions from unregistering are swallowed so that super.onDestroy always runs.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        }catch (Exception e){}

        super.onDestroy();
    }

    @Override
    public void setupSubviews()
    {
        super.setupSubviews();

        // Builds the list, routes taps to itemClickedAction, and fills titles before the first row
        // load so that updateHolder can find them.
        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemClickedAction(position);
            }
        });

        initTitleMap();
        reloadData();
    }

    public void reloadData()
    {
        // The list is rebuilt under its own lock: it is cleared and refilled in a fixed order
        // (time, weekday, zone), then handed to the adapter to redraw.
        synchronized (mDataList)
        {
            mDataList.clear();

            // Every row uses celltype 0, which createHolder maps to LuGeneralItemViewHolde, and
            // each one draws a bottom line.
            mDataList.add( new LuSettingItem( 0, g_device_time_cell, true));
            mDataList.add( new LuSettingItem( 0, g_week_cell, true));
            mDataList.add( new LuSettingItem( 0, g_timezone_cell, true));

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap()
    {
        mTitleMap.put( g_timezone_cell, "设备时区");
        mTitleMap.put( g_device_time_cell, "设备时间");
        mTitleMap.put( g_week_cell, "星期");
    }

    /**
     * Only sends the request; the result comes back asynchronously through LuDeviceParamReceiver.
     */
    public void loadDeviceInfo()
    {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "GetDevDateTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by LuOptionSetActivity when a choice is made. A timezone index is written into
     * mTimeInfo and the rows are redrawn, but nothing is sent to the device until
     * willEnterEditMode runs. Returning true accepts the choice.
     */
    @Override
    public boolean willChangeOption( int index, String identify)
    {
        if ( identify.equals(g_timezone_cell))
        {
            try {
                mTimeInfo.put("u8TimeZone", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        return true;
    }


    /**
     * Only celltype 0 gets a holder; any other type returns null, and updateHolder then skips it.
     */
    @Override
    public Object createHolder(int position, View convertView)
    {
        if (mDataList.get(position).celltype == 0)
        {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(convertView);
            return holde;
        }
        else
        {
            return null;
        }
    }

    @Override
    public void updateHolder(int position, Object holder)
    {
        if (holder == null)
            return;

        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;

        // Resets the detail text first so that a recycled view never shows a stale value, then
        // sets the title. Until mTimeInfo arrives, rows show titles only.
        if (item.celltype == 0)
        {
            LuGeneralItemViewHolde gholder = (LuGeneralItemViewHolde)holder;
            gholder.detailTextView.setText("");
            gholder.showBottomLint(item.bHasBottomLine);
            gholder.titleTextView.setText(mTitleMap.get(item.cellid));

            if ( mTimeInfo == null )
                return;

            try
            {
                switch (item.cellid) {
                    case g_device_time_cell: {
                        // s8DateTime has the form "yyyy-MM-dd_HH:mm:ss_d". Dropping the last two
                        // characters removes "_d", so "yyyy-MM-dd_HH:mm:ss_3" is shown as
                        // "yyyy-MM-dd_HH:mm:ss".
                        String time = mTimeInfo.getString("s8DateTime");
                        if (time.length() >= 2)
                            time = time.substring(0, time.length() - 2);
                        gholder.detailTextView.setText(time);
                        gholder.arrowImageView.setVisibility(View.GONE);
                    }
                    break;
                    case g_week_cell: {
                        String time = mTimeInfo.getString("s8DateTime");
                        // The weekday is the last character read as a digit: '3' minus '0' gives
                        // 3, which is "星期三". A non-digit or a value outside 0 to 6 fails the range
                        // check and leaves the text empty.
                        if (time.length() >= 1) {
                            char week = time.charAt(time.length() - 1);
                            int weekIndex = week - '0';
                            if (weekIndex >= 0 && weekIndex < mWeekArr.size())
                                gholder.detailTextView.setText(mWeekArr.get(weekIndex));
                        }
                        gholder.arrowImageView.setVisibility(View.GONE);
                    }
                    break;
                    case g_timezone_cell: {
                        // A zone index outside the label list leaves the detail empty instead of
                        // throwing. Only this row shows an arrow, because only it opens the option
                        // screen.
                        int index = mTimeInfo.getInt("u8TimeZone");
                        if (index >= 0 && index < mTimezoneArr.size())
                            gholder.detailTextView.setText(mTimezoneArr.get(index));
                        gholder.arrowImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /********
     * 选项点击事件
     ***********/
    public void itemClickedAction( int index)
    {
        // Only the timezone row reacts to taps; the time and weekday rows are display-only.
        LuSettingItem item = mDataList.get(index);
        if (item == null)
            return;

        switch (item.cellid)
        {
            case g_timezone_cell:
            {
                // 设备时间信息尚未获取
                if (mTimeInfo == null)
                    break;

                // Falls back to index 0 when u8TimeZone is missing from the reply.
                int defaultIndex = 0;
                try {
                    defaultIndex = mTimeInfo.getInt("u8TimeZone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString( "title", mTitleMap.get(item.cellid));
                bundle.putInt( "index", defaultIndex);
                bundle.putString("identify", item.cellid);

                bundle.putStringArrayList("dataArr", mTimezoneArr);

                Intent intent = new Intent();
                // The callback is registered statically before the launch so that the chosen index
                // reaches willChangeOption on this instance.
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                // 这两个属性表示这Activity已经运行，不重新创建
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
        }
    }

    /**
     * Message code shared by the receiver and the dialog timeout, both of which report the result
     * of the set request.
     */
    private static final int g_synctime_result               = 1;

    /**
     * Handles every device-parameter broadcast. Broadcasts for other devices, or those without a
     * result string, are dropped. The result JSON is then routed by which key it contains: a
     * GetDevDateTime reply refreshes the rows, and a setDevDateTime reply is forwarded as a
     * message.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification))
            {
                String devId = intent.getStringExtra("devid");
                String jsonString = intent.getStringExtra("result");

                if (!devId.equals(mCamModel.devId) || (jsonString == null) )
                    return;

                try
                {
                    JSONObject result = new JSONObject(jsonString);
                    if ( result.has("GetDevDateTime"))
                    {
                        mTimeInfo = result.getJSONObject("GetDevDateTime");
                        reloadData();
                    }
                    else if ( result.has("setDevDateTime"))
                    {
                        boolean success = result.getBoolean("setDevDateTime");

                        Message msg = new Message();
                        msg.what = g_synctime_result;
                        // The boolean is mapped to arg1: 0 means success and -1 means failure,
                        // which is the convention handleMessage checks.
                        msg.arg1 = success ? 0 : -1;
                        mUIHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the loading dialog opened by willEnterEditMode, then reports saved when arg1 is 0 and
     * failed for any other value.
     */
    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == g_synctime_result)
        {
            mDialog.close();
            if (msg.arg1 == 0)
                showMessage(m_context, getString(R.string.global_save_succeed));
            else
                showMessage(m_context, getString(R.string.global_operation_failed));
        }
    }

    /**
     * A timeout of the set-time dialog is reported the same way as a failed set, with arg1 set to
     * -1.
     */
    @Override
    public void onLuDialogTimeOut(int type)
    {
        if (type == LuDialogType_setTime)
        {
            Message msg = new Message();
            msg.what = g_synctime_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the phone's current local time to the device. It does nothing before the device time
     * has been read, because the zone is copied from mTimeInfo.
     */
    @Override
    public void willEnterEditMode(boolean bEditMode)
    {
        if (mTimeInfo == null)
            return;

        Date date = new Date(System.currentTimeMillis());

        // The DateUtil result minus one becomes the trailing weekday digit that the week row later
        // reads. Negative results are clamped to 0.
        int mDay = DateUtil.getDayWeekOfDate2(date)-1;
        if(mDay < 0 ){
            mDay = 0;
        }

        // Builds the same "yyyy-MM-dd_HH:mm:ss_d" layout that updateHolder parses, with mDay as
        // the last character.
        String s8Datetime = DateUtil.parseDateToStr(date,"yyyy-MM-dd_HH:mm:ss") +"_" + mDay;

        try {
            JSONObject dateTimeInfo = new JSONObject();
            dateTimeInfo.put("s8DateTime", s8Datetime);
            // The zone sent is the one held locally, including any change made through
            // willChangeOption.
            dateTimeInfo.put("u8TimeZone", mTimeInfo.get("u8TimeZone"));

            // The loading dialog is shown before the request, so a reply or a timeout after 6000
            // always has a dialog to close.
            mDialog.showLoad(m_context, this, LuDialogType_setTime, 6000, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setDevDateTime", dateTimeInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
