package com.h5g.math;

import com.h5g.math.util.beans.Gaffe;

/**
 * One player request: the bet, whether it is part of a journey, and an optional gaffe that forces
 * the result.
 */
public class EngineRequest {
   private long bet;
   private boolean journey;
   private Gaffe gaffe;

   public long getBet() {
      return bet;
   }

   public boolean isJourney() {
      return journey;
   }

   public Gaffe getGaffe() {
      return gaffe;
   }

   public void setBet(long bet) {
      this.bet = bet;
   }

   public void setJourney(boolean journey) {
      this.journey = journey;
   }

   public void setGaffe(Gaffe gaffe) {
      this.gaffe = gaffe;
   }
}
