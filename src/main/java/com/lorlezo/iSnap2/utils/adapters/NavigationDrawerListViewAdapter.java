/*
 * Shows navigation drawer entries from a map keyed by position: getView fetches the model whose
 * key equals the row position and fills the row's text, parsed as HTML from a string resource, and
 * its icon drawable.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.app.MenuItemModel;

import java.util.HashMap;

public class NavigationDrawerListViewAdapter extends BaseAdapter {

    /**
     * Keys have to run from 0 to size minus 1: getCount uses the map size and getItem uses the
     * position as a key, so for a position with no key getItem returns null.
     */
    private HashMap<Integer, MenuItemModel> menuElements;

    public NavigationDrawerListViewAdapter(HashMap<Integer, MenuItemModel> menuElements) {
        this.menuElements = menuElements;
    }

    @Override
    public int getCount() {
        return menuElements.size();
    }

    @Override
    public MenuItemModel getItem(int position) {
        return menuElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        if (convertView == null) {
            // Inflated with no parent, so the row root's layout_ attributes are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_item, null);
        }

        TextView tvMenuItem = convertView.findViewById(R.id.navigation_drawer_item_text);
        ImageView ivMenuItem = convertView.findViewById(R.id.navigation_drawer_item_image);
        MenuItemModel menuItem = getItem(position);

        // The string resource is parsed as HTML, so markup in it shows as styling in the menu
        // entry.
        tvMenuItem.setText(Html.fromHtml(context.getString(menuItem.getStringResource())));
        ivMenuItem.setImageDrawable(ContextCompat.getDrawable(context, menuItem.getImageResource()));

        return convertView;
    }
}
