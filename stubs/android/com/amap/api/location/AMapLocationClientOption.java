// Stand-in for the AMap location SDK's AMapLocationClientOption (com.amap.api.location); Java so the fluent setters form Kotlin properties.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode { Hight_Accuracy }

    /** SignIn asks for one fix, Sport for continuous fixes (as the real scenes do). */
    public enum AMapLocationPurpose { SignIn, Sport }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private AMapLocationPurpose locationPurpose;
    private long interval = 2000;
    private boolean onceLocation;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public AMapLocationPurpose getLocationPurpose() {
        return locationPurpose;
    }

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose locationPurpose) {
        this.locationPurpose = locationPurpose;
        if (locationPurpose != null) {
            onceLocation = locationPurpose == AMapLocationPurpose.SignIn;
        }
        return this;
    }

    /** Milliseconds between fixes. */
    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
