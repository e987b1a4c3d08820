package com.garbero.android.ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.layout.BaseLayout;
import com.garbero.android.ui.util.NinePatchDrawable;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Resource manager wraps up an Android resource management routines to provide
 * unified resource access in case of normal and library builds. In case of
 * normal build, resource methods of given Android context are used. All
 * routines here implement appropriate methods as in case of normal when
 * operating in another mode.
 */
public final class ResourceManager {

    /**
     * Tag for warnings about unreadable resources and failed reflective lookups.
     */
    private static final String TAG = ResourceManager.class.getSimpleName();

    /** Android context. */
    private final Context context;

    /** Android resource collection. */
    private final Resources resources;

    /** Random number source. */
    private final Random random;

    /**
     * A set of values (resource type to specific values for that type
     * mapping).
     */
    private final Map<String, Map<String, String>> values;

    /** Mapping of resource names to generated identifiers. */
    private final Map<String, Integer> identifiers;

    /**
     * Public getXxx() methods of both factories are called by reflection from getDrawable and
     * getColorList.
     */
    private final DrawableFactory drawableFactory;
    
    private final ColorListFactory colorListFactory;
    
    /**
     * May be null. Then only the plain "drawable" folder is searched and no target density is set
     * on bitmap drawables.
     */
    private DisplayMetrics displayMetrics;
    
    public Resources getResources() {
        return resources;
    }

    /**
     * Creates new resource manager for provided Android context.
     * 
     * @param context Android context in which resources can be obtained
     * @param displayMetrics display metrics used to pick density folders
     * @throws {@link IllegalArgumentException} if context is null
     */
    public ResourceManager(Context context, DisplayMetrics displayMetrics) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.context = context;
        this.displayMetrics = displayMetrics;
        resources = context.getResources();
        random = new Random();
        values = new HashMap<String, Map<String, String>>();
        identifiers = new HashMap<String, Integer>();
        // DrawableFactory only keeps this reference. Colors are looked up when a drawable is
        // requested, so values loaded later through loadValues are used.
        drawableFactory = new DrawableFactory(context, this);
        colorListFactory = new ColorListFactory(this);
    }

    /**
     * Loads values definition that can be used in this library.
     * <p>
     * File contents defined as XML file with "resources" root node, e.g.:
     * <p>
     * <code>
     * &lt;resources&gt;<br>
     * ..&lt;string name="hello_text"&gt;Hello, World!&lt;/string&gt;<br>
     * &lt;/resources&gt;
     * </code>
     * <p>
     * 
     * @param valuesFile resources definition file
     */
    public void loadValues(final String valuesFile) {
        // With Android resources, values come from R and nothing is loaded. This returns before
        // the name check, so a null name is accepted in that mode.
        if (ClientConfig.get().usesAndroidResources()) {
            return;
        }
        if (valuesFile == null || valuesFile.length() == 0) {
            throw new IllegalArgumentException(
                    "Values file name must not be null or empty.");
        }
        // Reads /garbero-res/values/<valuesFile>.xml from the classpath.
        final InputStream is = getInternalResourceStream(valuesFile + ".xml",
                "values");
        if (is == null) {
            throw new IllegalArgumentException("Values file " + valuesFile
                    + "cannot be found.");
        }
        final InputStreamReader isr = new InputStreamReader(is);
        try {
            // The reader is closed in the inner finally before the outer catches run. Values
            // parsed before a parse or I/O error stay loaded.
            try {
                loadValuesFromInputStreamReader(isr);
            } finally {
                isr.close();
            }
        } catch (final XmlPullParserException e) {
            // tolerant for errors
            Log.w(TAG, "Could not parse values file " + valuesFile, e);
        } catch (final IOException e) {
            // still tolerant for errors
            Log.w(TAG, "Could not read values file " + valuesFile, e);
        }
    }

    private void loadValuesFromInputStreamReader(final InputStreamReader isr)
            throws XmlPullParserException, IOException {
        final XmlPullParser xpp = createXmlPullParser(isr);
        int event = xpp.getEventType();
        // Every start tag other than the root is read as one value. An element that contains child
        // tags makes nextText throw, which ends the whole load.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String n = xpp.getName();
                // Only the literal root name "resources" is skipped. Any other tag name becomes a
                // resource type.
                if (!n.equals("resources")) {
                    loadValueFromXmlPullParser(xpp);
                }
            }
            event = xpp.next();
        }
    }

    private XmlPullParser createXmlPullParser(Reader input)
            throws XmlPullParserException {
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        // Without namespace processing, getAttributeValue(null, "name") matches the plain
        // attribute.
        xppf.setNamespaceAware(false);
        XmlPullParser xpp = xppf.newPullParser();
        xpp.setInput(input);
        return xpp;
    }

    private void loadValueFromXmlPullParser(final XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        final String resourceType = xpp.getName();
        // A value element without a name attribute is stored under a null key.
        final String resourceName = xpp.getAttributeValue(null, "name");
        // nextText leaves the parser on this element's END_TAG, so the caller's next() continues
        // after the element.
        String resourceValue = xpp.nextText();
        if (resourceType.equals("string")) {
            // Only strings are unescaped. Other types, such as colors, are stored exactly as
            // written.
            resourceValue = Strings.unescapeString(resourceValue);
        }
        addResourceValue(resourceType, resourceName, resourceValue);
    }

    private void addResourceValue(final String type, final String name,
            final String value) {
        Map<String, String> resourceValues = values.get(type);
        if (resourceValues == null) {
            resourceValues = new HashMap<String, String>();
            values.put(type, resourceValues);
        }
        // A duplicate name overwrites the earlier value, also across files loaded one after
        // another.
        resourceValues.put(name, value);
    }

    /**
     * Generates ID value. ID is random and not unique (user should take care
     * about its uniqueness), but once generated it is remembered, so for the
     * same name the same value is returned. ID is never negative.
     * <p>
     * This method is used to generate identifiers which are loaded in resources
     * (exclusively for non-android-resource builds) to allow resource
     * identifier retrieval.
     * 
     * @param name name of which we want to know the identifier
     * @return an identifier for this name
     */
    public int generateId(final String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Name cannot be null or empty");
        }
        Integer id = identifiers.get(name);
        if (id == null) {
            // nextInt already returns 0 to Integer.MAX_VALUE - 2, so abs changes nothing and 0 can
            // be drawn. The value is cached, so later calls for the same name return the same id.
            id = Math.abs(random.nextInt(Integer.MAX_VALUE - 1));
            identifiers.put(name, id);
        }
        return id;
    }

    // ---------------------------------------------------------------------
    // browsing of resource subsystem
    // ---------------------------------------------------------------------

    /**
     * Gets stream containing everything which is in specified resource.
     * Used only when Android Resource class is not used.
     * 
     * @param name name of the resource
     * @param type type of the resource
     * @return stream containing contents of the resource
     */
    private InputStream getInternalResourceStream(final String name,
            final String type) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource name must not be null or empty.");
        }
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource types must not be null or empty.");
        }
        // The leading slash makes the path absolute from the classpath root, for example
        // /garbero-res/raw/<name>. A missing resource returns null.
        return getClass().getResourceAsStream(
                "/garbero-res/" + type + "/" + name);
    }

    /**
     * Gets given resource contents as text. If resource of this type and name
     * cannot be found, <code>null</code> will be returned. Can be used to
     * precisely address the resource.
     * 
     * @param name name of the resource
     * @param type type of the resource
     * @return contents of the resource
     */
    private String getInternalTextResource(final String name, final String type) {
        final InputStream is = getInternalResourceStream(name, type);
        if (is == null) {
            return null;
        } else {
            return Files.readAll(is);
        }
    }

    /**
     * Gets given resource contents as byte array. If resource of this type and
     * name cannot be found, <code>null</code> will be returned. Can be used
     * to precisely address the resource.
     * 
     * @param name name of the resource
     * @param type type of the resource
     * @return contents of the resource
     */
    private byte[] getInternalBinaryResource(final String name,
            final String type) {
        try {
            final InputStream is = getInternalResourceStream(name, type);
            if (is == null) {
                return null;
            } else {
                try {
                    // The stream is closed in finally. An IOException from reading or closing is
                    // logged and turned into null.
                    return Files.readAllBytes(is);
                } finally {
                    is.close();
                }
            }
        } catch (final IOException e) {
            // resource cannot be read
            Log.w(TAG, "Could not read resource @" + type + "/" + name
                    + " from JAR");
            return null;
        }
    }

    // --------------------------------------------------------------------
    // retrieval of identifiers and resources using their names
    // --------------------------------------------------------------------

    /**
     * Gets view from layout pointed by name of layout. In Android resource
     * builds the layout is inflated; otherwise the name is converted from
     * underscore style notation to hump notation, suffixed with
     * <code>Layout</code> and the matching layout class is instantiated.
     * 
     * @param layout name of layout
     * @return view form layout pointer by name
     */
    public View getLayoutView(final String layout) {
        if (layout == null || layout.length() == 0) {
            throw new IllegalArgumentException(
                    "Layout name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int layoutId = resources.getIdentifier(layout, "layout",
                    context.getPackageName());
            // getIdentifier returns 0 when nothing is found.
            if (layoutId > 0) {
                LayoutInflater li = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the caller attaches the returned view.
                return li.inflate(layoutId, null);
            } else {
                return null;
            }
        } else {
            return createLayoutFromCode(layout);
        }
    }

    private View createLayoutFromCode(String layout) {
        // For example, "users_list_item" maps to
        // com.garbero.android.ui.resources.layout.UsersListItemLayout.
        String layoutPackage = getClass().getPackage().getName() + ".layout";
        String layoutClassName = layoutPackage + "."
                + Strings.underscoresToCamelCase(layout) + "Layout";
        try {
            Class<?> layoutClass = Class.forName(layoutClassName);
            // The first public constructor is taken, and getConstructors has no defined order. A
            // layout class should therefore declare exactly one public constructor, taking
            // (Context, ResourceManager).
            Constructor<?> layoutCtor = layoutClass.getConstructors()[0];
            // The class must extend BaseLayout. The ClassCastException from this cast is not among
            // the exceptions caught below.
            BaseLayout layoutObj = (BaseLayout) layoutCtor.newInstance(context,
                    this);
            return layoutObj.getContentView();
        } catch (SecurityException e) {
            logLayoutException(layoutClassName, e);
        } catch (IllegalArgumentException e) {
            logLayoutException(layoutClassName, e);
        } catch (ClassNotFoundException e) {
            logLayoutException(layoutClassName, e);
        } catch (InstantiationException e) {
            logLayoutException(layoutClassName, e);
        } catch (IllegalAccessException e) {
            logLayoutException(layoutClassName, e);
        } catch (InvocationTargetException e) {
            logLayoutException(layoutClassName, e);
        }
        // Every reflection failure is logged and results in a null view.
        return null;
    }

    private void logLayoutException(String layout, Exception e) {
        LibLog.e(
                TAG,
                e.getClass().getSimpleName()
                        + " while creating layout '" + layout + "'", e);
    }

    /**
     * Gets bitmap pointed by name of bitmap. Looked up in Android
     * <code>drawable</code> resources or in library resources under
     * <code>/garbero-res/drawable/</code>, density-specific folder first.
     * 
     * @param bitmap name of bitmap
     * @return bitmap pointed by name
     */
    public Bitmap getBitmap(final String bitmap) {
        if (bitmap == null || bitmap.length() == 0) {
            throw new IllegalArgumentException(
                    "Bitmap name must not be null or empty");
        }
        
        String folder = "drawable";
        String densityFolder = null;
        if (displayMetrics != null) {
            // Density mapping: up to 160 dpi uses -mdpi, exactly 240 uses -hdpi, and any other
            // value, such as 213 or 320, uses -xhdpi.
            if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_DEFAULT) {
                densityFolder = folder + "-mdpi";
            } else if (displayMetrics.densityDpi == 240) {
                densityFolder = folder + "-hdpi";
            } else {
                densityFolder = folder + "-xhdpi";
            }
        } else {
            densityFolder = folder;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (DeviceUtils.supportsApiVersion(4)) {
            // inScaled exists from API 4. It is turned off so the decoder keeps the pixel size of
            // the file from the chosen folder.
            options.inScaled = false;
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int resId = resources.getIdentifier(bitmap, densityFolder,
                    context.getPackageName());
            if (resId > 0) {
                return BitmapFactory.decodeResource(resources, resId, options);
            }
            // Fallback to the unqualified folder when the density-specific lookup found nothing.
            resId = resources.getIdentifier(bitmap, folder,
                    context.getPackageName());
            if (resId > 0) {
                return BitmapFactory.decodeResource(resources, resId, options);
            }
        } else {
            // Library lookup order: /garbero-res/drawable-<density>/<name>.png, then
            // /garbero-res/drawable/<name>.png.
            byte[] bytes = getInternalBinaryResource(bitmap + ".png", densityFolder);
            if (bytes != null) {
                return BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length, options);
            }
            bytes = getInternalBinaryResource(bitmap + ".png", folder);
            if (bytes != null) {
                return BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length, options);
            }
        }
        return null;
    }

    /**
     * Gets drawable pointed by name of drawable. Looked up in Android
     * <code>drawable</code> resources or in library resources under
     * <code>/garbero-res/drawable/</code>, density-specific folder first;
     * in library builds falls back to {@link DrawableFactory}.
     * 
     * @param drawable name of drawable
     * @return a drawable pointed by name
     */
    public Drawable getDrawable(final String drawable) {
        if (drawable == null || drawable.length() == 0) {
            throw new IllegalArgumentException(
                    "Drawable name must not be null or empty");
        }

        String folder = "drawable";
        String densityFolder = null;
        if (displayMetrics != null) {
            if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_DEFAULT) {
                densityFolder = folder + "-mdpi";
            } else if (displayMetrics.densityDpi == 240) {
                densityFolder = folder + "-hdpi";
            } else {
                densityFolder = folder + "-xhdpi";
            }
        } else {
            densityFolder = folder;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (DeviceUtils.supportsApiVersion(4)) {
            options.inScaled = false;
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int drawableId = resources.getIdentifier(drawable, densityFolder,
                    context.getPackageName());
            if (drawableId > 0) {
                return resources.getDrawable(drawableId);
            } else {
                drawableId = resources.getIdentifier(drawable, folder,
                        context.getPackageName());
                if (drawableId > 0) {
                    return resources.getDrawable(drawableId);
                } else {
                    return null;
                }
            }
        } else {
            if (ClientConfig.get().usesAndroidResources()) {
                int resId = resources.getIdentifier(drawable, densityFolder,
                        context.getPackageName());
                if (resId > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources,
                            resId, options);
                    // Names ending in ".9" are nine-patches, so the file is looked up as
                    // <name>.9.png.
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(bitmap);
                    }
                    BitmapDrawable bd = new BitmapDrawable(bitmap);
                    // Makes the drawable's intrinsic size match this display's density.
                    if (displayMetrics != null) {
                        bd.setTargetDensity(displayMetrics);
                    }
                    return bd;
                }
                resId = resources.getIdentifier(drawable, folder,
                        context.getPackageName());
                if (resId > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(bitmap);
                    }
                    BitmapDrawable bd = new BitmapDrawable(bitmap);
                    if (displayMetrics != null) {
                        bd.setTargetDensity(displayMetrics);
                    }
                    return bd;
                }
            } else {
                byte[] bytes = getInternalBinaryResource(drawable + ".png", densityFolder);
                if (bytes != null) {
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(BitmapFactory
                                .decodeByteArray(bytes, 0, bytes.length,
                                        options));
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                bytes.length, options);
                        BitmapDrawable bd = new BitmapDrawable(bitmap);
                        if (displayMetrics != null) {
                            bd.setTargetDensity(displayMetrics);
                        }
                        return bd;
                    }
                }
                bytes = getInternalBinaryResource(drawable + ".png", folder);
                if (bytes != null) {
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(BitmapFactory
                                .decodeByteArray(bytes, 0, bytes.length));
                    } else {
                        BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0,
                                bytes.length));
                        if (displayMetrics != null) {
                            bd.setTargetDensity(displayMetrics);
                        }
                        return bd;
                    }
                }
            }
            // Reached only when no PNG exists in either folder. The name is then resolved as a
            // DrawableFactory method.
            return getDrawableFromFactory(drawable);
        }
    }

    private Drawable getDrawableFromFactory(String drawable) {
        Class<?> dfClass = drawableFactory.getClass();
        try {
            // Only public methods are found, named "get" plus the camel-cased name. For example,
            // "rounded_rect" maps to getRoundedRect().
            Method m = dfClass.getMethod("get"
                    + Strings.underscoresToCamelCase(drawable));
            // An exception thrown inside the factory method, such as a color value
            // Color.parseColor rejects, arrives wrapped in InvocationTargetException and ends as
            // null.
            return (Drawable) m.invoke(drawableFactory);
        } catch (SecurityException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        }
        return null;
    }

    /**
     * Gets animation pointed by name of animation. Only available with
     * Android resources (<code>R.anim.</code>); otherwise <code>null</code>
     * is returned.
     * 
     * @param animation name of animation
     * @return an animation pointed by name
     */
    public Animation getAnimation(final String animation) {
        if (animation == null || animation.length() == 0) {
            throw new IllegalArgumentException(
                    "Animation name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int animId = resources.getIdentifier(animation, "anim",
                    context.getPackageName());
            if (animId > 0) {
                // Animations exist only in Android-resource builds. Library builds always get
                // null.
                return AnimationUtils.loadAnimation(context, animId);
            }
        }
        return null;
    }

    /**
     * Gets color state list pointed by name of color state list. Looked up in
     * <code>R.color.</code> with Android resources, otherwise created by
     * {@link ColorListFactory}.
     * 
     * @param name name of color state list
     * @return a color state list pointed by name
     */
    public ColorStateList getColorList(final String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Color list name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int colorListId = resources.getIdentifier(name, "color",
                    context.getPackageName());
            if (colorListId > 0) {
                return resources.getColorStateList(colorListId);
            } else {
                return null;
            }
        } else {
            // Uses the same "get" plus camel-case naming rule as drawables, applied to
            // ColorListFactory.
            return getColorListFromFactory(name);
        }
    }

    private ColorStateList getColorListFromFactory(String name) {
        Class<?> clfClass = colorListFactory.getClass();
        try {
            Method m = clfClass.getMethod("get" + Strings.underscoresToCamelCase(name));
            return (ColorStateList) m.invoke(colorListFactory);
        } catch (SecurityException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        }
        return null;
    }

    /**
     * Returns value defined in Android resources or in loaded library values.
     * If given resource is not defined, null will be returned.
     * 
     * @param type type of resource (i.e. name of internal Android R class)
     * @param name name of resource
     * @return value corresponding to resource type and name
     */
    public String getValue(final String type, final String name) {
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource type must not be null or empty");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int valId = resources.getIdentifier(name, type,
                    context.getPackageName());
            if (valId > 0) {
                final TypedValue res = new TypedValue();
                // With resolveRefs false, a value that is a reference to another resource is not
                // followed.
                resources.getValue(valId, res, false);
                return res.coerceToString().toString();
            }
        } else {
            final Map<String, String> resValues = values.get(type);
            if (resValues != null) {
                // An unknown type or name gives null. Values exist only after loadValues has read
                // them.
                return resValues.get(name);
            }
        }
        return null;
    }

    /**
     * Get text pointed by name of the text, from <code>R.string.</code> or
     * from loaded library values.
     * 
     * @param string name of text to retrieve
     * @return text pointed by name
     */
    public String getText(final String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException(
                    "String name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int stringId = resources.getIdentifier(string, "string",
                    context.getPackageName());
            if (stringId > 0) {
                return resources.getString(stringId);
            }
        } else {
            return getValue("string", string);
        }
        return null;
    }

    /**
     * Gets string pointed by name of string and filled with additional
     * arguments (if present).
     * 
     * @param string name of the string to retrieve
     * @param args arguments to fill string with
     * @return string pointed by name, filled with arguments if present
     */
    public String getString(final String string, final Object... args) {
        final String text = getText(string);
        if (text != null) {
            final Formatter fmt = new Formatter();
            // Uses the default locale. Stored text with a format specifier and no matching
            // argument throws, for example MissingFormatArgumentException.
            fmt.format(text, args);
            return fmt.toString();
        }
        return null;
    }

    /**
     * Gets the identifier of the resource named as specified by passed name
     * parameter. With Android resources the <code>id</code> resource is looked
     * up; otherwise the identifier generated by {@link #generateId} is
     * returned, or 0 if none exists.
     * 
     * @param name name of the resource whose identifier we want to retrieve
     * @return the resource identifier
     */
    public int getId(final String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Name must be not null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            return resources.getIdentifier(name, "id",
                    context.getPackageName());
        } else {
            final Integer id = identifiers.get(name);
            // Only names passed to generateId earlier have an id. Any other name gives 0.
            return id != null ? id : 0;
        }
    }

    /**
     * Returns view object with given identifier from given parent view hierarchy.
     * 
     * @param parent parent view
     * @param name name of the child view
     * @return child view with given name
     */
    public View findViewByName(final View parent, final String name) {
        // Unlike the other lookups, an empty name returns null instead of throwing. The parent
        // must be non-null once an id is found.
        if (name == null || name.length() == 0) {
            return null;
        }
        final int viewId = getId(name);
        if (viewId <= 0) {
            return null;
        } else {
            return parent.findViewById(viewId);
        }
    }

    /**
     * Get raw resource named by <code>name</code> parameter.
     * <p>
     * With Android resources the application's raw resource is opened;
     * otherwise the library's internal raw resource is read.
     * 
     * @param name name of the raw resource
     * @return input stream to read the contents of resource
     */
    public InputStream getRaw(final String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            // R.raw entries have no file extension, so only the base name is looked up here. The
            // library lookup below keeps the full file name.
            String resName = Files.getBaseName(name);
            final int rawFileId = resources.getIdentifier(resName, "raw",
                    context.getPackageName());
            if (rawFileId > 0) {
                // The caller owns the returned stream and must close it.
                return resources.openRawResource(rawFileId);
            }
        } else {
            // Null when the library has no such raw file.
            return getInternalResourceStream(name, "raw");
        }
        return null;
    }
}
