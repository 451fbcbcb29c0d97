package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.Aircraft
import java.util.UUID

/** One helicopter's crew, the squad it flies for if any, and the airframe's UUID. */
class AirUnit(val aircraft: Aircraft, val squad: UUID?, val vehicle: UUID)
