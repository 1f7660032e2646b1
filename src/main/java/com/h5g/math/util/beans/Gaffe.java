package com.h5g.math.util.beans;

/**
 * Forced results for one request. stops, bonusStops, replacement and bonusReplacement hold slices
 * of one value per cell, slice k for cascade step k; a slice they lack is drawn at random.
 * option is "magnetism;multiplier,multiplier,...", bonusOption one symbol digit per bonus spin, and
 * overlay one run of "stop reel" digit pairs per bonus spin, split by ';'.
 */
public class Gaffe {
   private int[] stops;
   private int[] bonusStops;
   private byte[] replacement;
   private byte[] bonusReplacement;
   private String option;
   private String bonusOption;
   private String overlay;

   public int[] getStops() {
      return stops;
   }

   public int[] getBonusStops() {
      return bonusStops;
   }

   public byte[] getReplacement() {
      return replacement;
   }

   public byte[] getBonusReplacement() {
      return bonusReplacement;
   }

   public String getOption() {
      return option;
   }

   public String getBonusOption() {
      return bonusOption;
   }

   public String getOverlay() {
      return overlay;
   }

   public void setStops(int[] stops) {
      this.stops = stops;
   }

   public void setBonusStops(int[] bonusStops) {
      this.bonusStops = bonusStops;
   }

   public void setReplacement(byte[] replacement) {
      this.replacement = replacement;
   }

   public void setBonusReplacement(byte[] bonusReplacement) {
      this.bonusReplacement = bonusReplacement;
   }

   public void setOption(String option) {
      this.option = option;
   }

   public void setBonusOption(String bonusOption) {
      this.bonusOption = bonusOption;
   }

   public void setOverlay(String overlay) {
      this.overlay = overlay;
   }
}
