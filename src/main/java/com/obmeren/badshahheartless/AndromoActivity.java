package com.obmeren.badshahheartless;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the no-argument setContentView()
 * hook, holds the toolbar (the support action bar), navigates up to the parent named by
 * getParentClassNamesArray(), and calls the analytics and ad hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /** Tells whether an activity's parent screen can be reached by up navigation. */
    static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when the first of the activity's parent class names is an activity of this app.
         * The style names the look of the up arrow; every screen here uses the "material" toolbar
         * arrow, so it does not change the answer.
         */
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0)
                return false;
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the window itself; otherwise the status bar takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screens; up navigation goes to the first one. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by closing itself, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    /** Called once the toolbar has its colour: the swatch (-1 for none) and the text colour (-1 = the toolbar theme's). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called after the screen is first laid out, to load the ads that wait for it. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary);
        if (!getHandleCustomWindowColor())
            getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics hook: the screen view is logged, as no analytics service is built in.
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    void setToolbarTitle(int resId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
            toolbar.setTitle(resId);
        setTitle(resId);
    }

    /** Finishes a screen's options menu, which the screen has inflated; every screen passes false. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        if (!isDetailActivity() && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
        return true;
    }
}
