/*
 * Models a file tree node with a parent link, a child array, an icon and packed flags, and feeds a
 * browser list. addChild sets the child's parent, and sortChildren reorders the children in place.
 * Above 40 children, buildPage stores one 40-item page with << and >> marker entries in pageItems.
 * The size, name, icon and lookup accessors read that page before falling back to children, and
 * the page methods move pageIndex and rebuild it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileEntry
{

	/**
	 Attached image
	 */
	public Image icon;
	/**
	 Name or path of the entry
	 */
	public String name;
	/**
	 For alternative text in file browser
	 */
	private String label;
	/**
	 File/Directory flags
	 */
	private int flags;
	/**
	 The parent of this FileEntry in the directory tree
	 */
	public FileEntry parent;
	/**
	 The child entries; empty when there are none
	 */
	public FileEntry[] children;
	/**
	 Creation time of this entry
	 */
	public long timestamp;
	/**
	 The number of the page that was displayed last
	 */
	private int pageIndex;
	/**
	 The list of items on the page currently displayed
	 */
	private FileEntry[] pageItems;
	/**
	 Whether the children have been sorted.
	 */
	public boolean sorted;

	public FileEntry(FileEntry parent, int flags, String name, Image icon)
	{
		this(parent, flags, name, icon, null);
	}

	public FileEntry(FileEntry parent, int flags, String name, Image icon, String label)
	{
		this.icon = icon;
		this.parent = parent;
		this.name = name;
		this.flags = flags;
		// Starts with an empty array rather than null, so length checks in the paging and lookup
		// methods work on leaves.
		children = new FileEntry[0];
		this.label = label;
		timestamp = System.currentTimeMillis();
	}

	public final void addChild(FileEntry fentry)
	{
		fentry.setParent(this);

		// Each add copies into a new array one slot longer, so adding n children costs quadratic
		// copying.
		FileEntry[] grown = new FileEntry[children.length + 1];
		System.arraycopy(children, 0, grown, 0, children.length);
		grown[grown.length - 1] = fentry;
		children = grown;
	}

	public final String getName()
	{
		return baseName(this.name);
	}

	/**
	 * @param path A System file path
	 */
	public static String baseName(String path)
	{
		int slash, back;
		// The last '/' wins when present, and a backslash is only searched for when the path has
		// no '/'. For example, "a/b/c.txt" gives "c.txt", while "dir/" comes back whole because
		// its separator is the last character.
		if ((slash = path.lastIndexOf('/')) > -1)
		{
			back = slash;
		}
		else
		{
			back = path.lastIndexOf('\\');
		}
		if (back > -1 && back < (path.length() - 1))
		{
			return path.substring(back + 1);
		}
		else
		{
			return path;
		}
	}

	public final int getType()
	{
		// The low four bits hold the type and bits 4–7 the attributes: flags 0x23 gives type 3 and
		// attributes 0x20.
		return (flags & 0x0F);
	}

	public final int getAttributes()
	{
		return flags & 0xF0;
	}

	public final int size()
	{
		if (pageItems != null)
		{
			return pageItems.length;
		}
		else
		{
			return children.length;
		}
	}

	public final String getChildName(int n)
	{
		if (pageItems != null)
		{
			if (pageItems[n].label != null)
			{
				return pageItems[n].label;
			}
			else
			{
				return pageItems[n].getName();
			}
		}
		else
		{
			if (children[n].label != null)
			{
				return children[n].label;
			}
			else
			{
				return children[n].getName();
			}
		}
	}

	public final String getPath()
	{
		StringBuffer sb = new StringBuffer(30);
		FileEntry temp = this;
		// Walks up to the root, prepending each name. A root "C:" with child "dir" and grandchild
		// "f" gives "C:\dir\f", since parentless or colon-bearing names get no leading backslash.
		do
		{
			sb.insert(0, temp.name);
			//insert '\' delim unless the name is a drive root
			if (temp.parent != null && temp.name.indexOf(':') < 0)
			{
				sb.insert(0, "\\");
			}
		}
		while ((temp = temp.parent) != null);
		return sb.toString();
	}

	public final Image getChildIcon(int i)
	{
		if (pageItems != null)
		{
			return pageItems[i].icon;
		}
		else
		{
			return children[i].icon;
		}
	}

	/**
	 Sorts children by name, directories first, keeping ".." on top
	 */
	public final void sortChildren()
	{
		int csize = children.length;


		for (int j = 1; j < csize; j++)
		{
			for (int k = csize - 1; j <= k; k--)
			{
				// Swaps when the lower entry's lowercase name sorts first and its neighbour is not
				// "..", or when it is not type 2 but its neighbour is. A type-2 entry is never
				// moved above a non-type-2 one.
				if (((children[k].getName().toLowerCase().compareTo(children[k - 1].getName().toLowerCase()) < 0 && !children[k - 1].getName().equals(".."))
							|| (children[k].getType() != 2 && children[k - 1].getType() == 2))
						&& !(children[k].getType() == 2 && children[k - 1].getType() != 2))
				{
					FileEntry swap = children[k];
					children[k] = children[k - 1];
					children[k - 1] = swap;
				}
			}

		}
		sorted = true;
	}

	public final int nextPage()
	{
		// Advances only while children lie past the current page end. With 95 children at
		// pageIndex 2, 95 - 120 is negative, so it stays put.
		if ((children.length - ((pageIndex + 1) * 40)) > 0)
		{
			pageItems = buildPage(++pageIndex);
		}
		return pageIndex + 1;
	}

	public final int previousPage()
	{
		if (pageIndex > 0)
		{
			pageItems = buildPage(--pageIndex);
		}
		return pageIndex + 1;
	}

	private int getPageCount()
	{
		int pages = children.length / 40;
		if ((children.length % 40) > 0)
		{
			pages++;
		}
		return pages;
	}

	public final void resetPaging()
	{
		pageItems = null;
		pageIndex = 0;
		pageItems = buildPage(pageIndex);
	}

	private FileEntry[] buildPage(int page)
	{
		// Null means no paging, so size and the other accessors use the full children array.
		if (children.length <= 40)
			return null;

		int realPos = page * 40;

		Vector<FileEntry> vEntries = new Vector<FileEntry>();

		if (page > 0)
		{
			if ("..".equals(children[0].name))
			{
				vEntries.addElement(children[0]);
			}


			// Marker entries have no parent and flags 0, so getIndex gives -1 for them. With 95
			// children on page 1, children 40–79 sit between markers labelled "[2 of 3]".
			vEntries.addElement(new FileEntry(null, 0, "<< [" + (pageIndex + 1) + " of " + getPageCount() + "]", ImageBank.getInstance().getIcons()[15]));
		}
		//add files from the requested location
		for (int i = 0; (i < 40)
				&& ((realPos + i) < children.length); i++)
		{
			vEntries.addElement(children[realPos + i]);
		}


		if ((children.length - (realPos + 40)) > 0)
		{
			vEntries.addElement(new FileEntry(null, 0, ">> [" + (pageIndex + 1) + " of " + getPageCount() + "]", ImageBank.getInstance().getIcons()[15]));
		}

		FileEntry[] arr = new FileEntry[vEntries.size()];
		vEntries.copyInto(arr);
		return arr;
	}

	public final FileEntry[] selectPage(int n)
	{
		n++; // convert the index to a 1-based position

		pageIndex = 0;

		if (n > 40)
		{
			// Gives ceil(n/40) - 1 for the 1-based position. Index 40 becomes 41, so 41/40 - 1 =
			// 0, plus 1 for the remainder, which is page 1.
			pageIndex = n / 40 - 1;
			if (n % 40 > 0)
			{
				pageIndex++;
			}
		}

		pageItems = buildPage(pageIndex);
		return pageItems;
	}

	public final int indexOf(FileEntry fentry)
	{
		for (int i = 0; i < getPageItems().length; i++)
		{
			if (fentry == getPageItems()[i])
			{
				return i;
			}
		}
		return -1;
	}

	public final FileEntry[] getPageItems()
	{
		if (pageItems != null)
		{
			return pageItems;
		}
		else
		{
			return children;
		}
	}

	public final int getIndex()
	{
		FileEntry p = parent;
		if (p == null)
		{
			return -1;
		}
		// Searches the parent's full children, not the page, and returns -1 when this entry is
		// absent.
		for (int i = 0; i < p.children.length; i++)
		{
			if (p.children[i] == this)
			{
				return i;
			}
		}
		return -1;
	}

	private FileEntry setParent(FileEntry fentry)
	{
		this.parent = fentry;
		return this;
	}
}
