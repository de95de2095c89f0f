/*
 * JUnit rule that writes files at the absolute /system/etc path of the machine running the tests.
 * The first time a test touches a path, its previous bytes are recorded, or null if the file was
 * absent; after() writes those bytes back or deletes the file. Directories it had to create are
 * then removed, newest first. Before each test it also resets static fields of ContainerManager,
 * ContainerWidget and GeneralActivity through reflection. carrier and item build the XML strings
 * that the tests write.
 */
package com.motorola.container.movistargeneric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Writes carrier files into /system/etc/ for one test and puts back what was there after it. Each
 * test starts as a new process of the app does: its static state is set back to its first values.
 */
public class CarrierFiles extends ExternalResource
{
	/**
	 * Names passed to write may include subdirectories, such as "redirected/x.xml", which
	 * Paths.get resolves under this directory.
	 */
	public static final String ETC = "/system/etc/";
	/**
	 * First content seen per path, with null meaning the file did not exist; insertion order is
	 * kept for restoring.
	 */
	private final Map<Path, byte[]> previous = new LinkedHashMap<>();
	/**
	 * Used as a stack: push adds at the head, so iteration visits the deepest and newest directory
	 * before its parents.
	 */
	private final Deque<Path> createdDirs = new ArrayDeque<>();

	@Override
	protected void before() throws Exception
	{
		newProcess();
	}

	/** Sets the app's static state back to what a new process of the app starts with. */
	public void newProcess() throws ReflectiveOperationException
	{
		// Reflection reaches fields the tests cannot assign directly. A renamed field makes
		// getDeclaredField throw, which fails every test that uses the rule.
		setStatic(ContainerManager.class, "lastPLMNLoaded", null);
		setStatic(ContainerWidget.class, "XMLCARIERPATH", null);
		setStatic(ContainerWidget.class, "DEFAULT_MESSAGE", "");
		setStatic(ContainerWidget.class, "ERROR_MESSAGE", null);
		setStatic(ContainerWidget.class, "containerItemArrayList", null);
		setStatic(ContainerWidget.class, "firsAccessApm", true);
		setStatic(ContainerWidget.class, "configurationReceiver", null);
		GeneralActivity.isNecessaryUpdate = true;
	}

	@Override
	protected void after()
	{
		try
		{
			// Files are restored before directories are removed, because deleteIfExists fails on a
			// directory that still holds a file.
			for(Map.Entry<Path, byte[]> e : previous.entrySet())
			{
				if(e.getValue() == null)
				{
					Files.deleteIfExists(e.getKey());
				}
				else
				{
					Files.write(e.getKey(), e.getValue());
				}
			}
			for(Path dir : createdDirs)
			{
				Files.deleteIfExists(dir);
			}
		}
		catch(IOException e)
		{
			// after() cannot throw checked exceptions, so an I/O failure is rethrown unchecked and
			// fails the test.
			throw new RuntimeException(e);
		}
	}

	/** Writes a file under /system/etc/, given its name there. */
	public String write(String name, String content) throws IOException
	{
		return write(name, content.getBytes("UTF-8"));
	}

	private String write(String name, byte[] content) throws IOException
	{
		// remove records the old content and deletes the file before the new bytes are written.
		Path path = remove(name);
		mkdirs(path.getParent());
		Files.write(path, content);
		return path.toString();
	}

	/** Removes a file from /system/etc/ for this test. */
	public Path remove(String name) throws IOException
	{
		Path path = Paths.get(ETC, name);
		// Only the first record per path is kept, so a file written twice in one test is still
		// restored to its content from before the test.
		if(!previous.containsKey(path))
		{
			previous.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
		}
		Files.deleteIfExists(path);
		return path;
	}

	/** Copies one of the shipped sample files into /system/etc/. */
	public String copySample(String name) throws IOException
	{
		// The sample path is relative to the working directory of the test run.
		return write(name, Files.readAllBytes(Paths.get("src/main/etc", name)));
	}

	private void mkdirs(Path dir)
	{
		// Recursion creates ancestors first. Only directories that did not exist are pushed, so
		// pre-existing ones are never deleted; writing redirected/x when /system/etc exists pushes
		// only /system/etc/redirected.
		if(dir != null && !Files.isDirectory(dir))
		{
			mkdirs(dir.getParent());
			new File(dir.toString()).mkdir();
			createdDirs.push(dir);
		}
	}

	/** A carrier file: a root element around <main> and the given items. */
	public static String carrier(String layout, String mainExtra, String... items)
	{
		// Main always gets the title "Main title" and the icon none.png; tests vary them by string
		// replace. layout and mainExtra are inserted unescaped.
		StringBuilder xml = new StringBuilder("<container><main><title>Main title</title><icon>/system/etc/none.png</icon><layout>")
				.append(layout).append("</layout><font>#FFFFFF</font>").append(mainExtra).append("</main>");
		for(String item : items)
		{
			xml.append(item);
		}
		return xml.append("</container>").toString();
	}

	/** One item of the given kind, its common tags first. */
	public static String item(String kind, String title, String root, String tags)
	{
		// root names the level the item sits in: "root" for the top screen, or the title of a
		// folder item.
		return "<" + kind + "><title>" + title + "</title><icon>/system/etc/none.png</icon><root>" + root + "</root>"
				+ tags + "</" + kind + ">";
	}

	/**
	 * Passing null as the target works only for static fields.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
