// Stand-in for Minecraft's DamageSources: the game's own damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    /**
     * Built in place as direct holders, not read from the damage type registry.
     */
    private final DamageSource inFire = new DamageSource(Holder.direct(new DamageType("inFire", 0.1F)));
    private final DamageSource onFire = new DamageSource(Holder.direct(new DamageType("onFire", 0)));
    private final DamageSource lightningBolt = new DamageSource(Holder.direct(new DamageType("lightningBolt", 0.1F)));
    private final Holder<DamageType> explosion = Holder.direct(new DamageType("explosion", 0.1F));

    public DamageSource inFire() {
        return inFire;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource lightningBolt() {
        return lightningBolt;
    }

    public DamageSource explosion(Entity source) {
        return new DamageSource(explosion, source);
    }
}
