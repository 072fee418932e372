/*
 * Builds an artwork-posting dialog entirely in code and drives its launch, collection choice and
 * posting flow. A launch shows a progress indicator, resets the collection list to one "Add
 * Collection" placeholder, then fetches the user's collections page by page; once the last page
 * arrives, the form is reset, a scaled preview of the image is drawn and the spinner is refilled
 * before the dialog appears. Picking the placeholder opens a CollectionDialog, whose result
 * inserts a new collection right after the placeholder. Posting sends the form's values with the
 * image to ArtworkApi. Cancellation, errors and the post result all reach the caller's
 * ResourceCallback. One shared instance is kept, rebuilt whenever the Context changes.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.samsung.android.penup.ArtworkApi;
import com.samsung.android.penup.CollectionApi;
import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.R;
import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses members inherited from BaseDialog: mContext, mPenupClient, mProgressDialogHelper,
 * convertDpToPx, showDialog and the divider helpers.
 */
public class PostDialog extends BaseDialog {

    /**
     * Inserted at the description's cursor by the tag icon, so the user can start a hashtag.
     */
    private static final String HASHTAG_PREFIX = "#";
    /**
     * Resting background of the root and of both buttons; the touch listener restores it when a
     * press ends.
     */
    private static final String COLOR_BACKGROUND = "#ececec";
    private static final String COLOR_TITLE_TEXT_VIEW = "#85c8da";
    private static final String COLOR_ARTWORK_TITLE_EDIT_TEXT_HINT = "#6a6a6a";
    private static final String COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT_HINT = "#6a6a6a";
    /**
     * Text colour while the downloadable flag is true; the next constant is used while it is
     * false.
     */
    private static final String COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED = "#6a6a6a";
    private static final String COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_UNSELECTED = "#aaaaaa";
    private static final String COLOR_COLLECTION_LIST_ITEM = "#3a3a3a";
    /**
     * Accent for the "Add Collection" row in the dropdown. The next constant colours the collapsed
     * spinner text for every item.
     */
    private static final String COLOR_COLLECTION_LIST_FIRST_ITEM = "#3fbfcc";
    private static final String COLOR_COLLECTION_LIST_SELECTED = "#3fbfcc";
    /**
     * Pressed background, drawn at 0.3 alpha by the touch listener.
     */
    private static final String COLOR_BUTTON_PRESSED = "#000000";
    private static final String COLOR_BUTTON_TEXT = "#3a3a3a";

    /**
     * Dimensions in dp. Each is passed through convertDpToPx before it reaches a view; text sizes
     * are then applied as raw pixels.
     */
    private static final int DP_TITLE_TEXT_VIEW_HEIGHT = 50;
    private static final int DP_TITLE_TEXT_VIEW_TEXT_SIZE = 20;
    /**
     * Together with the max height this is the preview's bounding box, about 1.47 wide per unit of
     * height (250 / 170), used by resizeBitmap to choose which side limits the scale.
     */
    private static final int DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH = 250;
    private static final int DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN = 12;
    private static final int DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN = 15;
    private static final int DP_COLLECTION_LINEAR_LAYOUT_TOP_MARGIN = 10;
    private static final int DP_COLLECTION_LINEAR_LAYOUT_BOTTOM_MARGIN = 5;
    private static final int DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN = 12;
    /**
     * Used for both the top and bottom margins of the preview.
     */
    private static final int DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN = 18;
    /**
     * Also the fixed layout height of the preview ImageView, so the scaled bitmap's height in dp
     * never exceeds the view.
     */
    private static final int DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT = 170;
    private static final int DP_ARTWORK_TITLE_EDIT_TEXT_TOP_MARGIN = 20;
    private static final int DP_ARTWORK_DESCRIPTION_EDIT_TEXT_RIGHT_MARGIN = 8;
    private static final int DP_ARTWORK_DESCRIPTION_EDIT_TEXT_TOP_MARGIN = 15;
    private static final int DP_TAG_DESCRIPTION_TEXT_VIEW_LEFT_MARGIN = 6;
    private static final int DP_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN = 12;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN = 15;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_BOTTOM_MARGIN = 8;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TEXT_SIZE = 12;
    private static final int DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_DRAWABLE_PADDING = 7;
    private static final int DP_COLLECTION_TEXT_VIEW_TEXT_SIZE = 14;
    private static final int DP_COLLECTION_ITEM_TEXT_SIZE = 14;
    private static final int DP_BUTTON_TEXT_SIZE = 18;
    private static final int DP_ADD_COLLECTION_GAP = 5;

    /**
     * The LengthFilter drops typed or pasted characters beyond 45; the description is limited to
     * 500 the same way.
     */
    private static final int MAX_TITLE_LENGTH = 45;
    private static final int MAX_DESCRIPTION_LENGTH = 500;
    /**
     * Page size for each getMyCollections request. It does not cap the total, because further
     * pages are requested while a nextPageToken comes back.
     */
    private static final int MAX_COLLECTION_LIST = 100;

    /**
     * Read and replaced only inside the synchronized getInstance; volatile makes a newly built
     * dialog visible to other threads.
     */
    private static volatile PostDialog sPostDialog;
    private LinearLayout mRootLinearLayout;
    private LinearLayout mMainLinearLayout;
    private LinearLayout mArtworkTitleDescLinearLayout;
    private LinearLayout mCollectionLinearLayout;
    private LinearLayout mBottomLinearLayout;
    private LinearLayout mButtonLinearLayout;
    private Spinner mCollectionSpinner;
    private ImageView mArtworkImageView;
    private EditText mArtworkTitleEditText;
    private EditText mArtworkDescriptionEditText;
    private TextView mSetAsDownloadableTextView;
    private Button mCancelButton;
    private Button mPostButton;
    /**
     * Set by each launch and replaced by the next. It receives the cancel result, any fetch or
     * create error, and the post result.
     */
    private ResourceCallback<ArtworkResource> mResourceCallback;
    private CollectionListAdapter mCollectionListAdapter;
    /**
     * Index 0 is always the placeholder and real collections start at index 1. The post handler
     * reads this list by the spinner's position, so the adapter must hold the same items in the
     * same order.
     */
    private ArrayList<CollectionResource> mCollectionList;
    private ScrollView mScrollView;
    /**
     * Its getPath() is handed to File and BitmapFactory.decodeFile, so the URI must name a local
     * file path.
     */
    private Uri mImageUri;
    /**
     * This is the last spinner position that named a real collection, and is 0 only while the user
     * has no collection yet. Each launch sets it to 1, the first fetched collection, when one exists.
     */
    private int mCurrentSpinnerPos = 1;

    /**
     * Builds the whole view tree once per instance. The set* call order is the on-screen order:
     * title bar, then a scroll view holding the preview, a divider, the title and description
     * block and the collection row, then the fixed button bar.
     */
    private PostDialog(PenupClient penupClient) {
        super(penupClient);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back-press or outside-touch cancellation reports code 8000 to the current callback
        // through a RequestThread, the same result the Cancel button sends.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ResponseResult response =
                        new ResponseResult(8000, "The post dialog is canceled.");
                new RequestThread(mPenupClient.getContext(), response,
                        ResponseType.ARTWORK, mResourceCallback).start();
            }
        });
        mCollectionList = new ArrayList<>();
        // Each step adds to a container made by an earlier step (root, then scroll view, then main
        // layout), so these calls cannot be reordered freely.
        setRootLinearLayout();
        setTitleTextView();
        setScrollView();
        setMainLinearLayout();
        setArtworkImageView();
        setHorizontalDividerImageView(mMainLinearLayout);
        setArtworkTitleDescLinearLayout();
        setCollectionLinearLayout();
        setBottomLinearLayout();
        setContentView(mRootLinearLayout);
    }

    /**
     * Returns the cached dialog only when it was built for the same Context as the client;
     * otherwise it builds a new one with a new view tree. Example: a call from activity A, then
     * one from activity B, builds a second dialog for B and drops A's.
     */
    public static synchronized PostDialog getInstance(PenupClient penupClient) {
        if (sPostDialog == null || !sPostDialog.mContext.equals(penupClient.getContext())) {
            sPostDialog = new PostDialog(penupClient);
        }
        return sPostDialog;
    }

    /**
     * Entry point. The dialog is not shown here: it is shown from mCollectionResourceListCallback
     * once the final page of collections arrives, or never if the fetch fails.
     */
    public void launchPostDialog(Uri uri, ResourceCallback<ArtworkResource> resourceCallback) {
        mProgressDialogHelper.showProgressDialog(false);
        mImageUri = uri;
        mResourceCallback = resourceCallback;
        // Clearing first keeps collections from a previous launch from being listed twice; the
        // null page token below requests the first page.
        initCollectionList();
        CollectionApi.getMyCollections(mPenupClient, MAX_COLLECTION_LIST, null, mCollectionResourceListCallback);
    }

    /**
     * The placeholder only has a name set. Selecting it in the spinner opens the create-collection
     * dialog instead of choosing a target.
     */
    private void initCollectionList() {
        mCollectionList.clear();
        CollectionResource first = new CollectionResource();
        first.setName("Add Collection");
        mCollectionList.add(first);
    }

    /**
     * Runs after every page has been appended. It clears both text fields, decodes a new preview
     * from mImageUri, rebuilds the spinner's adapter, then shows the dialog.
     */
    private void showPostDialog() {
        mArtworkTitleEditText.setText("");
        mArtworkDescriptionEditText.setText("");
        setArtworkImage();
        setCollectionList();
        showDialog();
    }

    private void setRootLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mRootLinearLayout = new LinearLayout(mContext);
        mRootLinearLayout.setLayoutParams(layoutParams);
        mRootLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLinearLayout.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
    }

    /**
     * A weight of 1 in the vertical root gives the scroll view all height left between the title
     * and the button bar, so the buttons stay on screen. fillViewport stretches short content to
     * that height.
     */
    private void setScrollView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        mScrollView = new ScrollView(mContext);
        mScrollView.setLayoutParams(layoutParams);
        mScrollView.setVerticalScrollBarEnabled(false);
        mScrollView.setFillViewport(true);
        mRootLinearLayout.addView(mScrollView);
    }

    /**
     * Making the container focusable, also in touch mode, lets it hold focus, so focus need not
     * start in one of the EditTexts.
     */
    private void setMainLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mMainLinearLayout = new LinearLayout(mContext);
        mMainLinearLayout.setLayoutParams(layoutParams);
        mMainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mMainLinearLayout.setFocusable(true);
        mMainLinearLayout.setFocusableInTouchMode(true);
        mScrollView.addView(mMainLinearLayout);
    }

    /**
     * The left padding of 50 is raw pixels, not dp. The text size is already converted to px and
     * set with COMPLEX_UNIT_PX, so it is not scaled twice.
     */
    private void setTitleTextView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(DP_TITLE_TEXT_VIEW_HEIGHT));
        TextView titleTextView = new TextView(mContext);
        titleTextView.setLayoutParams(layoutParams);
        titleTextView.setText(mContext.getString(R.string.post_dialog_main_title));
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setBackgroundColor(Color.parseColor(COLOR_TITLE_TEXT_VIEW));
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleTextView.setPadding(50, 0, 0, 0);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_TITLE_TEXT_VIEW_TEXT_SIZE));
        mRootLinearLayout.addView(titleTextView);
    }

    /**
     * The height is fixed at the max preview height, and the width wraps whatever bitmap
     * setArtworkImage assigns.
     */
    private void setArtworkImageView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, convertDpToPx(DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT));
        layoutParams.topMargin = convertDpToPx(DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN);
        layoutParams.bottomMargin = convertDpToPx(DP_ARTWORK_IMAVE_VIEW_VERTICAL_MARGIN);
        layoutParams.leftMargin = convertDpToPx(DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN);
        layoutParams.rightMargin = convertDpToPx(DP_ARTWORK_IMAGE_VIEW_HORIZONTAL_MARGIN);
        layoutParams.gravity = Gravity.CENTER;
        mArtworkImageView = new ImageView(mContext);
        mArtworkImageView.setLayoutParams(layoutParams);
        mMainLinearLayout.addView(mArtworkImageView);
    }

    /**
     * Reads only the image bounds first, picks a power-of-two sample size from them, then decodes
     * a reduced bitmap and scales it into the preview box.
     */
    private void setArtworkImage() {
        String path = mImageUri.getPath();
        BitmapFactory.Options options = getBitmapSize(new File(path));
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = getSampleSize(width, height);
        mArtworkImageView.setImageBitmap(resizeBitmap(path, inSampleSize, width, height));
    }

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
     * outHeight in the returned options.
     */
    private BitmapFactory.Options getBitmapSize(File bitmapFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
        return options;
    }

    /**
     * The larger side picks the factor. Example: 3000x2000 is not above 8000 or 4000 but is above
     * 2000, so the factor is 4. 1500x1000 is above 1000 and gives 2. An image with neither side
     * above 1000 stays at 1.
     */
    private int getSampleSize(int width, int height) {
        int sampleSize = 1;
        final int maxResolution = 8000;
        if (width > maxResolution || height > maxResolution) {
            sampleSize = 16;
        } else if (width > maxResolution / 2 || height > maxResolution / 2) {
            sampleSize = 8;
        } else if (width > maxResolution / 4 || height > maxResolution / 4) {
            sampleSize = 4;
        } else if (width > maxResolution / 8 || height > maxResolution / 8) {
            sampleSize = 2;
        }
        return sampleSize;
    }

    /**
     * The target size comes from the original dimensions, not the sampled bitmap's, so sampling
     * only cuts the memory used for decoding and the preview size depends on aspect ratio alone.
     */
    private Bitmap resizeBitmap(String path, int sampleSize, int originWidth, int originHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Only the taller-than-the-box branch below uses this ratio.
        float viewHeightRatio = ((float) DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT / (float) originHeight);
        int newWidth = 0;
        int newHeight = 0;
        float newRatio = (float) originWidth / (float) originHeight;
        float horizontalRatio = (float) DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH / (float) DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT;
        // Images wider than the box's aspect are bound by width, others by height. Example:
        // 3000x2000 has ratio 1.5 > 1.47, giving 250 x (int)(2000 * 250 / 3000) = 250x166 dp.
        // 1000x2000 has ratio 0.5, giving (int)(1000 * 0.085) = 85 wide by 170 high.
        if (newRatio > horizontalRatio) {
            newWidth = DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH;
            newHeight = (int) (originHeight * ((float) DP_ARTWORK_IMAGE_VIEW_MAX_WIDTH / (float) originWidth));
        } else {
            newWidth = (int) (originWidth * viewHeightRatio);
            newHeight = DP_ARTWORK_IMAGE_VIEW_MAX_HEIGHT;
        }
        // Sizes are converted from dp to px here. Filtering is on, and the sampled bitmap is
        // stretched to the target, which can enlarge small images.
        Bitmap resizingBitmap = Bitmap.createScaledBitmap(bitmap, convertDpToPx(newWidth),
                convertDpToPx(newHeight), true);
        return resizingBitmap;
    }

    /**
     * Stacks the title field, the description row, the tag hint and the downloadable toggle in
     * that order.
     */
    private void setArtworkTitleDescLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = convertDpToPx(DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        layoutParams.rightMargin = convertDpToPx(DP_ARTWORK_TITLE_DESC_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        mArtworkTitleDescLinearLayout = new LinearLayout(mContext);
        mArtworkTitleDescLinearLayout.setLayoutParams(layoutParams);
        mArtworkTitleDescLinearLayout.setOrientation(LinearLayout.VERTICAL);
        setTitleEditText();
        setDescriptionLinearLayout();
        setTagDescriptionTextView();
        setSetAsDownloadableTextView();
        mMainLinearLayout.addView(mArtworkTitleDescLinearLayout);
    }

    private void setTitleEditText() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = convertDpToPx(DP_ARTWORK_TITLE_EDIT_TEXT_TOP_MARGIN);
        mArtworkTitleEditText = new EditText(mContext);
        mArtworkTitleEditText.setLayoutParams(layoutParams);
        mArtworkTitleEditText.setHint(Html.fromHtml("<i>" + mContext.getString(R.string.post_artwork_edit_title) + "</i>"));
        mArtworkTitleEditText.setHintTextColor(Color.parseColor(COLOR_ARTWORK_TITLE_EDIT_TEXT_HINT));
        mArtworkTitleEditText.setSingleLine(true);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor, for example
        // in landscape. The private option string only matters to keyboards that read it.
        mArtworkTitleEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mArtworkTitleEditText.setPrivateImeOptions("disableEmoticonInput=true");
        InputFilter[] titleFilter = new InputFilter[] { new InputFilter.LengthFilter(MAX_TITLE_LENGTH) };
        mArtworkTitleEditText.setFilters(titleFilter);
        mArtworkTitleDescLinearLayout.addView(mArtworkTitleEditText);
    }

    /**
     * Bottom gravity keeps the tag icon level with the last line as the description grows.
     */
    private void setDescriptionLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = convertDpToPx(DP_ARTWORK_DESCRIPTION_EDIT_TEXT_TOP_MARGIN);
        LinearLayout descriptionLinearLayout = new LinearLayout(mContext);
        descriptionLinearLayout.setLayoutParams(layoutParams);
        descriptionLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        descriptionLinearLayout.setGravity(Gravity.BOTTOM);
        setDescriptionEditText(descriptionLinearLayout);
        setTagButtonImageView(descriptionLinearLayout);
        mArtworkTitleDescLinearLayout.addView(descriptionLinearLayout);
    }

    /**
     * Zero width with weight 1 lets the description take all the row's width not used by the tag
     * icon.
     */
    private void setDescriptionEditText(LinearLayout descriptionLinearLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = convertDpToPx(DP_ARTWORK_DESCRIPTION_EDIT_TEXT_RIGHT_MARGIN);
        layoutParams.weight = 1.0f;
        mArtworkDescriptionEditText = new EditText(mContext);
        mArtworkDescriptionEditText.setLayoutParams(layoutParams);
        mArtworkDescriptionEditText.setHint(Html.fromHtml("<i>" + mContext.getString(R.string.post_artwork_edit_description) + "</i>"));
        mArtworkDescriptionEditText.setHintTextColor(Color.parseColor(COLOR_ARTWORK_DESCRIPTION_EDIT_TEXT_HINT));
        mArtworkDescriptionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mArtworkDescriptionEditText.setPrivateImeOptions("disableEmoticonInput=true");
        InputFilter[] descriptionFilter = new InputFilter[] { new InputFilter.LengthFilter(MAX_DESCRIPTION_LENGTH) };
        mArtworkDescriptionEditText.setFilters(descriptionFilter);
        descriptionLinearLayout.addView(mArtworkDescriptionEditText);
    }

    private void setTagButtonImageView(LinearLayout descriptionLinearLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Raw pixels, not dp.
        layoutParams.bottomMargin = 10;
        ImageView tagButtonImageView = new ImageView(mContext);
        tagButtonImageView.setLayoutParams(layoutParams);
        tagButtonImageView.setImageResource(R.drawable.btn_tag_normal);
        tagButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is requested before reading the selection so the "#" goes in at the
                // description's cursor, and the keyboard is opened for that field.
                mArtworkDescriptionEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mArtworkDescriptionEditText, 0);
                mArtworkDescriptionEditText.getText().insert(mArtworkDescriptionEditText.getSelectionStart(), HASHTAG_PREFIX);
            }
        });
        descriptionLinearLayout.addView(tagButtonImageView);
    }

    private void setTagDescriptionTextView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = convertDpToPx(DP_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN);
        layoutParams.leftMargin = convertDpToPx(DP_TAG_DESCRIPTION_TEXT_VIEW_LEFT_MARGIN);
        TextView tagDescriptionTextView = new TextView(mContext);
        tagDescriptionTextView.setLayoutParams(layoutParams);
        tagDescriptionTextView.setText(Html.fromHtml("<i>" + mContext.getString(R.string.post_artwork_add_tags_in_your_description) + "</i>"));
        mArtworkTitleDescLinearLayout.addView(tagDescriptionTextView);
    }

    /**
     * The view's tag holds the downloadable flag as a Boolean, starting at true. The post handler
     * reads it, so it must stay a Boolean.
     */
    private void setSetAsDownloadableTextView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TOP_MARGIN);
        layoutParams.bottomMargin = convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_BOTTOM_MARGIN);
        mSetAsDownloadableTextView = new TextView(mContext);
        mSetAsDownloadableTextView.setLayoutParams(layoutParams);
        mSetAsDownloadableTextView.setText(mContext.getString(R.string.post_artwork_wallpaper));
        mSetAsDownloadableTextView.setTag(true);
        mSetAsDownloadableTextView.setGravity(Gravity.LEFT);
        mSetAsDownloadableTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_TEXT_SIZE));
        mSetAsDownloadableTextView.setTextColor(Color.parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED));
        mSetAsDownloadableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_post_download_default,
                0, 0, 0);
        mSetAsDownloadableTextView.setCompoundDrawablePadding(
                convertDpToPx(DP_WALLPAPER_TAG_DESCRIPTION_TEXT_VIEW_DRAWABLE_PADDING));
        mSetAsDownloadableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag first, then reads it back, so the colour and the icon both follow
                // the new value.
                mSetAsDownloadableTextView.setTag(!(boolean) mSetAsDownloadableTextView.getTag());
                mSetAsDownloadableTextView.setTextColor((boolean) mSetAsDownloadableTextView.getTag() ? Color
                        .parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_SELECTED) : Color
                        .parseColor(COLOR_SET_AS_DOWNLOADABLE_TEXT_VIEW_UNSELECTED));
                mSetAsDownloadableTextView.setCompoundDrawablesWithIntrinsicBounds((boolean) mSetAsDownloadableTextView
                        .getTag() ? R.drawable.btn_post_download_default : R.drawable.btn_post_download_off, 0, 0, 0);
            }
        });
        mArtworkTitleDescLinearLayout.addView(mSetAsDownloadableTextView);
    }

    /**
     * A label on the left with the spinner taking the rest of the row.
     */
    private void setCollectionLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_TOP_MARGIN);
        layoutParams.bottomMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_BOTTOM_MARGIN);
        layoutParams.leftMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        layoutParams.rightMargin = convertDpToPx(DP_COLLECTION_LINEAR_LAYOUT_HORIZONTAL_MARGIN);
        mCollectionLinearLayout = new LinearLayout(mContext);
        mCollectionLinearLayout.setLayoutParams(layoutParams);
        mCollectionLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        setCollectionTextView();
        setCollectionSpinner();
        mMainLinearLayout.addView(mCollectionLinearLayout);
    }

    private void setCollectionTextView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView collectionTextView = new TextView(mContext);
        collectionTextView.setLayoutParams(layoutParams);
        collectionTextView.setText(mContext.getString(R.string.post_artwork_collection_) + " : ");
        collectionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        collectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_COLLECTION_TEXT_VIEW_TEXT_SIZE));
        mCollectionLinearLayout.addView(collectionTextView);
    }

    private void setCollectionSpinner() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        mCollectionSpinner = new Spinner(mContext);
        mCollectionSpinner.setLayoutParams(layoutParams);
        mCollectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    CollectionDialog collectionDialog = CollectionDialog.getInstance(mPenupClient, mCollectionDialogCallback);
                    collectionDialog.showDialog();
                } else {
                    mCurrentSpinnerPos = pos;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCollectionLinearLayout.addView(mCollectionSpinner);
    }

    /**
     * A new adapter is made on each show. Selection starts at the first real collection when one
     * exists; otherwise it starts at the placeholder and Post is disabled until a collection is
     * created.
     */
    private void setCollectionList() {
        mCollectionListAdapter = new CollectionListAdapter(mContext);
        mCollectionListAdapter.addAll(mCollectionList);
        mCollectionSpinner.setAdapter(mCollectionListAdapter);
        // Greater than 1 because the placeholder always occupies index 0.
        boolean hasCollection = mCollectionList.size() > 1;
        mCurrentSpinnerPos = hasCollection ? 1 : 0;
        mCollectionSpinner.setSelection(mCurrentSpinnerPos);
        mPostButton.setEnabled(hasCollection);
    }

    /**
     * Added to the root rather than the scroll view, so the divider and buttons stay fixed below
     * the scrolling form.
     */
    private void setBottomLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomLinearLayout = new LinearLayout(mContext);
        mBottomLinearLayout.setLayoutParams(layoutParams);
        mBottomLinearLayout.setOrientation(LinearLayout.VERTICAL);
        setHorizontalDividerImageView(mBottomLinearLayout);
        setButtonLinearLayout();
        mRootLinearLayout.addView(mBottomLinearLayout);
    }

    /**
     * Cancel and Post have equal weights and sit either side of a vertical divider.
     */
    private void setButtonLinearLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mButtonLinearLayout = new LinearLayout(mContext);
        mButtonLinearLayout.setLayoutParams(layoutParams);
        mButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        setCancelButton();
        setVerticalDividerImageView(mButtonLinearLayout);
        setPostButton();
        mBottomLinearLayout.addView(mButtonLinearLayout);
    }

    private void setCancelButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        mCancelButton = new Button(mContext);
        mCancelButton.setLayoutParams(layoutParams);
        mCancelButton.setGravity(Gravity.CENTER);
        mCancelButton.setText(R.string.dialog_cancel);
        mCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        mCancelButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
        mCancelButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mCancelButton.setEnabled(true);
        mCancelButton.setClickable(true);
        mCancelButton.setOnTouchListener(btnTouchListener);
        // Sends the same code 8000 result as the cancel listener, then calls dismiss(). Dismissing
        // does not fire the OnCancelListener, so the caller gets one cancel result.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResponseResult response =
                        new ResponseResult(8000, "The post dialog is canceled.");
                new RequestThread(mPenupClient.getContext(), response,
                        ResponseType.ARTWORK, mResourceCallback).start();
                dismiss();
            }
        });
        mButtonLinearLayout.addView(mCancelButton);
    }

    private void setPostButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        mPostButton = new Button(mContext);
        mPostButton.setLayoutParams(layoutParams);
        mPostButton.setGravity(Gravity.CENTER);
        mPostButton.setText(R.string.dialog_confirm);
        mPostButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_BUTTON_TEXT_SIZE));
        mPostButton.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
        mPostButton.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mPostButton.setEnabled(true);
        mPostButton.setClickable(true);
        mPostButton.setOnTouchListener(btnTouchListener);
        // Collects the form into an ArtworkResource. The collection id is looked up in
        // mCollectionList by the spinner position, which relies on list and adapter keeping the
        // same order.
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtworkResource artwork = new ArtworkResource();
                artwork.setTitle(mArtworkTitleEditText.getText().toString());
                artwork.setDescription(mArtworkDescriptionEditText.getText().toString());
                artwork.setCollectionId(mCollectionList.get(mCollectionSpinner.getSelectedItemPosition()).getId());
                artwork.setDownloadable((boolean) mSetAsDownloadableTextView.getTag());
                ArtworkApi.postArtwork(mPenupClient, artwork, mImageUri,
                        new ResourceCallback<ArtworkResource>() {
                    @Override
                    public void onCompleted(final ResponseResult response, final ArtworkResource artwork) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mResourceCallback.onCompleted(response, artwork);
                            }
                        });
                        mProgressDialogHelper.dismissProgressDialog();
                        dismiss();
                    }
                });
                // Shown after postArtwork returns; the completion callback above dismisses it.
                mProgressDialogHelper.showProgressDialog(false);
            }
        });
        mButtonLinearLayout.addView(mPostButton);
    }

    /**
     * Shared by both buttons. It darkens and fades a button on press and restores colours and
     * alpha on release or cancel. Returning false leaves the event to the button, so its click
     * listener still fires.
     */
    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof Button) {
                Button button = (Button) v;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    button.setBackgroundColor(Color.parseColor(COLOR_BUTTON_PRESSED));
                    button.setAlpha(0.3f);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    button.setTextColor(Color.parseColor(COLOR_BUTTON_TEXT));
                    button.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
                    button.setAlpha(1.0f);
                }
            }
            return false;
        }
    };

    /**
     * A non-static inner class, so it can call the dialog's convertDpToPx. getView draws the
     * collapsed spinner and getDropDownView draws the open list.
     */
    private class CollectionListAdapter extends ArrayAdapter<CollectionResource> {
        private Context mContext;
        private static final int DP_DROPDOWN_PADDING_TOP = 15;
        private static final int DP_DROPDOWN_PADDING_LEFT = 12;
        private static final int DP_DROPDOWN_PADDING_RIGHT = 12;
        private static final int DP_DROPDOWN_PADDING_BOTTOM = 15;

        public CollectionListAdapter(Context context) {
            // Resource id 0 is passed because both view methods build their own TextViews rather
            // than inflating a layout.
            super(context, 0);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(layoutParams);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
                textView.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_SELECTED));
                convertView = textView;
            }
            CollectionResource collection = getItem(position);
            TextView textView = (TextView) convertView;
            textView.setText(collection.getName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(layoutParams);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setSingleLine();

                int pLeft = convertDpToPx(DP_DROPDOWN_PADDING_LEFT);
                int pTop = convertDpToPx(DP_DROPDOWN_PADDING_TOP);
                int pRight = convertDpToPx(DP_DROPDOWN_PADDING_RIGHT);
                int pBottom = convertDpToPx(DP_DROPDOWN_PADDING_BOTTOM);
                textView.setPadding(pLeft, pTop, pRight, pBottom);

                convertView = textView;
            }
            TextView textView = (TextView) convertView;
            if (position == 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.dropdown_add_icon_nor, 0, 0, 0);
                textView.setCompoundDrawablePadding(convertDpToPx(DP_ADD_COLLECTION_GAP));
                textView.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_FIRST_ITEM));
            } else {
                // Recycled rows may come from position 0, so the icon and colour are reset here
                // rather than left over.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setTextColor(Color.parseColor(COLOR_COLLECTION_LIST_ITEM));
            }
            CollectionResource collection = getItem(position);
            textView.setText(collection.getName());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPx(DP_COLLECTION_ITEM_TEXT_SIZE));

            return convertView;
        }
    }

    /**
     * Appends each page to mCollectionList and requests the next page while a token is returned.
     * When the token is null it hides the progress and shows the dialog. On failure it hides the
     * progress and passes the response with a null artwork to the caller, and the dialog is not
     * shown; pages already appended stay until the next launch clears them.
     */
    private final ResourceListCallback<CollectionResource> mCollectionResourceListCallback =
            new ResourceListCallback<CollectionResource>() {
        @Override
        public void onCompleted(ResponseResult response, List<CollectionResource> collections, String nextPageToken) {
            if (response.isSuccess()) {
                for (CollectionResource collection : collections) {
                    mCollectionList.add(collection);
                }

                if (nextPageToken != null) {
                    CollectionApi.getMyCollections(mPenupClient, MAX_COLLECTION_LIST, nextPageToken,
                            mCollectionResourceListCallback);
                } else {
                    mProgressDialogHelper.dismissProgressDialog();
                    showPostDialog();
                }
            } else {
                mProgressDialogHelper.dismissProgressDialog();
                mResourceCallback.onCompleted(response, null);
            }
        }
    };

    /**
     * Handles the outcome of the create-collection dialog opened from spinner position 0.
     */
    private final CollectionDialog.CollectionDialogCallback mCollectionDialogCallback =
            new CollectionDialog.CollectionDialogCallback() {
                @Override
                public void onSubmitted(String collectionName) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    mProgressDialogHelper.showProgressDialog(true);
                    CollectionApi.addCollection(mPenupClient, collectionName,
                            new ResourceCallback<CollectionResource>() {
                        @Override
                        public void onCompleted(ResponseResult response, CollectionResource collection) {
                            mProgressDialogHelper.dismissProgressDialog();
                            if (response.isSuccess()) {
                                // Inserting at 1 keeps the placeholder at 0 and shifts existing
                                // collections down, so the newest is listed first.
                                mCollectionList.add(1, collection);
                                // ArrayAdapter keeps its own copy of the items added to it, so it
                                // is cleared and refilled to match mCollectionList.
                                mCollectionListAdapter.clear();
                                mCollectionListAdapter.addAll(mCollectionList);
                                mCollectionListAdapter.notifyDataSetChanged();
                                mPostButton.setEnabled(true);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCollectionSpinner.setSelection(1);
                                    }
                                }, 100);
                            } else {
                                mResourceCallback.onCompleted(response, null);
                                dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onCanceled() {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCollectionSpinner.setSelection(mCurrentSpinnerPos);
                        }
                    }, 100);
                }
            };

}
