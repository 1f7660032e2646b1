/*
 * Records a paying group: its symbol index, how many cells it holds and its credits, with Outcome
 * keeping the cells as {reel, stop} pairs.
 */
package com.h5g.math.util.beans.outcome;

import java.util.List;

/**
 * A connected group of one symbol that pays: the only outcome whose credits count.
 */
public class GroupPaysOutcome extends Outcome {
   private final int winningType;
   private final int ofAKindCount;
   private long creditsValue;

   public GroupPaysOutcome(int winningType, int ofAKindCount, long creditsValue, List<int[]> pairs) {
      super(pairs);
      this.winningType = winningType;
      this.ofAKindCount = ofAKindCount;
      this.creditsValue = creditsValue;
   }

   public int getWinningType() {
      return winningType;
   }

   public int getOfAKindCount() {
      return ofAKindCount;
   }

   public long getCreditsValue() {
      return creditsValue;
   }

   /**
    * Only the credits can change after construction; type and count stay fixed.
    */
   public void setCreditsValue(long creditsValue) {
      this.creditsValue = creditsValue;
   }
}
