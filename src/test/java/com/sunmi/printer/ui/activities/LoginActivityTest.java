/*
 * Tests of LoginActivity login, registration and logout against BackendStub users. Each outcome is
 * checked in three places: the PreferencesManager session, the activity's navigation, and the
 * users row in the app's SQLite database. storedUsername waits for the repository's queued work
 * and then queries the database directly through reflection.
 */
package com.sunmi.printer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.sunmi.printer.R;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.database.AppDatabase;
import com.sunmi.printer.database.DatabaseRepository;
import com.sunmi.printer.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private BackendStub backend;
    private PreferencesManager prefs;

    @Before
    public void setUp() {
        backend = TestEnv.setUp();
        prefs = PreferencesManager.getInstance(TestEnv.context());
    }

    /**
     * Builds a fresh login screen and types both fields without pressing anything.
     */
    private static LoginActivity fill(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        return activity;
    }

    /** The username of the app's SQLite user row for email, or null; waits for queued database work. */
    private static String storedUsername(String email) throws Exception {
        DatabaseRepository repository = DatabaseRepository.getInstance(TestEnv.context());
        AtomicBoolean drained = new AtomicBoolean();
        // A cached-devices read is queued and its callback awaited, and only then does the direct
        // query below run.
        repository.getCachedDevices(devices -> drained.set(true));
        TestEnv.waitFor(drained::get);
        // The singleton keeps the database opened by the first test of the run
        Field database = DatabaseRepository.class.getDeclaredField("database");
        database.setAccessible(true);
        try (Cursor row = ((AppDatabase) database.get(repository)).getOpenHelper().getReadableDatabase()
                .query("SELECT username FROM users WHERE user_email = ?", new Object[] {email})) {
            // Gives null when no row matches, which the failure and logout tests rely on.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Takes the next intent from the started-activity queue, so each call consumes one start.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginOpensMainActivityAndStoresUser() throws Exception {
        backend.addUser("ana@example.com", "secreto", false);
        LoginActivity activity = fill("ana@example.com", "secreto");
        activity.findViewById(R.id.login_button).performClick();

        // Success finishes the login screen and opens MainActivity, with the session, token, email
        // and SQLite user row all stored.
        TestEnv.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(prefs.isLoggedIn());
        assertNotNull(prefs.getUserToken());
        assertEquals("ana@example.com", prefs.getUserEmail());
        assertNotNull(storedUsername("ana@example.com"));
    }

    @Test
    public void wrongPasswordShowsBackendMessageAndStoresNothing() throws Exception {
        backend.addUser("ana@example.com", "secreto", false);
        LoginActivity activity = fill("ana@example.com", "otra");
        View loginButton = activity.findViewById(R.id.login_button);
        loginButton.performClick();
        // The button is disabled while the request is in flight. Its re-enabling marks the end of
        // the attempt, after which the backend's message is shown and no session or user row
        // exists.
        assertFalse(loginButton.isEnabled());

        TestEnv.waitFor(loginButton::isEnabled);
        assertEquals("Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(activity.isFinishing());
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getUserToken());
        assertNull(storedUsername("ana@example.com"));
    }

    @Test
    public void registerCreatesUserWithEmailPrefixAsUsername() throws Exception {
        // No user is added first, so the account comes from registration.
        LoginActivity activity = fill("bea@example.com", "clave1");
        // The register link switches the same screen into register mode, changing the title and
        // hiding the login button.
        activity.findViewById(R.id.register_link).performClick();
        assertEquals(activity.getString(R.string.register_title), activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        activity.findViewById(R.id.register_button).performClick();

        TestEnv.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(backend.requests().contains("POST /api/auth/register 201"));
        assertTrue(prefs.isLoggedIn());
        assertEquals("bea", storedUsername("bea@example.com"));
    }

    @Test
    public void logoutFromMenuClearsSessionKeepsActivationAndOpensLogin() throws Exception {
        TestEnv.activate();
        TestEnv.login("ana@example.com", "secreto");
        assertNotNull(storedUsername("ana@example.com"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Logout runs within the menu click, so the screen is finishing and LoginActivity is
        // queued right away.
        shadowOf(main).clickMenuItem(R.id.action_logout);

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getUserToken());
        // Logout clears the session and the SQLite user row but keeps the activation serial.
        assertEquals("TEST-SERIAL-0001", prefs.getActivationSerial());
        assertNull(storedUsername("ana@example.com"));
    }
}
