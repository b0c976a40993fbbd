package com.jalrizo.bngjtdgjjdnme;

/**
 * The maximum bitmap size that the hardware canvas takes as a texture, as read by
 * MaxTextureSizeLinearLayout on its first draw.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
