/*
 * Drives the profile screens reached from the My tab against the test server. Each test signs in a
 * fixture user by phone number and opens an entry of that tab through fromMyTab. It then works the
 * screen's views and dialogs and checks both what the page shows and what the server holds for
 * that user. Field editors are opened with editor and closed with confirm, which polls only the
 * record of 13800002222, so editor tests must sign in that user. Tests that change server fields
 * or the process's default exception handler undo it in a finally block.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yalantis.ucrop.UCrop;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.share.ShareActivity;
import com.zenraro.zishi.share.ShareForWebViewActivity;
import com.zenraro.zishi.start.AppStart;
import com.zenraro.zishi.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Profile, settings, about and sharing, opened from the My tab. */
public class ProfileTest extends AppTest {

    /** Signs in and opens the entry of the My tab; answers the screen it opens. */
    private <T extends Activity> T fromMyTab(String phone, int entry, Class<T> screen) {
        MainActivity main = signIn(phone);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my);
        // The My tab's views may not exist right after the selection, so the entry is awaited
        // before the click; clicking earlier would find no view.
        waitUntil(() -> main.findViewById(entry) != null);
        click(main, entry);
        return next(screen);
    }

    /** Opens a field's editor; answers its view. */
    private static View editor(MyInfoActivity info, int line) {
        click(info, line);
        // The first fragment that is not hidden is taken as the editor, so this relies on the
        // clicked line showing its fragment while the others stay hidden; with several visible,
        // the manager's order decides.
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f.getView();
        }
        // Reached when the click left no fragment visible or the manager holds none.
        throw new AssertionError("no editor shown");
    }

    /** Confirms the editor; waits until the server holds the value and the editor is closed. */
    private void confirm(View editor, String key, Object value) {
        editor.findViewById(R.id.saveBtn).performClick();
        // Both sides go through String.valueOf, so an int such as 168 matches a server value of
        // 168 or "168". The record read is always 13800002222's, whatever user is signed in.
        // Waiting on the editor's visibility too means the next editor call starts only after this
        // one has closed.
        waitUntil(() -> String.valueOf(value).equals(String.valueOf(server.user("13800002222").get(key)))
                && editor.getVisibility() != View.VISIBLE);
    }

    /**
     * Collects every view of that type under v, v included, depth-first with a parent before its
     * children, so list indexes follow layout order; answers the same list it was given.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, into);
        }
        return into;
    }

    @Test
    public void editedFieldsAreOnTheServerAndThePage() {
        MyInfoActivity info = fromMyTab("13800002222", R.id.userInfoArea, MyInfoActivity.class);
        assertEquals("阿May", info.nickNameTxt.getText().toString());

        // A blank nickname is refused with a toast, and the valid name is then saved from the same
        // editor.
        View e = editor(info, R.id.nickNameLine);
        ((EditText) e.findViewById(R.id.nickNameEdit)).setText(" ");
        e.findViewById(R.id.saveBtn).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.nickNameEdit)).setText("跑跑");
        confirm(e, "nickName", "跑跑");
        assertEquals("跑跑", info.nickNameTxt.getText().toString());

        e = editor(info, R.id.birthDateLine);
        ((DatePicker) e.findViewById(R.id.birthDatePicker)).updateDate(1988, 2, 9);
        confirm(e, "birthDate", "1988-03-09 00:00:00");
        assertEquals("1988-03-09", info.userBirthdayTxt.getText().toString());

        // Ten density-independent pixels in screen pixels, the step of the ruler drags below. The
        // height ruler is dragged 5 steps one way and the weight ruler 3 steps the other, and the
        // test expects 168 and 47 from them.
        float scale = 10 * info.getResources().getDisplayMetrics().density;
        e = editor(info, R.id.heightLine);
        drag(e.findViewById(R.id.heightRuler), 0, 5 * scale);
        confirm(e, "height", 168);
        assertEquals("168cm", info.userHeightTxt.getText().toString());

        e = editor(info, R.id.weightLine);
        drag(e.findViewById(R.id.weightRuler), 3 * scale, 0);
        confirm(e, "weight", 47);
        assertEquals("47kg", info.userWeightTxt.getText().toString());

        e = editor(info, R.id.cityLine);
        e.findViewById(R.id.selectCityBtn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The second NumberPicker in depth-first order is the one set. The expected city joins a
        // fixed first part with the name that picker shows at value 1, so the test does not
        // hard-code the city list.
        NumberPicker cities = find(picker.getWindow().getDecorView(), NumberPicker.class, new ArrayList<>()).get(1);
        cities.setValue(1);
        String city = "广东省-" + cities.getDisplayedValues()[1];
        // The dialog's confirm control is found by its text rather than an id, so every TextView
        // with that label is clicked.
        for (TextView t : find(picker.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.getText().toString().equals("确定")) t.performClick();
        }
        confirm(e, "city", city);
        assertEquals(city, info.userCityTxt.getText().toString());

        e = editor(info, R.id.signatureLine);
        ((EditText) e.findViewById(R.id.signatureEdit)).setText("一二三四五六七八九十十一");
        confirm(e, "signature", "一二三四五六七八九十十一");
        // All twelve characters are saved, while the page shows the first ten followed by an
        // ellipsis.
        assertEquals("一二三四五六七八九十...", info.signatureTxt.getText().toString());

        String[] sexes = {"男", "女"};
        // Dialog item 0 is saved as sex 1 and item 1 as sex 2, and the label shown is sexes[value
        // - 1], so each pass checks one item end to end.
        for (int which = 0; which < 2; which++) {
            click(info, R.id.sexLine);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            String value = String.valueOf(which + 1);
            waitUntil(() -> value.equals(server.user("13800002222").get("sex")));
            waitUntil(() -> info.userSexTxt.getText().toString().equals(sexes[Integer.parseInt(value) - 1]));
        }
        // the sex is saved by the page itself
        assertTrue(server.lastUrl("/saveUserInfo"), server.lastUrl("/saveUserInfo").startsWith("https://"));
    }

    /** Picks a photo in the gallery app for the avatar and crops it. */
    private static void pickPhoto(MyInfoActivity info) throws Exception {
        // Storage permissions are granted first, so no permission request stands between the tap
        // and the gallery intent.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(info, R.id.userInfoArea);
        // Item 1 of the avatar dialog leads to the gallery; item 0 is the camera, as the
        // denied-camera test uses it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real 60 by 60 PNG is written to the cache directory and returned as the picked image,
        // so the app has a readable file to pass on to cropping.
        File photo = new File(info.getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery result makes the app start UCrop. The crop result hands back the output URI
        // that the app put in the crop intent, and the app then uses it for the upload.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
    }

    @Test
    public void pickedPhotoBecomesTheAvatar() throws Exception {
        MyInfoActivity info = fromMyTab("13800001111", R.id.userInfoArea, MyInfoActivity.class);
        Object before = server.user("13800001111").get("userHeadPic");
        pickPhoto(info);

        // The avatar changes only after the upload finishes, so the test waits for the server
        // value to differ from the one read before picking.
        waitUntil(() -> !before.equals(server.user("13800001111").get("userHeadPic")));
        String avatar = (String) server.user("13800001111").get("userHeadPic");
        assertTrue(avatar, avatar.startsWith("http://www.app-server.example/upload/"));
        assertTrue(server.lastUrl("/upLoadFileByApp").startsWith("https://"));
        // The same URL must also end up under userHeadPic in the local preferences.
        waitUntil(() -> avatar.equals(SPUtils.getAsString(info, "userHeadPic")));
    }

    /** The avatar's upload answered with an error page, then with FAIL: nothing crashes and the avatar stays. */
    @Test
    public void failedUploadKeepsTheAvatar() throws Exception {
        MyInfoActivity info = fromMyTab("13800001111", R.id.userInfoArea, MyInfoActivity.class);
        Object before = server.user("13800001111").get("userHeadPic");
        // Uncaught exceptions on any thread are recorded instead of ending the run. The earlier
        // handler is put back in finally, so other tests keep it.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Each pair is an HTTP status and a body: first a gateway error page, then a 200 whose
            // JSON result is FAIL. Every round picks and crops a fresh photo.
            for (String[] answer : new String[][]{{"502", "<h1>Bad Gateway</h1>"}, {"200", "{\"result\":\"FAIL\"}"}}) {
                server.answerNextUpload(Integer.parseInt(answer[0]), answer[1]);
                pickPhoto(info);
                waitUntil(() -> !server.uploadAnswerPending());
                // Once the queued answer has been used, 1.5 s of wall time is allowed for any late
                // crash or late change before the checks.
                long settled = System.currentTimeMillis() + 1500;
                waitUntil(() -> System.currentTimeMillis() > settled);
                assertTrue(crashes.toString(), crashes.isEmpty());
                // Both the local copy and the server record must still hold the avatar read before
                // the first round.
                assertEquals(before, SPUtils.getAsString(info, "userHeadPic"));
                assertEquals(before, server.user("13800001111").get("userHeadPic"));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void deniedCameraOpensTheAppsSettingsPage() {
        MyInfoActivity info = fromMyTab("13800001111", R.id.userInfoArea, MyInfoActivity.class);
        click(info, R.id.userInfoArea);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        // Every requested permission is answered as denied, so the test does not depend on which
        // permissions the camera path asks for.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        info.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals("因未被授权，拍照不可用", ShadowToast.getTextOfLatestToast());
        // After drain(), the latest dialog is the one whose positive button opens the settings
        // page.
        drain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent must name this app's own package as a package: URI.
        assertEquals("package:" + info.getPackageName(), settings.getDataString());
    }

    @Test
    public void settingsShowMaskedPhoneVersionAndSignOut() throws Exception {
        SettingsActivity settings = fromMyTab("13800001111", R.id.settingsBtn, SettingsActivity.class);
        // 13800001111 is shown with its middle four digits masked: 138, four stars, 1111.
        assertEquals("138****1111", text(settings, R.id.userPhoneTxt));
        assertEquals("未绑定", text(settings, R.id.wxBindTxt));

        click(settings, R.id.fankuiBtn);
        assertEquals("帮助反馈", next(WebViewActivity.class).getIntent().getStringExtra("pageName"));
        click(settings, R.id.aboutBtn);
        AboutActivity about = next(AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The versionName from the package manager must appear somewhere among the about page's
        // texts, not in a fixed view.
        assertTrue(AppStart.texts(about.getWindow().getDecorView()).contains(version));

        click(settings, R.id.quitLogin);
        next(LoginActivity.class);
        assertTrue(settings.isFinishing());
        // Signing out must finish the settings screen, open the login screen and leave the shared
        // preferences file empty.
        assertTrue(settings.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void unbindingWeChatAfterConfirmingAndBindingAgain() {
        SettingsActivity settings = fromMyTab("13800002222", R.id.settingsBtn, SettingsActivity.class);
        // 13800002222 starts out bound, so the first tap asks to unbind and the dialog's positive
        // button confirms it.
        assertEquals("已绑定", text(settings, R.id.wxBindTxt));
        click(settings, R.id.wxBindBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "未绑定".equals(text(settings, R.id.wxBindTxt)));
        // After unbinding, the server holds "-" as the openid, and the request went over https.
        assertEquals("-", server.user("13800002222").get("weixinOpenId"));
        assertTrue(server.lastUrl("/saveUserInfo"), server.lastUrl("/saveUserInfo").startsWith("https://"));

        click(settings, R.id.wxBindBtn);
        // WeChat is not installed in the test environment, so binding stops at this toast.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());

        // what the button stores before it opens WeChat, had WeChat been installed; then WeChat's answer
        SPUtils.put(settings, "wxAction", "settings");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE2";
        // With wxAction set to settings, the response's code is used to bind, and the server then
        // holds the openid its WeChat fixture gives for that code.
        weChatAnswers(resp, WXEntryActivity.class);
        waitUntil(() -> "已绑定".equals(text(settings, R.id.wxBindTxt)));
        assertEquals(server.weChatUser("CODE2").get("openid"), server.user("13800002222").get("weixinOpenId"));
    }

    @Test
    public void shareShowsTheInviteCodeAndCopiesIt() {
        ShareActivity share = fromMyTab("13800001111", R.id.shareBtn, ShareActivity.class);
        // The invite code comes from the server, so the line is polled until it shows this user's
        // code; the QR image is checked as a bitmap after that.
        waitUntil(() -> text(share, R.id.line1Txt).equals("推荐码：ZS8K2Q"));
        assertTrue(((ImageView) share.findViewById(R.id.qrCodeImg)).getDrawable() instanceof BitmapDrawable);
        assertEquals("小明", text(share, R.id.nickName_tv));
        click(share, R.id.copyBtn);
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts only the code, without its label, on the clipboard.
        assertEquals("ZS8K2Q", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("推荐码已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // The two share buttons are only clicked, so the test passes as long as neither throws.
        click(share, R.id.shareToWeixinBtn);
        click(share, R.id.shareToPyqBtn);
    }

    @Test
    public void shareWithoutInviteCodeHidesTheCodeArea() {
        ShareActivity share = fromMyTab("13800002222", R.id.shareBtn, ShareActivity.class);
        // 13800002222's invite code is the empty string, which hides the code area; copying then
        // leaves the clipboard without any clip.
        waitUntil(() -> share.findViewById(R.id.codeArea).getVisibility() == View.GONE);
        click(share, R.id.copyBtn);
        assertTrue(((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip() == null);
        // a user record that lacks the field reads the same
        server.setUserField("13800002222", "inviteCode", null);
        // The fixture value is the empty string, and finally restores it whatever happens in the
        // block.
        try {
            ShareActivity again = Robolectric.buildActivity(ShareActivity.class).setup().get();
            // The QR bitmap shows that the server's answer has been handled, so the copy below
            // runs against a loaded page.
            waitUntil(() -> ((ImageView) again.findViewById(R.id.qrCodeImg)).getDrawable() instanceof BitmapDrawable);
            click(again, R.id.copyBtn);
            assertTrue(((ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip() == null);
        } finally {
            server.setUserField("13800002222", "inviteCode", "");
        }
    }

    @Test
    public void resultCardCapsMinutesAndHidesNoCalories() {
        Context app = RuntimeEnvironment.getApplication();
        // Course 103, 50 minutes of watching given in seconds, and zero calories are put in the
        // preferences the card reads.
        SPUtils.put(app, "courseId", "103");
        SPUtils.put(app, "watchTime", 50 * 60L);
        SPUtils.put(app, "courseCalorie", 0f);
        ShareForWebViewActivity card = Robolectric.buildActivity(ShareForWebViewActivity.class).setup().get();
        waitUntil(() -> text(card, R.id.shareSubTitle).equals("HIIT进阶 课程"));
        Calendar today = Calendar.getInstance();
        // The date line must start with today's month, counted from one, and day, each followed by
        // its unit.
        assertTrue(text(card, R.id.riqiTxt).startsWith((today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DATE) + "日"));
        // 3000 seconds is 50 minutes, yet the card shows 45. Zero calories hide the calorie line
        // altogether.
        assertEquals("运动： 45min", text(card, R.id.line3Txt1));
        assertEquals(View.GONE, card.findViewById(R.id.line3Txt2).getVisibility());
    }
}
