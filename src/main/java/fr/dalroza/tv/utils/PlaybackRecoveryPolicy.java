/*
 * Gives each playback failure kind a user-facing message and a retry flag, maps player error codes
 * and HTTP statuses onto those kinds, and counts automatic retries per instance. Callers ask
 * nextDelay for the wait, spend a retry with takeAutomaticAttempt, and call reset to start
 * counting again.
 */
package fr.dalroza.tv.utils;

public final class PlaybackRecoveryPolicy {
    public static final long STABLE_PLAYBACK_MS = 30_000L;
    public static final int MAX_AUTOMATIC_RETRIES = 2;

    public enum Failure {
        SCREEN_LIMIT("Deux lectures sont déjà en cours sur cet accès. Arrêtez-en une, puis réessayez.", false),
        PLAYBACK_CHECK("Impossible de vérifier les écrans disponibles. Réessayez.", false),
        PLAYBACK_ACCESS("Cet accès n’est plus autorisé. Vérifiez votre abonnement ou reconnectez-vous.", false),
        NETWORK("Connexion interrompue. Vérifiez le Wi-Fi ou les données mobiles.", true),
        LIVE_WINDOW("Le direct a pris du retard. Reconnexion au programme en cours.", true),
        ACCESS("Accès au flux refusé. Vérifiez votre compte ou votre abonnement auprès de la source.", false),
        UNAVAILABLE("Ce flux est introuvable ou a été retiré de la source.", false),
        RATE_LIMIT("La source limite les connexions. Attendez avant de réessayer.", false),
        SOURCE("La source ne peut pas fournir ce flux pour le moment.", false),
        FORMAT("Le lecteur ne peut pas ouvrir ce format ou cette protection de contenu.", false),
        SECURITY("La connexion à cette source est refusée par les règles de sécurité du réseau.", false),
        OTHER("La lecture a échoué. Réessayez ou choisissez un autre contenu.", false);

        public final String message;
        public final boolean retryable;

        Failure(String message, boolean retryable) {
            this.message = message;
            this.retryable = retryable;
        }
    }

    /**
     * Counts retries already spent. Only takeAutomaticAttempt raises it and only reset clears it.
     */
    private int attempts;

    public long nextDelay(Failure failure) {
        // Only NETWORK and LIVE_WINDOW are retryable. Without changing state, the first retry
        // waits 1500 ms and the second 4000 ms. Once two are spent, -1 means no retry.
        if (failure == null || !failure.retryable || attempts >= MAX_AUTOMATIC_RETRIES) return -1;
        return attempts == 0 ? 1_500L : 4_000L;
    }

    /**
     * Two NETWORK failures in a row return true twice. The third returns false and leaves attempts
     * at 2 until reset.
     */
    public boolean takeAutomaticAttempt(Failure failure) {
        if (nextDelay(failure) < 0) return false;
        attempts++;
        return true;
    }

    public int attempts() { return attempts; }

    public void reset() { attempts = 0; }

    public static Failure classify(int errorCode, int httpStatus, boolean networkCause) {
        // HTTP statuses are checked before player codes. So any other positive status, such as
        // 500, becomes SOURCE whatever errorCode holds.
        if (httpStatus == 429) return Failure.RATE_LIMIT;
        if (httpStatus == 401 || httpStatus == 403) return Failure.ACCESS;
        if (httpStatus == 404 || httpStatus == 410) return Failure.UNAVAILABLE;
        if (httpStatus > 0) return Failure.SOURCE;
        if (errorCode == 1002) return Failure.LIVE_WINDOW;
        if (errorCode == 2007) return Failure.SECURITY;
        if (errorCode == 2006) return Failure.ACCESS;
        if (errorCode == 2005) return Failure.UNAVAILABLE;
        if (errorCode == 2002 || errorCode == 2001) return Failure.NETWORK;
        // With status 0, code 3500 falls in the first range and gives FORMAT.
        if ((errorCode >= 3001 && errorCode <= 4005)
                || (errorCode >= 6000 && errorCode <= 6008)) return Failure.FORMAT;
        // networkCause is used only when no code matched. So code 1002 stays LIVE_WINDOW even with
        // a network cause.
        if (networkCause) return Failure.NETWORK;
        return Failure.OTHER;
    }
}
