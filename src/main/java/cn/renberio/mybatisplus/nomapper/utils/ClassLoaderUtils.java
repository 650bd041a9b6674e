/*
 * Compiles a Java source string into a class at runtime and defines it in the current thread's
 * context class loader. compile runs the in-process system compiler and captures the bytecode in
 * memory. When no compiler is present, compileCmd runs an external javac into a temp folder
 * instead. Both paths store the bytes in allClassByte, keyed by slash path, and hand them to
 * loadClass. loadClass defines each class and caches it by name.
 */
package cn.renberio.mybatisplus.nomapper.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class ClassLoaderUtils {

	/**
	 * 保存生成的类文件的字节数组
	 */
	private static final Map<String, byte[]> allClassByte = new HashMap<>();

	/**
	 * 所有的类
	 */
	private static final Map<String, Class> allClasses = new HashMap<>();

	/**
	 * 执行命令行编译Java代码
	 *
	 * @param className java类名
	 * @param javaCode  java代码字符串
	 * @param classPath 依赖的classPath
	 * @return 类信息，失败时返回null
	 */
	public static Class compileCmd(String className, String javaCode, String classPath) {
		try {
			//追加md5，使临时文件不会一直覆盖
			String folder = System.getProperty("java.io.tmpdir");
			// The temp subfolder is named by the MD5 of the classpath root URL, computed the same
			// way as in MapperLoader.initClassPath, so the generated sources sit beside the
			// classes extracted there.
			String path = new File(folder, SecureUtil.md5(ClassLoaderUtils.class.getResource("/").toString())).getPath();
			// For example, com.a.UserMapper becomes com/a/UserMapper, which serves both as the
			// file path under the folder and as the allClassByte key.
			String fileName = className.replaceAll("\\.", "/");
			String file = path + "/" + fileName + ".java";
			String classFile = path + "/" + fileName + ".class";

			FileUtil.writeBytes(javaCode.getBytes(), file);
			// 参数逐个传入，避免路径中的空格拆分参数
			Process process = Runtime.getRuntime().exec(new String[]{"javac", "-encoding", "UTF-8", "-classpath", classPath, "-d", path, file});
			//读取出错信息
			String error = IoUtil.read(process.getErrorStream(), "utf-8");
			//读取正常输出信息
			IoUtil.read(process.getInputStream(), "utf-8");
			// Any non-blank stderr output, even a warning, is treated as failure and returns null
			// without reading a class file.
			if (!StrUtil.isBlank(error)) {
				return null;
			}
			// Because javac ran with -d path, the class lands at path/com/a/UserMapper.class,
			// which is what classFile points to.
			byte[] data = FileUtil.readBytes(classFile);
			allClassByte.put(fileName, data);
			// If this name was already defined, loadClass returns the cached class and ignores
			// these new bytes.
			return loadClass(className, data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * 编译Java代码
	 *
	 * @param className java类名
	 * @param javaCode  java代码字符串
	 * @param classPath 依赖的classPath
	 * @return 类信息，失败时返回null
	 */
	public static Class compile(String className, String javaCode, String classPath) {

		// This returns null on a runtime that lacks the compiler tools, which routes the work to
		// the external javac path.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		//针对Jre的情况，采用命令行编译
		if (compiler == null) {
			return compileCmd(className, javaCode, classPath);
		}
		// java文件名
		final String fileName = className.replaceAll("\\.", "/");

		// 标准的内容管理器,更换成自己的实现，覆盖部分方法
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
		// Class output is redirected into memory, while every other lookup, such as resolving the
		// classpath, is delegated to the standard manager.
		JavaFileManager jfm = new ForwardingJavaFileManager(fileManager) {

			/**
			 * 重写父类的getJavaFileForOutput方法，更换文件保存位置
			 * 原来保存在磁盘，现在保存在内存
			 */
			@Override
			public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location,
													   String className, JavaFileObject.Kind kind, FileObject sibling)
					throws IOException {
				if (kind == JavaFileObject.Kind.CLASS) {
					return new SimpleJavaFileObject(URI
							.create(className + JavaFileObject.Kind.CLASS.extension),
							JavaFileObject.Kind.CLASS) {
						public OutputStream openOutputStream() {
							return new FilterOutputStream(new ByteArrayOutputStream()) {
								// The compiler closes the stream after writing a class, so the
								// finished bytecode is captured at close time.
								public void close() throws IOException {
									out.close();
									ByteArrayOutputStream bos = (ByteArrayOutputStream) out;
									// The bytes are stored under the source's fileName key, which
									// compile reads back after task.call() succeeds.
									allClassByte.put(fileName, bos.toByteArray());
								}
							};
						}
					};
				} else {
					return super.getJavaFileForOutput(location, className, kind, sibling);
				}
			}
		};

		// java文件对象
		SimpleJavaFileObject srcObject = new SimpleJavaFileObject(
				URI.create(fileName + JavaFileObject.Kind.SOURCE.extension),
				JavaFileObject.Kind.SOURCE) {
			// The source is served straight from the string, so no .java file is written to disk.
			public CharBuffer getCharContent(boolean ignoreEncodingErrors) {
				return CharBuffer.wrap(javaCode);
			}
		};
		// 获取一个编译任务
		List<String> options = new ArrayList<>();
		options.add("-encoding");
		options.add("UTF-8");
		// A blank classPath adds no -classpath option, leaving the compiler's default in place.
		if (StrUtil.isNotBlank(classPath)) {
			options.add("-classpath");
			options.add(classPath);
		}
		Iterable<? extends JavaFileObject> fileObjects = Arrays.asList(srcObject);
		JavaCompiler.CompilationTask task = compiler.getTask(null, jfm,
				null, options, null, fileObjects);
		// 执行编译
		boolean result = task.call();
		// The file manager can be closed here because the class bytes were already captured in
		// allClassByte.
		IoUtil.close(fileManager);
		if (result) {
			byte[] data = allClassByte.get(fileName);
			return loadClass(className, data);
		} else {
			return null;
		}
	}

	/**
	 * 加载编译的java类
	 *
	 * @param className 类名
	 * @param data      类的数组
	 * @return 类的Class
	 */
	private static Class loadClass(String className, byte[] data) {
		// A class loader cannot define the same name twice, so a repeated compile returns the
		// first Class it built.
		if (allClasses.get(className) != null) {
			return allClasses.get(className);
		}
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// The protected ClassLoader.defineClass is called reflectively so the new class lives
			// in the context loader and can see the application's classes.
			Class clazz = ReflectUtil.invoke(classLoader, "defineClass", className, data, 0, data.length);
			allClasses.put(className, clazz);
		} catch (Exception e) {
			// On failure nothing is cached, so the method returns null.
			e.printStackTrace();
		}
		return allClasses.get(className);
	}


}
