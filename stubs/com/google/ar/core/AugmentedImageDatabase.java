// Stand-in for ARCore's AugmentedImageDatabase (com.google.ar.core): the pictures the stand-in camera
// recognises, each kept with its name, optional physical width and exact pixels. serialize writes all
// of that.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a full pixel copy of each added bitmap in a synchronized list, in the order added, so
 * returned indices stay valid. Pictures are later matched by exact pixel equality, not by visual
 * features as in ARCore.
 */
public class AugmentedImageDatabase {

    private static final int MAGIC = 0x54494442; // "TIDB"
    private static final int VERSION = 1;

    /** One picture: name, width in metres (NaN when not given) and ARGB pixels. */
    static final class Entry {
        final String name;
        final float widthInMeters;
        final int width;
        final int height;
        final int[] pixels;

        Entry(String name, float widthInMeters, int width, int height, int[] pixels) {
            this.name = name;
            this.widthInMeters = widthInMeters;
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        boolean hasPhysicalWidth() {
            return !Float.isNaN(widthInMeters);
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    /**
     * Any bitmap is added here, whereas ARCore's addImage can throw
     * ImageInsufficientQualityException for a picture with too few features.
     */
    public int addImage(String name, Bitmap bitmap) {
        return add(name, bitmap, Float.NaN);
    }

    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        return add(name, bitmap, widthInMeters);
    }

    private int add(String name, Bitmap bitmap, float widthInMeters) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        synchronized (entries) {
            entries.add(new Entry(name, widthInMeters, width, height, pixels));
            return entries.size() - 1;
        }
    }

    public int getNumImages() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void serialize(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(outputStream));
        synchronized (entries) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(entries.size());
            for (Entry entry : entries) {
                out.writeUTF(entry.name);
                out.writeFloat(entry.widthInMeters);
                out.writeInt(entry.width);
                out.writeInt(entry.height);
                for (int pixel : entry.pixels) {
                    out.writeInt(pixel);
                }
            }
        }
        out.flush();
    }

    /** Index of the picture with exactly these pixels, or -1. */
    int findImage(int width, int height, int[] pixels) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.width == width && entry.height == height && Arrays.equals(entry.pixels, pixels)) {
                    return i;
                }
            }
        }
        return -1;
    }

    Entry getEntry(int index) {
        synchronized (entries) {
            return entries.get(index);
        }
    }
}
