package ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Slides the front page away while the page behind it stays in place, fading in and growing from
 * MIN_SCALE to full size.
 */
public class DepthPageTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen on either side.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // The front page (or the one sliding out to the left) moves as usual.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setTranslationZ(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page behind: kept in place against the pager's slide, faded and shrunk by its
            // distance from the front.
            page.setAlpha(1f - position);
            // Cancels the pager's own slide. At position 0.5 the page has moved half a width
            // right, and a shift of -0.5 widths holds it in place.
            page.setTranslationX(page.getWidth() * -position);
            // Draws below the front page, whose Z stays 0, so the sliding page covers this one.
            page.setTranslationZ(-1f);
            // Position 1 gives 0.75 and position 0.5 gives 0.875.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
