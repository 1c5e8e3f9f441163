package premium;

import android.content.Context;

import app.prefs.AppSettings;

/**
 * Stand-in for the billing service, which can't be had here. It answers unpaid: nothing in the
 * app can make it answer otherwise; only a test sets {@link #paid} itself. Each answer is recorded
 * in AppSettings.setProductPurchase, as the real client does when it connects.
 */
public class PremiumManager {

    static boolean paid = false;

    private Context context;

    public PremiumManager(Context context) {
        this.context = context;
        new AppSettings(context).setProductPurchase(paid);
    }

    /**
     * Asks to buy "remove ads" and returns whether it is owned afterwards.
     */
    public boolean purchase() {
        new AppSettings(context).setProductPurchase(paid);
        return paid;
    }
}
