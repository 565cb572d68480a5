/*
 * Builds and parses the printer's BLE frames. Every outgoing command goes through frame(), which
 * wraps a payload of at most 255 bytes in the 55 55 header, an XOR checksum and the aa aa tail.
 * encodePage packs a one-byte-per-pixel page into 34-byte row bitmaps and merges runs of identical
 * rows. emitRow then picks a blank, coordinate or bitmap frame for each run, and splitFrames cuts
 * the joined frame stream back into single frames. On the receive side, drainFrames scans a byte
 * buffer for valid frames and reports how far it consumed, and parseProgress decodes the a3 status
 * payload.
 */
package com.ixlebex.probe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * IXLEBEX BLE 协议 —— {@code 55 55 cmd len data chk aa aa}，chk = cmd、len、data 的异或；
 * 多字节字段为大端。每行位图 34 字节（线宽 272）。
 */
public final class Protocol {

    public static final int CAPTURED_PAGE_WIDTH = 272;
    public static final int CAPTURED_PAGE_HEIGHT = 295;
    /** 线宽（px）。 */
    public static final int WIRE_WIDTH = 272;
    /** 每行位图字节数 = 272 / 8。 */
    public static final int ROW_BYTES = 34;
    public static final int POINT_LIMIT = 576;

    // 以下为通用几何常量（三种行路径共用）。
    public static final int HEADER = 0x55;
    public static final int TAIL = 0xaa;
    /** 单次重复行数上限（单字节 repeat）。 */
    public static final int MAX_REPEAT = 0xff;
    /** 三段统计分段宽度。 */
    public static final int SEGMENT = 192;
    /** 坐标行切换阈值：点数 &lt; 此值走坐标行，否则位图行。 */
    public static final int COORD_THRESHOLD = 6;

    // 命令字。
    public static final int CMD_START_JOB = 0x01;
    public static final int CMD_PAGE_SIZE = 0x13;
    /** 打印任务结束 */
    public static final int CMD_END_JOB = 0xf3;
    public static final int CMD_PREPARE = 0x23;
    public static final int CMD_SET_DENSITY = 0x21;
    public static final int CMD_DEVICE_INFO = 0xdc;
    public static final int CMD_RFID_QUERY = 0x1a;
    public static final int CMD_RFID_QUERY2 = 0x1c;
    /** 结束当前页 */
    public static final int CMD_END_PAGE = 0xe3;
    public static final int CMD_HEARTBEAT = 0xd9;
    /** 查询打印进度（status） */
    public static final int CMD_STATUS = 0xa3;
    public static final int CMD_CHECK_LINE = 0xdc;
    /** 完成通知 */
    public static final int CMD_DONE = 0x19;
    public static final int CMD_ROW_BIT = 0x85;
    public static final int CMD_ROW_COORD = 0x83;
    public static final int CMD_ROW_BLANK = 0x84;

    private Protocol() {}

    // ---- 帧构建 ----------------------------------------------------------

    /** 对 data[offset, offset + length) 逐字节异或。 */
    public static int checksum(byte[] data, int offset, int length) {
        // XOR over the byte range, masked back to 0..255. For example, bytes 21 01 03 give
        // 0x21^0x01^0x03 = 0x23, which is the chk byte frame() writes for density(3).
        int chk = 0;
        for (int i = 0; i < length; i++) {
            chk ^= data[offset + i] & 0xff;
        }
        return chk & 0xff;
    }

    /**
     * 帧编码：{@code 55 55 cmd len data chk aa aa}，chk = cmd、len、data 的异或。
     */
    public static byte[] frame(int cmd, byte[] data) {
        // A null payload is treated as empty, and the arraycopy below is skipped.
        int len = data == null ? 0 : data.length;
        // The payload length must fit the single length byte, so 256 or more bytes are rejected.
        if (len > 0xff) {
            throw new IllegalArgumentException("" + len);
        }
        // The 7 fixed bytes are two header bytes, cmd, len, chk and two tail bytes.
        byte[] out = new byte[7 + len];
        out[0] = (byte) HEADER;
        out[1] = (byte) HEADER;
        out[2] = (byte) cmd;
        out[3] = (byte) len;
        if (len > 0) {
            System.arraycopy(data, 0, out, 4, len);
        }
        int chk = 0;
        // The checksum covers out[2] through out[3+len], that is cmd, len and the data, and leaves
        // out the 55 55 header.
        for (int i = 2; i < 4 + len; i++) {
            chk ^= out[i] & 0xff;
        }
        out[4 + len] = (byte) chk;
        out[5 + len] = (byte) TAIL;
        out[6 + len] = (byte) TAIL;
        return out;
    }

    /** RFID 查询：cmd 1a（空载荷）。 */
    public static byte[] rfidQuery() {
        return frame(CMD_RFID_QUERY, new byte[0]);
    }

    /** RFID 查询：cmd 1c（空载荷）。 */
    public static byte[] rfidQuery2() {
        return frame(CMD_RFID_QUERY2, new byte[0]);
    }

    /** 预备：cmd 23（空载荷）。 */
    public static byte[] prepare() {
        return frame(CMD_PREPARE, new byte[0]);
    }

    /** 结束当前页：cmd e3（空载荷）。 */
    public static byte[] endPage() {
        return frame(CMD_END_PAGE, new byte[0]);
    }

    /** 结束打印任务：cmd f3（空载荷）。 */
    public static byte[] endJob() {
        return frame(CMD_END_JOB, new byte[0]);
    }

    /** 完成通知：cmd 19（空载荷）。 */
    public static byte[] done() {
        return frame(CMD_DONE, new byte[0]);
    }

    /** 打印进度查询：cmd a3（空载荷）。 */
    public static byte[] statusQuery() {
        return frame(CMD_STATUS, new byte[0]);
    }

    /** 浓度设定：cmd 21，取值 1..5。 */
    public static byte[] density(int level) {
        // Only levels 1..5 are accepted, and the level is sent as a one-byte payload.
        if (level < 1 || level > 5) {
            throw new IllegalArgumentException("" + level);
        }
        return frame(CMD_SET_DENSITY, new byte[] {(byte) level});
    }

    /** 任务开始：cmd 01（空载荷）。 */
    public static byte[] startJob() {
        return frame(CMD_START_JOB, new byte[0]);
    }

    /** 页尺寸帧的载荷。 */
    public static final byte[] CAPTURED_PAGE_SIZE_PAYLOAD = new byte[] {};

    public static byte[] capturedPageSize() {
        return frame(CMD_PAGE_SIZE, CAPTURED_PAGE_SIZE_PAYLOAD);
    }

    // ---- 栅格行 --------------------------------------------------------

    /** 坐标行：黑点较少的行。
     * @param row 行号
     * @param onXs 发黑的列坐标（0..271）
     * @param repeat 重复次数（1..255）
     * @return 完整帧 */
    public static byte[] coordRow(int row, int[] onXs, int repeat) {
        // All checks run before anything is built, so bad input throws without producing a partial
        // frame.
        checkRow(row);
        checkRepeat(repeat);
        for (int x : onXs) {
            if (x < 0 || x >= WIRE_WIDTH) {
                throw new IllegalArgumentException("" + x);
            }
        }
        byte[] dotMatrix = new byte[ROW_BYTES];
        for (int x : onXs) {
            // Bits are most significant first. For x = 10 the byte index is 1 and the mask is 0x80
            // >> 2 = 0x20.
            int index = x >> 3;
            dotMatrix[index] = (byte) (dotMatrix[index] | (0x80 >> (x & 7)));
        }
        // The segment counts are taken from a bitmap rebuilt from the coordinates, so the header
        // matches what a bitRow of the same dots would carry.
        int[] seg = countSegments(dotMatrix);
        // Six header bytes plus two bytes per dot. Because frame() caps the payload at 255 bytes,
        // at most 124 coordinates fit.
        byte[] data = new byte[6 + onXs.length * 2];
        // The row number is sent big-endian, so row 300 becomes 01 2c.
        data[0] = (byte) ((row >> 8) & 0xff);
        data[1] = (byte) (row & 0xff);
        data[2] = (byte) seg[0];
        data[3] = (byte) seg[1];
        data[4] = (byte) seg[2];
        data[5] = (byte) repeat;
        int p = 6;
        for (int x : onXs) {
            // Each column is two bytes big-endian, so x = 200 becomes 00 c8.
            data[p++] = (byte) ((x >> 8) & 0xff);
            data[p++] = (byte) (x & 0xff);
        }
        return frame(CMD_ROW_COORD, data);
    }

    /** 空白行：与其它行帧相同的头（行号、三段计数均为 0、重复次数），无点数据。 */
    public static byte[] blankRow(int row, int repeat) {
        checkRow(row);
        checkRepeat(repeat);
        // The payload is just the six-byte row header, which gives a 13-byte frame.
        byte[] data = new byte[] {(byte) ((row >> 8) & 0xff), (byte) (row & 0xff), 0, 0, 0, (byte) repeat};
        return frame(CMD_ROW_BLANK, data);
    }

    /**
     * 位图行。<br>
     *
     * @param row 行号
     * @param bitmap 行位图（34 字节）
     * @param repeat 重复次数（1..255）
     * @return 完整帧
     */
    public static byte[] bitRow(int row, byte[] bitmap, int repeat) {
        checkRow(row);
        checkRepeat(repeat);
        // The bitmap must be exactly one full 34-byte row.
        if (bitmap.length != ROW_BYTES) {
            throw new IllegalArgumentException("" + bitmap.length);
        }
        int[] seg = countSegments(bitmap);
        // A 40-byte payload gives a 47-byte frame.
        byte[] data = new byte[6 + ROW_BYTES];
        data[0] = (byte) ((row >> 8) & 0xff);
        data[1] = (byte) (row & 0xff);
        data[2] = (byte) seg[0];
        data[3] = (byte) seg[1];
        data[4] = (byte) seg[2];
        data[5] = (byte) repeat;
        System.arraycopy(bitmap, 0, data, 6, ROW_BYTES);
        return frame(CMD_ROW_BIT, data);
    }

    private static void checkRow(int row) {
        // The row number must fit the two header bytes.
        if (row < 0 || row > 0xffff) {
            throw new IllegalArgumentException("" + row);
        }
    }

    private static void checkRepeat(int repeat) {
        if (repeat < 1 || repeat > MAX_REPEAT) {
            throw new IllegalArgumentException("repeat 超出 1.." + MAX_REPEAT + ": " + repeat);
        }
    }

    /**
     * 三段统计 —— 分别计数像素列 [0,192)、[192,384)、[384,…) 中的黑点。
     */
    static int[] countSegments(byte[] bitmap) {
        // With 34-byte rows, x never exceeds 271. So columns 0..191 go to count[0], 192..271 go to
        // count[1], and count[2] stays 0. The largest possible count, 192, still fits the byte it
        // is cast to in the row header.
        int[] count = new int[3];
        for (int i = 0; i < bitmap.length; i++) {
            int b = bitmap[i] & 0xff;
            if (b == 0) {
                continue;
            }
            for (int bit = 0; bit < 8; bit++) {
                // Bit 0 is the leftmost pixel of the byte, the same order coordRow and encodePage
                // use.
                if ((b & (0x80 >> bit)) == 0) {
                    continue;
                }
                int x = i * 8 + bit;
                if (x < SEGMENT) {
                    count[0]++;
                } else if (x < SEGMENT * 2) {
                    count[1]++;
                } else {
                    count[2]++;
                }
            }
        }
        return count;
    }

    // ---- 页转帧 ------------------------------------------------------

    /**
     * 将一页像素编码为栅格行帧；相同的连续行合并为带重复次数的一帧。
     *
     * @param pixels width×height 像素，每像素一字节（0 = 黑）
     * @param width 内容宽（须 ≤ 272）
     * @param height 内容高
     * @param totalHeight 总行数，超出内容部分补空白行；null = 仅内容
     */
    public static byte[][] encodePage(byte[] pixels, int width, int height, Integer totalHeight) {
        // Content wider than one 272-dot row cannot be encoded.
        if (width > WIRE_WIDTH) {
            throw new IllegalArgumentException("" + width);
        }
        // The buffer is read row-major with stride width, so it needs at least width*height bytes.
        if (pixels.length < width * height) {
            throw new IllegalArgumentException("像素缓冲区不足: " + pixels.length + " < " + (width * height));
        }
        // A null totalHeight means no padding; otherwise the rows from height to total-1 are
        // all-zero and become blank frames.
        int total = totalHeight == null ? height : totalHeight;
        if (total < height) {
            throw new IllegalArgumentException("totalHeight 小于 height");
        }
        byte[][] rows = new byte[total][];
        for (int y = 0; y < height; y++) {
            // 内容宽不足 272 的部分留白。
            byte[] bitmap = new byte[ROW_BYTES];
            int base = y * width;
            for (int x = 0; x < width; x++) {
                // Only a pixel byte of exactly 0 sets a dot; any other value stays white. Columns
                // from width to 271 stay white as well.
                if (pixels[base + x] == 0) {
                    bitmap[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
            rows[y] = bitmap;
        }
        for (int y = height; y < total; y++) {
            rows[y] = new byte[ROW_BYTES];
        }
        // 相同的连续行归并 → 帧流。
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // This needs total ≥ 1, because rows[0] is read before the loop.
        byte[] stripRow = rows[0];
        int stripStart = 0;
        // y runs up to total inclusive. The extra pass at y == total fails the equality test and
        // flushes the last strip.
        for (int y = 1; y <= total; y++) {
            if (y < total && Arrays.equals(rows[y], stripRow)) {
                continue;
            }
            int count = y - stripStart;
            int chunkStart = stripStart;
            while (count > 0) {
                // A run longer than 255 is split. For example, 600 identical rows from row 0 go
                // out as frames at rows 0, 255 and 510 with repeats 255, 255 and 90.
                int repeat = Math.min(count, MAX_REPEAT);
                byte[] frame = emitRow(chunkStart, repeat, stripRow);
                stream.write(frame, 0, frame.length);
                chunkStart += repeat;
                count -= repeat;
            }
            // At the sentinel pass there is no next row to start a strip with.
            if (y < total) {
                stripRow = rows[y];
                stripStart = y;
            }
        }
        // The stream only ever holds frames written by frame(), so splitting it recovers each one
        // intact.
        return splitFrames(stream.toByteArray());
    }

    private static byte[] emitRow(int row, int repeat, byte[] bitmap) {
        // An all-zero bitmap is sent as a blank frame, whatever its repeat count.
        boolean blank = true;
        for (byte b : bitmap) {
            if (b != 0) {
                blank = false;
                break;
            }
        }
        if (blank) {
            return blankRow(row, repeat);
        }
        int dots = 0;
        for (byte b : bitmap) {
            dots += Integer.bitCount(b & 0xff);
        }
        // ≤5 个黑点走坐标行，≥6 走位图行。
        if (dots < COORD_THRESHOLD) {
            // Columns are collected left to right, so the coordinates come out ascending and
            // number between 1 and 5.
            int[] xs = new int[dots];
            int k = 0;
            for (int i = 0; i < bitmap.length; i++) {
                int b = bitmap[i] & 0xff;
                for (int bit = 0; bit < 8; bit++) {
                    if ((b & (0x80 >> bit)) != 0) {
                        xs[k++] = i * 8 + bit;
                    }
                }
            }
            return coordRow(row, xs, repeat);
        }
        return bitRow(row, bitmap, repeat);
    }

    /** 按帧头 55 55 与长度字节把连续帧流切成单帧。 */
    private static byte[][] splitFrames(byte[] stream) {
        List<byte[]> frames = new ArrayList<>();
        int i = 0;
        // Stops at the first position that lacks a 55 55 header or has fewer than 7 bytes left; it
        // relies on the frames being written back to back.
        while (i + 7 <= stream.length
                && (stream[i] & 0xff) == HEADER
                && (stream[i + 1] & 0xff) == HEADER) {
            // The length byte gives the frame size, 7 + dataLen.
            int dataLen = stream[i + 3] & 0xff;
            int total = 7 + dataLen;
            byte[] frame = new byte[total];
            System.arraycopy(stream, i, frame, 0, total);
            frames.add(frame);
            i += total;
        }
        return frames.toArray(new byte[0][]);
    }

    // ---- 接收帧解帧 ----------------------------------------------------------

    /** 一帧打印机应答（或宿主已发帧）。 */
    public static final class Frame {
        /**
         * cmd and payload are fixed at construction. drainFrames never sets the received* fields,
         * so they start at 0.
         */
        public final int cmd;
        public final byte[] payload;
        public long receivedSequence;
        public long receivedEpoch;
        public int receivedSession;

        public Frame(int cmd, byte[] payload) {
            this.cmd = cmd;
            this.payload = payload;
        }
    }

    /**
     * 从缓冲区起始处解出完整 {@code 55 55} 帧（校验和与 aa aa 尾均正确），
     * 遇到不完整的末帧即停止。
     *
     * @param cursorOut 单元素数组，返回已消费到的位置；可为 null
     */
    public static List<Frame> drainFrames(byte[] buffer, int length, int[] cursorOut) {
        List<Frame> frames = new ArrayList<>();
        int i = 0;
        // Fewer than 7 bytes cannot hold even an empty frame, so the scan stops there.
        while (i + 7 <= length) {
            if ((buffer[i] & 0xff) != HEADER || (buffer[i + 1] & 0xff) != HEADER) {
                // Moving forward one byte at a time lets the scan resynchronise on the next 55 55
                // after noise.
                i++;
                continue;
            }
            int cmd = buffer[i + 2] & 0xff;
            int len = buffer[i + 3] & 0xff;
            int total = 7 + len;
            // When a frame is incomplete, i is left at its header, so the caller can keep the
            // bytes from the cursor onward and retry once more data arrives.
            if (i + total > length) {
                break;
            }
            // A header whose tail bytes do not sit where the length says is treated as a false
            // match, and the scan moves on by one byte.
            if ((buffer[i + total - 2] & 0xff) != TAIL || (buffer[i + total - 1] & 0xff) != TAIL) {
                i++;
                continue;
            }
            int chk = 0;
            // This is the same XOR range frame() uses: cmd, len and the data.
            for (int k = i + 2; k < i + 4 + len; k++) {
                chk ^= buffer[k] & 0xff;
            }
            if (chk != (buffer[i + total - 3] & 0xff)) {
                i++;
                continue;
            }
            byte[] payload = new byte[len];
            System.arraycopy(buffer, i + 4, payload, 0, len);
            frames.add(new Frame(cmd, payload));
            // Jumping past the whole frame prevents a 55 55 inside its payload from being read as
            // a new frame.
            i += total;
        }
        // Everything before the cursor has been consumed, including any noise bytes that were
        // skipped.
        if (cursorOut != null) {
            cursorOut[0] = i;
        }
        return frames;
    }

    /** 将帧按线协议重新封包。 */
    public static byte[] toWire(Frame frame) {
        // A drained payload is at most 255 bytes, so re-framing it cannot exceed the length limit.
        return frame(frame.cmd, frame.payload);
    }

    public static byte[] checkLineFrame() {
        return frame(CMD_CHECK_LINE, new byte[0]);
    }

    public static byte[] statusQueryFrame() {
        return frame(CMD_STATUS, new byte[0]);
    }

    /**
     * a3 状态 payload 的解析结果 —— [1] 完成标志，[2] 进度百分比，
     * [3] 与 [4..5] 原样保留，[7] 运行标志。
     */
    public static final class Progress {
        /** 进度百分比（0..100），−1 未知。 */
        public int percent = -1;
        public boolean done = false;
        public boolean running = false;
        /** 原始字段，含义未解析。 */
        public int field3 = -1;
        public int field46 = -1;
    }

    /** 解析 a3 状态 payload；为 null 或不足 8 字节返回 null。 */
    public static Progress parseProgress(byte[] payload) {
        // Indexes 1 through 7 are read, so fewer than 8 bytes cannot be decoded; bytes 0 and 6 are
        // ignored.
        if (payload == null || payload.length < 8) {
            return null;
        }
        Progress p = new Progress();
        // Only the exact value 1 counts as done, and the same rule applies to running below.
        p.done = (payload[1] & 0xff) == 1;
        int percent = payload[2] & 0xff;
        // A value above 100, such as 150, is stored as -1 (unknown).
        p.percent = percent <= 100 ? percent : -1;
        p.field3 = payload[3] & 0xff;
        // Big-endian: bytes 01 f4 give 500.
        p.field46 = ((payload[4] & 0xff) << 8) | (payload[5] & 0xff);
        p.running = (payload[7] & 0xff) == 1;
        return p;
    }

    /** 返回前 max 字节的十六进制串。 */
    public static String hex(byte[] data, int max) {
        int n = Math.min(data.length, max);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("", data[i] & 0xff));
        }
        // The " ..." suffix appears only when bytes were actually cut off.
        if (data.length > max) {
            sb.append(" ...");
        }
        return sb.toString();
    }

}
