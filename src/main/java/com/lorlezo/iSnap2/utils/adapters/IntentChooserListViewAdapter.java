/*
 * Lists the apps that can handle an intent, one row per ResolveInfo showing the activity's label
 * and icon loaded through the PackageManager, and reports the tapped row's ResolveInfo to
 * OnItemSelectedListener.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlezo.iSnap2.R;

import java.util.List;

public class IntentChooserListViewAdapter extends BaseAdapter {

    private List<ResolveInfo> items;
    private PackageManager pm;

    private Context context;
    private OnItemSelectedListener listener;

    public IntentChooserListViewAdapter(Context context,
                                        List<ResolveInfo> items,
                                        OnItemSelectedListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;

        // Fetched once and reused for every row's label and icon.
        pm = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ResolveInfo getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the row root's layout_ attributes are not applied.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.picture_chooser_row, null);
        }

        TextView textView = convertView.findViewById(R.id.text);
        ImageView image = convertView.findViewById(R.id.image);
        LinearLayout layout = convertView.findViewById(R.id.layout);

        final ResolveInfo item = getItem(position);

        textView.setText(item.activityInfo.loadLabel(pm));
        image.setImageDrawable(item.activityInfo.loadIcon(pm));

        // Set on each bind, so a recycled row reports the item it shows now; the click is taken by
        // the inner layout, not by the list's own item click.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(item);
            }
        });

        return convertView;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(ResolveInfo item);
    }

}
