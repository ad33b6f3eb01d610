/*
 * Binds a JSON array of live course records to RecyclerView rows, one item_zhibosub layout per
 * course. onBindViewHolder first loads the user's group ids, VIP flag and VIP due time from
 * SPUtils into fields. It then picks a visual style from the row position, derives a live,
 * upcoming or finished state from courseState, and sets colors, buttons, stars and the access
 * label. The access checks read those fields and getStarImg reads stylenow, so they must run after
 * those are set in the same bind. Taps and long presses are forwarded by position to a
 * MyClickListener supplied through setMyClickListener.
 */
package com.zenraro.zishi.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class RvAdapter extends RecyclerView.Adapter<RvAdapter.MyViewHolder> {

    /**
     * Course records indexed by adapter position; the reference passed in is stored as is, so the
     * allowWatch flag written during binding lands on the caller's JSON objects too.
     */
    private JSONArray list;
    /**
     * Style of the row most recently bound, 1 or 2; it is overwritten on every bind and read by
     * getStarImg to choose the star color.
     */
    public int stylenow=1;
    private Context context;
    /**
     * These three are reloaded from SPUtils at the start of every bind, so the defaults here only
     * hold until the first row is bound.
     */
    private String userGroupIds;
    private int isVip=0;
    private String vipDueTime="1900-01-01 00:00:00";

    public RvAdapter(JSONArray list, Context context) {
        this.list = list;
        this.context = context;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Must be set before any row can be tapped, since every handler calls it without a null check.
     */
    private MyClickListener myClickListener;

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    /**
     * Each callback receives the adapter position captured when the row was bound: whole-row tap,
     * long press, doBtn, the subscribe button and the live button.
     */
    public interface MyClickListener {
        void setOnClickListener(int position);

        void setOnLongClickListener(int position);

        void setBtnClickListener(int position);

        void setYuyueBtnClickListener(int position);

        void setBtnLiveClickListener(int position);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's own size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zhibosub, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        TextView courseName = holder.itemView.findViewById(R.id.courseName);
        TextView tvTimeLabel = holder.itemView.findViewById(R.id.timeLabel);
        TextView tvTimeLabelUnit = holder.itemView.findViewById(R.id.timeLabelUnit);
        SimpleDraweeView courseImg = holder.itemView.findViewById(R.id.courseImg);
        SimpleDraweeView courseTypeImg = holder.itemView.findViewById(R.id.courseTypeImg);
        TextView courseDifficultTxt = holder.itemView.findViewById(R.id.courseDifficultTxt);
        ImageView star1 = holder.itemView.findViewById(R.id.star1);
        ImageView star2 = holder.itemView.findViewById(R.id.star2);
        ImageView star3 = holder.itemView.findViewById(R.id.star3);
        ImageView star4 = holder.itemView.findViewById(R.id.star4);
        ImageView star5 = holder.itemView.findViewById(R.id.star5);
        TextView tvLimit = holder.itemView.findViewById(R.id.coursePropertyBtn);
        TextView tvBegin = holder.itemView.findViewById(R.id.courseBeginTimeTxt);
        Button doBtn = holder.itemView.findViewById(R.id.doBtn);
        Button yuyueBtn = holder.itemView.findViewById(R.id.yuyueBtn);
        Button doBtnGo = holder.itemView.findViewById(R.id.doBtnLive);

        // Read on every bind rather than once, so a change to the stored login or VIP data shows
        // on the next bind without a new adapter.
        userGroupIds = SPUtils.getAsString(context, "userGroupIds");
        isVip = (int)SPUtils.get(context, "isVip", 0);
        vipDueTime = SPUtils.getAsString(context, "vipDueTime");

        int textGrayColor = Color.rgb(255, 255, 255);
        int textWhiteColor = Color.rgb(255, 255, 255);
        Boolean isFinish = false;

        // Rows alternate between two styles: positions 0 and 3 of every four use style 1
        if (position % 4 == 0 || position % 4 == 3)
            stylenow = 1;
        else {
            stylenow = 2;
        }

        doBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClickListener.setBtnClickListener(position);
            }
        });

        yuyueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClickListener.setYuyueBtnClickListener(position);
            }
        });

        doBtnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClickListener.setBtnLiveClickListener(position);
            }
        });

        // Style-1 colors are set first on every bind because holders are recycled and may still
        // carry style-2 colors from an earlier row.
        tvLimit.setTextColor(Color.rgb(255, 255, 255));
        doBtn.setBackgroundResource(R.drawable.live_corner_view_black);
        doBtn.setTextColor(Color.rgb(255, 255, 255));
        yuyueBtn.setBackgroundResource(R.drawable.live_corner_view_black);
        yuyueBtn.setTextColor(Color.rgb(255, 255, 255));

        JSONObject course = list.getJSONObject(position);
        String courseBeginTime = course.getString("courseBeginTime");
        int courseTime = course.getInteger("courseTime");

        Date beginTime = StrToDate(courseBeginTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginTime);
        calendar.add(Calendar.MINUTE, courseTime);
        Date endTime = calendar.getTime();
        Date nowTime = new Date();

        Boolean isFinished = false;
        Boolean isPlaying = false;
        // courseState 1 means live; 3, 4 and 5 mean finished; any other value is treated as
        // upcoming below.
        int courseState = course.getInteger("courseState");
        if(courseState ==1 )
            isPlaying = true;
        if(courseState ==3 || courseState ==4 || courseState ==5)
            isFinished = true;

        String courseImgname = "onePic";
        // Style 2 uses dark text and green button text, and takes its cover from the secondPic
        // field instead of onePic.
        if (stylenow == 2) {
            textGrayColor = Color.rgb(26, 26, 26);
            textWhiteColor = Color.rgb(26, 26, 26);
            tvLimit.setTextColor(Color.rgb(0, 0, 0));
            doBtn.setBackgroundResource(R.drawable.live_corner_view_black);
            doBtn.setTextColor(Color.rgb(87, 231, 159));
            yuyueBtn.setBackgroundResource(R.drawable.live_corner_view_black);
            yuyueBtn.setTextColor(Color.rgb(87, 231, 159));

            courseImgname = "secondPic";
        }
        // A live course shows only the live button; the doBtn label and colors set here stay
        // hidden because doBtn is gone.
        if(isPlaying){
            textGrayColor = Color.rgb(26, 26, 26);
            textWhiteColor = Color.rgb(26, 26, 26);
            tvLimit.setTextColor(Color.rgb(0, 0, 0));
            tvBegin.setVisibility(View.INVISIBLE);
            doBtn.setVisibility(View.GONE);
            yuyueBtn.setVisibility(View.GONE);
            doBtnGo.setVisibility(View.VISIBLE);
            doBtn.setBackgroundResource(R.drawable.live_corner_view_black);
            doBtn.setTextColor(Color.rgb(255, 255, 255));
            doBtn.setText("正在直播 GO");

            courseImgname = "thirdPic";
        }else{
            // Visibility is set explicitly in both branches since a recycled row may still have
            // the live layout.
            tvBegin.setVisibility(View.VISIBLE);
            doBtn.setVisibility(View.VISIBLE);

            yuyueBtn.setVisibility(View.GONE);
            doBtnGo.setVisibility(View.GONE);
        }
        // An upcoming course swaps doBtn for the subscribe button; the tag holds 1 when subscribed
        // and 0 otherwise, alongside the matching label.
        if (!isFinished && !isPlaying) {
            yuyueBtn.setVisibility(View.VISIBLE);
            doBtn.setVisibility(View.GONE);
                //该课程被预约
            if(course.getBoolean("isSubscription")){
                yuyueBtn.setTag(1);
                yuyueBtn.setText("已预约");
            }else{
                yuyueBtn.setTag(0);
                yuyueBtn.setText("预约");
            }
        }

        // A finished course keeps the doBtn made visible in the else branch above, relabelled for
        // replay.
        if (isFinished){
            doBtn.setText("回放");
        }

        // The cover comes from onePic, secondPic or thirdPic; a live row always gets thirdPic
        // because that assignment comes after the style one.
        courseImg.setImageURI(course.getString(courseImgname));
        String dPic = course.getString("courseTypeIcon");
        // A bare file name is prefixed with the upload base address; any value containing "http"
        // anywhere is used unchanged.
        if(!dPic.contains("http"))
            dPic= "http://www.courses.example/upload/" + dPic;
        courseTypeImg.setImageURI(dPic);
        tvTimeLabel.setText("" + course.getString("courseTime"));
        tvTimeLabel.setTextColor(textGrayColor);
        tvTimeLabelUnit.setTextColor(textGrayColor);
        courseName.setText(course.getString("courseName"));
        courseName.setTextColor(textGrayColor);
        courseDifficultTxt.setTextColor(textWhiteColor);

        // For example, a difficulty of 3 fills stars 1 to 3 and leaves stars 4 and 5 empty.
        int difficult = course.getInteger("courseDifficult");

        star1.setImageResource(getStarImg(isPlaying, difficult, 1));
        star2.setImageResource(getStarImg(isPlaying, difficult, 2));
        star3.setImageResource(getStarImg(isPlaying, difficult, 3));
        star4.setImageResource(getStarImg(isPlaying, difficult, 4));
        star5.setImageResource(getStarImg(isPlaying, difficult, 5));

        String courseProperty = course.getString("courseProperty");
        String courseUsersGroup = course.getString("courseUsersGroup");

        // allowWatch starts true and is cleared only for vip or exclusive courses that fail their
        // check, so open courses always stay watchable.
        course.put("allowWatch",true);

        if (courseProperty.equals("open")) {
            tvLimit.setText("| 公开课 |");
        } else if (courseProperty.equals("vip")) {
            tvLimit.setText("| 会员课 |");
            Log.i("AdapterIsVip",""+isVip);
            if (!checkUserVipPower()){
                course.put("allowWatch",false);
            }
        } else {
            tvLimit.setText("| 专属课 |");
            if (!checkUserCoursePower (courseUsersGroup) ){
                course.put("allowWatch",false);
            }
        }
        // A charged course overrides the label set above and hides all three buttons, whatever its
        // live or finished state.
        if(course.getInteger("isCharge") == 1){
            tvLimit.setText("| 单点课 |");
            doBtn.setVisibility(View.GONE);
            yuyueBtn.setVisibility(View.GONE);
            doBtnGo.setVisibility(View.GONE);
        }

        // Shows only the start time in 24-hour form, e.g. 14:05.
        tvBegin.setText(DateToStr(beginTime, "HH:mm"));
        tvBegin.setTextColor(textWhiteColor);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myClickListener.setOnClickListener(position);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                myClickListener.setOnLongClickListener(position);
                // Returning true consumes the long press, so no click follows it on release.
                return true;
            }
        });
    }

    /**
     * Access lasts until 23:59:59 on the day before vipDueTime: the parsed time is moved to the
     * end of its day, then back one day. A null or unparsable due time, a moment past that limit,
     * or isVip other than 1 all give false.
     */
    private boolean checkUserVipPower() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (vipDueTime != null)
        {
            try {
                Date vipEndDate = sdf.parse(vipDueTime);
                Calendar lastCal = Calendar.getInstance();
                lastCal.setTime(vipEndDate);
                lastCal.set(Calendar.HOUR_OF_DAY, 23);
                lastCal.set(Calendar.MINUTE, 59);
                lastCal.set(Calendar.SECOND, 59);
                lastCal.add(Calendar.DAY_OF_MONTH, -1);

                Date vipLastDate = lastCal.getTime();
                Date todayDate = new Date();

                if (todayDate.before(vipLastDate)){
                    if (isVip == 1){
                        return true;
                    }
                }
            } catch (ParseException e) { }
        }

        return false;
    }

    /**
     * Returns true as soon as any comma-separated course group also appears among the user's group
     * ids.
     */
    private boolean checkUserCoursePower(String courseUGroup) {

        String courseUsersGroup = courseUGroup;
        // An empty courseUsersGroup splits into one empty string, so length is never zero here and
        // the empty entry below matches no user.
        String[] couGroup = courseUsersGroup.split(",");
        if (couGroup.length > 0){
            // For example, course groups "3,7" and user ids "[7,9]" split into "", "7", "9", so
            // "7" matches on the second pass; the empty check keeps the blank pieces produced by
            // the brackets from counting as a match.
            for(int i=0;i<couGroup.length;i++){
                String couG = couGroup[i];
                // The user's ids come as "[1,12]" or ",1,12," and are compared whole, so a course
                // group "1" does not match a user whose ids are "12,30".
                if (!couG.isEmpty() && Arrays.asList(userGroupIds.split("[\\[\\],]")).contains(couG))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Formats with the device's default time zone and locale, using the given pattern.
     */
    public static String DateToStr(Date date,String format) {

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss"; on a parse failure it prints the stack trace and returns
     * null.
     */
    public static Date StrToDate(String str) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Filled when order is at most difficult, empty otherwise; black icons suit the dark-text
     * styles, live rows and style 2, and white icons style 1 only.
     */
    private int getStarImg(boolean isPlaying,int difficult, int order) {
        if (difficult >= order) {
            if (isPlaying || stylenow != 1) {
                return R.mipmap.star_black;
            } else {
                return R.mipmap.star_white;
            }
        } else {
            if (isPlaying || stylenow != 1) {
                return R.mipmap.star_black_empty;
            } else {
                return R.mipmap.star_white_empty;
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this id only when stable ids are enabled; courseId is read as a long
        // from each record.
        JSONObject course = list.getJSONObject(position);
        return course.getLong("courseId");
    }

}
