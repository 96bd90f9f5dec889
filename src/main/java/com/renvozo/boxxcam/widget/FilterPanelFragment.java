package com.renvozo.boxxcam.widget;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.effect.EF.FilterEntity;
import com.renvozo.boxxcam.effect.datasource.EffectDataCache;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.RecyclerViewUtils;
import com.renvozo.boxxcam.utils.ScreenSize;
import com.renvozo.boxxcam.widget.bubbleseekbar.BaseSeekBar;
import com.renvozo.boxxcam.widget.bubbleseekbar.ConfigBuilder;
import com.renvozo.boxxcam.widget.bubbleseekbar.TwoDirSeekBar;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.MTGestureDetector;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;

public class FilterPanelFragment extends BaseFragment implements Action {
    public static final String TAG = FilterPanelFragment.class.getSimpleName();
    private View rootView;
    private ImageView captureButton;
    private ImageView dropIcon;
    private RecyclerView filterRecycler;
    private View panelLayout;
    private FilterAdapter adapter;
    private MTCamera.AspectRatio previewRatio;
    private LinearLayoutManager layoutManager;
    private TwoDirSeekBar seekBar;
    private ViewGroup takePictureLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionRegistry.getInstance().register("FUNCTION_IN_FILTER_FRAGMENT", this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera_pannel_filter, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        takePictureLayout = view.findViewById(R.id.layout_take_picture);
        panelLayout = view.findViewById(R.id.layout_filter_pannel);
        filterRecycler = view.findViewById(R.id.rv_filter);
        // Runs before the adapter is attached, so the height is fixed from the camera layout rect
        // when the view is first created.
        adjustRecyclerHeight();
        dropIcon = view.findViewById(R.id.iv_drop);
        captureButton = view.findViewById(R.id.btn_capture);
        seekBar = view.findViewById(R.id.sb_filter);
        adapter = new FilterAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecycler.setLayoutManager(layoutManager);
        filterRecycler.setAdapter(adapter);

        // Binds listeners before the preview ratio is applied, and the ratio themes the seek bar,
        // so the seek bar must already be found.
        initState();
        // Must follow adapter creation, because it reads the adapter's filter list and sets the
        // seek bar progress.
        restoreSelectedFilter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy to match the registration in onCreate, so the registry does not
        // call a destroyed fragment.
        ActionRegistry.getInstance().unregister(this);
    }

    private void dispatchFilterProgress(int progress){
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FILTER_PROGRESS", progress);
    }

    private void updatePreviewRatio(MTCamera.AspectRatio ratio){
        previewRatio = ratio;
        // Ratios other than c.e and c.f show the camera through a translucent black panel; c.e and
        // c.f use a white panel, and c.f also uses the light seek bar theme.
        if (ratio != MTCamera.AspectRatios.RATIO_4_3 && ratio != MTCamera.AspectRatios.RATIO_1_1) {
            filterRecycler.setBackgroundResource(R.color.black_30);
            takePictureLayout.setBackgroundResource(R.color.black_30);
            setSeekBarTheme(true);
            dropIcon.setImageResource(R.drawable.ic_camera_pannel_drop_light);
            adapter.notifyDataSetChanged();
        } else if(ratio == MTCamera.AspectRatios.RATIO_4_3){
            filterRecycler.setBackgroundResource(R.color.white);
            takePictureLayout.setBackgroundResource(R.color.white);
            setSeekBarTheme(true);
            dropIcon.setImageResource(R.drawable.ic_camera_pannel_drop_dark);
            adapter.notifyDataSetChanged();
        } else if(ratio == MTCamera.AspectRatios.RATIO_1_1){
            filterRecycler.setBackgroundResource(R.color.white);
            takePictureLayout.setBackgroundResource(R.color.white);
            setSeekBarTheme(false);
            dropIcon.setImageResource(R.drawable.ic_camera_pannel_drop_dark);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object call(Object[] paramArgs) {
        if(paramArgs != null) {
            String methodName = StringArgReader.firstString(paramArgs);
            switch (methodName) {
                case "METHODNAME_UPDATE_PREVIEW_RATIO":
                    updatePreviewRatio((MTCamera.AspectRatio) paramArgs[1]);
                    break;
                case "METHODNAME_CURRENT_FILTER_NAME_REQUEST":
                    // Returns an empty string rather than null when nothing valid is selected.
                    return adapter.getCurrentFilterName();
                case "METHODNAME_TOUCH_EVENT_FLING":
                    boolean fromLeftToRight = (boolean) paramArgs[1];
                    scrollFilter(fromLeftToRight);
                    break;
            }
        }
        return null;
    }

    private void scrollFilter(boolean fromLeftToRight) {
        if(adapter != null) {
            adapter.moveSelection(fromLeftToRight);
        }
    }

    /**
     * Name text stays white on the translucent panel and turns black on the white panels of c.e
     * and c.f.
     */
    private int getColorForRatio(MTCamera.AspectRatio ratio){
        if(ratio == MTCamera.AspectRatios.RATIO_16_9){
            return R.color.white;
        } else if(ratio == MTCamera.AspectRatios.RATIO_4_3){
            return R.color.black;
        } else if(ratio == MTCamera.AspectRatios.RATIO_1_1){
            return R.color.black;
        } else{
            return R.color.white;
        }
    }

    /**
     * Only the light branch sets the text colour, so text keeps its previous colour when switching
     * back to dark.
     */
    private void setSeekBarTheme(boolean isDark){
        ConfigBuilder builder = seekBar.getConfigBuilder();
        if(isDark) {
            builder.trackColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white_20));
            builder.progressColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white));
            builder.thumbColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white));
        } else{
            builder.trackColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_B6B6B6_35));
            builder.progressColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
            builder.thumbColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
            builder.labelColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
        }
        seekBar.applyConfig(builder);
    }

    private void adjustRecyclerHeight() {
        if(filterRecycler == null){
            return;
        }
        ViewGroup.LayoutParams layoutParams = filterRecycler.getLayoutParams();
        Rect rect = (Rect) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "GET_CAMERE_LAYOUT_RECT");
        int shortSide;
        int longSide;
        // Falls back to the full screen size when the camera fragment has no layout rect yet or
        // returns an empty one.
        if(rect == null || rect.isEmpty()){
            shortSide = ScreenSize.getInstance().getShortSide();
            longSide = ScreenSize.getInstance().getLongSide();
        } else{
            shortSide = rect.width();
            longSide = rect.height();
        }
        // Preview height for a 3:4 preview whose short side is the width, e.g. a width of 1080
        // gives 1080 / 0.75 = 1440 px.
        float previewHeight = shortSide / 0.75F;

        // The recycler takes what is left below the preview minus the capture bar, e.g. 2340 -
        // 1440 - 200 = 700 px; on short screens this can go negative.
        int height = (int) (longSide - previewHeight) - BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.layout_take_picture_height);
        layoutParams.height = height;
        filterRecycler.setLayoutParams(layoutParams);
    }

    private void initState() {
        bindListeners();
        loadPreviewRatio();
    }

    private void restoreSelectedFilter() {
        FilterEntity entity = (FilterEntity) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "GET_CURR_EFFECT_FILTER");
        if(entity == null){
            entity = EffectDataCache.getDefaultFilter();
        }
        int position = 0;
        int size = adapter.getFilters().size();
        String name = null;
        // Keeps position 0 when the id is absent from the list, with name left null, so the first
        // filter is selected and the seek bar is hidden.
        for(int i = 0 ; i < size ; i++){
            FilterEntity filterEntity = adapter.getFilters().get(i);
            if(filterEntity.getId().equals(entity.getId())){
                position = i;
                name = filterEntity.getId();
                break;
            }
        }
        adapter.selectFilter(position, name);
        filterRecycler.scrollToPosition(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // Fling gestures over the fragment's root step through filters, and a single tap hides the
        // panel.
        rootView.setOnTouchListener(new FilterGestureListener());
        // Consumes clicks on the panel area so they do not reach the root's gesture handling.
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing, just consume this event
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeat taps within 500 ms so one press triggers a single capture.
                if(RateLimiter.isThrottled(500L)){
                    return;
                }
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
            }
        });
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press hides the panel, then starts recording in both the main activity and
                // the bottom fragment.
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "FILTER_PANEL_VISIABLE", false);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_START_RECORDING");
                ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_START_RECORDING");
                return true;
            }
        });
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any release of the capture button stops recording; returning false lets the
                // click and long-press listeners still run.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_STOP_RECORDING", false);
                }
                return false;
            }
        });
        dropIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RateLimiter.isThrottled(500L)){
                    return;
                }
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "FILTER_PANEL_VISIABLE", false);
            }
        });
        seekBar.setOnProgressChangedListener(new BaseSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(boolean fromUser, int progress, float progressFloat) {
                // Only user drags are forwarded; setProgress from selectFilter does not send the
                // progress back.
                if(fromUser){
                    dispatchFilterProgress(progress);
                }
            }

            @Override
            public void onTouchStart() {

            }

            @Override
            public void onTouchUp(int progress, float progressFloat) {

            }

            @Override
            public void onProgressFinished(int progress, float progressFloat) {

            }
        });
    }

    private void loadPreviewRatio() {
        MMKV mmkv = MMKV.defaultMMKV();
        // Uses the ratio saved in MMKV, defaulting to c.e when none has been stored.
        String ratio = mmkv.decodeString("key_preview_ratio", MTCamera.AspectRatios.RATIO_4_3.toString());
        updatePreviewRatio(CameraModeParser.parseCameraMode(ratio));
    }

    private class FilterGestureListener extends MTGestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private MTGestureDetector gestureDetector;

        public FilterGestureListener() {
            gestureDetector = new MTGestureDetector(getContext(), this);
        }

        @Override
        public boolean onFlingFromLeftToRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scrollFilter(true);
            return true;
        }

        @Override
        public boolean onFlingFromRightToLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scrollFilter(false);
            return true;
        }

        @Override
        public void onSingleTap(MotionEvent e1, MotionEvent e2) {
            super.onSingleTap(e1, e2);
            // Only hides the panel when the fragment is visible, to avoid a redundant hide call.
            if(isPanelVisible()) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "FILTER_PANEL_VISIABLE", false);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
        private int selectedPosition;

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position set in bindPosition when the row is bound.
                int position = (int) v.getTag();
                // Tapping the already selected item does nothing, so the filter effect is not
                // reapplied.
                if (position == selectedPosition) {
                    return;
                }

                Logger.debug(TAG, "FilterRv OnClick : " + position);
                // The move direction tells the camera fragment which way the filter change came
                // from, as with a fling.
                boolean isMoveRight = position > selectedPosition ? true : false;
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FILTER", filterList.get(position),isMoveRight);

                int oldPosition = selectedPosition;
                selectFilter(position, null);

                notifyItemChanged(oldPosition);
                notifyItemChanged(position);

                // 调整列表滚动位置
                int dstPosition = RecyclerViewUtils.getAdjacentPosition(filterRecycler, selectedPosition);
                filterRecycler.smoothScrollToPosition(dstPosition);
            }
        };

        private ArrayList<FilterEntity> filterList;

        /**
         * The parameter is true for a left-to-right fling, which selects the previous filter; the
         * effect call is passed the inverse as its move-right flag.
         */
        private void moveSelection(boolean isMoveLeft) {
            // 从左向右滑动选中前一个滤镜，从右向左滑动选中后一个滤镜，越界时循环
            int position;
            if(isMoveLeft){
                position = selectedPosition - 1;
            } else{
                position = selectedPosition + 1;
            }
            // Wraps around at both ends, e.g. with 10 filters, stepping back from 0 selects 9 and
            // stepping forward from 9 selects 0.
            if(position < 0){
                position = filterList.size() - 1;
            } else if(position >= filterList.size()){
                position = 0;
            }
            // Throws on an empty filter list, since the wrapped position is then -1.
            FilterEntity filterEntity = filterList.get(position);
            ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FILTER", filterEntity,!isMoveLeft);

            int oldPosition = selectedPosition;
            selectFilter(position, null);

            // Both old and new rows are rebound so the selection icon moves; a full refresh is
            // avoided.
            notifyItemChanged(oldPosition);
            notifyItemChanged(position);

            // 调整列表滚动位置
            int dstPosition = RecyclerViewUtils.getAdjacentPosition(filterRecycler, selectedPosition);
            filterRecycler.smoothScrollToPosition(dstPosition);
        }

        public FilterAdapter() {
            filterList = new ArrayList<>();
            filterList.addAll(EffectDataCache.getFilters());
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FilterViewHolder holder = new FilterViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.layout_item_rv_filter, parent, false));
            holder.setClickListener(itemClickListener);
            return holder;
        }

        public String getCurrentFilterName() {
            // Returns an empty string when the selection is outside the list, e.g. when the list
            // is empty.
            if(filterList != null && selectedPosition >= 0 && selectedPosition < filterList.size()){
                FilterEntity temp = filterList.get(selectedPosition);
                return BaseApplication.getApplication().getString(temp.getNameResId());
            }
            return "";
        }

        /**
         * Position 0 hides the seek bar, so the first filter in the list has no adjustable
         * strength.
         */
        public void selectFilter(int position, String displayName) {
            seekBar.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // The cast unboxes the result, so a null reply from the camera fragment throws;
            // negative replies are clamped to 0.
            int progress = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FILTER_PROGRESS_REQUEST", displayName);
            if(progress < 0)
            {
                progress = 0;
            }
            seekBar.setProgress(progress);

            // Set after the seek bar update, so getCurrentFilterName below reports the new filter.
            this.selectedPosition = position;

            CameraStatsReporter.reportFilterApply(getCurrentFilterName());
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            holder.bindPosition(position);
            String displayName = BaseApplication.getApplication().getString(filterList.get(position).getNameResId());
            String path = filterList.get(position).getCoverPath();
            String filterId = filterList.get(position).getId();
            if (!TextUtils.isEmpty(displayName)) {
                holder.nameText.setText(displayName);
                // Text colour follows the preview ratio, so updatePreviewRatio calls
                // notifyDataSetChanged to recolour the names.
                holder.nameText.setTextColor(getResources().getColor(getColorForRatio(previewRatio)));
            }
            if (!TextUtils.isEmpty(path)) {
                Glide.with(holder.coverImage.getContext()).asDrawable().load("file:///android_asset/"+path).into(holder.coverImage);
            }
            // The item with this id has no cover, and its select icon stays visible in both states
            // with a different tint and image.
            if("ET000000".equals(filterId)){
                holder.coverImage.setImageDrawable(null);
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (selectedPosition == position) {
                    // 选中
                    holder.selectIcon.setBackgroundColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.black_40));
                    holder.selectIcon.setImageResource(R.drawable.ic_filter_origan_select);
                } else {
                    // 未选中
                    holder.selectIcon.setBackgroundColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.black_11));
                    holder.selectIcon.setImageResource(R.drawable.ic_filter_origan_unselect);
                }
            } else {
                holder.selectIcon.setBackgroundColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.black_40));
                if (selectedPosition != position) {
                    // 未选中状态下不显示图标
                    holder.selectIcon.setVisibility(View.GONE);
                } else {
                    // 选中状态下显示图标
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.selectIcon.setImageResource(R.drawable.ic_filter_effective_select);
                }
            }

            int horizontalMargin = BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.filter_item_margin_horizontal);
            int horizontalMarginEnd = BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.filter_margin_horizontal);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
            // The first and last items get the outer margin on their outer side so the row is
            // inset from the panel edges.
            if(position == 0){
                lp.leftMargin = horizontalMarginEnd;
                lp.rightMargin = horizontalMargin;
            } else if(position == filterList.size() - 1){
                lp.leftMargin = horizontalMargin;
                lp.rightMargin = horizontalMarginEnd;
            } else{
                lp.leftMargin = horizontalMargin;
                lp.rightMargin = horizontalMargin;
            }
            holder.container.setLayoutParams(lp);
        }

        public ArrayList<FilterEntity> getFilters() {
            return filterList;
        }

        @Override
        public int getItemCount() {
            return filterList.size();
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {
            private View container;
            private ImageView coverImage;
            private ImageView selectIcon;
            private TextView nameText;

            public FilterViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView;
                coverImage = itemView.findViewById(R.id.iv_filter_cover);
                selectIcon = itemView.findViewById(R.id.iv_filter_select);
                nameText = itemView.findViewById(R.id.tv_filter_name);
            }

            public void bindPosition(int position) {
                container.setTag(position);
            }

            public void setClickListener(View.OnClickListener clickListener) {
                container.setOnClickListener(clickListener);
            }
        }
    }


    public boolean isPanelVisible(){
        return isVisible();
    }
}
