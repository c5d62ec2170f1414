package net.mivorio.dev605967.app689120;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fittingTheWidthGivesTheHeightOfTheDrawablesRatio() {
        AspectRatioImageView view = measuredWithUnspecifiedHeight("width");
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Fitting both sides with an unspecified height, as in a vertical scroll container
        AspectRatioImageView both = measuredWithUnspecifiedHeight("width|height");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Fitting the height alone with no height to fit measures as a plain ImageView
        AspectRatioImageView height = measuredWithUnspecifiedHeight("height");
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());
    }

    /** A view with the given fit and a 100x50 drawable, measured 300 wide with an unspecified height. */
    private AspectRatioImageView measuredWithUnspecifiedHeight(String fit) {
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view;
    }

    @Test
    public void albumArtFitsBothSidesWithinItsNamedAncestorTimesTheRatios() {
        // The screen's album art fits width and height, limited to the screen's width x 1 and height x 0.4.
        View screen = LayoutInflater.from(app).inflate(R.layout.audio_screen, null);
        screen.setLayoutParams(new ViewGroup.LayoutParams(400, 500));
        AspectRatioImageView art = screen.findViewById(R.id.album_art);
        int squareSide = art.getDrawable().getIntrinsicWidth();
        assertEquals(squareSide, art.getDrawable().getIntrinsicHeight());

        art.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(200, art.getMeasuredWidth());
        assertEquals(200, art.getMeasuredHeight());
    }
}
