package com.h5g.math.util.evaluators;

import com.h5g.math.util.beans.outcome.GroupPaysOutcome;
import com.h5g.math.util.beans.outcome.Outcome;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Finds the paying groups of a window: cells of one symbol joined through their neighbours.
 */
public class GroupPaysEvaluation {

   /**
    * For each cell (reel, stop), its orthogonal neighbours inside the window as {reel, stop}.
    */
   @SuppressWarnings("unchecked")
   public static List<int[]>[][] generateAdjacencies(int reels, int stops) {
      List<int[]>[][] adjacencies = new List[reels][stops];
      int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
      for(int reel = 0; reel < reels; reel++) {
         for(int stop = 0; stop < stops; stop++) {
            adjacencies[reel][stop] = new ArrayList<>();
            for(int[] direction: directions) {
               int nextReel = reel + direction[0];
               int nextStop = stop + direction[1];
               if(nextReel >= 0 && nextReel < reels && nextStop >= 0 && nextStop < stops) {
                  adjacencies[reel][stop].add(new int[]{nextReel, nextStop});
               }
            }
         }
      }
      return adjacencies;
   }

   /**
    * One GroupPaysOutcome per connected group whose pay, pays[symbol][group size], is above 0; its
    * credits are that pay times the bet and its pairs the group's cells as {reel, stop}. Groups
    * are told apart by symbol index alone, so the symbol names are not read.
    */
   public static List<Outcome> evaluate(byte[][] visibleWindow, long bet, String[] symbols, int[][] pays, List<int[]>[][] adjacencies) {
      List<Outcome> wins = new ArrayList<>();
      boolean[][] visited = new boolean[visibleWindow.length][visibleWindow[0].length];
      for(int reel = 0; reel < visibleWindow.length; reel++) {
         for(int stop = 0; stop < visibleWindow[reel].length; stop++) {
            if(visited[reel][stop]) {
               continue;
            }
            int symbol = visibleWindow[reel][stop];
            List<int[]> group = new ArrayList<>();
            Deque<int[]> toVisit = new ArrayDeque<>();
            visited[reel][stop] = true;
            toVisit.add(new int[]{reel, stop});
            while(!toVisit.isEmpty()) {
               int[] cell = toVisit.poll();
               group.add(cell);
               for(int[] next: adjacencies[cell[0]][cell[1]]) {
                  if(!visited[next[0]][next[1]] && visibleWindow[next[0]][next[1]] == symbol) {
                     visited[next[0]][next[1]] = true;
                     toVisit.add(new int[]{next[0], next[1]});
                  }
               }
            }
            int pay = pays[symbol][group.size()];
            if(pay > 0) {
               wins.add(new GroupPaysOutcome(symbol, group.size(), pay * bet, group));
            }
         }
      }
      return wins;
   }
}
