/*
 * Turns one JSON item into an immutable record: its code, title, optional due date, a type picked
 * by name, and a state derived from two server flags.
 */
package ca.caltedor.meescan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the patron's session, read from the server's JSON. It stays pending until the
 * deactivation pad has handled it: a checked-out item is done once deactivated, a returned item
 * once active again.
 */
class Item
{
   enum Type { BOOK, CD, DVD, JOURNAL, MAGAZINE, OTHER }

   enum State { PENDING, CHECKED_OUT }

   final String id;
   final String title;
   final Date dueDate;
   final Type type;
   final State state;

   /**
    * The due date uses the server's "yyyy-MM-dd HH:mm:ss" form and may be absent.
    */
   Item(JSONObject json) throws JSONException, ParseException
   {
      id = json.getString("item_code");
      title = json.optString("title");
      String due = json.optString("due_date");
      // Parsed in the device's default time zone, with Locale.US fixing the parsing whatever the
      // device language. A malformed date throws ParseException.
      dueDate = due.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(due);
      Type itemType = Type.OTHER;
      for (Type t : Type.values())
      {
         // The match ignores case, so "dvd" gives DVD; a missing or unknown type stays OTHER.
         if (t.name().equalsIgnoreCase(json.optString("item_type")))
            itemType = t;
      }
      type = itemType;
      // Trace: a checkout not yet deactivated (false, false) is PENDING, and once deactivated
      // (true, false) it is CHECKED_OUT. A return still deactivated (true, true) is PENDING, and
      // once active again (false, true) it is CHECKED_OUT. Missing flags read as false.
      state = (json.optBoolean("deactivated") == json.optBoolean("item_return")) ? State.PENDING : State.CHECKED_OUT;
   }
}
