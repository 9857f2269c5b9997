/*
 * Lists image categories for a drop-down widget and marks some as locked:
 * setCategoriesForPeopleLocked fills or empties a list of names from an array resource,
 * isOfLockedCategory checks a name against it, and getView greys locked names and shows the rest
 * in white. getDropDownView reuses getView for each drop-down row and then paints it with the
 * primary color.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.utils.StaticHelper;
import com.lorlezo.iSnap2.utils.StringWithObjectAndTag;
import com.lorlezo.iSnap2.utils.UploadDetailsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImageCategoriesAdapter extends BaseAdapter {

    private List<StringWithObjectAndTag> imageCategories;
    /**
     * Always the same list instance; only setCategoriesForPeopleLocked changes its contents.
     */
    private List<String> categoriesNotAllowedForPeople = new ArrayList<>();

    private Context context;

    public ImageCategoriesAdapter(Context context, List<StringWithObjectAndTag> imageCategories) {
        this.context = context;
        this.imageCategories = imageCategories;
    }

    @Override
    public int getCount() {
        return imageCategories.size();
    }

    @Override
    public StringWithObjectAndTag getItem(int i) {
        return imageCategories.get(i);
    }

    /**
     * Returns false for any input, so locking rests on categoriesNotAllowedForPeople alone.
     */
    public boolean isDefaultCategory(String category) {
        return false;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Changes affect rows drawn afterwards; this method does not notify the adapter's views.
     */
    public void setCategoriesForPeopleLocked(boolean areLocked) {
        List<String> categoriesNotAllowedWithPeople = areLocked ?
                UploadDetailsUtils.getCategoryAsList(context, R.array.image_category_not_allowed_with_people) :
                new ArrayList<String>();

        categoriesNotAllowedForPeople.clear();
        categoriesNotAllowedForPeople.addAll(categoriesNotAllowedWithPeople);
    }

    /**
     * Blank names are never locked; matching ignores letter case, so a list entry differing from
     * the name only in case still locks it.
     */
    public boolean isOfLockedCategory(String category) {
        if (StringUtils.isBlank(category)) {
            return false;
        }
        if (isDefaultCategory(category)) {
            return true;
        }
        for (String c : categoriesNotAllowedForPeople) {
            if (StringUtils.equalsIgnoreCase(c, category)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.autocomplete_item_white, parent, false);
        }

        TextView text = convertView.findViewById(R.id.autocomplete_item_text);
        StringWithObjectAndTag categoryName = getItem(position);

        // The category's toString is rendered as HTML, and the same string is used for the lock
        // check.
        text.setText(StaticHelper.getHtmlText(categoryName.toString()));

        if(isOfLockedCategory(categoryName.toString())) {
            text.setTextColor(ContextCompat.getColor(context, R.color.colorLightGrey));
        }
        else {
            text.setTextColor(ContextCompat.getColor(context, R.color.colorPureWhite));
        }

        // Only the first row gets a transparent background; other rows keep whatever background
        // they already have.
        if (position == 0) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Passing null instead of convertView makes getView inflate a new row for every drop-down
        // item, and the primary color set next replaces the transparency getView gives row 0.
        View view = super.getDropDownView(position, null, parent);

        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        return view;
    }

}
