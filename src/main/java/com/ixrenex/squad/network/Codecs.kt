/*
 * Fixes RegistryFriendlyByteBuf as the buffer type for every stream codec the payloads use.
 * Vanilla codecs declared over other buffer types are cast through widen, and the factory helpers
 * forward to the matching StreamCodec builders with that buffer type already bound. Payloads then
 * build their codecs from these pieces.
 */
package com.ixrenex.squad.network

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/** Mod-internal helpers wrapping MC's StreamCodec composites with our buffer type. */
object Codecs {
    /**
     * Variable-length encoding at 7 bits per byte, so 5 takes one byte, 300 takes two and negative
     * values take five.
     */
    val VAR_INT: StreamCodec<RegistryFriendlyByteBuf, Int> = widen(ByteBufCodecs.VAR_INT)
    val BOOL: StreamCodec<RegistryFriendlyByteBuf, Boolean> = widen(ByteBufCodecs.BOOL)
    /**
     * Written as a length prefix followed by the UTF-8 bytes.
     */
    val STRING: StreamCodec<RegistryFriendlyByteBuf, String> = widen(ByteBufCodecs.STRING_UTF8)
    val COMPOUND_TAG: StreamCodec<RegistryFriendlyByteBuf, CompoundTag> = widen(ByteBufCodecs.COMPOUND_TAG)
    val BLOCK_POS: StreamCodec<RegistryFriendlyByteBuf, BlockPos> = widen(BlockPos.STREAM_CODEC)

    /**
     * Generics are erased, so this cast does no runtime check and only changes the declared buffer
     * type; the wrapped codec still calls just the methods of its own declared buffer type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> widen(c: StreamCodec<*, T>): StreamCodec<RegistryFriendlyByteBuf, T> =
        c as StreamCodec<RegistryFriendlyByteBuf, T>

    /**
     * Writes no bytes and always decodes to the given instance.
     */
    fun <T> unit(instance: T): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.unit(instance)

    /**
     * The lambdas adapt the Kotlin function types to the encoder and decoder interfaces
     * StreamCodec.of expects; the encoder and decoder must read and write the same fields in the
     * same order.
     */
    fun <T> of(
        encoder: (RegistryFriendlyByteBuf, T) -> Unit,
        decoder: (RegistryFriendlyByteBuf) -> T
    ): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.of({ buf, v -> encoder(buf, v) }, { buf -> decoder(buf) })

    fun <A, T> composite(
        a: StreamCodec<RegistryFriendlyByteBuf, A>,
        getA: (T) -> A,
        build: (A) -> T
    ): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.composite(a, getA, build)

    /**
     * Fields are written in argument order, a then b, and read back in that order before build
     * receives them as (A, B).
     */
    fun <A, B, T> composite(
        a: StreamCodec<RegistryFriendlyByteBuf, A>,
        getA: (T) -> A,
        b: StreamCodec<RegistryFriendlyByteBuf, B>,
        getB: (T) -> B,
        build: (A, B) -> T
    ): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.composite(a, getA, b, getB, build)

    fun <A, B, C, T> composite(
        a: StreamCodec<RegistryFriendlyByteBuf, A>,
        getA: (T) -> A,
        b: StreamCodec<RegistryFriendlyByteBuf, B>,
        getB: (T) -> B,
        c: StreamCodec<RegistryFriendlyByteBuf, C>,
        getC: (T) -> C,
        build: (A, B, C) -> T
    ): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.composite(a, getA, b, getB, c, getC, build)

    /**
     * Same rule as the smaller overloads: a, b, c, d are encoded and decoded in sequence, so
     * reordering the pairs changes the byte layout.
     */
    fun <A, B, C, D, T> composite(
        a: StreamCodec<RegistryFriendlyByteBuf, A>,
        getA: (T) -> A,
        b: StreamCodec<RegistryFriendlyByteBuf, B>,
        getB: (T) -> B,
        c: StreamCodec<RegistryFriendlyByteBuf, C>,
        getC: (T) -> C,
        d: StreamCodec<RegistryFriendlyByteBuf, D>,
        getD: (T) -> D,
        build: (A, B, C, D) -> T
    ): StreamCodec<RegistryFriendlyByteBuf, T> =
        StreamCodec.composite(a, getA, b, getB, c, getC, d, getD, build)
}
