/*
 * Shows the user's profile from values kept through SPUtils and lets each field be edited, by a
 * dialog for sex and by one of six edit fragments for the other fields. Changes go to the server
 * through saveData. Only a SUCCESS reply stores the value locally, after which loadData redraws
 * the screen. The avatar goes through these steps: showPopueWindow asks for permissions with
 * PermissionGen, the annotated success methods start the camera or the gallery, onFinish starts a
 * UCrop crop, onActivityResult scales and compresses the image, and postFile uploads it before
 * saveData records the returned address. phoneNumber, set by loadData, identifies the user in
 * every saveData request.
 */
package com.zenraro.zishi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.ImageUtils;
import com.zenraro.zishi.Common.LQRPhotoSelectUtils;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfo.EditBirthdayFragment;
import com.zenraro.zishi.MyInfo.EditCityFragment;
import com.zenraro.zishi.MyInfo.EditHeightFragment;
import com.zenraro.zishi.MyInfo.EditNickNameFragment;
import com.zenraro.zishi.MyInfo.EditSignatureFragment;
import com.zenraro.zishi.MyInfo.EditWeightFragment;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MyInfoActivity extends AppCompatActivity {
    /**
     * Created when the activity object is built on the main thread, so runnables posted here by
     * saveData's worker thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the item listener can dismiss the dialog it belongs to; each
     * showSexSelecter call replaces it.
     */
    private AlertDialog alertDialog1;
    private Context context;

    /**
     * Stays empty until loadData runs; saveData puts it into the request URL, so it must be loaded
     * before any save.
     */
    String phoneNumber = "";
    RoundedImageView userHeadPicImg;
    TextView nickNameTitleTxt;
    TextView nickNameTxt;
    TextView userSexTxt;
    TextView userBirthdayTxt;
    TextView userHeightTxt;
    TextView userWeightTxt;
    TextView userCityTxt;
    TextView signatureTxt;
    TextView userPhoneTxt;

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.activity_myinfo);
        context = this;
        // initpage runs before initPhoto. onActivityResult uses mLqrPhotoSelectUtils, which exists
        // only after initPhoto.
        initpage();
        initPhoto();
    }

    private void initpage() {
        userHeadPicImg = findViewById(R.id.userHeadPicImg);
        nickNameTitleTxt = findViewById(R.id.nickNameTitleTxt);
        nickNameTxt = findViewById(R.id.nickNameTxt);
        userSexTxt = findViewById(R.id.userSexTxt);
        userBirthdayTxt = findViewById(R.id.userBirthdayTxt);
        userHeightTxt = findViewById(R.id.userHeightTxt);
        userWeightTxt = findViewById(R.id.userWeightTxt);
        userCityTxt = findViewById(R.id.userCityTxt);
        // Views must be bound before loadData, because it writes into all of them.
        signatureTxt = findViewById(R.id.signatureTxt);

        loadData();
        // The indices the row listeners below pass to showFragment depend on the add order in
        // initFragment: 0 nickname, 1 birthday, 2 height, 3 weight, 4 city, 5 signature.
        initFragment();
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyInfoActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are closed, rather than a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                MyInfoActivity.this.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_out);
                MyInfoActivity.this.finish();
            }
        });
        findViewById(R.id.userInfoArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopueWindow();
            }
        });
        findViewById(R.id.sexLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexSelecter();
            }
        });
        findViewById(R.id.nickNameLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(0);
            }
        });
        findViewById(R.id.signatureLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(5);
            }
        });
        findViewById(R.id.birthDateLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(1);
            }
        });
        findViewById(R.id.heightLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(2);
            }
        });
        findViewById(R.id.weightLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(3);
            }
        });
        findViewById(R.id.cityLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(4);
            }
        });
    }

    /**
     * 性别选择
     */
    private void showSexSelecter(){
        // The labels and sexValueitems are parallel arrays, so tapping the second label (which =
        // 1) sends the value "2". Both arrays must keep the same order and length.
        String[] choice_sex = new String[]{"男士", "女士"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择性别");
        final int[] sexValueitems = {1, 2};
        builder.setItems(choice_sex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label is not changed here. The new sex appears only after saveData gets
                // SUCCESS, stores the value and calls loadData.
                saveData("sex", sexValueitems[which] + "");
                Log.i("修改了性别", sexValueitems[which] + "");
                alertDialog1.dismiss();
            }
        });
        alertDialog1 = builder.create();
        alertDialog1.show();
    }

    public void loadData() {
        phoneNumber = SPUtils.getAsString(this, "phoneNumber");
        String headPic = SPUtils.getAsString(this, "userHeadPic");
        String nickName = SPUtils.getAsString(this, "nickName");
        String sex = SPUtils.getAsString(this, "sex");
        Log.i("性别", sex);
        String birthDate = SPUtils.getAsString(this, "birthDate");
        // Height and weight are read with SPUtils.get, passing 0 as the default, and then turned
        // into strings for the "cm" and "kg" labels.
        String height = SPUtils.get(this, "height", 0).toString();
        String weight = SPUtils.get(this, "weight", 0).toString();
        String city = SPUtils.getAsString(this, "city");
        String signature = SPUtils.getAsString(this, "signature");

        Log.i("myinfoCity", city);

        // The avatar is loaded only for a non-empty address. Otherwise the image view keeps what
        // it already shows.
        if(headPic != null && !headPic.equals("")) {
            Picasso.with(this).load(headPic).into(userHeadPicImg);
        }

        nickNameTitleTxt.setText(nickName);
        nickNameTxt.setText(nickName);
        // Only the stored value "2" shows the female label. "1", an empty string or any other
        // value shows the male one.
        if(sex.equals("2")) {
            sex = "女";
        }else sex = "男";
        userSexTxt.setText(sex);
        userBirthdayTxt.setText(birthDate);
        userHeightTxt.setText(height + "cm");
        userWeightTxt.setText(weight + "kg");
        userCityTxt.setText(city);
        // Long signatures are cut for the row. A 14-character signature shows its first 10
        // characters plus "...", while one of 10 or fewer characters is shown whole.
        if(signature.length()>10) {
            signature = signature.substring(0, 10) + "...";
        }
        signatureTxt.setText(signature);
    }
    /************* fragment控制 *****************/
    private FragmentManager mFragmentManager;    //Fragment管理者
    /**
     * The position of each fragment here is the index that showFragment receives.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();  //Fragment数组
    private Fragment mCurrentFragment;           //当前界面显示的Fragment对象
    /**
     * Each edit fragment is created once with the activity and reused every time its row is
     * tapped.
     */
    private EditBirthdayFragment editBirthdayFragment = new EditBirthdayFragment();
    private EditHeightFragment editHeightFragment = new EditHeightFragment();
    private EditWeightFragment editWeightFragment = new EditWeightFragment();
    private EditCityFragment editCityFragment = new EditCityFragment();
    private EditNickNameFragment editNickNameFragment = new EditNickNameFragment();
    private EditSignatureFragment editSignatureFragment = new EditSignatureFragment();

    //初始化Fragment
    public void initFragment(){
        //将各Fragment加入集合中
        mFragmentList.add(editNickNameFragment);
        // Called once from initpage. A second call would append duplicates after index 5 and leave
        // indices 0 to 5 unchanged.
        mFragmentList.add(editBirthdayFragment);
        mFragmentList.add(editHeightFragment);
        mFragmentList.add(editWeightFragment);
        mFragmentList.add(editCityFragment);
        mFragmentList.add(editSignatureFragment);
    }

    //界面跳转逻辑实现
    public void showFragment(int i) {
        // Swaps the edit container to the fragment at index i in a single transaction. i must be 0
        // to 5, or mFragmentList.get throws.
        mFragmentManager = getSupportFragmentManager();//获取Fragment管理者
        FragmentTransaction transaction = mFragmentManager.beginTransaction();//开启事务
        // Removing the previous fragment keeps only one editor in R.id.fragment. A removed
        // fragment is no longer added, so opening it again takes the add branch.
        if (mCurrentFragment != null) {
            transaction.remove(mCurrentFragment);//若mCurrentFragment不为空，则将其移除
        }

        mCurrentFragment = mFragmentList.get(i);//将点击到的Fragment赋值给mCurrentFragment
        //若mCurrentFragment还没有被加入事务中，则调用添加方法将其添加并显示；否则直接显示
        if (!mCurrentFragment.isAdded()) {
            // The four animations are the enter, exit, pop-enter and pop-exit animations.
            // addToBackStack lets Back reverse this whole transaction, including the removal
            // above.
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out,
                    R.anim.slide_right_in,R.anim.slide_right_out).addToBackStack("");
            transaction.add(R.id.fragment, mCurrentFragment);
        } else {
            // Reached when the chosen fragment is still attached but hidden. hideFragment leaves
            // it attached and clears mCurrentFragment, so reopening the same row shows it again
            // instead of adding it twice.
            transaction.show(mCurrentFragment);
        }

        // commitAllowingStateLoss lets the commit go through even after the activity state was
        // saved. The change may then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();//提交事务
    }

    /**
     * Hides rather than removes, so the fragment stays attached. Because mCurrentFragment is
     * cleared, the next showFragment does not remove it.
     */
    public void hideFragment(){
        mFragmentManager = getSupportFragmentManager();//获取Fragment管理者
        FragmentTransaction transaction = mFragmentManager.beginTransaction();//开启事务
        if (mCurrentFragment != null){
            transaction.hide(mCurrentFragment);//若mCurrentFragment不为空，则将其隐藏
            mCurrentFragment = null;
        }
        transaction.commitAllowingStateLoss();//提交事务
    }

    /******************************选择图片部分**************************/

    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;
    /**
     * Set in onFinish and read in onActivityResult after the crop. It stays empty until a photo is
     * chosen.
     */
    private String beUploadpath = "";
    private void initPhoto() {
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                // 记录待上传的图片路径，并裁剪头像
                Log.i("pagecontrol", outputFile.getAbsolutePath());
                beUploadpath = outputFile.getAbsolutePath();
                // The crop uses the same Uri as source and destination, forces a 1:1 aspect ratio
                // and caps the result at 400x400. Its result comes back through onActivityResult.
                UCrop.of(outputUri, outputUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(400, 400)
                        .start(MyInfoActivity.this);
            }
        }, false);
    }

    /**
     * Holds the time the chooser last opened, to ignore repeated taps.
     */
    Date lastOpenTime = null;
    public void showPopueWindow() {
        Date currentTime = new Date();
        if (lastOpenTime == null) {

        } else {
            // Integer division turns milliseconds into whole seconds. A tap 999 ms after the last
            // opening gives 0 and is ignored, and one after 1500 ms gives 1 and opens the dialog.
            // lastOpenTime changes only when the dialog opens.
            long l = currentTime.getTime()-lastOpenTime.getTime();
            long s = l/1000;
            if(s < 1) {
                return;
            }
        }
        lastOpenTime = new Date();

        // Item 0 takes a photo, item 1 picks a local image, and item 2 just closes the dialog.
        String[] chon = new String[]{"拍照上传", "上传本地图片", "取消"};
        //创建AlertDialog对象
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置是否可以取消
        builder.setCancelable(true);
        //设置选项及点击事件
        builder.setItems(chon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The camera needs storage and camera permissions under request code 10001.
                // PermissionGen then calls the method annotated with that code for success or
                // failure.
                if (which == 0) {
                    //申请权限
                    PermissionGen.with(MyInfoActivity.this)
                            .addRequestCode(10001)
                            .permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA)
                            .request();
                } else if (which == 1) {
                    // The gallery needs only the storage permissions, under code 10002. The code
                    // must match the @PermissionSuccess and @PermissionFail annotations below.
                    PermissionGen.needPermission(MyInfoActivity.this, 10002, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
                } else if (which == 2) {
                    //dismiss方法关闭AlertDialog
                    dialog.dismiss();
                }
            }
        }).show();
    }

    //UCrop图片处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the photo helper first, so camera and gallery results reach
        // onFinish. Crop results fall through to the check below.
        super.onActivityResult(requestCode, resultCode, data);
        mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);

        // After a successful crop, the image at beUploadpath is scaled to 400x400, compressed into
        // a file and uploaded. Any exception is printed and the upload is skipped.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            try {
                Bitmap photoBitmap = ImageUtils.zoomImg(beUploadpath, 400, 400);
                int bmpSize = photoBitmap.getByteCount();
                File outputFile = ImageUtils.compressImage(photoBitmap);
                //上传图片到服务器
                postFile(outputFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
        }
    }

    /**
     * PermissionGen calls this when every permission of request 10001 is granted.
     */
    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ", "start take photo");
        mLqrPhotoSelectUtils.takePhoto();
    }
    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }
    /**
     * On denial, a toast is shown first and then the dialog that leads to the app's settings page.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionGen needs this forwarding to call the annotated methods. Without it, none of
        // the four methods above would run.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //提示提用户去设置中打开权限
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-律小丫-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");

        //添加AlertDialog.Builder对象的setPositiveButton()方法
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's own page in the system settings, identified by a "package:"
                // URI.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // The button's listener does nothing. A tapped dialog button closes the dialog on its own.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /*****************上传文件**************/
    /**
     * 上传文件
     */
    String ossKey = "";
    String filepath = "";

    /**
     * OkHttp runs this callback on a worker thread. The reply must be JSON with a filepath, and
     * ossKey is kept as well.
     */
    public void postFile(File outputFile) {
        CommonUtil.uploadImage(outputFile, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in json for both parsing and the
                // failure message.
                final String json = response.body().string();
                System.out.println(json);
                try {
                    JSONObject serverRetObj = JSON.parseObject(json);
                    ossKey  = serverRetObj.getString("ossKey");
                    filepath = serverRetObj.getString("filepath");
                    if (filepath == null) throw new IOException("no filepath");
                } catch (Exception e) {
                    // an empty or non-JSON answer, or one without a filepath (FAIL): the avatar
                    // stays as it was
                    onFailure(call, new IOException(json, e));
                    return;
                }

                System.out.println("filepath = " + filepath);
                // The address is stored locally before the server confirms it. saveData then sends
                // it and, on SUCCESS, stores it again and reloads the screen.
                SPUtils.put(getBaseContext(), "userHeadPic", filepath);
                // Touching userHeadPicImg from the worker thread is not allowed, so the UI update
                // runs on the main thread.
                MyInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //改变UI
                        saveData("userHeadPic", filepath);

                        Picasso.with(context).load(filepath).into(userHeadPicImg);
                    }
                });
            }
        });
    }

    /**
     * 更新信息
     */
    private void saveData(final String key, final String val) {
        // Each save gets its own thread, so the network GET is kept off the UI thread. For
        // example, saveData("sex", "2") sends the URL-encoded text "sex@2" as the data parameter,
        // together with phoneNumber.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String data = key + "@" + val;
                    Log.i("MyInfoSaveData", data);
                    String path = "https://www.app-server.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(data);

                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only the read timeout is set, to 5 seconds, so connecting uses the
                    // connection's default.
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String buff = null;
                    while ((buff = br.readLine()) != null) {
                        sb.append(buff);
                    }
                    // The response is read on the worker thread and parsed on the main thread,
                    // because loadData and alert touch views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String response = sb.toString();
                                Log.i("login: ", response);
                                JSONObject ret = JSON.parseObject(response);

                                String result = ret.getString("result");
                                // Only SUCCESS stores the value and redraws. FAIL and any other
                                // result show the same retry toast. A network error is only
                                // printed, with no toast and no local change.
                                if ("SUCCESS".equals(result)) {
                                    SPUtils.put(getBaseContext(), key, val);
                                    loadData();
                                } else if ("FAIL".equals(result)) {
                                    alert("保存失败，请重试");
                                } else {
                                    alert("保存失败，请重试");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * 提示
     */
    private void alert(String str) {
        // The short toast is centered on the screen with no offset.
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
