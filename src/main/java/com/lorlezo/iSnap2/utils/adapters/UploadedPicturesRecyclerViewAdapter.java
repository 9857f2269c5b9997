/*
 * Feeds a RecyclerView with picture upload cards. Each row is inflated from a layout into a
 * ViewHolder and filled from a PictureCardModel. It shows a progress bar and a formatted
 * percentage while progress is non-negative, and the lowercased status otherwise. addFirst and
 * addAll swap in a new card list and redraw every row, while updateItemProgress changes one
 * matching card in place and redraws only that row. Taps on a row's content area go to the
 * OnInteractionListener with the card and its position.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.models.app.PictureCardModel;
import com.lorlezo.iSnap2.utils.Logging;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UploadedPicturesRecyclerViewAdapter extends RecyclerView.Adapter<UploadedPicturesRecyclerViewAdapter.ViewHolder> {

    private List<PictureCardModel> pictureCardModels;
    private Context context;
    private OnInteractionListener onInteractionListener;

    /**
     * Builds a new list with the card placed ahead of a copy of the old cards, instead of
     * inserting into the current list, so the list given to the constructor is left unchanged;
     * every row is then redrawn.
     */
    public void addFirst(PictureCardModel newPicture) {
        LinkedList<PictureCardModel> oldCards = new LinkedList<>(pictureCardModels);
        pictureCardModels = new LinkedList<>();
        pictureCardModels.add(newPicture);
        pictureCardModels.addAll(oldCards);
        notifyDataSetChanged();
    }

    /**
     * Replaces the cards with a copy of newPictures rather than appending: three existing cards
     * followed by addAll of two leaves two.
     */
    public void addAll(List<PictureCardModel> newPictures) {
        pictureCardModels = new LinkedList<>(newPictures);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so a caller's changes alter the shown data without any
     * notify call.
     */
    public List<PictureCardModel> getItems() {
        return pictureCardModels;
    }

    /**
     * Cards are matched by file path through StringUtils.equals, which also counts two null paths
     * as equal. Only the first match is updated, taking both the percent and the upload's error.
     * If no card matches, nothing changes.
     */
    public void updateItemProgress(PictureToUploadModel pictureUpload, int percent) {
        final int size = getItemCount();
        for (int i = 0; i < size; i++) {
            PictureCardModel item = getItem(i);
            if (StringUtils.equals(item.getFilePath(), pictureUpload.getFilePath())) {
                item.setProgress(percent);
                item.setError(pictureUpload.getError());
                notifyItemChanged(i);
                Logging.debug("Picture Card", "Progress set to " + percent);
                return;
            }
        }
    }

    public UploadedPicturesRecyclerViewAdapter(Context context, List<PictureCardModel> pictureCardModels, OnInteractionListener listener) {
        this.context = context;
        this.pictureCardModels = pictureCardModels;
        this.onInteractionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.picture_card_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final PictureCardModel card = getItem(position);

        holder.txtTitle.setText(card.getTitle());
        String lowerCaseStatus = StringUtils.lowerCase(card.getStatus());

        // A progress of zero or more means an upload is running: 40 shows the bar at 40 with the
        // status text formatted from 40, while a negative value hides the bar and shows the
        // lowercased status.
        if (card.getProgress() >= 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(card.getProgress());
            holder.txtStatus.setText(String.format(Locale.getDefault(), context.getString(R.string.picture_status_uploading), card.getProgress()));
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.txtStatus.setText(lowerCaseStatus);
        }

        // The details arrow is hidden only when the card is finalized and editing is not allowed.
        if (card.isFinalized() && !card.isShouldAllowEdit()) {
            holder.imageDetails.setVisibility(View.GONE);
        } else {
            holder.imageDetails.setVisibility(View.VISIBLE);
        }

        // The API id message takes precedence over error text. Hiding the error view when neither
        // applies clears one left over from a recycled row.
        if (card.isShouldShowApiId()) {
            holder.txtError.setText(String.format(Locale.getDefault(), context.getString(R.string.picture_status_denied_message), card.getApiId()));
            holder.txtError.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNotBlank(card.getError())) {
            holder.txtError.setText(card.getError());
            holder.txtError.setVisibility(View.VISIBLE);
        } else {
            holder.txtError.setVisibility(View.GONE);
        }

        holder.contentLayout.setOnClickListener(v -> onInteractionListener.onDetailsClick(card, position));

        holder.imageIcon.setImageBitmap(card.getImage());
    }

    private PictureCardModel getItem(int position) {
        return pictureCardModels.get(position);
    }

    @Override
    public int getItemCount() {
        return pictureCardModels.size();
    }

    /**
     * CollectionUtils.isEmpty also treats a null list as empty, whereas getItemCount would throw
     * on null.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(pictureCardModels);
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so binding reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public TextView txtStatus;
        public ImageView imageIcon;
        public ImageView imageDetails;
        public TextView txtError;
        public LinearLayout contentLayout;
        public ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.text_title);
            txtError = itemView.findViewById(R.id.text_error);
            txtStatus = itemView.findViewById(R.id.text_status);
            imageIcon = itemView.findViewById(R.id.image_icon);
            imageDetails = itemView.findViewById(R.id.image_goto);
            progressBar = itemView.findViewById(R.id.progress_bar);
            contentLayout = itemView.findViewById(R.id.content_layout);
        }
    }

    public interface OnInteractionListener {
        void onDetailsClick(PictureCardModel pictureCard, int position);
    }

}
