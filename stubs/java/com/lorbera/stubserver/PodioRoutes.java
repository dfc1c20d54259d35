/*
 * The Podio part of the replacement server, written for this project from the Podio SDK stub's
 * requests (PODIO-WIRE in the build notes). State lives in memory, seeded from the "podio" section
 * of the server's data: users (user_id, profile_id, mail, password, name), spaces (space_id, name,
 * url, members [{user_id, role, ...}]) and tasks (task_id, space_id, text, description, due_date,
 * status, responsible = a user_id). Sign-in checks the user's e-mail and password and issues a
 * token; every other request needs it.
 */
package com.lorbera.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PodioRoutes {
    private static final String DUE_DATE = "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?";

    private final Gson gson = new Gson();
    private final List<JsonObject> users = new ArrayList<JsonObject>();
    private final List<JsonObject> spaces = new ArrayList<JsonObject>();
    private final List<JsonObject> tasks = new ArrayList<JsonObject>();
    private final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();

    public PodioRoutes(JsonObject podioData) {
        JsonObject data = podioData != null ? podioData.deepCopy() : new JsonObject();
        copy(data, "users", users);
        copy(data, "spaces", spaces);
        copy(data, "tasks", tasks);
    }

    public void register(HttpServer server) {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        for (String path : new String[] {"/oauth/token", "/user/", "/space/", "/task/"}) {
            server.createContext(path, handler);
        }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1),
                    parseForm(exchange.getRequestURI().getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            reply = error(500, "server_error", String.valueOf(e));
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> query, String body, String authorization) {
        String[] parts = path.split("/");
        if (path.equals("oauth/token") && method.equals("POST")) {
            return signIn(parseForm(body));
        }
        JsonObject me = authorization != null && authorization.startsWith("OAuth2 ")
                ? tokens.get(authorization.substring(7).trim()) : null;
        if (me == null) {
            return error(401, "unauthorized", "A valid access token is required");
        }
        try {
            if (method.equals("GET") && parts.length == 1 && parts[0].equals("user")) {
                return new Reply(200, userJson(me));
            }
            if (method.equals("GET") && parts.length == 2 && parts[0].equals("space") && parts[1].equals("url")) {
                JsonObject space = find(spaces, "url", query.get("url"));
                return space == null ? error(404, "not_found", "No space has this url") : new Reply(200, spaceJson(space));
            }
            if (method.equals("GET") && parts.length == 3 && parts[0].equals("space") && parts[2].equals("member")) {
                JsonObject space = find(spaces, "space_id", parts[1]);
                return space == null ? error(404, "not_found", "No such space") : new Reply(200, members(space));
            }
            if (method.equals("GET") && parts.length == 1 && parts[0].equals("task")) {
                return filterTasks(query);
            }
            if (method.equals("POST") && parts.length == 3 && parts[0].equals("task")
                    && (parts[2].equals("complete") || parts[2].equals("incomplete"))) {
                JsonObject task = find(tasks, "task_id", parts[1]);
                if (task == null) {
                    return error(404, "not_found", "No such task");
                }
                task.addProperty("status", parts[2].equals("complete") ? "completed" : "active");
                return new Reply(204, null);
            }
            if (method.equals("POST") && parts.length == 3 && parts[0].equals("task")) {
                return createTask(me, parts[1], parts[2], body);
            }
        } catch (NumberFormatException | JsonParseException | IllegalStateException | ClassCastException
                | UnsupportedOperationException e) {
            return error(400, "invalid_value", String.valueOf(e.getMessage()));
        }
        return error(404, "not_found", "No such resource: " + method + " " + path);
    }

    private Reply signIn(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            return error(400, "unsupported_grant_type", "Only the password grant is supported");
        }
        for (JsonObject user : users) {
            if (user.has("mail") && user.get("mail").getAsString().equalsIgnoreCase(String.valueOf(form.get("username")))
                    && user.has("password") && user.get("password").getAsString().equals(form.get("password"))) {
                JsonObject token = new JsonObject();
                token.addProperty("access_token", UUID.randomUUID().toString());
                token.addProperty("refresh_token", UUID.randomUUID().toString());
                token.addProperty("expires_in", 28800);
                tokens.put(token.get("access_token").getAsString(), user);
                return new Reply(200, token);
            }
        }
        return error(401, "invalid_grant", "Wrong e-mail or password");
    }

    /** Tasks by space, completed (status "completed" or not) and due_date "from-to" (days, inclusive). */
    private Reply filterTasks(Map<String, String> query) {
        String space = query.get("space");
        String completed = query.get("completed");
        String due = query.get("due_date");
        if (due != null && !due.matches("\\d{4}-\\d{2}-\\d{2}-\\d{4}-\\d{2}-\\d{2}")) {
            return error(400, "invalid_value", "due_date must be yyyy-MM-dd-yyyy-MM-dd");
        }
        JsonArray result = new JsonArray();
        for (JsonObject task : tasks) {
            if (space != null && task.get("space_id").getAsLong() != Long.parseLong(space)) {
                continue;
            }
            boolean done = task.has("status") && task.get("status").getAsString().equals("completed");
            if (completed != null && done != Boolean.parseBoolean(completed)) {
                continue;
            }
            if (due != null) {
                String day = task.has("due_date") && !task.get("due_date").isJsonNull()
                        ? task.get("due_date").getAsString().substring(0, 10) : null;
                if (day == null || day.compareTo(due.substring(0, 10)) < 0 || day.compareTo(due.substring(11)) > 0) {
                    continue;
                }
            }
            result.add(taskJson(task));
        }
        return new Reply(200, result);
    }

    /** POST task/space/{id}: text is needed; the responsible is the first contact given, else the creator. */
    private Reply createTask(JsonObject me, String type, String id, String body) {
        JsonObject space = type.equals("space") ? find(spaces, "space_id", id) : null;
        if (space == null) {
            return error(404, "not_found", "No such reference: " + type + " " + id);
        }
        JsonObject given = gson.fromJson(body, JsonObject.class);
        if (given == null || !given.has("text") || given.get("text").getAsString().isEmpty()) {
            return error(400, "invalid_value", "text is required");
        }
        String dueDate = given.has("due_date") ? given.get("due_date").getAsString() : null;
        if (dueDate != null && !dueDate.matches(DUE_DATE)) {
            return error(400, "invalid_value", "due_date must be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
        }
        JsonObject responsible = me;
        if (given.has("responsible") && given.getAsJsonArray("responsible").size() > 0) {
            JsonObject contact = given.getAsJsonArray("responsible").get(0).getAsJsonObject();
            String contactType = contact.get("type").getAsString();
            responsible = contactType.equals("profile") ? find(users, "profile_id", contact.get("id").getAsString())
                    : contactType.equals("user") ? find(users, "user_id", contact.get("id").getAsString()) : null;
            if (responsible == null) {
                return error(400, "invalid_value", "No such responsible: " + contact);
            }
        }
        long taskId = 1;
        for (JsonObject task : tasks) {
            taskId = Math.max(taskId, task.get("task_id").getAsLong() + 1);
        }
        JsonObject task = new JsonObject();
        task.addProperty("task_id", taskId);
        task.addProperty("space_id", space.get("space_id").getAsLong());
        task.addProperty("text", given.get("text").getAsString());
        task.addProperty("description", given.has("description") ? given.get("description").getAsString() : null);
        task.addProperty("due_date", dueDate);
        task.addProperty("status", "active");
        task.addProperty("responsible", responsible.get("user_id").getAsLong());
        task.addProperty("created_by", me.get("user_id").getAsLong());
        tasks.add(task);
        return new Reply(200, taskJson(task));
    }

    private JsonObject taskJson(JsonObject task) {
        JsonObject json = task.deepCopy();
        JsonObject responsible = task.has("responsible") && !task.get("responsible").isJsonNull()
                ? find(users, "user_id", task.get("responsible").getAsString()) : null;
        json.add("responsible", responsible != null ? profileJson(responsible) : null);
        json.addProperty("link", "https://podio.com/tasks/" + task.get("task_id").getAsLong());
        return json;
    }

    private JsonArray members(JsonObject space) {
        JsonArray result = new JsonArray();
        if (space.has("members")) {
            for (JsonElement element : space.getAsJsonArray("members")) {
                JsonObject member = element.getAsJsonObject().deepCopy();
                JsonObject user = find(users, "user_id", member.remove("user_id").getAsString());
                if (user != null) {
                    JsonObject memberUser = new JsonObject();
                    memberUser.add("user_id", user.get("user_id"));
                    memberUser.add("name", user.get("name"));
                    memberUser.add("avatar", user.get("avatar"));
                    member.add("user", memberUser);
                    member.add("profile", profileJson(user));
                    result.add(member);
                }
            }
        }
        return result;
    }

    private static JsonObject profileJson(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.add("profile_id", user.get("profile_id"));
        profile.add("user_id", user.get("user_id"));
        profile.add("name", user.get("name"));
        if (user.has("avatar") && !user.get("avatar").isJsonNull()) {
            JsonObject image = new JsonObject();
            image.add("thumbnail_link", user.get("avatar"));
            profile.add("image", image);
        }
        return profile;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = user.deepCopy();
        json.remove("password");
        return json;
    }

    private static JsonObject spaceJson(JsonObject space) {
        JsonObject json = space.deepCopy();
        json.remove("members");
        return json;
    }

    private static JsonObject find(List<JsonObject> items, String key, String value) {
        for (JsonObject item : items) {
            if (value != null && item.has(key) && !item.get(key).isJsonNull() && item.get(key).getAsString().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static Reply error(int status, String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return new Reply(status, json);
    }

    private static void copy(JsonObject data, String key, List<JsonObject> into) {
        if (data.has(key)) {
            for (JsonElement element : data.getAsJsonArray(key)) {
                into.add(element.getAsJsonObject());
            }
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
