/*
 * Tests the stored-faces list, the single-face browser and the histogram against rows written
 * straight into the Face table. It uses four faces, A to D, stored as ids 1 to 4. One main
 * activity is built lazily and reused within a test, so page switches and lifecycle calls act on
 * the same fragments. Checks read the sort labels and row ages, the browser's position text and
 * date, the Intents that sharing starts, and pixels of the histogram bitmap.
 */
package com.example.cameraalbumface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredFacesTest {

    /** Age and beauty of faces A, B, C and D, stored in that order on 2026-12-01 to 04. */
    private static final double[][] FACES = {{23.456, 85.24}, {40, 72.5}, {31, 91}, {18.2, 85.7}};

    private SQLiteDatabase db;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The tests assert this static flag, so it is cleared before each one.
        CalcuFragment.faceStoreNeedUpdate = false;
        // Same file name and version as the app, so rows written here are the ones the screens
        // load.
        db = new MyDatabaseHelper(RuntimeEnvironment.getApplication(), "FaceStore.db", null, 2).getWritableDatabase();
    }

    /** Stores a face the way CalcuFragment does. */
    private void store(int face) {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A different red per face gives each stored JPEG distinct content.
        picture.eraseColor(Color.rgb(60 * face, 100, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues values = new ContentValues();
        values.put("picture", jpeg.toByteArray());
        values.put("age", FACES[face][0]);
        values.put("beauty", FACES[face][1]);
        // Truncated as CalcuFragment does, so A (85.24) and D (85.7) share degree 85.
        values.put("beauty_degree", (int) FACES[face][1]);
        // Each face gets a different day, so storedDates can tell them apart by one digit.
        values.put("date", "2026-12-0" + (face + 1) + " 10:00:00");
        db.insert("Face", null, values);
    }

    private void storeAll() {
        for (int face = 0; face < FACES.length; face++) {
            store(face);
        }
    }

    private View click(int id) {
        View view = main.get().findViewById(id);
        view.performClick();
        // Returning the view lets the histogram test reach the root view.
        return view;
    }

    private ListView showList() {
        if (main == null) {
            // Built on first use only, so repeated calls keep the same activity and its sort
            // state.
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        click(R.id.btn_face_store_frag);
        return main.get().findViewById(R.id.listview);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The sort buttons' labels, then each row's age. */
    private String list() {
        ListView list = main.get().findViewById(R.id.listview);
        View page = (View) list.getParent();
        // Every label is included, so the arrow shows which sort key is active and in which
        // direction.
        StringBuilder shown = new StringBuilder(text(page, R.id.order_by_id) + " " + text(page, R.id.order_by_age)
                + " " + text(page, R.id.order_by_beauty) + " |");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, reflecting its current order.
            shown.append(" ").append(text(list.getAdapter().getView(i, null, list), R.id.age_text));
        }
        return shown.toString();
    }

    private FaceActivity openFace(int position) {
        ListView list = showList();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the exact Intent the row click started, so the position it
        // carries is the one under test.
        return Robolectric.buildActivity(FaceActivity.class, open).setup().get();
    }

    private static String shownDate(FaceActivity face) {
        // The browser must show the very bitmap held by the shared list at its position, not a
        // copy.
        assertTrue(face.facePic == FaceStoreFragment.faceInfoList.get(face.position).getBitmap());
        return face.numOfFace.getText() + " " + FaceStoreFragment.faceInfoList.get(face.position).getDate();
    }

    @Test
    public void listShowsEveryFaceNewestFirstAndReloadsWhenCalcuFragmentFlagged() {
        store(0);
        store(1);
        ListView list = showList();
        // Newest first, so row 1 is A, the older of the two.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("23.5岁 85.2分 2026-12-01 10:00:00",
                text(row, R.id.age_text) + " " + text(row, R.id.beauty_text) + " " + text(row, R.id.date_text));
        assertTrue(((ImageView) row.findViewById(R.id.face_pic)).getDrawable() instanceof BitmapDrawable);
        assertEquals("按时间排序↓ 按年龄排序 按颜值排序 | 40.0岁 23.5岁", list());

        // C is stored while another page is showing. The list reloads only because the flag is
        // raised before returning to it, and that reload clears the flag.
        click(R.id.btn_calcu_frag);
        store(2);
        CalcuFragment.faceStoreNeedUpdate = true;
        click(R.id.btn_face_store_frag);
        assertEquals("按时间排序↓ 按年龄排序 按颜值排序 | 31.0岁 40.0岁 23.5岁", list());
        assertFalse(CalcuFragment.faceStoreNeedUpdate);
    }

    @Test
    public void sortButtonsToggleAndTheOrderSurvivesAReturnFromFaceActivity() {
        storeAll();
        showList();
        click(R.id.order_by_age);
        // Age descending: B 40, C 31, A 23.456, D 18.2.
        assertEquals("按时间排序 按年龄排序↓ 按颜值排序 | 40.0岁 31.0岁 23.5岁 18.2岁", list());
        click(R.id.order_by_age);
        assertEquals("按时间排序 按年龄排序↑ 按颜值排序 | 18.2岁 23.5岁 31.0岁 40.0岁", list());
        click(R.id.order_by_beauty);
        // Beauty descending: C 91, D 85.7, A 85.24, B 72.5.
        assertEquals("按时间排序 按年龄排序 按颜值排序↓ | 31.0岁 18.2岁 23.5岁 40.0岁", list());
        click(R.id.order_by_beauty);
        assertEquals("按时间排序 按年龄排序 按颜值排序↑ | 40.0岁 23.5岁 18.2岁 31.0岁", list());
        click(R.id.order_by_id);
        // The time button starts descending again, by id: D, C, B, A.
        assertEquals("按时间排序↓ 按年龄排序 按颜值排序 | 18.2岁 31.0岁 40.0岁 23.5岁", list());
        click(R.id.order_by_id);
        assertEquals("按时间排序↑ 按年龄排序 按颜值排序 | 23.5岁 40.0岁 31.0岁 18.2岁", list());
        click(R.id.order_by_age);

        // Position 1 under age descending is C (31), the row deleted below.
        openFace(1);
        main.pause().stop();
        db.delete("Face", "age = ?", new String[]{"31"});
        main.restart().resume();
        // Resuming reloads from the table, so C has gone, and the age descending order chosen
        // before leaving is kept.
        assertEquals("按时间排序 按年龄排序↓ 按颜值排序 | 40.0岁 23.5岁 18.2岁", list());
    }

    @Test
    public void tappingARowOpensFaceActivityAtThatRow() {
        storeAll();
        // Default order is D, C, B, A, so position 1 is C, the third face stored, shown as 2/4.
        assertEquals("2/4 2026-12-03 10:00:00", shownDate(openFace(1)));
    }

    @Test
    public void browsingStepsThroughTheFacesByButtonsAndDrags() {
        storeAll();
        FaceActivity face = openFace(0);
        Bitmap shown = ((BitmapDrawable) face.picture.getDrawable()).getBitmap();
        // The stored 300x200 JPEG is scaled up by 2 to 600x400 for display.
        assertEquals(CalcuFragment.lengthForDisplay, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // Stepping left from the first face stays on it.
        click(face, R.id.scroll_left);
        assertEquals("1/4 2026-12-04 10:00:00", shownDate(face));
        click(face, R.id.scroll_right);
        assertEquals("2/4 2026-12-03 10:00:00", shownDate(face));
        // A drag of 26 px left moves one face on; the tap and the 25 px drags below move nothing,
        // so the step needs more than 25 px.
        drag(face, -26);
        assertEquals("3/4 2026-12-02 10:00:00", shownDate(face));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            face.picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200, 100, 0));
        }
        assertEquals("3/4 2026-12-02 10:00:00", shownDate(face));
        drag(face, 25);
        drag(face, -25);
        assertEquals("3/4 2026-12-02 10:00:00", shownDate(face));
        drag(face, 26);
        assertEquals("2/4 2026-12-03 10:00:00", shownDate(face));
        click(face, R.id.scroll_right);
        click(face, R.id.scroll_right);
        click(face, R.id.scroll_right);
        // From 2/4, three steps right stop at the last face, 4/4.
        assertEquals("4/4 2026-12-01 10:00:00", shownDate(face));
    }

    private static void click(FaceActivity face, int id) {
        face.findViewById(id).performClick();
    }

    private static void drag(FaceActivity face, float distance) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // The drag goes from x = 200 to 200 + distance at a fixed y; down, move and up are
            // dispatched in order.
            float x = action == MotionEvent.ACTION_DOWN ? 200 : 200 + distance;
            face.picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
        }
    }

    @Test
    public void sharingHandsTheFaceToQqAndWeChat() {
        storeAll();
        FaceActivity face = openFace(0);
        click(face, R.id.share_to_qqf2);
        Intent qq = shadowOf(face).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The first button targets an app package and passes a content URI.
        assertEquals("content", ((Uri) qq.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        String[] screens = {"ShareToTimeLineUI", "ShareImgUI"};
        int[] buttons = {R.id.share_to_mmc2, R.id.share_to_mmf2};
        for (int i = 0; i < buttons.length; i++) {
            click(face, buttons[i]);
            Intent weChat = shadowOf(face).getNextStartedActivity();
            assertEquals("com.tencent.mm.ui.tools." + screens[i], weChat.getComponent().getClassName());
            Uri jpeg = weChat.getParcelableExtra(Intent.EXTRA_STREAM);
            // The other two buttons name an activity and pass a file URI for a JPEG in the
            // external cache. It is 300 wide, the stored size rather than the display size.
            assertEquals(face.getExternalCacheDir(), new File(jpeg.getPath()).getParentFile());
            assertEquals(300, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        }
    }

    private void delete(FaceActivity face, int button) {
        click(face, R.id.delete_face);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the dialog button posted before the table and views are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedDates() {
        // Character 10 of each date is the last digit of its day, so the result lists the
        // surviving faces by store order. With no rows left, group_concat gives null.
        Cursor cursor = db.rawQuery("select group_concat(substr(date, 10, 1), '') from Face", null);
        cursor.moveToFirst();
        String dates = cursor.getString(0);
        cursor.close();
        return dates;
    }

    @Test
    public void deletingShowsTheNeighbourTheLastScrollPointsTo() {
        storeAll();
        FaceActivity face = openFace(0);
        // The negative button keeps every row.
        delete(face, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1234", storedDates());

        // D at position 0 is deleted, and C, now first, is shown as 1/3.
        delete(face, DialogInterface.BUTTON_POSITIVE);
        assertEquals("123", storedDates());
        assertEquals("1/3 2026-12-03 10:00:00", shownDate(face));

        click(face, R.id.scroll_right);
        click(face, R.id.scroll_right);
        click(face, R.id.scroll_left);
        // The last step was left from A, so deleting B at position 1 shows C before it, as 1/2.
        delete(face, DialogInterface.BUTTON_POSITIVE);
        assertEquals("13", storedDates());
        assertEquals("1/2 2026-12-03 10:00:00", shownDate(face));

        click(face, R.id.scroll_right);
        // A is last, so there is no face to its right; C, the only one left, is shown as 1/1.
        delete(face, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", storedDates());
        assertEquals("1/1 2026-12-03 10:00:00", shownDate(face));

        delete(face, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, storedDates());
        // The empty store shows 0/0 and the placeholder drawable, and hides the share and delete
        // buttons.
        assertEquals("0/0", face.numOfFace.getText().toString());
        assertEquals(shadowOf(face.picture.getDrawable()).getCreatedFromResId(), R.drawable.pic);
        for (int id : new int[]{R.id.share_to_qqf2, R.id.share_to_mmc2, R.id.share_to_mmf2, R.id.delete_face}) {
            assertEquals(View.INVISIBLE, face.findViewById(id).getVisibility());
        }
    }

    @Test
    public void histogramCountsFacesPerBeautyDegreeOnCreateAndOnResume() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView barGraph = (ImageView) click(R.id.btn_count_frag).getRootView().findViewById(R.id.bar_graph);
        Bitmap empty = ((BitmapDrawable) barGraph.getDrawable()).getBitmap();
        // The bar graph bitmap is 750x1334 even when no faces are stored.
        assertEquals(750, empty.getWidth());
        assertEquals(1334, empty.getHeight());
        assertEquals(Color.WHITE, empty.getPixel(60, 600));
        // Something is drawn at this spot even with no rows.
        assertFalse(Color.WHITE == empty.getPixel(300, 566));

        storeAll();
        // Pausing and resuming makes the page count the rows again.
        main.pause().resume();
        // A and D share degree 85, the most, and so span 80% of the width from x = 68 to 668.
        Bitmap bars = ((BitmapDrawable) barGraph.getDrawable()).getBitmap();
        // The fixed pixels probed below are white where nothing is drawn and non-white where
        // something is.
        assertEquals(Color.WHITE, bars.getPixel(72, 566));
        assertEquals(Color.WHITE, bars.getPixel(660, 566));
        assertFalse(Color.WHITE == bars.getPixel(672, 566));
        assertEquals(Color.WHITE, bars.getPixel(360, 350));
        assertFalse(Color.WHITE == bars.getPixel(372, 350));
        assertEquals(Color.WHITE, bars.getPixel(360, 1034));
    }
}
