/*
 * Lets the user pick one or more of nine sport preferences and saves them to the server.
 * onCreateView inflates the layout and blocks the back key on the root view. It then builds the
 * hobbies list from two parallel arrays and calls initpage, which binds each image, check mark and
 * label. Tapping an image flips the matching Hobby's isSelected flag and restyles its check mark
 * and text. Next joins the selected names with "*" and sends them as "hobby@..." from a worker
 * thread. The reply is handled on the handler's thread, which opens LoginActivity screen 9 on
 * SUCCESS. Unlike height, nothing is cached in SPUtils here.
 */
package com.zenraro.zishi.login;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.Ruler.VerticalScaleScrollView;
import com.zenraro.zishi.entity.Hobby;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SetLikesFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private TextView userHeightTxt;
    private VerticalScaleScrollView heightRuler;
    /**
     * Views for one hobby tile: the check-mark image, the tappable picture and the label. Tile N
     * maps to hobbies index N-1.
     */
    private ImageView hobby1check;
    private ImageView hobby1img;
    private TextView hobby1txt;
    private ImageView hobby2check;
    private ImageView hobby2img;
    private TextView hobby2txt;
    private ImageView hobby3check;
    private ImageView hobby3img;
    private TextView hobby3txt;
    private ImageView hobby4check;
    private ImageView hobby4img;
    private TextView hobby4txt;
    private ImageView hobby5check;
    private ImageView hobby5img;
    private TextView hobby5txt;
    private ImageView hobby6check;
    private ImageView hobby6img;
    private TextView hobby6txt;
    private ImageView hobby9check;
    private ImageView hobby9img;
    private TextView hobby9txt;
    private ImageView hobby7check;
    private ImageView hobby7img;
    private TextView hobby7txt;
    private ImageView hobby8check;
    private ImageView hobby8img;
    private TextView hobby8txt;



    /**
     * Bound to the looper of the thread that constructs the fragment. Reply handling posted here
     * updates views, so that must be the UI thread.
     */
    private Handler handler =  new Handler();


    /**
     * Display names sent to the server. Index i pairs with hobbyImgs[i] and with tile i+1, so both
     * arrays must stay the same length and order.
     */
    private String hobbyNames[] = new String[]{"血战脂肪","舞动人生","有氧训练","力量挑战","修养身心","家庭互动","健康活力","运动交友"," 时尚潮动"};
    private String hobbyImgs[] = new String[]{"like1","like2","like3","like4","like5","like6","like7","like8","like9"};


    /**
     * Model behind the tiles. The click listeners and the next button read indices 0 to 8, so the
     * list must hold at least nine entries in array order.
     */
    List<Hobby> hobbies = new ArrayList<>();

    //初始化爱好
    private void initHobbies() {
       // The bound of 9 matches the array lengths. A larger bound would throw
       // ArrayIndexOutOfBoundsException on the arrays.
       for(int i = 0;i<9;i++){
           Hobby hobby = new Hobby();
           hobby.setImageName(hobbyImgs[i]);
           hobby.setName(hobbyNames[i]);
           // Every hobby starts unselected, so the first tap on any tile selects it.
           hobby.setIsSelected(false);
           hobbies.add(hobby);
        }
    }

    /**
     * Consumes back-key presses so this step cannot be left with the hardware back button. Other
     * keys and key-up events pass through.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {// 拦截返回键按下
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Joined selection built by the next button. It is reset to empty on every press before being
     * rebuilt.
     */
    String hobbys = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_setlikes, container, false);

        /////////////////////////////////避免穿透///////////////////
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        // Focus is required for the root view to receive key events and fire the back listener.
        view.requestFocus();
        //////////////////////////////////////////////////////////
        initHobbies();
        // initHobbies must run before any tile can be tapped, because the tile listeners index
        // into hobbies.
        initpage();
        return view;
    }





    private void initpage() {
        // An empty value later makes the next button refuse to send and show a not-logged-in
        // toast.
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        // Pictures are the tap targets; each one gets a toggle listener below.
        hobby1img = (ImageView) view.findViewById(R.id.hobby1img);
        hobby2img = (ImageView) view.findViewById(R.id.hobby2img);
        hobby3img = (ImageView) view.findViewById(R.id.hobby3img);
        hobby4img = (ImageView) view.findViewById(R.id.hobby4img);
        hobby5img = (ImageView) view.findViewById(R.id.hobby5img);
        hobby6img = (ImageView) view.findViewById(R.id.hobby6img);
        hobby7img = (ImageView) view.findViewById(R.id.hobby7img);
        hobby8img = (ImageView) view.findViewById(R.id.hobby8img);
        hobby9img = (ImageView) view.findViewById(R.id.hobby9img);
        // Check marks swap between the check and checked icons to show the selection state.
        hobby1check = (ImageView) view.findViewById(R.id.hobby1check);
        hobby2check = (ImageView) view.findViewById(R.id.hobby2check);
        hobby3check = (ImageView) view.findViewById(R.id.hobby3check);
        hobby4check = (ImageView) view.findViewById(R.id.hobby4check);
        hobby5check = (ImageView) view.findViewById(R.id.hobby5check);
        hobby6check = (ImageView) view.findViewById(R.id.hobby6check);
        hobby7check = (ImageView) view.findViewById(R.id.hobby7check);
        hobby8check = (ImageView) view.findViewById(R.id.hobby8check);
        hobby9check = (ImageView) view.findViewById(R.id.hobby9check);
        // Labels switch between white and green together with the check mark.
        hobby1txt = (TextView) view.findViewById(R.id.hobby1txt);
        hobby2txt = (TextView) view.findViewById(R.id.hobby2txt);
        hobby3txt = (TextView) view.findViewById(R.id.hobby3txt);
        hobby4txt = (TextView) view.findViewById(R.id.hobby4txt);
        hobby5txt = (TextView) view.findViewById(R.id.hobby5txt);
        hobby6txt = (TextView) view.findViewById(R.id.hobby6txt);
        hobby7txt = (TextView) view.findViewById(R.id.hobby7txt);
        hobby8txt = (TextView) view.findViewById(R.id.hobby8txt);
        hobby9txt = (TextView) view.findViewById(R.id.hobby9txt);

        ///////////////////////////////////跳过////////////////////////
        view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            // Skip opens screen 9, the same screen reached after a successful save, and sends
            // nothing.
            @Override
            public void onClick(View view) {
                ((LoginActivity) getActivity()).showFragment(9);
            }
        });


        // Tile 1 toggles hobbies[0]. The icon, the colour and the flag always change together, so
        // the view matches the model after each tap.
        view.findViewById(R.id.hobby1img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already selected: revert to the check icon and white text, then clear the flag.
                if(hobbies.get(0).getIsSelected()) {
                    hobby1check.setImageResource(R.mipmap.check);
                    hobby1txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(0).setIsSelected(false);
                }else{
                    // Not selected: show the checked icon and green text, then set the flag. The
                    // next button reads only the flag.
                    hobby1check.setImageResource(R.mipmap.checked);
                    hobby1txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(0).setIsSelected(true);
                }
            }
        });

        // Tile 2 toggles hobbies[1] with the same three-step swap.
        view.findViewById(R.id.hobby2img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(1).getIsSelected()) {
                    hobby2check.setImageResource(R.mipmap.check);
                    hobby2txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(1).setIsSelected(false);
                }else{
                    hobby2check.setImageResource(R.mipmap.checked);
                    hobby2txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(1).setIsSelected(true);
                }
            }
        });
        // Tile 3 toggles hobbies[2].
        view.findViewById(R.id.hobby3img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(2).getIsSelected()) {
                    hobby3check.setImageResource(R.mipmap.check);
                    hobby3txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(2).setIsSelected(false);
                }else{
                    hobby3check.setImageResource(R.mipmap.checked);
                    hobby3txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(2).setIsSelected(true);
                }
            }
        });
        // Tile 4 toggles hobbies[3].
        view.findViewById(R.id.hobby4img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(3).getIsSelected()) {
                    hobby4check.setImageResource(R.mipmap.check);
                    hobby4txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(3).setIsSelected(false);
                }else{
                    hobby4check.setImageResource(R.mipmap.checked);
                    hobby4txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(3).setIsSelected(true);
                }
            }
        });
        // Tile 5 toggles hobbies[4].
        view.findViewById(R.id.hobby5img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(4).getIsSelected()) {
                    hobby5check.setImageResource(R.mipmap.check);
                    hobby5txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(4).setIsSelected(false);
                }else{
                    hobby5check.setImageResource(R.mipmap.checked);
                    hobby5txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(4).setIsSelected(true);
                }
            }
        });
        // Tile 6 toggles hobbies[5].
        view.findViewById(R.id.hobby6img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(5).getIsSelected()) {
                    hobby6check.setImageResource(R.mipmap.check);
                    hobby6txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(5).setIsSelected(false);
                }else{
                    hobby6check.setImageResource(R.mipmap.checked);
                    hobby6txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(5).setIsSelected(true);
                }
            }
        });
        // Tile 7 toggles hobbies[6].
        view.findViewById(R.id.hobby7img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(6).getIsSelected()) {
                    hobby7check.setImageResource(R.mipmap.check);
                    hobby7txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(6).setIsSelected(false);
                }else{
                    hobby7check.setImageResource(R.mipmap.checked);
                    hobby7txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(6).setIsSelected(true);
                }
            }
        });
        // Tile 8 toggles hobbies[7].
        view.findViewById(R.id.hobby8img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(7).getIsSelected()) {
                    hobby8check.setImageResource(R.mipmap.check);
                    hobby8txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(7).setIsSelected(false);
                }else{
                    hobby8check.setImageResource(R.mipmap.checked);
                    hobby8txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(7).setIsSelected(true);
                }
            }
        });
        // Tile 9 toggles hobbies[8], the last entry.
        view.findViewById(R.id.hobby9img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hobbies.get(8).getIsSelected()) {
                    hobby9check.setImageResource(R.mipmap.check);
                    hobby9txt.setTextColor(Color.parseColor("#FFFFFF"));
                    hobbies.get(8).setIsSelected(false);
                }else{
                    hobby9check.setImageResource(R.mipmap.checked);
                    hobby9txt.setTextColor(Color.parseColor("#57E79F"));
                    hobbies.get(8).setIsSelected(true);
                }
            }
        });




        // Back returns to screen 7 without saving the current selection.
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) getActivity()).showFragment(7);
            }
        });

        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard order matters: a missing login is reported before an empty selection.
                if (phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }
                // Cleared first so repeated presses do not append to the previous selection.
                hobbys = "";
                // Builds the list in array order, with "*" only between names. For example,
                // selecting tiles 1 and 3 gives "血战脂肪*有氧训练", and selecting only tile 3 gives
                // "有氧训练" with no separator.
                for(int i = 0;i<9;i++){
                    if(hobbies.get(i).getIsSelected()) {
                        if(hobbys.equals("")){
                            hobbys +=hobbies.get(i).getName();
                        }else{
                            hobbys += "*"+hobbies.get(i).getName();
                        }
                    }
                }
                // No tile selected leaves the string empty, so a toast asks for at least one
                // preference and nothing is sent.
                if(hobbys.equals("")){
                    alert("请至少选择一个运动偏好");
                    return;
                }

                // Runs the request off the main thread, where Android forbids network I/O.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        try {
                            // The payload is hobby@ followed by the joined names. It is
                            // URL-encoded by CommonUtil so non-ASCII text and the separators
                            // survive in the query.
                            String data = "hobby@" + hobbys;
                            String RequestUrl = "https://www.fitness-app.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(data);
                            URL url = new URL(RequestUrl);
                            //得到连接对象
                            HttpURLConnection connect = (HttpURLConnection) url.openConnection();
                            //设置请求类型
                            connect.setReadTimeout(5000);


                            // Plain GET with the data in the query string and a 5000 ms read
                            // timeout.
                            connect.setRequestMethod("GET");
                            StringBuffer sb = new StringBuffer();
                            BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream(), "UTF-8"));
                            String line = "";
                            // Reply lines are concatenated with no separator, which is enough for
                            // one JSON object.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            // Parsing and navigation are posted to the handler's thread because
                            // they touch the UI.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String string = sb.toString();
                                        Log.i("login: ", string);
                                        JSONObject jsonObject = JSON.parseObject(string);
                                        String result = jsonObject.getString("result");
                                        // Only SUCCESS advances to screen 9. FAIL and any other
                                        // result show the same retry toast, and a malformed reply
                                        // is only logged.
                                        if ("SUCCESS".equals(result)) {

                                            ((LoginActivity) getActivity()).showFragment(9);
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
                            // Network or read errors are only logged. No toast is shown and the
                            // page stays as it was.
                            e.printStackTrace();
                        }


                    }
                }).start();


            }
        });

    }

    /**
     * Short toast centred on the screen, used for both validation messages and save failures.
     */
    private void alert(String string) {
        Toast toast = Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
