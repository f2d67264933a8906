package app.alveria.core.system;

import android.content.Context;

import java.io.File;

/** Where the app's files are. */
public final class Paths {

    /** The app's private files folder. */
    public final File files;

    /** The Linux system inside. */
    public final File prefix;

    /** The system libraries. */
    public final File lib;

    /** The system's scratch folder. */
    public final File tmp;

    /** Version of the system files last set up. */
    public final File runtimeVersion;

    /** Android properties file inside the system. */
    public final File androidProperties;

    /** DNS setup for the Linux system. */
    public final File resolvConf;

    /** X keyboard maps. */
    public final File xkb;

    /** X locale files. */
    public final File xLocales;

    /** Character set conversion modules. */
    public final File gconv;

    /** The SDL3 library. */
    public final File sdl;

    /** glvnd EGL vendor files. */
    public final File eglVendors;

    /** Mesa drirc config files. */
    public final File drirc;

    /** The hybris libraries. */
    public final File hybris;

    /** The app's low-sprites library. */
    public final File lowSprites;

    /** The hybris ICD file. */
    public final File hybrisIcd;

    /** The window manager program. */
    public final File windowManager;

    /** Program that checks a graphics driver. */
    public final File driverCheck;

    /** Speed test program. */
    public final File speedTest;

    /** Speed test program using SDL. */
    public final File speedTestSdl;

    /** The X server socket for display :0. */
    public final File xSocket;

    /** The X server lock file for display :0. */
    public final File xLock;

    /** Audio socket. */
    public final File audioSocket;

    /** Input socket. */
    public final File inputSocket;

    /** Screen socket. */
    public final File screenSocket;

    /** Frame rate file. */
    public final File frameRate;

    /** Frames file. */
    public final File frames;

    /** The game's install folder. */
    public final File game;

    /** The game program for arm64. */
    public final File gameBinary;

    /** The game's data folder. */
    public final File gameReadData;

    /** The base mod's info.json. */
    public final File gameInfo;

    /** Graphics of the base mod. */
    public final File baseGraphics;

    /** Graphics of the core mod. */
    public final File coreGraphics;

    /** Staging folder for a game import. */
    public final File gameStaging;

    /** Where the installed game is kept aside while an import replaces it. */
    public final File gameReplaced;

    /** The game's user data folder. */
    public final File gameData;

    /** The game's config.ini. */
    public final File config;

    /** The game's sprite atlas cache. */
    public final File atlasCache;

    /** Saved games. */
    public final File saves;

    /** Installed graphics drivers. */
    public final File drivers;

    /** The catalog file. */
    public final File catalog;

    /** Staging folder for a driver import. */
    public final File driverStaging;

    /** Extra environment variables for debugging. */
    public final File debugEnv;

    /** Home folder inside the system. */
    public final File home;

    /** Folder that holds the log files. */
    public final File logs;

    /** The game's log. */
    public final File gameLog;

    /** The window manager's log. */
    public final File wmLog;

    /** The screen log. */
    public final File screenLog;

    /** The list of the game's mods, sent with a problem report. */
    public final File modsReport;

    /** Memory state recorded last time. */
    public final File lastMemory;

    /** The X server's log. */
    public final File x11Log;

    /** The driver check's log. */
    public final File driverCheckLog;

    /** The benchmark log. */
    public final File benchmarkLog;

    /** The dynamic linker, shipped as a native library. */
    public final File loader;

    /** The Xlorie library, shipped as a native library. */
    public final File xlorie;

    /** The X server, shipped as a native library. */
    public final File xServer;

    /** The kernel's count of the bytes the GPU driver holds. */
    public final File gpuMemory;

    /**
     * Only paths are built here. Nothing is created or checked on disk.
     */
    public Paths(Context context) {
        // The bundled .so files live in nativeLibraryDir. loader, xlorie and xServer point there
        // rather than into prefix.
        File nativeLibs = new File(context.getApplicationInfo().nativeLibraryDir);
        File filesDir = context.getFilesDir();
        this.files = filesDir;
        // All of the Linux system hangs under files/usr.
        this.prefix = new File(this.files, "usr");
        this.lib = new File(this.prefix, "lib");
        this.tmp = new File(this.prefix, "tmp");
        this.runtimeVersion = new File(this.prefix, ".version");
        this.androidProperties = new File(this.prefix, "etc/android.prop");
        this.resolvConf = new File(this.prefix, "etc/resolv.conf");
        this.xkb = new File(this.prefix, "share/X11/xkb");
        this.xLocales = new File(this.prefix, "share/X11/locale");
        // gconv, sdl and hybris sit under lib, so they move if lib moves.
        this.gconv = new File(this.lib, "gconv");
        this.sdl = new File(this.lib, "libSDL3.so.0");
        this.eglVendors = new File(this.prefix, "share/glvnd/egl_vendor.d");
        this.drirc = new File(this.prefix, "share/drirc.d");
        this.hybris = new File(this.lib, "hybris");
        this.lowSprites = new File(this.lib, "libpocketfoundry-low.so");
        this.hybrisIcd = new File(this.hybris, "hybris_icd.json");
        // program() reads prefix, so prefix must be assigned before these calls.
        this.windowManager = program("alveria-wm");
        this.driverCheck = program("alveria-drivercheck");
        this.speedTest = program("alveria-speedtest");
        this.speedTestSdl = program("alveria-speedtest-sdl");
        // Display :0 is encoded in both X0 and .X0-lock. Change them together. Unix socket paths
        // must fit in 108 bytes, which limits how deep files can sit.
        this.xSocket = new File(this.tmp, ".X11-unix/X0");
        this.xLock = new File(this.tmp, ".X0-lock");
        this.audioSocket = new File(this.tmp, "alveria-audio");
        this.inputSocket = new File(this.tmp, "alveria-input");
        this.screenSocket = new File(this.tmp, "alveria-screen");
        this.frameRate = new File(this.tmp, "alveria-frame-rate");
        this.frames = new File(this.tmp, "alveria-frames");
        this.game = new File(this.files, "game");
        // This gives files/game/bin/arm64/factorio.
        this.gameBinary = new File(this.game, "bin/arm64/factorio");
        this.gameReadData = new File(this.game, "data");
        this.gameInfo = new File(this.gameReadData, "base/info.json");
        this.baseGraphics = new File(this.gameReadData, "base/graphics");
        this.coreGraphics = new File(this.gameReadData, "core/graphics");
        // The staging folders sit beside their targets in the same files folder.
        this.gameStaging = new File(this.files, "game.importing");
        this.gameReplaced = new File(this.files, "game.replaced");
        // User data is kept apart from the install folder game.
        this.gameData = new File(this.files, "factorio");
        this.config = new File(this.gameData, "config/config.ini");
        this.atlasCache = new File(this.gameData, "atlas-cache.dat");
        this.saves = new File(this.gameData, "saves");
        this.drivers = new File(this.files, "drivers");
        this.catalog = new File(this.files, "catalog.json");
        this.driverStaging = new File(this.files, "driver.importing");
        this.debugEnv = new File(this.files, "debug.env");
        this.home = new File(this.files, "home");
        // Every log file lives under files/logs.
        this.logs = new File(this.files, "logs");
        this.gameLog = new File(this.logs, "game.log");
        this.wmLog = new File(this.logs, "wm.log");
        this.screenLog = new File(this.logs, "screen.log");
        this.modsReport = new File(this.logs, "mods-report.txt");
        this.lastMemory = new File(this.logs, "last-memory.txt");
        this.x11Log = new File(this.logs, "x11.log");
        this.driverCheckLog = new File(this.logs, "drivercheck.log");
        this.benchmarkLog = new File(this.logs, "benchmark.log");
        this.loader = new File(nativeLibs, "libld-linux.so");
        this.xlorie = new File(nativeLibs, "libXlorie.so");
        this.xServer = new File(nativeLibs, "libXlorie-server.so");
        // A system file, not one of the app's: it names the same counter on every run.
        this.gpuMemory = new File("/sys/class/kgsl/kgsl/page_alloc");
    }

    /**
     * The game's own log: the console output in game.log when the game writes there directly,
     * otherwise the log it keeps in its user data folder.
     */
    public final String factorioLog(boolean direct) {
        return direct ? this.gameLog.getPath() : new File(this.gameData, "factorio-current.log").getPath();
    }

    /** A program in the system's bin folder. */
    public final File program(String name) {
        // For example, program("alveria-wm") gives files/usr/bin/alveria-wm.
        String child = "bin/".concat(name);
        File parent = this.prefix;
        return new File(parent, child);
    }
}
