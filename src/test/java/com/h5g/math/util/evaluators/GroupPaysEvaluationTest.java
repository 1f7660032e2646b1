/*
 * Checks the neighbour lists from generateAdjacencies, and that evaluate pays only a connected
 * group whose symbol has a nonzero pay, scaled by the bet.
 */
package com.h5g.math.util.evaluators;

import com.h5g.math.util.beans.outcome.GroupPaysOutcome;
import com.h5g.math.util.beans.outcome.Outcome;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GroupPaysEvaluationTest {

   @Test
   void neighboursAreOrthogonalAndInsideTheWindow() {
      List<int[]>[][] adjacencies = GroupPaysEvaluation.generateAdjacencies(3, 2);

      // In a 3 by 2 window the corner (0,0) has two neighbours, while the edge cell (1,0) has
      // three, with (1,1) listed first.
      assertEquals(2, adjacencies[0][0].size());
      assertEquals(3, adjacencies[1][0].size());
      assertArrayEquals(new int[]{1, 1}, adjacencies[1][0].get(0));
   }

   @Test
   void onlyConnectedGroupsWithAPayWinAndPayTimesTheBet() {
      // window[reel][stop]: symbol 1 joins (0,0), (1,0) and (1,1); (2,2) touches them only
      // diagonally. Symbol 2 pays nothing at any size.
      byte[][] window = {{1, 2, 3}, {1, 1, 2}, {2, 2, 1}};
      int[][] pays = {{0, 0, 0, 0}, {0, 0, 0, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}};
      List<Outcome> wins = GroupPaysEvaluation.evaluate(window, 5, null, pays, GroupPaysEvaluation.generateAdjacencies(3, 3));

      assertEquals(1, wins.size());
      GroupPaysOutcome win = (GroupPaysOutcome) wins.get(0);
      assertEquals(1, win.getWinningType());
      assertEquals(3, win.getOfAKindCount());
      // A group of three symbol 1 cells reads pays[1][3] = 4, and 4 times the bet of 5 gives 20.
      assertEquals(20, win.getCreditsValue());
      // The third cell recorded for the group is (1,1).
      assertArrayEquals(new int[]{1, 1}, win.getPairs().get(2));
   }
}
