/*
 * Adds a dex file and a native library directory to an existing class loader at runtime by editing
 * its pathList through Reflector. insertDex loads the dex with DexFile.loadDex into optimizeDir
 * and wraps it in a DexPathList$Element built with a constructor chosen by API level. It writes
 * back a new dexElements array holding the old elements followed by the new one, then calls
 * insertNativeLibrary. The loader's fields are set to new arrays, so later lookups through that
 * loader see the added entries.
 */
package com.ixrorix.core.internal.utils;

import android.os.Build;

import com.ixrorix.core.utils.Reflector;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Utility class for generating DEX path list array entries
 */
public class DexUtil {

    private static boolean sHasInsertedNativeLibrary = false;
    /**
     * On API 26 and up, a native directory gets its own NativeLibraryElement built from a File.
     * Below that, an Element is built via constructor(0) with (dir, true, null, null).
     */
    private static Object makeLibElement(File dir) throws Reflector.ReflectedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Reflector pathElement = Reflector.on("dalvik.system.DexPathList$NativeLibraryElement");
            return pathElement.constructor(new Class[]{File.class}).newInstance(dir);
        } else {
            Reflector pathElement = Reflector.on("dalvik.system.DexPathList$Element");
            return pathElement.constructor(0).newInstance(dir, true, null, null);
        }
    }

    /**
     * Create a new Element object
     *
     * @param file the {@code File} for the APK (maybe Jar or Zip) where the dex files live
     * @param dexFile the {@code DexFile} made from the APK
     * @return A new Element object to be used as a dex file container
     * @throws Reflector.ReflectedException if the Element constructor cannot be invoked
     */
    private static Object makeDexElement(final File file, final DexFile dexFile) throws Reflector.ReflectedException {
        Reflector dexElement = Reflector.on("dalvik.system.DexPathList$Element");
        // From API 26 the Element takes (DexFile, File). Older releases differ in constructor
        // shape, so the arguments are picked from the parameter types handed to getArgs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return dexElement.constructor(new Class[]{DexFile.class, File.class}).newInstance(dexFile, file);
        } else {
            return dexElement.constructor(0).newInstance(new Reflector.CallTypes() {
                @Override
                public Object[] getArgs(Class[] types) {
                    // Any parameter count other than three gets the four-argument form (file,
                    // false, file, dexFile).
                    if (types.length != 3) {
                        return new Object[]{file, false, file, dexFile};
                    }
                    // When the second parameter is a ZipFile, the APK is opened here; if that
                    // fails, an empty argument array is returned.
                    if (types[1].equals(ZipFile.class)) {
                        ZipFile zipFile = null;
                        try {
                            zipFile = new ZipFile(file);
                        } catch (IOException e) {
                            // nouse exception
                        }
                        if (zipFile == null) {
                            return new Object[0];
                        }
                        return new Object[]{file, zipFile, dexFile};
                    } else {
                        // Otherwise the File itself fills the second slot.
                        return new Object[]{file, file, dexFile};
                    }
                }
            });
        }

    }

    public static void insertDex(File dex, String optimizeDir, ClassLoader cl, File libDir) throws Exception {
        Object dexPathList = getPathList(cl);
        Object original = getDexElements(dexPathList);
        // loadDex writes its optimized output to optimizeDir and can throw on a bad dex, before
        // any loader field is changed.
        Object[] added = new Object[]{makeDexElement(dex, DexFile.loadDex(dex.getAbsolutePath(), optimizeDir, 0))};

        // The new element goes after the original ones, so classes already on the loader's path
        // are found before same-named classes in the new dex.
        Object combined = combineArray(original, added);
        // Replaces the field with a new array; anything still holding the old array does not see
        // the addition.
        Reflector.with(dexPathList).field("dexElements").set(combined);

        // Runs after dexElements is set, so an exception here leaves the dex added without the
        // library directory.
        insertNativeLibrary(cl, libDir);
    }

    private static Object getDexElements(Object pathList) throws Exception {
        return Reflector.with(pathList).field("dexElements").get();
    }

    private static Object getPathList(ClassLoader cl) throws Exception {
        return Reflector.with(cl).field("pathList").get();
    }

    private static Object combineArray(Object firstObj, Object secondObj) {
        // The component type comes from the first array so the result keeps the Element type. For
        // example, lengths 3 and 1 give length 4, with the new element at index 3.
        Class<?> clz = firstObj.getClass().getComponentType();

        int firstLen = Array.getLength(firstObj);
        int secondLen = Array.getLength(secondObj);

        Object combined = Array.newInstance(clz, firstLen + secondLen);

        //copy the first dex objects
        // 对第一个 Dex 的对象进行复制
        System.arraycopy(firstObj, 0, combined, 0, firstLen);

        //copy the second dex objects  对第二个dex对象进行复制
        System.arraycopy(secondObj, 0, combined, firstLen, secondLen);

        return combined;
    }

    /**
     * Synchronized on DexUtil, so two calls cannot both copy the same old native arrays and lose
     * one directory.
     */
    private static synchronized void insertNativeLibrary(ClassLoader cl, File libDir) throws Exception {
        Object pathList = getPathList(cl);
        // API 23 and up keep both a List<File> and an element array. libDir goes first in each, so
        // its libraries are searched before existing directories.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // 同时更新 nativeLibraryDirectories 与 nativeLibraryPathElements，新目录放在最前面
            Reflector reflector = Reflector.with(pathList);
            List<File> nativeLibraryDirectories = (List<File>) reflector.field("nativeLibraryDirectories").get();
            // The list object is edited in place rather than replaced.
            nativeLibraryDirectories.add(0, libDir);
            Object[] nativeLibraryPathElements = (Object[]) reflector.field("nativeLibraryPathElements").get();
            int length = Array.getLength(nativeLibraryPathElements);
            Object element = makeLibElement(libDir);
            // The array type is taken from the new element's class, which is NativeLibraryElement
            // or Element as chosen by makeLibElement.
            Object[] newNativeLibraryPathElements = (Object[]) Array.newInstance(element.getClass(), length + 1);
            // Old elements shift up one slot and the new one takes index 0, so length 2 gives
            // [new, old0, old1].
            System.arraycopy(nativeLibraryPathElements, 0, newNativeLibraryPathElements, 1, length);
            Array.set(newNativeLibraryPathElements, 0, element);

            reflector.set(newNativeLibraryPathElements);

        } else {
            // Up to API 22 only a File[] exists, and libDir is appended last, so existing
            // directories are searched first.
            Reflector reflector = Reflector.with(pathList)
                    .field("nativeLibraryDirectories");
            File[] nativeLibraryDirectories = (File[]) reflector.get();
            int length = nativeLibraryDirectories.length;
            File[] newNativeLibraryDirectories = new File[length + 1];
            System.arraycopy(nativeLibraryDirectories, 0, newNativeLibraryDirectories, 0, length);
            newNativeLibraryDirectories[length] = libDir;

            reflector.set(newNativeLibraryDirectories);
        }
    }
}
