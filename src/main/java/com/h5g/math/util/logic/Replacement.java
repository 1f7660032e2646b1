package com.h5g.math.util.logic;

import com.h5g.math.util.WeightedTable;
import com.h5g.math.util.beans.Schemas;

import java.util.Random;

/**
 * The symbols that fill blank cells, one byte a cell, taken from a schema drawn by its weight.
 */
public class Replacement {

   public static byte[] randomReplacement(Random rng, int numberOfReels, Schemas schemas) {
      return randomReplacement(rng, numberOfReels, schemas.getSchemas(), schemas.getPerturbs(), schemas.getSchemaWeights());
   }

   /**
    * Where perturbs[schema][cell] is set and not empty, the cell takes one of the symbols it lists,
    * drawn uniformly; every other cell takes the schema's own symbol.
    */
   public static byte[] randomReplacement(Random rng, int numberOfReels, byte[][] schemas, short[][][] perturbs, int[] schemaWeights) {
      int schema = WeightedTable.drawIndex(schemaWeights, rng);
      byte[] replacement = new byte[numberOfReels];
      for(int cell = 0; cell < numberOfReels; cell++) {
         short[] symbols = (perturbs != null && schema < perturbs.length && cell < perturbs[schema].length) ? perturbs[schema][cell] : null;
         replacement[cell] = (symbols != null && symbols.length > 0) ? (byte) symbols[rng.nextInt(symbols.length)] : schemas[schema][cell];
      }
      return replacement;
   }
}
