/*
 * Stand-in for the forum's server, which can't be had here: a small HTTP forum on a loopback port
 * (the JDK's HttpServer). Its config, members, topics and replies come from a data file (forum.json
 * beside this file), and every answer is computed from them: config, session, sign in / out, sign
 * up, statistics, profiles, and the topics started or replied by a member. Each action is a POST of
 * form fields to /<action>, answered in JSON: success, message, data, and the caller's session.
 * Members' avatars are served from the avatars folder beside the data file.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public final class ForumServer {
    private final HttpServer server;
    private final Path avatars;
    private final JSONObject config;
    private final JSONArray members;
    private final JSONArray topics;
    private final JSONArray replies;
    /** Each session's member; null for a guest. */
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

    public ForumServer(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        config = data.getJSONObject("config");
        members = data.getJSONArray("members");
        topics = data.getJSONArray("topics");
        replies = data.getJSONArray("replies");
        avatars = dataFile.resolveSibling("avatars");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The forum's base URL, as the app's module setting takes it. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        if (action.startsWith("avatars/")) {
            Path file = avatars.resolve(Paths.get(action).getFileName());
            body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } else {
            Map<String, String> form = new HashMap<String, String>();
            try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&")) {
                while (in.hasNext()) {
                    String[] field = in.next().split("=", 2);
                    if (field.length == 2 && !field[1].isEmpty()) {
                        form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
                    }
                }
            }
            try {
                body = answer(action, form, exchange.getRequestHeaders().getFirst("Host")).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private synchronized JSONObject answer(String action, Map<String, String> form, String host) throws JSONException {
        String session = form.get("session");
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString();
            sessions.put(session, null);
        }
        JSONObject response = new JSONObject().put("success", true).put("session", session);
        switch (action) {
            case "config":
                return response.put("data", config);
            case "session":
                return response;
            case "signin": {
                JSONObject member = find(members, "email", form.get("email"));
                if (member == null || !member.getString("password").equals(form.get("password"))) {
                    return refuse(response, "Wrong email or password.");
                }
                sessions.put(session, member);
                member.put("lastActivity", Instant.now().toString());
                return response.put("data", new JSONObject().put("userId", member.getString("id"))
                        .put("userName", member.getString("name")).put("avatarUrl", avatar(member, host)));
            }
            case "signout":
                sessions.put(session, null);
                return response;
            case "signup": {
                String name = form.get("userName");
                String email = form.get("email");
                if (name == null || email == null || form.get("password") == null) {
                    return refuse(response, "Fill in user name, email and password.");
                }
                if (find(members, "name", name) != null || find(members, "email", email) != null) {
                    return refuse(response, "That user name or email is taken.");
                }
                members.put(new JSONObject().put("id", String.valueOf(members.length() + 1)).put("name", name)
                        .put("email", email).put("password", form.get("password")).put("registered", Instant.now().toString()));
                return response;
            }
            case "statistics":
                return response.put("data", statistics());
            case "profile":
            case "posts": {
                // A member by id or name; with neither, the session's own.
                JSONObject member = form.containsKey("userId") ? find(members, "id", form.get("userId"))
                        : form.containsKey("userName") ? find(members, "name", form.get("userName")) : sessions.get(session);
                if (member == null) {
                    return refuse(response, "No such member.");
                }
                return response.put("data", action.equals("profile") ? profile(member, host) : posts(member, form.get("mode")));
            }
            default:
                return refuse(response, "Unknown action: " + action);
        }
    }

    private JSONObject statistics() throws JSONException {
        Set<String> posters = new HashSet<String>();
        for (JSONArray posts : new JSONArray[] {topics, replies}) {
            for (int i = 0; i < posts.length(); i++) {
                posters.add(posts.getJSONObject(i).getString("author"));
            }
        }
        Set<JSONObject> signedIn = new HashSet<JSONObject>();
        int guests = 0;
        for (JSONObject member : sessions.values()) {
            if (member == null) {
                guests++;
            } else {
                signedIn.add(member);
            }
        }
        return new JSONObject().put("totalThreads", topics.length()).put("totalPosts", topics.length() + replies.length())
                .put("totalMembers", members.length()).put("activeMembers", posters.size())
                .put("totalOnline", signedIn.size() + guests).put("guestOnline", guests);
    }

    private JSONObject profile(JSONObject member, String host) throws JSONException {
        String id = member.getString("id");
        int followers = 0;
        for (int i = 0; i < members.length(); i++) {
            JSONArray following = members.getJSONObject(i).optJSONArray("following");
            for (int j = 0; following != null && j < following.length(); j++) {
                followers += following.getString(j).equals(id) ? 1 : 0;
            }
        }
        JSONArray following = member.optJSONArray("following");
        JSONObject profile = new JSONObject().put("displayName", member.getString("name")).put("avatarUrl", avatar(member, host))
                .put("online", sessions.containsValue(member))
                .put("postCount", posts(member, "StartedBy").getJSONArray("posts").length() + posts(member, "RepliedBy").getJSONArray("posts").length())
                .put("followingCount", following == null ? 0 : following.length()).put("followerCount", followers)
                .put("customFields", member.optJSONArray("fields"));
        for (String date : new String[] {"lastActivity", "registered"}) {
            if (member.has(date)) {
                profile.put(date.equals("registered") ? "registerDate" : date, Instant.parse(member.getString(date)).toEpochMilli());
            }
        }
        return profile;
    }

    /** The topics that the member started (StartedBy) or replied to (else), with their forum. */
    private JSONObject posts(JSONObject member, String mode) throws JSONException {
        boolean started = "StartedBy".equals(mode);
        JSONArray source = started ? topics : replies;
        JSONArray posts = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject post = source.getJSONObject(i);
            if (post.getString("author").equals(member.getString("id"))) {
                JSONObject topic = started ? post : find(topics, "id", post.getString("topic"));
                posts.put(new JSONObject().put("title", topic.getString("title")).put("forum", topic.getString("forum")));
            }
        }
        return new JSONObject().put("posts", posts);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject refuse(JSONObject response, String message) throws JSONException {
        return response.put("success", false).put("message", message);
    }

    private static String avatar(JSONObject member, String host) {
        return member.has("avatar") ? "http://" + host + "/avatars/" + member.optString("avatar") : null;
    }
}
