/*
 * Wraps java.util.Timer so that each scheduled action gets its own timer thread, and then either
 * posts the action to the main looper's Handler or runs it on that timer thread. Each overload
 * builds a TimerTask, schedules it and returns it so the caller can cancel it.
 */
package com.ralvirex.driverapp.util

import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.TimerTask

//proxy for all the Java timer methods

object Timer
{
    // Bound to the main looper, so actions posted here run on the UI thread.
    private val handler = Handler(Looper.getMainLooper())

    // runs the action either on the main thread or directly on the timer thread
    private fun post(uiThread: Boolean, action: () -> Unit)  {
        if(uiThread)
            handler.post { action() }
        else action()
    }

    fun schedule(delay: Long, uiThread: Boolean = true, action: () -> Unit ): TimerTask {
        val timer = java.util.Timer()

        val task = object : TimerTask() {
            override fun run() {
                // The one-shot timer cancels itself before running the action, so its thread ends
                // after the single run.
                timer.cancel()
                post(uiThread,action)
            }

            // Cancelling the returned task also cancels its private timer, which stops that
            // timer's thread.
            override fun cancel(): Boolean {
                val result = super.cancel()
                timer.cancel()
                return result
            }
        }

        timer.schedule(task, delay)
        return task
    }

    // Same as passing uiThread true, so the action goes to the main thread.
    fun schedule(delay: Long, action: () -> Unit ): TimerTask {
        return schedule(delay, true, action)
    }

    fun schedule(time: Date, uiThread: Boolean = true, action: () -> Unit ): TimerTask {
        val timer = java.util.Timer()

        val task = object : TimerTask() {
            override fun run() {
                post(uiThread,action)
            }
        }
        timer.schedule(task, time)
        return task
    }

    fun schedule(delay: Long, period: Long, uiThread: Boolean = true,  action: () -> Unit ): TimerTask {
        val timer = java.util.Timer()

        val task = object : TimerTask() {
            override fun run() {
                post(uiThread,action)
            }

            override fun cancel(): Boolean {
                val result = super.cancel()
                timer.cancel()
                return result
            }
        }
        // Runs first after delay ms, then every period ms until the task is cancelled.
        timer.schedule(task, delay,period)
        return task
    }

    fun schedule(time: Date, period: Long, uiThread: Boolean = true, action: () -> Unit ): TimerTask {
        val timer = java.util.Timer()

        val task = object : TimerTask() {
            override fun run() {
                post(uiThread,action)
            }
        }
        timer.schedule(task, time,period)
        return task
    }




}
