/*
 * Collects the user's phone number as one step of a login flow hosted by LoginActivity.
 * onCreateView inflates the layout and gives the root view focus so that the key listener can
 * swallow Back, then wires the two buttons in initpage. Next accepts only an entry of exactly 11
 * characters, stores it with SPUtils under "phoneNumber" and asks the activity for fragment 2.
 * Back clears the field, hides the keyboard and asks for fragment 0.
 */
package com.zenraro.zishi.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;

public class SetTelFragment extends Fragment {

    private EditText phoneNumberText;
    private View view;
    /**
     * Consumes only the key-down of Back, so the system Back press does not leave this step while
     * the root view has focus; every other key is passed on.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_settel, container, false);
        // The root view has to be focusable in touch mode and hold focus, otherwise its key
        // listener never receives the Back key.
        this.view.setFocusable(true);
        this.view.setFocusableInTouchMode(true);
        this.view.setOnKeyListener(backlistener);
        this.view.requestFocus();
        initpage();
        return this.view;
    }


    private void initpage() {
        this.phoneNumberText = this.view.findViewById(R.id.phoneNumber);

        this.view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field means a later return to this step starts with an empty field.
                phoneNumberText.setText("");
                hideInput();
                ((LoginActivity)getActivity()).showFragment(0);
            }
        });

        this.view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber =phoneNumberText.getText().toString();
                // Only the length is checked: any 11 characters pass, while 10 or 12 characters
                // show a centered toast and keep the user on this page.
                if(phoneNumber.length()!=11){
                    alert("请输入正确的手机号码");
                    return;
                }
                // Saved before switching so that a later step can read it back; SetWeightFragment
                // reads the same "phoneNumber" key.
                SPUtils.put(getContext(),"phoneNumber",phoneNumber);
                ((LoginActivity)getActivity()).showFragment(2);
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    protected void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // peekDecorView returns null if the window has no decor view yet; in that case there is no
        // window token, so the keyboard is left as it is.
        View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void alert(String s) {
        Toast toast= Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
