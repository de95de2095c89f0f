/*
 * Holds one node of a container tree: display text, icon path, layout and type, an intent to
 * launch, its parent's name and an ordered list of child nodes. Children are appended, inserted,
 * read by position or iterated, and itemAction starts the stored intent through the stored
 * context.
 */
package com.motorola.container.movistargeneric;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerItem
{
	private String title;
	private String description;
	private String iconPath;
	private Intent intent;
	private Context ct;
	private String parent;
	/**
	 * Created empty in the constructor, so the child methods never meet a null list.
	 */
	private List<ContainerItem> childs;
	private String itemType;
	private String layout;

	public ContainerItem(String title, String description, String iconPath, String parent, String layout, Intent intent, Context ct, String itemType)
	{
		this.title = title;
		this.description = description;
		this.iconPath = iconPath;
		this.layout = layout;
		this.intent = intent;
		this.ct = ct;
		this.parent = parent;
		this.itemType = itemType;
		this.childs = new ArrayList<ContainerItem>();
	}

	public String getTitle()
	{
		return title;
	}

	public String getIconPath()
	{
		return iconPath;
	}

	public void itemAction()
	{
		ct.startActivity(intent);
	}

	/**
	 * Returns the intent's explicit package, which is null when none was set on it.
	 */
	public String getPackageName()
	{
		return intent.getPackage();
	}

	public String getParent()
	{
		return this.parent;
	}
	
	public void addChild(ContainerItem container)
	{
		this.childs.add(container);
	}

	/**
	 * An index at or past the end appends; for example, index 9 on three children puts the new
	 * child at position 3. A negative index goes straight to List.add, which throws.
	 */
	public void addChildAt(int index, ContainerItem container)
	{
		if(index < this.childs.size())
		{
			this.childs.add(index, container);
		}
		else
		{
			this.childs.add(this.childs.size(), container);
		}
	}
	
	/**
	 * The iterator walks the live list, so adding a child during iteration makes its next step
	 * throw.
	 */
	public Iterator<ContainerItem> getChilds()
	{
		return this.childs.iterator();
	}

	public void removeAllChilds()
	{
		this.childs.clear();
	}

	public ContainerItem getChild(int index)
	{
		return this.childs.get(index);
	}

	public int getChildCount()
	{
		return this.childs.size();
	}

	public boolean isListChildEmpty()
	{
		return (getChildCount() == 0);
	}

	public String getDescription()
	{
		return description;
	}

	public String getLayout()
	{
		return layout;
	}

	public String getItemType()
	{
		return itemType;
	}
	
	public Intent getIntent()
	{
		return intent;
	}
}
