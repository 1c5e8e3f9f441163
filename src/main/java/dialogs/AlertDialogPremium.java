/*
 * Shows the dialog that offers the purchase removing ads and hands a Buy click to a new
 * PremiumManager.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ares89.appextractoroi.R;

import premium.PremiumManager;

/**
 * Offers the purchase that removes ads. Buying goes through PremiumManager, which records its
 * answer in AppSettings.
 */
public class AlertDialogPremium extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_ads)
                .setMessage(R.string.remove_ads_text)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read when the button is clicked, not when the dialog is
                        // built.
                        new PremiumManager(getActivity()).purchase();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
