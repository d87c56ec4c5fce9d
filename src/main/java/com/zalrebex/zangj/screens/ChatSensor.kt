/*
 * Detects a raise-to-ear gesture from accelerometer readings (or gravity plus linear acceleration)
 * and the proximity sensor, and reacts by moving voice-message playback to the earpiece or by
 * starting a sensor-triggered recording. startRaiseToEarSensors must run first: it stores the
 * presenter and record-state listeners that near() and far() dereference, resets the motion state
 * and registers this object for sensor events. Each onSensorChanged call updates the gravity and
 * linear acceleration vectors and advances a two-phase counter: an upward push, then a downward
 * stop. When that gesture completes with the phone upright and the proximity sensor covered, it
 * calls near(); uncovering the sensor calls far(). A proximity wake lock is held from near() to
 * far(), and stopRaiseToEarSensors unregisters the listeners and releases the lock.
 */
package com.zalrebex.zangj.screens

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import com.zalrebex.zangj.ZangiApplication
import com.zalrebex.zangj.interfaces.ChatSensorPresenterListener
import com.zalrebex.zangj.interfaces.ChatStateListener
import com.zalrebex.zangj.core.contacts.Logger
import com.zalrebex.zangj.core.signal.AVSession
import com.zalrebex.zangj.screens.sms.ConversationFragment
import com.zalrebex.zangj.smiley.DimensionUtils
import com.zalrebex.zangj.voice.VoiceMessageRecorder

/**
 * Raise-to-ear handling for voice messages: uses the proximity and motion sensors
 * to detect the phone being lifted to the ear. While a voice message plays, audio is
 * moved to the earpiece; otherwise a recording is started, and it is finished again
 * once the phone is taken away from the ear.
 */
class ChatSensor : SensorEventListener {

    companion object {
        private val TAG = ChatSensor::class.java.canonicalName
        // 30 ms between sensor events (~33 Hz)
        private val SUMPLING_PERIOD_US = 30000
    }

    private var raiseChat: Activity? = null

    private var proximity: Sensor? = null
    private var accelerometer: Sensor? = null

    private var presenterListener: ChatSensorPresenterListener? = null
    private var chatRecordStateListener: ChatStateListener? = null

    /**
     * If the application returns no sensor manager, init skips sensor lookup, so every sensor
     * stays null and startRaiseToEarSensors never registers anything.
     */
    private var sensorManager: SensorManager? = ZangiApplication.getSensorManager()
    /**
     * This wake-lock type turns the screen off while something covers the proximity sensor, so a
     * cheek against the display cannot press buttons.
     */
    private val proximityWakeLock: PowerManager.WakeLock =
        ZangiApplication.getPowerManager().newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity")
    private val vibrator: Vibrator = ZangiApplication.getVibratorManager()
    /**
     * Becomes true once the proximity sensor reports two different readings and is never reset.
     * Until then, proximityTouched stays false and the wake lock is never taken.
     */
    private var proximityHasDifferentValues: Boolean = false
    /**
     * Set by near() and cleared by far(). far() acts only while it is true, so each near() is
     * followed by at most one far() reaction.
     */
    private var isNear: Boolean = false

    init {
        if (sensorManager != null) {
            this.createSensorEventListener()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used
    }

    /**
     * The last projected acceleration; a sample counts only when it and this value share a sign,
     * so one noisy reading cannot advance the gesture.
     */
    private var previousAccValue: Float = 0f

    // Consecutive samples counted while the phone moves up, then back down
    private var raisedToTop: Int = 0
    private var raisedToBack: Int = 0
    // Weak samples seen during a movement; resets the detection at 10
    private var countLess: Int = 0
    // Time (ms) when the down movement completed
    private var timeSinceRaise: Long = 0L
    /**
     * Recomputed for every motion event from gravityFast; the trigger in onSensorChanged requires
     * it.
     */
    private var accelerometerVertical: Boolean = false
    private var raiseToEarRecord: Boolean = false
    private var useFrontSpeaker: Boolean = false

    /**
     * Timestamp of the previous accelerometer event in nanoseconds; 0 marks the first event after
     * a start, which gets a fixed filter weight.
     */
    private var lastTimestamp: Long = 0L
    private val gravity: FloatArray = FloatArray(3)
    /**
     * A blend of 80% filtered gravity and 20% raw reading, so it follows tilting faster than
     * gravity; it is only used for the upright check.
     */
    private val gravityFast: FloatArray = FloatArray(3)
    private val linearAcceleration: FloatArray = FloatArray(3)
    /**
     * -100 marks that no proximity reading has arrived yet.
     */
    private var lastProximityValue: Float = -100f
    private var proximityTouched: Boolean = false

    private var linearSensor: Sensor? = null
    private var gravitySensor: Sensor? = null
    private var sensorsStarted: Boolean = false

    private fun createSensorEventListener() {
        this.initializeSensors()
    }

    private fun initializeSensors() {
        // Any of these lookups can return null on devices without that sensor; registerSensors and
        // unregisterSensors skip the null ones, except proximity, which startRaiseToEarSensors
        // requires.
        proximity = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        linearSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)

        try {
            val phoneStateListener = PhoneStateListener()
            val telephonyManager = ZangiApplication.getTelephonyManager()
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
        }
    }

    private fun registerSensors(sensorEventListener: SensorEventListener) {
        if (gravitySensor != null) {
            sensorManager!!.registerListener(sensorEventListener, gravitySensor, SUMPLING_PERIOD_US)
        }
        if (linearSensor != null) {
            sensorManager!!.registerListener(sensorEventListener, linearSensor, SUMPLING_PERIOD_US)
        }
        if (accelerometer != null) {
            sensorManager!!.registerListener(sensorEventListener, accelerometer, SUMPLING_PERIOD_US)
        }
        // Proximity is registered last and without a null check, because startRaiseToEarSensors
        // only calls this after confirming proximity exists.
        sensorManager!!.registerListener(sensorEventListener, proximity, SUMPLING_PERIOD_US)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor == proximity) {
            // The first reading is only stored; a sensor that never changes its value is never
            // treated as covered.
            if (lastProximityValue == -100f) {
                lastProximityValue = event.values[0]
            } else if (lastProximityValue != event.values[0]) {
                proximityHasDifferentValues = true
            }
            if (proximityHasDifferentValues) {
                proximityTouched = isNearToSensor(event.values[0])
            }
        } else if (event.sensor == accelerometer) {
            // Low-pass filter separates gravity from the raw accelerometer signal
            val alpha: Double = if (lastTimestamp == 0L) {
                0.98
            } else {
                // The filter weight shrinks as the gap between events grows; with events 30 ms
                // apart, alpha = 1 / (1 + 0.03) ≈ 0.971, so each new sample contributes about 3%.
                1.0 / (1.0 + (event.timestamp - lastTimestamp).toDouble() / 1_000_000_000.0)
            }
            lastTimestamp = event.timestamp
            gravity[0] = (alpha * gravity[0] + (1 - alpha) * event.values[0]).toFloat()
            gravity[1] = (alpha * gravity[1] + (1 - alpha) * event.values[1]).toFloat()
            gravity[2] = (alpha * gravity[2] + (1 - alpha) * event.values[2]).toFloat()

            val deltaFactor = 0.8f
            gravityFast[0] = deltaFactor * gravity[0] + (1 - deltaFactor) * event.values[0]
            gravityFast[1] = deltaFactor * gravity[1] + (1 - deltaFactor) * event.values[1]
            gravityFast[2] = deltaFactor * gravity[2] + (1 - deltaFactor) * event.values[2]

            // Linear acceleration is the raw reading minus the filtered gravity estimate.
            linearAcceleration[0] = event.values[0] - gravity[0]
            linearAcceleration[1] = event.values[1] - gravity[1]
            linearAcceleration[2] = event.values[2] - gravity[2]
        } else if (event.sensor == linearSensor) {
            // The hardware linear-acceleration sensor overwrites the derived vector. When
            // accelerometer events are also registered, the latest event of either kind wins.
            linearAcceleration[0] = event.values[0]
            linearAcceleration[1] = event.values[1]
            linearAcceleration[2] = event.values[2]
        } else if (event.sensor == gravitySensor) {
            // The hardware gravity sensor replaces both the slow and the fast estimate with the
            // same value.
            gravity[0] = event.values[0]
            gravityFast[0] = gravity[0]
            gravity[1] = event.values[1]
            gravityFast[1] = gravity[1]
            gravity[2] = event.values[2]
            gravityFast[2] = gravity[2]
        }

        // Example: gravity (0, 9.8, 0) and linear acceleration (0, 2, 0) give 19.6, which is above
        // the 15 threshold and counts as an upward push sample.
        if (event.sensor == linearSensor || event.sensor == gravitySensor || event.sensor == accelerometer) {
            // Acceleration along the gravity axis
            val value = gravity[0] * linearAcceleration[0] +
                    gravity[1] * linearAcceleration[1] +
                    gravity[2] * linearAcceleration[2]
            // After the downward phase completes, the counters freeze until the trigger fires or
            // the one-second expiry below clears them.
            if (raisedToBack != 6) {
                if (value > 0 && previousAccValue > 0) {
                    // Upward phase: six strong samples above 15 are needed, and only while the
                    // proximity sensor is still uncovered, so the lift must start away from the
                    // ear.
                    if (value > 15f && raisedToBack == 0) {
                        if (raisedToTop < 6 && !proximityTouched) {
                            raisedToTop++
                            if (raisedToTop == 6) {
                                countLess = 0
                            }
                        }
                    } else {
                        if (value < 15f) {
                            countLess++
                        }
                        // A weak positive sample before six strong ones restarts the whole
                        // gesture. So does a positive sample during the downward phase, or ten
                        // weak samples after the upward phase.
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToBack = 0
                            raisedToTop = 0
                            countLess = 0
                        }
                    }
                } else if (value < 0 && previousAccValue < 0) {
                    // Downward phase: only after a complete upward phase, six strong samples below
                    // -15 mark the stop at the ear and start the expiry clock.
                    if (raisedToTop == 6 && value < -15f) {
                        if (raisedToBack < 6) {
                            raisedToBack++
                            if (raisedToBack == 6) {
                                raisedToTop = 0
                                countLess = 0
                                timeSinceRaise = System.currentTimeMillis()
                            }
                        }
                    } else {
                        if (value > -15f) {
                            countLess++
                        }
                        // A weak negative sample before the upward phase is complete resets
                        // everything. So does ten weak samples, or a negative sample arriving
                        // while a downward phase is already partly counted.
                        if (countLess == 10 || raisedToTop != 6 || raisedToBack != 0) {
                            raisedToTop = 0
                            raisedToBack = 0
                            countLess = 0
                        }
                    }
                }
            }
            previousAccValue = value
            // Upright check. For example, gravityFast (3, 8, 1) passes, while a phone flat on a
            // table, about (0, 0, 9.8), fails both the y > 2.5 and |z| < 4 tests.
            accelerometerVertical = gravityFast[1] > 2.5f && Math.abs(gravityFast[2]) < 4.0f && Math.abs(gravityFast[0]) > 1.5f
        }
        // All three conditions must hold in the same event. Resetting the counters afterwards
        // makes one gesture trigger near() only once.
        if (raisedToBack == 6 && accelerometerVertical && proximityTouched) {
            near()
            if (raiseToEarRecord) {
                useFrontSpeaker = true
                raiseToEarRecord = true
                useFrontSpeaker = false
            }
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
        } else if (!proximityTouched) {
            far()
            if (raiseToEarRecord) {
                raiseToEarRecord = false
            } else if (useFrontSpeaker) {
                useFrontSpeaker = false
            }
        }
        // A completed raise expires after one second
        if (timeSinceRaise != 0L && raisedToBack == 6 && Math.abs(System.currentTimeMillis() - timeSinceRaise) > 1000) {
            raisedToBack = 0
            raisedToTop = 0
            countLess = 0
            timeSinceRaise = 0L
        }
    }

    /**
     * Whether the proximity reading counts as near
     */
    private fun isNearToSensor(value: Float): Boolean {
        // Example: with a maximum range of 5 cm, a reading of 0 is near and 5 is far. A binary
        // sensor reporting 0 or 1 with a maximum range of 1 treats 1 as far because it equals the
        // maximum.
        val MAX_SENSOR = 5F
        return value < MAX_SENSOR && value != proximity!!.maximumRange
    }

    /**
     * Unregisters from sensors
     */
    private fun unregisterSensors(sensorEventListener: SensorEventListener) {
        // Mirrors registerSensors, so the same null sensors are skipped.
        if (linearSensor != null) sensorManager!!.unregisterListener(sensorEventListener, linearSensor)
        if (gravitySensor != null) sensorManager!!.unregisterListener(sensorEventListener, gravitySensor)
        if (accelerometer != null) sensorManager!!.unregisterListener(sensorEventListener, accelerometer)
        sensorManager!!.unregisterListener(sensorEventListener, proximity)
    }

    /**
     * Switches the audio output
     * @param speaker true routes audio to the speakerphone, false turns the speakerphone off
     */
    private fun setAudioMode(speaker: Boolean) {
        // The audio manager is obtained through the conversation activity held by ScreenHolder.
        val activity: ConversationActivity? = ScreenHolder.ActivityHolder.getConversationActivity()
        val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Communication mode is set first; with speaker false the speakerphone is turned off,
        // which moves playback away from the loudspeaker.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (speaker) {
            audioManager.isWiredHeadsetOn = false
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.isWiredHeadsetOn = true
        }
    }

    /**
     * Handles the device being raised to the ear
     */
    private fun near() {
        // Nothing happens during an active AV session or while the record-state listener reports
        // busy. The listener is dereferenced with !!, so it must have been set by
        // startRaiseToEarSensors.
        if (!AVSession.isSessionActive() && !chatRecordStateListener!!.isBusy) {
            // Playback takes priority: if the last playback state is IN_PLAY, audio is switched
            // instead of starting a recording.
            val gotIsPlaying = (BaseScreenFragment.getVoiceRecorder().lastInfo == VoiceMessageRecorder.PlaybackState.IN_PLAY)
            if (gotIsPlaying) {
                Logger.i(TAG, "near() PLAYING")
                setAudioMode(false)
                if (proximityHasDifferentValues) {
                    if (!proximityWakeLock.isHeld) {
                        proximityWakeLock.acquire()
                    }
                }
                isNear = true
                presenterListener?.onRaiseNear()
            } else if (chatRecordStateListener!!.recordState == ConversationFragment.RecordState.NONE &&
                (BaseScreenFragment.getVoiceRecorder().currentInfo != VoiceMessageRecorder.PlaybackState.RECORDING)) {
                Logger.i(TAG, "near() RECORDING")
                isNear = true
                presenterListener?.onRaiseNear()
                presenterListener?.onRaiseRecord(ConversationFragment.RecordTrigger.SENSOR)
                // If the presenter did not actually start the recorder, the method returns early,
                // so neither the vibration nor the wake lock happens.
                if (BaseScreenFragment.getVoiceRecorder().isRecording) {
                    startVibrate()
                } else {
                    return
                }
                if (proximityHasDifferentValues) {
                    if (!proximityWakeLock.isHeld) {
                        proximityWakeLock.acquire()
                    }
                }
            }
        }
    }

    /**
     * Handles the device being taken away from the ear
     */
    private fun far() {
        if (!chatRecordStateListener!!.isBusy && isNear) {
            // The lock is released before either branch, so the screen comes back on even if
            // neither branch applies.
            if (proximityHasDifferentValues && proximityWakeLock.isHeld) {
                proximityWakeLock.release()
            }
            val gotIsPlaying = BaseScreenFragment.getVoiceRecorder().lastInfo == VoiceMessageRecorder.PlaybackState.IN_PLAY
            if (gotIsPlaying) {
                Logger.i(TAG, "far() PLAYING")
                // Playback returns to the speakerphone, the recorder is released and the presenter
                // is told that both the raise and the playback ended.
                setAudioMode(true)
                isNear = false
                presenterListener?.onRaiseFar()
                BaseScreenFragment.getVoiceRecorder().release()
                presenterListener?.onRaiseEnd()
                isNear = false
            } else if (chatRecordStateListener?.recordState == ConversationFragment.RecordState.NONE &&
                (BaseScreenFragment.getVoiceRecorder().currentInfo == VoiceMessageRecorder.PlaybackState.RECORDING)) {
                Logger.i(TAG, "far() RECORDING")
                isNear = false
                // Recording is stopped 350 ms later. The duration is read from the file only after
                // the recorder stops (its startRecording ends a recording, hasFile deletes one).
                Handler().postDelayed({
                    BaseScreenFragment.getVoiceRecorder().startRecording()
                    val duration = DimensionUtils.toSeconds(BaseScreenFragment.getVoiceRecorder().getFileDuration(BaseScreenFragment.getVoiceRecorder().outputPath).toLong()).toLong()
                    // The file duration is converted by DimensionUtils.toSeconds and truncated to
                    // whole seconds, so anything under one full second takes the discard path.
                    if (duration >= 1) {
                        presenterListener?.onRecordFinished()
                    } else {
                        // Records shorter than one second are discarded
                        BaseScreenFragment.getVoiceRecorder().hasFile(BaseScreenFragment.getVoiceRecorder().outputPath)
                    }
                }, 350)
                isNear = false
                startVibrate()
            }
        }
    }

    /**
     * Starts sensors to track device state (raise to ear functionality)
     * Only starts if sensors are not already running
     */
    fun startRaiseToEarSensors(presenterListener: ChatSensorPresenterListener, chatRecordStateListener: ChatStateListener) {
        // Check if required sensors are available
        if ((accelerometer != null || gravitySensor != null && linearSensor != null) &&
            proximity != null) {
            Logger.i(TAG, "startRaiseToEarSensors")
            
            // Store listeners for raise-to-ear functionality
            this.presenterListener = presenterListener
            // Listeners are replaced on every call, even when the sensors are already running.
            this.chatRecordStateListener = chatRecordStateListener
            
            // Only start if not already started
            if (!sensorsStarted) {
                // Reset sensor data
                for (i in 0..2) {
                    gravity[i] = 0f
                    linearAcceleration[i] = 0f
                    gravityFast[i] = 0f
                }
                lastTimestamp = 0L
                previousAccValue = 0f
                raisedToTop = 0
                countLess = 0
                raisedToBack = 0
                
                // Register sensors
                this.registerSensors(this)
                sensorsStarted = true
            }
        }
    }
    
    /**
     * Stops sensors that track device state (raise to ear functionality)
     * Only stops if sensors are currently running
     */
    fun stopRaiseToEarSensors() {
        // Only stop if sensors are running
        if (sensorsStarted && 
            (accelerometer != null || gravitySensor != null && linearSensor != null) &&
            proximity != null) {
            Logger.i(TAG, "stopRaiseToEarSensors")
            // Transient gesture flags are cleared here, but the counters and the filters are only
            // reset by the next start.
            raiseChat = null
            sensorsStarted = false
            accelerometerVertical = false
            proximityTouched = false
            raiseToEarRecord = false
            useFrontSpeaker = false

            // Unregister sensors
            this.unregisterSensors(this)
            // Releases the lock in case the sensors stop while the phone is still near the ear and
            // far() never ran.
            if (proximityHasDifferentValues && proximityWakeLock.isHeld) {
                proximityWakeLock.release()
            }
        }
    }


    /**
     * Runs vibrator for 50 milliseconds
     */
    fun startVibrate() {
        // Vibration failures are caught and logged, so a missing or restricted vibrator does not
        // interrupt the sensor callback.
        try {
            vibrator.vibrate(50)
        } catch (e: Exception) {
            Logger.e(TAG, e.toString())
        }
    }
}
