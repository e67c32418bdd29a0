package seltato;

import java.awt.image.RenderedImage;

/**
 * An image that is split into tiles (or strips) which are decoded on demand.
 */
public interface TiledImage extends RenderedImage
{
}
