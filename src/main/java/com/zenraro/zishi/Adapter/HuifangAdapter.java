/*
 * Binds each course object of a fastjson array to an item_huifangsub row. Each row shows a cover
 * image through Picasso, the course name and length, five difficulty stars, a tutor avatar through
 * Fresco, the tutor name and the view count. onBindViewHolder first parses courseBeginTime with
 * StrToDate and adds courseTime minutes to decide whether the course is running now. It then
 * passes that flag with courseDifficult to getStarImg for each star. Taps and long presses are
 * forwarded by position to the registered listener, which must be set before the first touch.
 */
package com.zenraro.zishi.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zenraro.zishi.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HuifangAdapter extends RecyclerView.Adapter<HuifangAdapter.MyViewHolder>  {
    private  HuifangAdapter.MyClickListener myClickListener;
    private  JSONArray list;
    private Context context ;
    /**
     * Read only by getStarImg; nothing in this class changes it from 1.
     */
    private  int stylenow = 1 ;


    public void setMyClickListener(HuifangAdapter.MyClickListener myClickListener){
        this.myClickListener = myClickListener;
    }


    public HuifangAdapter(JSONArray list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public HuifangAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_huifangsub,parent,false);

        return new HuifangAdapter.MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        TextView course_name = holder.itemView.findViewById(R.id.courseName);
        TextView time_label = holder.itemView.findViewById(R.id.timeLabel);
        ImageView courseImg = holder.itemView.findViewById(R.id.courseImg);
        TextView difficultTxt = holder.itemView.findViewById(R.id.courseDifficultTxt);
        ImageView star1 = holder.itemView.findViewById(R.id.star1);
        ImageView star2 = holder.itemView.findViewById(R.id.star2);
        ImageView star3 = holder.itemView.findViewById(R.id.star3);
        ImageView star4 = holder.itemView.findViewById(R.id.star4);
        ImageView star5 = holder.itemView.findViewById(R.id.star5);

        SimpleDraweeView tutorHeadPicImg = holder.itemView.findViewById(R.id.tutorHeadPicImg);
        TextView tutorNameTxt = holder.itemView.findViewById(R.id.tutorNameTxt);
        TextView courseViewCountTxt = holder.itemView.findViewById(R.id.courseViewCountTxt);
        int badgeFontColor = Color.rgb(0xff,0xff,0xff);
        int badgeBackgroundColor = Color.rgb(0x0,0x0,0x0);

        // Stays false unless the current time falls strictly inside the course window computed
        // below.
        Boolean isLive = false;




        JSONObject course = this.list.getJSONObject(position);
        String beginTime_str = course.getString("courseBeginTime");
        int length = course.getInteger("courseTime");
        // courseBeginTime must use the yyyy-MM-dd HH:mm:ss pattern; otherwise StrToDate returns
        // null.
        Date courseBeginTime = StrToDate(beginTime_str);

        Calendar ca = Calendar.getInstance();
        ca.setTime(courseBeginTime);
        // The end time is the begin time plus courseTime minutes; for a 10:00:00 start and
        // courseTime 45 the end is 10:45:00.
        ca.add(Calendar.MINUTE, length);
        Date courseEndTime = ca.getTime();
        Date now = new Date();

        // Both bounds are exclusive: at 10:30 with that window the row is live, while exactly
        // 10:00:00 or 10:45:00 is not.
        if(now.compareTo(courseBeginTime) > 0 && now.compareTo(courseEndTime) < 0){
            //在上课时间内部
            isLive = true;
        }


        // RGB_565 stores two bytes per pixel instead of four, halving the memory of the decoded
        // cover at the cost of transparency.
        Picasso.with(context).load(course.getString("defaultPic")).config(Bitmap.Config.RGB_565).into(courseImg);


        // The same courseTime field read above as minutes is shown here as its raw string.
        time_label.setText(""+course.getString("courseTime"));
        course_name.setText(course.getString("courseName"));
        int difficult = course.getInteger("courseDifficult");
        // Each star is filled when the difficulty reaches its order, so courseDifficult 3 gives
        // stars 1 to 3 filled and stars 4 to 5 empty; values of 5 or more fill all five.
        star1.setImageResource(getStarImg(isLive,difficult,1));
        star2.setImageResource(getStarImg(isLive,difficult,2));
        star3.setImageResource(getStarImg(isLive,difficult,3));
        star4.setImageResource(getStarImg(isLive,difficult,4));
        star5.setImageResource(getStarImg(isLive,difficult,5));

        tutorHeadPicImg.setImageURI(course.getString("tutorHeadPic"));
        tutorNameTxt.setText(course.getString("tutorName"));

        courseViewCountTxt.setText(course.getString("courseViewCount"));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myClickListener.setOnClickListener(position);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click follows it on release.
                myClickListener.setOnLongClickListener(position);

                return true;
            }
        });
    }

    /**
     * Uses courseId as the row id; RecyclerView relies on it only when stable ids are enabled.
     */
    public long getItemId(int position) {


        JSONObject jo = this.list.getJSONObject(position);

        return jo.getLong("courseId");
    }



    /**
     * Formats a date with the given SimpleDateFormat pattern. A new formatter per call avoids
     * sharing one, since SimpleDateFormat is not thread-safe.
     */
    public static String DateToStr(Date date,String style) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(style);
        return dateFormat.format(date);
    }

    /**
     * Parses in the device's default time zone and locale; on a ParseException it prints the stack
     * trace and returns null.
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
     * Returns the filled star resource when difficult >= order and the empty one otherwise; order
     * runs from 1 to 5 for the five star views.
     */
    private int getStarImg(boolean isLive,int difficult,int order){
        int color = R.mipmap.star_white;
        if(difficult >= order)
        {
            if(isLive){
                color = R.mipmap.star_white;
            }else{

                if( this.stylenow == 1){
                    color = R.mipmap.star_white;
                }else{
                    color = R.mipmap.star_white;
                }
            }

        }else{
            if(isLive){
                color = R.mipmap.star_white_empty;
            }else{

                if( this.stylenow == 1){
                    color = R.mipmap.star_white_empty;
                }else{
                    color = R.mipmap.star_white_empty;
                }
            }

        }
        return color;
    }
    @Override
    public int getItemCount() {
        return list.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }



    public interface MyClickListener{
        void setOnClickListener(int position);
        void setOnLongClickListener(int position);

    }
}
