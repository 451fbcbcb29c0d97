package com.ixrenex.squad.network

/**
 * Holds the [ServerboundTransport] used to send packets to the server. It must be
 * set before anything is sent.
 */
object ServerboundPackets {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var transport: ServerboundTransport
}
