/*
 * Builds DeviantArt RSS query URLs from a sort index and a category picked from a tree read from a
 * raw resource. The constructor parses the category map into CategoryNode objects and stores the
 * tree's top node in root and in selected. getSearchFeed and getRSSFeed join the backend root,
 * getSort's term, the category path from getCategoryString, optional search words and END.
 * sortType, root and selected are static, so every instance and every static call shares them, and
 * a new construction replaces the tree.
 */
package com.dalvetec.infinitestudio.image.search.deviantart;

import android.content.res.Resources;

import com.dalvetec.infinitestudio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class DeviantArt {

	public static final String BACKEND_ROOT = "http://backend.deviantart.com/rss.xml?q=";
	public static final String END = "&type=deviation";
	
	public static final String FIRST_SUB = "%3A";
	public static final String SECOND_SUB = "%2F";
	
	public static final String OFFSET = "&offset=";
	
	public static final String ALL = "meta%3Aall";
	
	public static final String SORT_ALL_POPULAR = "boost%3Apopular";
	public static final String SORT_8_POPULAR = "boost%3Apopular+max_age%3A8h";
	public static final String SORT_DAY_POPULAR = "boost%3Apopular+max_age%3A24h";
	public static final String SORT_3DAYS_POPULAR = "boost%3Apopular+max_age%3A72h";
	public static final String SORT_WEEK_POPULAR = "boost%3Apopular+max_age%3A168h";
	public static final String SORT_MONTH_POPULAR = "boost%3Apopular+max_age%3A720h";
	
	public static final String SORT_ALL_NEWEST = "sort%3Atime";
	public static final String SORT_8_NEWEST = "sort%3Atime+max_age%3A8h";
	public static final String SORT_DAY_NEWEST = "sort%3Atime+max_age%3A24h";
	public static final String SORT_3DAYS_NEWEST = "sort%3Atime+max_age%3A72h";
	public static final String SORT_WEEK_NEWEST = "sort%3Atime+max_age%3A168h";
	public static final String SORT_MONTH_NEWEST = "sort%3Atime+max_age%3A720h";
	
	/**
	 * Index into getSort: 0 to 5 are popular terms with a growing max age, 6 to 11 are newest
	 * terms with the same ages, and any other value adds no sort term.
	 */
	public static int sortType = 0;

	public static CategoryTree.CategoryNode root;
	public static CategoryTree.CategoryNode selected;
	
	public static class CategoryTree {
		
		CategoryNode root = null;
		
		public static class CategoryNode {
			public String 
				name = "",
				description = "";
			public List<CategoryNode>
				children = new LinkedList<CategoryNode>();
			public CategoryNode parent = null;
			
			public CategoryNode() {}
			
			public CategoryNode(CategoryNode parent, String name, String description) {
				this.parent = parent;
				this.name = name;
				this.description = description;
			}
			
			public void add(CategoryNode node) {
				// Setting the parent link lets getCategoryString walk from a node back up to the
				// root.
				node.parent = this;
				children.add(node);
			}
			
			public String toString() {
				return "name = " + name + " | description = " + description;
			}
			
			public boolean hasChildren() {
				return !children.isEmpty();
			}
			
			public List<CategoryNode> getChildren() {
				return children;
			}
			
			public boolean hasParent() {
				return parent != null;
			}
		}
	}
	
	public DeviantArt(Resources resources) {
		construct(resources);
	}
	
	public static String getSearchFeed(String search) {
		// A null or empty search falls back to the plain feed, so no dangling "+" is added.
		if (search == null || search.compareTo("") == 0)
			return getRSSFeed();
		// With sortType 0, root selected and search "red fox", this gives BACKEND_ROOT +
		// "boost%3Apopular" + "+red+fox" + END.
		return BACKEND_ROOT + getSort() + getCategoryString() + "+" + search.replace(" ", "+") + END;
	}
	
	public static String getRSSFeed() {
		return BACKEND_ROOT + getSort() + getCategoryString() + END;
	}
	
	
	private static String getCategoryString() {
		if (selected == root)
			return "";
		
		// Collects the ancestors top-down by inserting at index 0; the root is left out because it
		// has no parent and stops the loop.
		List<CategoryTree.CategoryNode> nodes = new LinkedList<CategoryTree.CategoryNode>();
		CategoryTree.CategoryNode node = selected;
		while (node.hasParent()) {
			nodes.add(0, node);
			node = node.parent;
		}
		StringBuilder path = new StringBuilder();
		// The first segment gets the encoded colon and later ones the encoded slash, so a path
		// root→a→b yields "+in%3Aa%2Fb".
		for (int i = 0; i < nodes.size(); i++) {
			if (i == 0)
				path.append(FIRST_SUB);
			else
				path.append(SECOND_SUB);
			path.append(nodes.get(i).name);
		}
		return "+in" + path.toString();
	}
	
	public String getCategory() {
		return selected.name;
	}
	
	public static String getSort() {
		switch (sortType) {
		
		case 0: return SORT_ALL_POPULAR;
		case 1: return SORT_8_POPULAR;
		case 2: return SORT_DAY_POPULAR;
		case 3: return SORT_3DAYS_POPULAR;
		case 4: return SORT_WEEK_POPULAR;
		case 5: return SORT_MONTH_POPULAR;
		
		case 6: return SORT_ALL_NEWEST;
		case 7: return SORT_8_NEWEST;
		case 8: return SORT_DAY_NEWEST;
		case 9: return SORT_3DAYS_NEWEST;
		case 10: return SORT_WEEK_NEWEST;
		case 11: return SORT_MONTH_NEWEST;
		}
		return "";
	}

	// Builds the category tree from the raw map; the depth of a line is its number of "_"-separated parts
	private void construct(Resources resources) {
		InputStream script = resources.openRawResource(R.raw.deviant_map);
		
		try {
			CategoryTree.CategoryNode parent = null;
			CategoryTree.CategoryNode node = null;
			
			int lastDepth = 0;
			
			// Works as a stack of parents: after the root line it holds the root, and each deeper
			// line pushes the node that becomes the new parent.
			List<CategoryTree.CategoryNode> nodes = new LinkedList<CategoryTree.CategoryNode>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(script));
			String line;
			while (null != (line = reader.readLine())) {
				
				// The text before ":" in the last part becomes the description and the text after
				// it the name, so a line without a colon throws.
				String[] split = line.split("_");
				
				int n = split.length;
				
				split = split[split.length - 1].split(":");
				
				if (nodes.isEmpty()) {
					node = new CategoryTree.CategoryNode(parent, split[1].trim(), split[0].trim());
					root = node;
					nodes.add(node);
					parent = node;
				}
				else if (n == lastDepth) {
					//New child/leaf
					node = new CategoryTree.CategoryNode(parent, split[1].trim(), split[0].trim());
					parent.add(node);
				} else if (n > lastDepth) {
					nodes.add(node);
					//Move to leaf
					CategoryTree.CategoryNode branch = new CategoryTree.CategoryNode(node, split[1].trim(), split[0].trim());
					node.add(branch);
					parent = node;
					node = branch;
				} else if (n < lastDepth) {
					//Move back up the tree and add new child
					for (int x = 0; x < (lastDepth - n) + 1; x++)
						parent = nodes.remove(nodes.size() - 1);
					node = new CategoryTree.CategoryNode(parent, split[1].trim(), split[0].trim());
					parent.add(node);
					nodes.add(parent);
				}
				
				lastDepth = n;
			}
			script.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even after an IOException, so the tree may be partial, and selected is null if no
		// line was read.
		selected = root;
	}
	
}
