/*
 * Stand-in for the app's backend server, which can't be had here. Run from the project's root:
 *     java stubs/BackendStub.java [port] [data folder]      (defaults: 18080, stubs/data)
 * It answers from the data folder and the request:
 *   GET  /sendTyTServlet             Base64 of {"userid": "<scripts.json as a string>"}
 *   GET  /sendGetTapRcUrlServlet     pageName, version, type: type 0 compares the MD5 of tap_rc/<pageName>,
 *                                    any other type the newest app/<pageName>/<version>.apk, with version;
 *                                    different -> "url;description;versionCode", else the app's main_update_ais_app text
 *   GET  /download/<path>            the file <data folder>/<path>
 *   POST /uploadErrLogFileServlet    multipart aFile, pageName, deviceNo: saved as uploads/<deviceNo>/<file name>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static Path data;
    private static String noUpdateText;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher noUpdate = Pattern.compile("name=\"main_update_ais_app\">([^<]*)<").matcher(strings);
        noUpdate.find();
        noUpdateText = noUpdate.group(1);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("backend stand-in on http://localhost:" + port + "/ serving " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.equals("/sendTyTServlet")) {
                String scripts = new String(Files.readAllBytes(data.resolve("scripts.json")), StandardCharsets.UTF_8).trim();
                String reply = "{\"userid\":\"" + scripts.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\r", "").replace("\n", "\\n") + "\"}";
                send(exchange, 200, Base64.getEncoder().encode(reply.getBytes(StandardCharsets.UTF_8)));
            } else if (path.equals("/sendGetTapRcUrlServlet")) {
                send(exchange, 200, checkUpdate(host, query).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/") && Files.isRegularFile(data.resolve(path.substring(10)))) {
                send(exchange, 200, Files.readAllBytes(data.resolve(path.substring(10))));
            } else if (path.equals("/uploadErrLogFileServlet") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, saveUpload(exchange).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // the script file's version is its MD5; the app's is the newest APK's file name
    private static String checkUpdate(String host, Map<String, String> query) throws Exception {
        String pageName = query.get("pageName");
        String version = query.get("version");
        if ("0".equals(query.get("type"))) {
            Path tapRc = data.resolve("tap_rc").resolve(pageName);
            if (Files.isRegularFile(tapRc)) {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(tapRc))) {
                    md5.append(String.format("%02x", b));
                }
                if (!md5.toString().equals(version)) {
                    return host + "/download/tap_rc/" + pageName + ";tap_rc of " + pageName + ";" + md5;
                }
            }
        } else {
            String[] apks = data.resolve("app").resolve(pageName).toFile().list((dir, name) -> name.endsWith(".apk"));
            if (apks != null && apks.length > 0) {
                Arrays.sort(apks, BackendStub::compareVersions);
                String newest = apks[apks.length - 1];
                String newestVersion = newest.substring(0, newest.length() - 4);
                if (!newestVersion.equals(version)) {
                    return host + "/download/app/" + pageName + "/" + newest + ";" + pageName + " " + newestVersion + ";" + newestVersion;
                }
            }
        }
        return noUpdateText;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replace(".apk", "").split("\\.");
        String[] y = b.replace(".apk", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // multipart/form-data: the text parts and the file part aFile
    private static String saveUpload(HttpExchange exchange) throws IOException {
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String fileContent = null;
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                fileName = new File(file.group(1)).getName();
                fileContent = content;
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String deviceNo = fields.get("deviceNo");
        if (fileName == null || deviceNo == null || fields.get("pageName") == null) {
            throw new IOException("aFile, pageName and deviceNo are needed");
        }
        Path saved = data.resolve("uploads").resolve(new File(deviceNo).getName()).resolve(fileName);
        Files.createDirectories(saved.getParent());
        Files.write(saved, fileContent.getBytes(StandardCharsets.ISO_8859_1));
        return "saved " + fileContent.length() + " bytes of " + fields.get("pageName") + " as " + data.relativize(saved);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
