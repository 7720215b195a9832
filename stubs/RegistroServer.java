// Stand-in for the registration server's registroPromotor.php, which can't be had here.
// Keeps the registrations by RFC in memory and answers {"success":"N"} as PromotorV01.respuestaRegistro reads it.
// Start alone: java stubs/RegistroServer.java PORT  (the app's URL is then http://127.0.0.1:PORT/appPromotor/)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistroServer {

    public static final String VERSION_APP = "2021_V01";
    public final Map<String, Map<String, String>> registros = new ConcurrentHashMap<>();
    public final HttpServer servidor;

    public RegistroServer(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/appPromotor/registroPromotor.php", intercambio -> {
            String respuesta = "{\"success\":\"" + registrar(parametros(intercambio.getRequestURI().getRawQuery())) + "\"}";
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> parametros = new HashMap<>();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] llaveValor = par.split("=", 2);
            parametros.put(URLDecoder.decode(llaveValor[0], StandardCharsets.UTF_8),
                    llaveValor.length > 1 ? URLDecoder.decode(llaveValor[1], StandardCharsets.UTF_8) : "");
        }
        return parametros;
    }

    private synchronized String registrar(Map<String, String> datos) {
        if (!VERSION_APP.equals(datos.get("versionApp"))) {
            return "6";
        }
        String rfc = datos.get("rfc");
        boolean registrado = registros.containsKey(rfc);
        if ("0".equals(datos.get("registro"))) {
            if (registrado) {
                return "4";
            }
            registros.put(rfc, datos);
            return "3";
        }
        if (!registrado) {
            return "2";
        }
        registros.put(rfc, datos);
        return "0";
    }

    public static void main(String[] args) throws IOException {
        RegistroServer servidor = new RegistroServer(Integer.parseInt(args[0]));
        System.out.println("RegistroServer: http://127.0.0.1:" + servidor.servidor.getAddress().getPort() + "/appPromotor/");
    }
}
