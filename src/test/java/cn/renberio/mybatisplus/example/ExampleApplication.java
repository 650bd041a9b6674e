/*
 * Starts the example app and, as a CommandLineRunner, seeds two parents, two children and a
 * profile for Ann, and one tag, then prints the same parent list three ways. ParentService,
 * ChildService and ProfileService extend BaseService and use its inherited baseMapper, while
 * TagService extends BaseMapperService with the declared TagMapper. Each SelectUtils call before a
 * list() widens only that next query: first with the computed count, then with child rows.
 */
package cn.renberio.mybatisplus.example;

import cn.hutool.json.JSONUtil;
import cn.renberio.mybatisplus.nomapper.annotation.EnableFieldSelect;
import cn.renberio.mybatisplus.nomapper.service.BaseMapperService;
import cn.renberio.mybatisplus.nomapper.service.BaseService;
import cn.renberio.mybatisplus.nomapper.utils.SelectUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * 示例应用：内存 H2 数据库（schema.sql），插入几行后打印普通查询、字段查询和子表查询
 */
@SpringBootApplication
@EnableFieldSelect
public class ExampleApplication implements CommandLineRunner {

    @Autowired
    private ParentService parentService;

    @Autowired
    private ChildService childService;

    @Autowired
    private ProfileService profileService;

    @Autowired
    private TagService tagService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        Parent ann = new Parent();
        ann.name = "Ann";
        // insert writes the generated key back into ann, and the child and profile rows below read
        // it as ann.id.
        parentService.save(ann);
        Parent bob = new Parent();
        bob.name = "Bob";
        parentService.save(bob);
        // Amy is inserted before Abe, and the tests expect Ann's children in that order.
        childService.save(ann.id, "Amy");
        childService.save(ann.id, "Abe");
        Profile profile = new Profile();
        profile.parentId = ann.id;
        profile.note = "likes tea";
        profileService.save(profile);
        Tag tag = new Tag();
        tag.name = "example";
        tagService.save(tag);

        System.out.println("plain select: " + JSONUtil.toJsonStr(parentService.list()));
        // Opens computed-column filling for the next query only, so this list() gets childCount
        // while the plain select above leaves it null.
        SelectUtils.openSelectField();
        System.out.println("field select: " + JSONUtil.toJsonStr(parentService.list()));
        // Same pattern for children and profile: only the list() right after this call fills them.
        SelectUtils.openSelectChildren();
        System.out.println("children select: " + JSONUtil.toJsonStr(parentService.list()));
        // Tag rows come through the declared TagMapper that TagService is given.
        System.out.println("tags (declared mapper): " + JSONUtil.toJsonStr(tagService.list()));
    }

    @Service
    public static class ParentService extends BaseService<Parent> {
        public void save(Parent parent) {
            baseMapper.insert(parent);
        }

        public List<Parent> list() {
            // A null wrapper means no conditions, so every row comes back.
            return baseMapper.selectList(null);
        }
    }

    @Service
    public static class ChildService extends BaseService<Child> {
        /**
         * Builds the Child itself, so callers pass only the parent id and the name.
         */
        public void save(Long parentId, String name) {
            Child child = new Child();
            child.parentId = parentId;
            child.name = name;
            baseMapper.insert(child);
        }
    }

    @Service
    public static class ProfileService extends BaseService<Profile> {
        public void save(Profile profile) {
            baseMapper.insert(profile);
        }
    }

    @Service
    public static class TagService extends BaseMapperService<TagMapper, Tag> {
        public void save(Tag tag) {
            baseMapper.insert(tag);
        }

        public List<Tag> list() {
            return baseMapper.selectList(null);
        }
    }
}
