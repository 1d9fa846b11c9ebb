package com.ixrador.kidssngoffln;

interface ItemMetadataTaskCallback {
    /** @param metadata the item's tags, or null when they can't be read */
    void onMetadataLoaded(ItemMetadata metadata);
}
