package u9;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for Play's in-app update manager (a store service, not rebuilt here). There is no
 * update unless a test's own call sets one.
 */
public class b_2 {
    /** The version code the store offers; 0 is none. */
    public static int offeredVersionCode = 0;

    public static class Task {
        private Consumer<a_2> onSuccess;

        public Task addOnSuccessListener(Consumer<a_2> listener) {
            onSuccess = listener;
            return this;
        }

        public Task addOnFailureListener(Consumer<Exception> listener) {
            return this;
        }
    }

    /** Asks the store for the update info; the answer comes on the main thread. */
    public Task a() {
        Task task = new Task();
        a_2 info = new a_2(offeredVersionCode);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (task.onSuccess != null) {
                task.onSuccess.accept(info);
            }
        });
        return task;
    }

    /** Opens the store's update screen for a result with the request code. */
    public boolean b(a_2 info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}
