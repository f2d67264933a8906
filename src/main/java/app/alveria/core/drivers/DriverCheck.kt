/*
 * Works out, for one tier, how the game's graphics can run on the device's driver, and saves that
 * finding so it can be reused. kept reads a stored record and returns it only while its version
 * string still matches what version builds now. runCheck has two paths. When the route is
 * unchecked, it only runs a speed test. Otherwise it draws a test picture while hiding more Vulkan
 * extensions at each step, scores the texture ways, times the winner, and hands the record to
 * keep. withFindings rebuilds a run environment from a record, using the same helpers the
 * check used while it searched.
 */
package app.alveria.core.drivers

import android.content.Context
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Runtime
import app.alveria.core.system.Paths
import app.alveria.core.system.objects
import app.alveria.ui.kit.putCheckRecord
import org.json.JSONObject

/**
 * Tests what a driver can handle by drawing a test picture, hiding more Vulkan extensions
 * at each step until the picture comes out right.
 */
object DriverCheck {
    /** Format number that starts every check version, so older records are not kept. */
    private const val FORMAT = 11

    /** What one drawing of the test picture showed. */
    enum class Result { RIGHT, WRONG, CRASHED, NO_OPENGL, FAILED }

    /** What the drawing steps found: the picture came out right with [off] hidden, or it didn't. */
    sealed class Found {
        class Right(val off: List<String>) : Found()
        object Wrong : Found()
        object NoOpenGL : Found()
        object Failed : Found()
    }

    /**
     * How the game's atlases fared in one texture way: whether they draw, come back right from
     * the cache and copy their blocks right, and the megabytes they take against their compressed
     * size.
     */
    data class Atlases(
        val draws: Boolean, val comesBack: Boolean, val copies: Boolean, val takesMb: Int, val compressedMb: Int,
    ) {
        companion object {
            /** The atlas line of the check program: three 0/1 flags, then the two sizes in MB. */
            val LINE = Regex("drivercheck: atlases draw ([01]), come back ([01]), copy ([01]), take (-?\\d+) MB, (\\d+) MB compressed")
        }
    }

    /**
     * Overrides that make Mesa report OpenGL 3.3 and turn on instanced arrays. withOpenGL33 merges
     * them so that an existing extension override is kept.
     */
    val OPENGL_33: Map<String, String> = mapOf(
        "MESA_GL_VERSION_OVERRIDE" to "3.3",
        "MESA_EXTENSION_OVERRIDE" to "+GL_ARB_instanced_arrays",
    )

    /**
     * Set passed unchanged to every Elf.runLogged call that draws a test picture or checks
     * textures.
     */
    val ANSWERS: Set<Int> = setOf(0, 1)

    /**
     * Matches a GPU fault message and the rest of its line. Any match makes a drawing step count
     * as FAILED, whatever else the output says.
     */
    val FAULT = Regex("JM atom \\d+ failed[^\\n]*|DEVICE LOST[^\\n]*|VK_ERROR_DEVICE_LOST[^\\n]*")

    /**
     * Groups 1 and 2 are the total and the available megabytes. runCheck takes the last such line
     * written during the current run.
     */
    val MEMORY = Regex("drivercheck: memory (\\d+) MB, (\\d+) MB available")

    /**
     * Group 1 is the Vulkan version and group 2 the text in brackets, which is not used. Groups 3
     * to 6 are the BC, ETC2, EAC and ASTC support words, where "no" and "some" get special
     * handling.
     */
    val FORMATS = Regex("drivercheck: formats Vulkan (\\d+\\.\\d+) \\((.*)\\): BC (\\w+), ETC2 (\\w+), EAC (\\w+), ASTC (\\w+)")

    /** Extensions hidden at each step: none first, then one more group each time. */
    val steps: List<List<String>> = listOf(
        listOf("VK_EXT_extended_dynamic_state3", "VK_EXT_color_write_enable", "VK_EXT_vertex_input_dynamic_state"),
        listOf("VK_EXT_extended_dynamic_state2"),
        listOf("VK_EXT_extended_dynamic_state"),
    ).runningFold(emptyList()) { hidden, group -> hidden + group }

    /** The environment with the given extensions hidden from Zink, or unchanged when there are none. */
    fun hiding(env: Map<String, String>, off: List<String>): Map<String, String> =
        if (off.isEmpty()) env else env + ("ZINK_HIDE_EXTENSIONS" to off.joinToString(","))

    /** The stored record of this check when it still fits the running game and driver, or null. */
    @JvmStatic
    fun kept(
        context: Context,
        tier: String,
    ): CheckRecord? = current(context, tier)?.let(::record)

    /** The stored record of this check as JSON, when it still fits the running game and driver. */
    fun current(context: Context, tier: String): JSONObject? {
        // Records are stored per tier inside the "driverChecks" object. A missing tier gives a
        // null record.
        val records = DriverRecords(context)
        // Computed the same way as when the record was saved, so any change to the runtime, the
        // phone driver or the overrides makes the old record stale.
        val version = version(context, tier)
        // A stale record is dropped rather than returned, so the caller runs the check again.
        return records.read("driverChecks").optJSONObject(tier)?.takeIf { it.optString("version") == version }
    }

    /** A stored record read back. */
    fun record(json: JSONObject): CheckRecord =
        // Absent keys fall back to defaults: cache defaults to true, gpuCompression stays null
        // unless the key exists, and an empty swReadback becomes null. An empty "off" string
        // splits to an empty list, because the empty pieces are filtered out.
        CheckRecord(
            version = json.optString("version"),
            speedOnly = json.optBoolean("speedOnly"),
            off = json.optString("off").split(',').filter { it.isNotEmpty() },
            failed = json.optBoolean("failed"),
            noOpenGL = json.optBoolean("noOpenGL"),
            wrong = json.optBoolean("wrong"),
            drewNothing = json.optBoolean("drewNothing"),
            why = json.optString("why"),
            timelines = json.optBoolean("timelines"),
            openGL33 = json.optBoolean("openGL33"),
            formats = json.optString("formats"),
            tried = json.optString("tried"),
            textures = json.optString("textures"),
            cache = json.optBoolean("cache", true),
            gpuCompression = if (json.has("gpuCompression")) json.optBoolean("gpuCompression") else null,
            atlasMb = json.optInt("atlasMb"),
            atlasOf = json.optInt("atlasOf"),
            swReadback = json.optString("swReadback").ifEmpty { null },
            speed = json.optJSONArray("speed")?.objects()?.map {
                // Each stored speed entry is read with getInt and getDouble, so it must carry
                // width, height and ms.
                SpeedTest.Measured(it.getInt("width"), it.getInt("height"), it.getDouble("ms"))
            },
            memoryMb = json.optInt("memory"),
            availableMb = json.optInt("available"),
            faults = json.optJSONObject("faults")?.let {
                // Only the fault count and the first fault text are stored.
                CheckRecord.Faults(it.optInt("count"), it.optString("first"))
            },
        )

    /** The record as it is stored. */
    fun json(record: CheckRecord): JSONObject = JSONObject().also(putCheckRecord("record", record)).getJSONObject("record")

    fun summary(json: JSONObject): String = record(json).summary

    fun passed(json: JSONObject): Boolean = record(json).passed

    fun brief(json: JSONObject): String = record(json).brief

    /** Whether a driver's kept check passed; null when none is kept. */
    fun passed(context: Context, tier: String): Boolean? = kept(context, tier)?.passed

    /** Runs the check ([runCheck]) and gives the record kept, as stored. */
    fun check(
        context: Context,
        paths: Paths,
        tier: String,
        env: Map<String, String>,
        report: (String, Float) -> Unit,
    ): JSONObject = json(runCheck(context, paths, tier, env, report))

    /**
     * Keeps a record under "driverChecks", with the GPU faults this run's part of the log shows
     * from [start] on.
     */
    private fun keep(context: Context, paths: Paths, tier: String, start: Int, record: CheckRecord): CheckRecord {
        val text = paths.driverCheckLog.readText()
        val faults = FAULT.findAll(text.substring(start.coerceAtMost(text.length))).map { it.value }.toList()
        val kept = if (faults.isEmpty()) record else record.copy(faults = CheckRecord.Faults(faults.size, faults.first()))
        DriverRecords(context).update("driverChecks", putCheckRecord(tier, kept))
        return kept
    }

    /**
     * Runs the check: either only the speed test, or the drawing steps, the texture ways and
     * then the speed test, and keeps what it found.
     */
    fun runCheck(
        context: Context,
        paths: Paths,
        tier: String,
        env: Map<String, String>,
        report: (String, Float) -> Unit,
    ): CheckRecord {
        // Elf.start returns an offset into this log. Reading from that offset gives only what the
        // current run wrote.
        val log = paths.driverCheckLog
        // Whether this route has been checked decides the whole path. An unchecked route gets the
        // speed test alone.
        val route = Route.of(paths, tier, null)
        if (!route.checked) {
            // The returned offset marks where this run's log lines begin. It is later handed to
            // keep.
            val start = Elf.start(context, paths, tier, "speed test only")
            report("speed", 0.1f)
            val (exit, measured) = SpeedTest.measure(context, paths, tier, env)
            if (measured.isNotEmpty()) ScreenLog.add("speed test: ${SpeedTest.summary(measured)}")
            var record = CheckRecord(version = version(context, tier), speedOnly = true, speed = measured)
            // A signal means a crash. No signal and no measurements means nothing was drawn: a
            // non-null exit reports its status, and a null exit gives the 40 s message. Any
            // measurement without a signal leaves the note null, so the record stays a plain
            // speed-only pass.
            val note =
                when {
                    exit?.signal != null -> "the speed test crashed (${exit.signal})"
                    exit?.signal == null && measured.isEmpty() ->
                        exit?.let { "the speed test drew nothing (exit ${it.status})" }
                            ?: "the speed test drew nothing in 40 s"
                    else -> null
                }
            if (note != null) {
                val text = log.readText()
                // The offset is clamped to the text length, so a log shorter than the offset gives
                // an empty tail instead of an out-of-range substring.
                val rest = text.substring(start.coerceAtMost(text.length))
                // For example, a log line "speedtest: in frame 3" turns into " in frame 3" at the
                // end of why.
                val line = rest.lines().firstOrNull { it.startsWith("speedtest: in ") }?.removePrefix("speedtest: ")
                val why = note + line?.let { " $it" }.orEmpty()
                ScreenLog.add("driver check: $why: the game won't start on it")
                record =
                    record.copy(
                        failed = true,
                        drewNothing = exit?.signal == null && measured.isEmpty(),
                        why = why,
                    )
            }
            // A failed speed-only run is kept too, with failed set, so the failure is remembered
            // along with its reason.
            return keep(context, paths, tier, start, record)
        }
        ScreenLog.add("driver check: drawing a test picture")
        val start = Elf.start(context, paths, tier, "check")
        // Texture settings that go with the route, by its place in the enum.
        val textures: Map<String, String> =
            when (route.ordinal) {
                // Route ordinal 0 turns a texture feature off by setting a flag to "0". Ordinals 1
                // and 2 append no_bc_emul to any existing PANVK_DEBUG value, so "sync" becomes
                // "sync,no_bc_emul". Ordinals 3 to 5 add nothing.
                0 -> mapOf("HYBRIS_BC_TEXTURES" to "0")
                1, 2 -> mapOf("PANVK_DEBUG" to listOfNotNull(env["PANVK_DEBUG"], "no_bc_emul").joinToString(","))
                3, 4, 5 -> emptyMap()
                else -> throw NoWhenBranchMatchedException()
            }
        // The timeline-layer retry is tried only on the phone tier.
        val phone = tier == "phone"
        val note: (String) -> Unit = { Elf.note(paths, it) }
        // Draws the test picture once with the given extensions hidden and reads the verdict from its output.
        val draw: (List<String>, Map<String, String>) -> Pair<String, Result> = { off, drawEnv ->
            val (output) = Elf.runLogged(
                paths,
                tier,
                listOf(paths.driverCheck.path),
                hiding(drawEnv, off),
                120L,
                ANSWERS,
            )
            val result =
                when {
                    // The branch order sets priority. A fault beats a missing OpenGL 3.3 context,
                    // which beats a wrong picture, which beats a crash. Output with none of these
                    // counts as RIGHT.
                    FAULT.containsMatchIn(output) -> Result.FAILED
                    "drivercheck: no OpenGL 3.3 context" in output -> Result.NO_OPENGL
                    "instead of" in output -> Result.WRONG
                    "crashed" in output || "X error" in output -> Result.CRASHED
                    else -> Result.RIGHT
                }
            output to result
        }
        // The steps share this environment, and a retry changes it for every later step as well.
        var stepEnv: Map<String, String> = env + textures
        // Set once a step had to be rerun with Khronos's timeline semaphore layer.
        var timelined = false
        // Set once a step had to be rerun asking for OpenGL 3.3.
        var openGL33 = false
        // The output of the first step, used to explain a failure.
        var firstLog = ""
        // Each kind of retry runs at most once in the whole check, because the flags never reset.
        // The timeline retry comes first, so a later OpenGL 3.3 retry also carries the timeline
        // layer.
        val tryStep: (List<String>) -> Result = { off ->
            val attempt = { draw(off, stepEnv) }
            var drawn = attempt()
            if ((drawn.second == Result.FAILED || drawn.second == Result.NO_OPENGL) &&
                !timelined && phone && "KHR_timeline_semaphore is required" in drawn.first
            ) {
                // Setting the flag before retrying keeps a second timeline complaint from looping.
                timelined = true
                stepEnv = withTimelines(stepEnv)
                note("with Khronos's timeline semaphore layer")
                drawn = attempt()
            }
            if (drawn.second == Result.NO_OPENGL && !openGL33 && "drivercheck: no OpenGL 3.3 context" in drawn.first) {
                // This can also follow a timeline retry in the same step, so a step can draw up to
                // three times.
                openGL33 = true
                stepEnv = withOpenGL33(stepEnv)
                note("asking for OpenGL 3.3 anyway")
                drawn = attempt()
            }
            if (firstLog.isEmpty()) {
                // Only the first step's final output, after any retries, is kept. A failure in a
                // later step is still explained from this first log.
                firstLog = drawn.first
            }
            drawn.second
        }
        // Remembers that some step drew a wrong picture, so a later stop can report Wrong instead
        // of Failed.
        var sawWrong = false
        // RIGHT stops with the extensions hidden at that step. WRONG and CRASHED move on and hide
        // more. NO_OPENGL and FAILED stop early. If every step is used up, the result is Wrong
        // when any step was wrong, and Failed when every step crashed.
        val found: Found =
            run {
                for (off in steps) {
                    when (tryStep(off)) {
                        Result.RIGHT -> return@run Found.Right(off)
                        Result.WRONG -> sawWrong = true
                        Result.CRASHED -> {}
                        Result.NO_OPENGL -> return@run if (sawWrong) Found.Wrong else Found.NoOpenGL
                        Result.FAILED -> return@run Found.Failed
                    }
                }
                if (sawWrong) Found.Wrong else Found.Failed
            }
        // Progress moves to 0.3 once the drawing steps are over, whatever they found.
        report("drawing", 0.3f)
        val version = version(context, tier)
        val right = found as? Found.Right
        val off = right?.off ?: emptyList()
        // For a failure, up to three "drivercheck: " lines with their prefix removed are joined
        // with "; ". Only lines reporting a wrong picture, a crash, an X error, or starting with
        // "no " or "in " are kept.
        val why =
            if (right != null) {
                ""
            } else {
                firstLog.lines()
                    .filter { it.startsWith("drivercheck: ") }
                    .map { it.removePrefix("drivercheck: ") }
                    .filter {
                        "instead of" in it || "crashed" in it || "X error" in it ||
                            it.startsWith("no ") || it.startsWith("in ")
                    }
                    .take(3)
                    .joinToString("; ")
            }
        // A wrong picture does not count as failed here. Only Failed and NoOpenGL set failed.
        var record =
            CheckRecord(
                version = version,
                off = off,
                failed = found == Found.Failed || found == Found.NoOpenGL,
                noOpenGL = found == Found.NoOpenGL,
                wrong = found == Found.Wrong,
                why = why,
                timelines = timelined,
                openGL33 = openGL33,
            )
        if (right != null) {
            // Applies the timeline, OpenGL and hidden-extension findings but no texture way, so
            // that every texture way is tried from the same base.
            val textureEnv = withFindings(env, record) { _, _ -> emptyMap() }
            val ways = route.textureWays(paths, textureEnv)
            val tried = ArrayList<String>()
            var best: Pair<TextureWay, Atlases>? = null
            var bestScore = -1
            var formats = ""
            for ((index, way) in ways.withIndex()) {
                // Progress runs from 0.35 towards 0.65. With three ways it reports 0.35, 0.45 and
                // 0.55.
                report("textures", index * 0.3f / ways.size + 0.35f)
                Elf.note(paths, "the game's atlases, ${way.saved}")
                val (output) = Elf.runLogged(
                    paths,
                    tier,
                    listOf(paths.driverCheck.path, "textures"),
                    textureEnv + way.environment,
                    120L,
                    ANSWERS,
                )
                // The last matching line wins. Each flag group counts as true only when it is
                // exactly "1".
                val atlases = Atlases.LINE.findAll(output).lastOrNull()?.groupValues?.let {
                    Atlases(it[1] == "1", it[2] == "1", it[3] == "1", it[4].toInt(), it[5].toInt())
                }
                // For example, BC no, ETC2 yes, EAC yes and ASTC some gives "Vulkan 1.3, samples
                // ETC2, EAC, some ASTC". If all four are "no", the list reads "no compressed
                // formats".
                val samples = FORMATS.findAll(output).lastOrNull()?.groupValues?.let { groups ->
                    val supported =
                        listOf("BC" to groups[3], "ETC2" to groups[4], "EAC" to groups[5], "ASTC" to groups[6])
                            .filter { it.second != "no" }
                            .map { (name, support) -> if (support == "some") "some $name" else name }
                            .joinToString(", ")
                            .ifEmpty { "no compressed formats" }
                    "Vulkan ${groups[1]}, samples $supported"
                }
                // Format support is recorded from the first way only.
                if (index == 0 && samples != null) {
                    formats = samples
                }
                // 2 for staying compressed, 1 for coming back right; null when the way is no use.
                val score = atlases?.let {
                    // Atlases count as kept compressed when they take less than three times their
                    // compressed size. With 16 MB compressed, 40 MB scores 2 and 60 MB makes the
                    // way useless. When the size is unknown (0 or less), a way that converts what
                    // is missing counts as compressed, and otherwise the question stays open. In
                    // that case the way can still score 0 or 1, for a highest score of 1.
                    val compressed = (if (it.takesMb <= 0) null else it.takesMb < it.compressedMb * 3)
                        ?: if (way.convertsWhatsMissing) true else null
                    if (it.draws && compressed != false) {
                        (if (compressed == true) 2 else 0) + (if (it.comesBack) 1 else 0)
                    } else {
                        null
                    }
                }
                val verdict =
                    when {
                        atlases == null -> "the program didn't finish"
                        score == null ->
                            if (!atlases.draws) {
                                "read wrong"
                            } else {
                                "${atlases.takesMb} MB for ${atlases.compressedMb} compressed: not kept compressed"
                            }
                        else ->
                            listOf(
                                if (atlases.comesBack) "come back right" else "come back wrong",
                                if (atlases.copies) "copied blocks right" else "copied blocks wrong",
                                if (atlases.takesMb > 0) "${atlases.takesMb} MB" else "memory unknown",
                            ).joinToString(", ")
                    }
                tried.add("${way.saved}: " + listOfNotNull(samples, verdict).joinToString(", "))
                ScreenLog.add("driver check: the game's atlases, ${way.saved}: $verdict")
                // Only a strictly higher score replaces the best way, so on a tie the earlier way
                // is kept.
                if (atlases != null && score != null && score > bestScore) {
                    best = way to atlases
                    bestScore = score
                }
                // 3 is the highest score possible, so no later way can do better.
                if (bestScore == 3) break
            }
            record = record.copy(formats = formats, tried = tried.joinToString("; "))
            record =
                when (val chosen = best) {
                    // The word "none" is what withFindings looks for to skip adding a texture
                    // environment.
                    null -> record.copy(textures = "none")
                    else -> {
                        val (way, atlases) = chosen
                        // A way that converts missing formats gets GPU compression only when the
                        // GPU's texture formats include BC. Other ways need only copies.
                        val hasBc = "BC" in Gpu.textureFormats
                        record.copy(
                            textures = way.saved,
                            cache = atlases.comesBack,
                            gpuCompression = atlases.copies && (!way.convertsWhatsMissing || hasBc),
                            atlasMb = atlases.takesMb,
                            atlasOf = atlases.compressedMb,
                        )
                    }
                }
            // The speed test runs only for a record that passed.
            if (record.passed) {
                report("speed", 0.7f)
                // The texture way is looked up again by its saved name against the environment
                // already found, so its variables are the same ones a later launch would use.
                val speedEnv = withFindings(env, record) { saved, found ->
                    route.textureWays(paths, found).firstOrNull { it.saved == saved }?.environment.orEmpty()
                }
                // With software readback both caching modes are measured and the faster one is kept.
                val readbacks: List<String?> =
                    if (speedEnv["MESA_VK_WSI_DEBUG"] == "sw") listOf("0", "1") else listOf(null)
                // Each readback value gets its own full speed test. Null adds no
                // PANVK_WSI_SW_CACHED variable.
                val runs = readbacks.map { readback ->
                    val (_, measured) = SpeedTest.measure(
                        context,
                        paths,
                        tier,
                        speedEnv + listOfNotNull(readback?.let { "PANVK_WSI_SW_CACHED" to it }),
                    )
                    readback to measured
                }
                // The run with the smallest total of frame times wins among those that measured
                // anything. For example, totals of 120 ms for "0" and 95 ms for "1" keep "1". If
                // neither run measured anything, the first run is kept.
                val (readback, measured) =
                    runs.filter { it.second.isNotEmpty() }.minByOrNull { run -> run.second.sumOf { it.ms } }
                        ?: runs.first()
                if (measured.isNotEmpty()) ScreenLog.add("speed test: ${SpeedTest.summary(measured)}")
                record = record.copy(swReadback = readback, speed = measured)
            }
        }
        val text = log.readText()
        val rest = text.substring(start.coerceAtMost(text.length))
        // Memory is filled in on every drawing-check path, including failures, whenever the log
        // tail has a matching line.
        MEMORY.findAll(rest).lastOrNull()?.groupValues?.let {
            val memory = it[1].toInt()
            val available = it[2].toInt()
            record = record.copy(memoryMb = memory, availableMb = available)
        }
        return keep(context, paths, tier, start, record)
    }

    /** What a kept record must match: format, runtime version, phone GPU driver version and overrides. */
    fun version(context: Context, tier: String): String {
        // The parts are joined with a middle dot. A tier other than phone, or missing GPU info,
        // leaves the driver part empty.
        val runtime = Runtime.version(context)
        val gpu = if (tier == "phone") Gpu.info?.version ?: "" else ""
        return listOf(FORMAT, runtime, gpu, Drivers.overrides(context, tier)).joinToString(" \u00b7 ")
    }

    /** The environment with everything a record found applied on top of it. */
    fun withFindings(
        env: Map<String, String>,
        record: CheckRecord,
        textureEnv: (String, Map<String, String>) -> Map<String, String>,
    ): Map<String, String> {
        // The order of steps is fixed: timeline layer, then OpenGL 3.3, then hidden extensions,
        // then the texture way, then software readback caching. Each step builds on the
        // environment left by the one before.
        var found: Map<String, String> = if (record.timelines) withTimelines(env) else env
        found = hiding(if (record.openGL33) withOpenGL33(found) else found, record.off)
        val textures = record.textures
        // An empty textures value or "none" adds nothing. The callback gets the saved name
        // together with the environment built so far.
        if (textures.isNotEmpty() && textures != "none") {
            found = found + textureEnv(textures, found)
        }
        val swReadback = record.swReadback
        // A null swReadback leaves PANVK_WSI_SW_CACHED unset.
        if (swReadback != null) {
            found = found + ("PANVK_WSI_SW_CACHED" to swReadback)
        }
        return found
    }

    /** The environment with everything a stored record found applied on top of it. */
    fun withFindings(
        env: Map<String, String>,
        from: JSONObject,
        textureEnv: (String, Map<String, String>) -> Map<String, String>,
    ): Map<String, String> = withFindings(env, record(from), textureEnv)

    /** The environment asking Mesa for OpenGL 3.3, keeping any extension overrides already set. */
    fun withOpenGL33(env: Map<String, String>): Map<String, String> =
        env + OPENGL_33 + (
            "MESA_EXTENSION_OVERRIDE" to
                listOfNotNull(env["MESA_EXTENSION_OVERRIDE"], OPENGL_33["MESA_EXTENSION_OVERRIDE"]).joinToString(" ")
            )

    /** The environment with Khronos's timeline semaphore layer in front of any other instance layers. */
    fun withTimelines(env: Map<String, String>): Map<String, String> =
        env + (
            "VK_INSTANCE_LAYERS" to
                listOfNotNull("VK_LAYER_KHRONOS_timeline_semaphore", env["VK_INSTANCE_LAYERS"]).joinToString(":")
            )
}
