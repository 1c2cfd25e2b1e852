/*
 * Base screen for the app's activities: onCreate locks the screen to portrait, tries to obtain
 * Firebase Analytics and logs the error if that fails, paints the status bar black on API 21–22,
 * inflates the subclass layout, then installs the subclass toolbar as the action bar with an up
 * button. Pressing that up button finishes the activity. findViewByIdCached keeps found views in
 * viewCache so repeated lookups of the same id skip the view tree.
 */
package app.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.ktx.Firebase;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import mu.KotlinLogging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base activity that performs some shared tasks.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Keyed by view id; only non-null results are stored, so an id that is not found is searched
     * again on every call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();

    /**
     * Stays null when Firebase throws IllegalStateException in onCreate, so code reading it has to
     * allow for null.
     */
    public FirebaseAnalytics analytics;

    public BaseActivity() {
        super();
    }

    /**
     * Returning 0 skips setContentView in onCreate.
     */
    public abstract int getLayoutResId();

    public void lockPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockPortrait();

        try {
            analytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
        } catch (final IllegalStateException e) {
            // Analytics is unavailable; log the failure instead
            Logger logger = LoggerFactory.getLogger("BaseActivity");
            // The message is passed as a lambda, so the stack-trace string is only built if the
            // logger actually emits at error level.
            KotlinLogging.INSTANCE.logger(logger).error(new AnalyticsErrorMessage(e));
        }

        // Only API 21 and 22 match; setStatusBarColor does not exist below 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        }

        // The layout is set before getToolbar is called, so an override can look its toolbar up
        // inside this layout.
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
        Toolbar toolbar = getToolbar();
        // With the default getToolbar this passes null, and getSupportActionBar may then be null,
        // hence the check.
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Default for screens without a toolbar; subclasses override it to return the Toolbar from
     * their layout.
     */
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        // home is the up arrow enabled in onCreate; it closes this activity instead of starting a
        // parent one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A variant of [findViewById] that caches the views it finds.
     */
    public View findViewByIdCached(int id) {
        // A cached entry is returned directly; the view tree is searched only on a miss.
        if (viewCache.containsKey(id)) {
            return viewCache.get(id);
        }

        View foundView = findViewById(id);
        if (foundView != null) {
            viewCache.put(id, foundView);
            return foundView;
        }
        return null;
    }

    /**
     * Builds the log message for a failed analytics initialisation.
     */
    public static final class AnalyticsErrorMessage extends Lambda<Object> implements Function0<Object> {
        public final IllegalStateException exception;

        public AnalyticsErrorMessage(IllegalStateException e) {
            super(0);
            this.exception = e;
        }

        @Override
        public final Object invoke() {
            // Called only when the logger evaluates the message, turning the stored exception into
            // its full stack trace.
            return ExceptionsKt.stackTraceToString(this.exception);
        }
    }
}
