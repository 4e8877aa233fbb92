/*
 * Gives typed access to the activity_main layout's nine child views: the server, user and password
 * fields, the login, display-mode and server-toggle buttons, the progress bar and two text views.
 * inflate creates the tree and passes it to bind. bind fetches every view by ID and only then
 * calls the private constructor, so a returned instance never has a null field. The root is held
 * privately and handed out by getRoot as a ScrollView.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.dalroza.tv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDisplayMode;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final EditText etPass;

  @NonNull
  public final EditText etServer;

  @NonNull
  public final EditText etUser;

  @NonNull
  public final TextView presenceNotice;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button toggleServer;

  @NonNull
  public final TextView tvError;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnDisplayMode,
      @NonNull Button btnLogin, @NonNull EditText etPass, @NonNull EditText etServer,
      @NonNull EditText etUser, @NonNull TextView presenceNotice, @NonNull ProgressBar progressBar,
      @NonNull Button toggleServer, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnDisplayMode = btnDisplayMode;
    this.btnLogin = btnLogin;
    this.etPass = etPass;
    this.etServer = etServer;
    this.etUser = etUser;
    this.presenceNotice = presenceNotice;
    this.progressBar = progressBar;
    this.toggleServer = toggleServer;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created without a parent and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached by this inflate call; passing parent only supplies layout params,
    // and the optional addView below keeps the value handed to bind equal to the inflated root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its ID for the error message.
    int id;
    // Nine lookups run in alphabetical ID order from btnDisplayMode to tvError. The id variable is
    // reassigned before each one, so at any break it holds exactly the ID that failed. For
    // instance, a layout lacking etUser passes the first four checks and stops at the fifth, with
    // id set to R.id.etUser.
    missingId: {
      id = R.id.btnDisplayMode;
      Button btnDisplayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnDisplayMode == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPass;
      EditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etServer;
      EditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.etUser;
      EditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.presenceNotice;
      TextView presenceNotice = ViewBindings.findChildViewById(rootView, id);
      if (presenceNotice == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toggleServer;
      Button toggleServer = ViewBindings.findChildViewById(rootView, id);
      if (toggleServer == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      return new ActivityMainBinding((ScrollView) rootView, btnDisplayMode, btnLogin, etPass,
          etServer, etUser, presenceNotice, progressBar, toggleServer, tvError);
    }
    // Reached only through a break. getResourceName resolves id against the root's resources to
    // produce the name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
