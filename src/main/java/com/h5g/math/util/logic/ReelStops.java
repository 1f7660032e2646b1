package com.h5g.math.util.logic;

import com.h5g.math.util.beans.Gaffe;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Stops for a window, one per cell: drawn at random or forced by a gaffe.
 */
public class ReelStops {
   // Draws the stops a gaffeBaseStops caller gives no source for.
   private static final Random FALLBACK_RNG = new SecureRandom();

   /**
    * A stop drawn uniformly on each of the first numberOfReels strips.
    */
   public static int[] randomStops(Random rng, int numberOfReels, byte[][] reelStrips) {
      int[] stops = new int[numberOfReels];
      for(int reel = 0; reel < numberOfReels; reel++) {
         stops[reel] = rng.nextInt(reelStrips[reel].length);
      }
      return stops;
   }

   /**
    * Slice offset of the gaffe's base stops, or random stops when the gaffe lacks that slice.
    */
   public static int[] gaffeExtendedBaseStops(Gaffe gaffe, byte[][] reelStrips, int offset, Random rng, int numberOfReels) {
      return gaffeSlice(gaffe.getStops(), reelStrips, offset, rng, numberOfReels);
   }

   /**
    * Slice offset of the gaffe's bonus stops, or random stops when the gaffe lacks that slice.
    */
   public static int[] gaffeBonusStops(Gaffe gaffe, byte[][] bonusReelStrips, int offset, Random rng, int numberOfReels) {
      return gaffeSlice(gaffe.getBonusStops(), bonusReelStrips, offset, rng, numberOfReels);
   }

   /**
    * The first slice of the gaffe's base stops, one per strip, or random stops when it lacks one.
    */
   public static int[] gaffeBaseStops(Gaffe gaffe, byte[][] reelStrips) {
      return gaffeSlice(gaffe.getStops(), reelStrips, 0, FALLBACK_RNG, reelStrips.length);
   }

   private static int[] gaffeSlice(int[] gaffeStops, byte[][] reelStrips, int offset, Random rng, int numberOfReels) {
      if(gaffeStops != null && gaffeStops.length >= (offset + 1) * numberOfReels) {
         return Arrays.copyOfRange(gaffeStops, offset * numberOfReels, (offset + 1) * numberOfReels);
      }
      return randomStops(rng, numberOfReels, reelStrips);
   }
}
