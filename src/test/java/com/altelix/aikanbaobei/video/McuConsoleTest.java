/*
 * Robolectric tests of the MC console activity and the video library it uses, run against an
 * in-process platform service. Each test gets a fresh console from openConsole, and leaveConsole
 * tears it down with leave() unless the test already did. Video tests go through logIn,
 * openResList and play, then read the activity's private fields (mMC, mBundle, mThread) through
 * field(). Blocking platform calls such as login and upload run on a new thread and fill a result
 * slot, which the test thread polls with AppDriver.waitUntil. The byte helpers at the end locate
 * boxes in the recorded MP4 file and read their big-endian fields.
 */
package com.altelix.aikanbaobei.video;

import android.app.ListFragment;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.AppDriver;
import com.altelix.aikanbaobei.AppTest;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.activity.MCUActivity;
import com.lib.decoder.VideoDecoder;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.UploadHelper;
import com.melraro.va.FileConfig;
import com.melraro.va.TSRenderView;
import com.melraro.va.TSSurfaceView;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MC console (MCUActivity, started by its intent) against the platform stand-in of stubs/native. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the snapshot draws RGB565 pixels
public class McuConsoleTest extends AppTest {

    /**
     * The controller drives the console's lifecycle: setup in openConsole, and pause, stop and
     * destroy in leave().
     */
    private ActivityController<MCUActivity> controller;
    private MCUActivity console;

    @Before
    public void openConsole() {
        MCUActivity.sRoot = null; // the static tree a previous test's login loaded
        controller = Robolectric.buildActivity(MCUActivity.class).setup();
        console = controller.get();
        // Snapshots and recordings are written under external storage (111.jpg, 111.mp4), so the
        // directory must exist before any of those tests run.
        new File(Environment.getExternalStorageDirectory().getPath()).mkdirs();
    }

    @Test
    public void logsInAndListsTheCameraOfTheDomain() {
        logIn();
        assertEquals("登录成功", AppDriver.latestToast());

        ListView list = openResList();
        // The top level lists the domain followed by its camera; clicking row 1 enters the camera,
        // whose list shows its name followed by its resource.
        assertEquals(Arrays.asList("示范幼儿园", "大厅摄像机(在线)"), rows(list));
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("大厅摄像机", "大厅(在线)"), rows(list));

        // The root is written to a parcel and read back through CREATOR; the copy does not equal
        // the original.
        TSNode copy = TSNode.CREATOR.createFromParcel(parcel(MCUActivity.sRoot)); // a plain node: no id
        assertFalse(MCUActivity.sRoot.equals(copy));
    }

    @Test
    public void uploadsAFileHandedOnInABundle() throws Exception {
        File file = new File(console.getCacheDir(), "clip.mp4");
        // A file of 250 KB of zero bytes to upload.
        Files.write(file.toPath(), new byte[250 * 1024]);
        UploadHelper.UploadContext handed = new UploadHelper.UploadContext();
        handed.mUri = Uri.fromFile(file);
        handed.mName = "clip.mp4";
        handed.mTimeSecond = 1766050000L;
        // The context is put in a Bundle and sent through a parcel to check that uri, name and
        // time survive as a Parcelable.
        Bundle extras = new Bundle();
        extras.putParcelable("upload", handed);
        Bundle read = parcel(extras).readBundle(UploadHelper.UploadContext.class.getClassLoader());
        final UploadHelper.UploadContext upload = read.getParcelable("upload");
        assertEquals(handed.mUri, upload.mUri);
        assertEquals("clip.mp4", upload.mName);
        assertEquals(1766050000L, upload.mTimeSecond);

        // result stays null until the worker thread ends; any exception stores −1, so the wait
        // always ends.
        final Integer[] result = {null};
        new Thread(() -> {
            MC[] mc = new MC[1];
            try {
                MCHelper.login(console, MCUActivity.ADDRESS, MCUActivity.PORT, MCUActivity.USER, MCUActivity.PASSWORD,
                        MCUActivity.EPID, false, mc);
                // The upload blocks this worker thread until it finishes; 0 is the code this test
                // expects.
                result[0] = UploadHelper.blockUploadFile(console, upload, mc[0]);
                MCHelper.logout(mc[0]);
            } catch (Exception e) {
                result[0] = -1;
            }
        }).start();
        AppDriver.waitUntil("the upload's end", () -> result[0] != null);
        assertEquals(0, (int) result[0]);
        assertTrue(upload.mID.startsWith("F")); // the file id the storage service gave
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // 0 means no answer yet; the worker stores login's return code, or −1 if it is
        // interrupted.
        final int[] result = {0};
        final MC[] out = new MC[1];
        new Thread(() -> {
            try {
                result[0] = MCHelper.login(console, MCUActivity.ADDRESS, MCUActivity.PORT, MCUActivity.USER, "wrong",
                        MCUActivity.EPID, false, out);
            } catch (InterruptedException e) {
                result[0] = -1;
            }
        }).start();
        AppDriver.waitUntil("the login's answer", () -> result[0] != 0);
        assertEquals(3017, result[0]); // the platform's "wrong user or password", offset by MC
        // A refused login leaves the output slot empty.
        assertNull(out[0]);
    }

    @Test
    public void playsTheCameraAndTurnsIt() throws Exception {
        play();
        byte[] before = snapshot();
        // Two snapshots of a still camera must be byte-for-byte equal.
        assertArrayEquals(before, snapshot()); // a still camera gives the same picture

        AppDriver.click(console, R.id.right);
        // Half a second of real time passes before the main looper is advanced to run the stop
        // that the button posted; after that, the picture must differ from the one taken before.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the stop the button posts
        assertFalse(Arrays.equals(before, snapshot()));
    }

    @Test
    public void recordsTheLiveViewToAnMp4File() throws Exception {
        play();
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/111.mp4");
        // Recording starts here; playing again on the next line ends it, so a successful delete
        // proves the first file was written.
        AppDriver.click(console, R.id.mcu_record);
        play(); // the camera picked again: the play and its recording end, a new play starts
        assertTrue(file.delete());
        // A second recording starts and later ends at the click after the wait; it is the file
        // read below.
        AppDriver.click(console, R.id.mcu_record);
        // a second view of the camera shares the recording; closing it leaves the recording to the first
        VAHelper.stop(VAHelper.start(console, null, "201115201829765514", VAHelper.RES_IV, 0, field("mMC", MC.class), null));
        Thread.sleep(2500); // the camera sends a key frame each second: a recording starts at one
        AppDriver.click(console, R.id.mcu_record);

        byte[] mp4 = Files.readAllBytes(file.toPath());
        // indexOf returns the position of a box's type tag. In the avc1 sample entry, the 4 tag
        // bytes are followed by 24 bytes of fixed fields, so the width sits at +28 and the height
        // at +30.
        int avc1 = indexOf(mp4, "avc1", indexOf(mp4, "stsd", 0));
        assertEquals(176, u16(mp4, avc1 + 28));
        assertEquals(144, u16(mp4, avc1 + 30));
        // In stsz the version and flags, the sample size and then the sample count follow the tag,
        // so the count starts at +12. In stss the entry at +12 is the first key-frame sample
        // number, which must be 1.
        int samples = u32(mp4, indexOf(mp4, "stsz", 0) + 12);
        assertTrue("samples: " + samples, samples >= 8);
        assertEquals(1, u32(mp4, indexOf(mp4, "stss", 0) + 12)); // the first sample is a key frame
    }

    @Test
    public void leavingTheConsoleStopsThePlayAndLogsOut() {
        play();
        final MC mc = field("mMC", MC.class);
        leave();
        assertNull(field("mThread", Thread.class));
        // After leaving, the console's MC handle is given up asynchronously, so the test polls
        // until isMyContext(0) is true.
        AppDriver.waitUntil("the platform handle deleted", () -> mc.isMyContext(0));
    }

    @Test
    public void aRecordIndexWithEmptyFieldsIsReadBack() throws Exception {
        FileConfig config = new FileConfig(); // no reasons, object path or resource yet
        config.path = new File(console.getCacheDir(), "111.cfg").getPath();
        config.recoder = FileConfig.IRecoder.MCU_RECORD;
        config.recordUtc = 1700000000000L;
        config.endTime = 1700000060000L;
        // create writes the index file at config.path; fromPath parses it back. Fields left unset
        // come back as an empty reason list, "" for objPath and null for puid.
        config.create();

        FileConfig read = FileConfig.fromPath(config.path);
        assertEquals(FileConfig.IRecoder.MCU_RECORD, read.recoder);
        assertEquals(1700000060000L, read.endTime);
        assertTrue(read.recordReasons.isEmpty());
        assertEquals("", read.objPath);
        assertNull(read.puid);
    }

    @Test
    public void renderViewsMeasureInAnyScaleMode() {
        for (TSRenderView render : new TSRenderView[] {new TSTextureView(console), new TSSurfaceView(console)}) {
            View view = (View) render;
            render.setVideoSize(176, 144);
            render.setScallMode((byte) 0); // as the layout attribute may give it
            // Both specs are EXACTLY, so each view must report exactly 320×240 whatever the scale
            // mode.
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
            assertEquals(320, view.getMeasuredWidth());
            assertEquals(240, view.getMeasuredHeight());
        }

        // the texture's surface goes with it, and the view may release the texture
        TSTextureView view = new TSTextureView(console);
        TSTextureView.SurfaceTextureListenerAdapter listener = view.new SurfaceTextureListenerAdapter();
        view.setSurfaceTextureListener(listener);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is called by hand with a texture, after which the view exposes a Surface.
        // Returning true from the destroyed callback means the view lets the texture be released,
        // and the Surface becomes invalid.
        listener.onSurfaceTextureAvailable(texture, 320, 240);
        Surface surface = view.getSurface();
        assertNotNull(surface);
        assertTrue(listener.onSurfaceTextureDestroyed(texture));
        assertFalse(surface.isValid());
    }

    @Test
    public void aDecoderWithoutACodecRefusesEachKeyFrame() throws Exception {
        VideoDecoder decoder = new VideoDecoder(console);
        decoder.surfaceCreated(decoder.getHolder());
        int[] keyFrame = new int[11];
        keyFrame[1] = 1; // video
        keyFrame[9] = 176;
        keyFrame[10] = 144;
        // Each call runs on a separate thread with a 10-second timeout, so a hang fails the test
        // instead of blocking it; both attempts must return −1.
        ExecutorService feeder = Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < 2; i++) { // no codec info and no surface here: the start fails, twice alike
                assertEquals(-1, (int) feeder.submit(() -> decoder.InputData(keyFrame, new byte[64])).get(10, TimeUnit.SECONDS));
            }
        } finally {
            feeder.shutdownNow();
        }
    }

    @After
    public void leaveConsole() {
        // The leaving test has already destroyed the console, and leaving twice is not allowed.
        if (!console.isDestroyed()) {
            leave();
        }
    }

    /** Leaves the screen: its surface goes, as the window takes it away, then the activity ends. */
    private void leave() {
        // The callbacks are copied into a new list first, so the loop does not walk the holder's
        // live list while the callbacks run. Destroying the surface comes before pause, stop and
        // destroy, in the same order as when a window goes away.
        SurfaceHolder holder = ((SurfaceView) console.findViewById(R.id.render)).getHolder();
        for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(
                ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            c.surfaceDestroyed(holder);
        }
        controller.pause().stop().destroy();
    }

    private void logIn() {
        AppDriver.click(console, R.id.mcu_login);
        // Login has finished once the operation container becomes visible.
        AppDriver.waitUntil("the camera tree", () -> console.findViewById(R.id.operation_container).getVisibility() == View.VISIBLE);
    }

    private ListView openResList() {
        AppDriver.click(console, R.id.mcu_res_list);
        // The resource list is a ListFragment placed in android.R.id.content.
        return ((ListFragment) console.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    private void play() {
        logIn();
        ListView list = openResList();
        // The first click at row 1 enters the camera and the second picks its resource, matching
        // the lists checked in the first test. play() returns only after a key frame has arrived
        // and the waiting dialog has closed.
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 1, 0);
        AppDriver.waitUntil("the camera's frames", () -> {
            VAHelper.VABundle b = field("mBundle", VAHelper.VABundle.class);
            return b != null && VAHelper.getState(b) == VAHelper.STEP_KEY_FRAME_GOTTEN;
        });
        AppDriver.waitUntil("the waiting dialog closed", () -> AppDriver.dialog() == null);
    }

    private byte[] snapshot() throws Exception {
        File jpg = new File(Environment.getExternalStorageDirectory().getPath() + "/111.jpg");
        // The old file is deleted so its length reads 0 until the new snapshot exists. The poll
        // then ends only when the length is positive and unchanged since the previous poll,
        // meaning the write has finished.
        jpg.delete();
        AppDriver.click(console, R.id.mcu_snapshot);
        final long[] size = {-1};
        AppDriver.waitUntil("the snapshot written", () -> {
            long now = jpg.length(), before = size[0];
            size[0] = now;
            return now > 0 && now == before;
        });
        return Files.readAllBytes(jpg.toPath());
    }

    private static Parcel parcel(Parcelable value) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // Rewinding to position 0 lets the caller read back from the start of the written data.
        p.setDataPosition(0);
        return p;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is built for every adapter position, so rows that are not laid out are
            // included too; each row must be a TextView.
            out.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return out;
    }

    private <T> T field(String name, Class<T> type) {
        try {
            // Reads a private field of the current console by reflection; a reflection failure is
            // rethrown unchecked so it fails the test.
            Field f = MCUActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(console));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A linear scan for the 4 ASCII bytes of the type, starting at from; it fails the test if the
     * type is absent.
     */
    private static int indexOf(byte[] data, String type, int from) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        for (int i = from; i + 4 <= data.length; i++) {
            if (data[i] == t[0] && data[i + 1] == t[1] && data[i + 2] == t[2] && data[i + 3] == t[3]) {
                return i;
            }
        }
        throw new AssertionError("no box " + type);
    }

    private static int u16(byte[] b, int i) {
        // Big-endian: the bytes 0x00, 0xB0 give 176.
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static int u32(byte[] b, int i) {
        // Two big-endian halves: the high one shifted left by 16, combined with the low one.
        return u16(b, i) << 16 | u16(b, i + 2);
    }
}
