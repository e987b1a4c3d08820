package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered tree of named branches and values, addressed by "/"-separated paths such as "a/b/c".
 * findItem returns the first match, so a duplicate name added later by attachTree is shadowed.
 */
public final class Tree implements Parcelable {

    public static final String PATH_SEPARATOR = "/";

    private final List<TreeItem> items = new ArrayList<TreeItem>();

    /**
     * Returns reference to items (hence you can modify it).
     *
     * @return items
     */
    public List<TreeItem> getItems() {
        return items;
    }

    public Tree() {

    }

    public Tree(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Nested JSON objects become branches. Every other value, including arrays, is stored as-is.
     * Any JSON error makes the whole result null.
     */
    public static Tree fromJSONObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        Tree res = new Tree();
        try {
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); ++i) {
                    String name = names.getString(i);
                    Object obj = json.get(name);
                    if (obj instanceof JSONObject) {
                        Tree tree = Tree.fromJSONObject((JSONObject) obj);
                        TreeBranch branch = new TreeBranch(name);
                        branch.getItems().addAll(tree.getItems());
                        res.getItems().add(branch);
                    } else {
                        res.getItems().add(new TreeValue(name, obj));
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return res;
    }

    public static Tree fromJSON(String json) {
        try {
            return Tree.fromJSONObject(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private TreeItem findItem(List<TreeItem> items, String name) {
        if (items == null) {
            throw new IllegalArgumentException();
        }
        for (TreeItem ti : items) {
            if (ti.getName().equals(name)) {
                return ti;
            }
        }
        return null;
    }

    /**
     * @param path
     * @return reference to TreeBranch at path (or last one on the path) (may be empty TreeBranch, if path does not
     *         exist yet, its elements are created as branches)
     */
    private TreeBranch ensurePath(String path) {
        return ensurePath(path.split(PATH_SEPARATOR));
    }

    /**
     * @param path
     * @return reference to TreeBranch at path (or last one on the path) (may be empty TreeBranch, if path does not
     *         exist yet, its elements are created as branches)
     */
    private TreeBranch ensurePath(String[] path) {
        // Missing segments are created as branches. If a value item already has a segment's name,
        // it is replaced in place by a new branch with the same name. Returns
        // null only when the path has no segments.
        TreeBranch tb = null;
        List<TreeItem> currItems = this.getItems();
        for (int i = 0; i < path.length && currItems != null; ++i) {
            TreeItem ti = findItem(currItems, path[i]);
            if (!(ti instanceof TreeBranch)) {
                TreeItem nb = new TreeBranch(path[i]);
                if (ti == null) {
                    currItems.add(nb);
                } else {
                    currItems.set(currItems.indexOf(ti), nb);
                }
                ti = nb;
            }
            tb = (TreeBranch) ti;
            currItems = tb.getItems();
        }
        return tb;
    }

    /**
     * @param path
     * @return Object set in the path or null if there is no values in the path
     */
    public Object getValue(String path) {
        if (path.length() == 0) {
            return null;
        }
        // String.split drops trailing empty strings, so "a/b/" looks up "a/b" and "/" splits into
        // nothing.
        String[] pathArray = path.split(PATH_SEPARATOR);
        if (pathArray.length == 0) {
            return null;
        } else {
            List<TreeItem> currItems = getItems();
            // Every segment but the last must name a branch. A missing segment, or one that is a
            // value, makes the result null.
            for (int i = 0; i + 1 < pathArray.length && currItems != null && !currItems.isEmpty(); ++i) {
                TreeItem ti = findItem(currItems, pathArray[i]);
                currItems = (ti != null && ti instanceof TreeBranch) ? ((TreeBranch) ti).getItems() : null;
            }
            if (currItems != null) {
                TreeItem ti = findItem(currItems, pathArray[pathArray.length - 1]);
                if (ti instanceof TreeValue) {
                    return ((TreeValue) ti).getValue();
                }
            }
            return null;
        }
    }

    /**
     * Puts json value to given path.
     *
     * @param path
     * @param value
     */
    public void setValue(String path, Object value) {
        if (path.length() == 0) {
            throw new IllegalArgumentException("Empty path.");
        }
        String[] pathArray = path.split(PATH_SEPARATOR);
        if (pathArray.length == 0) {
            throw new IllegalArgumentException("Invalid path.");
        } else {
            List<TreeItem> currItems;
            // Missing parent branches are created. An existing value is overwritten in place and
            // keeps its position. A path ending on a branch throws.
            if (pathArray.length > 1) {
                String[] branchesArray = new String[pathArray.length - 1];
                System.arraycopy(pathArray, 0, branchesArray, 0, branchesArray.length);
                TreeBranch tb = ensurePath(branchesArray);
                currItems = tb.getItems();
            } else {
                currItems = this.getItems();
            }
            if (currItems != null) {
                String name = pathArray[pathArray.length - 1];
                TreeItem ti = findItem(currItems, name);
                if (ti != null) {
                    if (ti instanceof TreeValue) {
                        ((TreeValue) ti).value = value;
                    } else {
                        throw new IllegalArgumentException("Path leads to branch instead of value.");
                    }
                } else {
                    currItems.add(new TreeValue(name, value));
                }
            }
        }
    }

    /**
     * Attach tree at given path. Path does not need to exist -- in that case empty branches are added.
     *
     * @param path
     * @param tree
     */
    public void attachTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        // tb is null only when the path has no segments, for example "/"; the items then go to the
        // root.
        List<TreeItem> currItems = (tb == null ? this.getItems() : tb.getItems());
        // Existing items are kept, and the attached tree's items are shared rather than copied.
        // Duplicate names are not merged.
        currItems.addAll(tree.getItems());
    }

    /**
     * Insert new tree at given path. If path exists, its contents are removed.
     *
     * @param path
     * @param tree
     */
    public void replaceTree(String path, Tree tree) {
        TreeBranch tb = ensurePath(path);
        List<TreeItem> currItems = (tb == null ? this.getItems() : tb.getItems());
        currItems.clear();
        currItems.addAll(tree.getItems());
    }

    /**
     * Flatten tree into paths.
     *
     * @return map of tree paths
     */
    public Map<String, Object> toFlat() {
        // Leaf paths are joined with "/". For example, {"a":{"b":1},"c":true} gives {"a/b":1,
        // "c":true}. Empty branches produce no entry, and HashMap loses item order.
        Map<String, Object> res = new HashMap<String, Object>();
        Stack<Pair<String, TreeItem>> s = new Stack<Pair<String, TreeItem>>();

        for (TreeItem ti : this.items) {
            s.push(Pair.create(ti.getName(), ti));
        }
        while (!s.empty()) {
            Pair<String, TreeItem> p = s.pop();
            if (p.second instanceof TreeValue) {
                res.put(p.first, ((TreeValue) p.second).getValue());
            } else {
                for (TreeItem ti : ((TreeBranch) p.second).getItems()) {
                    s.push(Pair.create(p.first + PATH_SEPARATOR + ti.getName(), ti));
                }
            }
        }
        return res;
    }

    /**
     * Output depends on each item's own toJSON. An empty tree gives "{}".
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toJSON());
            if (i + 1 < items.size()) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    public String toMinifiedJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < items.size(); ++i) {
            TreeItem ti = items.get(i);
            sb.append(ti.toMinifiedJSON());
            if (i + 1 < items.size()) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.toJSON();
    }

    /* Parcelable */

    public static final Parcelable.Creator<Tree> CREATOR = new Parcelable.Creator<Tree>() {
        @Override
        public Tree createFromParcel(Parcel source) {
            return new Tree(source);
        }

        @Override
        public Tree[] newArray(int size) {
            return new Tree[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void readFromParcel(Parcel src) {
        // readList appends to items rather than replacing them. A Tree built by the Parcel
        // constructor starts with an empty list.
        src.readList(items, Tree.class.getClassLoader());
    }
}
