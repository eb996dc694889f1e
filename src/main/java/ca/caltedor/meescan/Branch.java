/*
 * Holds one branch's profile as plain package-visible fields. getAddress builds a display address
 * from the optional parts through join, which drops empty parts together with their separators.
 */
package ca.caltedor.meescan;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A branch of the library, as the library profile lists it. Distance and accuracy are filled in
 * by the location scan; the opening hours are known only where something sets them.
 */
class Branch
{
   String code;
   String name;
   String address1;
   String address2;
   String city;
   String state;
   String postalCode;
   String country;
   String phoneNumber;
   double latitude;
   double longitude;
   double radius;
   int beaconId;
   boolean curbsidePickup;
   String reserved1;
   String reserved2;
   JSONObject branchParameters;
   JSONObject printers;
   boolean allowReturns;
   boolean offsite;

   /**
    * Boxed, so null can mean not yet measured.
    */
   Double distance;
   Double accuracy;

   Double openTime;
   Double openStart;
   double openWindow;

   String getName()
   {
      return name;
   }

   /**
    * The street lines, then city, state and postal code, leaving out what is missing.
    */
   String getAddress()
   {
      // Example: address1 "A1", address2 null, city "C", state "S" and postalCode "P" give "A1", a
      // line break, then "C, S P". If every part is empty the result is "".
      return join("\n", address1, address2, join(", ", city, join(" ", state, postalCode)));
   }

   String getPhone()
   {
      return phoneNumber;
   }

   private static String join(String separator, String... parts)
   {
      StringBuilder text = new StringBuilder();
      for (String part : parts)
      {
         // TextUtils.isEmpty treats null and "" alike, so a missing part adds neither text nor
         // separator.
         if (!TextUtils.isEmpty(part))
         {
            if (text.length() > 0)
               text.append(separator);
            text.append(part);
         }
      }
      return text.toString();
   }
}
