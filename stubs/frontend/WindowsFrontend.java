// Stand-in for the Windows side ("frontend") that the app reaches at bst.windowsFrontend.addr: it
// serves 127.0.0.1:2861 over a Windows folder and the Windows side of the shared folder.
// By hand: java stubs/frontend/WindowsFrontend.java WINDOWS_DIR SHARED_DIR
package frontend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowsFrontend {

    private final File windowsDir;
    private final File sharedDir;
    private final HttpServer server;

    public WindowsFrontend(File windowsDir, File sharedDir) throws IOException {
        this.windowsDir = windowsDir;
        this.sharedDir = sharedDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 2861), 0);
        server.createContext("/getwindowsfiles", exchange -> answer(exchange, getWindowsFiles(form(exchange))));
        server.createContext("/copyfiles", exchange -> answer(exchange, copyFiles(form(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The picked files are those in the Windows folder, in name order, only the first when
     * filesNo is "single". Each is copied into the shared folder; the answer is their names
     * joined by tabs, or "false" when there is none.
     */
    private String getWindowsFiles(Map<String, String> form) throws IOException {
        String[] names = windowsDir.list();
        Arrays.sort(names);
        List<String> picked = new ArrayList<String>();
        for (String name : names) {
            if (new File(windowsDir, name).isFile()) {
                picked.add(name);
            }
        }
        if ("single".equals(form.get("filesNo")) && picked.size() > 1) {
            picked = picked.subList(0, 1);
        }
        for (String name : picked) {
            copy(new File(windowsDir, name), new File(sharedDir, name));
        }
        return picked.isEmpty() ? "false" : String.join("\t", picked);
    }

    /**
     * Copies each of file1..fileN from the shared folder into the Windows folder.
     */
    private String copyFiles(Map<String, String> form) {
        try {
            for (int i = 1; form.containsKey("file" + i); i++) {
                String name = form.get("file" + i);
                copy(new File(sharedDir, name), new File(windowsDir, name));
            }
            return "true";
        } catch (IOException e) {
            return "false";
        }
    }

    private static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new WindowsFrontend(new File(args[0]), new File(args[1]));
        System.out.println("Windows side listening on 127.0.0.1:2861");
    }
}
