/*
 * Holds ForumDisplayMode, whose constant names getPosts posts as the mode field.
 */
package com.wellaren.context;

public final class Constants {

    /** What a member's posts list shows: the topics started or the posts replied. */
    public enum ForumDisplayMode {
        StartedBy,
        RepliedBy
    }
}
