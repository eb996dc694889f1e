/*
 * Keeps the session's items in one list and answers lookups by code or by state. Codes are
 * compared with TextUtils.equals, so null ids are allowed.
 */
package ca.caltedor.meescan;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The items of the current session in display order.
 */
class ItemList
{
   private final ArrayList<Item> items = new ArrayList<>();

   void clear()
   {
      items.clear();
   }

   /**
    * A fresh scan goes to the top; items loaded from the server keep the server's order.
    */
   void addItem(Item item, boolean atTop)
   {
      if (atTop)
         items.add(0, item);
      else
         items.add(item);
   }

   /**
    * Removes only the first match; an unknown code leaves the list unchanged.
    */
   void removeItem(String code)
   {
      for (int i = 0; i < items.size(); i++)
      {
         if (TextUtils.equals(items.get(i).id, code))
         {
            items.remove(i);
            return;
         }
      }
   }

   /**
    * An item already in the list can't be added again.
    */
   boolean canAddItem(String code)
   {
      for (Item item : items)
      {
         if (TextUtils.equals(item.id, code))
            return false;
      }
      return true;
   }

   int count()
   {
      return items.size();
   }

   int countOf(Item.State state)
   {
      int count = 0;
      for (Item item : items)
      {
         if (item.state == state)
            count++;
      }
      return count;
   }

   /**
    * The index counts only the items in the given state.
    */
   Item get(Item.State state, int index)
   {
      for (Item item : items)
      {
         // The state test comes first, so index counts down only on matching items. Example: with
         // [A pending, B checked out, C pending], get(PENDING, 1) passes A (index 1 to 0), skips
         // B, then returns C. An index past the end gives null.
         if (item.state == state && index-- == 0)
            return item;
      }
      return null;
   }
}
