package com.h5g.math.util.beans.outcome;

import java.util.List;

/**
 * Something a spin record shows on a set of cells, each pair {reel, stop}.
 */
public abstract class Outcome {
   private final List<int[]> pairs;

   protected Outcome(List<int[]> pairs) {
      this.pairs = pairs;
   }

   public List<int[]> getPairs() {
      return pairs;
   }
}
