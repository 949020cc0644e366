/*
 * Every public call looks up a module by id and goes through request and call. These post a
 * URL-encoded form to the module's URL with the action appended and turn the JSON reply into an
 * ApiResult. call also stores the session the server returns on the module, so later calls for
 * that module share it. The calls block on the network; the shown callers run them in background
 * tasks. signIn needs setCredentials first, and module ids must be ones given to the constructor.
 */
package com.wellaren.forum;

import android.text.TextUtils;

import com.wellaren.context.Constants.ForumDisplayMode;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.model.ProfileRow;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumProfile;
import com.wellaren.net.api.ApiResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The forums' client. Each call posts form fields to the module's URL plus the action's name, with
 * the module's session, and reads the JSON answer: success, message, data, and the session to keep.
 * email and password are the credentials that signIn uses, shared by all modules.
 */
public final class ForumManager {
    public String email;
    public String password;
    private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();

    public ForumManager(ForumModule... modules) {
        for (ForumModule module : modules) {
            // A second module with the same id replaces the first.
            this.modules.put(module.id, module);
        }
    }

    public ForumModule getModule(long moduleId) {
        // null for an unknown id, which callers pass on to call, where reading module.session then
        // throws NullPointerException.
        return modules.get(moduleId);
    }

    public boolean hasCredentials() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
    }

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public void loadConfig(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        // The assignment happens even when the forum refuses; request then leaves data unparsed.
        module.config = request(module, new Parser<ForumModule.Config>() {
            @Override
            public ForumModule.Config parse(JSONObject data) {
                ForumModule.Config config = new ForumModule.Config();
                config.signUpEnabled = data.optString("signUpEnabled", null);
                config.guestMemberListEnabled = data.optString("guestMemberListEnabled", null);
                config.guestSearchEnabled = data.optString("guestSearchEnabled", null);
                config.memberListDisabled = data.optString("memberListDisabled", null);
                config.messageEnabled = data.optString("messageEnabled", null);
                config.conversationEnabled = data.optString("conversationEnabled", null);
                return config;
            }
        }, "config").data;
    }

    public void initSession(long moduleId) throws IOException, JSONException {
        // Posts only the session field and keeps whatever session the forum answers with, ignoring
        // the rest of the reply.
        call(getModule(moduleId), "session");
    }

    /** Signs in with the shared credentials; on success the module's user is set. */
    public ApiResult<ForumModule.User> signIn(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        ApiResult<ForumModule.User> result = request(module, new Parser<ForumModule.User>() {
            @Override
            public ForumModule.User parse(JSONObject data) throws JSONException {
                ForumModule.User user = new ForumModule.User();
                // userId and userName are required, so a success reply without them throws
                // JSONException from signIn.
                user.userId = data.getString("userId");
                user.userName = data.getString("userName");
                user.avatarUrl = data.optString("avatarUrl", null);
                return user;
            }
        }, "signin", "email", email, "password", password);
        if (result.success) {
            // module.user is only replaced on success; a refusal leaves the previous user in
            // place.
            module.user = result.data;
        }
        return result;
    }

    /** Signs out on the forum; false when the forum refuses or can't be reached. */
    public boolean signOut(long moduleId) {
        try {
            return call(getModule(moduleId), "signout").optBoolean("success");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /** Registers a member on the forum. */
    public ApiResult<Object> signUp(long moduleId, String userName, String email, String password) throws IOException, JSONException {
        // No parser, so the result carries only success and message, never data.
        return request(getModule(moduleId), null, "signup", "userName", userName, "email", email, "password", password);
    }

    /** The profile of the member of that name or id; with neither, of the session's member. */
    public ApiResult<ForumProfile> getUserProfile(long moduleId, String userName, String userId) throws IOException, JSONException {
        return request(getModule(moduleId), new Parser<ForumProfile>() {
            @Override
            public ForumProfile parse(JSONObject data) throws JSONException {
                ForumProfile profile = new ForumProfile();
                profile.displayName = data.optString("displayName", null);
                profile.avatarUrl = data.optString("avatarUrl", null);
                // The has checks keep absent values null instead of false or an epoch date.
                profile.online = data.has("online") ? data.getBoolean("online") : null;
                // The number is taken as milliseconds since the epoch, as the Date(long)
                // constructor reads it.
                profile.lastActivity = data.has("lastActivity") ? new Date(data.getLong("lastActivity")) : null;
                profile.registerDate = data.has("registerDate") ? new Date(data.getLong("registerDate")) : null;
                profile.postCount = number(data, "postCount");
                profile.followingCount = number(data, "followingCount");
                profile.followerCount = number(data, "followerCount");
                profile.customFields = rows(data.optJSONArray("customFields"), "label", "value");
                return profile;
            }
        }, "profile", "userName", userName, "userId", userId);
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        return request(getModule(moduleId), new Parser<ForumStatistics>() {
            @Override
            public ForumStatistics parse(JSONObject data) throws JSONException {
                ForumStatistics statistics = new ForumStatistics();
                statistics.totalThreads = number(data, "totalThreads");
                statistics.totalPosts = number(data, "totalPosts");
                statistics.totalMembers = number(data, "totalMembers");
                statistics.activeMembers = number(data, "activeMembers");
                statistics.totalOnline = number(data, "totalOnline");
                statistics.guestOnline = number(data, "guestOnline");
                return statistics;
            }
        }, "statistics");
    }

    /**
     * The topics that a member started, or the posts that the member replied, as rows of title and
     * the forum that they stand in; with neither name nor id, those of the session's member.
     */
    public ApiResult<List<ProfileRow>> getPosts(long moduleId, String userName, String userId, ForumDisplayMode mode) throws IOException, JSONException {
        // mode.name() posts StartedBy or RepliedBy; a null mode throws NullPointerException before
        // any request is sent.
        return request(getModule(moduleId), new Parser<List<ProfileRow>>() {
            @Override
            public List<ProfileRow> parse(JSONObject data) throws JSONException {
                // getJSONArray makes posts required in a success reply; each row gets title as
                // label and forum as value.
                return rows(data.getJSONArray("posts"), "title", "forum");
            }
        }, "posts", "userName", userName, "userId", userId, "mode", mode.name());
    }

    /**
     * Turns the reply's data object into the call's result type; runs only for successful replies.
     */
    private interface Parser<T> {
        T parse(JSONObject data) throws JSONException;
    }

    /**
     * Shared by all typed calls: call fetches the reply, then success and message are copied, and
     * data is parsed only when success is true and a parser exists.
     */
    private <T> ApiResult<T> request(ForumModule module, Parser<T> parser, String action, String... fields) throws IOException, JSONException {
        JSONObject response = call(module, action, fields);
        ApiResult<T> result = new ApiResult<T>();
        // A reply without success counts as a failure, since optBoolean defaults to false.
        result.success = response.optBoolean("success");
        result.message = response.optString("message", null);
        if (result.success && parser != null) {
            // A successful reply must hold a data object, or getJSONObject throws JSONException.
            result.data = parser.parse(response.getJSONObject("data"));
        }
        return result;
    }

    /** Posts the fields (name, value, ...; null values left out) and keeps the session answered. */
    private JSONObject call(ForumModule module, String action, String... fields) throws IOException, JSONException {
        // Example: with no session and fields email a@b and password null, the form is
        // session=&email=a%40b, since null values are dropped and values are URL-encoded.
        StringBuilder form = new StringBuilder("session=").append(module.session == null ? "" : URLEncoder.encode(module.session, "UTF-8"));
        // fields must alternate name and value; an odd count makes fields[i + 1] go out of bounds.
        // Names are appended without encoding.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        }
        // The action is concatenated straight onto module.url, with no separator added.
        HttpURLConnection connection = (HttpURLConnection) new URL(module.url + action).openConnection();
        try {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // getInputStream throws IOException for an HTTP error status, so error pages are never
            // parsed.
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \\A delimiter reads the whole body as one token; an empty body makes next()
                // throw NoSuchElementException.
                JSONObject response = new JSONObject(in.useDelimiter("\\A").next());
                // A reply without a session key keeps the current session.
                module.session = response.optString("session", module.session);
                return response;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Long number(JSONObject data, String name) throws JSONException {
        // has keeps a missing figure null; getLong throws JSONException when the value can't be
        // read as a number.
        return data.has(name) ? data.getLong(name) : null;
    }

    private static List<ProfileRow> rows(JSONArray array, String label, String value) throws JSONException {
        if (array == null) {
            return null;
        }
        List<ProfileRow> rows = new ArrayList<ProfileRow>();
        for (int i = 0; i < array.length(); i++) {
            ProfileRow row = new ProfileRow();
            // optString gives "" for a missing key, so an element with no title becomes a row with
            // an empty label. Each element must be an object.
            row.label = array.getJSONObject(i).optString(label);
            row.value = array.getJSONObject(i).optString(value);
            rows.add(row);
        }
        return rows;
    }
}
