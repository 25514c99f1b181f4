/*
 * Persists two lists of event strings in private shared preferences: one ready to send and one
 * cached for batching. Each list is stored as a single string with entries joined by ":::", and
 * every change reads, edits and rewrites that whole string with a synchronous commit. Writers are
 * synchronized on the store, so their read-modify-write steps do not interleave; readers are not
 * synchronized.
 */
package com.calsario;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EventStore {

    private final SharedPreferences _preferences;
    private static final String KEY_PREFERENCES = "KEY_PREFERENCES";
    private static final String KEY_SENDABLE_LIST = "KEY_SENDABLE_LIST";
    private static final String KEY_CACHED_LIST = "KEY_CACHED_LIST";
    private static final String DELIMITER = ":::";

    /**
     * Clearing here means each new store starts with both lists empty, which drops whatever an
     * earlier instance left saved.
     */
    EventStore(Context context) {
        _preferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        clear();
    }

    boolean isEmptyEventsToSend() {
        String joinedEventsStr = _preferences.getString(KEY_SENDABLE_LIST, "");
        return joinedEventsStr.length() == 0;
    }

    List<String> getEventsCachedList() {
        return new ArrayList<>(Arrays.asList(getEventsCached()));
    }

    String[] getEventsToSend() {
        String joinedEventsStr = _preferences.getString(KEY_SENDABLE_LIST, "");
        // An empty string maps to no entries, because split would return one empty entry instead.
        return (joinedEventsStr.length() == 0) ? new String[0] : joinedEventsStr.split(DELIMITER);
    }

    String[] getEventsCached() {
        String joinedEventsStr = _preferences.getString(KEY_CACHED_LIST, "");
        return (joinedEventsStr.length() == 0) ? new String[0] : joinedEventsStr.split(DELIMITER);
    }

    public synchronized void addEventToSend(String str) {
        // Null and empty strings are ignored, which keeps an empty joined string meaning an empty
        // list.
        if (str != null && str.length() > 0) {
            List<String> events = new ArrayList<String>(Arrays.asList(getEventsToSend()));
            events.add(str);
            _preferences.edit().putString(KEY_SENDABLE_LIST, join(events, DELIMITER)).commit();
        }
    }

    public synchronized void removeEventToSend(String str) {
        if (str != null && str.length() > 0) {
            List<String> events = new ArrayList<String>(Arrays.asList(getEventsToSend()));
            // List.remove drops only the first equal entry, so with duplicates one copy stays;
            // nothing is written if no entry matched.
            if (events.remove(str)) {
                _preferences.edit().putString(KEY_SENDABLE_LIST, join(events, DELIMITER)).commit();
            }
        }
    }

    public synchronized void addEventCached(String str) {
        if (str != null && str.length() > 0) {
            List<String> events = new ArrayList<String>(Arrays.asList(getEventsCached()));
            events.add(str);
            _preferences.edit().putString(KEY_CACHED_LIST, join(events, DELIMITER)).commit();
        }
    }

    public synchronized void removeEventCached(String str) {
        if (str != null && str.length() > 0) {
            List<String> events = new ArrayList<>(Arrays.asList(getEventsCached()));
            if (events.remove(str)) {
                _preferences.edit().putString(KEY_CACHED_LIST, join(events, DELIMITER)).commit();
            }
        }
    }

    public synchronized void removeEventsCached(Collection<String> eventsToRemove) {
        if (eventsToRemove != null && eventsToRemove.size() > 0) {
            List<String> events = getEventsCachedList();
            // removeAll drops every entry equal to any given string, duplicates included; nothing
            // is written if nothing changed.
            if (events.removeAll(eventsToRemove)) {
                _preferences.edit().putString(KEY_CACHED_LIST, joinEvents(events, DELIMITER)).commit();
            }
        }
    }

    public synchronized void clear() {
        SharedPreferences.Editor prefsEditor = _preferences.edit();
        prefsEditor.remove(KEY_SENDABLE_LIST);
        prefsEditor.remove(KEY_CACHED_LIST);
        prefsEditor.commit();
    }

    /**
     * Copies the collection into a list and joins it, giving the same result as join.
     */
    static String joinEvents(Collection<String> collection, String delimiter) {
        List<String> strings = new ArrayList<>();
        for (String e : collection) {
            strings.add(e);
        }
        return join(strings, delimiter);
    }

    /**
     * Puts the delimiter after every element but the last. For example, [a, b, c] with ":::" gives
     * "a:::b:::c", and an empty collection gives "".
     */
    static String join(Collection<String> collection, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = collection.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            i++;
            if (i < collection.size()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }
}
