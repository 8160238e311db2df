/*
 * Turns /ssp arguments into calls on the plugin's store, chat, sign, identity, punishment, admin
 * and troll services, and answers the sender through Msg. onCommand checks the permission and
 * picks a handler by the first word. Each handler checks the word count, resolves player tokens
 * into a Target through require and resolve, and calls requireOnline before any action that needs
 * a live Player. Each store setter called here is followed by store().save() in the same branch.
 * onTabComplete follows the same word positions and filters candidate words by prefix through
 * partial.
 */
package dk.evtelor.ssp.command;

import dk.evtelor.ssp.SSP;
import dk.evtelor.ssp.identity.Profile;
import dk.evtelor.ssp.identity.ScrambleMode;
import dk.evtelor.ssp.util.Msg;
import dk.evtelor.ssp.util.TimeArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The single {@code /ssp} entry point. Every sub-command starts with a literal
 * keyword, and the whole tree is gated behind the {@code ssp.admin} permission.
 */
public final class SSPCommand implements CommandExecutor, TabCompleter {

    /**
     * Result of resolving a player token. id and name are always filled. online holds the live
     * Player only when that player was connected at resolve time, and is null for a known offline
     * player. Handlers that work on offline players, such as bans, whitelists and plot armour, use
     * only id and name. Handlers that touch the world go through requireOnline first.
     */
    private record Target(UUID id, String name, Player online) {

        /**
         * Checks both that a Player was captured and that it is still connected. A Target held
         * across a logout therefore reports offline even though online is non-null.
         */
        boolean isOnline() {
            return online != null && online.isOnline();
        }
    }

    /**
     * First-word keywords offered by tab completion. onCommand keeps its own switch, so a new root
     * has to be added in both places.
     */
    private static final List<String> ROOTS = List.of(
            "chat", "sign", "random", "plotarmor", "admin", "troll", "status", "reload");
    /**
     * Mode words suggested after random enable, random player and random player select. The errors
     * shown for a failed ScrambleMode.parse list the same three words.
     */
    private static final List<String> MODES = List.of("both", "name", "skin");
    /**
     * Unit words suggested as the fifth word of admin ban and admin timeout, matching the units
     * named in the duration usage message.
     */
    private static final List<String> UNITS = List.of("min", "hour", "day");

    /**
     * Owning plugin. It supplies every service, the persistent store and the config that the
     * handlers read.
     */
    private final SSP plugin;

    public SSPCommand(SSP plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints a usage string of its own for /ssp. Every error,
     * including an unknown sub-command, is answered by this class, and a bare /ssp shows help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Deliberately no permission message: senders without the permission
        // get the unknown-command reply instead.
        if (!sender.hasPermission("ssp.admin")) {
            sender.sendMessage(plugin.unknownCommandMessage());
            return true;
        }
        if (args.length == 0) {
            help(sender);
            return true;
        }

        // The keyword is lowercased with Locale.ROOT, so matching does not depend on the server
        // locale; /ssp CHAT enable reaches chat. Handlers receive the whole args array, so their
        // action word is at index 1.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "chat"        -> chat(sender, args);
            case "sign"        -> sign(sender, args);
            case "random"      -> random(sender, args);
            case "plotarmor"   -> plotArmor(sender, args);
            case "admin"       -> admin(sender, args);
            case "troll"       -> troll(sender, args);
            case "status"      -> status(sender);
            // The confirmation is sent only after reloadEverything returns normally.
            case "reload"      -> { plugin.reloadEverything(); Msg.ok(sender, "Configuration reloaded."); }
            default            -> help(sender);
        }
        return true;
    }

    // ------------------------------------------------------------------ chat

    private void chat(CommandSender sender, String[] args) {
        // A bare /ssp chat has no word at args[1], so it stops with usage before the switch reads
        // that index.
        if (args.length < 2) {
            Msg.err(sender, "Usage: /ssp chat <enable|disable|add|remove|spy>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "enable" -> {
                // Each toggle is written to the store and saved at once, so the setting survives a
                // restart without a separate save step.
                plugin.store().setChatEnabled(true);
                plugin.store().save();
                Msg.ok(sender, "Global chat is now &fenabled&a.");
            }
            case "disable" -> {
                plugin.store().setChatEnabled(false);
                plugin.store().save();
                Msg.ok(sender, "Global chat is now &fdisabled&a. Whitelisted players can still speak.");
            }
            case "add" -> {
                // require reads args[2]. With only two words it shows this usage line instead of a
                // player-not-found error.
                Target target = require(sender, args, 2, "/ssp chat add <@user>");
                if (target == null) {
                    return;
                }
                // addChatWhitelist reports whether the UUID was newly added. The name is
                // remembered and the store saved only in that case, so a duplicate add changes
                // nothing and gets an error instead.
                if (plugin.store().addChatWhitelist(target.id())) {
                    plugin.store().rememberName(target.id(), target.name());
                    plugin.store().save();
                    Msg.ok(sender, target.name() + " can now speak through the chat lockdown.");
                } else {
                    Msg.err(sender, target.name() + " is already whitelisted.");
                }
            }
            case "remove" -> {
                Target target = require(sender, args, 2, "/ssp chat remove <@user>");
                if (target == null) {
                    return;
                }
                // Unlike add, removal does not call rememberName. The store is saved only when the
                // UUID was actually on the list.
                if (plugin.store().removeChatWhitelist(target.id())) {
                    plugin.store().save();
                    Msg.ok(sender, target.name() + " was removed from the chat whitelist.");
                } else {
                    Msg.err(sender, target.name() + " was not on the chat whitelist.");
                }
            }
            case "spy" -> {
                // Spy state lives in the chat service and is keyed by the sender's UUID. Nothing
                // here goes through the store, so there is no save call, and non-player senders
                // are refused.
                if (!(sender instanceof Player operator)) {
                    Msg.err(sender, "Spy is a per-player toggle and needs to be run in game.");
                    return;
                }
                // toggleSpy returns the new state; true means spy is now on.
                boolean on = plugin.chat().toggleSpy(operator.getUniqueId());
                Msg.ok(sender, on ? "Spy &fon&a. You will see messages sent into disabled chat."
                        : "Spy &foff&a.");
            }
            default -> Msg.err(sender, "Usage: /ssp chat <enable|disable|add|remove|spy>");
        }
    }

    // ------------------------------------------------------------------ sign

    private void sign(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Msg.err(sender, "Usage: /ssp sign <enable|disable|bypass|remove>");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "enable" -> {
                plugin.store().setSignEnabled(true);
                plugin.store().save();
                Msg.ok(sender, "Signs are now &fenabled&a.");
            }
            case "disable" -> {
                plugin.store().setSignEnabled(false);
                plugin.store().save();
                // Disable also force-closes sign editors that are open right now. Enable has no
                // matching step.
                plugin.signs().forceCloseAll();
                Msg.ok(sender, "Signs are now &fdisabled&a. Open editors were force-closed.");
            }
            case "bypass" -> {
                Target target = require(sender, args, 2, "/ssp sign bypass <@user>");
                if (target == null) {
                    return;
                }
                // This follows the chat whitelist pattern: the boolean from addSignBypass decides
                // whether the name is remembered and saved, or a duplicate error is shown.
                if (plugin.store().addSignBypass(target.id())) {
                    plugin.store().rememberName(target.id(), target.name());
                    plugin.store().save();
                    Msg.ok(sender, target.name() + " can now write on signs during a lockdown.");
                } else {
                    Msg.err(sender, target.name() + " already bypasses the sign lockdown.");
                }
            }
            case "remove" -> {
                Target target = require(sender, args, 2, "/ssp sign remove <@user>");
                if (target == null) {
                    return;
                }
                if (plugin.store().removeSignBypass(target.id())) {
                    plugin.store().save();
                    Msg.ok(sender, target.name() + " no longer bypasses the sign lockdown.");
                } else {
                    Msg.err(sender, target.name() + " was not on the sign bypass list.");
                }
            }
            default -> Msg.err(sender, "Usage: /ssp sign <enable|disable|bypass|remove>");
        }
    }

    // ---------------------------------------------------------------- random

    private void random(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Msg.err(sender, "Usage: /ssp random <player|enable|disable|reveal>");
            return;
        }
        // player, reveal and diagnose delegate to their own methods, which read further words from
        // the same args array.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "player"   -> randomPlayer(sender, args);
            case "enable" -> {
                if (args.length < 3) {
                    Msg.err(sender, "Usage: /ssp random enable <both|name|skin>");
                    return;
                }
                // When ScrambleMode.parse returns null, the accepted words are reported before
                // enableGlobal runs.
                ScrambleMode mode = ScrambleMode.parse(args[2]);
                if (mode == null) {
                    Msg.err(sender, "Mode must be one of: both, name, skin.");
                    return;
                }
                // enableGlobal and disableGlobal each return a count, which is reported as the
                // number of players scrambled or reverted.
                int count = plugin.identity().enableGlobal(mode);
                Msg.ok(sender, "Global scramble &f" + mode.name().toLowerCase(Locale.ROOT)
                        + "&a is on. Scrambled " + count + " player(s); new joins are caught on arrival.");
            }
            case "disable" -> {
                int count = plugin.identity().disableGlobal();
                Msg.ok(sender, "Global scramble off. Reverted " + count + " player(s) to their real identity.");
            }
            case "reveal" -> reveal(sender, args);
            case "diagnose" -> diagnose(sender, args);
            default -> Msg.err(sender, "Usage: /ssp random <player|enable|disable|reveal|diagnose>");
        }
    }

    private void randomPlayer(CommandSender sender, String[] args) {
        // Every single-player action needs a <@user>. Without this bound,
        // args[3] is an index out of bounds and the admin sees a raw console
        // stack trace instead of a usage line.
        if (args.length < 4) {
            Msg.err(sender, "Usage: /ssp random player <both|name|skin|disable|bypass|save> <@user>");
            Msg.err(sender, "   or: /ssp random player select <both|name|skin> <username> [<@user>]");
            return;
        }
        // "select" disguises someone as a NAMED account rather than a random
        // one. It may omit the target to disguise the sender, which is why it
        // is routed before the generic "resolve the third token as a player"
        // path below.
        if (args[2].equalsIgnoreCase("select")) {
            select(sender, args);
            return;
        }
        // Lowercased once, so the switch and ScrambleMode.parse in the default branch both see the
        // same form.
        String action = args[2].toLowerCase(Locale.ROOT);
        // The target is resolved before the action word is checked. /ssp random player foo Steve
        // therefore reports an unknown player before it reports a bad action.
        Target target = resolve(sender, args[3]);
        if (target == null) {
            return;
        }

        switch (action) {
            case "bypass" -> {
                // toggleScrambleBypass returns true when the UUID is now immune and false when
                // immunity was just removed. The name is remembered and the store saved in both
                // cases.
                boolean added = plugin.store().toggleScrambleBypass(target.id());
                plugin.store().rememberName(target.id(), target.name());
                plugin.store().save();
                // Only newly granted immunity reverts an online player right away. Removing
                // immunity leaves the player's present identity as it is.
                if (added && target.isOnline()) {
                    plugin.identity().revert(target.online());
                }
                Msg.ok(sender, added
                        ? target.name() + " is now permanently immune to the scrambler."
                        : target.name() + " is no longer immune to the scrambler.");
            }
            case "disable" -> {
                // The saved disguise is cleared and saved first, so it is gone even when the
                // player is offline and no live revert can happen.
                boolean hadSaved = plugin.store().clearSavedDisguise(target.id());
                plugin.store().save();
                // The && keeps revert from receiving the null Player of an offline Target. Reply
                // priority: a live revert comes first, then a cleared saved disguise; the player
                // is reported as not disguised only when neither happened.
                if (target.isOnline() && plugin.identity().revert(target.online())) {
                    Msg.ok(sender, target.name() + " is back to their true identity (&f"
                            + plugin.identity().trueNameOf(target.online()) + "&a).");
                } else if (hadSaved) {
                    Msg.ok(sender, "Cleared the saved disguise for " + target.name() + ".");
                } else {
                    Msg.err(sender, target.name() + " is not disguised.");
                }
                // Under a global scramble the player would be disguised again on
                // their next join, so exempt them from it as well.
                if (plugin.store().getGlobalScramble() != ScrambleMode.NONE
                        && plugin.store().addScrambleBypass(target.id())) {
                    plugin.store().save();
                    Msg.send(sender, "&7The global scramble is on, so " + target.name()
                            + " was also exempted from it - otherwise they would be disguised "
                            + "again on their next join. Undo with &f/ssp random player bypass "
                            + target.name() + "&7.");
                }
            }
            case "save" -> {
                // Saving needs the live Player, so an offline target is refused here even though
                // its UUID is known.
                if (!requireOnline(sender, target)) {
                    return;
                }
                // saveDisguise returns false when there is nothing to save. On success,
                // activeDisguise is read back only for the wording, with generic text used when
                // the profile or its name is null.
                if (plugin.identity().saveDisguise(target.online())) {
                    Profile saved = plugin.identity().activeDisguise(target.id());
                    Msg.ok(sender, "Locked " + target.name() + "'s identity as &f"
                            + (saved != null && saved.name() != null ? saved.name() : "their current disguise")
                            + "&a. It now survives restarts.");
                } else {
                    Msg.err(sender, target.name() + " is not disguised, so there is nothing to save.");
                }
            }
            default -> {
                // Any word other than bypass, disable or save is tried as a mode. The checks then
                // run in order: valid mode, target online, not immune, identities ready, and
                // finally the scramble itself.
                ScrambleMode mode = ScrambleMode.parse(action);
                if (mode == null) {
                    Msg.err(sender, "Expected both, name, skin, disable, bypass or save.");
                    return;
                }
                if (!requireOnline(sender, target)) {
                    return;
                }
                // Immunity is checked before identity readiness, so an immune player gets the
                // bypass message even while no identities are available.
                if (plugin.store().isScrambleBypassed(target.id())) {
                    Msg.err(sender, target.name() + " has bypass and cannot be scrambled. "
                            + "Clear it with /ssp random player bypass " + target.name());
                    return;
                }
                // The error includes sourceId and bufferState, so the admin sees what the identity
                // service reports about its source and buffer.
                if (!plugin.identity().hasIdentities()) {
                    Msg.err(sender, "No identities resolved yet (source: "
                            + plugin.identity().sourceId() + ", "
                            + plugin.identity().bufferState() + "). If this does not clear "
                            + "in a minute, check the console - the server may have no "
                            + "outbound access to api.mojang.com.");
                    return;
                }
                // scramble returns false when the identity was not applied. Readiness was already
                // checked above, so this case is reported as a profile-writing problem.
                if (plugin.identity().scramble(target.online(), mode)) {
                    // Persist the new disguise when auto-save is on.
                    Profile now = plugin.identity().activeDisguise(target.id());
                    // identity.auto-save defaults to true when it is absent from the config.
                    // Because of the &&, saveDisguise runs only when auto-save is on, and
                    // persisted is true only when the save also succeeded.
                    boolean persisted = plugin.getConfig().getBoolean("identity.auto-save", true)
                            && plugin.identity().saveDisguise(target.online());
                    Msg.ok(sender, "Scrambled " + target.name()
                            + (now != null && now.name() != null ? " into &f" + now.name() : "")
                            + "&a." + (persisted ? " Saved, so it survives a relog." : ""));
                    // When the wearer cannot see their new skin at once, the sender is told. The
                    // wording depends on persisted: with auto-save off, the disguise would not
                    // survive the relog.
                    if (!plugin.identity().wearerSeesOwnSkin()) {
                        Msg.send(sender, "&7Everyone else sees it now. " + target.name()
                                + " sees their own skin change after a relog"
                                + (persisted ? "." : " - and it will not survive one, since "
                                + "auto-save is off.") + " Install SkinsRestorer to make it instant.");
                    }
                } else {
                    Msg.err(sender, "Identities are ready but the profile could not be "
                            + "written on this server build. See the console for the reason.");
                }
            }
        }
    }

    /**
     * Disguises a player as a NAMED account: {@code /ssp random player select
     * <both|name|skin> <username> [target]}. Without a target, the sender is
     * disguised.
     */
    private void select(CommandSender sender, String[] args) {
        // Word layout: args[3] is the mode, args[4] the account name to copy, and the optional
        // args[5] the player to disguise, as in /ssp random player select skin Alex @Steve.
        if (args.length < 5) {
            Msg.err(sender, "Usage: /ssp random player select <both|name|skin> <username> [<@user>]");
            return;
        }
        ScrambleMode mode = ScrambleMode.parse(args[3]);
        if (mode == null) {
            Msg.err(sender, "Mode must be one of: both, name, skin.");
            return;
        }
        // A single leading @ is stripped, as in resolve. The name is not checked against this
        // server's players, because it is handed to the lookup as it stands.
        String sourceName = args[4].startsWith("@") ? args[4].substring(1) : args[4];

        // Assigned exactly once, in one of the two branches. That keeps it effectively final, so
        // the lambda below can capture it; a second assignment would stop it compiling.
        Player target;
        if (args.length >= 6) {
            Target resolved = resolve(sender, args[5]);
            // The || short-circuits, so requireOnline never receives a null Target.
            if (resolved == null || !requireOnline(sender, resolved)) {
                return;
            }
            target = resolved.online();
        } else {
            if (!(sender instanceof Player self)) {
                Msg.err(sender, "Usage from console: /ssp random player select <mode> <username> <@user>");
                return;
            }
            target = self;
        }

        // The bypass check runs before applyNamed, so an immune target triggers no lookup.
        if (plugin.store().isScrambleBypassed(target.getUniqueId())) {
            Msg.err(sender, target.getName() + " has bypass and cannot be disguised.");
            return;
        }

        // This line is sent before applyNamed is called. All further feedback comes from the
        // callback.
        Msg.send(sender, "Looking up &f" + sourceName + "&7...");
        // The callback receives the found profile, or null when there is no such account or the
        // lookup failed. In the null case nothing is saved.
        plugin.identity().applyNamed(target, sourceName, mode, profile -> {
            if (profile == null) {
                Msg.err(sender, "No account named &f" + sourceName
                        + "&c, or the lookup failed.");
                return;
            }
            // Persist the chosen disguise when auto-save is on, same as the
            // scramble path above.
            boolean persisted = plugin.getConfig().getBoolean("identity.auto-save", true)
                    && plugin.identity().saveDisguise(target);
            Msg.ok(sender, target.getName() + " now wears &f" + profile.name()
                    + "&a's " + describeMode(mode) + "."
                    + (persisted ? " Saved, so it survives a relog." : ""));
            if (!plugin.identity().wearerSeesOwnSkin()) {
                Msg.send(sender, "&7Everyone else sees it now. " + target.getName()
                        + " sees it themselves after a relog.");
            }
        });
    }

    /**
     * Wording of the mode in replies. NAME gives username, SKIN gives skin, and every other
     * constant takes the default, so the mode chosen by both reads as skin and username.
     */
    private static String describeMode(ScrambleMode mode) {
        return switch (mode) {
            case NAME -> "username";
            case SKIN -> "skin";
            default -> "skin and username";
        };
    }

    /**
     * Shows who a player really is. With a target word, that player must be online. Without one,
     * an in-game sender gets whoever targetOf returns for them, and console has to name someone.
     */
    private void reveal(CommandSender sender, String[] args) {
        Player target;
        if (args.length >= 3) {
            Target resolved = resolve(sender, args[2]);
            if (resolved == null) {
                return;
            }
            if (!requireOnline(sender, resolved)) {
                return;
            }
            target = resolved.online();
        } else {
            if (!(sender instanceof Player operator)) {
                Msg.err(sender, "Usage from console: /ssp random reveal <@user>");
                return;
            }
            target = plugin.identity().targetOf(operator);
            if (target == null) {
                Msg.err(sender, "You are not looking at a player. Aim at one, or name them explicitly.");
                return;
            }
        }
        // realIdentity is used in both replies, and whether the player counts as disguised is
        // asked separately by UUID. The real name is therefore shown for an undisguised player
        // too.
        Profile real = plugin.identity().realIdentity(target);
        boolean disguised = plugin.identity().isDisguised(target.getUniqueId());
        Msg.send(sender, disguised
                ? "That is really &f" + real.name() + "&7 (" + real.uuid() + ")."
                : "&f" + real.name() + "&7 is not disguised.");
    }

    /**
     * Prints the identity service's diagnostic lines for one online player, or for the sender when
     * no name is given.
     */
    private void diagnose(CommandSender sender, String[] args) {
        Player subject;
        if (args.length >= 3) {
            Target resolved = resolve(sender, args[2]);
            if (resolved == null || !requireOnline(sender, resolved)) {
                return;
            }
            subject = resolved.online();
        } else {
            if (!(sender instanceof Player self)) {
                Msg.err(sender, "Usage from console: /ssp random diagnose <@user>");
                return;
            }
            subject = self;
        }
        Msg.send(sender, "Profile diagnostics for " + subject.getName()
                + " (also written to the console):");
        plugin.getLogger().info("--- SSP profile diagnostics for " + subject.getName() + " ---");
        // Each line goes to the sender in gray and to the console log. In the log, the lines sit
        // between the header and end markers written around this loop.
        for (String line : plugin.identity().diagnose(subject)) {
            sender.sendMessage(ChatColor.GRAY + "  " + line);
            plugin.getLogger().info("  " + line);
        }
        plugin.getLogger().info("--- end diagnostics ---");
    }

    // --------------------------------------------------------------- plotarmor

    private void plotArmor(CommandSender sender, String[] args) {
        // Three words are required before the action word is checked, so /ssp plotarmor enable
        // with no name gets usage rather than an action error.
        if (args.length < 3) {
            Msg.err(sender, "Usage: /ssp plotarmor <enable|disable> <@user>");
            return;
        }
        // A Boolean rather than a boolean, so the switch can yield null after printing usage. null
        // means stop, true means enable, false means disable.
        Boolean enable = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "enable"   -> true;
            case "disable"  -> false;
            default         -> { Msg.err(sender, "Usage: /ssp plotarmor <enable|disable> <@user>"); yield null; }
        };
        if (enable == null) {
            return;
        }
        // Only resolve is used, not requireOnline: plot armour is stored by UUID and can be set
        // for a known offline player.
        Target target = resolve(sender, args[2]);
        if (target == null) {
            return;
        }
        // The name is remembered alongside the flag, and the store is saved in the same step.
        plugin.store().setPlotArmor(target.id(), enable);
        plugin.store().rememberName(target.id(), target.name());
        plugin.store().save();
        Msg.ok(sender, enable
                ? target.name() + " has plot armour. Fatal hits pop a totem, or lock them at half a heart."
                : target.name() + " lost their plot armour.");
    }

    // ------------------------------------------------------------------ admin

    private static final List<String> ADMIN_ACTIONS = List.of("ban", "unban", "timeout", "untimeout",
            "kick", "freeze", "unfreeze", "vanish", "invsee", "heal", "feed", "gamemode", "tp", "tphere",
            "broadcast", "clearinventory");

    /**
     * Dispatches /ssp admin by args[1], with target tokens at args[2]. Actions that only write
     * records (ban, timeout and their reversals) accept offline players; actions on a live Player
     * call requireOnline.
     */
    private void admin(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Msg.err(sender, "Usage: /ssp admin <ban|unban|timeout|untimeout|kick|freeze|unfreeze|"
                    + "vanish|invsee|heal|feed|gamemode|tp|tphere|broadcast|clearinventory>");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);

        switch (action) {
            case "ban", "timeout" -> {
                // Needs five words, as in /ssp admin ban @Steve 30 min: target at args[2], amount
                // at args[3], unit at args[4].
                if (args.length < 5) {
                    Msg.err(sender, "Usage: /ssp admin " + action + " <@user> <amount> <min|hour|day>");
                    return;
                }
                Target target = resolve(sender, args[2]);
                if (target == null) {
                    return;
                }
                // TimeArg.parse signals a bad amount or unit with a negative value. The same
                // duration is passed to the punishment service and shown back through
                // TimeArg.format.
                long duration = TimeArg.parse(args[3], args[4]);
                if (duration < 0) {
                    Msg.err(sender, "Duration must be a positive number followed by min, hour or day.");
                    return;
                }
                if (action.equals("ban")) {
                    plugin.punish().ban(target.id(), target.name(), duration);
                    Msg.ok(sender, "Banned " + target.name() + " for &f" + TimeArg.format(duration) + "&a.");
                } else {
                    plugin.punish().timeout(target.id(), target.name(), duration);
                    Msg.ok(sender, "Blacked out " + target.name() + " for &f" + TimeArg.format(duration)
                            + "&a - chat, voice, signs and anvil renaming.");
                }
            }
            case "unban", "untimeout" -> {
                Target target = require(sender, args, 2, "/ssp admin " + action + " <@user>");
                if (target == null) {
                    return;
                }
                // unban and clearTimeout each report whether there was anything to clear. That
                // result picks between the success reply and the nothing-active reply.
                boolean cleared = action.equals("unban")
                        ? plugin.punish().unban(target.id())
                        : plugin.punish().clearTimeout(target.id());
                Msg.ok(sender, cleared
                        ? "Cleared the " + (action.equals("unban") ? "ban" : "timeout") + " on " + target.name() + "."
                        : target.name() + " had no active " + (action.equals("unban") ? "ban" : "timeout") + ".");
            }
            case "kick" -> {
                Target target = require(sender, args, 2, "/ssp admin kick <@user> [reason]");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                // Every word after the target is joined back with single spaces as the reason;
                // /ssp admin kick Steve too much spam gives too much spam. With no extra words,
                // kick receives null.
                String reason = args.length > 3
                        ? String.join(" ", Arrays.asList(args).subList(3, args.length)) : null;
                plugin.admin().kick(target.online(), reason);
                Msg.ok(sender, "Kicked " + target.name() + ".");
            }
            case "freeze", "unfreeze" -> {
                Target target = require(sender, args, 2, "/ssp admin " + action + " <@user>");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                // freeze and unfreeze both call toggleFreeze, so the word itself only labels the
                // request. The reply is built from the returned state, where true means now
                // frozen.
                boolean on = plugin.admin().toggleFreeze(target.online());
                Msg.ok(sender, (on ? "Froze " : "Unfroze ") + target.name() + ".");
            }
            case "vanish" -> {
                if (!(sender instanceof Player operator)) {
                    Msg.err(sender, "Vanish hides you from other players, so it needs to be run in game.");
                    return;
                }
                // Vanish always applies to the sender, so no target is read.
                boolean on = plugin.admin().toggleVanish(operator);
                Msg.ok(sender, on ? "You are now vanished." : "You are visible again.");
            }
            case "invsee" -> {
                // The in-game check comes before target resolution, so console gets this reason
                // instead of a player error.
                if (!(sender instanceof Player viewer)) {
                    Msg.err(sender, "Invsee opens a screen, so it needs to be run in game.");
                    return;
                }
                Target target = require(sender, args, 2, "/ssp admin invsee <@user>");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                plugin.admin().inspectInventory(viewer, target.online());
                Msg.send(sender, "Viewing " + target.name() + "'s inventory. Changes you make apply live.");
            }
            case "heal", "feed" -> {
                Target target = require(sender, args, 2, "/ssp admin " + action + " <@user>");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                if (action.equals("heal")) {
                    plugin.admin().heal(target.online());
                } else {
                    plugin.admin().feed(target.online());
                }
                Msg.ok(sender, (action.equals("heal") ? "Healed " : "Fed ") + target.name() + ".");
            }
            case "gamemode" -> {
                if (args.length < 4) {
                    Msg.err(sender, "Usage: /ssp admin gamemode <@user> <survival|creative|adventure|spectator>");
                    return;
                }
                Target target = resolve(sender, args[2]);
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                // setGameMode takes the raw word and returns null when it names no mode. That case
                // is answered with the accepted words, and the reply otherwise prints the
                // lowercased enum name.
                GameMode mode = plugin.admin().setGameMode(target.online(), args[3]);
                if (mode == null) {
                    Msg.err(sender, "Mode must be one of: survival, creative, adventure, spectator.");
                    return;
                }
                Msg.ok(sender, "Set " + target.name() + " to &f"
                        + mode.name().toLowerCase(Locale.ROOT) + "&a.");
            }
            case "tp" -> {
                if (args.length < 4) {
                    Msg.err(sender, "Usage: /ssp admin tp <@user> <@destination>");
                    return;
                }
                Target who = resolve(sender, args[2]);
                // The destination is resolved only when the first player resolved, so a bad first
                // name produces one error instead of two. The online checks then run for who
                // before where.
                Target where = who == null ? null : resolve(sender, args[3]);
                if (who == null || where == null || !requireOnline(sender, who) || !requireOnline(sender, where)) {
                    return;
                }
                // The destination's location is read at this moment, so the player lands where the
                // destination stands now.
                plugin.admin().teleport(who.online(), where.online().getLocation());
                Msg.ok(sender, "Teleported " + who.name() + " to " + where.name() + ".");
            }
            case "tphere" -> {
                // tphere uses the sender's own location, so console is pointed at tp, which takes
                // an explicit destination.
                if (!(sender instanceof Player operator)) {
                    Msg.err(sender, "Usage from console: /ssp admin tp <@user> <@destination>");
                    return;
                }
                Target target = require(sender, args, 2, "/ssp admin tphere <@user>");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                plugin.admin().teleport(target.online(), operator.getLocation());
                Msg.ok(sender, "Teleported " + target.name() + " to you.");
            }
            case "broadcast" -> {
                if (args.length < 3) {
                    Msg.err(sender, "Usage: /ssp admin broadcast <message>");
                    return;
                }
                // Every word after broadcast is joined with single spaces; /ssp admin broadcast
                // Restart soon sends Restart soon.
                plugin.admin().broadcast(String.join(" ", Arrays.asList(args).subList(2, args.length)));
                Msg.ok(sender, "Broadcast sent.");
            }
            case "clearinventory" -> {
                Target target = require(sender, args, 2, "/ssp admin clearinventory <@user>");
                if (target == null || !requireOnline(sender, target)) {
                    return;
                }
                // Unlike the other admin calls here, the sender is passed along with the target.
                plugin.admin().clearInventory(target.online(), sender);
                Msg.ok(sender, "Cleared " + target.name() + "'s inventory - main slots, armour, and offhand.");
            }
            default -> Msg.err(sender, "Usage: /ssp admin <" + String.join("|", ADMIN_ACTIONS) + ">");
        }
    }

    // ------------------------------------------------------------------ troll

    private static final List<String> TROLL_ACTIONS = List.of("shock", "lift", "isolate", "paranoia",
            "blind", "nausea", "firework", "rain", "title", "actionbar", "spin", "launch");

    /**
     * Dispatches /ssp troll. title and actionbar take a message from args[3] onward, launch is a
     * one-shot, and every other action is a toggle whose new state comes back as a Boolean.
     */
    private void troll(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Msg.err(sender, "Usage: /ssp troll <" + String.join("|", TROLL_ACTIONS) + "> <@user> [message]");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);

        // Title and action bar need a message, so route them first.
        if (action.equals("title") || action.equals("actionbar")) {
            // Needs four words, as in /ssp troll title Steve Look behind you, where everything
            // from args[3] becomes the message.
            if (args.length < 4) {
                Msg.err(sender, "Usage: /ssp troll " + action + " <@user> <message>");
                return;
            }
            Target target = resolve(sender, args[2]);
            if (target == null || !requireOnline(sender, target)) {
                return;
            }
            String message = String.join(" ", Arrays.asList(args).subList(3, args.length));
            if (action.equals("title")) {
                plugin.troll().sendTitle(target.online(), message);
                Msg.ok(sender, "Sent a title to " + target.name() + ".");
            } else {
                // toggleActionBar returns the new state; true means the repeating message is now
                // running.
                boolean on = plugin.troll().toggleActionBar(target.online(), message);
                Msg.ok(sender, (on ? "Started" : "Stopped") + " an action bar message on " + target.name() + ".");
            }
            return;
        }

        // Every remaining action, known or not, resolves the target first. /ssp troll foo Steve
        // therefore checks Steve before reporting the unknown action.
        Target target = require(sender, args, 2, "/ssp troll " + action + " <@user>");
        if (target == null || !requireOnline(sender, target)) {
            return;
        }
        Player online = target.online();

        // launch returns nothing and is not a toggle, so it is handled before the Boolean switch.
        if (action.equals("launch")) {
            plugin.troll().launch(online);
            Msg.ok(sender, "Launched " + target.name() + ". The landing will not hurt them.");
            return;
        }

        // Each toggle returns the new state. An unmatched action yields null, which is the signal
        // to print usage.
        Boolean on = switch (action) {
            case "shock"    -> plugin.troll().toggleShock(online);
            case "lift"     -> plugin.troll().toggleLift(online);
            case "isolate"  -> plugin.troll().toggleIsolate(online);
            case "paranoia" -> plugin.troll().toggleParanoia(online);
            case "blind"    -> plugin.troll().toggleBlind(online);
            case "nausea"   -> plugin.troll().toggleNausea(online);
            case "firework" -> plugin.troll().toggleFirework(online);
            case "rain"     -> plugin.troll().toggleRain(online);
            case "spin"     -> plugin.troll().toggleSpin(online);
            default         -> null;
        };
        if (on == null) {
            Msg.err(sender, "Usage: /ssp troll <" + String.join("|", TROLL_ACTIONS) + "> <@user> [message]");
            return;
        }
        Msg.ok(sender, (on ? "Started " : "Stopped ") + action + " on " + target.name() + ".");
    }

    // ----------------------------------------------------------------- status

    private void status(CommandSender sender) {
        // Every row reads live values from the store, the identity service and the plugin, so
        // status shows the state at the moment it is asked. Counts are the size of the store's
        // view collections.
        sender.sendMessage(ChatColor.DARK_GRAY + "--- " + ChatColor.RED + "SSP" + ChatColor.DARK_GRAY + " ---");
        line(sender, "Chat", (plugin.store().isChatEnabled() ? "enabled" : "DISABLED")
                + " (" + plugin.store().chatWhitelistView().size() + " whitelisted)");
        line(sender, "Signs", (plugin.store().isSignEnabled() ? "enabled" : "DISABLED")
                + " (" + plugin.store().signBypassView().size() + " bypassing)");
        line(sender, "Voice gate", plugin.isVoiceHooked() ? "hooked into Simple Voice Chat" : "idle (plugin absent)");
        line(sender, "Scramble", plugin.store().getGlobalScramble().name().toLowerCase(Locale.ROOT)
                + " via " + plugin.identity().sourceId()
                + " (" + plugin.store().scrambleBypassView().size() + " immune)");
        line(sender, "Identities", plugin.identity().bufferState());
        line(sender, "Plot armour", plugin.store().plotArmorView().size() + " player(s)");
        line(sender, "Bans", plugin.store().bannedView().size() + " active");
        line(sender, "Timeouts", plugin.store().timedOutView().size() + " active");
    }

    /**
     * One label: value row, with the label in gray and the value in white; every status row uses
     * it.
     */
    private void line(CommandSender sender, String label, String value) {
        sender.sendMessage(ChatColor.GRAY + label + ": " + ChatColor.WHITE + value);
    }

    /**
     * Prints the fixed usage list. It also answers a bare /ssp and any unknown first word. The
     * list is kept by hand, separate from ROOTS and the action lists.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_GRAY + "--- " + ChatColor.RED + "SSP" + ChatColor.DARK_GRAY + " ---");
        String[] lines = {
                "/ssp chat <enable|disable>",
                "/ssp chat <add|remove> <@user>",
                "/ssp chat spy",
                "/ssp sign <enable|disable>",
                "/ssp sign bypass <@user>    (grant)",
                "/ssp sign remove <@user>    (revoke)",
                "/ssp random player <both|name|skin> <@user>",
                "/ssp random player <disable|bypass|save> <@user>",
                "/ssp random player select <both|name|skin> <username> [<@user>]",
                "/ssp random enable <both|name|skin>",
                "/ssp random disable",
                "/ssp random reveal [<@user>]",
                "/ssp random diagnose [<@user>]",
                "/ssp plotarmor <enable|disable> <@user>",
                "/ssp admin <ban|timeout> <@user> <amount> <min|hour|day>",
                "/ssp admin <unban|untimeout> <@user>",
                "/ssp admin kick <@user> [reason]",
                "/ssp admin <freeze|unfreeze> <@user>",
                "/ssp admin vanish",
                "/ssp admin invsee <@user>",
                "/ssp admin <heal|feed> <@user>",
                "/ssp admin gamemode <@user> <survival|creative|adventure|spectator>",
                "/ssp admin tp <@user> <@destination>",
                "/ssp admin tphere <@user>",
                "/ssp admin broadcast <message>",
                "/ssp admin clearinventory <@user>",
                "/ssp troll <shock|lift|isolate|paranoia> <@user>",
                "/ssp troll <blind|nausea|firework|rain|spin> <@user>",
                "/ssp troll launch <@user>",
                "/ssp troll <title|actionbar> <@user> <message>",
                "/ssp status",
                "/ssp reload"
        };
        for (String usage : lines) {
            sender.sendMessage(ChatColor.GRAY + usage);
        }
    }

    // ---------------------------------------------------------------- targets

    /**
     * Resolves a required target argument or explains the usage. Returns
     * {@code null} after already messaging the sender on failure.
     */
    private Target require(CommandSender sender, String[] args, int index, String usage) {
        // index is where the target should be. When args is too short, the caller's usage line is
        // shown; otherwise the token goes to resolve, which prints its own errors.
        if (args.length <= index) {
            Msg.err(sender, "Usage: " + usage);
            return null;
        }
        return resolve(sender, args[index]);
    }

    /**
     * Resolves a target argument by name. Online players win; offline players
     * resolve only if they have played here before.
     */
    private Target resolve(CommandSender sender, String token) {
        // Strips a single leading @, so @Steve and Steve resolve alike. A lone @ leaves an empty
        // name, which is refused.
        String name = token.startsWith("@") ? token.substring(1) : token;
        if (name.isEmpty()) {
            Msg.err(sender, "No player name given.");
            return null;
        }
        // getPlayerExact matches a full name, not a prefix, so a partial name never picks an
        // online player. On a match, the online player's own name and UUID are used.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), online);
        }
        // Fallback for offline players. hasPlayedBefore limits it to players who have joined this
        // server, and the stored name is preferred over the typed one when it exists.
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(name);
        if (offline.hasPlayedBefore()) {
            String known = offline.getName() != null ? offline.getName() : name;
            return new Target(offline.getUniqueId(), known, null);
        }
        Msg.err(sender, "No player named &f" + name + "&c has joined this server.");
        return null;
    }

    /**
     * Prints the offline reason and returns false, so callers can use it inside an || and simply
     * return.
     */
    private boolean requireOnline(CommandSender sender, Target target) {
        if (target.isOnline()) {
            return true;
        }
        Msg.err(sender, target.name() + " is offline; this one needs them in game.");
        return false;
    }

    // -------------------------------------------------------------- tab-complete

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission nothing is suggested, matching the unknown-command reply in
        // onCommand.
        if (!sender.hasPermission("ssp.admin")) {
            return Collections.emptyList();
        }
        // args.length counts the word being typed, so length 1 means the first word is still
        // partial and is matched against ROOTS.
        if (args.length == 1) {
            return partial(ROOTS, args[0]);
        }
        String root = args[0].toLowerCase(Locale.ROOT);
        return switch (root) {
            // For chat and sign, player names are offered only at the third word and only after an
            // action that takes a player. enable, disable and spy complete nothing further.
            case "chat" -> args.length == 2
                    ? partial(List.of("enable", "disable", "add", "remove", "spy"), args[1])
                    : args.length == 3 && List.of("add", "remove").contains(args[1].toLowerCase(Locale.ROOT))
                            ? partial(playerNames(), args[2])
                            : Collections.emptyList();
            case "sign" -> args.length == 2
                    ? partial(List.of("enable", "disable", "bypass", "remove"), args[1])
                    : args.length == 3 && List.of("bypass", "remove").contains(args[1].toLowerCase(Locale.ROOT))
                            ? partial(playerNames(), args[2])
                            : Collections.emptyList();
            case "random" -> completeRandom(args);
            case "plotarmor" -> args.length == 2
                    ? partial(List.of("enable", "disable"), args[1])
                    : args.length == 3 ? partial(playerNames(), args[2]) : Collections.emptyList();
            case "admin" -> completeAdmin(args);
            case "troll" -> completeTroll(args);
            default -> Collections.emptyList();
        };
    }

    /**
     * Follows randomPlayer's word positions: args[2] is the action and args[3] the target. select
     * is the exception: it puts a mode at args[3] and a free account name at args[4], which is not
     * completed because it need not be an online player.
     */
    private List<String> completeRandom(String[] args) {
        if (args.length == 2) {
            return partial(List.of("player", "enable", "disable", "reveal", "diagnose"), args[1]);
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("player")) {
            if (args.length == 3) {
                // MODES is copied because List.of returns an immutable list that cannot take the
                // extra action words.
                List<String> actions = new ArrayList<>(MODES);
                actions.addAll(List.of("disable", "bypass", "save", "select"));
                return partial(actions, args[2]);
            }
            // "select" takes a mode and a username before the optional target,
            // so only the mode and the target (arg 6) complete.
            if (args[2].equalsIgnoreCase("select")) {
                if (args.length == 4) {
                    return partial(MODES, args[3]);
                }
                if (args.length == 6) {
                    return partial(playerNames(), args[5]);
                }
                return Collections.emptyList();
            }
            // Every non-select player action completes names at the fourth word. A longer line
            // falls through to checks that do not match player, and ends with no suggestions.
            if (args.length == 4) {
                return partial(playerNames(), args[3]);
            }
        }
        if (sub.equals("enable") && args.length == 3) {
            return partial(MODES, args[2]);
        }
        if (List.of("reveal", "diagnose").contains(sub) && args.length == 3) {
            return partial(playerNames(), args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * For admin, args[2] is a target for every action except vanish and broadcast, which take no
     * player name.
     */
    private List<String> completeAdmin(String[] args) {
        if (args.length == 2) {
            return partial(ADMIN_ACTIONS, args[1]);
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("vanish") || sub.equals("broadcast")) {
            return Collections.emptyList();
        }
        // Reached for every other action, including words that are not admin actions, so an
        // unknown action still offers player names.
        if (args.length == 3) {
            return partial(playerNames(), args[2]);
        }
        if (List.of("ban", "timeout").contains(sub)) {
            if (args.length == 4) {
                // These amounts are only suggestions; any number can be typed.
                return partial(List.of("1", "5", "10", "30"), args[3]);
            }
            if (args.length == 5) {
                return partial(UNITS, args[4]);
            }
        }
        if (sub.equals("gamemode") && args.length == 4) {
            return partial(List.of("survival", "creative", "adventure", "spectator"), args[3]);
        }
        // tp takes a second player, the destination, at the fourth word.
        if (sub.equals("tp") && args.length == 4) {
            return partial(playerNames(), args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Every troll action takes its target at the third word. Message text after it is not
     * completed.
     */
    private List<String> completeTroll(String[] args) {
        if (args.length == 2) {
            return partial(TROLL_ACTIONS, args[1]);
        }
        if (args.length == 3) {
            return partial(playerNames(), args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Only online players are listed, so targets that resolve while offline are never suggested,
     * even though many commands accept them.
     */
    private List<String> playerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Keeps the options whose lowercase form starts with the lowercased prefix, returns them in
     * their original case, and sorts them. partial(ROOTS, "Tr") returns [troll], and an empty
     * prefix returns all eight roots alphabetically. The sort uses case-sensitive String order, so
     * names starting with a capital come before lowercase ones.
     */
    private static List<String> partial(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        Collections.sort(out);
        return out;
    }
}
