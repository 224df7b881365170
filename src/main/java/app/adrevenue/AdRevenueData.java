/*
 * Holds one ad network's revenue settings. The network name and enabled flag are fixed at
 * construction, while the ad and placement ids are filled in later through setters.
 */
package app.adrevenue;

public class AdRevenueData {
    private String adId;
    private String placementId;
    private String adNetwork;
    private Boolean enabled;

    /**
     * Ad and placement ids start as null here.
     */
    public AdRevenueData(String adNetwork, Boolean enabled) {
        this.adNetwork = adNetwork;
        this.enabled = enabled;
    }

    public String getAdNetwork() {
        return this.adNetwork;
    }

    public String getPlacementId() {
        return this.placementId;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public String getAdId() {
        return this.adId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

}
