/*
 * Checks that AIManager drives two engines: a UCI engine whose replies come back one line at a
 * time through the game's "onPKFishReply" callback, and a licensed engine whose calls are recorded
 * under "Utils". The licensed engine's key check returns false, but it still opens, takes its
 * settings and runs commands.
 */
package com.gardavio.qizhe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belvatro.BelvatroEngine;
import com.gardavio.qizhe.GameTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AIManagerTest extends GameTestBase {

    @Test
    public void uciEngineRepliesThroughTheGameCallback() throws Exception {
        AIManager.InitPKFish();
        BelvatroEngine engine = AIManager.pkFishEngine;
        AIManager.EngineCMDPKFish("position startpos&&go depth 3");
        String line;
        // The engine may send other lines before its move, so replies are read until one starts
        // with "bestmove".
        do {
            line = (String) next("onPKFishReply").get(0);
        } while (!line.startsWith("bestmove"));
        assertTrue(line, line.matches("bestmove [a-i]\\d+[a-i]\\d+.*"));
        // A second init reuses the running engine rather than making a new one.
        AIManager.InitPKFish();
        assertSame(engine, AIManager.pkFishEngine);
    }

    @Test
    public void licensedEngineStaysLockedAndTakesCommandsInOrder() throws Exception {
        // The refused key must leave no recorded call behind.
        assertFalse(AIManager.InitEngineKey("any key"));
        assertTrue(calls.isEmpty());

        AIManager.StartEngine();
        List<Object> got = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            got.add(next("Utils").get(0));
        }
        // One string carrying "&&" reaches the engine as two commands, in the order written.
        AIManager.EngineCMD("a&&b");
        got.add(next("Utils").get(0));
        got.add(next("Utils").get(0));
        AIManager.EndEngine();
        got.add(next("Utils").get(0));
        // The expected thread setting is one less than the processor count, so 8 processors give
        // "mt 7".
        int threads = Runtime.getRuntime().availableProcessors() - 1;
        assertEquals(Arrays.asList("EngineOpen", "mt " + threads, "hash 64", "setdepth 17 17 2", "a", "b", "EngineClose"), got);
    }
}
