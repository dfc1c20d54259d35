/*
 * Checks that the splash screen hands over to the tour after a short run, and that the tour has
 * three pages with one dot per page. It also checks that the highlighted dot follows the current
 * page: the dot image is compared by the drawable resource it was created from.
 */
package com.lorbera.workflowtogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.lorbera.workflowtogo.view.PageCounter;
import com.lorbera.workflowtogo.view.TourView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.newish.workflowtogo.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the resource id that the i-th dot's drawable was built from, so dots can be compared
     * by image and not by drawable instance.
     */
    private static int drawableOf(PageCounter counter, int i) {
        return shadowOf(((ImageView) counter.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensTheTourWithThreePagesAndDots() {
        AppDriver app = new AppDriver("stubs/data/server-data.json");
        app.launch(Splash.class);
        assertTrue(app.current instanceof Splash);
        app.run(500);
        assertTrue(app.current instanceof TourView);

        ViewPager pager = (ViewPager) app.current.findViewById(R.id.vp_tour_view);
        PageCounter dots = (PageCounter) app.current.findViewById(R.id.pc_tour_view);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // Dot 0 shows the active image while page 0 is current; after moving to page 2, that same
        // image must be on dot 2 and no longer on dot 0.
        int active = drawableOf(dots, 0);
        pager.setCurrentItem(2);
        app.settle();
        assertEquals(active, drawableOf(dots, 2));
        assertTrue(active != drawableOf(dots, 0));
    }
}
