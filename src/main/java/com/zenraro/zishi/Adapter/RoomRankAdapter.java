/*
 * Fills item_roomrank rows from a fastjson array of ranking entries, each holding nickName,
 * userHeadPic, rownum, userLevel and weekWatchMinutes. Binding shortens long nicknames, shows a
 * dash instead of very large rank numbers, loads the avatar with Picasso and prefixes the level
 * with v.
 */
package com.zenraro.zishi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenraro.zishi.R;
import com.squareup.picasso.Picasso;

public class RoomRankAdapter extends RecyclerView.Adapter<RoomRankAdapter.MyViewHolder> {
    private MyClickListener myClickListener;
    private JSONArray list;
    private Context context;

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }


    public RoomRankAdapter(JSONArray list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_roomrank, parent, false);

        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        TextView ranknum = holder.itemView.findViewById(R.id.ranknum);
        RoundedImageView headimg = holder.itemView.findViewById(R.id.headimg);
        TextView nickname = holder.itemView.findViewById(R.id.nickname);
        TextView userlevel = holder.itemView.findViewById(R.id.userlevel);
        TextView weekWatchTimes = holder.itemView.findViewById(R.id.weekWatchTimes);
        JSONObject item = this.list.getJSONObject(position);
        // Names longer than five characters are cut to their first five plus an ellipsis: abcdefgh
        // becomes abcde..., while abc stays as it is.
        String nickName = item.getString("nickName");
        if (nickName.length() > 5) {
            nickName = nickName.substring(0, 5) + "...";
        }
        String userHeadPic = item.getString("userHeadPic");
        // All three numeric fields must be present, since getInteger yields null for a missing key
        // and unboxing that into an int throws.
        int rownum = item.getInteger("rownum");
        int userLevel = item.getInteger("userLevel");
        int watchMinutes = item.getInteger("weekWatchMinutes");
        // Ranks above 9000 are shown as a dash, so 9001 displays -, while 42 displays 42.
        if (rownum > 9000) {
            ranknum.setText("-");
        } else {
            ranknum.setText("" + rownum);

        }
        // An empty URL loads nothing and clears the image view, so a recycled row does not keep
        // a previous row's picture. A null URL throws here.
        if (!userHeadPic.isEmpty()) {
            Picasso.with(context).load(userHeadPic).into(headimg);
        } else {
            Picasso.with(context).cancelRequest(headimg);
            headimg.setImageDrawable(null);
        }
        nickname.setText(nickName);
        // Level 3 displays as v3; watch minutes are shown as a bare number.
        userlevel.setText("v" + userLevel);
        weekWatchTimes.setText("" + watchMinutes);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    /**
     * Uses the rank number as the row id, so two entries sharing a rownum also share an id.
     */
    public long getItemId(int position) {


        JSONObject jo = this.list.getJSONObject(position);

        return jo.getLong("rownum");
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


    public interface MyClickListener {
    }
}
