// Stand-in for the Banner library 1.4.x (com.youth.banner.listener): the click listener for a banner page.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
