/*
 * Builds the full environment-variable map for launching a game with the driver chosen by
 * gamePath. The method of stacks maps with Kotlin's plus, where a key in a later map replaces the
 * same key in an earlier one, so the order of the plus calls decides which layer wins. The route
 * part depends on the ordinal of Transition$1.of(gamePath, imported), and several routes merge
 * Transition$1.hybris$app for the Runtime VNDK. MEMORY and detailedLogs are the fixed and optional
 * layers that of adds near the end.
 */
package app.alveria.core.game;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.transition.Transition$1;

import app.alveria.core.drivers.Catalog;
import app.alveria.core.drivers.Catalog$Fix;
import app.alveria.core.drivers.DriverImport;
import app.alveria.core.drivers.Drivers;
import app.alveria.core.drivers.Gpu;
import app.alveria.core.runtime.Runtime;
import app.alveria.core.system.Paths;
import app.alveria.core.system.Settings;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyMap;
import kotlin.collections.MapsKt__MapsKt;

/**
 * The environment a game launch runs with. Later layers win: the EGL and zink baseline, the driver route, the driver's own env,
 * the catalog's fixes, performance hints, memory tuning, detailed logs, then the driver overrides.
 */
public abstract class GameEnvironment {

   /* glibc malloc tuning: allocations from 1 MiB take the mmap path, and free memory past 1 MiB is trimmed back to the kernel. */
   public static final Map<String, String> MEMORY = Collections.singletonMap("GLIBC_TUNABLES", "glibc.malloc.mmap_threshold=1048576:glibc.malloc.trim_threshold=1048576");

   /* Turns on the engine's detailed logs and Mesa's debug output when the setting is on. */
   public static Map detailedLogs(Context context)
   {
      // Reads the detailed-logs setting from a fresh Settings; when it is off, the empty map makes
      // the later plus add nothing.
      return (new Settings(context)).detailedLogs$delegate.getValue(Settings.$$delegatedProperties[11])
             ? MapsKt__MapsKt.mapOf(new Pair("ALVERIA_DETAILED_LOGS", "1"),
                                    new Pair("MESA_DEBUG", "1"))
             : EmptyMap.INSTANCE;
   }

   /**
    * Returns the merged map, or null when the route ordinal falls outside the handled cases. Two
    * Paths are in play: appPaths, built here from the context, serves the routes, while the passed
    * paths serves only the hint step.
    */
   public static LinkedHashMap of(Context context, Paths paths, String gamePath)
   {
      Paths appPaths = new Paths(context);
      // A null result means no downloaded driver for gamePath, so no catalog fixes and no driver
      // env are applied.
      var imported = DriverImport.downloaded(appPaths, gamePath);

      /* Catalog fixes for a downloaded driver on this GPU and Android version; later fixes win. */
      var fix = imported != null ? Catalog.fixesFor(Catalog.get(context), gamePath, Gpu.getName(), Catalog.getAndroid()) : null;
      var global_ = new LinkedHashMap<String, String>();
      if (fix != null)
         for (Object item : fix)
        {
              global_.putAll(((Catalog$Fix) item).env);
        }

      var route = new LinkedHashMap<String, String>();
      // Every route starts from this EGL vendor directory, the zink loader override and the drirc
      // directory; a case below can replace any of them through putAll.
      route.putAll((Map<? extends String, ? extends String>)kotlin.collections.MapsKt__MapsKt.mapOf(
              new Pair("__EGL_VENDOR_LIBRARY_DIRS", appPaths.eglVendors.getPath()), new Pair("MESA_LOADER_DRIVER_OVERRIDE", "zink"),
              new Pair("DRIRC_CONFIGDIR", appPaths.drirc.getPath())));
      switch (Transition$1.of(gamePath, imported).ordinal())
     {
         case 0:
            route.putAll((Map<? extends String, ? extends String>)kotlin.collections.MapsKt__MapsKt.mapOf(
                    new Pair("VK_DRIVER_FILES", appPaths.hybrisIcd.getPath()),
                    new Pair("VK_LAYER_PATH", appPaths.hybris.getPath()),
                    new Pair("VK_INSTANCE_LAYERS", "VK_LAYER_HYBRIS_compat")));
            // Added after the three Vulkan keys, so any of them that hybris$app also sets takes
            // its value.
            route.putAll((Map<? extends String, ? extends String>)Transition$1.hybris$app(appPaths, Runtime.getVndk()));
            break;
         case 1:
            route.putAll((Map<? extends String, ? extends String>)Transition$1.hybris$app(appPaths, Runtime.getVndk()));
            // The order is reversed here: the driver folder's icd.json goes in after hybris$app,
            // so it wins over any VK_DRIVER_FILES from that map.
            route.putAll(
                    (Map<? extends String, ? extends String>)kotlin.collections.MapsKt__MapsKt.mapOf(
                            new Pair("VK_DRIVER_FILES", new File(DriverImport.folder(appPaths, gamePath), "icd.json").getPath()),
                            new Pair("ALVERIA_HYBRIS", new File(appPaths.hybris, "libhybris-common.so.1").getPath())));
            break;
         case 2:
            route.putAll((Map<? extends String, ? extends String>)kotlin.collections.MapsKt__MapsKt.mapOf(
                    new Pair("VK_DRIVER_FILES", new File(DriverImport.folder(appPaths, gamePath), "icd.json").getPath()),
                    new Pair("MESA_VK_WSI_DEBUG", "sw")));
            break;
         // These ordinals keep only the baseline route before the later layers.
         case 3:
         case 4:
            break;
         case 5:
            var driverFolder = DriverImport.folder(appPaths, gamePath);
            // SDL is forced onto EGL from the driver folder, SDL and MG both load the same
            // libmobileglues.so, and MG's EGL and GLES come from the hybris folder; hybris$app is
            // added after, so it wins on shared keys.
            route.putAll((Map<? extends String, ? extends String>)kotlin.collections.MapsKt__MapsKt.mapOf(
                    new Pair("SDL_VIDEO_FORCE_EGL", "1"),
                    new Pair("SDL_EGL_LIBRARY", (new File(driverFolder, "libmgx11.so")).getPath()),
                    new Pair("SDL_OPENGL_LIBRARY", (new File(driverFolder, "libmobileglues.so")).getPath()),
                    new Pair("MG_LIBRARY", (new File(driverFolder, "libmobileglues.so")).getPath()),
                    new Pair("MG_EGL_LIBRARY", (new File(appPaths.hybris, "libEGL.so.1")).getPath()),
                    new Pair("MG_GLES_LIBRARY", (new File(appPaths.hybris, "libGLESv2.so.2")).getPath()),
                    new Pair("MG_DIR_PATH", (new File(driverFolder, "mobileglues")).getPath()), new Pair("EGL_PLATFORM", "null")));
            route.putAll((Map<? extends String, ? extends String>)Transition$1.hybris$app(appPaths, Runtime.getVndk()));
            break;
         default:
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
            return null;
         }

      Map driverEnv = imported != null ? imported.env : null;
      // Driver env goes over the route, then catalog fixes go over both; a null imported or null
      // env adds an empty map instead.
      LinkedHashMap env = MapsKt__MapsKt.plus(MapsKt__MapsKt.plus(route, driverEnv == null ? EmptyMap.INSTANCE : driverEnv), global_);

      /* Performance hints go through libhybris where the system offers a preferred update rate. */
      Map hints = EmptyMap.INSTANCE;
      if (Build.VERSION.SDK_INT >= 33)
      {
         PerformanceHintManager hintManager = context.getSystemService(PerformanceHintManager.class);
         // A negative preferred update rate counts as no hint support and leaves hints empty.
         if (hintManager != null && hintManager.getPreferredUpdateRateNanos() >= 0L)
         {
            Map hybrisEnv = Transition$1.hybris$app(paths, Runtime.getVndk());
            String hybrisCommon = new File(paths.hybris, "libhybris-common.so.1").getPath();
            // Both branches yield hybris$app's entries plus ALVERIA_HINTS; the copy is made
            // only when there are entries to keep.
            if (hybrisEnv.isEmpty())
            {
               hints = Collections.singletonMap("ALVERIA_HINTS", hybrisCommon);
            }
            else
            {
               LinkedHashMap withHints = new LinkedHashMap<>(hybrisEnv);
               withHints.put("ALVERIA_HINTS", hybrisCommon);
               hints = withHints;
            }
         }
      }

      // Hints may replace route and driver keys, then memory tuning and logging flags go on top.
      LinkedHashMap all = MapsKt__MapsKt.plus(MapsKt__MapsKt.plus(MapsKt__MapsKt.plus(env, hints), MEMORY), detailedLogs(context));
      // Driver overrides are applied last, so they beat every other layer, MEMORY included.
      return MapsKt__MapsKt.plus(all, Drivers.overrides(context, gamePath));
   }
}
