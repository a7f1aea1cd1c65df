/*
 * Checks the app's custom views and its Glide setup under Robolectric. Each test builds them on a
 * fully set-up Activity. `attrs` builds an attribute set holding one attribute, so each view can
 * be given a single XML value without an inflated layout.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void slidingPanelFadesOutThenIsGoneAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.fadeDuration, "100"));
        activity.setContentView(panel);
        panel.fadeOut();
        // The fade runs as an animation, and the panel becomes GONE only when the fade ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling 500 ms passes well beyond the 100 ms `fadeDuration`, so the fade has finished.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or `createFromParcel` would start at the end
        // of what was written.
        parcel.setDataPosition(0);
        Parcelable state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        // The restored panel starts visible, so GONE can only come from the saved state.
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintsByDrawableState() {
        // primary_text_dark is a colour state list whose colour differs when disabled.
        TintableImageView view = new TintableImageView(activity,
                attrs(android.support.v7.appcompat.R.attr.tint, "@android:color/primary_text_dark"));
        activity.setContentView(view);
        // The filter is set straight from the tint's colour for the current enabled state.
        PorterDuffColorFilter enabled = (PorterDuffColorFilter) view.getColorFilter();
        assertNotNull(enabled);
        view.setEnabled(false);
        PorterDuffColorFilter disabled = (PorterDuffColorFilter) view.getColorFilter();
        assertNotEquals(enabled, disabled);
        // A negative attribute in the state array means "not enabled", which selects the disabled
        // colour.
        int expected = activity.getColorStateList(android.R.color.primary_text_dark)
                .getColorForState(new int[] {-android.R.attr.state_enabled}, 0);
        // This comparison depends on PorterDuffColorFilter equality, which compares both colour
        // and mode.
        assertEquals(new PorterDuffColorFilter(expected, PorterDuff.Mode.SRC_IN), disabled);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // A blank view is enough, because only the adapter's presence is checked.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Leaving the window clears the adapter, so the list no longer holds it or its views.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndItAsksForArgb8888() {
        // The parser reads the Glide module entries from the manifest meta-data.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        GlideBuilder builder = new GlideBuilder(activity);
        modules.get(0).applyOptions(activity, builder);
        // The builder has no getter for the decode format, so the field is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
