/*
 * Setter that LivingEntityMixin implements to write a living entity's useItemRemaining field.
 */
package com.nexus.nexuspowers.accessor;

public interface ILivingEntityAccessor {
    void setUseItemRemainingTicks(int ticks);
}
