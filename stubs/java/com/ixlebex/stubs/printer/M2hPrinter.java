/*
 * Stand-in for the M2_H label printer on Bluetooth SPP. It sits at the far end of the sockets the
 * app opens, reads the frames the app writes, answers each command the way the app's
 * CommandPolicy expects, reports page progress on status queries and keeps the raster rows it was
 * sent, so a run can check what would have been printed. It can be told to stay silent or to drop
 * the link.
 */
package com.ixlebex.stubs.printer;

import android.bluetooth.BluetoothSocket;

import com.ixlebex.probe.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class M2hPrinter {

    /** Printers that are switched on, by Bluetooth address. */
    private static final Map<String, M2hPrinter> POWERED = new ConcurrentHashMap<>();

    /** One printed page: the raster rows the printer was sent between page size and end page. */
    public static final class Page {
        private final TreeMap<Integer, byte[]> rows = new TreeMap<>();

        /** Row y as 34 bytes, most significant bit = leftmost dot; blank rows are all zero. */
        public synchronized byte[] row(int y) {
            byte[] row = rows.get(y);
            return row == null ? new byte[Protocol.ROW_BYTES] : row.clone();
        }

        public synchronized int inkedRows() { return rows.size(); }

        public synchronized int blackDots() {
            int dots = 0;
            for (byte[] row : rows.values()) {
                for (byte b : row) dots += Integer.bitCount(b & 0xff);
            }
            return dots;
        }

        synchronized void put(int row, byte[] bitmap, int repeat) {
            for (int i = 0; i < repeat; i++) rows.put(row + i, bitmap.clone());
        }
    }

    private final String address;
    private final List<Integer> commands = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();
    private volatile boolean silent;
    private volatile int dropOn = -1;
    private volatile Runnable onDrop;
    private volatile Link current;
    private int links;
    private Page page;
    private boolean jobOpen;
    private boolean pageEnded;

    private M2hPrinter(String address) {
        this.address = address;
    }

    /**
     * Switches on a printer at this address. A printer left there by an earlier run is switched
     * off first, without telling that run's host.
     */
    public static M2hPrinter powerOn(String address) {
        M2hPrinter previous = POWERED.remove(address);
        if (previous != null) {
            previous.onDrop = null;
            previous.powerOff();
        }
        M2hPrinter printer = new M2hPrinter(address);
        POWERED.put(address, printer);
        return printer;
    }

    /** The printer switched on at this address, or null. */
    public static M2hPrinter at(String address) {
        return address == null ? null : POWERED.get(address);
    }

    /** Switches off: the link drops and later connections find nobody. */
    public void powerOff() {
        POWERED.remove(address, this);
        dropLink();
    }

    /** true: frames are read but never answered, as from a printer that hangs. */
    public void setSilent(boolean silent) { this.silent = silent; }

    /** Drops the link when the next frame with this command byte arrives, before answering it. */
    public void dropOn(int cmd) { dropOn = cmd; }

    /** Called after the printer dropped a link (the host turns it into the system's broadcast). */
    public void setOnDrop(Runnable onDrop) { this.onDrop = onDrop; }

    /** Drops the current link now. */
    public void dropLink() {
        Link link = current;
        if (link != null) link.drop();
    }

    public boolean linked() {
        Link link = current;
        return link != null && link.socket.isConnected() && !link.dropped;
    }

    /** How many sockets reached this printer. */
    public synchronized int links() { return links; }

    /** Every command byte received, in order. */
    public synchronized List<Integer> commands() { return new ArrayList<>(commands); }

    /** Pages ended with 0xE3, in order. */
    public synchronized List<Page> pages() { return Collections.unmodifiableList(new ArrayList<>(pages)); }

    /**
     * Takes the far end of a socket the app made for this printer: its writes arrive on
     * fromHost, and what is written to toHost is what the app reads.
     */
    public void attach(BluetoothSocket socket, InputStream fromHost, OutputStream toHost) {
        Link link = new Link(socket, fromHost, toHost);
        Thread thread = new Thread(() -> serve(link), "m2h-printer-link");
        thread.setDaemon(true);
        thread.start();
    }

    private final class Link {
        final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;
        volatile boolean dropped;

        Link(BluetoothSocket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        void drop() {
            if (dropped) return;
            dropped = true;
            close();
            Runnable hook = onDrop;
            if (hook != null) hook.run();
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
            try { in.close(); } catch (IOException ignored) {}
            try { out.close(); } catch (IOException ignored) {}
        }
    }

    private void serve(Link link) {
        try {
            // The link exists once the app's connect() went through; a socket closed before that
            // never reaches the printer.
            long giveUp = System.currentTimeMillis() + 30_000L;
            while (!link.socket.isConnected()) {
                if (link.dropped || POWERED.get(address) != this
                        || System.currentTimeMillis() > giveUp) return;
                Thread.sleep(2);
            }
            Link previous;
            synchronized (this) {
                links++;
                previous = current;
                current = link;
            }
            // One SPP link at a time: a new one replaces the old.
            if (previous != null && previous != link) previous.close();
            byte[] acc = new byte[4096];
            int accLen = 0;
            while (!link.dropped && link.socket.isConnected() && current == link) {
                int available = link.in.available();
                if (available <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                if (accLen + available > acc.length) {
                    acc = Arrays.copyOf(acc, Math.max(acc.length * 2, accLen + available));
                }
                int read = link.in.read(acc, accLen, available);
                if (read < 0) break;
                accLen += read;
                int[] consumed = new int[1];
                List<Protocol.Frame> frames = Protocol.drainFrames(acc, accLen, consumed);
                System.arraycopy(acc, consumed[0], acc, 0, accLen - consumed[0]);
                accLen -= consumed[0];
                for (Protocol.Frame frame : frames) {
                    if (frame.cmd == dropOn) {
                        dropOn = -1;
                        link.drop();
                        return;
                    }
                    byte[] reply = handle(frame);
                    if (reply != null) {
                        link.out.write(reply);
                        link.out.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The app closed its end or stopped reading: the link is over.
        } finally {
            if (!link.dropped) link.close();
            synchronized (this) {
                if (current == link) current = null;
            }
        }
    }

    /** Takes one frame and returns the printer's reply, or null when the command has none. */
    private synchronized byte[] handle(Protocol.Frame frame) {
        commands.add(frame.cmd);
        if (silent) return null;
        switch (frame.cmd) {
            case Protocol.CMD_SET_DENSITY:
                return Protocol.frame(0x31, frame.payload);
            case Protocol.CMD_START_JOB:
                jobOpen = true;
                pageEnded = false;
                return Protocol.frame(0x02, new byte[0]);
            case Protocol.CMD_PAGE_SIZE:
                page = new Page();
                pageEnded = false;
                return Protocol.frame(0x14, new byte[0]);
            case Protocol.CMD_ROW_BIT:
            case Protocol.CMD_ROW_COORD:
            case Protocol.CMD_ROW_BLANK:
                raster(frame);
                return null;
            case Protocol.CMD_END_PAGE:
                pages.add(page == null ? new Page() : page);
                page = null;
                pageEnded = true;
                return Protocol.frame(0xE4, new byte[0]);
            case Protocol.CMD_STATUS:
                return Protocol.frame(0xB3, progress());
            case Protocol.CMD_END_JOB:
                jobOpen = false;
                return Protocol.frame(0xF4, new byte[0]);
            case Protocol.CMD_DONE:
                pageEnded = false;
                return Protocol.frame(0x00, new byte[0]);
            default:
                // 0x1A, 0x1C, 0x23, 0xDC: no reply.
                return null;
        }
    }

    /** 0xB3 payload: [1] page done, [2] percent, [7] printing. */
    private byte[] progress() {
        byte[] payload = new byte[10];
        int inked = page == null ? 0 : page.inkedRows();
        payload[1] = (byte) (pageEnded ? 1 : 0);
        payload[2] = (byte) (pageEnded ? 100
                : Math.min(99, inked * 100 / Protocol.CAPTURED_PAGE_HEIGHT));
        payload[7] = (byte) (jobOpen && !pageEnded ? 1 : 0);
        return payload;
    }

    /** Raster rows: [row hi, row lo, 3 segment counts, repeat, dots]; blank rows add no dots. */
    private void raster(Protocol.Frame frame) {
        if (page == null) page = new Page();
        byte[] p = frame.payload;
        if (frame.cmd == Protocol.CMD_ROW_BLANK || p.length < 6) return;
        int row = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        int repeat = p[5] & 0xff;
        byte[] bitmap = new byte[Protocol.ROW_BYTES];
        if (frame.cmd == Protocol.CMD_ROW_BIT) {
            System.arraycopy(p, 6, bitmap, 0, Math.min(Protocol.ROW_BYTES, p.length - 6));
        } else {
            for (int i = 6; i + 1 < p.length; i += 2) {
                int x = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                if (x < Protocol.WIRE_WIDTH) bitmap[x >> 3] |= (byte) (0x80 >> (x & 7));
            }
        }
        page.put(row, bitmap, repeat);
    }
}
