/*
 * Shows the device's media buckets as a list. onActivityCreated shows the progress dialog and
 * starts a background MediaStore query, and the result replaces the contents of the list the
 * adapter already holds. Tapping a row hands the bucket's path, name and thumbnail path to the
 * host, which must implement OnBucketItemClickListener. After a pause, onResumeRefresh compares
 * each bucket's stored modification time with its thumbnail file and reloads when any differs. Of
 * the top bar buttons, only the left one's id finishes the host activity.
 */
package com.renvozo.boxxcam.album;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.boxxcam.album.base.BaseListAdapter;
import com.renvozo.boxxcam.album.provider.BucketModel;
import com.renvozo.boxxcam.album.provider.MediaStoreHelper;
import com.renvozo.boxxcam.album.widget.TopBarView;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册分组
 */
public class BucketListFragment extends BaseAlbumFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Created once in onCreate and changed in place; the adapter keeps this same instance, so it
     * must not be reassigned.
     */
    private List<BucketModel> buckets;
    private BucketAdapter adapter;
    private RelativeLayout emptyView;
    private OnBucketItemClickListener listener;

    private void loadBuckets() {
        BucketLoadTask task = new BucketLoadTask();
        task.execute();
    }

    @Override
    public void onResumeRefresh() {
        // Check changed
        if (buckets == null) {
            return;
        }
        // Every bucket is visited and updated even after a mismatch; the && only keeps the first
        // false. Times are compared in seconds: a stored 1500 matches a file modified at 1500999
        // ms, since 1500999 / 1000 is 1500.
        boolean isSame = true;

        try {
            for (int i = 0; i < buckets.size(); i++) {
                if (buckets.get(i).getThumbnailPath() != null) {
                    // A missing file reports 0, so a deleted thumbnail counts as a change.
                    File thumbnail = new File(buckets.get(i).getThumbnailPath());
                    isSame = isSame && (buckets.get(i).getDateModified() == thumbnail.lastModified() / 1000);
                    buckets.get(i).setDateModified(thumbnail.lastModified() / 1000);
                } else {
                    // Without a thumbnail path, the parent of the cover URI string is stored as
                    // the path.
                    String path = buckets.get(i).getCoverUri().toString();
                    if (path != null) {
                        File file = new File(path);
                        buckets.get(i).setThumbnailPath(file.getParent());
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged, and the comparisons made before it still decide whether to
            // reload.
            Debug.error(e.getMessage());
        }
        if (!isSame) {
            loadBuckets();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Progress is shown first; the load task dismisses it when results arrive.
        showProgress();
        loadBuckets();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a descriptive
        // ClassCastException.
        try {
            this.listener = (OnBucketItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("onAttach Activity must implement OnBucketItemClickListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == TopBarView.ID_LEFT) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buckets = new ArrayList<>();
        adapter = new BucketAdapter(getActivity(), buckets);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_list, container, false);
        listView = (ListView) v.findViewById(R.id.album_list);
        TopBarView topBar = (TopBarView) v.findViewById(R.id.top_bar);
        emptyView = (RelativeLayout) v.findViewById(R.id.iv_album_no_thumb);
        topBar.setOnLeftClickListener(this);
        topBar.setOnRightClickListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Image loading pauses while the list is flung but continues during ordinary scrolling.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes buckets directly because the adapter shares that list.
        BucketModel bucket = buckets.get(position);
        if (bucket != null && this.listener != null) {
            this.listener.onBucketSelected(bucket.getPath(), bucket.getBucketName(), bucket.getThumbnailPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on every resume, so bind reads the bucket data again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class BucketAdapter extends BaseListAdapter<BucketModel> {

        public BucketAdapter(Context context, List<BucketModel> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                BucketViewHolder holder;
            // Row views are recycled: a new view stores its holder as the tag, and a recycled view
            // reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_list_item, null);
                holder = new BucketViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BucketViewHolder) convertView.getTag();
            }
            BucketModel bucket = (BucketModel) getItem(position);
            holder.bind(bucket);
            return convertView;
        }

        class BucketViewHolder {

            ImageView thumbView;
            TextView nameView;

            public BucketViewHolder(View view) {
                thumbView = (ImageView) view.findViewById(R.id.album_dir_thumb);
                thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                nameView = (TextView) view.findViewById(R.id.album_dir_name);
            }

            public void bind(BucketModel bucket) {
                // Once the fragment is detached, isAdded is false and binding is skipped.
                if (!isAdded()) {
                    return;
                }
                nameView.setText(bucket.getBucketName());
                try {
                    // The first bind of a bucket without a thumbnail path derives the path and the
                    // modification time in seconds from its cover URI string, giving
                    // onResumeRefresh values to compare.
                    if (bucket.getThumbnailPath() == null) {
                        String path = bucket.getCoverUri().toString();
                        if (path != null) {
                            File file = new File(path);
                            bucket.setThumbnailPath(file.getParent());
                            bucket.setDateModified(file.lastModified() / 1000);
                        }
                    }
                    getImageLoader().displayImage(bucket.getCoverUri().toString(), thumbView, displayOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class BucketLoadTask extends AsyncTask<Void, Void, List<BucketModel>> {

        protected List<BucketModel> queryBuckets(Void... params) {
            // Called from doInBackground on the worker thread, using the application context
            // rather than the activity.
            return MediaStoreHelper.listAllBucketsDefault(BaseApplication.getApplication());
        }

        protected void onBucketsLoaded(List<BucketModel> optBuckets) {
            super.onPostExecute(optBuckets);
            dismissProgress();
            // A non-empty result swaps the list contents and shows the list; null or empty shows
            // the empty view instead. Progress is dismissed in both cases.
            if (optBuckets != null && optBuckets.size() > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                buckets.clear();
                buckets.addAll(optBuckets);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<BucketModel> doInBackground(Void... params) {
            return queryBuckets(params);
        }

        @Override
        protected void onPostExecute(List<BucketModel> optBuckets) {
            // Runs on the main thread, where the views may be touched.
            onBucketsLoaded(optBuckets);
        }

    }

    /**
     * Implemented by the host activity, which opens the chosen bucket's grid.
     */
    public interface OnBucketItemClickListener {

        public void onBucketSelected(String directoryPath, String bucketName, String thumbnailPath);

    }

}
