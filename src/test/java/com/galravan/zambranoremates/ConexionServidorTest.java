/*
 * Exercises ConexionServidor.getRematesInfo against a ServidorRemates that serves a temporary data
 * folder built from the given tab-separated rows. The tests check how rows become Remate and
 * ResultadoRemate objects. The returned Pair holds upcoming remates first and results second, and
 * tearDown stops the server the test started.
 */
package com.galravan.zambranoremates;

import android.app.Application;
import android.util.Pair;

import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;
import com.galravan.zambranoremates.utils.ConexionServidor;
import com.galravan.zambranoremates.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servidor.ServidorRemates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConexionServidorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorRemates servidor;

    @After
    public void tearDown() {
        servidor.stop();
    }

    /**
     * Each test must call this exactly once, because tearDown stops only the last server assigned
     * here.
     */
    private Pair<List<Remate>, List<ResultadoRemate>> descargar(String... filas) throws Exception {
        servidor = AppTestSupport.servidor(AppTestSupport.datos(filas));
        return ConexionServidor.getInstance().getRematesInfo(app);
    }

    @Test
    public void flagsTurnOnOnlyForYAndTheStreamUrlOnlyWithVivoWeb() throws Exception {
        // A row with a negative first column, like the third, goes to the results list, so only
        // the first two rows are in this list.
        List<Remate> remates = descargar(
                "1\t10:00\tA\ta.jpg\tHereford\t<p>A</p>\tY\tY\tN\tY\tY\tN\thttp://vivo.example/a\t\tl",
                "2\t\tB\tb.jpg\tHereford\t<p>B</p>\tN\tN\tY\tN\tN\tY\thttp://vivo.example/b\thttp://web.example/b\tl",
                "-1\t\tC\tc.jpg\tHereford\t<p>C</p>\tY\tN\tN\tN\tN\tN\t\t\tl").first;

        Remate a = remates.get(0);
        assertTrue(a.isCampotv() && a.isVivoweb() && a.isGzhd() && a.isPlaza_rural());
        assertFalse(a.isCampotvweb() || a.isGrupo_uno());
        // The live URL is kept only with the vivoweb flag: row B has one in the same column, but
        // getUrlVivo is null.
        assertEquals("http://vivo.example/a", a.getUrlVivo());
        // Upcoming remates get the image name wrapped in a thumbnail URL on the server host with
        // width 360, while results keep the bare name, as the next test checks.
        assertEquals("http://www.remates.example/home/wp-content/themes/Tema/js/timthumb.php?src=a.jpg&w=360&a=t",
                a.getUrlImagen());
        Remate b = remates.get(1);
        assertTrue(b.isCampotvweb() && b.isGrupo_uno());
        assertFalse(b.isCampotv() || b.isVivoweb() || b.isGzhd() || b.isPlaza_rural());
        assertNull(b.getUrlVivo());
        assertEquals("http://web.example/b", b.getVivoweb_url());
    }

    @Test
    public void eachListMarksTheFirstRemateOfEveryMonth() throws Exception {
        Pair<List<Remate>, List<ResultadoRemate>> listas = descargar(
                "0\t\tA\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t",
                "0\t\tB\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t",
                "35\t\tC\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t",
                "35\t\tD\ta\t\t\tN\tN\tN\tN\tN\tN\t\t\t",
                "-1\t\tE\te.jpg\t\t\tN\tN\tN\tN\tN\tN\t\t\t",
                "-40\t\tF\tf.jpg\t\t\tN\tN\tN\tN\tN\tN\t\t\t");

        // First columns 0, 0, 35, 35 must give true, false, true, false: the first row of each
        // month is marked, and a second row in the same month is not.
        boolean[] primeros = new boolean[4];
        for (int i = 0; i < 4; i++) {
            primeros[i] = listas.first.get(i).isEsPrimeroDelMes();
        }
        assertEquals("[true, false, true, false]", java.util.Arrays.toString(primeros));
        // Results at -1 and -40 are 39 days apart and so fall in different months; both are marked
        // because each list is marked separately.
        assertTrue(listas.second.get(0).isEsPrimeroDelMes());
        assertTrue(listas.second.get(1).isEsPrimeroDelMes());
        assertEquals("e.jpg", listas.second.get(0).getUrlImagen());
        // The same download also stores the company HTML under "info_empresa" in shared
        // preferences.
        assertTrue(Utils.obtenerStringDeSharedPreferences(app, "info_empresa", "").contains("Remates Ejemplo"));
    }
}
