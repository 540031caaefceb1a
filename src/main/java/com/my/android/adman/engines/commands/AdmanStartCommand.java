package com.my.android.adman.engines.commands;

import com.my.android.adman.models.banners.Banner;

/**
 * Starts the section with the placement id; the banners given are left out of the show.
 */
public class AdmanStartCommand extends AdmanCommand {

    private final String placementId;
    private final Banner[] banners;

    public AdmanStartCommand(String placementId) {
        this(placementId, null);
    }

    public AdmanStartCommand(String placementId, Banner[] banners) {
        super("startCommand");
        this.placementId = placementId;
        this.banners = banners;
    }

    public String getPlacementId() {
        return placementId;
    }

    public Banner[] getBanners() {
        return banners;
    }
}
