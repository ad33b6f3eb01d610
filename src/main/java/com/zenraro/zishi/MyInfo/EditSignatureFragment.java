/*
 * Edits the stored personal signature: loadValue shows the saved text or an empty field, and
 * onSave saves the trimmed text under the same key it was read from.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.EditText;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;

/**
 * 修改个性签名
 */
public class EditSignatureFragment extends EditFieldFragment {
    private EditText signatureEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editsignature;
    }

    @Override
    protected void initView() {
        signatureEdit = (EditText) view.findViewById(R.id.signatureEdit);
    }

    @Override
    protected void loadValue() {
        String signature = SPUtils.getAsString(getContext(), "signature");
        // A missing value shows as an empty field rather than the text null.
        signatureEdit.setText(signature == null ? "" : signature);
    }

    @Override
    protected void onSave() {
        //签名可以清空
        save("signature", signatureEdit.getText().toString().trim());
    }
}
