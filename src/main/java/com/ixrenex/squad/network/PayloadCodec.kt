package com.ixrenex.squad.network

import net.minecraft.network.FriendlyByteBuf

/** Writes a payload to and reads it from a [FriendlyByteBuf]. */
class PayloadCodec<T>(
    val encode: (FriendlyByteBuf, T) -> Unit,
    val decode: (FriendlyByteBuf) -> T,
)
