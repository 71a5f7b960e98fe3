package com.galravan.zambranoremates;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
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

    /** A data folder for the server stand-in holding these remates.tsv rows under its header, with empresa.html and imagenes/. */
    static Path datos(String... filas) throws Exception {
        Path carpeta = Files.createTempDirectory("remates");
        StringBuilder tsv = new StringBuilder(Files.readAllLines(DATOS.resolve("remates.tsv")).get(1)).append('\n');
        for (String fila : filas) {
            tsv.append(fila).append('\n');
        }
        Files.write(carpeta.resolve("remates.tsv"), tsv.toString().getBytes(StandardCharsets.UTF_8));
        Files.copy(DATOS.resolve("empresa.html"), carpeta.resolve("empresa.html"));
        Files.createDirectory(carpeta.resolve("imagenes"));
        try (DirectoryStream<Path> imagenes = Files.newDirectoryStream(DATOS.resolve("imagenes"))) {
            for (Path imagen : imagenes) {
                Files.copy(imagen, carpeta.resolve("imagenes").resolve(imagen.getFileName()));
            }
        }
        return carpeta;
    }

    static ServidorRemates servidor(Path datos) throws Exception {
        return new ServidorRemates(80, datos);
    }

    /** Waits until MainActivity's download has ended and its overlay is hidden. */
    static void esperarDescarga(MainActivity activity) throws Exception {
        esperar(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The page that a WebView shows for its last loadData: base64 decoded, else read as a data: URL, cut at '#' and percent-decoded. */
    static String pagina(WebView webView) {
        ShadowWebView.LoadData datos = shadowOf(webView).getLastLoadData();
        if ("base64".equals(datos.encoding)) {
            return new String(Base64.decode(datos.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return Uri.decode(datos.data.split("#", -1)[0]);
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
