package com.h5g.math;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Base of every slot engine. The game server sets the configured values through the setters, calls
 * initializeEngine() once and then doSpin(request) for each player request.
 */
public abstract class SlotEngine {
   //Strips, one per cell of the window
   private byte[][] reelStrips;
   private byte[][] bonusReelStrips;
   private int[] defaultReelStops;
   //Variables
   private int numberOfReels;
   private int numberOfSymbols;
   private int maxOfAKind;
   private String[] symbols;
   // Source of every outcome draw.
   private final Random rng = new SecureRandom();

   /**
    * The window shown before the first spin, built by the engine in initializeEngine.
    */
   protected byte[][] defaultVisibleWindow;

   public abstract void initializeEngine();

   public abstract EngineResponse doSpin(EngineRequest request);

   public byte[][] getReelStrips() {
      return reelStrips;
   }

   public byte[][] getBonusReelStrips() {
      return bonusReelStrips;
   }

   public int[] getDefaultReelStops() {
      return defaultReelStops;
   }

   public int getNumberOfReels() {
      return numberOfReels;
   }

   public int getNumberOfSymbols() {
      return numberOfSymbols;
   }

   public int getMaxOfAKind() {
      return maxOfAKind;
   }

   public String[] getSymbols() {
      return symbols;
   }

   public Random getRng() {
      return rng;
   }

   public void setReelStrips(byte[][] reelStrips) {
      this.reelStrips = reelStrips;
   }

   public void setBonusReelStrips(byte[][] bonusReelStrips) {
      this.bonusReelStrips = bonusReelStrips;
   }

   public void setDefaultReelStops(int[] defaultReelStops) {
      this.defaultReelStops = defaultReelStops;
   }

   public void setNumberOfReels(int numberOfReels) {
      this.numberOfReels = numberOfReels;
   }

   public void setNumberOfSymbols(int numberOfSymbols) {
      this.numberOfSymbols = numberOfSymbols;
   }

   public void setMaxOfAKind(int maxOfAKind) {
      this.maxOfAKind = maxOfAKind;
   }

   public void setSymbols(String[] symbols) {
      this.symbols = symbols;
   }
}
