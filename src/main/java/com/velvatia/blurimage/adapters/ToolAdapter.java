/*
 * Adapter for a RecyclerView that lists Tool entries, each with a name and icon, and highlights
 * one selected row. Taps are passed to the listener as positions. The adapter does not change the
 * selection itself, so the caller must call setSelected. setSelected rebinds only the newly and
 * previously selected rows, so their background colours update.
 */
package com.velvatia.blurimage.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.listenners.OnItemToolClickListener;
import com.velvatia.blurimage.models.Tool;

import java.util.List;

public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ViewHolder> {

    private List<Tool> tools;
    private Context mContext;

    private OnItemToolClickListener mListener;

    /**
     * -1 means no row is selected. preSelected remembers the last highlighted row so it can be
     * redrawn as deselected.
     */
    private int selected = -1;
    private int preSelected = -1;

    public ToolAdapter(Context context,List<Tool> tools){
        this.mContext=context;
        this.tools=tools;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_tool,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Tool tool=tools.get(position);
        holder.mTxtToolName.setText(tool.getName());
        holder.mImgTool.setImageDrawable(mContext.getResources().getDrawable(tool.getIconResource()));

        // Every row gets an explicit colour, so a recycled view never keeps a stale highlight.
        if (position == selected){
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.color_selected));
        }else{
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.color_deselected));
        }

        // The position is captured at bind time and passed unchanged to the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (mListener != null){
                        mListener.onClick(position);
                    }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }


    public void setOnItemToolClickListener(OnItemToolClickListener listener){
        this.mListener = listener;
    }

    /**
     * Example: selecting 2 and then 5 sets selected to 5, rebinds row 5, rebinds row 2 to clear
     * it, then stores 5 as preSelected. The first call skips the second rebind because preSelected
     * is still -1.
     */
    public void setSelected(int position){
        selected = position;
        notifyItemChanged(position);
        if (preSelected != -1) notifyItemChanged(preSelected);
        preSelected = position;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTxtToolName;
        private ImageView mImgTool;
        public ViewHolder(View itemView) {
            super(itemView);
            mTxtToolName=(TextView) itemView.findViewById(R.id.txt_tool);
            mImgTool = (ImageView)itemView.findViewById(R.id.img_tool);
        }
    }
}
