package app.alveria.core.drivers

/**
 * What a launch takes from the driver check: the environment to run with, whether the driver
 * gives OpenGL, whether the sprite atlas cache may be kept (fast start), and whether the GPU
 * compresses the game's textures (null when unknown).
 */
class LaunchCheck(
    val env: Map<String, String>,
    val openGL: Boolean = true,
    val cache: Boolean = true,
    val gpuCompression: Boolean? = null,
)
