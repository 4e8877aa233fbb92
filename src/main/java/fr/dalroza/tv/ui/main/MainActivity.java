/*
 * Runs the sign-in screen, which offers three ways to reach a server: a preset address, an address
 * resolved from the user's credentials, or a manually typed server or M3U link. On TV panels it
 * can also pair with a phone by QR code. Button, keyboard and pairing actions all lead to
 * attemptLogin, which hands the credentials to the view model. The view model's state comes back
 * through onLoadingChanged, onErrorChanged and onAuthenticated. The last of these stores the
 * session and opens the portal. The shared serverMode field decides which fields are shown, the
 * button labels and the focus chain, and device activation follows the start and stop lifecycle.
 */
package fr.dalroza.tv.ui.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import fr.dalroza.tv.App;
import fr.dalroza.tv.DevicePresence;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityMainBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.domain.model.Account;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.portal.PortalActivity;
import fr.dalroza.tv.utils.UrlParser;

public class MainActivity extends DisplayActivity {

    /**
     * Shown in two cases: when storage reports itself not secure before a login, and when saving
     * the session throws after authentication.
     */
    static final String SECURE_STORAGE_MESSAGE =
            "Stockage sécurisé indisponible. Session non enregistrée.";

    private ActivityMainBinding binding;
    private AuthViewModel viewModel;
    private SessionManager sessionManager;
    private DeviceActivation activation;
    private TvPairing pairing;
    private Button scan;
    private M3uLoginForm m3uForm;
    /**
     * One-shot flag, consumed the first time the window gains focus.
     */
    private boolean focusPairingAtLaunch;

    /**
     * Clearing the flag before moving focus means later focus changes, such as returning from a
     * dialog, never pull focus back to the QR button; focus moves only if the button is visible
     * and enabled.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && focusPairingAtLaunch) {
            focusPairingAtLaunch = false;
            if (scan.isShown() && scan.isEnabled()) scan.requestFocus();
        }
    }

    /**
     * Runs only on TV panels. The button goes into the username field's LinearLayout just before
     * the server field, at full width (-1) and content height (-2). A click opens pairing only
     * while the login button is enabled, that is, while no request is loading. A URL from the
     * phone switches to manual mode, fills the server field and logs in at once.
     */
    private void installPairingButton() {
        if (!TvPanel.enabled(this)) return;
        LinearLayout parent = (LinearLayout) binding.etUser.getParent();
        scan = new Button(this);
        scan.setId(View.generateViewId());
        scan.setFocusableInTouchMode(true);
        scan.setFocusedByDefault(true);
        scan.setText("Associer avec mon téléphone · QR code");
        parent.addView(scan, parent.indexOfChild(binding.etServer),
                new LinearLayout.LayoutParams(-1, -2));
        focusPairingAtLaunch = true;
        scan.setOnClickListener(view -> {
            if (viewModel != null && binding.btnLogin.isEnabled()) {
                pairing = openPairing(server -> {
                    switchServer(ServerMode.MANUAL);
                    binding.etServer.setText(server);
                    attemptLogin();
                });
            }
        });
    }

    /**
     * The returned TvPairing is kept in the pairing field so that onStop can dismiss it.
     */
    TvPairing openPairing(TvPairing.Receiver receiver) {
        return new TvPairing(this, receiver);
    }

    /**
     * PRESET logs into presetServer; MANAGED resolves the server from the username and password;
     * MANUAL uses the address or M3U link typed in etServer.
     */
    private enum ServerMode { PRESET, MANAGED, MANUAL }

    /**
     * May be null; onSaveInstanceState writes its name only when it is set.
     */
    private ServerMode serverMode;
    private String presetServer;

    /**
     * Dismissing the pairing dialog triggers its dismiss listener, which cancels polling and wipes
     * the pairing key. The field is then cleared so a later stop does not act on the same dialog.
     */
    @Override
    protected void onStop() {
        if (activation != null) activation.stop();
        if (pairing != null) { pairing.dismiss(); pairing = null; }
        super.onStop();
    }

    /**
     * Restarts what onStop stopped; activation stays null when onCreate returned early for the
     * update check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (activation != null) activation.start();
    }

    @Override
    protected void onDestroy() {
        if (activation != null) activation.destroy();
        super.onDestroy();
    }

    /**
     * Returns true only when the Done action actually clicked an enabled login button; otherwise
     * the editor keeps its default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE
                && binding.btnLogin.isEnabled()
                && binding.btnLogin.performClick();
    }

    /**
     * A null value counts as not busy. Disabling both login and scan while busy keeps a second
     * request from starting during the first.
     */
    private void onLoadingChanged(Boolean loading) {
        boolean busy = Boolean.TRUE.equals(loading);
        binding.progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        binding.btnLogin.setEnabled(!busy);
        if (scan != null) scan.setEnabled(!busy);
    }

    /**
     * Ignores false or null. On success it saves the session, shows the presence notice at most
     * once, records the managed flag, then opens the portal and finishes. Finishing means Back
     * does not return to the login screen. An IllegalStateException from saving keeps the user
     * here with the login button usable again.
     */
    private void onAuthenticated(Boolean authenticated) {
        if (!Boolean.TRUE.equals(authenticated)) return;
        Account account = viewModel.getAuthenticatedAccount();
        if (account == null) {
            showError("Session validée indisponible. Réessayez.");
            return;
        }
        try {
            sessionManager.saveSession(
                    account.getServer(),
                    account.getUsername(),
                    account.getPassword(),
                    viewModel.getPresence(),
                    viewModel.getPlaylistUrl(),
                    viewModel.isLinkedSource());
            // The field is refilled from the account because in preset or managed mode the server
            // was never typed.
            binding.etServer.setText(account.getServer());
            ((App) getApplication()).presence().sessionChanged();
            // The preference key is written right after the first toast, so the notice appears
            // once for these activity preferences and only when a presence value exists.
            if (viewModel.getPresence() != null
                    && !getPreferences(MODE_PRIVATE).getBoolean("presenceNotice52", false)) {
                Toast.makeText(this, R.string.presence_notice, Toast.LENGTH_LONG).show();
                getPreferences(MODE_PRIVATE).edit().putBoolean("presenceNotice52", true).apply();
            }
            // Overwritten on every successful login, so it always reflects the last session.
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("managed", viewModel.isManaged()).apply();
        } catch (IllegalStateException e) {
            showError(SECURE_STORAGE_MESSAGE);
            binding.btnLogin.setEnabled(true);
            binding.progressBar.setVisibility(View.GONE);
            return;
        }
        startActivity(new Intent(this, PortalActivity.class));
        finish();
    }

    /**
     * A null or empty error hides the message; a real error also ends the loading state so the
     * user can retry.
     */
    private void onErrorChanged(String error) {
        if (error == null || error.isEmpty()) {
            binding.tvError.setVisibility(View.GONE);
            return;
        }
        binding.progressBar.setVisibility(View.GONE);
        binding.btnLogin.setEnabled(true);
        showError(error);
    }

    /**
     * MENU opens the display-mode chooser once the layout binding exists; every other key keeps
     * default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (binding != null && keyCode == android.view.KeyEvent.KEYCODE_MENU) {
            chooseDisplayMode();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (serverMode != null) outState.putString("serverMode", serverMode.name());
    }

    /**
     * The stage markers come before the update check and the session setup. When the update check
     * shows itself, the method returns before sessionManager and activation are created. This is
     * why the lifecycle methods and attemptLogin check them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Incidents.stage("mise_a_jour");
        Application application = getApplication();
        if (application instanceof App && ((App) application).getUpdates().showStartupCheck(this)) {
            return;
        }
        Incidents.stage("session");
        sessionManager = new SessionManager(this);
        sessionManager.isLoggedIn();
        getSharedPreferences("lf_gate", MODE_PRIVATE).edit().putBoolean("code", true).apply();
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(AuthViewModel.class);
        m3uForm = new M3uLoginForm(binding, viewModel);
        presetServer = getString(R.string.preset_server);
        String mode = savedInstanceState == null ? null : savedInstanceState.getString("serverMode");
        serverMode = mode != null ? ServerMode.valueOf(mode)
                : presetServer.isEmpty() ? ServerMode.MANAGED : ServerMode.PRESET;
        viewModel.isLoading.observe(this, this::onLoadingChanged);
        viewModel.errorMessage.observe(this, this::onErrorChanged);
        viewModel.isSuccess.observe(this, this::onAuthenticated);
        binding.btnLogin.setOnClickListener(this::onLoginClicked);
        binding.toggleServer.setOnClickListener(this::onServerClicked);
        binding.btnDisplayMode.setOnClickListener(this::onDisplayModeClicked);
        binding.etPass.setOnEditorActionListener(this::onEditorAction);
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), this::applyInsets);
        installPairingButton();
        displayServerMode();

        activation = new DeviceActivation(this, sessionManager);
    }

    private void onDisplayModeClicked(View view) { chooseDisplayMode(); }

    /**
     * Each side gets the larger of the TV panel margin and the system bar or cutout inset, and the
     * bottom also covers the keyboard. Example: a TV vertical margin of 54, a system bottom of 48
     * and a keyboard of 600 give a bottom padding of 600. Returning CONSUMED keeps children from
     * applying the same insets again.
     */
    private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets system = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
        int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        int horizontal = 0;
        int vertical = 0;
        if (TvPanel.enabled(this)) {
            horizontal = TvPanel.inset(this, getResources().getDisplayMetrics().widthPixels);
            vertical = TvPanel.inset(this, getResources().getDisplayMetrics().heightPixels);
        }
        view.setPadding(
                Math.max(horizontal, system.left),
                Math.max(vertical, system.top),
                Math.max(horizontal, system.right),
                Math.max(vertical, Math.max(system.bottom, keyboard)));
        return WindowInsetsCompat.CONSUMED;
    }

    private void onServerClicked(View view) { chooseServer(); }

    private void onLoginClicked(View view) { attemptLogin(); }

    /**
     * For PRESET only the host name of presetServer is shown; the other modes use fixed string
     * resources.
     */
    private String serverLabel(ServerMode mode) {
        if (mode == ServerMode.PRESET) return Uri.parse(presetServer).getHost();
        int id = mode == ServerMode.MANAGED
                ? R.string.managed_login_server : R.string.manual_login_server;
        return getString(id);
    }

    /**
     * Builds an explicit up and down chain over the visible fields. When not manual, the hidden
     * server field is left out and the chain starts at index 1. Example, non-manual: etUser moves
     * up to itself, because max(1, 0) is 1, and down to etPass; btnDisplayMode moves down to
     * itself. Both ends of the chain stop on themselves.
     */
    private void displayServerMode() {
        boolean manual = serverMode == ServerMode.MANUAL;
        if (TvPanel.enabled(this)) {
            View[] fields = {
                    binding.etServer, binding.etUser, binding.etPass,
                    binding.btnLogin, binding.toggleServer, binding.btnDisplayMode
            };
            for (int i = manual ? 0 : 1; i < fields.length; i++) {
                fields[i].setNextFocusUpId(
                        fields[Math.max(manual ? 0 : 1, i - 1)].getId());
                fields[i].setNextFocusDownId(
                        fields[Math.min(fields.length - 1, i + 1)].getId());
            }
        }
        // The scan button sits above the first visible field, so it is linked to that field in
        // both directions.
        if (scan != null) {
            View first = manual ? binding.etServer : binding.etUser;
            first.setNextFocusUpId(scan.getId());
            scan.setNextFocusDownId(first.getId());
            scan.setNextFocusForwardId(first.getId());
        }
        // The notice is hidden only in PRESET mode; manual mode uses its own M3U wording.
        binding.presenceNotice.setVisibility(
                serverMode == ServerMode.PRESET ? View.GONE : View.VISIBLE);
        binding.presenceNotice.setText(manual
                ? "Collez le lien M3U de votre abonnement. La session sera visible dans l’admin La Formule avec votre identifiant, votre appareil et son IP publique."
                : getText(R.string.presence_notice));
        binding.etServer.setHint("Lien M3U ou adresse du serveur");
        binding.btnLogin.setText(manual ? "Ouvrir ma session M3U" : "Se connecter");
        binding.etServer.setVisibility(manual ? View.VISIBLE : View.GONE);
        // Without a preset server the toggle switches only between MANUAL and MANAGED; otherwise
        // it names the current choice and opens the full list.
        if (presetServer.isEmpty()) {
            binding.toggleServer.setText(manual
                    ? getString(R.string.auth38_managed_connection)
                    : "Créer une session avec un lien M3U");
        } else {
            binding.toggleServer.setText(getString(
                    R.string.change_login_server, serverLabel(serverMode)));
        }
    }

    /**
     * The checked index is serverMode.ordinal(), which lines up with the order of
     * ServerMode.values() used for the labels.
     */
    private void chooseServer() {
        if (presetServer.isEmpty()) {
            switchServer(serverMode == ServerMode.MANUAL ? ServerMode.MANAGED
                    : ServerMode.MANUAL);
            return;
        }
        ServerMode[] modes = ServerMode.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) labels[i] = serverLabel(modes[i]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_login_server)
                .setSingleChoiceItems(labels, serverMode.ordinal(), (dialog, which) -> {
                    dialog.dismiss();
                    switchServer(modes[which]);
                })
                .show();
    }

    /**
     * Selecting the current mode again does nothing. Cancelling pending authentication first keeps
     * a reply meant for the old mode from completing after the switch. Focus then goes to the
     * first visible field.
     */
    private void switchServer(ServerMode mode) {
        if (serverMode == mode) return;
        viewModel.cancelPendingAuthentication();
        serverMode = mode;
        displayServerMode();
        (mode == ServerMode.MANUAL ? binding.etServer : binding.etUser).requestFocus();
    }

    /**
     * Nothing is sent unless secure storage is available. Preset and managed modes need only the
     * username and password. Manual mode accepts a full M3U link, a server address, or both along
     * with the typed fields. It then requires an http or https URL after cleaning, and non-empty
     * credentials.
     */
    private void attemptLogin() {
        hideKeyboard();
        if (sessionManager == null || !sessionManager.isSecure()) {
            showError(SECURE_STORAGE_MESSAGE);
            return;
        }
        String server = binding.etServer.getText().toString().trim();
        // The username is kept untrimmed only for a manual login carrying a draft playlist.
        String username = serverMode == ServerMode.MANUAL
                && viewModel.draftPlaylist != null
                ? binding.etUser.getText().toString()
                : binding.etUser.getText().toString().trim();
        // The password is never trimmed, in any mode.
        String password = binding.etPass.getText().toString();
        if (serverMode != ServerMode.MANUAL) {
            if (username.isEmpty() || password.isEmpty()) {
                showError("Identifiant et mot de passe requis");
                return;
            }
            if (serverMode == ServerMode.PRESET) {
                viewModel.login(presetServer, username, password);
            } else {
                viewModel.resolve(username, password, DevicePresence.installation(this));
            }
            return;
        }
        // A full M3U link goes through m3uForm.finishEntry, which may rewrite the three fields, so
        // they are read again below without trimming.
        if (UrlParser.isFullM3uUrl(server)) {
            if (!m3uForm.finishEntry(server)) {
                showError("Lien M3U incomplet ou invalide. Vérifiez l’adresse, username et password.");
                return;
            }
            server = binding.etServer.getText().toString();
            username = binding.etUser.getText().toString();
            password = binding.etPass.getText().toString();
        }
        String clean = UrlParser.cleanServerUrl(server);
        // The "http" prefix check accepts both http and https addresses.
        if (clean.isEmpty() || !clean.startsWith("http")) {
            showError("URL invalide");
            return;
        }
        if (username.isEmpty() || password.isEmpty()) {
            showError("Identifiant et mot de passe requis");
            return;
        }
        binding.tvError.setVisibility(View.GONE);
        viewModel.loginAndLink(clean, username, password,
                m3uForm.playlistFor(clean, username, password),
                DevicePresence.installation(this), true);
    }

    /**
     * Reused for local validation errors as well as errors from the view model.
     */
    private void showError(String message) {
        binding.tvError.setText(message);
        binding.tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Only acts when some view holds focus, because its window token is needed to hide the
     * keyboard.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
