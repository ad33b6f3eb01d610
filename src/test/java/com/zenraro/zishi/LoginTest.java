/*
 * Follows the sign-in screen from the app's start, reached through AppStart.follow from
 * LunchActivity, and covers phone sign-in, WeChat sign-in and the new user's set-up steps. The
 * test server from AppTest sends SMS codes, keeps profiles and records the URLs it was sent. step
 * idles the main looper and returns the class of the fragment in R.id.fragment. go clicks a button
 * and waits for a given class, so each test walks the flow in a fixed order: basic info, birthday,
 * height, weight, city, likes, and then MainActivity. Checks read toasts, view texts and what the
 * server stored.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yalantis.ucrop.UCrop;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.login.SetBasicInfoFragment;
import com.zenraro.zishi.login.SetBirthdayFragment;
import com.zenraro.zishi.login.SetCheckCodeFragment;
import com.zenraro.zishi.login.SetCityFragment;
import com.zenraro.zishi.login.SetHeightFragment;
import com.zenraro.zishi.login.LoginHomeFragment;
import com.zenraro.zishi.login.SetLikesFragment;
import com.zenraro.zishi.login.SetTelFragment;
import com.zenraro.zishi.login.SetWeightFragment;
import com.zenraro.zishi.start.AppStart;
import com.zenraro.zishi.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sign-in and the new user's set-up steps, from the app's start. */
public class LoginTest extends AppTest {

    private static String toast() {
        // Always the newest toast, so two identical toasts in a row give the same answer as one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The step on show. */
    private static Class<?> step(LoginActivity login) {
        // Idling first lets pending fragment transactions commit, so the class read is the step
        // now in the container.
        shadowOf(Looper.getMainLooper()).idle();
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass();
    }

    private static void go(LoginActivity login, int button, Class<?> following) {
        click(login, button);
        // step idles the looper on every try, so waitUntil keeps the app running until the
        // expected step is shown.
        waitUntil(() -> step(login) == following);
    }

    /** A new user from the app's start to the basic info step. */
    private LoginActivity newUser(String phone) {
        // The code typed is the last one the server sent to this number.
        LoginActivity login = toCheckCode(phone);
        typeCode(login, server.lastSmsCode(phone));
        waitUntil(() -> step(login) == SetBasicInfoFragment.class);
        return login;
    }

    /** Lets the screen draw for half a second, as the display does; scrolling rulers move on draw. */
    private static void frames(Activity a) {
        // Drawing the decor view into a bitmap of its own size calls each view's draw; ten rounds
        // of 50 ms of looper time make the half second.
        View screen = a.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The user picks the avatar in the gallery app, then uCrop answers the crop. */
    private static void pickAvatar(LoginActivity login) {
        // Both storage permissions are granted before the tap, so picking from the gallery needs
        // no permission request here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(login, R.id.userHeadPic);
        // Item 1 of the dialog that opens after the avatar tap is the gallery choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // An 800 by 600 red PNG is registered as the stream behind the picked content URI, so the
        // app reads a real image from it.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(login.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The gallery's answer goes back to the activity, and the next activity it starts for a
        // result must be the uCrop request.
        shadowOf(login).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop answer hands back the output URI taken from uCrop's own request.
        shadowOf(login).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
    }

    @Test
    public void homeNeedsTheAgreementAndWeChat() {
        LoginActivity login = (LoginActivity) AppStart.follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 7);
        // Both sign-in buttons give the same toast while the agreement box is unticked; the two
        // links then open WebViewActivity with a pageName extra.
        click(login, R.id.telLoginBtn);
        assertEquals("请选阅读并勾选服务协议及隐私政策", toast());
        click(login, R.id.weixinLoginBtn);
        assertEquals("请选阅读并勾选服务协议及隐私政策", toast());
        click(login, R.id.fwxyBtn);
        assertEquals("用户协议", next(WebViewActivity.class).getIntent().getStringExtra("pageName"));
        click(login, R.id.yszcBtn);
        assertEquals("隐私政策", next(WebViewActivity.class).getIntent().getStringExtra("pageName"));
        click(login, R.id.mCheckBox);
        click(login, R.id.weixinLoginBtn);
        // With the box ticked, the WeChat button gets past the agreement check and reports that
        // WeChat is not installed.
        assertEquals("请先安装微信应用", toast());
    }

    @Test
    public void weChatSignInOfNewPhoneEndsOnMain() {
        LoginActivity login = (LoginActivity) AppStart.follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 7);
        click(login, R.id.mCheckBox);
        // what the WeChat button stores before it opens WeChat, which is not installed here
        SPUtils.put(login, "wxAction", "login");
        // A cancelled answer finishes WXEntryActivity and leaves the home step showing. An answer
        // of ERR_OK with code CODE1 instead leads to the phone number step.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(weChatAnswers(resp, WXEntryActivity.class).isFinishing());
        assertEquals(LoginHomeFragment.class, step(login));
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "CODE1";
        weChatAnswers(resp, WXEntryActivity.class);
        waitUntil(() -> step(login) == SetTelFragment.class);
        String phone = "13900000003";
        ((EditText) login.findViewById(R.id.phoneNumber)).setText(phone);
        click(login, R.id.nextBtn);
        waitUntil(() -> server.lastSmsCode(phone) != null);
        typeCode(login, server.lastSmsCode(phone));
        waitUntil(() -> step(login) == SetBasicInfoFragment.class);
        // The basic info step shows the nickname the server gives for CODE1.
        Map<String, Object> weChat = server.weChatUser("CODE1");
        assertEquals(weChat.get("nickname"), text(login, R.id.nickNameEdit));
        // All five later steps are skipped; the skip on likes then ends the flow.
        for (Class<?> following : new Class<?>[]{SetBirthdayFragment.class, SetHeightFragment.class,
                SetWeightFragment.class, SetCityFragment.class, SetLikesFragment.class}) {
            go(login, R.id.skipBtn, following);
        }
        click(login, R.id.skipBtn);
        waitUntil(login::isFinishing);
        next(MainActivity.class);
        Map<String, Object> user = server.user(phone);
        // The stored profile takes openid, nickname, avatar URL and sex from the WeChat answer;
        // sex is kept as a string.
        assertEquals(weChat.get("openid"), user.get("weixinOpenId"));
        assertEquals(weChat.get("nickname"), user.get("nickName"));
        assertEquals(weChat.get("headimgurl"), user.get("userHeadPic"));
        assertEquals(String.valueOf(weChat.get("sex")), user.get("sex"));
        String sent = server.lastUrl("/usersLogin");
        // The login request goes over https and carries the nickname form-encoded, with spaces as
        // '+' and '&' on both sides.
        assertTrue(sent, sent.startsWith("https://") && sent.contains("&nickName=" + weChat.get("nickname").toString().replace(' ', '+') + "&"));
    }

    @Test
    public void phoneNumberAndCodeChecks() {
        LoginActivity login = (LoginActivity) AppStart.follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 7);
        click(login, R.id.mCheckBox);
        click(login, R.id.telLoginBtn);
        ((EditText) login.findViewById(R.id.phoneNumber)).setText("1380000999");
        click(login, R.id.nextBtn);
        assertEquals("请输入正确的手机号码", toast());
        ((EditText) login.findViewById(R.id.phoneNumber)).setText("13800009999");
        click(login, R.id.nextBtn);
        waitUntil(() -> server.lastSmsCode("13800009999") != null);
        // The subtitle hides the middle four digits, so 13800009999 shows as 138****9999.
        assertEquals("验证码已发送至138****9999.请查收", text(login, R.id.subtitle));
        waitUntil(() -> {
            // Each try moves the clock on by one second, until the button shows the countdown text
            // instead of its label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(login, R.id.nextBtnText).matches("\\d+秒后可重发");
        });
        // The code typed always differs from the one sent: 1111 if the server sent 0000, otherwise
        // 0000. Sign-in then fails with a toast and the code step stays.
        typeCode(login, server.lastSmsCode("13800009999").equals("0000") ? "1111" : "0000");
        waitUntil(() -> "登录失败，请重试".equals(toast()));
        assertEquals(SetCheckCodeFragment.class, step(login));
    }

    @Test
    public void returningUserWithoutAvatarGoesToBasicInfo() {
        // A number the server already knows, but with no avatar, is still sent to basic info,
        // where the nickname field is filled with 跑者.
        assertEquals("跑者", text(newUser("13800003333"), R.id.nickNameEdit));
    }

    @Test
    public void newUserSetsUpEveryStep() {
        String phone = "13900000001";
        LoginActivity login = newUser(phone);
        pickAvatar(login);
        // The avatar must be stored on the server before the test goes on.
        waitUntil(() -> !server.user(phone).get("userHeadPic").toString().isEmpty());
        ((EditText) login.findViewById(R.id.nickNameEdit)).setText("新人");
        // Picking female here is what makes the stored sex "2" at the end.
        click(login, R.id.femaleBtn);
        go(login, R.id.nextBtn, SetBirthdayFragment.class);
        ((DatePicker) login.findViewById(R.id.birthDatePicker)).updateDate(1998, 2, 9);
        go(login, R.id.nextBtn, SetHeightFragment.class);
        // The height ruler only settles while it is drawn; after half a second it shows 198cm, and
        // 198 is the stored height.
        frames(login);
        assertEquals("198cm", text(login, R.id.userHeightTxt));
        ImageView avatar = login.findViewById(R.id.userHeadPic);
        imageShown(avatar);
        // The avatar on the height step is shown 400 pixels wide.
        assertEquals(400, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        go(login, R.id.nextBtn, SetWeightFragment.class);
        // Each step from height on sends /saveUserInfo over https when left, and the same check
        // follows the weight, city and likes steps.
        assertTrue(server.lastUrl("/saveUserInfo").startsWith("https://"));
        assertEquals("15kg", text(login, R.id.userWeightTxt));
        // The weight starts at 15kg; a drag of -200 in x changes it, and the value then shown must
        // equal the stored weight plus "kg".
        drag(login.findViewById(R.id.weightRuler), -200, 0);
        String weight = text(login, R.id.userWeightTxt);
        go(login, R.id.nextBtn, SetCityFragment.class);
        assertTrue(server.lastUrl("/saveUserInfo").startsWith("https://"));
        click(login, R.id.selectCityBtn);
        // views gathers the dialog's whole view tree; the last NumberPicker in it is set to 1, and
        // the 确定 text confirms, giving 四川省自贡市, which is stored as 四川省-自贡市.
        List<View> picker = views(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        picker.stream().filter(v -> v instanceof NumberPicker).reduce((a, b) -> b).map(v -> (NumberPicker) v).get().setValue(1);
        picker.stream().filter(v -> v instanceof TextView && "确定".contentEquals(((TextView) v).getText())).findFirst().get().performClick();
        assertEquals("四川省自贡市", text(login, R.id.selectedCity));
        go(login, R.id.nextBtn, SetLikesFragment.class);
        assertTrue(server.lastUrl("/saveUserInfo").startsWith("https://"));
        click(login, R.id.nextBtn);
        // With no sport picked, the likes step refuses with a toast. The two picks that follow are
        // stored as their names joined by '*'.
        assertEquals("请至少选择一个运动偏好", toast());
        click(login, R.id.hobby2img);
        click(login, R.id.hobby5img);
        click(login, R.id.nextBtn);
        waitUntil(login::isFinishing);
        next(MainActivity.class);

        Map<String, Object> user = server.user(phone);
        assertEquals("新人", user.get("nickName"));
        assertEquals("2", user.get("sex"));
        assertEquals("1998-03-09 00:00:00", user.get("birthDate"));
        assertEquals(198, user.get("height"));
        assertNotEquals("15kg", weight);
        assertEquals(weight, user.get("weight") + "kg");
        assertEquals("四川省-自贡市", user.get("city"));
        assertEquals("舞动人生*修养身心", user.get("hobby"));
        assertTrue(server.lastUrl("/saveUserInfo").startsWith("https://"));
    }

    private static List<View> views(View view) {
        // Depth first, with each view placed before its children; a view that is not a ViewGroup
        // gives a list holding only itself.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    @Test
    public void skipsCannotEnterMainWithoutAvatar() {
        String phone = "13900000002";
        LoginActivity login = newUser(phone);
        ((EditText) login.findViewById(R.id.nickNameEdit)).setText("跳过");
        click(login, R.id.nextBtn);
        // Without an avatar, next on basic info is refused with a toast.
        assertEquals("请上传头像", toast());
        click(login, R.id.userHeadPic);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        // Both storage permissions are denied, which gives the toast and then a dialog whose
        // positive button leads to the app's details page in the system settings.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("因未被授权，无法上传图片", toast());
        // the dialog's 去设置 opens the app's own page in the system settings, where its permissions are
        drain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + login.getPackageName(), settings.getDataString());
        // Skipping on likes goes back to basic info instead of to the main screen, so the activity
        // stays open; the typed nickname was never saved, and the server's value is still empty.
        for (Class<?> following : new Class<?>[]{SetBirthdayFragment.class, SetHeightFragment.class,
                SetWeightFragment.class, SetCityFragment.class, SetLikesFragment.class, SetBasicInfoFragment.class}) {
            go(login, R.id.skipBtn, following);
        }
        assertFalse(login.isFinishing());
        assertEquals("", server.user(phone).get("nickName"));
    }
}
