package com.h5g.math;

import com.h5g.math.util.beans.SpinRecord;
import com.h5g.math.util.beans.journey.Criteria;
import com.h5g.math.util.beans.journey.criteriacounts.CriteriaCount;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to one request: its spin records in the order they happened.
 */
public class EngineResponse {
   private final List<SpinRecord> spins = new ArrayList<>();

   public void addSpin(SpinRecord spin) {
      spins.add(spin);
   }

   public List<SpinRecord> getSpins() {
      return spins;
   }

   /**
    * Gives every record its own counts: one bet placed, the credits bet, and one bet under the bet
    * multiplier of the request. The criteria counted here do not depend on the symbols.
    */
   public void countCriteria(EngineRequest request, String[] symbols) {
      for(SpinRecord spin: spins) {
         List<CriteriaCount> counts = new ArrayList<>();
         counts.add(new CriteriaCount(Criteria.NUMBER_OF_BET_PLACED, 0, 1));
         counts.add(new CriteriaCount(Criteria.NUMBER_OF_CREDITS_BET, 0, request.getBet()));
         counts.add(new CriteriaCount(Criteria.NUMBER_OF_BET_PER_MULTIPLIER, request.getBet(), 1));
         spin.setCriteriaCounts(counts);
      }
   }
}
