package com.h5g.math.util.logic;

import com.h5g.math.util.beans.SpinRecord;

/**
 * Decides whether a cascade step is followed by another.
 */
public class Tumbling {

   /**
    * True when any cell of the window is marked to pop; the record itself is not changed.
    */
   public static boolean doesTumblingOccur(boolean[][] popMatrix, SpinRecord spin) {
      for(boolean[] reel: popMatrix) {
         for(boolean pop: reel) {
            if(pop) {
               return true;
            }
         }
      }
      return false;
   }
}
