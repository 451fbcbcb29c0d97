/*
 * A single-method interface, so a lambda can serve as the transport.
 */
package com.ixrenex.squad.network

/**
 * Loader-agnostic sink for client→server packets. Client-side mod code only
 * ever talks to this interface.
 */
fun interface ServerboundTransport {
    fun send(payload: PacketPayload)
}
