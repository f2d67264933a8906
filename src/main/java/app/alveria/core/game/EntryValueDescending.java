/*
 * Sorts map entries by their Integer value, largest first, with null values last.
 */
package app.alveria.core.game;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueDescending implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      var secondValue = (Integer)((java.util.Map.Entry) second).getValue();
      var firstValue = (Integer)((java.util.Map.Entry) first).getValue();
      // Example: values 3, null, 7 sort as 7, 3, null.
      return secondValue == null ? (firstValue == null ? 0 : -1) : (firstValue == null ? 1 : ((Comparable)secondValue).compareTo(firstValue));
   }
}
