/*
 * Drives UzArcMenu the way the page would, through its jsmethod_ calls, under Robolectric at
 * density 2, then reads the menus back from the window's decor view and checks pixel bounds, the
 * first pixel of each image and the callback texts. setUp builds a fresh activity, web view and
 * module for each test. open() sends the call and then idles the main looper, so menus, images and
 * posted clicks are in place before anything is asserted. Positions are given in dp and asserted
 * in px, so 20 dp is 40 px.
 */
package com.uzmap.pkg.uzmodules.uzarcMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The module as the engine creates it, at density 2: 1 dp is 2 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UzArcMenuTest {

    /**
     * The colour expected at pixel (0,0) of each widget image, as the assertions use them:
     * Main.png BLUE, item0 RED, item1 GREEN, item2 ORANGE.
     */
    static final int BLUE = 0xFF1E50C8, RED = 0xFFC82828, GREEN = 0xFF1E9632, ORANGE = 0xFFDC8200;
    static final int RED_LIGHT = 0xFFFFA0A0;
    /**
     * Three items, each 30 dp (60 px) square; only the first has a light image for its pressed
     * state.
     */
    static final String ITEMS = "[{img:'widget://item0.png',imgLight:'widget://item0Light.png',w:30,h:30},"
            + "{img:'widget://item1.png',w:30,h:30},{img:'widget://item2.png',w:30,h:30}]";

    Activity activity;
    UZWebView webView;
    UzArcMenu module;
    /**
     * Callback texts from open() and the other calls, in the order they arrive; index 0 is always
     * open's own result.
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * The dp x of the main button for the next open(); a test moves it to 150 so a second menu
     * doesn't overlap the first.
     */
    int mainX = 20;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background part on the calling thread, so images are read inside
        // the call; anything posted back waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        activity.setContentView(webView);
        module = new UzArcMenu(webView);
    }

    UZModuleContext context(String json, List<String> callbacks) throws Exception {
        // Each result the module reports is added as text to the given list.
        return new UZModuleContext(json, callbacks::add);
    }

    /** Opens a menu with its main button at (mainX, 30) dp, 30 dp square, and the given items. */
    ArcMenu open(String type, String items, String more) throws Exception {
        // With mainX 20 this puts the main button at (40, 60) px, 60 px square, and a radius of
        // 200 px; more is pasted right after the items, so it must start with a comma.
        module.jsmethod_open(context("{type:" + type + ",radius:100,items:" + items + more + ",mainMenu:{x:" + mainX + ",y:30,w:30,h:30,"
                + "img:'widget://Main.png',imgLight:'widget://MainLight.png'}}", calls));
        idle();
        // Relies on open having added its menu as the decor view's last child.
        return menu(1);
    }

    /** The menu put over the window last (1), or before it (2). */
    ArcMenu menu(int fromEnd) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // With fromEnd 1 this is the last child; the cast throws if that child is not a menu.
        return (ArcMenu) decor.getChildAt(decor.getChildCount() - fromEnd);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        // Down time and event time are equal, so the down and the up look like a quick tap rather
        // than a long press.
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A view's click can be posted to the main looper on ACTION_UP, so the listener only runs
        // once the looper idles.
        idle();
    }

    /** The view's left, top, width and height in the window. */
    static int[] bounds(View view) {
        int[] location = new int[2];
        // Window coordinates, the same frame in which touches are dispatched to the decor view.
        view.getLocationInWindow(location);
        return new int[]{location[0], location[1], view.getWidth(), view.getHeight()};
    }

    void tap(View view) {
        int[] b = bounds(view);
        // Taps the centre; for the main button at {40, 60, 60, 60} that is (70, 90), the point
        // hard-coded in later tests.
        tap(b[0] + b[2] / 2f, b[1] + b[3] / 2f);
    }

    static int color(View view) {
        // getCurrent() picks the state's drawable from a StateListDrawable, so a pressed view
        // reports its light image.
        return ((BitmapDrawable) ((ImageView) view).getDrawable().getCurrent()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void openArcMenuShowsMainButtonWhereMainMenuPutsIt() throws Exception {
        ArcMenu menu = open("'arc'", ITEMS, "");
        assertEquals("{\"id\":1}", calls.get(0));
        View main = menu.getChildAt(0);
        // 20 dp and 30 dp become 40 and 60 px; 30 dp of size becomes 60 px.
        assertArrayEquals(new int[]{40, 60, 60, 60}, bounds(main));
        assertEquals(BLUE, color(main));
        assertEquals(4, menu.getChildCount());
        assertTrue(!menu.getChildAt(1).isShown() && !menu.getChildAt(2).isShown() && !menu.getChildAt(3).isShown());
    }

    @Test
    public void openStraightMenuReadsItsPositionFromTheContext() throws Exception {
        ArcMenu menu = open("1", ITEMS, "");
        assertTrue(menu instanceof RayMenu);
        assertEquals("{\"id\":1}", calls.get(0));
        assertArrayEquals(new int[]{40, 60, 60, 60}, bounds(menu.getChildAt(0)));
    }

    @Test
    public void arcItemsSpreadOnTheCircleAroundTheMainButton() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        // Expands the menu. The first item sits at angle 0: left 70+200−30 = 240, top 90−30 = 60.
        tap(menu.getChildAt(0));
        // centre (70, 90) px, radius 200 px, a quarter turn towards the middle of the screen
        assertArrayEquals(new int[]{240, 60, 60, 60}, bounds(menu.getChildAt(1)));
        // At π/4 both cos and sin are about 0.7071, so the offset is 141.42: left round(211.42) =
        // 211, minus 30 gives 181; top round(231.42) = 231, minus 30 gives 201.
        assertArrayEquals(new int[]{181, 201, 60, 60}, bounds(menu.getChildAt(2)));
        // At π/2 the cosine is not exactly zero, but rounding still gives 70, so left is 70−30 =
        // 40 and top is 90+200−30 = 260.
        assertArrayEquals(new int[]{40, 260, 60, 60}, bounds(menu.getChildAt(3)));
        assertEquals(RED, color(menu.getChildAt(1)));
        tap(menu.getChildAt(0));
        assertTrue(!menu.getChildAt(1).isShown() && !menu.getChildAt(3).isShown());
    }

    @Test
    public void straightItemsShowInOneRowRightOfTheMainButton() throws Exception {
        ArcMenu menu = open("'straight'", ITEMS, "");
        tap(menu.getChildAt(0));
        // 100 is the main button's right edge (40+60); each item must start strictly to its right,
        // which a non-zero gap ensures.
        int left = 100;
        for (int i = 1; i <= 3; i++) {
            int[] b = bounds(menu.getChildAt(i));
            assertTrue(b[0] > left);
            // Items are as tall as the main button, so centring adds no offset and the top stays
            // 60.
            assertEquals(60, b[1]);
            left = b[0] + b[2];
        }
        tap(menu.getChildAt(0));
        assertTrue(!menu.getChildAt(1).isShown());
    }

    @Test
    public void tappedItemReportsItsIndexAndCollapsesTheMenu() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        tap(menu.getChildAt(0));
        View item = menu.getChildAt(2);
        // Bounds are read before the tap, because the item is hidden afterwards.
        int[] b = bounds(item);
        tap(item);
        assertEquals("{\"id\":1,\"index\":1}", calls.get(1));
        assertTrue(!item.isShown());
        // The item is gone after the collapse, so a tap on the place where it was must add no
        // callback.
        tap(b[0] + 30, b[1] + 30);
        assertEquals(2, calls.size());
    }

    @Test
    public void outsideTouchCollapsesShieldClickMenusAndReachesThePage() throws Exception {
        ArcMenu shielded = open("0", ITEMS, "");
        mainX = 150;
        // The first menu keeps the default shieldClick, while this one turns it off.
        ArcMenu open = open("1", ITEMS, ",shieldClick:false");
        tap(shielded.getChildAt(0));
        tap(open.getChildAt(0));
        final List<MotionEvent> pageTouches = new ArrayList<MotionEvent>();
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // add returns true, so the web view takes the down event and then also gets the
                // up: two touches.
                return pageTouches.add(event);
            }
        });
        // (600, 900) px lies outside both menus.
        tap(600, 900);
        assertTrue(!shielded.getChildAt(1).isShown());
        assertTrue(open.getChildAt(1).isShown());
        assertEquals(2, pageTouches.size());
    }

    @Test
    public void closeRemovesTheMenuAndIgnoresAnUnknownId() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        module.jsmethod_close(context("{id:9}", calls));
        assertTrue(menu.isAttachedToWindow());
        module.jsmethod_close(context("{id:1}", calls));
        assertNull(menu.getParent());
        // show is called after close; no menu reappears, so a tap at the old main centre adds no
        // callback.
        module.jsmethod_show(context("{id:1}", calls));
        tap(70, 90);
        assertEquals(1, calls.size());
        assertTrue(!menu.getChildAt(1).isShown());
    }

    @Test
    public void hideAndShowTheMenuAndIgnoreAnUnknownId() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        module.jsmethod_hide(context("{id:9}", calls));
        assertTrue(menu.isShown());
        module.jsmethod_hide(context("{id:1}", calls));
        assertTrue(!menu.isShown());
        module.jsmethod_show(context("{id:1}", calls));
        assertTrue(menu.getChildAt(0).isShown());
    }

    @Test
    public void twoMenusOpenedInARowKeepTheirOwnIdsItemsAndCallbacks() throws Exception {
        // Separate lists show that each menu's callbacks go to the context that opened it.
        List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
        module.jsmethod_open(context("{items:" + ITEMS + ",mainMenu:{x:20,y:30,img:'widget://Main.png'}}", first));
        module.jsmethod_open(context("{type:1,items:[{img:'widget://item2.png'}],mainMenu:{x:150,y:30,img:'widget://Main.png'}}", second));
        // Both opens happen before one idle; their ids follow the order of the calls, 1 then 2.
        idle();
        ArcMenu arc = menu(2);
        ArcMenu straight = menu(1);
        assertEquals(4, arc.getChildCount());
        assertEquals(ORANGE, color(straight.getChildAt(1)));
        tap(arc.getChildAt(0));
        tap(arc.getChildAt(2));
        tap(straight.getChildAt(0));
        tap(straight.getChildAt(1));
        assertEquals("[{\"id\":1}, {\"id\":1,\"index\":1}]", first.toString());
        // The straight menu's only item reports index 0.
        assertEquals("[{\"id\":2}, {\"id\":2,\"index\":0}]", second.toString());
        module.jsmethod_close(context("{id:1}", first));
        assertNull(arc.getParent());
    }

    @Test
    public void itemWhoseImageCantBeReadIsLeftOutAndTheNextKeepsItsIndex() throws Exception {
        ArcMenu menu = open("0", "[{img:'widget://item0.png'},{img:'fs://none.png'},{img:'widget://item2.png'}]", "");
        // Main button plus the two readable items.
        assertEquals(3, menu.getChildCount());
        tap(menu.getChildAt(0));
        assertEquals(ORANGE, color(menu.getChildAt(2)));
        tap(menu.getChildAt(2));
        // The index is the item's place in the items array, so it is 2, not its place among the
        // views.
        assertEquals("{\"id\":1,\"index\":2}", calls.get(1));
    }

    @Test
    public void pressedItemAndMainButtonShowTheirLightImages() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        tap(menu.getChildAt(0));
        int[] b = bounds(menu.getChildAt(1));
        // Down without up keeps the item pressed, which shows its light image.
        touch(MotionEvent.ACTION_DOWN, b[0] + 30, b[1] + 30);
        assertEquals(RED_LIGHT, color(menu.getChildAt(1)));
        touch(MotionEvent.ACTION_UP, b[0] + 30, b[1] + 30);
        touch(MotionEvent.ACTION_DOWN, 70, 90);
        assertEquals(0xFF8CB4FF, color(menu.getChildAt(0)));
    }

    @Test
    public void afterOnCleanOldIdsDoNothingAndIdsGoOnCounting() throws Exception {
        ArcMenu menu = open("0", ITEMS, "");
        tap(menu.getChildAt(0));
        module.onClean();
        module.jsmethod_hide(context("{id:1}", calls));
        module.jsmethod_close(context("{id:1}", calls));
        tap(600, 900);
        assertTrue(menu.getChildAt(1).isShown());
        open("0", ITEMS, "");
        assertEquals("{\"id\":2}", calls.get(1));
    }

    @Test
    public void imagePathsAndDefaultSizes() throws Exception {
        File image = new File(activity.getFilesDir(), "item1.png");
        try (InputStream in = activity.getAssets().open("widget/item1.png")) {
            Files.copy(in, image.toPath());
        }
        String path = image.getAbsolutePath();
        ArcMenu menu = open("0", "[{img:'file://" + path + "'},{img:'" + path + "'},{img:'fs://item1.png'}]", "");
        assertTrue(new File(activity.getExternalCacheDir(), "main.png").isFile());
        assertEquals(BLUE, color(menu.getChildAt(0)));
        assertEquals(4, menu.getChildCount());
        for (int i = 1; i <= 3; i++) {
            assertEquals(GREEN, color(menu.getChildAt(i)));
            // Items given without w and h come out 80 px wide.
            assertEquals(80, menu.getChildAt(i).getLayoutParams().width);
        }
        // A main menu with no size and no position, and an empty item list; its button comes out
        // 100 px wide.
        module.jsmethod_open(context("{items:[],mainMenu:{img:'widget://Main.png'}}", calls));
        idle();
        assertEquals(100, menu(1).getChildAt(0).getLayoutParams().width);
    }
}
