/*
 * The Linux runtime the game runs on: a tree under files/usr unpacked from the app's assets, plus
 * the files written around it on each start (Android's properties for hybris, the DNS servers and
 * the frame rate). Android's properties are read once from getprop.
 */
package app.alveria.core.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import app.alveria.core.game.untarXz
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.appVersion
import app.alveria.core.system.readOrEmpty

object Runtime {
    /** Android's system properties from getprop's "[key]: [value]" lines; empty where getprop can't run. */
    @JvmStatic
    val properties: Map<String, String> by lazy {
        val line = Regex("\\[([^\\]]*)]: \\[(.*)]")
        // If starting getprop or reading its output fails, the failure is logged and an empty map
        // comes back. A key that repeats overwrites its earlier value.
        runCatching {
            ProcessBuilder("/system/bin/getprop").start().inputStream.bufferedReader().useLines { lines ->
                lines.mapNotNull { line.matchEntire(it)?.destructured }.associate { (key, value) -> key to value }
            }
        }.onFailure { Log.w("AlveRia", "Couldn't read Android's properties", it) }.getOrDefault(emptyMap())
    }

    /** The VNDK version of the phone's vendor libraries, empty when unknown. */
    @JvmStatic
    val vndk: String
        get() = properties["ro.vndk.version"] ?: ""

    /** The text of one of the app's assets, trimmed. */
    fun asset(context: Context, name: String): String =
        context.assets.open(name).use { it.readBytes().decodeToString() }.trim()

    /** The runtime's version: it ships inside the app, so it is the app's version. */
    fun version(context: Context): String = context.appVersion()

    /** Whether files/usr holds this version of the runtime. */
    fun isInstalled(context: Context): Boolean =
        Paths(context).runtimeVersion.readOrEmpty().trim() == version(context)

    /**
     * Unpacks the runtime from the runtime.tar.xz asset into files/usr when another version (or
     * none) is there, then writes the files the programs read on every start.
     */
    fun prepare(context: Context) {
        val paths = Paths(context)
        if (!isInstalled(context)) {
            // An older tree goes whole, so no file of it outlives the update. The version is
            // written last, so an unpacking cut short is done again.
            paths.prefix.deleteRecursively()
            context.assets.open("runtime.tar.xz").use { it.untarXz(paths.prefix, 0) }
            paths.runtimeVersion.writeText(version(context))
        }
        paths.home.mkdirs()
        paths.logs.mkdirs()
        paths.androidProperties.parentFile?.mkdirs()
        paths.androidProperties.writeText(properties.entries.joinToString("") { "${it.key}=${it.value}\n" })
        val network = context.getSystemService(ConnectivityManager::class.java)
        val dns = network?.getLinkProperties(network.activeNetwork)?.dnsServers.orEmpty()
        paths.resolvConf.writeText(dns.joinToString("") { "nameserver ${it.hostAddress}\n" })
        writeFrameRate(context)
    }

    /** Writes the chosen frame rate where the runtime reads it when the game starts. */
    fun writeFrameRate(context: Context) {
        val paths = Paths(context)
        paths.tmp.mkdirs()
        paths.frameRate.writeText(Settings(context).frameRate.toString())
    }
}
