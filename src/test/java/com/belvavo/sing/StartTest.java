/*
 * Checks what a launch does on a first and a later start: MainActivity starts InstallActivity for
 * a result, and TestApp.runForResult carries that install through. The first start unpacks the
 * voice data and an example song, opens help and loads the example. A second start with the data
 * present cancels the install, unpacks nothing and opens no help, and an unwritable data path is
 * reported as cancelled too.
 */
package com.belvavo.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before
  public void setUp() {
    TestApp.reset();
  }

  @Test
  public void firstRunUnpacksDataOpensHelpAndShowsTheExample() throws Exception {
    // The launcher intent shows that MainActivity is the app's entry point.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.belvavo.sing");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    InstallActivity install = TestApp.runForResult(main, InstallActivity.class);

    assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(install).getResultCode());
    assertTrue(new File(MainActivity.TTS_DATA_DIR, "data1").isFile());
    assertTrue(new File(MainActivity.TTS_DATA_DIR, "example.xys").isFile());
    assertTrue(TestApp.started(main).contains(HelpActivity.class.getName()));
    // The example song holds 14 notes: the first at 60, middle C, the third at 67, and the last
    // 240 long.
    assertEquals(14, main.mSong.getSongLength());
    assertEquals(60, main.mSong.getTonePitch(0));
    assertEquals(67, main.mSong.getTonePitch(2));
    assertEquals(240, main.mSong.getToneLength(13));

    // A second start finds the data: nothing is unpacked again and help stays closed.
    new File(MainActivity.TTS_DATA_DIR, "example.xys").delete();
    // With example.xys gone but data1 still there, a restart that unpacked again would bring the
    // example back.
    MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    install = TestApp.runForResult(again, InstallActivity.class);
    assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(install).getResultCode());
    assertFalse(new File(MainActivity.TTS_DATA_DIR, "example.xys").exists());
    assertFalse(TestApp.started(again).contains(HelpActivity.class.getName()));
  }

  @Test
  public void anUnpackThatFailsIsNotReportedAsInstalled() throws Exception {
    // A plain file stands where the data folder goes, so nothing can be written into it.
    new File(MainActivity.FILE_PATH).mkdirs();
    new File(MainActivity.TTS_DATA_DIR).createNewFile();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    InstallActivity install = TestApp.runForResult(main, InstallActivity.class);
    // The failed unpack ends as RESULT_CANCELED, and help stays closed.
    assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(install).getResultCode());
    assertFalse(TestApp.started(main).contains(HelpActivity.class.getName()));
  }
}
