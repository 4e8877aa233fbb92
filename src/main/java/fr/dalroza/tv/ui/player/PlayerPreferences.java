/*
 * Stores the player's user choices in one preferences store and turns them back into Media3 track
 * selection parameters and subtitle styling. The stored choices are audio and subtitle tracks,
 * subtitle look, speed, seek step, volume, video quality ceiling and network profile.
 * rememberTrack records each audio or subtitle pick. applyTo reapplies the saved languages and the
 * subtitle on/off state before playback. Once Tracks are known, restoreTextRole pins a subtitle
 * track that matches the saved language, role and forced flag. Most setters drop out-of-range
 * values and most getters fall back to a default, so a bad stored value is not used.
 */
package fr.dalroza.tv.ui.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import fr.dalroza.tv.Foyer;

import java.util.Collections;

public final class PlayerPreferences {
    private static final String FILE = "player34_preferences";
    private static final String AUDIO_LANGUAGE = "audio_language";
    private static final String TEXT_LANGUAGE = "text_language";
    private static final String TEXT_ENABLED = "text_enabled";
    /**
     * Marks that an audio track was picked at least once, because the audio language key alone may
     * be absent when the picked track had no usable language.
     */
    private static final String AUDIO_SET = "audio_set";
    private static final String IMAGE_MODE = "image_mode";
    private final SharedPreferences preferences;
    public PlayerPreferences(Context context){
        preferences=Foyer.storage(context.getApplicationContext(),FILE,0);
    }
    public TrackSelectionParameters applyTo(TrackSelectionParameters base){
        // Audio counts only after AUDIO_SET was written. Text counts as soon as TEXT_ENABLED
        // exists, even when it is false. If neither was ever saved, base comes back unchanged.
        boolean audio=preferences.getBoolean(AUDIO_SET,false);boolean text=preferences.contains(TEXT_ENABLED);if(!audio&&!text)return base;
        TrackSelectionParameters.Builder b=base.buildUpon();
        // Clearing audio overrides lets the preferred language decide. A null language, saved for
        // a track with no usable language, resets the preference.
        if(audio)b.clearOverridesOfType(C.TRACK_TYPE_AUDIO).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,false).setPreferredAudioLanguage(preferences.getString(AUDIO_LANGUAGE,null));
        // The text type stays disabled when subtitles were last turned off. With no saved
        // language, undetermined-language subtitles may still be chosen.
        if(text){String language=preferences.getString(TEXT_LANGUAGE,null);b.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!preferences.getBoolean(TEXT_ENABLED,true)).setPreferredTextLanguage(language).setSelectUndeterminedTextLanguage(language==null);}
        return b.build();
    }
    public void rememberTrack(int type,Format format,boolean disabled){
        // Only audio and text are remembered. Disabling audio is ignored, so it never erases the
        // saved audio language.
        if(type!=C.TRACK_TYPE_AUDIO&&type!=C.TRACK_TYPE_TEXT||type==C.TRACK_TYPE_AUDIO&&disabled)return;
        SharedPreferences.Editor editor=preferences.edit();
        // Enabling text with a format saves its role flags and forced flag for restoreTextRole. If
        // the format is null, the previous role and forced flag are kept. Disabling text stores
        // only TEXT_ENABLED=false and returns early, keeping the previous language, role and
        // forced flag.
        if(type==C.TRACK_TYPE_TEXT){editor.putBoolean(TEXT_ENABLED,!disabled);if(!disabled&&format!=null){editor.putInt("text_role",format.roleFlags);editor.putBoolean("text_forced",(format.selectionFlags&C.SELECTION_FLAG_FORCED)!=0);}if(disabled){editor.apply();return;}}else editor.putBoolean(AUDIO_SET,true);
        // The language is normalized first, so "und" or a blank value removes the key and applyTo
        // later passes null.
        String language=usableLanguage(format==null?null:format.language);String key=type==C.TRACK_TYPE_AUDIO?AUDIO_LANGUAGE:TEXT_LANGUAGE;
        if(language==null)editor.remove(key);else editor.putString(key,language);
        editor.apply();
    }
    public TrackSelectionParameters restoreTextRole(TrackSelectionParameters base, Tracks tracks){
        // Needs a saved language, a saved role and subtitles on. Because the default is false, a
        // missing TEXT_ENABLED skips the restore.
        String language=preferences.getString(TEXT_LANGUAGE,null);if(language==null||!preferences.contains("text_role")||!preferences.getBoolean(TEXT_ENABLED,false))return base;
        int role=preferences.getInt("text_role",0);boolean forced=preferences.getBoolean("text_forced",false);TrackSelectionOverride match=null;
        // Matches supported text tracks on language (ignoring case), exact roleFlags and forced
        // flag. An already selected match returns base untouched, even if an earlier unselected
        // match was found. Otherwise only the first match is kept.
        for(Tracks.Group group:tracks.getGroups())if(group.getType()==C.TRACK_TYPE_TEXT)for(int index=0;index<group.length;index++){Format candidate=group.getTrackFormat(index);if(!group.isTrackSupported(index)||!language.equalsIgnoreCase(usableLanguage(candidate.language))||candidate.roleFlags!=role||forced!=((candidate.selectionFlags&C.SELECTION_FLAG_FORCED)!=0))continue;if(group.isTrackSelected(index))return base;if(match==null)match=new TrackSelectionOverride(group.getMediaTrackGroup(),Collections.singletonList(index));}
        // The override pins that single track index within its group.
        return match==null?base:base.buildUpon().setOverrideForType(match).build();
    }
    public int imageMode(){return imageMode(0);}
    /**
     * Only 0 and 4 are accepted. For example, a stored 2 with fallback 0 returns 0.
     */
    int imageMode(int fallback){int value=preferences.getInt(IMAGE_MODE,fallback);return validImageMode(value)?value:fallback;}
    public void rememberImageMode(int mode){if(validImageMode(mode))preferences.edit().putInt(IMAGE_MODE,mode).apply();}
    boolean irisStyle(){return preferences.getBoolean("iris_player",true);}void rememberIrisStyle(boolean enabled){preferences.edit().putBoolean("iris_player",enabled).apply();}
    /**
     * Live playback always runs at 1x whatever was saved. A saved speed outside the seven allowed
     * steps also gives 1x.
     */
    public float playbackSpeed(boolean live){if(live)return 1f;float saved=preferences.getFloat("speed38",1f);return validSpeed(saved)?saved:1f;}
    public void rememberPlaybackSpeed(float speed){if(validSpeed(speed))preferences.edit().putFloat("speed38",speed).apply();}
    /**
     * Allowed steps are 5, 10, 15, 30 and 60 seconds. Anything else reads as 10.
     */
    int seekSeconds(boolean forward){int value=preferences.getInt(forward?"seek_forward":"seek_back",10);return validSeek(value)?value:10;}
    void rememberSeekSeconds(boolean forward,int seconds){if(validSeek(seconds))preferences.edit().putInt(forward?"seek_forward":"seek_back",seconds).apply();}
    boolean doubleTapSeeking(){return preferences.getBoolean("double_tap_seek",true);}void rememberDoubleTapSeeking(boolean enabled){preferences.edit().putBoolean("double_tap_seek",enabled).apply();}
    /**
     * The stored percent is clamped to 1..100 and scaled, so 40 gives 0.4f. Muting returns 0 but
     * keeps the percent. Saving a volume also clears mute.
     */
    int volumePercent(){return Math.max(1,Math.min(100,preferences.getInt("player_volume",100)));}boolean muted(){return preferences.getBoolean("player_muted",false);}float volume(){return muted()?0f:volumePercent()/100f;}void rememberVolume(int percent){if(percent>=1&&percent<=100)preferences.edit().putInt("player_volume",percent).putBoolean("player_muted",false).apply();}void rememberMuted(boolean enabled){preferences.edit().putBoolean("player_muted",enabled).apply();}
    int subtitleLift(){return bounded("subtitle_lift",0,2);}void rememberSubtitleLift(int value){rememberBounded("subtitle_lift",value,2);}
    public int subtitleSize(){return bounded("subtitle_size38",1,2);}public int subtitleBackground(){return bounded("subtitle_background38",1,2);}public int subtitleContrast(){return bounded("subtitle_contrast38",0,1);}
    /**
     * bounded reads an int and returns fallback outside 0..maximum. rememberBounded silently
     * ignores out-of-range writes, so a subtitle size of 3 is never stored.
     */
    public void rememberSubtitleSize(int value){rememberBounded("subtitle_size38",value,2);}public void rememberSubtitleBackground(int value){rememberBounded("subtitle_background38",value,2);}public void rememberSubtitleContrast(int value){rememberBounded("subtitle_contrast38",value,1);}private int bounded(String key,int fallback,int maximum){int value=preferences.getInt(key,fallback);return value>=0&&value<=maximum?value:fallback;}private void rememberBounded(String key,int value,int maximum){if(value>=0&&value<=maximum)preferences.edit().putInt(key,value).apply();}
    /**
     * Embedded styles and sizes are turned off so these settings win over the stream's. The
     * bounded getters keep the size and background indexes within the three-entry arrays. A
     * contrast of 1 switches the text from white to yellow.
     */
    public void applySubtitleStyle(@Nullable SubtitleView view){if(view==null)return;int[] colors={Color.TRANSPARENT,0x99000000,Color.BLACK};view.setApplyEmbeddedStyles(false);view.setApplyEmbeddedFontSizes(false);int size=subtitleSize();view.setFractionalTextSize(new float[]{0.043f,0.0533f,0.0667f}[size]);view.setStyle(new CaptionStyleCompat(subtitleContrast()==1?Color.YELLOW:Color.WHITE,colors[subtitleBackground()],Color.TRANSPARENT,CaptionStyleCompat.EDGE_TYPE_OUTLINE,Color.BLACK,null));}
    /**
     * The default is MOBILE when global tuning is not allowed, HOTSPOT on cellular, and MAX
     * otherwise. A saved name overrides it whatever the arguments are. An unknown name falls back
     * to the default.
     */
    ConnectionTuning.Profile connectionProfile(boolean allowGlobalTuning, boolean cellular){ConnectionTuning.Profile def=!allowGlobalTuning?ConnectionTuning.Profile.MOBILE:cellular?ConnectionTuning.Profile.HOTSPOT:ConnectionTuning.Profile.MAX;try{return ConnectionTuning.Profile.valueOf(preferences.getString("network_profile47",def.name()));}catch(IllegalArgumentException ignored){return def;}}void rememberProfile(ConnectionTuning.Profile profile){preferences.edit().putString("network_profile47",profile.name()).apply();}
    /**
     * The read clamps to 0..UHD_HEIGHT, while the write accepts any non-negative value. For
     * example, a saved 4320 reads as 2160, and 0 means no limit through ceiling.
     */
    public int qualityHeight(){return Math.min(VideoQuality.UHD_HEIGHT,Math.max(0,preferences.getInt("quality_height38",0)));}public void rememberQualityHeight(int height){if(height>=0)preferences.edit().putInt("quality_height38",height).apply();}
    public boolean enhanceLowResolution(){return preferences.getBoolean("enhance_low_resolution46",false);}public void rememberEnhancement(boolean enabled){preferences.edit().putBoolean("enhance_low_resolution46",enabled).apply();}
    /**
     * Clears manual video overrides and the forced-bitrate flags so only the ceiling limits video.
     * For example, a saved 720 caps video at 4096x720, and 0 caps it at 4096x2160.
     */
    public TrackSelectionParameters applyQuality(TrackSelectionParameters base){return base.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(false).setForceLowestBitrate(false).setMaxVideoSize(4096,VideoQuality.ceiling(qualityHeight())).build();}
    private static boolean validImageMode(int value){return value==0||value==4;}
    private static boolean validSeek(int value){return value==5||value==10||value==15||value==30||value==60;}
    private static boolean validSpeed(float value){return value==.5f||value==.75f||value==1f||value==1.25f||value==1.5f||value==1.75f||value==2f;}
    /**
     * Trims the value and returns null for null, empty or undetermined, so stored languages and
     * comparisons ignore such tags.
     */
    private static String usableLanguage(@Nullable String value){if(value==null)return null;value=value.trim();return value.isEmpty()||C.LANGUAGE_UNDETERMINED.equalsIgnoreCase(value)?null:value;}
}
