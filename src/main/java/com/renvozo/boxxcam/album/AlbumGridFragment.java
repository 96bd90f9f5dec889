/*
 * Shows the media of one storage bucket as a thumbnail grid and lets taps add items to the
 * selection held by the hosting AlbumActivity. newInstance stores the bucket id, name and path as
 * arguments, and onCreate reads them back. onActivityCreated gets the selection holder and starts
 * a background query. Its result replaces the contents of mediaList, the same list object the
 * GridAdapter renders. onResumeRefresh reloads only when the bucket directory's modification time
 * has changed. Each cell's touch listener plays press animations and sends a finished tap to
 * onItemClick, which asks the host listener before adding the item to the selection.
 */
package com.renvozo.boxxcam.album;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvozo.boxxcam.album.base.BaseListAdapter;
import com.renvozo.boxxcam.album.provider.MediaModel;
import com.renvozo.boxxcam.album.provider.MediaStoreHelper;
import com.renvozo.boxxcam.album.widget.TopBarView;
import com.renvozo.library.application.BaseApplication;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumGridFragment extends BaseAlbumFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String bucketId;
    private String bucketName;
    private String bucketPath;

    private List<MediaModel> mediaList;
    private GridAdapter adapter;
    private OnImageItemClickListener itemClickListener;
    /**
     * Holds -1 until onCreate records the directory timestamp; onResumeRefresh compares against
     * this value to decide whether a reload is needed.
     */
    private long lastModified = -1;
    /**
     * Selection shared with the host activity; it is set only when the host is an AlbumActivity.
     */
    private SelectionHolder albumController = null;

    /**
     * The three argument keys written here must match the ones onCreate reads, or the bucket
     * fields end up null.
     */
    public static final AlbumGridFragment newInstance(String id, String name, String path) {
        AlbumGridFragment fragment = new AlbumGridFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("bucketId", id);
        bundle.putString("bucketName", name);
        bundle.putString("bucketPath", path);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The host activity must implement this, which onAttach enforces. canSelectMedia can veto one
     * item, and onItemIndexSelected receives the current selection size when nothing more can be
     * selected.
     */
    public interface OnImageItemClickListener {

        boolean canSelectMedia(MediaModel info);

        void onItemIndexSelected(int index);
    }

    @Override
    protected void onResumeRefresh() {
        if (bucketPath != null) {
            // File.lastModified returns 0 for a missing directory, so a bucket deleted after
            // creation differs from the stored time and triggers one reload.
            long bucketLastModified = new File(bucketPath).lastModified();
            if (lastModified != bucketLastModified) {
                lastModified = bucketLastModified;
                loadMedia();
            }
        }
    }

    /**
     * Removes a uri from the shared selection; nothing happens when the uri is null or there is no
     * selection holder.
     */
    public void onUriPicked(Uri uri) {
        if (uri != null && albumController != null) {
            albumController.removeSelected(uri);
        }
        return;
    }

    public void loadMedia() {
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        final LoadMediaTask task = new LoadMediaTask();
        task.execute();
    }

    private class LoadMediaTask extends AsyncTask<Void, Void, List<MediaModel>> {

        protected List<MediaModel> queryMedia(final Void... arg0) {
            return MediaStoreHelper.listMediaInBucket(BaseApplication.getApplication(), bucketId);
        }

        /**
         * Runs on the UI thread through onPostExecute. A null or empty result leaves the current
         * list and grid unchanged.
         */
        protected void applyResult(List<MediaModel> result) {
            super.onPostExecute(result);

            // Ends the progress shown in onActivityCreated, whatever the result was.
            dismissProgress();

            if (result != null && result.size() > 0) {
                // Edited in place because the adapter was built around this exact list object in
                // onCreate; assigning a new list would leave the adapter showing the old one.
                mediaList.clear();
                mediaList.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<MediaModel> doInBackground(Void... params) {
            return queryMedia(params);
        }

        @Override
        protected void onPostExecute(List<MediaModel> result) {
            applyResult(result);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // albumController stays null when the host is another activity; onItemClick then ignores
        // taps.
        if (getActivity() instanceof AlbumActivity) {
            albumController = ((AlbumActivity) getActivity()).getSelection();
        }
        // Shown before the first load and dismissed in applyResult.
        showProgress();
        loadMedia();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The host must implement the click interface; a failed cast is rethrown with a
            // message that names the requirement.
            itemClickListener = (OnImageItemClickListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(
                    "onAttach Activity must implement OnImageItemClickListener");
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The left top-bar button pops this fragment off the back stack, and the right one closes
        // the whole activity.
        if (id == TopBarView.ID_LEFT) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (id == TopBarView.ID_RIGHT) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from newInstance; bucketPath must be non-null because new
        // File(null) throws a NullPointerException.
        final Bundle bundle = getArguments();
        bucketId = bundle.getString("bucketId");
        bucketName = bundle.getString("bucketName");
        bucketPath = bundle.getString("bucketPath");
        mediaList = new ArrayList<MediaModel>();
        // Created here rather than in onCreateView so the adapter and its data outlive view
        // recreation.
        adapter = new GridAdapter(getActivity(), mediaList);
        // Sets the baseline so onResumeRefresh reloads only when the directory changes after
        // creation, since the first load comes from onActivityCreated.
        lastModified = new File(bucketPath).lastModified();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.album_grid, container, false);
        final GridView gridview = (GridView) view.findViewById(R.id.album_grid);
        final TopBarView topBar = (TopBarView) view.findViewById(R.id.top_bar);
        topBar.setLeftText(bucketName);
        topBar.setOnLeftClickListener(this);
        topBar.setOnRightClickListener(this);

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
        // The Universal Image Loader arguments leave loading running during slow scrolls and pause
        // it only while the grid flings.
        gridview.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));
        // Cell size can only be worked out once the grid has a real width and column count. The
        // listener stays registered, but the zero-columns guard makes it act once. Example: a
        // width of 1080, 3 columns and a spacing of 6 give 1080/3 - 6 = 354 pixels.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (adapter.getNumColumns() == 0) {
                    final int numColumns = gridview.getNumColumns();
                    final int itemHeight = (gridview.getWidth() / numColumns) - thumbnailSpacing;
                    adapter.setNumColumns(numColumns);
                    adapter.setItemHeight(itemHeight);
                }
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Also called from a cell's touch listener with a null parent, so parent must not be used
        // here.
        Uri uri = mediaList.get(position).getUri();
        if (itemClickListener != null && albumController != null) {
            // When the selection is full, nothing is added and the host is told the current count
            // instead.
            if (albumController.canSelectMore()) {
                if (itemClickListener.canSelectMedia(mediaList.get(position))) {
                    albumController.addSelected(uri, view);
                }
            } else {
                itemClickListener.onItemIndexSelected(albumController.size());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds the visible cells each time the fragment resumes.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders mediaList as square-ish cells. numColumns and itemHeight stay 0 until the first
     * global layout, and every cell shares one layoutParams object.
     */
    private class GridAdapter extends BaseListAdapter<MediaModel> {

        private int itemHeight = 0;
        private int numColumns = 0;
        /**
         * Starts as MATCH_PARENT in both directions and is replaced with a fixed height by
         * setItemHeight.
         */
        private FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        /**
         * Pointer index recorded on ACTION_DOWN and reset to -1000 after release or cancel. The
         * field is shared across all cells, not kept per cell.
         */
        private int pressedIndex;

        class ViewHolder {
            ImageView thumb;
            ImageView pressedOverlay;

            public ViewHolder(final View view) {
                this.thumb = (ImageView) view.findViewById(R.id.album_thumb);
                this.thumb.setLayoutParams(layoutParams);
                this.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.pressedOverlay = (ImageView) view.findViewById(R.id.album_pressed);
                pressedOverlay.setVisibility(View.GONE);
            }

            public void bind(MediaModel image) {
                // Skips image loading once the fragment is no longer attached.
                if (!isAdded()) {
                    return;
                }
                // Cells created before setItemHeight still carry old params; a height mismatch
                // makes both the thumbnail and the overlay adopt the current shared params.
                if (thumb.getLayoutParams().height != itemHeight) {
                    thumb.setLayoutParams(layoutParams);
                    pressedOverlay.setLayoutParams(layoutParams);
                }
                // The file path is wrapped as a file scheme URI so the image loader reads it from
                // local storage.
                getImageLoader().displayImage(ImageDownloader.Scheme.FILE.wrap(image.getPath()), thumb, displayOptions);
            }
        }

        public GridAdapter(Context context, List<MediaModel> stuList) {
            super(context, stuList);
        }

        public int getNumColumns() {
            return numColumns;
        }

        public void setItemHeight(int height) {
            // An unchanged height returns early, so a repeated layout pass causes no extra
            // refresh.
            if (height == itemHeight) {
                return;
            }
            itemHeight = height;
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height);
            // Rebinding makes every visible cell pick up the new params through bind.
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (null == convertView) {
                // Inflated with a null parent, so any root layout params in the item layout are
                // not applied.
                convertView = inflater
                        .inflate(
                                R.layout.album_grid_item,
                                null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Replaced on every getView because it captures position, which changes as
            // convertViews are recycled.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true claims the gesture so that later events reach this listener.
                    // fillAfter keeps the pressed state visible until the release animation runs.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation animation = AnimationUtils.loadAnimation(context,
                                R.anim.anim_album_down);
                        animation.setFillAfter(true);
                        v.startAnimation(animation);
                        v.findViewById(R.id.album_pressed).setVisibility(View.VISIBLE);
                        pressedIndex = event.getActionIndex();
                        return true;

                    } else if ((event.getAction() == MotionEvent.ACTION_UP ||
                            event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                            && event.getActionIndex() == pressedIndex) {
                        v.startAnimation(AnimationUtils
                                .loadAnimation(context, R.anim.anim_album_up));
                        v.findViewById(R.id.album_pressed).setVisibility(View.GONE);
                        // Passes a null parent and id 0, which onItemClick ignores.
                        AlbumGridFragment.this.onItemClick(null, v, position, 0);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.startAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.anim_album_up));
                        v.findViewById(R.id.album_pressed).setVisibility(View.GONE);
                    } else {
                        // Moves and other events are consumed without changing state, so the
                        // overlay stays until an up or cancel event arrives.
                        return true;
                    }
                    // The sentinel cannot match a real pointer index. Returning false leaves these
                    // events to other handling.
                    pressedIndex = -1000;
                    return false;
                }
            });
            MediaModel info = (MediaModel) getItem(position);
            holder.bind(info);

            return convertView;
        }
    }
}
