/*
 * Base activity that sets the status bar colour, binds the toolbar, tints menus white and hosts a
 * banner ad whose lifecycle follows the activity's. The ad holder is created in onPostCreate,
 * after a subclass's onCreate has set its layout. It is then paused, resumed, reloaded and
 * destroyed in the matching callbacks, each of which checks for null because the holder does not
 * exist before onPostCreate.
 */
package com.module.pedometer.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdSize;
import com.module.pedometer.util.AdBanner;
import com.module.pedometer.util.MenuTinter;

import kr.co.galbenix.pedometer.R;

public class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private AdBanner adManager;

    /**
     * Converts the screen width to density-independent pixels for the adaptive banner. For
     * example, 1080 px at density 3.0 gives 360.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Subclasses call this after setContentView, because the toolbar is looked up in the current
     * layout.
     */
    public void bindToolbar(int res) {
        toolbar = findViewById(res);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the existing banner on any configuration change the activity handles itself.
        if (adManager != null) {
            adManager.loadAd();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the activity itself is torn down.
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's onCreate, so the banner container from its layout can be
        // found.
        adManager = new AdBanner(this, findViewById(R.id.adview_rl_banner), createAdSize());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs every time the menu is prepared, so items added or changed later are also
        // tinted white.
        MenuTinter.tintMenu(menu, ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        Menu menu = mode.getMenu();
        if (menu != null) {
            // Contextual action bar menus get the same white tint as the options menu.
            MenuTinter.tintMenu(menu, ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        }
    }
}
