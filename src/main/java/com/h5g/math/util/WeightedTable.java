package com.h5g.math.util;

import java.util.Random;

/**
 * Rows of values, each value drawn with the chance its weight gives within its row.
 */
public class WeightedTable {
   private int[][] values;
   private int[][] weights;

   /**
    * Draws one value of the given row by weight.
    */
   public int drawValue(int row, Random rng) {
      return values[row][drawIndex(weights[row], rng)];
   }

   /**
    * Draws an index of weights, each with the chance its weight gives; a weight of 0 is never drawn.
    */
   public static int drawIndex(int[] weights, Random rng) {
      int total = 0;
      for(int weight: weights) {
         total += weight;
      }
      int pick = rng.nextInt(total);
      int index = 0;
      while(pick >= weights[index]) {
         pick -= weights[index++];
      }
      return index;
   }

   public void setValues(int[][] values) {
      this.values = values;
   }

   public void setWeights(int[][] weights) {
      this.weights = weights;
   }
}
