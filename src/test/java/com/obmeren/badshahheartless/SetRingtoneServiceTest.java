/*
 * Starts SetRingtoneService with an audio item, the asset folder and a RingtoneManager type. It
 * then checks the local broadcast the service sends and what the system default and media store
 * hold afterwards. setAs calls onHandleIntent directly on a created service and drains the main
 * looper, so the broadcast list is complete when it returns. One test makes a bundled asset the
 * alarm sound and compares the stored bytes and row; the other asks for a track that is not there.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started the way the screens start it, its local broadcasts as they receive them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.obmeren.badshahheartless.SetRingtoneService.";
    /**
     * Asset folder that holds track1.mp3; the service looks up an asset item's file inside it.
     */
    private static final String FOLDER = "Audio377524/playlist_844566_686881_377524";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names of the received broadcasts, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Builds the same intent the screens send, then runs the handler synchronously instead of
     * waiting for a worker thread.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies the stream to a byte array one byte at a time and closes it, so the asset and the
     * stored sound can be compared whole.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = stream.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        setAs(new AudioItem("track1.mp3", "Track 1", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The default alarm URI points at the new media-store entry, and reading it must give
        // exactly the asset's bytes.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/track1.mp3")),
                read(context.getContentResolver().openInputStream(sound)));
        // The entry's row keeps the item's title and is flagged as an alarm, with IS_ALARM equal
        // to 1.
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("Track 1", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
        }
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackBroadcastsErrorAndSetsNothing() {
        // missing.mp3 is absent from the folder, so the service broadcasts ERROR and leaves the
        // ringtone default null.
        setAs(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
