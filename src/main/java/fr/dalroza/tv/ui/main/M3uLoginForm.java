/*
 * Watches the server field of the login form and, when an M3U playlist URL is entered, splits it
 * into server, username and password fields. The full normalized URL is kept as a draft on the
 * view model; the updating flag stops the form's own setText calls from re-entering the watcher.
 * Editing the server text away from the draft drops the draft along with any credentials it filled
 * in. finishEntry() runs the same fill when entry is finished, and playlistFor() rebuilds the
 * playlist URL from the draft.
 */
package fr.dalroza.tv.ui.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import fr.dalroza.tv.databinding.ActivityMainBinding;
import fr.dalroza.tv.utils.UrlParser;

import okhttp3.HttpUrl;

final class M3uLoginForm implements TextWatcher {
    private final ActivityMainBinding fields;
    private final AuthViewModel model;
    private boolean updating;
    private boolean bulkEdit;

    M3uLoginForm(ActivityMainBinding fields, AuthViewModel model) {
        this.fields = fields;
        this.model = model;
        fields.etServer.addTextChangedListener(this);
        // Registered before the draft is restored, so setText runs afterTextChanged and fills the
        // other fields again.
        if (model.draftPlaylist != null) fields.etServer.setText(model.draftPlaylist);
    }

    @Override
    public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence value, int start, int before, int count) {
        // More than one character inserted in one change marks a paste, which afterTextChanged
        // then rewrites to the cleaned server URL.
        if (!updating) bulkEdit = count > 1;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (updating) return;
        String entry = editable.toString().trim();
        if (UrlParser.isFullM3uUrl(entry) && fill(entry, bulkEdit)) return;
        // The draft survives only while the field still shows its cleaned server URL.
        if (model.draftPlaylist != null
                && !entry.equals(UrlParser.cleanServerUrl(model.draftPlaylist))) {
            String oldPlaylist = model.draftPlaylist;
            model.draftPlaylist = null;
            // Fields are cleared only if they still hold the draft's values, so credentials the
            // user typed are kept.
            clearIfEqual(fields.etUser, UrlParser.extractUsername(oldPlaylist));
            clearIfEqual(fields.etPass, UrlParser.extractPassword(oldPlaylist));
        }
    }

    private static void clearIfEqual(EditText field, String old) {
        if (field.getText().toString().equals(old)) field.setText("");
    }

    boolean fill(String entry, boolean normalize) {
        String normalized = UrlParser.normalizePlaylist(entry);
        HttpUrl parsed = HttpUrl.parse(normalized);
        // Rejected if it can't be parsed or carries credentials in the user-info part, since only
        // query credentials are split out.
        if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()) return false;
        String username = UrlParser.extractUsername(normalized);
        String password = UrlParser.extractPassword(normalized);
        if (username.isEmpty() || password.isEmpty()) return false;
        updating = true;
        try {
            model.draftPlaylist = normalized;
            fields.etUser.setText(username);
            fields.etPass.setText(password);
            if (normalize) fields.etServer.setText(UrlParser.cleanServerUrl(normalized));
        } finally {
            updating = false;
        }
        return true;
    }

    boolean finishEntry(String entry) {
        if (model.draftPlaylist != null
                && UrlParser.normalizePlaylist(entry).equals(model.draftPlaylist)) {
            fields.etServer.setText(UrlParser.cleanServerUrl(model.draftPlaylist));
            return true;
        }
        return fill(entry, true);
    }

    /**
     * Returns null unless the server still matches the draft and the draft ends in playlist.php or
     * get.php. Changed credentials replace the query parameters: a draft with
     * username=a&password=b and username c becomes username=c&password=b.
     */
    String playlistFor(String server, String username, String password) {
        String draft = model.draftPlaylist;
        if (draft == null || !server.equals(UrlParser.cleanServerUrl(draft))) return null;
        HttpUrl parsed = HttpUrl.parse(draft);
        if (parsed == null) return null;
        String endpoint = parsed.pathSegments().get(parsed.pathSize() - 1);
        if (!"playlist.php".equalsIgnoreCase(endpoint)
                && !"get.php".equalsIgnoreCase(endpoint)) return null;
        boolean sameUsername = username.equals(UrlParser.extractUsername(draft));
        boolean samePassword = password.equals(UrlParser.extractPassword(draft));
        if (sameUsername && samePassword) return draft;
        HttpUrl.Builder edited = parsed.newBuilder();
        if (!sameUsername) edited.setQueryParameter("username", username);
        if (!samePassword) edited.setQueryParameter("password", password);
        return edited.build().toString();
    }
}
