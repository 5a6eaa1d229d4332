/*
 * Checks the Wearlynx native module as the started app registers it: its constants mark it as
 * disabled, and its data calls answer with empty results through the success callback.
 */
package com.zentaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.pridadex.sugarloafmountainresort.Harness;
import com.pridadex.sugarloafmountainresort.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearlynxModuleTest {

  @Test
  public void theRegisteredModuleIsDisabledAndAnswersEmptyData() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WearlynxModule wearlynx = Harness.module(activity, WearlynxModule.class);
    List<Object> answers = new ArrayList<>();

    assertEquals(Collections.singletonMap("DISABLED", "DISABLED"), wearlynx.getConstants());
    // Each callback records its first argument, or the word error, so the list shows which
    // callback ran and with what.
    wearlynx.getAllGroups(args -> answers.add(args[0]), args -> answers.add("error"));
    wearlynx.getTodayData(args -> answers.add(args[0]), args -> answers.add("error"));
    wearlynx.getSeasonData(args -> answers.add(args[0]), args -> answers.add("error"));
    wearlynx.register("Ann", "Lee", "ann@example.com", "w1", args -> answers.add("ok"), args -> answers.add("error"));

    // Only three answers arrive, an empty array and two empty maps, so register calls neither of
    // its callbacks and no data call reports an error.
    assertEquals(3, answers.size());
    assertEquals(0, ((WritableArray) answers.get(0)).size());
    assertTrue(((WritableNativeMap) answers.get(1)).isEmpty());
    assertTrue(((WritableNativeMap) answers.get(2)).isEmpty());
  }
}
