/*
 * Holds one driver's graphics-check result and turns it into two texts: a short verdict (brief)
 * and a longer line of findings (summary). Both are rebuilt from the fields on every read. brief
 * takes the first case that matches, in a fixed order: faults, then speed-only, no OpenGL,
 * failure, wrong picture and textures that don't stay compressed. summary follows the same
 * faults-then-speed-only order, but otherwise gathers every finding that applies. summary also
 * reuses passed to decide whether the fast-start and CPU-compression notes appear.
 */
package app.alveria.core.drivers

/**
 * A graphics-check result for one driver: what the check found, and the short and long
 * lines that tell it.
 */
data class CheckRecord(
    val version: String,

    /** The speed half ran and measured — the feature half did not. */
    val speedOnly: Boolean = false,

    /** Features the test ran with off. */
    val off: List<String> = emptyList(),

    val failed: Boolean = false,
    val noOpenGL: Boolean = false,

    val wrong: Boolean = false,
    val drewNothing: Boolean = false,

    /** Why the first try failed, or why a speed-only run failed. */
    val why: String = "",

    val timelines: Boolean = false,
    val openGL33: Boolean = false,

    val formats: String = "",

    /** The texture paths tried, named when none kept the textures compressed. */
    val tried: String = "",

    /** How the game's textures hold up in this driver: `none`, `layer` or `layer at Vulkan 1.3`. */
    val textures: String = "",

    val cache: Boolean = true,

    /** Whether the GPU compresses the blocks; false means the CPU does. Null when unknown. */
    val gpuCompression: Boolean? = null,

    val atlasMb: Int = 0,
    val atlasOf: Int = 0,

    /** `1` when frames were read back through cached memory, else uncached; null when unknown. */
    val swReadback: String? = null,

    /** The draw speeds the test reported. */
    val speed: List<SpeedTest.Measured>? = null,

    val memoryMb: Int = 0,
    val availableMb: Int = 0,

    /** GPU faults seen while drawing, if any. */
    val faults: Faults? = null,
) {
    /** How many GPU faults came while drawing, and the first of them. */
    data class Faults(val count: Int, val first: String)

    /** A short verdict line. */
    val brief: String
        get() = when {
            // Faults outrank every other case, so a record with faults reads "GPU faults" even if
            // it also failed or ran speed-only.
            faults != null -> "GPU faults"
            // Speed-only runs never reach the feature verdicts below.
            speedOnly -> when {
                // A crashed or silent speed-only run would otherwise read as a pass here.
                drewNothing -> "Drew nothing"
                // drewNothing is checked first, so a speed-only run that both drew nothing and
                // failed reads "Drew nothing".
                failed -> "Crashed"
                else -> "Speed tested"
            }
            // noOpenGL is checked before failed, so a record with both reads "No OpenGL" rather
            // than "Couldn't draw".
            noOpenGL -> "No OpenGL"
            failed -> "Couldn't draw"
            wrong -> "Wrong picture"
            // Only the exact value "none" counts as a texture failure; "layer" and "layer at
            // Vulkan 1.3" fall through to a pass.
            textures == "none" -> "Textures don't stay compressed"
            // A pass also names what was off.
            else -> listOfNotNull(
                "Passed",
                off.size.takeIf { it > 0 }?.let {
                    // For example, three features off with cache false gives "Passed · 3 features
                    // off · fast start off".
                    if (it == 1) "1 feature off" else "$it features off"
                },
                if (!cache) "fast start off" else null,
            ).joinToString(" · ")
        }

    /** Whether the driver passes this check. */
    val passed: Boolean
        get() = !failed && !wrong && textures != "none" && faults == null

    /**
     * The long explanation of the result, built as parts joined with " · ".
     */
    val summary: String
        get() {
            // A fault returns at once, so a record with Faults(2, "x") reads "the GPU faulted
            // while it drew, 2 times: x" and nothing more.
            faults?.let { return "the GPU faulted while it drew, ${it.count} times: ${it.first}" }
            // A failed speed-only run returns why as it stands, with no prefix.
            if (speedOnly) return if (failed) why else "only the speed test: the check's program can't reach it"

            // The fast-start note is only given on a pass or when the textures failed outright.
            val cacheCounts = passed || textures == "none"

            // Null entries drop out, and the rest keep the order listed here. The "couldn't draw"
            // line is left out when noOpenGL already accounts for the failure.
            val findings = listOfNotNull(
                if (noOpenGL) "Zink got no OpenGL from the driver" else null,
                if (failed && !noOpenGL) "the test couldn't draw" else null,
                if (wrong) "the test picture is wrong whatever is off" else null,
                why.ifEmpty { null }?.let { "first try: $it" },
                "OpenGL 3.3 asked for".takeIf { openGL33 },
                "timeline semaphores from Khronos's layer".takeIf { timelines },
                off.takeIf { it.isNotEmpty() }?.let { it.joinToString(", ") + " off" },
                "the game's textures don't stay compressed any way ($tried)".takeIf { textures == "none" },
                "textures through the compat layer".takeIf { textures == "layer" },
                "textures through the compat layer, Vulkan 1.3 asked for"
                    .takeIf { textures == "layer at Vulkan 1.3" },
                "fast start off: the atlases come back wrong".takeIf { cacheCounts && !cache },
                swReadback?.let {
                    "frames read back through ${if (it == "1") "cached" else "uncached"} memory"
                },
                "the CPU compresses: copied blocks read wrong"
                    .takeIf { passed && gpuCompression == false },
            )

            // Formats and memory follow the findings, or the note that the picture is right.
            return (findings.ifEmpty { listOf("the test picture is right") } + listOfNotNull(
                formats.ifEmpty { null },
                memoryMb.takeIf { it > 0 }?.let { "GPU memory $it MB, $availableMb free" },
            )).joinToString(" · ")
        }
}
