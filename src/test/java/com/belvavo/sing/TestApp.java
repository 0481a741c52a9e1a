package com.belvavo.sing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: a mounted, empty /sdcard/xysong, and the app started as its launcher starts it. */
public final class TestApp {
  private TestApp() {
  }

  /** A card in the device, with nothing of the app's on it yet. */
  public static void reset() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Robolectric's player plays any file given it for a second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    delete(new File(MainActivity.FILE_PATH));
  }

  public static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }

  /** Runs the main looper until the condition holds; worker threads post to it meanwhile. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** OK on a dialog; its listener runs from the main looper. */
  public static void clickOk(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts an activity that the caller started for a result, and hands its result back. */
  public static <T extends Activity> T runForResult(Activity caller, Class<T> type) {
    ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
    T child = Robolectric.buildActivity(type, started.intent).setup().get();
    waitFor(child::isFinishing);
    ShadowActivity shadow = shadowOf(child);
    shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    return child;
  }

  /** Starts the main screen and carries the data install that it starts through to its result. */
  public static MainActivity startMain() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    runForResult(controller.get(), InstallActivity.class);
    return controller.get();
  }

  /**
   * Draws the activity's screen as the device would after help closes: the song view renders its
   * notes in the first pass and shows them in the next frame.
   */
  public static Bitmap drawScreen(Activity activity) {
    View root = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    root.draw(new Canvas(picture));
    return picture;
  }

  /** The activities started since the last call, oldest first, by class name. */
  public static List<String> started(Activity activity) {
    List<String> names = new ArrayList<String>();
    for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
      names.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
    }
    return names;
  }
}
