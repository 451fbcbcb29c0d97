// Stand-in for the host (the weapons mod): a gun of a kind (semi-automatic, automatic or launcher), with
// its magazine and the damage of a round; its rounds live in its GunData.
package com.atsuishio.superbwarfare.item.gun;

import net.minecraft.world.item.Item;

public class GunItem extends Item {
    /** How the gun fires: a round a pull, rounds while held, or an anti-armour launch. */
    public enum Kind { SEMI_AUTOMATIC, AUTOMATIC, LAUNCHER }

    private final int magazine;
    private final Kind kind;
    private final float damage;

    public GunItem(Properties properties, int magazine) {
        this(properties, magazine, Kind.SEMI_AUTOMATIC, 6.0f);
    }

    public GunItem(Properties properties, int magazine, Kind kind, float damage) {
        super(properties);
        this.magazine = magazine;
        this.kind = kind;
        this.damage = damage;
    }

    /** Rounds a full magazine holds. */
    public int getMagazine() {
        return magazine;
    }

    public Kind getKind() {
        return kind;
    }

    /** The damage a round deals to what it hits. */
    public float getDamage() {
        return damage;
    }
}
