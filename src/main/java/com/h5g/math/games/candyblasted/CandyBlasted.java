/*
 * Runs one paid spin of a group-pays slot game on a grid where every cell has its own reel strip.
 * After the first spin come cascades in which winning cells stay and all other cells are respun,
 * followed by any awarded bonus spins, and all of them are returned as SpinRecords in one
 * EngineResponse. doSpin drives everything. It draws stops and blank replacements from the
 * request's Gaffe when present, else from the RNG. It turns multiplier and collection wilds that
 * touch a winning group into that group's symbol, decides which cells are held, and passes the
 * rest to doRespin or doBonusRespin. Schemas and WeightedTables arrive through setters and are
 * wired up in initializeEngine, which also builds the adjacencies, shape table, directions and
 * random source that doSpin reads. Per-cell multiplier sums live in maps local to doSpin, so they
 * carry across the cascades of one request but not across requests.
 */
package com.h5g.math.games.candyblasted;

import com.h5g.math.EngineRequest;
import com.h5g.math.EngineResponse;
import com.h5g.math.SlotEngine;
import com.h5g.math.util.ArrayHelper;
import com.h5g.math.util.WeightedTable;
import com.h5g.math.util.beans.Gaffe;
import com.h5g.math.util.beans.Schemas;
import com.h5g.math.util.beans.SpinRecord;
import com.h5g.math.util.beans.journey.Criteria;
import com.h5g.math.util.beans.journey.criteriacounts.CriteriaCount;
import com.h5g.math.util.beans.outcome.GroupPaysOutcome;
import com.h5g.math.util.beans.outcome.Outcome;
import com.h5g.math.util.beans.outcome.OverlaysOutcome;
import com.h5g.math.util.beans.outcome.RandomMultiplierDisplayOutcome;
import com.h5g.math.util.beans.outcome.ScatterBucksDisplayOutcome;
import com.h5g.math.util.beans.outcome.ScatterOutcome;
import com.h5g.math.util.evaluators.GroupPaysEvaluation;
import com.h5g.math.util.logic.ReelStops;
import com.h5g.math.util.logic.Replacement;
import com.h5g.math.util.logic.Tumbling;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Cells are addressed as visibleWindow[reel][stop], while stops, replacements, strips and index
 * sets use the flat index stop * reelsForVisibleWindow + reel; with 8 reels, for example, reel 3
 * at stop 2 is index 19.
 */
public class CandyBlasted extends SlotEngine {
   //Pays
   private int[][] pays;
   //Perturbs
   private short[][][] basePerturbs;
   /**
    * Attached in initializeEngine to all sixteen per-winning-type Schemas, the bonus ones
    * included.
    */
   private short[][][] perturbs;
   /**
    * Attached only to bonusSchemas in initializeEngine.
    */
   private short[][][] bonusPerturbs;
   //Schemas
   private Schemas schemas;
   /**
    * getNextSchemas picks one of these eight when the smallest winning type among the last
    * cascade's group wins is 1 to 8, and the next cascade's replacement is drawn from it.
    */
   private Schemas lowHP1Schemas;   //type 1 won
   private Schemas lowHP2Schemas;   //type 2 won
   private Schemas lowHP3Schemas;   //type 3 won
   private Schemas lowHP4Schemas;   //type 4 won
   private Schemas lowLP1Schemas;   //type 5 won
   private Schemas lowLP2Schemas;   //type 6 won
   private Schemas lowLP3Schemas;   //type 7 won
   private Schemas lowLP4Schemas;   //type 8 won
   //Bonus Schemas
   private Schemas bonusSchemas;
   /**
    * Bonus counterparts, chosen by getNextBonusSchemas with the same smallest-winning-type rule as
    * the base set.
    */
   private Schemas bonusLowHP1Schemas;   //type 1 won
   private Schemas bonusLowHP2Schemas;   //type 2 won
   private Schemas bonusLowHP3Schemas;   //type 3 won
   private Schemas bonusLowHP4Schemas;   //type 4 won
   private Schemas bonusLowLP1Schemas;   //type 5 won
   private Schemas bonusLowLP2Schemas;   //type 6 won
   private Schemas bonusLowLP3Schemas;   //type 7 won
   private Schemas bonusLowLP4Schemas;   //type 8 won
   //Weights
   private WeightedTable multiplierWildWeights;
   private WeightedTable specialMultiplierWildWeights;
   /**
    * Source of every bonus-spin multiplier; bonus play never reads the gaffe multiplier list.
    */
   private WeightedTable bonusMultiplierWildWeights;
   /**
    * Indexed by the single win's of-a-kind count, and a draw of 0 triggers magnetism, so the array
    * needs an entry for every group size that can occur.
    */
   private WeightedTable[] magnetismWeights;
   /**
    * Picks the symbol painted into each bonus spin's shape when the Gaffe gives none.
    */
   private WeightedTable symbolWeights;
   /**
    * Expected to yield 13 to 16, since the drawn value minus 13 indexes shapeReelsStops.
    */
   private WeightedTable shapeWeights;
   //Variables
   private int reelsForVisibleWindow;
   private int stopsForVisibleWindow;
   private int wildSymbolIndex;
   /**
    * Both this and collectionWild are shown as emptySymbolIndex to the evaluator, so neither
    * starts or joins a group by itself.
    */
   private int multiplierWild;
   private int collectionWild;
   private int bonusSymbolType;
   /**
    * Cells showing this symbol are the only ones performReplacement overwrites.
    */
   private int blankSymbolIndex;
   /**
    * Stands for cells the evaluator sees as empty: wilds in the evaluated copy, the winning group
    * while magnetism counts symbols, and cells vacated by magnetism.
    */
   private int emptySymbolIndex;
   /**
    * bonusCount must reach this on a cascade that does not tumble for the bonus award to be added.
    */
   private int freeBonusThreshold;
   /**
    * Spin counts indexed by collection count minus one, with 5 or more collections all reading the
    * last entry.
    */
   private int[] bonusSpinAwards;


   /**
    * Neighbour lists built by GroupPaysEvaluation for the grid size and handed back to it on every
    * evaluate call.
    */
   private List<int[]>[][] adjacencies;
   /**
    * Indexed by shape - 13: entry 0 holds the five plus-shape cell codes read by doPlusShape, and
    * entries 1 to 3 hold {reels, stops} rectangle sizes read by doShape.
    */
   List<int[]> shapeReelsStops;
   /**
    * The four orthogonal (reel, stop) offsets, used both to find wilds touching a win and to grow
    * magnetism rings.
    */
   List<int[]> directions;
   /**
    * Used only for magnetism placement and bonus shape placement; every other draw goes through
    * getRng().
    */
   Random rand;

   @Override
   public void initializeEngine() {
      // Adjacencies depend on the grid size, so the reel and stop counts must be set before this
      // runs.
      adjacencies = GroupPaysEvaluation.generateAdjacencies(reelsForVisibleWindow, stopsForVisibleWindow);
      // Built from the default stops with the same per-cell strip lookup doSpin uses.
      defaultVisibleWindow =  generateVisibleWindow(getDefaultReelStops(), getReelStrips());
      setPays(ArrayHelper.reParseIntPaytable(getPays(), getNumberOfSymbols(), getMaxOfAKind()));

      shapeReelsStops = new ArrayList<>();
      // Codes 1, 3, 4, 5 and 7 are cells of a 3x3 block read as row code/3 and column code%3,
      // which together form a plus.
      shapeReelsStops.add(new int[] {1, 3, 4, 5, 7});
      shapeReelsStops.add(new int[] {3, 2});
      shapeReelsStops.add(new int[] {2, 3});
      shapeReelsStops.add(new int[] {3, 3});

      directions = new ArrayList<>();
      directions.add(new int[] {0, 1});
      directions.add(new int[] {0, -1});
      directions.add(new int[] {1, 0});
      directions.add(new int[] {-1, 0});

      rand = new SecureRandom();

      // Calls setPerturbs on the injected Schemas objects, so every setter for them must have run
      // first or this throws on a null.
      getLowHP1Schemas().setPerturbs(getPerturbs());
      getLowHP2Schemas().setPerturbs(getPerturbs());
      getLowHP3Schemas().setPerturbs(getPerturbs());
      getLowHP4Schemas().setPerturbs(getPerturbs());
      getLowLP1Schemas().setPerturbs(getPerturbs());
      getLowLP2Schemas().setPerturbs(getPerturbs());
      getLowLP3Schemas().setPerturbs(getPerturbs());
      getLowLP4Schemas().setPerturbs(getPerturbs());
      getBonusSchemas().setPerturbs(getBonusPerturbs());
      getBonusLowHP1Schemas().setPerturbs(getPerturbs());
      getBonusLowHP2Schemas().setPerturbs(getPerturbs());
      getBonusLowHP3Schemas().setPerturbs(getPerturbs());
      getBonusLowHP4Schemas().setPerturbs(getPerturbs());
      getBonusLowLP1Schemas().setPerturbs(getPerturbs());
      getBonusLowLP2Schemas().setPerturbs(getPerturbs());
      getBonusLowLP3Schemas().setPerturbs(getPerturbs());
      getBonusLowLP4Schemas().setPerturbs(getPerturbs());
   }

   @SuppressWarnings({"RedundantCollectionOperation", "unused"})
   @Override
   public EngineResponse doSpin(EngineRequest request) {

      EngineResponse response = new EngineResponse();
      int[] newStops = new int[0];
      // Per-cell multiplier totals keyed by flat index; they persist through every cascade of this
      // request, so a cell converted twice with draws 2 and 3 holds 5.
      Map<Integer, Integer> multiplierWildIndex_Sum  = new HashMap<>();
      // Declared here rather than per bonus spin, so these totals carry over between all bonus
      // spins and their cascades.
      Map<Integer, Integer> bonusMultiplierWildIndex_Sum  = new HashMap<>();
      // Counts collection conversions over all base cascades and is tested only once play stops
      // tumbling.
      int bonusCount = 0;
      // Both start at -1 so the gaffe-multiplier test index < length is false unless the option
      // supplies a list.
      int gaffeMultiplierIndex = -1;
      int gaffeMultiplierIndexLength = -1;

      String[] gaffeOptions = null;
      String[] gaffeMultipliers = null;

      // The option text is split on ';': part 0 decides magnetism, where "1" forces it, and part 1
      // is a comma list of multipliers used in order. For example, "1;2,5" forces magnetism and
      // fixes the first two multiplier draws at 2 and 5.
      if(request.getGaffe() != null && request.getGaffe().getOption() != null){
         gaffeOptions = request.getGaffe().getOption().split(";");
         if(gaffeOptions.length > 1){
            gaffeMultipliers = gaffeOptions[1].split(",");
            gaffeMultiplierIndex = 0;
            gaffeMultiplierIndexLength = gaffeMultipliers.length;
         }
      }

      // Counts base cascades; gaffe stops and replacements are read in blocks of
      // getNumberOfReels() entries per cascade.
      int offset = 0;

      int[] stops = (request.getGaffe() != null)
         ? ReelStops.gaffeExtendedBaseStops(request.getGaffe(), getReelStrips(), offset, getRng(), getNumberOfReels())
         : ReelStops.randomStops(getRng(), getNumberOfReels(), getReelStrips());

      // Gaffe replacement bytes are used only when they hold a full block for this offset;
      // otherwise a random replacement comes from the default schemas.
      byte[] replacement = (
         request.getGaffe() != null &&
            request.getGaffe().getReplacement() != null &&
            request.getGaffe().getReplacement().length >= (offset + 1) * getNumberOfReels()
      )
         ? parseReplacement(request.getGaffe().getReplacement(), offset)
         : Replacement.randomReplacement(getRng(), getNumberOfReels(), getSchemas());

      byte[][] visibleWindow = generateVisibleWindow(stops, getReelStrips());
      // Blank cells take the replacement byte at their flat index.
      performReplacement(visibleWindow, replacement);

      // dummy spin to evaluate the initial window
      SpinRecord tempSpin = new SpinRecord(stops, replacement);
      tempSpin.setVisibleWindow(visibleWindow);
      tempSpin.addOutcomes(GroupPaysEvaluation.evaluate(generateEvaluatedVisibleWindow(visibleWindow), request.getBet(), getSymbols(), getPays(), adjacencies));


      // A window that pays is kept. One that pays nothing is discarded and redrawn with the
      // perturb-aware replacement overload until a redraw that also pays nothing comes up, so this
      // path ends on a zero-win window.
      if(tempSpin.getCreditsWon() == 0) {
         do {
            stops = (request.getGaffe() != null)
               ? ReelStops.gaffeExtendedBaseStops(request.getGaffe(), getReelStrips(), offset, getRng(), getNumberOfReels())
               : ReelStops.randomStops(getRng(), getNumberOfReels(), getReelStrips());

            replacement = (
               request.getGaffe() != null &&
                  request.getGaffe().getReplacement() != null &&
                  request.getGaffe().getReplacement().length >= (offset + 1) * getNumberOfReels()
            )
               ? parseReplacement(request.getGaffe().getReplacement(), offset)
               : Replacement.randomReplacement(getRng(), getNumberOfReels(), getSchemas().getSchemas(), getBasePerturbs(), getSchemas().getSchemaWeights());

            visibleWindow = generateVisibleWindow(stops, getReelStrips());
            performReplacement(visibleWindow, replacement);

            tempSpin = new SpinRecord(stops, replacement);
            tempSpin.setVisibleWindow(visibleWindow);
            tempSpin.addOutcomes(GroupPaysEvaluation.evaluate(generateEvaluatedVisibleWindow(visibleWindow), request.getBet(), getSymbols(), getPays(), adjacencies));
         } while (tempSpin.getCreditsWon() > 0);
      }

      // Previous cascade's total pay and total group size; a cascade that repeats the size without
      // paying more is not allowed to tumble.
      long basePreviousWin = 0;
      int basePreviousOAK = 0;
      // magnetismTriggered lives outside the cascade loop, so magnetism fires at most once per
      // request.
      boolean tumbling, magnetismTriggered = false;
      do{
         // Fresh for each cascade: cells set true are winners that stay in place when the rest of
         // the grid is respun.
         boolean[][] popMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];
         SpinRecord baseSpin;
         // Later cascades record the merged stops returned by doRespin.
         if(newStops.length == 0)
           baseSpin = new SpinRecord(stops, replacement);
         else
           baseSpin = new SpinRecord(newStops, replacement);

         // Fills blanks brought in by the previous respin with the replacement drawn for this
         // cascade.
         performReplacement(visibleWindow, replacement);

         List<Outcome> baseWins;
         List<Outcome> multiplierDisplayOutcomes = new ArrayList<>();
         List<Outcome> collectionsDisplayOutcomes = new ArrayList<>();
         boolean isConverted;
         // Repeats until no wild touches a win. Each pass evaluates with wilds blanked and turns
         // every wild orthogonally next to a winning cell into that win's symbol. The enlarged
         // groups may then reach further wilds on the next pass.
         do {
            isConverted = false;
            TreeMap<Integer, TreeSet<Integer>> wildPos_AdjacentSymbols = new TreeMap<>();
            byte[][] evaluatedVisibleWindow = generateEvaluatedVisibleWindow(visibleWindow);
            // The set holds every cell that evaluates as empty, which covers both wild kinds and
            // any cell already showing the empty symbol.
            HashSet<Integer> wildPairSet = getWildPairSet(evaluatedVisibleWindow, new HashSet<>());
            baseWins = GroupPaysEvaluation.evaluate(evaluatedVisibleWindow, request.getBet(), getSymbols(), getPays(), adjacencies);
            for(Outcome thisWin: baseWins){
               if(thisWin instanceof GroupPaysOutcome) {
                  for (int[] pair : ((GroupPaysOutcome) thisWin).getPairs()) {
                     for (int[] direction : directions) {
                        int wildPairIndex = getWildPairIndex(pair, wildPairSet, direction);
                        // 100 is the value getWildPairIndex returns when there is no listed
                        // neighbour.
                        if (wildPairIndex != 100) {
                           isConverted = true;
                           if(!wildPos_AdjacentSymbols.containsKey(wildPairIndex)) {
                              wildPos_AdjacentSymbols.put(wildPairIndex, new TreeSet<>());
                           }
                           wildPos_AdjacentSymbols.get(wildPairIndex).add(((GroupPaysOutcome) thisWin).getWinningType());
                        }
                     }
                  }
               }
            }
            // TreeMap order handles wilds by ascending flat index, so multiplier draws and gaffe
            // multipliers are consumed in that order.
            for(Map.Entry<Integer, TreeSet<Integer>> entrySet: wildPos_AdjacentSymbols.entrySet()){
               int wildPairIndex = entrySet.getKey();
               int[] wildPos = {wildPairIndex % reelsForVisibleWindow, wildPairIndex / reelsForVisibleWindow};
               // When a wild touches several wins, it takes the smallest winning type number, read
               // with TreeSet.first.
               int highestSymbol = entrySet.getValue().first();
               byte wildSymbol = visibleWindow[wildPos[0]][wildPos[1]];
               if(wildSymbol == getMultiplierWild()) {
                  int multiplier;
                  // Gaffe multipliers are used while the list lasts, and after that the weighted
                  // table takes over.
                  if(gaffeMultiplierIndex < gaffeMultiplierIndexLength) {
                     multiplier = Integer.parseInt(gaffeMultipliers[gaffeMultiplierIndex]);
                     gaffeMultiplierIndex++;
                  } else {
                     multiplier = getMultiplierWildWeights().drawValue(0, getRng());
                  }

                  // Equal to wildPairIndex, so the map key matches the flat index the overlay step
                  // looks up.
                  int index = wildPos[1] * reelsForVisibleWindow + wildPos[0];
                  if (multiplierWildIndex_Sum.containsKey(index)) {
                     multiplierWildIndex_Sum.put(index, multiplierWildIndex_Sum.get(index) + multiplier);
                  } else {
                     multiplierWildIndex_Sum.put(index, multiplier);
                  }
                  List<int[]> multiplierPair = new ArrayList<>();
                  multiplierPair.add(wildPos);
                  multiplierDisplayOutcomes.add(new RandomMultiplierDisplayOutcome(multiplier, getMultiplierWild(), multiplierPair));
               } else {
                  bonusCount++;
                  collectionsDisplayOutcomes.add(new ScatterBucksDisplayOutcome(wildSymbol, 1, new int[]{wildPos[0]}, new int[]{wildPos[1]}));
               }
               // Writing the symbol here is what lets the next pass see a larger group.
               visibleWindow[wildPos[0]][wildPos[1]] = (byte) highestSymbol;
            }
         } while(isConverted);

         // Final wins for this cascade on the fully converted window.
         baseWins = GroupPaysEvaluation.evaluate(generateEvaluatedVisibleWindow(visibleWindow), request.getBet(), getSymbols(), getPays(), adjacencies);
         baseSpin.setVisibleWindow(visibleWindow);

         SpinRecord dummyBaseSpin = new SpinRecord();
         dummyBaseSpin.addOutcomes(baseWins);
         updatePopMatrixForGroupPays(popMatrix, baseWins);

         // Sum of all group sizes in this cascade, so groups of 5 and 8 give 13.
         int baseCurrentOAK = 0;
         for(Outcome thisWin: dummyBaseSpin.getWins()){
            if(thisWin instanceof GroupPaysOutcome) {
               baseCurrentOAK += ((GroupPaysOutcome) thisWin).getOfAKindCount();
            }
         }

         // Example: the previous cascade paid 40 over a total of 8 cells. If this one also totals
         // 8 and pays 40 or less, nothing is held and tumbling stops. On the first cascade both
         // previous values are 0, so only a cascade with no group cells that pays nothing matches.
         if(basePreviousOAK == baseCurrentOAK && dummyBaseSpin.getCreditsWon() <= basePreviousWin){
            popMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];
         }

         //Tumbling
         tumbling = Tumbling.doesTumblingOccur(popMatrix, baseSpin);
         basePreviousWin = dummyBaseSpin.getCreditsWon();
         basePreviousOAK = baseCurrentOAK;

         HashSet<Integer> originalPosForMagnetism = new HashSet<>();
         // Magnetism is considered only on a cascade that would end play, and only when its sole
         // win is a group win.
         if(!magnetismTriggered && !tumbling && dummyBaseSpin.getWins().size() == 1 && dummyBaseSpin.getWins().get(0) instanceof GroupPaysOutcome) {
            GroupPaysOutcome thisWin = (GroupPaysOutcome) dummyBaseSpin.getWins().get(0);
            // Counts cells of the winning symbol outside the group; zero means there is nothing to
            // pull in.
            int symbolCount = symbolCountForMagnetism(visibleWindow, thisWin.getWinningType(), thisWin.getPairs());
            if(symbolCount > 0){
               if(request.getGaffe() != null && request.getGaffe().getOption() != null){
                  // With a Gaffe option present, part 0 alone decides: "1" triggers and anything
                  // else does not.
                  magnetismTriggered = gaffeOptions[0].equals("1");
               } else {
                  // The table is chosen by group size, and a draw of 0 triggers.
                  magnetismTriggered = getMagnetismWeights()[thisWin.getOfAKindCount()].drawValue(0, getRng()) == 0;
               }
               if(magnetismTriggered) {
                  // doMagnetism also appends a ScatterOutcome to baseSpin for each moved symbol
                  // and records the vacated cells in originalPosForMagnetism.
                  visibleWindow = doMagnetism(baseSpin, visibleWindow, thisWin.getPairs(), thisWin.getWinningType(), symbolCount, directions, originalPosForMagnetism);
                  // The display lists restart, but multiplierWildIndex_Sum keeps earlier draws, so
                  // multipliers from the first conversion still apply to the new groups.
                  multiplierDisplayOutcomes = new ArrayList<>();
                  collectionsDisplayOutcomes = new ArrayList<>();
                  do {
                     isConverted = false;
                     TreeMap<Integer, TreeSet<Integer>> wildPos_AdjacentSymbols = new TreeMap<>();
                     byte[][] evaluatedVisibleWindow = generateEvaluatedVisibleWindow(visibleWindow);
                     // Vacated cells hold the empty symbol but are excluded here, so they are not
                     // converted like wilds.
                     HashSet<Integer> wildPairSet = getWildPairSet(evaluatedVisibleWindow, originalPosForMagnetism);
                     baseWins = GroupPaysEvaluation.evaluate(evaluatedVisibleWindow, request.getBet(), getSymbols(), getPays(), adjacencies);
                     for (Outcome curWin : baseWins) {
                        if (curWin instanceof GroupPaysOutcome) {
                           for (int[] pair : ((GroupPaysOutcome) curWin).getPairs()) {
                              for (int[] direction : directions) {
                                 int wildPairIndex = getWildPairIndex(pair, wildPairSet, direction);
                                 if (wildPairIndex != 100) {
                                    isConverted = true;
                                    if (!wildPos_AdjacentSymbols.containsKey(wildPairIndex)) {
                                       wildPos_AdjacentSymbols.put(wildPairIndex, new TreeSet<>());
                                    }
                                    // Records the magnetised win's type from thisWin for every
                                    // wild touched, whichever curWin touched it.
                                    wildPos_AdjacentSymbols.get(wildPairIndex).add(thisWin.getWinningType());
                                 }
                              }
                           }
                        }
                     }
                     for (Map.Entry<Integer, TreeSet<Integer>> entrySet : wildPos_AdjacentSymbols.entrySet()) {
                        int wildPairIndex = entrySet.getKey();
                        int[] wildPos = {wildPairIndex % reelsForVisibleWindow, wildPairIndex / reelsForVisibleWindow};
                        int highestSymbol = entrySet.getValue().first();
                        byte wildSymbol = visibleWindow[wildPos[0]][wildPos[1]];
                        if (wildSymbol == getMultiplierWild()) {
                           int multiplier;
                           if(gaffeMultiplierIndex < gaffeMultiplierIndexLength) {
                              multiplier = Integer.parseInt(gaffeMultipliers[gaffeMultiplierIndex]);
                              gaffeMultiplierIndex++;
                           } else {
                              multiplier = getMultiplierWildWeights().drawValue(0, getRng());
                           }

                           int index = wildPos[1] * reelsForVisibleWindow + wildPos[0];
                           if (multiplierWildIndex_Sum.containsKey(index)) {
                              multiplierWildIndex_Sum.put(index, multiplierWildIndex_Sum.get(index) + multiplier);
                           } else {
                              multiplierWildIndex_Sum.put(index, multiplier);
                           }
                           List<int[]> multiplierPair = new ArrayList<>();
                           multiplierPair.add(wildPos);
                           multiplierDisplayOutcomes.add(new RandomMultiplierDisplayOutcome(multiplier, getMultiplierWild(), multiplierPair));
                        } else {
                           bonusCount++;
                           collectionsDisplayOutcomes.add(new ScatterBucksDisplayOutcome(wildSymbol, 1, new int[]{wildPos[0]}, new int[]{wildPos[1]}));
                        }
                        visibleWindow[wildPos[0]][wildPos[1]] = (byte) highestSymbol;
                     }
                  } while (isConverted);

                  baseWins = GroupPaysEvaluation.evaluate(generateEvaluatedVisibleWindow(visibleWindow), request.getBet(), getSymbols(), getPays(), adjacencies);
                  baseSpin.setVisibleWindow(visibleWindow);
                  dummyBaseSpin = new SpinRecord();
                  dummyBaseSpin.addOutcomes(baseWins);

                  // Held cells are rebuilt from scratch for the post-magnetism wins.
                  popMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];
                  updatePopMatrixForGroupPays(popMatrix, baseWins);
                  baseCurrentOAK = 0;
                  for (Outcome curWin : dummyBaseSpin.getWins()) {
                     if (curWin instanceof GroupPaysOutcome) {
                        baseCurrentOAK += ((GroupPaysOutcome) curWin).getOfAKindCount();
                     }
                  }

                  if (basePreviousOAK == baseCurrentOAK && dummyBaseSpin.getCreditsWon() <= basePreviousWin) {
                     popMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];
                  }

                  //Tumbling
                  tumbling = Tumbling.doesTumblingOccur(popMatrix, baseSpin);
                  basePreviousWin = dummyBaseSpin.getCreditsWon();
                  basePreviousOAK = baseCurrentOAK;
               }
            }
         }

         // Conversion multipliers are listed before the display values for multiplier wilds still
         // on the grid.
         baseSpin.addOutcomes(multiplierDisplayOutcomes);

         // Multiplier wilds that touched no win get a drawn value for display only. It is not
         // added to multiplierWildIndex_Sum, but it does use up gaffe multipliers.
         for(int reel = 0; reel < visibleWindow.length; reel++){
            for(int stop = 0; stop < visibleWindow[reel].length; stop++){
               if(visibleWindow[reel][stop] == getMultiplierWild()) {
                  int multiplier;
                  if(gaffeMultiplierIndex < gaffeMultiplierIndexLength) {
                     multiplier = Integer.parseInt(gaffeMultipliers[gaffeMultiplierIndex]);
                     gaffeMultiplierIndex++;
                  } else {
                     multiplier = getMultiplierWildWeights().drawValue(0, getRng());
                  }

                  List<int[]> multiplierPair = new ArrayList<>();
                  multiplierPair.add(new int[]{reel, stop});
                  baseSpin.addOutcome(new RandomMultiplierDisplayOutcome(multiplier, getMultiplierWild(), multiplierPair));
               }
            }
         }

         baseSpin.addOutcomes(collectionsDisplayOutcomes);

         //Update for overlays
         List<OverlaysOutcome> cumulativeWins = new ArrayList<>();
         List<OverlaysOutcome> cumulativeMultipliers = new ArrayList<>();
         for(Outcome win: baseWins){
            if(win instanceof GroupPaysOutcome) {
               GroupPaysOutcome thisWin = (GroupPaysOutcome) win;
               List<int[]> multiplierPairs = new ArrayList<>();
               int multiplier = 0;
               for (int[] pair : thisWin.getPairs()) {
                  int index = pair[1] * reelsForVisibleWindow + pair[0];
                  if (multiplierWildIndex_Sum.containsKey(index)) {
                     multiplier += multiplierWildIndex_Sum.get(index);
                     multiplierPairs.add(pair);
                  }
               }
               cumulativeWins.add(new OverlaysOutcome(thisWin.getWinningType(), thisWin.getCreditsValue(), thisWin.getPairs()));
               // A win with no multiplier cells shows x1.
               cumulativeMultipliers.add(new OverlaysOutcome(thisWin.getWinningType(), multiplier == 0 ? 1 : multiplier, multiplierPairs));
               // While tumbling, the win is zeroed so that only the last cascade pays.
               if(tumbling) {
                  thisWin.setCreditsValue(0);
               } else if(multiplier != 0) {
                  thisWin.setCreditsValue(thisWin.getCreditsValue() * multiplier);
               }
            }
         }
         // Reads the three lists by one index, which relies on every baseWins entry being a
         // GroupPaysOutcome. Each win is followed by its value overlay and its multiplier overlay.
         for(int i = 0; i < baseWins.size(); i++){
            baseSpin.addOutcome(baseWins.get(i));
            baseSpin.addOutcome(cumulativeWins.get(i));
            baseSpin.addOutcome(cumulativeMultipliers.get(i));
         }

         if(tumbling){
            // The pre-increment moves to the next gaffe block before the respin reads it.
            newStops = doRespin(request, visibleWindow, popMatrix, stops, getReelStrips(), ++offset);
            // The next cascade's replacement must be set here because the loop applies it first;
            // its schema follows the smallest winning type of this cascade's group wins.
            replacement = (
               request.getGaffe() != null &&
                  request.getGaffe().getReplacement() != null &&
                  request.getGaffe().getReplacement().length >= (offset + 1) * getNumberOfReels()
            )
               ? parseReplacement(request.getGaffe().getReplacement(), offset)
               : Replacement.randomReplacement(getRng(), getNumberOfReels(), getNextSchemas(baseWins));
         }

         // Tested only when tumbling is false, which also ends the outer loop, so the award is
         // added at most once.
         if(!tumbling && bonusCount >= getFreeBonusThreshold()) {
            ScatterBucksDisplayOutcome bonusWin = new ScatterBucksDisplayOutcome(getCollectionWild(), bonusCount,  new ArrayList<>());
            // Example: 3 collections read index 2, and 5 or more read the last entry whatever the
            // array length.
            int bonusSpinAwardsIndex = (bonusCount >= 5) ? getBonusSpinAwards().length - 1 : bonusCount - 1;
            bonusWin.setSpinsValue(getBonusSpinAwards()[bonusSpinAwardsIndex]);
            baseSpin.addOutcome(bonusWin);
         }

         response.addSpin(baseSpin);

         // Bonus spins run right after the last base cascade is added, so their records follow it
         // in the response.
         if(baseSpin.bonusTriggered()) {
            /*---------------------------------------------------------------------------*/
            /*                            BONUS SPINS                                     */
            /*---------------------------------------------------------------------------*/
            int bonusOffset = -1;
            // bonusOffset starts at -1 and is pre-incremented before each gaffe read, so the first
            // bonus spin reads block 0. Respins advance it too: a first spin with one respin uses
            // blocks 0 and 1, and the second spin starts at block 2.
            for(int spin = 0; spin < baseSpin.getSpinsWon(); spin++){
               int[] bonusStops = (request.getGaffe() != null)
                  ? ReelStops.gaffeBonusStops(request.getGaffe(), getBonusReelStrips(),++bonusOffset, getRng(), getNumberOfReels())
                  : ReelStops.randomStops(getRng(), getNumberOfReels(), getBonusReelStrips());

               byte[] bonusReplacement = (
                  request.getGaffe() != null &&
                     request.getGaffe().getBonusReplacement() != null &&
                     request.getGaffe().getBonusReplacement().length >= (bonusOffset + 1) * getNumberOfReels()
               )
                  ? parseReplacement(request.getGaffe().getBonusReplacement(), bonusOffset)
                  : Replacement.randomReplacement(getRng(), getNumberOfReels(), getBonusSchemas());

               byte[][] bonusVisibleWindow = generateVisibleWindow(bonusStops, getBonusReelStrips());
               byte symbol = -1;
               // The bonus option string holds one digit per bonus spin, so "305" fixes the symbol
               // for spins 0 to 2; -1 means no override.
               if (request.getGaffe() != null && request.getGaffe().getBonusOption() != null && spin < request.getGaffe().getBonusOption().length()) {
                  symbol = Byte.valueOf(request.getGaffe().getBonusOption().substring(spin, spin + 1));
               }
               if (symbol == -1) {
                  symbol = (byte) getSymbolWeights().drawValue(0, getRng());
               }

               int shape = 0;
               List<int[]> shapePairs = new ArrayList<>();
               String[] shapePosStringArray = new String[0];
               String shapePosString = null;
               // The overlay option holds one string per bonus spin, split on ';', and each string
               // is a run of single digits read as (stop, reel) pairs.
               if(request.getGaffe() != null && request.getGaffe().getOverlay() != null) {
                  shapePosStringArray = request.getGaffe().getOverlay().split(";");
               }
               int len = 0;
               if(spin < shapePosStringArray.length){
                  shapePosString = shapePosStringArray[spin];
                  len = shapePosString.length();
               }
               // Only 10, 12 or 18 digits, meaning 5, 6 or 9 cells, are accepted; any other length
               // falls back to a random shape.
               if(shapePosString != null && (len == 10 || len == 12 || len == 18)) {
                  byte[] shapePosArray = new byte[len];
                  for (int i = 0; i < shapePosArray.length; i++) {
                     shapePosArray[i] = Byte.valueOf(shapePosString.substring(i, i + 1));
                  }
                  // Cell count maps to the shape id used elsewhere: 5 cells is 13 and 9 cells is
                  // 16.
                  if (len == 10) {
                     shape = 13;
                  } else if (len == 18) {
                     shape = 16;
                  } else if (len == 12) {
                     // Six cells on exactly two distinct stops is shape 14, otherwise 15, matching
                     // the {3,2} and {2,3} entries of shapeReelsStops.
                     HashSet<Byte> stopPos = new HashSet<>();
                     for (int i = 0; i < len; i += 2) {
                        stopPos.add(shapePosArray[i]);
                     }
                     if (stopPos.size() == 2) {
                        shape = 14;
                     } else {
                        shape = 15;
                     }
                  }
                  // Even digits are stops and odd digits are reels, so "4536" paints reel 5 at
                  // stop 4 and reel 6 at stop 3; pairs are stored as {reel, stop}.
                  for (int i = 0; i < len; i += 2) {
                     bonusVisibleWindow[shapePosArray[i + 1]][shapePosArray[i]] = symbol;
                     shapePairs.add(new int[]{shapePosArray[i + 1], shapePosArray[i]});
                  }
               }
               else {
                  // Shape 13 is the plus placed by doPlusShape, and 14 to 16 are rectangles placed
                  // by doShape.
                  shape = getShapeWeights().drawValue(0, getRng());
                  if(shape != 13) {
                     bonusVisibleWindow = doShape(bonusVisibleWindow, symbol, shape, getRandomPos(), shapeReelsStops, shapePairs);
                  } else {
                     bonusVisibleWindow = doPlusShape(bonusVisibleWindow, symbol, shape, getRandomPosForPlus(), shapeReelsStops, shapePairs);
                  }
               }

               // Built once per bonus spin and attached only to the first cascade's record.
               ScatterOutcome shapeOutcome = new ScatterOutcome(symbol, shape, shapePairs);

               // Same repeat guard as base play, reset for each bonus spin.
               long bonusPreviousWin = 0;
               int bonusPreviousOAK = 0;
               int[] newBonusStops = new int[0];
               boolean bonusTumbling;
               do{
                  boolean[][] bonusPopMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];

                  SpinRecord bonusSpin;
                  if(newBonusStops.length == 0) {
                     bonusSpin = new SpinRecord(bonusStops, bonusReplacement);
                  } else {
                     bonusSpin = new SpinRecord(newBonusStops, bonusReplacement);
                  }

                  bonusSpin.setIsBonus();
                  // Replacement only touches blanks, so the painted shape survives unless its
                  // symbol is the blank symbol.
                  performReplacement(bonusVisibleWindow, bonusReplacement);

                  List<Outcome> bonusBaseWins;
                  List<Outcome> bonusMultiplierDisplayOutcomes = new ArrayList<>();
                  List<Outcome> bonusCollectionsDisplayOutcomes = new ArrayList<>();
                  boolean isBonusConverted;
                  // Same wild conversion as base play, except multipliers always come from the
                  // bonus table and collection wilds add nothing to bonusCount.
                  do {
                     isBonusConverted = false;
                     TreeMap<Integer, TreeSet<Integer>> bonusWildPos_AdjacentSymbols = new TreeMap<>();
                     byte[][] bonusEvaluatedVisibleWindow = generateEvaluatedVisibleWindow(bonusVisibleWindow);
                     HashSet<Integer> bonusWildPairSet = getWildPairSet(bonusEvaluatedVisibleWindow, new HashSet<>());
                     bonusBaseWins = GroupPaysEvaluation.evaluate(bonusEvaluatedVisibleWindow, request.getBet(), getSymbols(), getPays(), adjacencies);
                     for (Outcome thisWin : bonusBaseWins) {
                        if (thisWin instanceof GroupPaysOutcome) {
                           for (int[] pair : ((GroupPaysOutcome) thisWin).getPairs()) {
                              for (int[] direction : directions) {
                                 int wildPairIndex = getWildPairIndex(pair, bonusWildPairSet, direction);
                                 if (wildPairIndex != 100) {
                                    isBonusConverted = true;
                                    if (!bonusWildPos_AdjacentSymbols.containsKey(wildPairIndex)) {
                                       bonusWildPos_AdjacentSymbols.put(wildPairIndex, new TreeSet<>());
                                    }
                                    bonusWildPos_AdjacentSymbols.get(wildPairIndex).add(((GroupPaysOutcome) thisWin).getWinningType());
                                 }
                              }
                           }
                        }
                     }
                     for (Map.Entry<Integer, TreeSet<Integer>> entrySet : bonusWildPos_AdjacentSymbols.entrySet()) {
                        int wildPairIndex = entrySet.getKey();
                        int[] wildPos = {wildPairIndex % reelsForVisibleWindow, wildPairIndex / reelsForVisibleWindow};
                        int highestSymbol = entrySet.getValue().first();
                        byte wildSymbol = bonusVisibleWindow[wildPos[0]][wildPos[1]];
                        if (wildSymbol == getMultiplierWild()) {
                           int multiplier = getBonusMultiplierWildWeights().drawValue(0, getRng());
                           int index = wildPos[1] * reelsForVisibleWindow + wildPos[0];
                           if (bonusMultiplierWildIndex_Sum.containsKey(index)) {
                              bonusMultiplierWildIndex_Sum.put(index, bonusMultiplierWildIndex_Sum.get(index) + multiplier);
                           } else {
                              bonusMultiplierWildIndex_Sum.put(index, multiplier);
                           }
                           List<int[]> bonusMultiplierPair = new ArrayList<>();
                           bonusMultiplierPair.add(wildPos);
                           bonusMultiplierDisplayOutcomes.add(new RandomMultiplierDisplayOutcome(multiplier, getMultiplierWild(), bonusMultiplierPair));
                        } else {
                           bonusCollectionsDisplayOutcomes.add(new ScatterBucksDisplayOutcome(wildSymbol, 1, new int[]{wildPos[0]}, new int[]{wildPos[1]}));
                        }
                        bonusVisibleWindow[wildPos[0]][wildPos[1]] = (byte) highestSymbol;
                     }
                  } while (isBonusConverted);

                  bonusBaseWins = GroupPaysEvaluation.evaluate(generateEvaluatedVisibleWindow(bonusVisibleWindow), request.getBet(), getSymbols(), getPays(), adjacencies);
                  bonusSpin.setVisibleWindow(bonusVisibleWindow);

                  SpinRecord bonusDummyBaseSpin = new SpinRecord();
                  bonusDummyBaseSpin.addOutcomes(bonusBaseWins);
                  updatePopMatrixForGroupPays(bonusPopMatrix, bonusBaseWins);

                  int bonusCurrentOAK = 0;
                  for (Outcome thisWin : bonusDummyBaseSpin.getWins()) {
                     if (thisWin instanceof GroupPaysOutcome) {
                        bonusCurrentOAK += ((GroupPaysOutcome) thisWin).getOfAKindCount();
                     }
                  }

                  if (bonusPreviousOAK == bonusCurrentOAK && bonusDummyBaseSpin.getCreditsWon() <= bonusPreviousWin) {
                     bonusPopMatrix = new boolean[reelsForVisibleWindow][stopsForVisibleWindow];
                  }

                  //Tumbling
                  bonusTumbling = Tumbling.doesTumblingOccur(bonusPopMatrix, bonusSpin);
                  bonusPreviousWin = bonusDummyBaseSpin.getCreditsWon();
                  bonusPreviousOAK = bonusCurrentOAK;

                  // After the first cascade attaches the shape, it is swapped for an outcome with
                  // no pairs so later cascades skip it.
                  if(!shapeOutcome.getPairs().isEmpty()) {
                     bonusSpin.addOutcome(shapeOutcome.clone());
                     shapeOutcome = new ScatterOutcome(99, -1, new ArrayList<>());
                  }


                  bonusSpin.addOutcomes(bonusMultiplierDisplayOutcomes);
                  bonusSpin.addOutcomes(bonusCollectionsDisplayOutcomes);

                  //Update for overlays
                  List<OverlaysOutcome> bonusCumulativeWins = new ArrayList<>();
                  List<OverlaysOutcome> bonusCumulativeMultipliers = new ArrayList<>();
                  for (Outcome win : bonusBaseWins) {
                     if (win instanceof GroupPaysOutcome) {
                        GroupPaysOutcome thisWin = (GroupPaysOutcome) win;
                        List<int[]> bonusMultiplierPairs = new ArrayList<>();
                        int bonusMultiplier = 0;
                        for (int[] pair : thisWin.getPairs()) {
                           int index = pair[1] * reelsForVisibleWindow + pair[0];
                           if (bonusMultiplierWildIndex_Sum.containsKey(index)) {
                              bonusMultiplier += bonusMultiplierWildIndex_Sum.get(index);
                              bonusMultiplierPairs.add(pair);
                           }
                        }
                        bonusCumulativeWins.add(new OverlaysOutcome(thisWin.getWinningType(), thisWin.getCreditsValue(), thisWin.getPairs()));
                        bonusCumulativeMultipliers.add(new OverlaysOutcome(thisWin.getWinningType(), bonusMultiplier == 0 ? 1 : bonusMultiplier, bonusMultiplierPairs));
                        // As in base play, only the last cascade of a bonus spin keeps its pay.
                        if (bonusTumbling) {
                           thisWin.setCreditsValue(0);
                        } else if (bonusMultiplier != 0) {
                           thisWin.setCreditsValue(thisWin.getCreditsValue() * bonusMultiplier);
                        }
                     }
                  }
                  for (int i = 0; i < bonusBaseWins.size(); i++) {
                     bonusSpin.addOutcome(bonusBaseWins.get(i));
                     bonusSpin.addOutcome(bonusCumulativeWins.get(i));
                     bonusSpin.addOutcome(bonusCumulativeMultipliers.get(i));
                  }

                  if (bonusTumbling) {
                     // Respins only the bonus grid; the stop entries of held cells are copied from
                     // this bonus spin's initial stops.
                     newBonusStops = doBonusRespin(request, bonusVisibleWindow, bonusPopMatrix, bonusStops, getBonusReelStrips(), ++bonusOffset);
                     bonusReplacement = (
                        request.getGaffe() != null &&
                           request.getGaffe().getBonusReplacement() != null &&
                           request.getGaffe().getBonusReplacement().length >= (bonusOffset + 1) * getNumberOfReels()
                     )
                        ? parseReplacement(request.getGaffe().getBonusReplacement(), bonusOffset)
                        : Replacement.randomReplacement(getRng(), getNumberOfReels(), getNextBonusSchemas(bonusBaseWins));
                  }
                  // Each bonus cascade is added as its own record.
                  response.addSpin(bonusSpin);
               } while (bonusTumbling);
            }
         }
      } while(tumbling);

      response.countCriteria(request, getSymbols());
      if (request.isJourney()) {
         // For journey requests, every record after the first has its bet-related criteria
         // removed.
         modifyTumblingCriteriaCount(response);
      }
      return response;
   }

   /**
    * Copies block number offset, getNumberOfReels() bytes long, so with 4 per block offset 2
    * copies bytes 8 to 11. Every caller first checks the source holds (offset + 1) blocks.
    */
   public byte[] parseReplacement(byte[] replacement, int offset){
      byte[] parsedReplacement = new byte[getNumberOfReels()];
      int pos = 0;
      for(int i = offset * getNumberOfReels() ; i < offset * getNumberOfReels() + getNumberOfReels(); i++){
         parsedReplacement[pos++] = replacement[i];
      }
      return parsedReplacement;
   }

   /**
    * Writes the empty symbol over the group's pairs so they are skipped, counts every remaining
    * cell of winningType, then writes winningType back onto those pairs. A group of 5 plus 3
    * scattered matching cells returns 3.
    */
   public int symbolCountForMagnetism(byte [][] visibleWindow, int winningType, List<int[]> pairs) {
      for(int[] pair: pairs){
         visibleWindow[pair[0]][pair[1]] = (byte)getEmptySymbolIndex();
      }

      int count = 0;
      for(int reel = 0; reel < visibleWindow.length; reel++) {
         for(int stop = 0; stop < visibleWindow[reel].length; stop++) {
            if(visibleWindow[reel][stop] == winningType) {
               count++;
            }
         }
      }

      for(int[] pair: pairs){
         visibleWindow[pair[0]][pair[1]] = (byte)winningType;
      }
      return count;
   }

   /**
    * Pulls every other cell of the winning symbol toward the group. Those cells are first emptied
    * and recorded in originalPosForMagnetism. The same number of copies is then placed ring by
    * ring outward from the group, each ring being the unvisited in-bounds orthogonal neighbours of
    * the last. A ring holding at least the remaining count gets that many random cells; a smaller
    * ring is filled and the next ring takes the rest. For example, 3 symbols and a 2-cell first
    * ring fill both cells, then 1 goes to the second ring.
    */
   public byte[][] doMagnetism(SpinRecord baseSpin, byte[][] visibleWindow, List<int[]> pairs, int winningType, int count, List<int[]> directions, HashSet<Integer> originalPosForMagnetism) {
      byte[][] newVisibleWindow = visibleWindow;
      HashSet<Integer> winPos = new HashSet<>();
      List<Integer> candidates = new ArrayList<>();
      int totalCount = count;
      int currentCount = count;
      for(int[] pair: pairs){
         winPos.add(pair[0] + pair[1] * reelsForVisibleWindow);
         candidates.add(pair[0] + pair[1] * reelsForVisibleWindow);
      }
      for(int reel = 0; reel < newVisibleWindow.length; reel++) {
         for (int stop = 0; stop < newVisibleWindow[reel].length; stop++) {
            if (newVisibleWindow[reel][stop] == winningType && !winPos.contains(reel + stop * reelsForVisibleWindow)) {
               newVisibleWindow[reel][stop] = (byte) getEmptySymbolIndex();
               originalPosForMagnetism.add(reel + stop * reelsForVisibleWindow);
            }
         }
      }
      boolean isEnough = false;
      while(!isEnough) {
         candidates = getNextCandidates(candidates, directions, winPos);
         // A copy, because placement removes picked cells while the original list seeds the next
         // ring.
         List<Integer> tempCandidates = new ArrayList<>();
         for(Integer candidate: candidates){
            tempCandidates.add(candidate);
         }
         if(currentCount <= candidates.size()) {
            newVisibleWindow = doMagnetismForCurrentCandidates(baseSpin, newVisibleWindow, tempCandidates, currentCount, winningType);
            isEnough = true;
         }
         else {
            currentCount -= candidates.size();
            newVisibleWindow = doMagnetismForCurrentCandidates(baseSpin, newVisibleWindow, tempCandidates, tempCandidates.size(), winningType);
         }
      }

      return newVisibleWindow;
   }

   /**
    * Adds each new cell to winPos as it is found, so a cell reached from two candidates appears
    * once and no later ring revisits it.
    */
   public List<Integer> getNextCandidates(List<Integer> candidates, List<int[]> directions, HashSet<Integer> winPos){
      List<Integer> nextCandidates = new ArrayList<>();
      for(int candidate: candidates) {
         for (int[] direction : directions) {
            int reel = candidate % reelsForVisibleWindow + direction[0];
            int stop = candidate / reelsForVisibleWindow + direction[1];
            int newPos = reel + stop * reelsForVisibleWindow;
            if (reel >= 0 && reel < reelsForVisibleWindow && stop >= 0 && stop < stopsForVisibleWindow && !winPos.contains(newPos)) {
               winPos.add(newPos);
               nextCandidates.add(newPos);
            }
         }
      }
      return nextCandidates;
   }

   /**
    * Picks count distinct cells at random with rand. For each one it logs a ScatterOutcome of the
    * symbol it overwrites, then sets the cell to winningType. Picked entries are removed, so count
    * must not exceed the list size.
    */
   public byte[][] doMagnetismForCurrentCandidates(SpinRecord baseSpin, byte[][] visibleWindow, List<Integer> candidates, int count, int winningType){
      byte[][] newVisibleWindow = visibleWindow;
      for(int i = 0; i < count; i++){
         int index = rand.nextInt(candidates.size());
         int posIndex = candidates.get(index);
         int reel = posIndex % reelsForVisibleWindow;
         int stop = posIndex / reelsForVisibleWindow;
         List<int[]> magnetismPairs = new ArrayList<>();
         magnetismPairs.add(new int[]{reel, stop});
         baseSpin.addOutcome(new ScatterOutcome(newVisibleWindow[reel][stop], 1, magnetismPairs));
         newVisibleWindow[reel][stop] = (byte)winningType;
         candidates.remove(index);
      }
      return newVisibleWindow;
   }

   /**
    * Places a rectangle from shapeReelsStops so that one randomly chosen cell of it lands on pos,
    * where pos[0] is a stop and pos[1] a reel. For shape 14 ({3 reels, 2 stops}), start 4 is cell
    * (1,1), giving stop offsets -1 to 0 and reel offsets -1 to 1. With pos from getRandomPos (2 to
    * 7) and offsets of at most 2, cells stay within indexes 0 to 9.
    */
   public byte[][] doShape(byte[][] bonusVisibleWindow, byte symbol, int shape, int[] pos, List<int[]> shapeReelsStops, List<int[]> shapePairs) {
      int[] reelsStops = shapeReelsStops.get(shape - 13);
      int len = reelsStops[0] * reelsStops[1];
      List<Integer> list = new ArrayList<>();
      for(int i = 0; i < len; i++){
         list.add(i);
      }
      int start = list.get(rand.nextInt(list.size()));
      int[] startPos = {start / reelsStops[0], start % reelsStops[0]};
      for(int i = 0; i < list.size(); i++){
         int[] cur = {(i + start) % list.size() / reelsStops[0], (i + start) % list.size() % reelsStops[0]};
         int[] delta = {cur[0] - startPos[0], cur[1] - startPos[1]};

         int nextStop = pos[0] + delta[0];
         int nextReel = pos[1] + delta[1];
         bonusVisibleWindow[nextReel][nextStop] = symbol;
         shapePairs.add(new int[]{nextReel, nextStop});
      }
      return bonusVisibleWindow;
   }

   /**
    * Decodes each code into (code/3 - 2, code%3 - 2) offsets in (stop, reel), so the plus is
    * centred one stop and one reel before pos. For example, pos (stop 4, reel 5) paints stop 3
    * across reels 3 to 5 and reel 4 down stops 2 to 4.
    */
   public byte[][] doPlusShape(byte[][] bonusVisibleWindow, byte symbol, int shape, int[] pos, List<int[]> shapeReelsStops, List<int[]> shapePairs) {
      int[] indices = shapeReelsStops.get(shape - 13);
      for(int index: indices) {
         int nextStop = pos[0] + (index / 3 - 2);
         int nextReel = pos[1] + (index % 3 - 2);
         bonusVisibleWindow[nextReel][nextStop] = symbol;
         shapePairs.add(new int[]{nextReel, nextStop});
      }
      return bonusVisibleWindow;
   }

   /**
    * Cell (reel, stop) reads reelStrips[i][stops[i]] with i = stop * reelsForVisibleWindow + reel,
    * so both arrays need one entry per cell.
    */
   public byte[][] generateVisibleWindow(int[] stops, byte[][] reelStrips) {
      byte[][] visibleWindow = new byte[reelsForVisibleWindow][stopsForVisibleWindow];
      for(int reel = 0; reel < visibleWindow.length; reel++){
         for(int stop = 0; stop < visibleWindow[reel].length; stop++){
            int index = stop * reelsForVisibleWindow + reel;
            visibleWindow[reel][stop] = reelStrips[index][stops[index]];
         }
      }
      return visibleWindow;
   }

   /**
    * Returns a copy with both wild kinds shown as the empty symbol; the input is not changed.
    */
   public byte[][] generateEvaluatedVisibleWindow(byte[][] visibleWindow) {
      byte[][] evaluatedVisibleWindow = new byte[visibleWindow.length][visibleWindow[0].length];
      for (int reel = 0; reel < visibleWindow.length; reel++) {
         for (int stop = 0; stop < visibleWindow[reel].length; stop++) {
            if (visibleWindow[reel][stop] == getMultiplierWild() || visibleWindow[reel][stop] == getCollectionWild()) {
               evaluatedVisibleWindow[reel][stop] = (byte) getEmptySymbolIndex();
            } else {
               evaluatedVisibleWindow[reel][stop] = visibleWindow[reel][stop];
            }
         }
      }
      return evaluatedVisibleWindow;
   }

   /**
    * Collects the flat indexes of cells showing the empty symbol, skipping any index in
    * originalPosForMagnetism.
    */
   public HashSet<Integer> getWildPairSet(byte[][] evaluatedVisibleWindow, HashSet<Integer> originalPosForMagnetism) {
      HashSet<Integer> wildPairSet = new HashSet<>();
      for (int reel = 0; reel < evaluatedVisibleWindow.length; reel++) {
         for (int stop = 0; stop < evaluatedVisibleWindow[reel].length; stop++) {
            if (evaluatedVisibleWindow[reel][stop] == getEmptySymbolIndex() && !originalPosForMagnetism.contains(reel + stop * reelsForVisibleWindow)) {
               wildPairSet.add(reel + stop * reelsForVisibleWindow);
            }
         }
      }
      return wildPairSet;
   }

   /**
    * Looks one step from pair in direction and returns that neighbour's flat index if it lies on
    * the grid and is in wildPairSet, else 100.
    */
   public int getWildPairIndex(int[] pair, HashSet<Integer> wildPairSet, int[] direction) {
      int reel = pair[0] + direction[0];
      int stop = pair[1] + direction[1];
      if(reel >= 0 && reel < reelsForVisibleWindow && stop >= 0 && stop < stopsForVisibleWindow && wildPairSet.contains(reel + stop * reelsForVisibleWindow)) {
         return reel + stop * reelsForVisibleWindow;
      }
      return 100;
   }

   /**
    * Overwrites only blank cells, in place, with the replacement byte at their flat index.
    */
   public void performReplacement(byte[][] visibleWindow, byte[] replacement) {
      for(int reel = 0; reel < visibleWindow.length; reel++){
         for(int stop = 0; stop < visibleWindow[reel].length; stop++){
            int index = stop * reelsForVisibleWindow + reel;
            if(visibleWindow[reel][stop] == getBlankSymbolIndex()){
               visibleWindow[reel][stop] = replacement[index];
            }
         }
      }
   }

   /**
    * Builds a new spin that keeps every cell showing a winning type or either wild, copying their
    * stops and replacement from spin. All other cells are redrawn until none of them shows a
    * winning type or a wild. Redraws use the gaffe base stops and the gaffe replacement when
    * present, otherwise random stops and a perturb-aware default replacement.
    */
   public SpinRecord perturbVisibleWindow(EngineRequest request, SpinRecord spin, byte[][] visibleWindow, List<Outcome> wins) {
      boolean[][] unchanged = new boolean[visibleWindow.length][visibleWindow[0].length];
      HashSet<Integer> symbolSet = new HashSet<>();
      for(Outcome thisWin: wins){
         if(thisWin instanceof GroupPaysOutcome) {
            symbolSet.add(((GroupPaysOutcome)thisWin).getWinningType());
         }
      }
      for(int reel = 0; reel < visibleWindow.length; reel++) {
         for (int stop = 0; stop < visibleWindow[reel].length; stop++) {
            int curSymbol = visibleWindow[reel][stop];
            if(symbolSet.contains(curSymbol) || curSymbol == getMultiplierWild() || curSymbol == getCollectionWild()) {
               unchanged[reel][stop] = true;
            }
         }
      }

      int[] stops = spin.getStops();
      byte[] replacement = spin.getReplacement();
      boolean isPerfect;
      int[] newStops;
      byte[] newReplacement;
      byte[][] newVisibleWindow;
      do{
         isPerfect = true;
         newStops = request.getGaffe() != null ? ReelStops.gaffeBaseStops(request.getGaffe(), getReelStrips()) : ReelStops.randomStops(getRng(), getNumberOfReels(), getReelStrips());
         newReplacement = request.getGaffe() != null && request.getGaffe().getReplacement() != null ? request.getGaffe().getReplacement() : Replacement.randomReplacement(getRng(), getNumberOfReels(), getSchemas().getSchemas(), getBasePerturbs(), getSchemas().getSchemaWeights());

         for(int reel = 0; reel < unchanged.length; reel++){
            for(int stop = 0; stop < unchanged[reel].length; stop++){
               if(unchanged[reel][stop]) {
                  int index = stop * reelsForVisibleWindow + reel;
                  newStops[index] = stops[index];
                  newReplacement[index] = replacement[index];
               }
            }
         }

         newVisibleWindow = generateVisibleWindow(newStops, getReelStrips());
         performReplacement(newVisibleWindow, newReplacement);

         // The labelled break leaves both loops at the first redrawn cell that would show a
         // winning type or a wild.
         search:
         for (int reel = 0; reel < unchanged.length; reel++) {
            for (int stop = 0; stop < unchanged[reel].length; stop++) {
               int curSymbol = newVisibleWindow[reel][stop];
               if (!unchanged[reel][stop] && (symbolSet.contains(curSymbol) || curSymbol == getMultiplierWild() || curSymbol == getCollectionWild())) {
                  isPerfect = false;
                  break search;
               }
            }
         }
      } while(!isPerfect);
      spin = new SpinRecord(newStops, newReplacement);
      spin.setVisibleWindow(newVisibleWindow);
      return spin;
   }

   /**
    * Marks every cell listed in the pairs of each group win; pairs are {reel, stop}.
    */
   public void updatePopMatrixForGroupPays(boolean[][] popMatrix, List<Outcome> wins) {
      for(Outcome thisWin: wins){
         if(thisWin instanceof GroupPaysOutcome) {
            for (int[] pair : ((GroupPaysOutcome)thisWin).getPairs()) {
               popMatrix[pair[0]][pair[1]] = true;
            }
         }
      }
   }

   /**
    * Draws a full new set of stops and changes visibleWindow in place: cells not held take the
    * symbol at their new stop. Held cells keep their symbol, and their stop entry is copied from
    * the stops argument, which doSpin passes as the first spin's stops. The merged stops are
    * returned.
    */
   public int[] doRespin(EngineRequest request, byte[][] visibleWindow, boolean[][] popMatrix, int[] stops, byte[][] reelStrips, int offset) {
      int[] newStops = (request.getGaffe() != null) ? ReelStops.gaffeExtendedBaseStops(request.getGaffe(), reelStrips, offset, getRng(), getNumberOfReels()) : ReelStops.randomStops(getRng(), getNumberOfReels(), reelStrips);

      for(int reel = 0; reel < visibleWindow.length; reel++) {
         for (int stop = 0; stop < visibleWindow[reel].length; stop++) {
            int index = stop * reelsForVisibleWindow + reel;
            if(!popMatrix[reel][stop]) {
               visibleWindow[reel][stop] = reelStrips[index][newStops[index]];
            }
            else {
               newStops[index] = stops[index];
            }
         }
      }
      return newStops;
   }

   /**
    * Bonus version of doRespin. The gaffe branch reads getBonusReelStrips(), while the random
    * branch and the symbol lookup use bonusReelStrips, which doSpin passes as the same array.
    */
   public int[] doBonusRespin(EngineRequest request, byte[][] visibleWindow, boolean[][] popMatrix, int[] stops, byte[][] bonusReelStrips, int bonusOffset) {
      int[] newStops = (request.getGaffe() != null) ? ReelStops.gaffeBonusStops(request.getGaffe(), getBonusReelStrips(), bonusOffset, getRng(), getNumberOfReels()) : ReelStops.randomStops(getRng(), getNumberOfReels(), bonusReelStrips);

      for(int reel = 0; reel < visibleWindow.length; reel++) {
         for (int stop = 0; stop < visibleWindow[reel].length; stop++) {
            int index = stop * reelsForVisibleWindow + reel;
            if(!popMatrix[reel][stop]) {
               visibleWindow[reel][stop] = bonusReelStrips[index][newStops[index]];
            }
            else {
               newStops[index] = stops[index];
            }
         }
      }
      return newStops;
   }

   /**
    * Takes the smallest winning type over the group wins. The start value 50 is above every mapped
    * type, so with no group win, or a smallest type above 8, the default schemas are returned.
    * Wins of types 6 and 3 select lowHP3Schemas.
    */
   public Schemas getNextSchemas(List<Outcome> wins){
      int winningType = 50;
      for(Outcome win: wins){
         if(win instanceof GroupPaysOutcome) {
            winningType = Math.min(winningType, ((GroupPaysOutcome)win).getWinningType());
         }
      }
      if(winningType == 1){
         return getLowHP1Schemas();
      }
      if(winningType == 2){
         return getLowHP2Schemas();
      }
      if(winningType == 3){
         return getLowHP3Schemas();
      }
      if(winningType == 4){
         return getLowHP4Schemas();
      }
      if(winningType == 5){
         return getLowLP1Schemas();
      }
      if(winningType == 6){
         return getLowLP2Schemas();
      }
      if(winningType == 7){
         return getLowLP3Schemas();
      }
      if(winningType == 8){
         return getLowLP4Schemas();
      }
      return getSchemas();
   }

   /**
    * Same rule over bonus wins, falling back to bonusSchemas.
    */
   public Schemas getNextBonusSchemas(List<Outcome> wins){
      int winningType = 50;
      for(Outcome win: wins){
         if(win instanceof GroupPaysOutcome) {
            winningType = Math.min(winningType, ((GroupPaysOutcome)win).getWinningType());
         }
      }
      if(winningType == 1){
         return getBonusLowHP1Schemas();
      }
      if(winningType == 2){
         return getBonusLowHP2Schemas();
      }
      if(winningType == 3){
         return getBonusLowHP3Schemas();
      }
      if(winningType == 4){
         return getBonusLowHP4Schemas();
      }
      if(winningType == 5){
         return getBonusLowLP1Schemas();
      }
      if(winningType == 6){
         return getBonusLowLP2Schemas();
      }
      if(winningType == 7){
         return getBonusLowLP3Schemas();
      }
      if(winningType == 8){
         return getBonusLowLP4Schemas();
      }
      return getBonusSchemas();
   }

   /**
    * Picks uniformly from the 36 positions with both coordinates in 2 to 7, a fixed range not
    * taken from the grid size; doShape reads the result as (stop, reel).
    */
   public int[] getRandomPos(){
      List<int[]> list = new ArrayList<>();
      for(int i = 2; i < 8; i++){
         for(int j = 2; j < 8; j++){
            list.add(new int[]{i, j});
         }
      }
      return list.get(rand.nextInt(list.size()));
   }

   /**
    * Picks uniformly with the stop in 2 to stopsForVisibleWindow - 1 and the reel in 2 to
    * reelsForVisibleWindow - 1, so a 7 by 7 grid gives 25 positions. With fewer than 3 of either
    * the list is empty and nextInt(0) throws.
    */
   public int[] getRandomPosForPlus(){
      List<int[]> list = new ArrayList<>();
      for(int i = 2; i < getStopsForVisibleWindow(); i++){
         for(int j = 2; j < getReelsForVisibleWindow(); j++){
            list.add(new int[]{i, j});
         }
      }
      return list.get(rand.nextInt(list.size()));
   }

   /**
    * Leaves a response with fewer than two spins untouched. Otherwise every record after the first
    * loses its bet-placed, credits-bet and bet-per-multiplier counts, so those are counted once
    * per request. Records with no counts are skipped.
    */
   public void modifyTumblingCriteriaCount(EngineResponse response) {
      if (response.getSpins().size() < 2) return;

      List<SpinRecord> spins = response.getSpins();
      for (int i = 0; i < spins.size(); i++) {
         if (i == 0 || spins.get(i).getCriteriaCounts() == null) continue;
         List<CriteriaCount> counts = spins.get(i).getCriteriaCounts();
         spins.get(i).setCriteriaCounts(counts.stream().filter(cc -> cc.getType() != Criteria.NUMBER_OF_BET_PLACED
            && cc.getType() != Criteria.NUMBER_OF_CREDITS_BET
            && cc.getType() != Criteria.NUMBER_OF_BET_PER_MULTIPLIER).collect(Collectors.toList()));
      }
   }

   public int[][] getPays() {
      return pays;
   }

   public short[][][] getBasePerturbs() {
      return basePerturbs;
   }

   public short[][][] getPerturbs() {
      return perturbs;
   }

   public short[][][] getBonusPerturbs() {
      return bonusPerturbs;
   }

   public Schemas getSchemas() {
      return schemas;
   }

   public Schemas getBonusSchemas() {
      return bonusSchemas;
   }

   public Schemas getLowHP1Schemas() {
      return lowHP1Schemas;
   }

   public Schemas getLowHP2Schemas() {
      return lowHP2Schemas;
   }

   public Schemas getLowHP3Schemas() {
      return lowHP3Schemas;
   }

   public Schemas getLowHP4Schemas() {
      return lowHP4Schemas;
   }

   public Schemas getLowLP1Schemas() {
      return lowLP1Schemas;
   }

   public Schemas getLowLP2Schemas() {
      return lowLP2Schemas;
   }

   public Schemas getLowLP3Schemas() {
      return lowLP3Schemas;
   }

   public Schemas getLowLP4Schemas() {
      return lowLP4Schemas;
   }

   public Schemas getBonusLowHP1Schemas() {
      return bonusLowHP1Schemas;
   }

   public Schemas getBonusLowHP2Schemas() {
      return bonusLowHP2Schemas;
   }

   public Schemas getBonusLowHP3Schemas() {
      return bonusLowHP3Schemas;
   }

   public Schemas getBonusLowHP4Schemas() {
      return bonusLowHP4Schemas;
   }

   public Schemas getBonusLowLP1Schemas() {
      return bonusLowLP1Schemas;
   }

   public Schemas getBonusLowLP2Schemas() {
      return bonusLowLP2Schemas;
   }

   public Schemas getBonusLowLP3Schemas() {
      return bonusLowLP3Schemas;
   }

   public Schemas getBonusLowLP4Schemas() {
      return bonusLowLP4Schemas;
   }

   public int getReelsForVisibleWindow() {
      return reelsForVisibleWindow;
   }

   public int getStopsForVisibleWindow() {
      return stopsForVisibleWindow;
   }

   public int getWildSymbolIndex() {
      return wildSymbolIndex;
   }

   public int getMultiplierWild() {
      return multiplierWild;
   }

   public int getCollectionWild() {
      return collectionWild;
   }

   public int getBonusSymbolType() {
      return bonusSymbolType;
   }

   public int getBlankSymbolIndex() {
      return blankSymbolIndex;
   }

   public int getEmptySymbolIndex() {
      return emptySymbolIndex;
   }

   public int getFreeBonusThreshold() {
      return freeBonusThreshold;
   }

   public int[] getBonusSpinAwards() {
      return bonusSpinAwards;
   }

   public WeightedTable getMultiplierWildWeights() {
      return multiplierWildWeights;
   }

   public WeightedTable getSpecialMultiplierWildWeights() {
      return specialMultiplierWildWeights;
   }

   public WeightedTable getBonusMultiplierWildWeights() {
      return bonusMultiplierWildWeights;
   }

   public WeightedTable[] getMagnetismWeights() {
      return magnetismWeights;
   }

   public WeightedTable getSymbolWeights() {
      return symbolWeights;
   }

   public WeightedTable getShapeWeights() {
      return shapeWeights;
   }

   public void setPays(int[][] pays) {
      this.pays = pays;
   }

   public void setBasePerturbs(short[][][] basePerturbs) {
      this.basePerturbs = basePerturbs;
   }

   public void setPerturbs(short[][][] perturbs) {
      this.perturbs = perturbs;
   }

   public void setBonusPerturbs(short[][][] bonusPerturbs) {
      this.bonusPerturbs = bonusPerturbs;
   }

   public void setSchemas(Schemas schemas) {
      this.schemas = schemas;
   }

   public void setBonusSchemas(Schemas bonusSchemas) {
      this.bonusSchemas = bonusSchemas;
   }

   public void setLowHP1Schemas(Schemas lowHP1Schemas) {
      this.lowHP1Schemas = lowHP1Schemas;
   }

   public void setLowHP2Schemas(Schemas lowHP2Schemas) {
      this.lowHP2Schemas = lowHP2Schemas;
   }

   public void setLowHP3Schemas(Schemas lowHP3Schemas) {
      this.lowHP3Schemas = lowHP3Schemas;
   }

   public void setLowHP4Schemas(Schemas lowHP4Schemas) {
      this.lowHP4Schemas = lowHP4Schemas;
   }

   public void setLowLP1Schemas(Schemas lowLP1Schemas) {
      this.lowLP1Schemas = lowLP1Schemas;
   }

   public void setLowLP2Schemas(Schemas lowLP2Schemas) {
      this.lowLP2Schemas = lowLP2Schemas;
   }

   public void setLowLP3Schemas(Schemas lowLP3Schemas) {
      this.lowLP3Schemas = lowLP3Schemas;
   }

   public void setLowLP4Schemas(Schemas lowLP4Schemas) {
      this.lowLP4Schemas = lowLP4Schemas;
   }

   public void setBonusLowHP1Schemas(Schemas bonusLowHP1Schemas) {
      this.bonusLowHP1Schemas = bonusLowHP1Schemas;
   }

   public void setBonusLowHP2Schemas(Schemas bonusLowHP2Schemas) {
      this.bonusLowHP2Schemas = bonusLowHP2Schemas;
   }

   public void setBonusLowHP3Schemas(Schemas bonusLowHP3Schemas) {
      this.bonusLowHP3Schemas = bonusLowHP3Schemas;
   }

   public void setBonusLowHP4Schemas(Schemas bonusLowHP4Schemas) {
      this.bonusLowHP4Schemas = bonusLowHP4Schemas;
   }

   public void setBonusLowLP1Schemas(Schemas bonusLowLP1Schemas) {
      this.bonusLowLP1Schemas = bonusLowLP1Schemas;
   }

   public void setBonusLowLP2Schemas(Schemas bonusLowLP2Schemas) {
      this.bonusLowLP2Schemas = bonusLowLP2Schemas;
   }

   public void setBonusLowLP3Schemas(Schemas bonusLowLP3Schemas) {
      this.bonusLowLP3Schemas = bonusLowLP3Schemas;
   }

   public void setBonusLowLP4Schemas(Schemas bonusLowLP4Schemas) {
      this.bonusLowLP4Schemas = bonusLowLP4Schemas;
   }

   /**
    * Must be set before initializeEngine, which sizes the adjacencies from this value and the stop
    * count.
    */
   public void setReelsForVisibleWindow(int reelsForVisibleWindow) {
      this.reelsForVisibleWindow = reelsForVisibleWindow;
   }

   public void setStopsForVisibleWindow(int stopsForVisibleWindow) {
      this.stopsForVisibleWindow = stopsForVisibleWindow;
   }

   public void setWildSymbolIndex(int wildSymbolIndex) {
      this.wildSymbolIndex = wildSymbolIndex;
   }

   public void setMultiplierWild(int multiplierWild) {
      this.multiplierWild = multiplierWild;
   }

   public void setCollectionWild(int collectionWild) {
      this.collectionWild = collectionWild;
   }

   public void setBonusSymbolType(int bonusSymbolType) {
      this.bonusSymbolType = bonusSymbolType;
   }

   public void setBlankSymbolIndex(int blankSymbolIndex) {
      this.blankSymbolIndex = blankSymbolIndex;
   }

   public void setEmptySymbolIndex(int emptySymbolIndex) {
      this.emptySymbolIndex = emptySymbolIndex;
   }

   public void setFreeBonusThreshold(int freeBonusThreshold) {
      this.freeBonusThreshold = freeBonusThreshold;
   }

   public void setBonusSpinAwards(int[] bonusSpinAwards) {
      this.bonusSpinAwards = bonusSpinAwards;
   }

   public void setMultiplierWildWeights(WeightedTable multiplierWildWeights) {
      this.multiplierWildWeights = multiplierWildWeights;
   }

   public void setSpecialMultiplierWildWeights(WeightedTable specialMultiplierWildWeights) {
      this.specialMultiplierWildWeights = specialMultiplierWildWeights;
   }

   public void setBonusMultiplierWildWeights(WeightedTable bonusMultiplierWildWeights) {
      this.bonusMultiplierWildWeights = bonusMultiplierWildWeights;
   }

   public void setMagnetismWeights(WeightedTable[] magnetismWeights) {
      this.magnetismWeights = magnetismWeights;
   }

   public void setSymbolWeights(WeightedTable symbolWeights) {
      this.symbolWeights = symbolWeights;
   }

   public void setShapeWeights(WeightedTable shapeWeights) {
      this.shapeWeights = shapeWeights;
   }
}
