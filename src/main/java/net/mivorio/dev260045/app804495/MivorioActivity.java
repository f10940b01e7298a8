package net.mivorio.dev260045.app804495;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the Radio screens: sets the screen's layout through the setContentView() hook, sets up
 * the toolbar (the theme's action bar) with Up to the parent screen, and hands the screen the
 * toolbar colour once its views are built.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

    /** The screen's views exist now: hand it the toolbar colour; -1 lets it take the tint from its theme. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
            onToolbarSwatchReady(value.data, -1);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The screen's type and title for analytics (analytics are not rebuilt; screens call these). */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the toolbar offers Up to the parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The toolbar colours are known: color is the toolbar background, tintColor the colour for
     * its text and icons (-1: none given).
     */
    protected void onToolbarSwatchReady(int color, int tintColor) {
    }

    /** Ads are not rebuilt: there is no ad to load; screens re-attach their ad area. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its own menu. The flag would add the
     * base's own items; there are none here, and every screen passes false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()
                && getParentClassNamesArray().length > 0) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the app's theme is the named one. */
    public static class ThemeChecker {

        /** "material": the theme in use is an AppCompat (Material) one. */
        public boolean check(Context context, String theme) {
            return "material".equals(theme)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
