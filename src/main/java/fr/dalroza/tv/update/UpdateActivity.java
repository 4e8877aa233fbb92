/*
 * Runs the update screen from the shared UpdateManager. render reads the manager's state and sets
 * the title, release notes, progress bar, action button and status text to match it. It runs on
 * create, whenever the window gains focus, and after each user action. The action button re-checks
 * for updates, starts preparing the installer, or opens the unknown-sources settings. Once a file
 * is ready, it goes to the package installer through a FileProvider URI. installWhenReady and
 * automaticHash survive recreation, so the automatic start of a startup check runs only once per
 * release hash.
 */
package fr.dalroza.tv.update;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import fr.dalroza.tv.App;
import fr.dalroza.tv.R;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.main.MainActivity;

public final class UpdateActivity extends DisplayActivity {
  /**
   * Request code that onActivityResult uses to recognize the return from the install-permission
   * settings screen.
   */
  private static final int INSTALL_PERMISSION = 21;
  static final String EXTRA_STARTUP = "startup_update_check";
  private UpdateManager manager;
  private TextView title, notes, status;
  private Button action;
  private ProgressBar progress;
  /**
   * Set when the installer should launch as soon as a file is ready; cleared when it launches or
   * when the download fails.
   */
  private boolean installWhenReady;
  /**
   * shownHash is the release whose notes are on screen, so the notes are rewritten and focus is
   * taken only when the release changes. automaticHash is the release for which the automatic
   * startup path has already run.
   */
  private String installerMessage, shownHash, automaticHash;

  boolean isStartupCheck() { return getIntent().getBooleanExtra(EXTRA_STARTUP, false); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_app_update);
    TelevisionFocus.install(getWindow());
    TvPanel.padContent(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    manager = ((App) getApplication()).getUpdates();
    title = findViewById(R.id.updateTitle);
    notes = findViewById(R.id.updateNotes);
    status = findViewById(R.id.updateStatus);
    action = findViewById(R.id.updateAction);
    progress = findViewById(R.id.updateProgress);
    installWhenReady = state != null && state.getBoolean("installWhenReady");
    automaticHash = state == null ? null : state.getString("automaticHash");
    // Clears any earlier installer message first. With no update required, the click re-runs the
    // check; otherwise it downloads when install permission is granted, or else opens the
    // settings.
    action.setOnClickListener(v -> {
      installerMessage = null;
      if (!manager.required()) manager.refresh();
      else if (getPackageManager().canRequestPackageInstalls()) requestDownload();
      else openPermissionSettings();
    });
    findViewById(R.id.updateExit).setOnClickListener(v -> leaveUpdate());
    render();
  }

  void render() {
    // Guards against calls before onCreate has set the manager or after the activity has started
    // finishing.
    if (manager == null || isFinishing()) return;
    // A startup check waits until the manager's startup policy is ready.
    boolean startupPending = isStartupCheck() && !manager.startupPolicyReady();
    boolean update = !startupPending && manager.required();
    UpdateRelease release = manager.release;
    ((Button) findViewById(R.id.updateExit)).setText(
        manager.required() && manager.release.critical ? "Quitter" : "Continuer dans l’application");
    title.setText(update ? R.string.update_required_title : R.string.update_check_title);
    notes.setVisibility(update ? View.VISIBLE : View.GONE);
    boolean noteUpdate = update && !release.sha256.equals(shownHash);
    if (noteUpdate) {
      shownHash = release.sha256;
      notes.setText(getString(R.string.update_notes, release.versionName,
          "• " + TextUtils.join("\n• ", release.notes)));
    }
    // The progress bar shows while the startup policy is pending, while a download runs, or while
    // a check is still in progress with no failure. The action button is disabled whenever it
    // shows.
    boolean showProgress = startupPending || manager.downloading || (!update && !manager.checkFailed);
    progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    progress.setIndeterminate(!manager.downloading);
    if (manager.downloading) progress.setProgress(manager.progress);
    action.setVisibility(update || manager.checkFailed ? View.VISIBLE : View.GONE);
    action.setEnabled(!showProgress);
    if (noteUpdate && !action.isInTouchMode()) action.requestFocus();
    action.setText(update && !manager.downloadFailed
        ? R.string.update_action : R.string.update_retry);
    // Status text priority: the installer message first, then the check state, then download
    // progress, then download failure, which also cancels a pending install, and finally the
    // required-update text.
    if (installerMessage != null) status.setText(installerMessage);
    else if (!update) status.setText(manager.checkFailed
        ? R.string.update_check_error : R.string.update_checking);
    else if (manager.downloading) status.setText(getString(R.string.update_downloading, manager.progress));
    else if (manager.downloadFailed) {
      installWhenReady = false;
      status.setText(R.string.update_download_error);
    } else status.setText(R.string.update_required_body);
    // The automatic path runs only for a startup check, with window focus, and once per release
    // hash.
    if (update && isStartupCheck() && !manager.checkFailed && hasWindowFocus()
        && !release.sha256.equals(automaticHash)) {
      automaticHash = release.sha256;
      // Install automatically only when the installer permission is already granted;
      // otherwise just start the download.
      installWhenReady |= getPackageManager().canRequestPackageInstalls();
      // Starts preparation and returns; the launch happens on a later render, once the manager has
      // a ready file.
      if (manager.ready == null && !manager.downloading && !manager.downloadFailed) {
        manager.prepareInstaller();
        return;
      }
    }
    // Requiring window focus keeps the installer from opening while another window, such as the
    // settings screen, covers this one.
    if (update && installWhenReady && manager.ready != null && hasWindowFocus()) launchInstaller();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) render();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("installWhenReady", installWhenReady);
    state.putString("automaticHash", automaticHash);
  }

  private void leaveUpdate() {
    // A release that is no longer required, or is not critical, is postponed and the app
    // continues; a required critical release closes the whole task instead.
    if (!manager.required() || !manager.release.critical) {
      manager.later();
      continueToApp();
      return;
    }
    finishAndRemoveTask();
  }

  @Override public void onBackPressed() { leaveUpdate(); }

  private void requestDownload() {
    installWhenReady = true;
    // If a file is already prepared, render launches it at once, provided the window has focus.
    if (manager.ready == null) manager.prepareInstaller();
    else render();
  }

  private void openPermissionSettings() {
    try {
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
          .setData(Uri.parse("package:" + getPackageName()));
      startActivityForResult(settings, INSTALL_PERMISSION);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // If no settings screen can be opened, the permission message is shown instead.
      installerMessage = getString(R.string.update_permission);
      render();
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, and also does nothing if the update stopped being required
    // while the settings screen was open.
    if (request != INSTALL_PERMISSION || !manager.required()) return;
    if (getPackageManager().canRequestPackageInstalls()) {
      requestDownload();
    } else {
      installerMessage = getString(R.string.update_permission);
      render();
    }
  }

  private void launchInstaller() {
    // Cleared first so that later renders do not open the installer a second time.
    installWhenReady = false;
    if (!getPackageManager().canRequestPackageInstalls()) {
      openPermissionSettings();
      return;
    }
    // The authority is the package name plus ".updates". Read access to the URI is granted to the
    // installer through the flag and the clip data.
    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", manager.ready);
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive");
    intent.setClipData(ClipData.newRawUri("SampleApp", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(intent);
      installerMessage = getString(R.string.update_installer_opened);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      installerMessage = getString(R.string.update_installer_error);
    }
    // Status is set directly here, without a full render.
    status.setText(installerMessage);
  }

  void continueToApp() {
    if (isFinishing()) return;
    // MainActivity is started for a startup check, or when this activity is the task root, so
    // leaving does not end with an empty task.
    if (isStartupCheck() || isTaskRoot()) startActivity(new Intent(this, MainActivity.class));
    finish();
  }
}
