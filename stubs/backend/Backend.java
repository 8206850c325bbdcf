/*
 * Stand-in for the inventory backend, which can't be had here. It answers the POST requests that
 * BEHandler sends to <base_url>index.php/<folder>/<name> and serves the uploaded photos at
 * <base_url><folder>/photos/<idFolder>/<id>/<name>.jpg. The data come from seed.json beside this
 * file and live in memory; photos are written to a folder it makes.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class Backend {

    public static final int PORT = 8089;
    static final String FOLDER = "inventar";

    private final JsonObject data;
    private final Path photos;
    private HttpServer server;

    public Backend() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/seed.json"))).getAsJsonObject();
        photos = Files.createTempDirectory("backend-photos");
    }

    public static void main(String[] args) throws IOException {
        new Backend().start();
        System.out.println("Backend on http://localhost:" + PORT + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/index.php/" + FOLDER + "/", this::handlePost);
        server.createContext("/" + FOLDER + "/photos/", this::handlePhoto);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records of one kind, e.g. "users" or "cabinets", as the tests read them back. */
    public JsonArray table(String name) {
        return data.getAsJsonArray(name);
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(("/index.php/" + FOLDER + "/").length());
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
        JsonObject response;
        synchronized (this) {
            response = answer(name, request);
        }
        if (response == null) {
            send(exchange, 404, "application/json", "{\"error\":\"Unknown request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handlePhoto(HttpExchange exchange) throws IOException {
        Path file = photos.resolve(exchange.getRequestURI().getPath().substring(("/" + FOLDER + "/photos/").length())).normalize();
        if (!file.startsWith(photos) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/jpeg", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String name, JsonObject request) throws IOException {
        switch (name) {
            case "login": return login(request);
            case "updatePassword": return updatePassword(request);
            case "getClients": return getClients(request);
            case "getPos": return getPos(request);
            case "getModelsList": return list(table("models"));
            case "updateClientInfo": return updateClientInfo(request);
            case "updatePosInfo": return updatePosInfo(request);
            case "getCabinetsList": return getCabinetsList(request);
            case "checkBarCode": return checkBarCode(request);
            case "searchBarCode": return searchBarCode(request);
            case "updateAllInfo": return updateAllInfo(request);
            default: return null;
        }
    }

    private JsonObject login(JsonObject request) {
        JsonObject user = find("users", "username", text(request, "username"));
        if (user == null || !text(user, "password").equals(text(request, "password"))) {
            return message("error", "Utilizator sau parola gresita");
        }
        JsonObject shown = new JsonObject();
        shown.add("id", user.get("id"));
        shown.add("username", user.get("username"));
        shown.add("responsabil", user.get("responsabil"));
        return list(one(shown));
    }

    private JsonObject updatePassword(JsonObject request) {
        JsonObject user = find("users", "username", text(request, "userName"));
        if (user == null) {
            return message("error", "Utilizator inexistent");
        }
        user.addProperty("password", text(request, "password"));
        return message("success", "Parola a fost schimbata");
    }

    private JsonObject getClients(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement client : table("clients")) {
            if (text(client.getAsJsonObject(), "judet").equals(text(request, "district"))) {
                result.add(client);
            }
        }
        return list(result);
    }

    private JsonObject getPos(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : table("poses")) {
            JsonObject pos = element.getAsJsonObject();
            boolean wanted;
            if (request.has("clientID")) {
                wanted = text(pos, "clientID").equals(text(request, "clientID"));
            } else {
                JsonObject client = find("clients", "id", text(pos, "clientID"));
                wanted = client != null && text(client, "judet").equals(text(request, "district"));
            }
            if (wanted) {
                result.add(shownPos(pos));
            }
        }
        return list(result);
    }

    private JsonObject shownPos(JsonObject pos) {
        int total = 0, checked = 0;
        for (JsonElement cabinet : table("cabinets")) {
            if (text(cabinet.getAsJsonObject(), "posID").equals(text(pos, "id"))) {
                total++;
                if (text(cabinet.getAsJsonObject(), "wasChecked").equals("1")) {
                    checked++;
                }
            }
        }
        JsonObject shown = pos.deepCopy();
        shown.addProperty("totalLazi", total);
        shown.addProperty("totalLaziVerificate", checked);
        return shown;
    }

    private JsonObject updateClientInfo(JsonObject request) {
        if (text(request, "name").isEmpty()) {
            return message("error", "Numele clientului este obligatoriu");
        }
        JsonObject client = record("clients", text(request, "id"));
        if (client == null) {
            return message("error", "Client inexistent");
        }
        client.addProperty("userID", text(request, "userID"));
        client.addProperty("nume", text(request, "name"));
        client.addProperty("cod_fiscal", text(request, "codFiscal"));
        client.addProperty("numar_registru", text(request, "numarRegistru"));
        client.addProperty("adresa", text(request, "adresa"));
        client.addProperty("localitate", text(request, "localitate"));
        client.addProperty("judet", text(request, "judet"));
        client.addProperty("telefon", text(request, "telefon"));
        JsonObject response = list(one(client));
        response.addProperty("success", "Client salvat");
        return response;
    }

    private JsonObject updatePosInfo(JsonObject request) {
        if (find("clients", "id", text(request, "clientID")) == null) {
            return message("error", "Client inexistent");
        }
        JsonObject pos = record("poses", text(request, "id"));
        if (pos == null) {
            return message("error", "Punct de vanzare inexistent");
        }
        for (String key : new String[]{"userID", "clientID", "nume", "adresa", "oras", "judet", "canalDistributie", "codUnic", "persoanaContact", "telefon"}) {
            pos.addProperty(key, text(request, key));
        }
        JsonObject response = list(one(shownPos(pos)));
        response.addProperty("success", "Punct de vanzare salvat");
        return response;
    }

    private JsonObject getCabinetsList(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : table("cabinets")) {
            JsonObject cabinet = element.getAsJsonObject();
            if (text(cabinet, "posID").equals(text(request, "posID"))) {
                JsonObject shown = cabinet.deepCopy();
                JsonObject model = find("models", "id", text(cabinet, "modelID"));
                shown.addProperty("modelString", model == null ? "" : text(model, "name"));
                JsonObject serie = find("series", "id", text(cabinet, "serieNouaID"));
                shown.addProperty("serieNouaString", serie == null ? "" : text(serie, "serie"));
                result.add(shown);
            }
        }
        return list(result);
    }

    private JsonObject checkBarCode(JsonObject request) {
        JsonObject serie = find("series", "serie", text(request, "barcode"));
        if (serie == null) {
            return message("error", "Seria nu exista");
        }
        if (find("cabinets", "serieNouaID", text(serie, "id")) != null) {
            return message("error", "Seria este deja alocata");
        }
        JsonObject response = message("success", "Serie valida");
        response.add("serieNouaID", serie.get("id"));
        response.add("serieNouaString", serie.get("serie"));
        response.add("model", find("models", "id", text(serie, "modelID")));
        return response;
    }

    private JsonObject searchBarCode(JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement element : table("series")) {
            JsonObject serie = element.getAsJsonObject();
            if (text(serie, "serie").contains(text(request, "searchedBarcode"))) {
                JsonObject holder = find("cabinets", "serieNouaID", text(serie, "id"));
                if (holder == null || text(holder, "id").equals(text(request, "ladaID"))) {
                    result.add(serie.get("serie"));
                }
            }
        }
        return list(result);
    }

    private JsonObject updateAllInfo(JsonObject request) throws IOException {
        if (find("poses", "id", text(request, "posID")) == null) {
            return message("error", "Punct de vanzare inexistent");
        }
        JsonObject cabinet = record("cabinets", text(request, "ID"));
        if (cabinet == null) {
            return message("error", "Lada inexistenta");
        }
        cabinet.addProperty("posID", text(request, "posID"));
        cabinet.addProperty("modelID", text(request, "modelID"));
        cabinet.addProperty("serieNouaID", text(request, "serieNouaID"));
        cabinet.addProperty("serieVeche", text(request, "serieVecheString"));
        cabinet.addProperty("responsabilScanare", text(request, "lada_responsabil"));
        cabinet.addProperty("utilizare", text(request, "lada_utilizare"));
        cabinet.addProperty("segment_distributie", text(request, "lada_segment_distributie"));
        cabinet.addProperty("functionalitate", text(request, "lada_functionalitate"));
        cabinet.addProperty("status_estetic", text(request, "lada_status_estetic"));
        cabinet.addProperty("status_geamuri", text(request, "lada_status_geamuri"));
        cabinet.addProperty("status_capac", text(request, "lada_status_capac"));
        cabinet.addProperty("status_cosuri", text(request, "lada_status_cosuri"));
        cabinet.addProperty("observatii", text(request, "lada_observatii"));
        cabinet.addProperty("latitude", text(request, "lada_latitude"));
        cabinet.addProperty("longitude", text(request, "lada_longitude"));
        cabinet.addProperty("notExists", text(request, "notExists").equals("true") ? "1" : "0");
        cabinet.addProperty("wasChecked", "1");
        savePhoto(cabinet, request, "imageString", "imageName", "numePoza");
        savePhoto(cabinet, request, "serieImageString", "serieImageName", "numePozaSerie");
        JsonObject response = message("success", "Lada a fost salvata");
        response.add("id", cabinet.get("id"));
        return response;
    }

    private void savePhoto(JsonObject cabinet, JsonObject request, String imageKey, String nameKey, String field) throws IOException {
        if (!request.has(imageKey)) {
            return;
        }
        String id = text(cabinet, "id");
        String idFolder = id.length() > 2 ? id.substring(0, 2) : id;
        Path file = photos.resolve(idFolder).resolve(id).resolve(text(request, nameKey) + ".jpg");
        Files.createDirectories(file.getParent());
        Files.write(file, Base64.getMimeDecoder().decode(text(request, imageKey)));
        cabinet.addProperty(field, text(request, nameKey));
    }

    /** The record with that id, or a new one with the next id when the id is 0. */
    private JsonObject record(String table, String id) {
        if (!id.equals("0")) {
            return find(table, "id", id);
        }
        int next = 1;
        for (JsonElement element : table(table)) {
            next = Math.max(next, element.getAsJsonObject().get("id").getAsInt() + 1);
        }
        JsonObject created = new JsonObject();
        created.addProperty("id", next);
        table(table).add(created);
        return created;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement element : table(table)) {
            if (text(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonArray one(JsonObject record) {
        JsonArray array = new JsonArray();
        array.add(record);
        return array;
    }

    private static JsonObject list(JsonArray array) {
        JsonObject response = new JsonObject();
        response.add("data", array);
        return response;
    }

    private static JsonObject message(String key, String text) {
        JsonObject response = new JsonObject();
        response.addProperty(key, text);
        return response;
    }
}
