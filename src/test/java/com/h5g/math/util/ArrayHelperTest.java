/*
 * Checks that reParseIntPaytable turns a ragged pay table into three full rows of six pays.
 */
package com.h5g.math.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ArrayHelperTest {

   @Test
   void lastConfiguredPayHoldsUpToMaxOfAKindAndMissingRowsPayNothing() {
      int[][] pays = ArrayHelper.reParseIntPaytable(new int[][]{{}, {0, 0, 3, 5}}, 3, 5);

      assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0}, pays[0]);
      // Row 1 stops at index 3 with 5, so indices 4 and 5 repeat that 5.
      assertArrayEquals(new int[]{0, 0, 3, 5, 5, 5}, pays[1]);
      assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0}, pays[2]);
   }
}
