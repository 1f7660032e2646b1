package com.h5g.math.util.beans;

/**
 * Replacement layouts, one symbol a cell, each drawn by its weight. perturbs[schema][cell], where
 * it is set and not empty, lists the symbols that cell draws from instead of the schema's own.
 */
public class Schemas {
   private byte[][] schemas;
   private int[] schemaWeights;
   private short[][][] perturbs;

   public byte[][] getSchemas() {
      return schemas;
   }

   public int[] getSchemaWeights() {
      return schemaWeights;
   }

   public short[][][] getPerturbs() {
      return perturbs;
   }

   public void setSchemas(byte[][] schemas) {
      this.schemas = schemas;
   }

   public void setSchemaWeights(int[] schemaWeights) {
      this.schemaWeights = schemaWeights;
   }

   public void setPerturbs(short[][][] perturbs) {
      this.perturbs = perturbs;
   }
}
