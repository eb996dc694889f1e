/*
 * Builds the settings page from the default shared preferences and writes each edit back at once
 * with apply(), so nothing needs saving when the page closes. The email field and the four
 * switches read their stored values once, when the view is created. bindSwitch links each switch
 * to its key, and for the receipts switch it enables or disables the email field along with it.
 * The version line comes from the application object.
 */
package R;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ca.caltedor.meescan.MeescanApplication;
import ca.caltedor.meescan.R;

/**
 * Settings tab: the preferences the app reads (receipts by email and their address, scanner
 * sounds, vibration and focus assist) and the app's version. A change is stored at once.
 */
public class ExtraFragment extends Fragment
{
   /**
    * Set in onCreateView before any listener can fire, and read later by the listeners.
    */
   private SharedPreferences prefs;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_extra, container, false);
      prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

      final EditText emailField = view.findViewById(R.id.settings_email_address);
      emailField.setText(prefs.getString("emailAddress", ""));
      // The default true must match the one bindSwitch gets for emailReceipts, or the field and
      // the switch disagree until the first toggle.
      emailField.setEnabled(prefs.getBoolean("emailReceipts", true));
      emailField.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            // Stored on every keystroke and trimmed, so text typed as " x " is kept as "x".
            prefs.edit().putString("emailAddress", s.toString().trim()).apply();
         }
      });

      bindSwitch(view, R.id.settings_email_receipts, "emailReceipts", true, emailField);
      bindSwitch(view, R.id.settings_sounds, "useSounds", true, null);
      bindSwitch(view, R.id.settings_haptics, "useHaptics", true, null);
      bindSwitch(view, R.id.settings_focus_assist, "focusAssist", false, null);

      ((TextView) view.findViewById(R.id.settings_version)).setText(
         getString(R.string.settings_version, MeescanApplication.instance.getVersionName()));
      return view;
   }

   /**
    * Shows the stored value and stores each change. The dependent view is enabled while the
    * switch is on.
    */
   private void bindSwitch(View view, int id, final String key, boolean defaultValue, final View dependent)
   {
      CompoundButton button = view.findViewById(id);
      // The stored value is set before the listener is attached, so showing it doesn't write it
      // back.
      button.setChecked(prefs.getBoolean(key, defaultValue));
      button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            prefs.edit().putBoolean(key, isChecked).apply();
            if (dependent != null)
               dependent.setEnabled(isChecked);
         }
      });
   }
}
