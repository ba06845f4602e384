/*
 * Shows a live Camera2 preview in a TextureView and hands out upright bitmaps of its current
 * frame. open() picks a preview size and a rotation, then asks CameraManager to open the device;
 * callbacks on a private handler thread create the capture session and start a repeating preview
 * request. capture() copies the view's frame and rotates it by that rotation. close() clears alive
 * once and posts teardown to the camera thread, and callbacks that arrive afterwards close what
 * they receive. Failures inside callbacks go to reportFailure instead of being thrown.
 */
package jp.pelveno.caramel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

class AndroidAiCameraSession(
    private val context: Context,
    private val view: TextureView,
    private val cameraId: String,
    private val reportFailure: (String) -> Unit,
) : AutoCloseable {
    /**
     * Only close() sets this false, once; every callback checks it before keeping a device or
     * session.
     */
    private val alive = AtomicBoolean(true)
    /**
     * Started at construction; all camera callbacks and the teardown run on this looper.
     */
    private val thread = HandlerThread("caramel-ai-camera").apply { start() }
    private val handler = Handler(thread.looper)
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    // True from openCamera until its callback runs; close() then leaves the thread to that callback.
    @Volatile private var opening = false

    // Degrees that turn a captured frame upright for the current display.
    var rotation: Int = 0
        private set

    @SuppressLint("MissingPermission")
    fun open() {
        // Throws IllegalArgumentException before any camera or surface state is touched.
        require(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
        val manager = context.getSystemService(CameraManager::class.java)
        val characteristics = manager.getCameraCharacteristics(cameraId)
        val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = streamMap?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        // Largest area within 1920x1080, e.g. 4032x3024, 1920x1080 and 1280x720 give 1920x1080;
        // with none fitting, the first listed size; with no sizes, an error. Long products keep
        // the comparison from overflowing.
        val preview = sizes
            .filter { it.width <= 1920 && it.height <= 1080 }
            .maxByOrNull { it.width.toLong() * it.height.toLong() } ?: sizes.firstOrNull()
            ?: error("カメラの画像サイズを確認できません。")
        // Null until the TextureView's surface is available, so open() must wait for it.
        val texture = view.surfaceTexture ?: error("カメラの表示先を準備できません。")
        texture.setDefaultBufferSize(preview.width, preview.height)
        surface = Surface(texture)

        val sensorRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val displayRotation = when (view.display?.rotation ?: android.view.Surface.ROTATION_0) {
            android.view.Surface.ROTATION_90 -> 90
            android.view.Surface.ROTATION_180 -> 180
            android.view.Surface.ROTATION_270 -> 270
            else -> 0
        }
        // E.g. sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180; adding 360 keeps the
        // result in 0..359.
        rotation = (sensorRotation - displayRotation + 360) % 360

        // Set before openCamera so a close() in between leaves quitting the thread to the
        // callback.
        opening = true
        try {
            manager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        opening = false
                        // close() already ran and skipped quitting because opening was true, so
                        // the thread is quit here.
                        if (!alive.get()) {
                            device.close()
                            thread.quitSafely()
                            return
                        }
                        camera = device
                        @Suppress("DEPRECATION")
                        device.createCaptureSession(
                            listOf(surface!!),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(value: CameraCaptureSession) {
                                    // A session configured after close() is closed rather than
                                    // stored, since teardown has already run.
                                    if (!alive.get()) {
                                        value.close()
                                        return
                                    }
                                    session = value
                                    try {
                                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                            addTarget(surface!!)
                                            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                        }.build()
                                        // Keeps frames flowing into the view's texture; capture()
                                        // reads them from the view, not from this request.
                                        value.setRepeatingRequest(request, null, handler)
                                    } catch (e: Exception) {
                                        reportFailure("カメラのプレビューを開始できません。")
                                    }
                                }

                                override fun onConfigureFailed(value: CameraCaptureSession) {
                                    reportFailure("カメラの表示を準備できません。")
                                }
                            },
                            handler,
                        )
                    }

                    override fun onDisconnected(device: CameraDevice) {
                        opening = false
                        device.close()
                        // After close() this is the late callback, so it quits the thread instead
                        // of reporting.
                        if (alive.get()) reportFailure("カメラの接続が切れました。") else thread.quitSafely()
                    }

                    override fun onError(device: CameraDevice, error: Int) {
                        opening = false
                        device.close()
                        if (alive.get()) reportFailure("カメラを利用できません。他のアプリと端末の許可を確認してください。") else thread.quitSafely()
                    }
                },
                handler,
            )
        } catch (e: Exception) {
            // No callback will come after openCamera throws, so close() must be free to quit the
            // thread itself.
            opening = false
            throw e
        }
    }

    fun capture(): Bitmap {
        require(alive.get())
        // A copy of the frame at the view's size.
        val bitmap = view.bitmap ?: error("カメラの実画像を取得できません。")
        val value = rotation
        // With no rotation the caller gets this bitmap directly; otherwise it gets a rotated copy
        // and the source is recycled.
        if (value == 0) return bitmap
        return try {
            val matrix = Matrix().apply { postRotate(value.toFloat()) }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } finally {
            bitmap.recycle()
        }
    }

    override fun close() {
        // Makes any later call a no-op.
        if (!alive.compareAndSet(true, false)) return
        // Runs on the camera thread after any open callback already running, so a device that
        // callback keeps is closed here.
        handler.post {
            session?.close()
            camera?.close()
            surface?.release()
            // quitSafely lets callbacks already queued still run; they see alive as false and close
            // what they receive. While the camera is still opening, its callback quits instead.
            if (!opening) thread.quitSafely()
        }
    }
}
