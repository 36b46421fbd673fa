package com.nexus.nexuspowers.registry

/**
 * Server-side work spread over ticks: one action after a delay, or one frame per tick. Ticked once
 * at the end of every server tick.
 */
object ParticleScheduler {
    private class Task(var delay: Int, val frames: Int, val step: (Int, Int) -> Boolean) {
        var frame = 0
    }

    private val tasks = mutableListOf<Task>()

    /**
     * Runs [action] on the [delayTicks]th tick from now (a delay of 0 or 1 runs on the next tick).
     */
    fun schedule(delayTicks: Int, action: () -> Unit) {
        tasks.add(Task(delayTicks, 1) { _, _ -> action(); false })
    }

    /**
     * Calls [frame] with (frame, total) once per tick, frames 0 until [frames]; returning false
     * stops it early.
     */
    fun scheduleProcedural(frames: Int, frame: (Int, Int) -> Boolean) {
        tasks.add(Task(0, frames, frame))
    }

    fun tick() {
        // A copy, since a running task may schedule more.
        for (task in tasks.toList()) {
            if (task.delay > 1) {
                task.delay--
                continue
            }
            if (!task.step(task.frame++, task.frames) || task.frame >= task.frames) tasks.remove(task)
        }
    }
}
