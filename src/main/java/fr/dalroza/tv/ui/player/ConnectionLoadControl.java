/*
 * Load control for the player that sets buffer sizes, reserve times and a byte target from whether
 * the stream is live. For on-demand video on a hotspot it also holds back the start until a larger
 * reserve is buffered. setHotspot can change the hotspot flag after construction, and
 * shouldStartPlayback reads it on every check.
 */
package fr.dalroza.tv.ui.player;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.util.Collections;

final class ConnectionLoadControl extends DefaultLoadControl {
    private static final int VOD_BYTES = 40 * 1024 * 1024;
    private final boolean live;
    private volatile boolean hotspot;

    ConnectionLoadControl(boolean live, boolean hotspot) {
        // Each duration comes as a pair of equal values picked by live, and the reserves come from
        // reserveMs, so the constructor and the later check share one table of timings.
        super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                live ? 8_000 : 30_000, live ? 8_000 : 30_000,
                live ? 20_000 : 60_000, live ? 20_000 : 60_000,
                reserveMs(live, false, false), reserveMs(live, false, false),
                reserveMs(live, false, true), reserveMs(live, false, true),
                live ? 24 * 1024 * 1024 : VOD_BYTES, live, live, 0, false,
                Collections.emptyMap());
        this.live = live;
        this.hotspot = hotspot;
    }

    void setHotspot(boolean value) {
        hotspot = value;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        if (!super.shouldStartPlayback(parameters)) return false;
        // The extra gate applies only to on-demand video on a hotspot. It needs reserveMs(false,
        // true, rebuffering) scaled by speed, so 5,000 ms at speed 1.5 gives 7,500,000 µs, or the
        // allocator must already hold 40 MiB.
        return live || !hotspot || parameters.bufferedDurationUs
                >= reserveMs(false, true, parameters.rebuffering) * 1000L
                * parameters.playbackSpeed
                || getAllocator(parameters.playerId).getTotalBytesAllocated()
                >= VOD_BYTES;
    }

    static int reserveMs(boolean live, boolean hotspot, boolean rebuffering) {
        if (live) return rebuffering ? 3_000 : 1_500;
        if (hotspot) return rebuffering ? 8_000 : 5_000;
        return rebuffering ? 5_000 : 2_000;
    }
}
