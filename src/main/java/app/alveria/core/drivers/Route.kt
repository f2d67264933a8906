/*
 * Each entry is one way to render, carrying the renderer it names, two flags, and whether the
 * installed driver's folder is searched before the app's libraries. libraryPath turns an entry
 * into an ordered list of library folders. textureWays turns it into an ordered list of
 * texture-handling ways, each adding environment variables on top of the library environment the
 * caller passes in.
 */
package app.alveria.core.drivers

import app.alveria.core.system.Paths
import java.io.File

/**
 * One way to render, and the library folders it loads from, in order.
 */
enum class Route(
    /** The renderer this route names, or null when it names none. */
    val engine: String?,
    val anyGpu: Boolean,
    val checked: Boolean,
    /** Whether the driver's own folder goes before the app's libraries in [libraryPath]. */
    val ownMesa: Boolean = false,
) {
    PHONE(checked = true, engine = "Zink", anyGpu = true),

    MESA_VULKAN(engine = null, anyGpu = false, checked = true),

    IMPORTED(engine = null, anyGpu = false, checked = true),

    MESA_OPENGL(engine = null, anyGpu = false, checked = true, ownMesa = true),

    CPU(engine = "llvmpipe", anyGpu = true, checked = false, ownMesa = true),

    MOBILEGLUES(engine = "MobileGlues", anyGpu = true, checked = false),
    ;

    companion object {
        @JvmStatic
        internal fun hybris(paths: Paths, vndkVersion: String): Map<String, String> = mapOf(
            "HYBRIS_PROPERTY_FILE" to paths.androidProperties.path,
            "HYBRIS_VNDK_VERSION" to vndkVersion
        )

        @JvmStatic
        fun of(paths: Paths, name: String, entry: Catalog.Entry? = null): Route =
            of(name, DriverImport.downloaded(paths, name) ?: entry)

        @JvmStatic
        fun of(name: String, entry: Catalog.Entry?): Route {
            // The name "phone" always maps to PHONE, whatever the entry says. A null entry or
            // null kind maps to IMPORTED.
            if (name == "phone") return PHONE
            return when (entry?.kind) {
                null -> IMPORTED
                Catalog.Kind.MESA_VULKAN -> MESA_VULKAN
                Catalog.Kind.MESA_OPENGL -> MESA_OPENGL
                Catalog.Kind.CPU -> CPU
                Catalog.Kind.MOBILEGLUES -> MOBILEGLUES
            }
        }
    }

    /**
     * The folders libraries are looked up in, in order: the phone's route uses only the app's
     * libraries, the others add the installed driver's folder before or after them.
     */
    fun libraryPath(paths: Paths, installed: String): List<File> =
        when {
            this == PHONE -> listOf(paths.lib)
            // Only MESA_OPENGL and CPU set ownMesa, so only they search the driver's folder before
            // the app's libraries.
            ownMesa       -> listOf(DriverImport.folder(paths, installed), paths.lib)
            else          -> listOf(paths.lib, DriverImport.folder(paths, installed))
        }

    /**
     * The ways of handling textures to try for this route, in order, each with the environment
     * it adds to [library].
     */
    fun textureWays(paths: Paths, library: Map<String, String>): List<TextureWay> {
        // Every way except AS_IT_IS gets this variable, PHONE's included.
        val bcTextures = mapOf("HYBRIS_BC_TEXTURES" to "1")
        // Every route but PHONE also loads the Hybris compatibility layer: its folder and name are
        // appended to what is already set, panvk is told not to emulate BC formats, and the Mali
        // spec constants are turned off.
        val override = if (this == PHONE) emptyMap() else mapOf(
            "VK_LAYER_PATH"     to listOfNotNull(library["VK_LAYER_PATH"], paths.hybris.path).joinToString(":"),
            "VK_INSTANCE_LAYERS" to listOfNotNull(library["VK_INSTANCE_LAYERS"], "VK_LAYER_HYBRIS_compat").joinToString(":"),
            "PANVK_DEBUG"       to listOfNotNull(library["PANVK_DEBUG"], "no_bc_emul").joinToString(","),
            "HYBRIS_MALI_SPEC_CONSTANTS" to "0",
        )
        // For PHONE this is just the BC texture flag. Elsewhere, if library already has
        // VK_LAYER_PATH set to "/x", the layer path becomes "/x:" followed by the hybris folder;
        // when the variable is unset, listOfNotNull drops it and only the hybris folder is left.
        val have = bcTextures + override
        val exposed = TextureWay("layer", have, true)
        // The same, with Mesa's Vulkan driver reporting version 1.3.
        val oneThree = TextureWay(
            "layer at Vulkan 1.3",
            if (have.isEmpty()) mapOf("MESA_VK_VERSION_OVERRIDE" to "1.3")
            else have.toMutableMap().apply { put("MESA_VK_VERSION_OVERRIDE", "1.3") },
            true,
        )
        // The when covers every entry without an else, so a new entry won't compile until it is
        // given its list here.
        return when (this) {
            PHONE -> listOf(exposed)
            // These try the environment unchanged first, then the layer, then the layer at Vulkan
            // 1.3.
            IMPORTED, MESA_VULKAN -> listOf(TextureWay.AS_IT_IS, exposed, oneThree)
            // No Vulkan here, so nothing for the layer to do.
            MESA_OPENGL, CPU, MOBILEGLUES -> listOf(TextureWay.AS_IT_IS)
        }
    }
}
