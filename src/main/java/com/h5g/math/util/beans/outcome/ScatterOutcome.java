package com.h5g.math.util.beans.outcome;

import java.util.ArrayList;
import java.util.List;

/**
 * A symbol placed on cells: a bonus shape stamp, with type its shape code, or a magnetism move,
 * with type 1.
 */
public class ScatterOutcome extends Outcome {
   private final int symbol;
   private final int type;

   public ScatterOutcome(int symbol, int type, List<int[]> pairs) {
      super(pairs);
      this.symbol = symbol;
      this.type = type;
   }

   public int getSymbol() {
      return symbol;
   }

   public int getType() {
      return type;
   }

   @Override
   public ScatterOutcome clone() {
      return new ScatterOutcome(symbol, type, new ArrayList<>(getPairs()));
   }
}
