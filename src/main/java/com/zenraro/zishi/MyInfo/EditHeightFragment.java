/*
 * Edits the stored height on a vertical ruler whose scale counts down from 250, so height = 250 -
 * scale in both directions. initView wires the ruler listener. loadValue needs the views from
 * initView; it reads the stored value and positions the ruler. onSave writes the last value the
 * listener produced.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.TextView;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.zenraro.zishi.Ruler.BaseScaleView;
import com.zenraro.zishi.Ruler.VerticalScaleScrollView;

/**
 * 修改身高：与注册时相同的纵向刻度尺，身高 = 250 - 刻度
 */
public class EditHeightFragment extends EditFieldFragment {
    private VerticalScaleScrollView heightRuler;
    private TextView userHeightTxt;
    private int userHeight = 170;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editheight;
    }

    @Override
    protected void initView() {
        userHeightTxt = (TextView) view.findViewById(R.id.userHeightTxt);
        heightRuler = (VerticalScaleScrollView) view.findViewById(R.id.heightRuler);
        heightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                // Runs on every scale change, including the one that setCurScale in loadValue can
                // trigger; scale 70 gives 180 cm.
                userHeight = 250 - scale;
                userHeightTxt.setText(userHeight + "cm");
            }
        });
    }

    @Override
    protected void loadValue() {
        int height = Integer.parseInt(SPUtils.get(getContext(), "height", 0).toString());
        // A stored 0 or less falls back to 170. A value outside 100..250 is clamped by the ruler:
        // 260 maps to scale -10, which is clamped to 0, and if that changes the scale the listener
        // rewrites userHeight as 250.
        userHeight = height > 0 ? height : 170;
        userHeightTxt.setText(userHeight + "cm");
        heightRuler.setCurScale(250 - userHeight);
    }

    @Override
    protected void onSave() {
        save("height", userHeight);
    }
}
