/*
 * Runs a nine-step sign-up wizard as fragments shown one at a time, together with the
 * profile-photo flow. Steps advance through showFragment with an index into mFragmentList; index 9
 * ends the wizard and opens MainActivity, but only once a head picture is stored, otherwise it
 * returns to step 3. For the photo, showPopueWindow starts a PermissionGen request whose annotated
 * success method opens the camera or gallery. LQRPhotoSelectUtils then reports the file, UCrop
 * crops it square, and onActivityResult scales and compresses it and passes it to
 * setBasicInfoFragment.postFile.
 */
package com.zenraro.zishi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenraro.zishi.Common.ImageUtils;
import com.zenraro.zishi.Common.LQRPhotoSelectUtils;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.login.LoginHomeFragment;
import com.zenraro.zishi.login.SetBasicInfoFragment;
import com.zenraro.zishi.login.SetBirthdayFragment;
import com.zenraro.zishi.login.SetCheckCodeFragment;
import com.zenraro.zishi.login.SetCityFragment;
import com.zenraro.zishi.login.SetHeightFragment;
import com.zenraro.zishi.login.SetLikesFragment;
import com.zenraro.zishi.login.SetTelFragment;
import com.zenraro.zishi.login.SetWeightFragment;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class LoginActivity extends AppCompatActivity{

    private FragmentManager mFragmentManager;
    private Fragment mCurrentFragment;
    /**
     * Wizard steps in order: the position of each fragment, added in initFragment, is the index
     * callers pass to showFragment, so valid step indices are 0 to 8 and reordering the adds
     * changes every step number.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<>();
    private LoginHomeFragment homeFragment =new LoginHomeFragment();
    private SetTelFragment setTelFragment=new SetTelFragment();
    private SetCheckCodeFragment setCheckCodeFragment=new SetCheckCodeFragment();
    private SetBasicInfoFragment setBasicInfoFragment = new SetBasicInfoFragment();
    private SetBirthdayFragment setBirthdayFragment =new SetBirthdayFragment();
    private SetHeightFragment setHeightFragment =new SetHeightFragment();
    private SetWeightFragment setWeightFragment =new SetWeightFragment();
    private SetCityFragment setCityFragment =new SetCityFragment();
    private SetLikesFragment setLikesFragment=new SetLikesFragment();
    /**
     * Set to the activity in onCreate, giving static access to the most recently created wizard.
     */
    public static LoginActivity instance;

    /**
     * Must run before any showFragment call, since showFragment reads mFragmentList by index; it
     * ends by showing step 0, the home fragment.
     */
    public void initFragment() {
        mFragmentList.add(homeFragment);
        mFragmentList.add(setTelFragment);
        mFragmentList.add(setCheckCodeFragment);
        mFragmentList.add(setBasicInfoFragment);
        mFragmentList.add(setBirthdayFragment);
        mFragmentList.add(setHeightFragment);
        mFragmentList.add(setWeightFragment);
        mFragmentList.add(setCityFragment);
        mFragmentList.add(setLikesFragment);
        showFragment(0);
    }
    public void showFragment(final int index) {
        // Index 9 is one past the last step (the list holds entries 0 to 8), so it means the
        // wizard is finished rather than selecting a fragment.
        if(index==9){
            //还没设置头像时，不允许进入主页面
            String nickName = SPUtils.getAsString(this,"nickName");
            String userHeadPic = SPUtils.getAsString(this,"userHeadPic");
            // onCreate clears userHeadPic, so a head picture must be saved during this run of the
            // wizard; without one the user is sent back to step 3, the basic-info fragment that
            // onActivityResult hands the cropped photo to.
            if(userHeadPic==null || userHeadPic.equals("")){
                showFragment(3);
                return;
            }
            // The wizard finishes itself, then opens MainActivity with the home page name and an
            // empty URL in its extras.
            finish();
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pageName", "首页");
            bundle.putString("pageUrl", "");
            intent.putExtras(bundle);
            startActivityForResult(intent,1);
            return;

        }
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mCurrentFragment != null) {
            // The previous step is removed rather than hidden, so only the newest step stays in
            // the container and a step visited again is normally added anew with the slide
            // animation.
            transaction.remove(mCurrentFragment);
        }
        mCurrentFragment = mFragmentList.get(index);
        if (mCurrentFragment.isAdded()) {
            transaction.show(mCurrentFragment);
        } else {
            // Animations and the back-stack entry, named with an empty string, are set only on the
            // add path.
            transaction.setCustomAnimations(R.anim.slide_right_in,R.anim.slide_right_out,R.anim.slide_right_in, R.anim.slide_right_out)
                    .addToBackStack("");
            transaction.add(R.id.fragment, mCurrentFragment);
        }
        // Allowing state loss lets a step change commit even after the activity state was saved,
        // at the cost of that change possibly not surviving a restore.
        transaction.commitAllowingStateLoss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        makeStatusBarTransparent(this);
        // Clearing these two keys on every creation is what makes the index 9 check require a head
        // picture chosen in this session.
        SPUtils.remove(this,"nickName");
        SPUtils.remove(this,"userHeadPic");
        instance=this;

        initFragment();
        // initPhoto must run here so mLqrPhotoSelectUtils exists before onActivityResult forwards
        // results to it.
        initPhoto();
    }
    /**
     * Lets content draw under the status bar: below KitKat nothing changes, from Lollipop the app
     * paints the bar transparent over a full-screen stable layout, and on KitKat only the
     * translucent flag is set.
     */
    public static void makeStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int option = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(option);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;
    /**
     * Registers the callback LQRPhotoSelectUtils calls once a camera or gallery image is ready; it
     * records the file path in beUploadpath and starts a crop whose result comes back to
     * onActivityResult as UCrop.REQUEST_CROP.
     */
    private void initPhoto() {
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                Log.i("pagecontrol",outputFile.getAbsolutePath());
                beUploadpath=outputFile.getAbsolutePath();

                // Source and destination are the same URI, so the crop overwrites the picked
                // image; the result is square and at most 400 by 400 pixels.
                UCrop.of(outputUri, outputUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(400, 400)
                        .start(LoginActivity.this);
            }
        }, false);
    }

    Date lastOpenTime=null;
    public void showPopueWindow() {

        Date now=new Date();
        if(lastOpenTime!=null){
            // Integer division truncates to whole seconds, so taps 800 ms apart give delta 0 and
            // return, while 1500 ms gives 1 and the menu opens.
            long delta=(now.getTime()-lastOpenTime.getTime())/1000;
            if(delta<1){
                return;
            }
        }
        lastOpenTime=new Date();
        // The position of each item is the which value checked below: 0 camera, 1 local picture, 2
        // cancel.
        String[] items = {"拍照上传", "上传本地图片", "取消"};
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Request code 10001 ties this request to takePhoto on success and
                            // showTip1 on failure.
                            PermissionGen.with(LoginActivity.this)
                                    .addRequestCode(10001)
                                    .permissions(
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            android.Manifest.permission.CAMERA)
                                    .request();
                        } else if (which == 1) {
                            //通过申请器 申请权限 请求码必须唯一，否则回调会有问题
                            PermissionGen.needPermission(LoginActivity.this, 10002,
                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        } else if (which == 2) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    //获取用户裁剪后的图片:
    private String beUploadpath = "";

    /**
     * Results go to mLqrPhotoSelectUtils first, so a finished camera or gallery pick reaches
     * onFinish and starts the crop; the crop's own result is then handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(intent);
            try {
                // The image is read from beUploadpath, the file recorded in onFinish, then scaled
                // to 400 by 400, compressed to a new file and handed to the basic-info step; any
                // exception is only printed, so the photo is then dropped without notice.
                Bitmap bm = ImageUtils.zoomImg(beUploadpath, 400, 400);
                int bytes = bm.getByteCount();
                File compressedFile = ImageUtils.compressImage(bm);
                setBasicInfoFragment.postFile(compressedFile);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(intent);
        }
    }

    /**
     * PermissionGen finds these private methods by annotation and request code, so each code must
     * stay unique and match its request in showPopueWindow.
     */
    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ","start take photo");
        mLqrPhotoSelectUtils.takePhoto();
    }
    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }
    /**
     * When permission is refused, the toast is followed by the dialog that leads the user to the
     * app's settings page.
     */
    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        Toast.makeText(getApplicationContext(), "因未被授权，拍照不可用", Toast.LENGTH_SHORT).show();
        showDialog();

    }
    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        Toast.makeText(getApplicationContext(), "因未被授权，无法上传图片", Toast.LENGTH_SHORT).show();
        showDialog();
    }
    /**
     * Without this forwarding, PermissionGen would never call the annotated success or failure
     * methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //回调
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-律小丫-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");

        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens this app's details page in the system settings, where the user can grant
                // the permissions.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: scheme with this app's package name selects which app's details
                // page opens.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // The cancel handler is empty, so choosing it only closes the dialog.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shows a short toast centred on the screen instead of at the default position.
     */
    private void alert(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * 屏蔽实体返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it never pops the fragment back stack built by
        // showFragment; every other key returns false.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
