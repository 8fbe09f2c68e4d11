package com.mivorio.dev722938.app820717;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every audio screen. onCreate lays the screen out through setContentView() and sets up
 * the toolbar (the action bar); the toolbar's colour and its theme's text colour are handed to
 * onToolbarSwatchReady, the ad is loaded once the screen is up, and up navigation leads to the
 * first class of getParentClassNamesArray() that this app holds.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar shows no image, so its own colour is the swatch.
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        int textColor = (toolbarTheme != 0)
                ? ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar colours are known; a text colour of -1 is taken from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once the screen is up; the screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens hand over their inflater and menu once their own items are in; the base adds
     * its items only when addBaseItems is true, and it has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The intent for the first parent class that this app holds, or null when there is none.
     */
    Intent getParentIntent() {
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                Intent intent = new Intent().setClassName(this, className);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a screen can lead up to its parent: only in the "material" theme, with
     * its toolbar's up arrow, and only when the parent is a screen of this app.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean canReachParent(MivorioActivity activity, String themeName) {
            return "material".equals(themeName) && activity.getParentIntent() != null;
        }
    }
}
