/*
 * Moves a playback position by a signed offset. A negative start counts as 0, and there is no
 * upper clamp when duration is not positive.
 */
package fr.dalroza.tv.ui.player;

public final class PlayerTools {
    private PlayerTools(){}
    // Décalage borné à [0, durée], sans débordement de long.
    public static long seekPosition(long currentPosition,long duration,long delta){long next=Math.max(0,currentPosition);next=delta>0&&next>Long.MAX_VALUE-delta?Long.MAX_VALUE:next+delta;next=Math.max(0,next);return duration>0?Math.min(duration,next):next;}
}
