/*
 * Shows patch names in a RecyclerView, one list_patch row per string. onCreateViewHolder inflates
 * a row and wraps it in PatchItemHolder, which caches the row's text views. onBindViewHolder
 * writes the name for a position and records that position on the holder. getItemCount reads the
 * caller's list directly, so its current size sets the row count.
 */
package com.lantavio.webcardio.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavio.webcardio.R;

import java.util.List;

public class PatchAdapter extends RecyclerView.Adapter {

    private List<String> patches;
    private OnItemClickListener itemClickListener;

    public PatchAdapter(List<String> patches) {
        this.patches = patches;
    }

    class PatchItemHolder extends RecyclerView.ViewHolder {

        TextView patchName;
        TextView ipAddress;
        /**
         * Written on each bind, so it holds the last position this holder was bound to.
         */
        int position;

        PatchItemHolder(View itemView) {
            super(itemView);
            patchName = (TextView) itemView.findViewById(R.id.tvpatch);
            ipAddress = (TextView) itemView.findViewById(R.id.tvip);
            Log.e("Inside", "Inside");
            // The row's tag holds the name TextView, so code that has only the row view can reach
            // the name through getTag.
            itemView.setTag(patchName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                    }
                }
            });
        }

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates PatchItemHolder instances.
        PatchItemHolder patchItemHolder = (PatchItemHolder) holder;

        String patchName = patches.get(position);
        patchItemHolder.patchName.setText(patchName);
        patchItemHolder.position = position;

    }

    @Override
    public final int getItemCount() {
        return patches.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View patchListView = layoutInflater.inflate(R.layout.list_patch, parent, false);

        return new PatchItemHolder(patchListView);
    }

    public interface OnItemClickListener {
    }

}
