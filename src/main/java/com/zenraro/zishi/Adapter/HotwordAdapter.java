/*
 * Shows a list of strings in a RecyclerView, one item_hotword row per string, and reports taps by
 * list position to a listener the caller registers. The adapter keeps the caller's list reference
 * rather than a copy, so the caller must notify it after changing that list.
 */
package com.zenraro.zishi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.zishi.R;

import java.util.List;

public class HotwordAdapter  extends RecyclerView.Adapter<HotwordAdapter.MyViewHolder>  {
    private  MyClickListener myClickListener;
    private  List<String> list;
    private Context context ;

    /**
     * Must be set before the first tap, because each row's tap handler calls this listener
     * directly.
     */
    public void setMyClickListener(MyClickListener myClickListener){
        this.myClickListener = myClickListener;
    }


    public HotwordAdapter(List<String> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotword,parent,false);

        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        TextView hotwordTxt = holder.itemView.findViewById(R.id.hotwordTxt);

        hotwordTxt.setText(list.get(position));

        // The position is fixed when the row is bound, so the listener receives the index the row
        // had at that time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myClickListener.setOnClickListener(position);
            }
        });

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

    }
}
