/*
 * Asks the personalized-ads question in an uncancelable dialog and stores the answer as the
 * boolean ads_consent. Once that key exists, or while a dialog from an earlier call is still
 * showing, show() returns without asking.
 */
package hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.xd.vpn.AppPrefs;

/**
 * The ads consent question. It is asked once; the answer is kept in the app's prefs.
 */
public class ConsentManager {
    /**
     * Static, so a second call from another instance or activity sees the dialog already showing
     * and does not stack another.
     */
    private static Dialog question;

    public void show(Activity activity) {
        AppPrefs prefs = new AppPrefs(activity);
        // contains() ignores the stored value, so a decline counts as answered just as an
        // agreement does.
        if (prefs.reader.contains("ads_consent") || (question != null && question.isShowing())) {
            return;
        }
        // Not cancelable, so back or a touch outside cannot dismiss the question without an
        // answer.
        question = new AlertDialog.Builder(activity)
                .setMessage(prefs.translate("Allow personalized ads?"))
                .setCancelable(false)
                .setPositiveButton(prefs.translate("Agree"), (dialog, which) -> answer(prefs.editor, true))
                .setNegativeButton(prefs.translate("Decline"), (dialog, which) -> answer(prefs.editor, false))
                .show();
    }

    private static void answer(SharedPreferences.Editor editor, boolean agreed) {
        editor.putBoolean("ads_consent", agreed).apply();
    }
}
