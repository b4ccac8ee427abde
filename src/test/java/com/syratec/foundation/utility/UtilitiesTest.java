/*
 * Exercises the JSONUtil, FileUtils, IdGenerator and MessageUtils helpers against fixed inputs,
 * mostly checking how they fall back to defaults or null when a key is missing, a value has the
 * wrong type or the input is null. The JSON tests all read one shared object that mixes numbers,
 * numeric text, non-numeric text, a boolean, a JSON null, arrays and a nested object.
 */
package com.syratec.foundation.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.foundation.file.FileUtils;
import com.syratec.foundation.model.IdGenerator;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

	/**
	 * The value types differ on purpose: "s" is a number written as text, "bad" is text that is
	 * not a number, and "arrText" is an array written as text.
	 */
	private final JSONObject json = new JSONObject("{\"n\":42,\"s\":\"17\",\"bad\":\"x\",\"flag\":true,\"f\":3.9,"
			+ "\"nil\":null,\"arr\":[1,\"2\",\"z\"],\"arrText\":\"[5,6]\",\"ids\":[5,5,7],\"obj\":{\"k\":\"v\"}}");

	@Test
	void typedReadsFromJsonObjects() {
		assertEquals(Long.valueOf(42), JSONUtil.getLong(json, "n"));
		assertEquals(Long.valueOf(17), JSONUtil.getLong(json, "s"));
		// 3.9 is expected to come back as 3, so the fraction is cut off rather than rounded.
		assertEquals(Integer.valueOf(3), JSONUtil.getInteger(json, "f"));
		assertEquals(17, JSONUtil.getInt(json, "s", 0));
		assertTrue(JSONUtil.getBoolean(json, "flag", false));
		assertEquals("42", JSONUtil.getString(json, "n"));
		assertEquals("v", JSONUtil.getString(JSONUtil.getJSONObject(json, "obj"), "k", "d"));
		// The duplicate 5 in [5,5,7] collapses into one entry, and each id maps to itself.
		assertEquals(Map.of(5L, 5L, 7L, 7L), JSONUtil.getJSONArrayAsMapOfLong(json, "ids"));
	}

	@Test
	void defaultsForMissingKeysWrongTypesAndNull() {
		assertEquals(Long.valueOf(9), JSONUtil.getLong(json, "missing", 9L));
		// "x" cannot be read as a number, and a boolean is not one either, so the default 9 comes
		// back in both cases.
		assertEquals(Long.valueOf(9), JSONUtil.getLong(json, "bad", 9L));
		assertEquals(Long.valueOf(9), JSONUtil.getLong(json, "flag", 9L));
		assertEquals(-1, JSONUtil.getInt(json, "bad"));
		assertFalse(JSONUtil.getBoolean(json, "nil", false));
		assertNull(JSONUtil.getString(json, "nil"));
		// Although "n" holds 42, this three-argument form is expected to return the default "d"
		// for a number value.
		assertEquals("d", JSONUtil.getString(json, "n", "d"));
		assertNull(JSONUtil.getInteger(null, "n"));
		assertNull(JSONUtil.getJSONObject(json, "n", true));
		assertTrue(JSONUtil.isEmpty(new JSONObject()));
	}

	@Test
	void readsFromJsonArrays() {
		JSONArray arr = json.getJSONArray("arr");
		// The text "2" converts to 2, and the non-numeric "z" becomes -1.
		assertArrayEquals(new Long[] {1L, 2L, -1L}, JSONUtil.convertToLongsArray(arr));
		// Index 3 is past the end of a three-element array, so the default 0 is returned.
		assertEquals(Long.valueOf(0), JSONUtil.getLongByIndex(arr, 3, 0L));
		assertEquals(6, JSONUtil.getJSONArrayFromString(json, "arrText").getInt(1));
		assertEquals(3, JSONUtil.getJSONArrayFromString(json, "arr").length());
		assertNull(JSONUtil.getJSONArray(json, "arr"));
		assertNull(JSONUtil.getJSONObjectByIndex(arr, 0));
		// The middle object has no "k" key and adds nothing to the list.
		assertEquals(List.of("a", "b"), JSONUtil.getStringList(new JSONArray("[{\"k\":\"a\"},{},{\"k\":\"b\"}]"), "k"));
	}

	@Test
	void safeFileNames() {
		assertEquals("a_b.pdf", FileUtils.normalizeFileName("a?b.pdf", "attachment"));
		// With nothing left before the extension, the fallback name takes its place.
		assertEquals("attachment.pdf", FileUtils.normalizeFileName("?.pdf", "attachment"));
		// The leading dots and the trailing underscores are expected to be trimmed off.
		assertEquals("report.v1", FileUtils.normalizeFileName("..report.v1__", "attachment"));
		assertEquals("attachment", FileUtils.normalizeFileName("<>:", "attachment"));
		assertNull(FileUtils.normalizeFileName(null, "attachment"));
	}

	@Test
	void laterIdsSortLater() {
		String previous = IdGenerator.generate();
		assertEquals(36, previous.length());
		for (int i = 0; i < 1000; i++) {
			String next = IdGenerator.generate();
			// Comparing as strings checks that 1000 successive ids each sort after the one before.
			assertTrue(next.compareTo(previous) > 0);
			previous = next;
		}
	}

	@Test
	void messageIdHashIs64Characters() {
		String hash = MessageUtils.getHash("message-1");

		assertEquals(64, hash.length());
		assertEquals(hash, MessageUtils.getHash("message-1"));
		assertNotEquals(hash, MessageUtils.getHash("message-2"));
	}
}
