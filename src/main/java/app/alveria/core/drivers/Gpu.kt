package app.alveria.core.drivers

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20

/**
 * The GPU, queried once through an offscreen EGL context.
 */
object Gpu {
    /** ANGLE ((Device) on Vulkan ...) -> Device */
    private val SAMSUNG_ANGLE = Regex("""^ANGLE \(\((.+?)\) on Vulkan""")

    /** (Vulkan 1.1 (Xclipse 950 (0xAD000003))) -> Xclipse 950 */
    private val ANGLE_DEVICE = Regex("""Vulkan [\d.]+ \((.+?) \(0x[0-9a-fA-F]+\)\)""")

    class Info(
        val renderer: String?,
        val version: String?,
        /** The GL extension names the driver reports. */
        val extensions: Set<String>,
    )

    /**
     * query runs on first use. If it throws, lazy stores nothing and the next read runs it again.
     */
    val info: Info? by lazy { query() }

    val name: String? get() = info?.renderer?.let(::anglePart)

    /**
     * The compressed texture families this GPU reports support for.
     */
    val textureFormats: List<String>
        get() {
            val e = info ?: return emptyList()
            // ETC2 is core in OpenGL ES 3.0, so the version string is enough. BC and ASTC need
            // their extensions.
            return listOfNotNull(
                "BC".takeIf { "GL_EXT_texture_compression_s3tc" in e.extensions },
                "ETC2".takeIf { e.version?.startsWith("OpenGL ES 3") == true },
                "ASTC".takeIf { "GL_KHR_texture_compression_astc_ldr" in e.extensions },
            )
        }

    /**
     * Under ANGLE the renderer string wraps the device's own name; pull that
     * out where one of the known forms matches, else keep the whole string.
     */
    private fun anglePart(renderer: String): String {
        if (!renderer.startsWith("ANGLE (")) return renderer
        // The Samsung form is tried first; a string matching neither form stays whole.
        SAMSUNG_ANGLE.find(renderer)?.let { return it.groupValues[1] }
        return ANGLE_DEVICE.find(renderer)?.groupValues?.get(1) ?: renderer
    }

    /**
     * Makes a 1x1 pbuffer current on a throwaway ES 2 context and reads the
     * GL strings from it.
     */
    @JvmStatic
    fun query(): Info? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        // The version out-params are null because only the initialized display is needed.
        check(EGL14.eglInitialize(display, null, 0, null, 0))

        val config = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // An ES 2.0 config that can back a pbuffer.
        check(
            EGL14.eglChooseConfig(
                display, intArrayOf(
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE,
                ), 0, config, 0, 1, count, 0
            ) && count[0] > 0
        )

        val context = EGL14.eglCreateContext(
            display, config[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        val surface = EGL14.eglCreatePbufferSurface(
            display, config[0], intArrayOf(
                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
            ), 0
        )
        try {
            check(EGL14.eglMakeCurrent(display, surface, surface, context))
            return Info(
                renderer = glString(GLES20.GL_RENDERER),
                version = glString(GLES20.GL_VERSION),
                extensions = glString(GLES20.GL_EXTENSIONS)?.split(' ')?.toSet().orEmpty(),
            )
        } finally {
            // Releasing the context first matters: EGL defers destroying a surface or context
            // while it is still current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
        }
    }

    /**
     * Trimming drops a trailing space, so "A B " splits into {A, B} with no empty name. Blank
     * strings become null.
     */
    private fun glString(name: Int): String? = GLES20.glGetString(name)?.trim()?.ifEmpty { null }
}
