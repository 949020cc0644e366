/*
 * Carries a member's profile with boxed types (Boolean, Long) so that a field the forum omits
 * stays null instead of turning into false or zero; customFields holds any extra label/value rows.
 */
package com.wellaren.model.forum;

import com.wellaren.model.ProfileRow;

import java.util.Date;
import java.util.List;

/**
 * A member's profile as the forum gives it; a field the forum leaves out stays null.
 */
public final class ForumProfile {
    public String displayName;
    public String avatarUrl;
    public Boolean online;
    public Date lastActivity;
    public Date registerDate;
    public Long postCount;
    public Long followingCount;
    public Long followerCount;
    public List<ProfileRow> customFields;
}
