/*
 * Feeds a pager with one WebContentFragment per UrlItem, passing each item's title and URL to the
 * fragment as arguments and using the title as the page title. Items are appended with addItem,
 * and the page count is the list size.
 */
package jp.ne.gallenor.lib.views.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import jp.ne.gallenor.lib.fragments.WebContentFragment;
import jp.ne.gallenor.lib.models.pagers.UrlItem;

public class WebContentsFragmentPagerAdapter extends FragmentPagerAdapter{
    public ArrayList items = new ArrayList<UrlItem>();

    public WebContentsFragmentPagerAdapter(FragmentManager mgr){
        super(mgr);
    }

    public void addItem(UrlItem item){
        items.add(item);
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Fragment getItem(int position){
        UrlItem item = (UrlItem) items.get(position);
        // A null entry yields a null fragment; getPageTitle has no such check and throws
        // NullPointerException on the same entry.
        Fragment fragment = null;
        if(item != null){
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for that
            // position, so the arguments set here are what the fragment starts with.
            fragment = new WebContentFragment();
            Bundle args = new Bundle();
            args.putString(WebContentFragment.ARG_STR_TITLE, item.title);
            args.putString(WebContentFragment.ARG_STR_URL, item.url);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position){
        UrlItem item = (UrlItem) items.get(position);
        return item.title;
    }
}
