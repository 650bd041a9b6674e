/*
 * Supplies MyBatis-Plus mapper instances for entity classes that have no hand-written mapper
 * interface. getMapperClass uses an existing mapper when MyBatis-Plus knows the entity. Otherwise
 * it generates and compiles an empty interface extending BaseMapper<Entity>, building the compile
 * classpath on first use. getMapper registers that interface with the template's configuration if
 * needed. asyncAction queues work until init provides the SqlSessionTemplate.
 */
package cn.renberio.mybatisplus.nomapper.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.mybatis.spring.SqlSessionTemplate;

public class MapperLoader {


	/**
	 * Built lazily as basePath + pathSeparator + localPath, and it stays empty if building fails.
	 */
	private static String classPath;

	/**
	 * Set by init; while it is null, asyncAction queues work instead of running it.
	 */
	public static SqlSessionTemplate sqlSessionTemplate;

	/**
	 * Maps each entity to its generated mapper; mappers found through table info are not stored
	 * here.
	 */
	private static final HashMap<Class, Class> classMap = new HashMap<>();

	private static final List<Supplier> needInitList = new ArrayList<>();

	/**
	 * 获取Mapper的Class对象
	 *
	 * @param entity 实体类
	 * @return Mapper的Class
	 */
	private static Class getMapperClass(Class entity) {
		if (classMap.get(entity) != null) {
			return classMap.get(entity);
		}
		try {
			// If table info is missing or its namespace class cannot be loaded, the resulting
			// exception leads to generation below.
			TableInfo tableInfo = SqlHelper.table(entity);
			return Class.forName(tableInfo.getCurrentNamespace());
		} catch (Exception e) {
			//未被初始化，则开始初始化 classPath
			String packageName = entity.getPackage().getName();
			String simpleMapperName = entity.getSimpleName() + "Mapper";
			// For entity com.a.User this yields interface com.a.UserMapper extends
			// BaseMapper<com.a.User>, with an empty body.
			String javaCode = "package " + packageName + ";public interface " + simpleMapperName
					+ " extends " + BaseMapper.class.getName() + "<" + entity.getName() + ">{}";
			String className = packageName + "." + simpleMapperName;
			if (classPath == null) {
				initClassPath();
			}
			Class mapperClass = ClassLoaderUtils.compile(className, javaCode, classPath);
			// A failed compile stores null, and the check above treats null as absent, so the next
			// call compiles again.
			classMap.put(entity, mapperClass);
			return classMap.get(entity);
		}
	}

	/**
	 * 初始化java的classPath
	 */
	private static void initClassPath() {
		// Assigned before any work, so after a failure classPath is non-null and the build is not
		// retried.
		classPath = "";

		try {
			URL localUrl = MapperLoader.class.getResource("/");
			String folder = System.getProperty("java.io.tmpdir");
			String path = new File(folder, SecureUtil.md5(localUrl.toString())).getPath() + File.separator;
			String localPath = "";
			JarURLConnection conn;
			// When running from a jar, every .class entry is copied into the temp folder under its
			// own path, giving javac a plain directory to use.
			if ("jar".equals(localUrl.getProtocol())) {
				conn = (JarURLConnection) localUrl.openConnection();
				JarFile jarFile = conn.getJarFile();
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry jarEntry = entries.nextElement();
					//非目录、非 META-INF信息
					if (jarEntry.getName().endsWith(".class")) {
						FileUtil.writeFromStream(URLUtil.url(localUrl.toString() + jarEntry.getName()).openStream(), path + jarEntry.getName());
					}
				}
				localPath = path;
			} else {
				// An exploded classes directory is used as it is.
				localPath = new File(localUrl.getPath()).getPath();
			}
			//本地mybatis-plus-core 地址
			URL url = BaseMapper.class.getResource("");
			String basePath = "";
			if ("jar".equals(url.getProtocol())) {
				conn = (JarURLConnection) url.openConnection();
				String filePath = path + "mybatis-plus-core.jar";
				// The whole jar that holds BaseMapper is copied to a fixed file name inside the
				// temp folder.
				FileUtil.writeFromStream(conn.getJarFileURL().openStream(), filePath);
				basePath = filePath;
			} else {
				// 去掉包路径，得到 mybatis-plus-core 的类目录
				basePath = new File(StrUtil.removeSuffix(url.getPath(), BaseMapper.class.getPackage().getName().replace('.', '/') + "/")).getPath();
			}
			classPath = basePath + File.pathSeparator + localPath;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 增加Mapper
	 */
	private static void addMapper(Class entity) {
		// Registering the interface lets MyBatis-Plus build its statements; sqlSessionTemplate
		// must already be set.
		sqlSessionTemplate.getConfiguration().addMapper(getMapperClass(entity));
	}

	/**
	 * 获取Mapper
	 *
	 * @param entity 实体类
	 * @param <T>    Mapper类型
	 * @return 所属Mapper的实例
	 */
	public static <T> T getMapper(Class entity) {
		Object obj;
		try {
			// If the configuration does not know the type yet, this throws; the catch registers it
			// and retries once, letting any second failure propagate.
			obj = sqlSessionTemplate.getMapper(getMapperClass(entity));
		} catch (Exception e) {
			addMapper(entity);
			obj = sqlSessionTemplate.getMapper(getMapperClass(entity));
		}
		return (T) obj;
	}

	public static void asyncAction(Supplier supplier) {
		// Before init, the supplier is only queued, so a BaseService's baseMapper stays null until
		// init runs.
		if (sqlSessionTemplate == null) {
			needInitList.add(supplier);
		} else {
			supplier.get();
		}
	}

	public static void init(SqlSessionTemplate sqlSession) {
		MapperLoader.sqlSessionTemplate = sqlSession;
		// Queued suppliers run in the order they were added, each removed after it runs; if one
		// throws, it and the rest stay queued.
		if (needInitList.size() > 0) {
			for (Iterator<Supplier> it = needInitList.iterator(); it.hasNext(); ) {
				Supplier item = it.next();
				item.get();
				it.remove();
			}
		}
	}
}
