/*
 * Supplies the three fixed tour pages to the pager in TourView, each built from an icon, a title
 * string, a description string and a page number that starts at one.
 */
package com.lorbera.workflowtogo.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorbera.workflowtogo.fragment.TourPageFragment;

import eu.newish.workflowtogo.R;

/*
 * This is implementation used by our TourView to display individual pages with instructions
 */
public class TourViewPagerAdapter extends FragmentPagerAdapter {

    public TourViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Positions outside 0 to 2 return null; getCount keeps the pager from asking for them.
        TourPageFragment f = null;
        switch (i) {
            case 0:
                // The last argument is the position plus one, so position 0 passes page number 1.
                f = TourPageFragment.newInstance(R.drawable.tour_icon_1, R.string.tour_page_tv_startup_1,
                        R.string.tour_page_tv_startup_1_desc, 1);
                break;
            case 1:
                f = TourPageFragment.newInstance(R.drawable.tour_icon_2, R.string.tour_page_tv_startup_2,
                        R.string.tour_page_tv_startup_2_desc, 2);
                break;
            case 2:
                f = TourPageFragment.newInstance(R.drawable.tour_icon_3, R.string.tour_page_tv_startup_3,
                        R.string.tour_page_tv_startup_3_desc, 3);
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases handled in getItem.
        return 3;
    }
}
