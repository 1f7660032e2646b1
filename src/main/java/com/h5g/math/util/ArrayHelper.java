package com.h5g.math.util;

/**
 * Turns configured tables into the forms the engines index.
 */
public class ArrayHelper {

   /**
    * The configured pay table holds one row per symbol, indexed by group size from 0, and may stop
    * early: its last pay then holds for every larger size. The result has a row for each of the
    * numberOfSymbols symbols and a column for each size from 0 to maxOfAKind; symbols without a
    * configured row, or with an empty one, pay 0.
    */
   public static int[][] reParseIntPaytable(int[][] pays, int numberOfSymbols, int maxOfAKind) {
      int[][] parsedPays = new int[numberOfSymbols][maxOfAKind + 1];
      for(int symbol = 0; symbol < numberOfSymbols && symbol < pays.length; symbol++) {
         int[] row = pays[symbol];
         for(int size = 0; size <= maxOfAKind && row.length > 0; size++) {
            parsedPays[symbol][size] = row[Math.min(size, row.length - 1)];
         }
      }
      return parsedPays;
   }
}
