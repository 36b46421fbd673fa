// Stand-in for the host's net.minecraft.world.item.context.UseOnContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Offers fewer accessors than the game's context, which also gives the click location, horizontal
 * facing and rotation.
 */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.level(), player, hand, player.getItemInHand(hand), hitResult);
    }

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    public BlockPos m_8083_() { return getClickedPos(); }
    public BlockPos getClickedPos() { return hitResult.getBlockPos(); }
    public Direction getClickedFace() { return hitResult.getDirection(); }
    public ItemStack m_43722_() { return getItemInHand(); }
    public ItemStack getItemInHand() { return itemStack; }
    public Player m_43723_() { return getPlayer(); }
    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public Level m_43725_() { return getLevel(); }
    public Level getLevel() { return level; }
    public boolean isSecondaryUseActive() { return player != null && player.isSecondaryUseActive(); }
}
