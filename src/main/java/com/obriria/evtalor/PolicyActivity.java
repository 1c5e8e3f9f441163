/*
 * Shows a policy screen on first launch and forwards to MainActivity once the user accepts it.
 * onCreate reads AppSettings: if acceptance is already stored it goes straight to
 * openMainActivity, otherwise it inflates the layout, tints the window and OK button from the
 * saved colors, and waits for a button. OK stores acceptance and then opens the main screen.
 * Cancel and Back only finish, leaving acceptance unset, so the screen appears again on the next
 * launch.
 */
package com.obriria.evtalor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ares89.appextractoroi.R;
import com.sw.nz.ActivityHook;

import premium.PremiumManager;

import app.prefs.AppSettings;

import app.evtalor.ResourceCompat;

public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHook.attach(this);
        try {
            super.onCreate(savedInstanceState);
            final AppSettings settings = new AppSettings(this);
            new PremiumManager(this);

            // The stored flag decides whether any UI is built; when it is true no layout is set
            // and this activity ends as soon as MainActivity starts.
            if (settings.isPolicyAccepted()) {
                openMainActivity();
            } else {
                setContentView(R.layout.activity_policy);
                applyStatusBarColor();

                TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
                tvAppTitle.setText(getString(R.string.app_name));

                TextView tvAppPackage = (TextView) findViewById(R.id.tvAppPackage);
                tvAppPackage.setText(getPackageName());

                Button btnOkay = (Button) findViewById(R.id.btnOk);
                // getStatusBarColor returns a color resource id, so this compares ids, not
                // resolved colors. The light-grey scheme gives the button light grey; every other
                // scheme gives it the toolbar color.
                if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                    btnOkay.setBackgroundColor(ResourceCompat.getColor(this, R.color.light_grey_status_bar));
                } else {
                    btnOkay.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
                }
                btnOkay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acceptance is persisted before navigating, so it is kept even though
                        // this activity finishes right after.
                        settings.setPolicyAccepted(true);
                        openMainActivity();
                    }
                });

                final Button btnCancel = (Button) findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Window.setStatusBarColor and setNavigationBarColor exist only from Lollipop (API 21), so
     * older devices keep the theme's bar colors. Both bars get the same saved color.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppSettings settings = new AppSettings(this);
            int actionBarColor = ResourceCompat.getColor(this, settings.getStatusBarColor());
            getWindow().setStatusBarColor(actionBarColor);
            getWindow().setNavigationBarColor(actionBarColor);
        }
    }

    /**
     * MainActivity is started only if resolveActivity finds it; otherwise this screen stays open.
     * finish removes the policy screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    private void openMainActivity() {
        try {
            Intent mainIntent = new Intent(this, MainActivity.class);
            if (mainIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mainIntent);
                this.finish();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Back finishes without recording acceptance, exactly like Cancel.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
