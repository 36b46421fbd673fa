/*
 * Registers the /lilith command tree, through which a player configures, unlocks and operates a
 * MightOfLilithBlockEntity at a given block position. Each executor runs the same guards in order:
 * read the arguments, require a player from the source, cast the block entity at pos, then require
 * canPlayerInteract. A rejection returns 0 and a handled command returns 1. setcode stores a first
 * passcode, enter forwards a code to the block's login action, and control dispatches actions
 * that, apart from hack, also need canControl. So a player normally runs setcode, then enter, then
 * control.
 */
package com.nexus.nexuspowers.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.coordinates.BlockPosArgument
import net.minecraft.network.chat.Component

/**
 * Singleton with no state of its own; all state read or changed here lives on the
 * MightOfLilithBlockEntity found at the given position.
 */
object MightOfLilithCommands {

    /**
     * Must be called with the dispatcher that will parse /lilith. Each node that carries an
     * executes block is a complete command, so for example control can end after action, arg1 or
     * arg2, and each depth runs its own executor.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        // Every StringArgumentType.string() argument below takes a single word or a quoted phrase,
        // so a passcode or player name containing spaces has to be quoted.
        dispatcher.register(
            Commands.m_82127_("lilith")
                // 1. /lilith setcode <pos> <code>
                .then(
                    Commands.m_82127_("setcode")
                        .then(
                            Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .then(
                                    Commands.m_82129_("code", StringArgumentType.string())
                                        .executes { context ->
                                            val source = context.source
                                            val pos = BlockPosArgument.m_118242_(context, "pos")
                                            val code = StringArgumentType.getString(context, "code")

                                            val world = source.m_81372_()
                                            // When the source yields no player, the command
                                            // returns 0 without sending any message, because every
                                            // later step needs a player.
                                            val player = source.m_230896_() ?: return@executes 0
                                            // The safe cast turns both an empty position and a
                                            // block entity of another type into null, which sends
                                            // the error and ends the command.
                                            val be = world.m_7702_(pos) as? MightOfLilithBlockEntity
                                                ?: run {
                                                    source.m_81352_(Component.m_237113_("Invalid block pos: Not a Might of Lilith block."))
                                                    return@executes 0
                                                }

                                            // The range check comes before the passcode checks, so
                                            // an out-of-range player gets no hint about whether a
                                            // passcode is already set.
                                            if (!be.canPlayerInteract(player)) {
                                                source.m_81352_(Component.m_237113_("Might of Lilith is outside interaction range."))
                                                return@executes 0
                                            }

                                            // An existing passcode cannot be overwritten from here
                                            if (be.passcode.isNotEmpty()) {
                                                // A passcode can only be written while the stored
                                                // one is empty; once set, this command always
                                                // refuses, whatever code is given.
                                                source.m_81352_(Component.m_237113_("Passcode is already configured. Hacking or Vox power is required to bypass/clear."))
                                                return@executes 0
                                            }

                                            // The length check counts characters: "abc" is
                                            // rejected and "abcd" is accepted. Because it runs
                                            // after the empty-passcode check, a short code sent to
                                            // an already configured block gets the
                                            // already-configured message instead.
                                            if (code.length < 4) {
                                                source.m_81352_(Component.m_237113_("Passcode must be at least 4 characters long."))
                                                return@executes 0
                                            }

                                            // Only a player within the interaction range gets here
                                            // to set the first code.
                                            be.passcode = code
                                            // The message embeds pos through its string form. The
                                            // code itself is not repeated in the message.
                                            source.m_288197_({ Component.m_237113_("§aPasscode configured successfully for Might of Lilith block at $pos.") }, true)
                                            // Returning 1 marks the command as successful to
                                            // Brigadier; every rejection path above returns 0.
                                            1
                                        }
                                )
                        )
                )
                // 2. /lilith enter <pos> <code>
                .then(
                    Commands.m_82127_("enter")
                        .then(
                            Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .then(
                                    Commands.m_82129_("code", StringArgumentType.string())
                                        .executes { context ->
                                            val source = context.source
                                            val pos = BlockPosArgument.m_118242_(context, "pos")
                                            val code = StringArgumentType.getString(context, "code")

                                            val world = source.m_81372_()
                                            // Same guard sequence as setcode. No passcode or
                                            // length check is done here; whether the code matches
                                            // is left to handleTerminalAction.
                                            val player = source.m_230896_() ?: return@executes 0

                                            val be = world.m_7702_(pos) as? MightOfLilithBlockEntity
                                                ?: run {
                                                    source.m_81352_(Component.m_237113_("Invalid block pos: Not a Might of Lilith block."))
                                                    return@executes 0
                                                }

                                            if (!be.canPlayerInteract(player)) {
                                                source.m_81352_(Component.m_237113_("Might of Lilith is outside interaction range."))
                                                return@executes 0
                                            }

                                            // Log in through the terminal's login action
                                            be.handleTerminalAction(player, "login", code)
                                            // The result of the login attempt is not checked, so
                                            // the command reports 1 whether or not the code was
                                            // right; any feedback has to come from
                                            // handleTerminalAction itself.
                                            1
                                        }
                                )
                        )
                )
                // 3. /lilith control <pos> <action> [<arg1>] [<arg2>]
                .then(
                    Commands.m_82127_("control")
                        .then(
                            Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .then(
                                    Commands.m_82129_("action", StringArgumentType.string())
                                        .executes { context ->
                                            val source = context.source
                                            // This executor handles control with no extra
                                            // arguments; actions that need arg1 or arg2 are read
                                            // by the deeper executors below.
                                            val pos = BlockPosArgument.m_118242_(context, "pos")
                                            val action = StringArgumentType.getString(context, "action")

                                            val world = source.m_81372_()
                                            val player = source.m_230896_() ?: return@executes 0

                                            val be = world.m_7702_(pos) as? MightOfLilithBlockEntity
                                                ?: run {
                                                    source.m_81352_(Component.m_237113_("Invalid block pos: Not a Might of Lilith block."))
                                                    return@executes 0
                                                }

                                            if (!be.canPlayerInteract(player)) {
                                                source.m_81352_(Component.m_237113_("Might of Lilith is outside interaction range."))
                                                return@executes 0
                                            }

                                            // hack is checked before canControl, so it needs only
                                            // the range check and no prior login; the command
                                            // returns 1 once startHacking is called.
                                            if (action == "hack") {
                                                be.startHacking(player)
                                                return@executes 1
                                            }

                                            // Every other action from here down requires the
                                            // player to pass canControl, which is expected to
                                            // follow a successful enter.
                                            if (!be.canControl(player)) {
                                                source.m_81352_(Component.m_237113_("Security lockout. Authenticate at the terminal first."))
                                                return@executes 0
                                            }

                                            // Each branch evaluates to 1, including the
                                            // unknown-action branch, so the command result only
                                            // tells whether the guards passed, not whether the
                                            // action did anything.
                                            when (action) {
                                                "aim_look" -> {
                                                    // The two rotation values read from the player
                                                    // become the new aim. The message afterwards reads
                                                    // targetYaw and targetPitch back from the block
                                                    // entity, so it shows whatever setAim actually
                                                    // stored.
                                                    be.setAim(player.m_146908_(), player.m_146909_())
                                                    player.m_213846_(Component.m_237113_("§aMight of Lilith aim set to your look direction: Yaw ${be.targetYaw}°, Pitch ${be.targetPitch}°"))
                                                    be.openConsole(player)
                                                    1
                                                }

                                                "fire" -> {
                                                    be.fireCannon(player)
                                                    1
                                                }

                                                "list_players" -> {
                                                    be.listNearbyPlayers(player)
                                                    1
                                                }

                                                "list_bosses" -> {
                                                    be.listNearbyBosses(player)
                                                    1
                                                }

                                                "release" -> {
                                                    // releasePowerSource reports through its Boolean
                                                    // whether anything was released, and that choice
                                                    // only selects the chat message; openConsole is
                                                    // called in both cases.
                                                    val released = be.releasePowerSource()
                                                    if (released) {
                                                        player.m_213846_(Component.m_237113_("§aPower source released from chamber."))
                                                    } else {
                                                        player.m_213846_(Component.m_237113_("§cNo active power source currently captured inside block."))
                                                    }
                                                    be.openConsole(player)
                                                    1
                                                }

                                                else -> {
                                                    // An action not listed here still returns 1 after
                                                    // this message, unlike the guard failures, which
                                                    // return 0.
                                                    player.m_213846_(Component.m_237113_("§cUnknown control console action: $action"))
                                                    1
                                                }
                                            }
                                        }
                                        .then(
                                            Commands.m_82129_("arg1", StringArgumentType.string())
                                                .executes { context ->
                                                    val source = context.source
                                                    val pos = BlockPosArgument.m_118242_(context, "pos")
                                                    val action = StringArgumentType.getString(context, "action")
                                                    // This executor serves actions that take one extra
                                                    // argument: a boss type for capture_boss or a player
                                                    // name for teleport_in.
                                                    val arg1 = StringArgumentType.getString(context, "arg1")

                                                    val world = source.m_81372_()
                                                    val player = source.m_230896_() ?: return@executes 0

                                                    // Unlike the no-argument executor, a missing or
                                                    // wrong block entity here returns 0 without any
                                                    // message.
                                                    val be = world.m_7702_(pos) as? MightOfLilithBlockEntity
                                                        ?: return@executes 0

                                                    // Range and authentication are checked together with
                                                    // one shared message, so hack is not available at
                                                    // this depth without a login.
                                                    if (!be.canPlayerInteract(player) || !be.canControl(player)) {
                                                        source.m_81352_(Component.m_237113_("Security or range interlock rejected the command."))
                                                        return@executes 0
                                                    }

                                                    when (action) {
                                                        "capture_boss" -> {
                                                            // arg1 is passed unchanged to captureBoss, and the
                                                            // failure message repeats it in quotes. A false
                                                            // result can mean either that no matching boss was
                                                            // found or that the block is full, and the message
                                                            // does not tell which.
                                                            val success = be.captureBoss(arg1)
                                                            if (success) {
                                                                player.m_213846_(Component.m_237113_("§aCaptured Wither/Ender Dragon in power chamber."))
                                                            } else {
                                                                player.m_213846_(Component.m_237113_("§cNo boss entity of type \"$arg1\" found within 15 blocks, or block is already full."))
                                                            }
                                                            be.openConsole(player)
                                                        }

                                                        "teleport_in" -> {
                                                            val server = world.m_7654_()
                                                            // The target is looked up by the exact name in arg1
                                                            // among the server's players; the safe call means a
                                                            // missing player list also ends in the not-found
                                                            // message.
                                                            val target = server.m_6846_()?.m_11255_(arg1)
                                                            if (target != null) {
                                                                // capturePlayer decides success. The failure message
                                                                // names two conditions, active character powers and
                                                                // an empty block, that the block entity is expected
                                                                // to check.
                                                                val success = be.capturePlayer(target)
                                                                if (success) {
                                                                    player.m_213846_(Component.m_237113_("§aSuccessfully captured ${target.m_36316_().name} in power chamber."))
                                                                } else {
                                                                    player.m_213846_(Component.m_237113_("§cFailed to capture: Player must have active character powers, and block must be empty."))
                                                                }
                                                            } else {
                                                                player.m_213846_(Component.m_237113_("§cTarget player \"$arg1\" not found online."))
                                                            }
                                                            // The console is reopened whether the target was
                                                            // found or not, so the player sees the updated state
                                                            // in either case.
                                                            be.openConsole(player)
                                                        }

                                                        "adjust_aim" -> {
                                                            // require two arguments: yaw and pitch adjustments
                                                        }
                                                    }
                                                    // Every action at this depth, including names that
                                                    // match no branch, ends here with 1 and no extra
                                                    // message.
                                                    1
                                                }
                                                .then(
                                                    Commands.m_82129_("arg2", StringArgumentType.string())
                                                        .executes { context ->
                                                            val source = context.source
                                                            val pos = BlockPosArgument.m_118242_(context, "pos")
                                                            val action = StringArgumentType.getString(context, "action")
                                                            val arg1 = StringArgumentType.getString(context, "arg1")
                                                            // This deepest executor acts only on adjust_aim,
                                                            // whose two arguments are relative changes to the
                                                            // current aim.
                                                            val arg2 = StringArgumentType.getString(context, "arg2")

                                                            val world = source.m_81372_()
                                                            val player = source.m_230896_() ?: return@executes 0

                                                            // Missing block entity and failed checks on the next
                                                            // lines both return 0 silently; this executor sends
                                                            // no error messages at all.
                                                            val be = world.m_7702_(pos) as? MightOfLilithBlockEntity
                                                                ?: return@executes 0

                                                            if (!be.canPlayerInteract(player) || !be.canControl(player)) {
                                                                return@executes 0
                                                            }

                                                            if (action == "adjust_aim") {
                                                                // A value that does not parse as a float counts as
                                                                // 0, so that axis stays unchanged. For example, with
                                                                // targetYaw 90 and pitch 10, arguments "15" and
                                                                // "abc" call setAim(105, 10).
                                                                val yawDiff = arg1.toFloatOrNull() ?: 0f
                                                                val pitchDiff = arg2.toFloatOrNull() ?: 0f
                                                                // The new aim is the stored target plus the deltas,
                                                                // not the player's own rotation, so repeated
                                                                // adjust_aim calls add up.
                                                                be.setAim(be.targetYaw + yawDiff, be.targetPitch + pitchDiff)
                                                                player.m_213846_(Component.m_237113_("§aMight of Lilith aim shifted: Yaw ${be.targetYaw}°, Pitch ${be.targetPitch}°"))
                                                                be.openConsole(player)
                                                            }
                                                            // Any other action given with two arguments does
                                                            // nothing and still returns 1.
                                                            1
                                                        }
                                                )
                                        )
                                )
                        )
                )
        )
    }
}
