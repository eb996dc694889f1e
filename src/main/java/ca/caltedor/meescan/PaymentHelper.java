/*
 * Builds a payment web address from the ecommerce_url setting and opens it with a view intent once
 * the user confirms a dialog. Whether that setting exists decides if payment is offered at all.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class PaymentHelper {

    public PaymentHelper() {}

    static boolean hasEcommerceUrl() {
        // Probes with an amount of 0, because only the presence of the setting affects the result.
        return buildPaymentUri(0) != null;
    }
    /**
     * For 12.5, <amount> becomes "12.50" and <amount_integer> becomes "1250". Patron code and pin
     * are URI-encoded before substitution, while the amounts go in as is. Returns null when the
     * setting is absent.
     */
    static private Uri buildPaymentUri(double amount) {

        String fine_pretty = String.format(Locale.US, "%.2f", amount);
        String fine_int = String.format(Locale.US, "%.0f", amount * 100.0);

        String paymentUrl = AppState.getInstance().getSetting("ecommerce_url");
        if(paymentUrl != null) {

            AppState appState = AppState.getInstance();

            paymentUrl = paymentUrl.replace("<patron_code>", Uri.encode(appState.getPatronCodeOrEmpty()));
            paymentUrl = paymentUrl.replace("<patron_pin>", Uri.encode(appState.getPatronPinOrEmpty()));
            // "<amount>" does not occur inside "<amount_integer>", so these two replacements do
            // not interfere with each other.
            paymentUrl = paymentUrl.replaceAll("<amount>", fine_pretty);
            paymentUrl = paymentUrl.replaceAll("<amount_integer>", fine_int);

            return Uri.parse(paymentUrl);
        }
        return null;
    }

    private void openPaymentUrl(Context context, double amount) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, buildPaymentUri(amount)));
    }

    void showPaymentDialog(final Context context, final double amount) {

        // Returns without a dialog when no URL is configured or when the amount is zero, negative
        // or NaN; the negated comparison is what excludes NaN.
        if(!hasEcommerceUrl() || !(amount > 0.0))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.payment_dialog_title, amount));
        builder.setMessage(context.getString(R.string.payment_dialog_message, amount));
        builder.setCancelable(true);

        builder.setPositiveButton(context.getString(R.string.payment_dialog_proceed_label, amount), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                openPaymentUrl(context, amount);
            }
        });

        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(context.getString(R.string.payment_dialog_cancel_label, amount), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
