/*
 * fixed map from each built-in key-set id to the label shown for it.
 */
package app.alveria.ui.controller;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class KeySets {
    public static final Map<String, String> BUILT_IN = MapsKt.mapOf(new Pair<>("game", "In game"), new Pair<>("window", "Inventory"), new Pair<>("map", "Map"));

}
