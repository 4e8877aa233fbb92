/*
 * Inspects Media3 Tracks, skipping video tracks the device does not support. One check tells
 * whether every supported video track is unencrypted SDR and has one shared, known size. It
 * returns false when a size differs, a track lacks a size, or no video track exists. The other
 * method lists the distinct heights.
 */
package fr.dalroza.tv.ui.player;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class PlayerVideoOptions {
    private PlayerVideoOptions(){}
    // Vrai si toutes les pistes vidéo supportées ont une même résolution, sans DRM ni HDR.
    static boolean singleClearSdrVideo(Tracks tracks){int width=-1,height=-1;for(Tracks.Group group:tracks.getGroups()){if(group.getType()!=C.TRACK_TYPE_VIDEO)continue;for(int index=0;index<group.length;index++){if(!group.isTrackSupported(index))continue;Format f=group.getTrackFormat(index);boolean unusable=f.width<=0||f.height<=0||f.drmInitData!=null||ColorInfo.isTransferHdr(f.colorInfo);if(unusable||width>0&&(width!=f.width||height!=f.height))return false;width=f.width;height=f.height;}}return width>0;}
    /**
     * A TreeSet drops duplicate heights across groups and keeps them ascending, so 1080, 720, 1080
     * gives [720, 1080]. Null tracks or video with no height give an empty list.
     */
    public static List<Integer> resolutions(@Nullable Tracks tracks){TreeSet<Integer> values=new TreeSet<>();if(tracks==null)return new ArrayList<>(values);for(Tracks.Group group:tracks.getGroups())if(group.getType()==C.TRACK_TYPE_VIDEO)for(int index=0;index<group.length;index++)if(group.isTrackSupported(index)){int height=group.getTrackFormat(index).height;if(height>0)values.add(height);}return new ArrayList<>(values);}
}
