/*
 * Shows a list of earnings entries in a RecyclerView: onCreateViewHolder inflates one row layout
 * and the holder looks up its four views once, onBindViewHolder fills them from the model at that
 * position, and setImage starts an asynchronous thumbnail load through Universal Image Loader. The
 * adapter holds the caller's list by reference and reads it on every bind and count, so the caller
 * has to notify the adapter after changing it.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.app.EarningsModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Locale;

public class EarningsRecyclerViewAdapter extends RecyclerView.Adapter<EarningsRecyclerViewAdapter.EarningsViewHolder> {

    private List<EarningsModel> earningsModels;

    public EarningsRecyclerViewAdapter(List<EarningsModel> earningsModels) {
        this.earningsModels = earningsModels;
    }

    @Override
    public EarningsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's own layout params are applied.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.earnings_list_item, parent, false);

        return new EarningsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EarningsViewHolder holder, int position) {
        EarningsModel earnings = earningsModels.get(position);
        setImage(holder.ivThumbnail, earnings.getImageUrl());
        holder.tvDate.setText(earnings.getUploadDate());
        holder.tvDescription.setText(earnings.getDescription());
        // The amount gets two decimals in the device locale, so 3.5 becomes "€3.50" in an English
        // locale and "€3,50" in a German one, followed by the status description in parentheses;
        // the euro sign is fixed whatever the locale.
        holder.tvAmount.setText(String.format(Locale.getDefault(), "€%.2f (%s)", earnings.getAmount(),
                earnings.getEarningStatus().getDesc()));
    }

    @Override
    public int getItemCount() {
        return earningsModels.size();
    }

    /**
     * Inner, non-static class, so each holder keeps a reference to its adapter; the view fields
     * are filled once per inflated row and reused across binds.
     */
    class EarningsViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvDescription;
        TextView tvAmount;
        ImageView ivThumbnail;

        EarningsViewHolder(View itemView) {
            super(itemView);

            tvAmount = itemView.findViewById(R.id.earnings_amount);
            tvDate = itemView.findViewById(R.id.earnings_upload_date);
            ivThumbnail = itemView.findViewById(R.id.earnings_thumbnail);
            tvDescription = itemView.findViewById(R.id.earnings_description);
        }
    }

    private void setImage(final ImageView imageView, String url) {
        // Options are rebuilt on every bind: memory cache only, no disk cache, ARGB_8888 decoding
        // and EXIF orientation applied.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.img_logo)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // Decoding target of 100 by 100 px, which bounds the memory each thumbnail takes.
        ImageSize size = new ImageSize(100, 100);

        // The row remembers the thumbnail it shows now: the loader cancels the load of the one a
        // recycled row showed before, and that cancel must not hide the new one.
        imageView.setTag(url);

        // The row's own ImageViewAware: loadImage keys its tasks by the URL alone, so rows sharing a
        // thumbnail URL cancelled each other and only one of them showed it.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), displayImageOptions, size, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The thumbnail stays hidden while loading and after a failure, and appears only
                // once a bitmap arrives.
                imageView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancel for a URL this row no longer shows belongs to its previous binding and
                // is ignored.
                if (!imageUri.equals(imageView.getTag())) {
                    return;
                }
                imageView.setVisibility(View.GONE);
            }
        }, null);
    }

}
