package com.evtevia.epri.iscp.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * File access under an exclusive lock, so that apps sharing the files on the SD card don't mix
 * their writes.
 */
public class FileOperate {
    /**
     * The whole text of the file, or "" when it can't be read.
     */
    public static String readFileExclusive(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw");
             FileChannel channel = file.getChannel()) {
            channel.lock();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer buf = ByteBuffer.allocate(4 * 1024);
            while (channel.read(buf) > 0) {
                out.write(buf.array(), 0, buf.position());
                buf.clear();
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Appends the text as it is, with no newline.
     */
    public static void appendFile(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path, true);
             FileChannel channel = out.getChannel()) {
            channel.lock();
            channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
