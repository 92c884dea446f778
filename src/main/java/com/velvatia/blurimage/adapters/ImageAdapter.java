/*
 * Binds a list of image file paths to RecyclerView cells. onCreateViewHolder inflates item_image
 * and keeps its ImageView in a ViewHolder. onBindViewHolder decodes the file at that position into
 * the ImageView and sets a click listener that starts ShowResultImageActivity with the path under
 * the "path" extra. The list is kept by reference, not copied, so its current size is what
 * getItemCount reports.
 */
package com.velvatia.blurimage.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.views.activities.ShowResultImageActivity;

import java.util.ArrayList;

/**
 * Grid of saved images; a tap opens the result screen on that file.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<String> mPaths;

    public ImageAdapter(Context context, ArrayList<String> paths) {
        this.mContext = context;
        this.mPaths = paths;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String path = mPaths.get(position);
        // Sampling keeps the bitmap at least 200 by 200 where the file allows it. A 2400 by 1300
        // file gets sample 4 and decodes as 600 by 325, because sample 8 would leave the height at
        // 162. A file that can't be decoded gives null, and the cell shows no image.
        holder.mImg.setImageBitmap(BitmapUtils.decodeScaleBitmapFromPath(path, 200, 200));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures this position's path, so a recycled cell that is bound
                // again gets a new listener with its new path.
                Intent intent = new Intent(mContext, ShowResultImageActivity.class);
                intent.putExtra("path", path);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPaths.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImg;

        public ViewHolder(View itemView) {
            super(itemView);
            mImg = (ImageView) itemView.findViewById(R.id.img_image);
        }
    }
}
