/*
 * Maps shared-storage paths under Android/data and Android/obb to external-storage
 * document-provider content URIs and back, asks the user for persisted tree grants on those
 * folders, and opens write streams through the granted trees. URIs are built with Uri.Builder,
 * which percent-encodes ':' and '/' inside a segment, so the path conversions cut a fixed encoded
 * prefix and URL-decode the rest. The collect methods seed a caller-owned map from absolute path
 * to DocumentFileBean with a package folder, and checkAndCollectAndroidRF also adds that folder's
 * existing descendants. getFos then walks that map through checkGetAndCreate to create missing
 * folders and files beneath a cached ancestor before opening a stream, and falls back to a plain
 * file stream when none is found.
 */
package com.tt.gameinstaller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.tt.gameinstaller.bean.DocumentFile;
import com.tt.gameinstaller.bean.DocumentFileBean;
import com.tt.gameinstaller.bean.TreeDocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class DocumentFileUtils {

    private static final String TAG = "DocumentFileUtils";

    public final static String AUTHORITY = "com.android.externalstorage.documents";

    public final static String ANDROID_DATA = "Android/data";


    /**
     * Always ends with "/", so replace(root, "") in the buildSDCardUri methods leaves a path
     * relative to external storage.
     */
    public static String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    public final static String ANDROID_DATA_PATH = String.format("%s%s", root, ANDROID_DATA);

    /**
     * appendPath encodes the segment, so ROOT_URI_STR ends in "tree/primary%3A" and
     * changeUriToPath matches that encoded form.
     */
    public final static Uri ROOT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath("primary:").build();

    public final static String ROOT_URI_STR = ROOT_URI.toString();

    public final static Uri DATA_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath("primary:Android/data").build();

    public final static String DATA_URI_STR = DATA_URI.toString();

    /**
     * Prefix of every document URI inside the Android/data tree: for document id
     * "primary:Android/data/com.a" the string is DATA_PKG_STR + "Android%2Fdata%2Fcom.a", so
     * cutting DATA_PKG_STR_LEN characters and decoding yields "Android/data/com.a".
     */
    public final static Uri DATA_PKG = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath("primary:Android/data").appendPath("document").appendPath("primary:").build();

    public final static String DATA_PKG_STR = DATA_PKG.toString();

    public final static int DATA_PKG_STR_LEN = DATA_PKG_STR.length();

    public final static Uri OBB_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath("primary:Android/obb").build();

    public final static String OBB_URI_STR = OBB_URI.toString();

    public final static Uri OBB_PKG = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath("primary:Android/obb").appendPath("document").appendPath("primary:").build();

    public final static String OBB_PKG_STR = OBB_PKG.toString();

    public final static int OBB_PKG_STR_LEN = OBB_PKG_STR.length();

    /**
     * volatile so the double-checked locking in getIns never hands out a half-built instance.
     */
    private static volatile DocumentFileUtils mIns;

    private DocumentFileUtils() {
    }

    public static DocumentFileUtils getIns() {
        if (mIns == null) {
            synchronized (DocumentFileUtils.class) {
                if (mIns == null) {
                    mIns = new DocumentFileUtils();
                }
            }
        }
        return mIns;
    }

    /**
     * Cache of the two root tree documents keyed by their tree URI string, filled by
     * getAndroidData and getAndroidObb; a plain HashMap with no locking.
     */
    public HashMap<String, DocumentFile> mDocumentFileMap = new HashMap<>();

    //判断是否授权
    public static boolean isGrant(Context context, Uri uri) {
        // Only persisted grants count, and a match needs read access plus exact URI equality, so a
        // grant on a parent tree does not satisfy a check for a child URI.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            if (permission.isReadPermission() && permission.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGrant(Context context, String uri) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            // Compares string forms, so the argument must be in encoded form such as DATA_URI_STR.
            if (permission.isReadPermission() && permission.getUri().toString().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the data and obb requests, so onActivityResult can tell them apart only by the
     * returned URI.
     */
    public static final int REQUEST_CODE_FOR_DIR = 3000;

    //授权目录
    public static void requestSDCardDirPermission(Activity activity, int requestCode, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // EXTRA_INITIAL_URI exists only from API 26; on older versions the picker opens at its own
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void onActivityResult(Context context, int requestCode, Intent resultData, Runnable callback) {
        // A cancelled pick may deliver a null Intent, which grants nothing.
        Uri treeUri = resultData == null ? null : resultData.getData();
        if (requestCode == REQUEST_CODE_FOR_DIR && treeUri != null) {//授权成功
            // takePersistableUriPermission accepts only the read and write bits, so the other
            // flags of the result are masked off; the grant then survives restarts and isGrant
            // finds it.
            int takeFlags = resultData.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            // Runs only after a grant is taken, never on a cancelled pick or another request code.
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * path is relative to external storage, so "Android/data" yields a tree URI equal to DATA_URI.
     */
    private static Uri getAndroidUri(Context context, String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, buildSDCardUri(file));
        return documentFile.getUri();
    }

    public static void requestAndroidDataPermission(Activity activity) {
        requestSDCardDirPermission(activity, REQUEST_CODE_FOR_DIR, getAndroidUri(activity, ANDROID_DATA));
    }

    public static void requestAndroidObbPermission(Activity activity) {
        requestSDCardDirPermission(activity, REQUEST_CODE_FOR_DIR, getAndroidUri(activity, "Android/obb"));
    }

    /**
     * Example: ROOT_URI_STR + "Android%2Fdata" becomes root + "Android%2Fdata", then decodes to
     * root + "Android/data"; URIs without that prefix are only decoded.
     */
    public static String changeUriToPath(Uri uri) {
        String str = uri.toString();
        str = str.replace(ROOT_URI_STR, root);
        return URLDecoder.decode(str);
    }

    /**
     * Decoding first turns "%2F" inside the document id into "/", so
     * ".../primary%3AAndroid%2Fdata%2Fcom.a" yields "com.a".
     */
    public static String getName(Uri uri) {
        String decodedUri = URLDecoder.decode(uri.toString());
        int index = decodedUri.lastIndexOf("/");
        return decodedUri.substring(index + 1);
    }

    public static Uri buildTreeSDCardUri(String absolutePath) {
        return buildSDCardUri("tree", absolutePath);
    }

    public static Uri buildDocumentSDCardUri(String absolutePath) {
        return buildSDCardUri("document", absolutePath);
    }

    /**
     * Example: root + "Android/data" gives "Android/data" and, for type "tree", a URI equal to
     * DATA_URI; a path not under root keeps its full path minus the leading slash.
     */
    public static Uri buildSDCardUri(String type, String absolutePath) {
        String relativePath = absolutePath.replace(root, "");
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        // The path is a plain file path, so it is not decoded: appendPath encodes "+" and "%" itself.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(type).appendPath(String.format("primary:%s", relativePath)).build();
    }

    public static Uri buildSDCardUri(String absolutePath) {
        String relativePath = absolutePath.replace(root, "");
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath(String.format("primary:%s", relativePath)).build();
    }

    public static Uri buildSDCardUri(File file) {
        return buildSDCardUri(file.getAbsolutePath());
    }

    public DocumentFile getDocumentFile(String file) {
        return mDocumentFileMap.get(file);
    }

    public void putDocumentFile(String file, DocumentFile documentFile) {
        mDocumentFileMap.put(file, documentFile);
    }


    /**
     * Built once from the application context, so the cached document does not hold on to the
     * calling activity.
     */
    public DocumentFile getAndroidData(Context context) {
        DocumentFile rst = getIns().getDocumentFile(DATA_URI_STR);
        if (rst != null) {
            return rst;
        }
        rst = DocumentFile.fromTreeUri(context.getApplicationContext(), DATA_URI);
        putDocumentFile(DATA_URI_STR, rst);
        return rst;
    }

    public DocumentFile getAndroidObb(Context context) {
        DocumentFile rst = getIns().getDocumentFile(OBB_URI_STR);
        if (rst != null) {
            return rst;
        }
        rst = DocumentFile.fromTreeUri(context.getApplicationContext(), OBB_URI);
        putDocumentFile(OBB_URI_STR, rst);
        return rst;
    }

    /**
     * Not cached: looks the package folder up in the obb tree each call and creates it when
     * absent.
     */
    public static DocumentFile getAndroidObb(Context context, String packageName) {
        DocumentFile rst = DocumentFile.fromTreeUri(context, OBB_URI);
        DocumentFile subRst = rst.findFile(packageName);
        if (subRst != null && subRst.exists()) {
            return subRst;
        } else {
            return rst.createDirectory(packageName);
        }
    }

    public static DocumentFile getAndroidData(Context context, String packageName) {
        DocumentFile rst = DocumentFile.fromTreeUri(context, DATA_URI);
        DocumentFile subRst = rst.findFile(packageName);
        if (subRst != null && subRst.exists()) {
            return subRst;
        } else {
            return rst.createDirectory(packageName);
        }
    }

    public static ParcelFileDescriptor openFileDescriptor(Context context, DocumentFile file) throws Exception {
        // "rw" opens the document for both reading and writing.
        return context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
    }

    public static OutputStream openOutputStream(Context context, DocumentFile file) throws Exception {
        return openOutputStream(context, file, false);
    }

    public static OutputStream openOutputStream(Context context, DocumentFile file, boolean append) throws Exception {
        // "w" writes from the start; "wa" appends to existing content.
        String masks = "w";
        if (append) {
            masks = "wa";
        }
        OutputStream os = context.getApplicationContext().getContentResolver().openOutputStream(file.getUri(), masks);
        // ContentResolver.openOutputStream may return null, so this turns that into an exception
        // instead of a later NullPointerException.
        if (os == null) {
            throw new IllegalStateException("openOutputStream returned null for uri=" + file.getUri());
        }
        return os;
    }

    public static boolean isExists(DocumentFile file, boolean isOBB) {
        // Precondition: the URI must start with OBB_PKG_STR or DATA_PKG_STR as chosen by isOBB;
        // the check goes through java.io.File, not through the provider.
        return new File(Environment.getExternalStorageDirectory(), URLDecoder.decode(file.getUri().toString().substring(isOBB ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN))).exists();
    }

    public static String getAbsolutePath(DocumentFile file, boolean isOBB) {
        return new File(Environment.getExternalStorageDirectory(), URLDecoder.decode(file.getUri().toString().substring(isOBB ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN))).getAbsolutePath();
    }

    /**
     * Example: a document under DATA_PKG_STR with remainder "Android%2Fdata%2Fcom.a%2Fx" gives
     * "Android/data/com.a/x".
     */
    public static String getRelativePath(DocumentFile file, boolean isOBB) {
        return URLDecoder.decode(file.getUri().toString().substring(isOBB ? OBB_PKG_STR_LEN : DATA_PKG_STR_LEN));
    }


    /**
     * Recursively climbs to the nearest path already in bufferMap, then creates each missing level
     * on the way back down, caching every new bean by absolute path. Example: with ".../com.a"
     * cached, a request for ".../com.a/d/f.bin" creates folder "d", then file "f.bin".
     */
    public static DocumentFileBean checkGetAndCreate(HashMap<String, DocumentFileBean> bufferMap, File file, boolean createParentDir) {
        if (file == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        DocumentFileBean documentFileBean = bufferMap.get(path);
        String name = file.getName();
        if (documentFileBean != null) {
            return documentFileBean;
        } else {
            // Ancestors are always created as directories; createParentDir decides only the type
            // of the target itself.
            DocumentFileBean p = checkGetAndCreate(bufferMap, file.getParentFile(), true);

            if (p != null) {
                DocumentFile df = createParentDir ? p.getDocumentFile().createDirectory(name) : p.getDocumentFile().createFile("*/*", name);
                DocumentFileBean dfb = new DocumentFileBean(false, createParentDir, df, name, path);
                bufferMap.put(path, dfb);
                return dfb;
            } else {
                // Reached when no ancestor is cached: the climb ends at the filesystem root, whose
                // getParentFile is null.
                return null;
            }
        }

    }

    public static OutputStream getFos(Context context, HashMap<String, DocumentFileBean> bufferMap, String absolutePath, boolean isTreeContent, boolean createParentDir) throws Exception {
        return getFos(context, bufferMap, absolutePath, isTreeContent, createParentDir, false);
    }


    /**
     * @param context          上下文
     * @param bufferMap        缓存的DocumentFileBean，避免重复查询
     * @param absolutePath     绝对路径
     * @param isTreeContent    true代表操作TreeContent，否则操作FileContent
     * @param createParentDir  true：目标本身作为目录创建，否则作为文件创建
     * @param append           true：以追加方式写入
     */
    public static OutputStream getFos(Context context, HashMap<String, DocumentFileBean> bufferMap, String absolutePath, boolean isTreeContent, boolean createParentDir, boolean append) throws Exception {
        File file = new File(absolutePath);
        if (isTreeContent) {
            DocumentFileBean bean = bufferMap.get(file.getAbsolutePath());
            if (bean == null) {
                bean = checkGetAndCreate(bufferMap, file, createParentDir);
            }
            if (bean != null) {
                // Marks the bean as copied before the stream is opened.
                bean.setCopy(true);
                return openOutputStream(context, bean.getDocumentFile(), append);
            }
        }
        // Reached when isTreeContent is false or no cached ancestor was found, so the path is
        // written directly through java.io.
        File fileParentDir = file.getParentFile();
        fileParentDir.mkdirs();
        return new FileOutputStream(file);
    }

    public static DocumentFile checkAndCollectAndroidRF(Context context, HashMap<String, DocumentFileBean> bufferMap, boolean isOBB, String packageName) {
        // A null filePath excludes nothing from the collection.
        return checkAndCollectAndroidRF(context, bufferMap, isOBB, packageName, null);
    }

    public static DocumentFile checkAndCollectAndroidRF(Context context, HashMap<String, DocumentFileBean> bufferMap, boolean isOBB, String packageName, String filePath) {
        // Uses the singleton's cached root tree document, so repeated calls reuse one lookup.
        DocumentFile rst = isOBB ? getIns().getAndroidObb(context) : getIns().getAndroidData(context);
        DocumentFile subRst = rst.findFile(packageName);
        if (subRst != null && subRst.exists()) {
            collectAndroidF(bufferMap, subRst, filePath);
            return subRst;
        } else {
            // A newly created folder is empty, so only the folder itself is seeded for later
            // checkGetAndCreate calls.
            DocumentFile targetFileDocument = rst.createDirectory(packageName);
            // getAbsolutePath depends on the new document's URI starting with the DATA_PKG or
            // OBB_PKG prefix.
            DocumentFileBean bean = new DocumentFileBean(false, true, targetFileDocument, packageName, DocumentFileUtils.getAbsolutePath(targetFileDocument, isOBB));
            bufferMap.put(bean.getPath(), bean);
            return targetFileDocument;
        }
    }

    public static void collectAndroidF(HashMap<String, DocumentFileBean> bufferMap, DocumentFile file, String filePath) {
        String uri = file.getUri().toString();
        // Any URI not under DATA_PKG_STR is taken to be under the obb tree.
        if (uri.startsWith(DocumentFileUtils.DATA_PKG_STR)) {
            uri = uri.substring(DocumentFileUtils.DATA_PKG_STR.length());
        } else {
            uri = uri.substring(OBB_PKG_STR.length());
        }
        uri = URLDecoder.decode(uri);
        File fileIns = new File(Environment.getExternalStorageDirectory(), uri);
        String fileName = fileIns.getName();
        // filePath is compared with the decoded relative path, e.g. "Android/data/com.a/files/x";
        // a match skips that node and its whole subtree, while null matches nothing.
        if (!uri.equals(filePath)) {
            // The directory flag comes from the document itself, as direct file access may not see
            // the path.
            DocumentFileBean bean = new DocumentFileBean(true, file.isDirectory(), file, fileName, fileIns.getAbsolutePath());
            bufferMap.put(fileIns.getAbsolutePath(), bean);
            if (bean.isDir()) {
                // Depth-first; every listFiles call queries the provider again, so large trees
                // take one query per folder.
                for (DocumentFile df : file.listFiles()) {
                    collectAndroidF(bufferMap, df, filePath);
                }
            }
        }

    }


    public static DocumentFile checkAndCollectAndroidTF(Context context, HashMap<String, DocumentFileBean> bufferMap, boolean isOBB, String packageName) {
        // The tree is rooted at the package folder itself, so this works with a grant on that
        // folder alone.
        Uri pkgDocUri = getDocumentUri(packageName, isOBB);
        context.getApplicationContext().getObbDir();
        DocumentFile pkgDoc = new TreeDocumentFile(null, context, pkgDocUri);//Android/data/packageName:document
        // Seeds only the package folder; its children are created later through checkGetAndCreate.
        if (pkgDoc.exists()) {
            collectAndroidTFParent(bufferMap, pkgDoc, isOBB, packageName);
        } else {
            Log.i(TAG, "pkgDoc.exists()" + pkgDoc.exists() + pkgDocUri);
        }
        // Returned even when the folder does not exist, so callers must check exists themselves.
        return pkgDoc;
    }


    private static void collectAndroidTFParent(HashMap<String, DocumentFileBean> bufferMap, DocumentFile file, boolean isOBB, String packageName) {
        String uri = file.getUri().toString();
        // Example: cutting the prefix
        // ".../tree/primary%3AAndroid%2Fdata%2Fcom.a/document/primary%3A" from the package
        // document URI leaves "Android%2Fdata%2Fcom.a", which decodes to "Android/data/com.a".
        uri = URLDecoder.decode(uri.substring(getDocumentPrefixUri(packageName, isOBB).toString().length()));
        File fileIns = new File(Environment.getExternalStorageDirectory(), uri);
        Log.i(TAG, "collectAndroidTFParent: " + fileIns.isDirectory() + "---" + file.isDirectory());
        DocumentFileBean bean = new DocumentFileBean(true, file.isDirectory(), file, packageName, fileIns.getAbsolutePath());
        bufferMap.put(bean.getPath(), bean);

    }

    public static Uri getDocumentUri(String packageName, boolean isOBB) {
        String url = (isOBB ? "Android/obb/" : "Android/data/") + packageName;
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath(String.format("primary:%s", URLDecoder.decode(url)))
                .appendPath("document").appendPath(String.format("primary:%s", URLDecoder.decode(url))).build();
    }

    /**
     * Same tree as getDocumentUri but with an empty path after "primary:", so its string length is
     * the prefix every document in that tree shares.
     */
    public static Uri getDocumentPrefixUri(String packageName, boolean isOBB) {
        String url = (isOBB ? "Android/obb/" : "Android/data/") + packageName;
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("tree").appendPath(String.format("primary:%s", URLDecoder.decode(url)))
                .appendPath("document").appendPath(String.format("primary:%s", "")).build();
    }

}
