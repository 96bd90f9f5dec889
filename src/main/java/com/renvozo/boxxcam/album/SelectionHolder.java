/*
 * Tracks picked media in three collections: an ordered selected list used for counting and
 * indexing, a pick history that may repeat a URI, and a map from URI to its view. canSelectMore
 * reports whether fewer than five are selected.
 */
package com.renvozo.boxxcam.album;

import android.net.Uri;
import android.view.View;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionHolder {
    private ArrayList<Uri> selectedUris = new ArrayList<>(5);
    private Map<Uri, View> selectedViews = new HashMap<>(5);
    private ArrayList<Uri> pickedHistory = new ArrayList<>(5);


    public void addSelected(Uri uri, View view) {
        pickedHistory.add(uri);
        selectedViews.put(uri, view);
    }

    /**
     * Replaces the selection with those given URIs that resolve to a path of an existing file,
     * keeping their order.
     */
    public void setItems(ArrayList<Uri> items) {
        selectedUris.clear();
        for (Uri uri : items) {
            String filePath = com.renvozo.library.util.storage.UriPathUtils.uriToPath(BaseApplication.getApplication(), uri);
            if (filePath == null) {
                continue;
            }
            File file = new File(filePath);
            if (file.exists()) {
                selectedUris.add(uri);
            }
        }
    }

    public void removeAt(int position) {
        // A position at or past size is ignored.
        if (position < size()) {
            selectedUris.remove(position);
        }
    }

    public void removeSelected(Uri uri) {
        int itemCount = 0;
        // Example: with history [a, b, a], removing a counts 2, so only the first a goes, leaving
        // [b, a] and keeping the view. A second call counts 1, so it removes a and its view.
        for (int i = 0, len = pickedHistory.size(); i < len; i++) {
            Uri item = pickedHistory.get(i);
            if (item.equals(uri)) {
                itemCount++;
            }
        }
        if (itemCount > 1) {
            for (int i = 0, len = pickedHistory.size(); i < len; i++) {
                Uri item = pickedHistory.get(i);
                if (item.equals(uri)) {
                    pickedHistory.remove(i);
                    break;
                }
            }
        } else {
            pickedHistory.remove(uri);
            selectedViews.remove(uri);
        }
    }

    public ArrayList<Uri> getSelectedUris() {
        // Returns the live list, not a copy.
        return selectedUris;
    }

    public int size() {
        return selectedUris.size();
    }

    public Uri get(int index) {
        return selectedUris.get(index);
    }

    public void add(Uri uri) {
        selectedUris.add(uri);
    }

    public boolean canSelectMore() {
        return size() < 5;
    }

    public void clear() {
        selectedUris.clear();
    }
}
