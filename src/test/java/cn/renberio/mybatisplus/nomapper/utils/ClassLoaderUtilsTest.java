/*
 * Exercises ClassLoaderUtils.compile and compileCmd: each turns Java source into a loaded class,
 * or returns null when the source does not compile, and compileCmd leaves exactly one entry in
 * java.io.tmpdir.
 */
package cn.renberio.mybatisplus.nomapper.utils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClassLoaderUtilsTest {

	private static String source(String simpleName, String body) {
		// The class is public in package generated, so callers must pass generated.<simpleName> as
		// the class name.
		return "package generated; public class " + simpleName + " { " + body + " }";
	}

	@Test
	void compileReturnsUsableClassOrNull() throws Exception {
		Class clazz = ClassLoaderUtils.compile("generated.InMemory", source("InMemory", "public String toString() { return \"in memory\"; }"), "");
		assertEquals("in memory", clazz.getDeclaredConstructor().newInstance().toString());
		// 'int x = ;' is a syntax error, so null is expected rather than an exception.
		assertNull(ClassLoaderUtils.compile("generated.Broken", source("Broken", "int x = ;"), ""));
	}

	@Test
	void compileCmdReturnsUsableClassOrNull() throws Exception {
		Class clazz = ClassLoaderUtils.compileCmd("generated.ByJavac", source("ByJavac", "public String toString() { return \"by javac\"; }"), "");
		assertEquals("by javac", clazz.getDeclaredConstructor().newInstance().toString());
		assertNull(ClassLoaderUtils.compileCmd("generated.BrokenByJavac", source("BrokenByJavac", "int x = ;"), ""));
	}

	@Test
	void compileCmdWritesInsideTempDirWithoutTrailingSeparator(@TempDir Path tmp) {
		// The property is swapped before the call and restored in finally, so other tests see the
		// real folder.
		String folder = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			assertNotNull(ClassLoaderUtils.compileCmd("generated.InTemp", source("InTemp", ""), ""));
		} finally {
			System.setProperty("java.io.tmpdir", folder);
		}
		// Checked after restoring: exactly one entry must sit directly inside tmp.
		assertEquals(1, tmp.toFile().list().length);
	}
}
