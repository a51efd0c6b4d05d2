/*
 * Turns each server action the app uses into one method that builds a list of form name/value
 * pairs and hands it to a shared JSONParser with the single endpoint AppController.FunctionsURL.
 * Every list starts with a "tag" pair naming the action, so one address serves all of them, and
 * the endpoint tells actions apart only by that string. The other pair names are the field names
 * sent with it, and some actions also carry the app version from AppController.appVersion(). Each
 * method returns whatever getJSONFromUrl gives back, unchanged, so callers read and check the
 * response fields themselves.
 */
package com.dradelia.theplug.helper;

import com.dradelia.theplug.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Functions {
    /**
     * A single parser, created once in the constructor and used by every request method of this
     * instance.
     */
    private final JSONParser jsonParser;

    public Functions() {
        jsonParser = new JSONParser();

    }

    //Login user
    public JSONObject loginUser(String email, String password) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // The number passed to each ArrayList is only an initial size hint, and the list grows if
        // more pairs are added, so a mismatch between it and the pair count leaves the request
        // unchanged. For example, loginUser("x", "y") sends tag=login, email=x, password=y.
        params.add(new BasicNameValuePair("tag", "login"));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));


        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get user details
    public JSONObject userDetails(String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Sends only the email as the key for the lookup; no password or id goes with it.
        params.add(new BasicNameValuePair("tag", "getdetails"));
        params.add(new BasicNameValuePair("email", email));


        //getting JSON Object

        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Change password
    public JSONObject chgPass(String newpas, String email, String uname) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // The new password travels under the short name "newpas", together with email and uname.
        // No current password is part of this request.
        params.add(new BasicNameValuePair("tag", "chgpass"));
        params.add(new BasicNameValuePair("newpas", newpas));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("uname", uname));


        //getting JSON Object

        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Forgot password
    public JSONObject forPass(String forgotpassword) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // The single value is sent under the name "forgotpassword", so whatever the caller passes,
        // an email or otherwise, is the only identifier the endpoint receives.
        params.add(new BasicNameValuePair("tag", "forpass"));
        params.add(new BasicNameValuePair("forgotpassword", forgotpassword));

        //getting JSON Object

        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Register user
    public JSONObject registerUser(String uname, String email, String password) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Unlike login, registration also adds the app version, so the list holds five pairs.
        params.add(new BasicNameValuePair("tag", "register"));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //New login
    public JSONObject newLoginUser(String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Only the email is sent, with a tag different from login and no password.
        params.add(new BasicNameValuePair("tag", "newlogin"));
        params.add(new BasicNameValuePair("email", email));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Change user username
    public JSONObject editUsername(String uname, String uid) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Identifies the account by uid alone; no email is included.
        params.add(new BasicNameValuePair("tag", "editusername"));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("uid", uid));


        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Change user email
    public JSONObject editEmail(String email, String uname, String uid) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // The username goes along with the new email and the uid, so callers must pass the current
        // name even when only the email changes.
        params.add(new BasicNameValuePair("tag", "editemail"));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("uid", uid));


        //getting JSON Object

        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Change user name and email
    public JSONObject editUser(String username, String email, String uid) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // The Java parameter is named username, but it is sent under "uname", the same field name
        // the other edit methods use.
        params.add(new BasicNameValuePair("tag", "edituser"));
        params.add(new BasicNameValuePair("uname", username));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("uid", uid));


        //getting JSON Object

        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Update user's last login
    public JSONObject updateLoginTime(String email, String device_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // Sends the device id and the app version along with the email, so the record can hold
        // both.
        params.add(new BasicNameValuePair("tag", "lastlogin"));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("device_id", device_id));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Insert request
    public JSONObject insertRequest(String user_id, String uname, String email, String request) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Same four fields as insertFeedback in the same order; only the tag ("rqt") and the last
        // field name ("request") differ, so mixing up the two methods sends text to the wrong
        // action.
        params.add(new BasicNameValuePair("tag", "rqt"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("request", request));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Insert feedback
    public JSONObject insertFeedback(String user_id, String uname, String email, String feedback) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Feedback twin of insertRequest: tag "fbk", with the free text under "feedback".
        params.add(new BasicNameValuePair("tag", "fbk"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("feedback", feedback));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Insert count value
    public JSONObject insertCount(String name, String filename) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Sends a name and a filename under the "addcount" tag. Both are plain strings taken as
        // given.
        params.add(new BasicNameValuePair("tag", "addcount"));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("filename", filename));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Count app launch
    public JSONObject countLaunch() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Takes no arguments; the tag and the app version are the whole request.
        params.add(new BasicNameValuePair("tag", "applaunchcount"));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get total number of streams
    public JSONObject streamCount() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Same shape as countLaunch, with the tag "streamcount" and the version as the only other
        // field.
        params.add(new BasicNameValuePair("tag", "streamcount"));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get all streams of a user
    public JSONObject userStreamCount(String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Keyed by email, not by user id, unlike most playlist calls in this class.
        params.add(new BasicNameValuePair("tag", "userstreamcount"));
        params.add(new BasicNameValuePair("email", email));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get all downloads of a user
    public JSONObject userDownloadCount(String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Mirrors userStreamCount with the "userdownloadcount" tag; the email is again the only
        // key.
        params.add(new BasicNameValuePair("tag", "userdownloadcount"));
        params.add(new BasicNameValuePair("email", email));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Set values
    public JSONObject insertValue(String value, String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // The value is sent as given under "value", with the email to pick the account.
        params.add(new BasicNameValuePair("tag", "addvalue"));
        params.add(new BasicNameValuePair("value", value));
        params.add(new BasicNameValuePair("email", email));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Reset flags
    public JSONObject resetFlags(String email) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Only the email is sent; the request names no particular flag.
        params.add(new BasicNameValuePair("tag", "resetflag"));
        params.add(new BasicNameValuePair("email", email));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Count EULA
    public JSONObject insertEULACount(String name) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Sends the name along with the app version, so the list holds three pairs.
        params.add(new BasicNameValuePair("tag", "counteula"));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get notification banner data
    public JSONObject getBannerMessage() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // The tag and the app version make up the whole request; banner, footer and update lookups
        // share this shape and differ only in tag.
        params.add(new BasicNameValuePair("tag", "notification_banner"));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get footer data
    public JSONObject getFooterMessage() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Same as getBannerMessage except for the "notification_footer" tag.
        params.add(new BasicNameValuePair("tag", "notification_footer"));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get app update data
    public JSONObject getUpdate() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Same shape again, with the tag "theplugupdate".
        params.add(new BasicNameValuePair("tag", "theplugupdate"));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get album data
    public JSONObject getAlbums() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Only one pair is added despite the capacity of two; the tag alone makes up the request.
        params.add(new BasicNameValuePair("tag", "getalbums"));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get user albums for playlist
    public JSONObject getUserAlbumsPlaylist(String user_id, String playlist_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Needs both the user id and the playlist id; the pairs are sent under "user_id" and
        // "playlist_id".
        params.add(new BasicNameValuePair("tag", "getuserplaylistalbums"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get artist data
    public JSONObject getArtists() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Tag-only request like getAlbums.
        params.add(new BasicNameValuePair("tag", "getartists"));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get artist albums
    public JSONObject getArtistAlbums(String artist_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // The artist id is the only filter sent.
        params.add(new BasicNameValuePair("tag", "getartistalbums"));
        params.add(new BasicNameValuePair("artist_id", artist_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get favourite songs data
    public JSONObject getFavSongs(String fav_user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // The user id goes under "fav_user_id" rather than "user_id", the name used elsewhere.
        params.add(new BasicNameValuePair("tag", "getfavsongs"));
        params.add(new BasicNameValuePair("fav_user_id", fav_user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get all playlist of a user
    public JSONObject getAllUserPlaylist(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Sends the same user_id field as getPlaylists but with the tag "getallplaylistuser", so
        // the two reach different actions.
        params.add(new BasicNameValuePair("tag", "getallplaylistuser"));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get favorite song data based on album id
    public JSONObject getFavSongsAlbumID(String album_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Filters by album id alone; no user id is sent with this request.
        params.add(new BasicNameValuePair("tag", "getalbumsongsfav"));
        params.add(new BasicNameValuePair("album_id", album_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Upload image
    public JSONObject uploadImage(String user_id, String image) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // The image travels as a String form value, so the caller must pass it already in text
        // form, alongside the user id.
        params.add(new BasicNameValuePair("tag", "uploadimage"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("image", image));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Delete image
    public JSONObject deleteImage(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Only the user id is sent; no image name or path is part of the request.
        params.add(new BasicNameValuePair("tag", "deleteimage"));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get playlists based on user id
    public JSONObject getPlaylists(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Tag "getplaylists" with just the user id; getPlaylistsTypeID adds a type filter on top
        // of the same field.
        params.add(new BasicNameValuePair("tag", "getplaylists"));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get a user's playlists of a playlist type
    public JSONObject getPlaylistsTypeID(String user_id, String playlist_type_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Narrows the user's playlists by "playlist_type_id"; both values are strings passed
        // through unchanged.
        params.add(new BasicNameValuePair("tag", "getplayliststypeid"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get playlist details
    public JSONObject playlistDetails(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Despite fetching playlist details, the only key sent is the user id; no playlist id is
        // included.
        params.add(new BasicNameValuePair("tag", "getplaylistdetails"));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get songs based on playlist
    public JSONObject getSongsPlaylist(String user_id, String playlist_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Needs the user id and the playlist id, in the same field names as getUserAlbumsPlaylist.
        params.add(new BasicNameValuePair("tag", "getsongsplaylist"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Add to playlist
    public JSONObject addToPlaylist(String user_id, String id, String playlist_id, String playlist_type_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Add, delete and check-in-playlist all send these same four fields in this order and
        // differ only in tag. For example, addToPlaylist("u", "i", "p", "t") sends
        // tag=addtoplaylist, user_id=u, id=i, playlist_id=p, playlist_type_id=t.
        params.add(new BasicNameValuePair("tag", "addtoplaylist"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Delete from playlist
    public JSONObject deleteFromPlaylist(String user_id, String id, String playlist_id, String playlist_type_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Same four fields as addToPlaylist under the "deletefromplaylist" tag.
        params.add(new BasicNameValuePair("tag", "deletefromplaylist"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Delete playlist
    public JSONObject deletePlaylist(String user_id, String playlist_id, String playlist_type_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // Removes a whole playlist, so no item id is sent, only the user, playlist and type ids.
        params.add(new BasicNameValuePair("tag", "deleteplaylist"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Create playlist
    public JSONObject createPlaylist(String playlist_name, String playlist_type_id, String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // The argument order here is name, type, user, while renamePlaylist takes playlist id,
        // name, user. Callers passing positional strings must follow each method's own order,
        // since any swap still type-checks.
        params.add(new BasicNameValuePair("tag", "createnewplaylist"));
        params.add(new BasicNameValuePair("playlist_name", playlist_name));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Rename playlist
    public JSONObject renamePlaylist(String playlist_id, String playlist_name, String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(4);

        // Sends the tag "editplaylist" with playlist id, new name and user id; no type id is
        // included.
        params.add(new BasicNameValuePair("tag", "editplaylist"));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("playlist_name", playlist_name));
        params.add(new BasicNameValuePair("user_id", user_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Check if item is in playlist
    public JSONObject checkInPlaylist(String user_id, String id, String playlist_id, String playlist_type_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(5);

        // Same four fields as addToPlaylist and deleteFromPlaylist, under the "checkifinplaylist"
        // tag.
        params.add(new BasicNameValuePair("tag", "checkifinplaylist"));
        params.add(new BasicNameValuePair("user_id", user_id));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("playlist_type_id", playlist_type_id));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Search song
    public JSONObject searchSong(String keyword) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // The keyword is sent exactly as given; no trimming or escaping happens here.
        params.add(new BasicNameValuePair("tag", "searchsong"));
        params.add(new BasicNameValuePair("keyword", keyword));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Store device token
    public JSONObject storeToken(String model, String device_id, String fcm_token, String gcm_token) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(6);

        // Six pairs: model, device id, both token fields and the app version. The caller passes
        // both tokens as strings even when only one is in use.
        params.add(new BasicNameValuePair("tag", "storetoken"));
        params.add(new BasicNameValuePair("model", model));
        params.add(new BasicNameValuePair("device_id", device_id));
        params.add(new BasicNameValuePair("fcm_token", fcm_token));
        params.add(new BasicNameValuePair("gcm_token", gcm_token));
        params.add(new BasicNameValuePair("version", AppController.appVersion()));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Send notification
    public JSONObject sendNotification(String title, String message) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // Title and message are passed through under those names with the "sendnotification" tag.
        params.add(new BasicNameValuePair("tag", "sendnotification"));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("message", message));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Update playlist song count
    public JSONObject updatePlaylistCount(String playlist_id, String song_list_total) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(3);

        // The total is taken as a String, so callers convert the count to text before calling.
        params.add(new BasicNameValuePair("tag", "updateplaylistcount"));
        params.add(new BasicNameValuePair("playlist_id", playlist_id));
        params.add(new BasicNameValuePair("song_list_total", song_list_total));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Get API data
    public JSONObject getAPI() {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(1);

        // Tag-only request, matching its capacity of one.
        params.add(new BasicNameValuePair("tag", "getapi"));

        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Purchased ad free
    public JSONObject purchaseAdfree(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Only the user id accompanies the "addadfree" tag.
        params.add(new BasicNameValuePair("tag", "addadfree"));
        params.add(new BasicNameValuePair("user_id", user_id));


        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

    //Remove ad free
    public JSONObject removeAdfree(String user_id) {
        //Building parameters
        List<BasicNameValuePair> params = new ArrayList<>(2);

        // Counterpart of purchaseAdfree with the "removeadfree" tag and the same single user id
        // field.
        params.add(new BasicNameValuePair("tag", "removeadfree"));
        params.add(new BasicNameValuePair("user_id", user_id));


        //getting JSON Object
        return jsonParser.getJSONFromUrl(AppController.FunctionsURL, params);
    }

}
