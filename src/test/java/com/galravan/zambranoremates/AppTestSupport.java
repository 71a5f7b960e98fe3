package com.galravan.zambranoremates;

import android.os.Looper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import servidor.ServidorRemates;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in where the app looks for it (www.remates.example:80, through
 * stubs/hosts) and waits for work that the app does on its background threads.
 */
final class AppTestSupport {

    static final Path DATOS = Paths.get("stubs/server");

    private AppTestSupport() {
    }

    static ServidorRemates servidor(Path datos) throws Exception {
        return new ServidorRemates(80, datos);
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
