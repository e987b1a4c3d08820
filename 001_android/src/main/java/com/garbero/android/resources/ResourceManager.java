package com.garbero.android.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbero.android.logic.ClientConfig;
import com.garbero.android.util.Files;
import com.garbero.android.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages resources of various types (e.g., layouts, bitmaps, drawables, etc.).
 * Resource manager is capable to use Android built-in resources via standard
 * resource manager, but also is able to load external resources in case of
 * detached library.
 * 
 * @see LayoutFactory
 */
public final class ResourceManager {

    /**
     * Tag used for log entries written by this class.
     */
    private static final String TAG = ResourceManager.class.getSimpleName();

    private Context context;

    private Resources resources;

    /**
     * Source of the random view ids handed out by generateId.
     */
    private Random random;

    /**
     * Maps resource type to a map of name to value, for example "string" to { "login_failed" to
     * its text }. Only loadValues fills it; getValue and layout substitution read it.
     */
    private Map<String, Map<String, String>> values;

    /**
     * Maps a view name to its generated id. A name that never went through generateId has no
     * entry, and getId reports 0 for it.
     */
    private Map<String, Integer> identifiers;

    private LayoutFactory layoutFactory;

    public Resources getResources() {
        return resources;
    }

    /**
     * Creates resource manager.
     * 
     * @param context
     *            Valid context of an activity
     * 
     * @exception IllegalArgumentException
     *                If context is null
     */
    public ResourceManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.context = context;
        this.resources = context.getResources();
        this.random = new Random();
        this.values = new HashMap<String, Map<String, String>>();
        this.identifiers = new HashMap<String, Integer>();
        // Created after the maps, so the factory is given a manager whose fields are already set.
        this.layoutFactory = new LayoutFactory(context, this);
    }

    /**
     * Loads values file from resources, so that they can be injected into
     * layouts and used in views data source.
     * 
     * @param valuesFile
     *            Name of values file (without extension)
     * @exception IllegalArgumentException
     *                If valuesFile is null or empty; if values file could not
     *                be found
     */
    public void loadValues(String valuesFile) {
        // With built-in Android resources, values are read through Resources on each request, so
        // nothing is parsed here and the values map stays empty.
        if (ClientConfig.get().usesAndroidResources()) {
            return;
        }
        if (valuesFile == null || valuesFile.length() == 0) {
            throw new IllegalArgumentException(
                    "Values file name must not be null or empty.");
        }
        // For example "ui" is read from "/garbero-res/values/ui.xml" on the class path.
        final InputStream is = getInternalResourceStream(valuesFile + ".xml",
                "values");
        if (is == null) {
            throw new IllegalArgumentException("Values file cannot be found.");
        }
        final InputStreamReader isr = new InputStreamReader(is);
        // A parse or read error stops loading and is logged, and entries read before it
        // are kept. The finally block closes the reader on every path.
        try {
            try {
                final XmlPullParserFactory xppf = XmlPullParserFactory
                        .newInstance();
                // Namespace processing is off, so getName returns tag names exactly as written.
                xppf.setNamespaceAware(false);
                final XmlPullParser xpp = xppf.newPullParser();
                xpp.setInput(isr);
                int event = xpp.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                    case XmlPullParser.START_TAG:
                        // The root "resources" element is skipped. Every other start tag is one
                        // entry, keyed by its tag name as type and its "name" attribute as name.
                        if (!xpp.getName().equals("resources")) {
                            final String resourceType = xpp.getName();
                            final String resourceName = xpp.getAttributeValue(
                                    null, "name");
                            // nextText reads up to the entry's end tag. An entry that contains a
                            // nested element makes it throw, which ends loading.
                            String resourceValue = xpp.nextText();
                            // Only string entries are unescaped. All other types are stored as raw
                            // text.
                            if (resourceType.equals("string")) {
                                resourceValue = Strings
                                        .unescapeString(resourceValue);
                            }
                            Map<String, String> resourceValues = this.values
                                    .get(resourceType);
                            if (resourceValues == null) {
                                resourceValues = new HashMap<String, String>();
                                this.values.put(resourceType, resourceValues);
                            }
                            // A later entry with the same type and name replaces the earlier one.
                            // An entry without a name attribute is stored under a null key.
                            resourceValues.put(resourceName, resourceValue);
                        }
                        break;
                    }
                    event = xpp.next();
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Could not parse values file '" + valuesFile + "'", e);
            } finally {
                isr.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read values file '" + valuesFile + "'", e);
        }
    }

    /**
     * Returns the same id for a name for as long as this manager lives. A random id is created
     * only on the first request for that name.
     */
    int generateId(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Name cannot be null or empty");
        }
        Integer id = this.identifiers.get(name);
        if (id == null) {
            int iden;
            do {
                iden = Math.abs(this.random.nextInt());
            } while (iden <= 0);
            id = iden;
            this.identifiers.put(name, id);
        }
        return id.intValue();
    }

    private InputStream getInternalResourceStream(String name, String type) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource name must not be null or empty.");
        }
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource types must not be null or empty.");
        }
        // For example name "logo.png" and type "drawable" give "/garbero-res/drawable/logo.png".
        // The leading slash makes the path absolute, not relative to this package. The result is
        // null when no such resource exists.
        final String path = "/garbero-res/" + type + "/" + name;
        return getClass().getResourceAsStream(path);
    }

    @SuppressWarnings("unused")
    private String getInternalTextResource(String name, String type) {
        final InputStream is = getInternalResourceStream(name, type);
        if (is == null) {
            return null;
        }
        return Files.readAll(is);
    }

    /**
     * Returns null when the resource is absent, so callers can tell "missing" apart from "empty".
     */
    private byte[] getInternalBinaryResource(String name, String type) {
        final InputStream is = getInternalResourceStream(name, type);
        if (is == null) {
            return null;
        }
        return Files.readAllBytes(is);
    }

    @SuppressWarnings("unused")
    private View inflateLayout(String xml) {
        if (xml == null || xml.length() == 0) {
            throw new IllegalArgumentException(
                    "Layout XML must not be null or empty.");
        }
        // substitute values into layout XML
        final Pattern resIdPattern = Pattern
                .compile("@(\\w+\\:)?(\\w+)/(\\w+)");
        final Matcher matcher = resIdPattern.matcher(xml);
        // Replacements are gathered first and applied after matching ends, so the matcher always
        // scans the unchanged text. A repeated reference becomes one key, and String.replace
        // substitutes every occurrence of it.
        final Map<String, String> matches = new HashMap<String, String>();
        while (matcher.find()) {
            final String resourceType = matcher.group(2);
            final String resourceName = matcher.group(3);
            final Map<String, String> resourceValues = this.values
                    .get(resourceType);
            if (resourceValues != null) {
                final String resourceValue = resourceValues.get(resourceName);
                if (resourceValue != null) {
                    matches.put(matcher.group(), resourceValue);
                }
            }
        }
        for (final Map.Entry<String, String> e : matches.entrySet()) {
            xml = xml.replace(e.getKey(), e.getValue());
        }
        try {
            final XmlPullParserFactory xppf = XmlPullParserFactory
                    .newInstance();
            // Namespace processing is on here, unlike in loadValues, so the inflater can resolve
            // prefixed attributes by namespace.
            xppf.setNamespaceAware(true);
            final XmlPullParser xpp = xppf.newPullParser();
            xpp.setInput(new StringReader(xml));
            final LayoutInflater li = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each tag is created as "android.widget." plus its name. Returning null on any
            // failure leaves creation of that tag to the inflater.
            li.setFactory(new LayoutInflater.Factory() {
                
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    try {
                        final Class<?> viewClass = Class
                                .forName("android.widget." + name);
                        final Constructor<?> viewCtor = viewClass.getConstructor(
                                Context.class, AttributeSet.class);
                        context.setTheme(16973829);
                        return (View) viewCtor.newInstance(context,
                                attrs);
                    } catch (SecurityException e) {
                        return null;
                    } catch (IllegalArgumentException e) {
                        return null;
                    } catch (ClassNotFoundException e) {
                        return null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    } catch (InstantiationException e) {
                        return null;
                    } catch (IllegalAccessException e) {
                        return null;
                    } catch (InvocationTargetException e) {
                        return null;
                    }
                }
                
            });
            // With a null root, the parsed root view is returned without a parent.
            return li.inflate(xpp, null);
        } catch (XmlPullParserException e) {
            return null;
        }
    }

    /**
     * Builds view of the layout specified by its name.
     * 
     * @param layout
     *            Name of the layout
     * @return Instance of View if layout is valid. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                if name is null or empty
     */
    public View getLayoutView(String layout) {
        if (layout == null || layout.length() == 0) {
            throw new IllegalArgumentException(
                    "Layout name must not be null or empty");
        }
        // getIdentifier returns 0 for an unknown name, which is why only positive ids are used.
        if (ClientConfig.get().usesAndroidResources()) {
            final int layoutId = this.resources.getIdentifier(layout, "layout",
                    context.getPackageName());
            if (layoutId > 0) {
                final LayoutInflater li = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return li.inflate(layoutId, null);
            }
        } else {
            final Class<?> lfClass = this.layoutFactory.getClass();
            try {
                // getMethod finds only public methods, so the factory must expose a public
                // no-argument method named "create" + capitalized layout name + "LayoutView".
                final Method m = lfClass
                        .getMethod("create" + Strings.capitalize(layout)
                                + "LayoutView");
                // Any reflection failure below is logged, and the method then returns null.
                return (View) m.invoke(this.layoutFactory);
            } catch (SecurityException e) {
                Log.e(TAG, "Could not load layout '" + layout + "'", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not load layout '" + layout + "'", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Could not load layout '" + layout + "'", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Could not load layout '" + layout + "'", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Could not load layout '" + layout + "'", e);
            }
        }
        return null;
    }

    /**
     * Loads bitmap from resources.
     * 
     * @param bitmap
     *            Name of the bitmap
     * @return Instance of Bitmap class if it exists. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public Bitmap getBitmap(String bitmap) {
        if (bitmap == null || bitmap.length() == 0) {
            throw new IllegalArgumentException(
                    "Bitmap name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int resId = this.resources.getIdentifier(bitmap, "drawable",
                    context.getPackageName());
            if (resId > 0) {
                return BitmapFactory.decodeResource(resources, resId);
            }
        } else {
            // The name is given without an extension. Only a PNG file named "<name>.png" is looked
            // up.
            byte[] bytes = this.getInternalBinaryResource(bitmap + ".png",
                    "drawable");
            if (bytes != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        return null;
    }

    /**
     * Loads drawable from resources.
     * 
     * @param drawable
     *            Name of the drawable
     * @return Instance of Drawable if it exists. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public Drawable getDrawable(String drawable) {
        if (drawable == null || drawable.length() == 0) {
            throw new IllegalArgumentException(
                    "Drawable name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int drawableId = this.resources.getIdentifier(drawable,
                    "drawable", context.getPackageName());
            if (drawableId > 0) {
                return resources.getDrawable(drawableId);
            }
        } else {
            // Without built-in resources, every drawable is a bitmap decoded from a PNG.
            Bitmap bmp = this.getBitmap(drawable);
            if (bmp != null) {
                return new BitmapDrawable(bmp);
            }
        }
        return null;
    }

    /**
     * Loads animation from resources.
     * 
     * @param animation
     *            Name of the animation
     * @return Instance of Animation if it exists. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public Animation getAnimation(String animation) {
        if (animation == null || animation.length() == 0) {
            throw new IllegalArgumentException(
                    "Animation name must not be null or empty");
        }
        // Animations are available only from built-in resources. Otherwise this always returns
        // null.
        if (ClientConfig.get().usesAndroidResources()) {
            final int animId = this.resources.getIdentifier(animation, "anim",
                    context.getPackageName());
            if (animId > 0) {
                return AnimationUtils.loadAnimation(context, animId);
            }
        }
        return null;
    }

    /**
     * Loads value of specific resource.
     * 
     * @param type
     *            Type of the value
     * @param name
     *            Name of the value
     * @return Value of the resource if it exists. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                If any argument is null or empty
     */
    public String getValue(String type, String name) {
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource type must not be null or empty");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Resource name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int valId = this.resources.getIdentifier(name, type, context
                    .getPackageName());
            if (valId > 0) {
                final TypedValue res = new TypedValue();
                // Passing false leaves a value that refers to another resource unresolved.
                this.resources.getValue(valId, res, false);
                return res.coerceToString().toString();
            }
        } else {
            // Without built-in resources, only values from loadValues are visible, so everything
            // returns null until loadValues has run.
            final Map<String, String> resValues = this.values.get(type);
            if (resValues != null) {
                return resValues.get(name);
            }
        }
        return null;
    }

    /**
     * Loads specific string from values.
     * 
     * @param string
     *            Name of string
     * @return Value of the string if it exists. Null otherwise
     * @see Strings
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public String getText(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException(
                    "String name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            final int stringId = this.resources.getIdentifier(string, "string",
                    context.getPackageName());
            if (stringId > 0) {
                return this.resources.getString(stringId);
            }
            return null;
        } else {
            return getValue("string", string);
        }
    }

    /**
     * Loads specific string from values and formats using arguments. String
     * formatting is realized using Java formatting capabilities and see its
     * documentation for details on how to format string.
     * 
     * @param string
     *            Name of string
     * @param formatArgs
     *            Arguments used for formatting string
     * @return Value of the string or null if not present
     * 
     * @see Strings
     */
    public String getString(String string, Object... formatArgs) {
        String text = this.getText(string);
        if (text != null) {
            // A new Formatter with the default locale is created on each call. A stored text whose
            // "%" sequences do not match formatArgs makes format throw, and a literal percent sign
            // must be stored as "%%".
            final Formatter fmt = new Formatter();
            fmt.format(text, formatArgs);
            return fmt.toString();
        }
        return null;
    }

    /**
     * Gets identifier generated for the given name.
     * 
     * @param name
     *            Name of the resource
     * @return Identifier for resource, or 0 if none was generated
     * 
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public int getId(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(
                    "Name must be not null or empty");
        }
        final Integer id = this.identifiers.get(name);
        // Zero means the name has never been passed to generateId.
        return id != null ? id.intValue() : 0;
    }

    /**
     * Loads raw resource data.
     * 
     * @param name
     *            Name of data resource
     * @return InputStream if data resource exists. Null otherwise
     * 
     * @exception IllegalArgumentException
     *                If name is null or empty
     */
    public InputStream getRaw(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            // Raw resource ids are looked up by base name. Without built-in resources, the full
            // file name is used as the path.
            final String resName = Files.getBaseName(name);
            final int rawFileId = this.resources.getIdentifier(resName, "raw",
                    context.getPackageName());
            if (rawFileId > 0) {
                return this.resources.openRawResource(rawFileId);
            }
            return null;
        } else {
            return this.getInternalResourceStream(name, "raw");
        }
    }
}
