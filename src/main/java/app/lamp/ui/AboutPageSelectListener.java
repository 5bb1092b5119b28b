package app.lamp.ui;

import android.support.v4.view.ViewPager;

import com.normevo.ble.lamp.RQ_About;

/**
 * Keeps the About page's current position and focuses the dot of the shown image.
 */
public final class AboutPageSelectListener implements ViewPager.OnPageChangeListener {
    final RQ_About about;

    public AboutPageSelectListener(RQ_About about) {
        this.about = about;
    }

    @Override
    public final void onPageSelected(int position) {
        about.currentPage = position;
        RQ_About.setPageIndicator(about, position % RQ_About.getPageImages(about).length);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
