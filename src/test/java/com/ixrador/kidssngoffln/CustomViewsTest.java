/*
 * Builds the app's custom views from attribute sets under Robolectric and checks how they apply
 * those attributes: TintableImageView's tint colour filter, and SlidingPanel's animation duration
 * and saved visibility.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void tintableImageViewTintsFromXmlAndAgainOnStateChange() {
        // With the colour state list as tint, the unselected view gets the SRC_IN filter
        // 0xFF9E9E9E and selecting it swaps in R.color.primary.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/track_state_tint").build());
        int primary = activity.getColor(R.color.primary);
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setSelected(true);
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsDurationAndKeepsVisibility() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // duration is private, so it is read by reflection; without the attribute it is 300.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));

        // An id is needed because hierarchy state is stored in the container under the view's id.
        panel.setId(7);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> container = new SparseArray<>();
        panel.saveHierarchyState(container);
        // Writing the saved state to a parcel and reading it back through CREATOR checks that
        // visibility survives parceling, not just the in-memory object.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        container.get(7).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        container.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(7);
        restored.restoreHierarchyState(container);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
