/*
 * Lets the user type or scan a library code and activate the app with it. Touch and editor-action
 * callbacks track the single focused field in focusedField and show or hide the soft keyboard. A
 * scan comes back through onActivityResult into the code field, and its text watcher enables the
 * activate button only for non-blank input. Activation stores the code in AppState and asks it to
 * load the library profile. It then finishes with RESULT_OK, or it clears the code and shows an
 * inline error or a dialog with a link.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ActivateActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener
{
   private EditText codeField;
   private Button activateButton;
   private View overlay;
   private ProgressBar progressBar;
   private TextView errorText;

   /**
    * Kept so that anonymous listener classes can build dialogs with the activity as their context.
    */
   private final Context activityContext = this;

   private EditText focusedField = null;

   /**
    * Set in onDestroy and checked by the profile callback, which can arrive after the screen is
    * gone; the callback then skips all view work and finish calls.
    */
   private boolean destroyed = false;

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      destroyed = true;
   }

   /**
    * Does nothing when no field has focus, so it can be called after any touch outside a field or
    * after a scan.
    */
   private void clearFocusedField()
   {
      if (focusedField != null)
      {
         focusedField.setCursorVisible(false);
         InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         inputMethodManager.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
         focusedField.clearFocus();
         focusedField = null;
      }
   }

   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      if(v instanceof EditText)
         focusField((EditText)v);
      else clearFocusedField();
      // Returning false leaves the event unconsumed, so the view's own touch handling, such as
      // placing the cursor, still runs.
      return false;
   }

   @Override
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
   {
      // Hardware Enter arrives with a key event, while the keyboard's Done action arrives as
      // IME_ACTION_DONE with a possibly null event, so both cases are checked.
      if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE))
         clearFocusedField();
      return false;
   }

   private void focusField(EditText v)
   {
      // Hides the previous field's cursor before switching, so only one field shows a cursor.
      if(focusedField != null)
         focusedField.setCursorVisible(false);
      focusedField = v;
      focusedField.setCursorVisible(true);
      InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(focusedField, 0);
   }

   public void onScanButton(View view)
   {
      Intent intent = new Intent(this, ScannerActivity.class);
      // The pattern's second group is the run of capitals, digits and hyphens between a leading
      // MS/ and a trailing slash, and the template names that group.
      intent.putExtra("ca.caltedor.meescan.scanner.pattern", "(^MS\\/)([A-Z0-9\\-]+)(\\/$)");
      intent.putExtra("ca.caltedor.meescan.scanner.template", "$2");
      intent.putExtra("ca.caltedor.meescan.scanner.config", "CODE39");
      intent.putExtra("ca.caltedor.meescan.scanner.scan_only", true);
      //noinspection deprecation
      startActivityForResult(intent, 0);
   }

   private void updateActivateButton()
   {
      // Whitespace-only input counts as empty, which matches the trim applied when the code is
      // saved.
      activateButton.setEnabled(!codeField.getText().toString().trim().isEmpty());
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a successful scan is used, and a cancelled one leaves the field as it was. The
      // keyboard is dismissed before the text is replaced, and setText fires the watcher that
      // re-evaluates the button.
      if(resultCode == RESULT_OK)
      {
         String code = data.getStringExtra("ca.caltedor.meescan.barcode");
         clearFocusedField();
         codeField.setText(code);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_activate);
      activateButton = findViewById(R.id.button_activate);
      overlay = findViewById(R.id.overlay);
      progressBar = findViewById(R.id.progress_bar);
      errorText = findViewById(R.id.error_text);
      codeField = findViewById(R.id.code_field);
      // The saved code is set before the watcher is attached, so the explicit updateActivateButton
      // call at the end of onCreate sets the button's first state.
      codeField.setText(AppState.getInstance().getLibraryCodeOrEmpty());
      codeField.setOnTouchListener(this);
      codeField.setOnEditorActionListener(this);
      codeField.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable)
         {

         }

         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {
            updateActivateButton();
         }
      });
      // Touches on these non-field views clear focus and hide the keyboard.
      findViewById(R.id.img_logo).setOnTouchListener(this);
      findViewById(R.id.overlay).setOnTouchListener(this);
      findViewById(R.id.divider_layout).setOnTouchListener(this);
      updateActivateButton();
   }

   public void onActivateButton(View view)
   {
      // Dims the form, shows progress and disables the button so the code cannot be submitted
      // twice while the load runs.
      overlay.setAlpha(0.2f);
      progressBar.setVisibility(View.VISIBLE);
      activateButton.setEnabled(false);
      // The trimmed code is stored in AppState before the load starts, and it is set back to null
      // if the load fails.
      AppState.getInstance().setLibraryCode(codeField.getText().toString().trim());
      AppState.getInstance().loadLibraryProfile(new LibraryProfileListener()
      {
         @Override
         public void onResult(boolean success, String msg, final String billingUrl)
         {
            if(!destroyed)
            {
               progressBar.setVisibility(View.INVISIBLE);
               if (success)
               {
                  errorText.setVisibility(View.GONE);
                  setResult(RESULT_OK);
                  finish();
               } else
               {
                  AppState.getInstance().setLibraryCode(null);
                  overlay.setAlpha(1.0f);
                  // Without a billing link the user can fix the code and retry. With a link, both
                  // of the dialog's exits close this screen.
                  if (billingUrl == null)
                  {
                     errorText.setText(msg);
                     errorText.setVisibility(View.VISIBLE);
                     activateButton.setEnabled(true);
                  } else
                  {
                     //Show the message with an option to open the returned link
                     AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                     builder.setMessage(msg);
                     builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                     {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                           dialog.dismiss();
                           // Cancelling the dialog, for example with Back, also closes the
                           // activity instead of returning to the form.
                           finish();
                        }
                     });
                     builder.setTitle(getString(R.string.command_buy));
                     builder.setPositiveButton(getString(2131755160), new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           dialog.dismiss();
                           // Hands the billing URL to whatever app handles ACTION_VIEW, then
                           // closes this screen.
                           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(billingUrl)));
                           finish();
                        }
                     });
                     builder.show();
                  }
               }
            }
         }
      });
   }
}
