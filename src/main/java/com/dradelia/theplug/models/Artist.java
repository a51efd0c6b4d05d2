package com.dradelia.theplug.models;

/**
 * An artist as the server lists it; the field names match its JSON.
 */
public class Artist {

    private int artist_id;
    private String artist_name;

    public Artist() {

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
}
