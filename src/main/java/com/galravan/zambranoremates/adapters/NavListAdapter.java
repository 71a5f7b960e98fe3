/*
 * Fills a list with navigation rows built from NavItem entries, each row showing a logo and a
 * title. getView reuses a recycled row when it is given one. It then resets the logo, text,
 * clickability, style and tag from the item, so values from the previous item do not carry over.
 * getItem and getItemId both return the position rather than the NavItem; the item's tag can
 * instead be read from the row view.
 */
package com.galravan.zambranoremates.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravan.zambranoremates.R;
import com.galravan.zambranoremates.dominio.NavItem;
import com.galravan.zambranoremates.dominio.NavItemType;

import java.util.List;

public class NavListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private List<NavItem> navList;

    public NavListAdapter(Activity a, List<NavItem> _navList) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        navList = _navList;
    }

    public int getCount() {
        return navList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is; a new row is inflated only when convertView is null.
        if (convertView == null)
            vi = inflater.inflate(R.layout.nav_list_row, null);

        ImageView logo = (ImageView) vi.findViewById(R.id.nav_list_logo);
        TextView title = (TextView) vi.findViewById(R.id.nav_list_title);

        NavItem navItem = navList.get(position);

        // Blank items clear the text and the logo that a recycled row may still show.
        if (!navItem.leaveBlank) {
            if (!navItem.noLogo) {
                logo.setImageResource(navItem.drawableId);
            } else {
                logo.setImageResource(0);
            }

            title.setText(navItem.title);
        } else {
            logo.setImageResource(0);
            title.setText("");
        }

        // In a ListView, a clickable row view consumes its own touches. Setting the opposite of
        // the flag therefore lets the list's item-click listener fire only for items marked
        // clickable.
        vi.setClickable(!navItem.clickable);

        // Item types other than these two keep the font, size and padding the recycled row last
        // had. The padding values are raw pixels.
        if (navItem.navItemType == NavItemType.SECOND_LEVEL) {
            title.setTypeface(null, Typeface.NORMAL);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            title.setPadding(50, 0, 0, 0);

        } else if(navItem.navItemType == NavItemType.FIRST_LEVEL) {
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(8, 0, 0, 0);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        vi.setTag(navItem.tag);
        return vi;
    }
}
