/*
 * Checks that the Glide instance built for the app picked up the decode format from the manifest's
 * Glide module, reading Glide's private decodeFormat field by reflection. It also checks that
 * AspectRatioImageView sizes itself to its 40x20 image's 2:1 ratio under given measure specs. When
 * widthRatio and targetView are set, an ancestor with the target id caps that size.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The Glide module of the manifest, and AspectRatioImageView's sizing rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewAndGlideTest {
    @Test
    public void glideAppliesTheModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredField throws NoSuchFieldException if Glide has no field by this name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    /** A 40x20 image (2:1) in a view built from the given XML attributes. */
    private static AspectRatioImageView view(Activity activity, String adjust, String widthRatio, String targetView) {
        // adjust selects which side follows the other. widthRatio and targetView are added only
        // together.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.targetView, targetView);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        image.setTargetDensity(android.util.DisplayMetrics.DENSITY_MEDIUM);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Measures with one spec per axis and returns the result as {width, height}.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesFollowTheImagesRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int exactly = View.MeasureSpec.EXACTLY;
        int atMost = View.MeasureSpec.AT_MOST;
        // The width is fixed at 200 and the height is free, so the height is 200 / 2 = 100.
        int[] width = measure(view(activity, "width", null, null), 200, exactly, 0, View.MeasureSpec.UNSPECIFIED);
        assertEquals(100, width[1]);
        // The height is fixed at 100 and the width is free, so the width is 100 * 2 = 200.
        int[] height = measure(view(activity, "height", null, null), 0, View.MeasureSpec.UNSPECIFIED, 100, exactly);
        assertEquals(200, height[0]);
        // Both sides are at most 300 by 100. A width of 300 would need a height of 150, so the 2:1
        // image fits as 200 by 100.
        int[] both = measure(view(activity, "width|height", null, null), 300, atMost, 100, atMost);
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
    }

    @Test
    public void anAncestorCapsTheSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // Giving the frame the list id lets targetView "@id/list" resolve to it.
        frame.setId(R.id.list);
        frame.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        AspectRatioImageView view = view(activity, "width", "0.5", "@id/list");
        frame.addView(view);
        // Although the width spec is exactly 200, a ratio of 0.5 of the frame's 100 gives a width
        // of 50, so the height is 50 / 2 = 25.
        int[] size = measure(view, 200, View.MeasureSpec.EXACTLY, 0, View.MeasureSpec.UNSPECIFIED);
        assertEquals(25, size[1]);
    }
}
