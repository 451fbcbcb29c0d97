package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey
import java.util.UUID

/**
 * PATIENT must be present for MedicalCare.treats to allow treatment.
 */
object MedicalFacts {
    /** The patient the current medical treatment serves. */
    val PATIENT: FactKey<UUID> = FactKey("medic.patient", UUID::class.java)
}
