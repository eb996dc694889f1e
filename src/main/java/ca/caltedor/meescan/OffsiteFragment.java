/*
 * Fills the account page once, in onCreateView, from the AppState singleton; only the barcode
 * arrives later, through a listener. Each optional row is hidden when its value is missing: counts
 * below zero, empty fee text, no payment page or nothing owed, no home link text, and not being at
 * the offsite branch. The click handlers read AppState when tapped, not when built.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Account tab: the patron's name and barcode, the counts the server reports, the fees with a pay
 * button, the library's home link, and at the offsite branch a way back to look for the branch.
 */
public class OffsiteFragment extends Fragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_offsite, container, false);
      final AppState appState = AppState.getInstance();

      ((TextView) view.findViewById(R.id.account_name)).setText(appState.getPatronName());

      final ImageView barcodeView = view.findViewById(R.id.account_barcode);
      // Hidden until a non-null bitmap arrives, so a missing barcode leaves no empty space.
      barcodeView.setVisibility(View.GONE);
      if (appState.hasPatronCodeDisplaySymbology())
      {
         appState.loadPatronBarcode(new BarcodeListener()
         {
            @Override
            public void onResult(Bitmap barcode)
            {
               if (barcode != null)
               {
                  barcodeView.setImageBitmap(barcode);
                  barcodeView.setVisibility(View.VISIBLE);
               }
            }
         });
      }

      showCount(view, R.id.account_charged, R.string.account_charged, appState.chargedItemsCount);
      showCount(view, R.id.account_holds, R.string.account_holds, appState.holdItemsCount);
      showCount(view, R.id.account_overdue, R.string.account_overdue, appState.overdueItemsCount);
      showCount(view, R.id.account_recalls, R.string.account_recalls, appState.recallItemsCount);

      TextView feesView = view.findViewById(R.id.account_fees);
      feesView.setText(getString(R.string.account_fees, appState.feeAmount));
      // Empty or null fee text hides the row.
      feesView.setVisibility(TextUtils.isEmpty(appState.feeAmount) ? View.GONE : View.VISIBLE);

      View payButton = view.findViewById(R.id.account_pay_button);
      // Needs both a payment page and a positive amount. For example, 0 owed hides the button even
      // when there is a payment page.
      payButton.setVisibility(PaymentHelper.hasEcommerceUrl() && appState.amountOwing > 0 ? View.VISIBLE : View.GONE);
      payButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // amountOwing is read at tap time, so the dialog gets the current amount.
            new PaymentHelper().showPaymentDialog(getActivity(), appState.amountOwing);
         }
      });

      TextView homeLink = view.findViewById(R.id.account_home_link);
      String linkText = appState.getLibraryHomeLinkText();
      homeLink.setText(linkText);
      // The URL is read only on tap; whether the link text is present decides visibility.
      homeLink.setVisibility(linkText == null ? View.GONE : View.VISIBLE);
      homeLink.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appState.getLibraryHomeUrl())));
         }
      });

      view.findViewById(R.id.account_retry_location).setVisibility(appState.isOffsite() ? View.VISIBLE : View.GONE);
      return view;
   }

   /**
    * An unknown count (-1) is left out.
    */
   private void showCount(View view, int viewId, int formatId, int count)
   {
      TextView countView = view.findViewById(viewId);
      countView.setText(getString(formatId, count));
      // Any negative count hides the row, though its text is still set. A count of 0 stays
      // visible, as in "Overdue: 0".
      countView.setVisibility(count < 0 ? View.GONE : View.VISIBLE);
   }
}
