/*
 * Keeps a list of up to ten patron events in default shared preferences, stored newest first as a
 * JSON array under "loginHistory". The single instance loads the list once, when the class is
 * first used. Each change made through addEntry or removeEntry rewrites the whole stored list.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LoginHistory {

    private final static LoginHistory instance = new LoginHistory();
    private SharedPreferences prefs;
    ArrayList entries;

    private LoginHistory() {

        entries = new ArrayList();
        // MeescanApplication's context must already be available, because this runs when the
        // static instance is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

        String persisted = prefs.getString("loginHistory", null);
        // When nothing is stored yet, the list stays empty.
        if(persisted != null) {

            JsonParser parser = new JsonParser();
            JsonArray jArray = parser.parse(persisted).getAsJsonArray();

            Gson gson = new Gson();

            for (int i = 0; i < jArray.size(); i++) {

                PatronEvent p = gson.fromJson(jArray.get(i), PatronEvent.class);
                entries.add(p);
            }
        }
    }

    public static LoginHistory getInstance() {

        return instance;
    }

    private void save() {

        Gson gson = new Gson();
        String json = gson.toJson(entries);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loginHistory", json);
        // apply writes asynchronously, so this call returns before the data reaches storage.
        editor.apply();
    }

    void removeEntry(String code) {

        // Only the first entry with a matching code is removed; when nothing matches, both the
        // list and storage are left untouched.
        for(int i = 0; i < entries.size(); i++) {
            if(TextUtils.equals(((PatronEvent) entries.get(i)).code, code)) {
                entries.remove(i);
                save();
                return;
            }
        }
    }

    ArrayList<PatronEvent> getOtherEntries() {

        ArrayList<PatronEvent> ret = new ArrayList<>();
        String current = AppState.getInstance().getPatronCodeOrEmpty();
        for(int i = 0; i < entries.size(); i++) {

            PatronEvent p = (PatronEvent) entries.get(i);
            // TextUtils.equals treats null and the empty string as different, so an entry with a
            // null code is kept even when no patron is set.
            if(!TextUtils.equals(p.code, current))
                ret.add(p);
        }
        return ret;
    }

    void addEntry(PatronEvent entry) {

        // First remove any old entries with the same code
        for(int i = 0; i < entries.size(); i++) {
            if(TextUtils.equals(((PatronEvent) entries.get(i)).code, entry.code)) {
                entries.remove(i);
                break;
            }
        }

        // The new entry goes to the front so the list stays newest first.
        entries.add(0, entry);

        int count = entries.size();
        // For example, 10 stored entries plus a new code give 11, and clearing subList(10, 11)
        // drops the oldest one.
        if(count > 10)
            entries.subList(10, count).clear();

        save();
    }
}
