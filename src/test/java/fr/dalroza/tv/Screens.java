package fr.dalroza.tv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: running the main looper and finding, clicking and picking views. */
public final class Screens {
    private Screens() {}

    /** The parameters the system hands the scheduled job with this id when it starts it. */
    public static JobParameters jobParameters(Context context, int id) {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        return new JobParameters(null, "", id, job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** Runs the main looper for a while, so background threads can post their results. */
    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view whose text or content description is the label. */
    public static void click(View root, String label) throws InterruptedException {
        View view = byLabel(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle(300);
    }

    public static View byLabel(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the entry starting with the label in the list of the last dialog shown. */
    public static void choose(String label) throws InterruptedException {
        idle(200);
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }
}
