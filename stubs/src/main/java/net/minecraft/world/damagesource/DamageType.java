// Stand-in for the host's net.minecraft.world.damagesource.DamageType.
package net.minecraft.world.damagesource;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;

public class DamageType {
    private final String msgId;
    private final float exhaustion;
    private final Set<TagKey<DamageType>> tags = new HashSet<>();

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public String msgId() { return msgId; }
    public float exhaustion() { return exhaustion; }
    /** Tags this type belongs to (the host fills them; DamageSource.is(TagKey) reads them). */
    public Set<TagKey<DamageType>> tags() { return tags; }

    @Override
    public String toString() { return "DamageType[msgId=" + msgId + ", exhaustion=" + exhaustion + "]"; }
}
