/*
 * Filled by ForumManager.getStatistics, with boxed Longs so a missing figure differs from zero.
 */
package com.wellaren.data.forum;

/**
 * The forum's figures; a figure the forum leaves out stays null.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
