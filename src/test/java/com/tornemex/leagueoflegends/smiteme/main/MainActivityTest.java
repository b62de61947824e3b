/*
 * Robolectric tests that launch MainActivity the way a launcher does and follow a round through
 * its countdown, health drain, smite result and refresh. The fragment's Timers run on real
 * threads, so await sleeps briefly and idles the main looper until their posted work makes a
 * condition true. Expected values come from the views themselves: the smite level is found from
 * the shown damage, and the maximum health is derived from that level.
 */
package com.tornemex.leagueoflegends.smiteme.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornemex.leagueoflegends.smiteme.R;
import com.tornemex.leagueoflegends.smiteme.main.views.LifeView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The table is sorted ascending, so binarySearch can map a shown damage to its level index
     * (for example, 390 maps to 0).
     */
    private static final int[] SMITE_DAMAGE =
            {390, 410, 430, 450, 480, 510, 540, 570, 600, 640, 680, 720, 760, 800, 850, 900, 950, 1000};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts MainActivity from the launcher's intent, as a launcher does. */
    private void start() {
        // Some tests call start twice, so the previous activity is torn down first, leaving
        // tearDown only the latest controller.
        if (controller != null)
            controller.pause().stop().destroy();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // This checks that the launcher entry resolves to MainActivity before it is built from
        // that intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the fragment's Timers run in real time, running what they post, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 30 seconds, so a round that never reaches the condition fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets the Timer threads advance, and idle then runs whatever they
            // posted to the main thread.
            Thread.sleep(2);
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int health() {
        // The health label reads "current/max", so "3850/3850" yields 3850 here and in maxHealth.
        return Integer.parseInt(text(R.id.main_healthtext).split("/")[0]);
    }

    private int maxHealth() {
        return Integer.parseInt(text(R.id.main_healthtext).split("/")[1]);
    }

    private int damage() {
        // Only the digits of the formatted damage label are kept, so the label text around the
        // number does not matter.
        return Integer.parseInt(text(R.id.main_smite_damage).replaceAll("\\D", ""));
    }

    private ImageButton smite() {
        return activity.findViewById(R.id.main_smite);
    }

    private void awaitSmiteButton() throws InterruptedException {
        await(() -> smite().getVisibility() == View.VISIBLE);
    }

    private Fragment fragment() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Beyond the text, colour and score, this checks that the smite button now shows the refresh
     * drawable.
     */
    private void assertResult(int string, int color, int pros, int fails) {
        TextView end = activity.findViewById(R.id.main_endText);
        assertEquals(activity.getString(string), end.getText().toString());
        assertEquals(color, end.getCurrentTextColor());
        assertArrayEquals(new int[]{pros, fails}, activity.getScore());
        assertEquals(R.drawable.button_smite_refresh, shadowOf(smite().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startShowsRoundThenCountsDownAndDrains() throws InterruptedException {
        // Threads are recorded before launch so that the round's new Timer threads can be picked
        // out afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        // A damage that is not in the table would give a negative index and make the next line
        // throw.
        int level = Arrays.binarySearch(SMITE_DAMAGE, damage());
        assertEquals(activity.getString(R.string.damage, SMITE_DAMAGE[level]), text(R.id.main_smite_damage));
        // Maximum health grows by 350 per level, so level 0 gives 3500 and level 17 gives 9450.
        int max = 3500 + 350 * level;
        assertEquals(max + "/" + max, text(R.id.main_healthtext));
        assertTrue(((ViewGroup) activity.findViewById(R.id.main_lifeviewLayout)).getChildAt(0) instanceof LifeView);
        assertEquals("0", text(R.id.main_procounter));
        assertEquals("0", text(R.id.main_failcounter));
        assertEquals("3", text(R.id.main_countdown));
        // The smite button stays hidden while the countdown runs.
        assertTrue(smite().getVisibility() != View.VISIBLE);

        await(() -> text(R.id.main_countdown).equals("2"));
        await(() -> text(R.id.main_countdown).equals("1"));
        awaitSmiteButton();
        assertEquals(View.GONE, activity.findViewById(R.id.main_countdown).getVisibility());
        await(() -> health() < max);
        int drained = health();
        // A second drop shows that the drain keeps running rather than firing only once.
        await(() -> health() < drained);

        // Rotating detaches the round, whose drain Timer thread must then end.
        Set<Thread> round = new HashSet<>(Thread.getAllStackTraces().keySet());
        round.removeAll(before);
        // java.util.Timer names its threads "Timer-N", which separates them from other threads the
        // test run starts.
        round.removeIf(thread -> !thread.getName().startsWith("Timer"));
        controller.recreate();
        for (Thread thread : round) {
            // Each thread gets up to a second to finish after the old fragment is detached.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void smiteWithinDamageIsProAndAboveIsFail() throws InterruptedException {
        start();
        int damage = damage();
        // The loop waits until health is within smite range but not yet zero, which is the only
        // window where a click counts as a pro.
        await(() -> health() > 0 && health() <= damage);
        smite().performClick();
        assertResult(R.string.success, Color.GREEN, 1, 0);

        // The second start builds a new activity, whose score begins at zero again, so a fail is
        // expected as 0 pros and 1 fail.
        start();
        awaitSmiteButton();
        // Health starts at 3500 or more, which is above the largest damage of 1000, so clicking as
        // soon as the button appears fails.
        smite().performClick();
        assertResult(R.string.fail, Color.RED, 0, 1);
    }

    @Test
    public void missFailsAndRefreshIgnoresTapsForOneSecond() throws InterruptedException {
        start();
        // The loop waits until the drain reaches zero and the miss result has been shown.
        await(() -> health() == 0 && !text(R.id.main_endText).isEmpty());
        assertResult(R.string.fail, Color.RED, 0, 1);

        Fragment round = fragment();
        smite().performClick();
        idle();
        // A tap within the first second after the result is ignored, so the same fragment remains.
        assertSame(round, fragment());

        Thread.sleep(1100);
        idle();
        smite().performClick();
        idle();
        // After more than a second, a tap refreshes and replaces the fragment.
        assertNotSame(round, fragment());

        // Leaving within the second must not crash the wait's Timer thread.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are captured here and the previous handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            await(() -> health() == 0 && !text(R.id.main_endText).isEmpty());
            // The activity is recreated while the one-second wait after the miss is still pending.
            controller.recreate();
            Thread.sleep(1100);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
    }

    @Test
    public void refreshStartsNewRoundWithScore() throws InterruptedException {
        start();
        awaitSmiteButton();
        smite().performClick();
        Fragment round = fragment();

        // The first click already failed, so this second click on the refresh button starts a new
        // round.
        smite().performClick();
        idle();
        assertNotSame(round, fragment());
        assertEquals("3", text(R.id.main_countdown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_countdown).getVisibility());
        assertTrue(smite().getVisibility() != View.VISIBLE);
        assertEquals(maxHealth() + "/" + maxHealth(), text(R.id.main_healthtext));
        assertEquals("0", text(R.id.main_procounter));
        // The fail count survives the refresh because the activity, not the fragment, holds the
        // score.
        assertEquals("1", text(R.id.main_failcounter));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lifeViewDrawsHealthLeftAndDivisions() throws InterruptedException {
        start();
        awaitSmiteButton();
        await(() -> health() <= maxHealth() / 2);
        smite().performClick();
        Thread.sleep(100);
        // The click stops the drain, and the short sleep plus idle let the bar redraw at its final
        // health.
        idle();

        LifeView bar = (LifeView) ((ViewGroup) activity.findViewById(R.id.main_lifeviewLayout)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        int width = bar.getWidth();
        int max = maxHealth();
        // For example, a width of 1000 with 1750 of 3500 health gives 500 red pixels.
        int red = width * health() / max;
        assertTrue(red > 0);
        for (int x = 0; x < width; x++) {
            boolean division = false;
            // A 2-pixel black division sits at every 100 health; with a width of 1000 and a
            // maximum of 3500, the first one covers x 28 and 29.
            for (int i = 100; i < max; i += 100)
                division |= x >= width * i / max && x < width * i / max + 2;
            // Pixels are red left of the health edge, except on a division, and black everywhere
            // else.
            int expected = x < red && !division ? Color.RED : Color.BLACK;
            // Only the middle row of the bar is sampled.
            assertEquals("x=" + x, expected, bitmap.getPixel(x, bar.getHeight() / 2));
        }
    }
}
