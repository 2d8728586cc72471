/*
 * Reads and writes values on a Parcel where the platform's own calls differ by level or are
 * hidden. Hidden Parcel methods for serializable reads and raw descriptor reads and writes are
 * looked up once in the static block, and each caller falls back to the public call when a method
 * is missing or fails. getCreator resolves Parcelable creators and caches them per class loader in
 * creatorCache, while syncCreators copies the framework's paired creator cache into its plain one
 * at the isU level. The sparse-array and map writers tag each parcelable with 4 and its class
 * name, which the matching readers read past before calling the given creator.
 */
package android.hook;

import android.content.Intent;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Pair;
import android.util.SparseArray;

import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParcelCompat {

    /**
     * Each of these three stays null if its lookup fails, and every user checks for null before
     * invoking.
     */
    private static Method readSerializableMethod;
    private static Method readRawFileDescriptorMethod;
    private static Method writeRawFileDescriptorMethod;
    /**
     * Set by syncCreators to the framework's own static maps; null until then, or when a field
     * cannot be read.
     */
    private static HashMap<ClassLoader, HashMap<String, Parcelable.Creator<?>>> frameworkCreators;
    private static HashMap<ClassLoader, HashMap<String, Pair<Parcelable.Creator<?>, Class<?>>>> pairedCreators;

    static {
        try {
            readSerializableMethod = Parcel.class.getDeclaredMethod("readSerializable", ClassLoader.class);
            readSerializableMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            readRawFileDescriptorMethod = Parcel.class.getDeclaredMethod("readRawFileDescriptor");
            readRawFileDescriptorMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            writeRawFileDescriptorMethod = Parcel.class.getDeclaredMethod("writeRawFileDescriptor", FileDescriptor.class);
            writeRawFileDescriptorMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
    }

    public static Parcelable.Creator<?> getCreator(Class<?> clazz) {
        return getCreator(clazz.getName(), clazz.getClassLoader());
    }

    /**
     * Checks the per-loader cache under its lock, and on a miss takes Intent and Rect directly;
     * for other names it loads the class without initializing it and reads its public static
     * CREATOR field. Any break of that protocol throws BadParcelableException. The result is
     * cached under the loader that was passed in, so a null loader keeps its own entry even though
     * this class's loader does the loading.
     */
    public static Parcelable.Creator<?> getCreator(String className, ClassLoader classLoader) {
        if (className == null) {
            return null;
        }

        Parcelable.Creator<?> creator;
        // creatorCache is declared further down but, being a static field with an initializer, it
        // is set during class initialization, before this method can run.
        HashMap<ClassLoader, HashMap<String, Parcelable.Creator<?>>> cacheForClassLoader = creatorCache;
        HashMap<String, Parcelable.Creator<?>> cacheForThisClassLoader;
        synchronized (cacheForClassLoader) {
            cacheForThisClassLoader = cacheForClassLoader.get(classLoader);
            if (cacheForThisClassLoader == null) {
                cacheForThisClassLoader = new HashMap<>();
                cacheForClassLoader.put(classLoader, cacheForThisClassLoader);
            }
            creator = cacheForThisClassLoader.get(className);
        }
        // Two threads that miss together both resolve the creator; the second put stores the same
        // static field value again.
        if (creator != null) {
            return creator;
        }

        if (Intent.class.getName().equals(className)) {
            creator = Intent.CREATOR;
        } else if (android.graphics.Rect.class.getName().equals(className)) {
            creator = Rect.CREATOR;
        } else {
            try {
                if (classLoader == null) {
                    classLoader = ParcelCompat.class.getClassLoader();
                }
                // Passing false skips static initialization here, but reading the static CREATOR
                // field below initializes the class.
                Class<?> concrete = Class.forName(className, false, classLoader);
                if (!Parcelable.class.isAssignableFrom(concrete)) {
                    throw new BadParcelableException("Parcelable protocol requires subclassing "
                            + "from Parcelable on class " + className);
                }
                Field f = concrete.getField("CREATOR");
                if ((f.getModifiers() & Modifier.STATIC) == 0) {
                    throw new BadParcelableException("Parcelable protocol requires "
                            + "the CREATOR object to be static on class " + className);
                }
                Class<?> creatorType = f.getType();
                if (!Parcelable.Creator.class.isAssignableFrom(creatorType)) {

                    throw new BadParcelableException("Parcelable protocol requires a "
                            + "Parcelable.Creator object called " + "CREATOR on class " + className);
                }
                creator = (Parcelable.Creator<?>) f.get(null);
            } catch (IllegalAccessException e) {
                throw new BadParcelableException("IllegalAccessException when unmarshalling: " + className);
            } catch (ClassNotFoundException e) {
                throw new BadParcelableException("ClassNotFoundException when unmarshalling: " + className);
            } catch (NoSuchFieldException e) {
                throw new BadParcelableException("Parcelable protocol requires a Parcelable.Creator" + " object called CREATOR on class " + className);
            }

            if (creator == null) {
                throw new BadParcelableException("Parcelable protocol requires a " + "non-null Parcelable.Creator object called " + "CREATOR on class " + className);
            }
        }

        synchronized (cacheForClassLoader) {
            cacheForThisClassLoader.put(className, creator);
        }

        return creator;
    }

    // Copies the creators of the paired creator cache into the plain creator cache of Parcel.
    public static void syncCreators() {
        if (BuildCompat.isU()) {
            // The fields are looked up only while both maps are still null, and the copy below
            // runs only when both were read.
            if (frameworkCreators == null && pairedCreators == null) {
                try {
                    Field creatorsField = Parcel.class.getDeclaredField("mCreators");
                    Field pairedCreatorsField = Parcel.class.getDeclaredField("sPairedCreators");
                    creatorsField.setAccessible(true);
                    pairedCreatorsField.setAccessible(true);
                    frameworkCreators = (HashMap<ClassLoader, HashMap<String, Parcelable.Creator<?>>>) creatorsField.get(null);
                    pairedCreators = (HashMap<ClassLoader, HashMap<String, Pair<Parcelable.Creator<?>, Class<?>>>>) pairedCreatorsField.get(null);
                } catch (Throwable ignored) {
                }
            }

            if (frameworkCreators != null && pairedCreators != null) {
                // Parcel changes both maps under the lock of sPairedCreators, so they are read
                // and filled under it too.
                synchronized (pairedCreators) {
                    // The copy runs only when the two maps hold different numbers of loader
                    // entries; equal counts skip it entirely.
                    if (frameworkCreators.size() != pairedCreators.size()) {
                        for (Map.Entry<ClassLoader, HashMap<String, Pair<Parcelable.Creator<?>, Class<?>>>> loaderEntry : pairedCreators.entrySet()) {
                            ClassLoader loader = loaderEntry.getKey();
                            HashMap<String, Pair<Parcelable.Creator<?>, Class<?>>> pairs = loaderEntry.getValue();
                            HashMap<String, Parcelable.Creator<?>> creators = frameworkCreators.get(loader);
                            if (creators == null) {
                                creators = new HashMap<>();
                                frameworkCreators.put(loader, creators);
                            } else {
                                // A loader whose plain map already has as many entries as its
                                // paired map is skipped; otherwise every paired creator is put
                                // under its class name, overwriting entries with the same name.
                                if (creators.size() == pairs.size()) {
                                    continue;
                                }
                            }

                            // Example: a paired map with names a, b and c and a plain map with a
                            // and b leaves the plain map holding a, b and c.
                            for (Map.Entry<String, Pair<Parcelable.Creator<?>, Class<?>>> pairEntry : pairs.entrySet()) {
                                creators.put(pairEntry.getKey(), pairEntry.getValue().first);
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * Implementation of {@link Parcel#readTypedObject}.
     */
    public static <T extends Parcelable> T readTypedObjectCompat(Parcel parcel, Parcelable.Creator<T> c) {
        // From API 24 the platform method is used; below it the same layout is read by hand: a
        // leading int that is zero for null, then the object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return parcel.readTypedObject(c);
        } else {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }
    }

    /**
     * Implementation of {@link Parcel#writeTypedObject}.
     */
    public static <T extends Parcelable> void writeTypedObjectCompat(Parcel parcel, T value, int parcelableFlags) {
        // Mirrors the reader: 1 followed by the object's own data, or 0 for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parcel.writeTypedObject(value, parcelableFlags);
        } else if (value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, parcelableFlags);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * Layout: -1 for a null array, otherwise the size and then, for each entry, its int key
     * followed by the writeParcelableWithClass output. Example: {5 → a} writes 1, 5, 4, the class
     * name of a, then a's data.
     */
    public static <T extends Parcelable> void writeSparseArray(Parcel parcel, SparseArray<T> val) {
        if (val == null) {
            parcel.writeInt(-1);
            return;
        }
        int N = val.size();
        parcel.writeInt(N);
        int i = 0;
        while (i < N) {
            parcel.writeInt(val.keyAt(i));
            writeParcelableWithClass(parcel, val.valueAt(i));
            i++;
        }
    }

    /**
     * Reads the layout that writeSparseArray produces. The tag is read past and the class name
     * only tells null from present; every present value is built with the given creator, not from
     * the named class. A negative count gives null.
     */
    public static <T extends Parcelable> SparseArray<T> readSparseArray(Parcel parcel, Class<T> clazz, Parcelable.Creator<T> creator) {
        int N = parcel.readInt();
        if (N < 0) {
            return null;
        }
        SparseArray<T> sa = new SparseArray(N);
        int i = 0;
        while (i < N) {
            int key = parcel.readInt();
            int tag = parcel.readInt();
            String name = parcel.readString();
            if (name == null) {
                sa.append(key, null);
            } else {
                Parcelable result = creator.createFromParcel(parcel);
                sa.append(key, (T) result);
            }
            i++;
        }
        return sa;
    }


    /**
     * Support for reading a serializable object from a parcel.
     */
    public static Serializable readSerializableCompat(Parcel parcel, ClassLoader classLoader) {

        // Tries the hidden loader-aware read first, then the public one from the same position.
        // Any error there gives null.
        Method m = readSerializableMethod;
        if (m != null) {
            int position = parcel.dataPosition();
            try {
                return (Serializable) m.invoke(parcel, classLoader);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                parcel.setDataPosition(position);
            }
        }
        try {
            return parcel.readSerializable();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Copies a parcelable by writing it to a parcel and reading it back with the given creator.
     */
    public static <T> T cloneViaParcel(Parcelable p, Parcelable.Creator<T> creator) {
        // The parcel comes from the pool and is recycled in finally on every path; on an exception
        // the trace is printed and null is returned.
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            // Rewinding to 0 is needed because writing leaves the position at the end, where the
            // creator would find nothing to read.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return null;
    }

    private static final HashMap<ClassLoader, HashMap<String, Parcelable.Creator<?>>> creatorCache = new HashMap<>();

    /**
     * Writes int 4, then the class name (null for a null value) and the value's own data; the
     * readers use the name only to tell null from present.
     */
    private static void writeParcelableWithClass(Parcel parcel, Parcelable val) {
        // VAL_PARCELABLE
        parcel.writeInt(4);
        if (val == null) {
            parcel.writeString(null);
        } else {
            final Class<?> clazz = val.getClass();
            parcel.writeString(clazz.getName());
            val.writeToParcel(parcel, 0);
        }
    }


    /**
     * FileDescriptor Support.
     */
    public static void writeRawFileDescriptor(Parcel parcel, FileDescriptor descriptor) {
        // Prefers the hidden raw write, and on any failure falls back to writeFileDescriptor.
        Method m = writeRawFileDescriptorMethod;
        if (m != null) {
            try {
                m.invoke(parcel, descriptor);
                return;
            } catch (Throwable e) {
            }
        }
        parcel.writeFileDescriptor(descriptor);
    }

    /**
     * Layout: -1 for null, else the entry count, then for each entry its key (parcelable keys
     * through writeParcelableWithClass, others through writeValue) and its value through
     * writeParcelableWithClass. The count is decremented per entry, so an entry set that yields a
     * different number of entries than its size throws.
     */
    public static <K, V extends Parcelable> void writeMap(Parcel parcel, Map<K, V> map) {
        if (map == null) {
            parcel.writeInt(-1);
        } else {
            Set<Map.Entry<K, V>> sets = map.entrySet();
            int size = sets.size();
            parcel.writeInt(size);
            for (Map.Entry<K, V> entry : sets) {
                K key = entry.getKey();
                if (key instanceof Parcelable) {
                    writeParcelableWithClass(parcel, (Parcelable) key);
                } else {
                    parcel.writeValue(key);
                }
                V val = entry.getValue();
                writeParcelableWithClass(parcel, val);
                size--;
            }
            if (size != 0) {
                throw new BadParcelableException("Map size does not match number of entries!");
            }
        }
    }

    /**
     * Reads a count and that many entries; zero or a negative count leaves the map untouched. Keys
     * come from readValue with the creator's class loader, and each value's tag and class name are
     * read past before the creator builds it. A later duplicate key overwrites the earlier one
     * through put.
     */
    public static <K, V extends Parcelable> void readMap(Parcel parcel, Map<K, V> map, Parcelable.Creator<V> creator) {
        int size;
        String className;
        for (size = parcel.readInt(); size > 0; --size) {
            K key = (K) parcel.readValue(creator.getClass().getClassLoader());
            int tag = parcel.readInt();
            className = parcel.readString();
            V value = creator.createFromParcel(parcel);
            map.put(key, value);
        }
    }

    /**
     * A tag and class name come before both the key and the value and are read past, so this
     * layout matches writeMap only when every key was parcelable.
     */
    public static <K extends Parcelable, V extends Parcelable> void readMapTyped(Parcel parcel, Map<K, V> map, Parcelable.Creator<K> kCreator, Parcelable.Creator<V> vCreator) {
        int size;
        String className;
        for (size = parcel.readInt(); size > 0; --size) {
            int tag = parcel.readInt();
            className = parcel.readString();
            K key = kCreator.createFromParcel(parcel);

            tag = parcel.readInt();
            className = parcel.readString();
            V value = vCreator.createFromParcel(parcel);
            map.put(key, value);
        }
    }

    /**
     * Layout: -1 for null, otherwise the length and then each descriptor through
     * writeFileDescriptor.
     */
    public static void writeFileDescriptorArray(Parcel parcel, FileDescriptor[] descriptors) {
        if (descriptors == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(descriptors.length);
        for (FileDescriptor descriptor : descriptors) {
            parcel.writeFileDescriptor(descriptor);
        }
    }

    /**
     * A negative size gives null; each slot is filled through readRawFileDescriptor and can be
     * null when a read yields nothing.
     */
    public static FileDescriptor[] readFileDescriptorArray(Parcel parcel) {
        int size = parcel.readInt();
        if (size < 0) {
            return null;
        }
        FileDescriptor[] descriptors = new FileDescriptor[size];
        for (int i = 0; i < size; i++) {
            descriptors[i] = readRawFileDescriptor(parcel);
        }
        return descriptors;
    }

    /**
     * Falls back to readFileDescriptor, and gives null when that yields no descriptor or it cannot
     * be copied.
     */
    public static FileDescriptor readRawFileDescriptor(Parcel parcel) {
        Method m = readRawFileDescriptorMethod;
        if (m != null) {
            try {
                return (FileDescriptor) m.invoke(parcel);
            } catch (Throwable e) {
            }
        }
        ParcelFileDescriptor parcelFileDescriptor = parcel.readFileDescriptor();
        if (parcelFileDescriptor == null) {
            return null;
        }
        // The wrapper closes its descriptor when it is closed or collected, so the caller gets a
        // copy of its own, as the raw read gives.
        try {
            FileDescriptor descriptor = Os.dup(parcelFileDescriptor.getFileDescriptor());
            parcelFileDescriptor.close();
            return descriptor;
        } catch (ErrnoException | IOException e) {
            return null;
        }
    }

}
