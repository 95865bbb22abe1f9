/*
 * The host's part for running the app under Robolectric (not part of the app): it starts each activity and service
 * the app asks for, keeps the back stack, hands results back, and lets the console and the tests look at the screen
 * and act on it as a user would (tap, type, pick, back, wait).
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.hookwinmerchant.BaseActivity;
import com.squareup.okhttp.Dispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<String> outside = new ArrayList<>();
    private Activity lastStarted;
    public final StubServer server;

    public AppDriver(StubServer server) {
        this.server = server;
        // The phone's external storage: mounted, with 1 GB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** Launches an activity as the phone's launcher would, and lets it settle. */
    public AppDriver launch(Class<? extends Activity> cls) {
        push(new Intent(app(), cls), null, -1);
        settle();
        return this;
    }

    /** Opens an activity on top of the stack (for tests that start from a given screen). */
    public AppDriver open(Intent intent) {
        push(intent, top(), -1);
        settle();
        return this;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<String> startedOutside() {
        return outside;
    }

    // ---- what a user does ------------------------------------------------------------------------

    public AppDriver tap(String id) {
        View v = find(id);
        if (!v.isEnabled()) throw new IllegalStateException(id + " is disabled");
        v.performClick();
        settle();
        return this;
    }

    public AppDriver type(String id, String text) {
        View v = find(id);
        if (!(v instanceof EditText)) throw new IllegalStateException(id + " is no text field");
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
        return this;
    }

    public AppDriver pick(String id, int n) {
        View v = find(id);
        if (!(v instanceof AdapterView)) throw new IllegalStateException(id + " is no list");
        AdapterView<?> list = (AdapterView<?>) v;
        if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(n);
        } else {
            int position = n + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
            Adapter adapter = list.getAdapter();
            if (position >= adapter.getCount()) throw new IllegalStateException(id + " has no row " + n);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row == null) row = adapter.getView(position, null, list);
            list.performItemClick(row, position, adapter.getItemId(position));
        }
        settle();
        return this;
    }

    /** Scrolls the list to its last row, as a swipe up does (a paged list then loads more). */
    public AppDriver scroll(String id) {
        View v = find(id);
        if (!(v instanceof ListView)) throw new IllegalStateException(id + " is no list");
        ListView list = (ListView) v;
        list.setSelection(Math.max(0, list.getAdapter().getCount() - 1));
        settle();
        return this;
    }

    /** Scrolls the list to its top, pulls it down and lets go, as a pull to refresh does. */
    public AppDriver pull(String id) {
        View v = find(id);
        if (!(v instanceof ListView)) throw new IllegalStateException(id + " is no list");
        ((ListView) v).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out at its top
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, v.getHeight() - 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, v.getHeight() - 1, 0));
        settle();
        return this;
    }

    /** Sets the date (month 1-12) of the showing date picker dialog; then button(0) confirms it. */
    public AppDriver date(int year, int month, int day) {
        Dialog d = topDialog();
        if (!(d instanceof DatePickerDialog)) throw new IllegalStateException("no date dialog is showing");
        ((DatePickerDialog) d).updateDate(year, month - 1, day);
        settle();
        return this;
    }

    /** Sets the start and end dates (months 1-12) of the showing two-date dialog; then button(0) confirms them. */
    public AppDriver dates(int year1, int month1, int day1, int year2, int month2, int day2) {
        Dialog d = topDialog();
        List<View> pickers = new ArrayList<>();
        if (d != null) collect(d.getWindow().getDecorView(), DatePicker.class, pickers);
        if (pickers.size() != 2) throw new IllegalStateException("no two-date dialog is showing");
        ((DatePicker) pickers.get(0)).updateDate(year1, month1 - 1, day1);
        ((DatePicker) pickers.get(1)).updateDate(year2, month2 - 1, day2);
        settle();
        return this;
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Presses button or item N of the showing alert dialog, as `show` numbers them. */
    public AppDriver button(int n) {
        Dialog d = topDialog();
        if (d == null) throw new IllegalStateException("no dialog is showing");
        List<View> targets = dialogTargets(d);
        if (n >= targets.size()) throw new IllegalStateException("the dialog has no button " + n);
        View t = targets.get(n);
        if (t.getParent() instanceof ListView && ((ListView) t.getParent()).getAdapter() != null) {
            ListView lv = (ListView) t.getParent();
            int pos = lv.indexOfChild(t) + lv.getFirstVisiblePosition();
            lv.performItemClick(t, pos, lv.getAdapter().getItemId(pos));
        } else {
            t.performClick();
        }
        settle();
        return this;
    }

    /** Drags a finger across view ID (row N of it when N >= 0: a list's) to the left, right, up or down. */
    public AppDriver swipe(String id, int n, String direction) {
        View v = find(id);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f, dx = 0, dy = 0;
        if (n >= 0) {
            View row = row(id, n);
            y = row.getTop() + row.getHeight() / 2f;
        }
        switch (direction) {
            case "left": dx = -v.getWidth() * 0.6f; break;
            case "right": dx = v.getWidth() * 0.6f; break;
            case "up": dy = -v.getHeight() * 0.5f; break;
            case "down": dy = v.getHeight() * 0.5f; break;
            default: throw new IllegalArgumentException("no direction " + direction);
        }
        x -= dx / 2;
        y -= dy / 2;
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) touch(v, down, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        touch(v, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
        return this;
    }

    /** Taps the K-th tappable view inside row N of list ID (e.g. a button a swipe has revealed). */
    public AppDriver tapRow(String id, int n, int k) {
        List<View> targets = new ArrayList<>();
        tappable(row(id, n), targets);
        if (k >= targets.size()) throw new IllegalStateException("row " + n + " of " + id + " has no tappable view " + k);
        targets.get(k).performClick();
        settle();
        return this;
    }

    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Row N of list ID as laid out on the screen. */
    private View row(String id, int n) {
        View v = find(id);
        if (!(v instanceof ListView)) throw new IllegalStateException(id + " is no list");
        ListView list = (ListView) v;
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        View row = list.getChildAt(n + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        if (row == null) throw new IllegalStateException(id + " shows no row " + n);
        return row;
    }

    private static void tappable(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tappable(g.getChildAt(i), out);
        }
    }

    public AppDriver back() {
        View root = roots().isEmpty() ? null : roots().get(0);
        if (root != null) {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
        return this;
    }

    /** Lets the given seconds pass on the app's clock, with network answers and timers in between. */
    public AppDriver waitFor(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 4));
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return this;
    }

    public void shot(String file) throws IOException {
        View root = roots().isEmpty() ? top().getWindow().getDecorView() : roots().get(0);
        View base = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFFFFFFF);
        base.draw(c);
        if (root != base) {
            c.save();
            c.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            c.drawColor(0x66000000);
            root.draw(c);
            c.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- what a user sees ------------------------------------------------------------------------

    /** The current screen as text: a showing dialog or popup first, then the activity, then the last toast. */
    public String show() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            boolean isActivity = a != null && root == a.getWindow().getDecorView();
            if (!isActivity) {
                Dialog d = topDialog();
                if (d != null && d.getWindow().getDecorView() == root) {
                    sb.append("-- dialog\n");
                    dump(root, sb, 1);
                    List<View> targets = dialogTargets(d);
                    for (int i = 0; i < targets.size(); i++) {
                        sb.append("  [button ").append(i).append("] ").append(text(targets.get(i))).append('\n');
                    }
                } else {
                    sb.append("-- popup\n");
                    dump(root, sb, 1);
                }
            } else {
                dump(root, sb, 1);
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("toast: ").append(toast).append('\n');
        return sb.toString();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the view with that id on the screen. */
    public String text(String id) {
        return text(find(id));
    }

    public boolean has(String id) {
        return findOrNull(id) != null;
    }

    public View find(String id) {
        View v = findOrNull(id);
        if (v == null) throw new IllegalStateException("no view " + id + " on the screen");
        return v;
    }

    private View findOrNull(String id) {
        int res = app().getResources().getIdentifier(id, "id", app().getPackageName());
        if (res == 0) res = app().getResources().getIdentifier(id, "id", "android");
        if (res == 0) throw new IllegalArgumentException("no id " + id);
        for (View root : roots()) {
            View v = findShown(root, res);
            if (v != null) return v;
        }
        return null;
    }

    private static View findShown(View v, int res) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == res) return v;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findShown(g.getChildAt(i), res);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void dump(View v, StringBuilder sb, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = idName(v);
        String t = text(v);
        if (name != null || !t.isEmpty()) {
            sb.append("  ".repeat(depth)).append(name == null ? "-" : name).append(' ')
                    .append(v.getClass().getSimpleName());
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (!v.isEnabled()) sb.append(" (disabled)");
            if (!t.isEmpty()) sb.append(" \"").append(t.replace("\n", "\\n")).append('"');
            sb.append('\n');
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
            int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
            if (adapter == null) return;
            if (list instanceof AbsSpinner) {
                sb.append("  ".repeat(depth + 1)).append("selected: ").append(list.getSelectedItemPosition()).append('\n');
            }
            for (int i = headers; i < adapter.getCount() - footers && i < headers + 60; i++) {
                View row = adapter.getView(i, null, list);
                StringBuilder r = new StringBuilder();
                rowText(row, r);
                sb.append("  ".repeat(depth + 1)).append("row ").append(i - headers).append(':').append(r).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, depth + 1);
        }
    }

    private void rowText(View v, StringBuilder r) {
        if (v.getVisibility() != View.VISIBLE) return;
        String t = text(v);
        if (v instanceof CompoundButton) r.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (!t.isEmpty()) r.append(' ').append(t.replace("\n", "\\n")).append(" |");
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) rowText(g.getChildAt(i), r);
        }
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t == null ? "" : t.toString();
        }
        return "";
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            if (!"android".equals(v.getResources().getResourcePackageName(v.getId()))) {
                return v.getResources().getResourceEntryName(v.getId());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- windows ---------------------------------------------------------------------------------

    /** The shown windows' root views, topmost first, the activities' below the top one left out. */
    @SuppressWarnings("unchecked")
    public List<View> roots() {
        List<View> out = new ArrayList<>();
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object g = wmg.getMethod("getInstance").invoke(null);
            Field f = wmg.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) f.get(g));
            Activity a = top();
            View topDecor = a == null ? null : a.getWindow().getDecorView();
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = views.get(i);
                if (!v.isShown() && v != topDecor || ofClosedScreen(v.getContext())) continue;
                if (v.getContext() instanceof Activity || isActivityDecor(v)) {
                    if (v != topDecor && isActivityDecor(v)) continue;
                }
                out.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** True for a window of a screen that is finishing or gone: on the phone its windows go with it. */
    private static boolean ofClosedScreen(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed());
    }

    private boolean isActivityDecor(View v) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow().getDecorView() == v) return true;
        }
        return false;
    }

    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !ofClosedScreen(shown.get(i).getContext())) return shown.get(i);
        }
        return null;
    }

    private List<View> dialogTargets(Dialog d) {
        List<View> out = new ArrayList<>();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            ListView lv = ad.getListView();
            if (lv != null) {
                for (int i = 0; i < lv.getChildCount(); i++) out.add(lv.getChildAt(i));
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ad.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) out.add(b);
            }
        }
        return out;
    }

    // ---- the phone's part: starting activities and services, the back stack, results ----------------

    private PictureStore pictures;

    /**
     * Puts a copy of the picture file into the phone's image store (MediaStore, under Pictures/), newest first,
     * where the gallery (view/ImageBucketChooseActivity) lists it.
     */
    public AppDriver picture(String file) {
        if (pictures == null) {
            pictures = Robolectric.setupContentProvider(PictureStore.class, MediaStore.AUTHORITY);
        }
        File from = new File(file);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File to = new File(dir, from.getName());
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, to.getPath());
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(dir.getPath().hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        settle();
        return this;
    }

    /** The phone's image store: the pictures put into it, listed newest first with the columns asked for. */
    public static class PictureStore extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * query ignores the selection, its arguments and the sort order, and it always gives back
         * every row, newest first. MediaStore filters and sorts as asked. A null projection, for
         * which MediaStore gives all columns, fails here on projection.length.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                                             String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) row[j] = rows.get(i).get(projection[j]);
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Images.Media._ID, rows.size() + 1);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * delete and update below change nothing and report 0 rows. MediaStore removes or changes
         * the rows that match.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Every start builds and pushes a new instance. Intent flags such as FLAG_ACTIVITY_CLEAR_TOP
     * or FLAG_ACTIVITY_NEW_TASK and the manifest's launch modes are not looked at. Android honours
     * them, reusing or clearing activities of the task.
     */
    private void push(Intent intent, Activity caller, int requestCode) {
        Activity below = top();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        callers.add(caller);
        requestCodes.add(requestCode);
        lastStarted = c.get();
        // The new activity is created, started and resumed before the one below is paused and
        // stopped. On Android the one below pauses first, before the new one is created, and stops
        // only after the new one is resumed.
        c.setup();
        if (below != null && !below.isFinishing()) {
            controllerOf(below).pause().stop();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    /** Runs the main looper until the app is quiet: network answers in, started screens up, finished ones gone. */
    public void settle() {
        int quiet = 0;
        long requests = server.requestCount();
        for (int round = 0; round < 400 && quiet < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = startRequested() | removeFinished() | runServices();
            try {
                Thread.sleep(changed ? 5 : 25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = server.requestCount();
            if (changed || server.inFlight() > 0 || now != requests || !shadowOf(Looper.getMainLooper()).isIdle()
                    || callbackRunning() || callsPending()) {
                quiet = 0;
            } else {
                quiet++;
            }
            requests = now;
        }
    }

    /** True while the screens' shared OkHttp client has calls queued or running (set the moment a call is made). */
    private boolean callsPending() {
        if (!(lastStarted instanceof BaseActivity)) return false;
        Dispatcher d = ((BaseActivity) lastStarted).mOkHttpClient.getDispatcher();
        return d.getRunningCallCount() + d.getQueuedCallCount() > 0;
    }

    /** True while an OkHttp call's callback runs in the app (OkHttp names the thread "OkHttp URL" meanwhile). */
    private static boolean callbackRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }

    private boolean startRequested() {
        boolean changed = false;
        while (lastStarted != null) {
            ShadowActivity.IntentForResult r = shadowOf(lastStarted).getNextStartedActivityForResult();
            if (r == null) break;
            shadowOf(app()).getNextStartedActivity();
            changed = true;
            Intent intent = r.intent;
            // An intent with no component is not resolved against intent filters as Android would
            // resolve it, possibly to an activity of this app. It, and any intent for another
            // package, is only recorded in outside, so no result ever comes back to the caller for
            // it.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                outside.add(intent.toString());
                continue;
            }
            push(intent, top(), r.requestCode);
            shadowMainIdle();
        }
        return changed;
    }

    private void shadowMainIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            Activity caller = callers.get(i);
            int code = requestCodes.get(i);
            stack.remove(i);
            callers.remove(i);
            requestCodes.remove(i);
            if (wasTop) c.pause();
            // The caller's onActivityResult runs here, before the restart() below gives it
            // onRestart and onStart. Android delivers the result after onStart, just before
            // onResume.
            if (caller != null && code >= 0 && !caller.isFinishing()) {
                ShadowActivity sa = shadowOf(a);
                shadowOf(caller).callOnActivityResult(code, sa.getResultCode(), sa.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Activity now = top();
                // restart() runs onRestart and onStart.
                if (!now.isFinishing()) stack.get(stack.size() - 1).restart().resume();
            }
            c.stop().destroy();
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean changed = false;
        Intent i;
        // Each start builds a new service instance and runs onCreate and then onStartCommand with
        // start id 1. Android keeps one instance per running service, calls onCreate only the
        // first time and numbers the start ids 1, 2, 3. stopService and stopSelf are not acted on,
        // and no service's onDestroy runs here.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            changed = true;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return changed;
    }
}
