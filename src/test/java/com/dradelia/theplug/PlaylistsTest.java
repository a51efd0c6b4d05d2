package com.dradelia.theplug;

import static org.junit.Assert.assertTrue;

import com.dradelia.theplug.activities.MainActivity;

import org.junit.Test;

public class PlaylistsTest extends AppTestCase {

    @Test
    public void paidUserSeesPlaylistsTab() throws Exception {
        MainActivity main = launchMain();
        logIn(main, EMAIL, PASSWORD);
        payForAdFree();
        MainActivity again = launchMain();
        assertTrue(waitFor(() -> shows(again, "Playlists")));
    }
}
