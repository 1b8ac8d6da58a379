/*
 * Immutable holder: the label and the two ints are set once in the constructor and are only read
 * back through getters.
 */
package com.lorvoria.editlive.common;

/**
 * Holds two integer values together with a label
 */
public class LabeledValue {
   private int first, second;

   private String label;

   public LabeledValue(String label, int first, int second) {
      this.first = first;
      this.second = second;
      this.label = label;
   }

   public String getLabel() {
      return label;
   }

   public int getFirst() {
      return first;
   }

   public int getSecond() {
      return second;
   }
}
