/*
 * Backs a list or grid of gallery pictures with selection: getView recycles rows through a
 * ViewHolder kept in the view's tag, marks selected items with a tick and a tinted overlay, loads
 * a small thumbnail asynchronously and wires the row's click. Selection state lives in each
 * GalleryImageItem and the adapter only reads it; it never changes selection itself but hands each
 * click, with the current selected count, to the ItemInteractionListener. Options, fixed at
 * construction, decides whether clicks select or just report the item, and whether more than one
 * item may be selected.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.app.GalleryImageItem;
import com.lorlezo.iSnap2.utils.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    /**
     * The caller's list, read on every count, bind and click; changes to it show only after the
     * adapter is notified.
     */
    private List<GalleryImageItem> data;
    private Context context;
    private Options options;
    /**
     * Shared by every thumbnail load: memory cache only, no disk cache, ARGB_8888 decoding and
     * EXIF orientation applied.
     */
    private DisplayImageOptions imageOptions;

    private GalleryAdapter.ItemInteractionListener listener;

    public GalleryAdapter(Context context, List<GalleryImageItem> data,
                          Options options, ItemInteractionListener onItemSelectedListener) {
        this.data = data;
        this.context = context;
        this.options = options;
        this.listener = onItemSelectedListener;

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.img_logo)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Walks the whole list on each call, so its cost grows with the number of pictures; the result
     * keeps list order and is a new list every time.
     */
    public ArrayList<Uri> getSelectedItems() {
        ArrayList<Uri> selectedItems = new ArrayList<>();

        for (GalleryImageItem galleryImageItem : data) {
            if (galleryImageItem.isSelected()) {
                selectedItems.add(galleryImageItem.getPath());
            }
        }

        return selectedItems;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public GalleryImageItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an item's ID changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // The inflater comes from an Activity, so the context passed to the constructor must
            // be one; any other Context makes this cast throw ClassCastException.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GalleryImageItem currentItem = data.get(position);

        // Both branches set tick and overlay, so a recycled row never keeps the previous item's
        // selection look.
        if (currentItem.isSelected()) {
            holder.tick.setVisibility(View.VISIBLE);
            holder.overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.gallerySelectColor));
        } else {
            holder.tick.setVisibility(View.GONE);
            holder.overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency));
        }

        setImage(holder, currentItem);
        // Listeners are reattached on every bind so a recycled row reports the item it shows now.
        setupListeners(holder, currentItem);

        return convertView;
    }

    private void setupListeners(final ViewHolder holder, final GalleryImageItem item) {
        if (options.canSelectPictures) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is taken when the click happens, before the listener changes
                    // anything.
                    int selectedItemsCount = getSelectedItems().size();

                    // In single-select mode a click on an unselected picture is dropped while
                    // exactly one picture is selected; a click on the selected one still goes
                    // through. Example: canMultiSelect false, item A selected, tapping B returns
                    // here with count 1, tapping A calls onItemSelection(A, 1).
                    if (!options.canMultiSelect &&
                            !item.isSelected() && selectedItemsCount == 1) {
                        return;
                    }

                    listener.onItemSelection(item, selectedItemsCount);
                }
            });
        }
        else {
            // With selection off every click goes to onItemClick and no selected count is
            // computed.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    private void setImage(final ViewHolder holder, final GalleryImageItem item) {
        String imageUri;
        try {
            imageUri = "file://" + FileUtils.getPath(context, item.getPath());
        } catch (Exception ignored) {
            imageUri = item.getPath().getPath();
        }

        // Thumbnails are decoded for a 100 by 100 px target.
        ImageSize size = new ImageSize(100, 100);

        // The row remembers the picture it shows now: a load started for the picture a recycled
        // row showed before must not reach it.
        holder.image.setTag(imageUri);

        // loadImage is not tied to a view, so the callbacks update the holder themselves, and the
        // tag comparison in each result callback keeps a result for another picture out of this
        // row.
        ImageLoader.getInstance().loadImage(imageUri, size, imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Hides the previous picture and shows the spinner until one of the other
                // callbacks runs.
                holder.image.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (!imageUri.equals(holder.image.getTag())) {
                    return;
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                // On failure the app logo takes the picture's place.
                holder.image.setImageResource(R.drawable.img_logo);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!imageUri.equals(holder.image.getTag())) {
                    return;
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (!imageUri.equals(holder.image.getTag())) {
                    return;
                }
                holder.progressBar.setVisibility(View.GONE);
                // A cancelled load leaves neither the picture nor the spinner visible.
                holder.image.setVisibility(View.GONE);
            }
        });
    }

    /**
     * onItemClick is used when selection is off; onItemSelection receives the item and the number
     * of selected items at the moment of the click.
     */
    public interface ItemInteractionListener {
        void onItemClick(GalleryImageItem item);
        void onItemSelection(GalleryImageItem item, int selectedItemsCount);
    }

    /**
     * Built once per inflated row and stored in its tag, so findViewById runs only at inflation.
     */
    private class ViewHolder {

        RelativeLayout layout;
        ImageView image;
        ImageView tick;
        RelativeLayout overlay;
        ProgressBar progressBar;

        ViewHolder(View view) {
            tick = view.findViewById(R.id.tick);
            image = view.findViewById(R.id.image);
            layout = view.findViewById(R.id.layout);
            overlay = view.findViewById(R.id.overlay);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Read directly by setupListeners; canMultiSelect matters only when canSelectPictures is true.
     */
    public static class Options {

        boolean canMultiSelect;
        boolean canSelectPictures;

        public Options(boolean canMultiSelect, boolean canSelectPictures) {
            this.canMultiSelect = canMultiSelect;
            this.canSelectPictures = canSelectPictures;
        }
    }

}
