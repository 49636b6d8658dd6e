/*
 * Stand-in for the native engine libskale: a Robolectric shadow of KaleidoWrapper's natives
 * (registered in src/test/resources/robolectric.properties). It runs no layouts; it keeps the
 * engine's data (strings, ints, bytes, lists, graphics) and queues the messages and key/touch
 * events it is sent, which mmi_process takes one by one. Natives not written here return 0 or null.
 */
package com.dorvira.kaleido.rosen.skale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(KaleidoWrapper.class)
public class ShadowKaleidoWrapper {

    /** mmi_process's delay while more work waits, and when idle (never -1 while running) */
    static final long BUSY_DELAY = 1, IDLE_DELAY = 50;

    /** Graphics content handed to the engine: ARGB bytes with their size. */
    public static final class Graphics {
        public final byte[] pixels;
        public final int width, height;

        Graphics(byte[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /** One engine instance, as jinit makes it. */
    public static final class Engine {
        public final long handle;
        public final int screenWidth, screenHeight;
        public String fsPrefix;
        public String startMain;
        public boolean released;
        public final Map<String, String> strings = new HashMap<>();
        public final Map<String, Integer> ints = new HashMap<>();
        public final Map<String, byte[]> bytes = new HashMap<>();
        public final Map<String, List<String>> lists = new HashMap<>();
        public final Map<String, Graphics> graphics = new HashMap<>();
        /** "receiver/message/argument", "key/code/value" and "touch/what/x/y/device" entries */
        public final List<String> queue = new ArrayList<>();
        public final List<String> processed = new ArrayList<>();

        Engine(long handle, int screenWidth, int screenHeight) {
            this.handle = handle;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }

        /** everything sent so far, processed first */
        public synchronized List<String> sent() {
            List<String> all = new ArrayList<>(processed);
            all.addAll(queue);
            return all;
        }
    }

    private static final Object LOCK = new Object();
    private static long lastHandle;
    private static Engine engine;

    /** The engine made by the last jinit, or null. */
    public static Engine engine() {
        synchronized (LOCK) {
            return engine;
        }
    }

    /** Forgets the engine; Robolectric does not reset a custom shadow between tests. */
    public static void reset() {
        synchronized (LOCK) {
            engine = null;
        }
    }

    /** A handle that no live engine has (-1 before jinit and after release) gets a throwaway one. */
    private static Engine of(long handle) {
        synchronized (LOCK) {
            if (engine == null || engine.handle != handle || engine.released) {
                return new Engine(handle, 0, 0);
            }
            return engine;
        }
    }

    @Implementation
    protected static long jinit(int width, int height, long zone) {
        synchronized (LOCK) {
            engine = new Engine(++lastHandle, width, height);
            return engine.handle;
        }
    }

    @Implementation
    protected static void mmi_setFsPrefix(long h, String prefix) {
        of(h).fsPrefix = prefix;
    }

    @Implementation
    protected static void mmi_start_main(long h, String layout, String url, String context, String bin) {
        of(h).startMain = layout + "|" + url + "|" + context + "|" + bin;
    }

    @Implementation
    protected static void mmi_release(long h) {
        of(h).released = true;
    }

    // --- data ---

    @Implementation
    protected static void createData(long h, String key, String value) {
        putString(h, key, value);
    }

    @Implementation
    protected static void mmi_replaceMemData(long h, String key, String value) {
        putString(h, key, value);
    }

    @Implementation
    protected static void mmi_replaceMemDataWithoutLock(long h, String key, String value) {
        putString(h, key, value);
    }

    private static void putString(long h, String key, String value) {
        Engine e = of(h);
        synchronized (e) {
            e.strings.put(key, value);
        }
    }

    @Implementation
    protected static String findStringData(long h, String key) {
        Engine e = of(h);
        synchronized (e) {
            return e.strings.get(key);
        }
    }

    @Implementation
    protected static int mmi_int_create(long h, String key, int value) {
        putInt(h, key, value);
        return 1;
    }

    @Implementation
    protected static void mmi_replaceIntData(long h, String key, long value) {
        putInt(h, key, (int) value);
    }

    @Implementation
    protected static void mmi_replaceIntDataWithoutLock(long h, String key, long value) {
        putInt(h, key, (int) value);
    }

    private static void putInt(long h, String key, int value) {
        Engine e = of(h);
        synchronized (e) {
            e.ints.put(key, value);
        }
    }

    @Implementation
    protected static int mmi_int_read(long h, String key) {
        Engine e = of(h);
        synchronized (e) {
            Integer value = e.ints.get(key);
            return value == null ? 0 : value;
        }
    }

    @Implementation
    protected static int mmi_byte_create(long h, String key, byte[] data) {
        Engine e = of(h);
        synchronized (e) {
            e.bytes.put(key, data.clone());
        }
        return data.length;
    }

    @Implementation
    protected static int mmi_byte_createWithLock(long h, String key, byte[] data) {
        return mmi_byte_create(h, key, data);
    }

    @Implementation
    protected static byte[] mmi_byte_read(long h, String key, int length) {
        Engine e = of(h);
        synchronized (e) {
            byte[] data = e.bytes.get(key);
            return data == null ? null : java.util.Arrays.copyOf(data, Math.min(length, data.length));
        }
    }

    @Implementation
    protected static long createList(long h, String name) {
        Engine e = of(h);
        synchronized (e) {
            e.lists.computeIfAbsent(name, k -> new ArrayList<>());
        }
        return h;
    }

    @Implementation
    protected static void pushList(long h, String name, String value) {
        Engine e = of(h);
        synchronized (e) {
            e.lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    @Implementation
    protected static String pullList(long h, String name, int index) {
        Engine e = of(h);
        synchronized (e) {
            List<String> list = e.lists.get(name);
            return list == null || index < 0 || index >= list.size() ? null : list.get(index);
        }
    }

    @Implementation
    protected static void clearList(long h, String name) {
        Engine e = of(h);
        synchronized (e) {
            List<String> list = e.lists.get(name);
            if (list != null) list.clear();
        }
    }

    @Implementation
    protected static int mmi_setGraphicsContent(long h, String key, ByteBuffer buffer, int width, int height, int stride) {
        byte[] pixels = new byte[width * height * 4];
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        source.get(pixels, 0, Math.min(pixels.length, source.remaining()));
        Engine e = of(h);
        synchronized (e) {
            e.graphics.put(key, new Graphics(pixels, width, height));
        }
        return 1;
    }

    // --- messages and events ---

    private static int enqueue(long h, String entry) {
        Engine e = of(h);
        synchronized (e) {
            e.queue.add(entry);
            return e.queue.size();
        }
    }

    /** A message already waiting with the same receiver and id takes the new argument. */
    private static int update(long h, int receiver, int message, long argument) {
        Engine e = of(h);
        String prefix = receiver + "/" + message + "/";
        synchronized (e) {
            for (int i = 0; i < e.queue.size(); i++) {
                if (e.queue.get(i).startsWith(prefix)) {
                    e.queue.set(i, prefix + argument);
                    return e.queue.size();
                }
            }
        }
        return enqueue(h, prefix + argument);
    }

    @Implementation
    protected static int mmi_inMessage(long h, int receiver, int message, long argument) {
        return enqueue(h, receiver + "/" + message + "/" + argument);
    }

    @Implementation
    protected static int mmi_inMessageWithLock(long h, int receiver, int message, long argument) {
        return mmi_inMessage(h, receiver, message, argument);
    }

    @Implementation
    protected static int mmi_addMessage(long h, int receiver, int message, String data) {
        return enqueue(h, receiver + "/" + message + "/" + data);
    }

    @Implementation
    protected static int mmi_addMessageWithoutLock(long h, int receiver, int message, String data) {
        return mmi_addMessage(h, receiver, message, data);
    }

    @Implementation
    protected static int mmi_updateMessage(long h, int receiver, int message, long argument) {
        return update(h, receiver, message, argument);
    }

    @Implementation
    protected static int mmi_updateScheduledMessage(long h, int receiver, int message, long argument, long date, int mode) {
        return update(h, receiver, message, argument);
    }

    @Implementation
    protected static int mmi_key_event(long h, int key, int flags) {
        return enqueue(h, "key/" + key + "/" + flags);
    }

    @Implementation
    protected static int mmi_touch_event(long h, int what, int x, int y, int device) {
        return enqueue(h, "touch/" + what + "/" + x + "/" + y + "/" + device);
    }

    /** Takes the oldest waiting entry; a short delay while more wait, a longer one when idle. */
    @Implementation
    protected static long mmi_process(long h, long now) {
        Engine e = of(h);
        synchronized (e) {
            if (!e.queue.isEmpty()) e.processed.add(e.queue.remove(0));
            return e.queue.isEmpty() ? IDLE_DELAY : BUSY_DELAY;
        }
    }
}
