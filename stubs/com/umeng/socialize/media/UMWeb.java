// Stand-in for Umeng's share SDK: see ../bean/SHARE_MEDIA.java.
package com.umeng.socialize.media;

/**
 * A link to share; the share stand-in hands it on without looking into it.
 */
public class UMWeb {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
