package com.h5g.math.util.beans.outcome;

import java.util.List;

/**
 * A value shown over the cells of a group, such as its credits before multipliers or its summed
 * multiplier. It never counts as a win.
 */
public class OverlaysOutcome extends Outcome {
   private final int winningType;
   private final long value;

   public OverlaysOutcome(int winningType, long value, List<int[]> pairs) {
      super(pairs);
      this.winningType = winningType;
      this.value = value;
   }

   public int getWinningType() {
      return winningType;
   }

   public long getValue() {
      return value;
   }
}
