/*
 * Computes a combinatorial value from a sequence of element widths. countCombinations walks the
 * positions in order, and for each one it adds the number of same-total sequences that use a
 * smaller width there, using binomial.
 */
package decode;

public abstract class Combinatorics{
   /**
    * Multiplies from n down past the larger of k and n-k, dividing by 1, 2, ... along the way so
    * each division is exact. For C(5, 2): 5/1 = 5, then 5·4/2 = 10.
    */
   private static int binomial(int n, int k)
   {

      int maxlimit = n - k;
      int minlimit = k;
      if(minlimit < maxlimit)
      {
         maxlimit = k;
         minlimit = n - k;
      }
      int prod = 1;
      int dem = 1;
      for(; n > minlimit; n--)
      {
         prod *= n;
         if(dem <=  maxlimit)
         {
            prod /= dem;
            dem++;
         }
      }
      for(; dem <= maxlimit; dem++)
         prod /= dem;
      return prod;
   }

   /**
    * Computes the combinatorial value of the given element widths
    * @param counts The element widths
    * @param maxVal The maximum width of a single element
    * @param symmetrical Enables the extra correction term
    * @return The computed value
    */
   public static int countCombinations(int[] counts, int maxVal, boolean symmetrical)
   {
      int lSum = 0;
      for (int count : counts)
         lSum += count;
      int length = counts.length;
      int val = 0, mask = 0, result = 0;
      for(int i = 0; i < length - 1; i++) {
         int pVal = val;
         val++;
         int bitmask = 1 << i;
         mask |= bitmask;

         // val runs from 1 to counts[i] - 1. binomial(lNum - 1, k) counts ways to split the
         // remaining width, and the terms after it remove splits with an element wider than
         // maxVal.
         for (; val < counts[i]; val++) {
            int lNum = lSum - val;
            int k = length - i - 2;
            int comb;

            comb = binomial(lNum - 1, k);
            if(symmetrical)
            {
               if (mask == 0 && (lNum - (length - i - 1)) >= (length - i - 1))
               {
                  comb -= binomial(lNum - (length - i), k);}
               }
            if(((length - i) - 1) > 1){
               int s = 0;
               for(int x = lNum - k; x > maxVal; x--){
                  s = s + binomial((lNum - x - 1),((length - i) - 3));
               }

               comb -= s * ((length - 1) - i);
            }
            else if(lNum > maxVal){
               comb -= 1;
            }
            result += comb;
            mask &= ~bitmask;
         }
         // val now equals counts[i] for any count of at least 1, so lSum becomes the width left
         // for later positions.
         lSum -= val;
         val = pVal;

      }
      return result;
   }
}
