/*
 * Starts the engine executable from the native library folder through BelvatroLauncher, collects
 * its output up to uciok, and checks the options parsed from its option lines: types, ranges,
 * defaults, combo choices and empty string values. It then checks that a clone's values change
 * apart from the original's. readLines adds each option before handing its line to the handler, so
 * every option printed before uciok is already in options when the loop ends.
 */
package com.belvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardavio.qizhe.GameTestBase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The engine's "option" lines, as the stand-in engine prints them, fill its UciOptions. */
public class UciOptionsTest extends GameTestBase {

    /**
     * optionsByName is private, so it is read by reflection; the cast is unchecked and relies on
     * the field holding that map type.
     */
    static Map<String, UciOptions.UciOption> byName(UciOptions options) throws Exception {
        Field field = UciOptions.class.getDeclaredField("optionsByName");
        field.setAccessible(true);
        return (Map<String, UciOptions.UciOption>) field.get(options);
    }

    @Test
    public void optionsKeepTheirTypesAndDefaultsAndCloneApart() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // lines::add is the reply handler, called on the engine's reader thread; the queue hands
        // each line to the test thread.
        BelvatroEngine engine = BelvatroLauncher.launch("belvatro", lines::add);
        engine.start();
        // Each poll waits up to 60 seconds. A null line means the engine went quiet before uciok,
        // and that fails the test.
        for (String line; !"uciok".equals(line = lines.poll(60, TimeUnit.SECONDS)); ) {
            assertNotNull("no uciok", line);
        }
        engine.sendCommand("quit");

        Map<String, UciOptions.UciOption> options = byName(engine.options);
        UciOptions.SpinOption hash = (UciOptions.SpinOption) options.get("hash");
        assertEquals(Arrays.asList(1, 131072, 16), Arrays.asList(hash.min, hash.max, hash.defaultValue));
        assertFalse(((UciOptions.CheckOption) options.get("ponder")).value);
        assertTrue(((UciOptions.CheckOption) options.get("syzygy50moverule")).value);
        UciOptions.ComboOption protocol = (UciOptions.ComboOption) options.get("protocol");
        assertEquals("uci", protocol.value);
        assertArrayEquals(new String[]{"uci", "usi", "ucci", "xboard"}, protocol.choices);
        assertEquals(UciOptions.OptionType.BUTTON, options.get("clear hash").type);
        // parseOption turns both a default of <empty> and a missing default into "", so either
        // case gives the empty value here.
        assertEquals("", options.get("syzygypath").getValue());
        assertEquals("", options.get("debug log file").getValue());

        // Changing the copy's hash must leave the original reading 16, so clone must not share
        // option objects between the two.
        UciOptions copy = engine.options.clone();
        ((UciOptions.SpinOption) byName(copy).get("hash")).value = 64;
        assertEquals("16", hash.getValue());
    }
}
