/*
 * Builds the profile page once in onCreateView: it binds the header views, wires each entry to
 * open its activity, and adds the ZsfzFragment child only on first creation. The avatar and
 * nickname are read again from SPUtils on every onResume, so values saved on another screen show
 * up on return. setLanyaConnectState may be called before or after the view exists, because the
 * value is kept in a field and applied when the text view is created.
 */
package com.zenraro.zishi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfoActivity;
import com.zenraro.zishi.OneChannelLauncher;
import com.zenraro.zishi.R;
import com.zenraro.zishi.SettingsActivity;
import com.zenraro.zishi.share.ShareActivity;

/**
 * "My" tab page: the user's avatar and nickname (opening MyInfoActivity), the heart-rate belt
 * state, the entries for settings, share and the EMS suit, and the myInfo web page (ZsfzFragment)
 * below them.
 */
public class MyFragment extends Fragment {

    private View view;
    private RoundedImageView userHeadPicImg;
    private TextView nickNameTxt;
    private TextView lanyaStateTxt;

    /** 心率带状态, kept for when the view does not exist yet */
    private String lanyaConnectState = "未连接";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        userHeadPicImg = view.findViewById(R.id.userHeadPicImg);
        nickNameTxt = view.findViewById(R.id.nickNameTxt);
        lanyaStateTxt = view.findViewById(R.id.lanyaStateTxt);
        // Applies any state set through setLanyaConnectState before this view existed, so an
        // earlier call is not lost.
        lanyaStateTxt.setText(lanyaConnectState);

        view.findViewById(R.id.userInfoArea).setOnClickListener(v -> open(MyInfoActivity.class));
        view.findViewById(R.id.settingsBtn).setOnClickListener(v -> open(SettingsActivity.class));
        view.findViewById(R.id.shareBtn).setOnClickListener(v -> open(ShareActivity.class));
        view.findViewById(R.id.emsBtn).setOnClickListener(v -> {
            //直接控制 EMS 服, 不播放课程
            SPUtils.put(getContext(), "smsPlayerMode", "none");
            open(OneChannelLauncher.class);
        });

        // On a restore the child fragment manager brings the ZsfzFragment back by itself, so
        // adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.zsfzContainer, new ZsfzFragment()).commit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从资料页返回后显示新的头像和昵称
        initUserInfo();
    }

    private void initUserInfo() {
        String userHeadPic = SPUtils.getAsString(getContext(), "userHeadPic");
        // A null or empty address leaves whatever image the view already shows.
        if (userHeadPic != null && !userHeadPic.isEmpty()) {
            Picasso.with(getContext()).load(userHeadPic).into(userHeadPicImg);
        }
        String nickName = SPUtils.getAsString(getContext(), "nickName");
        // A missing nickname clears the text instead of leaving a stale one.
        nickNameTxt.setText(nickName != null ? nickName : "");
    }

    /** 显示心率带连接状态: "已连接" / "未连接" */
    public void setLanyaConnectState(String state) {
        lanyaConnectState = state;
        if (lanyaStateTxt != null) {
            lanyaStateTxt.setText(state);
        }
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(getContext(), activity));
    }
}
