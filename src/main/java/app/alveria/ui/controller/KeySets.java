/*
 * fixed map from each built-in key-set id to the label shown for it.
 */
package app.alveria.ui.controller;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt__MapsKt;

public abstract class KeySets {
    public static final Map<String, String> BUILT_IN = MapsKt__MapsKt.mapOf(new Pair<>("game", "In game"), new Pair<>("window", "Inventory"), new Pair<>("map", "Map"));

}
