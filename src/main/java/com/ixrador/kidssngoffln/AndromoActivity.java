package com.ixrador.kidssngoffln;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content and its toolbar (the action bar),
 * and hands the toolbar's colours to the screen once both are there.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's parent screen is there to go up to.
     */
    public static class ActivityHelper {
        /**
         * @param activity an AndromoActivity
         * @param style the navigation style; parents are reached the same way in each
         * @return whether a class that the activity names as its parent, other than itself, is in the app
         */
        public boolean isParentReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                try {
                    if (!className.equals(activity.getClass().getName()))
                        return Activity.class.isAssignableFrom(Class.forName(className));
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * @param backgroundColor the toolbar's background colour, or -1
     * @param textColor the toolbar's text colour, or -1 to take the toolbar theme's
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && !isToolbarEnabled())
            toolbar.hide();
    }

    /** The screen has made its views by now: the toolbar's colours go to it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean toolbar = getSupportActionBar() != null && isToolbarEnabled();
        onToolbarSwatchReady(toolbar ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Shows the menu that the screen has inflated, with the toolbar's up button where asked for
     * and a parent screen is there.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean homeAsUp) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
            toolbar.setDisplayHomeAsUpEnabled(homeAsUp && isParentReachable());
        return super.onCreateOptionsMenu(menu);
    }
}
