/*
 * Runs against the rows ExampleApplication seeds at startup (Ann with children Amy and Abe and a
 * profile, Bob with none) and checks what the SelectUtils switches add to a query. Each test opens
 * a switch and runs one query; two then re-run to show the switch covered only that query.
 * OddParent and BrokenParent remap the parent table to reach annotation edge cases and a failing
 * child query through MapperLoader.getMapper.
 */
package cn.renberio.mybatisplus.nomapper.interce;

import cn.renberio.mybatisplus.example.Child;
import cn.renberio.mybatisplus.example.ExampleApplication;
import cn.renberio.mybatisplus.example.ExampleApplication.ChildService;
import cn.renberio.mybatisplus.example.ExampleApplication.ParentService;
import cn.renberio.mybatisplus.example.Parent;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildren;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldChildrenMap;
import cn.renberio.mybatisplus.nomapper.annotation.TableFieldSelect;
import cn.renberio.mybatisplus.nomapper.utils.MapperLoader;
import cn.renberio.mybatisplus.nomapper.utils.SelectUtils;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = ExampleApplication.class)
class InterceptorTest {

    @Autowired
    private ParentService parentService;

    @Autowired
    private ChildService childService;

    @Autowired
    private HikariDataSource dataSource;

    private static Parent named(List<Parent> parents, String name) {
        // findFirst keeps the first match, so duplicate names don't break it; get() throws when
        // the name is absent.
        return parents.stream().filter(parent -> name.equals(parent.name)).findFirst().get();
    }

    private static List<String> names(List<Child> children) {
        return children.stream().map(child -> child.name).collect(Collectors.toList());
    }

    @Test
    void fieldSelectFillsComputedColumnsForOneQuery() {
        SelectUtils.openSelectField();
        List<Parent> parents = parentService.list();
        // Ann has two children and Bob none, so the correlated count gives 2 and 0.
        assertEquals(2L, named(parents, "Ann").childCount);
        assertEquals(0L, named(parents, "Bob").childCount);
        // A fresh list() without reopening leaves childCount null: the switch lasted one query.
        assertNull(named(parentService.list(), "Ann").childCount);
    }

    @Test
    void blankFieldSelectAddsNothing() {
        SelectUtils.openSelectField();
        BaseMapper<OddParent> mapper = MapperLoader.getMapper(OddParent.class);
        // get(0) expects Ann, the first row inserted at startup.
        OddParent ann = mapper.selectList(null).get(0);
        assertEquals("Ann", ann.name);
        // The empty select SQL neither fails the query nor sets the field.
        assertNull(ann.blank);
    }

    @Test
    void childrenFillListAndEntityFieldsForOneQuery() {
        SelectUtils.openSelectChildren();
        List<Parent> parents = parentService.list();
        Parent ann = named(parents, "Ann");
        Parent bob = named(parents, "Bob");
        // The assertion expects insertion order, Amy before Abe.
        assertEquals(List.of("Amy", "Abe"), names(ann.children));
        assertEquals("likes tea", ann.profile.note);
        // With no matching rows a List field becomes an empty list, while a single-entity field
        // stays null.
        assertEquals(List.of(), bob.children);
        assertNull(bob.profile);
        assertNull(named(parentService.list(), "Ann").children);
    }

    @Test
    void childrenMatchEveryKeyApplySqlAndSkipBlankSqlAndOtherTypes() {
        // Cid gets a child with its own name plus one other, so the key and SQL filters below have
        // rows to tell apart.
        Parent cid = new Parent();
        cid.name = "Cid";
        parentService.save(cid);
        childService.save(cid.id, "Cid");
        childService.save(cid.id, "Dan");
        SelectUtils.openSelectChildren();
        BaseMapper<OddParent> mapper = MapperLoader.getMapper(OddParent.class);
        OddParent odd = mapper.selectById(cid.id);
        // Both keys must match: Dan shares Cid's id but not the name, so only the child named Cid
        // remains.
        assertEquals(List.of("Cid"), names(odd.namesakes));
        // The extra SQL name <> 'Cid' is applied on top of the key match, leaving Dan.
        assertEquals(List.of("Dan"), names(odd.others));
        // Blank sql skips the field, and a Set-typed field is not filled either.
        assertNull(odd.skipped);
        assertNull(odd.childSet);
    }

    @Test
    void failedChildQueryReleasesItsConnection() {
        SelectUtils.openSelectChildren();
        BaseMapper<BrokenParent> mapper = MapperLoader.getMapper(BrokenParent.class);
        // The bad column makes the child query fail, and the error surfaces from selectList as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> mapper.selectList(null));
        // Zero active connections shows the failed child query returned its connection to the
        // Hikari pool.
        assertEquals(0, dataSource.getHikariPoolMXBean().getActiveConnections());
    }
}

/**
 * parent 表的另一种映射，带有各种边界注解
 */
@TableName("parent")
class OddParent {
    public Long id;

    public String name;

    @TableField(exist = false)
    @TableFieldSelect("")
    public String blank;

    @TableField(exist = false)
    @TableFieldChildren(sql = "1 = 1", clazz = Child.class, keys = {
            @TableFieldChildrenMap(parentField = "id", childField = "parentId"),
            @TableFieldChildrenMap(parentField = "name", childField = "name")})
    public List<Child> namesakes;

    @TableField(exist = false)
    @TableFieldChildren(sql = "name <> 'Cid'", clazz = Child.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public List<Child> others;

    @TableField(exist = false)
    @TableFieldChildren(sql = "", clazz = Child.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public List<Child> skipped;

    @TableField(exist = false)
    @TableFieldChildren(sql = "1 = 1", clazz = Child.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public Set<Child> childSet;
}

/**
 * parent 表的映射，子查询的 sql 会出错
 */
@TableName("parent")
class BrokenParent {
    public Long id;

    @TableField(exist = false)
    @TableFieldChildren(sql = "no_such_column = 1", clazz = Child.class,
            keys = @TableFieldChildrenMap(parentField = "id", childField = "parentId"))
    public List<Child> children;
}
