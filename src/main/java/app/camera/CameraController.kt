/*
 * Declares a camera controller contract together with a nested EGL helper that builds an OpenGL ES
 * 2.0 context on the default display, plus a 32x32 pbuffer so the context can be made current
 * before any window surface exists. Callers create window surfaces from a SurfaceTexture, make
 * them current, swap them, destroy them, and finally call release. The companion holds model
 * matchers that expect a name already passed through normalizeModel and test it by substring.
 * checkEglError turns any pending EGL error into an IllegalStateException.
 */
package app.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Build
import framesource.CameraConfig
import java.util.Locale
import z2.EglErrors

interface CameraController {

    fun getCameraId(): String

    fun getInfo(): CameraInfo

    fun isReady(): Boolean

    fun supportsFlashMode(flashMode: String): Boolean

    fun setFocusPoint(parameters: Camera.Parameters, x: Float, y: Float)

    fun configure(config: CameraConfig): Boolean

    /**
     * Every field is assigned in init, and each failing step throws IllegalStateException, so a
     * constructed instance always holds a display, config, context and pbuffer surface.
     */
    class EglCore {
        private val display: EGLDisplay
        private val config: EGLConfig
        private val context: EGLContext
        private val offscreenSurface: EGLSurface

        init {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) {
                throw IllegalStateException("unable to get EGL14 display")
            }
            // eglInitialize writes the major version at index 0 and the minor version at index 1
            // of this one array; the values are not read afterward.
            val version = IntArray(2)
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw IllegalStateException("unable to initialize EGL14")
            }
            // Configure EGL for OpenGL ES 2.0 with an 8-bit stencil and no depth buffer.
            val attribList = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            )
            // Only one config slot is requested (configs.size is 1). The match count goes into a
            // discarded IntArray(1), so a true return with zero matches leaves configs[0] null,
            // which the check below catches.
            val configs = arrayOfNulls<EGLConfig>(1)
            if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.size, IntArray(1), 0)) {
                throw IllegalStateException("Unable to find a suitable EGLConfig")
            }

            config = configs[0] ?: throw IllegalStateException("Unable to find a suitable EGLConfig")

            // Configure context for OpenGL ES 2.0.
            val attrib_list = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            // EGL_NO_CONTEXT means no object sharing with another context. Reading eglGetError
            // immediately afterward makes a creation failure throw here rather than at first use.
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attrib_list, 0)
            checkEglError("eglCreateContext")

            // Create a pbuffer surface.
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 32,
                EGL14.EGL_HEIGHT, 32,
                EGL14.EGL_NONE
            )

            // This pbuffer is what makeCurrentWithoutSurface binds, and release destroys it.
            val resultSurface = EGL14.eglCreatePbufferSurface(
                display, config, surfaceAttribs, 0
            )
            checkEglError("createOffscreenSurface")
            offscreenSurface = resultSurface

        }

        /**
         * Uses the same config as the context, so the surface matches it; the attribute list holds
         * only EGL_NONE, so defaults apply. The error check runs before the null check, so an EGL
         * failure throws with its description first.
         */
        fun createWindowSurface(surface: SurfaceTexture): EGLSurface {
            // Create a window surface, and attach it to the SurfaceTexture we received.
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
            )
            val eglSurface = EGL14.eglCreateWindowSurface(
                display, config,
                surface, surfaceAttribs, 0
            )
            checkEglError("createWindowSurface")
            return eglSurface ?: throw IllegalStateException("returned EGL surface is null")
        }

        /**
         * Unlike makeCurrentWithoutSurface, a failure comes back as false instead of throwing. The
         * boolean from eglMakeCurrent is ignored, and eglGetError is read instead, which also
         * clears the pending error.
         */
        fun makeCurrent(readAndWriteSurface: EGLSurface): Boolean {
            EGL14.eglMakeCurrent(
                display, readAndWriteSurface, readAndWriteSurface,
                context
            )
            return EGL14.eglGetError() == EGL14.EGL_SUCCESS
        }

        /**
         * Destroys only the pbuffer and the context. Window surfaces from createWindowSurface are
         * not tracked here and are not destroyed by this call, and the display is not terminated.
         */
        fun release() {
            EGL14.eglDestroySurface(display, offscreenSurface)
            EGL14.eglDestroyContext(display, context)
        }

        /**
         * A null surface is a no-op, so callers can pass a surface that was never created.
         */
        fun destroySurface(surface: EGLSurface?) {
            if (surface != null) {
                EGL14.eglDestroySurface(display, surface)
                checkEglError("destroySurface")
            }
        }

        fun makeCurrentWithoutSurface() {
            EGL14.eglMakeCurrent(display, offscreenSurface, offscreenSurface, context)
            checkEglError("makeCurrentWithoutSurface")
        }

        /**
         * The result of eglSwapBuffers is not checked, so a failed swap goes unreported here.
         */
        fun swapBuffers(surface: EGLSurface) {
            EGL14.eglSwapBuffers(display, surface)
        }

        companion object {

            /**
             * Each matcher expects normalized input. For example, Build.MODEL "SAMSUNG-SM-G531F "
             * becomes "samsung-sm-g531f " after lowercasing, then "sm-g531f " after the replace,
             * then "sm-g531f" after trim, which matches here.
             */
            @JvmStatic
            fun isSmG531f(model: String): Boolean {
                return model.contains("sm-g531f")
            }

            @JvmStatic
            fun isSmG390f(model: String): Boolean {
                return model.contains("sm-g390f")
            }

            @JvmStatic
            fun isSmG715fnOrU1(model: String): Boolean {
                return model.contains("sm-g715fn")
                        || model.contains("sm-g715u1")
            }

            @Suppress("SameParameterValue")
            private fun checkEglError(msg: String) {
                val error = EGL14.eglGetError()
                if (error != EGL14.EGL_SUCCESS) {
                    // The message joins the caller's label with the description that
                    // EglErrors.DEFAULT gives for the error code.
                    throw IllegalStateException(msg + ": " + EglErrors.DEFAULT.lookup(error).describe())
                }
            }

            @JvmStatic
            fun getDeviceModel(): String = normalizeModel(Build.MODEL)

            @JvmStatic
            fun normalizeModel(modelName: String): String {
                // Locale.ENGLISH keeps the lowercasing independent of the device locale; under a
                // Turkish locale, "I" would otherwise become a dotless i. replace removes every
                // occurrence of "samsung-", not just a leading one.
                return modelName.lowercase(Locale.ENGLISH)
                    .replace("samsung-", "")
                    .trim()
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmA520(model: String): Boolean {
                return model.contains("sm-a520")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmA205(model: String): Boolean {
                return model.contains("sm-a205")
            }

            @JvmStatic
            fun isSmA705fn(model: String): Boolean {
                return model.contains("sm-a705fn")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmN920(model: String): Boolean {
                return model.contains("sm-n920")
            }

            @JvmStatic
            fun isSmJ320Family(model: String): Boolean {
                // "sm-j32" already covers "sm-j320", and it also matches other names such as
                // "sm-j327".
                return model.contains("sm-j3109") ||
                        model.contains("sm-j320") ||
                        model.contains("sm-j32")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmJ530(model: String): Boolean {
                return model.contains("sm-j530")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmJ337(model: String): Boolean {
                return model.contains("sm-j337")
            }

            @JvmStatic
            fun isSmJ737(model: String): Boolean {
                return model.contains("sm-j737")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmG973f(model: String): Boolean {
                return model.contains("sm-g973f")
            }

            @JvmStatic
            fun isSmT395(model: String): Boolean {
                return model.contains("sm-t395")
            }

            @JvmStatic
            fun isSmT54(model: String): Boolean {
                return model.contains("sm-t54")
            }

            @JvmStatic
            fun isHuaweiGraOrAle(model: String): Boolean {
                // The "ale-" test has no "huawei " prefix, so it matches any model containing
                // "ale-".
                return model.contains("huawei gra-") ||
                        model.contains("ale-")
            }

            @JvmStatic
            fun isHuaweiVnsL(model: String): Boolean {
                return model.contains("huawei vns-l")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isLgDevice(model: String): Boolean {
                // The first five tests are substring matches, while "lgv34" and "vs995" must equal
                // the whole normalized name.
                return model.contains("lg-f800") ||
                        model.contains("lg-h91") ||
                        model.contains("lg-h99") ||
                        model.contains("lg-ls99") ||
                        model.contains("lg-us99") ||
                        model == "lgv34" ||
                        model == "vs995"
            }

            @JvmStatic
            fun isSmG390(model: String): Boolean {
                // Any name accepted by isSmG390f is also accepted here, because "sm-g390" is a
                // prefix of "sm-g390f".
                return model.contains("sm-g390")
            }

            @JvmStatic
            @Suppress("SameParameterValue")
            fun isSmG398fn(model: String): Boolean {
                return model.contains("sm-g398fn")
            }

            @JvmStatic
            fun isMi8(model: String): Boolean {
                // A substring match, so longer names containing "mi 8" also pass.
                return model.contains("mi 8")
            }

            @JvmStatic
            fun isSmA510(model: String): Boolean {
                return model.contains("sm-a510")
            }
        }
    }
}
