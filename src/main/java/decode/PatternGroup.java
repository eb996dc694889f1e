/*
 * Records a matched pattern: its index, its element counts, and two points on the scanned row at
 * the start and end x positions. Equality and hash use only the index, so groups found at
 * different places with the same index are equal. The counts array is stored as passed, so the
 * caller's later changes show through counts().
 */
package decode;

import com.google.zxing.ResultPoint;

public final class PatternGroup {
   private final int index;
   private final int[] counts;
   private final ResultPoint[] points;

   public PatternGroup(int index, int[] counts, int start, int end, int row) {
      this.index = index;
      this.counts = counts;
      ResultPoint[] newPoints = new ResultPoint[2];
      float y = (float)row;
      newPoints[0] = new ResultPoint((float)start, y);
      newPoints[1] = new ResultPoint((float)end, y);
      this.points = newPoints;
   }

   public ResultPoint[] points() {
      return this.points;
   }

   public int[] counts() {
      return this.counts;
   }

   public int index() {
      return this.index;
   }

   public boolean equals(Object other) {
      if(!(other instanceof PatternGroup)) {
         return false;
      } else {
         PatternGroup group = (PatternGroup)other;
         return this.index == group.index;
      }
   }

   public int hashCode() {
      return this.index;
   }
}
