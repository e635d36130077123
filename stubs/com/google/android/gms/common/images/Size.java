// Stand-in for Google Play services (not served here): a width and height in pixels.
package com.google.android.gms.common.images;

/**
 * Unlike the library's Size, this stub has no static parseSize to read a size back from its "WxH"
 * text.
 */
public final class Size
{
    private final int width;
    private final int height;

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode()
    {
        return width * 31 + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
