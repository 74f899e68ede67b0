/*
 * Runs the score page against a local HTTP server that stands in for the face service, bound to
 * the host, port and path of face_api_url. Each test sets reply, triggers a camera or album
 * result, waits for the worker thread's result to be posted, then checks the shown text and the
 * Face rows. Cancelled shots, successful scores and replies without a score are covered.
 */
package com.example.cameraalbumface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalcuFragmentTest {

    private HttpServer faceService;
    private String reply;
    private MainActivity activity;

    /** Runs a face service on the port that face_api_url names, answering reply. */
    @Before
    public void setUp() throws IOException {
        // The tests assert this static flag, so it is cleared before each one.
        CalcuFragment.faceStoreNeedUpdate = false;
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.face_api_url));
        faceService = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        faceService.createContext(url.getPath(), exchange -> {
            byte[] photo = exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The reply is answered only with status 200 when the posted body decodes as an image;
            // otherwise it gets 400, which the fragment treats as no score.
            exchange.sendResponseHeaders(BitmapFactory.decodeByteArray(photo, 0, photo.length) != null ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        faceService.start();
        // The activity is built after the server starts, so the first request finds it listening.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** A phone's media provider, whose scan_file the camera intent calls at targetSdk < 30. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The answer points back at the scanned file as a file URI, so the camera flow gets a
            // stream extra to use.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        faceService.stop(0);
    }

    private static void writePhoto(File file) throws IOException {
        // 1200x800 so that scaling to a 600 longer side gives an exact 600x400.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private String scoreResult(Intent started, int resultCode, Intent data) throws InterruptedException {
        // Delivers the result straight to onActivityResult, as if the picker had returned.
        shadowOf(activity).receiveResult(started, resultCode, data);
        TextView result = activity.findViewById(R.id.result);
        // Polls for up to 250 x 20 ms, about 5 s, while the in-progress text is shown. Idling the
        // main looper runs the saveFace Runnable the worker posted.
        for (int i = 0; i < 250 && result.getText().toString().startsWith("正在"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    private Cursor faces() {
        // Opens the same file name and version the fragment uses, so no upgrade wipes the rows
        // under test.
        return new MyDatabaseHelper(activity, "FaceStore.db", null, 2).getReadableDatabase()
                .rawQuery("select picture, age, beauty, beauty_degree, date from Face", null);
    }

    private String scoreAlbumPhoto() throws Exception {
        File photo = new File(activity.getCacheDir(), "album.jpg");
        writePhoto(photo);
        activity.findViewById(R.id.choose_from_album).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker result carries the photo's file URI as data, which the fragment opens through
        // the content resolver.
        return scoreResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void albumPhotoIsScoredShownAndStored() throws Exception {
        reply = "{\"age\": 23.456, \"beauty\": 85.24}";
        // The age is rounded from 23.456 to 23.5 and the beauty from 85.24 to 85.2.
        assertEquals("年龄：23.5岁  颜值：85.2分", scoreAlbumPhoto());
        Cursor cursor = faces();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        byte[] picture = cursor.getBlob(0);
        Bitmap stored = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // The 1200x800 upload was scaled by 0.5 before being stored.
        assertEquals(600, stored.getWidth());
        assertEquals(400, stored.getHeight());
        assertEquals(23.456, cursor.getDouble(1), 1e-9);
        assertEquals(85.24, cursor.getDouble(2), 1e-9);
        // The whole part of 85.24.
        assertEquals(85, cursor.getInt(3));
        assertTrue(cursor.getString(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        cursor.close();
        assertTrue(CalcuFragment.faceStoreNeedUpdate);
    }

    @Test
    public void cameraPhotoIsScoredAndACancelledShotChangesNothing() throws Exception {
        reply = "{\"age\": 30, \"beauty\": 77.7}";
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.take_photo).performClick();
        // The cancelled shot leaves the result text at its initial empty value and stores nothing.
        assertEquals("", scoreResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null));
        assertEquals(0, faces().getCount());

        activity.findViewById(R.id.take_photo).performClick();
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera by writing to the file the Intent names.
        writePhoto(new File(output.getPath()));
        // data is null, as from a real camera; the TAKE_PHOTO branch reads photoFile instead.
        assertEquals("年龄：30.0岁  颜值：77.7分", scoreResult(shot, Activity.RESULT_OK, null));
        assertEquals(1, faces().getCount());
    }

    @Test
    public void aReplyWithoutAScoreStoresNothing() throws Exception {
        reply = "{\"age\": 30}";
        assertEquals("", scoreAlbumPhoto());
        // The reply lacks beauty, so the JSON read fails and the failure toast is shown.
        assertEquals("无法计算颜值，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, faces().getCount());
        assertFalse(CalcuFragment.faceStoreNeedUpdate);
    }
}
