package com.h5g.math.util.beans.outcome;

import java.util.List;

/**
 * A multiplier drawn for a multiplier wild, shown on its cell.
 */
public class RandomMultiplierDisplayOutcome extends Outcome {
   private final int multiplier;
   private final int symbol;

   public RandomMultiplierDisplayOutcome(int multiplier, int symbol, List<int[]> pairs) {
      super(pairs);
      this.multiplier = multiplier;
      this.symbol = symbol;
   }

   public int getMultiplier() {
      return multiplier;
   }

   public int getSymbol() {
      return symbol;
   }
}
