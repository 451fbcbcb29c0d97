package com.ixrenex.squad.ai.tactics

/**
 * Declared in the order a recon goes through. update never leaves REPORTED.
 */
enum class ReconStage {
    /** Heading for the staging ring, still a good way out. */
    STAGING,
    /** Stalking in until it is near enough to observe. */
    STALK,
    /** At the post, observing. */
    WATCH,
    /** Reporting in finished. */
    REPORTED,
}
