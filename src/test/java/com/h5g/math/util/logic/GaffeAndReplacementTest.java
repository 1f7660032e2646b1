/*
 * Checks how gaffe stops are sliced per spin, with random draws when a slice is missing, and how
 * random replacement picks a weighted schema and then perturbs cells.
 */
package com.h5g.math.util.logic;

import com.h5g.math.util.beans.Gaffe;
import com.h5g.math.util.beans.Schemas;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GaffeAndReplacementTest {
   static final byte[][] STRIPS = {{0, 1, 2}, {0, 1, 2}};

   @Test
   void gaffeStopsAreTakenSliceBySliceAndAMissingSliceIsDrawn() {
      Gaffe gaffe = new Gaffe();
      gaffe.setStops(new int[]{1, 2, 2, 0});
      gaffe.setBonusStops(new int[]{2, 1});

      // With two reels, slice 0 takes stops[0..1] and slice 1 takes stops[2..3].
      assertArrayEquals(new int[]{1, 2}, ReelStops.gaffeExtendedBaseStops(gaffe, STRIPS, 0, new Random(), 2));
      assertArrayEquals(new int[]{2, 0}, ReelStops.gaffeExtendedBaseStops(gaffe, STRIPS, 1, new Random(), 2));
      assertArrayEquals(new int[]{2, 1}, ReelStops.gaffeBonusStops(gaffe, STRIPS, 0, new Random(), 2));
      assertArrayEquals(new int[]{1, 2}, ReelStops.gaffeBaseStops(gaffe, STRIPS));
      // bonusStops holds only slice 0, so slice 1 is drawn; fifty draws check that each stop stays
      // within the three-stop strips.
      for(int i = 0; i < 50; i++) {
         int[] drawn = ReelStops.gaffeBonusStops(gaffe, STRIPS, 1, new Random(), 2);
         assertTrue(drawn[0] >= 0 && drawn[0] < 3 && drawn[1] >= 0 && drawn[1] < 3);
      }
   }

   @Test
   void perturbedCellsDrawFromTheirListAndOthersKeepTheSchema() {
      Schemas schemas = new Schemas();
      schemas.setSchemas(new byte[][]{{1, 1, 1}, {2, 2, 2}});
      // Weight 0 on schema 0 means schema 1 is always chosen.
      schemas.setSchemaWeights(new int[]{0, 1});
      schemas.setPerturbs(new short[][][]{{}, {{}, {7}}});

      // Cell 0 has an empty list and cell 2 has none, so both keep 2; cell 1 draws from {7}.
      assertArrayEquals(new byte[]{2, 7, 2}, Replacement.randomReplacement(new Random(), 3, schemas));
      schemas.setPerturbs(null);
      assertEquals(2, Replacement.randomReplacement(new Random(), 3, schemas)[1]);
   }
}
