/*
 * Checks under Robolectric that resource ids the packaged app resolves by name match the constants
 * in five R classes. Each public field of each nested type is looked up by field name and type
 * name in one package. Any id that is found must equal the field's value.
 */
package com.bratebex.absolutelistenbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What aapt assigned in the resource apk equals the committed R.java values. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyPackagedResourceHasItsCommittedId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int packaged = 0;
		for (Class<?> r : new Class<?>[] {R.class, com.bratebex.bratebex90s.R.class, com.renvolia.utils.R.class,
				com.renvolia.utilsplayer.R.class, com.renvolia.twitter.R.class})
			for (Class<?> type : r.getClasses())
				for (Field field : type.getFields()) {
					int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.bratebex.bratebex90s");
					// An id of 0 means the name is not packaged under that type, so the field is
					// skipped rather than failed.
					if (id != 0) {
						assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
						packaged++;
					}
				}
		// More than 300 names must resolve, so a lookup that finds nothing cannot pass vacuously.
		assertTrue(packaged > 300);
	}
}
