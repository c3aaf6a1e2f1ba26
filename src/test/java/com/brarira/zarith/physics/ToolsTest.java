/*
 * Drives the host through scripted lines with run, each test starting from the same setup of zero
 * gravity and two stone blocks, and checks the replies shown to the player. The link test turns
 * link modes on and off, picks bodies with use, pins with sneak and unlinks. The drag test picks a
 * block up, reels it, throws, shoves, drops it and then switches to the link tool. Replies are
 * checked by index, so an added or removed reply shifts every later expected position.
 */
package com.brarira.zarith.physics;

import static com.brarira.zarith.HostLines.at;
import static com.brarira.zarith.HostLines.has;
import static com.brarira.zarith.HostLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The link and drag tools, used by the host's player with right- and left-clicks. */
class ToolsTest {
    private static final String[] TWO_BLOCKS = {"/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 0 1 4 1",
            "/zarith spawn minecraft:stone 3 1 4 1", "tick 1"};

    private static List<String> withTwoBlocks(String... lines) throws Exception {
        // Setup lines go first and the test's own lines after, in one run, so both blocks exist
        // before any tool acts.
        String[] all = new String[TWO_BLOCKS.length + lines.length];
        System.arraycopy(TWO_BLOCKS, 0, all, 0, TWO_BLOCKS.length);
        System.arraycopy(lines, 0, all, TWO_BLOCKS.length, lines.length);
        List<String> out = run(all);
        // Cuts the first three output lines, which belong to the setup, so index 0 is the reply to
        // the caller's first line.
        return out.subList(3, out.size());
    }

    @Test
    void linksJoinPinAndCome() throws Exception {
        List<String> out = withTwoBlocks("/zarith link weld", "use 2", "use 3", "/zarith link hinge", "use 2", "use 2",
                "sneak on", "use 3", "sneak off", "tick 1", "/zarith stats", "/zarith link unlink", "use 3", "use 3",
                "tick 1", "/zarith stats", "/zarith link bogus", "/zarith link", "use 2");
        assertEquals(List.of("Link (weld): right-click one physics object, then another; sneak-right-click pins one to the world",
                "Now right-click what to join it to (sneak-right-click pins it to the world)", "Joined (weld)"), out.subList(0, 3));
        // Clicking the same body twice cancels the pick; the sneaking click then pins body 3 alone
        // to the world.
        assertEquals(List.of("Cancelled", "Pinned to the world (hinge)"), out.subList(5, 7));
        has(out, "2 bodies (2 awake), 2 joints");
        // Unlinking body 3 removes both joints, since the weld and the pin each involve it; the
        // second click finds nothing left.
        assertEquals(List.of("Removed 2 joints", "Nothing is joined to that"), out.subList(9, 11));
        has(out, "2 bodies (2 awake), 0 joints");
        // An unknown link mode fails to parse with the dispatcher's generic argument error.
        assertTrue(out.get(12).startsWith("Incorrect argument for command"), out.get(12));
        // A bare link command turns the tool off, so the final use gives no reply.
        assertEquals(List.of("Link tool off"), out.subList(13, out.size()));
    }

    @Test
    void dragHoldsReelsThrowsShovesAndDrops() throws Exception {
        List<String> out = withTwoBlocks("/zarith drag", "use 2", "look 90 0", "tick 10", "entities", "sneak on",
                "tick 10", "sneak off", "entities", "throw", "tick 2", "bodies", "attack 3", "tick 1", "bodies",
                "use 3", "tick 2", "drop", "tick 10", "entities", "/zarith link weld", "use 3");
        has(out, "Drag on: right-click a physics block to pick it up");
        assertEquals(-3.5, at(out.subList(0, 4), 2)[0], 0.1); // held where the player looks, as far as it was
        assertEquals(-2.0, at(out.subList(0, 7), 2)[0], 0.35); // reeled in by 1.5
        // Thrown, body 2 moves fast along minus x with no motion up or sideways.
        assertTrue(out.get(7).matches("body of 2 .* moving -19\\.\\d\\d 0\\.00 0\\.00 awake"), out.get(7));
        assertTrue(out.get(10).matches("body of 3 .* moving -[56]\\.\\d\\d 1\\.50 0\\.00 awake"), out.get(10));
        // Dropped on its way to the hold point, it flies on past it.
        assertTrue(at(out, 3)[0] < -8, out.toString());
        // The link tool turns the drag tool off: the next right-click picks for a link.
        assertEquals(List.of("Link (weld): right-click one physics object, then another; sneak-right-click pins one to the world",
                "Now right-click what to join it to (sneak-right-click pins it to the world)"), out.subList(out.size() - 2, out.size()));
    }
}
