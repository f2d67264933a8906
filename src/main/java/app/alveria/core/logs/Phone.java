/*
 * Works out how to name the phone in logs. label and name are computed once, when the class is
 * first used, by branches 0 and 4 of PhoneSuppliers, and both pass the Runtime
 * property map into name$app. name$app checks the keys of PROPERTIES in list order, so earlier
 * keys take priority, and returns the first usable marketing name or null.
 */
package app.alveria.core.logs;

import android.os.Build;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Human-readable identification of the phone.
 */
public abstract class Phone {
  
  /**
   * Properties that vendors use to store the marketing name of the phone. Set first, because
   * label and name read it.
   */
  public static final List<String> PROPERTIES = CollectionsKt.listOf("ro.product.marketname",
      "ro.product.vendor.marketname",
      "ro.vendor.oplus.market.name",
      "ro.oppo.market.name",
      "ro.vivo.market.name",
      "ro.config.marketing_name");

  /**
   * Manufacturer and model, followed by the marketing name in parentheses when
   * one is known.
   */
  public static final String label = (String) new PhoneSuppliers((byte) 0).invoke();

  /**
   * Holds only the marketing name, or null, so callers can use it without the manufacturer and
   * model.
   */
  public static final String name = (String) new PhoneSuppliers((byte) 4).invoke();
  
  /**
   * Example: with MODEL "X1", a blank ro.product.marketname is skipped and ro.vivo.market.name "
   * Nova " gives "Nova". Had that value been "x1", the result would be null.
   */
  public static String name$app(@NotNull Map<String, String> from) {
    String model = Build.MODEL;
    String marketingName = null;
    // The first property holding a non-blank value wins.
    for (String name : PROPERTIES) {
      String property = from.get(name);
      if(property == null) continue;
      property = StringsKt.trim(property).toString();
      // Skip properties that are declared but empty.
      if(property.length() == 0) continue;
      marketingName = property;
      break;
    }
    // A marketing name equal to the model adds no information.
    return marketingName != null && !marketingName.equalsIgnoreCase(model)? marketingName : null;
  }
}
