/*
 * Derives video size limits from a 2160-pixel ceiling: the height cap for track selection, the
 * upscaling test, and a width fitted into 3840x2160. For example, targetDimension(7680, 4320)
 * scales by 0.5 and gives 3840, while 1280x720 stays 1280.
 */
package fr.dalroza.tv.ui.player;

final class VideoQuality {
    static final int UHD_HEIGHT=2160;
    private VideoQuality(){}
    /**
     * A value of 0 or less maps to the full ceiling, and larger requests are capped. For example,
     * 4320 gives 2160 and 720 stays 720.
     */
    static int ceiling(int requested){return requested<=0?UHD_HEIGHT:Math.min(UHD_HEIGHT,requested);}
    // Vidéo au plus 1280x720, agrandie d'au moins 1,25 fois pour remplir la cible.
    static boolean canUpscale(int videoWidth,int videoHeight,int screenWidth,int screenHeight){if(videoWidth<=0||videoHeight<=0)return false;int shortSide=Math.min(videoWidth,videoHeight),longSide=Math.max(videoWidth,videoHeight);return shortSide<=720&&longSide<=1280&&Math.min(screenWidth/(double)videoWidth,screenHeight/(double)videoHeight)>=1.25;}
    // Réduit la dimension pour tenir dans 3840x2160, sans jamais l'agrandir.
    static int targetDimension(int width,int height){if(width<=0||height<=0)return 0;double scale=Math.min(1,Math.min(UHD_HEIGHT*16/9.0/Math.max(width,height),UHD_HEIGHT/(double)Math.min(width,height)));return Math.max(1,(int)Math.floor(width*scale));}
}
