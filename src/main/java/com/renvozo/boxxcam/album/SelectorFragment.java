/*
 * Shows the current selection as a horizontal strip of thumbnails, with a count, a tip and an
 * action button, and keeps the strip in step with the SelectionHolder from the host AlbumActivity.
 * The child view at position i of selectorContainer stands for the uri at index i of selectedList,
 * so every add and remove changes both together. addMedia appends an item. Tapping a thumbnail or
 * its cancel icon removes the item and reports its uri through onSelectedUri, and the action
 * button passes the whole selection to onSelectedUris. onResumeRefresh rebuilds both and drops
 * entries whose file no longer resolves or exists.
 */
package com.renvozo.boxxcam.album;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.boxxcam.album.provider.MediaModel;
import com.renvozo.boxxcam.album.widget.ToastUtils;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.storage.UriPathUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectorFragment extends BaseAlbumFragment {

    private TextView tipText;
    private TextView countText;
    private TextView puzzleText;
    private View goPuzzleButton;
    private HorizontalScrollView scrollView;
    private LinearLayout selectorContainer;
    private LayoutInflater inflater;
    /**
     * Set only when the host is an AlbumActivity; most methods here use it without a null check.
     */
    private SelectionHolder selectedList = null;
    private OnSelectorClickListener selectorListener;
    /**
     * Used to post scrolls so they run after the strip has laid out a newly added child.
     */
    private Handler handler = new Handler();

    @Override
    protected void onResumeRefresh() {
        // Works in two passes, collecting valid entries first and then clearing and re-adding, so
        // views and uris stay index-aligned. Example: if the middle of three selected files was
        // deleted, both the strip and the selection end up with two items.
        final int count = selectedList.size();

        List<MediaModel> list = new ArrayList<MediaModel>();
        for (int i = 0; i < count; i++) {
            MediaModel info = new MediaModel();
            info.setUri(selectedList.get(i));
            // A uri that does not resolve to a path gives null and is dropped, the same as a
            // missing file.
            info.setPath(UriPathUtils.uriToPath(getActivity(), info.getUri()));
            if (info.getPath() != null && new File(info.getPath()).exists()) {
                list.add(info);
            }
        }
        selectedList.clear();
        selectorContainer.removeAllViews();

        int s = list.size();
        for (int i = 0; i < s; i++) {
            selectedList.add(list.get(i).getUri());
            addSelectorItem(list.get(i).getPath());
        }
        scrollToEnd();
        updateButtons();
        scrollView.invalidate();
    }

    /**
     * Finds the row by comparing image view identity, then uses that same index i into
     * selectedList, which relies on views and uris being aligned. The listener is notified before
     * removeAt so it still receives the right uri.
     */
    private void removeSelectedView(ImageView view) {
        try {
            for (int i = 0; i < selectorContainer.getChildCount(); i++) {
                View item = selectorContainer.getChildAt(i);
                if (item.findViewById(R.id.album_select_image) == view) {
                    selectorContainer.removeView(item);
                    if (selectorListener != null) {
                        selectorListener.onSelectedUri(selectedList.get(i));
                    }
                    selectedList.removeAt(i);
                    updateButtons();
                }
            }
        } catch (Exception e) {
            Debug.error(e);
        }
    }

    private void addSelectorItem(String path) {
        // Inflated with a null parent, so the root layout params of the item layout are dropped.
        View view = inflater.inflate(
                R.layout.album_select_item, null);
        final ImageView selectImage = (ImageView) view
                .findViewById(R.id.album_select_image);
        // The image and its cancel icon both remove the same item. The handler captures the view
        // rather than an index, so it still finds the right row after earlier removals shift
        // positions.
        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelectedView(selectImage);
            }
        });
        view.findViewById(R.id.imgv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSelectedView(selectImage);
            }
        });
        selectorContainer.addView(view);
        getImageLoader().displayImage(ImageDownloader.Scheme.FILE.wrap(path), selectImage, displayOptions);
    }

    /**
     * The view and the uri are both appended at the end, which keeps their indices aligned. A null
     * model, a null path or a missing file only shows a toast.
     */
    public void addMedia(MediaModel info) {
        if (info != null && info.getPath() != null) {
            if (new File(info.getPath()).exists()) {
                addSelectorItem(info.getPath());
                selectedList.add(info.getUri());
                scrollToEnd();
                updateButtons();
                scrollView.invalidate();
            } else {
                ToastUtils.showToast(R.string.album_choosen_pic_del_retry);
            }
        } else {
            ToastUtils.showToast(R.string.album_choosen_pic_del_retry);
        }
    }

    /**
     * Example: a count of 1 shows tip_1, while 3 shows tip_2. A count of 0 hides the number and
     * swaps in the disabled background, but only the appearance changes, because the button's
     * click listener stays set.
     */
    public void updateButtons() {
        final int count = selectedList.size();
        if (count > 0) {
            countText.setTextColor(getResources().getColor(
                    R.color.album_material_count_enable));
            countText.setVisibility(View.VISIBLE);
            int leftPadding = DeviceUtils.dpToPx(5.0f);
            puzzleText.setPadding(leftPadding, 0, 0, 0);
            goPuzzleButton.setBackgroundResource(R.drawable.btn_album_action);
            if (count == 1) {
                tipText.setText(R.string.album_select_tip_1);
            } else {
                tipText.setText(R.string.album_select_tip_2);
            }

        } else {
            countText.setVisibility(View.GONE);
            puzzleText.setPadding(0, 0, 0, 0);
            tipText.setText(R.string.album_select_tip_2);
            goPuzzleButton.setBackgroundResource(R.drawable.btn_album_action2_disable);
        }
        countText.setText(String.valueOf(count));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (AlbumActivity.class.isInstance(getActivity())) {
            selectedList = ((AlbumActivity) getActivity()).getSelection();
            // Refreshes the labels before refreshItems rebuilds the thumbnails from the same
            // selection.
            updateButtons();
        }
        refreshItems();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            selectorListener = (OnSelectorClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "onAttach Activity must implement OnSelectorClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so addSelectorItem can inflate rows outside onCreateView.
        inflater = getLayoutInflater(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.album_selector,
                container, false);

        tipText = (TextView) root.findViewById(R.id.tv_selected);
        scrollView = (HorizontalScrollView) root.findViewById(R.id.album_scroll);
        selectorContainer = (LinearLayout) root.findViewById(R.id.album_selector);
        countText = (TextView) root.findViewById(R.id.txt_pintu_num);
        puzzleText = (TextView) root.findViewById(R.id.txt_album_go_puzzle);
        goPuzzleButton = root.findViewById(R.id.rl_go_puzzle);
        goPuzzleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectorListener != null) {
                    // Hands over the whole selection, even when it is empty.
                    selectorListener.onSelectedUris(selectedList.getSelectedUris());
                }
            }
        });

        return root;
    }

    public interface OnSelectorClickListener {

        void onSelectedUri(Uri uri);

        void onSelectedUris(final List<Uri> uris);
    }

    /**
     * Rebuilds only the views from selectedList without checking that the files exist;
     * onResumeRefresh does that filtering.
     */
    private void refreshItems() {
        final int count = selectedList.size();
        selectorContainer.removeAllViews();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                addSelectorItem(UriPathUtils
                        .uriToPath(getActivity(), selectedList.get(i)));
            }
        }
        scrollView.invalidate();
    }

    private void scrollToEnd() {
        // Scrolls only when there are more than four items. The target is the container width
        // minus the screen's short side; for example, 2000 - 1080 scrolls to x = 920.
        if (selectedList.size() > 4) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        scrollView.smoothScrollTo(selectorContainer.getWidth() - DeviceUtils.getScreenShortSide(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is destroyed, the container is cleared and nulled, so methods that touch
        // it need a recreated view.
        selectorContainer.removeAllViews();
        selectorContainer = null;
    }
}
