/*
 * Points the client gun-pose port at SbwGunPoses, then sets up static gun rendering.
 */
package com.ixrenex.squad.integration.sbw.client

import com.ixrenex.squad.domain.port.ClientPorts

/** Installs client-side SBW rendering ports. */
object SbwClientPorts {
    fun install() {
        ClientPorts.gunPoses = SbwGunPoses
        SbwStaticGunRendering.install()
    }
}
