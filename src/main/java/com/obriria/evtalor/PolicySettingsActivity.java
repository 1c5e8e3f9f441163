/*
 * Shows the same policy text as a read-only page opened from within the app, without reading or
 * writing the acceptance flag. onCreate inflates the layout, tints the window bars and OK button
 * from AppSettings the same way PolicyActivity does, and sets up a toolbar with an Up arrow. OK,
 * the Up arrow and Back all simply finish the activity.
 */
package com.obriria.evtalor;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ares89.appextractoroi.R;

import app.prefs.AppSettings;

import app.evtalor.ResourceCompat;

public class PolicySettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The layout must be inflated before setupToolbar and the findViewById calls below,
            // which would otherwise find no views.
            setContentView(R.layout.activity_settings_policy);

            AppSettings settings = new AppSettings(this);
            applyStatusBarColor();
            setupToolbar();

            TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
            tvAppTitle.setText(getString(R.string.app_name));

            TextView tvAppPackage = (TextView) findViewById(R.id.tvAppPackage);
            tvAppPackage.setText(getPackageName());

            Button btnOkay = (Button) findViewById(R.id.btnOk);
            // Same button rule as the first-launch policy screen: light grey in the light-grey
            // scheme, the toolbar color otherwise.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                btnOkay.setBackgroundColor(ResourceCompat.getColor(this, R.color.light_grey_status_bar));
            } else {
                btnOkay.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            }
            // Unlike PolicyActivity, OK stores nothing; it only closes this page.
            btnOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Throwable e) {
        }
    }

    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppSettings settings = new AppSettings(this);
            int actionBarColor = ResourceCompat.getColor(this, settings.getStatusBarColor());
            getWindow().setStatusBarColor(actionBarColor);
            getWindow().setNavigationBarColor(actionBarColor);
        }
    }

    private void setupToolbar() {
        // If the toolbar view is missing, all toolbar styling is skipped.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            AppSettings settings = new AppSettings(this);
            toolbar.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            toolbar.setTitle(getString(R.string.policy));
            // The toolbar must become the support action bar first; only then does
            // getSupportActionBar return it, and enabling the home button makes the Up arrow
            // deliver android.R.id.home to onOptionsItemSelected.
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The light-grey scheme pairs black title text with the black back icon; every other
            // scheme uses white text and the white icon.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.black));
                toolbar.setNavigationIcon(R.mipmap.ic_back_black);
            } else {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.white));
                toolbar.setNavigationIcon(R.mipmap.ic_back_white);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in setupToolbar; any other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
