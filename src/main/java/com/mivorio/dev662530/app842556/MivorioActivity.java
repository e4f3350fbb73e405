package com.mivorio.dev662530.app842556;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: it fills the content through the setContentView() hook, sets up the
 * toolbar (the theme's action bar) with its title and colours, and navigates up to the start screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Each screen sets its own layout here; onCreate calls it before anything looks up a view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours the status bar itself from the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen always shows the up arrow. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names (relative to the package) of the screens that lead to this one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the toolbar has its colour; -1 for either argument means the theme's colour. */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /** Called a moment after the screen is created, so ads load after the content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        adHandler.postDelayed(delayedAdLoad, 1000);
    }

    /** The toolbar's colour goes to the screen once its own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens inflate their own items; withAppItems would add the app's common ones (none here). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, Activity000.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, the start screen, can be reached from it: it can when the
     * start screen lists the screen. The answer is kept after the first call.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /** style names the screen's navigation style ("material": up goes to the parent). */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                String prefix = activity.getPackageName() + ".";
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    if (activity.getClass().getName().equals(prefix + name)) {
                        reachable = true;
                    }
                }
            }
            return reachable;
        }
    }
}
