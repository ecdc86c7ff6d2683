package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that Robolectric leaves to its caller: it starts activities and
 * services as the system would when the app asks for them, lets the app run (the main looper in
 * step with real time, so background work and delayed posts go on, and the window drawn when it
 * asks to be), finishes what the app finishes, and reads what the screen shows. The start command
 * and the tests run the app through it.
 */
public final class AndroidHost {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** Intents that no activity of the app takes (a viewer, a browser, a share target): no such app is here. */
    public final List<Intent> handedOn = new ArrayList<>();
    private final Map<View, Animation> animating = new WeakHashMap<>();
    private Bitmap frame;

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the content providers that the manifest declares, as Android does when the app's
     * process starts (Robolectric creates them only when their authority is first used).
     */
    private void installProviders() throws PackageManager.NameNotFoundException {
        PackageInfo info = application().getPackageManager()
                .getPackageInfo(application().getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo provider : info.providers) {
            ContentProviderClient client = application().getContentResolver().acquireContentProviderClient(provider.authority);
            if (client != null) client.close();
        }
    }

    /** Starts an activity as the launcher or a notification would, and lets it settle. */
    public Activity start(Intent intent) {
        if (activities.isEmpty()) {
            try {
                installProviders();
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A device has been up a while before its user starts an app; the app's own timing
        // checks (such as the debounce of page changes) assume so.
        if (SystemClock.uptimeMillis() < 60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000 - SystemClock.uptimeMillis()));
        }
        launch(intent);
        settle(500);
        return top();
    }

    /** Lets the app run for about [millis] of real and device time, following what it starts. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long deviceEnd = SystemClock.uptimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < deviceEnd);
    }

    /** Lets the app run until [condition] holds, for at most [millis]. */
    public boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        endAnimations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        drawFrame();
        endAnimations();
        Intent next;
        while ((next = shadowOf(application()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) launch(next);
            else handedOn.add(next);
        }
        while ((next = shadowOf(application()).getNextStartedService()) != null) startService(next);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                ActivityController<? extends Activity> below = topController();
                if (below != null && ((LifecycleOwner) below.get()).getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    below.restart().resume().visible();
                }
            }
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(controller);
            }
        }
    }

    /**
     * Draws the top window when it asks to be drawn again, as the display does on each frame:
     * what moves only while drawn (a pager's or a drawer's scroll) goes on.
     */
    private void drawFrame() {
        View decor = top() == null ? null : top().getWindow().getDecorView();
        if (decor == null || !decor.isDirty() || decor.getWidth() == 0 || decor.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    /**
     * Robolectric runs a view's animation to its end without telling the view, as a device's
     * ViewGroup.finishAnimatingView does (View.onAnimationEnd): a pull to refresh waits for it.
     */
    private void endAnimations() {
        for (Map.Entry<View, Animation> entry : new ArrayList<>(animating.entrySet())) {
            Animation animation = entry.getValue();
            if (entry.getKey().getAnimation() == animation) continue;
            animating.remove(entry.getKey());
            if (entry.getKey().getAnimation() == null && animation.hasEnded() && SystemClock.uptimeMillis()
                    >= animation.getStartTime() + animation.getStartOffset() + animation.getDuration()) {
                ReflectionHelpers.callInstanceMethod(View.class, entry.getKey(), "onAnimationEnd");
            }
        }
        if (top() != null) collectAnimating(top().getWindow().getDecorView());
    }

    private void collectAnimating(View view) {
        if (view.getAnimation() != null) animating.put(view, view.getAnimation());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectAnimating(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The user leaves the app (the home button): the top activity is paused and stopped. */
    public void home() {
        topController().pause().stop();
        settle(1000);
    }

    /** The user comes back to the app left with [home]. */
    public void returnToApp() {
        topController().restart().resume().visible();
        settle(500);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        int flags = intent.getFlags();
        // A new task that clears the old one ends all of its activities; CLEAR_TASK alone does nothing, as on Android.
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) end(activities.remove(activities.size() - 1));
        }
        ActivityController<? extends Activity> running = topController();
        if (running != null && running.get().getClass() == type
                && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            running.newIntent(intent);
            return;
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().getClass() != type) continue;
                while (activities.size() > i + 1) end(activities.remove(activities.size() - 1));
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (!isStarted(controller)) controller.restart().resume().visible();
                    controller.newIntent(intent);
                    return;
                }
                end(activities.remove(i));
                break;
            }
            running = topController();
        }
        if (running != null && !running.get().isFinishing() && isStarted(running)) running.pause().stop();
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private static boolean isStarted(ActivityController<? extends Activity> controller) {
        return ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** Takes an activity from whatever state it is in to destroyed. */
    private static void end(ActivityController<? extends Activity> controller) {
        Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        if (state != Lifecycle.State.DESTROYED) controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> type = (Class<? extends Service>) classOf(intent);
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass() == type) {
                controller.withIntent(intent).startCommand(0, services.size());
                return;
            }
        }
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> topController() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The activity on top, as the user sees it. */
    public Activity top() {
        ActivityController<? extends Activity> controller = topController();
        return controller == null ? null : controller.get();
    }

    /** The dialog on top of the activity, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts that the screen shows, top to bottom: the activity's, then a dialog's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) collectTexts(top().getWindow().getDecorView(), texts);
        if (dialog() != null) collectTexts(dialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Saves the window, with a dialog drawn over it, as a PNG. Needs native graphics. */
    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
