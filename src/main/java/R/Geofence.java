/*
 * Parses one comma-separated value into three numbers, and spaces around each number are allowed.
 * A value with fewer than three numbers, or with non-numeric text, makes the constructor throw.
 */
package R;

/**
 * A service point's circle, read from the server's "latitude,longitude,radius" text with the
 * radius in metres.
 */
public class Geofence
{
   public final double latitude;
   public final double longitude;
   public final double radius;

   public Geofence(String value)
   {
      String[] parts = value.split(",");
      latitude = Double.parseDouble(parts[0].trim());
      longitude = Double.parseDouble(parts[1].trim());
      radius = Double.parseDouble(parts[2].trim());
   }
}
