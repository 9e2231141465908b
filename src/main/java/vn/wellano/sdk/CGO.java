/*
 * Builds a title-less dialog from the dialog_dashboard layout and shows it; the close image's
 * listener holds the same final dialog and dismisses it.
 */
package vn.wellano.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class CGO {

    /** Shows the dashboard dialog; its close image dismisses it. */
    public static void showDashboard(Context context) {
        final Dialog dialog = new Dialog(context);
        // Must come before setContentView, since Android throws if a window feature is requested
        // after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dashboard);
        dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
