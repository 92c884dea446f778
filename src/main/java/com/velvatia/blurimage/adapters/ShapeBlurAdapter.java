/*
 * Adapter for a RecyclerView that shows a grid of shape icons, each laid over one shared
 * background bitmap. Taps report the row position to an OnItemToolClickListener set through
 * setListener. Callers look up what that position means.
 */
package com.velvatia.blurimage.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.listenners.OnItemToolClickListener;

public class ShapeBlurAdapter extends RecyclerView.Adapter<ShapeBlurAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Only its length is read here. It sets the item count, so mIconTool must have at least as
     * many entries.
     */
    private int[] mShapes;
    private Bitmap mIcon;
    private OnItemToolClickListener mListener;


    /**
     * Drawable resource ids, indexed by adapter position in onBindViewHolder.
     */
    private int[] mIconTool;

    public ShapeBlurAdapter(Context context,int[] shapes,Bitmap icon,int[] tool_shapes){
        this.mContext=context;
        this.mShapes=shapes;
        this.mIcon=icon;
        this.mIconTool=tool_shapes;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(mContext).inflate(R.layout.item_shape,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mImgShape.setImageResource(mIconTool[position]);
        // The listener field is read when the tap happens, so a listener set after binding still
        // receives clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.onClick(position);
                }
            }
        });
        // With a null icon, img_bg keeps whatever the layout or the recycled view already shows.
        if (mIcon != null) {
            holder.mImgBg.setImageBitmap(mIcon);
        }
    }

    @Override
    public int getItemCount() {
        return mShapes.length;
    }

    public void setListener(OnItemToolClickListener listener ){
        this.mListener = listener;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImgShape;
        private ImageView mImgBg;
        public ViewHolder(View itemView) {
            super(itemView);
            mImgShape = (ImageView)itemView.findViewById(R.id.img_shape);
            mImgBg=(ImageView) itemView.findViewById(R.id.img_bg);
        }
    }
}
