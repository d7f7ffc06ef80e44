package com.belvatro;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A UCI engine run as a process. Its output is read on a thread of its own: every line goes to
 * the handler, and each "option name ... type ..." line is added to options first.
 */
public class BelvatroEngine {
    private final File executable;
    private final BelvatroReplyHandler handler;
    final UciOptions options = new UciOptions();
    private Writer input;

    BelvatroEngine(File executable, BelvatroReplyHandler handler) {
        this.executable = executable;
        this.handler = handler;
    }

    public void start() {
        try {
            Process process = new ProcessBuilder(executable.getAbsolutePath()).redirectErrorStream(true).start();
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> readLines(output), "belvatro-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            Log.e("belvatro", "start failed: " + e.getMessage());
            return;
        }
        sendCommand("uci");
    }

    private void readLines(BufferedReader output) {
        try {
            String line;
            while ((line = output.readLine()) != null) {
                if (line.startsWith("option name ")) {
                    UciOptions.UciOption option = parseOption(line);
                    if (option != null) {
                        options.addOption(option);
                    }
                }
                handler.onReply(line);
            }
        } catch (IOException e) {
            Log.e("belvatro", "read failed: " + e.getMessage());
        }
    }

    /** Writes one command line to the engine; commands before a successful start are dropped. */
    public synchronized void sendCommand(String cmd) {
        if (input == null) {
            return;
        }
        try {
            input.write(cmd + "\n");
            input.flush();
        } catch (IOException e) {
            Log.e("belvatro", "send failed: " + e.getMessage());
        }
    }

    /**
     * Parses "option name N type T [default D] [min m] [max M] [var V]..."; the name and a string
     * default may hold spaces, and "&lt;empty&gt;" stands for an empty string. Unknown types give null.
     */
    static UciOptions.UciOption parseOption(String line) {
        int typeAt = line.indexOf(" type ");
        if (typeAt < 0) {
            return null;
        }
        String name = line.substring("option name ".length(), typeAt);
        // e.g. "spin default 16 min 1 max 131072" gives "spin", "default 16", "min 1", "max 131072"
        String[] parts = line.substring(typeAt + " type ".length()).split(" (?=(default|min|max|var)( |$))");
        String defaultValue = "";
        int min = 0;
        int max = 0;
        List<String> choices = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            int space = parts[i].indexOf(' ');
            String key = space < 0 ? parts[i] : parts[i].substring(0, space);
            String value = space < 0 ? "" : parts[i].substring(space + 1);
            if (key.equals("default")) {
                defaultValue = value.equals("<empty>") ? "" : value;
            } else if (key.equals("min")) {
                min = Integer.parseInt(value);
            } else if (key.equals("max")) {
                max = Integer.parseInt(value);
            } else {
                choices.add(value);
            }
        }
        switch (parts[0]) {
            case "check":
                return new UciOptions.CheckOption(name, defaultValue.equals("true"));
            case "spin":
                return new UciOptions.SpinOption(name, min, max, Integer.parseInt(defaultValue));
            case "combo":
                return new UciOptions.ComboOption(name, choices.toArray(new String[0]), defaultValue);
            case "button":
                return new UciOptions.ButtonOption(name);
            case "string":
                return new UciOptions.StringOption(name, defaultValue);
            default:
                return null;
        }
    }
}
