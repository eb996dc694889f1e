/*
 * Runs each task by posting it to a Handler on the given looper's thread, in posting order, and
 * execute returns without waiting.
 */
package exec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
   private final Handler handler;

   public MainThreadExecutor(Looper looper) {
      this.handler = new Handler(looper);
   }

   public final void execute(Runnable runnable) {
      this.handler.post(runnable);
   }
}
