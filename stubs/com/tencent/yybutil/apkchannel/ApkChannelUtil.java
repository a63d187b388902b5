// A small working replacement for the outside channel writer: writes a channel id into an APK in
// place. In a V2-signed APK it goes into the APK Signing Block as an ID-value pair of its own, so
// the signed parts stay unchanged; in any other zip it becomes the archive comment.
package com.tencent.yybutil.apkchannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ApkChannelUtil {
    private static final int EOCD_SIG = 0x06054b50;
    private static final int EOCD_MIN = 22;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    /** This writer's own pair ID ("CHNL"), none that a signature scheme uses. */
    private static final int CHANNEL_ID = 0x43484e4c;

    public static boolean isSignatureV2Apk(String path) {
        try {
            ByteBuffer apk = read(path);
            return hasSigningBlock(apk, centralDirOffset(apk, findEocd(apk)));
        } catch (IOException e) {
            return false;
        }
    }

    public static void updateChannel(String path, String channel) throws IOException {
        ByteBuffer apk = read(path);
        int eocd = findEocd(apk);
        int cd = centralDirOffset(apk, eocd);
        byte[] value = channel.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out;
        if (!hasSigningBlock(apk, cd)) {
            if (value.length > 0xffff) {
                throw new IOException("channel too long for a zip comment");
            }
            out = ByteBuffer.allocate(eocd + EOCD_MIN + value.length).order(ByteOrder.LITTLE_ENDIAN);
            out.put(slice(apk, 0, eocd + 20)).putShort((short) value.length).put(value);
        } else {
            long blockSize = apk.getLong(cd - 24);
            int start = (int) (cd - blockSize - 8);
            if (start < 0 || apk.getLong(start) != blockSize) {
                throw new IOException("corrupt APK Signing Block");
            }
            ByteBuffer pairs = ByteBuffer.allocate((int) blockSize + 12 + value.length).order(ByteOrder.LITTLE_ENDIAN);
            for (int p = start + 8; p < cd - 24; ) {
                int len = (int) apk.getLong(p);
                if (len < 4 || p + 8 + len > cd - 24) {
                    throw new IOException("corrupt APK Signing Block");
                }
                if (apk.getInt(p + 8) != CHANNEL_ID) {
                    pairs.put(slice(apk, p, p + 8 + len));
                }
                p += 8 + len;
            }
            pairs.putLong(4 + value.length).putInt(CHANNEL_ID).put(value).flip();
            long newSize = pairs.remaining() + 24;
            int newCd = (int) (start + 8 + newSize);
            out = ByteBuffer.allocate(newCd + apk.limit() - cd).order(ByteOrder.LITTLE_ENDIAN);
            out.put(slice(apk, 0, start)).putLong(newSize).put(pairs).putLong(newSize).put(MAGIC)
                    .put(slice(apk, cd, apk.limit()));
            out.putInt(newCd - cd + eocd + 16, newCd);
        }
        Files.write(Paths.get(path), out.array());
    }

    private static ByteBuffer read(String path) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] slice(ByteBuffer buf, int from, int to) {
        byte[] bytes = new byte[to - from];
        buf.duplicate().position(from).get(bytes);
        return bytes;
    }

    /** The End of Central Directory record: its signature, with a comment that runs to the end. */
    private static int findEocd(ByteBuffer apk) throws IOException {
        for (int p = apk.limit() - EOCD_MIN; p >= Math.max(0, apk.limit() - EOCD_MIN - 0xffff); p--) {
            if (apk.getInt(p) == EOCD_SIG && p + EOCD_MIN + (apk.getShort(p + 20) & 0xffff) == apk.limit()) {
                return p;
            }
        }
        throw new IOException("not a zip: no End of Central Directory record");
    }

    private static int centralDirOffset(ByteBuffer apk, int eocd) throws IOException {
        long cd = apk.getInt(eocd + 16) & 0xffffffffL;
        if (cd > eocd) {
            throw new IOException("not a zip: central directory offset out of range");
        }
        return (int) cd;
    }

    /** True when the magic of an APK Signing Block lies right before the central directory. */
    private static boolean hasSigningBlock(ByteBuffer apk, int cd) {
        return cd >= 32 && ByteBuffer.wrap(slice(apk, cd - 16, cd)).equals(ByteBuffer.wrap(MAGIC));
    }
}
