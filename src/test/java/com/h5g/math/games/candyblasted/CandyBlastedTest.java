/*
 * Drives the engine with gaffe requests and checks the spin records it returns. The helpers build
 * 100-cell stop slices indexed stop * 10 + reel: filler gives a window with no matching
 * neighbours, with overwrites chosen cells, slices joins slices for successive cascade steps, and
 * request wraps them in a gaffe. Each test then reads windows, stops, wins and outcome kinds from
 * the records. Every test uses one engine, loaded before the first test runs.
 */
package com.h5g.math.games.candyblasted;

import com.h5g.math.EngineRequest;
import com.h5g.math.util.beans.Gaffe;
import com.h5g.math.util.beans.SpinRecord;
import com.h5g.math.util.beans.outcome.GroupPaysOutcome;
import com.h5g.math.util.beans.outcome.Outcome;
import com.h5g.math.util.beans.outcome.OverlaysOutcome;
import com.h5g.math.util.beans.outcome.RandomMultiplierDisplayOutcome;
import com.h5g.math.util.beans.outcome.ScatterBucksDisplayOutcome;
import com.h5g.math.util.beans.outcome.ScatterOutcome;
import com.h5g.math.util.evaluators.GroupPaysEvaluation;
import gameserver.GameServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine's features, loaded from the shipped math data as the game server loads it. Every strip
 * shows symbol k at stop k, so a gaffe slice of stops names a window cell by cell.
 */
class CandyBlastedTest {
   static CandyBlasted engine;

   @BeforeAll
   static void load() throws IOException {
      engine = GameServer.loadEngine();
   }

   /**
    * A slice in which no two neighbours match: cell (reel, stop) shows type (reel + 2 * stop) % 7 + 2.
    */
   static int[] filler() {
      int[] slice = new int[100];
      for(int cell = 0; cell < 100; cell++) {
         // Example: cell 23 is reel 3, stop 2 and shows (3 + 4) % 7 + 2 = 2. Moving one reel
         // shifts the value by 1 and moving one stop by 2, mod 7, so neighbours never match;
         // values stay within 2 to 8, so types 0, 1, 9 and 10 never appear.
         slice[cell] = (cell % 10 + 2 * (cell / 10)) % 7 + 2;
      }
      return slice;
   }

   /**
    * Sets symbol on the cells given as reel, stop pairs.
    */
   static int[] with(int[] slice, int symbol, int... reelStops) {
      // Changes slice in place and returns it, so calls can be chained or nested; pair (5, 0)
      // writes cell 5 and pair (9, 9) writes cell 99.
      for(int i = 0; i < reelStops.length; i += 2) {
         slice[reelStops[i + 1] * 10 + reelStops[i]] = symbol;
      }
      return slice;
   }

   static int[] slices(int[]... slices) {
      // Slice k lands at offset k * 100, where the gaffe's stops for cascade step k are read.
      int[] stops = new int[slices.length * 100];
      for(int i = 0; i < slices.length; i++) {
         System.arraycopy(slices[i], 0, stops, i * 100, 100);
      }
      return stops;
   }

   static EngineRequest request(long bet, int[] stops, String option) {
      // Only stops and option are set; the other gaffe fields stay null unless a test sets them
      // afterwards.
      Gaffe gaffe = new Gaffe();
      gaffe.setStops(stops);
      gaffe.setOption(option);
      EngineRequest request = new EngineRequest();
      request.setBet(bet);
      request.setGaffe(gaffe);
      return request;
   }

   static <T extends Outcome> List<T> outcomes(SpinRecord spin, Class<T> kind) {
      // Keeps the record's order, so get(0) is the first outcome of that kind the engine added.
      return spin.getOutcomes().stream().filter(kind::isInstance).map(kind::cast).collect(Collectors.toList());
   }

   // Five type 1 cells on stop 0, then a sixth at reel 5, then nothing new.
   static int[] growingGroup() {
      return slices(with(filler(), 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0), with(filler(), 1, 5, 0), filler());
   }

   @Test
   void baseSpinCascadesUntilTheGroupStopsGrowingAndPaysOnlyTheFinalStep() {
      List<SpinRecord> spins = engine.doSpin(request(2, growingGroup(), null)).getSpins();

      assertEquals(3, spins.size());
      assertEquals(0, spins.get(0).getCreditsWon());
      assertEquals(0, spins.get(1).getCreditsWon());
      // pays[1][6] is 12, times the bet.
      assertEquals(24, spins.get(2).getCreditsWon());
      assertEquals(6, ((GroupPaysOutcome) spins.get(2).getWins().get(0)).getOfAKindCount());
      // Each step keeps its own window: the sixth cell shows on the second step only.
      assertEquals(7, spins.get(0).getVisibleWindow()[5][0]);
      // Before the cascade the cell shows filler type (5 + 0) % 7 + 2 = 7; the second slice sets
      // it to 1.
      assertEquals(1, spins.get(1).getVisibleWindow()[5][0]);
      // Winning cells keep their stops while the others take the next slice.
      assertEquals(1, spins.get(1).getStops()[0]);
      // Stop k shows type k, so cell 0 keeps its winning stop 1 and cell 5 takes the second
      // slice's stop 1.
      assertEquals(1, spins.get(1).getStops()[5]);
   }

   @Test
   void randomSpinsPayOnlyOnTheLastBaseStep() {
      EngineRequest request = new EngineRequest();
      request.setBet(1);
      for(int i = 0; i < 200; i++) {
         // Bonus records are dropped so only base cascade steps are checked, over 200 requests.
         List<SpinRecord> base = engine.doSpin(request).getSpins().stream().filter(spin -> !spin.isBonus()).collect(Collectors.toList());
         for(int step = 0; step < base.size() - 1; step++) {
            assertEquals(0, base.get(step).getCreditsWon());
         }
         // A single record is a losing draw, redrawn until it loses.
         assertTrue(base.size() > 1 || base.get(0).getCreditsWon() == 0);
      }
   }

   @Test
   void wildsTakeTheSmallestNeighbouringTypeAndMultiplyTheirGroup() {
      int[] first = with(filler(), 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
      // Type 2 on stop 1 of reels 5 to 9; filler shows (7 + 0) % 7 + 2 = 2 at (7, 0), which joins
      // as the sixth type 2 cell.
      with(first, 2, 5, 1, 6, 1, 7, 1, 8, 1, 9, 1);
      // Multiplier wilds at (5, 0), touching type 1 at (4, 0) and type 2 at (5, 1), and at (9, 9).
      with(first, 9, 5, 0, 9, 9);
      // A collection wild at (0, 1), next to type 1 at (0, 0).
      with(first, 10, 0, 1);
      // The converted wild draws 3, the unconverted one at (9, 9) shows 4.
      List<SpinRecord> spins = engine.doSpin(request(1, slices(first, filler()), ";3,4")).getSpins();

      assertEquals(2, spins.size());
      SpinRecord firstStep = spins.get(0);
      List<RandomMultiplierDisplayOutcome> multipliers = outcomes(firstStep, RandomMultiplierDisplayOutcome.class);
      // One display per multiplier wild, each on its own cell, with the multipliers in the order
      // the option lists them.
      assertEquals(2, multipliers.size());
      assertEquals(3, multipliers.get(0).getMultiplier());
      assertArrayEquals(new int[]{5, 0}, multipliers.get(0).getPairs().get(0));
      assertEquals(4, multipliers.get(1).getMultiplier());
      assertArrayEquals(new int[]{9, 9}, multipliers.get(1).getPairs().get(0));
      List<ScatterBucksDisplayOutcome> collections = outcomes(firstStep, ScatterBucksDisplayOutcome.class);
      assertEquals(1, collections.size());
      assertArrayEquals(new int[]{0, 1}, collections.get(0).getPairs().get(0));
      // Both converted wilds now show type 1 and so join the group.
      assertEquals(1, firstStep.getVisibleWindow()[5][0]);
      assertEquals(1, firstStep.getVisibleWindow()[0][1]);

      // Type 1 holds seven cells and the multiplier: 15 * 3; type 2 holds six cells: 10.
      SpinRecord last = spins.get(1);
      // 45 + 10 = 55; the seven type 1 cells are reels 0 to 4 of stop 0, (5, 0) and (0, 1).
      assertEquals(55, last.getCreditsWon());
      // Looks for the multiplier 3 shown as an overlay on a single cell.
      assertTrue(outcomes(last, OverlaysOutcome.class).stream().anyMatch(overlay -> overlay.getValue() == 3 && overlay.getPairs().size() == 1));
   }

   @Test
   void magnetismPullsTheOtherSymbolsNextToTheGroupOnce() {
      int[] group = with(filler(), 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
      int[] stray = with(filler(), 1, 9, 9);
      // Option "1" holds only the magnetism part; with no ';' it lists no multipliers.
      List<SpinRecord> spins = engine.doSpin(request(1, slices(group, stray, filler()), "1")).getSpins();

      // The group of five, the step the stray joins it in, then a step with no growth.
      assertEquals(3, spins.size());
      SpinRecord pulled = spins.get(1);
      List<ScatterOutcome> moves = outcomes(pulled, ScatterOutcome.class);
      assertEquals(1, moves.size());
      int[] cell = moves.get(0).getPairs().get(0);
      // The pulled cell must neighbour the group: stop 1 of reels 0 to 4, or (5, 0).
      assertTrue(cell[1] == 1 && cell[0] <= 4 || cell[0] == 5 && cell[1] == 0);
      assertEquals(1, pulled.getVisibleWindow()[cell[0]][cell[1]]);
      // The cell the stray left is empty.
      assertEquals(engine.getEmptySymbolIndex(), pulled.getVisibleWindow()[9][9]);
      assertEquals(6, ((GroupPaysOutcome) pulled.getWins().get(0)).getOfAKindCount());
      // Six cells at bet 1: half the 24 the bet-2 cascade test expects.
      assertEquals(12, spins.get(2).getCreditsWon());
   }

   @Test
   void gaffeForcesStopsAndReplacementAndFallsBackToRandomDraws() {
      // Blanks at stop 0 of reels 0 to 4, filled by the gaffe's replacement.
      int[] first = with(filler(), 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
      // One byte per cell in the same stop * 10 + reel order: cells 0 to 4, the blanks at stop 0,
      // get 1 and every other cell gets 5.
      byte[] replacement = new byte[100];
      Arrays.fill(replacement, (byte) 5);
      Arrays.fill(replacement, 0, 5, (byte) 1);
      EngineRequest request = request(1, first, null);
      request.getGaffe().setReplacement(replacement);
      List<SpinRecord> spins = engine.doSpin(request).getSpins();

      // The first record keeps the forced slice and replacement as given.
      assertArrayEquals(first, spins.get(0).getStops());
      assertArrayEquals(replacement, spins.get(0).getReplacement());
      // Cell (4, 0) was blank and took replacement byte 4.
      assertEquals(1, spins.get(0).getVisibleWindow()[4][0]);
      // The gaffe has no second slice, so the next step is drawn at random.
      assertTrue(spins.size() > 1);
      assertNotEquals(Arrays.toString(first), Arrays.toString(spins.get(1).getStops()));
   }

   @Test
   void journeyKeepsTheBetCountsOnTheFirstRecordOnly() {
      EngineRequest request = request(1, growingGroup(), null);
      // The same request, gaffe included, is run twice, so both runs give the three records of
      // growingGroup.
      List<SpinRecord> plain = engine.doSpin(request).getSpins();
      request.setJourney(true);
      List<SpinRecord> journey = engine.doSpin(request).getSpins();

      assertEquals(3, journey.get(0).getCriteriaCounts().size());
      // Later records of a journey carry an empty list, while the plain run gives each of them
      // three counts.
      for(int i = 1; i < 3; i++) {
         assertTrue(journey.get(i).getCriteriaCounts().isEmpty());
         assertEquals(3, plain.get(i).getCriteriaCounts().size());
      }
   }

   @Test
   void bonusStampsItsShapeAndShowsTheWildsItConverts() {
      // Three collection wilds next to the group: the final base step awards bonusSpinAwards[2].
      int[] base = with(filler(), 1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
      // Collection wilds at stop 1 of reels 0 to 2, each touching a group cell on stop 0.
      with(base, 10, 0, 1, 1, 1, 2, 1);
      // The stamped 3x3 of type 2 touches a multiplier wild at (3, 2) and a collection wild at (1, 3).
      int[] bonus = with(filler(), 9, 3, 2);
      with(bonus, 10, 1, 3);
      // Two base slices, the group step and a filler step, so the bonus records start at index 2.
      EngineRequest request = request(1, slices(base, filler()), null);
      request.getGaffe().setBonusStops(slices(bonus, filler()));
      // One symbol digit per bonus spin: 2 for the first stamp, 3 for the second.
      request.getGaffe().setBonusOption("23");
      // Stop-reel digit pairs 00, 01, 02, 10, 11, 12, 20, 21, 22: the nine cells of reels 0 to 2
      // on stops 0 to 2, hence the nine pairs checked below.
      request.getGaffe().setOverlay("000102101112202122");
      List<SpinRecord> spins = engine.doSpin(request).getSpins();

      // The award shows on the second base record.
      assertEquals(3, spins.get(1).getSpinsWon());
      List<SpinRecord> bonusSpins = spins.subList(2, spins.size());
      assertTrue(bonusSpins.stream().allMatch(SpinRecord::isBonus));
      List<ScatterOutcome> shapes = bonusSpins.stream().flatMap(spin -> outcomes(spin, ScatterOutcome.class).stream()).collect(Collectors.toList());
      assertEquals(3, shapes.size());
      assertEquals(16, shapes.get(0).getType());
      assertEquals(9, shapes.get(0).getPairs().size());
      assertEquals(3, shapes.get(1).getSymbol());

      SpinRecord stamped = bonusSpins.get(0);
      // The multiplier wild at (3, 2) took type 2 from the stamped cell beside it at (2, 2).
      assertEquals(2, stamped.getVisibleWindow()[3][2]);
      List<RandomMultiplierDisplayOutcome> multipliers = outcomes(stamped, RandomMultiplierDisplayOutcome.class);
      assertEquals(1, multipliers.size());
      assertArrayEquals(new int[]{3, 2}, multipliers.get(0).getPairs().get(0));
      // The group paid afterwards holds the nine stamped cells plus these two wilds, 11 in all.
      assertArrayEquals(new int[]{1, 3}, outcomes(stamped, ScatterBucksDisplayOutcome.class).get(0).getPairs().get(0));
      // pays[2][11] is 30, times the drawn bonus multiplier.
      assertEquals(30L * multipliers.get(0).getMultiplier(), bonusSpins.get(1).getCreditsWon());
   }

   /**
    * Fails when the perturbation runs past 20 seconds; the separate thread lets the test be
    * stopped at that limit.
    */
   @Test
   @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   void perturbKeepsTheWinningTypeAndWildsAndShowsThemNowhereElse() {
      int[] stops = filler();
      for(int cell = 0; cell < 100; cell++) {
         // Reels 0 to 4 all show type 1, a 50-cell group, and (5, 0) gets a multiplier wild.
         if(cell % 10 < 5) {
            stops[cell] = 1;
         }
      }
      with(stops, 9, 5, 0);
      SpinRecord spin = new SpinRecord(stops, new byte[100]);
      // The window comes straight from the stops, without running a spin.
      byte[][] window = engine.generateVisibleWindow(stops, engine.getReelStrips());
      EngineRequest request = new EngineRequest();
      request.setBet(1);
      List<Outcome> wins = GroupPaysEvaluation.evaluate(window, 1, engine.getSymbols(), engine.getPays(), GroupPaysEvaluation.generateAdjacencies(10, 10));
      SpinRecord perturbed = engine.perturbVisibleWindow(request, spin, window, wins);

      for(int reel = 0; reel < 10; reel++) {
         for(int stop = 0; stop < 10; stop++) {
            int symbol = perturbed.getVisibleWindow()[reel][stop];
            // Group and wild cells must keep both symbol and stop; every other cell must show none
            // of types 1, 9 and 10.
            if(reel < 5 || reel == 5 && stop == 0) {
               assertEquals(window[reel][stop], symbol);
               // Stops are read in the slice's stop * 10 + reel order.
               assertEquals(stops[stop * 10 + reel], perturbed.getStops()[stop * 10 + reel]);
            } else {
               assertTrue(symbol != 1 && symbol != 9 && symbol != 10);
            }
         }
      }
   }
}
