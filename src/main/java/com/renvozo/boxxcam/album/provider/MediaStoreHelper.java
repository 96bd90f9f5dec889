/*
 * Reads albums (buckets) and their items from the Android MediaStore external tables. Each query
 * goes through MethodAspect's around advice, which receives a closure holding the query arguments
 * and a join point built from the static parts that initJoinPoints makes. readBuckets turns a
 * cursor into one BucketModel per bucket id, and listAllBuckets merges image and video buckets
 * that share an id. The WHERE text comes from buildMimeTypeSelection, and the sort clause is the
 * given column plus ASC or DESC. Without a BucketFilter, lists of more than one bucket are
 * reordered by sortBuckets; with a filter, the filter's result replaces the list.
 */
package com.renvozo.boxxcam.album.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.util.storage.FileUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreHelper {
    /**
     * Static parts describing the ContentResolver.query call. Each query method pairs one of them
     * with the resolver and its arguments through Factory.makeJP.
     */
    private static JoinPoint.StaticPart imageBucketQueryPoint = null;
    private static JoinPoint.StaticPart imageDetailQueryPoint = null;
    private static JoinPoint.StaticPart imageListFallbackQueryPoint = null;
    private static JoinPoint.StaticPart imageListQueryPoint = null;
    private static JoinPoint.StaticPart imageQueryPoint = null;
    private static JoinPoint.StaticPart bucketMergeQueryPoint = null;
    private static JoinPoint.StaticPart videoBucketQueryPoint = null;
    private static JoinPoint.StaticPart videoDetailQueryPoint = null;
    private static JoinPoint.StaticPart videoQueryPoint = null;

    static {
        // This block must stay below the join point field declarations. Static initializers run in
        // text order, so their explicit null initializers would otherwise overwrite the values set
        // here.
        initJoinPoints();
    }

    /**
     * Optional MIME type lists read by buildMimeTypeSelection. For each media kind, excluded types
     * add != clauses and included types add an IN list; null or empty arrays add nothing.
     */
    private static String[] excludedImageMimeTypes = null;
    private static String[] includedImageMimeTypes = null;
    private static String[] excludedVideoMimeTypes = null;
    private static String[] includedVideoMimeTypes = null;

    /**
     * These helpers pass their arguments to ContentResolver.query and return its cursor, which may
     * be null. QueryClosure.run calls this one when the advice proceeds.
     */
    static final Cursor queryMediaContent(ContentResolver contentResolver,
                                          Uri uri, String[] projection,
                                          String selection, String[] selectionArgs,
                                          String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    static final Cursor queryImageContent(ContentResolver contentResolver,
                                          Uri uri, String[] projection, String selection,
                                          String[] selectionArgs, String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    static final Cursor queryVideoContent(ContentResolver contentResolver,
                                          Uri uri, String[] projection, String selection,
                                          String[] selectionArgs, String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Lists image buckets only (type 0), ordered by _id descending, with no filter, so sortBuckets
     * reorders any result of more than one bucket.
     */
    public static List<BucketModel> listAllBucketsDefault(Context context) {
        return listBucketsOfType(context, 0, "_id", false, null);
    }

    /**
     * Dispatches on type: 0 lists images, 1 lists videos, 2 merges both, and any other value
     * returns null rather than an empty list.
     */
    private static List<BucketModel> listBucketsOfType(Context context,
                                                       int type,
                                                       String sortBy,
                                                       boolean asc,
                                                       BucketFilter filter) {
        List<BucketModel> buckets = null;
        switch (type) {
            case 0:
                return listImageBuckets(context, sortBy, asc, filter);
            case 1:
                return listVideoBuckets(context, sortBy, asc, filter);
            case 2:
                return listAllBuckets(context, sortBy, asc, filter);
            default:
                return buckets;
        }
    }

    /**
     * Both lists are fetched first, and readBuckets has already sorted or filtered each one. When
     * both are non-empty, the sort or the filter runs again on the merged list.
     */
    public static List<BucketModel> listAllBuckets(Context context, String sortBy, boolean asc, BucketFilter filter) {
        List<BucketModel> imageBuckets = listImageBuckets(context, sortBy, asc, filter);
        List<BucketModel> videoBuckets = listVideoBuckets(context, sortBy, asc, filter);
        List<BucketModel> allBuckets = new ArrayList<>();
        // When one side is empty, the other list is returned unchanged, with no merge and no
        // second sort or filter.
        if (imageBuckets == null || imageBuckets.size() == 0)
            return videoBuckets;
        if (videoBuckets == null || videoBuckets.size() == 0)
            return imageBuckets;
        // The keys are getPath values, which readBuckets fills from BUCKET_ID, so an image bucket
        // and a video bucket merge when they share a bucket id.
        Map<String, BucketModel> bucketMap = new HashMap<>();
        for (BucketModel bucket : imageBuckets) {
            bucketMap.put(bucket.getPath(), bucket);
        }
        for (BucketModel videoBucket : videoBuckets) {
            String bucketPath = videoBucket.getPath();
            BucketModel imageBucket = bucketMap.get(bucketPath);
            // On a match the image bucket absorbs the video bucket: index records the video count
            // and the counts are added. The cover switches to the video's when the video is older
            // (ascending) or newer (descending); for example, with asc false, image date 100 and
            // video date 200, the video cover wins. The image bucket's dateModified stays
            // unchanged.
            if (bucketMap.containsKey(bucketPath)) {
                imageBucket.setIndex(videoBucket.getCount());
                if (asc && videoBucket.getDateModified() < imageBucket.getDateModified()) {
                    imageBucket.setCoverUri(videoBucket.getCoverUri());
                }
                if (!asc && videoBucket.getDateModified() > imageBucket.getDateModified()) {
                    imageBucket.setCoverUri(videoBucket.getCoverUri());
                }
                imageBucket.setCount(imageBucket.getCount() + videoBucket.getCount());
            } else {
                bucketMap.put(bucketPath, videoBucket);
            }
        }
        // HashMap iteration order is unspecified, so the merged list starts in arbitrary order,
        // and sortBuckets keeps that order for the buckets it does not move forward.
        for (Map.Entry<String, BucketModel> entry : bucketMap.entrySet()) {
            BucketModel bucket = entry.getValue();
            allBuckets.add(bucket);
        }

        // A single bucket skips both sorting and filtering. With a filter, the filter's returned
        // list replaces the merged one and sortBuckets is not applied.
        if (allBuckets.size() > 1) {
            if (filter == null) {
                sortBuckets(allBuckets);
            } else {
                allBuckets = filter.filter(allBuckets);
            }
        }

        return allBuckets;
    }

    /**
     * Reorders the list in place by display name. First come all 100MEDIA or Camera buckets (any
     * case), then the first bucket named exactly MTXX, then DCIM (any case), MTTT, MTXJ, MYXJ and
     * MTGIF buckets, then the rest in their original order. BucketModel does not override equals,
     * so the LinkedHashSet drops only the same object added twice. Example: [Screenshots, DCIM,
     * Camera] becomes [Camera, DCIM, Screenshots].
     */
    private static void sortBuckets(List<BucketModel> buckets) {
        Set<BucketModel> tempSet = new LinkedHashSet<>();
        int size = buckets.size();
        for (int i = 0; i < size; i++) {
            String pathName = buckets.get(i).getBucketName();
            // A null bucket name matches none of the names.
            if ("100MEDIA".equalsIgnoreCase(pathName) || "Camera".equalsIgnoreCase(pathName)) {
                tempSet.add(buckets.get(i));
            }
        }
        // The break keeps only the first MTXX bucket in this pass; any later MTXX bucket is placed
        // by the final pass.
        for (int i = 0; i < size; i++) {
            String pathName = buckets.get(i).getBucketName();
            if ("MTXX".equals(pathName)) {
                tempSet.add(buckets.get(i));
                break;
            }
        }
        for (int i = 0; i < size; i++) {
            String pathName = buckets.get(i).getBucketName();
            if (Environment.DIRECTORY_DCIM.equalsIgnoreCase(pathName)
                    || "MTTT".equals(pathName) || "MTXJ".equals(pathName) || "MYXJ".equals(pathName) || "MTGIF".equals(pathName)) {
                tempSet.add(buckets.get(i));
            }
        }
        // Appends every bucket not yet placed, in original order, so no bucket is lost.
        for (int i = 0; i < size; i++) {
            if (!tempSet.contains(buckets.get(i))) {
                tempSet.add(buckets.get(i));
            }
        }
        // The list is cleared and refilled rather than replaced, so callers keep the same list
        // object.
        buckets.clear();
        buckets.addAll(tempSet);
    }

    /**
     * Returns an empty list, not null, when the cursor is null or has no rows, because
     * readBuckets' null return leaves the local list in place.
     */
    public static List<BucketModel> listImageBuckets(Context context, String sortBy, boolean asc, BucketFilter filter) {
        List<BucketModel> buckets = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri imageUri = Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{
                    Images.ImageColumns._ID,
                    Images.ImageColumns.BUCKET_ID,
                    Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    Images.ImageColumns.DATA,
                    Images.ImageColumns.DATE_MODIFIED
            };
            // With no MIME lists set, this is mime_type LIKE 'image%'.
            String selection = buildMimeTypeSelection("image");
            // sortBy goes into the SQL text as given; for example, "_id" with asc false gives "_id
            // DESC".
            String sortOrder = sortBy + (asc ? " ASC" : " DESC");
            ContentResolver contentResolver = context.getContentResolver();
            // The join point records the resolver as target along with the five query arguments.
            // The closure state holds the same values plus the join point, in the layout
            // QueryClosure.run reads.
            JoinPoint joinPoint = Factory.makeJP(imageBucketQueryPoint, null, contentResolver,
                    new Object[]{imageUri, projection, selection, null, sortOrder});
            // the query is run through the aspect's around advice
            cursor = (Cursor) MethodAspect.getInstance().hookContentResolverQuery(
                    new ImageQueryClosure(new Object[]{contentResolver, imageUri, projection, selection, null, sortOrder, joinPoint})
                            .linkClosureAndJoinPoint(16));
            // The result is collected into buckets; if a filter returns a new list, that list is
            // returned instead.
            List<BucketModel> result = readBuckets(context, imageUri, cursor, filter, buckets, 0);
            if (result != null) {
                buckets = result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        } finally {
            // readBuckets may already have closed the cursor, hence the isClosed check.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return buckets;
    }

    /**
     * mediaType 0 and mediaType 1 keep one bucket per bucket id, the first row seen. Returns null
     * when there are no rows.
     */
    private static List<BucketModel> readBuckets(Context context, Uri uri, Cursor cursor, BucketFilter filter, List<BucketModel> buckets, int mediaType) {
        // A null cursor, or one with no rows, gives null.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        // Holds the ids of the buckets already added, so later rows of a known bucket are skipped.
        List<String> bucketIds = new ArrayList<>();
        if (mediaType == 0) {
            do {
                String bucketId = cursor.getString(cursor.getColumnIndex(Images.ImageColumns.BUCKET_ID));
                if (!bucketIds.contains(bucketId)) {
                    BucketModel bucket = new BucketModel();
                    // Columns are read by projection position: 0 is _ID, 1 is BUCKET_ID (stored as
                    // path), 2 is BUCKET_DISPLAY_NAME, 3 is DATA and 4 is DATE_MODIFIED. The video
                    // projection uses the same layout.
                    bucket.setPath(cursor.getString(1));
                    bucket.setBucketName(cursor.getString(2));
                    // The file's parent directory becomes thumbnailPath, and the cover is this
                    // row's item. Under the caller's sort order, the first row seen for each
                    // bucket sets its cover; with _id DESC, that is the highest _id.
                    bucket.setThumbnailPath(FileUtils.getParentDirectory(cursor.getString(3)));
                    bucket.setCoverUri(Uri.withAppendedPath(uri, cursor.getString(0)));
                    bucket.setMediaType(0);
                    bucket.setDateModified(cursor.getInt(4));
                    // A hidden directory drops the row without recording its id, so each later row
                    // of that bucket is built and tested again.
                    if (isHiddenPath(bucket.getThumbnailPath())) {
                        continue;
                    }
                    buckets.add(bucket);
                    bucketIds.add(bucketId);
                }
            } while (cursor.moveToNext());
        } else if (mediaType == 1) {
            do {
                String bucketId = cursor.getString(cursor.getColumnIndex(Video.VideoColumns.BUCKET_ID));
                if (bucketIds.contains(bucketId)) {
                    // A continue inside a do-while still evaluates cursor.moveToNext(), so a
                    // skipped row still advances the cursor.
                    continue;
                }
                BucketModel bucket = new BucketModel();
                bucket.setPath(cursor.getString(1));
                bucket.setBucketName(cursor.getString(2));
                bucket.setThumbnailPath(FileUtils.getParentDirectory(cursor.getString(3)));
                bucket.setCoverUri(Uri.withAppendedPath(uri, cursor.getString(0)));
                bucket.setMediaType(1);
                bucket.setDateModified(cursor.getInt(4));
                if (isHiddenPath(bucket.getThumbnailPath())) {
                    continue;
                }
                buckets.add(bucket);
                bucketIds.add(bucketId);
            } while (cursor.moveToNext());
        }

        // The cursor is closed here after reading, and the callers check isClosed before closing
        // it in their finally blocks.
        cursor.close();

        if (buckets.size() > 1) {
            if (filter == null) {
                sortBuckets(buckets);
            } else {
                buckets = filter.filter(buckets);
            }
        }

        return buckets;
    }

    /**
     * Returns true when a non-empty path has a segment starting with a dot. For example,
     * /sdcard/.thumbs gives true and /sdcard/DCIM gives false; a null or empty path gives false.
     */
    private static boolean isHiddenPath(String path) {
        boolean b;
        if (TextUtils.isEmpty(path))
            b = false;
        else
            b = path.contains("/.");
        return b;
    }

    /**
     * Same as listImageBuckets, but over the external video table with readBuckets in video mode;
     * the empty-list and exception rules are the same.
     */
    public static List<BucketModel> listVideoBuckets(Context context, String sortBy, boolean asc, BucketFilter filter) {
        List<BucketModel> buckets = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{
                    Video.VideoColumns._ID,
                    Video.VideoColumns.BUCKET_ID,
                    Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    Video.VideoColumns.DATA,
                    Video.VideoColumns.DATE_MODIFIED
            };
            String selection = buildMimeTypeSelection("video");
            String sortOrder = sortBy + (asc ? " ASC" : " DESC");
            ContentResolver contentResolver = context.getContentResolver();
            JoinPoint joinPoint = Factory.makeJP(videoBucketQueryPoint, null, contentResolver,
                    new Object[]{videoUri, projection, selection, null, sortOrder});
            // the query is run through the aspect's around advice
            cursor = (Cursor) MethodAspect.getInstance().hookContentResolverQuery(
                    new VideoQueryClosure(new Object[]{contentResolver, videoUri, projection, selection, null, sortOrder, joinPoint})
                            .linkClosureAndJoinPoint(16));
            List<BucketModel> result = readBuckets(context, videoUri, cursor, filter, buckets, 1);
            if (result != null) {
                buckets = result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return buckets;
    }

    /**
     * Returns the image items of one bucket, ordered by _id descending.
     */
    public static List<MediaModel> listMediaInBucket(Context context, String bucketId) {
        return listMediaInBucketSorted(context, bucketId, "_id", false);
    }

    /**
     * A null bucketId returns null. Otherwise the result is a list, which is empty when the query
     * fails or matches no rows. Only the image table is queried here.
     */
    public static List<MediaModel> listMediaInBucketSorted(Context context, String bucketId, String column, boolean asc) {
        if (bucketId == null) {
            return null;
        }

        Cursor cursor = null;
        List<MediaModel> medias = null;
        try {
            medias = new ArrayList<>();
            Uri imageUri = Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{
                    Images.ImageColumns._ID,
                    Images.ImageColumns.DATA,
                    Images.ImageColumns.DATE_MODIFIED};
            // The bucket id is bound through the ? placeholder, while the MIME clause is plain
            // text from buildMimeTypeSelection.
            String selection = "bucket_id=? AND " + buildMimeTypeSelection("image");
            String[] selectionArgs = new String[]{bucketId};
            String sortOrder = column + (asc ? " ASC" : " DESC");
            ContentResolver contentResolver = context.getContentResolver();
            JoinPoint joinPoint = Factory.makeJP(imageListQueryPoint, null, contentResolver,
                    new Object[]{imageUri, projection, selection, selectionArgs, sortOrder});
            // the query is run through the aspect's around advice
            cursor = (Cursor) MethodAspect.getInstance().hookContentResolverQuery(
                    new QueryClosure(new Object[]{contentResolver, imageUri, projection, selection, selectionArgs, sortOrder, joinPoint})
                            .linkClosureAndJoinPoint(16));
            // readMediaModels fills medias in place and returns that same list.
            readMediaModels(imageUri, cursor, medias, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        } finally {
            // readMediaModels does not close the cursor, so it is closed here whenever it is
            // non-null.
            if (cursor != null) {
                cursor.close();
            }
        }
        return medias;
    }

    /**
     * Appends one MediaModel per row to medias and returns that list. Columns are looked up by
     * name, so the cursor must hold _id, _data and date_modified, plus duration and resolution for
     * mediaType 1. Any other mediaType adds nothing.
     */
    private static List<MediaModel> readMediaModels(Uri uri, Cursor cursor, List<MediaModel> medias, int mediaType) {
        if (cursor == null) {
            return medias;
        }
        if (mediaType == 0) {
            // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
            // never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                MediaModel media = new MediaModel();
                media.setId(cursor.getLong(cursor.getColumnIndex(Images.ImageColumns._ID)));
                media.setMediaType(0);
                media.setUri(ContentUris.withAppendedId(uri, media.getId()));
                media.setPath(cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DATA)));
                media.setDateModified(cursor.getLong(cursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED)));
                medias.add(media);
            }
        } else if (mediaType == 1) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                MediaModel media = new MediaModel();
                media.setId(cursor.getLong(cursor.getColumnIndex(Video.VideoColumns._ID)));
                media.setMediaType(1);
                media.setUri(ContentUris.withAppendedId(uri, media.getId()));
                media.setPath(cursor.getString(cursor.getColumnIndex(Video.VideoColumns.DATA)));
                media.setDateModified(cursor.getLong(cursor.getColumnIndex(Video.VideoColumns.DATE_MODIFIED)));
                media.setDuration(cursor.getLong(cursor.getColumnIndex(Video.VideoColumns.DURATION)));
                media.setResolution(cursor.getString(cursor.getColumnIndex(Video.VideoColumns.RESOLUTION)));
                medias.add(media);
            }
        }
        return medias;
    }

    /**
     * Builds the WHERE text for "image" or "video". Any other value gets only the LIKE clause,
     * because every list check also compares the media kind.
     */
    private static String buildMimeTypeSelection(String mediaType) {
        // For example, "video" gives mime_type LIKE 'video%', which matches every MIME type with
        // that prefix.
        String selection = Files.FileColumns.MIME_TYPE + " LIKE '" + mediaType + "%'";
        if ("image".equals(mediaType)
                && excludedImageMimeTypes != null
                && excludedImageMimeTypes.length > 0) {
            for (String item : excludedImageMimeTypes) {
                // Each excluded type narrows the match; for example, image/gif adds AND mime_type
                // != 'image/gif'.
                selection += " AND " + Files.FileColumns.MIME_TYPE + " != '" + item + "'";
            }
        }

        if ("image".equals(mediaType)
                && includedImageMimeTypes != null
                && includedImageMimeTypes.length > 0) {
            StringBuilder includedPartSelection = new StringBuilder();
            includedPartSelection.append(" AND ").append(Files.FileColumns.MIME_TYPE)
                    .append(" IN (");
            // The last element closes the list with ")" and the others are followed by a comma;
            // for example, {image/jpeg, image/png} gives AND mime_type IN
            // ('image/jpeg','image/png').
            for (int ii = 0; ii < includedImageMimeTypes.length; ii++) {
                includedPartSelection.append("'").append(includedImageMimeTypes[ii]).append("'")
                        .append(((ii == includedImageMimeTypes.length - 1) ? ")" : ","));
            }

            selection += includedPartSelection.toString();
        }

        if ("video".equals(mediaType)
                && excludedVideoMimeTypes != null
                && excludedVideoMimeTypes.length > 0) {
            for (String item : excludedVideoMimeTypes) {
                selection += " AND " + Files.FileColumns.MIME_TYPE + " != '" + item + "'";
            }
        }

        if ("video".equals(mediaType)
                && includedVideoMimeTypes != null
                && includedVideoMimeTypes.length > 0) {
            StringBuilder includedPartSelection = new StringBuilder();
            includedPartSelection.append(" AND ").append(Files.FileColumns.MIME_TYPE)
                    .append(" IN (");
            // Builds the video IN list the same way as the image one above.
            for (int ii = 0; ii < includedVideoMimeTypes.length; ii++) {
                includedPartSelection.append("'").append(includedVideoMimeTypes[ii]).append("'")
                        .append(((ii == includedVideoMimeTypes.length - 1) ? ")" : ","));
            }

            selection += includedPartSelection.toString();
        }

        return selection;
    }

    /**
     * Runs once from the static block. It builds each static part with AspectJ's runtime Factory
     * as a method-call join point on ContentResolver.query, giving its parameter types and names
     * and a Cursor return.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("MediaProvider.java", MediaStoreHelper.class);
        imageListQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 241);
        imageListFallbackQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 277);
        imageBucketQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 336);
        videoBucketQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 368);
        imageDetailQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 457);
        videoDetailQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 486);
        imageQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 628);
        videoQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 755);
        bucketMergeQueryPoint = factory.makeSJP("method-call", factory.makeMethodSig("11", "query", "android.content.ContentResolver",
                "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String", "uri:projection:selection:selectionArgs:sortOrder", "", "android.database.Cursor"), 788);
    }

    // rethrows a throwable from the aspect's advice without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
