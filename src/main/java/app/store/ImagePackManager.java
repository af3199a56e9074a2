/*
 * Manages image packs on internal storage under the app's files folder in Images/imagePacks. It
 * copies bundled asset trees there once, tracked by an AppSettings flag. It unpacks downloaded
 * pack zips into groupId/packId folders, and rebuilds an in-memory index of ImagePack objects by
 * scanning those directories. initialize does the copy and reload on the calling thread;
 * initializeAsync copies on an AsyncTask and reloads and notifies the listener afterwards.
 * packsByGroup is filled only by reloadPacks, so getPacks, getPack and takeDefaultPacks see
 * nothing until an initialize path has reloaded it.
 */
package app.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.FreeImageStore;
import app.util.AppSettings;
import app.util.Logger;
import app.util.StreamUtils;

import com.zenretia.snapon.model.FreeImage;
import com.zenretia.snapon.model.ImagePack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImagePackManager  {

    /**
     * A TreeMap, so getPacks returns packs sorted by group id.
     */
    private final Map<String, ImagePack> packsByGroup;

    private final Context context;
    private final String rootDir;

    /**
     * Relative to rootDir; each starts with a separator so it can be appended to rootDir directly.
     */
    public static final String FREE_PACK_PATH = File.separator + "imagePacks" + File.separator + "free";
    public static final String MAKERS_PACK_PATH = File.separator + "imagePacks" + File.separator + "MakersFixers";
    public static final String SPECIALTY_PACK_PATH = File.separator + "imagePacks" + File.separator + "Specialty";
    public static final String FREE_IMAGES_PATH = ImagePackManager.FREE_PACK_PATH + File.separator + "FreeImages" + File.separator + "images";

    /**
     * Compared against lowercased file names as suffixes, so a name such as "photo.JPG" matches.
     */
    private final String[] imageExtensions = {"jpg", "png", "gif", "jpeg"};
    private ImagePackListener listener;

    /**
     * Parses FreeImages.json from assets as a list of FreeImage and saves each through
     * FreeImageStore. A read failure is logged and the method carries on.
     */
    private void importFreeImages(String[] fileList) {
        try {
            AssetManager assets = context.getAssets();
            // read the bundled free image data
            InputStream ins = assets.open("FreeImages.json");
            Type typeOfT = new TypeToken<List<FreeImage>>() {}.getType();
            List<FreeImage> freeImages = new Gson().fromJson(StreamUtils.readString(ins), typeOfT);

            for (FreeImage freeImage : freeImages) {
                FreeImageStore.save(context, freeImage);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        List<FreeImage> freeImages = new ArrayList<>();
        for (String filePath : fileList) {
            FreeImage freeImage = new FreeImage(filePath, "", new Date());
            freeImages.add(freeImage);
        }

        Gson gson = new Gson();
        String json = gson.toJson(freeImages);

        Logger.debug(getClass(), "Complete!");
    }

    public ImagePackManager(Context context) {
        this.packsByGroup = new TreeMap<>();
        this.context = context;
        // Computed once here; every path the class builds hangs off this root.
        this.rootDir = getStorageRoot(context);
    }

    public interface ImagePackListener {
        void onPacksReady();
    }

    public void initialize() {

        File dir = new File(rootDir, "imagePacks");
        Logger.info(getClass(), dir.getAbsolutePath());

        // On a run where the flag is unset, existing pack folders are removed and the free and
        // MakersFixers asset trees are copied. The flag is then set, so later starts go straight
        // to reloadPacks.
        if (!AppSettings.isFreePacksCopied(context)) {
            Log.d("tag", "free image packs need to be copied to internal storage....");
            // Resolves to rootDir/imagePacks/free/FreeImages, the folder that copyAssetTree
            // creates for the "FreeImages" asset root.
            File packFile = new File(rootDir + FREE_PACK_PATH, "FreeImages");
            File makersPackFile = new File(rootDir + MAKERS_PACK_PATH, "MakersFixers");
            File specialtyPackFile = new File(rootDir + SPECIALTY_PACK_PATH, "Specialty");

            deleteRecursively(packFile);
            deleteRecursively(makersPackFile);
            deleteRecursively(specialtyPackFile);

            // copyAssetTree(path, from) writes to path/from, so assets under "FreeImages" land in
            // rootDir/imagePacks/free/FreeImages.
            copyAssetTree(rootDir + FREE_PACK_PATH, "FreeImages");
            copyAssetTree(rootDir + MAKERS_PACK_PATH, "MakersFixers");

            AppSettings.setFreePacksCopied(context, true);
        }

        Log.d("tag", "image packs found...app is ready to start using images");
        reloadPacks();
    }

    public void initializeAsync() {

        File dir = new File(rootDir, "imagePacks");
        Logger.info(getClass(), dir.getAbsolutePath());

        // When copying is needed, the index is not reloaded here; the task's completion handler
        // does it, and the listener is told only then.
        if (!AppSettings.isFreePacksCopied(context)) {
            Log.d("tag", "free image packs need to be copied to internal storage....");
            new CopyTask().execute();
        } else {
            Log.d("tag", "image packs found...app is ready to start using images");
            reloadPacks();
            if (listener != null) {
                listener.onPacksReady();
            }
        }
    }

    /**
     * doInBackground runs the copies and sets the flag on a worker thread. onPostExecute runs on
     * the main thread and reloads the index only when a listener is set.
     */
    private class CopyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onProgressUpdate(Void... values) { }

        @Override
        protected Void doInBackground(Void... voids) {
            copyAssetTree(rootDir + FREE_PACK_PATH, "FreeImages");
            copyAssetTree(rootDir + MAKERS_PACK_PATH, "MakersFixers");
            AppSettings.setFreePacksCopied(context, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("", "Finished copying files");
            if (listener != null) {
                reloadPacks();
                listener.onPacksReady();
            }
        }
    }

    /**
     * Rebuilds the index from scratch. Each top-level directory under imagePacks becomes one pack,
     * whose images come from every pack folder's images subfolder and whose icons come from the
     * first listed pack folder.
     */
    private void reloadPacks() {
        packsByGroup.clear();
        List<String> groupIds = listGroupIds();
        for (String groupingID : groupIds) {
            ImagePack pack = new ImagePack();
            pack.setGroupingID(groupingID);
            pack.setImageFilePaths(listImagePaths(groupingID));
            pack.setPreviewImagePath(findPreviewIcon(groupingID, false));
            pack.setSelectedPreviewImagePath(findPreviewIcon(groupingID, true));
            packsByGroup.put(pack.getGroupingID(), pack);
        }
    }

    /**
     * Copies one asset to to/filename in 1 KB chunks, and any exception is only logged. A name
     * ending ".jpg" loses that suffix, so asset "a/b.jpg" is written as to/a/b.
     */
    private void copyAssetFile(String to, String filename) {
        AssetManager assetManager = context.getAssets();
        InputStream in;
        OutputStream out;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() " + filename);
            in = assetManager.open(filename);
            // a ".jpg" suffix is stripped from the copied file name
            if (filename.endsWith(".jpg"))
                newFileName = to + "/" + filename.substring(0, filename.length() - 4);
            else
                newFileName = to + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e);
        }

    }

    /**
     * Depth-first, so children are deleted before their parent directory; the delete results are
     * not checked.
     */
    private void deleteRecursively(File pack) {
        if (pack.isDirectory()) {
            for (File child : pack.listFiles()) {
                deleteRecursively(child);
            }
        }
        pack.delete();
    }

    private List<String> listGroupIds() {
        List<String> groupIds = new ArrayList<>();

        File dir = new File(rootDir, "imagePacks");
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                // A top-level folder named "holi", in any letter case, is never indexed as a
                // group.
                if (file.isDirectory() && !file.getName().equalsIgnoreCase("holi")) {
                    groupIds.add(file.getName());
                }
            }
        }
        return groupIds;
    }

    private List<String> listImagePaths(String groupId) {
        Set<String> fnameSet = new HashSet<>();
        List<String> filePaths = new ArrayList<>();

        File dir = new File(rootDir, "imagePacks");
        File[] files = new File(dir, groupId).listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] files2 = new File(file, "images").listFiles();
                    if (files2 != null) {
                        for (File file2 : files2) {
                            boolean isImg = false;

                            for (String extension : imageExtensions) {
                                if (file2.getName().toLowerCase().endsWith(extension)) {
                                    isImg = true;
                                    break;
                                }
                            }

                            // fnameSet.add runs last, so only real image files are recorded, and
                            // it returns false for a name already taken.
                            if (file2.isFile() && isImg && fnameSet.add(file2.getName())) {
                                filePaths.add(file2.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        Log.d("tag", "Loaded " + filePaths.size() + " images for group " + groupId);
        Collections.sort(filePaths);
        return filePaths;
    }

    /**
     * Looks only in the first entry from listFiles, whose order File does not guarantee. Returns
     * null when the group folder is empty or missing, or when the icon file is absent.
     */
    private String findPreviewIcon(String groupId, boolean selected) {
        File dir = new File(rootDir, "imagePacks");
        File[] files = new File(dir, groupId).listFiles();

        if (files != null && files.length > 0) {
            File imageDir = files[0];
            String imgFile = selected ? "kb_icon_selected@3x.png" : "kb_icon@3x.png";
            File icon = new File(imageDir, imgFile);
            if (icon.exists()) {
                return icon.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * For example, a files folder F gives F/Images.
     */
    public static String getStorageRoot(Context ctx) {
        return ctx.getFilesDir() + File.separator + "Images";
    }

    private void recordPackInstalled(String groupId, String packId) {
        Logger.debug(ImagePackManager.class, "groupId, packId: " + groupId + " " + packId);
        AppSettings.setPackInstalled(context, groupId, packId);
    }

    /**
     * Recursively mirrors an asset path. AssetManager.list returns an empty array for a file,
     * which is then copied by copyAssetFile. Otherwise the method creates path/from and recurses
     * on each child, using "from/child" as the next asset path.
     */
    public void copyAssetTree(String path, String from) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() " + from);
            assets = assetManager.list(from);
            if (assets.length == 0) {
                copyAssetFile(path, from);
            } else {

                // When the walk reaches the FreeImages/images directory, the bundled image
                // metadata is imported before its files are copied.
                if(from.equals("FreeImages" + File.separator + "images")) {
                    importFreeImages(assets);
                }

                String fullPath = path + "/" + from;
                Log.i("tag", "path=" + fullPath);
                File dir = new File(fullPath);
                // Directories whose asset path starts with images, sounds or webkit are not
                // created here.
                if (!dir.exists() && !from.startsWith("images") && !from.startsWith("sounds") && !from.startsWith("webkit")) {
                    if (!dir.mkdirs()) {
                        Log.i("tag", "could not create dir " + fullPath);
                    }
                }
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    if (from.equals(""))
                        p = "";
                    else
                        p = from + "/";

                    copyAssetTree(path, p + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Replaces rootDir/imagePacks/groupId/packId with the zip contents, deleting any existing
     * folder first. It returns false on an IOException, which can come after some entries have
     * been written. The pack is recorded as installed only after every entry has been processed.
     */
    public boolean unzipPack(byte[] data, String groupId, String packId) {
        int size;
        byte[] buffer = new byte[1024];

        String packPath = rootDir + File.separator + "imagePacks" + File.separator + groupId + File.separator + packId;
        File packFile = new File(packPath);

        if (packFile.exists()) {
            deleteRecursively(packFile);
        }

        packFile.mkdirs();

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // skip entries that would be written outside the pack directory
                File target = new File(packPath + File.separator + filename);
                // Canonical paths resolve "..", so an entry such as "../../a.png" whose target
                // falls outside the pack folder is skipped.
                if (!target.getCanonicalPath().startsWith(packFile.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    File entryDir = new File(packPath + File.separator + filename);
                    entryDir.mkdirs();
                    continue;
                }

                // Parent folders are created only from directory entries, so a file entry needs
                // its folder to appear earlier in the stream.
                try (FileOutputStream fout = new FileOutputStream(packPath + File.separator + filename)) {
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }
                zis.closeEntry();
            }
            // Recorded once every entry is written.
            recordPackInstalled(groupId, packId);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The packs in the index, in group order.
     */
    public List<ImagePack> getPacks() {
        // Returns a new list, so callers can change it without touching the index.
        return new ArrayList<>(packsByGroup.values());
    }

    public ImagePack getPack(String groupId) {
        return packsByGroup.get(groupId);
    }

    /**
     * Removes the "free" and "MakersFixers" groups from the index, so later getPacks calls exclude
     * them. It returns them in that order, with null in a slot whose group was absent.
     */
    public List<ImagePack> takeDefaultPacks() {
        ImagePack first = packsByGroup.remove("free");
        ImagePack second = packsByGroup.remove("MakersFixers");

        List<ImagePack> defaultPacks = new ArrayList<>();
        defaultPacks.add(0, first);
        defaultPacks.add(1, second);
        return defaultPacks;
    }

    /**
     * Must be set before initializeAsync for the listener to hear about a finished copy; with no
     * listener, the async path never reloads.
     */
    public void setListener(ImagePackListener listener) {
        this.listener = listener;
    }
}
