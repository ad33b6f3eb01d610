/*
 * Edits the stored weight on a horizontal ruler whose scale equals the weight in kg. initView
 * wires the ruler listener to update userWeight and its label. loadValue needs those views; it
 * reads the stored value and positions the ruler, and onSave saves userWeight.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.TextView;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.zenraro.zishi.Ruler.BaseScaleView;
import com.zenraro.zishi.Ruler.HorizontalScaleScrollView;

/**
 * 修改体重：与注册时相同的横向刻度尺，刻度就是体重
 */
public class EditWeightFragment extends EditFieldFragment {
    private HorizontalScaleScrollView weightRuler;
    private TextView userWeightTxt;
    private int userWeight = 45;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editweight;
    }

    @Override
    protected void initView() {
        userWeightTxt = (TextView) view.findViewById(R.id.userWeightTxt);
        weightRuler = (HorizontalScaleScrollView) view.findViewById(R.id.weightRuler);
        weightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                userWeight = scale;
                userWeightTxt.setText(userWeight + "kg");
            }
        });
    }

    @Override
    protected void loadValue() {
        int weight = Integer.parseInt(SPUtils.get(getContext(), "weight", 0).toString());
        // A stored 0 or less falls back to 45. The ruler spans 10..200, so a stored 5 is drawn at
        // 10, and if that changes the scale the listener rewrites userWeight to 10.
        userWeight = weight > 0 ? weight : 45;
        userWeightTxt.setText(userWeight + "kg");
        weightRuler.setCurScale(userWeight);
    }

    @Override
    protected void onSave() {
        save("weight", userWeight);
    }
}
