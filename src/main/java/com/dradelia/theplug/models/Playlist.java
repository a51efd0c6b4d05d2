/*
 * A plain bean: an empty constructor plus a getter and setter for each of its eight fields, with
 * no checks, defaults or derived values, so whatever is stored is returned unchanged.
 */
package com.dradelia.theplug.models;

/**
 * A user's playlist as the server lists it; the field names match its JSON.
 */
public class Playlist {

    private int id;
    private String playlist_name;
    private int playlist_type_id;
    /**
     * Unlike the int ids, the owner's ID is kept as a String.
     */
    private String user_id;
    private int item_count;
    /**
     * Both timestamps stay raw strings; nothing here parses or compares them.
     */
    private String created_at;
    private String updated_at;
    private String playlist_type_name;

    /**
     * Needed so the object can be created with no arguments and then filled through the setters or
     * by reflection.
     */
    public Playlist() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPlaylist_name() {
        return playlist_name;
    }

    public void setPlaylist_name(String playlist_name) {
        this.playlist_name = playlist_name;
    }

    public int getPlaylist_type_id() {
        return playlist_type_id;
    }

    public void setPlaylist_type_id(int playlist_type_id) {
        this.playlist_type_id = playlist_type_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getItem_count() {
        return item_count;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getPlaylist_type_name() {
        return playlist_type_name;
    }

    public void setPlaylist_type_name(String playlist_type_name) {
        this.playlist_type_name = playlist_type_name;
    }
}
