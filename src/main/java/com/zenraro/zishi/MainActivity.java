/*
 * Hosts the four bottom-navigation tabs and a heart-rate connection over BLE. The base profile
 * activity drives the connection through the manager from initializeManager, with this class as
 * its callbacks; onDeviceReady caches the device address and onResume reconnects to it. Each
 * heart-rate reading and each disconnect is broadcast inside this app's package and pushed to the
 * home and my tabs on the UI thread. onCreateView builds the screen, sends users with no stored
 * userName to LoginActivity, requests permissions and sets up the tabs. Static fields assigned
 * there let static helpers open web pages, toggle the connect button and read stored user details.
 */
package com.zenraro.zishi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.fragment.HomeFragment;
import com.zenraro.zishi.fragment.HuifangFragment;
import com.zenraro.zishi.fragment.MyFragment;
import com.zenraro.zishi.fragment.ZhiboFragment;
import com.vhall.uilibs.Param;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.nrftoolbox.profile.BleProfileActivity;
import no.nordicsemi.android.nrftoolbox.profile.LoggableBleManager;

public class MainActivity extends BleProfileActivity implements HRManagerCallbacks {
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice device;

    private Runnable runnable;
    private Handler handler = new Handler();

    /**
     * Assigned in onCreateView; openurlnotitle uses it to reach the UI thread and start
     * activities, so it holds the most recently created instance.
     */
    public static MainActivity getactivity;

    /**
     * Copied from ZishiApplication.param by initpage.
     */
    Param param = null;

    /**
     * Latest heart rate received, kept across recreation by the save and restore methods under
     * HR_VALUE.
     */
    private int hrValue = 0;

    private static final String HR_VALUE = "hr_value";
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume tries to reconnect to the device cached by onDeviceReady.
        tryConnectBluetooth();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        hrValue = savedInstanceState.getInt(HR_VALUE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(HR_VALUE, hrValue);
    }

    @Override
    protected UUID getFilterUUID() {
        // Returns the heart-rate service UUID as the filter the profile base class asks for.
        return HRManager.HR_SERVICE_UUID;
    }

    @Override
    protected int getAboutTextId() {
        return R.string.hrs_about_text;
    }

    @Override
    protected int getDefaultDeviceName() {
        return R.string.hrs_default_name;
    }

    @Override
    protected int getLoggerProfileTitle() {
        return R.string.hrs_feature_title;
    }

    @Override
    protected void setDefaultUI() {
    }

    @Override
    protected LoggableBleManager<HRManagerCallbacks> initializeManager() {
        // The manager is obtained with the application context and told to report to this
        // activity, which is why this class implements HRManagerCallbacks.
        final HRManager manager = HRManager.getInstance(getApplicationContext());
        manager.setManagerCallbacks(this);
        return manager;
    }

    @Override
    public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {
        Log.i("蓝牙", "onServicesDiscovered");

    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        Log.i("蓝牙", "设备已准备好");
        // Stores the address under lastConnectDevice so tryConnectBluetooth can reconnect to the
        // same device on later resumes.
        SPUtils.put(this,"lastConnectDevice",device.getAddress());
        Log.i("缓存蓝牙",device.getAddress());
    }

    @Override
    public void onBatteryLevelChanged(@NonNull BluetoothDevice device, final int batteryLevel) {
    }

    @Override
    public void onHeartRateMeasurementReceived(@NonNull BluetoothDevice device, @IntRange(from = 0) final int hrValue, @Nullable final Boolean energyExpandedPresent, @IntRange(from = 0) @Nullable final Integer energyExpanded, @Nullable final List<Integer> rrIntervals) {
        // The reading is stored, broadcast as text and shown in both tabs; fragment updates go
        // through runOnUiThread so they run on the UI thread whichever thread delivers this
        // callback.
        this.hrValue = hrValue;
        Log.i("首页心率", "" + this.hrValue);
        Intent intent = new Intent();
        // Receivers listen for this action; data holds the value as text, and connected is 1 here
        // and 0 on disconnect.
        intent.setAction("com.zenraro.zishi.sendbroadcast.hrValue");

        intent.putExtra("data", "" + this.hrValue);
        intent.putExtra("connected","1");
        // Only this app's receivers get the heart rate.
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
        if (homeFragment != null) {
            MainActivity.this.runOnUiThread(() -> homeFragment.setXinlv("" + this.hrValue));
        }

        if(myFragment!=null) {
            MainActivity.this.runOnUiThread(() -> myFragment.setLanyaConnectState("已连接"));
        }
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        // After the base class handles the disconnect, the same action goes out with empty data
        // and connected 0, and the tabs show - and the not-connected label.
        super.onDeviceDisconnected(device);
        Intent intent = new Intent();
        intent.setAction("com.zenraro.zishi.sendbroadcast.hrValue");
        intent.putExtra("data", "");
        intent.putExtra("connected","0");
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
        if (homeFragment != null) {
            MainActivity.this.runOnUiThread(() -> homeFragment.setXinlv("-"));
        }
        if(myFragment!=null) {
            MainActivity.this.runOnUiThread(() -> myFragment.setLanyaConnectState("未连接"));
        }
    }


    @Override
    public void onBodySensorLocationReceived(@NonNull BluetoothDevice device, final int sensorLocation) {
    }

    private void clearGraph() {
        this.hrValue = 0;
    }

    private Fragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    private HomeFragment homeFragment = new HomeFragment();
    private ZhiboFragment zhiboFragment = new ZhiboFragment();
    private HuifangFragment huifangFragment = new HuifangFragment();
    private MyFragment myFragment = new MyFragment();
    /**
     * Tab order: home 0, zhibo 1, huifang 2, my 3, matching the indices the navigation listener
     * passes to showFragment.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {


        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // An unknown item id falls through to false, so the navigation view does not mark it
            // selected.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showFragment(0);
                    return true;
                case R.id.navigation_zhibo:
                    showFragment(1);
                    return true;
                case R.id.navigation_huifang:
                    showFragment(2);
                    return true;
                case R.id.navigation_my:
                    showFragment(3);
                    return true;
            }
            return false;
        }
    };

    /**
     * After a recreation the fragment manager has brought back the tabs added before: they take
     * the new ones' places, and the one that was shown stays current.
     */
    public void initFragment() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Each restored tab replaces the matching new instance; fragments of any other type
            // reach continue and can never become current.
            if (f instanceof HomeFragment) homeFragment = (HomeFragment) f;
            else if (f instanceof ZhiboFragment) zhiboFragment = (ZhiboFragment) f;
            else if (f instanceof HuifangFragment) huifangFragment = (HuifangFragment) f;
            else if (f instanceof MyFragment) myFragment = (MyFragment) f;
            else continue;
            // The tab that was visible before recreation is the only one not hidden, so it becomes
            // current and needs no new transaction.
            if (!f.isHidden()) mCurrentFragment = f;
        }
        mFragmentList.add(homeFragment);
        mFragmentList.add(zhiboFragment);
        mFragmentList.add(huifangFragment);
        mFragmentList.add(myFragment);
        // Only a fresh start, with no restored tab visible, shows the home tab.
        if (mCurrentFragment == null) showFragment(0);
    }

    /**
     * Switching hides the current tab instead of removing it, so each tab keeps its fragment and
     * view; a tab is added to the container on its first visit and only shown after that, and
     * nothing goes on the back stack.
     */
    public void showFragment(int index) {
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        mCurrentFragment = mFragmentList.get(index);
        if (mCurrentFragment.isAdded()) {
            transaction.show(mCurrentFragment);
        } else {
            transaction.add(R.id.fragment, mCurrentFragment);
        }
        // Allowing state loss lets a tab switch commit even after the state has been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Set in onCreateView; hideLanyaBtn and showLanyaBtn use it directly, so they depend on that
     * having run.
     */
    private static ImageView action_connect;

    /**
     * Application context captured in onCreateView for the static helpers that read stored
     * preferences.
     */
    private static Context mainContext;
    public static Context getMainContext(){
        return mainContext;
    }
    private View contentViewGroup;
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        mainContext=getApplicationContext();
        getactivity=this;

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Labels are shown under every tab item, not only the selected one.
        navView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        action_connect=findViewById(R.id.action_connect);

        // Content is laid out under a transparent status bar, then fitsSystemWindows on the root
        // child pads it back below the bar.
        setStatusBarFullTransparent();
        setFitSystemWindow(true);

        openLogin();
        requestPermission();
        initpage();
        initFragment();
    }
    /**
     * Logged in means a userName is stored; an exception while reading it counts as not logged in.
     */
    public static Boolean isLogin(){
        String userName=null;
        try {
             userName=SPUtils.getAsString(mainContext,"userName");
        }
        catch (Exception ex){
        }
        if(userName!=null){
            return true;
        }
        return false;
    }
    /**
     * Builds a name|url command for the order list page and opens it without a title bar.
     */
    public static void closeAllAndOpenOrderList(){
        String cmd="订单列表|http://www.app-host.example/app/orderManagement.html";
        openurlnotitle(cmd);
    }

    public static void openurlnotitle(final String msg){
        Log.i("openurlnotitle: ",msg);
        if(msg==null && "".equals(msg)){
            return;
        }
        // The pipe is escaped because split takes a regex; fewer than two parts are ignored, the
        // name is the first part and the URL the last, so a|b|c opens c titled a.
        String[] ss=msg.split("\\|");
        if(ss.length<2){
            return;
        }
        final String pageName=ss[0];
        final String pageUrl=ss[ss.length-1];

        // Posted to the UI thread through getactivity so the helper can be called from any thread;
        // the page opens in WebViewNoTitleActivity with request code 20.
        getactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.getMainContext(), WebViewNoTitleActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl",pageUrl);
                intent.putExtras(bundle);
                getactivity.startActivityForResult(intent,20);
            }
        });

    }
    public static void hideLanyaBtn(){
        action_connect.setVisibility(View.GONE);
    }
    public static void showLanyaBtn(){
        action_connect.setVisibility(View.VISIBLE);
    }
    /**
     * Joins userName, phoneNumber, nickName and userType with commas in that order; StringBuilder
     * writes a missing value as null, for example u,p,null,t.
     */
    public static String getUserInfo(){
        StringBuilder build=new StringBuilder();
        build.append(SPUtils.getAsString(mainContext,"userName"));
        build.append(",");
        build.append(SPUtils.getAsString(mainContext,"phoneNumber"));
        build.append(",");
        build.append(SPUtils.getAsString(mainContext,"nickName"));
        build.append(",");
        build.append(SPUtils.getAsString(mainContext,"userType"));
        Log.i("getUserInfo: ",build.toString());
        return build.toString();
    }


    private void initpage() {
        //初始化page
        param = ZishiApplication.param;
    }

    /**
     * Permissions that requestPermission asks for at startup.
     */
    public String[] permissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A missing userName means no login, so this screen finishes and opens LoginActivity with the
     * login page name and request code 10.
     */
    private void openLogin() {
        String userName=SPUtils.getAsString(this,"userName");
        if(userName==null){
            finish();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pageName", "登录");
            bundle.putString("pageUrl", "");
            intent.putExtras(bundle);
            this.startActivityForResult(intent,10);
        }
    }

    /**
     * 请求权限
     */
    public void requestPermission() {
        // Below API 23 permissions are granted at install time, so only newer versions ask at
        // runtime.
        if (Build.VERSION.SDK_INT < 23) {
            //Android 6.0 以下无需动态申请权限
        } else {
            //请求权限方法
            int requestCode = REQUEST_PERMISSIONS;//权限请求码
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    private static final int REQUEST_PERMISSIONS = 1;

    protected void setStatusBarFullTransparent() {
        // API 21 and up gets a transparent status bar drawn by the app, API 19 and 20 get the
        // translucent flag, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {//21表示5.0
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    protected void setFitSystemWindow(boolean fitSystemWindow) {
        if (contentViewGroup == null) {
            // The first child of the content frame is the root of activity_main; it is looked up
            // once and cached.
            contentViewGroup = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        }
        contentViewGroup.setFitsSystemWindows(fitSystemWindow);
    }
    private void tryConnectBluetooth(){
        String address=SPUtils.getAsString(this,"lastConnectDevice");
        Log.i("首页获取缓存蓝牙", address!=null?address:"-");
        // Reconnects only when nothing is connected and onDeviceReady has cached an address; the
        // device object is built from that address.
        if (!isDeviceConnected() && address!=null) {
            Log.i("EXTRA_ADDRESS:", address);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            device = bluetoothAdapter.getRemoteDevice(address);
            // then connects to it.
            onDeviceSelected(device, device.getName());
        }
    }
}
