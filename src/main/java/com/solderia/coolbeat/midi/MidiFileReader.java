/*
 * Loads a whole MIDI file into data, then reads big-endian values from it by advancing position.
 * Every read first checks how many bytes remain and throws MidiFileException with the current
 * offset if too few are left; peekByte alone leaves position unchanged.
 */
package com.solderia.coolbeat.midi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MidiFileReader {
    public byte[] data;
    int position;

    MidiFileReader(String filePath) {
        try {
            final File midiFile = new File(filePath);
            // An IOException here or in the read loop becomes a MidiFileException at offset 0.
            final FileInputStream pin = new FileInputStream(filePath);
            data = new byte[(int) midiFile.length()];
            final int totalSize = (int) midiFile.length();
            int size = 0;
            // read may return fewer bytes than asked, so the loop continues from size until the
            // buffer is full or the stream ends.
            while (size != totalSize) {
                int received = pin.read(data, size, totalSize - size);
                if (received <= 0) {
                    break;
                }
                size += received;
            }
            pin.close();
            position = 0;
        } catch (IOException e) {
            throw new MidiFileException("Cannot read " + filePath + ": " + e, 0);
        }
    }

    private void ensureAvailable(int length) {
        // The check runs before position moves, so a failed read leaves position where it was.
        if (position + length > data.length) {
            throw new MidiFileException("File is truncated", position);
        }
    }

    byte peekByte() {
        ensureAvailable(1);
        return data[position];
    }

    byte readByte() {
        ensureAvailable(1);
        byte value = data[position];
        position++;
        return value;
    }

    byte[] readBytes(int size) {
        ensureAvailable(size);
        byte[] bytes = new byte[size];
        System.arraycopy(data, position, bytes, 0, size);
        position += size;
        return bytes;
    }

    int readShort() {
        ensureAvailable(2);
        // Big-endian: the bytes 0x01 0x02 give 0x0102, which is 258.
        int value = (data[position] & 0xFF) << 8 | data[position + 1] & 0xFF;
        position += 2;
        return value;
    }

    int readInt() {
        ensureAvailable(4);
        int value = (data[position] & 0xFF) << 24
                | (data[position + 1] & 0xFF) << 16
                | (data[position + 2] & 0xFF) << 8
                | data[position + 3] & 0xFF;
        position += 4;
        return value;
    }

    String readChunkId() {
        ensureAvailable(4);
        String value = new String(data, position, 4, StandardCharsets.US_ASCII);
        position += 4;
        return value;
    }

    /**
     * Each byte adds seven bits while its top bit is set, reading at most four bytes in all: 0x81
     * 0x00 gives (1 << 7) + 0 = 128.
     */
    int readVarLength() {
        byte next = readByte();
        int value = (next & 0x7F);
        int len = 0;
        while ((next & 0x80) != 0 && len < 3) {
            next = readByte();
            int higher = next & 0x7F;
            value = (value << 7) + higher;
            len++;
        }
        return value;
    }

}
