/*
 * Single-method callback that receives the RegionListItem and its list position when onMore fires.
 */
package lordeRio.retrofitInterfaces;

import lordeRio.models.RegionListItem;

public interface IRegionDropDownCallback {
    void onMore(RegionListItem region, int position);
}
