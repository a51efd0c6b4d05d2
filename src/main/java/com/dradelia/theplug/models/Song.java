/*
 * Holds one song record as a plain serializable bean of 23 private fields, set either all at once
 * by the full constructor or one by one through setters after the no-argument constructor, with
 * each getter returning its field unchanged. Besides the song's own fields it carries album values
 * such as album_name, album_image, year and ndisc, plus playlist values, and none of these affect
 * identity. equals and hashCode both depend on id alone, and toString writes every field on one
 * comma-separated line.
 */
package com.dradelia.theplug.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class shape;
 * adding, removing or retyping a field changes it, and Songs serialized before the change will no
 * longer read back.
 */
public class Song implements Serializable {
    private int id;
    private String name;
    private String artist_name;
    private int length;
    private int album_id;
    private int num;
    private int artist_id;
    private String filename;
    private String album_image;
    private int position;
    private String genre_name;
    private String album_name;
    private String album_file;
    private String year;
    private int album_length;
    private int ndisc;
    /**
     * song_id is separate from id and plays no part in equality: Songs with id 3 and song_ids 7
     * and 9 are equal, while Songs sharing a song_id but with different ids are not.
     */
    private int song_id;
    private String created_at;
    /**
     * The playlist fields from here down are likewise ignored by equals, so Songs with one id but
     * different playlist values compare equal and a HashSet keeps only one of them.
     */
    private int playlist_songs_id;
    private int playlist_id;
    private String playlist_user_id;
    private String playlist_name;
    private int item_count;

    /**
     * Leaves every int at 0 and every String null; without it the class would have no no-argument
     * constructor, because declaring the 23-argument one stops Java from supplying a default.
     */
    public Song(){

    }

    /**
     * Arguments are positional and copied straight into fields with no checks or null handling;
     * runs of same-typed neighbours such as length, album_id, num and artist_id mean a swapped
     * pair still compiles but lands in the wrong fields.
     */
    public Song(int id, String name, String artist_name, int length, int album_id, int num,
                int artist_id, String filename, String album_image, int position,
                String genre_name, String album_name, String album_file, String year, int album_length,
                int ndisc, int song_id, String created_at, int playlist_songs_id,
                int playlist_id, String playlist_user_id, String playlist_name, int item_count){
        this.id = id;
        this.name = name;
        this.artist_name = artist_name;
        this.length = length;
        this.album_id = album_id;
        this.num = num;
        this.artist_id = artist_id;
        this.filename = filename;
        this.album_image = album_image;
        this.position = position;
        this.genre_name = genre_name;
        this.album_name = album_name;
        this.album_file = album_file;
        this.year = year;
        this.album_length = album_length;
        this.ndisc = ndisc;
        this.song_id = song_id;
        this.created_at = created_at;
        this.playlist_songs_id = playlist_songs_id;
        this.playlist_id = playlist_id;
        this.playlist_user_id = playlist_user_id;
        this.playlist_name = playlist_name;
        this.item_count = item_count;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing id changes both equality and hash, so a Song already stored in a HashSet or used as
     * a HashMap key cannot be found again after this call.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(int album_id) {
        this.album_id = album_id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(int artist_id) {
        this.artist_id = artist_id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAlbum_image() {
        return album_image;
    }

    public void setAlbum_image(String album_image) {
        this.album_image = album_image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getGenre_name() {
        return genre_name;
    }

    public void setGenre_name(String genre_name) {
        this.genre_name = genre_name;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_file() {
        return album_file;
    }

    public void setAlbum_file(String album_file) {
        this.album_file = album_file;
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

    public int getNdisc() {
        return ndisc;
    }

    public void setNdisc(int ndisc) {
        this.ndisc = ndisc;
    }

    public int getSong_id() {
        return song_id;
    }

    public void setSong_id(int song_id) {
        this.song_id = song_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public int getPlaylist_songs_id() {
        return playlist_songs_id;
    }

    public void setPlaylist_songs_id(int playlist_songs_id) {
        this.playlist_songs_id = playlist_songs_id;
    }

    public int getPlaylist_id() {
        return playlist_id;
    }

    public void setPlaylist_id(int playlist_id) {
        this.playlist_id = playlist_id;
    }

    public String getPlaylist_user_id() {
        return playlist_user_id;
    }

    public void setPlaylist_user_id(String playlist_user_id) {
        this.playlist_user_id = playlist_user_id;
    }

    public String getPlaylist_name() {
        return playlist_name;
    }

    public void setPlaylist_name(String playlist_name) {
        this.playlist_name = playlist_name;
    }

    public int getItem_count() {
        return item_count;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
    }

    // Used for hashing
    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash is id plus a constant: id 3 gives 34 and id 0 gives 31, while ids near
        // Integer.MAX_VALUE wrap to negative values, which is harmless for hashing. Distinct ids
        // always give distinct hashes, matching equals.
        int result = id + prime;
        return result;
    }

    // Compares itself to an object to see if they are equal
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        // Comparing exact runtime classes rather than using instanceof means an instance of any
        // Song subclass is never equal to a plain Song, which keeps equals symmetric.
        if (getClass() != obj.getClass()) return false;

        Song other = (Song)obj;

        // Only id decides the result; song_id, names and playlist fields are ignored.
        if (id != other.id) return false;

        return true;
    }

    // Returns all of the attributes that the Song
    // object holds.
    @Override
    public String toString() {
        // Joins all 23 fields with ", " in constructor order; a null String prints as "null", and
        // a name containing a comma makes the line ambiguous to split back into fields.
        String msg = id + ", " + name + ", " + artist_name + ", " + length + ", "
                + album_id + ", " + num + ", " + artist_id + ", " + filename + ", "
                + album_image + ", " + position + ", " + genre_name + ", "
                + album_name + ", " + album_file + ", " + year + ", "
                + album_length + ", " + ndisc + ", " + song_id + ", " + created_at
                + ", " + playlist_songs_id + ", " + playlist_id + ", " + playlist_user_id + ", "
                + playlist_name + ", " + item_count;

        return msg;
    }
}
