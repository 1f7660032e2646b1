package com.h5g.math.util.beans.journey.criteriacounts;

import com.h5g.math.util.beans.journey.Criteria;

/**
 * One count of a criterion. key is what the count is kept under, the bet multiplier for
 * NUMBER_OF_BET_PER_MULTIPLIER and 0 where the criterion has none.
 */
public class CriteriaCount {
   private final Criteria type;
   private final long key;
   private final long count;

   public CriteriaCount(Criteria type, long key, long count) {
      this.type = type;
      this.key = key;
      this.count = count;
   }

   public Criteria getType() {
      return type;
   }

   public long getKey() {
      return key;
   }

   public long getCount() {
      return count;
   }
}
