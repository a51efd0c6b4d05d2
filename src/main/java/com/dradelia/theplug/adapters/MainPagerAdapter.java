/*
 * Supplies the main ViewPager's tabs: albums and artists always, plus playlists only when the
 * session reports a logged-in user at construction time. The title array fixes the page count, and
 * getItem maps each index to a new fragment of the matching kind, so titles and fragments must
 * stay in the same order.
 */
package com.dradelia.theplug.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.fragments.FragmentAlbums;
import com.dradelia.theplug.fragments.FragmentArtists;
import com.dradelia.theplug.fragments.FragmentPlaylists;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;

    /**
     * Login state is read only here, so the tab set of an existing adapter never changes after a
     * login or logout.
     */
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        if (AppController.session.isLoggedIn()) {
            tabTitles = new String[]{AppController.getAppContext().getString(R.string.pager_albums),
                    AppController.getAppContext().getString(R.string.pager_artists),
                    AppController.getAppContext().getString(R.string.pager_playlist)};
        } else {
            tabTitles = new String[]{AppController.getAppContext().getString(R.string.pager_albums),
                    AppController.getAppContext().getString(R.string.pager_artists)};
        }
    }

    @Override
    public Fragment getItem(int pos) {
        // Indexes past 2 return null; getCount keeps the pager within 0 to 1 or 0 to 2.
        Fragment fragment = null;
        switch (pos) {
            case 0:
                fragment = new FragmentAlbums();
                break;
            case 1:
                fragment = new FragmentArtists();
                break;
            case 2:
                fragment = new FragmentPlaylists();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * POSITION_NONE makes the pager treat every page as gone on each notifyDataSetChanged, so all
     * pages are rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

}
