/*
 * Stores values by key under the app's cache directory, one file for each key, whatever the
 * value's form. Text is written as UTF-8 bytes and objects through Java serialization, and both
 * end up in put(String, byte[]). The read side mirrors this: getAsBinary loads the file, and
 * getAsString and getAsObject decode it. Instances are shared through get(), one for each
 * directory, and the file-touching methods synchronize on that instance.
 */
package com.obroro.piaoyang.pref;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's key-value store on disk: one file a key, holding text, a serialized object or bytes.
 */
public class ACache {
    /**
     * Keyed by the directory's absolute path, so every call to get() for the same cache directory
     * returns one shared instance.
     */
    private static final Map<String, ACache> caches = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Creates the directory on first use; the result is ignored, and a failure only surfaces
        // later as an IOException from put.
        dir.mkdirs();
    }

    /**
     * Synchronized so two threads calling at once cannot each build and register their own
     * instance.
     */
    public static synchronized ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        ACache cache = caches.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            caches.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal, e.g. key "Aa" gives file "2112"; a
        // negative hash gives a name starting with "-".
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        // A String argument picks this overload over the Serializable one, so text is stored raw
        // and getAsObject on that key returns null.
        put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, Serializable value) {
        // Serializes into memory first, so an object that cannot be serialized throws
        // IllegalArgumentException before the file on disk is touched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot store " + key, e);
        }
        put(key, bytes.toByteArray());
    }

    public synchronized void put(String key, byte[] value) {
        // FileOutputStream truncates any earlier entry, so the file holds only the new bytes; a
        // write failure throws IllegalStateException.
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value);
        } catch (IOException e) {
            throw new IllegalStateException("cannot store " + key, e);
        }
    }

    public String getAsString(String key) {
        byte[] bytes = getAsBinary(key);
        // Decodes with the same UTF-8 used by put(String, String); returns null when there is no
        // entry.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The object stored under the key, or null when there is none or the entry is not an object.
     */
    public Object getAsObject(String key) {
        byte[] bytes = getAsBinary(key);
        if (bytes == null) {
            return null;
        }
        // Any stream or class error, including raw text or bytes stored under the key, yields null
        // instead of an exception.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public synchronized byte[] getAsBinary(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length at this moment; the cast to int limits an
            // entry to about 2 GB.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full; if the
            // stream ends early, the rest stays zero.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false when no file existed for the key.
        return file(key).delete();
    }
}
