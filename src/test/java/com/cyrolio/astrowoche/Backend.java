package com.cyrolio.astrowoche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part for the tests: the stub server (started once per JVM), the billing stand-in,
 * and running the main looper while the network works.
 */
public final class Backend {

    /**
     * Shared by every test in the JVM. Nothing here stops it.
     */
    private static StubServer server;

    private Backend() {
    }

    /**
     * Synchronized so that callers racing here start only one server. Paths.get("") is the working
     * directory.
     */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer(Paths.get(""));
            server.start();
        }
        return server;
    }

    public static BillingServiceStandIn registerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(BillingServiceStandIn.PACKAGE),
                new ComponentName(BillingServiceStandIn.PACKAGE, BillingServiceStandIn.class.getName()), billing);
        return billing;
    }

    /**
     * Opens the fragment's page, bootstrapped as a push message asks for it when bootstrap is true.
     */
    public static SingleContainerActivity openPage(Class fragmentClass, boolean bootstrap) {
        Intent intent = new Intent().putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, fragmentClass.getName())
                .putExtra(SingleContainerActivity.KEY_DO_BOOTSTRAP, bootstrap);
        return Robolectric.buildActivity(SingleContainerActivity.class, intent).setup().get();
    }

    /**
     * Each round advances the main looper by 100 ms of scheduled time and sleeps 10 ms of real
     * time for other threads. It throws an AssertionError once 30 seconds (30000000000 ns) of real
     * time have passed without the condition holding.
     */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30000000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
