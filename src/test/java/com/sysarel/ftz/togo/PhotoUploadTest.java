/*
 * Tests the page's file chooser through HomeActivity's WebChromeClient. onShowFileChooser should
 * open a list dialog in which item 0 starts a camera capture and item 1 an album pick. The chosen
 * image should reach the page's callback as togo/compress.jpg on external storage, re-encoded as a
 * JPEG. Cancelling the dialog or the picker must hand the callback null, and with no mounted
 * storage only a toast appears. Native graphics mode lets Bitmap really encode and decode the
 * images.
 */
package com.sysarel.ftz.togo;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the page's file chooser, through the dialog, camera and album. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    private HomeActivity activity;
    private WebView web;
    /**
     * Holds whatever the page's callback was given. Tests preset it to an empty array, so a later
     * null proves the callback ran.
     */
    private Uri[] received;

    @Before
    public void setUp() {
        // External storage is marked as mounted before setup, and noStorageShowsToastAndNoDialog
        // unmounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSION);
        activity = Robolectric.setupActivity(HomeActivity.class);
        web = activity.findViewById(R.id.main_wb);
    }

    private void showChooser() {
        // The callback lambda stores the delivered Uris in received. The FileChooserParams
        // argument is null, and the client must return true to accept the request.
        assertTrue(shadowOf(web).getWebChromeClient()
                .onShowFileChooser(web, uris -> received = uris, null));
    }

    private IntentForResult choose(int item) {
        showChooser();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static File storage(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates any missing parent folders so the file can be written.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes a blank 64x48 image at quality 100 in the given format, so a later check can
     * recognise the re-encoded file by its format and width.
     */
    private static void writeImage(File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
    }

    private void assertReceivedCompressed() throws IOException {
        File compressed = storage("togo/compress.jpg");
        // Exactly one Uri is expected, pointing at togo/compress.jpg. The file must be a JPEG that
        // keeps the 64-pixel width, so it was re-encoded rather than scaled.
        assertArrayEquals(new Uri[]{Uri.fromFile(compressed)}, received);
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(compressed.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(64, options.outWidth);
    }

    @Test
    public void cameraPhotoIsCompressedAndHandedToPage() throws IOException {
        IntentForResult capture = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera must write through the app's FileProvider into a togo folder, into a file
        // whose name is digits followed by .jpg.
        assertEquals("com.sysarel.ftz.togo.fileprovider", output.getAuthority());
        assertTrue(output.getPath().matches("/togo/\\d+\\.jpg"));
        // Acts as the camera: writes a JPEG under togo on external storage, named after the last
        // segment of the content Uri.
        writeImage(storage("togo/" + output.getLastPathSegment()), Bitmap.CompressFormat.JPEG);

        shadowOf(activity).receiveResult(capture.intent, RESULT_OK, null);
        // Exactly one content-resolver insert is expected after the capture.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertReceivedCompressed();
    }

    @Test
    public void albumPictureIsCompressedAndHandedToPage() throws IOException {
        IntentForResult pick = choose(1);
        // The album pick arrives wrapped in an outer intent, and the ACTION_PICK intent is carried
        // as its EXTRA_INTENT.
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());
        File png = storage("DCIM/picked.png");
        writeImage(png, Bitmap.CompressFormat.PNG);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The fake cursor answers every column and row query with the PNG's path, so a query on
        // the content Uri resolves to that file.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return png.getPath();
            }
        });

        // The picked content Uri comes back as the result intent's data.
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked));
        assertReceivedCompressed();
    }

    @Test
    public void cancelHandsPageNull() {
        showChooser();
        received = new Uri[0];
        // Cancelling the dialog must hand the callback null.
        ShadowDialog.getLatestDialog().cancel();
        // Dialog cancel callbacks are posted to the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received);

        IntentForResult pick = choose(1);
        received = new Uri[0];
        // RESULT_CANCELED from the album must also hand the callback null.
        shadowOf(activity).receiveResult(pick.intent, RESULT_CANCELED, null);
        assertNull(received);
    }

    @Test
    public void noStorageShowsToastAndNoDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        showChooser();
        assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
        // When storage is missing, no dialog may be created at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
