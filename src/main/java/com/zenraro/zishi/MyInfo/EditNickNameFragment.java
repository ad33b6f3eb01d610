/*
 * Edits the stored nickname: loadValue fills the field from SPUtils, or leaves it empty when
 * nothing is stored, and onSave trims the input and saves it under the same key.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.EditText;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;

/**
 * 修改昵称
 */
public class EditNickNameFragment extends EditFieldFragment {
    private EditText nickNameEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editnickname;
    }

    @Override
    protected void initView() {
        nickNameEdit = (EditText) view.findViewById(R.id.nickNameEdit);
    }

    @Override
    protected void loadValue() {
        String nickName = SPUtils.getAsString(getContext(), "nickName");
        nickNameEdit.setText(nickName == null ? "" : nickName);
    }

    @Override
    protected void onSave() {
        String nickName = nickNameEdit.getText().toString().trim();
        // An empty or whitespace-only name is refused with a prompt, and nothing is saved.
        if (nickName.equals("")) {
            alert("请输入昵称");
            return;
        }
        save("nickName", nickName);
    }
}
