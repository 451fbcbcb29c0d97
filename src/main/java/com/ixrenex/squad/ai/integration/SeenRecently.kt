package com.ixrenex.squad.ai.integration

/**
 * An entry of the native tactics' seen-recently cache ([NativeTactics.World.seen]). Nothing fills
 * the cache yet; the world only clears it.
 */
class SeenRecently
