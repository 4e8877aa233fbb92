/*
 * Keeps playback resume points in step between two devices on the same private network that share
 * a 20-character pairing key. The device that generates the key listens on a fixed port, and the
 * device where the key and an address are typed connects to it. Each session swaps a random salt
 * and then two AES-GCM messages, each holding up to 80 recent resume cards, under a key derived
 * from the profile scope and the pairing key. Cards that are newer than the local ones are merged
 * into preferences on the UI thread. A shared generation counter and a single worker thread let
 * stop() cancel any running listener or connection.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.EditText;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Synchronisation locale entre deux profils. */
public final class Relais {
    /**
     * Both sides use this port, one to bind and the other to connect.
     */
    static final int PORT = 42182;
    static final SecureRandom rng = new SecureRandom();
    /**
     * One worker thread, so a new resume task waits behind a blocked accept until stop() closes
     * the listener and the loop exits.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The bound listener is kept here so stop() can close it from another thread, which makes the
     * pending accept() throw.
     */
    static volatile ServerSocket socket;
    /**
     * stop() increments this, and each worker compares it with the value it captured at start to
     * detect cancellation.
     */
    static volatile int generation;

    /**
     * Returns the first site-local IPv4 address of an up interface whose name starts with wlan,
     * eth or wifi, or an empty string when there is none or any exception occurs. Callers use it
     * both as a network check and as the bind address.
     */
    static String address() {
        try {
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = item.getName();
                if (!item.isUp() || !(name.startsWith("wlan") || name.startsWith("eth") ||
                    name.startsWith("wifi"))) continue;
                for (InetAddress value : Collections.list(item.getInetAddresses())) {
                    if (value instanceof Inet4Address && value.isSiteLocalAddress())
                        return value.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    static String random() {
        // These 32 symbols leave out I, O, 0 and 1, so 20 draws give 100 bits and always pass the
        // [A-Z2-9]{20} check in the entry dialog.
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 20; i++) out.append(letters.charAt(rng.nextInt(letters.length())));
        return out.toString();
    }

    /**
     * Which options appear depends on the preferences: no key means unpaired, a key without a peer
     * means this side listens, and a key with a peer means this side connects.
     */
    static void configure(Activity a) {
        SharedPreferences pair = Foyer.pref(a, "pair");
        Foyer.Pane pane = new Foyer.Pane(a, "Reprise sur deux appareils");
        pane.note("Même compte TV et même réseau privé. Ouvre l’application sur les deux appareils. Les positions les plus récentes seront échangées entre les deux profils choisis.");
        if (pair.contains("key")) {
            String peer = pair.getString("peer", "");
            if (peer.isEmpty()) {
                pane.note("Adresse de cet appareil   " + address());
                // Adds two spaces after every five characters and trims the end, so a 20-character
                // key shows as four groups of five.
                pane.note("Clé à saisir sur le second appareil\n" + pair.getString("key", "")
                        .replaceAll("(.{5})", "$1  ").trim());
            } else pane.note("Appareil associé   " + peer);
            // Stays 0 until exchange() stores the time of the first completed merge.
            long last = pair.getLong("last", 0);
            pane.note(last == 0 ? "En attente de connexion" :
                "Dernier échange   " + DateFormat.format("dd/MM HH:mm", last));
            pane.add("Synchroniser maintenant", () -> {
                // stop() bumps the generation, so any older worker gives up before resume starts a
                // new one.
                stop();
                resume(a);
                Foyer.toast(a, "Recherche de l’autre appareil…");
            });
            pane.add("Arrêter le partage", () -> {
                stop();
                // Clears key, peer and last together, so the next configure() shows the unpaired
                // choices.
                pair.edit().clear().apply();
                Foyer.toast(a, "Partage arrêté");
            });
        } else {
            pane.add("Afficher ma clé de jumelage", () -> {
                // A key is only useful with an address the other device can reach and this one can
                // bind, so no key is created without one.
                if (address().isEmpty()) {
                    Foyer.toast(a, "Connecte-toi au Wi-Fi ou à Ethernet.");
                    return;
                }
                // Storing a key without a peer makes this device the listener, and configure()
                // reopens to show the key and address.
                pair.edit().putString("key", random()).apply();
                resume(a);
                configure(a);
            });
            pane.add("Saisir la clé de l’autre appareil", () -> {
                Foyer.Pane input = new Foyer.Pane(a, "Jumeler ce profil");
                EditText addressInput = input.input("Adresse locale de l’autre appareil", false);
                EditText keyInput = input.input("Clé de 20 caractères", false);
                input.add("Jumeler", () -> {
                    }).setOnClickListener(v -> {
                    String peer = addressInput.getText().toString().trim();
                    // Strips spaces and hyphens and uppercases, so a key typed in its grouped
                    // display form, such as "ABCDE  FGHJK…", still matches.
                    String key = keyInput.getText().toString().replaceAll("[ -]", "")
                        .toUpperCase(Locale.ROOT);
                    if (!peer.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || !key.matches("[A-Z2-9]{20}")) {
                        keyInput.setError("Vérifie l’adresse et la clé");
                        return;
                    }
                    // Storing a peer makes this device the connecting side.
                    pair.edit().putString("key", key).putString("peer", peer).apply();
                    input.win.dismiss();
                    resume(a);
                    Foyer.toast(a, "Connexion en cours…");
                });
                input.show();
            });
        }
        pane.show();
    }

    static synchronized void stop() {
        // The generation changes before the close, so a worker woken by the closed socket already
        // sees that it is stale.
        generation++;
        ServerSocket currentSocket = socket;
        socket = null;
        if (currentSocket != null) {
            try { currentSocket.close(); } catch (IOException ignored) {
            }
        }
    }

    static synchronized void resume(Activity a) {
        stop();
        // No sync runs while Foyer.kid reports true.
        if (Foyer.kid(a)) return;
        SharedPreferences pair = Foyer.pref(a, "pair");
        String key = pair.getString("key", "");
        if (key.length() != 20) return;
        // Scope and id are captured here, and exchange() compares them with the current values to
        // drop a session if the profile changed.
        final String scope = Foyer.scope(a), id = Foyer.id(a), peer = pair.getString("peer", "");
        final int currentGeneration = generation;
        io.execute(() -> {
            // The connecting side makes one attempt per task and reschedules itself afterwards,
            // while the listener loops on accept.
            boolean temporary = !peer.isEmpty();
            try {
                if (address().isEmpty()) return;
                if (peer.isEmpty()) {
                    try (ServerSocket listener = new ServerSocket()) {
                        // Checking and publishing under the class lock means either stop() ran
                        // first and this returns, or stop() later finds the socket and closes it.
                        synchronized (Relais.class) {
                            if (currentGeneration != generation) return;
                            socket = listener;
                        }
                        listener.setReuseAddress(true);
                        // Binds only to the private address, with a backlog of 2.
                        listener.bind(new InetSocketAddress(InetAddress.getByName(address()), PORT), 2);
                        while (currentGeneration == generation) {
                            try (Socket client = listener.accept()) {
                                // Connections from addresses that are not site-local are closed
                                // without an exchange.
                                if (client.getInetAddress().isSiteLocalAddress())
                                    exchange(a, scope, id, key, pair, client, true, currentGeneration);
                            } catch (Exception e) {
                                // A closed listener means the sharing was stopped; otherwise retry shortly.
                                if (listener.isClosed()) break;
                                // A short pause keeps repeated accept failures from spinning the
                                // thread.
                                Thread.sleep(150);
                            }
                        }
                    }
                } else if (InetAddress.getByName(peer).isSiteLocalAddress()) {
                    try (Socket client = new Socket()) {
                        // A connect timeout of 3200 ms; a failure reaches the outer catch and the
                        // 45-second retry.
                        client.connect(new InetSocketAddress(peer, PORT), 3200);
                        exchange(a, scope, id, key, pair, client, false, currentGeneration);
                    }
                }
            } catch (Exception ignored) {
            }
            // Retries only if no stop() happened meanwhile. When it fires after 45000 ms it checks
            // the generation and the activity's liveness again before resuming.
            if (temporary && currentGeneration == generation)
                a.runOnUiThread(() -> a.getWindow().getDecorView().postDelayed(() -> {
                        if (currentGeneration == generation && !a.isFinishing() && !a.isDestroyed())
                            resume(a);
                    }, 45000));
        });
    }

    static byte[] crypt(int mode, byte[] key, byte[] value, byte[] salt, int direction) throws Exception {
        // The 12-byte nonce is taken from SHA-256(salt) at offset direction*12: bytes 0–11 for the
        // first message and 12–23 for the second. The two messages of a session never share a
        // nonce, and the salt also goes in as AAD, so decryption fails with a different salt or a
        // changed tag.
        byte[] local = MessageDigest.getInstance("SHA-256").digest(salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        int position = direction * 12;
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128,
            Arrays.copyOfRange(local, position, position + 12)));
        cipher.updateAAD(salt);
        return cipher.doFinal(value);
    }

    static void exchange(Activity a, String scope, String id, String key, SharedPreferences pair, Socket client,
        boolean host, int generation) throws Exception {
        // A read timeout of 3.5 s keeps a silent peer from holding the only io thread.
        client.setSoTimeout(3500);
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        // The host supplies bytes 0–15 and the client bytes 16–31, and each reads the other half
        // into the same array, so both end with the same 32-byte salt.
        byte[] salt = new byte[32];
        rng.nextBytes(salt);
        if (host) {
            out.write(salt, 0, 16);
            in.readFully(salt, 16, 16);
        } else {
            in.readFully(salt, 0, 16);
            out.write(salt, 16, 16);
        }
        // The 32-byte digest serves as an AES-256 key, so the two devices agree only if both scope
        // and pairing key match. Otherwise decryption throws.
        byte[] material = MessageDigest.getInstance("SHA-256")
            .digest(("lf112." + scope + "." + key).getBytes(StandardCharsets.UTF_8));
        SharedPreferences cards = Foyer.storage(a, "vod-cards", Context.MODE_PRIVATE);
        SharedPreferences positions = Foyer.storage(a, "vod-resume", Context.MODE_PRIVATE);
        // Checked after the salt handshake, so a stale or switched profile ends the session before
        // any card data is sent.
        if (generation != Relais.generation || !id.equals(Foyer.id(a)) || !scope.equals(Foyer.scope(a))) return;
        JSONObject remote = null;
        for (int i = 0; i < 2; i++) {
            // Round 0: the client sends and the host receives. Round 1: the reverse. The round
            // index also selects the nonce half in crypt().
            if (host == (i == 1)) {
                byte[] data = crypt(Cipher.ENCRYPT_MODE, material,
                    send(cards, scope).toString().getBytes(StandardCharsets.UTF_8), salt, i);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } else {
                int size = in.readInt();
                // Fewer than 16 bytes cannot hold the GCM tag, and the upper bound limits the
                // allocation. A size outside that range ends the session silently.
                if (size < 16 || size > 65000) return;
                byte[] data = new byte[size];
                in.readFully(data);
                remote = new JSONObject(new String(crypt(Cipher.DECRYPT_MODE, material, data, salt, i),
                    StandardCharsets.UTF_8));
            }
        }
        if (remote == null || generation != Relais.generation) return;
        JSONObject received = remote;
        a.runOnUiThread(() -> {
            try {
                // The task may run later on the UI thread, so generation, profile and activity
                // state are checked again.
                if (generation != Relais.generation || !id.equals(Foyer.id(a)) ||
                    !scope.equals(Foyer.scope(a)) || a.isFinishing() || a.isDestroyed()) return;
                CinemaCatalog catalog = (CinemaCatalog) Style.field(a, "catalog");
                // Items must resolve in the loaded catalog, so with no catalog nothing merges and
                // "last" is not written.
                if (catalog == null || catalog.size() == 0) return;
                boolean changed;
                Class<?> store = Class.forName("fr.dalroza.tv.utils.PlaybackStore");
                // Merge runs while holding the PlaybackStore Class object, so it is serialized
                // with any code that locks the same object.
                synchronized (store) {
                    changed = merge(cards, positions, scope, received, catalog);
                }
                // Read before "last" is written, so the toast appears only after the first
                // successful exchange.
                boolean first = !pair.contains("last");
                pair.edit().putLong("last", System.currentTimeMillis()).apply();
                if (first) Foyer.toast(a, "Profils jumelés");
                if (changed) Studio.render(a);
            } catch (Exception e) {
                Style.warning("synchronisation", e);
            }
        });
    }

    /**
     * Reads this scope's card map and keeps only movie or episode keys with numeric ids. It sends
     * them newest "at" first and copies only whitelisted fields.
     */
    static JSONObject send(SharedPreferences cards, String scope) throws Exception {
        JSONObject all = new JSONObject(cards.getString("scope-v2:" + scope, "{}"));
        JSONObject out = new JSONObject();
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = all.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.matches("(movie|episode):[0-9]{1,18}") && all.optJSONObject(key) != null) keys.add(key);
        }
        keys.sort((left, right) -> Long.compare(all.optJSONObject(right).optLong("at"),
            all.optJSONObject(left).optLong("at")));
        for (String key : keys) {
            // The limit counts only cards already added, so hidden cards skipped below do not use
            // up the 80 slots.
            if (out.length() >= 80) break;
            JSONObject value = all.getJSONObject(key), clean = new JSONObject();
            String series = value.optString("series", "");
            if (cards.contains("hidden-v3:" + scope + ":" + key) ||
                cards.contains("hidden-series-v1:" + scope + ":" + series)) continue;
            // Missing fields are sent as 0.
            for (String name : new String[]{"position", "duration", "at"}) clean.put(name, value.optLong(name));
            if (series.matches("[0-9]{1,18}")) clean.put("series", series);
            clean.put("completed", value.optBoolean("completed"));
            out.put(key, clean);
        }
        return out;
    }

    static boolean merge(SharedPreferences cards, SharedPreferences positions, String scope, JSONObject received,
        CinemaCatalog catalog) throws Exception {
        JSONObject current = new JSONObject(cards.getString("scope-v2:" + scope, "{}"));
        SharedPreferences.Editor cardEditor = cards.edit(), positionEditor = positions.edit();
        Iterator<String> iterator = received.keys();
        boolean changed = false;
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject card = received.optJSONObject(key);
            if (!key.matches("(movie|episode):[0-9]{1,18}") || card == null ||
                cards.contains("hidden-v3:" + scope + ":" + key)) continue;
            boolean movie = key.startsWith("movie:");
            String series = card.optString("series", "");
            if (!movie && (!series.matches("[0-9]{1,18}") ||
                cards.contains("hidden-series-v1:" + scope + ":" + series))) continue;
            // A movie is looked up by its own id, and an episode by its series id.
            CinemaItem item = catalog.find(movie ? "MOVIE:" + key.substring(6)
                : "SERIES:" + series);
            if (item == null) continue;
            JSONObject local = current.optJSONObject(key);
            long at = card.optLong("at"), position = card.optLong("position"), duration = card.optLong("duration");
            String hidden = "completed-v1:" + scope + ":" + key;
            String mediaKey = "media-v2:" + scope + ":" + key;
            long localAt = local == null ? 0 : local.optLong("at");
            // A card is accepted only if its time is strictly after both the local card and the
            // local completion mark. For example, with a local at of 1000, a mark at 1500 and an
            // incoming at of 1200, the card is skipped. Times more than 5 minutes ahead, negative
            // values, positions over 172800000 ms and positions past a non-zero duration are also
            // rejected.
            if (at <= Math.max(localAt, cards.getLong(hidden, 0)) ||
                at > System.currentTimeMillis() + 300000L ||
                position < 0 || duration < 0 || position > 172800000L ||
                duration > 0 && position > duration) continue;
            boolean completed = card.optBoolean("completed");
            // Title and image come from the local catalog, not from the peer.
            JSONObject merged = new JSONObject().put("title", item.title).put("image", item.image)
                .put("at", at).put("position", position).put("duration", duration)
                .put("completed", completed);
            if (!movie) merged.put("series", series);
            current.put(key, merged);
            // A completed card drops the stored resume position and records the completion time.
            // Otherwise the position is stored and the mark removed.
            if (completed) {
                positionEditor.remove(mediaKey);
                cardEditor.putLong(hidden, at);
            } else {
                positionEditor.putLong(mediaKey, position);
                cardEditor.remove(hidden);
            }
            changed = true;
        }
        // Nothing is written unless at least one card was accepted. Then both editors are applied
        // together.
        if (changed) {
            cardEditor.putString("scope-v2:" + scope, current.toString()).apply();
            positionEditor.apply();
        }
        return changed;
    }
}
