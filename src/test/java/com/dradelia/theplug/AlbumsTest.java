package com.dradelia.theplug;

import static org.junit.Assert.assertTrue;

import com.dradelia.theplug.activities.MainActivity;

import org.junit.Test;

public class AlbumsTest extends AppTestCase {

    @Test
    public void albumsTabListsTheCatalogue() {
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> shows(main, "Late Trains") && shows(main, "Runway Mixes")));
    }
}
