/*
 * Base class for one-dimensional barcode readers built on zxing's OneDReader. Each instance
 * allocates its work arrays once: eight pattern counts, four side counts, four scores, four
 * errors, and two four-slot halves for even and odd counts. The getters return those same arrays,
 * so subclasses fill and read them in place on every decode. Static helpers nudge counts, check a
 * ratio and match counts against a pattern table.
 */
package decode;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

public abstract class AbstractPatternReader extends OneDReader {
   private final int[] sideCounts;
   private final int[] patternCounts;
   private final float[] scores;
   private final float[] errors;
   private final int[] evenCounts;
   private final int[] oddCounts;

   protected AbstractPatternReader() {
      this.sideCounts = new int[4];
      this.patternCounts = new int[8];
      this.scores = new float[4];
      this.errors = new float[4];
      this.evenCounts = new int[this.patternCounts.length / 2];
      this.oddCounts = new int[this.patternCounts.length / 2];
   }

   /**
    * Decrements the count at the smallest value, and ties go to the earliest index; for example,
    * values {0.3, -0.2, 0.1} lower counts[1]. values needs at least counts.length entries.
    */
   protected static void decrementMinIndex(int[] counts, float[] values) {
      float minValue = values[0];
      int index = 1;

      int minIndex;
      for(minIndex = 0; index < counts.length; ++index) {
         float value = values[index];
         if(value < minValue) {
            minIndex = index;
            minValue = value;
         }
      }

      --counts[minIndex];
   }

   /**
    * Raises the count at the first largest value, mirroring decrementMinIndex.
    */
   protected static void incrementMaxIndex(int[] counts, float[] values) {
      float maxValue = values[0];
      int index = 1;

      int maxIndex;
      for(maxIndex = 0; index < counts.length; ++index) {
         float value = values[index];
         if(value > maxValue) {
            maxIndex = index;
            maxValue = value;
         }
      }

      ++counts[maxIndex];
   }

   /**
    * The ratio uses the first four counts. For example, {5, 5, 1, 1} gives 10/12 = 0.833, which is
    * in range, and 5 is under 10 times 1, so the result is true. Any zero count fails the spread
    * test.
    */
   protected static boolean isValidRatio(int[] counts) {
      int firstPair = counts[0] + counts[1];
      float ratio = (float)firstPair / (float)(firstPair + counts[2] + counts[3]);
      if(ratio >= 0.7916667F && ratio <= 0.89285713F) {
         int min = Integer.MAX_VALUE;
         int max = Integer.MIN_VALUE;

         for(int count : counts) {
            if(count > max) {
               max = count;
            }

            if(count < min) {
               min = count;
            }
         }

         if(max < 10 * min) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first pattern with total variance under 0.2, each element capped at 0.45, even if
    * a later pattern fits better. If nothing matches, it throws NotFoundException.
    */
   protected static int findBestPattern(int[] counts, int[][] patterns) throws NotFoundException {
      int index = 0;

      while(index < patterns.length) {
         float variance = OneDReader.patternMatchVariance(counts, patterns[index], 0.45F);
         if(variance < 0.2F) {
            return index;
         }

         ++index;
      }

      throw NotFoundException.getNotFoundInstance();
   }

   protected final int[] getPatternCounts() {
      return this.patternCounts;
   }

   protected final int[] getSideCounts() {
      return this.sideCounts;
   }

   protected final int[] getOddCounts() {
      return this.oddCounts;
   }

   protected final float[] getErrors() {
      return this.errors;
   }

   protected final int[] getEvenCounts() {
      return this.evenCounts;
   }

   protected final float[] getScores() {
      return this.scores;
   }
}
