/*
 * Loads a start URL taken from the launching intent, the stored active URL or a built-in default.
 * A remote configuration sync can then replace that URL and refresh the keyboard type and config
 * button. Every load, typed or redirected, shows in the URL bar: loadUrl writes its target there,
 * and onPageStarted writes the URL actually loading. Typing edits the bar at its cursor through
 * key buttons rather than the system keyboard. A kiosk flag in preferences hides the config button
 * and stops Back from leaving once the WebView has no history.
 */
package com.sunmi.printer.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.printer.config.AppConfig;
import com.sunmi.printer.config.PreferencesManager;
import com.sunmi.printer.databinding.ActivityBrowserBinding;
import com.sunmi.printer.services.AuthService;
import com.sunmi.printer.services.RemoteConfigService;

/**
 * Kiosk browser: a WebView with a URL bar typed through an on-screen keyboard (letters or numeric
 * per preference), fullscreen mode and access to the configuration screens.
 */
public class BrowserActivity extends AppCompatActivity {
    private static final String TAG = "BrowserActivity";
    /**
     * Intent extra that resolveUrl reads in both onCreate and onNewIntent.
     */
    private static final String EXTRA_BROWSER_URL = "browser_url";

    private ActivityBrowserBinding binding;
    private PreferencesManager preferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBrowserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (getSupportActionBar() != null) {
            // The layout's own toolbar takes the place of the action bar.
            getSupportActionBar().hide();
        }

        preferencesManager = PreferencesManager.getInstance(this);

        // Setup runs before the first loadUrl. The WebViewClient must be installed to catch
        // onPageStarted, and the keyboard section must match the preference before the user sees
        // it.
        setupWebView();
        setupToolbar();
        setupKeyboard();
        applyKeyboardType();

        // Kiosco: sin acceso a la configuración
        if (preferencesManager.isKioskChannelDisabled()) {
            // Only hidden here; the sync callback below sets it again either way.
            binding.btnConfig.setVisibility(View.GONE);
        }

        loadUrl(resolveUrl(getIntent()));

        // Sincronizar configuración remota; si llega una configuración se recarga la URL activa
        new RemoteConfigService(this).syncFromActivationSerial(hasConfig -> {
            if (hasConfig) {
                // resolveUrl(null) skips the intent extra, so a configured active URL now wins
                // over the URL this activity was started with.
                loadUrl(resolveUrl(null));
                applyKeyboardType();
                // Set in both directions because the synced flag may have been turned off as well
                // as on.
                binding.btnConfig.setVisibility(
                        preferencesManager.isKioskChannelDisabled() ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Callers use CLEAR_TOP | SINGLE_TOP, so a new URL arrives here instead of onCreate.
        setIntent(intent);
        // A blank extra falls back to the stored URL and reloads it.
        loadUrl(resolveUrl(intent));
    }

    /**
     * The intent's "browser_url" wins when not blank, then the active browser URL, then
     * AppConfig.DEFAULT_BROWSER_URL.
     */
    private String resolveUrl(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_BROWSER_URL) : null;
        if (url == null || url.trim().isEmpty()) {
            url = preferencesManager.getActiveBrowserUrl();
        }
        if (url == null || url.trim().isEmpty()) {
            url = AppConfig.DEFAULT_BROWSER_URL;
        }
        // Trimmed once here, e.g. "  host/page " loads as "host/page"; unlike loadTypedUrl, this
        // path adds no scheme.
        return url.trim();
    }

    private void setupWebView() {
        WebSettings settings = binding.webview.getSettings();
        // With JavaScript and DOM storage on, pages that use scripts and localStorage can run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // La navegación se queda dentro del WebView
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Fires for redirects and link taps too, so the bar follows the page and
                // overwrites anything half-typed.
                showUrl(url);
            }
        });
        binding.webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                binding.browserProgress.setProgress(newProgress);
                // The bar disappears at 100 and comes back with the next load's progress.
                binding.browserProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setupToolbar() {
        binding.btnBack.setOnClickListener(v -> {
            // At the start of the history this button does nothing, unlike system Back in
            // onBackPressed.
            if (binding.webview.canGoBack()) {
                binding.webview.goBack();
            }
        });
        binding.btnRefresh.setOnClickListener(v -> binding.webview.reload());
        binding.btnGo.setOnClickListener(v -> loadTypedUrl());
        binding.btnConfig.setOnClickListener(v -> {
            // Checked on every tap, so a login or logout since onCreate is honored; this activity
            // is not finished, so Back returns to the page.
            boolean loggedIn = new AuthService(this).isLoggedIn();
            startActivity(new Intent(this, loggedIn ? MainActivity.class : LoginActivity.class));
        });

        binding.btnFullscreen.setOnClickListener(v -> setFullscreen(true));
        // In fullscreen the toolbar is gone, so this hotspot is the only way back.
        binding.fullscreenExitHotspot.setOnClickListener(v -> setFullscreen(false));
    }

    private void setupKeyboard() {
        // El teclado del sistema no se muestra; se usa el teclado en pantalla
        binding.urlBar.setShowSoftInputOnFocus(false);

        Button[] letters = {binding.keyA, binding.keyB, binding.keyC, binding.keyD, binding.keyE,
                binding.keyF, binding.keyG, binding.keyH, binding.keyI, binding.keyJ, binding.keyK,
                binding.keyL, binding.keyM, binding.keyN, binding.keyO, binding.keyP, binding.keyQ,
                binding.keyR, binding.keyS, binding.keyT, binding.keyU, binding.keyV, binding.keyW,
                binding.keyX, binding.keyY, binding.keyZ};
        for (int i = 0; i < letters.length; i++) {
            // Index to letter by offset, e.g. i = 2 gives 'c'; the array must stay in alphabetical
            // order.
            setKey(letters[i], String.valueOf((char) ('a' + i)));
        }
        Button[] digits = {binding.key0, binding.key1, binding.key2, binding.key3, binding.key4,
                binding.key5, binding.key6, binding.key7, binding.key8, binding.key9};
        for (int i = 0; i < digits.length; i++) {
            // The index is the digit, so key0 to key9 must stay in order.
            setKey(digits[i], String.valueOf(i));
        }
        setKey(binding.keySpace, " ");
        setKey(binding.keyDot, ".");
        // The numeric section has its own copies of the punctuation and prefix keys with the same
        // text, because only one section is visible at a time.
        setKey(binding.keyDotNum, ".");
        setKey(binding.keyDash, "-");
        setKey(binding.keyDashNum, "-");
        setKey(binding.keySlash, "/");
        setKey(binding.keySlashNum, "/");
        setKey(binding.keyColonNum, ":");
        // The whole prefix goes in with one tap, and one backspace removes only its last
        // character.
        setKey(binding.keyHttp, "http://");
        setKey(binding.keyHttpNum, "http://");
        setKey(binding.keyHttps, "https://");
        setKey(binding.keyHttpsNum, "https://");

        binding.keyBs.setOnClickListener(v -> deleteChar());
        binding.keyBsNum.setOnClickListener(v -> deleteChar());
        binding.keyClear.setOnClickListener(v -> binding.urlBar.setText(""));
        // Done and Go both apply the scheme rule in loadTypedUrl.
        binding.keyDone.setOnClickListener(v -> loadTypedUrl());

        binding.btnHideKeyboard.setOnClickListener(v -> showKeyboard(false));
        binding.btnRestoreKeyboard.setOnClickListener(v -> showKeyboard(true));
    }

    private void setKey(Button key, String text) {
        key.setOnClickListener(v -> {
            // Inserta en la posición del cursor (reemplaza la selección si la hay)
            Editable editable = binding.urlBar.getText();
            // getSelectionStart and getSelectionEnd give -1 when the field has no cursor; clamping
            // to 0 then inserts at the start.
            int start = Math.max(binding.urlBar.getSelectionStart(), 0);
            int end = Math.max(binding.urlBar.getSelectionEnd(), 0);
            // min and max handle a selection made backwards. Example: in "abc" with 1..3 selected,
            // key x gives "ax"; with the cursor at 3 it gives "abcx".
            editable.replace(Math.min(start, end), Math.max(start, end), text);
        });
    }

    private void deleteChar() {
        Editable editable = binding.urlBar.getText();
        int start = Math.max(binding.urlBar.getSelectionStart(), 0);
        int end = Math.max(binding.urlBar.getSelectionEnd(), 0);
        // Example: "abc" with the cursor at 3 becomes "ab"; with 0..2 selected it becomes "c";
        // with the cursor at 0 nothing happens.
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
    }

    private void applyKeyboardType() {
        // Any value other than the numeric constant, including none, shows the letters section;
        // exactly one section is visible.
        boolean numeric = PreferencesManager.KEYBOARD_TYPE_NUMERIC.equals(preferencesManager.getBrowserKeyboardType());
        binding.keyboardLettersSection.setVisibility(numeric ? View.GONE : View.VISIBLE);
        binding.keyboardNumericSection.setVisibility(numeric ? View.VISIBLE : View.GONE);
    }

    private void showKeyboard(boolean show) {
        binding.browserKeyboard.setVisibility(show ? View.VISIBLE : View.GONE);
        // The restore button is visible exactly while the keyboard is hidden.
        binding.btnRestoreKeyboard.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void setFullscreen(boolean fullscreen) {
        binding.browserToolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        binding.browserKeyboard.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // Hidden in both modes, so leaving fullscreen always brings the keyboard back, even if it
        // was hidden before.
        binding.btnRestoreKeyboard.setVisibility(View.GONE);
        binding.fullscreenExitHotspot.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rule as ConfigurationActivity's URL dialog: "http://" is added when the text has no
     * scheme.
     */
    private void loadTypedUrl() {
        String url = binding.urlBar.getText().toString().trim();
        if (url.isEmpty()) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        loadUrl(url);
    }

    private void loadUrl(String url) {
        Log.d(TAG, "Cargando URL: " + url);
        // The bar shows the target at once instead of waiting for onPageStarted, which later
        // writes the URL actually loaded.
        showUrl(url);
        binding.webview.loadUrl(url);
    }

    private void showUrl(String url) {
        binding.urlBar.setText(url);
        // Cursor moves to the end so key presses append.
        binding.urlBar.setSelection(binding.urlBar.length());
    }

    @Override
    public void onBackPressed() {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            return;
        }
        // Kiosco: Back nunca sale de la app
        if (preferencesManager.isKioskChannelDisabled()) {
            return;
        }
        super.onBackPressed();
    }
}
