/*
 * Exercises voice recording inside a running Mir2. Without RECORD_AUDIO, start throws
 * SecurityException after requesting the permission and showing a short toast. With it, stop
 * returns the clip length in seconds, cancel discards the clip, and both leave no recorder.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Voice clips, recorded through the running game. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Mir2 game;
    private String path;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Mir2.class).setup().get();
        // Each test records to the same file in the game's cache folder.
        path = new File(game.getCacheDir(), "clip.amr").getPath();
    }

    @Test
    public void startWithoutPermissionAsksForItAndStops() throws Exception {
        try {
            voice.start(path);
            fail("started without RECORD_AUDIO");
        } catch (SecurityException expected) {
            // the user has to answer the request first
        }
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertEquals("请授予录音权限以使用语音功能", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertNull(voice.recorder);
    }

    @Test
    public void clipGivesItsSecondsAndLeavesNoRecorder() throws Exception {
        // Granting the permission on the application is what lets start pass its check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice.start(path);
        assertTrue(voice.recording);
        // Moving startTime back 2500 ms fakes two and a half seconds of recording, and the 0.5
        // tolerance allows for the real time the test takes.
        voice.startTime -= 2500;
        assertEquals(2.5f, voice.stop(), 0.5f);
        assertNull(voice.recorder);
        assertFalse(voice.recording);

        voice.start(path);
        voice.cancel();
        assertNull(voice.recorder);
        assertFalse(voice.recording);
        // After cancel there is no clip, so stop gives 0 seconds.
        assertEquals(0f, voice.stop(), 0f);
    }
}
