/*
 * Declares a single step that maps a list of BucketModel buckets to another list.
 */
package com.renvozo.boxxcam.album.provider;

import java.util.List;

public interface BucketFilter {
    List<BucketModel> filter(List<BucketModel> buckets);
}
