package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tree is a structure similar to JSON that is used in events and informations
 * that are sent to the upstream. It is possible to convert the Tree to a JSON
 * object [@see {@link Tree#toJSON()}], or to a Map [@see {@link Tree#toFlat()}]
 * with keys that describe the path in the Tree.
 * 
 */
public class Tree implements Parcelable {
	
	/** Separator for path in the flat Tree map. */
	public static final String PATH_SEPARATOR = "/";
	
	/**
	 * getItems exposes this list itself, so changes made through it alter the tree.
	 */
	private final List<TreeItem> currItems = new ArrayList<TreeItem>();
	
	public List<TreeItem> getItems() {
		return currItems;
	}
	
	// === CONSTRUCTORS ===
	
	public Tree() {
	}
	
	public Tree(Parcel src) {
		readFromParcel(src);
	}
		
	// === STATIC CONSTRUCTORS ===
	
	/**
	 * Create a Tree from an JSON object.
	 * 
	 * @param json
	 *            The JSON object
	 * @return A Tree that contains all attached members and sub-objects.
	 */
	public static Tree fromJSONObject(JSONObject json) {
		if (json == null) return null;
		Tree res = new Tree();
		try {
			JSONArray names = json.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String name = names.getString(i);
					Object obj = json.get(name);
					// Nested objects become branches; arrays and other values are stored as they
					// are.
					if (obj instanceof JSONObject) {
						Tree tree = fromJSONObject((JSONObject) obj);
						TreeBranch branch = new TreeBranch(name);
						branch.getItems().addAll(tree.getItems());
						res.getItems().add(branch);
					}
					else {
						res.getItems().add(new TreeValue(name, obj));
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error anywhere discards the whole tree.
			return null;
		}
		return res;
	}
	
	/**
	 * Create a Tree from JSON string.
	 * 
	 * @param json
	 *            The JSON string
	 * @return A Tree that contains all attached members and sub-objects.
	 */
	public static Tree fromJSON(String json) {
		try {
			return fromJSONObject(new JSONObject(json));
		} catch (JSONException e){
			return null;
		}
	}
	
	// === ACCESSING TREE ELEMENTS ===
	
	/**
	 * Return {@link TreeItem} with given name in the given list of items.
	 * 
	 * @param items
	 *      {@link List} of {@link TreeItem}s.
	 * @param name
	 *      Name of the item to find.
	 * @return
	 *      {@link TreeItem} with given name or {@code null} if there is no such item.
	 */
	private TreeItem findItem(List<TreeItem> items, String name) {
		if (items == null)
			throw new IllegalArgumentException();
		for (TreeItem ti: items) {
			if (ti.getName().equals(name))
				return ti;
		}
		return null;
	}
	
	/**
	 * Ensure components of a path, making sure they all have a
	 * {@link TreeBranch} and create them if needed.
	 * 
	 * @param path
	 *      Path that shall be ensured.
	 * @return
	 *      Deepest {@link TreeBranch} in the path.
	 */
	private TreeBranch ensurePath(String path) {
		// String.split drops trailing empty parts, so "a/b/" gives ["a","b"], "/" gives an empty
		// array and "" gives one empty name.
		return ensurePath(path.split(PATH_SEPARATOR));
	}
	
	/**
	 * Ensure components of a path, making sure they all have a
	 * {@link TreeBranch} and create them if needed.
	 * 
	 * @param path
	 *      Array of names describing a path.
	 * @return
	 *      Deepest {@link TreeBranch} in the path, or null if the path is empty.
	 */
	private TreeBranch ensurePath(String[] path) {
		TreeBranch tb = null;
		List<TreeItem> currItems = getItems();	
		for (int i = 0; i < path.length; i++) {
			if (currItems == null) break;
			TreeItem ti = findItem(currItems, path[i]);
			// A value with the same name is replaced by a new branch.
			if (!(ti instanceof TreeBranch)) {
				if (ti != null) currItems.remove(ti);
				ti = new TreeBranch(path[i]);
				currItems.add(ti);
			}
			tb = (TreeBranch) ti; 
			currItems = tb.getItems();
		}
		// Returns null only for an empty array.
		return tb;
	}
	
	/**
	 * Get a value that is stored in this tree in a given path.
	 * 
	 * @param path
	 *            The path.
	 * @return The value, or null if either there is nothing stored on this path
	 *         or the stored object is not a value.
	 */
	public Object getValue(String path) {
		// "a/b/c" walks branches a and b, then looks for value c. A missing branch, or a branch at
		// c, gives null.
		if (path.length() == 0) return null;
		String[] pathArray = path.split(PATH_SEPARATOR);
		if (pathArray.length == 0) return null;
		List<TreeItem> currItems = getItems();
		for (int i = 0; i+1 < pathArray.length; i++) {
			if ((currItems == null) || (currItems.isEmpty())) {
				currItems = null;
				break;
			}
			TreeItem ti = findItem(currItems, pathArray[i]);
			currItems = ti != null && ti instanceof TreeBranch ? 
					((TreeBranch) ti).getItems() : null; 
		}
		
		if (currItems != null) {
			TreeItem ti = findItem(currItems, pathArray[pathArray.length - 1]);
			if (ti instanceof TreeValue) {
				return ((TreeValue) ti).getValue();
			}
		}
		return null;
	}
	
	/**
	 * Set a value in the given path.
	 * 
	 * @param path
	 *            The path.
	 * @param value
	 *            The value.
	 */
	public void setValue(String path, Object value) {
		if (path.length() == 0)
			throw new IllegalArgumentException("Empty path.");
		String[] pathArray = path.split(PATH_SEPARATOR);
		if (pathArray.length == 0)
			throw new IllegalArgumentException("Invalid path.");
		List<TreeItem> currItems;		
		// With more than one part ensurePath cannot return null, and the parent branches are
		// created as needed.
		if (pathArray.length > 1) {
			String[] _pathArray = new String[pathArray.length - 1];
			for (int i = 0; i < _pathArray.length; i++) {
				_pathArray[i] = pathArray[i];
			}
			TreeBranch tb = ensurePath(_pathArray);
			currItems = tb.getItems();
		}
		else {
			currItems = getItems();
		}
		
		if (currItems != null) {
			String name = pathArray[pathArray.length - 1];
			
			TreeItem ti = findItem(currItems, name);
			// An existing value is overwritten in place; a branch at that name throws.
			if (ti != null) {
				if (ti instanceof TreeValue)
					((TreeValue) ti).value = value;
				else throw new IllegalArgumentException("Path leads to branch instead of value.");
			}
			else {
				currItems.add(new TreeValue(name, value));
			}	
		}
	}
	
	/**
	 * Extend this Tree by given Tree. The items of the given Tree are not
	 * copied, thus any changes to them will be also present in this Tree.
	 * 
	 * @param path
	 *            The root of the attached Tree.
	 * @param tree
	 *            The Tree to be attached.
	 */
	public void attachTree(String path, Tree tree) {
		TreeBranch tb = ensurePath(path);
		// Only a path like "/" that splits to nothing attaches at the root, while "" attaches
		// under a branch with an empty name. Existing names are not merged, so duplicates can
		// appear.
		List<TreeItem> currItems = tb != null ? tb.getItems() : getItems();
		currItems.addAll(tree.getItems());
	}
	
	/**
	 * Create a Map with leafs of the tree with paths to them as a keys.
	 * 
	 * @return The map.
	 */
	public Map<String, Object> toFlat() {
		Map<String, Object> res = new HashMap<String, Object>();
		
		// Iterative depth-first walk; keys are the paths joined by PATH_SEPARATOR
		Stack<Pair<String, TreeItem>> s = new Stack<Pair<String, TreeItem>>();
		// Example: {"a":{"b":1},"c":2} flattens to "a/b" → 1 and "c" → 2. Empty branches add no
		// key, and for duplicate paths the value popped last wins.
		for (TreeItem ti: currItems) {
			s.push(Pair.create(ti.getName(), ti));	
		}
		while (!s.empty()) {
			Pair<String, TreeItem> p = s.pop();
			if (p.second instanceof TreeValue) {
				res.put(p.first, ((TreeValue) p.second).getValue());
			}
			else {
				for (TreeItem ti: ((TreeBranch) p.second).getItems()) {
					s.push(Pair.create(p.first + PATH_SEPARATOR + ti.getName(), ti));	
				}
			}
		}

		return res;
	}
	
	/**
	 * Convert this Tree to a JSON string.
	 * @return
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < currItems.size(); i++) {
			TreeItem ti = currItems.get(i);
			sb.append(ti.toJSON());
			if (i+1 < currItems.size()) {
				sb.append(",");
			}
			// Items are separated by a comma and newline; nested output comes from each item's own
			// toJSON.
			sb.append("\n");
		}
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toJSON();
	}
	
	// === PARCELABLE SUPPORT ===
	
	public static final Creator<Tree> CREATOR = new Creator<Tree>() {
		public Tree createFromParcel(Parcel source) {
			return new Tree(source);
		}
		public Tree[] newArray(int size) {
			return new Tree[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(currItems);
	}
	
	public final void readFromParcel(Parcel src) {
		// currItems is final, so items are read into the existing list rather than replacing it.
		src.readList(currItems, Tree.class.getClassLoader());
	}
}
