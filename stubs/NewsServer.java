// Stand-in for the news portal's server (https://www.news.example/), which can't be had here.
// It serves, on 127.0.0.1, what the app calls, computed from one folder: articles.json (the
// articles, as the app reads them) and images/ (their pictures).
//   home/api              {"data_list": {"national": [...], ...}}, each section newest first
//   <Category>/api        {"data_list": [...]}, that category's articles newest first
//   news/api/<url>        that article as an HTML page
//   news_images/<image>   the image's bytes
// Run it alone with org.json from android-all:
//   java -cp <android-all jar> stubs/NewsServer.java [port, 8765] [folder, stubs]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsServer {
    /** The home feed's sections, in the drawer's category names lowercased. */
    static final List<String> SECTIONS = Arrays.asList("national", "international", "business",
            "sports", "technology", "entertainment", "lifestyle", "articles", "others");

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, Paths.get(args.length > 1 ? args[1] : "stubs"));
    }

    public static HttpServer start(int port, Path folder) throws Exception {
        JSONArray articles = new JSONArray(new String(Files.readAllBytes(folder.resolve("articles.json")),
                StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, articles, folder);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    static void serve(HttpExchange exchange, JSONArray articles, Path folder) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] parts = path.split("/", 3);
        JSONObject article = parts.length == 3 && parts[0].equals("news") && parts[1].equals("api")
                ? find(articles, parts[2]) : null;
        Path image = parts.length == 2 && parts[0].equals("news_images") ? folder.resolve("images").resolve(parts[1]) : null;
        if (path.equals("home/api")) {
            JSONObject sections = new JSONObject();
            for (String section : SECTIONS) {
                sections.put(section, new JSONArray(inCategory(articles, section)));
            }
            sendJson(exchange, new JSONObject().put("data_list", sections));
        } else if (parts.length == 2 && parts[1].equals("api") && SECTIONS.contains(parts[0].toLowerCase())) {
            sendJson(exchange, new JSONObject().put("data_list", new JSONArray(inCategory(articles, parts[0]))));
        } else if (article != null) {
            String page = "<html><head><title>" + article.getString("heading") + "</title></head><body>"
                    + "<h1>" + article.getString("heading") + "</h1><p>" + article.getString("news_date") + "</p>"
                    + "<img src=\"/news_images/" + article.getString("image") + "\">"
                    + "<p>" + article.getString("description") + "</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (image != null && Files.isRegularFile(image)) {
            send(exchange, 200, "image/png", Files.readAllBytes(image));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The articles whose category_name is the given one (any case), newest first. */
    static List<JSONObject> inCategory(JSONArray articles, String category) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            JSONObject categoryId = article.optJSONObject("category_id");
            if (categoryId != null && categoryId.optString("category_name").equalsIgnoreCase(category)) {
                found.add(article);
            }
        }
        found.sort((a, b) -> b.optString("news_date").compareTo(a.optString("news_date")));
        return found;
    }

    static JSONObject find(JSONArray articles, String url) {
        for (int i = 0; i < articles.length(); i++) {
            if (articles.optJSONObject(i).optString("url").equals(url)) {
                return articles.optJSONObject(i);
            }
        }
        return null;
    }

    static void sendJson(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
