/*
 * Checks how BaseService and BaseMapperService obtain mappers: a generated mapper for Parent, the
 * declared TagMapper for Tag, and services built before MapperLoader has a template waiting until
 * init fills them. The last test redirects java.io.tmpdir to see where MapperLoader puts its
 * class-path folder, restoring both the property and the loader's field afterwards so the shared
 * context keeps working.
 */
package cn.renberio.mybatisplus.nomapper.service;

import cn.hutool.core.util.ReflectUtil;
import cn.renberio.mybatisplus.example.Child;
import cn.renberio.mybatisplus.example.ExampleApplication;
import cn.renberio.mybatisplus.example.ExampleApplication.ParentService;
import cn.renberio.mybatisplus.example.ExampleApplication.TagService;
import cn.renberio.mybatisplus.example.Parent;
import cn.renberio.mybatisplus.example.Profile;
import cn.renberio.mybatisplus.example.Tag;
import cn.renberio.mybatisplus.example.TagMapper;
import cn.renberio.mybatisplus.nomapper.utils.MapperLoader;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class)
class BaseServiceTest {

	@Autowired
	private ParentService parentService;

	@Autowired
	private TagService tagService;

	@Test
	void generatedMapperInsertsSelectsAndUpdates() {
		BaseMapper<Parent> mapper = parentService.baseMapper;
		// The mapper class's first interface must be ParentMapper, in Parent's own package.
		assertEquals("cn.renberio.mybatisplus.example.ParentMapper", mapper.getClass().getInterfaces()[0].getName());
		Parent eve = new Parent();
		eve.name = "Eve";
		// insert fills eve.id, which selectById and updateById then rely on.
		assertEquals(1, mapper.insert(eve));
		assertEquals("Eve", mapper.selectById(eve.id).name);
		eve.name = "Eva";
		assertEquals(1, mapper.updateById(eve));
		assertEquals("Eva", mapper.selectById(eve.id).name);
		assertTrue(mapper.selectList(null).stream().anyMatch(parent -> "Eva".equals(parent.name)));
	}

	@Test
	void servicesBeforeInitAreQueuedAndLaterOnesFilledAtOnce() {
		SqlSessionTemplate template = MapperLoader.sqlSessionTemplate;
		// With no template, a newly built service cannot get a mapper and is left with null.
		MapperLoader.sqlSessionTemplate = null;
		BaseService<Child> queued;
		try {
			// An anonymous subclass records Child as the type argument of its generic superclass,
			// which erasure would drop for a plain instance.
			queued = new BaseService<Child>() {
			};
			assertNull(queued.baseMapper);
		} finally {
			// init supplies the template again and fills services created while it was missing;
			// doing it in finally keeps later tests working even if an assertion fails.
			MapperLoader.init(template);
		}
		assertNotNull(queued.baseMapper);
		// Once a template is set, a new service has its mapper right after construction.
		assertNotNull(new BaseService<Profile>() {
		}.baseMapper);
	}

	@Test
	void entityWithDeclaredMapperGetsThatMapper() {
		assertTrue(new BaseService<Tag>() {
		}.baseMapper instanceof TagMapper);
	}

	@Test
	void baseMapperServiceInjectsDeclaredMapper() {
		assertTrue(tagService.baseMapper instanceof TagMapper);
		assertEquals("example", tagService.list().get(0).name);
	}

	@Test
	void classPathFilesGoInsideTempDirWithoutTrailingSeparator(@TempDir Path tmp) {
		Object classPath = ReflectUtil.getFieldValue(MapperLoader.class, "classPath");
		String folder = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			ReflectUtil.invokeStatic(ReflectUtil.getMethodByName(MapperLoader.class, "initClassPath"));
			assertEquals(1, tmp.toFile().list().length);
		} finally {
			System.setProperty("java.io.tmpdir", folder);
			ReflectUtil.setFieldValue(MapperLoader.class, "classPath", classPath);
		}
	}
}
