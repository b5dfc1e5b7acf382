/*
 * Holds running-screen state as LiveData and counts elapsed seconds on a background Timer between
 * start and stop; onCleared stops the timer when the ViewModel is discarded.
 */
package com.belsara.klubrun.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.Timer
import java.util.TimerTask

class RunningViewModel : ViewModel() {
    var liveTime = MutableLiveData<Long>().apply {
        this.value = 0
    }
    private var mInitialTime: Long = 0
    var liveIsStart = MutableLiveData<Boolean>().apply {
        this.value = false
    }
    private var timer: Timer? = null
    var stepCount: Int = 0
    var liveTotalDistance = MutableLiveData<Double>().apply {this.value = 0.0}

    fun start() {
        // A timer left from an earlier start is cancelled, so time never counts twice.
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // This runs on the timer thread, hence postValue; each tick adds one, the first
                // coming one second after start.
                liveTime.postValue(liveTime.value!! + 1)
            }
        }, 1000, 1000)
    }

    fun stop() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    override fun onCleared() {
        stop()
    }
}
