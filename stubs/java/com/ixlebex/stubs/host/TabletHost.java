/*
 * Stand-in for the parts of the tablet (Android) that Robolectric leaves to the caller: the user's
 * permission grants, Bluetooth switched on with an M2_H printer paired (the printer stand-in
 * behind it), the system running ProbeService (start intents delivered to one instance's
 * onStartCommand, bindService handing out its LocalBinder), the Android Keystore provider, the ACL
 * broadcast when the printer link drops, and time passing for the app's own threads.
 */
package com.ixlebex.stubs.host;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlebex.probe.ProbeService;
import com.ixlebex.stubs.printer.M2hPrinter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class TabletHost {
    public static final String PRINTER_NAME = "M2_H-3F2A";
    public static final String PRINTER_ADDRESS = "DC:0D:30:6A:3F:2A";
    private static final long MAX_STEP_MS = 100L;

    private final Application app;
    private final ShadowApplication system;
    private final M2hPrinter printer;
    private final ServiceController<ProbeService> controller;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int startId;
    private long lastTick = System.nanoTime();

    private TabletHost() {
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(app);
        system.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        AndroidKeyStoreProvider.install();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printerDevice = adapter.getRemoteDevice(PRINTER_ADDRESS);
        ShadowBluetoothDevice paired = shadowOf(printerDevice);
        paired.setName(PRINTER_NAME);
        paired.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        paired.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(printerDevice)));
        printer = M2hPrinter.powerOn(PRINTER_ADDRESS);
        // The system reports a dropped link with this broadcast, on the main thread.
        printer.setOnDrop(() -> main.post(() -> app.sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, printerDevice))));

        // The service is created as for the first bindService(BIND_AUTO_CREATE), and every
        // binding gets its LocalBinder.
        controller = Robolectric.buildService(ProbeService.class).create();
        system.setComponentNameAndServiceForBindService(
                new ComponentName(app, ProbeService.class),
                controller.get().onBind(new Intent(app, ProbeService.class)));
    }

    /** Sets up the tablet for this test (call once, on the test thread). */
    public static TabletHost install() {
        return new TabletHost();
    }

    public Application app() { return app; }
    public ProbeService service() { return controller.get(); }
    public M2hPrinter printer() { return printer; }

    /**
     * Delivers the service intents the app started (startService, startForegroundService) to
     * the one ProbeService's onStartCommand, in order, on the main thread. Returns how many start
     * intents were delivered.
     */
    public int pump() {
        int delivered = 0;
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            // Robolectric lists bindService intents here too; the app binds without an action
            // and starts only with one, and a bind runs no onStartCommand.
            if (!isProbeService(intent) || intent.getAction() == null) continue;
            controller.get().onStartCommand(intent, 0, ++startId);
            delivered++;
        }
        return delivered;
    }

    /** Runs the tablet for this much real time: service intents, main-thread work, the clock. */
    public void run(long millis) {
        await(() -> false, millis);
    }

    /**
     * Runs the tablet until the condition holds or the time is up; returns the condition. The
     * app's clock (SystemClock, which Robolectric otherwise holds still) moves with real time
     * while this runs, so its deadlines and timeouts expire as on a device.
     */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            tick();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private void tick() {
        pump();
        // The clock moves only while the host runs, at most MAX_STEP_MS a step, so time the test
        // spends elsewhere does not expire the app's waits in one jump.
        long now = System.nanoTime();
        long elapsed = Math.max(0L, (now - lastTick) / 1_000_000L);
        if (elapsed > MAX_STEP_MS) {
            elapsed = MAX_STEP_MS;
            lastTick = now;
        } else {
            lastTick += elapsed * 1_000_000L;
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (elapsed > 0) looper.idleFor(Duration.ofMillis(elapsed));
        else looper.idle();
        pump();
    }

    /** Ends the run: the service is destroyed and the printer switched off. */
    public void shutdown() {
        pump();
        controller.destroy();
        printer.setOnDrop(null);
        printer.powerOff();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isProbeService(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && ProbeService.class.getName().equals(component.getClassName());
    }
}
