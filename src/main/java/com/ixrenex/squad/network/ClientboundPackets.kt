package com.ixrenex.squad.network

/**
 * Holds the [ClientboundTransport] used to send packets to clients. It must be
 * set before anything is sent.
 */
object ClientboundPackets {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var transport: ClientboundTransport
}
