/*
 * Signs in against a provider server using up to three chained requests. An optional gateway
 * lookup first maps the credentials to a server address. The provider authentication follows. When
 * a link device is given, a gateway link registration runs only after authentication succeeds. The
 * outcome is published through the three LiveData fields, and the getters expose the account,
 * playlist URL, presence and managed flag once isSuccess turns true. Every entry point begins with
 * beginAttempt, which cancels in-flight calls. The call and resolution fields hold the only
 * requests whose callbacks may act, so stale responses are dropped by identity. LiveData is
 * updated with setValue, so calls and callbacks must run on the main thread.
 */
package fr.dalroza.tv.ui.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import fr.dalroza.tv.data.remote.RetrofitClient;
import fr.dalroza.tv.data.remote.XtreamApi;
import fr.dalroza.tv.data.remote.model.AuthResponse;
import fr.dalroza.tv.domain.model.Account;
import fr.dalroza.tv.utils.SafeErrors;

import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Contrôleur de connexion. Seule la requête courante peut modifier
 * l’interface ou la session ; les réponses des requêtes remplacées ou
 * annulées sont ignorées.
 */
public class AuthViewModel extends ViewModel {

    /**
     * Base address passed to apiFactory for the gateway lookup and the link registration. Provider
     * authentication instead uses the host being signed into.
     */
    private static final String GATEWAY =
            "https://gateway.example/";

    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isSuccess = new MutableLiveData<>(false);
    public final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);

    /**
     * Maps a base URL to an API. The package-private constructor accepts any factory, while the
     * public one uses RetrofitClient::create.
     */
    private final Function<String, XtreamApi> apiFactory;
    /**
     * call is the current provider authentication, and resolution is the current gateway request,
     * either a lookup or a link. A callback acts only while its own Call is still the one stored
     * here.
     */
    private Call<AuthResponse> call;
    private Call<ResolvedPortal> resolution;
    private Account authenticatedAccount;
    /**
     * A non-null linkDevice makes a successful authentication continue into linkValidated.
     * createLink is sent with it as "1" or "0".
     */
    private String linkDevice;
    private boolean createLink;
    String draftPlaylist;
    private String playlistUrl;
    private String presence;
    /**
     * True only when the authenticated server came from a gateway lookup and no link was
     * requested.
     */
    private boolean managed;

    AuthViewModel(Function<String, XtreamApi> apiFactory) {
        this.apiFactory = apiFactory;
    }

    public boolean isLinkedSource() { return linkDevice != null; }
    public String getPlaylistUrl() { return playlistUrl; }
    public String getPresence() { return presence; }
    public boolean isManaged() { return managed; }

    /** Résout le portail via la passerelle à partir des identifiants. */
    public void resolve(String user, String pass) {
        resolve(user, pass, null);
    }

    /** Résolution avec code d’installation optionnel. */
    public void resolve(String user, String pass, String installation) {
        beginAttempt();
        try {
            Call<ResolvedPortal> request = apiFactory.apply(GATEWAY)
                    .resolve(user, pass, installation);
            // Stored before enqueue so the callback's identity check matches this request.
            resolution = request;
            request.enqueue(new Callback<ResolvedPortal>() {
                @Override
                public void onResponse(Call<ResolvedPortal> call,
                                       Response<ResolvedPortal> response) {
                    try {
                        if (call != resolution || call.isCanceled()) return;
                        ResolvedPortal portal = response.body();
                        if (response.isSuccessful() && portal != null
                                && portal.server != null
                                && (portal.server.startsWith("https://")
                                || portal.server.startsWith("http://"))) {
                            // resolution is cleared before authenticate runs, so authenticate's
                            // finally block sees null and can end the loading state. presence
                            // survives because authenticate does not call beginAttempt.
                            resolution = null;
                            presence = portal.presence;
                            authenticate(portal.server, user, pass,
                                    true);
                        } else {
                            isLoading.setValue(false);
                            errorMessage.setValue(httpError(
                                    response.code()));
                        }
                    } finally {
                        // Closing the error body in finally releases the connection even on the
                        // early stale return.
                        if (response.errorBody() != null)
                            response.errorBody().close();
                    }
                }

                @Override
                public void onFailure(Call<ResolvedPortal> call, Throwable error) {
                    if (call != resolution || call.isCanceled()) return;
                    isLoading.setValue(false);
                    errorMessage.setValue("Passerelle LaFormule inaccessible. "
                            + "Réessayez.");
                }
            });
        } catch (Exception exception) {
            isLoading.setValue(false);
            errorMessage.setValue("Passerelle LaFormule inaccessible. "
                    + "Réessayez.");
        }
    }

    public AuthViewModel() {
        this(RetrofitClient::create);
    }

    public Account getAuthenticatedAccount() {
        return authenticatedAccount;
    }

    public void login(String host, String username, String password) {
        login(host, username, password, null);
    }

    public void login(String host, String username, String password,
                      String playlistUrl) {
        // beginAttempt nulls playlistUrl, so the new value must be assigned after it.
        beginAttempt();
        this.playlistUrl = playlistUrl;
        authenticate(host, username, password, false);
    }

    /**
     * L’identifiant lié n’est envoyé à la passerelle qu’après une
     * authentification fournisseur réussie.
     */
    public void loginAndLink(String host, String username, String password,
                             String playlistUrl, String linkDevice,
                             boolean create) {
        // These fields are set after beginAttempt, which clears linkDevice and playlistUrl.
        beginAttempt();
        this.linkDevice = linkDevice;
        this.createLink = create;
        this.playlistUrl = playlistUrl;
        authenticate(host, username, password, false);
    }

    /**
     * Reached only from a successful authentication while linkDevice is set. The account and
     * presence are stored only when the gateway returns a non-empty presence. Until then,
     * isLoading stays true.
     */
    private void linkValidated(Account account) {
        try {
            Call<ResolvedPortal> request = apiFactory.apply(GATEWAY)
                    .linkSession(account.getServer(), account.getUsername(),
                            account.getPassword(), linkDevice,
                            createLink ? "1" : "0");
            // Assigning resolution here makes the enclosing authenticate finally block, which runs
            // after this method returns, leave isLoading true.
            resolution = request;
            request.enqueue(new Callback<ResolvedPortal>() {
                @Override public void onResponse(Call<ResolvedPortal> linked,
                        Response<ResolvedPortal> response) {
                    try {
                        if (resolution != linked || linked.isCanceled()) return;
                        resolution = null;
                        isLoading.setValue(false);
                        ResolvedPortal portal = response.body();
                        if (!response.isSuccessful() || portal == null
                                || portal.presence == null
                                || portal.presence.isEmpty()) {
                            // Only 403, 409 and 429 get specific messages. Any other failure,
                            // including a 200 reply with empty presence, gets the generic
                            // registration message.
                            int code = response.code();
                            errorMessage.setValue(
                                    code == 403
                                            ? "Session refusée. Contactez "
                                            + "votre administrateur."
                                            : code == 409
                                            ? "Ces identifiants sont déjà "
                                            + "associés à un autre serveur."
                                            : code == 429
                                            ? "Trop de tentatives. Réessayez "
                                            + "dans quelques minutes."
                                            : "Enregistrement auprès de La "
                                            + "Formule indisponible. "
                                            + "Réessayez.");
                            return;
                        }
                        authenticatedAccount = account;
                        presence = portal.presence;
                        isSuccess.setValue(true);
                    } finally {
                        if (response.errorBody() != null) {
                            response.errorBody().close();
                        }
                    }
                }

                @Override public void onFailure(Call<ResolvedPortal> linked,
                                                Throwable error) {
                    if (resolution != linked || linked.isCanceled()) return;
                    resolution = null;
                    linkUnavailable();
                }
            });
        } catch (RuntimeException exception) {
            linkUnavailable();
        }
    }

    /**
     * Tells the user the subscription itself was accepted, since this path follows a successful
     * authentication.
     */
    private void linkUnavailable() {
        isLoading.setValue(false);
        errorMessage.setValue("L’abonnement est valide, mais "
                + "l’enregistrement auprès de La Formule a échoué. "
                + "Réessayez.");
    }

    /**
     * Cancels first, so callbacks of earlier requests fail their identity check. It then clears
     * every result except createLink, which is read only alongside a non-null linkDevice.
     */
    private void beginAttempt() {
        cancelRequests();
        linkDevice = null;
        managed = false;
        presence = null;
        playlistUrl = null;
        authenticatedAccount = null;
        isLoading.setValue(true);
        errorMessage.setValue(null);
        isSuccess.setValue(false);
    }

    /** Annule la demande en cours et réinitialise l’état de connexion. */
    public void cancelPendingAuthentication() {
        cancelRequests();
        linkDevice = null;
        managed = false;
        presence = null;
        playlistUrl = null;
        authenticatedAccount = null;
        isLoading.setValue(false);
        errorMessage.setValue(null);
        isSuccess.setValue(false);
    }

    /**
     * Both fields are nulled before cancel(), so any callback for these calls finds itself no
     * longer current, on top of the isCanceled check.
     */
    private void cancelRequests() {
        Call<AuthResponse> pending = call;
        Call<ResolvedPortal> linking = resolution;
        call = null;
        resolution = null;
        if (pending != null) pending.cancel();
        if (linking != null) linking.cancel();
    }

    /**
     * resolvedPortal marks a host obtained from the gateway lookup and becomes managed on direct
     * success.
     */
    private void authenticate(String host, String username, String password,
                              boolean resolvedPortal) {
        Call<AuthResponse> request;
        try {
            // Any exception while building the request is reported as a malformed URL. In that
            // case call is left unchanged and the request is never sent.
            request = apiFactory.apply(host)
                    .authenticate(username, password);
            call = request;
        } catch (Exception exception) {
            isLoading.setValue(false);
            errorMessage.setValue("URL mal formée");
            return;
        }
        request.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call,
                                   Response<AuthResponse> response) {
                // A stale or cancelled response still has its error body closed before it is
                // ignored.
                if (call.isCanceled() || AuthViewModel.this.call != call) {
                    if (response.errorBody() != null) {
                        response.errorBody().close();
                    }
                    return;
                }
                try {
                    if (!response.isSuccessful()) {
                        errorMessage.setValue(httpError(response.code()));
                        return;
                    }

                    AuthResponse body = response.body();
                    AuthResponse.UserInfo userInfo = body == null
                            ? null : body.getUserInfo();
                    if (userInfo == null) {
                        errorMessage.setValue(
                                "Réponse de connexion inexploitable. "
                                        + "Réessayez.");
                        return;
                    }

                    // Status is compared case-insensitively. Active with auth 1 succeeds. Expired,
                    // Disabled, Banned or Inactive give the inactive message whatever auth says.
                    // Any other status with auth 1 counts as an unusable reply, and everything
                    // else means bad credentials. Example: auth 0 with status "Active" reaches the
                    // last branch.
                    if (userInfo.getAuth() == 1
                            && "Active".equalsIgnoreCase(userInfo.getStatus())) {
                        Account account = new Account(host, username, password);
                        // Without a link device the attempt ends here. Otherwise isSuccess waits
                        // for the gateway link registration.
                        if (linkDevice == null) {
                            authenticatedAccount = account;
                            managed = resolvedPortal;
                            isSuccess.setValue(true);
                        } else {
                            linkValidated(account);
                        }
                    } else if ("Expired".equalsIgnoreCase(userInfo.getStatus())
                               || "Disabled".equalsIgnoreCase(userInfo.getStatus())
                            || "Banned".equalsIgnoreCase(userInfo.getStatus())
                            || "Inactive".equalsIgnoreCase(userInfo.getStatus())) {
                        errorMessage.setValue(
                                "Abonnement inactif ou expiré. Vérifiez "
                                        + "auprès de votre fournisseur.");
                    } else if (userInfo.getAuth() == 1) {
                        errorMessage.setValue(
                                "Réponse de connexion inexploitable. "
                                        + "Réessayez.");
                    } else {
                        errorMessage.setValue(
                                "Identifiants incorrects ou accès refusé.");
                    }
                } finally {
                    // Un enregistrement encore en cours garde l'indicateur
                    // de chargement actif.
                    if (resolution == null) {
                        isLoading.setValue(false);
                    }
                    if (response.errorBody() != null) {
                        response.errorBody().close();
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable error) {
                // The failure message is passed through SafeErrors.publicMessage, with "Erreur
                // réseau" supplied as the fallback.
                if (call.isCanceled() || AuthViewModel.this.call != call) return;
                isLoading.setValue(false);
                errorMessage.setValue(SafeErrors.publicMessage(
                        error.getMessage(), "Erreur réseau"));
            }
        });
    }

    /**
     * The checks run in order, so 504 gets the timeout message before the general 500-and-above
     * case, and 503 gets the unavailable message. Any code not listed, including 2xx, falls
     * through to the message that quotes the code.
     */
    private static String httpError(int code) {
        if (code == 401 || code == 403) {
            return "Accès refusé. Vérifiez vos identifiants ou votre "
                    + "abonnement.";
        }
        if (code == 429) {
            return "Le fournisseur limite temporairement les connexions. "
                    + "Réessayez plus tard.";
        }
        if (code == 408 || code == 504) {
            return "Le serveur ne répond pas à temps. Réessayez.";
        }
        if (code >= 500) {
            return "Le serveur du fournisseur est temporairement "
                    + "indisponible. Réessayez plus tard.";
        }
        if (code == 404) {
            return "Service de connexion introuvable. Vérifiez l’URL du "
                    + "serveur.";
        }
        return "Connexion refusée par le serveur (HTTP " + code + ").";
    }

    /**
     * Cancels and nulls both requests, so any callback arriving afterwards fails its identity
     * check and changes nothing.
     */
    @Override
    protected void onCleared() {
        cancelRequests();
        super.onCleared();
    }
}
