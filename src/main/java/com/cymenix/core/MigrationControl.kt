/*
 * Gives a worker thread cooperative pause and cancel. The worker calls checkpoint, which blocks
 * while paused and throws once cancelled or interrupted, and pause and cancel wake any waiters.
 */
package com.cymenix.core

class MigrationControl {
    @Volatile var paused=false
        private set
    @Volatile var cancelled=false
        private set
    private val monitor=Object()
    /**
     * Pausing is ignored after cancel, so cancellation cannot be undone.
     */
    fun pause(value:Boolean)=synchronized(monitor){if(!cancelled)paused=value;monitor.notifyAll()}
    fun cancel()=synchronized(monitor){cancelled=true;paused=false;monitor.notifyAll()}
    fun checkpoint()=synchronized(monitor){while(paused&&!cancelled)monitor.wait();if(cancelled||Thread.currentThread().isInterrupted)throw InterruptedException("")}
}
