package com.h5g.math.util.beans.journey;

/**
 * What a journey counts for each spin record.
 */
public enum Criteria {
   NUMBER_OF_BET_PLACED,
   NUMBER_OF_CREDITS_BET,
   NUMBER_OF_BET_PER_MULTIPLIER
}
