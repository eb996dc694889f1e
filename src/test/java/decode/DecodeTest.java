/*
 * Unit tests of the decode helpers, with no Robolectric runner. Combinatorics.countCombinations is
 * checked against ZXing's RSSUtils.getRSSvalue. AbstractPatternReader's ratio, best-pattern and
 * count-adjusting statics, IntPair and PatternGroup are each pinned with small hand-made inputs.
 */
package decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.rss.RSSUtils;

import org.junit.Test;

public class DecodeTest
{
   /**
    * The value of a set of element widths is ZXing's RSS value for them.
    */
   @Test
   public void countCombinationsMatchesTheRssValue()
   {
      int[][] widths = { { 1, 1, 1, 1 }, { 2, 3, 1, 4 }, { 3, 1, 2, 1, 1, 4, 2, 2 }, { 1, 8, 1, 2 }, { 5, 1, 1, 3, 2, 1, 1, 1 } };
      for (int[] w : widths)
      {
         // maxWidth takes 2, 5 and 8, and each width set is compared under both values of the last
         // flag.
         for (int maxWidth = 2; maxWidth <= 8; maxWidth += 3)
         {
            assertEquals(RSSUtils.getRSSvalue(w, maxWidth, true), Combinatorics.countCombinations(w, maxWidth, true));
            assertEquals(RSSUtils.getRSSvalue(w, maxWidth, false), Combinatorics.countCombinations(w, maxWidth, false));
         }
      }
   }

   @Test
   public void ratioNeedsTheFirstPairShareAndNoCountTenTimesTheSmallest()
   {
      assertTrue(AbstractPatternReader.isValidRatio(new int[] { 5, 5, 1, 1 }));
      // By the test's name, the first two counts must make up a set share and no count may reach
      // ten times the smallest. {20, 1, 2, 1} breaks the second rule, with 20 against 1.
      assertFalse(AbstractPatternReader.isValidRatio(new int[] { 5, 5, 5, 1 }));
      assertFalse(AbstractPatternReader.isValidRatio(new int[] { 20, 1, 2, 1 }));
      assertFalse(AbstractPatternReader.isValidRatio(new int[] { 5, 5, 1, 1, 0, 2, 2, 2 }));
   }

   @Test
   public void bestPatternIsTheFirstCloseOneAndNoneThrows() throws NotFoundException
   {
      int[][] patterns = { { 3, 1, 1, 1 }, { 1, 1, 2, 2 }, { 2, 2, 1, 1 } };
      // {2, 2, 4, 4} is {1, 1, 2, 2} doubled, so index 1 is returned.
      assertEquals(1, AbstractPatternReader.findBestPattern(new int[] { 2, 2, 4, 4 }, patterns));
      try
      {
         AbstractPatternReader.findBestPattern(new int[] { 1, 1, 1, 1 }, new int[0][]);
         fail("an empty pattern list matched");
      }
      catch (NotFoundException expected)
      {
      }
   }

   @Test
   public void countAtTheExtremeValueChangesAndTiesGoToTheEarliest()
   {
      int[] counts = { 4, 4, 4 };
      // Trace: the largest of the first three errors is 0.7, at indexes 1 and 2, so counts[1] goes
      // to 5; the 9f in the fourth slot, past the counts, is not used. The decrement then finds
      // 0.2 at indexes 1 and 2 and takes index 1 back to 4.
      AbstractPatternReader.incrementMaxIndex(counts, new float[] { 0.1f, 0.7f, 0.7f, 9f });
      AbstractPatternReader.decrementMinIndex(counts, new float[] { 0.5f, 0.2f, 0.2f, -9f });
      assertArrayEquals(new int[] { 4, 4, 4 }, counts);
      // Here 0.2 is the only minimum, at index 2, which gives 3.
      AbstractPatternReader.decrementMinIndex(counts, new float[] { 0.5f, 0.6f, 0.2f });
      assertArrayEquals(new int[] { 4, 4, 3 }, counts);
   }

   @Test
   public void pairsAreEqualOnBothValuesAndGroupsOnTheIndexAlone()
   {
      assertEquals(new IntPair(1, 2), new IntPair(1, 2));
      assertNotEquals(new IntPair(1, 2), new IntPair(2, 1));
      assertEquals("3(7)", new IntPair(3, 7).toString());
      PatternGroup group = new PatternGroup(4, new int[] { 1 }, 10, 20, 5);
      // The groups are equal on the first argument alone, although every other argument differs.
      assertEquals(group, new PatternGroup(4, new int[] { 9 }, 0, 1, 2));
      assertNotEquals(group, new PatternGroup(5, new int[] { 1 }, 10, 20, 5));
      // points()[1] is built from the fourth and fifth arguments, 20 and 5.
      assertEquals(20f, group.points()[1].getX(), 0f);
      assertEquals(5f, group.points()[1].getY(), 0f);
   }
}
