/*
 * Shows captioned images in a RecyclerView and tracks one selected position. The constructor finds
 * the starting selection by looking up the given image in the list. A click on an item card moves
 * the selection and rebinds the old and new rows so each shows its selected state.
 * getSelectedImage reads the current choice back. The image list is the caller's own reference, so
 * changes the caller makes to it show up here.
 */
package com.lantavio.webcardio.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavio.webcardio.R;

import java.util.ArrayList;

public class CaptionedImageAdapter extends RecyclerView.Adapter {

    private final ArrayList<CaptionedImage> images;
    /**
     * Index of the highlighted item, or -1 when the starting image was not found in the list.
     */
    private int selectedPosition;

    public static class CaptionedImage {

        /**
         * Resource id of the image to be shown
         */
        private int imageResId = R.drawable.patch;

        /**
         * Caption for the image
         */
        public String caption;

        public CaptionedImage(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return "{" +
                    "mImageResId=" + imageResId +
                    ", mCaption='" + caption + '\'' +
                    '}';
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Parent card of item
         */
        private View mMainView;

        /**
         * Display the image
         */
        private ImageView mMainImage;

        /**
         * Set image caption
         */
        private TextView mCaption;

        ViewHolder(View itemView) {
            super(itemView);
            mMainView =  itemView.findViewById(R.id.container);
            mMainImage = (ImageView) itemView.findViewById(R.id.iv_icon);
            mCaption = (TextView) itemView.findViewById(R.id.tv_caption);
        }

        private void initializeView(int position) {
            CaptionedImage image = images.get(position);


            mMainImage.setBackgroundResource(image.imageResId);
            mMainImage.setContentDescription(image.caption);
            mCaption.setText(image.caption);

            // A new listener is set on every bind, replacing the one left on a recycled view.
            mMainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Notifying the old position first rebinds that row as unselected. The new row
                    // then rebinds selected. For example, with row 2 selected, tapping row 5
                    // rebinds both: 2 loses the highlight and 5 gains it.
                    notifyItemChanged(selectedPosition);
                    // getLayoutPosition gives the row's position as currently laid out, which is
                    // what onBindViewHolder compares against.
                    selectedPosition = getLayoutPosition();
                    notifyItemChanged(selectedPosition);

                }
            });
        }

    }
    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        if(!images.isEmpty()){
            // The selected flag is set on every bind, so a recycled view never keeps a stale
            // highlight.
            viewHolder.itemView.setSelected(selectedPosition == position);
            viewHolder.initializeView(position);
        }
    }

    public CaptionedImageAdapter(ArrayList<CaptionedImage> images, CaptionedImage selectedImage) {
        this.images = images;
        // CaptionedImage does not override equals, so this lookup matches the exact instance only.
        this.selectedPosition = images.indexOf(selectedImage);
    }

    @Nullable
    public final CaptionedImage getSelectedImage() {

        // An index of -1, or one left past the end after the list shrank, returns null instead of
        // throwing.
        if (selectedPosition == -1 || images.size() <= selectedPosition) {
            return null;
        } else {
            return images.get(selectedPosition);
        }
    }

    @Override
    public final int getItemCount() {
        return images.size();
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate item view from item_image_with_caption
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_with_caption, parent, false);

        return new CaptionedImageAdapter.ViewHolder(mView);
    }

}
