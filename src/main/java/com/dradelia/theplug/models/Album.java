/*
 * Holds one album record as a plain serializable bean of 20 private fields, set either all at once
 * by the full constructor or one by one through setters after the no-argument constructor, with
 * each getter returning its field unchanged. Identity rests on id alone: equals compares only id
 * and hashCode is derived only from id, which keeps the two consistent for hash-based collections.
 * toString flattens every field into one comma-separated line in constructor order.
 */
package com.dradelia.theplug.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class shape;
 * adding, removing or retyping a field changes it, and Albums serialized before the change will no
 * longer read back.
 */
public class Album implements Serializable {

    private int id;
    private String album_name;
    private String artist_name;
    private int artist_id;
    /**
     * Year is kept as text, and neither the constructor nor setYear parses or checks it.
     */
    private String year;
    private int album_length;
    private String image;
    private int ndisc;
    private String added;
    private String genre_name;
    private String album_file;
    /**
     * The playlist and created_at fields from here down take no part in equality, so two Albums
     * with the same id but different playlist values are equal and collapse to one entry in a
     * HashSet.
     */
    private String playlist_user_id;
    private int playlist_albums_id;
    private int playlist_id;
    private String created_at;
    private String playlist_album_user_id;
    private String playlist_name;
    private int playlist_type_id;
    private String playlist_created_at;
    private String playlist_updated_at;

    /**
     * Leaves every int at 0 and every String null; without it the class would have no no-argument
     * constructor, because declaring the 20-argument one stops Java from supplying a default.
     */
    public Album(){

    }

    /**
     * Arguments are positional and copied straight into fields with no checks or null handling;
     * neighbours such as album_name and artist_name share a type, so swapping two still compiles
     * but stores values in the wrong fields.
     */
    public Album(int id, String album_name, String artist_name, int artist_id,
                 String year, int album_length, String image, int ndisc, String added,
                 String genre_name, String album_file, String playlist_user_id,
                 int playlist_albums_id, int playlist_id, String created_at,
                 String playlist_album_user_id, String playlist_name, int playlist_type_id,
                 String playlist_created_at, String playlist_updated_at){
        this.id = id;
        this.album_name = album_name;
        this.artist_name = artist_name;
        this.artist_id = artist_id;
        this.year = year;
        this.album_length = album_length;
        this.image = image;
        this.ndisc = ndisc;
        this.added = added;
        this.genre_name = genre_name;
        this.album_file = album_file;

        this.playlist_user_id = playlist_user_id;
        this.playlist_albums_id = playlist_albums_id;
        this.playlist_id = playlist_id;
        this.created_at = created_at;
        this.playlist_album_user_id = playlist_album_user_id;
        this.playlist_name = playlist_name;
        this.playlist_type_id = playlist_type_id;
        this.playlist_created_at = playlist_created_at;
        this.playlist_updated_at = playlist_updated_at;

    }

    public int getId() {
        return id;
    }

    /**
     * Changing id changes both equality and hash, so an Album already stored in a HashSet or used
     * as a HashMap key cannot be found again after this call.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public int getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(int artist_id) {
        this.artist_id = artist_id;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public int getAlbum_length() {
        return album_length;
    }

    public void setAlbum_length(int album_length) {
        this.album_length = album_length;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getNdisc() {
        return ndisc;
    }

    public void setNdisc(int ndisc) {
        this.ndisc = ndisc;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getGenre_name() {
        return genre_name;
    }

    public void setGenre_name(String genre_name) {
        this.genre_name = genre_name;
    }

    public String getAlbum_file() {
        return album_file;
    }

    public void setAlbum_file(String album_file) {
        this.album_file = album_file;
    }

    public String getPlaylist_user_id() {
        return playlist_user_id;
    }

    public void setPlaylist_user_id(String playlist_user_id) {
        this.playlist_user_id = playlist_user_id;
    }

    public int getPlaylist_albums_id() {
        return playlist_albums_id;
    }

    public void setPlaylist_albums_id(int playlist_albums_id) {
        this.playlist_albums_id = playlist_albums_id;
    }

    public int getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(int playlist_id) {
        this.playlist_id = playlist_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getPlaylist_album_user_id() {
        return playlist_album_user_id;
    }

    public void setPlaylist_album_user_id(String playlist_album_user_id) {
        this.playlist_album_user_id = playlist_album_user_id;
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

    public String getPlaylist_created_at() {
        return playlist_created_at;
    }

    public void setPlaylist_created_at(String playlist_created_at) {
        this.playlist_created_at = playlist_created_at;
    }

    public String getPlaylist_updated_at() {
        return playlist_updated_at;
    }

    public void setPlaylist_updated_at(String playlist_updated_at) {
        this.playlist_updated_at = playlist_updated_at;
    }

    // Used for hashing
    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash is id plus a constant: id 5 gives 36 and id 0 gives 31, while ids near
        // Integer.MAX_VALUE wrap to negative values, which is harmless for hashing. Distinct ids
        // always give distinct hashes, and equal ids give equal hashes as equals requires.
        int result = id + prime;
        return result;
    }

    // Compares itself to an object to see if they are equal
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        // Comparing exact runtime classes rather than using instanceof means an instance of any
        // Album subclass is never equal to a plain Album, which keeps equals symmetric.
        if (getClass() != obj.getClass()) return false;

        Album other = (Album)obj;

        // Only id decides the result; names, files and playlist fields are ignored.
        if (id != other.id) return false;

        return true;
    }

    // Returns all of the attributes that the Album
    // object holds.
    @Override
    public String toString() {
        // Joins all 20 fields with ", " in constructor order; a null String prints as "null", and
        // a name that itself contains a comma makes the line ambiguous to split back into fields.
        String msg = id + ", " + album_name + ", " + artist_name + ", " + artist_id
                + ", " + year + ", " + album_length + ", " + image + ", " + ndisc + ", "
                + added + ", " + genre_name + ", " + album_file + ", "
                + playlist_user_id + ", " + playlist_albums_id + ", " + playlist_id + ", " + created_at
                + ", " + playlist_album_user_id + ", " + playlist_name + ", " + playlist_type_id
                + ", " + playlist_created_at + ", " + playlist_updated_at;

        return msg;
    }
}
