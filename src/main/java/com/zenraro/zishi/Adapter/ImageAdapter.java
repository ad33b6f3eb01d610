/*
 * Feeds BannerData items to a banner carousel, showing each item's image path in a full-size,
 * center-cropped Fresco view built in code. Taps on a page are forwarded to a registered
 * BannerClickListener with the position the banner passes to onBindView. The listener must be set
 * before the first tap.
 */
package com.zenraro.zishi.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenraro.zishi.entity.BannerData;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

// 自定义适配器，需要继承 BannerAdapter
public class ImageAdapter extends BannerAdapter<BannerData, ImageAdapter.BannerViewHolder> {
    private BannerClickListener clickListener;

    public void setBannerClickListener(BannerClickListener clickListener){
        this.clickListener = clickListener;
    }

    public ImageAdapter(List<BannerData> mDatas) {
        //设置数据，也可以调用banner提供的方法,或者自己在adapter中实现
        super(mDatas);
    }

    //创建ViewHolder，可以用viewType这个字段来区分不同的ViewHolder
    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The view is created in code rather than inflated, so the holder keeps a typed reference
        // to it instead of looking it up by id.
        SimpleDraweeView imageView = new SimpleDraweeView(parent.getContext());
        //注意，必须设置为match_parent，这个是viewpager2强制要求的
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER_CROP fills the page and trims whichever side overflows, keeping the image's
        // aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindView(BannerViewHolder holder, BannerData data, int position, int size) {
        holder.imageView.setImageURI(data.getImgPath());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.setOnClickListener(position);
            }
        });
    }


    class BannerViewHolder extends RecyclerView.ViewHolder {
        /**
         * The same object as itemView, kept with its concrete type so onBindView can call
         * setImageURI.
         */
        SimpleDraweeView imageView;

        public BannerViewHolder(@NonNull SimpleDraweeView view) {
            super(view);
            this.imageView = view;
        }
    }

    public interface BannerClickListener{
        void setOnClickListener(int position);
    }

}
