/*
 * Fetches the auction listing from the REST server and turns it into domain objects.
 * getRematesInfo calls getRematesInfoService, which builds a JSON GET with httpGet and runs it
 * through obtenerJsonDeRespuesta. The parsed reply is then split into upcoming auctions and past
 * results, and each entry that starts a new month is marked. Company info in the reply is saved to
 * shared preferences along the way. Callers share the one instance from getInstance, and every
 * request opens a fresh HTTP client that is shut down once the body is read.
 */
package com.galravan.zambranoremates.utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexionServidor {
    private static final String TAG_BASEURL = "http://www.remates.example/home/wp-json/rest/";
    private static final String TAG_GET_REMATES_INFO = "obtener_remates";

    /**
     * Created lazily by getInstance on first use and then held in this static field.
     */
    private static ConexionServidor conexionServidor = null;

    private ConexionServidor() {

    }

    public static ConexionServidor getInstance() {
        if (conexionServidor == null) {
            conexionServidor = new ConexionServidor();
        }
        return conexionServidor;
    }


    /**
     * Returns null when the request fails, the reply is not JSON, or any array element is not an
     * object. In that last case the JSONException also drops the partly built lists. Otherwise
     * both lists are returned, and either may be empty when its array is absent.
     */
    public Pair<List<Remate>, List<ResultadoRemate>> getRematesInfo(Context context) {
        Pair<List<Remate>, List<ResultadoRemate>> retorno = null;

        try {
            JSONObject json = getRematesInfoService();
            if (json != null) {
                List<Remate> remates = new ArrayList<Remate>();
                List<ResultadoRemate> resultadoRemates = new ArrayList<ResultadoRemate>();

                String contenidoEmpresas = json.optString("info_empresa");
                // The info string is saved only when it has content, so an empty value keeps
                // whatever was stored before.
                if (contenidoEmpresas != null && !contenidoEmpresas.isEmpty()) {
                    Utils.guardarEnSharedPreferences(context, contenidoEmpresas, "info_empresa");
                }

                JSONArray jsonProximosRemates = json.optJSONArray("remates_futuros");
                if (jsonProximosRemates != null) {
                    // Month of the last entry that started a month group; -1 means no month has
                    // been parsed yet.
                    int mesArmado = -1;
                    for (int j = 0; j < jsonProximosRemates.length(); j++) {
                        JSONObject jsonRemate = jsonProximosRemates.getJSONObject(j);
                        if (jsonRemate != null) {
                            int id = getJSONInt(jsonRemate, "id");
                            String titulo = jsonRemate.optString("title");
                            // Upcoming auctions get their image through the thumbnail script, with
                            // the raw image value passed as its src parameter; past results below
                            // keep the raw value.
                            String imagenURL = "http://www.remates.example/home/wp-content/themes/Tema/js/timthumb.php?src="+ jsonRemate.optString("image")+"&w=360&a=t";
                            String orden = jsonRemate.optString("orden");
                            String hora = jsonRemate.optString("hora");
                            String contenido = jsonRemate.optString("contenido");
                            String raza = jsonRemate.optString("raza");
                            String dia_letra = jsonRemate.optString("dia_letra");

                            Remate remate = new Remate(titulo, contenido, orden, hora, imagenURL, raza, dia_letra);

                            String campotv = jsonRemate.optString("campo_tv");
                            String vivoweb = jsonRemate.optString("vivo_web");
                            String urlVivo = jsonRemate.optString("vivo_url");
                            String campoweb = jsonRemate.optString("campo_web");
                            String gzhd = jsonRemate.optString("gzhd");
                            String plazarural = jsonRemate.optString("campo_tv_plazarural");
                            String grupo_uno = jsonRemate.optString("grupo_uno");
                            String vivoweb_url = jsonRemate.optString("vivoweb_url");

                            // Each flag is set only for the exact value "Y". Any other value,
                            // including a missing key, leaves the flag untouched.
                            if (plazarural != null && plazarural.equals("Y")) {
                                remate.setPlaza_rural(true);
                            }

                            if (grupo_uno != null && grupo_uno.equals("Y")) {
                                remate.setGrupo_uno(true);
                            }

                            if (campotv != null && campotv.equals("Y")) {
                                remate.setCampotv(true);
                            }

                            // vivoweb_url is stored for every auction, while vivo_url is stored
                            // only when vivo_web is "Y".
                            remate.setVivoweb_url(vivoweb_url);

                            if (vivoweb != null && vivoweb.equals("Y")) {
                                remate.setVivoweb(true);
                                remate.setUrlVivo(urlVivo);
                            }

                            if (campoweb != null && campoweb.equals("Y")) {
                                remate.setCampotvweb(true);
                            }

                            if (gzhd != null && gzhd.equals("Y")) {
                                remate.setGzhd(true);
                            }

                            String link = jsonRemate.optString("link");
                            remate.setLink(link);

                            // The month comes from the two characters at indexes 4 and 5 of orden.
                            // For example, orden "XXXX07" gives substring(4, 6) = "07", which
                            // parses as 7.
                            if (mesArmado == -1) {
                                try {
                                    mesArmado = Integer.parseInt(orden.substring(4, 6));
                                } catch (Exception e) {

                                }
                                // The first entry is always marked as first of its month. This
                                // runs even when parsing failed, and then mesArmado stays -1, so
                                // the next entry is also marked as first.
                                remate.setEsPrimeroDelMes(true);

                            } else {
                                // Later entries are compared only with the last parsed month, so a
                                // new group starts whenever consecutive months differ. For
                                // example, months 7, 7, 8, 7 mark the first, third and fourth
                                // entries. A parse failure leaves the entry unmarked and the
                                // tracked month unchanged.
                                try {
                                    int auxMes = Integer.parseInt(orden.substring(4, 6));
                                    if (auxMes != mesArmado) {
                                        remate.setEsPrimeroDelMes(true);
                                        mesArmado = auxMes;
                                    }
                                } catch (Exception e) {

                                }
                            }
                            // Entries are added in array order, so the month marks follow the
                            // order the server sends.
                            remates.add(remate);

                        }
                    }
                }

                // Past results go through the same steps with their own month tracking, but with
                // fewer flags: no plaza rural, grupo uno or live URL values.
                JSONArray jsonResultadosRemates = json.optJSONArray("remates_anteriores");
                if (jsonResultadosRemates != null) {
                    int mesArmado = -1;
                    for (int j = 0; j < jsonResultadosRemates.length(); j++) {
                        JSONObject jsonResultado = jsonResultadosRemates.getJSONObject(j);
                        if (jsonResultado != null) {
                            int id = getJSONInt(jsonResultado, "id");
                            String titulo = jsonResultado.optString("title");
                            String imagenURL = jsonResultado.optString("image");
                            String orden = jsonResultado.optString("orden");
                            String hora = jsonResultado.optString("hora");
                            String contenido = jsonResultado.optString("contenido");
                            String raza = jsonResultado.optString("raza");
                            String dia_letra = jsonResultado.optString("dia_letra");

                            ResultadoRemate resultado = new ResultadoRemate(titulo, contenido, orden, hora, imagenURL, raza, dia_letra);

                            String campotv = jsonResultado.optString("campo_tv");
                            String vivoweb = jsonResultado.optString("vivo_web");
                            String campoweb = jsonResultado.optString("campo_web");
                            String gzhd = jsonResultado.optString("gzhd");

                            if (campotv != null && campotv.equals("Y")) {
                                resultado.setCampotv(true);
                            }

                            if (vivoweb != null && vivoweb.equals("Y")) {
                                resultado.setVivoweb(true);
                            }

                            if (campoweb != null && campoweb.equals("Y")) {
                                resultado.setCampotvweb(true);
                            }

                            if (gzhd != null && gzhd.equals("Y")) {
                                resultado.setGzhd(true);
                            }

                            String link = jsonResultado.optString("link");
                            resultado.setLink(link);

                            if (mesArmado == -1) {
                                try {
                                    mesArmado = Integer.parseInt(orden.substring(4, 6));
                                } catch (Exception e) {

                                }
                                resultado.setEsPrimeroDelMes(true);

                            } else {
                                try {
                                    int auxMes = Integer.parseInt(orden.substring(4, 6));
                                    if (auxMes != mesArmado) {
                                        resultado.setEsPrimeroDelMes(true);
                                        mesArmado = auxMes;
                                    }
                                } catch (Exception e) {

                                }
                            }

                            resultadoRemates.add(resultado);
                        }
                    }
                }
                retorno = new Pair<List<Remate>, List<ResultadoRemate>>(remates, resultadoRemates);
            }
        } catch (JSONException e) {
            // The trace is printed and retorno stays null, so the caller sees the same result as
            // for a failed request.
            e.printStackTrace();
        }

        return retorno;
    }

    /**
     * Joins the base URL and the endpoint name, and returns the parsed reply, or null on any
     * failure.
     */
    private JSONObject getRematesInfoService() {
        String url = TAG_BASEURL + TAG_GET_REMATES_INFO;
        HttpUriRequest request = httpGet(url);
        return obtenerJsonDeRespuesta(request);
    }

    /**
     * Reads the value as a string and then parses it, so both numeric and quoted-number values
     * work. A missing, empty or non-numeric value gives 0.
     */
    private int getJSONInt(JSONObject jsonObject, String jsonKey) {
        int result = 0;
        try {
            result = Integer.parseInt(jsonObject.optString(jsonKey));
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Both timeouts are in milliseconds. The value 20000 allows 20 seconds to connect and 20
     * seconds of silence while waiting for data.
     */
    private HttpClient clientGenerico() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000); //cantidad de tiempo de espera para establecer la conxion
        HttpConnectionParams.setSoTimeout(httpParams, 20000); //cantidad de tiempo de espera para la respuesta
        HttpClient client = new DefaultHttpClient(httpParams);
        return client;
    }

    /**
     * Arma un POST con un JSON para una url dada
     */
    private HttpPost httpPostConJson(JSONObject json, String url) {
        HttpPost request = new HttpPost(url);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        try {
            StringEntity se = new StringEntity( json.toString());
            request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Arma un GET para una url dada
     */
    private HttpGet httpGet(String url) {
        // Both headers declare JSON; the request carries no body.
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        return request;
    }


    /**
     * Returns the reply body parsed as a JSON object. It returns null when there is no entity or
     * when any step throws, including a timeout, a non-JSON body or a bad gzip stream.
     */
    private JSONObject obtenerJsonDeRespuesta(HttpUriRequest request) {
        JSONObject toReturn = null;
        HttpClient client = null;
        try {
            client = clientGenerico();
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The body is decompressed only when the server labels it gzip; any other encoding
                // is read as it arrives.
                if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                    is = new GZIPInputStream(is);
                }
                // The body is decoded as UTF-8. The 8-character buffer only limits how much is
                // read per call, not what is returned.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line break is restored as "\n", so the JSON parser gets the same text
                    // apart from the style of line endings.
                    sb.append(line + "\n");
                }
                is.close();
                String jsonRes = sb.toString();
                // The whole body is logged at info level before parsing.
                Log.i("respuesta", jsonRes);
                toReturn = new JSONObject(jsonRes);
            }
        } catch (Exception t) {
            t.printStackTrace();
        } finally {
            // Closes the connection, also when reading the body failed.
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        return toReturn;
    }

}
