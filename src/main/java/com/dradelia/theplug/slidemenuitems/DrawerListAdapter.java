/*
 * Adapts a list of NavItem entries for a ListView, inflating drawer_item rows and filling each
 * with its item's title, subtitle and icon resource.
 */
package com.dradelia.theplug.slidemenuitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradelia.theplug.R;

import java.util.ArrayList;

/**
 * The rows of the navigation drawer: each NavItem's title, subtitle and icon.
 */
public class DrawerListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<NavItem> mNavItems;

    public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
        mContext = context;
        // The list is held by reference, not copied, so changes to it show once the adapter is
        // told its data changed.
        mNavItems = navItems;
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs do not stay with an item when items are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, and every field is set again below, so no text or icon
        // from its previous item remains. Inflating with attachToRoot false leaves attaching the
        // row to the list.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.drawer_item, parent, false);
        }
        NavItem navItem = mNavItems.get(position);
        ((TextView) view.findViewById(R.id.drawer_title)).setText(navItem.mTitle);
        ((TextView) view.findViewById(R.id.drawer_subtitle)).setText(navItem.mSubtitle);
        ((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(navItem.mIcon);
        return view;
    }
}
