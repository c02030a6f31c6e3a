/*
 * Mutable static defaults of 2048 pixels per side hold until a measured limit replaces them.
 */
package com.callevio.abdolhamidkichksdfgh;

/**
 * Largest bitmap a hardware canvas accepts, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
