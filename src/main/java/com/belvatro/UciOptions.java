/*
 * Keeps a named set of typed engine options (check, spin, combo, button, string), each reporting
 * its current value as a string and remembering its starting value as the default. addOption
 * lowercases the name and records it twice: in an insertion-ordered list and in a name-sorted map
 * used for lookup. clone builds new containers and clones every option, so value changes made on
 * the copy leave the original unchanged.
 */
package com.belvatro;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class UciOptions implements Serializable, Cloneable {
    /**
     * options keeps the order of addOption calls and keeps a name twice if it is added twice,
     * while optionsByName is sorted by key and holds only the last option added under a name.
     */
    private ArrayList<String> options = new ArrayList<String>();
    private Map<String, UciOption> optionsByName = new TreeMap<String, UciOption>();

    UciOptions() {
    }

    final void addOption(UciOption option) {
        // Locale.US makes lowercasing ignore the device locale, so a name containing 'I' still
        // gets a plain 'i' under a Turkish locale and the key stays stable.
        String key = option.name.toLowerCase(Locale.US);
        this.options.add(key);
        this.optionsByName.put(key, option);
        Log.d("UCIOptions", "Added option " + key + " type " + option.type + " value " + option.getValue());
    }

    @Override
    public UciOptions clone() throws CloneNotSupportedException {
        // Fresh containers are built here instead of calling super.clone, which would leave the
        // copy sharing the same list and map objects with this instance.
        UciOptions copy = new UciOptions();
        copy.options = new ArrayList<String>();
        copy.options.addAll(this.options);
        copy.optionsByName = new TreeMap<String, UciOption>();
        Iterator<Entry<String, UciOption>> iterator = this.optionsByName.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, UciOption> entry = iterator.next();
            // Each option is cloned, so assigning a value on an option in the copy does not change
            // the matching option here.
            copy.optionsByName.put(entry.getKey(), entry.getValue().clone());
        }

        return copy;
    }

    public static enum OptionType {
        CHECK,
        SPIN,
        COMBO,
        BUTTON,
        STRING;
    }

    public static final class StringOption extends UciOption {
        public String value;
        public String defaultValue;

        StringOption(String name, String value) {
            this.name = name;
            this.type = OptionType.STRING;
            this.value = value;
            this.defaultValue = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    public static final class ButtonOption extends UciOption {
        public boolean pressed;

        ButtonOption(String name) {
            this.name = name;
            this.type = OptionType.BUTTON;
            this.pressed = false;
        }

        @Override
        public String getValue() {
            return "";
        }
    }

    public static final class ComboOption extends UciOption {
        public String[] choices;
        public String value;
        public String defaultValue;

        ComboOption(String name, String[] choices, String value) {
            this.name = name;
            this.type = OptionType.COMBO;
            this.choices = choices;
            this.value = value;
            this.defaultValue = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    public static final class SpinOption extends UciOption {
        public int min;
        public int max;
        public int value;
        public int defaultValue;

        /**
         * The value is stored as given, without checking it against min and max.
         */
        SpinOption(String name, int min, int max, int value) {
            this.name = name;
            this.type = OptionType.SPIN;
            this.min = min;
            this.max = max;
            this.value = value;
            this.defaultValue = value;
        }

        @Override
        public String getValue() {
            // Formatting with Locale.US keeps ASCII digits whatever the device locale, so a value
            // of 64 always renders as "64".
            return String.format(Locale.US, "%d", this.value);
        }
    }

    public static final class CheckOption extends UciOption {
        public boolean value;
        public boolean defaultValue;

        CheckOption(String name, boolean value) {
            this.name = name;
            this.type = OptionType.CHECK;
            this.value = value;
            this.defaultValue = value;
        }

        @Override
        public String getValue() {
            // The rendered value is the lowercase word "true" or "false".
            return this.value ? "true" : "false";
        }
    }

    public abstract static class UciOption implements Serializable, Cloneable {
        public String name;
        public OptionType type;
        public boolean enabled = true;

        public UciOption() {
        }

        public abstract String getValue();

        @Override
        public UciOption clone() throws CloneNotSupportedException {
            // Object.clone copies fields one by one, so reference fields such as a ComboOption's
            // choices array point to the same object in both copies.
            return (UciOption)super.clone();
        }
    }
}
