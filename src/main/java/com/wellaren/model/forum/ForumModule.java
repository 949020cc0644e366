/*
 * Describes one forum the app talks to: a fixed id and name, a base URL that can be changed later,
 * and the config, user and session that are filled in after creation. The is...Enabled checks read
 * the config's strings and treat only "1" as on. Every check returns false while config is null,
 * so a module with no config yet shows each switch as off. isSignedIn depends only on whether user
 * has been set.
 */
package com.wellaren.model.forum;

/**
 * One forum of the app: where it is, its config, the session and the signed-in user.
 */
public final class ForumModule {
    public final long id;
    public final String name;
    /** The forum's base URL, ending in a slash. */
    public String url;
    public Config config;
    public User user;
    /**
     * Nothing in this class reads or sets it; it stays null until other code assigns it.
     */
    public String session;

    public ForumModule(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    /** The forum's switches, as the strings that it sends: "1" means on. */
    public static final class Config {
        public String signUpEnabled;
        public String guestMemberListEnabled;
        public String guestSearchEnabled;
        public String memberListDisabled;
        public String messageEnabled;
        public String conversationEnabled;
    }

    public static final class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }

    public boolean isMemberListDisabled() {
        // Unlike the other checks, true here removes a feature: the member list is hidden.
        return config != null && "1".equals(config.memberListDisabled);
    }

    public boolean isGuestSearchEnabled() {
        return config != null && "1".equals(config.guestSearchEnabled);
    }
}
