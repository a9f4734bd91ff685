// Stand-in for the Android device that hosts the app: Robolectric plays the device here. The
// README's start command runs it (mvn -q test -Dtest=Device -Dstorage=DIR): it starts the subtitle
// sites' stand-in and points the app's HTTP at it, creates the app and launches the launcher
// activity of the manifest with the device's external storage at DIR, grants the storage
// permission at its prompt as a user does, and prints what the screen shows.
package com.talrotec.android.subloader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.talrotec.android.subloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {

    @Test
    public void start() throws Exception {
        SubtitleSites.start().useAsProxy();
        FragmentActivity activity = launch(new File(System.getProperty("storage"))).get();
        System.out.print(screen(activity));
    }

    /**
     * Sets the external storage, launches the manifest's launcher activity, answers its storage
     * permission prompt with "allow" and waits until its lists have loaded.
     */
    public static ActivityController<FragmentActivity> launch(File externalStorage) throws Exception {
        return launch(externalStorage, true);
    }

    /** The same, with the prompt answered as given. */
    public static ActivityController<FragmentActivity> launch(File externalStorage, boolean allow) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        // as on a device, the public folders (Download, ...) are those of the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(externalStorage.toPath());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends FragmentActivity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(FragmentActivity.class);
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity((Class<FragmentActivity>) activityClass, main).setup();
        idle();
        PermissionsRequest prompt = shadowOf(controller.get()).getLastRequestedPermission();
        if (prompt != null) {
            while (shadowOf(controller.get()).getNextStartedActivity() != null) {
                // the prompt closes: it is all that has been started yet
            }
            int[] answers = new int[prompt.requestedPermissions.length];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
                Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
            } else {
                Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
            }
            controller.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, answers);
        }
        waitUntilLoaded(controller.get());
        return controller;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Until no list of the activity shows its progress. */
    public static void waitUntilLoaded(FragmentActivity activity) throws InterruptedException {
        waitUntil(() -> {
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                View progress = page.getView() == null ? null : page.getView().findViewById(R.id.progress);
                if (progress != null && progress.getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Follows the activity that the given one started, as the system does: brings it to the screen. */
    public static ActivityController<FragmentActivity> follow(Activity from) throws Exception {
        idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        Class<? extends FragmentActivity> activityClass =
                Class.forName(started.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity((Class<FragmentActivity>) activityClass, started).setup();
        idle();
        return controller;
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    public static void returnResult(Activity finished, Activity to) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(to).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The view of the pager's page at this position (its source's ordinal). */
    public static View page(FragmentActivity activity, int position) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // the list fragments keep their page position (the ordinal of their source) as "source"
            if (page.getView() != null && page.getArguments() != null
                    && page.getArguments().getInt("source", -1) == position) {
                return page.getView();
            }
        }
        return null;
    }

    /** Every row of the list, each bound to its item as the list binds the rows it shows. */
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    /** The toolbar title, then each tab with its rows (name | size | folder, and SRT when there is one). */
    public static String screen(FragmentActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int position = 0; position < pager.getAdapter().getCount(); position++) {
            View view = page(activity, position);
            screen.append("[").append(pager.getAdapter().getPageTitle(position)).append("]\n");
            if (view == null) {
                continue;
            }
            for (int id : new int[]{R.id.error, R.id.empty}) {
                TextView state = view.findViewById(id);
                if (state.getVisibility() == View.VISIBLE) {
                    screen.append("  ").append(state.getText()).append('\n');
                }
            }
            for (View row : rows((RecyclerView) view.findViewById(R.id.recycler_view))) {
                screen.append("  ").append(text(row, R.id.video_title))
                        .append(" | ").append(text(row, R.id.video_size))
                        .append(" | ").append(text(row, R.id.video_folder));
                if (row.findViewById(R.id.video_has_srt).getVisibility() == View.VISIBLE) {
                    screen.append(" | ").append(text(row, R.id.video_has_srt));
                }
                screen.append('\n');
            }
        }
        return screen.toString();
    }

    public static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
