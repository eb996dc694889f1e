/*
 * Immutable pair of ints compared by both values. The hash is first XOR second, so (3, 7) and (7,
 * 3) share a hash and any (x, x) hashes to 0. toString gives 3(7) for (3, 7).
 */
package decode;

public class IntPair {
   private final int first;
   private final int second;

   public IntPair(int first, int second) {
      this.first = first;
      this.second = second;
   }

   public final int second() {
      return this.second;
   }

   public final int first() {
      return this.first;
   }

   public final boolean equals(Object other) {
      if(!(other instanceof IntPair)) {
         return false;
      } else {
         IntPair pair = (IntPair)other;
         return this.first == pair.first && this.second == pair.second;
      }
   }

   public final int hashCode() {
      return this.first ^ this.second;
   }

   public final String toString() {
      return this.first + "(" + this.second + ')';
   }
}
