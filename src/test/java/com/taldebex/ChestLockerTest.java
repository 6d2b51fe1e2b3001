/*
 * Drives the ChestLocker plugin from start to finish. Each test writes a script of console lines,
 * and StandInServer.run loads the plugin named by plugin.yml, enables it, plays the lines in order
 * and disables it. The test then searches the captured output. Player lines become permissions,
 * block placements, clicks, breaks and explosions. The plugin's replies appear as "[name] message"
 * lines, mixed with the server's own reports of used, cancelled, broken or destroyed blocks. Many
 * assertions match several consecutive lines, so they fix both the plugin's wording and the order
 * in which it answers and cancels.
 */
package com.taldebex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server on a fresh folder and feeds it lines. LockCommand keeps its
 * pending actions between tests, so each test has players of its own.
 */
class ChestLockerTest {

    /**
     * Appended to a join line, these words become that player's permissions. The leading space
     * keeps the first node apart from the name, so "join En1" + ALL grants all five nodes.
     */
    private static final String ALL = " clock.cmd.lock clock.cmd.lock.lock clock.cmd.lock.trust"
            + " clock.cmd.lock.untrust clock.cmd.lock.check";

    @TempDir
    File folder;

    private String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both directions use UTF-8 because the plugin's colour codes start with the non-ASCII §,
        // and a mismatch would make the contains checks fail.
        byte[] in = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        StandInServer.run(folder, new ByteArrayInputStream(in), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    private File config() {
        // The plugin keeps its files under plugins/<name from plugin.yml>, so the config is read
        // from this path at enable and written back here.
        return new File(folder, "plugins/ChestLocker/config.yml");
    }

    @Test
    void enablingWritesTheConfigAndKeepsChangedKeys() throws Exception {
        config().getParentFile().mkdirs();
        // Only one message is set before enable, so every other key must come from the plugin's
        // defaults.
        Files.write(config().toPath(), "Messages:\n  Lock-Succeed: Mine now\n".getBytes(StandardCharsets.UTF_8));
        String out = run("join En1" + ALL, "set 0 0 0 CHEST", "En1 /lock", "En1 click 0 0 0");
        String written = new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8);
        assertTrue(out.startsWith("[console] §a[ChestLocker] Plugin has been enabled!\n"), out);
        // En1 sees the changed Lock-Succeed text on locking, which shows that the file's value
        // wins over the default.
        assertTrue(out.contains("[En1] Mine now\nEn1's click is cancelled\n"), out);
        assertTrue(out.endsWith("[console] §c[ChestLocker] Plugin has been disabled!\n"), out);
        // The written file keeps the edited message and gains the default keys it lacked.
        assertTrue(written.contains("Lock-Succeed: Mine now") && written.contains("Protect-Locks: true")
                && written.contains("No-Access: '&cThis block is locked.'"), written);
    }

    @Test
    void enablingStartsMetrics() throws Exception {
        // An empty script still enables and disables the plugin, so the metrics start must happen
        // during enable.
        assertTrue(run().contains("[console] [Metrics] Started"));
    }

    @Test
    void lockArmsAndLocksBothHalvesOfAChest() throws Exception {
        // Lo1's second /lock is refused while the first waits. Clicking stone neither locks nor
        // cancels, and the chest at 0 0 0 is then locked. The chest at 0 0 1 beside it counts as
        // the same chest for Lo2. Later lock attempts by Lo1 and Lo2 on the locked chest are
        // refused, and Lo3, who has no permissions, is blocked.
        String out = run("join Lo1" + ALL, "join Lo2" + ALL, "join Lo3", "set 0 0 0 CHEST", "set 0 0 1 CHEST",
                "set 5 0 0 STONE",
                "Lo1 /lock", "Lo1 /lock", "Lo1 click 5 0 0", "Lo1 click 0 0 0", "Lo2 click 0 0 1",
                "Lo1 /lock", "Lo1 click 0 0 1", "set 0 0 -1 CHEST", "Lo2 /lock", "Lo2 click 0 0 -1",
                "Lo2 /lock trust Lo3", "Lo2 click 0 0 -1", "Lo3 click 0 0 0", "Lo2 /lock", "Lo2 click 0 0 0");
        // The pending lock survives the stone click: that click is reported as a plain use, and
        // Lo1's next chest click still locks.
        assertTrue(out.contains("[Lo1] §aRight-click the block you want to lock.\n"
                + "[Lo1] §cYou already have an action waiting for a click.\n"
                + "Lo1 uses STONE at 5 0 0\n"), out);
        assertTrue(out.contains("[Lo1] §aThe block is locked.\nLo1's click is cancelled\n"
                + "[Lo2] §cThis block is locked.\nLo2's click is cancelled\n"), out);
        assertTrue(out.contains("[Lo1] §cYou have already locked this block.\n"), out);
        assertTrue(out.contains("[Lo3] §cThis block is locked.\n"), out);
        assertTrue(out.contains("[Lo2] §cThis block is already locked by Lo1.\n"), out);
    }

    @Test
    void lockTakesTheOtherHalfOfADoorButNotOfAFurnace() throws Exception {
        // Set gives the two door places data 0 and 8. The furnaces are two separate blocks stacked
        // at 5 0 0 and 5 1 0.
        String out = run("join Do1" + ALL, "join Do2", "set 0 0 0 WOODEN_DOOR 0", "set 0 1 0 WOODEN_DOOR 8",
                "set 5 0 0 BURNING_FURNACE", "set 5 1 0 BURNING_FURNACE",
                "Do1 /lock", "Do1 click 0 0 0", "Do1 /lock", "Do1 click 5 0 0", "Do2 click 0 1 0", "Do2 click 5 1 0",
                "Do1 break 0 0 0", "set 0 1 0 CHEST", "Do2 click 0 1 0");
        // Locking the lower door also guards the place above it, so Do2's click there is
        // cancelled. The furnace above a locked furnace stays free.
        assertTrue(out.contains("Do2's click is cancelled\nDo2 uses BURNING_FURNACE at 5 1 0\n"), out);
        // After the owner breaks the lower door, a chest placed where the upper half stood is open
        // to Do2, so no lock is left on that place.
        assertTrue(out.contains("Do2 uses CHEST at 0 1 0\n"), out);
    }

    @Test
    void lockedBlockWithstandsOthersAndExplosions() throws Exception {
        // Gu2 has no permissions. The explosion at 0 0 0 covers the 3 by 3 by 3 cube that holds
        // both the chest and the stone at 1 0 0.
        String out = run("join Gu1" + ALL, "join Gu2", "set 0 0 0 CHEST", "set 1 0 0 STONE",
                "Gu1 /lock", "Gu1 click 0 0 0", "Gu2 break 0 0 0", "explode 0 0 0", "Gu1 click 0 0 0",
                "Gu1 break 0 0 0", "Gu2 click 0 0 0");
        // The explosion reports only the stone, so the plugin must take the locked chest out of
        // the blast list. The owner may then use and break it, and Gu2's last click meets AIR
        // because the break removed the block.
        assertTrue(out.contains("[Gu2] §cYou can not break a block that someone else locked.\n"
                + "Gu2's break is cancelled\nSTONE at 1 0 0 is destroyed\nGu1 uses CHEST at 0 0 0\n"
                + "[Gu1] §aYour locked block is broken and its lock is gone.\nGu1 breaks CHEST at 0 0 0\n"
                + "Gu2 uses AIR at 0 0 0\n"), out);
    }

    @Test
    void withoutProtectLocksAnyoneBreaksALock() throws Exception {
        config().getParentFile().mkdirs();
        Files.write(config().toPath(), "Settings:\n  Protect-Locks: false\n".getBytes(StandardCharsets.UTF_8));
        String out = run("join Pr1" + ALL, "join Pr2", "set 0 0 0 CHEST", "set 0 5 0 CHEST",
                "Pr1 /lock", "Pr1 click 0 0 0", "Pr1 /lock", "Pr1 click 0 5 0", "Pr2 break 0 0 0", "explode 0 5 0",
                "set 0 5 0 CHEST", "Pr2 click 0 5 0");
        // Without protection, Pr2 breaks a chest locked by Pr1 and the explosion destroys the
        // other locked chest. The new chest at 0 5 0 opens for Pr2, so the blast removed that lock
        // too.
        assertTrue(out.contains("Pr2 breaks CHEST at 0 0 0\nCHEST at 0 5 0 is destroyed\nPr2 uses CHEST at 0 5 0\n"), out);
    }

    @Test
    void trustLetsAPlayerUseBothHalves() throws Exception {
        // Trust is given by clicking 0 0 0, yet Tr2 then uses 0 0 1, the other half of the double
        // chest.
        String out = run("join Tr1" + ALL, "join Tr2", "set 0 0 0 CHEST", "set 0 0 1 CHEST",
                "Tr1 /lock", "Tr1 click 0 0 0", "Tr1 /lock trust Tr2", "Tr1 click 0 0 0", "Tr2 click 0 0 1");
        assertTrue(out.contains("[Tr1] §aRight-click your locked block to trust that player.\n"
                + "[Tr1] §aThe player is now trusted here.\nTr1's click is cancelled\nTr2 uses CHEST at 0 0 1\n"), out);
    }

    @Test
    void trustRefusesWrongRequests() throws Exception {
        // Te2's failed trust click must clear its pending action. Otherwise the second /lock trust
        // would be refused, and the click on the unlocked chest at 5 0 0 could not answer that the
        // block is not locked.
        String out = run("join Te1" + ALL, "join Te2" + ALL, "set 0 0 0 CHEST", "set 5 0 0 CHEST",
                "Te1 /lock", "Te1 click 0 0 0", "Te1 /lock trust", "Te1 /lock trust TE1",
                "Te2 /lock trust Te1", "Te2 click 0 0 0", "Te2 /lock trust Te1", "Te2 click 5 0 0",
                "Te1 /lock trust Te2", "Te1 click 0 0 0", "Te1 /lock trust Te2", "Te1 click 0 0 0");
        // TE1 differs from Te1 only in case, yet it is still refused as Te1 itself, because online
        // players are found by name in any case.
        assertTrue(out.contains("[Te1] §cUse /lock trust <player>.\n[Te1] §cYou can not trust or untrust yourself.\n"), out);
        assertTrue(out.contains("[Te2] §cYou can only trust players on your own locked blocks.\n"), out);
        assertTrue(out.contains("[Te2] §cThis block is not locked.\n"), out);
        // Te1's second trust of Te2 on the same chest is refused, so the same player is not
        // trusted twice.
        assertTrue(out.contains("[Te1] §cThat player is already trusted here.\n"), out);
    }

    @Test
    void untrustTakesBothHalvesBack() throws Exception {
        // Ue1 untrusts through the half at 0 0 1, and Un2 is then refused at both halves.
        String out = run("join Un1" + ALL, "join Un2", "set 0 0 0 CHEST", "set 0 0 1 CHEST",
                "Un1 /lock", "Un1 click 0 0 0", "Un1 /lock trust Un2", "Un1 click 0 0 0",
                "Un1 /lock untrust Un2", "Un1 click 0 0 1", "Un2 click 0 0 0", "Un2 click 0 0 1");
        assertTrue(out.contains("[Un1] §aRight-click your locked block to untrust that player.\n"
                + "[Un1] §aThe player is no longer trusted here.\nUn1's click is cancelled\n"
                + "[Un2] §cThis block is locked.\nUn2's click is cancelled\n"
                + "[Un2] §cThis block is locked.\nUn2's click is cancelled\n"), out);
    }

    @Test
    void untrustRefusesWrongRequests() throws Exception {
        // Ue2 holds every node yet is refused on Ue1's chest. The self and not-trusted refusals
        // both come from Ue1's own chest.
        String out = run("join Ue1" + ALL, "join Ue2" + ALL, "set 0 0 0 CHEST",
                "Ue1 /lock", "Ue1 click 0 0 0", "Ue1 /lock untrust", "Ue2 /lock untrust Ue1", "Ue2 click 0 0 0",
                "Ue1 /lock untrust Ue1", "Ue1 click 0 0 0", "Ue1 /lock untrust Ue2", "Ue1 click 0 0 0");
        assertTrue(out.contains("[Ue1] §cUse /lock untrust <player>.\n"), out);
        assertTrue(out.contains("[Ue2] §cYou are not the owner of this block.\n"), out);
        assertTrue(out.contains("[Ue1] §cYou can not trust or untrust yourself.\n"), out);
        assertTrue(out.contains("[Ue1] §cThat player is not trusted here.\n"), out);
    }

    @Test
    void checkAndSneakingClickShowTheLock() throws Exception {
        // Sneak toggles, so Ch2 and Ch3 each sneak once before clicking. Look sets the block that
        // /lock check reads.
        String out = run("join Ch1" + ALL, "join Ch2", "join Ch3", "set 0 0 0 CHEST", "set 5 0 0 CHEST",
                "Ch1 /lock", "Ch1 click 0 0 0", "Ch1 /lock trust Ch2", "Ch1 click 0 0 0",
                "Ch1 look 0 0 0", "Ch1 /lock check", "Ch2 sneak", "Ch2 click 0 0 0", "Ch3 sneak", "Ch3 click 0 0 0",
                "Ch1 look 5 0 0", "Ch1 /lock check");
        // %1$s repeats the single argument on every line, giving the same info block under
        // whichever player receives it. The first line's prefix is added in the assertion.
        String info = "§aLock info:\n[Ch%1$s] §7Owner: Ch1\n[Ch%1$s] §7Trusted players:\n[Ch%1$s] §a- §7Ch2\n";
        assertTrue(out.contains("[Ch1] " + String.format(info, 1)), out);
        // A trusted player who clicks while sneaking gets the info, and the click is still
        // cancelled.
        assertTrue(out.contains("[Ch2] " + String.format(info, 2) + "Ch2's click is cancelled\n"), out);
        // Ch3 sneaks too but is not trusted, so it gets the plain refusal.
        assertTrue(out.contains("[Ch3] §cThis block is locked.\n"), out);
        assertTrue(out.contains("[Ch1] §cYou are not looking at a locked block.\n"), out);
    }

    @Test
    void checkAfterUntrustingEveryoneStillShowsTheOwner() throws Exception {
        String out = run("join Ce1" + ALL, "join Ce2", "set 0 0 0 CHEST", "Ce1 /lock", "Ce1 click 0 0 0",
                "Ce1 /lock trust Ce2", "Ce1 click 0 0 0", "Ce1 /lock untrust Ce2", "Ce1 click 0 0 0",
                "Ce1 look 0 0 0", "Ce1 /lock check");
        // With the trust list emptied, nothing comes between the Trusted players header and the
        // console's disable message.
        assertTrue(out.contains("[Ce1] §7Owner: Ce1\n[Ce1] §7Trusted players:\n[console]"), out);
        // StandInServer prints stack traces into the same output, so this catches an exception
        // thrown while following any line.
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void helpListsTheForms() throws Exception {
        // He1 holds only the base node, which is enough for help.
        String out = run("join He1 clock.cmd.lock", "He1 /lock help");
        assertTrue(out.contains("[He1] §a/lock check §7- shows the lock of the block you look at\n"), out);
        assertTrue(out.contains("[He1] §7This plugin was made by"), out);
    }

    @Test
    void eachFormAsksForItsPermission() throws Exception {
        // Pe1 has no nodes and Pe2 has only the base node. Console is the server's own sender.
        String out = run("join Pe1", "join Pe2 clock.cmd.lock", "Pe1 /lock help", "Pe2 /lock", "Pe2 /lock check",
                "Pe2 /lock trust Pe1", "Pe2 /lock untrust Pe1", "console /lock", "Pe2 /lock foo", "Pe2 /lock a b c");
        String no = "§cYou do not have permission for that.\n";
        // Help needs the base node, and each of lock, check, trust and untrust needs its own node.
        // The console is turned away. An unknown word and a three-word form get the same
        // unknown-form reply.
        assertTrue(out.contains("[Pe1] " + no + "[Pe2] " + no + "[Pe2] " + no + "[Pe2] " + no + "[Pe2] " + no
                + "[console] §cYou can not run this command from the console!\n"
                + "[Pe2] §cUnknown form of /lock, see /lock help.\n[Pe2] §cUnknown form of /lock, see /lock help.\n"), out);
    }
}
