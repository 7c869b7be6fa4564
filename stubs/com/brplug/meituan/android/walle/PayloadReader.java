// Stand-in for Walle's payload reader (com.meituan.android.walle, repackaged by the maker): reads
// one ID-value pair from the APK Signing Block (v2 signature block) of an APK file.
package com.brplug.meituan.android.walle;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PayloadReader {
    private static final String MAGIC = "APK Sig Block 42";

    /** The value of pair {@code id} in the APK's signing block, or null when absent or unreadable. */
    public static byte[] get(File apk, int id) {
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
            // End of Central Directory: 22 bytes plus a comment of up to 65535 bytes at the end.
            int tail = (int) Math.min(f.length(), 22 + 0xFFFF);
            ByteBuffer end = read(f, f.length() - tail, tail);
            int eocd = -1;
            for (int i = tail - 22; i >= 0 && eocd < 0; i--) {
                if (end.getInt(i) == 0x06054b50 && (end.getShort(i + 20) & 0xFFFF) == tail - 22 - i) eocd = i;
            }
            if (eocd < 0) return null;
            long cdOffset = end.getInt(eocd + 16) & 0xFFFFFFFFL;
            // Footer before the central directory: uint64 block size, then the 16-byte magic.
            if (cdOffset < 32) return null;
            ByteBuffer footer = read(f, cdOffset - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII"))) return null;
            long size = footer.getLong(0);
            if (size < 24 || size > cdOffset - 8) return null;
            // Pairs: uint64 length, then uint32 id and length-4 bytes of value.
            ByteBuffer pairs = read(f, cdOffset - size, (int) (size - 24));
            while (pairs.remaining() >= 12) {
                long len = pairs.getLong();
                if (len < 4 || len > pairs.remaining()) return null;
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) len - 4];
                pairs.get(value);
                if (pairId == id) return value;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile f, long pos, int len) throws Exception {
        byte[] b = new byte[len];
        f.seek(pos);
        f.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
