/*
 * Turns XML into objects by reflection. A pull parser walks the document while a stack of frames
 * records, for each open element, whether it builds an object, groups children for a list or
 * owner, fills one simple field, adds a string to a list, or is skipped. The root element must be
 * mapped in elementToClass; each finished child object is attached to its owner by field name,
 * plural list name or the one list of a matching type. Subclasses register mappings in their
 * constructors and call the getObject variants, which turn any failure into null. saveXml and
 * deleteXml share one static lock.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.selriria.library.domain.ToXml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the xml parsers: maps xml elements onto the fields of the classes in elementToClass,
 * reads from the server, a file or a string, and saves ToXml objects in the files directory.
 */
public class Parser {
	private static final String TAG = Parser.class.toString();
	/**
	 * Static, so file saves and deletes from any parser or thread take turns.
	 */
	private static final Object LOCK = new Object();
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	/**
	 * Only these field types are filled from text or attributes; other fields receive child
	 * objects or lists.
	 */
	private static final Set<Class<?>> SIMPLE = new HashSet<Class<?>>(Arrays.<Class<?>>asList(String.class,
			Long.class, long.class, Integer.class, int.class, Boolean.class, boolean.class,
			Double.class, double.class, Float.class, float.class));

	// kinds of the elements being read
	private static final int OBJECT = 0;
	/**
	 * A container's children belong to the object above it; over a List field its frame also holds
	 * that list and its item type.
	 */
	private static final int CONTAINER = 1;
	private static final int PROPERTY = 2;
	/**
	 * A string item adds its text to the enclosing container's List<String>.
	 */
	private static final int STRING_ITEM = 3;
	/**
	 * Ignored elements stay on the stack so that end tags still pair with their start tags.
	 */
	private static final int IGNORED = 4;

	protected Map<String, Class<?>> elementToClass = new HashMap<String, Class<?>>();
	private Set<String> containers = new HashSet<String>();
	private Map<String, String> renames = new HashMap<String, String>();
	/**
	 * Per-class cache of instance fields, filled on first use of each class.
	 */
	private Map<Class<?>, List<Field>> fields = new HashMap<Class<?>, List<Field>>();

	private static class Frame {
		int kind;
		String name;
		Object obj; // the object itself, or the object that owns the element
		Field field;
		List<Object> list;
		Class<?> itemType;
		StringBuilder text = new StringBuilder();

		Frame(int kind, Object obj) {
			this.kind = kind;
			this.obj = obj;
		}
	}

	public Parser() {
	}

	/**
	 * @param containers - Elements whose children belong to the enclosing object (or to its list of that name)
	 * @param renames    - Pairs {element name, field name}
	 */
	public Parser(String[] containers, String[][] renames) {
		if (containers != null) {
			this.containers.addAll(Arrays.asList(containers));
		}
		// Example: the pair {"desc", "description"} makes <desc> or a desc attribute fill the
		// description field.
		if (renames != null) {
			for (String[] rename : renames) {
				this.renames.put(rename[0], rename[1]);
			}
		}
	}

	/**
	 * Network, HTTP status and parse failures are all logged and become null.
	 */
	protected Object getObjectFromUrl(String url) {
		try {
			return getObjectFromUrlRaw(url);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Lets the exception through, so a caller can see why the read failed.
	 */
	protected Object getObjectFromUrlRaw(String url) throws Exception {
		return parse(new StringReader(getData(url)));
	}

	protected Object getObject(URI uri) {
		try {
			// The reader is closed even when parsing throws.
			Reader reader = new InputStreamReader(new FileInputStream(new File(uri)), "UTF-8");
			try {
				return parse(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.e(TAG, uri + ": " + e);
			return null;
		}
	}

	protected Object getObject(String xml) {
		try {
			return parse(new StringReader(xml));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * HTTP GET.
	 * @return The response body, trimmed
	 */
	protected String getData(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			int code = conn.getResponseCode();
			// Any status outside 200–299 is an error; the message names the path but not the
			// query.
			if (code < 200 || code > 299) {
				throw new IOException(String.format("HTTP %d %s from %s", code, conn.getResponseMessage(), conn.getURL().getPath()));
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole body is collected in 8 KB chunks before decoding, so a UTF-8 character
			// split across two chunks still decodes correctly.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}

	public static void saveXml(Context context, ToXml obj) {
		if (obj == null) {
			return;
		}
		// The XML is built before the lock is taken, so only the file work runs under it.
		byte[] xml = obj.toXML().getBytes(Charset.forName("UTF-8"));
		synchronized (LOCK) {
			File file = new File(context.getFilesDir(), obj.fileName());
			// Written to a .tmp file and renamed over the target; on an IOException the temp file
			// is deleted and the previous file is left as it was.
			File tmp = new File(file.getPath() + ".tmp");
			try {
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(xml);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(file)) {
					throw new IOException("Could not rename " + tmp + " to " + file.getName());
				}
			} catch (IOException e) {
				Log.e(TAG, "saveXml " + file + ": " + e);
				tmp.delete();
			}
		}
	}

	public static void deleteXml(Context context, ToXml obj) {
		synchronized (LOCK) {
			// A failed delete, including one of a missing file, is ignored.
			new File(context.getFilesDir(), obj.fileName()).delete();
		}
	}

	/**
	 * Returns the root object as soon as its end tag closes the stack; anything after it is not
	 * read.
	 */
	private Object parse(Reader reader) throws Exception {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		xpp.setInput(reader);
		LinkedList<Frame> stack = new LinkedList<Frame>();
		for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				Frame frame = start(stack.peek(), xpp.getName());
				frame.name = xpp.getName();
				// Only object frames take attributes, each set like a simple child element.
				if (frame.kind == OBJECT) {
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						set(frame.obj, field(frame.obj, xpp.getAttributeName(i)), xpp.getAttributeValue(i));
					}
				}
				stack.push(frame);
			} else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
				// Text outside the root is dropped; text is appended because one element's content
				// can arrive as several TEXT events.
				stack.peek().text.append(xpp.getText());
			} else if (event == XmlPullParser.END_TAG) {
				Frame frame = stack.pop();
				if (frame.kind == OBJECT) {
					if (stack.isEmpty()) {
						return frame.obj;
					}
					attach(stack.peek(), frame.name, frame.obj);
				} else if (frame.kind == PROPERTY) {
					set(frame.obj, frame.field, frame.text.toString());
				} else if (frame.kind == STRING_ITEM) {
					stack.peek().list.add(frame.text.toString());
				}
			}
		}
		// Reached when the input ends before the root closes, such as empty or truncated XML.
		throw new XmlPullParserException("No complete root element");
	}

	/**
	 * Order of choice: a mapped name builds an object unless the owner has a simple field of that
	 * name; then a container name or List field opens a container; a child of a List<String>
	 * container becomes a string; a simple field becomes a property; anything else is ignored.
	 */
	private Frame start(Frame parent, String name) throws Exception {
		Class<?> c = elementToClass.get(name);
		if (parent == null) {
			if (c == null) {
				throw new XmlPullParserException("Unexpected root element <" + name + ">");
			}
			return new Frame(OBJECT, c.newInstance());
		}
		// Everything under a property, string or ignored element is skipped.
		if (parent.kind != OBJECT && parent.kind != CONTAINER) {
			return new Frame(IGNORED, null);
		}
		Field f = field(parent.obj, name);
		// Example: if <photo> is mapped and the owner has a String field photo, the element fills
		// that string instead of building a Photo.
		boolean simple = f != null && SIMPLE.contains(f.getType());
		// a mapped element is read as a property where the owner has a simple field of that name
		if (c != null && !simple) {
			return new Frame(OBJECT, c.newInstance());
		}
		boolean isList = f != null && List.class.isAssignableFrom(f.getType());
		Frame frame;
		if (containers.contains(name) || isList) {
			// The container keeps the owner as its obj, so the elements inside it resolve fields
			// on that owner.
			frame = new Frame(CONTAINER, parent.obj);
			if (isList) {
				frame.list = list(parent.obj, f);
				frame.itemType = itemType(f);
			}
		} else if (parent.kind == CONTAINER && parent.itemType == String.class) {
			frame = new Frame(STRING_ITEM, parent.obj);
		} else if (simple) {
			frame = new Frame(PROPERTY, parent.obj);
			frame.field = f;
		} else {
			frame = new Frame(IGNORED, null);
		}
		return frame;
	}

	/**
	 * Attaches a child object: to the enclosing container's list, else to the owner's field of the element's name,
	 * else to the owner's list named after the plural, else to the owner's only list of that type.
	 */
	private void attach(Frame parent, String name, Object child) throws IllegalAccessException {
		// itemType is set together with list in start, so it is present whenever list is.
		if (parent.kind == CONTAINER && parent.list != null && parent.itemType.isInstance(child)) {
			parent.list.add(child);
			return;
		}
		Object owner = parent.obj;
		Field f = field(owner, name);
		if (f != null && f.getType().isInstance(child)) {
			f.set(owner, child);
			return;
		}
		// Example: for <category> the fields tried are categorys, categoryes, then categories; a
		// name not ending in y gets no third form.
		String[] plurals = {name + "s", name + "es", name.endsWith("y") ? name.substring(0, name.length() - 1) + "ies" : null};
		for (String plural : plurals) {
			f = plural == null ? null : field(owner, plural);
			if (f != null && isListOf(f, child)) {
				list(owner, f).add(child);
				return;
			}
		}
		// The child goes to the only List field that accepts its type; with none, or two or more,
		// it is dropped.
		Field only = null;
		for (Field lf : fields(owner.getClass())) {
			if (isListOf(lf, child)) {
				if (only != null) {
					return;
				}
				only = lf;
			}
		}
		if (only != null) {
			list(owner, only).add(child);
		}
	}

	/**
	 * Sets a simple field from text. Empty text and failed conversions leave the field unchanged.
	 */
	private static void set(Object obj, Field f, String text) {
		// Empty text keeps the field's earlier value.
		if (f == null || text.length() == 0) {
			return;
		}
		Class<?> t = f.getType();
		String s = text.trim();
		try {
			if (t == String.class) {
				// Strings keep their untrimmed text; numbers and booleans use the trimmed form.
				f.set(obj, text);
			} else if (t == Long.class || t == long.class) {
				f.set(obj, Long.valueOf(s));
			} else if (t == Integer.class || t == int.class) {
				f.set(obj, Integer.valueOf(s));
			} else if (t == Double.class || t == double.class) {
				f.set(obj, Double.valueOf(s));
			} else if (t == Float.class || t == float.class) {
				f.set(obj, Float.valueOf(s));
			} else if ((t == Boolean.class || t == boolean.class) && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
				f.set(obj, Boolean.valueOf(s));
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * The non-static, non-final field of that name (after renames): exact match first, then ignoring case.
	 */
	private Field field(Object obj, String name) {
		// The exact match wins: for <ID>, a field ID is chosen before a field id.
		String n = renames.containsKey(name) ? renames.get(name) : name;
		List<Field> all = fields(obj.getClass());
		for (Field f : all) {
			if (f.getName().equals(n)) {
				return f;
			}
		}
		for (Field f : all) {
			if (f.getName().equalsIgnoreCase(n)) {
				return f;
			}
		}
		return null;
	}

	private List<Field> fields(Class<?> c) {
		List<Field> ret = fields.get(c);
		if (ret == null) {
			ret = new ArrayList<Field>();
			// Subclass fields are listed before inherited ones, which decides ties in field
			// lookup.
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
						f.setAccessible(true);
						ret.add(f);
					}
				}
			}
			fields.put(c, ret);
		}
		return ret;
	}

	private static boolean isListOf(Field f, Object child) {
		return List.class.isAssignableFrom(f.getType()) && itemType(f).isInstance(child);
	}

	/**
	 * Example: List<Photo> gives Photo; a raw List or List<? extends Photo> gives Object, which
	 * accepts any child.
	 */
	private static Class<?> itemType(Field f) {
		Type t = f.getGenericType();
		if (t instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
			if (arg instanceof Class) {
				return (Class<?>) arg;
			}
		}
		return Object.class;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object obj, Field f) throws IllegalAccessException {
		// A null list field is replaced by a new ArrayList stored in the object, so later children
		// add to that same list.
		List<Object> ret = (List<Object>) f.get(obj);
		if (ret == null) {
			ret = new ArrayList<Object>();
			f.set(obj, ret);
		}
		return ret;
	}
}
