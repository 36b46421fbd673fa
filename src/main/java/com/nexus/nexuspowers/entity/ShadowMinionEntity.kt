/*
 * Builds a hostile mob that serves one player. bindTo stores that player's UUID and a pale flag,
 * and the targeting goal set up in m_8099_ hunts living entities that isValidPrey accepts. m_7307_
 * counts the master and other minions as allies, so targeting and alliance use the same
 * exclusions. masterUuid is a plain field kept through the "ShadowMaster" NBT key, while
 * paleVariant is stored in synched entity data under PALE. On the server, m_8107_ checks the
 * master every 20 ticks and removes the minion once it is past tick 200 with no living master.
 */
package com.nexus.nexuspowers.entity

import java.util.UUID

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.goal.FloatGoal
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal
import net.minecraft.world.entity.ai.goal.RandomStrollGoal
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level

class ShadowMinionEntity : Monster {
    /**
     * Null until bindTo or m_7378_ sets it. While it is null, m_8107_ finds no owner, so the
     * minion is removed at the first check after f_19797_ passes 200.
     */
    private var masterUuid: UUID? = null

    constructor(type: EntityType<out ShadowMinionEntity>, level: Level) : super(type, level)
    constructor(type: EntityType<ShadowMinionEntity>, level: Level, @Suppress("UNUSED_PARAMETER") unused: Unit = Unit) : super(type, level)

    /**
     * The UUID and the pale flag are set before m_21530_ runs. paleVariant writes into f_19804_,
     * so this must be called on an entity whose m_8097_ has already defined PALE.
     */
    fun bindTo(master: Player, pale: Boolean) {
        masterUuid = master.m_20148_()
        paleVariant = pale
        this.m_21530_()
    }

    /**
     * Fills two selectors. f_21345_ gets float, melee, stroll and two look goals, and lower
     * numbers are tried first. f_21346_ gets one targeting goal at priority 1, which scans
     * LivingEntity with the arguments 5, true and false and filters candidates through
     * isValidPrey, the same check m_6779_ applies.
     */
    override fun m_8099_() {
        f_21345_.m_25352_(0, FloatGoal(this))
        f_21345_.m_25352_(2, MeleeAttackGoal(this, 1.28, true))
        f_21345_.m_25352_(6, RandomStrollGoal(this, 0.9))
        f_21345_.m_25352_(7, LookAtPlayerGoal(this, LivingEntity::class.java, 10f))
        f_21345_.m_25352_(8, RandomLookAroundGoal(this))
        f_21346_.m_25352_(
            1,
            NearestAttackableTargetGoal(
                this,
                LivingEntity::class.java,
                5,
                true,
                false,
            ) { candidate ->
                isValidPrey(candidate)
            },
        )
    }

    /**
     * Returns true for the entity whose m_20148_ equals masterUuid and for every
     * ShadowMinionEntity, so minions are allied with each other. Anything else falls back to the
     * superclass answer.
     */
    override fun m_7307_(entity: Entity): Boolean {
        if (entity.m_20148_() == masterUuid) return true
        if (entity is ShadowMinionEntity) return true
        return super.m_7307_(entity)
    }

    /**
     * A target passes only if isValidPrey and the superclass check both hold. The local check runs
     * first and short-circuits.
     */
    override fun m_6779_(target: LivingEntity) = isValidPrey(target) && super.m_6779_(target)

    /**
     * Rejects, in this order: null, a candidate whose m_6084_ is false, the minion itself, any
     * other minion, the master, and a Player whose m_5833_ is true. Every other living entity is
     * prey, including players not bound to this minion.
     */
    private fun isValidPrey(candidate: LivingEntity?) = candidate != null && candidate.m_6084_() && candidate !== this && candidate !is ShadowMinionEntity && candidate.m_20148_() != masterUuid && (candidate !is Player || !candidate.m_5833_())

    /**
     * Has no backing field. Reads and writes go through f_19804_ with the PALE accessor, which
     * m_8097_ registers with a default of false.
     */
    var paleVariant: Boolean
        get() = f_19804_.m_135370_(PALE)
        set(value) = f_19804_.m_135381_(PALE, value)

    override fun m_8107_() {
        super.m_8107_()
        // Despawn once the master is gone or dead, after a short grace period
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            // The owner is looked up by UUID in the current ServerLevel. It is null when
            // masterUuid is null or the level is not a ServerLevel, and both cases count as a
            // missing master.
            val owner = masterUuid?.let { (m_9236_() as? ServerLevel)?.m_46003_(it) }
            // The f_19797_ > 200 test is the grace period. Example: with no master, the checks at
            // 20, 40 … 200 keep the minion, and the check at 220 calls m_146870_.
            if ((owner == null || !owner.m_6084_()) && f_19797_ > 200) m_146870_()
        }
    }

    /**
     * PALE must be defined here, before bindTo or m_7378_ can write paleVariant. New minions start
     * non-pale.
     */
    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(PALE, false)
    }

    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        masterUuid?.let { tag.m_128362_("ShadowMaster", it) }
        tag.m_128379_("PaleVariant", paleVariant)
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        // A missing "ShadowMaster" key restores null. The minion is then unbound and subject to
        // the despawn check in m_8107_.
        masterUuid = if (tag.m_128403_("ShadowMaster")) tag.m_128342_("ShadowMaster") else null
        paleVariant = tag.m_128471_("PaleVariant")
    }

    companion object {
        /**
         * Created once for the class. The same accessor serves m_8097_ and the paleVariant getter
         * and setter.
         */
        private val PALE: EntityDataAccessor<Boolean> = SynchedEntityData.m_135353_(ShadowMinionEntity::class.java, EntityDataSerializers.f_135035_)

        /**
         * Starts from Mob.m_21552_ and sets five attributes to 8.0, 4.0, 0.34, 28.0 and 0.25. The
         * builder is returned without calling build.
         */
        fun attributes(): AttributeSupplier.Builder = Mob.m_21552_().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22281_, 4.0).m_22268_(Attributes.f_22279_, 0.34).m_22268_(Attributes.f_22277_, 28.0).m_22268_(Attributes.f_22282_, 0.25)
    }
}
