package com.ixrador.kidssngoffln;

/**
 * The cache state of a screen's playlist, held while the cache service is connected.
 */
class PlaylistCache {
}
