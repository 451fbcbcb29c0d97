/*
 * Grants a ticket all of its requested resource keys at once or none of them. A refused ticket
 * stays queued and retries by calling acquire again. Waiting raises its effective priority.
 * release drops both its holds and its queue entry.
 */
package com.ixrenex.squad.ai.planning

class ResourceLeases {
    private data class Request(val resources: Set<ResourceKey>, val priority: Int, val since: Long)
    private val held = linkedMapOf<ResourceKey, ExecutionTicket>()
    private val waiting = linkedMapOf<ExecutionTicket, Request>()

    fun acquire(ticket: ExecutionTicket, resources: Set<ResourceKey>, priority: Int, now: Long): Boolean {
        /**
         * Holding every key already succeeds at once without queueing, and so does an empty set.
         */
        if (resources.all { held[it] == ticket }) return true
        /**
         * Keeps the first call's time, so age builds up across retries.
         */
        waiting.putIfAbsent(ticket, Request(resources.toSet(), priority, now))
        val me = waiting.getValue(ticket)
        // A competing waiter goes first if its aged priority is higher, or on a tie if it queued earlier.
        val foreground = waiting.any { (candidate, request) ->
            candidate != ticket && request.resources.any { it in resources } && when {
                // Age adds one point per 20 ticks: priority 1 queued 60 ticks ago scores 4.
                request.priority + ((now - request.since) / 20.0) > priority + ((now - me.since) / 20.0) -> true
                request.priority == priority -> request.since <= me.since && waiting.keys.indexOf(candidate) < waiting.keys.indexOf(ticket)
                else -> false
            }
        }
        if (foreground || resources.any { held[it] != null && held[it] != ticket }) return false
        for (resource in resources) held[resource] = ticket
        waiting.remove(ticket)
        return true
    }

    fun release(ticket: ExecutionTicket) {
        for ((resource, owner) in held.entries.toList()) if (owner == ticket) held.remove(resource)
        waiting.remove(ticket)
    }

    fun owner(resource: ResourceKey): ExecutionTicket? = held[resource]
    val waitingCount: Int get() = waiting.size
}
