/*
 * Reflects over R's nested classes and checks that every static int names the packaged resource
 * with that number, then that the main resource types were packaged. Mismatches are collected
 * rather than failing on the first, so one run reports them all.
 */
package com.yx.schoolcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Issue 2 item 3: every resource of com.yx.schoolcut.R that the packaged resources define keeps R's number. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void numbersOfRNameTheirResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> wrong = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		for (Class<?> kind : R.class.getDeclaredClasses()) {
			String type = kind.getSimpleName();
			for (Field field : kind.getDeclaredFields()) {
				// styleable entries are skipped because their int fields are indexes into
				// attribute arrays, not resource ids.
				if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class || type.equals("styleable")) {
					continue;
				}
				String name = field.getName();
				int number = field.getInt(null);
				String entry;
				String entryType;
				try {
					// Throws NotFoundException when no packaged resource has this number.
					entry = res.getResourceEntryName(number);
					entryType = res.getResourceTypeName(number);
				} catch (Resources.NotFoundException e) {
					// nothing has this number: the project must not define the name either
					int defined = res.getIdentifier(name, type, "com.yx.schoolcut");
					// getIdentifier returns 0 when the name is not defined, which is the
					// consistent case.
					if (defined != 0) {
						wrong.add(type + "/" + name + " is 0x" + Integer.toHexString(defined) + ", R says 0x" + Integer.toHexString(number));
					}
					continue;
				}
				// R turns the dots of style names into underscores
				if (!type.equals(entryType) || !name.equals(entry.replace('.', '_'))) {
					wrong.add("0x" + Integer.toHexString(number) + " is " + entryType + "/" + entry + ", R says " + type + "/" + name);
				}
				// Only types with at least one number that resolved are recorded.
				if (!types.contains(type)) {
					types.add(type);
				}
			}
		}
		// Compared with an empty list so a failure prints every mismatch.
		assertEquals(new ArrayList<String>(), wrong);
		for (String type : new String[] { "layout", "id", "drawable", "string", "style", "color", "dimen" }) {
			assertTrue(type + " not packaged: " + types, types.contains(type));
		}
	}
}
