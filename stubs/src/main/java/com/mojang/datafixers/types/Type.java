// Stand-in for DataFixerUpper, shipped with Minecraft: the type of a data version's data.
package com.mojang.datafixers.types;

/**
 * Empty, unlike DataFixerUpper's Type.
 */
public abstract class Type<A> {
}
