/*
 * Shows the activity_main layout, hands the launching intent to the MHubRegistrar singleton, then
 * calls register(false) on it, and last calls CrossPromotion.test.
 */
package vn.wellano.choica;

import android.app.Activity;
import android.os.Bundle;

import vn.wellano.sdk.CrossPromotion;
import vn.zalvonor.mhub.MHubRegistrar;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MHubRegistrar mhub = MHubRegistrar.getInstance(this);
        mhub.handleIntent(getIntent());
        mhub.register(false);

        CrossPromotion.test(this);
    }
}
