package com.h5g.math.util.beans.outcome;

import java.util.ArrayList;
import java.util.List;

/**
 * A count of collected symbols, and the bonus spins it awards where setSpinsValue gave some.
 */
public class ScatterBucksDisplayOutcome extends Outcome {
   private final int symbol;
   private final int count;
   private int spinsValue;

   public ScatterBucksDisplayOutcome(int symbol, int count, List<int[]> pairs) {
      super(pairs);
      this.symbol = symbol;
      this.count = count;
   }

   /**
    * Cell i is {reels[i], stops[i]}.
    */
   public ScatterBucksDisplayOutcome(int symbol, int count, int[] reels, int[] stops) {
      this(symbol, count, new ArrayList<>());
      for(int i = 0; i < reels.length; i++) {
         getPairs().add(new int[]{reels[i], stops[i]});
      }
   }

   public int getSymbol() {
      return symbol;
   }

   public int getCount() {
      return count;
   }

   public int getSpinsValue() {
      return spinsValue;
   }

   public void setSpinsValue(int spinsValue) {
      this.spinsValue = spinsValue;
   }
}
