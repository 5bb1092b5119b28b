package app.lamp.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.normevo.ble.lamp.RQ_About;

/**
 * Pages of the About guide: position p shows image p modulo the image count, over enough
 * positions that the pager seems endless both ways from its start at 100 times the count.
 */
public final class AboutPageChangeListener extends PagerAdapter {
    final RQ_About about;

    public AboutPageChangeListener(RQ_About about) {
        this.about = about;
    }

    @Override
    public final int getCount() {
        return RQ_About.getPageImages(about).length * 200;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        ImageView[] images = RQ_About.getPageImages(about);
        ImageView image = images[position % images.length];
        // The same image may still sit at another position.
        if (image.getParent() != null) {
            ((ViewGroup) image.getParent()).removeView(image);
        }
        container.addView(image);
        image.setTag(position);
        return image;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // After a jump (the start at 1200) the old pages go last, when their image may already
        // show a new position: only an image still at this position is removed.
        if (Integer.valueOf(position).equals(((View) object).getTag())) {
            container.removeView((View) object);
        }
    }
}
