/*
 * Holds what one spin or cascade step produced and derives its totals from the outcome list.
 * getWins keeps the GroupPaysOutcome entries, getCreditsWon sums their credits, and getSpinsWon
 * sums the spins of ScatterBucksDisplayOutcome entries, so bonusTriggered turns true once any of
 * those carries spins. criteriaCounts stays null until setCriteriaCounts is called.
 */
package com.h5g.math.util.beans;

import com.h5g.math.util.beans.journey.criteriacounts.CriteriaCount;
import com.h5g.math.util.beans.outcome.GroupPaysOutcome;
import com.h5g.math.util.beans.outcome.Outcome;
import com.h5g.math.util.beans.outcome.ScatterBucksDisplayOutcome;

import java.util.ArrayList;
import java.util.List;

/**
 * One spin or cascade step: its stops and replacement, the window it shows and its outcomes. Only
 * group wins pay; display and overlay outcomes never count in credits or wins.
 */
public class SpinRecord {
   private int[] stops;
   private byte[] replacement;
   private byte[][] visibleWindow;
   private boolean isBonus;
   private final List<Outcome> outcomes = new ArrayList<>();
   private List<CriteriaCount> criteriaCounts;

   /**
    * Leaves stops and replacement null; the window stays null until setVisibleWindow.
    */
   public SpinRecord() {
   }

   /**
    * Stores both arrays as given, so changes the caller makes to them later show in this record.
    */
   public SpinRecord(int[] stops, byte[] replacement) {
      this.stops = stops;
      this.replacement = replacement;
   }

   /**
    * Keeps a copy, so later steps that change the window in place leave this record as it was.
    */
   public void setVisibleWindow(byte[][] visibleWindow) {
      this.visibleWindow = new byte[visibleWindow.length][];
      for(int reel = 0; reel < visibleWindow.length; reel++) {
         // Each row is cloned on its own, since cloning only the outer array would share the rows.
         this.visibleWindow[reel] = visibleWindow[reel].clone();
      }
   }

   public void addOutcome(Outcome outcome) {
      outcomes.add(outcome);
   }

   public void addOutcomes(List<Outcome> outcomes) {
      this.outcomes.addAll(outcomes);
   }

   public List<Outcome> getWins() {
      // A new list on each call, so adding to it leaves the record's outcomes unchanged.
      List<Outcome> wins = new ArrayList<>();
      for(Outcome outcome: outcomes) {
         if(outcome instanceof GroupPaysOutcome) {
            wins.add(outcome);
         }
      }
      return wins;
   }

   public long getCreditsWon() {
      // Summed as a long, so two wins of 45 and 10 give 55.
      long creditsWon = 0;
      for(Outcome win: getWins()) {
         creditsWon += ((GroupPaysOutcome) win).getCreditsValue();
      }
      return creditsWon;
   }

   public int getSpinsWon() {
      int spinsWon = 0;
      for(Outcome outcome: outcomes) {
         // A display whose spins were never set adds 0.
         if(outcome instanceof ScatterBucksDisplayOutcome) {
            spinsWon += ((ScatterBucksDisplayOutcome) outcome).getSpinsValue();
         }
      }
      return spinsWon;
   }

   public boolean bonusTriggered() {
      return getSpinsWon() > 0;
   }

   public void setIsBonus() {
      // Stays true once set; nothing clears it.
      isBonus = true;
   }

   public boolean isBonus() {
      return isBonus;
   }

   public int[] getStops() {
      return stops;
   }

   public byte[] getReplacement() {
      return replacement;
   }

   public byte[][] getVisibleWindow() {
      return visibleWindow;
   }

   public List<Outcome> getOutcomes() {
      return outcomes;
   }

   public List<CriteriaCount> getCriteriaCounts() {
      return criteriaCounts;
   }

   public void setCriteriaCounts(List<CriteriaCount> criteriaCounts) {
      this.criteriaCounts = criteriaCounts;
   }
}
