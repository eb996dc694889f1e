/*
 * Checks that MainThreadExecutor posts tasks to the given looper instead of running them inside
 * execute, and that the looper then runs them in the order they were submitted.
 */
package exec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadExecutorTest
{
   @Test
   public void runsTasksLaterOnTheLooperInOrder()
   {
      List<String> ran = new ArrayList<>();
      MainThreadExecutor executor = new MainThreadExecutor(Looper.getMainLooper());
      executor.execute(() -> ran.add("first"));
      executor.execute(() -> ran.add("second"));
      // Nothing has run yet; idling the main looper runs both queued tasks.
      assertEquals(0, ran.size());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("first", "second"), ran);
   }
}
