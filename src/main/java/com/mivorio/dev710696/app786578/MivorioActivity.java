/*
 * Fixes the order of screen setup. onCreate has the subclass set its layout, then installs that
 * layout's toolbar as the action bar and shows the Up arrow when isParentReachable allows it.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady and then calls
 * onDelayedAdLoad. Pressing Up resolves the parent class by name, restarts that screen with
 * CLEAR_TOP and finishes this one.
 */
package com.mivorio.dev710696.app786578;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the subclass's content view, its toolbar and title, and Up
 * navigation to the first parent screen that can be loaded.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens can be loaded.
     */
    public static class NavigationHelper {
        /**
         * True only for a MivorioActivity whose parent list names a class that can be loaded; any
         * other Activity gives false.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity && ((MivorioActivity)activity).getParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Holds fully qualified class names, since Class.forName needs them; getParentClass tries them
     * in array order.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Only controls the Up arrow. Navigation itself depends on getParentClass, and when that finds
     * nothing the home item falls through to super.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the content view; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar's colour and -1 for the text colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * An empty hook that onPostCreate calls after onToolbarSwatchReady; subclasses override it to
     * act once the screen is created.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar is looked up in the layout it
        // sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the action bar untouched.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colour is the theme's colorPrimary as resolved by ThemeUtils; the -1 text colour is
        // fixed here.
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * An overload with extra arguments, not the framework's onCreateOptionsMenu(Menu), so the
     * framework never calls it; it returns true unless overridden.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // If the parent is already in the task, CLEAR_TOP closes the screens above it
                // rather than stacking a second copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Finishing removes this screen, so Back does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named by getParentClassNamesArray that can be loaded, or null.
     */
    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The first name that loads ends the loop; later names are tried only after a
                // ClassNotFoundException.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        // Reached when the array is empty or none of its names can be loaded.
        return null;
    }
}
